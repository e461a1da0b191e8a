/*
 * Tracks cellular and Wi-Fi radio state between startTracking and stopTracking. startTracking gets
 * the connectivity, Wi-Fi and telephony services, registers a PhoneStateListener only when coarse
 * location permission is granted, and always registers a broadcast receiver; both callbacks write
 * into fields that the getters read later. Getters that need a cell reading prefer live
 * getAllCellInfo results, pick among radio types by phone type and network type, and otherwise
 * fall back to values cached from the broadcasts. stopTracking detaches both callbacks and nulls
 * the managers, after which getters with null checks return their sentinel values. Many getters
 * swallow exceptions and return a sentinel such as Integer.MIN_VALUE, 0 or an empty string.
 */
package com.jalririx.playback.rttm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.jalririx.playback.utils.PermissionUtil;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * Relies on the inherited trackingStarted and hasPermissions flags: the first gates start and
 * stop, the second gates every query that reads cell info or cell location.
 */
public class ConnectivityTracker extends TrackerBase {
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private TelephonyManager telephonyManager;

    /**
     * Broadcast-fed readings start at Integer.MIN_VALUE, meaning no reading yet; a field changes
     * only when a broadcast carries its own extra.
     */
    private int lteRssi = Integer.MIN_VALUE;
    private int lteSignalStrength = Integer.MIN_VALUE;
    private int lteCqi = Integer.MIN_VALUE;
    private int lteRsrp = Integer.MIN_VALUE;
    private int lteRssnr = Integer.MIN_VALUE;
    private int lteRsrq = Integer.MIN_VALUE;
    private int cdmaDbm = Integer.MIN_VALUE;
    private int gsmSignalStrength = Integer.MIN_VALUE;
    private int gsmBitErrorRate = Integer.MIN_VALUE;


    /**
     * Only the SIG_STR action is read, though startTracking also subscribes to three other
     * actions. A key missing from an intent leaves that field's previous value in place, so the
     * fields can mix readings from different broadcasts.
     */
    private BroadcastReceiver mTelephonyEventBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SIG_STR") && intent.getExtras() != null) {
                if (intent.getExtras().containsKey("LteRssi")) {
                    lteRssi = clip(intent.getIntExtra("LteRssi", Integer.MIN_VALUE));
                }

                if (intent.getExtras().containsKey("LteSignalStrength")) {
                    lteSignalStrength = clip(intent.getIntExtra("LteSignalStrength", Integer.MIN_VALUE));
                    // Some devices report this value negated; flip it back to positive
                    if ((lteSignalStrength <= -1 && lteSignalStrength >= -97) || lteSignalStrength == -99) {
                        lteSignalStrength = 0 - lteSignalStrength;
                    }
                }

                if (intent.getExtras().containsKey("LteCqi")) {
                    lteCqi = clip(intent.getIntExtra("LteCqi", Integer.MIN_VALUE));
                }

                if (intent.getExtras().containsKey("LteRsrp")) {
                    lteRsrp = clip(intent.getIntExtra("LteRsrp", Integer.MIN_VALUE));
                }

                if (intent.getExtras().containsKey("LteRsrq")) {
                    lteRsrq = clip(intent.getIntExtra("LteRsrq", Integer.MIN_VALUE));
                }

                if (intent.getExtras().containsKey("LteRssnr")) {
                    lteRssnr = clip(intent.getIntExtra("LteRssnr", Integer.MIN_VALUE));
                }

                if (intent.getExtras().containsKey("CdmaDbm")) {
                    cdmaDbm = clip(intent.getIntExtra("CdmaDbm", Integer.MIN_VALUE));
                }

                if (intent.getExtras().containsKey("GsmSignalStrength")) {
                    gsmSignalStrength = clip(intent.getIntExtra("GsmSignalStrength", Integer.MIN_VALUE));
                }

