// Stand-in for the host's psi.bioreactor.core.gui.validators.ChangeListener: told when an edited value
// (its validity) changes.
package psi.bioreactor.core.gui.validators;

public interface ChangeListener {

    void changed(Object sender);
}
