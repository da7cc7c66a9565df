/*
 * Exposes one raw integer from a flash-measurement answer as its own accessory, derived from a
 * parent accessory by appending a key suffix. Each answer sets the value from the parameter at a
 * fixed index, while no command is sent and no error state is tracked.
 */
package psi.bioreactor.plugin.def.server.common.flm;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.server.accessories.ErrorStateChecker;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public class FlrMeasureRaw extends ServerAccessoryBase<ArtificialAccessoryBase, FlmSubSystemCommon>
{
  public static final String FT_FL = "-fl";
  public static final String FT_BG = "-bg";
  public static final String QY_FT_FL = "-ft-fl";
  public static final String QY_FT_BG = "-ft-bg";
  public static final String QY_FM_FL = "-fm-fl";
  public static final String QY_FM_BG = "-fm-bg";

  /**
   * Position of the integer parameter this accessory reads from each answer.
   */
  private int idx;

  /**
   * idx - index of accessories in the main answer
   *
   * @param sys
   * @param parentAccessory
   * @param keySuffix
   * @param idx
   */
  public FlrMeasureRaw(FlmSubSystemCommon sys, IServerAccessory parentAccessory, String keySuffix, int idx)
  {
    // Key and name both come from the parent plus the suffix, e.g. parent key "x" with suffix
    // "-fl" gives key "x-fl"; the graph color is shared with the parent.
    super(new ArtificialAccessoryBase(parentAccessory.getKey() + keySuffix,
        AccessoryBase.appendName(parentAccessory.getName(), keySuffix), parentAccessory.getGraphColor(),
        "_raw_" + keySuffix, "0", Double.NaN, Double.NaN),
        sys);
    this.idx = idx;
  }

  @Override
  public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
  {
    setValue(answer.getIntParam(idx));
    return true;
  }

  public Boolean doAction(int upTimeSec)
  {
    return true;
  }

  public void setErrorStateChecker(ErrorStateChecker errorStateChecker)
  {
  }

}