                if (intent.getExtras().containsKey("GsmBitErrorRate")) {
                    gsmBitErrorRate = clip(intent.getIntExtra("GsmBitErrorRate", Integer.MIN_VALUE));
                }
            }
        }

        // Turns an Integer.MAX_VALUE extra into MIN_VALUE, so it counts as missing in the
        // MIN_VALUE checks made by getCellSignalStrength.
        private int clip(int v) {
            return v == Integer.MAX_VALUE ? Integer.MIN_VALUE : v;
        }
    };

    /**
     * Listener-fed values default to 0, not MIN_VALUE; getDataNetworkRssi treats them as absent
     * through its range checks, which reject 0.
     */
    private int signalStrengthUmts = 0;
    private int signalStrengthCdma = 0;
    private int signalStrengthGsm = 0;
    private int signalStrengthLte = 0;
    private int signalStrengthDbm = 0;
    /**
     * Set by onCellLocationChanged and overwritten each time getCellId reaches its getCellLocation
     * fallback.
     */
    private CellLocation mCurrentCellLocation;
    /**
     * Only the cell location and the two signal callbacks store anything; the empty overrides just
     * match the events subscribed in startTracking.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        }

        @Override
        public void onDataActivity(int direction) {
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            mCurrentCellLocation = location;
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            // Converts ASU to dBm: asu 10 gives -113 + 20 = -93, while asu 99 gives 85, which the
            // range checks in getDataNetworkRssi reject.
            signalStrengthUmts = (-113 + 2 * asu);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            signalStrengthGsm = signalStrength.getGsmSignalStrength();
            signalStrengthCdma = signalStrength.getCdmaDbm();
            // Both methods are looked up by name at run time, so this compiles whether or not the
            // SDK exposes them. If a method is absent its field keeps its old value, and an
            // exception from invoke ends the loop, leaving the fields not yet reached unchanged.
            try {
                for (Method mtd : SignalStrength.class.getMethods()) {
                    if (mtd.getName().equals("getLteRsrp")) {
                        int lteStrength = (Integer) mtd.invoke(signalStrength);
                        signalStrengthLte = lteStrength;
                    }
                    if (mtd.getName().equals("getDbm")) {
                        signalStrengthDbm = (Integer) mtd.invoke(signalStrength);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void startTracking(Context ctx) {
        // Repeated calls do nothing until stopTracking clears the flag, so the listener and
        // receiver are registered only once per session.
        if (trackingStarted) {
            return;
        }

        trackingStarted = true;

        connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager)
                ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager or the permission, the listener is not registered and
        // hasPermissions stays false, so the cell-info getters return sentinels. The broadcast
        // receiver below is still registered.
        if (telephonyManager != null && PermissionUtil.hasAccessCoarseLocationPermission()) {
            hasPermissions = true;
            telephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE |
                            PhoneStateListener.LISTEN_SIGNAL_STRENGTH |
                            PhoneStateListener.LISTEN_CALL_STATE |
                            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                            PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                            PhoneStateListener.LISTEN_DATA_ACTIVITY |
                            PhoneStateListener.LISTEN_CELL_LOCATION);
        }

        IntentFilter filter = new IntentFilter();

        filter.addAction("android.intent.action.SIG_STR");
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.DATA_STATE");
        filter.addAction("android.intent.action.DATA_ACTIVITY");
        // stopTracking unregisters through the Context it is given; unregistering through a
        // different Context throws IllegalArgumentException.
        ctx.registerReceiver(mTelephonyEventBroadcastReceiver, filter);
    }

    @Override
    public void stopTracking(Context ctx) {
        if (!trackingStarted) {
            return;
        }

        // The listener is detached through telephonyManager before the field is nulled below;
        // clearing the field first would lose the reference needed for LISTEN_NONE.
        ctx.unregisterReceiver(mTelephonyEventBroadcastReceiver);
        if (hasPermissions == true) {
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // The cached signal fields are not reset here, so the getLte* getters keep returning
        // readings from the previous session.
        telephonyManager = null;
        wifiManager = null;
        connectivityManager = null;
        trackingStarted = false;
        hasPermissions = false;
    }

    /**
     * Returns the raw broadcast value. MIN_VALUE means no broadcast carried it, or it arrived as
     * Integer.MAX_VALUE.
     */
    public int getLteSignalStrength() {
        return lteSignalStrength;
    }

    public int getLteCqi() {
        return lteCqi;
    }

    public int getLteRsrp() {
        return lteRsrp;
    }

    public int getLteRsrq() {
        return lteRsrq;
    }

    public int getLteRssnr() {
        return lteRssnr;
    }

    /**
     * Returns the serving cell's dBm. With exactly one cell info, that cell is used directly by
     * its type. With several, the registered cells are grouped by type, with the last one of each
     * type winning, and one is chosen by phone type. If nothing valid comes out, broadcast-cached
     * values are used; MIN_VALUE is returned without permission, without any result, or on an
     * exception.
     */
    @SuppressLint("NewApi")
    public int getCellSignalStrength() {

        if (!hasPermissions) {
            return Integer.MIN_VALUE;
        }

        try {
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            // A null or empty list skips straight to the broadcast fallback below.
            if (cellInfos != null && cellInfos.size() >= 1) {
                if (cellInfos.size() == 1) {
                    CellInfo cellInfo = cellInfos.get(0);
                    if (cellInfo != null && cellInfo.isRegistered()) {
                        if (cellInfo instanceof CellInfoLte) {
                            int lteDbm = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                            // isValidSignalStrength accepts only -199 to -1, so 0, positive or
                            // unavailable readings fall through to the fallback.
                            if (isValidSignalStrength(lteDbm)) {
                                return lteDbm;
                            }
                        } else if (cellInfo instanceof CellInfoCdma) {
                            int cdmaDbm = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                            if (isValidSignalStrength(cdmaDbm)) {
                                return cdmaDbm;
                            }
                        } else if (cellInfo instanceof CellInfoWcdma) {
                            int wcdmaDbm = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                            if (isValidSignalStrength(wcdmaDbm)) {
                                return wcdmaDbm;
                            }
                        } else if (cellInfo instanceof CellInfoGsm) {
                            int gsmDbm = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                            if (isValidSignalStrength(gsmDbm)) {
                                return gsmDbm;
                            }
                        }
                    }
                } else {
                    int lteStrength = Integer.MIN_VALUE;
                    int gsmStrength = Integer.MIN_VALUE;
                    int cdmaStrength = Integer.MIN_VALUE;
                    int wcmdaStrength = Integer.MIN_VALUE;
                    Iterator<CellInfo> ifIter = cellInfos.iterator();
                    while(ifIter.hasNext()) {
                        CellInfo cellInfo = ifIter.next();
                        if (cellInfo != null && cellInfo.isRegistered()) {
                            if (cellInfo instanceof CellInfoCdma) {
                                cdmaStrength = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                            } else if (cellInfo instanceof CellInfoWcdma) {
                                wcmdaStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                            } else if (cellInfo instanceof CellInfoLte) {
                                lteStrength = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                            } else if (cellInfo instanceof CellInfoGsm) {
                                gsmStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                            }
                        }
                    }

                    // GSM phones try LTE (only while the network type is LTE), then GSM, then
                    // WCDMA. CDMA phones try LTE, then CDMA, then WCDMA, and SIP phones try only
                    // LTE. Example: a GSM phone on UMTS with a registered LTE cell at -95 and
                    // WCDMA at -80 skips LTE, finds GSM still MIN_VALUE, and returns -80.
                    switch (telephonyManager.getPhoneType()) {
                        case TelephonyManager.PHONE_TYPE_GSM:
                            if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                                if(isValidSignalStrength(lteStrength)) {
                                    return lteStrength;
                                }
                            }
                            if(isValidSignalStrength(gsmStrength)) {
                                return gsmStrength;
                            }
                            if(isValidSignalStrength(wcmdaStrength)) {
                                return wcmdaStrength;
                            }
                            break;

                        case TelephonyManager.PHONE_TYPE_CDMA:
                            if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                                if(isValidSignalStrength(lteStrength)) {
                                    return lteStrength;
                                }
                            }
                            if(isValidSignalStrength(cdmaStrength)) {
                                return cdmaStrength;
                            }

                            if(isValidSignalStrength(wcmdaStrength)) {
                                return wcmdaStrength;
                            }
                            break;

                        case TelephonyManager.PHONE_TYPE_SIP:
                            if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                                if(isValidSignalStrength(lteStrength)) {
                                    return lteStrength;
                                }
                            }
                            break;

                    }
                }
            }

            // The fallback reads only broadcast fields, never the listener fields. lteRsrp is
            // returned as received, while the GSM value is converted from ASU: 15 gives -83, and
            // 99 gives 0 rather than MIN_VALUE.
            if (lteRsrp != Integer.MIN_VALUE && telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                return lteRsrp;
            } else if (cdmaDbm != Integer.MIN_VALUE && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                return cdmaDbm;
            } else if (gsmSignalStrength != Integer.MIN_VALUE && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                return gsmSignalStrength == 99 ? 0 : -113 + 2 * gsmSignalStrength;
            } else if (lteRssi != Integer.MIN_VALUE && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_SIP) {
                // The same ASU conversion is applied to lteRssi for SIP phones.
                return lteRssi == 99 ? 0 : -113 + 2 * lteRssi;
            }
        } catch (Exception e) {
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns {pci, timing advance, CDMA Ec/Io, EVDO Ec/Io, EVDO SNR, psc}
     * collected from the registered cells.
     */
    @SuppressLint("NewApi")
    public int[] getAdditionalSignalInfo() {
        // These defaults, -1 for PCI, timing advance, EVDO SNR and PSC and 0 for both Ec/Io
        // values, are returned when permission is missing or no registered cell of that type
        // exists.
        int pci = -1;
        int distance = -1;
        int cdmaEcio = 0;
        int evdoEcio = 0;
        int evdoSnr = -1;
        int psc = -1;
        // Every registered cell is visited and later cells of a type overwrite earlier ones.
        // Because the array is built after the catch, an exception still returns the values
        // collected so far.
        try {
            List<CellInfo> cis = null;
            if (hasPermissions) {
                cis = telephonyManager.getAllCellInfo();
            }
            if (cis != null) {
                Iterator<CellInfo> ci = cis.iterator();
                while (ci.hasNext()) {
                    CellInfo cellInfo = ci.next();
                    if (cellInfo != null && cellInfo.isRegistered()) {
                        if (cellInfo instanceof CellInfoLte) {
                            pci = ((CellInfoLte) cellInfo).getCellIdentity().getPci();
                            distance = ((CellInfoLte) cellInfo).getCellSignalStrength().getTimingAdvance();
                        } else if (cellInfo instanceof CellInfoCdma) {
                            cdmaEcio = ((CellInfoCdma) cellInfo).getCellSignalStrength().getCdmaEcio();
                            evdoEcio = ((CellInfoCdma) cellInfo).getCellSignalStrength().getEvdoEcio();
                            evdoSnr = ((CellInfoCdma) cellInfo).getCellSignalStrength().getEvdoSnr();
                        } else if (cellInfo instanceof CellInfoWcdma) {
                            psc = ((CellInfoWcdma) cellInfo).getCellIdentity().getPsc();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Callers index the result by position, 0 to 5, in the order given in the method comment.
        int[] outInt = {pci, distance, cdmaEcio, evdoEcio, evdoSnr, psc};
        return outInt;
    }

    public int getGsmBitErrorRate() {
        return gsmBitErrorRate;
    }

    public String getPhoneRAT() {
        return getPhoneNetworkType();
    }

    public String getPhoneNetworkType() {
        if (telephonyManager == null) {
            return "(not available)";
        }
        // The index matches TelephonyManager's NETWORK_TYPE values 0 to 15, so 13 gives "LTE".
        // Higher values, such as 20, give "Unknown (20)".
        String[] network_type_names = new String[]{
                "Unknown", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO 0", "EVDO A",
                "1xRTT", "HSDPA", "HSUPA", "HSPA", "iDen", "EVDO B", "LTE",
                "eHRPD", "HSPA+"};
        try {
            int networkType = telephonyManager.getNetworkType();
            if (networkType >= 0 && networkType < network_type_names.length) {
                return network_type_names[networkType];
            }
            return "Unknown (" + networkType + ")";
        } catch (Exception ex) {
            // Any exception gives plain "Unknown", without the numeric type.
            return "Unknown";
        }
    }

    /**
     * Builds a cellular RSSI from the listener-fed fields. For LTE data it prefers the GSM field,
     * then the UMTS dBm, each only within -114 to -1, and otherwise returns the reflected RSRP
     * unchecked, which is 0 if never set. Other network types go by phone type, and 0 means no
     * reading, including when permission is missing.
     */
    private int getDataNetworkRssi(String networkType) {
        if (hasPermissions == false) {
            return 0;
        }
        if ("LTE".equalsIgnoreCase(networkType)) {
            boolean isGSMServiceAvail = signalStrengthGsm > -115 && signalStrengthGsm < 0;
            if (isGSMServiceAvail) {
                return signalStrengthGsm;
            } else {
                boolean isUMTSServiceAvail = signalStrengthUmts > -115 && signalStrengthUmts < 0;
                if (isUMTSServiceAvail) {
                    return signalStrengthUmts;
                }
            }
            return signalStrengthLte;
        }

        switch (telephonyManager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_GSM:
                // For GSM phones the UMTS dBm is used when in range, otherwise the reflected
                // getDbm value; asu 99, which gives 85, falls through to clipDbm.
                return signalStrengthUmts > -115 && signalStrengthUmts < 0 ? signalStrengthUmts : clipDbm();
            case TelephonyManager.PHONE_TYPE_CDMA:
                // For CDMA phones only the lower bound is checked; -120 falls through to clipDbm.
                return signalStrengthCdma > -115 ? signalStrengthCdma : clipDbm();
            case TelephonyManager.PHONE_TYPE_NONE:
                // All three fields still 0 means no signal callback has arrived yet.
                if (signalStrengthUmts == 0 && signalStrengthCdma == 0 && signalStrengthGsm == 0)
                    return 0;
                // A CDMA value of -1 or 0 counts as absent, so the UMTS dBm is tried instead, or
                // 0.
                if (signalStrengthCdma == -1 || signalStrengthCdma == 0) {
                    return signalStrengthUmts > -115 && signalStrengthUmts < 0 ? signalStrengthUmts : 0;
                }
                return signalStrengthCdma > -115 ? signalStrengthCdma : 0;
        }
        // SIP and any other phone type give 0.
        return 0;
    }

    /**
     * Passes the reflected getDbm value only within -199 to -1; 0 or Integer.MAX_VALUE gives 0.
     */
    private int clipDbm() {
        if (signalStrengthDbm > -200 && signalStrengthDbm < 0) {
            return signalStrengthDbm;
        }
        return 0;
    }

    /**
     * Uses the same selection order as getCellSignalStrength but returns a cell identity. If no
     * cell info qualifies, it falls back to getCellLocation, returning the CDMA base station id or
     * the GSM cid, and otherwise MIN_VALUE.
     */
    public int getCellId() {

        if (!hasPermissions) {
            return Integer.MIN_VALUE;
        }

        try {
            // Integer.MAX_VALUE is the value CellInfo identities report when unavailable, so a
            // cell without an id is treated like no cell of that type.
            int lteId = Integer.MAX_VALUE;
            int gsmId = Integer.MAX_VALUE;
            int cdmaId = Integer.MAX_VALUE;
            int wcdmaId = Integer.MAX_VALUE;
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            if (cellInfos != null && cellInfos.size() >= 1) {
                if (cellInfos.size() == 1) {
                    CellInfo cellInfo = cellInfos.get(0);
                    if (cellInfo != null && cellInfo.isRegistered()) {
                        if (cellInfo instanceof CellInfoLte) {
                            lteId = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
                            if (lteId != Integer.MAX_VALUE) {
                                return lteId;
                            }
                        } else if (cellInfo instanceof CellInfoCdma) {
                            cdmaId = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
                            if (cdmaId != Integer.MAX_VALUE) {
                                return cdmaId;
                            }
                        } else if (cellInfo instanceof CellInfoWcdma) {
                            wcdmaId = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
                            if (wcdmaId != Integer.MAX_VALUE) {
                                return wcdmaId;
                            }
                        } else if (cellInfo instanceof CellInfoGsm) {
                            gsmId = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
                            if (gsmId != Integer.MAX_VALUE) {
                                return gsmId;
                            }
                        }
                    }
                } else {
                    Iterator<CellInfo> ifIter = cellInfos.iterator();
                    while(ifIter.hasNext()) {
                        CellInfo cellInfo = ifIter.next();
                        if (cellInfo != null && cellInfo.isRegistered()) {
                            if (cellInfo instanceof CellInfoCdma) {
                                cdmaId = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
                            } else if (cellInfo instanceof CellInfoWcdma) {
                                wcdmaId = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
                            } else if (cellInfo instanceof CellInfoLte) {
                                lteId = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
                            } else if (cellInfo instanceof CellInfoGsm) {
                                gsmId = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
                            }
                        }
                    }

                    switch (telephonyManager.getPhoneType()) {
                        case TelephonyManager.PHONE_TYPE_GSM:
                            if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                                if(lteId != Integer.MAX_VALUE) {
                                    return lteId;
                                }
                            }
                            if(gsmId != Integer.MAX_VALUE) {
                                return gsmId;
                            }

                            if(wcdmaId != Integer.MAX_VALUE) {
                                return wcdmaId;
                            }
                            break;

                        case TelephonyManager.PHONE_TYPE_CDMA:
                            if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                                if(lteId != Integer.MAX_VALUE) {
                                    return lteId;
                                }
                            }
                            if(cdmaId != Integer.MAX_VALUE) {
                                return cdmaId;
                            }
                            if(wcdmaId != Integer.MAX_VALUE) {
                                return wcdmaId;
                            }
                            break;

                        case TelephonyManager.PHONE_TYPE_SIP:
                            if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                                if(lteId != Integer.MAX_VALUE) {
                                    return lteId;
                                }
                            }
                            break;
                    }
                }
            }

            // This replaces the listener-updated location with a fresh one. GsmCellLocation
            // reports -1 for an unknown cid, and that value is returned as is.
            mCurrentCellLocation = telephonyManager.getCellLocation();
            if (mCurrentCellLocation instanceof CdmaCellLocation) {
                return ((CdmaCellLocation) mCurrentCellLocation).getBaseStationId();
            }
            if (mCurrentCellLocation instanceof GsmCellLocation)
                return ((GsmCellLocation) mCurrentCellLocation).getCid();
        } catch (Exception ex) {
        }
        return Integer.MIN_VALUE;
    }

    public String getCarrierName() {
        if (telephonyManager == null) {
            return "";
        }
        // Double quotes and commas become spaces and are trimmed away: "\"A,B\"" becomes "A,B"
        // after the first trim and then "A B".
        return telephonyManager.getNetworkOperatorName().replace('"', ' ').trim().replace(',', ' ').trim();
    }

    /**
     * Only a GSM location yields a LAC; a CDMA location, a null location or missing permission all
     * give 0 rather than MIN_VALUE.
     */
    public int getLac() {
        CellLocation cellLoc = null;
        if (hasPermissions) {
            cellLoc = telephonyManager.getCellLocation();
        }
        return cellLoc instanceof GsmCellLocation ? ((GsmCellLocation) cellLoc).getLac() : 0;
    }

    /**
     * The subtype name is preferred, so mobile data on LTE gives "LTE", while Wi-Fi, which has an
     * empty subtype, gives its type name. Any Throwable, including the one raised when
     * connectivityManager is null before tracking starts, gives "".
     */
    public String getDataRAT() {
        String retVal = "";
        try {
            NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
            if (netinfo == null)
                return "";
            String netname = netinfo.getTypeName();
            String subtypename = netinfo.getSubtypeName();
            if (!TextUtils.isEmpty(subtypename))
                retVal = subtypename;
            else if (!TextUtils.isEmpty(netname))
                retVal = netname;
        } catch (Throwable x) {
        }
        return retVal;
    }

    /**
     * With no active network this falls back to the telephony name, so getDataNetworkRssi can
     * still see "LTE".
     */
    public String getDataNetworkType() {
        String networkType = getDataRAT();
        if (networkType.length() == 0) {
            networkType = getPhoneNetworkType();
        }
        return networkType;
    }

    public int getDataNetworkRssi() {
        int ans = 0;
        String networkType = getDataNetworkType();
        // Matches the "WIFI" type name in any case; every other name goes to the private overload,
        // which looks for "LTE".
        if (networkType.toLowerCase().contains("wifi")) {
            ans = wifiManager.getConnectionInfo().getRssi();
        } else {
            ans = getDataNetworkRssi(networkType);
        }
        return ans;
    }

    /**
     * These four return null rather than "" when tracking has not started.
     */
    public String getSimCountryIso() {
        return telephonyManager == null ? null : telephonyManager.getSimCountryIso();
    }

    public String getSimOperator() {
        return telephonyManager == null ? null : telephonyManager.getSimOperator();
    }

    public String getNetworkCountryIso() {
        return telephonyManager == null ? null : telephonyManager.getNetworkCountryIso();
    }

    public String getNetworkOperator() {
        return telephonyManager == null ? null : telephonyManager.getNetworkOperator();
    }

    public String getConnectionSubType() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo == null ? null : networkInfo.getSubtypeName();
    }

    /**
     * MIN_VALUE when not tracking keeps this apart from the call and data state constants, which
     * start at 0.
     */
    public int getCallState() {
        return telephonyManager == null ? Integer.MIN_VALUE : telephonyManager.getCallState();
    }

    public int getDataConnectionState() {
        return telephonyManager == null ? Integer.MIN_VALUE : telephonyManager.getDataState();
    }

    public String getPhoneType() {
        String phoneType = "NONE";
        if (telephonyManager != null) {
            // Unmatched phone types, including PHONE_TYPE_NONE, keep "NONE".
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    phoneType = "GSM";
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    phoneType = "CDMA";
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    phoneType = "SIP";
                    break;
            }
        }
        return phoneType;
    }

    /**
     * Unlike the other cell getters, the first registered LTE cell wins. Its TAC is returned
     * unchecked, so an unavailable TAC comes back as Integer.MAX_VALUE, while no such cell gives
     * MIN_VALUE.
     */
    public int getLteTac() {
        try {
            List<CellInfo> cellInfos = null;
            if (hasPermissions) {
                cellInfos = telephonyManager.getAllCellInfo();
            }
            if (cellInfos != null && cellInfos.size() >= 1) {
                Iterator<CellInfo> ifIter = cellInfos.iterator();
                while(ifIter.hasNext()) {
                    CellInfo cellInfo = ifIter.next();
                    if (cellInfo != null && cellInfo.isRegistered()) {
                        if (cellInfo instanceof CellInfoLte) {
                            return ((CellInfoLte) cellInfo).getCellIdentity().getTac();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return Integer.MIN_VALUE;
    }

    public String getWifiSsid() {
        if (wifiManager == null) {
            return "";
        }
        if (wifiManager.getConnectionInfo() == null) {
            return "";
        }
        String wifiSsid = wifiManager.getConnectionInfo().getSSID();
        // Placeholder SSIDs become "Unknown" before quote stripping. "\"home\"" becomes home, and
        // commas become underscores, so "a,b" becomes "a_b".
        if (wifiSsid == null || wifiSsid.equalsIgnoreCase("0x")
                || wifiSsid.equalsIgnoreCase("0x0") || wifiSsid.equalsIgnoreCase("<unknown ssid>")) {
            wifiSsid = "Unknown";
        }
        if (wifiSsid.startsWith("\"")) {
            wifiSsid = wifiSsid.substring(1);
        }
        if (wifiSsid.endsWith("\"")) {
            wifiSsid = wifiSsid.substring(0, wifiSsid.length() - 1);
        }

        wifiSsid = wifiSsid.replaceAll(",", "_");

        return wifiSsid;
    }

    public String getWifiBssid() {
        if (wifiManager == null) {
            return "";
        }
        if (wifiManager.getConnectionInfo() == null) {
            return "";
        }
        String wifiBssid = wifiManager.getConnectionInfo().getBSSID();
        // A BSSID is valid only with six colon-separated groups, at least one of them not "00".
        // "00:00:00:00:00:00", null or a malformed value gives "Unknown".
        boolean isValid = false;
        if (wifiBssid != null) {
            String[] bssids;
            bssids = wifiBssid.split(":");
            if (bssids.length == 6) {
                for (int i = 0; i < bssids.length; i++) {
                    if (!bssids[i].equals("00")) {
                        isValid = true;
                        break;
                    }
                }
            }
        }

        if (!isValid)
            wifiBssid = "Unknown";

        return wifiBssid;
    }

    public int getWifiRssi() {

        // 0 when tracking has not started or there is no connection info.
        int ans = 0;
        if (wifiManager != null && wifiManager.getConnectionInfo() != null){
            ans = wifiManager.getConnectionInfo().getRssi();
        }
        return ans;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int getWifiFrequency() {
        // Returns the frequency in MHz on Lollipop and later, and 0 otherwise or when there is no
        // connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                return wifiManager.getConnectionInfo().getFrequency();
            }
        }
        return 0;
    }

    public String getPhoneNumber() {

        String phoneNumber = null;
        // Any Throwable, such as a missing permission, and a null number both end up as "".
        try {
            phoneNumber = telephonyManager == null ? null : telephonyManager.getLine1Number();
        } catch (Throwable t) {
        }
        return phoneNumber == null ? "" : phoneNumber;
    }

    /**
     * Accepts the open range from -200 to 0, so both 0 and Integer.MAX_VALUE count as invalid.
     */
    private boolean isValidSignalStrength(int signalStrength) {
        return signalStrength < 0 && signalStrength > -200;
    }

}
