// Stand-in for the host client's psi.bioreactor.client.gui.common.AccessoryComboWrapper: a combo box
// item for an accessory (or the empty choice); items are equal when their accessory keys are.
package psi.bioreactor.client.gui.common;

import java.util.Objects;

import psi.bioreactor.client.accessories.IClientAccessory;
import psi.bioreactor.core.scripting.accessories.IAccessory;

public class AccessoryComboWrapper {

    private final String key, name;

    public AccessoryComboWrapper() {
        this((String) null);
    }

    public AccessoryComboWrapper(IAccessory acc) {
        key = String.valueOf(acc);
        name = acc instanceof IClientAccessory ? ((IClientAccessory) acc).getName() : key;
    }

    public AccessoryComboWrapper(String accKey) {
        key = accKey == null || accKey.isEmpty() ? null : accKey;
        name = accKey;
    }

    /** The accessory's full key, null for the empty choice. */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccessoryComboWrapper && Objects.equals(key, ((AccessoryComboWrapper) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return name == null ? " " : name;
    }
}
