/*
 * Reports device facts for the Device interface: the model, OS release, app version name, SDK
 * level, and an id string built from the Wi-Fi MAC address or from system settings as fallbacks.
 */
package com.melterio.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.melterio.MELTERIOMobile.BuildConfig;
import com.melterio.pluginsInterfaces.Device;

@SuppressWarnings("deprecation")
public class AndroidDevice implements Device
{
	private final Context mContext;

	public AndroidDevice(Context context)
	{
		mContext = context;
	}

	@Override
	public String getDeviceName()
	{
		return Build.MODEL;
	}

	/**
	 * Puts a colon after every two characters and keeps the first 17, which is six pairs and five
	 * colons: "0123456789ab" becomes "01:23:45:67:89:ab". Input under 12 characters makes
	 * substring throw.
	 */
	private String convertToMacFormat(String orig)
	{
		char divisionChar = ':';
		return orig.replaceAll("(.{2})", "$1" + divisionChar).substring(0, 17);
	}
	
	// The returned id must stay the same for each device
	@Override
	public String getDeviceUniqueId()
	{
		String macAddr = null;
		WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		macAddr = wifiInf.getMacAddress();
		// When Wi-Fi reports this fixed address, ANDROID_ID is tried and formatted; if that is
		// null or empty, the bluetooth_address setting is used unformatted. Any null ends as an
		// empty string.
		if (null != macAddr && macAddr.equals("02:00:00:00:00:00"))
		{
			macAddr = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (null == macAddr || 0 == macAddr.length())
			{
				macAddr = Settings.Secure.getString(mContext.getContentResolver(), "bluetooth_address");
			}
			else
			{
				macAddr = convertToMacFormat(macAddr);
			}
			
			if (null == macAddr)
			{
				macAddr = "";
			}
		}
		else
		{
			if (macAddr == null)
			{
				macAddr = "";
			}
		}
		return macAddr;
	}

	@Override
	public String getOSName()
	{
		return "Android " + Build.VERSION.RELEASE;
	}

	@Override
	public String getAppVersion()
	{
		return BuildConfig.VERSION_NAME;
	}

	@Override
	public int getSdkLevel()
	{
		return Build.VERSION.SDK_INT;
	}
}
