/*
 * Takes one battery-changed broadcast and turns its extras into readable strings and typed values.
 * gatherInformation registers mBatteryInfoReceiver for ACTION_BATTERY_CHANGED. Because that
 * broadcast is sticky, the current state is delivered soon after registering. The receiver
 * rebuilds mData and the typed fields, unregisters itself and then calls the stored listener's
 * onDone, so each gather yields a single snapshot. The getters and toString return null, zero or
 * empty values until that callback has run.
 */
package de.brilaro.android.core.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Collects the battery information from the battery changed broadcast
 *
 */
public class InfoBattery extends Info {

	/**
	 * These are the values returned by getStatus; STATUS_UNKOWN is also the fallback for status
	 * codes the switch below does not list.
	 */
	public static final String	STATUS_CHARGING		= "charging";
	public static final String	STATUS_DISCHARGING	= "discharging";
	public static final String	STATUS_NOT_CHARGING	= "notcharging";
	public static final String	STATUS_UNKOWN		= "unkown";
	public static final String	STATUS_FULL			= "full";

	/**
	 * These are the values returned by getHealth; HEALTH_UNKOWN is also the fallback for health
	 * codes the switch does not list.
	 */
	public static final String	HEALTH_UNKOWN		= "unkown";
	public static final String	HEALTH_GOOD			= "good";
	public static final String	HEALTH_OVERHEAT		= "overheat";
	public static final String	HEALTH_DEAD			= "dead";
	public static final String	HEALTH_OVERVOLTAGE	= "overvoltage";
	public static final String	HEALTH_UNKOWNFAILURE= "unkownfailure";

	/**
	 * These are the values returned by getPlugged; PLUGGED_UNKOWN covers both 0 (no source
	 * reported) and any flag combination that is not listed.
	 */
	public static final String	PLUGGED_AC			= "ac";
	public static final String	PLUGGED_USB			= "usb";
	public static final String	PLUGGED_AC_USB		= "ac_usb";
	public static final String	PLUGGED_UNKOWN		= "unkown";
	/**
	 * Fully qualified names of settings activities; a row naming one is added only when the
	 * package manager can resolve it.
	 */
	private static final String	PUS					= "com.android.settings.fuelgauge.PowerUsageSummary";
	private static final String	BH					= "com.android.settings.battery_history.BatteryHistory";

	private Context				mContext;
	private Info.StatusListener		mListener;
	/**
	 * Ordered {label, value} rows that the receiver builds and toString joins.
	 */
	private ArrayList<String[]>	mData				= new ArrayList<String[]>();

	private String				mHealth;
	private String				mPlugged;
	private String				mStatus;
	private String				mTechnology;

	private int					mLoadLevel;
	private int					mVoltage;
	private float				mTemperature;

