/*
 * Drives hardware that speaks a numbered command protocol. The command definitions for the device
 * type are loaded once the type is known, and a fixed series of query commands is sent. Each
 * hardware answer goes first to handleHwAnswer, then to every subsystem that registered a handler
 * for its id, and it is also relayed to the client that issued the command. Firmware state is kept
 * per target in fwInfoMap and is shared with client packets and the firmware checker. Uploads run
 * on a separate thread, guarded by the volatile fwUploadRunning flag, which the caller thread sets
 * and the upload thread clears.
 */
package psi.bioreactor.plugin.def.server.live;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.device.FwInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandBuilder;
import psi.bioreactor.message.command.CommandDefSet;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.message.command.CommandUnsupportedException;
import psi.bioreactor.plugin.def.server.live.firmware.CommandFwUploader;
import psi.bioreactor.plugin.def.server.live.firmware.UsdbFwUploader;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.firmware.FwDevice;
import psi.bioreactor.server.firmware.FwDevices;
import psi.bioreactor.server.firmware.FwUpgradesChecker;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceListSubSystem;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.server.live.DeviceSubSystem;
import psi.bioreactor.server.live.firmware.FwUploader;

/**
 * Outgoing commands and incoming answers are both Command objects. Subclasses may override the
 * speed getters, parseHwConfigString, createFwInfos and createFwUploader to adapt a device type.
 */
public abstract class CommandDevice extends Device<Command, Command>
{
	private static final Logger logger = Logger.getLogger( CommandDevice.class.getName() );

	/**
	 * Both bootloader type names start with this prefix, so isBootloaderType accepts either
	 * "Bootloader" or "Bootloaderv2".
	 */
	private final static String BOOTLOADER_PREFIX = "Bootloader";
	public static final String BOOTLOADER_TYPE = BOOTLOADER_PREFIX;
	public static final String BOOTLOADER_TYPE_V2 = BOOTLOADER_PREFIX + "v2";

	/**
	 * Stays null for an "[unknown]" type, because neither the constructor nor
	 * createHwMessageListener loads definitions in that case.
	 */
	private CommandDefSet supportedCommands;
	/**
	 * Holds the last up time the device reported, so handleHwGetUpTime can notice when the value
	 * goes down.
	 */
	private long upTime = 0;

	public static final String FW_DEVICE_TARGET = "Device";
	public static final String FW_LANTRO_TARGET = "Lantronix";
	public static final String FW_THERMO_TARGET = "Thermoregulator";

	/**
	 * Maps each firmware target name to its FwInfo. The whole map is sent to clients in "fw-info"
	 * packets.
	 */
	public Map<String, FwInfo> fwInfoMap = new HashMap<>( 4 );
	/**
	 * Volatile because handleFwUpgrade sets it on the caller's thread, while the upload thread and
	 * handleFwCancel clear it.
	 */
	protected volatile boolean fwUploadRunning;

	public CommandDevice( DeviceInfo info, DeviceListSubSystem devSys ) throws CommandException,
			MessageException
	{
		super( info, devSys );

		// Definitions are loaded only for a known type. An IOException is reported as a
		// CommandException naming the type.
		if( !"[unknown]".equals( getType() ) )
		{
			try
			{
				supportedCommands = CommandDefSet.create( getType() );
			}
			catch( IOException e )
			{
				throw new CommandException( "Cannot load commands for device type:" + getType() );
			}
		}
	}

	public static boolean isBootloaderType( String type )
	{
		return (type != null && type.startsWith( BOOTLOADER_PREFIX ));
	}

	protected void createFwInfos()
	{
		if( "tcp".equals( hwDispatcher.getTransport().getName() ) )
		{
			FwInfo fwInfo = addFwInfo( FW_LANTRO_TARGET, null, null, new String[] { "usdb" } );
			fwInfo.setLatestFwVersion( "0.0.0.0" );
		}
	}

	/**
	 * Registering the same target twice replaces the earlier FwInfo.
	 */
	protected final FwInfo addFwInfo( String fwTarget, String minimalReqFw, String minimalDevFw, String... variants )
	{
		FwInfo fwInfo = new FwInfo( fwTarget, minimalReqFw, minimalDevFw, variants );
		fwInfoMap.put( fwTarget, fwInfo );

		return fwInfo;
	}

