// Stand-in for the host client's psi.bioreactor.client.accessories.ClientAccessoryBase: the client
// proxy of one accessory. It wraps the shared model (B), follows the value and error the server sends,
// loads the server's accessory data, shows value texts, and keeps the accessory's calibrations.
package psi.bioreactor.client.accessories;

import java.awt.Color;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.client.gui.calibration.CalibrationWizardDialog;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.client.live.Group;
import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.scripting.accessories.IAccessory;

public class ClientAccessoryBase<B extends AccessoryBase, S extends DeviceSubSystem> implements IClientAccessory, IAccessory {

    private final B base;
    private final S subSystem;
    private final Map<String, ClientAccessoryCalibration> calibrations = new ConcurrentHashMap<>();

    public ClientAccessoryBase(B base, S subSystem) {
        this.base = base;
        this.subSystem = subSystem;
    }

    public B getBase() {
        return base;
    }

    @Override
    public S getSubSystem() {
        return subSystem;
    }

    protected Device getDevice() {
        return subSystem.getDevice();
    }

    public Group getGroup() {
        return subSystem.getGroup();
    }

    /** The full key: sub-system key and accessory key. */
    @Override
    public String getKey() {
        String key = base.getKey(), sysKey = base.getSysKey() != null ? base.getSysKey() : subSystem == null ? null : subSystem.getKey();
        return sysKey == null || key.startsWith(sysKey + ".") ? key : AccessoryBase.buildKey(sysKey, key);
    }

    @Override
    public String getName() {
        return base.getName();
    }

    /** The name without the device suffix of a device-specific sub-system. */
    public String plainName() {
        String name = getName(), suffix = subSystem.getAccessoryNameSuffix();
        return !suffix.isEmpty() && name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }

    public String getUnit() {
        return base.getUnit();
    }

    public String getUserUnit() {
        return base.getScalar().getUserUnit();
    }

    @Override
    public Color getGraphColor() {
        return base.getGraphColor();
    }

    public int getGraphStyle() {
        return base.getGraphStyle();
    }

    public String getFmtString() {
        return base.getFmtString() == null ? "0.##" : base.getFmtString();
    }

    protected MyDecimalFormatter createNumFormatter() {
        return new MyDecimalFormatter(getFmtString());
    }

    protected double getValue() {
        return base.getValue();
    }

    public void setValue(double v) {
        base.setValue(v);
    }

    @Override
    public double getMin() {
        return base.getMin();
    }

    @Override
    public double getMax() {
        return base.getMax();
    }

    public void setMax(double max) {
        base.setMax(max);
    }

    public String getValueText() {
        return getValueText("N/A");
    }

    /** The error, the value in the accessory's format, or nanText where there is no value. */
    public String getValueText(String nanText) {
        return hasError() ? getError() : getValueText(getValue(), createNumFormatter(), nanText);
    }

    protected String getValueText(double value, MyDecimalFormatter fmt, String nanText) {
        return Double.isNaN(value) ? nanText : fmt.format(value);
    }

    public String getMinText() {
        return getValueText(getMin(), createNumFormatter(), "");
    }

    public String getMaxText() {
        return getValueText(getMax(), createNumFormatter(), "");
    }

    protected String getError() {
        return base.getError();
    }

    protected void setError(String err) {
        base.setError(err);
    }

    protected boolean hasError() {
        return base.getError() != null;
    }

    protected boolean isRawMeasure() {
        return base.isRawMeasure();
    }

    public boolean canMeasureRaw() {
        return false;
    }

    /** A value the server sent: a number (NaN: none) or, with isError, the error message. */
    public void handleValueChanged(ParBase value, boolean isError) {
        if (isError) {
            setError(value == null ? "Unknown error" : value.getString());
            return;
        }
        setError(null);
        setValue(value != null && value.isNumber() ? value.getDouble() : Double.NaN);
    }

    /** Loads the server's data of the accessory: its model's own form, or name, value, range and unit. */
    public void deserialize(ParBase o) throws IOException {
        if (o == null || o.isNull())
            return;
        if (base instanceof PacketSerializable) {
            ((PacketSerializable) base).deserialize(o);
        } else {
            base.getScalar().deserialize(o);
            ParBase name = o.get("name");
            if (name != null && !name.isNull())
                base.setName(name.getString());
        }
    }

    /** Adds an item per calibration of the accessory (its "std" one made when it has one) that opens its wizard. */
    public JPopupMenu adjustPopupMenu(JPopupMenu popupMenu) {
        obtainCalibration("std");
        for (ClientAccessoryCalibration calib : calibrations.values()) {
            JMenuItem item = new JMenuItem("Calibration (" + calib.getType() + ")...");
            boolean readOnly = !subSystem.getDevice().getDeviceListSys().getServer().hasAccess(calib.getRole());
            item.addActionListener(e -> new CalibrationWizardDialog(calib, readOnly, 0).setVisible(true));
            popupMenu.add(item);
        }
        return popupMenu;
    }

    public ClientAccessoryCalibration createCalibration(String calibType) {
        return null;
    }

    /** The accessory's calibration of that type, created once (then its constants are asked for); null where it has none. */
    public ClientAccessoryCalibration obtainCalibration(String calibType) {
        try {
            return calibrations.computeIfAbsent(calibType, type -> {
                ClientAccessoryCalibration calib = createCalibration(type);
                if (calib != null)
                    calib.requestConsts();
                return calib;
            });
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String getControlledBy() {
        return base.getControlledBy();
    }

    @Override
    public String getLoadedUnit() {
        return base.getLoadedUnit();
    }

    @Override
    public void setLoadedUnit(String unit) {
        base.setLoadedUnit(unit);
    }

    @Override
    public String toString() {
        return getKey();
    }
}
