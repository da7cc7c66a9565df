/*
 * Controls the measuring light of one fluorescence channel and owns the Ft, Fm and Qy accessories
 * built for the same light name and subsystem. doAction reads the protocol's configured intensity,
 * pushes any extra values to the channel's saturation lights, and sends a set command only when
 * the intensity changed or a reset is needed. The reported value comes back through
 * handleValueChanged.
 */
package psi.bioreactor.plugin.def.server.common.flm;

import java.util.logging.Logger;

import psi.bioreactor.core.accessories.Light;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.common.flm.MeasuringLightBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class MeasuringLight extends ServerAccessoryBase<MeasuringLightBase, FlmSubSystemCommon> implements Light
{
  private static final Logger logger = Logger.getLogger(MeasuringLight.class.getName());

  private FlmCmdIds cmdIds;
  protected Ft ft;
  protected Fm fm;
  protected Qy qy;

  public MeasuringLight(String lightName, int channel, String unit, int minPeriodSec, FlmCmdIds cmdIds, FlmSubSystemCommon sys)
  {
    super(new MeasuringLightBase(lightName, sys.getKey(), channel, unit), sys);
    ft = new Ft(lightName, channel, cmdIds.MEASURE_FT.shortValue(), cmdIds.USE_FT_REPEATS, sys);
    fm = new Fm(lightName, sys);
    qy = new Qy(lightName, channel, cmdIds.MEASURE_QY.shortValue(), minPeriodSec, sys);

    this.cmdIds = cmdIds;
  }

  public Qy getQy()
  {
    return qy;
  }

  public Ft getFt()
  {
    return ft;
  }

  public Fm getFm()
  {
    return fm;
  }

  public void initialize(double curr, double min, double max)
  {
    getBase().initialize(curr, min, max);
    notifyAccChangedToClients();
  }

  public Boolean doAction(int upTimeSec)
  {
    ProtoConfig config = getProtoConfig();
    Number[] vals;
    double oldMeasuring = getValue();
    double newMeasuring = oldMeasuring;

    if (config.getValue() instanceof Number)
    {
      newMeasuring = ((Number) config.getValue()).doubleValue();
    }
    else
    {
      // An array carries the measuring intensity first and then one value per saturation light of
      // this channel, e.g. [5, 10, 20] sets measuring to 5, saturation light 0 to 10 and
      // saturation light 1 to 20.
      vals = (Number[]) config.getValue();
      newMeasuring = vals[0].doubleValue();

      if (vals.length > 1)
      {
        for (int i = 1; i < vals.length; i++)
        {
          int satCh = i - 1;
          SaturationLight sl = getSubSystem().satLights[getChannel()][satCh];
          sl.setValue(vals[i].doubleValue());
        }
      }
    }
    // Tolerance is zero, so any difference counts; needReset forces the command even when the
    // value is unchanged.
    boolean changed = !Value.valuesEqual(newMeasuring, oldMeasuring, 0) || needReset();
    if (changed)
    {
      sendActionCommand(cmdIds.SET_FLM_MEASURING, getChannel(), newMeasuring);
    }
    return changed;
  }

  @Override
  public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
  {
    // Reads parameter 1 from the answer's peer message, not from the answer itself.
    int val = answer.getPeer().getIntParam(1);
    setValue(val);
    return true;
  }

  public int getChannel()
  {
    return getBase().getChannel();
  }

  public String getLightName()
  {
    return getBase().getLightName();
  }

}
