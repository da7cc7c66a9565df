/*
 * Describes an acid or base pH regulator, with key and label built from the acid flag and 0.0 to
 * 14.0 passed as its numeric bounds. supportedPhaseTypes presets pH 7.0 for every offered phase.
 * Acid regulators get the pH-specific constant phase with pump dosing, plus a script that produces
 * the same PhRegValue. Base regulators get generic constant, range and script phases instead.
 */
package psi.bioreactor.plugin.def.core.common.chemostat;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.protocol.ConstantPhase;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.RangePhase;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class PhRegBase extends AccessoryBase
{
    public static final String KEY_PREFIX = "ph-reg-";
    
    private static final Color COLOR = Color.GREEN.darker();
    
    protected static String lblName(boolean acid) { return acid ? "acid" : "base"; } 
    
    public boolean isAcid;
    
    public PhRegBase(boolean isAcid, String sysKey)
    {
        super(KEY_PREFIX + lblName(isAcid), sysKey, "pH Regulator " + lblName(isAcid), "_ph", "0.##", 0.0, 14.0);
        this.isAcid = isAcid;
    }

    @Override
    public EAccessoryType getType() { return EAccessoryType.REGULATOR; }

    @Override
    public AbstractPhase<?>[] supportedPhaseTypes()
    {
        // Builds a new Value from the accessory's scalar and sets 7.0 on it as the neutral
        // starting setpoint for the offered phases.
        Value scalar = new Value(getScalar());
        scalar.setValue(7.0);
        
        if(isAcid)
            return new AbstractPhase<?>[] {
                    new OffPhase(),
                    new PhConstantPhase(scalar, PhConstantPhase.PhRegValue.MODE_PUMP),
                    new ScriptPhase("var mode = " + PhConstantPhase.PhRegValue.MODE_PUMP + ";\n" + 
                            "var ph = 7;\n" +
                            "result = new PhConstantPhase.PhRegValue(ph, mode);"),
            };
        else
            return new AbstractPhase<?>[] {   
                new OffPhase(),
                new ConstantPhase(scalar),
                new RangePhase(scalar.getValue(), scalar.getValue(), scalar.getUserUnit(), isAcid ? 1 : -1),
                new ScriptPhase("result = " + 7)
        };
    }
    
    @Override public Color getGraphColor() { return COLOR; }    
}
