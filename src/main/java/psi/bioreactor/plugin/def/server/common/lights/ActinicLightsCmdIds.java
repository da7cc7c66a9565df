/*
 * Holds boxed command ids for light operations as public mutable fields, which stay null until
 * assigned.
 */
package psi.bioreactor.plugin.def.server.common.lights;

public class ActinicLightsCmdIds {
    public Short LIGHT_CHANGE;
    public Short GET_LIGHT_SETTINGS;
    public Short SET_LIGHT_STATE;
    public Short SET_LIGHT_INTENSITY;
    public Short SET_LIGHT_DAC_PERC;
    public Short SET_LIGHT_CALIBRATION;
    public Short GET_LIGHT_CALIBRATION;
    public Short SET_LIGHT_DAC_ABS;
}
