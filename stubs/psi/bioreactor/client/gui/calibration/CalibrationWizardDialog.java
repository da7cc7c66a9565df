// Stand-in for the host client's psi.bioreactor.client.gui.calibration.CalibrationWizardDialog: the
// calibration wizard, a dialog that runs the calibration's steps in order. Each page is loaded when
// entered and saved when left forwards; Finish runs the calibration's finish action, Cancel (or closing)
// ends the calibration on the server. From the first page after the start and its options until the wizard
// closes, the accessory is marked in calibration on the server ("set-in-calibration" to the group's experiment).
package psi.bioreactor.client.gui.calibration;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.core.utils.DialogUtils;

public class CalibrationWizardDialog extends JDialog {

    private final ClientAccessoryCalibration calib;
    private final boolean readOnly;
    private final ICalibrationWizardStep[] steps;
    private final CardLayout cards = new CardLayout();
    private final JPanel pages = new JPanel(cards);
    private final JLabel topLabel = new JLabel();
    private final JButton back = new JButton("< Back"), next = new JButton("Next >"), finish = new JButton("Finish"),
            cancel = new JButton("Cancel");
    private int current = -1;
    private boolean started, marked, done;

    public CalibrationWizardDialog(ClientAccessoryCalibration calib, boolean readOnly, int flags) {
        super(DialogUtils.getParent(), "Calibration: " + calib.getName(), true);
        this.calib = calib;
        this.readOnly = readOnly;
        steps = calib.createWizardSteps(this, readOnly, flags);
        for (int i = 0; i < steps.length; i++)
            pages.add((Component) steps[i], Integer.toString(i));
        pages.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        topLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton b : new JButton[] {back, next, finish, cancel}) {
            b.setName(b.getText().replaceAll("[^A-Za-z]", "").toLowerCase());
            buttons.add(b);
        }
        back.addActionListener(e -> showStep(current - 1));
        next.addActionListener(e -> next());
        finish.addActionListener(e -> finish());
        cancel.addActionListener(e -> cancel());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        add(topLabel, BorderLayout.NORTH);
        add(pages, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        showStep(0);
        pack();
        setLocationRelativeTo(getOwner());
    }

    public ICalibrationWizardStep getCurrentStep() {
        return steps[current];
    }

    /** Saves the current page and goes to the next one. */
    public void next() {
        if (!steps[current].isCorrect() || current + 1 >= steps.length)
            return;
        save();
        showStep(current + 1);
    }

    /** Saves the last page and runs the calibration's finish action. */
    public void finish() {
        if (!steps[current].isCorrect())
            return;
        save();
        done = true;
        if (!readOnly)
            calib.finishAction();
        if (marked)
            inCalibration(false);
        dispose();
    }

    public void cancel() {
        if (started && !done && !readOnly) {
            calib.cancel();
            if (marked)
                inCalibration(false);
        }
        done = true;
        dispose();
    }

    void updateButtons() {
        if (current < 0)
            return;
        boolean last = current == steps.length - 1, ok = steps[current].isCorrect();
        back.setEnabled(current > 0);
        next.setEnabled(!last && ok);
        finish.setEnabled(last && ok);
    }

    private void save() {
        steps[current].saveToModel();
        started |= steps[current] instanceof StartStepPanel;
    }

    private void inCalibration(boolean in) {
        marked = in;
        ClientAccessoryBase<?, ?> acc = calib.getAccessory();
        acc.getGroup().getExperimentSys().sendPacketC("set-in-calibration", acc.getKey(), in);
    }

    private void showStep(int i) {
        if (i < 0 || i >= steps.length)
            return;
        current = i;
        if (started && !marked && !readOnly && !(steps[i] instanceof ContextStepPanel))
            inCalibration(true);
        steps[i].loadFromModel();
        topLabel.setText(steps[i].getTopLabel());
        cards.show(pages, Integer.toString(i));
        updateButtons();
    }
}
