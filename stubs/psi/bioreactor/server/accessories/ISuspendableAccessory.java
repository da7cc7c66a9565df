// Stand-in for the host's psi.bioreactor.server.accessories.ISuspendableAccessory: an accessory that may be
// suspended (switched off) while another one measures or calibrates.
package psi.bioreactor.server.accessories;

public interface ISuspendableAccessory {
}
