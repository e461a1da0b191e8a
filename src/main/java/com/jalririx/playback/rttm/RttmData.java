/*
 * Holds one snapshot of device radio, network, battery, Wi-Fi and GPS readings and turns it into a
 * comma-separated line. Setters fill the fields, and toCsv reads them and writes 47 columns in a
 * fixed order. The time, GPS flag, coordinates, task id and message type are always written in
 * full, while every later column can be left empty when it matches the same column of a previous
 * snapshot. Private helpers turn each value into text first: filter and validateSignalStrength
 * blank sentinel or out-of-range numbers, the translate methods map state codes to words, and
 * emptyIfNull turns null strings into empty text.
 */
package com.jalririx.playback.rttm;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class RttmData implements Serializable
{
	/**
	 * Sentinel for a missing reading. filter turns it into an empty column, but only for the
	 * fields toCsv passes through filter; the other int fields would print it as -2147483648.
	 */
	public static final int USELESS_DATA_INT = Integer.MIN_VALUE;
	/**
	 * Set only by the constructor and has no setter, so toCsv writes the same text in the sixth
	 * column of every line.
	 */
	private String msgType;
	/**
	 * toCsv formats this as milliseconds since 1970 in UTC, so 0 prints as 01/01/1970
	 * 00:00:00.000.
	 */
	private long rttmTime;		// epoch time
	/**
	 * Written as 1 or 0 in the second column and never compared against a previous snapshot.
	 */
	private boolean gpsValid;	// 1 is valid, 0 if invalid
	/**
	 * Written before latitude, in the third column, using Java's default double text such as 12.5
	 * or 1.0E-4, and never pruned.
	 */
	private double longitude;
	private double latitude;
	private String taskId;
	private String rat;			// radio access technology
	/**
	 * Written as a raw number with no sentinel check, unlike cellId.
	 */
	private int rssi;
	/**
	 * Passed through filter, so USELESS_DATA_INT gives an empty column.
	 */
	private int cellId;
	private String carrierName;
	private long totalTxBytes;
	private long totalRxBytes;
	private String batteryHealth;
	private int batteryLevel;
	/**
	 * Pruned with float equality, so a NaN reading is written as NaN on every line.
	 */
	private float batteryTemperature;
	private int lac;
	private String simCountryIso;
	private String simOperator;
	private String networkCountryIso;
	private String networkOperator;
	private String connectionType;
	private String connectionSubType;
	/**
	 * Code read by translateCallState: 0 is Idle, 1 Ringing, 2 Offhook, and any other value gives
	 * an empty column.
	 */
	private int callState;
	/**
	 * Code read by translateDataConnectionState: 0 to 3 map to Disconnected, Connecting, Connected
	 * and Suspended, and other values give an empty column.
	 */
	private int dataConnectionState;
	private String phoneType;
	/**
	 * This field and cellSignalStrength go through filter, which blanks only USELESS_DATA_INT.
	 */
	private int gsmBitErrorRate;
	private int cellSignalStrength;
	/**
	 * Only -199 to -1 are written; 0, positive values, -200 and below, including USELESS_DATA_INT,
	 * give an empty column.
	 */
	private int lteSignalStrength;
	/**
	 * This field and the next four LTE fields, through lteTac, go through filter before pruning.
	 */
	private int lteRsrp; // RSRP (Reference Signal Received Power in dbm)
	private int lteRsrq; // RSRQ (Reference Signal Received Quality in dB)
	private int lteRssnr; // RSSNR (Reference Signal Signal to Noise Ratio in dB)
	private int lteCqi;
	private int lteTac;
	private String phoneBearer;
	private String dataBearer;
	private String wifiSsid;
	private String wifiBssid;
	private int wifiRssi;
	/**
	 * Held as one preformatted string, and toCsv copies it as it is, the same as the SNR field
	 * below.
	 */
	private String gpsSatellitePRN;
	private String gpsSatelliteSNR;
	/**
	 * ltePCI through wiFiFreq are written raw, so USELESS_DATA_INT shows here as -2147483648.
	 */
	private int ltePCI;
	private int lteTimeAdvancing;
	private int cdmaECIO;
	private int evdoECIO;
	private int evdoSNR;
	private int wcdmaPSC;
	private int wiFiFreq;
	
	public RttmData()
	{
		// The only field given a value here; the numbers start at 0 and the strings at null, so a
		// fresh instance prints zeros in the raw numeric columns and empty string columns.
		msgType = "RTTM";
	}
	
	public long getRttmTime()
	{
		return rttmTime;
	}
	
	public void setRttmTime(long rttmTime)
	{
		this.rttmTime = rttmTime;
	}
	
	public boolean isGpsValid()
	{
		return gpsValid;
	}
	
	public void setGpsValid(boolean gpsValid)
	{
		this.gpsValid = gpsValid;
	}
	
	public double getLongitude()
	{
		return longitude;
	}
	
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
	
	public double getLatitude()
	{
		return latitude;
	}
	
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	
	public String getTaskId()
	{
		return taskId;
	}
	
	public void setTaskId(String taskId)
	{
		this.taskId = taskId;
	}
	
	public String getRat()
	{
		return rat;
	}
	
	public void setRat(String rat)
	{
		this.rat = rat;
	}
	
	public int getRssi()
	{
		return rssi;
	}
	
	public void setRssi(int rssi)
	{
		this.rssi = rssi;
	}
	
	public int getCellId()
	{
		return cellId;
	}
	
	public void setCellId(int cellId)
	{
		this.cellId = cellId;
	}
	
	public String getCarrierName()
	{
		return carrierName;
	}
	
	public void setCarrierName(String carrierName)
	{
		this.carrierName = carrierName;
	}
	
	public long getTotalTxBytes()
	{
		return totalTxBytes;
	}
	
	/**
	 * Stored as given; toCsv writes the count as it is and does no differencing of its own.
	 */
	public void setTotalTxBytes(long bytes)
	{
		totalTxBytes = bytes;
	}
	
	public long getTotalRxBytes()
	{
		return totalRxBytes;
	}
	
	public void setTotalRxBytes(long bytes)
	{
		totalRxBytes = bytes;
	}
	
	public String getBatteryHealth()
	{
		return batteryHealth;
	}
	
	public void setBatteryHealth(String batteryHealth)
	{
		this.batteryHealth = batteryHealth;
	}
	
	public int getBatteryLevel()
	{
		return batteryLevel;
	}
	
	public void setBatteryLevel(int batteryLevel)
	{
		this.batteryLevel = batteryLevel;
	}
	
	public float getBatteryTemperature()
	{
		return batteryTemperature;
	}
	
	public void setBatteryTemperature(float batteryTemperature)
	{
		this.batteryTemperature = batteryTemperature;
	}
	
	public int getLac()
	{
		return lac;
	}
	
	public void setLac(int lac)
	{
		this.lac = lac;
	}

	public String getSimCountryIso()
	{
		return simCountryIso;
	}

	public void setSimCountryIso(String simCountryIso)
	{
		this.simCountryIso = simCountryIso;
	}

	public String getSimOperator()
	{
		return simOperator;
	}

	public void setSimOperator(String simOperator)
	{
		this.simOperator = simOperator;
	}

	public String getNetworkCountryIso()
	{
		return networkCountryIso;
	}

	public void setNetworkCountryIso(String networkCountryIso)
	{
		this.networkCountryIso = networkCountryIso;
	}

	public String getNetworkOperator()
	{
		return networkOperator;
	}

	public void setNetworkOperator(String networkOperator)
	{
		this.networkOperator = networkOperator;
	}

	public String getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(String connectionType)
	{
		this.connectionType = connectionType;
	}

	public String getConnectionSubType()
	{
		return connectionSubType;
	}

	public void setConnectionSubType(String connectionSubType)
	{
		this.connectionSubType = connectionSubType;
	}

	public int getCallState()
	{
		return callState;
	}

	public void setCallState(int callState)
	{
		this.callState = callState;
	}

	public int getDataConnectionState()
	{
		return dataConnectionState;
	}

	public void setDataConnectionState(int dataConnectionState)
	{
		this.dataConnectionState = dataConnectionState;
	}

	public String getPhoneType()
	{
		return phoneType;
	}

	public void setPhoneType(String phoneType)
	{
		this.phoneType = phoneType;
	}

	public int getGsmBitErrorRate()
	{
		return gsmBitErrorRate;
	}

	public void setGsmBitErrorRate(int gsmBitErrorRate)
	{
		this.gsmBitErrorRate = gsmBitErrorRate;
	}

	public int getCellSignalStrength()
	{
		return cellSignalStrength;
	}

	public void setCellSignalStrength(int cellSignalStrength)
	{
		this.cellSignalStrength = cellSignalStrength;
	}

	public int getLteSignalStrength()
	{
		return lteSignalStrength;
	}

	public void setLteSignalStrength(int lteSignalStrength)
	{
		this.lteSignalStrength = lteSignalStrength;
	}

	public int getLteRsrp()
	{
		return lteRsrp;
	}

	public void setLteRsrp(int lteRsrp)
	{
		this.lteRsrp = lteRsrp;
	}

	public int getLteRsrq()
	{
		return lteRsrq;
	}

	public void setLteRsrq(int lteRsrq)
	{
		this.lteRsrq = lteRsrq;
	}

	public int getLteRssnr()
	{
		return lteRssnr;
	}

	public void setLteRssnr(int lteRssnr)
	{
		this.lteRssnr = lteRssnr;
	}

	public int getLteCqi()
	{
		return lteCqi;
	}

	public void setLteCqi(int lteCqi)
	{
		this.lteCqi = lteCqi;
	}

	public int getLteTac()
	{
		return lteTac;
	}

	public void setLteTac(int lteTac)
	{
		this.lteTac = lteTac;
	}

	public String getPhoneBearer()
	{
		return phoneBearer;
	}

	public void setPhoneBearer(String phoneBearer)
	{
		this.phoneBearer = phoneBearer;
	}

	public String getDataBearer()
	{
		return dataBearer;
	}

	public void setDataBearer(String dataBearer)
	{
		this.dataBearer = dataBearer;
	}
	
	public String getWifiSsid()
	{
		return wifiSsid;
	}
	
	public void setWifiSsid(String wifiSsid)
	{
		this.wifiSsid = wifiSsid;
	}
	
	public String getWifiBssid()
	{
		return wifiBssid;
	}
	
	public void setWifiBssid(String wifiBssid)
	{
		this.wifiBssid = wifiBssid;
	}
	
	public int getWifiRssi()
	{
		return wifiRssi;
	}
	
	public void setWifiRssi(int wifiRssi)
	{
		this.wifiRssi = wifiRssi;
	}
	
	public String getGpsSatellitePRN()
	{
		return gpsSatellitePRN;
	}
	
	public void setGpsSatellitePRN(String prn)
	{
		gpsSatellitePRN = prn;
	}
	
	public String getGpsSatelliteSNR()
	{
		return gpsSatelliteSNR;
	}
	
	public void setGpsSatelliteSNR(String snr)
	{
		gpsSatelliteSNR = snr;
	}
	
	public int getLtePCI()
	{
		return ltePCI;
	}
	
	public void setLtePCI(int ltePCI)
	{
		this.ltePCI = ltePCI;
	}
	
	public int getLteTimeAdvancing()
	{
		return lteTimeAdvancing;
	}
	
	public void setLteTimeAdvancing(int lteTimeAdvancing)
	{
		this.lteTimeAdvancing = lteTimeAdvancing;
	}
	
	public int getCdmaECIO()
	{
		return cdmaECIO;
	}
	
	public void setCdmaECIO(int cdmaECIO)
	{
		this.cdmaECIO = cdmaECIO;
	}
	
	public int getEvdoECIO()
	{
		return evdoECIO;
	}
	
	public void setEvdoECIO(int evdoECIO)
	{
		this.evdoECIO = evdoECIO;
	}
	
	public int getEvdoSNR()
	{
		return evdoSNR;
	}
	
	public void setEvdoSNR(int evdoSNR)
	{
		this.evdoSNR = evdoSNR;
	}
	
	public int getWcdmaPSC()
	{
		return wcdmaPSC;
	}
	
	public void setWcdmaPSC(int wcdmaPSC)
	{
		this.wcdmaPSC = wcdmaPSC;
	}
	
	public int getWiFiFreq()
	{
		return wiFiFreq;
	}
	
	public void setWiFiFreq(int wiFiFreq)
	{
		this.wiFiFreq = wiFiFreq;
	}
	
	// Builds a CSV line; when prevData is given, values unchanged since it are left empty
	public String toCsv(RttmData prevData)
	{
		// Builds the line by concatenation, one conditional per column. With prevData null each
		// value is written in full; otherwise the current and previous values are formatted the
		// same way and compared. Example: rssi -85 after -85 gives an empty eighth column, while
		// -85 after -90 gives -85. An empty column can therefore mean unchanged, null, or a
		// filtered sentinel.
		String csv = formatTime(rttmTime)
				+ "," + (gpsValid ? 1 : 0)
				+ "," + longitude
				+ "," + latitude
				+ "," + emptyIfNull(taskId)
				+ "," + msgType + "," + (prevData == null ? emptyIfNull(rat) : prune(rat, prevData.getRat()))
				+ "," + (prevData == null ? rssi : prune(rssi, prevData.getRssi()))
				+ "," + (prevData == null ? filter(cellId) : prune(filter(cellId), filter(prevData.getCellId())))
				+ "," + (prevData == null ? emptyIfNull(carrierName) : prune(carrierName, prevData.getCarrierName()))
				+ "," + (prevData == null ? totalTxBytes : prune(totalTxBytes, prevData.getTotalTxBytes()))
				+ "," + (prevData == null ? totalRxBytes : prune(totalRxBytes, prevData.getTotalRxBytes()))
				+ "," + (prevData == null ? emptyIfNull(batteryHealth) : prune(batteryHealth, prevData.getBatteryHealth()))
				+ "," + (prevData == null ? batteryLevel : prune(batteryLevel, prevData.getBatteryLevel()))
				+ "," + (prevData == null ? batteryTemperature : prune(batteryTemperature, prevData.getBatteryTemperature()))
				+ "," + (prevData == null ? lac : prune(lac, prevData.getLac()))
				+ "," + (prevData == null ? emptyIfNull(simCountryIso) : prune(simCountryIso, prevData.getSimCountryIso()))
				+ "," + (prevData == null ? emptyIfNull(simOperator) : prune(simOperator, prevData.getSimOperator()))
				+ "," + (prevData == null ? emptyIfNull(networkCountryIso) : prune(networkCountryIso, prevData.getNetworkCountryIso()))
				+ "," + (prevData == null ? emptyIfNull(networkOperator) : prune(networkOperator, prevData.getNetworkOperator()))
				+ "," + (prevData == null ? emptyIfNull(connectionType) : prune(connectionType, prevData.getConnectionType()))
				+ "," + (prevData == null ? emptyIfNull(connectionSubType) : prune(connectionSubType, prevData.getConnectionSubType()))
				+ "," + (prevData == null ? translateCallState(callState) : prune(translateCallState(callState), translateCallState(prevData.getCallState())))
				+ "," + (prevData == null ? translateDataConnectionState(dataConnectionState) : prune(translateDataConnectionState(dataConnectionState), translateDataConnectionState(prevData.getDataConnectionState())))
				+ "," + (prevData == null ? emptyIfNull(phoneType) : prune(phoneType, prevData.getPhoneType()))
				+ "," + (prevData == null ? filter(gsmBitErrorRate) : prune(filter(gsmBitErrorRate), filter(prevData.getGsmBitErrorRate())))
				+ "," + (prevData == null ? filter(cellSignalStrength) : prune(filter(cellSignalStrength), filter(prevData.getCellSignalStrength())))
				+ "," + (prevData == null ? validateSignalStrength(lteSignalStrength) : prune(validateSignalStrength(lteSignalStrength), validateSignalStrength(prevData.getLteSignalStrength())))
				+ "," + (prevData == null ? filter(lteRsrp) : prune(filter(lteRsrp), filter(prevData.getLteRsrp())))
				+ "," + (prevData == null ? filter(lteRsrq) : prune(filter(lteRsrq), filter(prevData.getLteRsrq())))
				+ "," + (prevData == null ? filter(lteRssnr) : prune(filter(lteRssnr), filter(prevData.getLteRssnr())))
				+ "," + (prevData == null ? filter(lteCqi) : prune(filter(lteCqi), filter(prevData.getLteCqi())))
				+ "," + (prevData == null ? filter(lteTac) : prune(filter(lteTac), filter(prevData.getLteTac())))
				+ "," + (prevData == null ? emptyIfNull(phoneBearer) : prune(phoneBearer, prevData.getPhoneBearer()))
				+ "," + (prevData == null ? emptyIfNull(dataBearer) : prune(dataBearer, prevData.getDataBearer()))
				+ "," + (prevData == null ? emptyIfNull(wifiSsid) : prune(wifiSsid, prevData.getWifiSsid()))
				+ "," + (prevData == null ? emptyIfNull(wifiBssid) : prune(wifiBssid, prevData.getWifiBssid()))
				+ "," + (prevData == null ? wifiRssi: prune(wifiRssi, prevData.getWifiRssi()))
				+ "," + (prevData == null ? emptyIfNull(gpsSatellitePRN) : prune(gpsSatellitePRN, prevData.getGpsSatellitePRN()))
				+ "," + (prevData == null ? emptyIfNull(gpsSatelliteSNR) : prune(gpsSatelliteSNR, prevData.getGpsSatelliteSNR()))
				+ "," + (prevData == null ? ltePCI : prune(ltePCI, prevData.getLtePCI()))
				+ "," + (prevData == null ? lteTimeAdvancing : prune(lteTimeAdvancing, prevData.getLteTimeAdvancing()))
				+ "," + (prevData == null ? cdmaECIO : prune(cdmaECIO, prevData.getCdmaECIO()))
				+ "," + (prevData == null ? evdoECIO : prune(evdoECIO, prevData.getEvdoECIO()))
				+ "," + (prevData == null ? evdoSNR : prune(evdoSNR, prevData.getEvdoSNR()))
				+ "," + (prevData == null ? wcdmaPSC : prune(wcdmaPSC, prevData.getWcdmaPSC()))
				+ "," + (prevData == null ? wiFiFreq : prune(wiFiFreq, prevData.getWiFiFreq()))
				;
		return csv;
	}
	
	private String formatTime(long ts)
	{
		// A new formatter is built on each call, so no formatter instance is shared between
		// callers. The pattern gives month/day/year and milliseconds, e.g. 1500 formats as
		// 01/01/1970 00:00:01.500.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
		// Fixed to UTC so the text does not depend on the device's default time zone.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The long is boxed to a Long, which DateFormat treats as milliseconds since the epoch.
		return sdf.format(ts);
	}
	
	private String prune(String x, String y)
	{
		// null and empty are made equal before comparing, so prune(null, "") and prune(null, null)
		// both give an empty column, and a null current value always prints nothing.
		if (x == null)
		{
			x = "";
		}
		
		if (y == null)
		{
			y = "";
		}
		
		if (x.equals(y))
		{
			return "";
		}
		else
		{
			return x;
		}
	}
	
	/**
	 * Returns the number as decimal text, or empty when it matches; e.g. prune(3, 3) is empty and
	 * prune(4, 3) is "4".
	 */
	private String prune(int x, int y)
	{
		if (x == y)
		{
			return "";
		}
		else
		{
			return x + "";
		}
	}
	
	/**
	 * The same rule for the byte counters: 2048 after 1024 prints 2048, and 2048 after 2048 prints
	 * nothing.
	 */
	private String prune(long x, long y)
	{
		if (x == y)
		{
			return "";
		}
		else
		{
			return x + "";
		}
	}
	
	/**
	 * Compares exactly with ==, so 36.5 after 36.5 is empty, 36.5 after 36.4 prints 36.5, and NaN
	 * never matches, not even itself.
	 */
	private String prune(float x, float y)
	{
		if (x == y)
		{
			return "";
		}
		else
		{
			return x + "";
		}
	}
	
	private String filter(int val)
	{
		// Example: Integer.MIN_VALUE gives an empty string and -95 gives "-95"; every other value,
		// including 0, is written.
		if (val == USELESS_DATA_INT)
		{
			return "";
		}
		else
		{
			return val + "";
		}
	}
	
	private String translateCallState(int val)
	{
		// The array index is the call state code, and a new array is built on each call.
		String[] dict = new String[] 
				{
					"Idle",
					"Ringing",
					"Offhook"
				};
		
		// The bounds check keeps negative or too-large codes from throwing
		// ArrayIndexOutOfBoundsException; e.g. 3 returns empty.
		if (val >= 0 && val < dict.length)
		{
			return dict[val];
		}
		else
		{
			return "";
		}
	}
	
	private String translateDataConnectionState(int val)
	{
		String[] dict = new String[] 
				{
					"Disconnected",
					"Connecting",
					"Connected",
					"Suspended"
				};
		
		// Example: 2 gives Connected, while -1 or 4 give an empty string.
		if (val >= 0 && val < dict.length)
		{
			return dict[val];
		}
		else
		{
			return "";
		}
	}
	
	private String validateSignalStrength(int val)
	{
		// Both bounds are exclusive: -200 and 0 are rejected, while -199 and -1 pass.
		if (val < 0 && val > -200)
		{
			return val + "";
		}
		else
		{
			return "";
		}
	}
	
	private String emptyIfNull(String str)
	{
		// Used only when there is no previous snapshot; prune handles null the same way itself.
		if (str == null)
		{
			return "";
		}
		else
		{
			return str;
		}
	}
}
