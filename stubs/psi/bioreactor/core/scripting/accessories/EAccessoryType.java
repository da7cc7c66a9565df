// Stand-in for the host's psi.bioreactor.core.scripting.accessories.EAccessoryType: what kind of accessory it is.
package psi.bioreactor.core.scripting.accessories;

public enum EAccessoryType {
    REGULATOR, SENSOR, EXTRA_SENSOR, OTHER
}
