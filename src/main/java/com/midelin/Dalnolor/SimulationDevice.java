/*
 * Simulates a device on its own HandlerThread. The constructor starts the thread and binds a
 * Handler to its looper, so unregisterStream and setOperationMode only queue their work there and
 * return success before it runs. Views made by createView are tracked as LiveStreamHolder entries
 * in streams, guarded by the instance lock. Subclasses supply setState and captureFrame, and
 * startFrameLoop calls captureFrame on a separate thread for as long as the state stays IMAGING.
 */
package com.midelin.Dalnolor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import dalnolor.AspectRatio;
import dalnolor.OperationMode;
import dalnolor.Result;

import java.util.ArrayList;

public abstract class SimulationDevice extends HandlerThread implements SeekDevice
{
	protected DeviceState state = DeviceState.NONE;
	protected ArrayList<LiveStreamHolder> streams = new ArrayList<LiveStreamHolder>();
	protected Handler handler;

	public SimulationDevice()
	{
		super("DalnolorSimulationDevice");
		// start must come before getLooper, which waits for the started thread to prepare its
		// looper.
		start();
		handler = new Handler(this.getLooper());
	}

	protected abstract void setState(DeviceState newState);

	@Override
	public boolean isPro()
	{
		return true;
	}

	public abstract void applyConfig(OpenCallback callback);

	@Override
	public String getSerial()
	{
		return "1.3.1.1";
	}

	@Override
	public String getFirmwareName()
	{
		return "ABC1234DF6";
	}

	@Override
	public String getVersionInfo()
	{
		return "0.0.0.0";
	}

	@Override
	public Result unregisterStream(final ThermalSource stream)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{

				if (stream != null)
				{
					LiveStreamHolder holder;
					// Only performance video stream displays are restarted and removed; any other
					// session is ignored.
					switch (stream.getSession())
					{
					case DalnolorPerformanceVideoStreamDisplay:
						((VideoStreamDisplay2) stream).restartRenderer();
						holder = null;

						// createView adds under the same lock.
						synchronized (SimulationDevice.this)
						{
							for (LiveStreamHolder s : streams)
							{
								if (s.view.equals(stream))
								{
									holder = s;
									break;
								}
							}

							if (holder != null)
								streams.remove(holder);
						}
						break;
					default:
						break;

					}

				}
			}
		});

		return Result.DalnolorResultSuccess;
	}

	@Override
	public Result setOperationMode(final OperationMode newMode)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				DeviceState newState;
				if (newMode.equals(OperationMode.DalnolorOperationModeRun))
					newState = DeviceState.IMAGING;
				else
					newState = DeviceState.READY;

				// From any state other than IMAGING or READY the request is dropped, so this only
				// switches between those two states.
				if (currentState().equals(DeviceState.IMAGING) || currentState().equals(DeviceState.READY))
				{
					setState(newState);

				}
			}
		});
		return Result.DalnolorResultSuccess;
	}

	@Override
	public VideoStreamDisplay2 createView(Context c, Surface target)
	{
		VideoStreamDisplay2 display = new VideoStreamDisplay2(c, this, target);
		display.setAspect(AspectRatio.DALNOLOR_ASPECT_4_3);
		display.initBitmaps();
		synchronized (this)
		{
			streams.add(new LiveStreamHolder(display));
		}
		return display;
	}

	protected abstract void captureFrame();

	protected void startFrameLoop()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (currentState().equals(DeviceState.IMAGING))
				{
					captureFrame();
					try
					{
						// Integer division, so 9 fps sleeps 111 ms; a frame rate of 0 throws
						// ArithmeticException and ends the loop thread. An interrupt is printed
						// and the loop continues.
						Thread.sleep(1000 / getFrameRate());
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	DeviceState currentState()
	{
		synchronized (state)
		{
			return state;
		}
	}

}
