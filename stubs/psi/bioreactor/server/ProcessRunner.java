// Stand-in for the host's psi.bioreactor.server.ProcessRunner: runs an external program in a folder (a relative
// folder is taken from the host's home, config "home", default "stubs/host"), hands each output line to a listener
// and keeps the whole output.
package psi.bioreactor.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import psi.bioreactor.core.config.ConfigSession;

public class ProcessRunner {

    /** Gets each line the program prints. */
    public interface OutputListener {
        void output(String line);
    }

    private File dir;
    private OutputListener listener;
    private final StringBuilder output = new StringBuilder();

    public ProcessRunner(boolean mergeErrors) {
    }

    public ProcessRunner currentDir(String dir) {
        File d = new File(dir);
        if (!d.isAbsolute())
            d = new File(ConfigSession.getInstance().getProperty("home", "stubs/host"), dir);
        this.dir = d.toPath().normalize().toFile();
        return this;
    }

    public void setOutputListener(OutputListener listener) {
        this.listener = listener;
    }

    public int run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                output.append(line).append('\n');
                if (listener != null)
                    listener.output(line);
            }
        }
        return p.waitFor();
    }

    public String output() {
        return output.toString();
    }
}
