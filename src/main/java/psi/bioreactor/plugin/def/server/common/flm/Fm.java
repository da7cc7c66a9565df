/*
 * Holds the Fm reading for one light: a flash sample minus its background, taken from parameters 2
 * and 3 of each answer. It sends no command of its own and keeps no error state.
 */
package psi.bioreactor.plugin.def.server.common.flm;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.common.flm.FmBase;
import psi.bioreactor.server.accessories.ErrorStateChecker;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class Fm extends ServerAccessoryBase<FmBase, FlmSubSystemCommon>
{
  protected int fmFlash;
  protected int fmBg;

  public Fm(String lightName, FlmSubSystemCommon sys)
  {
    super(new FmBase(lightName, sys.getKey()), sys);
  }

  public Fm(String lightName, String sysKey)
  {
    super(new FmBase(lightName, sysKey), null);
  }

  @Override
  public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
  {
    fmFlash = answer.getIntParam(2);
    fmBg = answer.getIntParam(3);

    // Negative differences are clamped to zero, e.g. flash 20 and background 30 give 0, while 120
    // and 30 give 90.
    double fm = Math.max(fmFlash - fmBg, 0);

    setValue(fm);
    return true;
  }

  public Boolean doAction(int upTimeSec)
  {
    return null;
  }

  public void setErrorStateChecker(ErrorStateChecker errorStateChecker)
  {
    // no own error state for Fm, it is measured along with Qy
  }
}
