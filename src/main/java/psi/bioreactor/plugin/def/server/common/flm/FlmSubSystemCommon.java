/*
 * Manages a device's fluorometer lights. Each measuring light has its own row of saturation lights
 * and its own Ft, Fm and Qy measurement accessories. configure builds the light arrays,
 * registerAccessories publishes them, startup queries the hardware, and the handlers added in
 * initAnswerHandlers route device replies to the light picked by the channel parameter. Saturation
 * channels are shared by all rows, so their device values are cached per channel, and a change on
 * one channel touches that column in every row. configure must run before startup,
 * registerAccessories and createSettings, which iterate the arrays it fills.
 */
package psi.bioreactor.plugin.def.server.common.flm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.core.common.flm.SaturationLightBase;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

/**
 * Subclasses supply channel release, the can-measure decision, the minimum QY period and the
 * saturation light unit.
 */
public abstract class FlmSubSystemCommon extends DeviceSubSystem
{

  private static final Logger logger = Logger.getLogger(FlmSubSystemCommon.class.getName());
  public static final String KEY = "flm";
  /**
   * Sizes devSaturations, so saturation channels must stay in the range 0 to 1.
   */
  private static final int MAX_SAT_LIGHTS = 2;

  protected FlmCmdIds cmdIds;
  protected MeasuringLight[] mesLights;
  /**
   * Indexed as [measuring channel][saturation channel]; every row holds its own object for the
   * same saturation channel.
   */
  protected SaturationLight[][] satLights;
  private String[] satLightNames;
  /**
   * Last saturation value per saturation channel, from a device reply or an acknowledged set; a
   * change notification resets it to -1.
   */
  private double[] devSaturations = new double[MAX_SAT_LIGHTS];

  public FlmSubSystemCommon(Device<?, ?> device, FlmCmdIds cmdIds)
  {
    super(KEY, device);
    this.cmdIds = cmdIds;
    initializeState();

    // Only the "get-settings" op gets a reply; every other op from the master connection is
    // ignored.
    MasterPacketOperationHandler handler = new MasterPacketOperationHandler()
    {
      public void handlePacket(Object connId, String op, ParBase params, boolean isError)
      {
        if ("get-settings".equals(op))
        {
          handleGetSettings(connId);
        }
      }
    };
    setMasterHandler(handler);
  }

  /**
   * Groups saturation lights under the name of the measuring light they belong to: with mLights
   * {"A","B"} and sLights {"S"}, "saturation-lights" becomes {A:{S}, B:{S}}.
   */
  protected void createSettings(ParMap.Builder bld)
  {
    ParMap.Builder mbld = new ParMap.Builder();
    for (MeasuringLight ml : mesLights)
    {
      mbld.put(ml.getLightName(), ml);
    }
    bld.put("measuring-lights", mbld.getMap());

    ParMap.Builder sbld = new ParMap.Builder();
    int mesCh = 0;
    for (SaturationLight satEntry[] : satLights)
    {
      ParMap.Builder mesBld = new ParMap.Builder();
      for (SaturationLight sl : satEntry)
      {
        mesBld.put(sl.getLightName(), sl);
      }

      // Rows of satLights line up with mesLights by index, as configure builds them, so the
      // counter pairs each row with its owner.
      MeasuringLight ml = mesLights[mesCh];
      sbld.put(ml.getLightName(), mesBld.getMap());

      mesCh++;
    }
    bld.put("saturation-lights", sbld.getMap());
    bld.put("minQyPeriodSec", getMinQyMeasuringPeriodSec());
  }

  private void handleGetSettings(Object connId)
  {
    ParMap.Builder bld = new ParMap.Builder();
    createSettings(bld);
    sendPacket(connId, "settings", bld.getMap());
  }

  /**
   * Replaces both arrays, so calling it again drops earlier light objects; each saturation light's
   * channel is its index in sLights, and the names are kept for startup.
   */
  public void configure(String mLights[], String sLights[])
  {
    satLightNames = sLights;
    mesLights = new MeasuringLight[mLights.length];
    satLights = new SaturationLight[mLights.length][];

    int mesCh = 0;
    for (String name : mLights)
    {
      MeasuringLight ml = new MeasuringLight(name, mesCh, "_dac", getMinQyMeasuringPeriodSec(), cmdIds, this);
      mesLights[mesCh] = ml;

      SaturationLight satA[] = new SaturationLight[sLights.length];
      satLights[mesCh] = satA;

      int satCh = 0;
      for (String satName : sLights)
      {
        SaturationLight sl =
            new SaturationLight(satName, ml, satCh, getSaturationLightUnit(), cmdIds, this);
        satA[satCh] = sl;
        satCh++;
      }
      mesCh++;
    }
  }

