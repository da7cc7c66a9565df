package psi.bioreactor.plugin.def.server.common.flm;

/**
 * Command ids of FLM accessories.
 */
public class FlmCmdIds {
	public Short SET_FLM_MEASURING;
	public Short GET_FLM_MEASURING;
	public Short SET_FLM_SATURATION;
	public Short GET_FLM_SATURATION;
	public Short MEASURE_FT;
	public Short MEASURE_QY;
	//notifying about saturation state change 
	public Short FLM_SATURATION_CHANGE;
	//notifying about measuring state change
	public Short FLM_MEASURING_CHANGE;
	/**
	 * Whether MEASURE_FT requests are repeated.
	 */
	public boolean USE_FT_REPEATS=false;
}
