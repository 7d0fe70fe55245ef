/*
 * Shows points of interest on an osmdroid map. onCreate reads preferences, inicializarMapa builds
 * the overlays and listeners, and getPuntos downloads the point list, which
 * showPointInsideBoundingBox indexes by name, type and personalizado flag while drawing only the
 * points inside the visible box. Points left outside wait in datosPuntosNoMostrados until a zoom
 * or scroll brings them into view. Icons come from bundled drawables or DownloadImageTask, and
 * both feed addMarker and the shared icons cache. The search dialog exists only after the first
 * download sets dataLoad, and all server calls share one Volley queue, a Handler for 401 retries
 * and the bearer value stored under "A".
 */
package com.bralanex.topaapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.bonuspack.routing.GraphHopperRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.bonuspack.routing.RoadNode;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class PuntosInteres extends AppCompatActivity implements MapEventsReceiver {

    /**
     * Search dialog, built once by ventanaBuscador after the first point download and shown again
     * by showVentanaBuscador, so its spinners and their selections persist between openings.
     */
    private Dialog myDialog;
    Toolbar toolbar;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    Spinner spinnerNombre, spinnerTipo;
    ArrayAdapter<String> adapterNombre, adapterTipo;
    LocationManager locationManager;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Start center and fallback coordinates, read from preferences in onCreate with fixed defaults
     * when nothing is saved; currentLocation is seeded from LATITUD and LONGITUD until a real fix
     * arrives.
     */
    GeoPoint ASUNCION;
    double LATITUD, LONGITUD;
    String uuid;
    RequestQueue queue;
    Polyline roadOverlay;
    Marker locationMarker;
    FolderOverlay groupRecomendados;
    /**
     * datosPuntos holds the full server response; datosPuntosNoMostrados holds the entries of the
     * last array passed to showPointInsideBoundingBox that fell outside the view, which the zoom
     * and scroll listener tries again.
     */
    JSONArray datosPuntos, datosPuntosNoMostrados;
    /**
     * Set only after the first successful point download; until then the search menu item does
     * nothing, since the dialog and its spinners do not exist yet.
     */
    private boolean dataLoad = false;
    /**
     * Icon cache keyed by point name plus "icon" or "imagen", e.g. "Point A" + "icon". It is
     * synchronized because DownloadImageTask writes it from background threads while the UI thread
     * reads it. Points that share a name share one cached drawable.
     */
    private Map<String, Drawable> icons = Collections.synchronizedMap(new HashMap<String, Drawable>());
    /**
     * Indexes filled only when showPointInsideBoundingBox runs with saveData true: type name to
     * the distinct point names of that type (feeds the name spinner), point name to its
     * personalizado points, point name to all its points, and type name to its points. The arrays
     * hold the same JSONObject instances as datosPuntos.
     */
    private HashMap<String, ArrayList<String>> dictPuntosPorTipoPuntos = new HashMap<>();
    private HashMap<String, JSONArray> dictRecomendados = new HashMap<>();
    private HashMap<String, JSONArray> dictPuntos = new HashMap<>();
    private HashMap<String, JSONArray> dictTipoPuntos = new HashMap<>();
    /**
     * Runs delayed work on the UI thread: the one-second 401 retries and the tile-source rechecks.
     * onDestroy clears it so none of them fire after the activity is gone.
     */
    Handler handler = new Handler();

    /**
     * Request code passed in inicializarMapa and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_LOCATION_STATE = 2;
    /**
     * Lets setMapTileSource apply the tile source only on the first run where the saved date
     * matches today, for as long as this activity lives.
     */
    boolean banTileSource = true;
    /**
     * Filled in onCreate, before any icon is resized or route drawn; getWidth and resize read its
     * density.
     */
    DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Icon pixel sizes per density bucket for regular points; the fields ending in P are the
     * larger sizes for personalizado points. resize picks one width and height pair by density.
     */
    int mdpiAncho = 23;
    int mdpiAlto = 31;
    int hdpiAncho = 35;
    int hdpiAlto = 47;
    int xhdpiAncho = 45;
    int xhdpiAlto = 60;
    int xxhdpiAncho = 74;
    int xxhdpiAlto = 94;
    int mdpiAnchoP = 30;
    int mdpiAltoP = 40;
    int hdpiAnchoP = 45;
    int hdpiAltoP = 60;
    int xhdpiAnchoP = 60;
    int xhdpiAltoP = 80;
    int xxhdpiAnchoP = 90;
    int xxhdpiAltoP = 121;
    private MapView map;
    /**
     * Zoom level used when the map is first centered.
     */
    int zoom_mapa = 14;
    /**
     * True until the first location fix, which is the only one that recenters the map.
     */
    boolean firstTimeUbication = true;
    /**
     * Last known location, seeded with the saved coordinates in inicializarMapa and read by the
     * center button and the route button. Because it starts as an object and is only replaced by
     * non-null fixes, those reads never see null.
     */
    Location currentLocation = new Location("");
    /**
     * Positions and texts of the filters from the last search. The texts are updated live by the
     * spinner listeners; the positions change only when Buscar is pressed or a recommended entry
     * is chosen.
     */
    int spinnerNombreSelectedPos = 0;
    int spinnerTipoSelectedPos = 0;
    String spinnerNombreSelected = "Todos";
    String spinnerTipoSelected = "Todos";
    /**
     * Holds the "estado" value of the latest sendPresionaPunto response, which the route button
     * passes to sendComoLlegar.
     */
    String idPresionaPunto;
    /**
     * Same object as currentLocation once a fix exists, but null before that, so requests add the
     * ubicacion parameter only when a real fix is known.
     */
    Location userLocation;
    /**
     * Clusters the regular markers; personalizado markers go into groupRecomendados and are never
     * clustered.
     */
    RadiusMarkerClusterer groupPuntos;

    /**
     * Only the keys matter. getDrawable checks membership to decide whether a packaged drawable
     * with the same name may be looked up; a type code not listed here gives null and makes the
     * icon be downloaded instead.
     */
    private static final HashMap<String, Boolean> dictCodigoTipo = new HashMap<>();
    static
    {
        dictCodigoTipo.put("eds", null);
        dictCodigoTipo.put("far", null);
        dictCodigoTipo.put("sup", null);
        dictCodigoTipo.put("air", null);
        dictCodigoTipo.put("cin", null);
        dictCodigoTipo.put("mus", null);
        dictCodigoTipo.put("ine", null);
        dictCodigoTipo.put("sho", null);
        dictCodigoTipo.put("luh", null);
        dictCodigoTipo.put("caj", null);
        dictCodigoTipo.put("caf", null);
        dictCodigoTipo.put("ban", null);
        dictCodigoTipo.put("com", null);
        dictCodigoTipo.put("mot", null);
        dictCodigoTipo.put("cls", null);
        dictCodigoTipo.put("igl", null);
        dictCodigoTipo.put("inp", null);
        dictCodigoTipo.put("res", null);
        dictCodigoTipo.put("bdc", null);
        dictCodigoTipo.put("san", null);
        dictCodigoTipo.put("cio", null);
        dictCodigoTipo.put("opd", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtil.configMapa(this);
        setContentView(R.layout.activity_puntos_interes);

        // Keeps the screen on while this activity is visible. Metrics are read here so that
        // density-based sizes are ready before any map work starts.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Registramos la barra de herramienta
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registramos la vista drawerlayout
        drawerLayout = findViewById(R.id.drawer_layout);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPreferences.edit();
        // uuid is null if it was never saved; it is concatenated as-is into the imei fields of the
        // requests.
        uuid = sharedPreferences.getString("uuid", null);
        LATITUD = NetworkUtil.getDouble(sharedPreferences, "LATITUD", -25.2836696);
        LONGITUD = NetworkUtil.getDouble(sharedPreferences, "LONGITUD", -57.6336015);
        ASUNCION = new GeoPoint(LATITUD, LONGITUD);

        // getting_ar is reset to false on every start, and get_ar is set true when either the "A"
        // or the "R" preference is empty, e.g. when neither was ever stored. commit writes
        // synchronously, so later reads in this activity see both flags.
        editor.putBoolean("getting_ar", false);
        if("".equals(sharedPreferences.getString("A", "")) || "".equals(sharedPreferences.getString("R", ""))){
            editor.putBoolean("get_ar", true);
        }
        else{
            editor.putBoolean("get_ar", false);
        }
        editor.commit();

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupNavigationDrawerContent(navigationView);
            // For a saved country of "PE" two drawer entries are hidden; any other value,
            // including the "PY" default, keeps them.
            if ("PE".equals(sharedPreferences.getString("PAIS", "PY"))) {
                navigationView.getMenu().findItem(R.id.topa_transito).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_lectorqr).setVisible(false);
            }
        }

        // One Dialog instance is reused for every opening of the search window.
        myDialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth);

        // Agregamos el boton para manejar el abrir y cerrar
        // del navigationdrawer
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(PuntosInteres.this, drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // Needs navigationView, looked up above, because setBtnFormUser reads its first header
        // view.
        setBtnFormUser();

        // Verificamos los Estados del Servicio de Internet y GPS
        if (!NetworkUtil.isConectado(PuntosInteres.this)) {
            // Only one of the two checks acts: with no connection the GPS prompt is skipped.
            DialogUtil.mostrarMensaje(this, "Error de Conexión", "Necesita estar conectado a internet para utilizar el servicio.");
        } else if (!NetworkUtil.isGPSActivo(PuntosInteres.this)) {
            NetworkUtil.habilitarGPS(PuntosInteres.this);
        }

        // Enviamos información Analytics
        Tracker mTracker;
        // The Application object is cast to MyAnalytics, so this line throws ClassCastException if
        // the app runs with any other Application class.
        MyAnalytics application = (MyAnalytics) getApplication();
        // Obtenemos el objeto Tracker por defecto para rastrear nuestra aplicación
        mTracker = application.getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        mTracker.setScreenName("PuntosInteres");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Cargamos los mapas
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // locationManager is assigned first because the permission request made inside
        // inicializarMapa can lead to onRequestPermissionsResult, which uses it.
        inicializarMapa();
    }

    /**
     * Receives fixes from both the GPS and network providers; whichever reports last becomes
     * currentLocation.
     */
    private LocationListener myLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLoc(location);
        }

        @Override
        public void onStatusChanged(String s, int status, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Location updates are tied to the visible period: registered here for both providers with
        // no minimum time or distance, and removed in onPause. Without permission nothing is
        // registered and the saved coordinates stay in use.
        if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationManager.removeUpdates(myLocationListener);
        }
    }

    /**
     * Back first closes an open drawer; otherwise it asks before finishing the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {

            new AlertDialog.Builder(this)
                    .setMessage("¿Estás seguro que quieres salir?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    /**
     * Marks this screen's item as checked and routes drawer taps. Most entries start their
     * activity and finish this one, so back does not return here; the help entry keeps this
     * activity underneath, this screen's own entry just closes the drawer, and the close entry
     * finishes only after confirmation.
     */
    private void setupNavigationDrawerContent(NavigationView navigationView) {
        navigationView.getMenu().findItem(R.id.topa_puntos).setChecked(true);

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.topa_bus:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent mapa = new Intent(PuntosInteres.this, Mapa.class);
                                startActivity(mapa);
                                finish();
                                return true;
                            case R.id.topa_itinerarios:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent itinerarios = new Intent(PuntosInteres.this, Itinerarios.class);
                                startActivity(itinerarios);
                                finish();
                                return true;
                            case R.id.topa_puntos:
                                drawerLayout.closeDrawer(GravityCompat.START);
                                return true;
                            case R.id.topa_paradas:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent paradas = new Intent(PuntosInteres.this, Paradas.class);
                                startActivity(paradas);
                                finish();
                                return true;
                            case R.id.topa_como_llegar:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent comoLlegar = new Intent(PuntosInteres.this, ComoLlegar.class);
                                startActivity(comoLlegar);
                                finish();
                                return true;
                            case R.id.topa_lectorqr:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent menuQR = new Intent(PuntosInteres.this, MenuLectorQR.class);
                                startActivity(menuQR);
                                finish();
                                return true;
                            case R.id.topa_denuncias:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent denuncias = new Intent(PuntosInteres.this, Denuncias.class);
                                startActivity(denuncias);
                                finish();
                                return true;
                            case R.id.topa_politica:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent politica = new Intent(PuntosInteres.this, Politica.class);
                                startActivity(politica);
                                finish();
                                return true;
                            case R.id.topa_transito:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent transito = new Intent(PuntosInteres.this, Transito.class);
                                startActivity(transito);
                                finish();
                                return true;
                            case R.id.topa_ayuda:
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent ayuda = new Intent(PuntosInteres.this, Tutorial.class);
                                startActivity(ayuda);
                                return true;
                            case R.id.topa_cerrar:
                                new AlertDialog.Builder(PuntosInteres.this)
                                        .setMessage("¿Estás seguro que quieres salir?")
                                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        })
                                        .setNegativeButton("No", null)
                                        .show();
                                return true;
                            default:
                                return true;
                        }
                    }
                });

    }

    /**
     * Ignores updates before the map exists and null fixes. Each fix replaces both currentLocation
     * and userLocation and moves the user marker; only the first fix recenters the map, so later
     * fixes leave the user's panning alone.
     */
    private void updateLoc(Location loc) {
        if (map != null) {
            if (loc != null) {
                if (firstTimeUbication) {
                    GeoPoint locGeoPoint = new GeoPoint(loc.getLatitude(), loc.getLongitude());
                    map.getController().setCenter(locGeoPoint);
                    firstTimeUbication = false;
                }
                currentLocation = loc;
                userLocation = currentLocation;
                setOverlayLoc(loc);
                map.invalidate();
            }
        }
    }

    /**
     * locationMarker is created in inicializarMapa right after map is found, and this method is
     * first called only after both exist.
     */
    private void setOverlayLoc(Location overlaylocation) {
        if (map != null) {
            GeoPoint overlayPoint = new GeoPoint(overlaylocation);
            locationMarker.setPosition(overlayPoint);
        }
    }

    /**
     * Resolves a bundled drawable whose resource name equals the type code, looked up by name at
     * runtime in this package, e.g. code "eds" resolves the drawable named eds. Codes outside
     * dictCodigoTipo return null without touching resources.
     */
    private Drawable getDrawable(String codigo_icono) {
        if (dictCodigoTipo.containsKey(codigo_icono)) {
            return ContextCompat.getDrawable(this, this.getResources().getIdentifier(codigo_icono, "drawable", "com.bralanex.topaapp"));
        } else {
            return null;
        }
    }

    /**
     * Handles both kinds of DownloadImageTask result. For "icon" it builds a marker from the
     * "ubicacion" string, e.g. "-25.28,-57.63" gives latitude -25.28 and longitude -57.63, and
     * files it under groupRecomendados when personalizado is true or under the clusterer
     * otherwise; the myInfoWindow argument is ignored. For "imagen" it hides the given window's
     * loading panel and shows the photo there, and personalizado, null for photos, is never
     * unboxed. Any failure, such as a malformed location, is printed and that point gets no
     * marker.
     */
    private void addMarker(Drawable imagen, JSONObject datosPunto, String type, MyInfoWindow myInfoWindow, Boolean personalizado) {
        try {
            if (type.equals("icon")) {
                String[] ubicacion = datosPunto.getString("ubicacion").split(",");
                GeoPoint markerLocation = new GeoPoint(Double.parseDouble(ubicacion[0]), Double.parseDouble(ubicacion[1]));

                // Subclassed so a tap first removes any drawn route and reports the tap through
                // sendPresionaPunto, before the default handling opens this marker's info window.
                Marker marker = new Marker(map) {
                    @Override
                    protected boolean onMarkerClickDefault(Marker marker, MapView mapView) {
                        if (roadOverlay != null) {
                            map.getOverlayManager().remove(roadOverlay);
                            map.invalidate();
                        }
                        sendPresionaPunto(datosPunto);
                        return super.onMarkerClickDefault(marker, mapView);
                    }
                };

                marker.setIcon(imagen);
                // Anchored at bottom center so the tip of the pin sits on the coordinate.
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                marker.setTitle(datosPunto.getString("nombre"));
                marker.setPosition(markerLocation);
                // Each marker gets its own info window bound to this point's JSON and position;
                // the position later becomes the route destination.
                marker.setInfoWindow(new MyInfoWindow(R.layout.info_window_puntos, datosPunto, markerLocation));
                if(personalizado){
                    groupRecomendados.add(marker);
                }
                else{
                    groupPuntos.add(marker);
                }
            } else if (type.equals("imagen")) {
                myInfoWindow.getView().findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                ImageView imagenInfo = myInfoWindow.getView().findViewById(R.id.imagen_info);
                imagenInfo.setImageDrawable(imagen);
                imagenInfo.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routing runs on a plain thread because GraphHopperRoadManager.getRoad makes a network
     * request; drawing then returns to the UI thread. A road whose status is not OK is dropped
     * silently, and any exception leaves the map unchanged.
     */
    public void trazarComoLlegar(GeoPoint origen, final GeoPoint destino, final MyInfoWindow myInfoWindow) {
        final ArrayList<GeoPoint> puntos = new ArrayList<>();
        puntos.add(origen);
        puntos.add(destino);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GraphHopperRoadManager roadManager = new GraphHopperRoadManager("YOUR_GRAPHHOPPER_API_KEY", true);
                    final Road road = roadManager.getRoad(puntos);

                    String instrucciones = "";
                    for (RoadNode node : road.mNodes) {
                        instrucciones += node.mInstructions + "\n";
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (road.mStatus != Road.STATUS_OK) {
                                return;
                            }

                            // The width comes from getWidth, e.g. 8 px at density 2.0, and a round
                            // stroke cap smooths the line ends.
                            roadOverlay = RoadManager.buildRoadOverlay(road, Color.argb(150, 10, 97, 228), getWidth());
                            Paint rPaint = roadOverlay.getPaint();
                            rPaint.setStrokeCap(Paint.Cap.ROUND);

                            // Inserted at index 0 so it is drawn first and so lies beneath the
                            // user marker and the point markers. The map then zooms, animated, to
                            // fit the whole route.
                            map.getOverlays().add(0, roadOverlay);
                            map.zoomToBoundingBox(BoundingBox.fromGeoPoints(roadOverlay.getPoints()), true);
                            map.invalidate();
                            myInfoWindow.close();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Permission results for the request made in inicializarMapa come back here: granted access
     * starts updates from both providers, and a refusal is reported with a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Check if request code is for location permission
        if (requestCode != REQUEST_PERMISSION_LOCATION_STATE) {
            // Call super for other request codes
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Check if permission is granted
            if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
            } else {
                Toast.makeText(this, "No se pudo determinar la ubicación del usuario", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ray-casting test that walks every edge and toggles c each time a ray from the point crosses
     * it, so an odd count means inside. The point and the vertices are compared as absolute values
     * alike. Example with a box spanning 25.25 to 25.30 in latitude and 57.60 to 57.65 in
     * longitude after abs, and the point (25.28, 57.63): only the edge at latitude 25.30 spans
     * 57.63 with the point on its near side, so c flips once and the result is true.
     */
    public boolean insidePolygon(GeoPoint punto, ArrayList<GeoPoint> pol) {
        double px = Math.abs(punto.getLatitude());
        double py = Math.abs(punto.getLongitude());
        if (pol.isEmpty())
            return false;
        int pnum = pol.size();
        int j = 0;
        boolean c = false;
        double vertAi = Math.abs(pol.get(0).getLatitude());
        double vertAj = Math.abs(pol.get(0).getLongitude());

        // Runs pnum + 1 times with j = i % pnum, so the last pass joins the final vertex back to
        // the first. The first pass compares vertex 0 with itself and is skipped by the
        // equal-longitude test. An empty list already returned false.
        for (int i = 0; i <= pnum; i++) {
            j = i % pnum;
            double vertBi = Math.abs(pol.get(j).getLatitude());
            double vertBj = Math.abs(pol.get(j).getLongitude());

            // An edge counts when the point's longitude lies in its half-open range, with the low
            // end excluded so a ray through a shared vertex is counted once, and the point's
            // latitude is not beyond the edge. Edges whose ends share a longitude never count,
            // which also keeps the division below from dividing by zero.
            if ((py > Math.min(vertAj, vertBj)) && (py <= Math.max(vertAj, vertBj)) && (px <= Math.max(vertAi, vertBi)) && (vertAj != vertBj)) {
                // When both ends share a latitude, the check above already puts the point on the
                // near side, so it crosses; otherwise the crossing latitude is interpolated along
                // the edge and compared with the point.
                if ((vertAi == vertBi) || px <= ((py - vertAj) * (vertBi - vertAi) / (vertBj - vertAj) + vertAi)) {
                    c = !c;
                }
            }

            vertAi = vertBi;
            vertAj = vertBj;
        }
        return c;

    }

    /**
     * Walks datosP once. With saveData true it also fills the four lookup dictionaries; only
     * getPuntos passes true. Every entry inside the current view gets an icon, drawn at once from
     * a cached or packaged drawable or later by a download, and the rest become
     * datosPuntosNoMostrados. Because that field is overwritten with the leftovers of whatever
     * array is passed, a search restricts later zoom and scroll reveals to the searched subset.
     */
    public void showPointInsideBoundingBox(JSONArray datosP, boolean saveData) {
        double top, bot, east, west;
        GeoPoint topEast, topWest, botEast, botWest;
        double lat, lng;
        JSONObject obj;
        JSONArray newDatosP;
        GeoPoint p;
        String url;
        String type = "icon";
        Drawable drawable = null;

        if (datosP == null) {
            return;
        }

        // A null array returns at once and an empty one leaves datosPuntosNoMostrados as it was.
        // One malformed entry throws out of the loop, keeping the markers already added and
        // leaving the leftover list unchanged.
        int numeroPuntos = datosP.length();
        if (numeroPuntos > 0) {
            try {
                BoundingBox boundingBox = map.getBoundingBox();

                top = boundingBox.getLatNorth();
                bot = boundingBox.getLatSouth();
                east = boundingBox.getLonEast();
                west = boundingBox.getLonWest();

                // The corners are listed in order around the box so that insidePolygon sees its
                // four edges.
                topWest = new GeoPoint(top, west);
                topEast = new GeoPoint(top, east);
                botEast = new GeoPoint(bot, east);
                botWest = new GeoPoint(bot, west);

                ArrayList<GeoPoint> boundingPoints = new ArrayList<>();
                boundingPoints.add(topWest);
                boundingPoints.add(topEast);
                boundingPoints.add(botEast);
                boundingPoints.add(botWest);
                newDatosP = new JSONArray();

                for (int i = 0; i < numeroPuntos; i++) {
                    obj = datosP.getJSONObject(i);
                    String[] ubicacion = obj.getString("ubicacion").split(",");
                    lat = Double.parseDouble(ubicacion[0]);
                    lng = Double.parseDouble(ubicacion[1]);
                    p = new GeoPoint(lat, lng);

                    if(saveData){

                        // Only personalizado points get their GeoPoint stored under "position",
                        // which the recommended spinner reads back to zoom to them.
                        if(obj.getJSONObject("icono").getBoolean("personalizado")){
                            obj.put("position", p);
                            if(dictRecomendados.containsKey(obj.getString("nombre"))){
                                dictRecomendados.get(obj.getString("nombre")).put(obj);
                            }
                            else{
                                JSONArray nombre = new JSONArray();
                                nombre.put(obj);
                                dictRecomendados.put(obj.getString("nombre"), nombre);
                            }
                        }

                        if(dictPuntos.containsKey(obj.getString("nombre"))){
                            dictPuntos.get(obj.getString("nombre")).put(obj);
                        }
                        else{
                            JSONArray nombre = new JSONArray();
                            nombre.put(obj);
                            dictPuntos.put(obj.getString("nombre"), nombre);
                        }

                        if(dictTipoPuntos.containsKey(obj.getJSONObject("tipo").getString("nombre"))){
                            dictTipoPuntos.get(obj.getJSONObject("tipo").getString("nombre")).put(obj);
                        }
                        else{
                            JSONArray tipo = new JSONArray();
                            tipo.put(obj);
                            dictTipoPuntos.put(obj.getJSONObject("tipo").getString("nombre"), tipo);
                        }

                        // Names are kept distinct per type, so three points with one name under
                        // one type give a single spinner entry.
                        if(dictPuntosPorTipoPuntos.containsKey(obj.getJSONObject("tipo").getString("nombre"))){
                            if(!dictPuntosPorTipoPuntos.get(obj.getJSONObject("tipo").getString("nombre")).contains(obj.getString("nombre"))) {
                                dictPuntosPorTipoPuntos.get(obj.getJSONObject("tipo").getString("nombre")).add(obj.getString("nombre"));
                            }
                        }
                        else{
                            ArrayList<String> tipo = new ArrayList<>();
                            tipo.add(obj.getString("nombre"));
                            dictPuntosPorTipoPuntos.put(obj.getJSONObject("tipo").getString("nombre"), tipo);
                        }
                    }

                    // Icon lookup order: first the icons cache by point name, then a packaged
                    // drawable for the type code.
                    if (insidePolygon(p, boundingPoints)) {
                        if (icons.containsKey(obj.getString("nombre") + type)) {
                            drawable = icons.get(obj.getString("nombre") + type);
                        } else {
                            drawable = getDrawable(obj.getJSONObject("tipo").getString("codigo"));
                        }

                        // personalizado points always download their icon, even when a packaged
                        // one exists, so they pass through DownloadImageTask and land in
                        // groupRecomendados. A regular point downloads only when neither source
                        // has an icon; a packaged drawable is cached under the point's name so
                        // later passes skip the resource lookup.
                        if (drawable == null || obj.getJSONObject("icono").getBoolean("personalizado")) {
                            url = NetworkUtil.URL_BASE + obj.getJSONObject("icono").getString("icono");
                            new DownloadImageTask(obj, null).execute(url, type, obj.getJSONObject("icono").getString("personalizado"));
                        } else {
                            icons.put(obj.getString("nombre") + type, drawable);
                            addMarker(drawable, obj, type, null, false);
                        }
                    } else {
                        // Outside the view: kept for the next zoom or scroll pass instead of being
                        // drawn now.
                        newDatosP.put(obj);

                    }
                }
                datosPuntosNoMostrados = newDatosP;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sets up the map once per activity: asks for location permission, prepares the two marker
     * groups, chooses tiles, center and zoom, adds the user marker and the groups, then starts the
     * point download and the zoom and scroll listener.
     */
    public void inicializarMapa() {

        PermissionUtil.requestPermission(this, REQUEST_PERMISSION_LOCATION_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        groupRecomendados = new FolderOverlay();

        // Cluster markers get a click listener that opens the cluster's info window, zooms in one
        // level and centers on the cluster; returning true stops the default click handling.
        groupPuntos = new RadiusMarkerClusterer(this) {
            @Override
            public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
                Marker marker = super.buildClusterMarker(cluster, mapView);

                marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(final Marker marker, final MapView mapView) {
                        marker.showInfoWindow();
                        mapView.getController().setZoom(mapView.getZoomLevel() + 1);
                        mapView.getController().setCenter(marker.getPosition());

                        return true;
                    }
                });

                return marker;
            }
        };

        // The cluster icon must be a BitmapDrawable because its bitmap is passed on. The count
        // text scales with density, e.g. 14 × 2.0 = 28 px.
        Bitmap clusterIcon = ((BitmapDrawable)getResources().getDrawable(R.drawable.cluster_ic4)).getBitmap();
        groupPuntos.setIcon(clusterIcon);
        groupPuntos.getTextPaint().setTextSize(14 * getResources().getDisplayMetrics().density);

        map = (MapView) findViewById(R.id.map);
        // Custom tiles are used only for saved countries "PY" or "AR", with "PY" assumed when
        // nothing is saved; other countries keep the map's default tile source.
        if ("PY".equals(sharedPreferences.getString("PAIS", "PY")) ||
                "AR".equals(sharedPreferences.getString("PAIS", "PY"))){
            setMapTileSource();
        }
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);

        IMapController mapController = map.getController();
        mapController.setCenter(ASUNCION);
        mapController.setZoom(zoom_mapa);
        map.setTilesScaledToDpi(true);

        // Seeds currentLocation with the saved coordinates so the center button and route origin
        // have a value before any fix.
        currentLocation.setLatitude(LATITUD);
        currentLocation.setLongitude(LONGITUD);

        Drawable markerUser = ContextCompat.getDrawable(this, R.drawable.marker_usuario_osm);
        locationMarker = new Marker(map);
        locationMarker.setIcon(markerUser);
        locationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        locationMarker.setTitle("Mi ubicación");
        // Overlays draw in list order, so the user marker lies beneath both groups of point
        // markers.
        map.getOverlays().add(locationMarker);
        map.getOverlays().add(groupPuntos);
        map.getOverlays().add(groupRecomendados);
        setOverlayLoc(currentLocation);

        // The center button animates to currentLocation, which stays the saved start point until a
        // fix arrives.
        ImageButton imageButton = findViewById(R.id.ic_center_map);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GeoPoint geoPoint = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                    map.getController().animateTo(geoPoint);
                }
            });
        }

        // The download is asynchronous, so the first drawing pass happens in its response, after
        // the listener below is in place.
        getPuntos();

        /*
        * MapView.addMapListener(new DelayedMapListener(MapListener, long milliseconds)) es una clase que recibe como parametros un mapListener y una cantidad de milisegundos para evitar que la aplicacion
        * ejecute distintas instancias del evento indicado por la respuesta del mapListener volviendo a la aplicacion "lenta", es por eso que se ejecuta en la cantidad de tiempo indicada en los milisegundos.
        * */
        map.addMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                // Both events retry only the points the last pass left undrawn, so drawn markers
                // are not added again. Before the first download datosPuntosNoMostrados is null
                // and the call returns at once.
                showPointInsideBoundingBox(datosPuntosNoMostrados, false);
                map.invalidate();
                return true;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                showPointInsideBoundingBox(datosPuntosNoMostrados, false);
                groupPuntos.invalidate();
                map.invalidate();
                return true;
            }
        }, 10));

        // Passes this activity's map, editor and preferences to NetworkUtil.requestPais as the
        // last setup step.
        NetworkUtil.requestPais(this, null, map, editor, sharedPreferences);
    }

    /**
     * Both helpers return false, leaving taps and long presses unhandled.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_principal, menu);

        // Only search stays visible from the shared menu.
        menu.findItem(R.id.action_voice).setVisible(false);
        menu.findItem(R.id.action_options).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.action_search) {
            // Search is ignored until dataLoad is set, because showVentanaBuscador needs the
            // spinners that ventanaBuscador creates after the first download.
            if(dataLoad){
                showVentanaBuscador();
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Styles the shared dialog and fills its three spinners from the dictionaries as they are when
     * it runs; getPuntos calls it once its response is indexed.
     */
    public void ventanaBuscador() {
        myDialog.setTitle("Buscar Puntos");
        myDialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimary);
        myDialog.setContentView(R.layout.buscador_puntos);
        myDialog.setCancelable(true);

        Window window = myDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        // The framework title divider and title view are found by identifier; a result of 0 means
        // no such view exists and that styling is skipped.
        int dividerId_spinner = myDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);

        if (dividerId_spinner != 0) {
            View divider = myDialog.findViewById(dividerId_spinner);
            divider.setBackgroundResource(R.color.colorPrimary);
        }

        int textViewId = myDialog.getContext().getResources().getIdentifier("android:id/title", null, null);

        if (textViewId != 0) {
            TextView textView = (TextView) myDialog.findViewById(textViewId);
            textView.setTextColor(ContextCompat.getColor(this, R.color.input_color));
        }

        Spinner spinnerRecomendados = (Spinner) myDialog.findViewById(R.id.search_recomendado);
        spinnerNombre = (Spinner) myDialog.findViewById(R.id.search_punto);
        spinnerTipo = (Spinner) myDialog.findViewById(R.id.search_tipo_punto);

        // The type spinner is loaded last because its listener rebuilds the name spinner passed to
        // it.
        cargarSpinnerRecomendados(spinnerRecomendados);
        cargarSpinnerNombre(spinnerNombre);
        cargarSpinnerTipo(spinnerTipo, spinnerNombre);

        Button btnBuscar = (Button) myDialog.findViewById(R.id.btnBuscar);

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The remembered positions are looked up from the current texts, so the next
                    // opening restores this search.
                    spinnerNombreSelectedPos = adapterNombre.getPosition(spinnerNombreSelected);
                    spinnerTipoSelectedPos = adapterTipo.getPosition(spinnerTipoSelected);

                    // Both groups are emptied before redrawing so markers from the previous filter
                    // disappear.
                    groupRecomendados.getItems().clear();

                    groupPuntos.getItems().clear();
                    groupPuntos.invalidate();
                    map.invalidate();

                    if ("Todos".equals(spinnerNombreSelected)) {
                        if ("Todos".equals(spinnerTipoSelected)) {
                            showPointInsideBoundingBox(datosPuntos, false);
                            groupPuntos.invalidate();
                            map.invalidate();
                        } else {
                            showPointInsideBoundingBox(dictTipoPuntos.get(spinnerTipoSelected), false);
                            groupPuntos.invalidate();
                            map.invalidate();
                        }
                    }
                    else {
                        showPointInsideBoundingBox(dictPuntos.get(spinnerNombreSelected), false);
                        groupPuntos.invalidate();
                        map.invalidate();
                    }

                    myDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showVentanaBuscador(){
        // The remembered name position fits only the remembered type's list. While another type
        // is shown, the type's listener rebuilds the name list and places the name.
        if(spinnerTipo.getSelectedItemPosition() == spinnerTipoSelectedPos) {
            spinnerNombre.setSelection(spinnerNombreSelectedPos, false);
        }
        spinnerTipo.setSelection(spinnerTipoSelectedPos, false);
        myDialog.show();
    }

    /**
     * Lists the names of personalizado points in sorted order after a placeholder first entry that
     * is not a key, so the initial selection of position 0 does nothing.
     */
    public void cargarSpinnerRecomendados(Spinner spinnerRecomendados) {
        ArrayList<String> nombres = new ArrayList<>(dictRecomendados.keySet());
        Collections.sort(nombres);
        nombres.add(0, "........");

        ArrayAdapter<String> adapterRecomendados = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, nombres);
        spinnerRecomendados.setAdapter(adapterRecomendados);

        spinnerRecomendados.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                // Choosing a name resets both filters, redraws only that name's points and zooms
                // to fit all of them using the positions stored during the first pass. Points
                // outside the view when drawing starts are left to the zoom and scroll listener,
                // which shows them as the map moves.
                String seleccion = spinnerRecomendados.getSelectedItem().toString();
                if(dictRecomendados.containsKey(seleccion)){
                    spinnerTipoSelected = "Todos";
                    spinnerNombreSelected = "Todos";

                    try {
                        spinnerNombreSelectedPos = 0;
                        spinnerTipoSelectedPos = 0;

                        groupRecomendados.getItems().clear();

                        groupPuntos.getItems().clear();
                        groupPuntos.invalidate();
                        map.invalidate();

                        showPointInsideBoundingBox(dictRecomendados.get(seleccion), false);

                        ArrayList<GeoPoint> recomendados = new ArrayList<>();
                        JSONArray arreglo = dictRecomendados.get(seleccion);
                        JSONObject obj;
                        for(int i = 0; i < arreglo.length(); i++){
                            obj = arreglo.getJSONObject(i);
                            recomendados.add((GeoPoint) obj.get("position"));
                        }

                        map.zoomToBoundingBox(BoundingBox.fromGeoPoints(recomendados), true);

                        myDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public void cargarSpinnerNombre(final Spinner spinnerNombre) {
        ArrayList<String> nombres;

        if(spinnerTipoSelected.equals("Todos")){
            nombres = new ArrayList<String>(dictPuntos.keySet());
        }
        else{
            nombres = dictPuntosPorTipoPuntos.get(spinnerTipoSelected);
        }

        // La lista por tipo se reutiliza, por eso "Todos" solo se agrega una vez
        if(nombres.isEmpty() || !"Todos".equals(nombres.get(0))) {
            Collections.sort(nombres);
            nombres.add(0, "Todos");
        }

        adapterNombre = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, nombres);
        spinnerNombre.setAdapter(adapterNombre);
        // The remembered name position belongs to the remembered type's list; any other type's
        // list starts at "Todos".
        spinnerNombre.setSelection(spinnerTipo.getSelectedItemPosition() == spinnerTipoSelectedPos ? spinnerNombreSelectedPos : 0, false);

        // Only records the text; the search itself runs when Buscar is pressed.
        spinnerNombre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                spinnerNombreSelected = spinnerNombre.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public void cargarSpinnerTipo(final Spinner spinnerTipo, final Spinner spinnerNombre) {
        ArrayList<String> tipos = new ArrayList<String>(dictTipoPuntos.keySet());
        Collections.sort(tipos);
        tipos.add(0, "Todos");

        adapterTipo = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, tipos);
        spinnerTipo.setAdapter(adapterTipo);
        spinnerTipo.setSelection(spinnerTipoSelectedPos, false);

        spinnerTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing the type resets the name filter and rebuilds the name list for that
                // type; only the last search's type gets its name back.
                spinnerTipoSelected = spinnerTipo.getSelectedItem().toString();
                spinnerNombreSelected = "Todos";
                cargarSpinnerNombre(spinnerNombre);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Route line width in pixels by screen density: 4 at density 1.0 or lower, 6 at exactly 1.5, 8
     * at exactly 2.0, and 11 for every other value, e.g. 3.0 or 1.33.
     */
    public int getWidth(){
        if (metrics.density <= 1.0){
            return 4;
        }
        else if(metrics.density == 1.5){
            return 6;
        }
        else if(metrics.density == 2.0){
            return 8;
        }
        else{
            return 11;
        }
    }

    /**
     * The user button lives in the drawer's first header view. Its click creates the shared Volley
     * queue if needed, sets the setFromQR and setFromDenuncias flags to false and opens the user
     * form.
     */
    public void setBtnFormUser(){
        ImageButton btnUser = (ImageButton) navigationView.getHeaderView(0).findViewById(R.id.btnUser);

        btnUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (queue == null) {
                    queue = Volley.newRequestQueue(PuntosInteres.this);
                }
                DialogUtil.setFromQR(false);
                DialogUtil.setFromDenuncias(false);
                DialogUtil.mostrarFormUsuario(PuntosInteres.this, sharedPreferences, queue);
            }
        });
    }

    @Override
    protected void onDestroy() {
        DialogUtil.destruirFormUsuario();
        // Drops pending 401 retries and the scheduled tile check so none run on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Reports a marker tap with the device uuid, the point id and, when a fix exists, the location
     * as "longitude latitude". The response's "estado" becomes idPresionaPunto for a later route
     * report; a missing id just leaves out the "punto" field.
     */
    public void sendPresionaPunto(final JSONObject datosPunto) {
        String url = NetworkUtil.URL_BASE + "/api/v3/analytics/presionaPuntoInteres/";
        Map<String, String> params = new HashMap<>();

        params.put("imei", uuid);
        params.put("device", "A");

        try {
            params.put("punto", datosPunto.getString("id") );
        } catch(Exception e){

        }

        if(userLocation != null) {
            params.put("ubicacion", userLocation.getLongitude() + " " + userLocation.getLatitude());
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(params),

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            idPresionaPunto = response.getString("estado");
                        } catch(Exception e){

                        }
                        Log.d("Response", response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Log.d("Error.Response", error.getMessage());
                } else {
                    Log.d("Error.Response", "Error inesperado");
                }
                // Only an AuthFailureError with status 401 starts recovery: unless "getting_ar"
                // marks a refresh as running, "get_ar" is set and NetworkUtil.getTokens is called.
                // In both cases the same report is sent again one second later through handler,
                // and this repeats while the server keeps answering 401.
                if(error.getClass() == AuthFailureError.class && error.networkResponse.statusCode == 401){
                    if(!sharedPreferences.getBoolean("getting_ar", false)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("get_ar", true);
                        editor.commit();
                        NetworkUtil.getTokens(PuntosInteres.this, sharedPreferences);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendPresionaPunto(datosPunto);
                        }
                    }, 1000);
                }
            }
        }) {
            // The bearer value is read at send time, so a retry picks up whatever was stored under
            // "A" after the failed attempt; the literal "A" is the fallback when nothing is
            // stored.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + sharedPreferences.getString("A", "A"));
                return headers;
            }
        };

        // Volley's own retries are turned off; the only retries are the 401 ones above.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is created lazily and shared by every request of this activity and the user
        // form.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(jsObjRequest);
    }

    /**
     * Reports a route request with the same location format, 401 handling and header as
     * sendPresionaPunto. idPunto is the "estado" value from the last tap report, so it is null
     * when no tap response has arrived yet.
     */
    public void sendComoLlegar(final String idPunto) {
        String url = NetworkUtil.URL_BASE + "/api/v3/analytics/puntoInteresComoLlegar/";
        Map<String, String> params = new HashMap<>();

        params.put("id", idPunto);

        if(userLocation != null) {
            params.put("ubicacion", userLocation.getLongitude() + " " + userLocation.getLatitude());
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(params),

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Response", response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Log.d("Error.Response", error.getMessage());
                } else {
                    Log.d("Error.Response", "Error inesperado");
                }
                // Same recovery as in sendPresionaPunto, retrying this report with the same id.
                if(error.getClass() == AuthFailureError.class && error.networkResponse.statusCode == 401){
                    if(!sharedPreferences.getBoolean("getting_ar", false)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("get_ar", true);
                        editor.commit();
                        NetworkUtil.getTokens(PuntosInteres.this, sharedPreferences);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendComoLlegar(idPunto);
                        }
                    }, 1000);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + sharedPreferences.getString("A", "A"));
                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(jsObjRequest);
    }

    /**
     * Runs only for "PY" or "AR". When the saved "KDate" equals today's formatted date, the tile
     * source built from "K" is applied once and the next check is scheduled for the coming
     * midnight, e.g. at 22:30 the delay is 5,400,000 ms. Otherwise NetworkUtil.getMapApiKey is
     * called and the check repeats every 2 seconds until the date matches.
     */
    public void setMapTileSource() {
        long timeToNextDay = 2 * 1000;
        Date date = new Date();
        if(sharedPreferences.getString("KDate", "").equals(Constantes.dateFormat.format(date))) {
            if(banTileSource) {
                map.setTileSource(NetworkUtil.getTileSource(sharedPreferences.getString("K", ""), sharedPreferences.getString("PAIS", "PY")));
                banTileSource = false;
                map.invalidate();
            }
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DATE, 1);
                String tomorrow = Constantes.dateFormat.format(calendar.getTime());

                // Tomorrow's date plus " 00:00:00", parsed with the date-time format, gives the
                // coming midnight; if formatting or parsing fails, the two-second delay stays.
                Date d2 = Constantes.dateTimeFormat.parse(tomorrow + " 00:00:00");
                timeToNextDay = d2.getTime() - date.getTime();
            }
            catch (Exception e){
                e.printStackTrace();
                Log.e("ErrorDate", e.getMessage());
            }
        }
        else{
            NetworkUtil.getMapApiKey(this, sharedPreferences, uuid, map);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setMapTileSource();
            }
        }, timeToNextDay);
    }

    /**
     * Downloads the point list. The first call comes from onCreate, before onResume registers any
     * listener, so userLocation is still null there and the ubicacion parameter appears only in
     * 401 retries made after a fix.
     */
    public void getPuntos(){
        String extra = "";

        if (userLocation != null) {
            extra += "&ubicacion=" + userLocation.getLongitude() + "%20" + userLocation.getLatitude();
        }

        // The location is sent as "longitude%20latitude", with the space already URL-encoded.
        String url = NetworkUtil.URL_BASE + "/api/v3/puntos/?device=A&accion=U&imei=" + uuid + extra;

        // Filtra los puntos por ciudad si hay una guardada
        if(sharedPreferences.getString("CIUDAD", null) != null) {
            url += "&ciudad=" + sharedPreferences.getString("CIUDAD", null);
        }

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The response is indexed and drawn with saveData true, then the search dialog is
                // built from the filled dictionaries, and only after that is dataLoad set,
                // enabling the search menu item.
                datosPuntos = response;
                showPointInsideBoundingBox(datosPuntos, true);
                groupPuntos.invalidate();
                map.invalidate();
                ventanaBuscador();
                dataLoad = true;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR ConsultarPosicion", error.toString());
                // Same 401 recovery as the reports; the retry calls getPuntos again and so
                // rebuilds the URL, including any fix obtained since.
                if(error.getClass() == AuthFailureError.class && error.networkResponse.statusCode == 401){
                    if(!sharedPreferences.getBoolean("getting_ar", false)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("get_ar", true);
                        editor.commit();
                        NetworkUtil.getTokens(PuntosInteres.this, sharedPreferences);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getPuntos();
                        }
                    }, 1000);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer "+sharedPreferences.getString("A", "A"));
                return headers;
            }
        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if(queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(jsonArrayRequest);
    }

    /**
     * Info window for one point. Opening it closes any other open window, starts the photo
     * download, fills the texts from the JSON and wires the route and close controls. A missing
     * JSON field stops the filling at that field and leaves the route button unwired.
     */
    private class MyInfoWindow extends InfoWindow {
        GeoPoint markerLocation;
        JSONObject datosPunto;

        public MyInfoWindow(int layoutResId, JSONObject dPunto, GeoPoint markerLocation) {
            super(layoutResId, map);
            datosPunto = dPunto;
            this.markerLocation = markerLocation;
        }

        @Override
        public void onOpen(Object arg0) {
            String nombre = null;
            // Keeps only one info window open on the map.
            closeAllInfoWindowsOn(map);

            Button btnComoLlegar = (Button) mView.findViewById(R.id.btn_como_llegar);
            TextView nombreInfo = mView.findViewById(R.id.nombre_info);
            TextView descripcionInfo = mView.findViewById(R.id.descripcion_info);
            TextView direccionInfo = mView.findViewById(R.id.direccion_info);
            TextView telefonoInfo = mView.findViewById(R.id.telefono_info);
            TextView emailInfo = mView.findViewById(R.id.email_info);
            LinearLayout closeInfo = mView.findViewById(R.id.close_punto);
            TextView nombre_punto = mView.findViewById(R.id.nombre_punto);

            try {
                // The photo is fetched with type "imagen", so addMarker puts it into this window
                // instead of creating a marker.
                String url = NetworkUtil.URL_BASE + datosPunto.getString("imagen");
                new DownloadImageTask(datosPunto, this).execute(url, "imagen");

                // The address shows "direccion, barrio" on one line and ciudad on the next.
                String direccion = datosPunto.getString("direccion") + ", " + datosPunto.getString("barrio") + "\n" + datosPunto.getString("ciudad");
                nombre = datosPunto.getString("nombre");

                nombreInfo.setText(nombre);
                descripcionInfo.setText(datosPunto.getString("descripcion"));
                direccionInfo.setText(direccion);
                telefonoInfo.setText(datosPunto.getString("telefono"));
                emailInfo.setText(datosPunto.getString("email"));

                btnComoLlegar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Route from the last known location, which is the saved start point
                        // without a fix, to this marker; the tap is reported with idPresionaPunto
                        // and the window closes at once.
                        trazarComoLlegar(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()),
                                markerLocation, MyInfoWindow.this);

                        sendComoLlegar(idPresionaPunto);
                        close();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The header title keeps its layout text when the name is missing or is the JSON text
            // "null".
            if (nombre != null && !"null".equals(nombre)) {
                nombre_punto.setText(nombre);
            }


            closeInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });
        }

        @Override
        public void onClose() {

        }
    }

    /**
     * Fetches a drawable in the background and hands it to addMarker on the UI thread. Its
     * arguments are the url, the type ("icon" or "imagen") and, for icons, the personalizado flag
     * as text. Cached drawables are reused by name plus type; new icons are resized by density
     * before caching, while photos are cached as downloaded.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {

        String url, type;
        JSONObject datosPunto;
        MyInfoWindow myInfoWindow;
        /**
         * Stays null for photo downloads, where no flag is passed.
         */
        Boolean personalizado;

        public DownloadImageTask(JSONObject obj, MyInfoWindow infoWindow) {
            datosPunto = obj;
            myInfoWindow = infoWindow;
        }

        @Override
        protected Drawable doInBackground(String... urls) {
            url = urls[0];
            type = urls[1];
            Drawable d = null;
            if(type.equals("icon")) {
                personalizado = Boolean.parseBoolean(urls[2]);
            }

            try {
                // A drawable cached while this task waited is served from the cache without
                // downloading.
                if (icons.containsKey(datosPunto.getString("nombre") + type)) {
                    d = icons.get(datosPunto.getString("nombre") + type);
                } else {
                    InputStream is = (InputStream) new URL(url).getContent();
                    d = Drawable.createFromStream(is, datosPunto.getString("nombre") + type);
                    is.close();
                    if(type.equals("icon")) {
                        d = resize(d, personalizado);
                    }
                    icons.put(datosPunto.getString("nombre") + type, d);
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            // null when the download or decoding failed; addMarker then receives null.
            return d;
        }

        @Override
        protected void onPostExecute(Drawable imagen) {
            // Runs on the UI thread, and the map is invalidated so a new marker or photo appears
            // at once.
            addMarker(imagen, datosPunto, type, myInfoWindow, personalizado);

            map.invalidate();
        }

        /**
         * Scales the bitmap to a fixed pixel size chosen by density and by personalizado, e.g.
         * density 2.0 gives 60×80 for personalizado icons and 45×60 otherwise; densities other
         * than at most 1.0, exactly 1.5 or exactly 2.0 get the largest pair. If the drawable is
         * not a BitmapDrawable, the cast throws inside doInBackground's try, and the unscaled
         * drawable is returned and not cached.
         */
        private Drawable resize(Drawable image, Boolean personalizado){
            Bitmap b = ((BitmapDrawable)image).getBitmap();

            int ancho = personalizado ? xxhdpiAnchoP : xxhdpiAncho;
            int alto = personalizado ? xxhdpiAltoP : xxhdpiAlto;

            if (metrics.density <= 1.0){
                ancho = personalizado ? mdpiAnchoP : mdpiAncho;
                alto = personalizado ? mdpiAltoP : mdpiAlto;
            }
            else if(metrics.density == 1.5){
                ancho = personalizado ? hdpiAnchoP : hdpiAncho;
                alto = personalizado ? hdpiAltoP : hdpiAlto;
            }
            else if(metrics.density == 2.0){
                ancho = personalizado ? xhdpiAnchoP : xhdpiAncho;
                alto = personalizado ? xhdpiAltoP : xhdpiAlto;
            }

            // filter false scales without bilinear filtering.
            Bitmap bitmapResized = Bitmap.createScaledBitmap(b, ancho, alto, false);
            return new BitmapDrawable(getResources(), bitmapResized);
        }
    }

}
