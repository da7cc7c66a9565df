// Stand-in for the host's psi.bioreactor.core.accessories.Light: one light channel (actinic,
// measuring or saturation).
package psi.bioreactor.core.accessories;

public interface Light {

    int getChannel();

    String getLightName();

    /** The largest value the channel's DAC takes; 0 where the light has no DAC of its own. */
    default int getDacMax() {
        return 0;
    }

    default String getRawUnit() {
        return "%";
    }
}
