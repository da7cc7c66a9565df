// Stand-in for the host client's psi.bioreactor.client.accessories.QuotientAccessory: an artificial
// accessory whose value is a / b.
package psi.bioreactor.client.accessories;

import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;

public class QuotientAccessory extends ClientAccessoryBase<ArtificialAccessoryBase, DeviceSubSystem> {

    private final ClientAccessoryBase<?, ?> a, b;

    public QuotientAccessory(String key, DeviceSubSystem sys, ClientAccessoryBase<?, ?> a, ClientAccessoryBase<?, ?> b) {
        super(new ArtificialAccessoryBase(AccessoryBase.buildKey(sys.getKey(), key), a.getName() + " / " + b.getName(),
                a.getGraphColor(), "", "0.###", Double.NaN, Double.NaN), sys);
        this.a = a;
        this.b = b;
    }

    @Override
    protected double getValue() {
        return a.getBase().getValue() / b.getBase().getValue();
    }
}
