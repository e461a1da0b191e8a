/*
 * Base for trackers that are started and stopped with an Android Context, with permission and
 * started flags.
 */
package com.jalririx.playback.rttm;

import android.content.Context;

public abstract class TrackerBase
{
	protected boolean hasPermissions;
	protected boolean trackingStarted;
	
	public abstract void startTracking(Context context);
	
	public abstract void stopTracking(Context context);
}
