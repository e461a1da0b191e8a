/*
 * Collects one KPI sample per second on a background thread while tracking is on, combining
 * location, connectivity, traffic and battery readings into RttmData objects. startTracking
 * registers a battery receiver and a connectivity tracker; when position is true it also starts
 * the location and traffic trackers and the sampling thread. getCsvFormattedResults drains
 * buffered samples into CSV lines, each formatted against the previous sample. stopTracking waits
 * for the sampler to exit before unregistering everything. The volatile tracking and running flags
 * coordinate the caller's thread with the sampler, locker guards the setup and teardown of the
 * receiver and sub-trackers, and the sampleData monitor guards the buffer.
 */
package com.jalririx.playback.rttm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.jalririx.playback.PlaybackUtils;

import java.util.ArrayList;

public class RealtimeKpiTracker implements Runnable {
    private String locker = "__locker__";

    private LocationTracker locationTracker;
    private ConnectivityTracker connectivityTracker;
    private TrafficStatsTracker trafficStatsTracker;

    /**
     * Created lazily on the first getInstance call and shared after that.
     */
    private static RealtimeKpiTracker instance;

    private ArrayList<RttmData> sampleData = new ArrayList<>();
    /**
     * The last sample written to CSV, kept across drains so the first line of a batch is formatted
     * against the last line of the previous one; it is reset to null on each start.
     */
    private RttmData reference;

    private String taskId;
    private Context context;
    private volatile boolean tracking;
    private volatile boolean running;
    private int batteryLevel;
    private float batteryTemperature;
    private String batteryHealth;

    public static RealtimeKpiTracker getInstance() {
        if (instance == null) {
            instance = new RealtimeKpiTracker();
        }

        return instance;
    }

    /**
     * Header row for the CSV lines returned by getCsvFormattedResults.
     */
    public static String getHeadings() {
        String text = "DateTime,GPSValid,Longitude,Latitude,TaskId,MsgType,RAT,SignalStrength,CellId,Carrier";
        text += ",BytesSent,BytesReceived,BatteryHealth,BatteryLevel,BatteryTemp,LocationAreaCode";
        text += ",SimCountryIso,SimOperator,NetworkCountryIso,NetworkOperator,ConnectionType,ConnectionSubType";
        text += ",CallState,DataConnectionState,PhoneType,GSMBitErrorRate,CellSignalStrength";
        text += ",LteSignalStrength,LteRsrp,LteRsrq,LteRssnr,LteCqi,LteTac,TelephonyRAT,DataRAT,WifiSsid,WifiBssid,WifiRssi";
        text += ",GpsSatellitePRN,GpsSatelliteSNR,LtePCI,LteTimeAdvancing,CdmaECIO,EvdoECIO,EvdoSNR,WcdmaPSC,WiFiFreq";

        return text;
    }