  public abstract void releaseReservedChannel(int channel);
  protected abstract boolean computeCanMeasure(boolean now, int upTimeSec, int channel);
  protected abstract int getMinQyMeasuringPeriodSec();
  protected abstract String getSaturationLightUnit();

  @Override
  public void startup() throws ModuleException
  {
    super.startup();

    // Sends GET_FLM_MEASURING once per measuring light and GET_FLM_SATURATION once per saturation
    // name, not once per row; the replies go through handleHwGetMeasuring and
    // handleHwGetSaturation.
    init.reset(1);

    for (MeasuringLight ml : mesLights)
    {
      sendInitCommand(cmdIds.GET_FLM_MEASURING, ml.getChannel());
    }

    for (int i = 0; i < satLightNames.length; i++)
    {
      sendInitCommand(cmdIds.GET_FLM_SATURATION, i);
    }

    init.addInit();
  }

  public double getDeviceSaturation(int channel)
  {
    return devSaturations[channel];
  }

  private void setDeviceSaturation(int channel, double val)
  {
    devSaturations[channel] = val;
  }

  /**
   * Each saturation light in the row borrows the measuring light's running protocol config only
   * while doActionWrapper runs. It is reset to EMPTY afterwards, so the config never stays on the
   * saturation light.
   */
  void setupSaturation(int mesCh, int upTimeSec)
  {
    MeasuringLight ml = mesLights[mesCh];

    for (SaturationLight sl : satLights[mesCh])
    {
      sl.setRunningProtoConfig(ml.getRunningProtoConfig());
      sl.doActionWrapper( upTimeSec);
      sl.setRunningProtoConfig(ProtoConfig.EMPTY);
    }
  }

  /**
   * Only switching the override off acts, and only on measuring lights; passing true does nothing.
   */
  public void setProtoOverride(boolean on)
  {
    if (on == false)
    {
      for (MeasuringLight ml : mesLights)
      {
        userProtoOverride(ml);
      }
    }
  }