	private BroadcastReceiver	mBatteryInfoReceiver	= new BroadcastReceiver() {
															@Override
															public void onReceive(Context context, Intent intent) {
																if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
																	// Clears the rows first so that a repeated gather
																	// replaces the earlier set instead of appending a
																	// second one.
																	mData.clear();

																	int level = intent.getIntExtra("level", 0);
																	int scale = intent.getIntExtra("scale", 100);
																	// Multiplying before the integer division keeps
																	// precision: level 3 of scale 4 gives 75, and level
																	// 45 of scale 100 gives 45. If the extras are
																	// missing, the defaults 0 and 100 give 0.
																	mLoadLevel = ((level * 100) / scale);
																	String levelstring = String.valueOf(mLoadLevel) + "%";
																	mData.add(new String[] { "batt-level", levelstring });

																	int health = intent.getIntExtra("health",
																					BatteryManager.BATTERY_HEALTH_UNKNOWN);
																	String healthstring = HEALTH_UNKOWN;
																	switch (health) {
																		case BatteryManager.BATTERY_HEALTH_GOOD:
																			healthstring = HEALTH_GOOD;
																			break;
																		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
																			healthstring = HEALTH_OVERHEAT;
																			break;
																		case BatteryManager.BATTERY_HEALTH_DEAD:
																			healthstring = HEALTH_DEAD;
																			break;
																		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
																			healthstring = HEALTH_OVERVOLTAGE;
																			break;
																		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
																			healthstring = HEALTH_UNKOWNFAILURE;
																			break;
																		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
																			healthstring = HEALTH_UNKOWN;
																			break;
																	}
																	mHealth = healthstring;
																	mData.add(new String[] { "health", healthstring });

																	int status = intent.getIntExtra("status",
																					BatteryManager.BATTERY_STATUS_UNKNOWN);
																	String statusstring = STATUS_UNKOWN;
																	switch (status) {
																		case BatteryManager.BATTERY_STATUS_CHARGING:
																			statusstring = STATUS_CHARGING;
																			break;
																		case BatteryManager.BATTERY_STATUS_DISCHARGING:
																			statusstring = STATUS_DISCHARGING;
																			break;
																		case BatteryManager.BATTERY_STATUS_FULL:
																			statusstring = STATUS_FULL;
																			break;
																		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
																			statusstring = STATUS_NOT_CHARGING;
																			break;
																		case BatteryManager.BATTERY_STATUS_UNKNOWN:
																			statusstring = STATUS_UNKOWN;
																			break;
																	}
																	mStatus = statusstring;
																	mData.add(new String[] { "battstatus", statusstring });

																	String technology = intent.getStringExtra("technology");
																	// If the extra is missing, technology is null, and
																	// the row and the field both hold null.
																	mData.add(new String[] { "tech", technology });
																	mTechnology = technology;
																	int voltage = intent.getIntExtra("voltage", 0);
																	String voltagestring = String.valueOf(voltage) + "mV";
																	mVoltage = voltage;
																	mData.add(new String[] { "bat_voltage", voltagestring });

																	// temperature is delivered in tenths of a degree Celsius
																	int temp = intent.getIntExtra("temperature", 0);
																	// The sign is written on its own and both parts are
																	// made absolute, so a raw -5 prints as "-0.5" rather
																	// than "0.-5", and 235 prints as "23.5".
																	String tempstringc = (temp < 0 ? "-" : "")
																					+ Math.abs(temp / 10) + "." + Math.abs(temp % 10);
																	// temp * 18 + 3200 is hundredths of a degree
																	// Fahrenheit, e.g. 235 gives 7430, which prints as
																	// "74.30".
																	int tmpf = temp * 18 + 3200;
																	// The hundredths are zero-padded to two digits, so
																	// 3205 prints as "32.05" and not "32.5".
																	String tempstringf = (tmpf < 0 ? "-" : "")
																					+ Math.abs(tmpf / 100)
																					+ "."
																					+ String.format(Locale.US, "%02d", Math.abs(tmpf % 100));
																	String tempstring = tempstringc + "°C / "
																					+ tempstringf + "°F";
																	// mTemperature is parsed back from the Celsius text,
																	// so a raw 235 becomes 23.5f.
																	mTemperature = Float.parseFloat(tempstringc);
																	mData.add(new String[] { "bat_tmp", tempstring });

																	int plugged = intent.getIntExtra("plugged", 0);
																	String pluggedstring = PLUGGED_UNKOWN;
																	switch (plugged) {
																		case 0:
																			pluggedstring = PLUGGED_UNKOWN;
																			break;
																		case BatteryManager.BATTERY_PLUGGED_AC:
																			pluggedstring = PLUGGED_AC;
																			break;
																		case BatteryManager.BATTERY_PLUGGED_USB:
																			pluggedstring = PLUGGED_USB;
																			break;
																		// When both AC and USB are reported at once, the
																		// value is the bitwise OR of the two flags, and this
																		// case matches it.
																		case BatteryManager.BATTERY_PLUGGED_AC
																						| BatteryManager.BATTERY_PLUGGED_USB:
																			pluggedstring = PLUGGED_AC_USB;
																			break;
																	}
																	mData.add(new String[] { "batplugged", pluggedstring });
																	mPlugged = pluggedstring;

																	// Adds a row with a null value for each of the two
																	// settings activities that resolves on this device;
																	// the resolved intent itself is not kept.
																	PackageManager pm = mContext.getPackageManager();
																	Intent intentResult = getSettingsIntent(pm, PUS);
																	if (intentResult != null) {
																		mData.add(new String[] { PUS, null });
																	}

																	intentResult = getSettingsIntent(pm, BH);
																	if (intentResult != null) {
																		mData.add(new String[] { BH, null });
																	}

																}
																// Unregistering inside the callback makes each
																// registration report only once. This step runs for
																// every delivered intent, and only afterwards is the
																// listener told the data is ready.
																mContext.unregisterReceiver(this);
																mListener.onDone();
															}
														};

	/**
	 * The context is kept for registering and unregistering the receiver and for reaching the
	 * package manager.
	 */
	public InfoBattery(Context context) {
		super(4);
		mContext = context;
	}

	@Override
	protected void gatherInformation(Info.StatusListener listener) {
		// The listener is stored because it is notified later from onReceive and not from this
		// method.
		mListener = listener;
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		mContext.registerReceiver(mBatteryInfoReceiver, batteryFilter);
	}

	@Override
	public String toString() {
		// Joins the rows as "label: value", separated by newlines with no trailing newline; an
		// empty list gives "". The settings rows print their null value as "null".
		int i = 0;
		String value = "";
		for (String[] data : mData) {
			if (i++ > 0) {
				value += "\n";
			}
			value += data[0] + ": " + data[1];
		}
		return value;
	}

	/**
	 * Builds an ACTION_MAIN intent aimed at the given class in the settings package and returns it
	 * only if queryIntentActivities finds at least one match; otherwise returns null.
	 */
	private Intent getSettingsIntent(PackageManager pm, String className) {
		android.content.Intent it = new android.content.Intent(android.content.Intent.ACTION_MAIN);
		it.setClassName("com.android.settings", className);

		List<ResolveInfo> resolveinfo = pm.queryIntentActivities(it, 0);
		if (resolveinfo.size() > 0) {
			return it;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns one of the HEALTH_ constants, or null before the first broadcast.
	 */
	public String getHealth(){
		return mHealth;
	}
	
	/** From 0 to 100 **/
	public int getLoadLevel(){
		return mLoadLevel;
	}
	
	/**
	 * Returns one of the STATUS_ constants, or null before the first broadcast.
	 */
	public String getStatus(){
		return mStatus;
	}
	
	public String getTechnology(){
		return mTechnology;
	}
	
	/**
	 * Returns millivolts as reported, or 0 when the extra is missing.
	 */
	public int getVoltage(){
		return mVoltage;
	}
	
	/**
	 * Returns degrees Celsius as parsed from the text built in onReceive.
	 */
	public float getTemperature(){
		return mTemperature;
	}

    @Override
    public Object getSuccesValue(Item item) {
        return false;
    }

    /**
     * Returns one of the PLUGGED_ constants, or null before the first broadcast.
     */
    public String getPlugged()
	{
		return mPlugged;
	}
}
