// Default thermo regulator script: hold the target temperature (°C); the regulator takes `result`.
var temperature = 30;
result = temperature;