  /**
   * Most handlers take the channel from the peer command's first parameter; change notifications
   * carry it in the answer itself.
   */
  public void initAnswerHandlers()
  {
    addAnswerHandler(cmdIds.GET_FLM_MEASURING, new AnswerHandler<Command>()
    {
      @Override
      public void handle(Command answer)
      {
        Command cmd = answer.getPeer();
        handleHwGetMeasuring(cmd, answer);
      }
    });

    addAnswerHandler(cmdIds.SET_FLM_MEASURING, new AnswerHandler<Command>()
    {
      @Override
      public void handle(Command answer)
      {
        Command cmd = answer.getPeer();
        handleHwSetMeasuring(cmd, answer);
      }
    });

    addAnswerHandler(cmdIds.FLM_MEASURING_CHANGE, new AnswerHandler<Command>()
    {
      @Override
      public void handle(Command answer)
      {
        // Notifications before initialization is ready are ignored; otherwise the light is
        // overridden and its state is read again from the device.
        if (init.isReady())
        {
          int ch = answer.getIntParam(0);
          MeasuringLight ml = mesLights[ch];
          userProtoOverride(ml);
          sendCommand(cmdIds.GET_FLM_MEASURING, ch);
        }
      }
    });

    addAnswerHandler(cmdIds.GET_FLM_SATURATION, new AnswerHandler<Command>()
    {
      @Override
      public void handle(Command answer)
      {
        Command cmd = answer.getPeer();
        handleHwGetSaturation(cmd, answer);
      }
    });

    addAnswerHandler(cmdIds.SET_FLM_SATURATION, new AnswerHandler<Command>()
    {
      @Override
      public void handle(Command answer)
      {
        Command cmd = answer.getPeer();
        handleHwSetSaturation(cmd, answer);
      }
    });

    addAnswerHandler(cmdIds.FLM_SATURATION_CHANGE, new AnswerHandler<Command>()
    {
      @Override
      public void handle(Command answer)
      {
        if (init.isReady())
        {
          int satCh = answer.getIntParam(0);
          // Marks the cached value as unknown and overrides this saturation channel in every row;
          // no re-read is sent here.
          setDeviceSaturation(satCh, -1);

          for (SaturationLight satA[] : satLights)
          {
            SaturationLight sl = satA[satCh];
            if (sl != null)
            {
              userProtoOverride(sl);
            }
          }
        }
      }
    });

    addAnswerHandler(cmdIds.MEASURE_FT, new AnswerHandler<Command>()
    {
      @Override
      public void handle(Command answer)
      {
        Command cmd = answer.getPeer();
        int ch = cmd.getIntParam(0);
        MeasuringLight ml = mesLights[ch];
        Ft ft = ml.getFt();
        // A measuring light without an Ft drops the reply.
        if (ft != null)
        {
          ft.handleAccessoryResponse(answer);

          // Raw accessories are looked up by the Ft key plus a suffix and take Ft's times before
          // parsing the same answer.
          if (Server.getInstance().isRecordingRaws())
          {
            FlrMeasureRaw ftFl = (FlrMeasureRaw) getAccessory(ft.getKey() + FlrMeasureRaw.FT_FL);
            ftFl.copyLastTimes(ft);
            ftFl.handleAccessoryResponse(answer);
            FlrMeasureRaw ftBg = (FlrMeasureRaw) getAccessory(ft.getKey() + FlrMeasureRaw.FT_BG);
            ftBg.copyLastTimes(ft);
            ftBg.handleAccessoryResponse(answer);
          }
        }
      }
    });

    addAnswerHandler(cmdIds.MEASURE_QY, new AnswerHandler<Command>()
    {
      @Override
      public void handle(Command answer)
      {
        Command cmd = answer.getPeer();
        int ch = cmd.getIntParam(0);
        MeasuringLight ml = mesLights[ch];
        Fm fm = ml.getFm();
        Qy qy = ml.getQy();
        // Fm takes Qy's times, then Fm and Qy each parse the same answer.
        fm.copyLastTimes(qy);
        fm.handleAccessoryResponse(answer);
        qy.handleAccessoryResponse(answer);

        if (Server.getInstance().isRecordingRaws())
        {
          FlrMeasureRaw ftFl = (FlrMeasureRaw) getAccessory(qy.getKey() + FlrMeasureRaw.QY_FT_FL);
          ftFl.copyLastTimes(qy);
          ftFl.handleAccessoryResponse(answer);
          FlrMeasureRaw ftBg = (FlrMeasureRaw) getAccessory(qy.getKey() + FlrMeasureRaw.QY_FT_BG);
          ftBg.copyLastTimes(qy);
          ftBg.handleAccessoryResponse(answer);
          FlrMeasureRaw fmFl = (FlrMeasureRaw) getAccessory(qy.getKey() + FlrMeasureRaw.QY_FM_FL);
          fmFl.copyLastTimes(qy);
          fmFl.handleAccessoryResponse(answer);
          FlrMeasureRaw fmBg = (FlrMeasureRaw) getAccessory(qy.getKey() + FlrMeasureRaw.QY_FM_BG);
          fmBg.copyLastTimes(qy);
          fmBg.handleAccessoryResponse(answer);
        }
      }
    });
  }

  /**
   * Set acknowledgements that arrive before initialization is ready are ignored.
   */
  private void handleHwSetMeasuring(Command cmd, Command answer)
  {
    if (init.isReady())
    {
      int ch = cmd.getIntParam(0);
      MeasuringLight ml = mesLights[ch];
      if (ml != null)
      {
        ml.handleAccessoryResponse(answer);
      }
    }
  }

  private void handleHwGetMeasuring(Command cmd, Command answer)
  {
    int ch = cmd.getIntParam(0);
    MeasuringLight ml = mesLights[ch];
    if (ml != null)
    {
      if (!answer.isError())
      {
        // Answer parameters 0 to 2 initialize the light. After initialization, a change event is
        // still raised for commands with no client connection id, even on error.
        ml.initialize(answer.getIntParam(0), answer.getIntParam(1), answer.getIntParam(2));
      }
      if (init.isReady() && cmd.getClientConnId() == null)
      {
        ml.handleAccessoryChange(true, Double.NaN);
      }
    }
  }

