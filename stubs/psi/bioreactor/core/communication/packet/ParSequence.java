// Stand-in for the host's psi.bioreactor.core.communication.packet.ParSequence: an ordered packet value.
package psi.bioreactor.core.communication.packet;

public class ParSequence extends ParBase {

    private ParSequence(ParBase[] items) {
        super(items);
    }

    public static ParSequence newVA(Object... items) {
        ParBase[] pars = new ParBase[items == null ? 0 : items.length];
        for (int i = 0; i < pars.length; i++)
            pars[i] = ParBase.of(items[i]);
        return new ParSequence(pars);
    }
}
