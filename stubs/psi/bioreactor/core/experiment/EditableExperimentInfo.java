// Stand-in for the host's psi.bioreactor.core.experiment.EditableExperimentInfo: what a person types
// about an experiment before starting it.
package psi.bioreactor.core.experiment;

public class EditableExperimentInfo {

    public String name;
    public String organism;
    public String inoculum;
    private int plannedDurationSec;

    public EditableExperimentInfo() {
    }

    public int getPlannedDurationSec() {
        return plannedDurationSec;
    }

    public void setPlannedDurationSec(int sec) {
        plannedDurationSec = sec;
    }
}
