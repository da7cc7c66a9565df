// Stand-in for the host's psi.bioreactor.core.module.ModuleException: a module (device, sub-system,
// stub, transport) failed to start, stop or configure.
package psi.bioreactor.core.module;

public class ModuleException extends Exception {

    public ModuleException(String message) {
        super(message);
    }

    public ModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
