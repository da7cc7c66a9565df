/*
 * Light intensity sensor accessory reporting in µE with two decimals over a fixed 0 to 3000 range,
 * plotted in yellow.
 */
package psi.bioreactor.plugin.def.core.lightpen;

import java.awt.Color;
import java.io.IOException;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

public class LightSensorBase extends AccessoryBase implements PacketSerializable
{

    /**
     * Protected so subclasses can reuse the bounds passed to the constructor.
     */
    protected static final double MIN_INTENSITY = 0.0;

    protected static final double MAX_INTENSITY = 3000.0;

    private static final Color COLOR = new Color( 245, 220, 0 );

    /**
     * Public key string, also passed as the accessory key in the constructor.
     */
    public static final String KEY = "light-sensor";

    public LightSensorBase( String sysKey )
    {
        super( KEY, sysKey, "Light sensor", "\u00b5E", "0.##", MIN_INTENSITY, MAX_INTENSITY );
    }


    public EAccessoryType getType()
    {
        return EAccessoryType.SENSOR;
    }


    public Color getGraphColor()
    {
        return COLOR;
    }

    public int getGraphStyle()
    {
        return super.getGraphStyle();
    }

    public ParBase serialize()
    {
        return null;
    }


    public void deserialize( ParBase par ) throws IOException
    {
    }

}
