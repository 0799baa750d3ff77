/*
 * Base for runnables that poll shouldStop to decide when to end. A stop follows from requestStop,
 * from the supplied Clock passing 2000 ms, or from having no clock at all.
 */
package com.midelin.Dalnolor;

abstract class StoppableThread implements Runnable
{
	protected Thread thread;
	protected Clock clock;
	protected Boolean stopFlag = false;

	protected boolean shouldStop()
	{
		synchronized (stopFlag)
		{
			if (stopFlag)
			{
				return stopFlag;
			}
		}

		if (clock != null && clock.getElapsedMillis() > 2000)
		{
			return true;
		}
		else
		{
			return clock != null ? false : true;
		}
	}

	public void requestStop()
	{
		synchronized (stopFlag)
		{
			stopFlag = true;
		}
	}

	/**
	 * Throws, so subclasses must pass a Clock through the public constructor.
	 */
	private StoppableThread()
	{
		throw new IllegalAccessError("invalid use of default constructor for DalnolorThread");
	}

	public StoppableThread(Clock clock)
	{
		this.clock = clock;
	}

	interface Clock
	{
		public long getElapsedMillis();
	}

	public void setThread(Thread thread)
	{
		this.thread = thread;
	}

}
