/*
 * Reports device-wide byte counts as deltas: startTracking stores TrafficStats totals as a
 * baseline, and each getter returns the growth since that baseline, then moves its own baseline
 * forward.
 */
package com.jalririx.playback.rttm;

import android.content.Context;
import android.net.TrafficStats;

public class TrafficStatsTracker extends TrackerBase
{
	private long totalRxBytes;
	private long totalTxBytes;

	@Override
	public void startTracking(Context context)
	{
		totalRxBytes = TrafficStats.getTotalRxBytes();
		totalTxBytes = TrafficStats.getTotalTxBytes();
	}

	@Override
	public void stopTracking(Context context)
	{
		
	}
	
	// Returns the bytes received since the previous call
	public long getTotalRxBytes()
	{
		long newTotalRxBytes = TrafficStats.getTotalRxBytes();
		// Example: with a baseline of 1000 and a new total of 1500, this returns 500 and the
		// baseline becomes 1500.
		long diff = newTotalRxBytes - totalRxBytes;
		totalRxBytes = newTotalRxBytes;
		return diff;
	}
	
	// Returns the bytes sent since the previous call
	public long getTotalTxBytes()
	{
		long newTotalTxBytes = TrafficStats.getTotalTxBytes();
		long diff = newTotalTxBytes - totalTxBytes;
		totalTxBytes = newTotalTxBytes;
		return diff;
	}
}