	/**
	 * The target must already be registered through addFwInfo. Otherwise the map lookup returns
	 * null and these getters throw NullPointerException.
	 */
	protected final String getMinimalFwVersion( String fwTarget )
	{
		return fwInfoMap.get( fwTarget ).minimalRequiredFw;
	}

	protected final String getCurrentFwVersion( String fwTarget )
	{
		return fwInfoMap.get( fwTarget ).currentFw;
	}

	protected final String getLatestFwVersion( String fwTarget )
	{
		return fwInfoMap.get( fwTarget ).getLatestFwVersion();
	}

	public void setLatestFwVersion( String fwTarget, String latestFwP )
	{
		// Logging and the broadcast to all clients happen only when FwInfo.setLatestFwVersion
		// returns true.
		if( fwInfoMap.get( fwTarget ).setLatestFwVersion( latestFwP ) )
		{
			logger.info( getKey() + " FW available: " + latestFwP );
			sendPacketToAll( "fw-info", new Object[] { fwInfoMap } );
		}
	}

	public boolean needFwUpgrade( String fwTarget )
	{
		return fwInfoMap.get( fwTarget ).needFwUpgrade();
	}

	public boolean availableFwUpgrade( String fwTarget )
	{
		return fwInfoMap.get( fwTarget ).availableFwUpgrade();
	}

	/**
	 * For each registered target, the FwDevice is looked up under the target's FW id and its
	 * version is applied. Targets with no matching FwDevice keep their current latest version.
	 */
	public void updateFwVersion( FwDevices fwDevices )
	{
		for( String fwTarget : fwInfoMap.keySet() )
		{
			String fwId = getFwId( fwTarget );
			synchronized( this )
			{
				FwDevice fwDev = fwDevices.getById( fwId );
				if( fwDev != null )
					setLatestFwVersion( fwTarget, fwDev.getFwVersion() );
			}
		}
	}

	@Override
	protected Command createCommand( Object id, Object... args ) throws Exception
	{
		// The id must be a Number, because it is narrowed to a short for the builder and to an int
		// for the fallback.
		if( id == null )
			throw new IllegalArgumentException( "Unspecified command" );

		Command cmd;
		try
		{
			cmd = CommandBuilder.buildCommandA( supportedCommands(), ((Number)id).shortValue(), args );
		}
		catch( CommandUnsupportedException e )
		{
			logger.severe( "Unsupported command: id=" + id + " on " + getKey() );
			// An unsupported id is logged and still yields a bare Command with only the id, so the
			// caller receives a command rather than an exception.
			cmd = new Command( ((Number)id).intValue() );
		}

		if( logger.isLoggable( Level.FINE ) )
			logger.fine( "Device sending command      : " + getKey() + ": " + cmd.getOperation() );

		return cmd;
	}

	protected void sendInitCommands() throws ModuleException
	{
		// name, config string, fw id, fw version, build nr; then serial number and up time
		sendInitCommand( (short)11 );
		// Answers are handled by id in handleHwAnswer: 11 name, 13 config string, 27 FW id, 4 FW
		// version, 28 build number, 17 serial number, 14 up time.
		sendInitCommand( (short)13 );
		sendInitCommand( (short)27 );
		sendInitCommand( (short)4 );
		sendInitCommand( (short)28 );
		sendCommand( (short)17 );
		sendCommand( (short)14 );
	}

	/**
	 * Returns null for an "[unknown]" type. Otherwise it reloads the definitions, replacing any
	 * set the constructor loaded.
	 */
	protected MessageListener<Command> createHwMessageListener() throws MessageException
	{
		HwCommandListener listener = null;
		if( !"[unknown]".equals( getType() ) )
		{
			listener = new HwCommandListener();

			try
			{
				supportedCommands = CommandDefSet.create( getType() );
			}
			catch( IOException e )
			{
				throw new MessageException( "Cannot load commands for device type:" + getType() );
			}
		}

		return listener;
	}

	public CommandDefSet supportedCommands()
	{
		return supportedCommands;
	}

	void setSupportedCommands( CommandDefSet supported )
	{
		supportedCommands = supported;
	}

