/*
 * Creates a derived client accessory from an existing measurement: the key and the name get a
 * suffix, the graph color is shared, and the unit becomes "_raw_" plus that suffix.
 */
package psi.bioreactor.plugin.def.client.common.flm;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.accessories.IClientAccessory;
import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;

public class FlrMeasureRaw extends ClientAccessoryBase<ArtificialAccessoryBase, FlmSubSystem> {
    public static final String FT_FL  = "-fl";
    public static final String FT_BG  = "-bg";
    public static final String QY_FT_FL = "-ft-fl";
    public static final String QY_FT_BG = "-ft-bg";
    public static final String QY_FM_FL = "-fm-fl";
    public static final String QY_FM_BG = "-fm-bg";

    /**
     * For example, key K with FT_BG gives key K-bg and unit _raw_-bg; the measurement's subsystem
     * must be an FlmSubSystem, or the cast throws ClassCastException.
     */
    public FlrMeasureRaw(IClientAccessory flrMeasure, String suffix){
        super(new ArtificialAccessoryBase(flrMeasure.getKey()+suffix,
                                          AccessoryBase.appendName(flrMeasure.getName(), suffix),
                flrMeasure.getGraphColor(), "_raw_"+suffix, "0", Double.NaN, Double.NaN), (FlmSubSystem)flrMeasure.getSubSystem());
    }



}
