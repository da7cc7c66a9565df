package psi.bioreactor.plugin.def.server.common.chemostat;

import java.util.logging.Logger;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.accessories.SensorAvgConfig;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.common.chemostat.PhConstantPhase;
import psi.bioreactor.plugin.def.core.common.chemostat.PhRegBase;
import psi.bioreactor.server.accessories.RegSensDiffChecker;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Group;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

/**
 * Chemostat pH regulator.
 */
public class PhReg extends ServerAccessoryBase<PhRegBase,ChemostatSubSystem> {
	private static final Logger logger=Logger.getLogger(PhReg.class.getName());
	
	//TODO make flow accessories dynamic! artifact!
	private String regPumpKey; //pump accessory key
	private String regValveKey; //valve accessory key
	private String inFlowKey; //ref to currently active flow accessory

	private boolean hasFlowAcc=true;  //does it have current flow accessory
	private boolean hasSensAcc=true; //does it have pH sensor accessory
	
	//relative turn on/turn off difference of the regulated pH value
	public double range=0.02;
	
	private RegSensDiffChecker diff;
	
	/**
	 * Construct with pump and valve keys read from accessory properties
	 * and range and difference thresholds read from configuration.
	 */
	public PhReg(boolean isAcid, ChemostatSubSystem sys,String defPumpKey,String defValveKey) {
		super(new PhRegBase(isAcid,sys.getKey()),sys);
		regPumpKey=readAccessoryProperty("pump", defPumpKey);
		regValveKey=readAccessoryProperty("valve", defValveKey);
		// read now config values
		ConfigSession cfg=ConfigSession.getInstance();
		// Defaults: range 0.02, diff threshold 1.0 pH over 3600 s.
		range=cfg.getDeviceAccessoryDoubleProperty(getDevice(), getKey(), "range", range);
		
		double diffPH=cfg.getDeviceAccessoryDoubleProperty(getDevice(), getKey(), "diffValueThreshold", 1.0d);
		int thTime=cfg.getDeviceAccessoryIntProperty(getDevice(), getKey(), "diffTimeThreshold", 3600);
		diff=new RegSensDiffChecker(this,thTime,diffPH);
	}
	
	public void setRange(double rangeP) {
		range=rangeP;
	}

	/**
	 * Query accessory for current holded regulation flow,
	 *  if it is different as inFlowKey, the old acc. is released
	 *  and a new query for the specified accessory is made.
	 * If nothing changes and still the same, it is simply queried 
	 *  and controlled, as the accessory is existing->controlled. 
	 * If the group has no accessory, null is returned. 
	 */
	private ServerAccessoryBase<?,?> queryFlowAcc(String inFlowKeyP) {
		Group group=getGroup();
		if (group==null) {
			return null; //no group available
		}
		//check if it is still the same as asked by specified property key
		boolean theSame=inFlowKeyP!=null ? inFlowKeyP.equals(inFlowKey)  
				: inFlowKey==null;
		// Same key as before: keep control without a new acquisition. A changed key first releases
		// the old accessory.
		if (theSame) {
			ServerAccessoryBase<?,?> acc=group.getAccessory(inFlowKey);
			controllAccessory(acc,false,true);
			return acc;
		} else {
			if (inFlowKey!=null) { //old known: release, query for new accessory
				ServerAccessoryBase<?,?> oldAcc=group.getAccessory(inFlowKey);
				releaseAccessory(oldAcc,true,true);
			}
			inFlowKey=inFlowKeyP;
			ServerAccessoryBase<?,?> acc=group.getAccessory(inFlowKey);
			controllAccessory(acc,true,true);
			return acc;
		}
	}

	/**
	 * Query pH sensor from group, return null if not available. 
	 */
	private IServerAccessory querySensAcc() {
		Group group=getGroup();
		if (group==null) {
			return null;
		}
		IServerAccessory ph=group.getAccessory("probes.ph");
		// Fallback accessory key for older groups.
		if (ph==null) { //old fashion
			ph=group.getAccessory("pm-probes.ph");
		}
		return ph;
	}
	
