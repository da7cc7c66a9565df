package psi.bioreactor.plugin.def.core.multicultivator;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.OnPhase;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

/**
 * Encapsulates a pneumatic module in Multi-Cultivator device.<br>
 * <br>
 * Implements handling of phases and stages<br>
 * Independent of a hw version / revision.
 */
public class AirPumpBase extends AccessoryBase implements PacketSerializable {

    /**
     * Well known key of each Air pump accessory.
     */
    public final static String KEY = "airpump";

    /**
     * Default label of each Air pump accessory.
     */
    public final static String LABEL = "Air Pump";

    private Color col;


    /**
     * Constructor
     */
    public AirPumpBase(String sysKey, Color col) {
        super(KEY, sysKey, LABEL, "_onoff", "0", 0d, 1d);
        this.col = col;
    }


    @Override
    public EAccessoryType getType() {
        return EAccessoryType.REGULATOR;
    }
    // =================================================================================================================
    // View worthy methods

    @Override
    public Color getGraphColor() {
        return col;
    }

    @Override
    public boolean isOpen() {
        return !Double.isNaN(super.getValue());
    }


    // =================================================================================================================
    // Phase structure specific methods

    @Override
    public List<ProtocolStage> defaultStages(boolean makeEmpty, boolean allowConfig) {
        return super.defaultStages(false, allowConfig);
    }

    /**
     * {@inheritDoc}<br>
     * <br>
     * Air pump supports on, off and script phases.
     *
     * @return Array of phase instances, one per type. To be served as prototype classes of all phases
     * ever created for this accessory.
     */
    @Override
    public AbstractPhase<?>[] supportedPhaseTypes() {
        return new AbstractPhase<?>[]{new OnPhase(), new OffPhase(), new ScriptPhase()};
    }

    // =================================================================================================================
    // Serialization related methods

    @Override
    public ParBase serialize() {
        return ParSequence.newVA(col.getRGB(), getName());
    }

    @Override
    public void deserialize(ParBase o) throws IOException {
        col = new Color(o.getItem(0).getInt());
        setName(o.getItem(1).getString());
    }

}
