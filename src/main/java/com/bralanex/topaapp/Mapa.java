/*
 * Shows an osmdroid map with a marker for the user's position, and a drawer menu that leads to the
 * app's other screens. onCreate reads the stored country and coordinates and sets the get_ar
 * flags. inicializarMapa then asks for location permission, builds the map and marker, and starts
 * the daily tile-source check. Location fixes from the GPS and network providers go to one
 * listener, registered in onResume and removed in onPause, which feeds updateLoc. updateLoc
 * recenters the map on the first fix only and keeps currentLocation, which the center button
 * reads. setMapTileSource reposts itself on the handler, every 2 s while the stored key is stale
 * and then at each midnight.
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
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bralanex.topaapp.util.Constantes;
import com.bralanex.topaapp.util.DialogUtil;
import com.bralanex.topaapp.util.NetworkUtil;
import com.bralanex.topaapp.util.PermissionUtil;

import java.util.Calendar;
import java.util.Date;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class Mapa extends AppCompatActivity {

    /**
     * Initial map center, built from the stored LATITUD and LONGITUD or their defaults.
     */
    GeoPoint ASUNCION;
    /**
     * Last known position: seeded from the stored coordinates in inicializarMapa, so the center
     * button has a target before any fix, then replaced by every fix.
     */
    Location currentLocation;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    LocationManager locationManager;
    Toolbar toolbar;
    RequestQueue queue;
    /**
     * Created with the activity on the main thread; it runs the repeating setMapTileSource passes.
     */
    Handler handler = new Handler();
    double LATITUD;
    double LONGITUD;
    /**
     * Null when no uuid has been stored; passed to getMapApiKey when a new key is needed.
     */
    String uuid;
    /**
     * Created in inicializarMapa; setOverlayLoc does nothing while it is still null.
     */
    Marker locationMarker;

    /**
     * Passed to requestPermission and matched in onRequestPermissionsResult to recognise the
     * answer.
     */
    private final static int REQUEST_PERMISSION_LOCATION_STATE = 1;
    private MapView map;
    /**
     * True until the tile source has been set once; after that, setMapTileSource passes only
     * reschedule themselves.
     */
    boolean banTileSource = true;
    int zoom_mapa = 14;
    /**
     * Lets only the first fix recenter the map, so later fixes move the marker without undoing the
     * user's panning.
     */
    boolean firstTimeUbication = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so whatever it configures is in place when the layout
        // holding the MapView is inflated.
        NetworkUtil.configMapa(this);
        setContentView(R.layout.activity_mapa);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // An empty title leaves only the toolbar and the drawer icon.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPreferences.edit();
        // Null if no uuid has been saved yet.
        uuid = sharedPreferences.getString("uuid", null);

        // Missing values fall back to the defaults, so on a first run with nothing stored the map
        // centers on (-25.2836696, -57.6336015).
        LATITUD = NetworkUtil.getDouble(sharedPreferences, "LATITUD", -25.2836696);
        LONGITUD = NetworkUtil.getDouble(sharedPreferences, "LONGITUD", -57.6336015);
        ASUNCION = new GeoPoint(LATITUD, LONGITUD);

        // Se especifica que se deben obtener/actualizar los tokens de autenticacion
        editor.putBoolean("getting_ar", false);
        // get_ar becomes true when either the A or the R preference is empty, and false only when
        // both hold text; getting_ar is always reset to false first.
        if ("".equals(sharedPreferences.getString("A", "")) ||
                "".equals(sharedPreferences.getString("R", ""))) {
            editor.putBoolean("get_ar", true);
        } else {
            editor.putBoolean("get_ar", false);
        }
        // commit writes synchronously, so both flags are stored before onCreate goes on.
        editor.commit();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The menu is only wired when the layout has a nav_view.
        if (navigationView != null) {
            setupNavigationDrawerContent(navigationView);

            // PAIS defaults to PY, so with no stored country every item stays visible and the user
            // button is wired.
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

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        //Inicializar y verificar si está el GPS activo
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS is only checked when online, so an offline user sees just the connection message.
        if (!NetworkUtil.isConectado(this)) { //Verificar internet
            DialogUtil.mostrarMensaje(this, "Error de Conexión", "Necesita estar conectado a internet para utilizar el servicio.");
        } else if (!NetworkUtil.isGPSActivo(this)) {
            NetworkUtil.habilitarGPS(this);
        }

        // Reports a screen view named Mapa through the application's analytics tracker; the
        // application object must be a MyAnalytics for the cast to succeed.
        Tracker t = ((MyAnalytics) getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        t.setScreenName("Mapa");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Runs last so the toolbar, the preferences and LATITUD/LONGITUD are ready when the map is
        // built.
        inicializarMapa();
    }

    /**
     * Only position changes are acted on; the provider status callbacks are left empty.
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
        // Both providers are registered with 0 ms and 0 m minimums, so every fix from either one
        // reaches updateLoc.
        if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // removeUpdates matches by listener, so it needs the same myLocationListener instance
            // that was registered in onResume.
            locationManager.removeUpdates(myLocationListener);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only when the drawer is closed does it ask whether to
        // leave.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The No button has a null listener, so it only dismisses the dialog.
            new AlertDialog.Builder(this)
                    .setMessage("¿Estás seguro que quieres salir?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Mapa.this.finish();
                        }
                    }).setNegativeButton("No", null).show();
        }
    }

    private void setupNavigationDrawerContent(NavigationView navigationView) {
        // Marks this screen's own entry as the current one.
        navigationView.getMenu().findItem(R.id.topa_bus).setChecked(true);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        Intent intent;
                        // Most items check themselves, close the drawer, start their screen and
                        // finish this activity. topa_bus only closes the drawer. topa_ayuda does
                        // not finish, so back from the tutorial returns to the map.
                        switch (menuItem.getItemId()) {
                            case R.id.topa_bus:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                break;
                            case R.id.topa_paradas:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Mapa.this, Paradas.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_transito:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Mapa.this, Transito.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_puntos:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Mapa.this, PuntosInteres.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_itinerarios:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Mapa.this, Itinerarios.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_lectorqr:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Mapa.this, MenuLectorQR.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_denuncias:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Mapa.this, Denuncias.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_como_llegar:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Mapa.this, ComoLlegar.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_ayuda:
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Mapa.this, Tutorial.class);
                                startActivity(intent);
                                break;
                            case R.id.topa_politica:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                intent = new Intent(Mapa.this, Politica.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.topa_cerrar:
                                // Asks the same confirmation as the back button before finishing.
                                new AlertDialog.Builder(Mapa.this)
                                        .setMessage("¿Estás seguro que quieres salir?")
                                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Mapa.this.finish();
                                            }
                                        }).setNegativeButton("No", null).show();
                                break;
                        }
                        // Returns true for every id, unmatched ones included, so the tapped item
                        // is always treated as handled.
                        return true;
                    }
                });
    }

    private void updateLoc(Location loc) {
        // Fixes that arrive before the map exists, and null locations, are ignored.
        if (map != null && loc != null) {
            // For example, the first fix recenters the map and clears the flag; a second fix only
            // moves the marker.
            if (firstTimeUbication) {
                map.getController().setCenter(new GeoPoint(loc.getLatitude(), loc.getLongitude()));
                firstTimeUbication = false;
            }
            // Stored so that the center button animates to the newest fix.
            currentLocation = loc;
            setOverlayLoc(currentLocation);
            // Redraws the map so the marker shows at its new position.
            map.invalidate();
        }
    }

    private void setOverlayLoc(Location overlaylocation) {
        // Null-checked because it is called both while the map is being set up and on each fix.
        if (map != null && locationMarker != null && overlaylocation != null) {
            locationMarker.setPosition(new GeoPoint(overlaylocation));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_LOCATION_STATE:
                // Checks the actual grant state instead of reading grantResults, then starts
                // updates as onResume does. If permission is refused, a toast is shown and the
                // marker stays at the stored coordinates.
                if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
                } else {
                    Toast.makeText(this, "No se pudo determinar la ubicación del usuario",
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Any other request code is passed on to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void inicializarMapa() {
        // The answer arrives later in onRequestPermissionsResult; setup goes on without waiting
        // for it.
        PermissionUtil.requestPermission(this,
                REQUEST_PERMISSION_LOCATION_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        //------------- MAPS CONFIG ------------------------
        map = (MapView) findViewById(R.id.map);

        // Only PY and AR start the daily tile-source check; any other country skips
        // setMapTileSource.
        if ("PY".equals(sharedPreferences.getString("PAIS", "PY")) ||
                "AR".equals(sharedPreferences.getString("PAIS", "PY"))) {
            setMapTileSource();
        }

        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);
        IMapController mapController = map.getController();
        // Starts at zoom 14 on ASUNCION until the first fix recenters the map.
        mapController.setZoom(zoom_mapa);
        mapController.setCenter(ASUNCION);
        // Scales the tiles to the screen density.
        map.setTilesScaledToDpi(true);

        //Ubicacion Actual del Usuario
        currentLocation = new Location("");
        // Seeded from the stored coordinates, so the marker and the center button work before the
        // first fix.
        currentLocation.setLatitude(LATITUD);
        currentLocation.setLongitude(LONGITUD);

        //Agregar Loc. actual al mapa usando un marker
        Drawable locationIcon = ContextCompat.getDrawable(this, R.drawable.marker_usuario_osm);
        locationMarker = new Marker(map);
        locationMarker.setIcon(locationIcon);
        // The anchor (0.5, 1.0) places the icon's bottom center on the position.
        locationMarker.setAnchor(0.5f, 1.0f);
        locationMarker.setTitle("Mi ubicación");
        map.getOverlays().add(locationMarker);

        // Places the marker at the seeded location right away.
        setOverlayLoc(currentLocation);

        ImageButton ic_center_map_button = (ImageButton) findViewById(R.id.ic_center_map);
        ic_center_map_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads currentLocation when clicked, so it always goes to the latest fix.
                map.getController().animateTo(new GeoPoint(
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude()));
            }
        });

        // Runs after the map and the marker are set up, since the map is passed in.
        NetworkUtil.requestPais(this, null, map, editor, sharedPreferences);
    }

    public void setBtnFormUser() {
        // Header view 0 holds the btnUser button.
        View layout = navigationView.getHeaderView(0);
        ImageButton img_btn = (ImageButton) layout.findViewById(R.id.btnUser);

        img_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The Volley queue is created on the first tap and reused for later taps.
                if (queue == null) {
                    queue = Volley.newRequestQueue(Mapa.this);
                }
                // Both flags are cleared before the form is shown, so it opens as coming from
                // neither the QR screen nor the reports screen.
                DialogUtil.setFromQR(false);
                DialogUtil.setFromDenuncias(false);
                DialogUtil.mostrarFormUsuario(Mapa.this, sharedPreferences, queue);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The user form is torn down before super.onDestroy.
        DialogUtil.destruirFormUsuario();
        super.onDestroy();
    }

    /**
     * Fija la fuente de teselas con la clave del dia y se reprograma: a medianoche si la clave
     * guardada es de hoy, si no pide una nueva y vuelve a comprobar en 2 segundos.
     */
    public void setMapTileSource() {
        // The 2000 ms default is kept when the key is stale or the midnight calculation fails.
        long espera = 2000;
        Date dateNow = new Date();

        // The stored K key is current only when KDate matches today's date formatted with the same
        // dateFormat.
        if (sharedPreferences.getString("KDate", "").equals(Constantes.dateFormat.format(dateNow))) {
            if (banTileSource) {
                // The tile source is built from the K key and the country.
                map.setTileSource(NetworkUtil.getTileSource(sharedPreferences.getString("K", ""), sharedPreferences.getString("PAIS", "PY")));
                banTileSource = false;
                map.invalidate();
            }

            try {
                //calcular el tiempo que falta para que empiece un nuevo dia
                Calendar c = Calendar.getInstance();
                c.setTime(dateNow);
                c.add(Calendar.DATE, 1);
                // Waits until the next midnight. For example, at 22:30:00, the next day's date
                // plus 00:00:00 minus now gives 5,400,000 ms. This relies on dateTimeFormat
                // parsing dateFormat's output followed by " 00:00:00".
                espera = Constantes.dateTimeFormat.parse(Constantes.dateFormat.format(c.getTime()) + " 00:00:00").getTime() - dateNow.getTime();
            } catch (Exception e) {
                // On a parse failure, espera stays at 2000 ms and the check runs again in 2 s.
                e.printStackTrace();
                Log.e("ErrorDate", e.getMessage());
            }
        } else {
            // Asks for a new key; the pass 2 s later checks KDate again, and this repeats until it
            // matches.
            NetworkUtil.getMapApiKey(this, sharedPreferences, uuid, map);
        }

        // Every pass schedules the next one, so the check keeps repeating: every 2 s while the key
        // is stale, then once at each midnight.
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        setMapTileSource();
                    }
                },
                espera);
    }
}
