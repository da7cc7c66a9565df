// The host's generic measuring page of a calibration wizard: a table of points (standard or set value
// x, measured value y), pre-filled from the standards. "Set" asks the device to act at the selected
// x, "Read" copies the accessory's current value into the selected y; stored as the calibration points.
package psi.bioreactor.client.gui.calibration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import psi.bioreactor.client.calibration.ClientAccessoryCalibration;

public class PointsStepPanel extends AbstractCalibrationWizardStep {

    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Standard / set value", "Measured"}, 0) {
        @Override
        public Class<?> getColumnClass(int col) {
            return Double.class;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return !isReadOnly();
        }
    };
    private final JTable table = new JTable(model);

    public PointsStepPanel(ClientAccessoryCalibration calib, boolean readOnly, CalibrationWizardDialog dlg) {
        super("points", readOnly, dlg, calib);
        setLayout(new BorderLayout(4, 4));
        table.setPreferredScrollableViewportSize(new Dimension(320, 120));
        add(new JScrollPane(table));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(button("Add row", () -> model.addRow(new Object[2])));
        buttons.add(button("Set", () -> calib.sendAction(cell(table.getSelectedRow(), 0))));
        buttons.add(button("Read", () -> model.setValueAt(calib.getAccessory().getBase().getValue(), table.getSelectedRow(), 1)));
        if (!readOnly)
            add(buttons, BorderLayout.SOUTH);
        model.addTableModelListener(e -> fireChanged());
    }

    private JButton button(String text, Runnable action) {
        JButton b = new JButton(text);
        b.setName(text);
        b.addActionListener(e -> {
            if (table.getSelectedRow() >= 0 || text.startsWith("Add"))
                action.run();
        });
        return b;
    }

    private double cell(int row, int col) {
        Object v = model.getValueAt(row, col);
        return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
    }

    private int completeRows() {
        int n = 0;
        for (int r = 0; r < model.getRowCount(); r++)
            if (!Double.isNaN(cell(r, 0)) && !Double.isNaN(cell(r, 1)))
                n++;
        return n;
    }

    @Override
    public String getTopLabel() {
        return "Measured points";
    }

    @Override
    public boolean isCorrect() {
        return isReadOnly() || completeRows() >= calib.getMinMeasures();
    }

    @Override
    public void loadFromModel() {
        model.setRowCount(0);
        for (double[] p : calib.getPoints())
            model.addRow(new Object[] {p[0], p[1]});
        if (model.getRowCount() == 0 && calib.getStandards() != null)
            for (double std : calib.getStandards())
                model.addRow(new Object[] {std, null});
    }

    @Override
    public void saveToModel() {
        if (isReadOnly())
            return;
        calib.clearPoints();
        for (int r = 0; r < model.getRowCount(); r++)
            if (!Double.isNaN(cell(r, 0)) && !Double.isNaN(cell(r, 1)))
                calib.addPoint(cell(r, 0), cell(r, 1));
    }
}
