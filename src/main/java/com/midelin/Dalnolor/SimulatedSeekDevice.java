package com.midelin.Dalnolor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import dalnolor.simulator.DalnolorSimulator;

/**
 * The simulated camera: replays the frames recorded in a simulator data file through the display
 * streams, over and over. true is the 320x240 model, false the 206x156 one.
 */
public class SimulatedSeekDevice extends SimulationDevice
{
	static final String DATA_320 = "com/midelin/Dalnolor/simulation/sim320.dat";
	static final String DATA_206 = "com/midelin/Dalnolor/simulation/sim206.dat";
	static final String TABLE = "com/midelin/Dalnolor/simulation/table.dat";

	private final boolean pro;
	private final DalnolorSimulator simulator;
	private DalnolorSimulator.SimulatorPlayer player;
	private long handle = -1;
	private ByteBuffer frameBuffer;
	private String modelName;

	public SimulatedSeekDevice(boolean pro)
	{
		this.pro = pro;
		simulator = new DalnolorSimulator(pro ? DATA_320 : DATA_206, TABLE);
	}

	@Override
	protected void setState(DeviceState newState)
	{
		DeviceState oldState;
		synchronized (state)
		{
			oldState = state;
			state = newState;
		}
		if (newState == DeviceState.IMAGING && oldState != DeviceState.IMAGING)
			startFrameLoop();
	}

	/**
	 * Loads the recording and inits the native library with its table and settings on the handler
	 * thread, then tells the callback the device is ready (0).
	 */
	@Override
	public void applyConfig(final OpenCallback callback)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					player = simulator.open();
				}
				catch (IOException | IllegalStateException e)
				{
					DalnolorManager.reportError(e);
					return;
				}
				synchronized (DalnolorManager.getLock())
				{
					handle = player.initSeek();
				}
				frameBuffer = ByteBuffer.allocateDirect(getRawSpec().getByteCount());
				modelName = DalnolorNativeLib.getDeviceType(handle);
				setState(DeviceState.READY);
				callback.onOpenResult(SimulatedSeekDevice.this, 0);
			}
		});
	}

	@Override
	protected void captureFrame()
	{
		if (!player.nextFrame(frameBuffer))
		{
			// the recording is over: start it again from its first frame
			synchronized (DalnolorManager.getLock())
			{
				DalnolorNativeLib.deInit(handle);
				handle = player.initSeek();
			}
			player.nextFrame(frameBuffer);
		}
		ArrayList<LiveStreamHolder> views;
		synchronized (this)
		{
			views = new ArrayList<LiveStreamHolder>(streams);
		}
		for (LiveStreamHolder s : views)
			s.view.processFrame(handle, frameBuffer);
	}

	@Override
	public DalnolorNativeLib.FrameSpec getRawSpec()
	{
		return DalnolorNativeLib.getRawImageFrame(handle);
	}

	@Override
	public DalnolorNativeLib.FrameSpec getThermalSpec()
	{
		return DalnolorNativeLib.getThermalImageFrame(handle);
	}

	@Override
	public DalnolorNativeLib.FrameSpec getColorSpec()
	{
		return DalnolorNativeLib.getColorImageFrame(handle);
	}

	@Override
	public DalnolorNativeLib.FrameSpec getFilteredSpec()
	{
		return DalnolorNativeLib.getFilteredImageFrame(handle);
	}

	@Override
	public FovType getFovType()
	{
		return FovType.WIDE_FOV;
	}

	@Override
	public int getFrameRate()
	{
		return 9;
	}

	@Override
	public String getModelName()
	{
		return modelName;
	}

	@Override
	public DeviceModel getDeviceModel()
	{
		return pro ? DeviceModel.COMPACT_PRO : DeviceModel.COMPACT;
	}
}
