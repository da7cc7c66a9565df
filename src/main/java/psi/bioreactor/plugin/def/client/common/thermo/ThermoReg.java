package psi.bioreactor.plugin.def.client.common.thermo;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.plugin.def.core.common.thermo.ThermoRegBase;

public class ThermoReg extends ClientAccessoryBase<ThermoRegBase, ThermoSubSystem> {

  public ThermoReg(ThermoSubSystem sys) {
    super(new ThermoRegBase(sys.getKey()), sys);
  }

  @Override
  public void handleValueChanged(ParBase o, boolean isError) {
    if (isError) {
      setError(o == null ? "Unknown error" : o.getValue().toString());
    }
    else {
      setError(null);
      if (o != null && o.isNumber()) {
        double temp = o.getDouble();
        // NaN means the regulator is switched off
        if (Double.isNaN(temp)) {
          getBase().state = 0;
        }
        else {
          getBase().state = 1;
          super.setValue(temp);
        }
      }
      else {
        getBase().state = 0;
      }
    }
  }

  public void initialize(double valueP, double minP, double maxP, int stateP) {
    getBase().setValue(valueP);
    getBase().setMin(minP);
    getBase().setMax(maxP);
    getBase().state = stateP;
  }

  @Override
  public String getValueText() {
    String err = getError();
    if (err != null) {
      return err;
    }
    switch (getBase().state) {
    case 0:
      return "off";
    case 1:
      return super.getValueText();
    case 2:
      return "freeze";
    default:
      return "invalid";
    }
  }
}
