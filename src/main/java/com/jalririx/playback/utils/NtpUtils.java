package com.jalririx.playback.utils;

import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;

/**
 * Holds the millisecond offset from the device clock to NTP time. It is zero until refreshSync
 * succeeds.
 */
public class NtpUtils {

    public final String DEFAULT_NTP_SERVER_ADDRESS = "us.pool.ntp.org";
    public final double SECS_FROM_1900_TO_1970 = 2208988800.0;

    private long timeOffset = 0;
    private long timeOffset1 = 0;
    private long timeOffset2 = 0;

    private boolean offset1Synced = false;
    private boolean offset2Synched = false;

    private boolean ntpTimeSynced = false;

    private static NtpUtils mInstance = null;

    public static NtpUtils getInstance()
    {
        if (null == mInstance)
            mInstance = new NtpUtils();
        return mInstance;
    }

    public NtpUtils()
    {
    }

    /**
     * Runs up to four rounds. Each round pairs a fresh reading with the previous one. Two readings
     * within 2 s are averaged, e.g. 1200 and 1800 give 1500 ms, which is kept if under five
     * minutes. Throws only if no call has ever succeeded; after an earlier success, a failed
     * refresh keeps the old offset.
     */
    public void refreshSync() throws Exception
    {
        // Attempt two synch calls - check consistency and average out delta value
        for (int i = 0; i < 4; i++)
        {
            if (offset1Synced == false)
            {
                try
                {
                    timeOffset1 = syncWithNtp(DEFAULT_NTP_SERVER_ADDRESS);
                    offset1Synced = true;
                }
                catch (Exception e)
                {
                }
            }
            if (offset2Synched == true)
            {
                // shuffle up - the loop will run again and get the next value
                timeOffset1 = timeOffset2;
                offset1Synced = true;
                offset2Synched = false;
            }
            try
            {
                timeOffset2 = syncWithNtp(DEFAULT_NTP_SERVER_ADDRESS);
                offset2Synched = true;
            }
            catch (Exception e)
            {
            }

            if (offset1Synced && offset2Synched == true)
            {
                // sanity check - if times are within 2 seconds of each other, assume the network latency is consistent and we have a valid reading
                if (Math.abs(timeOffset1 - timeOffset2) < 2000)
                {
                    long timeOffset3 = (timeOffset1 + timeOffset2) / 2;
                    // Reject offsets of five minutes or more - that points to clock misconfiguration
                    if (Math.abs(timeOffset3) < 1000 * 60 * 5)
                    {
                        timeOffset = timeOffset3;
                        ntpTimeSynced = true;
                        break;      // exit the for loop with a clean sync
                    }
                }
            }
        }
        if (ntpTimeSynced == false)
        {
            throw new Exception("Unable to synch with NTP server and no cached synch - abort call");
        }
        Log.e("NTP", "offset=" + timeOffset + ",offset1=" + timeOffset1 + ",offset2=" + timeOffset2);
    }

    private long syncWithNtp(String ntpServer) throws Exception
    {
        ntpServer = System.getProperty("playback.ntp", ntpServer); // a setting: the NTP host to ask instead
        SntpClient sntpClient = new SntpClient();

        // elapsedRealtime is monotonic, so the round trip is not skewed if the wall clock changes
        // mid-request.
        long requestTicks = SystemClock.elapsedRealtime();
        NtpMessage msg = sntpClient.requestNtpMessage(ntpServer);

        if (msg == null)
        {
            throw new Exception("Unable to sync with NTP server " + ntpServer);
        }

        long responseTicks = Calendar.getInstance().getTimeInMillis();

        long roundTripTicks = SystemClock.elapsedRealtime() - requestTicks;

        // server receive time plus half the round trip, moved from the NTP epoch to Unix milliseconds
        long currentTimeMillis = (long) ((msg.receiveTimestamp + roundTripTicks / 2000.0 - SECS_FROM_1900_TO_1970) * 1000.0);

        // Positive when the device clock is behind, e.g. NTP time 10,000 ms against device 9,400
        // ms gives +600.
        return currentTimeMillis - responseTicks;		// offset to apply
    }

    public long getSyncBasedCurrentTimeMillis()
    {
        // Returns plain device time until a sync succeeds.
        return Calendar.getInstance().getTimeInMillis() + timeOffset;
    }

    public long getNtpAdjustedCurrentTimeMillis(long originalTickTime)
    {
        return originalTickTime + timeOffset;
    }
}
