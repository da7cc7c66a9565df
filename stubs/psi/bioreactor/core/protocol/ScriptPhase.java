// Stand-in for the host's psi.bioreactor.core.protocol.ScriptPhase: a JavaScript that sets `result`,
// run at each step with the phase's time (`timeSec`, `duration`) and its last result (`last`).
package psi.bioreactor.core.protocol;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

public class ScriptPhase extends BasicPhase<Object> {

    private String script;
    private Object last;

    public ScriptPhase() {
        this("result = null;");
    }

    public ScriptPhase(String script) {
        this("script", "Script", script);
    }

    ScriptPhase(String key, String name, String script) {
        super(key, name, null);
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    /** Runs the script; an array result comes back as Object[]. */
    @Override public Object getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) {
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        engine.put("timeSec", timeSec);
        engine.put("duration", duration);
        engine.put("last", last);
        try {
            engine.eval("var result;\n" + script);
            last = engine.eval("Array.isArray(result) ? Java.to(result, 'java.lang.Object[]') : result");
            return last;
        } catch (ScriptException e) {
            throw new IllegalStateException("script failed: " + e.getMessage(), e);
        }
    }

    @Override public boolean isScripting() { return true; }

    @Override protected void serializeInt(ParMap.Builder bld) {
        super.serializeInt(bld);
        bld.put("script", script);
    }

    @Override public void deserialize(ParBase o) {
        super.deserialize(o);
        script = o.get("script").getString();
    }
}
