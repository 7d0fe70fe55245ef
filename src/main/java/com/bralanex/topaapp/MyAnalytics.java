/*
 * Application class that gives out one analytics Tracker per TrackerName and reports whether a
 * network connection is active. Each tracker is built on first request and cached in mTrackers, so
 * every screen shares the same instance.
 */
package com.bralanex.topaapp;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyAnalytics extends Application
{
	
	// The following line should be changed to include the correct property id.
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	public enum TrackerName
	{
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}
	
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	/**
	 * Synchronized so two callers cannot both build a tracker for the same key. APP_TRACKER is
	 * built from PROPERTY_ID; every other name is built from the global_tracker XML, so
	 * GLOBAL_TRACKER and ECOMMERCE_TRACKER are separate objects with the same configuration.
	 */
	synchronized Tracker getTracker(TrackerName trackerId)
	{
		if (!mTrackers.containsKey(trackerId))
		{
			GoogleAnalytics analitico = GoogleAnalytics.getInstance(this);
			Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analitico.newTracker(PROPERTY_ID) : analitico.newTracker(R.xml.global_tracker);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	public boolean isConectado()
	{
		NetworkInfo info = null;
		
		// Any exception while reading the service leaves info null, and the method then returns
		// false.
		try
		{
		   // se crea objeto tipo ConnectivityManager
		   ConnectivityManager conectividad = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		   info = conectividad.getActiveNetworkInfo();
		}
		catch(Exception ex)
		{}

		if(info != null && info.isConnected())
		{
			Log.e("RETORNA","TRUE");
			return true;
		}
		else
		{
			Log.e("RETORNA","FALSE");
			return false;
		}
	}
}
