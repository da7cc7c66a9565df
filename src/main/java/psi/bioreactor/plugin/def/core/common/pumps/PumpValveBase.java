/*
 * Models one valve of a pump as an on/off regulator. Its key, name and graph colour come from the
 * owning pump and the zero-based valve index, and an optional medium is added to the name. The
 * phases it offers are off, on and a script that is loaded once and shared by every valve.
 */
package psi.bioreactor.plugin.def.core.common.pumps;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.gui.GUI;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.OnPhase;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class PumpValveBase extends AccessoryBase {
	
	private static String testScript; 
	
	private static String buildKey(PumpBase pump, int valveIdx) {
		// Valve numbers are shown one-based, so valve index 0 on pump key "p" gives "p-valve-1".
		return pump.getKey() + "-valve-" + (valveIdx + 1);
	}
	
	private static String buildName(PumpBase pump, int valveIdx) {
		return pump.getName() + " valve #" + (valveIdx + 1);
	}
	
	private int valveIdx;
	private int pumpIdx;
	protected String medium;
	private Color color;
	
	public PumpValveBase(PumpBase pump, int valveIdx, String medium, Color pumpColor) {
		
		super(buildKey(pump, valveIdx), null, buildName(pump, valveIdx), "_onoff", null, 0d, 1d);
		this.valveIdx = valveIdx;
		this.pumpIdx = pump.getPumpIdx();
		this.medium = medium;
		// Keeps the first colour component unchanged and lowers the other two by ten per index, so
		// index 2 is shifted by -20 from the pump colour.
		this.color = (GUI.createDiffColor(pumpColor, 0, valveIdx * -10, valveIdx * -10));
		
		if(medium != null) {
			setName(getName() + " [" + medium + "]");
		}
	}
	
	public int getPumpIdx() {
		return pumpIdx;
	}
	
	public int getValveIdx() {
		return valveIdx;
	}
	
	@Override
	public Color getGraphColor() {
		return color;
	}
	
	/**
	 * Any value that is not NaN counts as open, including 0.
	 */
	public boolean isOpen() {
		return !Double.isNaN(getValue());
	}
	
	@Override
	public EAccessoryType getType() {
		return EAccessoryType.REGULATOR;
	}
	
	@Override
	public AbstractPhase<?>[] supportedPhaseTypes() {

		if(testScript == null) {
			testScript = loadScript("/scripts/default/pump_valve.js");
		}
		
		return new AbstractPhase[]{new OffPhase(), new OnPhase(), new ScriptPhase(testScript)}; 
	}
}