	public void doAction( int upTimeSec )
	{
		// Runs only for a live device that is in userland mode. Bootloader devices are never
		// polled.
		if( isAlive() && isUserland() )
		{
			// Sent command to device every 20s only if supported
			if( upTimeSec % (20) == 0 )
			{
				try
				{
					// Used as a probe: a CommandException here means command 14 is unsupported,
					// and the send is skipped without telling any client.
					supportedCommands().getDefinition( (short)14, true );
					sendCommand( (short)14 );
				}
				catch( CommandException e )
				{
					// Do not send message back to client
				}
			}
		}
	}

	/**
	 * Only clears the flag. The upload thread is not interrupted here, and the flag being already
	 * clear means it will not add the "finished" experiment event.
	 */
	protected void handleFwCancel( final Object connId )
	{
		logger.info( getKey() + ": fw upload cancelled" );
		fwUploadRunning = false;
	}

	protected void handleFwUpgrade( final Object connId, final String fwTarget, final String userFwId )
	{
		// A user-supplied FW id takes priority over the one stored for the target.
		final String effectiveFwId = userFwId != null ? userFwId : getFwId( fwTarget );
		if( effectiveFwId == null )
		{
			sendPacket( connId, "#fw-upgrade", new Object[] { "No FW ID specified" } );
			if( !FW_LANTRO_TARGET.equals( fwTarget ) ) // its uploader takes no FW ID
				return;
		}

		Runnable run = new Runnable()
		{
			@Override public void run()
			{
				try
				{
					uploadFirmware( connId, fwTarget, effectiveFwId, true );
				}
				catch( Exception e )
				{
					logger.log( Level.SEVERE, getKey() + ": error uploading firmware: " + e.getMessage(), e );
					sendPacket( connId, "#fw-upgrade", new Object[] { e.getMessage() } );
				}

				// The flag is cleared and the event added only if no cancel has already cleared
				// it.
				if( fwUploadRunning )
				{
					fwUploadRunning = false;
					addExperimentEvent( WatchDogEventType.INFO, "Device \"" + getName() + "\" #" + getId()
							+ " firmware upload finished (" + fwTarget + ")" );
				}
			}
		};

		// A second upgrade request is refused while the flag is set, with an error packet to that
		// client.
		if( fwUploadRunning )
		{
			sendPacket( connId, "#fw-upgrade", new Object[] { "Firmware upload already running" } );
			return;
		}

		fwUploadRunning = true;
		// The thread is named after the target and serial number, for example "fw-update-Device-"
		// followed by the serial number.
		Thread t = new Thread( run, "fw-update-" + fwTarget + "-" + getSn() );
		t.start();
	}

	void notifyUpdateType( String type )
	{
		if( isReady() )
			sendPacketToAll( "type", new Object[] { type } );
	}

	/**
	 * Sends synchronously and returns the answer unchanged on success. An error answer with id 200
	 * or 201 becomes CommandUnsupportedException. Any other error answer becomes MessageException
	 * carrying the error text.
	 */
	public Command sendFwCommand( Object id, Object... args ) throws MessageException,
			CommandUnsupportedException,
			InterruptedException
	{
		Command answer = sendCommandSync( id, args );
		if( answer.isError() )
		{
			logger.severe( "FW upload error: " + answer.getPeer().getOperation() + ": " + answer.getError() );
			if( 200 != answer.getId()
					.shortValue() && 201 != answer.getId()
					.shortValue() )
			{
				throw new MessageException( answer.getError() );
			}
			throw new CommandUnsupportedException( CommandDefs.getError( answer ) + " " + id );
		}
		return answer;
	}

	@Override public void setHwDispatcher( DispatcherBase<?, ?> dispatcher )
	{
		Transport transport = dispatcher.getTransport();
		try
		{
			// max-speed is set on the transport before the dispatcher is attached through super.
			transport.setProperty( null, "max-speed", getMaxSpeed() );
		}
		catch( ModuleException e )
		{
			logger.log( Level.SEVERE, "", e );
		}

		super.setHwDispatcher( dispatcher );

		// If the transport's default speed differs from getDefaultSpeed, both the transport and
		// the device are switched. For example, a transport at 115200 becomes 9600, and command 20
		// is sent with arguments 9600 and 20.
		Integer speed = (Integer)transport.getProperty( null, "default-speed" );
		if( speed != null )
		{
			int defSpeed = getDefaultSpeed();
			if( speed != defSpeed )
			{
				logger.info( transport.getKey() + " changing speed to " + defSpeed );

				try
				{
					transport.setProperty( null, "default-speed", defSpeed );
					sendCommand( (short)20, defSpeed, 20 );
				}
				catch( ModuleException e )
				{
					logger.log( Level.SEVERE, "", e );
				}
			}
		}
	}

