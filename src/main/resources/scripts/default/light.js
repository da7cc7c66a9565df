// Default actinic light script: a day of dayLengthSec at dayIntensity, then night (off), every 24 h.
// The phase gives timeSec (seconds since the phase began); the light takes `result`.
var dayIntensity = 100;
var dayLengthSec = 12 * 3600;
result = (timeSec % 86400) < dayLengthSec ? dayIntensity : 0;
