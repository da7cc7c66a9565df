/*
 * Client accessory for one turbidostat subsystem that adds a "Configure sensor.." entry to the
 * popup menu. Its base is built from the subsystem's key, name and index. When the device is
 * alive, the entry opens a SensorAvgConfigDialog seeded with the subsystem's current averaging
 * config. On OK, the new config goes back to the subsystem, which stores it and sends it to the
 * device. When the device is not alive, the entry is shown disabled.
 */
package psi.bioreactor.plugin.def.client.common.turbidostat;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.core.accessories.SensorAvgConfig;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.plugin.def.client.common.SensorAvgConfigDialog;
import psi.bioreactor.plugin.def.core.common.turbidostat.TurbidoRegBase;

public class TurbidoReg extends ClientAccessoryBase<TurbidoRegBase, TurbidostatSubSystem> {

    public TurbidoReg(TurbidostatSubSystem sys) {
        super(new TurbidoRegBase(sys.getKey(), sys.getName(), sys.getSysIdx()), sys);
    }

    @Override
    public JPopupMenu adjustPopupMenu(JPopupMenu popupMenu) {
        JPopupMenu menu = super.adjustPopupMenu(popupMenu);

        JMenuItem miConfigureSensor;
        // With the device not alive, the item has no action, so it still appears but cannot be
        // used.
        if (!getDevice().isAlive()) {
            miConfigureSensor = new JMenuItem();
            miConfigureSensor.setEnabled(false);
        }
        else {
            AbstractAction action = new AbstractAction("miConfigureSensor") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    SensorAvgConfigDialog dlg = new SensorAvgConfigDialog(
                            getSubSystem().getSensorConfig());
                    dlg.setLocationRelativeTo(DialogUtils.getParent());
                    dlg.setVisible(true);
                    // Cancelling leaves the subsystem's config and the device untouched, because
                    // only OK reaches setSensorConfig.
                    if (dlg.wasOk()) {
                        SensorAvgConfig cfg = dlg.getConfig();
                        getSubSystem().setSensorConfig(cfg);
                    }
                }
            };
            miConfigureSensor = new JMenuItem(action);
        }
        // Set after construction in both branches, so it replaces the action name
        // "miConfigureSensor" that would otherwise be the label.
        miConfigureSensor.setText("Configure sensor..");
        // The item goes into the menu passed in, while the method returns what the superclass call
        // returned.
        popupMenu.add(miConfigureSensor);

        return menu;
    }

}
