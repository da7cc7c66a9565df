// Stand-in for the host client's psi.bioreactor.client.gui.controldeck.ControlPanel: one panel of the
// control deck for a sub-system. Its border is a titled one inside an empty one; the title is the
// panel's own when the plug-in set none.
package psi.bioreactor.client.gui.controldeck;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.Group;

public abstract class ControlPanel extends JPanel {

    private final TitledBorder titled = BorderFactory.createTitledBorder("");

    public ControlPanel() {
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4), titled));
    }

    public abstract String getTitle();

    /** The panel is discarded: it stops following its properties. */
    public abstract void unregister();

    /** A running experiment owns what it controls; the plug-in's panels lock their controls. */
    public void setInExperiment(boolean inExperiment) {
    }

    public void moveRemoveDevice(Group fromGroup, Device device) {
    }

    public void moveAddDevice(Group toGroup, Device device) {
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (titled.getTitle().isEmpty())
            titled.setTitle(getTitle());
    }
}
