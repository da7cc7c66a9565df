// Stand-in for the host's psi.bioreactor.core.protocol.ScriptActionPeriodPhase: a measurement period
// that a script computes.
package psi.bioreactor.core.protocol;

public class ScriptActionPeriodPhase extends ScriptPhase {

    public ScriptActionPeriodPhase(String script) {
        super("script-action-period", "Script period", script);
    }

    @Override public boolean isConfig() { return true; }
}
