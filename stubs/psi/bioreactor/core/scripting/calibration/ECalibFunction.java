// Stand-in for the host's psi.bioreactor.core.scripting.calibration.ECalibFunction: calibration curve kinds.
package psi.bioreactor.core.scripting.calibration;

public enum ECalibFunction {
    NONE, LIN, LIN_O2, TEMP_O2, EXP, POLY2
}
