// Stand-in for the host's psi.bioreactor.core.gui.GUI: small Swing helpers (shades of a colour,
// dialog sizing and closing).
package psi.bioreactor.core.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class GUI {

    /** The colour with each component moved by diff, kept within 0-255. */
    public static Color createDiffColor(Color base, int diff) {
        return createDiffColor(base, diff, diff, diff);
    }

    /** The colour with its red, green and blue moved by dr, dg and db, kept within 0-255. */
    public static Color createDiffColor(Color base, int dr, int dg, int db) {
        return new Color(clamp(base.getRed() + dr), clamp(base.getGreen() + dg), clamp(base.getBlue() + db));
    }

    private static int clamp(int c) {
        return Math.max(0, Math.min(255, c));
    }

    /** Packs the window (pack) and keeps it from getting smaller, or wider (lockWidth) or taller (lockHeight). */
    public static void lockSize(Window w, boolean pack, boolean lockWidth, boolean lockHeight) {
        if (pack)
            w.pack();
        Dimension d = w.getSize();
        w.setMinimumSize(d);
        w.setMaximumSize(new Dimension(lockWidth ? d.width : Integer.MAX_VALUE, lockHeight ? d.height : Integer.MAX_VALUE));
    }

    /** The Escape key closes the dialog. */
    public static void addEscapeCloseAction(JDialog dlg) {
        dlg.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "close");
        dlg.getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dlg.dispose();
            }
        });
    }
}
