// Stand-in for the host's psi.bioreactor.core.scripting.accessories.IAccessory: an accessory as
// protocols and scripts see it.
package psi.bioreactor.core.scripting.accessories;

public interface IAccessory {

    String getControlledBy();

    String getLoadedUnit();

    void setLoadedUnit(String unit);
}
