/*
 * Shows an osmdroid map with a marker for the user's position and lets the user pick a transit
 * line and one of its itineraries in a search dialog, then draws that route as a polyline with an
 * info card. onCreate sets up the toolbar, drawer and preferences and ends with inicializarMapa,
 * which adds the marker and calls cargarLineas. The lines response builds the dialog through
 * initVentanaBuscador and sets dataLoad, so the search action can open it. Picking a line calls
 * cargarItinerarios to fill the second spinner, and "Ver" calls dibujarItinerario. All three
 * requests share one lazily created Volley queue, send a bearer header read from preference "A",
 * and on a 401 may call NetworkUtil.getTokens and retry after one second on the shared handler.
 * Location updates are registered in onResume and removed in onPause.
 */
package com.bralanex.topaapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.android.volley.Request;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class Itinerarios extends AppCompatActivity {

    /**
     * OSM ATRIBUTOS
     **/
    private MapView map;
    /**
     * Route overlay currently on the map, null until the first successful draw; dibujarItinerario
     * removes it before each new request so at most one route is shown.
     */
    Polyline itinerario;
    /**
     * User marker created in inicializarMapa during onCreate; setOverlayLoc dereferences it, which
     * works because location updates are only registered afterwards.
     */
    Marker locationMarker;
    /**
     * Main-thread handler used for the one-second 401 retries and the repeating tile-source
     * refresh; onDestroy drops every pending callback on it.
     */
    Handler handler = new Handler();
    /**
     * True until setMapTileSource first applies a tile source, so later scheduled runs don't reset
     * the source again.
     */
    boolean banTileSource = true;

    /**
     * VARIABLES DE CONTROL
     **/
    GeoPoint ASUNCION;
    /**
     * Initial zoom level applied in inicializarMapa.
     */
    int zoom_mapa = 14;
    /**
     * firstTimeUbication lets only the first fix recenter the map; dataLoad turns true once the
     * lines response has built the search dialog, and the search action does nothing before that.
     */
    boolean firstTimeUbication = true, dataLoad = false;

    /**
     * COMPONENTES DEL UI
     **/
    Dialog myDialog;
    DrawerLayout drawerLayout;
    /**
     * Maps each displayed line label, such as "Linea 12", to the company id from the server; the
     * "Ver" button and the line spinner look ids up by the selected text.
     */
    HashMap<String, String> spinnerLineaDatos = new HashMap<>();
    /**
     * Maps itinerary name to its pk; it is never cleared, so entries from earlier lines stay and a
     * repeated name keeps the latest pk.
     */
    HashMap<String, String> spinnerItinerarioDatos = new HashMap<>();
    NavigationView navigationView;
    /**
     * Container that receives the inflated itinerary card in showInfoWindowItinerario.
     */
    LinearLayout infoWindow;
    Toolbar toolbar;
    /**
     * Filled in onCreate; getWidth reads its density to size the route stroke.
     */
    DisplayMetrics metrics = new DisplayMetrics();

    /**
     * UBICACION DEL USUARIO
     */
    private static final int REQUEST_PERMISSION_LOCATION_STATE = 2;
    /**
     * Obtained in onCreate and used by onResume, onPause and the permission callback.
     */
    LocationManager locationManager;
    /**
     * Null until the first fix arrives, so request URLs leave out the ubicacion parameter until
     * then.
     */
    Location userLocation;
    /**
     * Seeded with the saved coordinates in inicializarMapa, then replaced by each fix; the center
     * button animates to it.
     */
    Location currentLocation = new Location("");
    /**
     * Saved coordinates read in onCreate, with defaults when no value is stored; they give the
     * first map center.
     */
    double LATITUD, LONGITUD;

    /**
     * OTROS ATRIBUTOS
     **/
    String uuid;
    /**
     * The editor is shared by onCreate and the 401 handlers, which commit "get_ar" through it.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Created on first use by whichever request or the user form needs it, then reused.
     */
    RequestQueue queue;

    /**
     * The order matters: configMapa runs before setContentView, and inicializarMapa runs last
     * because it needs the preferences, uuid and ASUNCION set up above.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NetworkUtil.configMapa(this);

        setContentView(R.layout.activity_itinerarios);

        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPreferences.edit();

        // May be null, in which case the text "null" is appended to the request URLs.
        uuid = sharedPreferences.getString("uuid", null);

        LATITUD = NetworkUtil.getDouble(sharedPreferences, "LATITUD", -25.2836696);
        LONGITUD = NetworkUtil.getDouble(sharedPreferences, "LONGITUD", -57.6336015);
        ASUNCION = new GeoPoint(LATITUD, LONGITUD);

        //configurar "Navigation Drawer"
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupNavigationDrawerContent(navigationView);
            // For country "PE" or "AR" (default "PY") four menu items and the header user button
            // are hidden; any other country gets the user-form button wired instead.
            if ("PE".equals(sharedPreferences.getString("PAIS", "PY")) || "AR".equals(sharedPreferences.getString("PAIS", "PY"))) {
                navigationView.getMenu().findItem(R.id.topa_transito).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_denuncias).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_lectorqr).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_puntos).setVisible(false);
                View headerView = navigationView.getHeaderView(0);
                ImageButton btnFormUser = (ImageButton) headerView.findViewById(R.id.btnUser);
                btnFormUser.setVisibility(View.GONE);
            } else {
                setBtnFormUser();
            }
        }

        // Created empty here; initVentanaBuscador sets its content once the lines arrive.
        myDialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth);

        infoWindow = (LinearLayout) findViewById(R.id.info_window_itinerario);

        // Links the drawer to the toolbar's navigation icon and syncs the icon with the drawer's
        // current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        //verificar si se encuentra conectado a internet
        if (!NetworkUtil.isConectado(this)) {
            // Offline, only the message is shown; the GPS prompt is reached only when connected.
            DialogUtil.mostrarMensaje(this, "Error de Conexión",
                    "Necesita estar conectado a internet para utilizar el servicio.");
        } else {
            //verificar si el gps se encuentra habilitado
            if (!NetworkUtil.isGPSActivo(this)) {
                NetworkUtil.habilitarGPS(this);
            }
        }

        // Reports a screen view named "Itinerarios" to the app tracker.
        Tracker mTracker = ((MyAnalytics) getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        mTracker.setScreenName("Itinerarios");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Resets "getting_ar" to false and sets "get_ar" true when either stored string "A" or "R"
        // is missing or empty; commit writes these synchronously before inicializarMapa starts its
        // requests.
        editor.putBoolean("getting_ar", false);
        if ("".equals(sharedPreferences.getString("A", "")) || "".equals(sharedPreferences.getString("R", ""))) {
            editor.putBoolean("get_ar", true);
        } else {
            editor.putBoolean("get_ar", false);
        }
        editor.commit();

        inicializarMapa();
    }

    /**
     * Only onLocationChanged acts, handing each fix to updateLoc; the provider callbacks are left
     * empty.
     */
    private LocationListener myLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            updateLoc(location);
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    @Override
    protected void onResume() {
        super.onResume();

        if (PermissionUtil.checkPermission(this, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)) {
            // Both GPS and network providers with zero minimum time and distance, so every fix
            // from either one reaches updateLoc and the latest fix wins.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (PermissionUtil.checkPermission(this, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)) {
            // Removes the same listener registered in onResume so no fixes arrive while paused.
            locationManager.removeUpdates(myLocationListener);
        }
    }

    @Override
    public void onBackPressed(){
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // An open drawer is closed first; otherwise the user must confirm before the activity
        // finishes.
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else{
            //Preguntar si sale o no de la aplicación
            new AlertDialog.Builder(this)
                    .setMessage("¿Estás seguro que quieres salir?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    /**
     * Configurar Navigation Drawer
     **/
    private void setupNavigationDrawerContent(NavigationView navigationView) {
        //Marcar itinerario seleccionado
        navigationView.getMenu().findItem(R.id.topa_itinerarios).setChecked(true);
        // Each item that opens another screen checks itself, closes the drawer, starts the target
        // activity and finishes this one, so back from there doesn't return here.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.topa_como_llegar:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent irComoLlegar = new Intent(Itinerarios.this, ComoLlegar.class);
                                startActivity(irComoLlegar);
                                finish();
                                return true;
                            case R.id.topa_bus:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent irBus = new Intent(Itinerarios.this, Mapa.class);
                                startActivity(irBus);
                                finish();
                                return true;
                            // Already on this screen, so the item only closes the drawer.
                            case R.id.topa_itinerarios:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                return true;
                            case R.id.topa_paradas:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent irParada = new Intent(Itinerarios.this, Paradas.class);
                                startActivity(irParada);
                                finish();
                                return true;
                            case R.id.topa_transito:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent iTransito = new Intent(Itinerarios.this, Transito.class);
                                startActivity(iTransito);
                                finish();
                                return true;
                            case R.id.topa_lectorqr:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent iLectorQR = new Intent(Itinerarios.this, MenuLectorQR.class);
                                startActivity(iLectorQR);
                                finish();
                                return true;
                            case R.id.topa_denuncias:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent iDenuncias = new Intent(Itinerarios.this, Denuncias.class);
                                startActivity(iDenuncias);
                                finish();
                                return true;
                            case R.id.topa_puntos:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent iPuntos = new Intent(Itinerarios.this, PuntosInteres.class);
                                startActivity(iPuntos);
                                finish();
                                return true;
                            case R.id.topa_politica:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent iPolitica = new Intent(Itinerarios.this, Politica.class);
                                startActivity(iPolitica);
                                finish();
                                return true;
                            // Help opens the tutorial without finishing, so back returns here;
                            // break falls through to the final return true.
                            case R.id.topa_ayuda:
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent iTutorial = new Intent(Itinerarios.this, Tutorial.class);
                                startActivity(iTutorial);
                                break;
                            // Exit asks for confirmation and finishes only on "Si".
                            case R.id.topa_cerrar:
                                new AlertDialog.Builder(Itinerarios.this)
                                        .setMessage("¿Estás seguro que quieres salir?")
                                        .setPositiveButton("Si", new DialogInterface.OnClickListener(){
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .setNegativeButton("No", null)
                                        .show();
                                break;
                        }
                        // Returns true for every id, including ones no case handles.
                        return true;
                    }
                });
    }

    /**
     * Ignores null fixes and calls before the map exists; only the first fix recenters the map,
     * later ones just move the marker, and both location fields then refer to the same object.
     */
    private void updateLoc(Location loc) {
        if (map != null && loc != null) {
            if (firstTimeUbication) {
                GeoPoint pos = new GeoPoint(loc.getLatitude(), loc.getLongitude());
                map.getController().setCenter(pos); //Centra automaticamente al actualizar posicion
                firstTimeUbication = false;
            }
            currentLocation = loc;
            userLocation = currentLocation;
            setOverlayLoc(loc);
            map.invalidate();
        }
    }

    /**
     * Converts the Location to a GeoPoint and moves the existing marker; the caller redraws the
     * map.
     */
    private void setOverlayLoc(Location overlaylocation) {
        if (map != null) {
            GeoPoint overlocationGeoPoint = new GeoPoint(overlaylocation);
            //---------- Posición del icono (marcador) del usuario ----------
            locationMarker.setPosition(overlocationGeoPoint);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // On a grant this registers the same updates as onResume; on refusal it only shows a
            // toast, and the marker stays at the saved coordinates.
            case REQUEST_PERMISSION_LOCATION_STATE: {
                if (PermissionUtil.checkPermission(this, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
                } else
                    Toast.makeText(this, "No se pudo determinar la ubicación del usuario", Toast.LENGTH_LONG).show();
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * INICIALIZAR MAPA
     */
    public void inicializarMapa() {
        // The request comes first; its outcome arrives in onRequestPermissionsResult.
        PermissionUtil.requestPermission(this, REQUEST_PERMISSION_LOCATION_STATE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        map = (MapView) findViewById(R.id.map);

        // Only "PY" or "AR" get the custom tile source; other countries keep the map's default.
        if ("PY".equals(sharedPreferences.getString("PAIS", "PY")) || "AR".equals(sharedPreferences.getString("PAIS", "PY"))) {
            setMapTileSource();
        }

        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);

        IMapController mapController = map.getController();
        // Centers on the saved coordinates until the first fix recenters it.
        mapController.setCenter(ASUNCION);
        mapController.setZoom(zoom_mapa);
        map.setTilesScaledToDpi(true);

        // Gives the marker and center button a position before any fix arrives.
        currentLocation.setLatitude(LATITUD);
        currentLocation.setLongitude(LONGITUD);
        //Crear (Agregar) marcador del usuario
        Drawable ic_position = ContextCompat.getDrawable(this, R.drawable.marker_usuario_osm);
        locationMarker = new Marker(map);
        locationMarker.setIcon(ic_position);
        // Anchor at horizontal middle and bottom, so the icon's lower edge sits on the location.
        locationMarker.setAnchor(0.5f, 1.0f);
        locationMarker.setTitle("Mi ubicación");

        map.getOverlays().add(locationMarker);
        setOverlayLoc(currentLocation);

        ImageButton centrarMapa = (ImageButton) findViewById(R.id.ic_center_map);
        if (centrarMapa != null) {
            // Animates to the last fix, or to the saved coordinates when none has arrived.
            centrarMapa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    GeoPoint currentPos = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                    map.getController().animateTo(currentPos);
                }
            });
        }

        //Cargar lineas de la base de datos
        cargarLineas();
        // Called right after cargarLineas has queued its request.
        NetworkUtil.requestPais(this, null, map, editor, sharedPreferences);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        // This screen uses only the search action from the shared menu.
        menu.findItem(R.id.action_voice).setVisible(false);
        menu.findItem(R.id.action_options).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search action opens the dialog only after cargarLineas has built it.
        if (id == R.id.action_search && dataLoad) {
            myDialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the route stroke width from screen density: 1.0 or less gives 4, exactly 1.5 gives 6,
     * exactly 2 gives 8, and any other value, for example 1.33 or 3.0, gives 12.
     */
    public int getWidth(){
        int width = 0;
        if(metrics.density <= 1.0){
            width = 4;
        }else if(metrics.density == 1.5){
            width = 6;
        }else if(metrics.density == 2){
            width = 8;
        }else{
            width = 12;
        }
        return width;
    }

    /** INICIALIZAR VENTANA DE BUSCAR ITINERARIOS **/
    public void initVentanaBuscador(ArrayList<String> lineas){
        // Called from each successful lines response; it sets the dialog's layout and rebinds its
        // spinners and button.
        myDialog.setTitle("Ver Itinerario");
        myDialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimary);
        myDialog.setContentView(R.layout.buscador_mapa);
        myDialog.setCancelable(true);

        Window window = myDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        final Button btnBuscar = (Button) myDialog.findViewById(R.id.btnBuscar);
        View chkAire = myDialog.findViewById(R.id.chkAire);
        View chkRampa = myDialog.findViewById(R.id.chkRampa);
        final Spinner spinnerLinea = (Spinner) myDialog.findViewById(R.id.spnLinea);
        final Spinner spinnerItinerario = (Spinner) myDialog.findViewById(R.id.spnRamal);

        // Looks up the platform dialog title and divider ids by name; getIdentifier returns 0 when
        // a name doesn't exist, and the recoloring below is skipped then.
        int idColorDivision = myDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        int idColorTitulo = myDialog.getContext().getResources().getIdentifier("android:id/title", null, null);

        if (idColorDivision != 0) {
            View v = myDialog.findViewById(idColorDivision);
            v.setBackgroundResource(R.color.colorPrimary);
        }
        if (idColorTitulo != 0) {
            TextView textView = (TextView) myDialog.findViewById(idColorTitulo);
            textView.setTextColor(ContextCompat.getColor(this, R.color.input_color));
        }

        // The shared layout's two checkboxes aren't used on this screen.
        chkAire.setVisibility(View.GONE);
        chkRampa.setVisibility(View.GONE);

        //CARGAR LINEAS
        //se configura el arrayAdapter con una lista de lineas
        spinnerLinea.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lineas));

        //CARGAR rAMALES
        ArrayList<String> lineasItinerario = new ArrayList<>();
        // Index 0 is a placeholder, and the itinerary spinner stays disabled until a line is
        // chosen.
        lineasItinerario.add("Seleccione un itinerario...");
        cargarSpinnerItinerario(spinnerItinerario, lineasItinerario);
        spinnerItinerario.setEnabled(false);

        //evento de cambio de item del spinnerLinea de linea
        AdapterView.OnItemSelectedListener listenerLineas = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                String item_select = null;
                // Position 0 is the placeholder, so item_select stays null and cargarItinerarios
                // only resets the itinerary spinner; any real line opens a wait dialog that
                // cargarSpinnerItinerario or the error handler closes.
                if (pos != 0) {
                    item_select = spinnerLineaDatos.get(spinnerLinea.getSelectedItem().toString());
                    DialogUtil.mostrarDialogoEspera(Itinerarios.this, "Espere por favor", "Estamos cargando los itinerarios");
                }
                //cargar los rAMALES
                cargarItinerarios(item_select, spinnerItinerario);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        };
        //se añade el evento al spinnerLinea de linea
        spinnerLinea.setOnItemSelectedListener(listenerLineas);

        btnBuscar.setText("Ver");
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Position 0 is the placeholder and is ignored.
                    if (spinnerItinerario.getSelectedItemPosition() != 0) {
                        String linea = spinnerLinea.getSelectedItem().toString();
                        String datoItinerario = spinnerItinerario.getSelectedItem().toString();
                        String idItinerario = spinnerItinerarioDatos.get(datoItinerario);
                        String idEmpresa = spinnerLineaDatos.get(linea);
                        // Keeps the text before " (": for "Centro (Ida)" the "(" is at index 7, so
                        // substring(0, 6) gives "Centro"; a name without "(" makes substring
                        // throw, the catch below logs it and the dialog stays open.
                        String ramal = datoItinerario.substring(0, (datoItinerario.indexOf("(") - 1));

                        DialogUtil.mostrarDialogoEspera(Itinerarios.this, "Espere por favor", "Dibujando itinerario");

                        dibujarItinerario(idItinerario, linea, ramal, idEmpresa);

                        // Dismissed as soon as the request is queued, not when it answers.
                        myDialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /** CARGAR LINEAS DESDE EL SERVIDOR **/
    public void cargarLineas() {
        // Builds the lines URL from country, uuid and, once a fix exists, "&ubicacion=" with
        // longitude then latitude separated by an encoded space.
        String ubicacion = "";
        String url = NetworkUtil.URL_BASE + "/api/v3/empresas/?topa_itinerarios=0&pais=" + sharedPreferences.getString("PAIS", "PY") + "&device=A&accion=I&imei=" + uuid;

        if (userLocation != null) {
            ubicacion = "&ubicacion=" + userLocation.getLongitude() + "%20" + userLocation.getLatitude();
        }
        url += ubicacion;

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<String> lineas = new ArrayList<String>();
                lineas.add("Seleccione la linea...");
                String linea = "";

                // Each item becomes a label: "nacurutu" is shown as "Ñacurutu", any other value v
                // as "Linea v"; the label maps to the item's id, and an item that fails to parse
                // is logged and skipped.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject json_data = (JSONObject) response.get(i);
                        if(json_data.get("linea").toString().equals("nacurutu")){
                            linea = "Ñacurutu";
                        }else{
                            linea = "Linea " + json_data.get("linea").toString();
                        }
                        spinnerLineaDatos.put(linea, json_data.get("id").toString());
                        lineas.add(linea);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("Error al obtener LINEAS", "ERROR");
                    }
                }
                // Rebuilds the dialog with the placeholder plus all parsed labels, then enables
                // the search action.
                initVentanaBuscador(lineas);
                dataLoad = true;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ConsultarPosicion", error.toString());
                // Only a 401 auth failure is retried; any other error is just logged, dataLoad
                // stays false and the search action stays inert.
                if (error.getClass() == AuthFailureError.class && error.networkResponse.statusCode == 401) {
                    // The token call is skipped while "getting_ar" is true, but the retry below is
                    // still scheduled.
                    if (!sharedPreferences.getBoolean("getting_ar", false)) {
                        editor.putBoolean("get_ar", true);
                        editor.commit();
                        NetworkUtil.getTokens(Itinerarios.this, sharedPreferences);
                    }
                    // Retries after 1000 ms; each further 401 schedules another attempt.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            cargarLineas();
                        }
                    }, 1000);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Read when the request is sent, so a retry uses whatever value is stored by then;
                // "A" is sent when no value is stored.
                headers.put("Authorization", "Bearer " + sharedPreferences.getString("A", "A"));
                return headers;
            }
        };

        // Zero retries, so Volley never resends on its own; only the 401 handler re-issues the
        // request.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (queue == null)
            queue = Volley.newRequestQueue(this);

        queue.add(jsonArrayRequest);
    }

    /** CARGAR ITINERARIOS DESDE EL SERVIDOR **/
    public void cargarItinerarios(final String idEmpresa, final Spinner spinnerItinerario) {
        // The list always starts with the placeholder, so index 0 is never a real itinerary.
        final ArrayList<String> itinerarios = new ArrayList<String>();
        itinerarios.add("Seleccione un itinerario...");

        // A null id comes from the line placeholder: the spinner gets only the placeholder, is
        // disabled, and cargarSpinnerItinerario closes any wait dialog.
        if (idEmpresa == null) {
            spinnerItinerario.setEnabled(false);
            cargarSpinnerItinerario(spinnerItinerario, itinerarios);
            return;
        }

        // Only the company id is sent here, with no location or device parameters.
        String url = NetworkUtil.URL_BASE + "/api/v3/nombreItinerarios/?empresa=" + idEmpresa;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject json_data = (JSONObject) response.get(i);

                        // Each itinerary name maps to its pk for the "Ver" button; an item that
                        // fails to parse is logged and skipped.
                        spinnerItinerarioDatos.put(json_data.get("nombre").toString(), json_data.get("pk").toString());

                        itinerarios.add(json_data.get("nombre").toString());
                    } catch (JSONException e) {
                        Log.e("Obtener RAMALES", "RAMALES", e);
                    }
                }

                cargarSpinnerItinerario(spinnerItinerario, itinerarios); //cargar los rAMALES
                // Enabled only after a successful response has loaded the list.
                spinnerItinerario.setEnabled(true); //habilitar el selector de rAMALE
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ConsultarPosicion", error.toString());
                // A 401 keeps the wait dialog open while it retries; every other error closes it.
                if (error.getClass() == AuthFailureError.class && error.networkResponse.statusCode == 401) {
                    if (!sharedPreferences.getBoolean("getting_ar", false)) {
                        editor.putBoolean("get_ar", true);
                        editor.commit();
                        NetworkUtil.getTokens(Itinerarios.this, sharedPreferences);
                    }
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The retry reuses the same company id and spinner captured by this
                            // call.
                            cargarItinerarios(idEmpresa, spinnerItinerario);
                        }
                    }, 1000);
                } else {
                    DialogUtil.cerrarDialogoEspera();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedPreferences.getString("A", "A"));
                return headers;
            }
        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (queue == null)
            queue = Volley.newRequestQueue(this);

        queue.add(jsonArrayRequest);
    }

    /** CARGAR LOS ITINERARIOS EN EL SPINNER **/
    public void cargarSpinnerItinerario(final Spinner spinnerItinerario, final ArrayList<String> itinerarios){
        //se configura el arrayAdapter con una lista de rAMALES
        spinnerItinerario.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, itinerarios));
        // Closes the wait dialog on every call, including the reset path with a null id.
        DialogUtil.cerrarDialogoEspera();
    }

    /** DIBUJAR LINEA EN EL MAPA OSM **/
    public void dibujarItinerario(final String idItinerario, final String linea, final String ramal, final String idEmpresa) {
        // The previous route is removed first, so a call with a null id only clears the map.
        if(itinerario != null){
            map.getOverlays().remove(itinerario);
            map.invalidate();
        }

        if(idItinerario == null){
            return;
        }

        // Sends the map center, and the user's fix when there is one, each as longitude then
        // latitude separated by an encoded space.
        String ubicacion = "&ubicacion_mapa=" + map.getMapCenter().getLongitude() + "%20" + map.getMapCenter().getLatitude();
        String ubicacionUsuario = "";
        if (userLocation != null) {
            ubicacionUsuario = "&ubicacion=" + userLocation.getLongitude() + "%20" + userLocation.getLatitude();
        }
        String url = NetworkUtil.URL_BASE + "/api/v3/itinerarios/?itinerario=" + idItinerario + "&empresa=" + idEmpresa + "&device=A&menu=I&imei=" + uuid;

        url += ubicacion;
        url += ubicacionUsuario;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,  url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject datosItinerario = null;
                String[] waypoints = null;
                String nombreItinerario ="";
                String tiempo="";

                try {
                    // The reply is an object whose first key holds the itinerary data; any other
                    // keys are ignored.
                    String key = response.keys().next();
                    datosItinerario = (JSONObject) response.get(key);

                    // Waypoints are "lat,lng" pairs separated by ";":
                    // "-25.28,-57.63;-25.29,-57.64" gives two GeoPoints in that order.
                    waypoints = datosItinerario.getString("waypoints").split(";");
                    nombreItinerario = datosItinerario.getString("nombre");
                    // The "distancia" value is what the card shows as travel time.
                    tiempo = datosItinerario.getString("distancia");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("Error al obtener JSON", "ERROR");
                }

                String[] parts;
                ArrayList<GeoPoint> waypoints_list = new ArrayList<>();

                // If the JSON parse failed, no route is drawn, but the card is still shown with
                // empty name and time.
                if(waypoints != null) {
                    for (int i = 0; i < waypoints.length; i++) {
                        parts = waypoints[i].split(",");
                        Double lat = Double.parseDouble(parts[0]);
                        Double lng = Double.parseDouble(parts[1]);
                        GeoPoint geo = new GeoPoint(lat, lng);
                        waypoints_list.add(geo);
                    }

                    itinerario = new Polyline();

                    itinerario.setPoints(waypoints_list);
                    // Stroke width from getWidth; round caps and joins smooth the corners between
                    // segments.
                    itinerario.setWidth(getWidth());
                    itinerario.getPaint().setStrokeCap(Paint.Cap.ROUND);
                    itinerario.getPaint().setStrokeJoin(Paint.Join.ROUND);
                    itinerario.setTitle("Itinerario");
                    itinerario.setColor(getResources().getColor(R.color.color_linea));

                    // Zooms and animates so every waypoint fits on screen before the route is
                    // added.
                    map.zoomToBoundingBox(BoundingBox.fromGeoPoints(waypoints_list), true);

                    map.getOverlays().add(itinerario);
                    map.invalidate();
                }

                showInfoWindowItinerario(linea, ramal, nombreItinerario, tiempo);
                // Closes the wait dialog opened by the "Ver" button.
                DialogUtil.cerrarDialogoEspera();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR", error.toString());
                if (error.getClass() == AuthFailureError.class && error.networkResponse.statusCode == 401) {
                    if (!sharedPreferences.getBoolean("getting_ar", false)) {
                        editor.putBoolean("get_ar", true);
                        editor.commit();
                        NetworkUtil.getTokens(Itinerarios.this, sharedPreferences);
                    }
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The retry repeats the whole call, including removing the current
                            // overlay and rebuilding the URL.
                            dibujarItinerario(idItinerario, linea, ramal, idEmpresa);
                        }
                    }, 1000);
                } else {
                    DialogUtil.cerrarDialogoEspera();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedPreferences.getString("A", "A"));
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if(queue == null)
            queue = Volley.newRequestQueue(this);

        queue.add(jsonObjectRequest);
    }

    /**
     * VENTANA DE INFO ITINERARIO
     */
    public void showInfoWindowItinerario(String linea, String ramal, String itinerario, String tiempoRecorrido) {
        try {
            // The icon is looked up by name: "Linea 12" becomes "linea_12"; "Ñacurutu" has no
            // "Linea " prefix and is used unchanged, and getIdentifier returns 0 when no such
            // drawable exists.
            String replace = linea.replace("Linea ", "linea_");
            View view = LayoutInflater.from(this).inflate(R.layout.info_itinerario_card, null);

            ImageView iconoLinea = (ImageView) view.findViewById(R.id.iconoComoLlegar);
            TextView lineaTitulo = (TextView) view.findViewById(R.id.lineaComoLlegar);
            TextView itinerarioTitulo = (TextView) view.findViewById(R.id.itinerarioComoLlegar);
            TextView tituloViaje = (TextView) view.findViewById(R.id.viajeBus);
            TextView tiempoViajeTitulo = (TextView) view.findViewById(R.id.tiempoViajeBus);

            int imageResource = getResources().getIdentifier(replace, "drawable", "com.bralanex.topaapp");
            iconoLinea.setImageResource(imageResource);
            lineaTitulo.setText(linea);
            itinerarioTitulo.setText(ramal);

            tituloViaje.setText(itinerario);
            tiempoViajeTitulo.setText(tiempoRecorrido);

            // Replaces any previous card, so only one is shown.
            infoWindow.removeAllViews();
            infoWindow.addView(view);
            infoWindow.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            Log.e("ERROR", "Show info window itinerario", ex);
        }
    }

    /**
     * FORMULARIO PARA REGISTRAR USUARIOS
     */
    public void setBtnFormUser(){
        // Only wired for countries other than "PE" and "AR"; onCreate hides this button for those
        // two.
        View headerView = navigationView.getHeaderView(0);
        ImageButton btnFormUser = (ImageButton) headerView.findViewById(R.id.btnUser);

        btnFormUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creates the shared queue here if no request has yet, so the form always gets
                // one.
                if(queue == null)
                    queue = Volley.newRequestQueue(Itinerarios.this);

                // Both DialogUtil flags are cleared before the form opens from this screen.
                DialogUtil.setFromQR(false);
                DialogUtil.setFromDenuncias(false);

                DialogUtil.mostrarFormUsuario(Itinerarios.this, sharedPreferences, queue);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler stops pending retries and the tile-source refresh from running
        // after the activity is destroyed.
        DialogUtil.destruirFormUsuario();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /*
        TILE SOURCE
     */
    public void setMapTileSource(){
        // Runs again on its own: if "KDate" matches today's formatted date it applies the tile
        // source once and schedules the next run for the coming midnight; otherwise it calls
        // getMapApiKey and checks again after 2000 ms.
        Date currentDate = new Date();
        long miliseconds = 2000;

        if(sharedPreferences.getString("KDate","").equals(Constantes.dateFormat.format(currentDate))) {
            if (banTileSource) {
                // Built from the stored "K" value and the country, and applied only on the first
                // run that finds a matching date.
                map.setTileSource(NetworkUtil.getTileSource(sharedPreferences.getString("K",""), sharedPreferences.getString("PAIS", "PY")));
                banTileSource = false;
                map.invalidate();
            }

            try{
                Calendar c = Calendar.getInstance();
                c.setTime(currentDate);
                c.add(Calendar.DATE, 1);
                // Delay until midnight is tomorrow's date at " 00:00:00" minus now; at 23:00:00
                // that is 3,600,000 ms.
                miliseconds = Constantes.dateTimeFormat.parse(Constantes.dateFormat.format(c.getTime()) + " 00:00:00").getTime() - currentDate.getTime();
            }catch(Exception e){
                e.printStackTrace();
                Log.e("ErrorDate", e.getMessage());
                // If parsing fails, the next check is 2000 ms away.
                miliseconds = 2000;
            }

        }else{
            NetworkUtil.getMapApiKey(this, sharedPreferences, uuid, map);
        }

        // Each run schedules the next one; onDestroy's removeCallbacksAndMessages ends the chain.
        handler.postDelayed(new Runnable() {
            public void run() {
                setMapTileSource();
            }
        }, miliseconds);
    }
}
