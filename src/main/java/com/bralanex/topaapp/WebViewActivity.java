/*
 * Hosts a Web_View fragment over the whole content area, passing it the string extra
 * llave_desde_no_logueado as its key argument, and sends an analytics screen view each time it is
 * created.
 */
package com.bralanex.topaapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class WebViewActivity extends FragmentActivity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
            // On recreation the fragment manager restores the page fragment itself.
            String key = getIntent().getStringExtra("llave_desde_no_logueado");
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            Web_View fragment = new Web_View();
            Bundle args = new Bundle();
            args.putString("key", key);
            fragment.setArguments(args);
            fragmentTransaction.add(android.R.id.content, fragment);
            fragmentTransaction.commit();
        }
        // Runs on every creation, including recreation, so a rotation records another screen view.
        Tracker t = ((MyAnalytics)getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        t.setScreenName("Web View");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
