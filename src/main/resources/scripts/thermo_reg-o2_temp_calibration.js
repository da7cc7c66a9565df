// O2 sensor temperature calibration (thermo regulator script): each temperature level is held for the
// equilibration time plus the O2 readings averaged there, then the next level follows; `result` is the
// target temperature (°C). tempDeviation is the band around a level that counts as reached.
var equilibrationTimeSec = 180;
var o2Period = 10;
var tempDeviation = 0.5;
var tempLevels = [20, 25, 30, 35];
var tempAvgItems = 3;
var levelSec = equilibrationTimeSec + o2Period * tempAvgItems;
result = tempLevels[Math.min(Math.floor(timeSec / levelSec), tempLevels.length - 1)];
