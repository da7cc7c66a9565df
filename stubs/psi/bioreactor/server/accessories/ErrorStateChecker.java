// Stand-in for the host's psi.bioreactor.server.accessories.ErrorStateChecker: a per-accessory error-state check.
package psi.bioreactor.server.accessories;

public interface ErrorStateChecker {
}
