/*
 * Holds command ids, possibly null, for OD measuring, calibration and LED queries.
 */
package psi.bioreactor.plugin.def.server.common.od;

public class OdSensorsCmdIds {

    public Short MEASURE_OD;
    public Short CALIBRATE_OD;
    public Short GET_OD_CALIBRATION;
    public Short GET_OD_LED_TYPES;
}
