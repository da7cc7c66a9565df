// Stand-in for the host's psi.bioreactor.server.accessories.SumAccessory: an artificial accessory whose value is
// the sum of other accessories' values (NaN ones left out).
package psi.bioreactor.server.accessories;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.server.live.DeviceSubSystem;

public class SumAccessory extends ServerAccessoryBase<ArtificialAccessoryBase, DeviceSubSystem> {

    private final List<ServerAccessoryBase<?, ?>> parts = new CopyOnWriteArrayList<>();

    public SumAccessory(String key, DeviceSubSystem sys, String name, Color color, String unit, String fmt) {
        super(new ArtificialAccessoryBase(AccessoryBase.buildKey(sys.getKey(), key), name, color, unit, fmt, 0, Double.NaN), sys);
    }

    public void addAccessories(Collection<? extends ServerAccessoryBase<?, ?>> accs) {
        for (ServerAccessoryBase<?, ?> a : accs)
            if (!parts.contains(a))
                parts.add(a);
    }

    @Override
    public double getValue() {
        double sum = 0;
        for (ServerAccessoryBase<?, ?> a : parts)
            if (!Double.isNaN(a.getValue()))
                sum += a.getValue();
        return sum;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        return true;
    }
}
