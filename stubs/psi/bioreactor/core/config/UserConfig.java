// Stand-in for the host's psi.bioreactor.core.config.UserConfig: one setting a person edits (key,
// default value, label and help text).
package psi.bioreactor.core.config;

public class UserConfig<T> {

    private final String key;
    private final T value;
    private final String label;
    private final String description;

    /** min and max bound number settings; the stand-in edits only what the plug-in uses (a yes/no). */
    public UserConfig(String key, T value, T min, T max, String label, String description) {
        this.key = key;
        this.value = value;
        this.label = label;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
