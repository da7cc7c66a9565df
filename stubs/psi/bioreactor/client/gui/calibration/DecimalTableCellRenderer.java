// Stand-in for the host client's psi.bioreactor.client.gui.calibration.DecimalTableCellRenderer: shows
// numbers in a table cell with a given decimal format.
package psi.bioreactor.client.gui.calibration;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import psi.bioreactor.core.formatting.MyDecimalFormatter;

public class DecimalTableCellRenderer extends DefaultTableCellRenderer {

    private final MyDecimalFormatter fmt;

    public DecimalTableCellRenderer(MyDecimalFormatter fmt) {
        this.fmt = fmt;
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    protected void setValue(Object value) {
        setText(value instanceof Number ? fmt.format(((Number) value).doubleValue()) : value == null ? "" : value.toString());
    }
}