	public int getMaxSpeed()
	{
		return 115200;
	}

	public int getDefaultSpeed()
	{
		return 9600;
	}

	/**
	 * Returns 0 when the transport reports no speed for this connection.
	 */
	public int getCurrentSpeed()
	{
		Integer speed = (Integer)getTransport().getProperty( getConnId(), "speed" );
		if( speed != null )
			return speed;

		return 0;
	}

	protected final void uploadFirmware( Object connId, String fwTarget, String effectiveFwId, boolean keepSettings )
			throws Exception
	{
		// A target without an uploader, such as "Thermoregulator" with the default
		// createFwUploader, ends in IOException.
		FwUploader fwUploader = createFwUploader( connId, fwTarget, effectiveFwId, keepSettings );
		if( fwUploader == null )
			throw new IOException( "No uploader available for " + fwTarget );

		uploadFirmwareFile( connId, fwUploader );
	}

	protected void uploadFirmwareFile( Object connId, FwUploader fwUploader ) throws Exception
	{
		Path source = fwUploader.initialize();
		if( source == null )
			throw new IOException( "Firmware file not found for " + fwUploader );

		try
		{
			try
			{
				// finish() runs even when upload throws. The success packets are sent only after
				// an upload that did not throw.
				fwUploader.upload( source );
			}
			finally
			{
				fwUploader.finish();
			}

			sendPacket( connId, "fw-info", new Object[] { fwInfoMap } );
			sendPacket( connId, "properties", new Object[] { getProperties() } );
			sendPacket( connId, "fw-upgrade", new Object[] { true } );
		}
		finally
		{
			// Checked in the outer finally, so a device whose uploader asks for replacement has
			// its stub marked changed and re-attached even after a failed upload.
			if( fwUploader.needReplaceDevice() )
			{
				DeviceStub<?, ?> stub = deviceListSys.getDeviceStub( getKey() );
				stub.setChanged( true );
				deviceListSys.attachDevice( stub );
			}
		}
	}

	protected FwUploader createFwUploader( Object connId, String fwTarget, String effectiveFwId, boolean keepSettings )
	{
		// Only the "Device" and "Lantronix" targets get an uploader. Any other target returns
		// null.
		switch( fwTarget )
		{
			case FW_DEVICE_TARGET :
			{
				return new CommandFwUploader( connId, effectiveFwId, keepSettings, this );
			}

			case FW_LANTRO_TARGET :
			{
				return new UsdbFwUploader( connId, this );
			}

			default :
			{
				return null;
			}
		}
	}

	public void setHwAsync( boolean async )
	{
		hwDispatcher.setAsync( async );
	}

	public boolean isFwUploadRunning()
	{
		return fwUploadRunning;
	}

	/**
	 * Refreshes the latest version of every registered target from the server's checker. It
	 * answers only the requesting connection and sends the map whether or not anything changed.
	 */
	protected void handleGetFw( final Object connId, ParBase par )
	{
		FwUpgradesChecker checker = getServer().getServerSubSystem().getFwUpgradeChecker();
		for( FwInfo info : fwInfoMap.values() )
			info.setLatestFwVersion( checker.latestVersion( info.getFwId() ) );

		sendPacket( connId, "fw-info", new Object[] { fwInfoMap } );
	}

