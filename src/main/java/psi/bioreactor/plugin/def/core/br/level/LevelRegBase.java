/*
 * Defines the level regulator, a three-state regulator whose constants give pump out, idle and
 * pump in as -1, 0 and 1. The numbers -1.0 and 1.0 passed to AccessoryBase match the two pumping
 * states. The regulator offers three named phases and a single twelve-hour default stage. The
 * constructor fixes key, name and unit and then sets the value to idle. supportedPhaseTypes builds
 * fresh phase objects on each call, and defaultStages returns an empty list rather than an
 * exception when no stage can be made.
 */
package psi.bioreactor.plugin.def.core.br.level;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.protocol.EmptyProtocolException;
import psi.bioreactor.core.protocol.NamedPhase;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

/**
 * Level regulator.
 */
public class LevelRegBase extends AccessoryBase
{
    public static final String KEY = "vessel-reg";
    public static final String NAME = "Level regulator";
    public static final int STATE_IDLE = 0;
    public static final int STATE_PUMP_IN = 1;
    public static final int STATE_PUMP_OUT = -1;
    private static final Color COLOR = Color.CYAN.darker();
    
    // Phase keys
    public static final String PHASE_SLAVE = "slave";
    public static final String PHASE_MASTER = "master";
    public static final String PHASE_HIGH_ONLY = "high";
    
    public LevelRegBase(String sysKey)
    {
        super(KEY, sysKey, NAME, "_3state", "0", -1.0, 1.0);
        // Starts the regulator at STATE_IDLE, which is 0.
        setValue(0.0);
    }
    
    @Override public EAccessoryType getType() { return EAccessoryType.REGULATOR; }
    
    @Override
    public AbstractPhase<?>[] supportedPhaseTypes()
    {
        return new AbstractPhase<?>[] {
          new NamedPhase(PHASE_SLAVE, "Slave", false),
          new NamedPhase(PHASE_MASTER, "Master", false),
          new NamedPhase(PHASE_HIGH_ONLY, "High only", false),
        };
    }

    @Override
    public List<ProtocolStage> defaultStages(boolean makeEmpty, boolean allowConfig)
    {
        ProtocolStage stage;
        List<ProtocolStage> stages = new ArrayList<ProtocolStage>(1);
        
        try
        {
            stage = new ProtocolStage(this, allowConfig);
            // 12*3600 = 43200 seconds, so the default stage lasts twelve hours.
            stage.setDuration(12*3600);
            stages.add(stage);
        } catch(EmptyProtocolException xept) { }

        return stages;
    }

    @Override public Color getGraphColor() { return COLOR; }

}
