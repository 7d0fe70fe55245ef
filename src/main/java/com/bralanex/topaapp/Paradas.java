/*
 * Shows bus stops on an osmdroid map, follows the user's position and, when a stop marker is
 * opened, lists the buses heading to it. onCreate reads preferences, sets the token flags and the
 * drawer, then calls inicializarMapa, which sets up the map and the user marker and starts
 * getParadas. The downloaded stop list goes through showPointInsideBoundingBox on the UI thread.
 * Only stops inside the visible box become markers; the rest wait in datosParadasNoMostrados until
 * a zoom or scroll brings them into view. Opening a marker's MyInfoWindow calls getInfoParadas and
 * sendPresionaParada. The three authenticated requests share one Volley queue and one Handler, and
 * each answers a 401 by flagging get_ar, possibly calling NetworkUtil.getTokens, and retrying
 * after one second.
 */
package com.bralanex.topaapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bralanex.topaapp.util.Constantes;
import com.bralanex.topaapp.util.DialogUtil;
import com.bralanex.topaapp.util.NetworkUtil;
import com.bralanex.topaapp.util.PermissionUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Both MapEventsReceiver callbacks return false, so map taps and long presses are reported as not
 * consumed.
 */
public class Paradas extends AppCompatActivity implements MapEventsReceiver {
    private final static String TAG = "ParadasActivity";

    /**
     * Initial map centre, built in onCreate from the stored LATITUD/LONGITUD preferences or their
     * defaults.
     */
    GeoPoint ASUNCION;
    /**
     * Starts at the stored coordinates in inicializarMapa and is replaced by every fix in
     * updateLoc. The centre button animates to it, so it always holds some position.
     */
    Location currentLocation;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    LocationManager locationManager;
    Toolbar toolbar;
    /**
     * Created lazily by whichever request or button needs it first, then shared by all requests
     * here and by the user form; stopped in onDestroy.
     */
    RequestQueue queue;
    /**
     * Runs the one-second retries after a 401 and the self-rescheduling setMapTileSource;
     * onDestroy removes every pending callback on it.
     */
    Handler handler = new Handler();
    /**
     * Stored country coordinates read in onCreate; they seed both ASUNCION and the initial
     * currentLocation.
     */
    double LATITUD;
    double LONGITUD;
    String uuid;
    Marker locationMarker;
    /**
     * Stays null until the first real fix arrives. getParadas and sendPresionaParada add their
     * ubicacion parameter only when it is set, so the stored default coordinates are never sent as
     * the user's position.
     */
    Location userLocation;
    /**
     * Stops from the last list that were outside the visible box when checked. It is null until
     * the first list arrives. Each pass of showPointInsideBoundingBox replaces it with only the
     * stops that are still outside, so a stop turned into a marker leaves this list.
     */
    JSONArray datosParadasNoMostrados;
    /**
     * Holds every stop marker as one overlay. It is added to the map after the user marker in
     * inicializarMapa.
     */
    FolderOverlay groupParadas;

    /**
     * Passed to PermissionUtil.requestPermission and matched again in onRequestPermissionsResult.
     */
    private final static int REQUEST_PERMISSION_LOCATION_STATE = 3;
    private MapView map;
    /**
     * Makes setMapTileSource apply the tile source only once per activity instance, although that
     * method keeps rescheduling itself.
     */
    boolean banTileSource = true;

    /**
     * List endpoint for stops; getInfoParadas appends the stop code and "/buses" to reach one
     * stop's buses.
     */
    private String URL_BASE = NetworkUtil.URL_BASE + "/api/v3/paradas/";
    int zoom_mapa = 14;
    /**
     * Only the first fix recentres the map. Later fixes only move the marker, so they do not undo
     * the user's panning.
     */
    boolean firstTimeUbication = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever it configures is already in place when the
        // layout's MapView is inflated.
        NetworkUtil.configMapa(this);
        setContentView(R.layout.activity_paradas);
        Window window = getWindow();
        // Keeps the screen on while this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        editor = sharedPreferences.edit();

        // May be null when no uuid was stored; string concatenation in getParadas then sends the
        // text "null" as imei.
        uuid = sharedPreferences.getString("uuid", null);

        LATITUD = NetworkUtil.getDouble(sharedPreferences, "LATITUD", -25.2836696);
        LONGITUD = NetworkUtil.getDouble(sharedPreferences, "LONGITUD", -57.6336015);

        ASUNCION = new GeoPoint(LATITUD, LONGITUD);

