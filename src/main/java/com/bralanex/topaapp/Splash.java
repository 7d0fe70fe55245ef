/*
 * Startup screen that prepares shared settings and then, after a fixed delay, opens the screen
 * chosen by the launching intent. onCreate stores a device UUID, reads notification extras into
 * ABRIR_EN or opens a URL, and sends openqr deep links straight to the QR reader. Every onResume
 * enters mostrarFragmento, which checks Google Play services and connectivity, sends a country
 * lookup and a splash POST through one Volley queue, and schedules a timer whose task calls
 * firebaseData. onPause cancels that timer, so leaving before the delay ends means no navigation
 * until the next resume builds a new timer.
 */
package com.bralanex.topaapp;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.bralanex.topaapp.tracking.ActivityRecognitionController;
import com.bralanex.topaapp.util.DialogUtil;
import com.bralanex.topaapp.util.NetworkUtil;
import com.bralanex.topaapp.util.PermissionUtil;
import com.bralanex.topaapp.util.PreferenceUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends FragmentActivity
{
    private GoogleApiClient mGClient;
    private PreferenceUtils mPreferenceUtils;
    private ActivityRecognitionController activityController;
    private Location userLocation;
    /**
     * Created on the first resume that reaches the network branch and reused afterwards, so
     * repeated resumes share one Volley queue.
     */
    RequestQueue queue;
    SharedPreferences sharedPreferences;
    /**
     * One editor serves both uuid creation and the country callback; each write is followed by
     * commit, which persists synchronously.
     */
    SharedPreferences.Editor editor;
    //Se define el tiempo de espera que tendra el splash
    private int TIEMPO_ESPERA = 2 * 1000;
    private static final String TAG = "Splash";
    /**
     * Destination key read by firebaseData; it stays "buses" (the map) unless an intent extra
     * names another screen, and it is only ever assigned one of the keys firebaseData handles.
     */
    private String ABRIR_EN = "buses";
    String uuid;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Replaced on every pass through mostrarFragmento because a cancelled java.util.Timer cannot
     * schedule tasks again.
     */
    private Timer tiempoEspera;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPreferences.edit();
        // Runs before the connectivity check, so uuid is set even when onCreate returns early;
        // mostrarFragmento later reads it for the splash request.
        generateUuid();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (!NetworkUtil.isConectado(this))
        {
            DialogUtil.mostrarMensaje(this, "Error de Conexión",
                    "Necesita estar conectado a internet para utilizar el servicio.");
            // Returning skips initFirebase and the deep link check, but onResume still follows and
            // repeats the connectivity test there.
            return;
        }
        // Must run before the timer scheduled in onResume fires, because it decides ABRIR_EN.
        initFirebase();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Tracker t = ((MyAnalytics)getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        t.setScreenName("Splash");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        Uri data = getIntent().getData();
        // Only a path whose first segment is exactly openqr is diverted; calling finish inside
        // onCreate skips onResume, so no timer or network requests start.
        if (data != null && !data.getPathSegments().isEmpty() && "openqr".equals(data.getPathSegments().get(0)))
        {
            Intent i = new Intent(this, MenuLectorQR.class);
            i.putExtra("from", "url");
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.e("Splash", "Estoy en OnResume");
        mostrarFragmento();
    }

    private void mostrarFragmento()
    {
        // Any result other than SUCCESS starts no requests and no timer, so the splash stays put;
        // only the three recoverable codes get the resolution dialog.
        int codigo = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
        if (codigo == ConnectionResult.SUCCESS)
        {
            // Runs on the Timer's own thread after TIEMPO_ESPERA (2 * 1000 = 2000 ms), whether or
            // not the requests below have answered.
            TimerTask tiempo = new TimerTask()
            {
                @Override
                public void run()
                {
                    firebaseData();
                }
            };
            tiempoEspera = new Timer();
            // When offline, the timer is created but never scheduled, so the user stays on the
            // splash with the dialog.
            if (!NetworkUtil.isConectado(this))
            {
                DialogUtil.mostrarMensaje(this, "Error de Conexión",
                        "Necesita estar conectado a internet para utilizar el servicio.");
            }
            else
            {
                // Zero retries with the default timeout and backoff, so each request is tried
                // exactly once.
                RetryPolicy policy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                if (queue == null)
                {
                    queue = Volley.newRequestQueue(this);
                }
                // Get last known location
                if(PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)){
                    // Asynchronous: the location arrives later, and only a non-null result
                    // overwrites userLocation, so an earlier value survives a null answer.
                    mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location)
                        {
                            if(location!=null){
                                userLocation = location;
                            }
                        }
                    });
                }
                JsonObjectRequest reqPais = new JsonObjectRequest("http://ip-api.com/json", new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject object)
                    {
                        Log.e("ReqPais", "entra");
                        try
                        {
                            // Any countryCode other than PE or AR falls to the PY branch; a
                            // missing countryCode throws JSONException and leaves the stored
                            // values untouched.
                            if("PE".equals(object.getString("countryCode")))
                            {
                                editor.putString("PAIS", "PE");
                                NetworkUtil.putDouble(editor, "LATITUD", -16.365018);
                                NetworkUtil.putDouble(editor, "LONGITUD", -71.54296);
                                editor.putString("CIUDAD", "Arequipa");
                                editor.commit();
                            }
                            else if ("AR".equals(object.getString("countryCode")))
                            {
                                editor.putString("PAIS", "AR");
                                NetworkUtil.putDouble(editor, "LATITUD", -38.956903);
                                NetworkUtil.putDouble(editor, "LONGITUD", -68.061311);
                                editor.putString("CIUDAD", "Neuquén");
                                editor.commit();
                            }
                            else
                            {
                                editor.putString("PAIS", "PY");
                                NetworkUtil.putDouble(editor, "LATITUD", -25.2836696);
                                NetworkUtil.putDouble(editor, "LONGITUD", -57.6336015);
                                // A null value removes the CIUDAD entry, so a city left by an
                                // earlier PE or AR result does not persist.
                                editor.putString("CIUDAD", null);
                                editor.commit();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A failed lookup only logs, leaving whatever PAIS and coordinates earlier
                        // launches stored.
                        Log.e("ERROR ConsultarPais", error.toString());
                    }
                });
                reqPais.setRetryPolicy(policy);
                queue.add(reqPais);
                JSONObject jsonBody = new JSONObject();
                try
                {
                    jsonBody.put("device", "and");
                    // Built by joining two string resources around the stored uuid, then passed
                    // through NetworkUtil.setNormalString before sending.
                    jsonBody.put("Timestamp", NetworkUtil.setNormalString(this.getString(R.string.facebook_key) + uuid + this.getString(R.string.facebook_app_id), this));
                    // userLocation is read now, synchronously, so it holds a location only if a
                    // getLastLocation success has already arrived, for example on a later resume.
                    if(userLocation != null)
                    {
                        jsonBody.put("ubicacion",
                                userLocation.getLongitude() + " " + userLocation.getLatitude());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                final JsonObjectRequest reqSplash = new JsonObjectRequest(Request.Method.POST,
                        NetworkUtil.URL_BASE + "/api/v3/splash/", jsonBody, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject object)
                    {
                        Log.e("splash", "entra");
                        try
                        {
                            // The reply is only checked for a status key and logged; nothing from
                            // it is stored, and it does not affect navigation.
                            if(object.has("status")){
                                Log.e("splash", "todo bien");
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e("ERROR ConsultarMapKey", error.toString());
                        // Connectivity is checked again, so the dialog appears only when the
                        // failure happens with no network; other errors are just logged.
                        if (!NetworkUtil.isConectado(Splash.this))
                        {
                            DialogUtil.mostrarMensaje(Splash.this, "Error de Conexión",
                                    "Necesita estar conectado a internet para utilizar el servicio.");
                        }
                    }
                });
                reqSplash.setRetryPolicy(policy);
                queue.add(reqSplash);
                // Scheduled last, after both requests are queued; the delay starts now and does
                // not wait for their responses.
                tiempoEspera.schedule(tiempo, TIEMPO_ESPERA);
            }
        }
        else if (codigo == ConnectionResult.SERVICE_MISSING ||
                codigo == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || codigo == ConnectionResult.SERVICE_DISABLED)
        {
            // Request code 1 identifies this dialog's result; other failure codes fall through
            // with no message.
            GooglePlayServicesUtil.getErrorDialog(codigo, this, 1).show();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Null until the first successful Play services check; cancelling stops the pending
        // navigation while the activity is not in front.
        if (tiempoEspera != null)
        {
            tiempoEspera.cancel();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        // Locks the screen to portrait again after any configuration change delivered here.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with reportActivityStop in onStop, so Analytics counts the time this screen is
        // visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.e("ESTADO", "onStop");
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private void generateUuid()
    {
        // Null only on first launch or after app data is cleared; a random UUID is then committed,
        // so later launches send the same value.
        uuid = sharedPreferences.getString("uuid", null);
        if (uuid == null)
        {
            uuid = UUID.randomUUID().toString();
            editor.putString("uuid", uuid);
            editor.commit();
        }
    }

    //Metodo para recibir datos desde Firebase
    public void initFirebase()
    {
        //Condicion añadida desde la version 8.0 (26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create channel to show notifications.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // Uses low importance; creating a channel with an existing id does nothing, so this
            // call can safely repeat on every onCreate.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }
        if (getIntent().getExtras() != null)
        {
            // Every extra is inspected in key-set order; if several screen keys are present, the
            // last one visited wins, and unrelated keys are ignored.
            for (String key : getIntent().getExtras().keySet())
            {
                Object value = getIntent().getExtras().get(key);
                Log.d("Splash", "Key: " + key + " Value: " + value);
                switch (key)
                {
                    case "buses":
                    case "transito":
                    case "puntos":
                    case "paradas":
                    case "denuncias":
                    case "como_llegar":
                    case "itinerarios":
                    case "qr":
                        ABRIR_EN=key;
                        break;
                    case "url":
                        // The url extra must be a String, or the cast throws; the browser opens,
                        // and finish inside onCreate prevents the delayed navigation.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse((String)value)));
                        finish();
                        break;
                }
            }
        }
    }

    public void firebaseData()
    {
        // Each case opens one screen and finishes the splash so Back does not return here;
        // ABRIR_EN always holds one of these keys, so a case always matches.
        switch (ABRIR_EN)
        {
            case "buses":
                //En este caso va a abrir el mapa
                startActivity(new Intent().setClass(this, Mapa.class));
                finish();
                break;
            case "transito":
                startActivity(new Intent().setClass(this, Transito.class));
                finish();
                break;
            case "puntos":
                startActivity(new Intent().setClass(this, PuntosInteres.class));
                finish();
                break;
            case "paradas":
                startActivity(new Intent().setClass(this, Paradas.class));
                finish();
                break;
            case "denuncias":
                startActivity(new Intent().setClass(this, Denuncias.class));
                finish();
                break;
            case "como_llegar":
                startActivity(new Intent().setClass(this, ComoLlegar.class));
                finish();
                break;
            case "itinerarios":
                startActivity(new Intent().setClass(this, Itinerarios.class));
                finish();
                break;
            case "qr":
                startActivity(new Intent().setClass(this, MenuLectorQR.class));
                finish();
                break;
        }
    }
}
