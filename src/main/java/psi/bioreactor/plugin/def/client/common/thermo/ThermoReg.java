/*
 * Client-side model of the thermoregulator: it turns incoming device values into an on/off state
 * and value held on a ThermoRegBase, and renders that state as text. The owning subsystem seeds
 * the limits and state through initialize, after which handleValueChanged updates them for each
 * value received.
 */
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
      // An error with no payload stores a fixed message; otherwise the payload's text becomes the
      // error, which getValueText then shows in place of the value.
      setError(o == null ? "Unknown error" : o.getValue().toString());
    }
    else {
      setError(null);
      if (o != null && o.isNumber()) {
        double temp = o.getDouble();
        // NaN means the regulator is switched off
        if (Double.isNaN(temp)) {
          getBase().state = ThermoRegBase.OFF;
        }
        else {
          getBase().state = ThermoRegBase.ON;
          super.setValue(temp);
        }
      }
      else {
        // A missing or non-numeric value also counts as off, and the stored value is left as it
        // was.
        getBase().state = ThermoRegBase.OFF;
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
    // An error always wins; of the known states only ON shows the numeric value, and any other
    // state code gives "invalid".
    switch (getBase().state) {
    case ThermoRegBase.OFF:
      return "off";
    case ThermoRegBase.ON:
      return super.getValueText();
    case ThermoRegBase.FREEZE:
      return "freeze";
    default:
      return "invalid";
    }
  }
}