	/**
	 * Works in two stages. Ids common to every mode are handled first; the rest depend on whether
	 * the device is in bootloader mode. A false return lets the listener offer the answer to the
	 * subsystems.
	 */
	@Override
	protected boolean handleHwAnswer( Object idObj, Command cmd, Command answer )
	{
		short id = ((Number)idObj).shortValue();

		boolean handled = true;
		switch( id )
		{
			// These ids are claimed without further action.
			case 0:
			case 1:
			case 8:
			case 20:
			break;

			case 4:
			handleHwGetFwVersion( answer );
			break;

			case 9:
			handleHwSetId( answer );
			break;

			case 17:
			handleHwGetSerNo( answer );
			break;

			case 27:
			handleHwGetFwId( answer );
			break;

			case 28:
			handleHwGetBuildNr( answer );
			break;

			default:
			handled = false;
			break;
		}

		if( handled )
			return true;

		handled = true;
		// In bootloader mode only ids 1000 to 1004 are claimed. Name, config string and up time
		// answers then fall through as unhandled.
		if( isBootloader() )
		{
			switch( id )
			{
				case 1000:
				case 1001:
				case 1002:
				case 1003:
				case 1004:
				break;

				default:
				handled = false;
				break;
			}
		}
		else
		{
			switch( id )
			{
				case 3:
				case 15:
				case 19:
				break;

				case 11:
				handleHwGetName( answer );
				break;

				case 12:
				handleHwSetName( answer );
				break;

				case 13:
				handleHwGetConfigString( answer );
				break;

				case 14:
				handleHwGetUpTime( answer );
				break;

				default:
				handled = false;
				break;
			}
		}
		return handled;
	}

	protected void sendSetName( String name )
	{
		sendCommand( (short)12, name );
	}

	protected void sendSetId( int id )
	{
		sendCommand( (short)9, id );
	}

	protected Collection<CommandDef> supportedDefinitions( boolean includeModCmds )
	{
		return supportedCommands().allDefinitions( includeModCmds );
	}

	public boolean isBootloader()
	{
		// Both mode checks return false when no stub is registered under this key, so such a
		// device counts as neither bootloader nor userland.
		CommandDeviceStub stub = (CommandDeviceStub)deviceListSys.getDeviceStub( getKey() );
		if( stub != null )
			return stub.isBootloader();
		else
			return false;
	}

	public boolean isUserland()
	{
		CommandDeviceStub stub = (CommandDeviceStub)deviceListSys.getDeviceStub( getKey() );
		if( stub != null )
			return stub.isUserland();
		else
			return false;
	}

	public String getFwId( String fwTarget )
	{
		FwInfo info = fwInfoMap.get( fwTarget );
		return (info == null ? null : info.getFwId());
	}

	protected void setFwId( String fwTarget, String fwIdP )
	{
		fwInfoMap.get( fwTarget ).setFwId( fwIdP );

		// The property key depends on the target: "Device" publishes "fw-id", while "Lantronix"
		// publishes "fw-id-Lantronix".
		if( FW_DEVICE_TARGET.equals( fwTarget ) )
			setProperty( "fw-id", fwIdP );
		else
			setProperty( "fw-id-" + fwTarget, fwIdP );
	}

	protected void logNotSupportedAnswer( Command answer )
	{
		Server.logEvent( logger,
				Level.SEVERE,
				"device",
				answer.getPeer()
						.getOperation() + " not supported on " + getType() + " #" + getId() );
	}

	protected void handleHwGetName( Command answer )
	{
		// Ignored once the device is ready, so a name is taken only during initialization.
		if( isReady() )
			return;

		String name = null;
		if( answer.isError() )
		{
			// An error other than 200 gives a fallback name of the type in brackets. An id of 200
			// is only logged, which leaves the name null.
			if( answer.getId().shortValue() != 200 )
				name = "[" + getType() + "]";
			else
				logNotSupportedAnswer( answer );
		}
		else
			name = (String)answer.getParam( 0 );

		// A null or empty name makes the device be named "[Unnamed]" through command 12 as part of
		// initialization.
		if( (name == null) || name.isEmpty() )
			sendInitCommand( (short)12, "[Unnamed]" );
		else
			getInfo().name = name;
	}

	protected void handleHwSetName( Command answer )
	{
		if( !answer.isError() )
		{
			String name = answer.getPeer().getStringParam( 0 );
			getInfo().name = name;

			// Clients are notified only after initialization is complete, although the name is
			// stored earlier.
			if( init.isReady() )
				sendPacketToAll( "name", new Object[] { name } );
		}
		else if( answer.getId().shortValue() == 200 )
			logNotSupportedAnswer( answer );
	}

