// Stand-in for the host's psi.bioreactor.server.accessories.DeltaAccessory: an artificial accessory, a - b.
package psi.bioreactor.server.accessories;

import java.awt.Color;

public class DeltaAccessory extends QuotientAccessory {

    public static String createLabel(ServerAccessoryBase<?, ?> a, ServerAccessoryBase<?, ?> b) {
        return a.getName() + " - " + b.getName();
    }

    public DeltaAccessory(String key, String sysKey, String label, Color color, ServerAccessoryBase<?, ?> a,
            ServerAccessoryBase<?, ?> b) {
        super(key, sysKey, label, color, a, b, Double.NaN, Double.NaN);
    }

    @Override
    public double getValue() {
        return a.getValue() - b.getValue();
    }
}
