// Stand-in for the host's psi.bioreactor.server.accessories.QuotientAccessory: an artificial accessory, a / b.
package psi.bioreactor.server.accessories;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class QuotientAccessory extends ServerAccessoryBase<ArtificialAccessoryBase, DeviceSubSystem> {

    protected final ServerAccessoryBase<?, ?> a, b;

    public static String createLabel(ServerAccessoryBase<?, ?> a, ServerAccessoryBase<?, ?> b) {
        return a.getName() + " / " + b.getName();
    }

    public QuotientAccessory(String key, String sysKey, String label, Color color, ServerAccessoryBase<?, ?> a,
            ServerAccessoryBase<?, ?> b, double min, double max) {
        super(new ArtificialAccessoryBase(AccessoryBase.buildKey(sysKey, key), label, color, "", "0.###", min, max), null);
        this.a = a;
        this.b = b;
    }

    @Override
    public double getValue() {
        return a.getValue() / b.getValue();
    }

    @Override
    public Device<?, ?> getDevice() {
        return a.getDevice();
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        return true;
    }
}
