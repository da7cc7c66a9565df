// Stand-in for the host's psi.bioreactor.core.experiment.Experiment: an experiment to start, its
// description and the group of devices it runs on.
package psi.bioreactor.core.experiment;

public class Experiment {

    public final EditableExperimentInfo info;
    public final GroupInfo groupInfo = new GroupInfo(null);

    public Experiment(EditableExperimentInfo info) {
        this.info = info;
    }
}
