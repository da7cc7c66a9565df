// Stand-in for the host client's psi.bioreactor.client.accessories.SumAccessory: an artificial
// accessory whose value is the sum of other accessories' values (those that have one).
package psi.bioreactor.client.accessories;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;

public class SumAccessory extends ClientAccessoryBase<ArtificialAccessoryBase, DeviceSubSystem> {

    private final List<ClientAccessoryBase<?, ?>> parts = new CopyOnWriteArrayList<>();

    public SumAccessory(String key, DeviceSubSystem sys, String name, Color color, String unit, String fmt) {
        super(new ArtificialAccessoryBase(AccessoryBase.buildKey(sys.getKey(), key), name, color, unit, fmt,
                Double.NaN, Double.NaN), sys);
    }

    public void addAccessories(Collection<? extends ClientAccessoryBase<?, ?>> accs) {
        parts.addAll(accs);
    }

    @Override
    protected double getValue() {
        double sum = Double.NaN;
        for (ClientAccessoryBase<?, ?> acc : parts) {
            double v = acc.getBase().getValue();
            if (!Double.isNaN(v))
                sum = Double.isNaN(sum) ? v : sum + v;
        }
        return sum;
    }
}
