// Stand-in for the host's psi.bioreactor.core.utils.DialogUtils: message and question dialogs over the
// program's main window; without a screen the messages only go to the log and questions answer no.
package psi.bioreactor.core.utils;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public final class DialogUtils {

    private static final Logger logger = Logger.getLogger(DialogUtils.class.getName());

    private DialogUtils() {
    }

    /** The program's main window: the first frame on screen, or null. */
    public static Frame getParent() {
        for (Frame f : Frame.getFrames())
            if (f.isShowing())
                return f;
        return null;
    }

    public static void showErrorMessage(String msg) {
        show(msg, "Error", JOptionPane.ERROR_MESSAGE, Level.SEVERE);
    }

    public static void showWarningMessage(String msg) {
        show(msg, "Warning", JOptionPane.WARNING_MESSAGE, Level.WARNING);
    }

    public static boolean noYesDialog(Component parent, String message, String title) {
        if (GraphicsEnvironment.isHeadless())
            return false;
        return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    private static void show(String msg, String title, int type, Level level) {
        logger.log(level, msg);
        if (!GraphicsEnvironment.isHeadless())
            EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(getParent(), msg, title, type));
    }
}