    public void startTracking(Context context, String taskId, boolean position) {
        // A second start while tracking is ignored, keeping the earlier context and task id.
        if (tracking) {
            return;
        }
        tracking = true;

        this.context = context;
        this.taskId = taskId;

        // Cleared so that samples taken before the first battery broadcast show 0 and null.
        // ACTION_BATTERY_CHANGED is sticky, so registering normally delivers the current state
        // right away.
        batteryLevel = 0;
        batteryHealth = null;
        batteryTemperature = 0;

        synchronized (locker) {
            context.registerReceiver(mBatteryChangedBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            connectivityTracker = new ConnectivityTracker();
            connectivityTracker.startTracking(context);

            // Location and traffic trackers exist only when position is true; run reads both,
            // which is why the sampling thread is started only in that case.
            if (position) {
                locationTracker = new LocationTracker();
                locationTracker.startTracking(context);

                trafficStatsTracker =  new TrafficStatsTracker();
                trafficStatsTracker.startTracking(context);
            }
        }

        // Starting fresh keeps a new session from being formatted against an old session's last
        // sample.
        sampleData.clear();
        reference = null;

        if (position) {
            Thread thr = new Thread(this);
            thr.start();
        } else {
            // With no sampler thread, running stays false, so stopTracking does not wait.
            running = false;
        }
    }

    public void stopTracking() {
        if (!tracking) {
            return;
        }
        tracking = false;

        // Polls every 500 ms until the sampler finishes its current pass and exits, so no
        // sub-tracker is stopped while run is still reading it; the wait is about one sample plus
        // its 1000 ms sleep.
        while (running) {
            SystemClock.sleep(500);
        }

        synchronized (locker) {
            context.unregisterReceiver(mBatteryChangedBroadcastReceiver);

            if (connectivityTracker != null) {
                connectivityTracker.stopTracking(context);
            }
            if (locationTracker != null) {
                locationTracker.stopTracking(context);
            }
            if (trafficStatsTracker != null) {
                trafficStatsTracker.stopTracking(context);
            }
        }

        // Nulled so the getters below return their defaults once tracking has stopped.
        locationTracker = null;
        connectivityTracker = null;
        trafficStatsTracker = null;

        context = null;
    }

    @Override
    public void run() {
        running = true;
        // Each pass builds one sample and sleeps one second; tracking is volatile, so the sampler
        // sees the change made in stopTracking.
        while (tracking) {
            RttmData data = new RttmData();
            data.setRttmTime(PlaybackUtils.getCurrentTime());
            data.setGpsValid(locationTracker.isGpsValid());
            data.setLongitude(locationTracker.getLocationLongitude());
            data.setLatitude(locationTracker.getLocationLatitude());
            data.setTaskId(taskId);

            data.setRat(connectivityTracker.getDataNetworkType());
            data.setRssi(connectivityTracker.getDataNetworkRssi());
            data.setCellId(connectivityTracker.getCellId());
            data.setCarrierName(connectivityTracker.getCarrierName());
            data.setTotalTxBytes(trafficStatsTracker.getTotalTxBytes());
            data.setTotalRxBytes(trafficStatsTracker.getTotalRxBytes());
            data.setBatteryHealth(batteryHealth);
            data.setBatteryLevel(batteryLevel);
            data.setBatteryTemperature(batteryTemperature);
            data.setLac(connectivityTracker.getLac());

            data.setSimCountryIso(connectivityTracker.getSimCountryIso());
            data.setSimOperator(connectivityTracker.getSimOperator());
            data.setNetworkCountryIso(connectivityTracker.getNetworkCountryIso());
            data.setNetworkOperator(connectivityTracker.getNetworkOperator());
            data.setConnectionType(connectivityTracker.getPhoneNetworkType());
            data.setConnectionSubType(connectivityTracker.getConnectionSubType());
            data.setCallState(connectivityTracker.getCallState());
            data.setDataConnectionState(connectivityTracker.getDataConnectionState());
            data.setPhoneType(connectivityTracker.getPhoneType());

            data.setGsmBitErrorRate(connectivityTracker.getGsmBitErrorRate());
            data.setCellSignalStrength(connectivityTracker.getCellSignalStrength());
            data.setLteSignalStrength(connectivityTracker.getLteSignalStrength());
            data.setLteRsrp(connectivityTracker.getLteRsrp());
            data.setLteRsrq(connectivityTracker.getLteRsrq());
            data.setLteRssnr(connectivityTracker.getLteRssnr());
            data.setLteCqi(connectivityTracker.getLteCqi());
            data.setLteTac(connectivityTracker.getLteTac());
            data.setPhoneBearer(connectivityTracker.getPhoneRAT());
            data.setDataBearer(connectivityTracker.getDataRAT());
            data.setWifiSsid(connectivityTracker.getWifiSsid());
            data.setWifiBssid(connectivityTracker.getWifiBssid());
            data.setWifiRssi(connectivityTracker.getWifiRssi());

            data.setGpsSatellitePRN(locationTracker.getGpsSatellitePRN());
            data.setGpsSatelliteSNR(locationTracker.getGpsSatelliteSNR());

            // The array must hold at least six values in this order: LTE PCI, LTE timing advance,
            // CDMA Ec/Io, EVDO Ec/Io, EVDO SNR and WCDMA PSC.
            int[] values = connectivityTracker.getAdditionalSignalInfo();
            data.setLtePCI(values[0]);
            data.setLteTimeAdvancing(values[1]);
            data.setCdmaECIO(values[2]);
            data.setEvdoECIO(values[3]);
            data.setEvdoSNR(values[4]);
            data.setWcdmaPSC(values[5]);

            data.setWiFiFreq(connectivityTracker.getWifiFrequency());

            // Locked because getCsvFormattedResults drains the same list from another thread.
            synchronized (sampleData) {
                sampleData.add(data);
            }

            SystemClock.sleep(1000);
        }
        running = false;
    }

    /**
     * Each sample is formatted against the one before it and then becomes the reference. Example:
     * with A and B buffered, A is formatted against the old reference and B against A; a later C
     * is formatted against B. The buffer is then cleared, so each sample is output only once.
     */
    public String getCsvFormattedResults() {
        StringBuilder result = new StringBuilder();
        synchronized (sampleData) {
            for (RttmData data : sampleData) {
                String csv = data.toCsv(reference);
                result.append(csv + "\n");
                reference = data;
            }

            // clear data after save
            sampleData.clear();
        }

        return result.toString();
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public float getBatteryTemperature() {
        return batteryTemperature;
    }

    /**
     * Null when not tracking, since connectivityTracker is null then.
     */
    public String getDataNetworkType() {
        if (connectivityTracker == null) {
            return null;
        }

        return connectivityTracker.getDataNetworkType();
    }

    public int getDataNetworkRssi() {
        if (connectivityTracker == null) {
            return 0;
        }

        return connectivityTracker.getDataNetworkRssi();
    }

    public String getPhoneNumber() {
        if (connectivityTracker == null) {
            return "";
        }

        return connectivityTracker.getPhoneNumber();
    }

    /**
     * Updates the battery fields that run copies into each sample, using -1 wherever a reading is
     * missing or invalid.
     */
    private BroadcastReceiver mBatteryChangedBroadcastReceiver = new BroadcastReceiver() {
        private final int FILLER_VALUE = -1;
        private final String[] BATTERY_HEALTHS = {
                "", "UNKNOWN", "GOOD", "OVERHEAT", "DEAD", "OVER VOLTAGE", "UNSPECIFIED FAILURE", "COLD"
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, FILLER_VALUE);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, FILLER_VALUE);
            // The level becomes a percentage: level 45 with scale 50 gives 90. A missing level, or
            // a scale of zero or less, gives -1.
            if (level < 0 || scale <= 0) {
                level = FILLER_VALUE;
            } else {
                level = (level * 100) / scale;
            }
            batteryLevel = level;

            // temperature in tenths of a degree centigrade
            batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, FILLER_VALUE);
            // The raw value is in tenths of a degree, so 285 becomes 28.5; a raw value of -1 or
            // less is stored as -1.
            if (batteryTemperature > -1) {
                batteryTemperature = (batteryTemperature / 10.0f);
            } else {
                batteryTemperature = FILLER_VALUE;
            }

            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, FILLER_VALUE);
            // BatteryManager health codes 1 to 7 index UNKNOWN through COLD. A missing or
            // out-of-range code uses entry 0, the empty string.
            if (health < 0 || health >= BATTERY_HEALTHS.length) {
                health = 0;
            }
            batteryHealth = BATTERY_HEALTHS[health];
        }
    };
}