	protected void handleHwSetId( Command answer )
	{
		if( !answer.isError() )
		{
			int id = answer.getPeer().getIntParam( 0 );
			if( init.isReady() )
				sendPacketToAll( "id", new Object[] { id } );
		}
		else if( answer.getId().shortValue() == 200 )
			logNotSupportedAnswer( answer );
	}

	protected void handleHwGetUpTime( Command answer )
	{
		if( !answer.isError() )
		{
			long newUpTime = answer.getLongParam( 0 );
			// A decrease means the device counter started over. For example, 5000 followed by 30
			// marks every accessory as needing a reset.
			if( upTime > newUpTime )
			{
				//device was probably restarted, reset some accessories
				for( ServerAccessoryBase<?, ?> acc : accessories() )
					acc.needReset( true );
			}
			upTime = newUpTime;
		}
		else if( answer.getId().shortValue() == 200 )
			logNotSupportedAnswer( answer );
	}

	private void handleHwGetConfigString( Command answer )
	{
		// Runs only before the device is ready. On an error answer a null string is passed to the
		// parser.
		if( !isReady() )
		{
			String str = null;
			if( !answer.isError() )
				str = answer.getStringParam( 0 );

			// The subsystems are started only when the parser accepts the string. The default
			// parser accepts any value, including null.
			if( parseHwConfigString( str ) )
			{
				try
				{
					subSystems.startup();
				}
				catch( ModuleException e )
				{
					logger.log( Level.SEVERE, "", e );
				}
			}
			else
			{
				logger.severe( "Invalid config-string received: " + str );
			}
		}
	}

	protected void handleHwGetSerNo( Command answer )
	{
		if( isReady() )
			return;

		if( !answer.isError() )
		{
			// The serial number is stored as the decimal text of the integer parameter.
			serNo = Integer.toString( answer.getIntParam( 0 ) );
			setProperty( "ser-no", serNo );
		}
		else if( answer.getId().shortValue() == 200 )
			logNotSupportedAnswer( answer );
	}

	protected void handleHwGetFwId( Command answer )
	{
		if( !answer.isError() )
		{
			setFwId( FW_DEVICE_TARGET, answer.getStringParam( 0 ) );
		}
		else if( answer.getId().shortValue() == 200 )
			logNotSupportedAnswer( answer );
	}

	protected void handleHwGetFwVersion( Command answer )
	{
		// Requires a "Device" entry in fwInfoMap. After an error other than 200, the previous
		// current version is kept and published again.
		FwInfo info = fwInfoMap.get( FW_DEVICE_TARGET );
		if( !answer.isError() )
		{
			info.currentFw = answer.getStringParam( 0 );
			logger.info( "Device " + Utilities.shortConnId( getKey() ) + " version: " + info.currentFw );
		}
		else if( answer.getId().shortValue() == 200 )
		{
			logNotSupportedAnswer( answer );
			info.currentFw = "0.0.0.0";
		}

		setProperty( "fw-version", info.currentFw );
	}

	protected void handleHwGetBuildNr( Command answer )
	{
		// Any error answer publishes build number 0.
		int buildNr = 0;
		if( !answer.isError() )
		{
			buildNr = answer.getIntParam( 0 );
			logger.info( "Device " + Utilities.shortConnId( getKey() ) + " buildNr: " + buildNr );
		}
		else if( answer.getId().shortValue() == 200 )
		{
			logNotSupportedAnswer( answer );
			buildNr = 0;
		}

		setProperty( "fw-build-nr", buildNr );
	}

	protected boolean parseHwConfigString( String config )
	{
		return true;
	}

	private class HwCommandListener implements MessageListener<Command>
	{
		@Override
		public final boolean interested( Command in )
		{
			// Accepts only messages arriving on this device's own connection id.
			return in.getConnId().equals( getConnId() );
		}

