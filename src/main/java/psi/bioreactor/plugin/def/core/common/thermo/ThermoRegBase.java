/*
 * Holds the target temperature of a system's thermal regulator, from 0 to 100 °C. A public state
 * field controls visibility: getValue reports the setpoint only when state is ON, while the
 * intensity accessors read and write the stored value whatever the state. It offers off, constant,
 * linear, sine and script phases, and the script is loaded once.
 */
package psi.bioreactor.plugin.def.core.common.thermo;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.protocol.ConstantPhase;
import psi.bioreactor.core.protocol.LinearPhase;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.protocol.SinePhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class ThermoRegBase extends AccessoryBase {
	
	public static final String KEY = "thermo-reg";
	
	public static final String LABEL = "Target temperature";
	
	private static final Color COLOR = Color.ORANGE.darker();
	
	private static String testScript; 
	
	public static final int OFF = 0, ON = 1, FREEZE = 2;
	
	public static final double MIN_TEMP = 0d, MAX_TEMP = 100d;

	public int state;
		
	public ThermoRegBase(String sysKey) {
		super(KEY, sysKey, LABEL, "°C", "0.#", MIN_TEMP, MAX_TEMP);
	}
	
	@Override
	public EAccessoryType getType() {
		return EAccessoryType.REGULATOR;
	}
	
	@Override
	public AbstractPhase<?>[] supportedPhaseTypes() {
		
		if(testScript == null) {
			testScript = loadScript("/scripts/default/thermo-reg.js");
		}
		
		// The constant, linear and sine phases are all built on this one scalar.
		final Value scalar = getScalar();
		return new AbstractPhase[]{new OffPhase(), new ConstantPhase(scalar), 
				new LinearPhase(scalar), new SinePhase(scalar), new ScriptPhase(testScript)}; 
	}
	
	@Override
	public double getValue() {
		// OFF and FREEZE both return NaN, so callers of getValue see a setpoint only while the
		// state is ON.
		return (state == ON)? super.getValue() : Double.NaN;
	}
	
	@Override
	public Color getGraphColor() {
		return COLOR;
	}
	
	@Override
	public int getGraphStyle() {
		// Adds bit 0x1000 to the inherited style, as the temperature sensor does.
		return super.getGraphStyle() | 0x1000;
	}
	
	public double getIntensity() {
		return super.getValue();
	}
	
	public void setIntensity(double val) {
		super.setValue(val);
	}
}
