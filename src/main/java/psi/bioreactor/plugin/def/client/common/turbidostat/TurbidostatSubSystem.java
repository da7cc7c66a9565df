/*
 * Client-side subsystem for one OD regulator on a device. It owns a TurbidoReg accessory and a
 * master packet handler. The handler keeps the OD sensor key, inflow regulator key, level use,
 * range and sensor averaging config in step with packets from the device. startup declares one
 * required init and requests settings, and the "settings" reply fills these fields and counts that
 * init. The key and display name come from a zero-based index, or take a plain form when the index
 * is negative.
 */
package psi.bioreactor.plugin.def.client.common.turbidostat;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.accessories.SensorAvgConfig;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;

public class TurbidostatSubSystem extends DeviceSubSystem {

  public static final String KEY = "turbidostat";

  public TurbidoReg reg;
  public String odSensKey;
  public String inFlowRegKey;
  private boolean useLevels;
  public double range;
  private boolean allowFlowConfig;
  private int sysIdx;
  private SensorAvgConfig sensorConfig;

  /**
   * idx 0 gives "turbidostat-1", idx 2 gives "turbidostat-3", and any negative idx gives just
   * "turbidostat".
   */
  private static String buildKey(int idx) {
    return (idx >= 0) ? KEY + "-" + (idx + 1) : KEY;
  }

  /**
   * Single-regulator form, where index -1 yields the plain key and name and flow config is off.
   */
  public TurbidostatSubSystem(Device device) {
    this(device, -1, false);
  }

  public TurbidostatSubSystem(Device device, int sysIdx, boolean allowFlowConfig) {
    super(buildKey(sysIdx), device);

    this.sysIdx = sysIdx;//starts counting from 0
    this.allowFlowConfig = allowFlowConfig;

    // Must come after sysIdx is set, since the TurbidoReg constructor reads getSysIdx() and
    // getName(), which both depend on it.
    reg = new TurbidoReg(this);
    sensorConfig = SensorAvgConfig.createLast();
    MasterPacketOperationHandler tbsHandler = new MasterPacketOperationHandler() {

      @Override
      public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
        switch (op) {
        case "settings":
          odSensKey = o.get("od-selection").getString();
          inFlowRegKey = o.get("inflow-selection").getString();
          ParBase levelsObj = o.get("use-levels");
          // "use-levels" and "sensor-config" may be absent, and then the earlier values stay. The
          // config is updated in place through deserialize.
          if (levelsObj != null) {
            useLevels = levelsObj.getBool();
          }
          ParBase sensorCfg = o.get("sensor-config");
          if (sensorCfg != null) {
            sensorConfig.deserialize(sensorCfg);
          }
          // Counts the init that startup declared, so initialization finishes once this full
          // settings reply arrives.
          init.addInit();
          break;
        // Single-field updates arriving after the settings reply change only that one value.
        case "od-selection":
          odSensKey = o.getString();
          break;
        case "inflow-selection":
          inFlowRegKey = o.getString();
          break;
        case "range":
          range = o.getDouble();
          break;
        default:
          break;
        }
      }
    };
    setMasterHandler(tbsHandler);
  }

  @Override
  public void startup() throws ModuleException {
    // The expected init is declared before the request is sent, so the "settings" reply's addInit
    // has something to satisfy.
    init.addMinInits(1);
    sendPacketC("get-settings");
    super.startup();
  }

  @Override
  protected void registerAccessories() {
    addAccessory(reg);
  }

  public int getSysIdx() {
    return sysIdx;
  }

  @Override
  public String getName() {
    // Matches buildKey's numbering: sysIdx 1 gives "OD Regulator #2".
    return (sysIdx >= 0) ? "OD Regulator #" + (sysIdx + 1) : "OD Regulator";
  }

  public boolean isUsingLevels() {
    return useLevels;
  }

  SensorAvgConfig getSensorConfig() {
    return sensorConfig;
  }

  /**
   * Replaces the stored config first, then sends it to the device.
   */
  void setSensorConfig(SensorAvgConfig cfg) {
    sensorConfig = cfg;
    sendPacketC("set-sensor-config", sensorConfig);
  }

  @Override
  public ControlPanel[] createControlDeckPanels() {
    return new ControlPanel[]{new TurbidostatControlPanel(this, allowFlowConfig)};
  }

}
