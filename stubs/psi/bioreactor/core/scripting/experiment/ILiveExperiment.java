// Stand-in for the host's psi.bioreactor.core.scripting.experiment.ILiveExperiment: the running
// experiment a phase is evaluated in (the plug-in uses no member of it).
package psi.bioreactor.core.scripting.experiment;

public interface ILiveExperiment {
}