        // The 401 handlers call getTokens only while getting_ar is false. Clearing it at start
        // means a flag left true by an earlier run cannot block the first token request.
        editor.putBoolean("getting_ar", false);

        // Se especifica que se deben obtener/actualizar los tokens de autenticacion
        if ("".equals(sharedPreferences.getString("A", "")) ||
                "".equals(sharedPreferences.getString("R", ""))) {
            editor.putBoolean("get_ar", true);
        } else {
            editor.putBoolean("get_ar", false);
        }

        // commit writes synchronously, so get_ar and getting_ar are stored before inicializarMapa
        // below starts the first requests.
        editor.commit();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupNavigationDrawerContent(navigationView);

            // PAIS defaults to "PY" when unset. PE and AR hide four drawer entries; every other
            // value, including the default, wires the header button to the user form instead.
            if ("PE".equals(sharedPreferences.getString("PAIS", "PY")) ||
                    "AR".equals(sharedPreferences.getString("PAIS", "PY"))) {
                // Si está seleccionado Perú o Argentina ocultar las siguientes opciones
                navigationView.getMenu().findItem(R.id.topa_transito).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_denuncias).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_lectorqr).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_puntos).setVisible(false);
            } else {
                // Establecer el botón para el formulario de usuario
                setBtnFormUser();
            }

        }

        // Links the toolbar's drawer icon to the drawer; syncState sets the icon to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        //Inicializar y verificar si está el GPS activo
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS prompt appears only when there is a connection. The map below is initialised in
        // both cases.
        if (!NetworkUtil.isConectado(this)) { //Verificar internet
            DialogUtil.mostrarMensaje(this, "Error de Conexión", "Necesita estar conectado a internet para utilizar el servicio.");
        } else {
            if (!NetworkUtil.isGPSActivo(this)) {
                NetworkUtil.habilitarGPS(this);
            }
        }

        // Obtener el Tracker.
        Tracker t = ((MyAnalytics) getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);

        // Ajustar el nombre de la pantalla que se muestra en los informes de Analytic's.
        // Todos los eventos recibidos posteriormente serán asociados con este nombre de pantalla.
        t.setScreenName("Paradas");

        // Enviar un ScreenView.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Must exist before inicializarMapa, which adds it to the map's overlays.
        groupParadas = new FolderOverlay();

        inicializarMapa();

    }

    /**
     * GPS and network updates both feed this one listener, so the marker shows whichever fix
     * arrived last, coarse or fine.
     */
    private LocationListener myLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            updateLoc(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Updates are registered here only if permission is already granted. On a first launch the
        // grant arrives in onRequestPermissionsResult, which registers the same listener. Zero
        // time and distance mean every fix is delivered.
        if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // set the GPS provider for fine coordinates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
            // set the network provider for coarse coordinates while GPS calibrates
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Uses the same permission check as onResume, so updates stop while the activity is not in
        // the foreground.
        if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationManager.removeUpdates(myLocationListener);
        }
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        return false;
    }

    @Override
    public boolean longPressHelper(final GeoPoint p) {
        return false;
    }


    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it ask before
        // finishing.
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("¿Estás seguro que quieres salir?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Paradas.this.finish();
                        }
                    }).setNegativeButton("No", null).show();
        }
    }

    /**
     * Marks the stops entry as current. Most entries open another screen and finish this one, so
     * back does not return here. Help opens Tutorial without finishing, and the close entry asks
     * for confirmation first. Every selection returns true, so the item is shown as selected.
     */
    private void setupNavigationDrawerContent(NavigationView navigationView) {
        navigationView.getMenu().findItem(R.id.topa_paradas).setChecked(true);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        Intent intent;
                        switch (menuItem.getItemId()) {
                            // Already on this screen, so the drawer is only closed.
                            case R.id.topa_paradas:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                break;
                            case R.id.topa_bus:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Paradas.this, Mapa.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_transito:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Paradas.this, Transito.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_puntos:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Paradas.this, PuntosInteres.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_itinerarios:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Paradas.this, Itinerarios.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_lectorqr:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Paradas.this, MenuLectorQR.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_denuncias:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Paradas.this, Denuncias.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_como_llegar:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Paradas.this, ComoLlegar.class);
                                startActivity(intent);
                                finish();
                                break;
                            // Neither checked nor finished, so closing the tutorial returns to
                            // this map.
                            case R.id.topa_ayuda:
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Paradas.this, Tutorial.class);
                                startActivity(intent);
                                break;
                            case R.id.topa_politica:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Paradas.this, Politica.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_cerrar:
                                new AlertDialog.Builder(Paradas.this)
                                        .setMessage("¿Estás seguro que quieres salir?")
                                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Paradas.this.finish();
                                            }
                                        }).setNegativeButton("No", null).show();
                                break;
                        }
                        return true;
                    }
                });
    }

    private void updateLoc(Location loc) {
        // Fixes that arrive before the map exists, and null fixes, are ignored entirely, including
        // for currentLocation.
        if (map != null && loc != null) {
            if (firstTimeUbication) {
                GeoPoint locGeoPoint = new GeoPoint(loc.getLatitude(), loc.getLongitude());
                map.getController().setCenter(locGeoPoint);
                firstTimeUbication = false;
            }
            currentLocation = loc;
            // Both fields hold the same fix. userLocation is the one that tells the requests a
            // real position exists.
            userLocation = currentLocation;
            setOverlayLoc(currentLocation);
            // Redraws the map so the moved user marker shows at once.
            map.invalidate();
        }
    }

    private void setOverlayLoc(Location overlaylocation) {
        // Does nothing until inicializarMapa has created both the map and the marker.
        if (map != null && locationMarker != null && overlaylocation != null) {
            GeoPoint overlocGeoPoint = new GeoPoint(overlaylocation);
            locationMarker.setPosition(overlocGeoPoint);
        }
    }

    /**
     * Fills an open info window's list with the buses for one stop. It shows a spinner, sends a
     * bearer-authenticated GET and builds one row per bus. A failure shows a single error row; a
     * 401 refreshes tokens and repeats the call after one second.
     */
    private void getInfoParadas(final LinearLayout layout, final String codigo) {
        // org.json getString returns the text "null" for a JSON null, so a stop without a code
        // lands here and shows the error row without any request.
        if (codigo.equals("null")) {
            showInfoError(layout);
            return;
        }

        String url = URL_BASE + codigo + "/buses";

        // Both views come from the info window's layout passed in, so the same window can be
        // refreshed in place.
        final ListView lista = (ListView) layout.findViewById(R.id.info_list);
        final View loadingPanel = layout.findViewById(R.id.loadingPanel);

        //Mostrar Progress Bar antes de obtener infor de las paradas
        lista.setVisibility(View.GONE);
        // The spinner replaces the list until a response or an error swaps them back.
        loadingPanel.setVisibility(View.VISIBLE);

        JsonArrayRequest serverRequest = new JsonArrayRequest(
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonResponse) {
                        ArrayList<InfoListEntrada> entradas = new ArrayList<>();
                        String aireRampa;
                        int length = jsonResponse.length();

                        try {
                            // Each bus object becomes one row. For example, linea "X", aire true,
                            // rampa false, distancia 350 and minutos 4 give "Linea: X. Con aire.
                            // Sin rampa." and "Distancia: 350 m\nTiempo aproximado: 4 min".
                            for (int i = 0; i < length; i++) {
                                JSONObject object = (JSONObject) jsonResponse.get(i);

                                // Aire acondicionado
                                if(object.getBoolean("aire")){
                                    aireRampa = ". Con aire.";
                                } else {
                                    aireRampa = ". Sin aire.";
                                }

                                // Rampa para discapacitados
                                if (object.getBoolean("rampa")) {
                                    aireRampa += " Con rampa.";
                                } else {
                                    aireRampa += " Sin rampa.";
                                }

                                String linea_aire_rampa = "Linea: " + object.getString("linea") + aireRampa;
                                String dist_min = "Distancia: " + object.getInt("distancia") +
                                        " m\nTiempo aproximado: " + object.getInt("minutos") + " min";

                                String itinerario = object.getString("itinerario");

                                entradas.add(new InfoListEntrada(
                                        linea_aire_rampa,
                                        dist_min,
                                        itinerario));
                            }
                        } catch (JSONException e) {
                            // The exception ends the loop at the failing element, so buses after
                            // it are not read.
                            e.printStackTrace();
                            // Se conservan las entradas ya leidas y se agrega el mensaje de error
                            entradas.add(new InfoListEntrada(
                                    null,
                                    "Error al obtener los datos.\nInténtelo más tarde",
                                    null));
                        }

                        // A new adapter replaces the old list each time. An empty array leaves an
                        // empty list with no message.
                        lista.setAdapter(new InfoListAdapter(Paradas.this, R.layout.info_window_paradas_view, entradas));
                        loadingPanel.setVisibility(View.GONE);
                        lista.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a 401 auth failure triggers the token path; every other error goes
                        // to showInfoError.
                        if (error.getClass() == AuthFailureError.class &&
                                error.networkResponse.statusCode == 401 ) {
                            // When getting_ar is already true no new token request is made, and
                            // the call only waits a second and retries.
                            if (!sharedPreferences.getBoolean("getting_ar",false)) {
                                // Especificamos que se obtengan nuevos tokens de autenticacion
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("get_ar", true);
                                editor.commit();

                                NetworkUtil.getTokens(Paradas.this,
                                                      sharedPreferences);

                            }
                            // Reintentar la obtencion de la info. de la parada despues de un segundo
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The retry reuses the same layout and code, so the window
                                    // that was open is the one that gets filled.
                                    getInfoParadas(layout, codigo);
                                }
                            }, 1000);
                        } else {
                            showInfoError(layout);
                        }
                    }
                }) {
            /**
             * Método para añadir autenticación a través de cabeceras HTTP
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // When no access token is stored, the header carries the placeholder "A".
                headers.put("Authorization", "Bearer " + sharedPreferences.getString("A", "A"));
                return headers;
            }
        };

        // Sin reintentos automaticos de la solicitud
        serverRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(serverRequest);
    }

    /**
     * Replaces the list with one error row that has no line or itinerary, and hides the spinner.
     */
    private void showInfoError(LinearLayout layout) {
        final ListView lista = (ListView) layout.findViewById(R.id.info_list);
        final View loadingPanel = layout.findViewById(R.id.loadingPanel);

        ArrayList<InfoListEntrada> entradas = new ArrayList<>();
        entradas.add(new InfoListEntrada(
                null,
                "Error al obtener los datos.\nInténtelo más tarde",
                null));

        lista.setAdapter(new InfoListAdapter(Paradas.this, R.layout.info_window_paradas_view, entradas));
        lista.setVisibility(View.VISIBLE);
        loadingPanel.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_LOCATION_STATE:
                // Once granted, it registers the same listener for both providers as onResume
                // does.
                if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // set the GPS provider for fine coordinates
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);

                    // set the network provider for coarse coordinates while GPS calibrates
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
                } else {
                    // A denial only shows this toast. The user marker stays at the stored
                    // coordinates.
                    Toast.makeText(this, "No se pudo determinar la ubicación del usuario",
                            Toast.LENGTH_LONG).show();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sets up the map, user marker, stop overlay and listeners, then starts the stop download. The
     * permission request here does not wait for an answer.
     */
    public void inicializarMapa() {
        PermissionUtil.requestPermission(this,
                REQUEST_PERMISSION_LOCATION_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        //------------- MAPS CONFIG ------------------------
        map = (MapView) findViewById(R.id.map);


        // A custom tile source is set only for PY and AR.
        if ("PY".equals(sharedPreferences.getString("PAIS", "PY")) ||
                "AR".equals(sharedPreferences.getString("PAIS", "PY"))
                ) {
            setMapTileSource();
        }

        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);
        IMapController mapController = map.getController();
        // Starts at zoom 14 over the stored coordinates until the first fix recentres it.
        mapController.setZoom(zoom_mapa);
        mapController.setCenter(ASUNCION);
        map.setTilesScaledToDpi(true);

        //Ubicacion Actual del Usuario
        // Habilitar ubicacion actual del usuario
        currentLocation = new Location("");
        // Seeded with the stored coordinates so the centre button has a target before any fix
        // arrives.
        currentLocation.setLatitude(LATITUD);
        currentLocation.setLongitude(LONGITUD);

        //Agregar Loc. actual al mapa usando un marker
        Drawable locationIcon = ContextCompat.getDrawable(this, R.drawable.marker_usuario_osm);
        locationMarker = new Marker(map);
        locationMarker.setIcon(locationIcon);
        // Puts the bottom centre of the icon on the position, so the pin's tip marks the spot.
        locationMarker.setAnchor(0.5f, 1.0f);
        locationMarker.setTitle("Mi ubicación");

        map.getOverlays().add(locationMarker); //agregar marker a mapa
        // Stop markers are added to this group later, so they appear without touching the overlay
        // list again.
        map.getOverlays().add(groupParadas); //agregar grupo de paradas a mapa

        // Shows the user marker at the stored coordinates until updateLoc moves it.
        setOverlayLoc(currentLocation);

        ImageButton ic_center_map_button = (ImageButton) findViewById(R.id.ic_center_map);
        // Animates to currentLocation, which is the last fix or the seeded stored point.
        ic_center_map_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GeoPoint locGeoPoint = new GeoPoint(
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude());
                map.getController().animateTo(locGeoPoint);
            }
        });

        // Every zoom and scroll checks the waiting stops again, so stops appear as their area
        // comes into view. Both callbacks return true.
        map.addMapListener(new MapListener() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                showPointInsideBoundingBox(datosParadasNoMostrados);
                map.invalidate();
                return true;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                showPointInsideBoundingBox(datosParadasNoMostrados);
                map.invalidate();
                return true;
            }
        });

        // Runs after the map listener and stop group exist, so the response's markers have
        // somewhere to go.
        getParadas();

        NetworkUtil.requestPais(this, null, map, editor, sharedPreferences);
    }

    public void setBtnFormUser() {

        // The button lives in the first drawer header view. This runs only when the header menu is
        // not limited for PE or AR.
        View layout = navigationView.getHeaderView(0);
        ImageButton img_btn = (ImageButton) layout.findViewById(R.id.btnUser);

        img_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shares the activity's queue with the form, creating it if no request has run
                // yet.
                if (queue == null) {
                    queue = Volley.newRequestQueue(Paradas.this);
                }
                // Both DialogUtil flags are cleared before showing the form, so it opens in its
                // plain mode rather than a QR or report mode.
                DialogUtil.setFromQR(false);
                DialogUtil.setFromDenuncias(false);
                DialogUtil.mostrarFormUsuario(Paradas.this, sharedPreferences, queue);
            }
        });
    }

    @Override
    protected void onDestroy() {
        DialogUtil.destruirFormUsuario();
        // Passing null removes every pending runnable: the token retries and the daily tile-source
        // refresh.
        handler.removeCallbacksAndMessages(null);
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    /**
     * Posts an analytics record each time a stop's window opens. It sends the uuid, device "A",
     * the stop code and, when a fix exists, the position. A 401 refreshes tokens and resends the
     * same data after one second; other errors are only logged.
     */
    public void sendPresionaParada(final JSONObject datosParada) {
        String url = NetworkUtil.URL_BASE + "/api/v3/analytics/presionaParada/";
        final Map<String, String> params = new HashMap<>();

        params.put("imei", uuid);
        params.put("device", "A");

        try {
            // A missing code is ignored, and the request goes out without the parada key.
            params.put("parada", datosParada.getString("codigo"));
        } catch (Exception e) {
        }

        if (userLocation != null) {
            // Longitude comes first, separated by a space: lon -57.63 and lat -25.28 give "-57.63
            // -25.28".
            params.put("ubicacion", userLocation.getLongitude() + " " + userLocation.getLatitude());
        }

        JsonObjectRequest serverRequest = new JsonObjectRequest(
                url,
                new JSONObject(params),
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

                // Only a 401 leads to a resend; any other failure ends after logging.
                if (error.getClass() == AuthFailureError.class &&
                        error.networkResponse.statusCode == 401) {

                    if (!sharedPreferences.getBoolean("getting_ar",false)) {
                        // Especificamos que se obtengan nuevos tokens de autenticacion
                        editor.putBoolean("get_ar", true);
                        editor.commit();

                        NetworkUtil.getTokens(Paradas.this,sharedPreferences);
                    }
                    // Reintentar el envio de datos despues de un segundo
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendPresionaParada(datosParada);
                        }
                    }, 1000);
                }
            }
        }) {
            /**
             * Método para añadir autenticación a través de cabeceras HTTP
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + sharedPreferences.getString("A", "A"));
                return headers;
            }
        };

        serverRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(serverRequest);
    }

    /**
     * Turns into markers the stops from datosParadas that lie inside the visible map box. The
     * stops outside are kept in datosParadasNoMostrados for later zooms and scrolls. A null or
     * empty array changes nothing.
     */
    public void showPointInsideBoundingBox(JSONArray datosParadas) {

        if (datosParadas == null) {
            return;
        }

        int length = datosParadas.length();

        if (length > 0) {
            try {
                BoundingBox limitesMapa = map.getBoundingBox();

                double north = limitesMapa.getLatNorth();
                double south = limitesMapa.getLatSouth();
                double east = limitesMapa.getLonEast();
                double west = limitesMapa.getLonWest();

                // The four corners go NW, NE, SE, SW, so the ring walked by insidePolygon follows
                // the box edges in order.
                GeoPoint point1 = new GeoPoint(north, west);
                GeoPoint point2 = new GeoPoint(north, east);
                GeoPoint point3 = new GeoPoint(south, east);
                GeoPoint point4 = new GeoPoint(south, west);

                ArrayList<GeoPoint> polygon = new ArrayList<>();
                polygon.add(point1);
                polygon.add(point2);
                polygon.add(point3);
                polygon.add(point4);

                // Paradas que quedan fuera del area visible, para mostrarlas mas tarde
                JSONArray auxJsonArray = new JSONArray();

                // One drawable is fetched per pass and shared by every marker made in it.
                Drawable markerIcon = ContextCompat.getDrawable(this, R.drawable.parada_de_bus);

                for (int i = 0; i < length; i++) {
                    JSONObject datosParada = datosParadas.getJSONObject(i);
                    String location = datosParada.getString("ubicacion");

                    // ubicacion is "lat,lon"; for example "-25.3,-57.6" gives lat -25.3 and lon
                    // -57.6.
                    String[] coordenadas = location.split(",");
                    double lat = Double.parseDouble(coordenadas[0]);
                    double lon = Double.parseDouble(coordenadas[1]);
                    GeoPoint paradaPoint = new GeoPoint(lat, lon);

                    if (insidePolygon(paradaPoint, polygon)) {

                        Marker myMarker = new Marker(map);
                        myMarker.setIcon(markerIcon);
                        myMarker.setAnchor(0.5f, 1.0f);
                        myMarker.setTitle(datosParada.getString("codigo"));
                        myMarker.setPosition(paradaPoint);
                        // Each marker gets its own info window holding that stop's JSON and point.
                        myMarker.setInfoWindow(new MyInfoWindow(R.layout.info_window_paradas, datosParada, paradaPoint));

                        groupParadas.add(myMarker);
                    } else {
                        auxJsonArray.put(datosParada);
                    }
                }
                // A parse failure jumps to the catch before this line. The pass is then abandoned
                // and the earlier pending list is kept, while markers already added stay on the
                // map.
                datosParadasNoMostrados = auxJsonArray;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ray-casting test of point against polygon. It returns false for an empty polygon.
     */
    public boolean insidePolygon(GeoPoint point, ArrayList<GeoPoint> polygon) {

        // Both coordinates are used as absolute values. For points and corners on one side of the
        // equator and of the prime meridian this mirrors all of them alike and keeps the answer. x
        // is latitude and y is longitude.
        double x = Math.abs(point.getLatitude()), y = Math.abs(point.getLongitude());
        boolean inside = false;

        if (polygon.isEmpty()) {
            return inside;
        }

        int sides = polygon.size();

        double p0x = Math.abs(polygon.get(0).getLatitude());
        double p0y = Math.abs(polygon.get(0).getLongitude());

        double p1x = 0;
        double p1y = 0;

        double xints = 0;

        // Ray casting: cada cruce de un lado del poligono alterna el estado
        for (int i = 0; i <= sides; i++) {
            p1x = Math.abs(polygon.get(i % sides).getLatitude());
            p1y = Math.abs(polygon.get(i % sides).getLongitude());

            // Since y > min is strict and y <= max is not, a ray through a shared vertex counts
            // once. Horizontal edges, where min equals max, never pass.
            if (y > Math.min(p0y, p1y)) {
                if (y <= Math.max(p0y, p1y)) {
                    if (x <= Math.max(p0x, p1x)) {
                        if (p0y != p1y) {
                            // xints is where the edge meets the horizontal line through y.
                            // Example: a box spanning absolute lat 25–26 and lon 57–58, with the
                            // point at 25.5, 57.5. Only the edge from (26,57) to (26,58) passes
                            // every test, giving xints 26. The single toggle leaves inside true.
                            xints = ((y - p0y) * (p1x - p0x) / (p1y - p0y)) + p0x;
                        }
                        // An edge of constant latitude toggles whenever x is at or below it, with
                        // no interpolation needed.
                        if ((p0x == p1x) || (x <= xints)) {
                            inside = !inside;
                        }
                    }
                }
            }

            p0x = p1x;
            p0y = p1y;
        }

        return inside;
    }

    /**
     * Applies the map key stored for today and reschedules itself for the next midnight. If the
     * stored key date is not today, it asks NetworkUtil.getMapApiKey and checks again after two
     * seconds. It always posts itself again, so it runs until onDestroy clears the handler.
     */
    public void setMapTileSource() {

        // Default delay. It stays in use when the date is not today and when computing the wait
        // fails.
        long espera = 2000;
        Date dateNow = new Date();

        if (sharedPreferences.getString("KDate", "").equals(Constantes.dateFormat.format(dateNow))) {

                // After the first application this stays false, so later passes on a matching date
                // only reschedule.
                if (banTileSource) {
                    map.setTileSource(NetworkUtil.getTileSource(sharedPreferences.getString("K",""), sharedPreferences.getString("PAIS","PY")));
                    banTileSource = false;
                    map.invalidate();
                }

            try {
                //calcular el tiempo que falta para que empiece un nuevo dia
                Calendar c = Calendar.getInstance();
                c.setTime(dateNow); // PARA DIAS
                c.add(Calendar.DATE, 1); // For 1 Days after

                // Tomorrow's date plus " 00:00:00", minus now, is the wait until the next day. At
                // 18:30 this gives 5.5 h, 19,800,000 ms.
                espera = Constantes.dateTimeFormat.parse(Constantes.dateFormat.format(c.getTime()) + " 00:00:00").getTime() - dateNow.getTime();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ErrorDate", e.getMessage());
            }
        } else { //Significa que la fecha guardada es de un dia diferente.
            // The date differs or is missing, so the key is requested again. The two-second
            // recheck then finds it once it is stored.
            NetworkUtil.getMapApiKey(this, sharedPreferences, uuid, map);
        }

        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        setMapTileSource();
                    }
                },
                espera);
    }

    /**
     * Downloads the whole stop list for the stored country. It adds the user's position when a fix
     * exists and uses the same bearer header and one-second 401 retry as the other requests.
     */
    public void getParadas() {

        String ubicacion = "";

        if (userLocation != null) {
            // %20 is a URL-encoded space, so the position travels as "lon lat", the same form
            // sendPresionaParada uses.
            ubicacion = "&ubicacion=" + userLocation.getLongitude() + "%20" + userLocation.getLatitude();
        }

        String url = URL_BASE + "?pais=" + sharedPreferences.getString("PAIS", "PY") +
                "&device=A&accion=P" + "&imei=" + uuid + ubicacion;

        JsonArrayRequest postRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        // Only logs; the markers were already handled in parseNetworkResponse.
                        Log.i("INFO ConsultarParadas", "Listo");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("ERROR ConsultarParadas", error.toString());
                // Other errors are only logged, and the map then shows no stops.
                if (error.getClass() == AuthFailureError.class &&
                        error.networkResponse.statusCode == 401) {
                    if (!sharedPreferences.getBoolean("getting_ar",false)) {
                        // Especificamos que se obtengan nuevos tokens de autenticacion
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("get_ar", true);
                        editor.commit();

                        NetworkUtil.getTokens(Paradas.this,sharedPreferences);
                    }

                    // Reintentar la obtencion de las paradas despues de un segundo
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getParadas();
                        }
                    }, 1000);
                }
            }
        }) {

            // Volley runs this method on its worker thread, not the UI thread. The stops are
            // placed on the map from here, on the UI thread, so onResponse only logs.
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {

                try {
                    /**
                     * Los caracteres con tilde y algunos de puntuación, en su forma en string,
                     * se muestran mal formados, de ahí tenemos que rehacer ese string a utf-8
                     */
                    String utf8String = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                    // Parsing stays on the worker thread; only the marker work is handed to the UI
                    // thread.
                    final JSONArray resultado = new JSONArray(utf8String);

                    // The markers and the pending list are also changed by the map listener on
                    // the UI thread, and views are redrawn there, so both are posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new list goes through the box check in full. Stops outside it
                            // replace whatever was waiting before.
                            showPointInsideBoundingBox(resultado);
                            map.invalidate();
                        }
                    });

                    return Response.success(resultado, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    // Decode and JSON failures both become a ParseError, which reaches the error
                    // listener without posting any markers.
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + sharedPreferences.getString("A", "A"));
                return headers;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (queue == null) {
            queue = Volley.newRequestQueue(Paradas.this);
        }
        queue.add(postRequest);
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    private class InfoListAdapter extends BaseAdapter {
        /**
         * Used only to get the layout inflater for new rows.
         */
        private Context contexto;
        private ArrayList<InfoListEntrada> entradas;
        /**
         * Row layout resource inflated for each new row.
         */
        private int R_layout_IdView;

        public InfoListAdapter(Context contexto, int R_layout_IdView, ArrayList<InfoListEntrada> entradas) {
            this.contexto = contexto;
            this.entradas = entradas;
            this.R_layout_IdView = R_layout_IdView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listEntrada = convertView;

            // A recycled row is reused as is. onEntrada then rewrites or hides its fields.
            if (listEntrada == null) {
                LayoutInflater inflater = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the row is not attached here; the ListView adds
                // it.
                listEntrada = inflater.inflate(R_layout_IdView, null);
            }

            onEntrada(entradas.get(position), listEntrada);
            return listEntrada;
        }

        @Override
        public int getCount() {
            return entradas.size();
        }

        @Override
        public Object getItem(int position) {
            return entradas.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so tapping a bus row does nothing.
            return false;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows have no other identity.
            return position;
        }

        /**
         * Only non-null fields are written and made visible; null ones are hidden, since a
         * recycled row may show an earlier entry. An error row fills only distanciaTiempo.
         */
        public void onEntrada(InfoListEntrada entrada, View listEntrada) {
            // A null entry leaves the row's views as they were.
            if (entrada != null) {
                String linea_aire_rampa = entrada.lineaAireRampa;
                TextView infoLineaAireRampa = (TextView) listEntrada.findViewById(R.id.linea_aire_rampa);
                if (infoLineaAireRampa != null && linea_aire_rampa != null) {
                    infoLineaAireRampa.setText(linea_aire_rampa);
                    infoLineaAireRampa.setVisibility(View.VISIBLE);
                } else if (infoLineaAireRampa != null) {
                    infoLineaAireRampa.setVisibility(View.GONE);
                }

                String dist_tiempo = entrada.distanciaTiempo;
                TextView infoDistTiempo = (TextView) listEntrada.findViewById(R.id.distancia_tiempo);
                if (infoDistTiempo != null && dist_tiempo != null) {
                    infoDistTiempo.setText(dist_tiempo);
                    infoDistTiempo.setVisibility(View.VISIBLE);
                }

                String itinerario = entrada.itinerario;
                TextView infoItinerario = (TextView) listEntrada.findViewById(R.id.itinerario);
                if (infoItinerario != null && itinerario != null) {
                    infoItinerario.setText(itinerario);
                    infoItinerario.setVisibility(View.VISIBLE);
                } else if (infoItinerario != null) {
                    infoItinerario.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * One list row. Error rows pass null for line and itinerary and put the message in
     * distanciaTiempo.
     */
    private class InfoListEntrada {
        public String lineaAireRampa;
        public String distanciaTiempo;
        public String itinerario;

        public InfoListEntrada(String lineaAireRampa, String distanciaTiempo, String itinerario) {
            this.lineaAireRampa = lineaAireRampa;
            this.distanciaTiempo = distanciaTiempo;
            this.itinerario = itinerario;
        }
    }

    /**
     * Info window for one stop marker. Opening it closes the others on the map, fills the header
     * from the stop JSON, loads the buses and reports the tap.
     */
    private class MyInfoWindow extends InfoWindow {
        JSONObject datosParada;
        GeoPoint markerLocation;

        public MyInfoWindow(int layoutResId, JSONObject datosParada, GeoPoint location) {
            // Bound to the activity's map, so each window opens over this map.
            super(layoutResId, map);
            this.datosParada = datosParada;
            markerLocation = location;
        }

        @Override
        public void onOpen(Object item) {
            // Runs first, so at most one stop window stays open at a time.
            closeAllInfoWindowsOn(map);
            final LinearLayout layout = (LinearLayout) mView.findViewById(R.id.info_window_paradas);
            LinearLayout btnRefrescarLayout = (LinearLayout) mView.findViewById(R.id.refresh_parada);
            LinearLayout btnCerrarLayout = (LinearLayout) mView.findViewById(R.id.close_parada);

            TextView codigoParada = (TextView) mView.findViewById(R.id.codigo_parada);
            TextView direccionParada = (TextView) mView.findViewById(R.id.direccion_parada);
            String codigo = null, direccion = null;

            // A missing codigo or direccion throws before getInfoParadas, so no bus list loads and
            // the header keeps its layout text.
            try {
                codigo = datosParada.getString("codigo");
                direccion = datosParada.getString("direccion");
                getInfoParadas(layout, codigo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Code and address are written only when present and not the text "null" that org.json
            // gives for a JSON null.
            if (codigo != null && !"null".equals(codigo)) {
                codigoParada.setText(codigo);
            }
            if (direccion != null && !"null".equals(direccion)) {
                direccionParada.setText(direccion);
            }

            btnRefrescarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Refresh reads the code from the JSON again and reruns the same request
                        // into this window's list.
                        getInfoParadas(layout, datosParada.getString("codigo"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            btnCerrarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            // Sent on every open, including an open whose bus lookup failed.
            sendPresionaParada(datosParada);

        }

        /**
         * Nothing to release on close; pending requests still fill the layout when they return.
         */
        @Override
        public void onClose() {
        }
    }

}
