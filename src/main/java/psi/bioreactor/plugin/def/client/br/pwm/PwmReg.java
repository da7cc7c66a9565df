/*
 * Client-side regulator that wraps a PwmRegBase built from the key, the label and the owning
 * subsystem's key. handleValueChanged keeps the regulator's error text, on state and intensity in
 * step with each incoming parameter.
 */
package psi.bioreactor.plugin.def.client.br.pwm;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.plugin.def.core.br.pwm.PwmRegBase;

/**
 * A regulator providing a wrapper for PwmRegBase.
 * 
 */
public class PwmReg extends ClientAccessoryBase<PwmRegBase, PwmSubSystem> {
    /**
     * Constructor.
     * 
     * @param key the regulator key
     * @param sys associated pwm sub-system
     * @param label display label
     */
    public PwmReg(String key, PwmSubSystem sys, String label) {
        super(new PwmRegBase(key, sys.getKey(), label), sys);
    }

    @Override
    public void handleValueChanged(ParBase par, boolean isError) {
        if (isError) {
            // On error, the parameter's value text becomes the error message, and a null parameter
            // gives "Unknown error".
            setError(par == null ? "Unknown error" : par.getValue().toString());
        } else {
            setError(null);

            if (par != null && par.isNumber()) {
                // A numeric NaN switches the regulator off, while any other number switches it on
                // and sets the intensity from getInt.
                if (Double.isNaN(par.getDouble()))
                    getBase().setOn(false);
                else {
                    getBase().setOn(true);
                    int flow = par.getInt();
                    getBase().setIntensity(flow);
                }
            } else {
                // A null or non-numeric value also switches the regulator off.
                getBase().setOn(false);
            }
        }
    }
}
