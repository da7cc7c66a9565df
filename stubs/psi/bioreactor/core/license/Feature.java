// Stand-in for the host's psi.bioreactor.core.license.Feature: the licence features the plug-in asks for.
package psi.bioreactor.core.license;

public enum Feature {
    COMMANDER, EXP_RAW, PLUG_ADD_LIGHTS, PLUG_AOM, PLUG_CHEMOSTAT, PLUG_EXTRA_PUMPS, PLUG_GAS_ANALYSER,
    PLUG_GAS_MIXER, PLUG_MULTICULTIVATOR, PLUG_PBR_041, PLUG_PBR_ND, PLUG_PERISTALTIC_PUMP, PLUG_TURBIDOSTAT
}
