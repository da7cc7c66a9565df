// Stand-in for the host's psi.bioreactor.server.accessories.IExtendedAccessory: an accessory whose measurement
// suspends the suspendable accessories whose keys match its pattern.
package psi.bioreactor.server.accessories;

import java.util.regex.Pattern;

public interface IExtendedAccessory {

    Pattern getSuspendPattern();
}
