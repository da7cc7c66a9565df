// Default pump valve script: open (1) for openSec at the start of every periodSec, else closed (0).
// The phase gives timeSec (seconds since the phase began); the valve takes `result`.
var openSec = 60;
var periodSec = 3600;
result = (timeSec % periodSec) < openSec ? 1 : 0;
