/*
 * Base for one optical density sensor channel of a subsystem. Each action sends the sensor's
 * command id with its channel and a repeat count, and measuring is allowed only once experiment
 * time is positive. The repeat count is read from the accessory property "repeats" (default 5) at
 * construction and can later be changed through the user config, limited to 1..50. For calibration
 * it suspends the group's suspendable accessories, waits for the longest suspend timeout, and only
 * then sends the calibration command to the client connection.
 */
package psi.bioreactor.plugin.def.server.common.od;

import java.awt.Color;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.plugin.def.core.common.probes.OdSensorBase;
import psi.bioreactor.server.accessories.IExtendedAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;
import psi.bioreactor.server.live.Group;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public abstract class OdSensorCommon<T extends OdSensorsSubSystemCommon<?>> extends ServerAccessoryBase<OdSensorBase, T> implements IExtendedAccessory {

    /**
     * Default number of repeats when no "repeats" property is configured.
     */
    private static final int REPEATS = 5;

    private int channel;

    protected int repeats;
    protected short cmdId;

    protected int flash;
    protected int bg;

    public OdSensorCommon(T sys, int odWave, int channel, short cmdId) {
        super(new OdSensorBase(odWave, sys.getKey()), sys);
        init(channel, cmdId);
    }

    protected OdSensorCommon(T sys, int odWave, int channel, short cmdId, String label, Color col) {
        super(new OdSensorBase(odWave, sys.getKey(), label, col), sys);
        init(channel, cmdId);
    }

    private void init(int newChannel, short newCmdId) {
        channel = newChannel;
        cmdId = newCmdId;
        repeats = readAccessoryIntProperty("repeats", REPEATS);
    }

    @Override
    public boolean computeCanMeasure(boolean active, int expTimeSec, int sysTimeSec, int reportTimeSec) {
        // Requires a positive experiment time on top of the base checks, so nothing is measured at
        // time zero or before the experiment runs.
        return (expTimeSec > 0) && super.computeCanMeasure(active, expTimeSec, sysTimeSec, reportTimeSec);
    }

    @Override
    public Boolean doAction(int upTimeSec) {
        sendActionCommand(cmdId, channel, repeats);
        return null;
    }

    /**
     * Needs the subsystem's dummyCalibAcc to be set, which the calib-set packet handler does
     * lazily; its suspend pattern selects the accessories whose timeouts decide the wait.
     */
    protected void sendSetCalibConstsCommand(final Object connId, ServerAccessoryCalibration calib) {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // send calibration command
                getSubSystem().sendClientCommand(connId, getSubSystem().getCmdIds().CALIBRATE_OD);
                // Cancelling ends the timer's background thread after its single run.
                timer.cancel();
            }
        };

        Group group = getGroup();
        // suspend all accessories for autocalibration
        IExtendedAccessory dummyCalibAcc = getSubSystem().dummyCalibAcc;
        Collection<? extends IServerAccessory> accs = group.accessories(dummyCalibAcc.getSuspendPattern(), false);
        // find the maximum suspend time in the group
        int timeOutSec = 2;
        for (IServerAccessory acc : accs) {
            timeOutSec = Math.max(timeOutSec, acc.getSuspendTimeout());
        }
        getGroup().suspendAllSuspendables(dummyCalibAcc, true);
        timer.schedule(task, timeOutSec * 1000); // suspend for some seconds
    }

    public int getChannel() {
        return channel;
    }

    @Override
    public AccessoryConfig buildUConfig() {
        return super.buildUConfig().addUConfig("repeats", repeats, 1, 50);
    }

    @Override
    public void applyUConfig(AccessoryConfig accConfig) {
        super.applyUConfig(accConfig);
        Integer ivalue = (Integer) accConfig.getValue("repeats");
        // A missing value keeps the current repeat count.
        if (ivalue != null) {
            repeats = ivalue;
        }
    }
}