	/**
	 * Check, log out and return if current flow acc. has error or not available. 
	 * Otherwise restores hasFlowAcc state and logs only in newCheck.
	 * Returns null if everything ok. 
	 * Otherwise true if error state changed, false if present and not changed.
	 */
	private Boolean configureFlowAcc(IServerAccessory flowAcc,Object config) {
		// A missing, failing or dead flow accessory only counts as an error while a regulation
		// value is configured; otherwise null is returned.
		if (flowAcc==null || flowAcc.hasError() 
				|| !flowAcc.getDevice().isAlive())
		{
			if (config!=null) {
				if (hasFlowAcc) { //was ok, lost it now
					hasFlowAcc=false;
					logger.warning(
							getSubSystem()
								.path().toString()
							+ ": no accessory '"+inFlowKey+"'"
							+" available");
					return true; 
				} else { //was not ok, still not ok
					return false;
				}
			} else {
				hasFlowAcc=false;
				return null; 
			}
		} else {
			if (!hasFlowAcc) {
				if (config!=null) { //was not ok, now ok, log it
					logger.info(
							getSubSystem()
								.path().toString()
							+ ": accessory '"+inFlowKey+"'"
							+" is available");
				}
				hasFlowAcc=true;
				//if not "now check", state changed silent
			}
			return null; //ok, no error anyway
		}
	}

	/**
	 * Check pH sensor accessory for failure, log out and return accordingly.
	 * Otherwise restores hasSensAcc state and logs only in newCheck.
	 * Returns null if everything ok. 
	 * Otherwise true if error state changed, false if present and not changed.
	 */
	private Boolean configureSensAcc(IServerAccessory sensAcc,Object config,int upTimeSec) {
		// ret stays null when there is no configured value, so a missing sensor is then not
		// counted as an error.
		Boolean ret=null;
		if (sensAcc==null || !sensAcc.isAlive()
				|| !sensAcc.wasMeasured(upTimeSec,30)
				) { //no sensor available still
			if (config!=null) { //new check, log it
				if (hasSensAcc) {//log because it was ok
					hasSensAcc=false;
					logger.warning(
							getSubSystem()
								.path().toString()
							+ ": no pH sensor available");
					ret=true;
				} else {
					ret=false;
				}
			} else { //silent fail
				hasSensAcc=false;
			}
		} else {
			if (!hasSensAcc) { //was off, log out that it's now ok
				if (config!=null) { //new check, log it 
					logger.info(
							getSubSystem()
								.path().toString()
							+ ": pH sensor is available");
				}
				hasSensAcc=true;
			}
		}
		return ret;
	}
	
	protected void setFlowConfig(ServerAccessoryBase<?, ?> flowAcc,ProtoConfig protoConf) {
		if (flowAcc!=null) {
			flowAcc.setRunningProtoConfig(protoConf);
		}
	}
	