		@Override
		public void receivedMessage( Command answer )
		{
			Command cmd = answer.getPeer();

			try
			{
				if( cmd != null ) //ERROR or a normal answer to a command
				{
					// The command's save-result flag is copied onto the answer before it is passed
					// on.
					answer.setSaveResult( cmd.isSaveResult() );

					boolean isError = answer.isError();
					String error = null;

					if( isError )
					{
						error = CommandDefs.getError( answer );
						if( logger.isLoggable( Level.FINE ) )
							logger.fine( "Device received ERROR answer: " + getKey() + ": " + cmd.getOperation() + " seq:" + answer.getSequence() + ": " + error );
					}
					else
					{
						if( logger.isLoggable( Level.FINER ) )
							logger.finer( "Device received OK answer   : " + getKey() + ": " + cmd.getOperation() + " seq:" + answer.getSequence() );
					}

					//If the command was sent by a client send the result to him
					Object clientConnId = cmd.getClientConnId();
					if( clientConnId != null )
					{
						// Error replies use the "#"-prefixed operation, matching the other error
						// packets sent to clients.
						String op = isError ? "#command" : "command";
						sendPacket( clientConnId, op, new Object[] { cmd.getId(),
								answer.getId(),
								answer.params() } );
					}

					// The client connection id is copied onto the answer so that later handlers
					// can tell where the command came from.
					answer.setClientConnId( clientConnId );
				}
				else //EVENT or unmatched answer
				{
					int id = answer.getId().shortValue();
					// Answers with no matching command are dropped unless their id is a known
					// event.
					if( !CommandDefs.isEvent( id ) )
					{
						logger.warning( "Device received unmatched answer: " + getKey() + " seq:" + answer.getSequence() + ": " + answer.getOperation() );
						return;
					}

					if( logger.isLoggable( Level.FINE ) )
						logger.fine( "Device received event: " + getKey() + ": " + answer
								.getOperation() );
				}

				// A reply is routed by the id of the command it answers. For example, an error
				// reply to command 11 is handled as 11, while an event uses its own id.
				final short id = (cmd == null) ? answer.getId() : cmd.getId();
				if( !handleHwAnswer( id, cmd, answer ) ) //handle everything else
				{
					boolean handledSubSys = false;
					// Every subsystem holding a handler for the id receives the answer, not just
					// the first one.
					for( DeviceSubSystem sys : subSystems )
					{
						if( sys.containsHandler( id ) )
						{
							sys.handleAnswer( id, cmd, answer );
							handledSubSys = true;
						}
					}

					if( !handledSubSys )
					{
						switch( id )
						{
							case 200:
							logger.warning( "No such command on device: " + getKey() + ": " + id );
							break;

							case 201:
							logger.warning( "Malformed command structure on device: " + getKey() + ": " + id );
							break;

							default:
							// A command that came from a client has already had its reply relayed,
							// so no warning is logged for it.
							if( (cmd != null) && (cmd.getClientConnId() != null) )
								;
							else
								logger.warning( "Unhandled command answer on device: " + getKey() + ": " + id );
						}
					}
				}
				else
					handleInitialization( cmd );
			}
			catch( Exception e )
			{
				// Any exception from the handlers is logged, so one bad answer does not stop the
				// listener.
				logger.log( Level.SEVERE, "", e );
			}
		}
	}

	/**
	 * Backup and restore delegate to each subsystem in iteration order.
	 */
	public void createHwBackup()
	{
		for( DeviceSubSystem sys : subSystems )
			sys.createHwBackup();
	}

	public void restoreHwBackup( String target )
	{
		for( DeviceSubSystem sys : subSystems )
			sys.restoreHwBackup( target );
	}

	protected void handleClientPacket( Object connId, String operation, ParBase o, boolean isError )
	{
		// Only "get-command-definitions" is answered. Other operations are ignored here.
		switch( operation )
		{
			case "get-command-definitions":
			PersonBase person = Server.getPerson( connId );

			// Admins also receive module commands. Access requires the DEVELOPER role, or the
			// WRITER role with the COMMANDER feature licensed.
			final boolean includeModCmds = person.hasAccess( Role.ADMIN );
			final boolean hasAccess = person
					.hasAccess( Role.DEVELOPER ) || (person.hasAccess( Role.WRITER ) && Server
					.hasFeature( Feature.COMMANDER ));
			if( !hasAccess )
			{
				// A refused request gets an error packet with "license" as its reason.
				sendPacket( connId, "#command-definitions", new Object[] { "license" } );
			}
			else
				sendPacket( connId,
						"command-definitions",
						new Object[] { supportedDefinitions( includeModCmds ) } );
			break;
		}
	}
}
