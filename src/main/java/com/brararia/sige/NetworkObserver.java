/*
 * Reports the device's connection kind to native code as a small integer code, once on start and
 * again on every connectivity broadcast until stopped; start and stop are meant to be paired on
 * the same activity.
 */
package com.brararia.sige;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkObserver extends BroadcastReceiver {
	private Activity m_activity;
	
	static private final String TAG = "NetworkObserver";
	
	/**
	 * Status codes passed to native code; these values are what the native side receives.
	 */
	private final static int Unavailable    = 1;
	private final static int CellularNetwork = 2;
	private final static int WiFiNetwork      = 3;
	private final static int LanNetwork      = 4;
	
	static native private void updateNetworkStatus(int status);
	
	
	public NetworkObserver(Activity activity)
	{
		m_activity = activity;
	}
	

	public void onReceive(Context context, Intent intent) 
	{
		refreshStatus();
	}
	
	public void refreshStatus()
    {
    	ConnectivityManager cm = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo!=null&&netInfo.isConnected())
        {
        	// A connected network of any other type sends no update, so the native side keeps its
        	// previous status.
        	if (netInfo.getType()==ConnectivityManager.TYPE_MOBILE)
        		updateNetworkStatus(CellularNetwork);
        	else if (netInfo.getType()==ConnectivityManager.TYPE_WIFI)
        		updateNetworkStatus(WiFiNetwork);
        	else if (netInfo.getType()==ConnectivityManager.TYPE_ETHERNET)
        		updateNetworkStatus(LanNetwork);
        }
        else
        	updateNetworkStatus(Unavailable);
    }
	
    public void start()
    {
    	refreshStatus();
    	m_activity.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    public void stop()
    {
    	// Android throws IllegalArgumentException here if start was not called first, because the
    	// receiver is then not registered.
    	m_activity.unregisterReceiver(this);
    }
}
