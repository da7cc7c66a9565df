/*
 * Models a pump accessory whose reported value is its flow only while it is switched on, plus an
 * optional set of four valves kept as a bitmask. The constructor derives the key from the pump
 * index and appends the medium to the display name; initialize or deserialize then set flow,
 * limits, rotation, on state and valves. serialize and deserialize read and write the same map
 * keys, so the two must be changed together. A negative valve mask means the pump has no valves,
 * and valvesMask returns -1 in that case.
 */
package psi.bioreactor.plugin.def.core.common.pumps;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.gui.GUI;
import psi.bioreactor.core.protocol.ConstantPhase;
import psi.bioreactor.core.protocol.LinearPhase;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.protocol.SinePhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class PumpBase extends AccessoryBase implements PacketSerializable {

	public static final String KEY = "pump";
	public static final String KEY_PREFIX = KEY + "-";
	public static final String SYS_KEY = "pumps";
	
	public static final int RIGHT = 0x01, NO_ROT = 0x00, LEFT = -1;
	
	public static final int VALVES_COUNT = 4;

	public static final double DEFAULT_MAX_FLOW = 5600d, DEFAULT_MIN_FLOW = 10d;

	private static String buildKey(int pumpIdx) {
		// A negative index gives the bare key "pump"; index 2 gives "pump-2".
		return pumpIdx >= 0? KEY_PREFIX + pumpIdx : KEY;
	}
	
	private boolean isOn;
	private int pumpIdx;
	private String medium;
	private PumpValveBase[] valves;
	private Color color;
	
	protected int rotation;
	
	public boolean hasValves = false;
	
	public PumpBase(int pumpIdx, String sysKey, String name, String medium) {
		this(pumpIdx, sysKey, name, medium, DEFAULT_MIN_FLOW, DEFAULT_MAX_FLOW);
	}
	
	public PumpBase(int pumpIdx, String sysKey, String name, String medium, 
			double min, double max) {
		
		super(buildKey(pumpIdx), sysKey, name, "µl/min", "0.#", min, max);
		this.pumpIdx = pumpIdx;
		rotation = NO_ROT;
		isOn = false;
		// Index 0 passes a zero offset; each further index passes an offset 20 lower, so pumps get
		// distinct shades.
		color = GUI.createDiffColor(Color.PINK, pumpIdx * -20, 0, 0);

		// Runs after super so a name already exists; it appends " [medium]".
		setMedium(medium);
	}
	
	public String getMedium() {
		return medium;
	}
	
	private void setMedium(String medium) {
		if(this.medium != null) {
			// Removes the previous " [medium]" suffix: the medium length plus 3 for the space and
			// both brackets. For example, "Pump [water]" loses 5 + 3 = 8 characters and becomes
			// "Pump".
			setName(getName().substring(0, getName().length() - this.medium.length() - 3));
		}
		this.medium = medium;
		if(medium != null) {
			setName(getName() + " [" + medium + "]");
		}
	}
	
	public void initialize(double value, double min, double max,
			boolean isOnVal, int rotatesVal, int valvesMaskVal, String[] valvesMedium) {
		
		setValue(value);
		setMin(min);
		setMax(max);
		isOn = isOnVal;
		rotation = rotatesVal;
		createValves(valvesMaskVal, valvesMedium);
	}
	
	public Color getGraphColor() {
		return color;
	}
	
	public int valvesMask() {
		
		if(hasValves && (valves != null)) {
			int valvesMask = 0;
			for(int i = 0; i < VALVES_COUNT; ++i) {
				// Bit i is set when valve i is open, so with valves 0 and 2 open the mask is 1 + 4
				// = 5.
				if(valves[i].isOpen()) valvesMask += 1 << i;
			}
			return valvesMask;
		}
		
		return -1;
	}
	
	public boolean getValveState(int idx) {
		// Checks the array rather than hasValves, so valves created earlier stay reachable here
		// after a negative mask clears hasValves.
		if((valves != null) && (idx < valves.length)) {
			return valves[idx].isOpen();
		} 
		throw new IllegalArgumentException("No such valve: " + idx);
	}
	
	public void setValveState(int idx, boolean isOnVal) {
		if((valves != null) && (idx < valves.length)) {
			// Open is stored as 1 and closed as NaN, the same encoding createValves uses.
			valves[idx].setValue(isOnVal? 1d : Double.NaN);
		} else {
			throw new IllegalArgumentException("No such valve: " + idx);
		}
	}
	
	public int getRotation() {
		return rotation;
	}
	
	public void setRotation(int rot) {
		this.rotation = rot;
	}
	
	public int getPumpIdx() {
		return pumpIdx;
	}
	
	@Override
	public ParBase serialize() {

		ParMap.Builder bld = new ParMap.Builder();
		
		bld.put("idx", getPumpIdx());
		bld.put("controlled", getControlledBy());
		bld.put("rotation", rotation);
		bld.put("valves-mask", valvesMask());

		// Mediums are written only for pumps with valves, which is why deserialize treats
		// "valve-mediums" as optional.
		if(hasValves) {
			int i = 0;
			final String[] mediums = new String[valves.length];
			for(PumpValveBase valve: valves) {
				mediums[i++] = valve.medium;
			}
			
			bld.put("valve-mediums", mediums);
		}
		
		bld.put("on", isOn);
		
		bld.put("scalar", getScalar());
		bld.put("medium", medium);
		bld.put("cal-id", getCalibrationId("std"));
		
		return bld.getMap();
	}
	
	@Override
	public void deserialize(ParBase o) {
		
		this.rotation = o.get("rotation").getInt();
		int valvesMask = o.get("valves-mask").getInt();
		
		// "valve-mediums" and "controlled" may be absent; every other key read here is expected to
		// be present.
		ParBase mObj = o.get("valve-mediums");
		String[] mediums = null;
		if(mObj != null) {
			ParBase[] mediumsA = (ParBase[]) mObj.getValue();
			mediums = new String[mediumsA.length];
			int i = 0;
			for(ParBase mo: mediumsA) {
				mediums[i++] = mo.getString();
			}
		}
		createValves(valvesMask, mediums);

		this.isOn = o.get("on").getBool();
		getScalar().deserialize(o.get("scalar"));
		// setMedium strips the old suffix before adding the new one, so repeated deserialization
		// leaves a single suffix.
		setMedium(o.get("medium").getString());		
		
		if(o.get("controlled") != null) {
			setControlledBy(o.get("controlled").getString(), true);
		}
		
		putCalibrationId("std", o.get("cal-id").getInt());
	}
	
	private void createValves(int valvesMask, String[] mediums) {
		
		// A negative mask disables valves but keeps any existing array.
		hasValves = valvesMask >= 0;
		if(hasValves) {
			if(valves == null) {
				valves = new PumpValveBase[VALVES_COUNT];
			}
			for(int i = 0; i < VALVES_COUNT; ++i) {
				// Existing valves are reused, so a later mediums array does not replace their
				// medium; only their open state is refreshed. With mask 5, valves 0 and 2 get
				// value 1 and the others NaN.
				if(valves[i] == null) {
					valves[i] = new PumpValveBase(this, i,  (mediums == null) ? null : mediums[i], getGraphColor());
				}
				valves[i].setValue(( ((1 << i) & valvesMask) != 0 )? 1d : Double.NaN);
			}
		}
	}
	
	public PumpValveBase[] valves() {
		return hasValves? valves : null;
	}

	public PumpValveBase getValve(int i) {
		final PumpValveBase[] pvs = valves();
		return ((pvs != null) && (i < pvs.length))? pvs[i] : null;
	}
	
	public boolean isOn() {
		return isOn;
	}
	
	public void setOn(boolean on) {
		this.isOn = on;
	}
	
	@Override
	public double getValue() {
		// An off pump reports NaN, while getFlow still returns the stored setpoint.
		return isOn()? getFlow() : Double.NaN;
	}
	
	public double getFlow() {
		return super.getValue();
	}
	
	public void setFlow(double flow) {
		super.setValue(flow);
	}
	
	@Override
	public EAccessoryType getType() {
		return EAccessoryType.REGULATOR;
	}
	
	@Override
	public AbstractPhase<?>[] supportedPhaseTypes() {

		// Indices 0 to 2 return null, offering no phase types. Other pumps get off, constant,
		// linear and sine phases on the scalar, plus a script phase seeded with the current flow,
		// such as "result = 100.0".
		if((pumpIdx >= 0) && (pumpIdx <= 2)) return null;
		
		final Value scalar = getScalar();

		return new AbstractPhase[]{new OffPhase(), new ConstantPhase(scalar), 
				new LinearPhase(scalar), new SinePhase(scalar), new ScriptPhase("result = " + getFlow())};
	}
	
	@Override
	public ECalibFunction getCalibFunction(String calibType) {
		switch (calibType) {
		// Only the "std" calibration is known: it uses no function and needs one point. Any other
		// type throws.
		case "std": return ECalibFunction.NONE;
		default:
			throw new IllegalArgumentException(calibType);
		}
	}
	
	@Override
	public int getMinCalibPoints(String calibType) {
		switch (calibType) {
		case "std": return 1;
		default:
			throw new IllegalArgumentException(calibType);
		}
	}
}
