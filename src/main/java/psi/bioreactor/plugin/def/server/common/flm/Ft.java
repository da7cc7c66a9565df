/*
 * Accessory that sends a measurement command for one channel and stores Ft as the flash reading
 * minus the background, floored at zero. A repeat count is optional: at -1 the command is sent
 * without it, otherwise the count is sent and shown in the user config with a range of 1 to 50.
 */
package psi.bioreactor.plugin.def.server.common.flm;

import java.util.logging.Logger;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.common.flm.FtBase;
import psi.bioreactor.server.accessories.IExtendedAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class Ft extends ServerAccessoryBase<FtBase, FlmSubSystemCommon> implements IExtendedAccessory
{
  private static final Logger logger = Logger.getLogger(Ft.class.getName());
  /**
   * Fallback when the "repeats" property is not set.
   */
  private static final int REPEATS = 1;

  private int channel;
  private short measureCmd;
  /**
   * -1 turns repeats off until init or applyUConfig sets a count.
   */
  private int repeats = -1;

  protected int ftFlash;
  protected int ftBg;


  public Ft(String lightName, int ch, short measureCmd, boolean useRepeats, FlmSubSystemCommon sys)
  {
    super(new FtBase(lightName, sys.getKey()), sys);
    init(ch, measureCmd, useRepeats);
  }

  /**
   * This constructor skips init, so channel and command stay 0, repeats stays -1, and there is no
   * subsystem.
   */
  public Ft(String lightName, String sysKey, int channel)
  {
    super(new FtBase(lightName, sysKey), null);
  }

  private void init(int ch, short cmd, boolean useRepeats)
  {
    channel = ch;
    measureCmd = cmd;
    readSuspendPattern();
    if (useRepeats)
    {
      repeats = readAccessoryIntProperty("repeats", REPEATS);
    }
  }

  /**
   * Returns null; the value arrives later through handleValueChanged.
   */
  public Boolean doAction(int upTimeSec)
  {
    if (repeats >= 0)
    {
      sendActionCommand(measureCmd, channel, repeats);
    }
    else
    {
      sendActionCommand(measureCmd, channel);
    }
    return null;
  }

  @Override
  public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
  {
    ftFlash = answer.getIntParam(0);
    ftBg = answer.getIntParam(1);

    // Flash 1200 with background 300 gives 900; flash 250 with background 300 gives 0.
    double ft = Math.max(ftFlash - ftBg, 0);

    setValue(ft);
    return true;
  }

  @Override
  public AccessoryConfig buildUConfig()
  {
    final AccessoryConfig accConfig = super.buildUConfig();
    if (repeats >= 0)
    {
      accConfig.addUConfig("repeats", repeats, 1, 50);
    }
    return accConfig;
  }

  @Override
  public void applyUConfig(AccessoryConfig accConfig)
  {
    super.applyUConfig(accConfig);

    // Without a value, repeats is left unchanged; a value turns repeats on even for an Ft built
    // without them.
    Integer ivalue = (Integer) accConfig.getValue("repeats");
    if (ivalue != null)
    {
      repeats = ivalue;
    }
  }

}
