/*
 * Shows a city map with live traffic speed on road segments, road works such as detours and closed
 * streets, the user's position and a rotating banner, all fetched from the app's server. onCreate
 * reads stored coordinates and token flags and wires the drawer; then inicializarMapa configures
 * the map, places the location marker, hooks scroll and zoom redraws and starts getTransito and
 * getVialidad. getTransito feeds manipularDatosTransito and polls again every five minutes.
 * getVialidad hands its answer to VialidadDownloadImageTask, which caches icons before
 * manipularDatosVialidad draws lines and end markers. Every request shares one Volley queue and a
 * bearer token kept in preferences under "A"; a 401 calls NetworkUtil.getTokens unless getting_ar
 * is already set, then retries after one second. A single Handler carries the banner timer, the
 * poll, the retries and the daily tile-source check, so onStop clears them together.
 */
package com.bralanex.topaapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bralanex.topaapp.util.Constantes;
import com.bralanex.topaapp.util.DialogUtil;
import com.bralanex.topaapp.util.NetworkUtil;
import com.bralanex.topaapp.util.PermissionUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class Transito extends AppCompatActivity {

    /**
     * Start centre of the map, built in onCreate from the LATITUD and LONGITUD preferences or
     * their defaults; inicializarMapa centres on it before any location fix.
     */
    GeoPoint ASUNCION;

    /**
     * Shared Volley queue, created lazily by the first method that sends a request; onDestroy
     * cancels every request still in it.
     */
    RequestQueue queue;
    private MapView map;
    /**
     * Marker for the user's position; each data redraw removes it and re-adds it at the end of the
     * overlay list so it is painted above the lines.
     */
    Marker locationMarker;
    /**
     * Position the centre button animates to; it starts at the stored coordinates and is replaced
     * by each fix in updateLoc.
     */
    Location currentLocation;
    TextView nombreVialidadView, descripcionView, calleInicioView, calleFinView, distanciaView;
    LocationManager locationManager;
    String uuid;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    View vialidad;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    /**
     * True until setMapTileSource has applied a tile source once, so later daily checks with a
     * current key do not reset the source.
     */
    boolean banTileSource = true;
    double LATITUD, LONGITUD;
    /**
     * Parallel to arrayPolylineCantidad: entry i there is the "nivel" of polyline i here, and
     * redibujarLineasTransito walks both with the same index, so they must be filled and cleared
     * together.
     */
    ArrayList<Polyline> arrayPolyline = new ArrayList<>();
    ArrayList<Integer> arrayPolylineCantidad = new ArrayList<>();
    /**
     * Folders holding the road-work lines and their end markers; they are created in onCreate,
     * before inicializarMapa can trigger manipularDatosVialidad.
     */
    FolderOverlay groupVialidadPolyline, groupVialidadMarker;
    /**
     * Icon cache keyed by the icon path the server sends; VialidadDownloadImageTask fills it and
     * manipularDatosVialidad reads it, so each path is fetched only once per activity.
     */
    HashMap<String, Drawable> iconos = new HashMap<>();
    /**
     * Null until the first fix; getTransito adds the ubicacion parameter only once this is set.
     */
    Location userLocation;
    /**
     * Current zoom, 14 at start; the redraw methods refresh it from the map before computing
     * widths and visibility.
     */
    int zoom_mapa = 14;
    private static final int REQUEST_PERMISSION_LOCATION_STATE = 4;
    /**
     * At zoom 13 or lower only traffic segments whose "nivel" is 1 are shown; above it, all
     * segments inside the view are shown.
     */
    int polylineZoomLimit = 13;
    /**
     * Lets updateLoc centre the map on the first fix only, so later fixes never pull the view away
     * from where the user scrolled.
     */
    boolean firstTimeUbication = true;
    DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Icon sizes in pixels per density bucket, as width and height; resize picks a pair from
     * metrics.density and narrows only the width.
     */
    int mdpiAncho = 23, mdpiAlto = 31;
    int hdpiAncho = 35, hdpiAlto = 47;
    int xhdpiAncho = 47, xhdpiAlto = 63;
    int xxhdpiAncho = 59, xxhdpiAlto = 79;
    ImageView adImgView;
    long idPublicidad;
    String urlPublicidad;
    Handler handler = new Handler();
    /**
     * Delay in milliseconds before the next banner request; each banner response or error
     * schedules the next one.
     */
    public int INTERVALPUBLICIDAD = 30000; // 30 segundos
    ArrayList<OverlayItem> overlayItemArray;

    /**
     * Kept in a field so stopRunnablePublicidad can remove this exact runnable from the handler.
     */
    Runnable mHandlerTaskPublicidad = new Runnable() {
        @Override
        public void run() {
            getPublicidad();
        }
    };

    private final static String TAG = "TransitoActivity";

    /**
     * Ubicación
     */
    private LocationListener myLocationListener
            = new LocationListener() {
        // Every fix from either provider goes to updateLoc; the listener is registered for GPS and
        // network in onResume or after a permission grant, and removed in onPause.
        @Override
        public void onLocationChanged(Location location) {
            updateLoc(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Order matters here: metrics, preferences and ASUNCION must be set and the drawer wired
     * before inicializarMapa, which reads them and starts the first requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the map configuration exists before the layout's MapView
        // is inflated.
        NetworkUtil.configMapa(this);

        setContentView(R.layout.activity_transito);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getWidth and resize both read the density from these metrics, so this must run before
        // any line or icon is built.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The GPS prompt is shown only when the device is online; offline users see just the
        // connection message.
        if(!NetworkUtil.isConectado(this)){
            DialogUtil.mostrarMensaje(this, "Error de Conexión", "Necesita estar conectado a internet para utilizar el servicio.");
        }else if(!NetworkUtil.isGPSActivo(this)){
            NetworkUtil.habilitarGPS(this);
        }

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        groupVialidadPolyline = new FolderOverlay();
        groupVialidadMarker = new FolderOverlay();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPreferences.edit();
        uuid = sharedPreferences.getString("uuid", null);
        LATITUD  = NetworkUtil.getDouble(sharedPreferences, "LATITUD", -25.2836696);
        LONGITUD  = NetworkUtil.getDouble(sharedPreferences, "LONGITUD", -57.6336015);
        ASUNCION = new GeoPoint(LATITUD, LONGITUD);

        // getting_ar starts false, and get_ar is true when either stored token "A" or "R" is
        // missing and false otherwise; the 401 handlers below call NetworkUtil.getTokens only
        // while getting_ar is false.
        editor.putBoolean("getting_ar", false);
        String tokenA = sharedPreferences.getString("A", "");
        String tokenR = sharedPreferences.getString("R", "");

        if("".equals(tokenA) || "".equals(tokenR))
            editor.putBoolean("get_ar", true);
        else
            editor.putBoolean("get_ar", false);
        // commit writes synchronously, so these flags are stored before inicializarMapa sends the
        // first request.
        editor.commit();

        navigationView = (NavigationView)findViewById(R.id.nav_view);
        if(navigationView != null){
            setupNavigationDrawerContent(navigationView);

            // Country defaults to "PY"; for "PE" the traffic and QR reader entries are hidden from
            // the drawer.
            if("PE".equals(sharedPreferences.getString("PAIS", "PY"))){
                navigationView.getMenu().findItem(R.id.topa_transito).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_lectorqr).setVisible(false);
            }
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,  R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        setBtnFormUser();
        inicializarMapa();

        adImgView = (ImageView) findViewById(R.id.adImgView);
        // Semi-transparent black backdrop, alpha 0x50 of 0xFF, behind the banner image.
        adImgView.setBackgroundColor(0x50000000);
        adImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to open until a banner has arrived.
                if(urlPublicidad == null)
                    return;
                // The click is reported to the server before navigating. A url starting with
                // "app:" names a drawer screen; for example "app:paradas" opens Paradas through
                // selectNavigationItem, while an unknown name only records the click. Any other
                // url is opened with ACTION_VIEW.
                onClickPublicidad(idPublicidad);
                if(urlPublicidad.startsWith("app:")){
                    switch (urlPublicidad.replace("app:", "")){
                        case "bus":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_bus));
                            break;
                        case "transito":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_transito));
                            break;
                        case "puntos":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_puntos));
                            break;
                        case "paradas":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_paradas));
                            break;
                        case "como_llegar":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_como_llegar));
                            break;
                        case "itinerarios":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_itinerarios));
                            break;
                        case "lectorqr":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_lectorqr));
                            break;
                        case "denuncias":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_denuncias));
                            break;
                    }
                }else{
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlPublicidad)));
                }
            }
        });
    }


    /**
     * Fetches one banner for this screen and keeps a 30-second cycle alive: every response and
     * every error schedules the next call. The retry policy allows no retries, so a failed attempt
     * goes straight to the error listener.
     */
    public void getPublicidad(){
        RetryPolicy rp = new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        JsonObjectRequest objectRequest = new JsonObjectRequest(NetworkUtil.URL_BASE + "/api/v3/publicidad/tipo/transito", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Scheduled before any key is read, so a malformed answer still keeps the
                    // cycle going.
                    handler.postDelayed(mHandlerTaskPublicidad, INTERVALPUBLICIDAD);
                    // "url" decides what a tap does, "id" is sent with the click report, and
                    // "imagen" is a path appended to URL_BASE for Glide.
                    urlPublicidad = response.getString("url");
                    idPublicidad = response.getLong("id");

                    String url = NetworkUtil.URL_BASE + response.getString("imagen");
                    Glide.with(Transito.this)
                            .load(url)
                            .into(adImgView);

                } catch (JSONException e) {
                    handler.postDelayed(mHandlerTaskPublicidad, INTERVALPUBLICIDAD);
                    Log.e(TAG, "Json Error Vista Banner", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 also triggers a token refresh and a one-second retry, in addition to the
                // 30-second call scheduled here.
                handler.postDelayed(mHandlerTaskPublicidad, INTERVALPUBLICIDAD);
                Log.e("ERROR Banner", error.toString());
                // Exact class comparison: only a plain AuthFailureError qualifies, not a subclass.
                if (error.getClass() == AuthFailureError.class) {
                    if (error.networkResponse.statusCode == 401) {
                        // When getting_ar is already true, no new getTokens call is made; the
                        // one-second retry still goes out.
                        boolean getting_ar = sharedPreferences.getBoolean("getting_ar", false);
                        if (!getting_ar) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("get_ar", true);
                            editor.commit();
                            NetworkUtil.getTokens(Transito.this, sharedPreferences);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getPublicidad();
                            }
                        }, 1000);
                    }
                }
            }
        }) {
            // Volley asks for headers when it sends the request, so a retry carries whatever token
            // is stored at that moment; a missing token is sent as the literal "A".
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                String A = sharedPreferences.getString("A", "A");
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Authorization","Bearer "+A);
                return headers;
            }
        };
        objectRequest.setRetryPolicy(rp);

        // Whichever request method runs first creates the queue; later calls reuse it.
        if(queue == null)
            queue = Volley.newRequestQueue(this);

        queue.add(objectRequest);
    }

    /**
     * The first time you run the app this function will be called.
     If the "TUTORIAL" variable isn't in the default Shared Preferences,
     a boolean set to true, will be created.
     **/
    private void showHelpForFirstLaunch(){
        // The flag is read inside try because getBoolean throws ClassCastException when the key
        // holds another type; that case counts as not yet shown.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isFirstTutorial = false;
        try {
            isFirstTutorial = sharedPreferences.getBoolean("TUTORIAL", false);
        }catch (Exception err){

        }
        if(isFirstTutorial){
            return;
        }

        // The flag is committed before the tutorial starts, so a later call returns early even if
        // the tutorial is closed at once.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("TUTORIAL", true);
        editor.commit();

        Intent i = new Intent();
        i.setClass(this, Tutorial.class);
        startActivity(i);
    }

    /**
     * Removes the pending periodic banner task. Posted runnables all carry what 0, so
     * removeMessages(0) also removes the 1 s retries, the traffic refresh and the map key check;
     * onRestart starts the last two again.
     */
    public void stopRunnablePublicidad(){
        handler.removeCallbacks(mHandlerTaskPublicidad);
        handler.removeMessages(0);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen halts all timed work and reports the stop to Google Analytics.
        stopRunnablePublicidad();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Polling restarts here because onStop removed the scheduled refresh; road works are not
        // fetched again, and their overlays stay on the map.
        getTransito();
        // Only "PY" and "AR", with "PY" as the default, use the tile source from setMapTileSource;
        // other countries keep the map's current source.
        if("PY".equals(sharedPreferences.getString("PAIS", "PY")) || "AR".equals(sharedPreferences.getString("PAIS", "PY"))){
            setMapTileSource();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Each resume starts a new banner cycle, since onStop removed the previous one.
        getPublicidad();//Publicidad
        if(PermissionUtil.checkPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)){
            // Zero minimum time and distance: every fix either provider reports is delivered.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0,
                    0,
                    myLocationListener);

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0,
                    0,
                    myLocationListener);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(PermissionUtil.checkPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)){
            locationManager.removeUpdates(myLocationListener);
        }
    }

    /**
     * Replaces the traffic lines with those from a new answer. Each item gives a segment from (y1,
     * x1) to (y2, x2) as latitude and longitude, a speed "kmh" and a "nivel". An empty array
     * leaves the previous lines in place.
     */
    public void manipularDatosTransito(JSONArray response){
        int i=0, length = response.length();

        if(length == 0)
            return;

        // A refresh replaces the segments drawn from the previous answer.
        map.getOverlays().removeAll(arrayPolyline);
        arrayPolyline.clear();
        arrayPolylineCantidad.clear();

        // The visible bounds become a four-corner polygon, NW, NE, SE, SW in that order, for
        // insidePolygon.
        double northAP = map.getBoundingBox().getLatNorth();
        double southAP = map.getBoundingBox().getLatSouth();
        double eastAP = map.getBoundingBox().getLonEast();
        double  westAP = map.getBoundingBox().getLonWest();

        GeoPoint NW = new GeoPoint(northAP, westAP);
        GeoPoint NE = new GeoPoint(northAP, eastAP);
        GeoPoint SE = new GeoPoint(southAP, eastAP);
        GeoPoint SW = new GeoPoint(southAP, westAP);

        ArrayList<GeoPoint> boundingBoxMapView = new ArrayList<>();
        boundingBoxMapView.add(NW);
        boundingBoxMapView.add(NE);
        boundingBoxMapView.add(SE);
        boundingBoxMapView.add(SW);

        while(i<length) {
            try {
                JSONObject json_data = (JSONObject) response.get(i);
                double lat1 = json_data.getDouble("y1");
                double lon1 = json_data.getDouble("x1");
                double lat2 = json_data.getDouble("y2");
                double lon2 = json_data.getDouble("x2");
                double kmh = json_data.getDouble("kmh");
                int n = json_data.getInt("nivel");

                ArrayList<GeoPoint> puntos = new ArrayList<>();
                GeoPoint tmpGeoPoint1 = new GeoPoint(lat1, lon1);
                GeoPoint tmpGeoPoint2 = new GeoPoint(lat2, lon2);

                puntos.add(tmpGeoPoint1);
                puntos.add(tmpGeoPoint2);

                Polyline polyline = new Polyline();

                polyline.setPoints(puntos);
                polyline.setWidth(getWidth());
                polyline.getPaint().setStrokeCap(Paint.Cap.ROUND);

                // Only the start point is tested, so a segment entering the view from outside
                // stays hidden until a redraw finds its start inside. Zoom and "nivel" are not
                // applied here; redibujarLineasTransito applies them on the next scroll or zoom.
                if (!insidePolygon(tmpGeoPoint1, boundingBoxMapView))
                    polyline.setVisible(false);

                // Speed bands, matching the legend views in inicializarMapa: under 10 km/h dark
                // red, under 20 red, under 35 orange, else green; kmh 25 falls in the orange band.
                if(kmh < 10){
                    polyline.setColor(Color.argb(180, 109, 0, 0));
                }else if(kmh < 20){
                    polyline.setColor(Color.argb(200, 255, 30, 30));
                }else if(kmh < 35){
                    polyline.setColor(Color.argb(200, 255, 140, 0));
                }else{
                    polyline.setColor(Color.argb(200, 58, 200, 68));
                }

                // Added to both lists at the same index.
                arrayPolyline.add(polyline);
                arrayPolylineCantidad.add(n);

                i++;
            } catch (JSONException e) {
                // A malformed item ends the loop; the segments parsed before it are still drawn.
                Log.e(TAG, "manipularDatosTransito",e);
                break;
            }
        }
        // Inserted at index 0 so traffic lines paint beneath every other overlay; the location
        // marker is then moved to the end so it paints on top.
        map.getOverlays().addAll(0,arrayPolyline);
        map.getOverlays().remove(locationMarker);
        map.getOverlays().add(locationMarker);

        map.invalidate();
    }

    /**
     * Re-applies visibility and width to every traffic line after a scroll or zoom. A line whose
     * start lies in the view is shown above zoom 13, or at zoom 13 and below when its "nivel" is
     * 1; all other lines are hidden. Width is the larger of getWidth() and zoom − 10: at zoom 18
     * on a 2.0 density screen, 8 beats 6, and at zoom 15, 5 loses to 6.
     */
    public void redibujarLineasTransito(ArrayList<GeoPoint> boundingBoxMapView){
        zoom_mapa = map.getZoomLevel();
        int i = 0, c;

        for (Polyline polyline: arrayPolyline) {
            // get(0) is the segment's start point, the same point manipularDatosTransito tested.
            if(insidePolygon(polyline.getPoints().get(0), boundingBoxMapView)){
                c = arrayPolylineCantidad.get(i);
                polyline.setVisible(false);
                if(zoom_mapa <= polylineZoomLimit && c == 1){
                    polyline.setVisible(true);
                }else if(zoom_mapa > polylineZoomLimit)
                    polyline.setVisible(true);

                if((zoom_mapa - 10) < getWidth())
                    polyline.setWidth(getWidth());
                else
                    polyline.setWidth(zoom_mapa - 10);
            }else{
                polyline.setVisible(false);
            }
            i++;
        }
        map.invalidate();
    }

    /**
     * Even-odd ray test: each polygon edge the ray from the point crosses flips inside. It works
     * on absolute latitude and longitude, which mirrors everything into one quadrant and keeps the
     * answer when the point and all vertices share the same signs. Example with the view lat −25.2
     * to −25.3, lon −57.6 to −57.7 and point (−25.25, −57.65): only the south edge flips the flag,
     * so the result is true. An empty list gives false.
     */
    public boolean insidePolygon(GeoPoint point, ArrayList<GeoPoint> vertices) {
        double x = Math.abs(point.getLatitude());
        double y = Math.abs(point.getLongitude());

        if(vertices.isEmpty())
            return false;

        int i = 0, size = vertices.size();
        boolean inside = false;

        double lat2 = Math.abs(vertices.get(0).getLatitude());
        double lon2 = Math.abs(vertices.get(0).getLongitude());

        // Recorre las aristas cerrando el poligono con el primer vertice
        for (; i <= size; i++) {
            // The first step pairs vertex 0 with itself and never flips, since lon2 equals lon3.
            final int idx1 = i % size;

            double lat3 = Math.abs(vertices.get(idx1).getLatitude());
            double lon3 = Math.abs(vertices.get(idx1).getLongitude());

            // An edge counts only when the point's longitude lies in (min, max] of the edge's
            // longitudes and its latitude is at or below the edge's latitude at that longitude; an
            // edge of constant latitude counts whenever x is at or below it. Edges of constant
            // longitude are skipped, which also keeps the division from using a zero divisor.
            if (((y > Math.min(lon2, lon3)) && (y <= Math.max(lon2, lon3))
                    && (x <= Math.max(lat2, lat3)) && (lon2 != lon3)) &&
                    ((lat2 == lat3) || (x <= ((y - lon2) * (lat3 - lat2) / (lon3 - lon2) + lat2)))) {
                inside = !inside;
            }
            lon2 = lon3;
            lat2 = lat3;
        }
        return inside;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        // The drawer closes first if it is open; otherwise leaving asks for confirmation, and only
        // "Si" finishes the activity.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else {
            new AlertDialog.Builder(this).setMessage("¿Estás seguro que quieres salir?").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Transito.this.finish();
                        }
                    }).setNegativeButton("No", null).show();
        }
    }

    private void setupNavigationDrawerContent(NavigationView navigationView) {
        // This screen's entry is pre-checked; every selection is routed through
        // selectNavigationItem.
        navigationView.getMenu().findItem(R.id.topa_transito).setChecked(true);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                return selectNavigationItem(item);
            }
        });
    }

    private void updateLoc(Location location){
        // Only the first fix recentres the map; later fixes just move the marker.
        if(firstTimeUbication){
            GeoPoint gp = new GeoPoint(location.getLatitude(),
                    location.getLongitude());
            map.getController().setCenter(gp);
            firstTimeUbication =false;
        }

        if (map != null && location != null) {
            // userLocation becomes non-null here, which adds the ubicacion parameter to the next
            // getTransito.
            currentLocation = location;
            userLocation = currentLocation;
            setOverlayLoc(location);
            map.invalidate();
        }
    }

    private void setOverlayLoc(Location overlayloc){
        if (map != null && locationMarker != null && overlayloc != null) {
            GeoPoint gp = new GeoPoint(overlayloc);
            locationMarker.setPosition(gp);
            // A fix without bearing keeps the marker's previous rotation; the bearing is negated
            // before it is applied.
            if (overlayloc.hasBearing()) {
                locationMarker.setRotation(-1 * overlayloc.getBearing());
            }
        }
    }

    /**
     * Builds the road-work overlays. Each item carries "origen" and "destino" as "lat,lon",
     * "puntos_de_ruta" as "lat,lon" pairs split by ';', and a "tipo_transito" with "nombre" and
     * "icono". Each item becomes a line through origen, the inner route points and destino, plus a
     * marker at each end using the cached icon. A JSONException stops the loop but the folders are
     * still added; other exceptions, such as an unparsable number, propagate to onPostExecute.
     */
    public void manipularDatosVialidad(JSONArray response) {

        int i=0, length = response.length();

        while (i<length) {
            try {
                JSONObject json_data = (JSONObject) response.get(i);

                String[] tmpOrigen = json_data.getString("origen").split(",");
                String[] tmpDestino = json_data.getString("destino").split(",");
                String[] tmpPuntosDeRuta = json_data.getString("puntos_de_ruta").split(";");

                JSONObject tipoTransito = json_data.getJSONObject("tipo_transito");
                String tipoVialidad = tipoTransito.getString("nombre");
                String urlIcono = tipoTransito.getString("icono");

                // The first and last route entries are skipped, with origen and destino at the
                // ends instead: for "a;b;c;d" the length is 4, j runs over 1 and 2, and the line
                // is origen, b, c, destino. A string with one or two entries adds no inner points.
                int puntosRutaLarge = tmpPuntosDeRuta.length-1;

                ArrayList<GeoPoint> puntos = new ArrayList<>();
                double lat1, lon1, lat2, lon2;

                lat1 = Double.parseDouble(tmpOrigen[0]);
                lon1 = Double.parseDouble(tmpOrigen[1]);

                lat2 = Double.parseDouble(tmpDestino[0]);
                lon2 = Double.parseDouble(tmpDestino[1]);

                GeoPoint p1 = new GeoPoint(lat1, lon1);
                puntos.add(p1);
                // Captured by the three click listeners below, so each one shows the panel for
                // this item.
                JSONObject infoVialidad = json_data;

                Marker m1 = new Marker(map);
                m1.setPosition(p1);
                // The icon comes from the cache filled by VialidadDownloadImageTask; a path whose
                // download failed has no entry, and get returns null.
                m1.setIcon(iconos.get(urlIcono));
                m1.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                m1.setTitle(json_data.getJSONObject("tipo_transito").getString("nombre"));

                for(int j = 1; j < puntosRutaLarge; j++){
                    String[] pLatLon = tmpPuntosDeRuta[j].split(",");
                    double tmpLat = Double.parseDouble(pLatLon[0]);
                    double tmpLon = Double.parseDouble(pLatLon[1]);
                    puntos.add(new GeoPoint(tmpLat, tmpLon));
                }
                GeoPoint p2 = new GeoPoint(lat2, lon2);
                puntos.add(p2);
                Marker m2 = new Marker(map);
                m2.setPosition(p2);
                m2.setIcon(iconos.get(urlIcono));
                m2.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                m2.setTitle(json_data.getJSONObject("tipo_transito").getString("nombre"));

                Polyline polyline = new Polyline();

                polyline.setPoints(puntos);
                polyline.setWidth(getWidth());
                polyline.getPaint().setStrokeCap(Paint.Cap.ROUND);
                polyline.getPaint().setStrokeJoin(Paint.Join.ROUND);
                polyline.setTitle(json_data.getJSONObject("tipo_transito").getString("nombre"));
                // Only the line gets this bubble layout; the markers keep their default info
                // window.
                polyline.setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, map));

                // Colour by type name: "Desvio" blue, "Calle Cerrada" black, any other type grey.
                if("Desvio".equals(tipoVialidad)){
                    polyline.setColor(Color.argb(200, 0, 0, 200));
                }else if("Calle Cerrada".equals(tipoVialidad)){
                    polyline.setColor(Color.argb(200, 0, 0, 0));
                }else{
                    polyline.setColor(Color.argb(200, 65, 65, 65));
                }

                groupVialidadPolyline.add(polyline);
                groupVialidadMarker.add(m1);
                groupVialidadMarker.add(m2);

                // Marker and line clicks do the same work: close other bubbles, open this one,
                // animate to it, then hide and refill the info panel. Returning true consumes the
                // tap.
                m1.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        InfoWindow.closeAllInfoWindowsOn(mapView);
                        marker.showInfoWindow();
                        mapView.getController().animateTo(marker.getPosition());
                        vialidad.setVisibility(View.GONE);
                        showInfoVialidad(infoVialidad);
                        return true;
                    }
                });

                m2.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        InfoWindow.closeAllInfoWindowsOn(mapView);
                        marker.showInfoWindow();
                        mapView.getController().animateTo(marker.getPosition());
                        vialidad.setVisibility(View.GONE);
                        showInfoVialidad(infoVialidad);
                        return true;
                    }

                });

                polyline.setOnClickListener(new Polyline.OnClickListener() {
                    @Override
                    public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                        InfoWindow.closeAllInfoWindowsOn(mapView);
                        // The line's bubble opens where the user tapped, not at a fixed point.
                        polyline.setInfoWindowLocation(eventPos);
                        polyline.showInfoWindow();
                        mapView.getController().animateTo(eventPos);
                        vialidad.setVisibility(View.GONE);
                        showInfoVialidad(infoVialidad);
                        return true;
                    }
                });

                i++;
            } catch(JSONException e) {
                Log.e(TAG, "manipularDatosVialidad", e);
                break;
            }
        }
        // The two folders go onto the map after the loop; the location marker is then moved to the
        // end so it stays on top.
        map.getOverlays().add(groupVialidadPolyline);
        map.getOverlays().add(groupVialidadMarker);
        map.getOverlays().remove(locationMarker);
        map.getOverlays().add(locationMarker);

        map.invalidate();
    }

    /**
     * Fills the info panel from one road-work item and shows it. The callers hide the panel first,
     * so if any key such as "distancia" is missing, the exception is logged and the panel stays
     * hidden.
     */
    public void showInfoVialidad(JSONObject json_data){
        try {
            String calleInicio = "Desde: " + json_data.getString("calle_inicio");
            String calleFin = "Hasta: " + json_data.getString("calle_fin");
            String distancia = "Distancia: " + json_data.getString("distancia");

            nombreVialidadView.setText(json_data.getJSONObject("tipo_transito").getString("nombre"));
            descripcionView.setText(json_data.getString("descripcion"));
            calleInicioView.setText(calleInicio);
            calleFinView.setText(calleFin);
            distanciaView.setText(distancia);

            vialidad.setVisibility(View.VISIBLE);
        }catch (Exception e){
            Log.e("InfoVialidad", "Ocurrio un error", e);
            e.printStackTrace();
        }
    }

    /**
     * Width is the larger of getWidth() and zoom − 9, one more than the traffic term, so zoom 18
     * on a 2.0 density screen gives 9 and zoom 14 gives 6.
     */
    public void redibujarLineasVialidad(){
        if(groupVialidadPolyline == null)
            return;

        zoom_mapa = map.getZoomLevel();

        // The cast holds because manipularDatosVialidad puts only Polyline objects in this folder.
        for (Overlay o: groupVialidadPolyline.getItems()) {
            if((zoom_mapa - 9) < getWidth())
                ((Polyline)o).setWidth(getWidth());
            else
                ((Polyline)o).setWidth((zoom_mapa - 9));
        }
        map.invalidate();
    }

    /**
     * Permission required for activating the location
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 4 is handled here. Permission is re-checked through PermissionUtil instead of
        // reading grantResults; when it is held, both providers are registered as in onResume,
        // otherwise a toast says the location could not be found.
        switch (requestCode) {
            case REQUEST_PERMISSION_LOCATION_STATE:{
                if(PermissionUtil.checkPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)){
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            0,
                            0,
                            myLocationListener);

                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            0,
                            0,
                            myLocationListener);
                }else{
                    Toast.makeText(this, "No se pudo determinar la ubicación del usuario", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void inicializarMapa(){
        // Asked first; if permission is granted later, onRequestPermissionsResult registers the
        // location listener.
        PermissionUtil.requestPermission(this, REQUEST_PERMISSION_LOCATION_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        vialidad = findViewById(R.id.info_window_vialidad);
        // The road-work info panel is brought to the front so it draws over the map; its close
        // button also closes any open bubble.
        vialidad.bringToFront();
        vialidad.findViewById(R.id.close_info_vialidad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoWindow.closeAllInfoWindowsOn(map);
                vialidad.setVisibility(View.GONE);
            }
        });
        nombreVialidadView = (TextView) vialidad.findViewById(R.id.nombre_vialidad);
        descripcionView = (TextView) vialidad.findViewById(R.id.descripcion);
        calleInicioView = (TextView) vialidad.findViewById(R.id.calle_inicio);
        calleFinView = (TextView) vialidad.findViewById(R.id.calle_fin);
        distanciaView = (TextView) vialidad.findViewById(R.id.distancia);

        View mucho = findViewById(R.id.mucho);
        View medio_mucho = findViewById(R.id.medio_mucho);
        View medio_poco = findViewById(R.id.medio_poco);
        View poco = findViewById(R.id.poco);

        // Legend swatches use the exact colours of the four speed bands in manipularDatosTransito;
        // change both together.
        mucho.setBackgroundColor(Color.argb(180, 109, 0, 0));
        medio_mucho.setBackgroundColor(Color.argb(200, 255, 30, 30));
        medio_poco.setBackgroundColor(Color.argb(200, 255, 140, 0));
        poco.setBackgroundColor(Color.argb(200, 58, 200, 68));


        /**
         * Map configuration
         */
        map = (MapView) findViewById(R.id.map);

        // Same country rule as onRestart: only "PY" and "AR" start the daily tile-source check.
        if("PY".equals(sharedPreferences.getString("PAIS", "PY")) || "AR".equals(sharedPreferences.getString("PAIS", "PY"))){
            setMapTileSource();
        }

        // Pinch and multi-touch zoom replace the built-in zoom buttons.
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);

        IMapController mapController = map.getController();
        mapController.setZoom(zoom_mapa);
        mapController.setCenter(ASUNCION);

        // Tiles scale with screen density, so they keep their apparent size on dense screens.
        map.setTilesScaledToDpi(true);

        // Until a fix arrives, the marker and the centre button use the stored start coordinates.
        currentLocation = new Location("");
        currentLocation.setLatitude(LATITUD);
        currentLocation.setLongitude(LONGITUD);

        // The screen view is reported to Google Analytics under the name "Transito".
        Tracker t = ((MyAnalytics) getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        t.setScreenName("Transito");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.marker_usuario_transito);
        locationMarker = new Marker(map);
        // resize with 5 narrows the icon: on a 2.0 density screen, 47 − 10 gives 37 by 63 pixels.
        locationMarker.setIcon(resize(drawable, 5));
        locationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        locationMarker.setTitle("Mi ubicación");
        map.getOverlays().add(locationMarker);
        setOverlayLoc(currentLocation);
        ImageButton centrarMapa = (ImageButton) findViewById(R.id.ic_center_map);
        centrarMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeoPoint gp = new GeoPoint(currentLocation.getLatitude(),
                        currentLocation.getLongitude());
                map.getController().animateTo(gp);
            }
        });

        // DelayedMapListener drops events that arrive within 10 ms of the next one and passes on
        // only the last, so a drag triggers few redraws. Scrolling only re-evaluates the traffic
        // lines; zooming also rescales the road-work widths.
        map.addMapListener(new DelayedMapListener(new MapListener() {
                               @Override
                               public boolean onScroll(ScrollEvent event) {
                                   double northAP = map.getBoundingBox().getLatNorth();
                                   double southAP = map.getBoundingBox().getLatSouth();
                                   double eastAP = map.getBoundingBox().getLonEast();
                                   double  westAP = map.getBoundingBox().getLonWest();

                                   GeoPoint NW = new GeoPoint(northAP, westAP);
                                   GeoPoint NE = new GeoPoint(northAP, eastAP);
                                   GeoPoint SE = new GeoPoint(southAP, eastAP);
                                   GeoPoint SW = new GeoPoint(southAP, westAP);

                                   ArrayList<GeoPoint> boundingBoxMapView = new ArrayList<>();
                                   boundingBoxMapView.add(NW);
                                   boundingBoxMapView.add(NE);
                                   boundingBoxMapView.add(SE);
                                   boundingBoxMapView.add(SW);

                                   redibujarLineasTransito(boundingBoxMapView);
                                   return true;
                               }

                               @Override
                               public boolean onZoom(ZoomEvent event) {
                                   double northAP = map.getBoundingBox().getLatNorth();
                                   double southAP = map.getBoundingBox().getLatSouth();
                                   double eastAP = map.getBoundingBox().getLonEast();
                                   double  westAP = map.getBoundingBox().getLonWest();

                                   GeoPoint NW = new GeoPoint(northAP, westAP);
                                   GeoPoint NE = new GeoPoint(northAP, eastAP);
                                   GeoPoint SE = new GeoPoint(southAP, eastAP);
                                   GeoPoint SW = new GeoPoint(southAP, westAP);

                                   ArrayList<GeoPoint> boundingBoxMapView = new ArrayList<>();
                                   boundingBoxMapView.add(NW);
                                   boundingBoxMapView.add(NE);
                                   boundingBoxMapView.add(SE);
                                   boundingBoxMapView.add(SW);

                                   zoom_mapa = map.getZoomLevel();
                                   redibujarLineasTransito(boundingBoxMapView);
                                   redibujarLineasVialidad();
                                   return true;
                               }
                           }, 10)
        );

        /*
          INICIA LA CADENA DE LLAMADAS
         */
        getTransito();
        // getTransito then keeps itself running every five minutes on success, while getVialidad
        // runs once.
        getVialidad();

        NetworkUtil.requestPais(this, null, map, editor, sharedPreferences);
    }

    /**
     * Line width in pixels by screen density: 3 up to 1.0, 4 at exactly 1.5, 6 at exactly 2.0, and
     * 9 for everything else, such as 1.75 or 3.0. Both redraw methods use it as the minimum width.
     */
    public int getWidth(){
        int width = 9;

        if(metrics.density <= 1.0)
            width = 3;
        else if(metrics.density == 1.5)
            width = 4;
        else if(metrics.density == 2.0)
            width = 6;

        return width;
    }

    public void setBtnFormUser(){
        // The button lives in the drawer header. It clears both DialogUtil source flags and opens
        // the user form with the shared queue, which is created here if no request has done so
        // yet.
        ImageButton btnFormUser = (ImageButton) navigationView.getHeaderView(0).findViewById(R.id.btnUser);
        btnFormUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(queue == null)
                    queue = Volley.newRequestQueue(Transito.this);

                DialogUtil.setFromQR(false);
                DialogUtil.setFromDenuncias(false);
                DialogUtil.mostrarFormUsuario(Transito.this, sharedPreferences, queue);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The user form dialog is torn down before the activity goes away.
        DialogUtil.destruirFormUsuario();
        // Answers still on their way would reschedule the traffic refresh or load a banner into
        // this destroyed screen.
        handler.removeCallbacksAndMessages(null);
        // Cancelled Volley requests never reach their listeners, so no handler task is rescheduled
        // after the handler was cleared above.
        if(queue != null)
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        super.onDestroy();
    }

    /**
     * Escala el ícono según la densidad de pantalla
     */
    private Drawable resize(Drawable image, int tamTmp) {
        // The drawable must be a BitmapDrawable, or this cast throws. Width is the bucket width
        // minus tamTmp × density, truncated, and height is the bucket height; any density other
        // than up to 1.0, exactly 1.5 or exactly 2.0 uses the xxhdpi pair. Example: density 1.5
        // and tamTmp 5 give 35 − 7 = 28 by 47, since 7.5 truncates to 7.
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        int tmpAncho = xxhdpiAncho - (int)(tamTmp * metrics.density);
        int tmpAlto = xxhdpiAlto;
        if(metrics.density <= 1.0) {
            tmpAncho =  mdpiAncho - (int)(tamTmp * metrics.density);
            tmpAlto = mdpiAlto;
        }else if(metrics.density == 1.5){
            tmpAncho = hdpiAncho - (int)(tamTmp * metrics.density);
            tmpAlto = hdpiAlto;
        }else if(metrics.density == 2.0){
            tmpAncho = xhdpiAncho - (int)(tamTmp * metrics.density);
            tmpAlto = xhdpiAlto;
        }

        // Scaled without filtering, so pixels are sampled directly.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, tmpAncho, tmpAlto, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * Métodos para apertura de otras actividades desde el Menú
     */
    public boolean selectNavigationItem(MenuItem menuItem) {
        // Choosing any other screen marks it, closes the drawer, starts it and finishes this one.
        // The exceptions are topa_ayuda, which opens the tutorial over this screen, and
        // topa_cerrar, which asks first. The transito entry just closes the drawer. Every path
        // returns true.
        switch (menuItem.getItemId()) {
            case R.id.topa_transito:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            case R.id.topa_bus:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Mapa.class));
                finish();
                return true;
            case R.id.topa_puntos:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, PuntosInteres.class));
                finish();
                return true;
            case R.id.topa_paradas:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Paradas.class));
                finish();
                return true;
            case R.id.topa_como_llegar:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, ComoLlegar.class));
                finish();
                return true;
            case R.id.topa_itinerarios:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Itinerarios.class));
                finish();
                return true;
            case R.id.topa_lectorqr:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, MenuLectorQR.class));
                finish();
                return true;
            case R.id.topa_denuncias:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Denuncias.class));
                finish();
                return true;
            case R.id.topa_politica:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Politica.class));
                finish();
                return true;
            case R.id.topa_ayuda:
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Tutorial.class));
            break;
            case R.id.topa_cerrar:
                new AlertDialog.Builder(this).setMessage("¿Estás seguro que quieres salir?").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Transito.this.finish();
                            }
                        }).setNegativeButton("No", null).show();
                break;
        }
        return true;
    }

    /**
     * Reports a banner tap by posting {"id": idPublicidad}; the answer is only logged. queue is
     * non-null here because a tap gets this far only after a banner response, and getPublicidad
     * creates the queue before sending. A 401 follows the same token path as the other requests
     * and retries the same id after one second.
     */
    public void onClickPublicidad(final long idPublicidad){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", idPublicidad);

            JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, NetworkUtil.URL_BASE + "/api/v3/publicidad/click/", jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("CLICK", response.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("CLICK Error", "ERROR");
                    if (error.getClass() == AuthFailureError.class) {
                        if (error.networkResponse.statusCode == 401) {
                            boolean getting_ar = sharedPreferences.getBoolean("getting_ar", false);
                            if (!getting_ar) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("get_ar", true);
                                editor.commit();
                                NetworkUtil.getTokens(Transito.this, sharedPreferences);
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onClickPublicidad(idPublicidad);
                                }
                            }, 1000);
                        }
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    String A = sharedPreferences.getString("A", "A");
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + A);
                    return headers;
                }
            };
            // No retries, matching the other requests; failures go straight to the error listener.
            RetryPolicy rp = new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            objectRequest.setRetryPolicy(rp);
            queue.add(objectRequest);
        } catch (JSONException e) {
            Log.e("Mapa", "Json Error Click Banner", e);
        }
    }

    /**
     * Keeps the map's tile source tied to a key stored with a date. When "KDate" equals today's
     * date, the source is applied once and the next check is set for the coming midnight.
     * Otherwise NetworkUtil.getMapApiKey is asked for a key and the check repeats after 2 s. The
     * method reschedules itself on every call, so it keeps running until onStop clears the
     * handler.
     */
    public void setMapTileSource(){
        long dif = 2000;
        Date fechaActual = new Date();
        if(sharedPreferences.getString("KDate", "").equals(Constantes.dateFormat.format(fechaActual))){
            if(banTileSource) {
                map.setTileSource(NetworkUtil.getTileSource(sharedPreferences.getString("K", ""), sharedPreferences.getString("PAIS", "PY")));
                banTileSource = false;
                map.invalidate();
            }
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(fechaActual);
                cal.add(Calendar.DATE, 1);
                String mañana = Constantes.dateFormat.format(cal.getTime()) + " 00:00:00";
                // Milliseconds until midnight: at 18:30 this is 5.5 hours, or 19,800,000 ms. A
                // parse failure falls back to the 2 s check.
                dif = Constantes.dateTimeFormat.parse(mañana).getTime() - fechaActual.getTime();
            }catch (Exception e){
                e.printStackTrace();
                Log.e("ErrorDate", e.getMessage());
                dif = 2000;
            }
        }else{
            NetworkUtil.getMapApiKey(this, sharedPreferences, uuid, map);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setMapTileSource();
            }
        }, dif);
    }

    /**
     * Métodos finales
     * 1) GetTransito
     * 2) GetVialidad
     */

    public void getTransito(){
        // Queries traffic with the stored uuid as imei. With a fix, the position is sent as
        // longitude then latitude, joined by an encoded space, as in "&ubicacion=-57.63%20-25.28".
        // Only a success schedules the next poll, five minutes later; a 401 retries in one second,
        // and any other error schedules nothing, so polling resumes only through onRestart.
        String ubicacion = "";
        if(userLocation != null){
            ubicacion = "&ubicacion=" + userLocation.getLongitude() + "%20" + userLocation.getLatitude();
        }
        JsonArrayRequest arrayRequest = new JsonArrayRequest(NetworkUtil.URL_BASE + "/api/v3/transito/?device=A"
                + "&accion=T&imei=" + uuid + ubicacion, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Scheduled before the empty check, so an empty answer still keeps the five-minute
                // poll.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getTransito();
                    }
                }, 300000);//300 segundos - 5 minutos
                if(response.length() == 0)
                    return;

                manipularDatosTransito(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR ConsultarPosicion", error.toString());
                if (error.getClass() == AuthFailureError.class) {
                    if (error.networkResponse.statusCode == 401) {
                        boolean getting_ar = sharedPreferences.getBoolean("getting_ar", false);
                        if (!getting_ar) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("get_ar", true);
                            editor.commit();
                            NetworkUtil.getTokens(Transito.this, sharedPreferences);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getTransito();
                            }
                        }, 1000);
                    }
                }
            }
        }) {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                String A = sharedPreferences.getString("A", "A");
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Authorization","Bearer "+A);
                return headers;
            }
        };
        // No retries; a failure goes straight to the error listener.
        RetryPolicy rp = new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        arrayRequest.setRetryPolicy(rp);

        if(queue == null)
            queue = Volley.newRequestQueue(Transito.this);

        queue.add(arrayRequest);
    }

    public void getVialidad(){
        // Fetches road works once. A non-empty answer goes to a background task that downloads
        // icons before anything is drawn; an empty one draws nothing.
        JsonArrayRequest arrayRequest = new JsonArrayRequest(NetworkUtil.URL_BASE + "/api/v3/vialidad/", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if(response.length() == 0)
                    return;

                new VialidadDownloadImageTask(response).execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR ConsultarVialidad", error.toString());
                if (error.getClass() == AuthFailureError.class) {
                    if (error.networkResponse.statusCode == 401) {
                        boolean getting_ar = sharedPreferences.getBoolean("getting_ar", false);
                        if (!getting_ar) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("get_ar", true);
                            editor.commit();
                            NetworkUtil.getTokens(Transito.this, sharedPreferences);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getVialidad();
                            }
                        }, 1000);
                    }
                }
            }
        }) {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                String A = sharedPreferences.getString("A", "A");
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Authorization","Bearer "+A);
                return headers;
            }
        };
        RetryPolicy rp = new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        arrayRequest.setRetryPolicy(rp);

        if(queue == null)
            queue = Volley.newRequestQueue(Transito.this);

        queue.add(arrayRequest);
    }


    /**
     * Downloads missing icons off the main thread, then draws the road works on it. iconos is
     * written only in doInBackground and read by manipularDatosVialidad from onPostExecute, after
     * the downloads finish.
     */
    private class VialidadDownloadImageTask extends AsyncTask<Void, Void, Void> {

        JSONArray puntos;

        public VialidadDownloadImageTask(JSONArray puntos) {
            this.puntos = puntos;
        }

        protected Void doInBackground(Void... voids){
            int i = 0, length = puntos.length();

            try {
                // Any failure stops the loop, so later icons stay uncached; drawing still happens
                // in onPostExecute.
                while(i < length) {
                    JSONObject json_data = puntos.getJSONObject(i);
                    String urlIcono = json_data.getJSONObject("tipo_transito").getString("icono");
                    if(!iconos.containsKey(urlIcono)){
                        InputStream is = (InputStream) new URL(NetworkUtil.URL_BASE + urlIcono).getContent();
                        // tamTmp 0 keeps the full bucket width for road-work icons.
                        iconos.put(urlIcono, resize(Drawable.createFromStream(is, urlIcono), 0));
                        is.close();
                    }
                    i++;
                }
            }catch (Exception e){
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void params){
            try {
                // Runs on the main thread, so the overlays can be added to the map; any exception
                // from the drawing is printed and swallowed.
                manipularDatosVialidad(puntos);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