  private void handleHwSetSaturation(Command cmd, Command answer)
  {
    int satCh = cmd.getIntParam(0);
    if (!answer.isError())
    {
      // The cache takes the requested value from command parameter 1, not from the answer.
      setDeviceSaturation(satCh, cmd.getIntParam(1));
    }

    if (init.isReady())
    {
      // "_measuring_ch" in the command context selects one row; the default -1 means the channel
      // applies to every row.
      int mesCh = cmd.context().getInt("_measuring_ch", -1);
      if (mesCh >= 0)
      {
        SaturationLight sl = satLights[mesCh][satCh];
        if (sl != null)
        {
          sl.handleAccessoryChange(false, Double.NaN);
          MeasuringLight ml = mesLights[mesCh];
          ml.updateAccessoryValue();
        }
      }
      else
      {
        // Fan-out: with no context and satCh 1, both satLights[0][1] and satLights[1][1] are
        // updated, and every measuring light recomputes once per updated row.
        for (SaturationLight satA[] : satLights)
        {
          SaturationLight sl = satA[satCh];
          if (sl != null)
          {
            sl.handleAccessoryChange(false, Double.NaN);
            for (MeasuringLight ml : mesLights)
            {
              ml.updateAccessoryValue();
            }
          }
        }
      }
    }
  }

  private void handleHwGetSaturation(Command cmd, Command answer)
  {
    int satCh = cmd.getIntParam(0);
    boolean isError = answer.isError();
    if (!isError)
    {
      // Unlike the set path, the cached value here comes from answer parameter 0.
      setDeviceSaturation(satCh, answer.getIntParam(0));
    }

    int mesCh = cmd.context().getInt("_measuring_ch", -1);
    if (mesCh >= 0)
    {
      SaturationLight sl = satLights[mesCh][satCh];
      if (sl != null)
      {
        if (!isError)
        {
          sl.initialize(answer.getIntParam(0), answer.getIntParam(1), answer.getIntParam(2));
        }
        if (init.isReady() && cmd.getClientConnId() == null)
        {
          sl.handleAccessoryResponse(answer);
          MeasuringLight ml = mesLights[mesCh];
          ml.updateAccessoryValue();
        }
      }
    }
    else
    {
      for (SaturationLight satA[] : satLights)
      {
        SaturationLight sl = satA[satCh];
        if (sl != null)
        {
          if (!isError)
          {
            sl.initialize(answer.getIntParam(0), answer.getIntParam(1), answer.getIntParam(2));
          }
          if (init.isReady() && cmd.getClientConnId() == null)
          {
            sl.handleAccessoryResponse(answer);
            for (MeasuringLight ml : mesLights)
            {
              ml.updateAccessoryValue();
            }
          }
        }
      }
    }

  }

  /**
   * Registers, in order: all saturation lights, then measuring lights linked to their row's
   * saturation bases, then each Ft, Fm and Qy. With EXP_RAW, each Ft also gets two raw accessories
   * and each Qy gets four, indexed 0 to 3.
   */
  protected void registerAccessories()
  {
    for (SaturationLight satA[] : satLights)
    {
      for (SaturationLight sl : satA)
      {
        addAccessory(sl);
      }
    }

    for (MeasuringLight ml : mesLights)
    {
      addAccessory(ml);

      List<SaturationLightBase> satLightsBase = new ArrayList<SaturationLightBase>();
      // The row is chosen by the light's channel, which configure set to its index.
      for (SaturationLight sl : satLights[ml.getChannel()])
      {
        satLightsBase.add(sl.getBase());
      }

      ml.getBase().setSatLights(satLightsBase);
    }

    for (MeasuringLight ml : mesLights)
    {
      addAccessory(ml.getFt());
      if (Server.hasFeature(Feature.EXP_RAW))
      {
        addAccessory(new FlrMeasureRaw(this, ml.getFt(), FlrMeasureRaw.FT_FL, 0));
        addAccessory(new FlrMeasureRaw(this, ml.getFt(), FlrMeasureRaw.FT_BG, 1));
      }
    }

    for (MeasuringLight ml : mesLights)
    {
      addAccessory(ml.getFm());
    }

    for (MeasuringLight ml : mesLights)
    {
      addAccessory(ml.getQy());
      if (Server.hasFeature(Feature.EXP_RAW))
      {
        addAccessory(new FlrMeasureRaw(this, ml.getQy(), FlrMeasureRaw.QY_FT_FL, 0));
        addAccessory(new FlrMeasureRaw(this, ml.getQy(), FlrMeasureRaw.QY_FT_BG, 1));
        addAccessory(new FlrMeasureRaw(this, ml.getQy(), FlrMeasureRaw.QY_FM_FL, 2));
        addAccessory(new FlrMeasureRaw(this, ml.getQy(), FlrMeasureRaw.QY_FM_BG, 3));
      }
    }
  }

}
