/*
 * Describes an optical density sensor for one wavelength, or an auxiliary channel when the
 * wavelength is zero or negative. The wavelength picks the accessory key and, in the short
 * constructor, the label and graph colour. It uses no calibration function and records every five
 * minutes by default. Its packet carries wavelength, std calibration id, error, colour and name,
 * and deserialize reads them back in that order, replacing the values set at construction.
 */
package psi.bioreactor.plugin.def.core.common.probes;

import java.awt.Color;
import java.io.IOException;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.utils.WaveLength;

/**
 * OD sensor.
 */
public class OdSensorBase extends AccessoryBase implements PacketSerializable {
    public static final String QUOTIENT_ACCESSORY_KEY = "od-division";
    public static final String DELTA_ACCESSORY_KEY = "od-delta";
    public static final int DEFAULT_RECORDING_ACTION_PERIOD_SEC = 5 * 60;

    private static final String AUX_KEY = "od-aux";
    private static final String PREFIX = "od-";

    public static final String UNIT = "_od";
    protected int odWave;
    private Color col;


    public OdSensorBase(int odWave, String sysKey, String label, Color col) {
        // A positive wavelength gives a key such as "od-680" for 680; zero or negative gives
        // "od-aux". deserialize later updates odWave but passes no new key to the base class.
        super(odWave > 0 ? PREFIX + odWave : AUX_KEY, sysKey, label, UNIT, "0.###", 0, 8);
        this.odWave = odWave;
        this.col = col;
    }

    public OdSensorBase(int odWave, String sysKey) {
        // The label is "OD 680" for wavelength 680 and plain "OD" otherwise. The colour comes from
        // WaveLength.wvColor with 1.0 as its second argument.
        this(odWave, sysKey, "OD" + (odWave > 0 ? " " + odWave : ""), WaveLength.wvColor(odWave, 1.0F));
    }

    @Override
    public EAccessoryType getType() {
        return EAccessoryType.EXTRA_SENSOR;
    }

    public int getOdWave() {
        return odWave;
    }

    @Override
    public Color getGraphColor() {
        return col;
    }

	@Override
	public int getGraphStyle() {
		// Sets bit 0x1000 on top of whatever style the base class reports, the same as the pH
		// sensor.
		return super.getGraphStyle() | 0x1000;
	}

	@Override
    public ECalibFunction getCalibFunction(String calibType) {
        // only needs raw values
        return ECalibFunction.NONE;
    }

    @Override
    public int getMinCalibPoints(String calibType) {
        // only needs raw values
        return 0;
    }

    @Override
    public int getInitialRecordingActionPeriodSec() {
        // by default, 5 minutes
        return DEFAULT_RECORDING_ACTION_PERIOD_SEC;
    }

    @Override
    public ParBase serialize() {
        // The colour is sent as its packed RGB int, and deserialize rebuilds it with new
        // Color(int), which ignores the alpha bits.
        return ParSequence.newVA(new Object[]{
                odWave, getCalibrationId("std"), getError(), col.getRGB(), getName()
        });
    }

    @Override
    public void deserialize(ParBase o) throws IOException {
        // All five items are read by position, with no null or length check, so the packet must
        // follow serialize's order exactly.
        odWave = o.getItem(0).getInt();
        putCalibrationId("std", o.getItem(1).getInt());
        setError(o.getItem(2).getString());
        col = new Color(o.getItem(3).getInt());
        setName(o.getItem(4).getString());
    }
}
