/*
 * Answers whether any network is connected and tells interested code when connectivity changes.
 * The constructor registers a receiver for connectivity broadcasts; each broadcast clears the
 * checked flag and then calls every registered listener in registration order.
 * didConnectivityChange returns true on its first call and on the first call after each broadcast,
 * and false otherwise, so a caller polling it sees each change once.
 */
package com.melterio.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.melterio.pluginsInterfaces.Connectivity;

import java.util.ArrayList;

public class AndroidConnectivity implements Connectivity
{
	public interface ConnectivityListener
	{
		public void onConnectivityChanged();
	}
	private final Context mContext;

	/**
	 * False until didConnectivityChange first runs, and false again after each broadcast; volatile
	 * so the receiver's write is visible to the thread that later calls didConnectivityChange.
	 */
	private volatile boolean connectivityWasChecked;

	private InternetReceiver mInternetReceiver;

	private	ArrayList<ConnectivityListener>	mConnectivityListeners = new ArrayList<ConnectivityListener>();

	public AndroidConnectivity(Context context)
	{
		mContext = context;
		mInternetReceiver = new InternetReceiver();
		mContext.registerReceiver(mInternetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public boolean haveInternetConnectivity()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			// From Lollipop on, every Network is checked; earlier releases use the older
			// getAllNetworkInfo list. Either way the first CONNECTED entry ends the search, and
			// false means none was found or the service was unavailable.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				for (Network network : connectivityManager.getAllNetworks())
				{
					NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
					if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
					{
						return true;  // We have connectivity, don't check for other network types.
					}
				}
			}
			else
			{
				NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
				for (NetworkInfo networkInfo : networkInfos)
				{
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	public synchronized boolean didConnectivityChange()
	{
		boolean changed = !connectivityWasChecked;
		connectivityWasChecked = true;
		return changed;
	}

	public boolean isConnectedToWifi()
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A device without Wi-Fi has no network info of that type.
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiInfo != null && wifiInfo.isConnected();
	}

	public void registerConnectivityListener(ConnectivityListener connectivityListener)
	{
		mConnectivityListeners.add(connectivityListener);
	}

	public void unRegisterConnectivityListener(ConnectivityListener connectivityListener)
	{
		mConnectivityListeners.remove(connectivityListener);
	}

	private class InternetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cleared before the listeners run, so a listener that calls didConnectivityChange
			// sees true.
			connectivityWasChecked = false;
			for (ConnectivityListener connectivityListener : mConnectivityListeners)
			{
				connectivityListener.onConnectivityChanged();
			}
		}
	}

}
