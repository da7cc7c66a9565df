/*
 * Describes an on/off switch that is either a pump (reverted false) or a valve (reverted true).
 * Its key and default label are built from that flag and an index. Open state comes from the
 * inherited value, where NaN means closed. Pumps carry a default flow of 100, which serialize
 * sends with the flag, while deserialize reads nothing back. Pumps and valves offer the same phase
 * types, but valves list OnPhase first.
 */
package psi.bioreactor.plugin.def.core.br.switches;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.gui.GUI;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.OnPhase;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class SwitchBase extends AccessoryBase implements PacketSerializable
{
    public static final String VALVE_KEY_PREFIX = "valve-";
    public static final String PUMP_KEY_PREFIX = "pump-";

    public static final String VALVE_NAME_PREFIX = "Switch valve #";
    public static final String PUMP_NAME_PREFIX = "Switch pump #";
    
    public static final String BUBBLE_INTR_NAME = "Bubble intr. valve";

    
    /**
     * For example, idx 2 gives "valve-2" when reverted and "pump-2" otherwise.
     */
    public static String getStaticKey(int idx, boolean reverted)
    {
        if(reverted)
            return VALVE_KEY_PREFIX + idx;
        else
            return PUMP_KEY_PREFIX + idx;
    }
        
    public static String getStaticName(int idx, boolean reverted)
    {
        if(reverted)
            return VALVE_NAME_PREFIX + idx;
        else
            return PUMP_NAME_PREFIX + idx;
    }
        
    private int idx;
    
    /** Flow rate when it is turned on */
    private double mediumFlow;
    
    /** Valve */
    private boolean reverted;
    
    public SwitchBase(int idx, boolean reverted, String sysKey)
    {
        this(idx, reverted, sysKey, getStaticName(idx, reverted));
    }
    
    public SwitchBase(int idx, boolean reverted, String sysKey, String label)
    {
        // A null label falls back to the static name, so it gives the same result as the
        // three-argument constructor.
        super(getStaticKey(idx, reverted), sysKey, (label == null) ? getStaticName(idx, reverted) : label,
                "_onoff", null, 0, 1);

        this.reverted = reverted;
        this.idx = idx;
        
        // Valves keep the default flow of 0.0; only pumps start at 100.0.
        if(!reverted)
            mediumFlow = 100.0;
    }
    
    public int getIdx() { return idx; }
    
    @Override public Color getGraphColor()
    {
        // Each index shifts the magenta by a further -10, so idx 3 gives an offset of -30 and
        // switches plotted together get distinct colours.
        return GUI.createDiffColor(Color.MAGENTA, -10 * idx);
    }

    /**
     * Open means the value is any number other than NaN, so a value of 0 still counts as open.
     */
    public boolean isOpen() { return !Double.isNaN(getValue()); }

    @Override
    public EAccessoryType getType() { return EAccessoryType.REGULATOR; }

    public double getFlow() { return mediumFlow; }
    public void setFlow(double flow) { mediumFlow = flow; }
    
    public boolean isReverted() { return reverted; }
    
    @Override public ParBase serialize()
    {
        // Sends the flag and the flow; deserialize leaves the packet unread, so a received flow
        // never changes mediumFlow.
        return ParSequence.newVA(isReverted(), getFlow());
    }

    @Override public void deserialize(ParBase o) throws IOException
    {
        // Nothing to deserialize
    }

    /**
     * The caller's makeEmpty is not forwarded: both branches pass false to the base class.
     */
    @Override public List<ProtocolStage> defaultStages(boolean makeEmpty, boolean allowConfig)
    {
        // Not necessarily empty
        if(reverted)
            return super.defaultStages(false, allowConfig);
        else
            return super.defaultStages(false, allowConfig);
    }
    
    
    @Override public AbstractPhase<?>[] supportedPhaseTypes()
    {
        // Both lists hold the same three phase types; only the order of OnPhase and OffPhase
        // depends on reverted.
        if(reverted)
            return new AbstractPhase<?>[] {   
                    new OnPhase(),
                    new OffPhase(),
                    new ScriptPhase()
            };
        else
            return new AbstractPhase<?>[] {   
                new OffPhase(),
                new OnPhase(),
                new ScriptPhase()
        };
    }
}