	/**
	 * Select and check the flow (pump/valve) and pH sensor accessories,
	 *  then switch the flow accessory on or off according to the measured pH.
	 * Return true if the regulation value or error state changed.
	 */
	public Boolean doAction(int upTimeSec) {
		ServerAccessoryBase<?,?> flowAcc=null;
		ProtoConfig config=getProtoConfig();
		double currRegVal=getValue();

		boolean errChanged=false; //default without changes
		
		//set which accessory key is to query
		//TODO make here dynamic in futurity! remove artifact
		String inFlowKeyP; 
		// Mode 0 selects the pump and any other mode the valve; other value types always use the
		// pump.
		if (config.getValue() instanceof PhConstantPhase.PhRegValue) {
			int mode=((PhConstantPhase.PhRegValue)config.getValue()).mode;
			inFlowKeyP=mode==0 ? regPumpKey : regValveKey;
		} else {
			inFlowKeyP=regPumpKey;
		}

		int errCount=0;		
		//query pump/valve accessory, set if not equal
		flowAcc=queryFlowAcc(inFlowKeyP);
		//configure or give out log entry about failure
		Boolean fret=configureFlowAcc(flowAcc,config.getValue());
		if (fret!=null ) { //error
			errCount++;
			errChanged=setError("No flow accessory");
		}
		
		IServerAccessory phSensAcc=querySensAcc();
		Boolean sret=configureSensAcc(phSensAcc,config.getValue(),upTimeSec);
		if (sret!=null) {
			// Only the first error is reported; a flow accessory error takes precedence over a
			// missing sensor, but the flow is still switched off.
			if (errCount==0) { //no regulation error, set error
				errChanged=setError("No pH sensor");
				errCount++;
			}
			//stop pump
			setFlowConfig(flowAcc,ProtoConfig.OFF);
		}
		
		//reset error, if no error occured and stored
		if (errCount==0) {
			errChanged=setError(null); //check if error cleared by null setting
		}
		
		boolean changed=false; //if any setting for accessories happen
		
		// phRegValOn stays NaN while regulation is off, so the stored value becomes NaN and
		// changes again once regulation restarts.
		double  phRegValOn=Double.NaN, phRegValOff=0;
		
		if (ProtoConfig.isOff(config)) {
			setFlowConfig(flowAcc,ProtoConfig.OFF);
			//changed if value not yet define before
			changed=errChanged || !Double.isNaN(currRegVal);
		} else {
			//keep control of the flow accessory
			controllAccessory(flowAcc, false, false); 
			
			// An array value carries explicit on/off thresholds at index 0 and 1, and range is
			// ignored.
			if (config.getValue() instanceof Number[]) {
				phRegValOn=((Number[])config.getValue())[0].doubleValue();
				phRegValOff=((Number[])config.getValue())[1].doubleValue();
			} else {
				phRegValOn=Double.NaN;
				if (config.getValue() instanceof Number) {//just use value itself
					phRegValOn=((Number)config.getValue()).doubleValue();
				} else if (config.getValue() instanceof PhConstantPhase.PhRegValue) {
					phRegValOn=((PhConstantPhase.PhRegValue)config.getValue()).value;
				}
				if (getBase().isAcid) { //ph-low
					phRegValOff=phRegValOn-phRegValOn*range;
				} else { //ph-high
					phRegValOff=phRegValOn+phRegValOn*range;
				}
			}
			
			double phSensVal=Double.NaN;
			if (phSensAcc!=null && hasSensAcc) {
				SensorAvgConfig sensorConfig=getSubSystem().sensorConfig;
				// A sensor mode other than 0, 1 or 2 leaves phSensVal NaN, which switches the flow
				// off below.
				switch (sensorConfig.mode) {
				case 0:
					phSensVal=phSensAcc.getValue();
					break;
				case 1:
					phSensVal=phSensAcc.getWeightedAvgValue(sensorConfig.measures,sensorConfig.weight);
					break;
				case 2:
					phSensVal=phSensAcc.getWeightedAvgValue(sensorConfig.seconds,sensorConfig.weight);
					break;
				}
			}		
			
			//if any value (regulation on)
			if (!Double.isNaN(phSensVal)) { //use high/low alternating procedure
				if (getBase().isAcid) { //ph-low

					// Hysteresis: between the on and off thresholds neither branch runs, so the
					// flow accessory keeps its last ON/OFF state.
					if (phSensVal > phRegValOn)  
					{
						//need high/on
						setFlowConfig(flowAcc,ProtoConfig.ON);
					} else if (phSensVal <= phRegValOff) {
						//below off range
						setFlowConfig(flowAcc,ProtoConfig.OFF);
					}
				} else { //ph-high
					if (phSensVal < phRegValOn) {
						setFlowConfig(flowAcc,ProtoConfig.ON);
					} else if (phSensVal >= phRegValOff) {
						//above off range
						setFlowConfig(flowAcc,ProtoConfig.OFF);
					}
				}
			} else { //no sensor => turn off
				setFlowConfig(flowAcc,ProtoConfig.OFF);
			}
			// Setpoint changes are compared to 3 digits, so tiny differences don't count as a
			// change.
			changed= errChanged ||
				!Value.valuesEqual(currRegVal,phRegValOn,3);
		}
		//set reg val reset after server restart
		changed|=needReset();
		if (changed) {
			setValue(phRegValOn);
			handleAccessoryChange(true, currRegVal);
			needReset(false);
		}
		// Runs after setFlowConfig so the flow accessory acts on the configuration chosen in this
		// cycle.
		regulateFlow(flowAcc,upTimeSec);
		
		// Previous state is read before checkAccessory updates it.
		boolean wasOk=diff.isAccessoryOk(this);
		diff.checkAccessory(upTimeSec, phSensAcc, wasOk);
		return changed;
	}
	
	protected void regulateFlow(ServerAccessoryBase<?,?> flowAcc, int upTimeSec) {
		if (flowAcc!=null ) {
			flowAcc.doActionWrapper(upTimeSec);
		}
	}
	
	/**
	 * Only in accessories of subsystem present. Override.
	 */
	@Override 
	public boolean handleValueChanged(DeviceIncomingMessage answer,int timeTenths) {
		// Always reports handled; the regulator takes no device values itself.
		return true;
	}

	public void handleValueUpdate(int timeTenths) {
	}
	
	public double getRange() {
		return range;
	}
	
	/**
	 * Overriden to append the range field to the base fields.
	 */
	@Override
	public AccessoryConfig buildUConfig() {
		return super.buildUConfig()
				.addUConfig("range", range, 0.0d, 1.0d, null, "Turn on/turn off difference. Default 0.02"
				);
	}

	/**
	 * Overriden to apply the range field.
	 */
	@Override
	public void applyUConfig(AccessoryConfig accConfig) {
		super.applyUConfig(accConfig);
		// A null entry keeps the current range; the value must be a Double.
		Double dvalue=(Double)accConfig.getValue("range");
		if (dvalue!=null) {
			range=dvalue;
		}		
	}
	
}
