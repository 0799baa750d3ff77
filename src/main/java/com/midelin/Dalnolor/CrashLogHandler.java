/*
 * Collects an uncaught exception as text lines in a bounded list: the class and message first,
 * then one line per stack frame, each added under the object's lock.
 */
package com.midelin.Dalnolor;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CrashLogHandler implements Thread.UncaughtExceptionHandler {
	
	CrashLogHandler( Context ctx, int nEntries)
	{
		this.context = ctx;
		// Floors the capacity at five, so a request of 2 still gives maxEntries 5.
		this.maxEntries = Math.max(nEntries, 5);
		entries = new ArrayList<String>();
	}
	
	public synchronized void addEntry(String entry)
	{
		// Once the list holds more than maxEntries lines, the four oldest go before appending.
		// With maxEntries at least five, the list holds six or more here, so the removals never
		// run out.
		if(entries.size() > maxEntries)
		{
			entries.remove(0);
			entries.remove(0);
			entries.remove(0);
			entries.remove(0);
		}
		entries.add(entry);
	}
	public synchronized void logException(Thread thread, Throwable ex)
	{
		StackTraceElement[] elements = ex.getStackTrace();
		addEntry(ex.getClass().getCanonicalName() + " (" + ex.getMessage() + ") at:");
		for (StackTraceElement e:elements)
		{
			addEntry(e.toString());
			Log.e("Dalnolor", "Exception! " );
			ex.printStackTrace();
		}
		
	}
	
	@Override
	public synchronized void uncaughtException(Thread thread, Throwable e) 
	{
		logException(thread, e);
	}
	
	protected List<String> entries;
	protected int maxEntries;
	private final Context context;
	
	
}
