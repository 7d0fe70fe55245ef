/*
 * Shows complaints on an osmdroid map, lets the user file a new one with a category, a location
 * and an optional photo, and lets them vote on existing ones through a REST backend. onCreate
 * wires views, the drawer and the form dialog, then inicializarMapa sets up the map and calls
 * getDenuncias, whose results become markers only while inside the visible box; the rest wait in
 * datosDenunciasNoMostrados for scroll and zoom events. Filing runs openTabs, setCategoria, the
 * dialog, the location spinner and guardarDenuncia, while a marker tap runs getVotaciones and then
 * enviarVoto. All four requests share one Volley queue, send a bearer header and repost themselves
 * after a 401.
 */
package com.bralanex.topaapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.bralanex.topaapp.adapter.ViewPagerDenunciasAdapter;
import com.bralanex.topaapp.util.Constantes;
import com.bralanex.topaapp.util.DialogUtil;
import com.bralanex.topaapp.util.NetworkUtil;
import com.bralanex.topaapp.util.PermissionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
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
 * Single activity holding all of its state in fields, so listeners, network callbacks and delayed
 * runnables created by one method read and change values set by another; nearly everything here
 * runs on the UI thread.
 */
public class Denuncias extends AppCompatActivity {

    /**
     * Log tag used when createImageFile records the path it created.
     */
    private final static String TAG = "DenunciasActivity";

    DrawerLayout drawerLayout;
    Toolbar toolbar;
    Menu menuBar;
    /**
     * Preferences are read throughout for the stored user id, the bearer value, the country and
     * the map key date; the editor writes the token flags and commits them synchronously.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Obtained in onCreate and then registered and unregistered with myLocationListener in
     * onResume and onPause.
     */
    LocationManager locationManager;
    /**
     * Seeded by inicializarMapa with the stored coordinates, then replaced by every fix in
     * updateLoc; the center button and the "Usar mi ubicación" spinner option both read it, so
     * they work before the first fix arrives.
     */
    Location currentLocation;

    //Mapa
    private MapView map;
    /**
     * locationMarker follows the user's fixes; ubicacionDenuncia is the marker for the complaint
     * being filed, disabled until a spinner option places it, and its position is what
     * guardarDenuncia sends and what the saved marker is drawn at.
     */
    Marker locationMarker, ubicacionDenuncia;
    /**
     * Lets only the first fix recenter the map, so later fixes move the user marker without
     * undoing the user's panning.
     */
    boolean firstTimeUbication = true;
    /**
     * Set to true when a photo opens in full screen and back to false when that view closes.
     */
    boolean permitirZoom = false;
    /**
     * While true, the map listener pins ubicacionDenuncia to the map center on every scroll or
     * zoom and stops loading complaints.
     */
    boolean fijarMarcador = false;
    /**
     * Initial zoom level applied in inicializarMapa.
     */
    int zoom_mapa = 14;
    /**
     * LATITUD and LONGITUD come from preferences in onCreate, falling back to the literals there;
     * ASUNCION is the point built from them and is the map's first center.
     */
    double LATITUD;
    double LONGITUD;
    GeoPoint ASUNCION;

    /**
     * Each request appends its own path or query to this prefix: "guardar/", "votar/",
     * "votaciones/?..." and "?device=...".
     */
    private String URL_BASE = NetworkUtil.URL_BASE+"/api/v3/denuncias/";
    /**
     * Read from the "uuid" preference and sent with every request as the "imei" field or query
     * parameter.
     */
    String uuid;
    Button btnGuardarDenuncia;
    /**
     * Created lazily by whichever method first needs it and stopped in onDestroy, so all requests
     * and their retries run on the same queue.
     */
    RequestQueue queue;

    /**
     * Category id chosen in setCategoria; it is a key of both dictionaries and decides the marker
     * icon, the saved "tipo_id" and the photo folder name.
     */
    int tipoSelected;
    EditText comentarioTxt;
    /**
     * Base64 JPEG of the captured photo, set by onActivityResult and sent as "foto" when not null;
     * openTabs clears it so a new complaint starts without a photo.
     */
    String imgString;

    /**
     * Used both as the camera permission request code and as the activity request code for the
     * capture intent, and onRequestPermissionsResult and onActivityResult each branch on it.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_PERMISSION_LOCATION_STATE = 3;
    private static final int REQUEST_PERMISSION_WRITE_STATE = 6;

    /**
     * Maps a category id to a resource name stem: the bare stem is the map marker drawable and
     * "btn_" plus the stem is the form image, both looked up by name with getIdentifier, so each
     * stem must match a drawable name.
     */
    public static final SparseArray<String> dictTipo = new SparseArray<String>();
    /**
     * Display name for each category id, shown in the form, the info panel and full screen, and
     * also turned into the photo folder in guardarDenuncia.
     */
    public static final SparseArray<String> dictTipoNombre = new SparseArray<String>();
    /**
     * Category ids in the order of the buttons on each pager page, indexed by the clicked view's
     * tag in setCategoria; page 0 reads tipoDenuncias2 and page 1 reads tipoDenuncias1, and id 19
     * sits in both lists.
     */
    public static final int[] tipoDenuncias1 = new int[]{3,4,5,6,7,8,9,10,11,12,19,20,22,23,24,28,29};
    public static final int[] tipoDenuncias2 = new int[]{13,14,15,16,17,18,19,21,25,26,27,30,31};
    
    /**
     * Static so the orientation saved when the full-screen photo opens is still there for the
     * close button to restore.
     */
    private static int SCREEN_ORIENTATION;
    
    /**
     * Absolute path of the file created for the camera to write into, set by createImageFile
     * before the capture starts and read back by onActivityResult and rotateImage.
     */
    String mCurrentPhotoPath;
    // Config Escala según dpi del dispositivo
    int mdpiAncho = 27;
    /**
     * Marker icon sizes in pixels per screen density, picked in resize by exact density match,
     * with the xxhdpi pair as the fallback.
     */
    int mdpiAlto = 31;
    int hdpiAncho = 41;
    int hdpiAlto = 47;
    int xhdpiAncho = 52;
    int xhdpiAlto = 60;
    int xxhdpiAncho = 82;
    int xxhdpiAlto = 94;

    /**
     * Complaint form dialog, built in onCreate before initFormDenuncia fills it; during location
     * marking it is hidden rather than dismissed, so the category, comment and spinner choice stay
     * in place.
     */
    Dialog myDialog;

    /**
     * Container of the three vote buttons inside the info panel, passed to setVotoOnClick.
     */
    LinearLayout btnVotos;
    /**
     * confirmarLayout, rechazarLayout and solucionadoLayout are the vote buttons;
     * infoMapaDenuncias is the map panel; tabLayout is the container around the category pager;
     * fullScreen and closeFullScreen form the photo viewer.
     */
    LinearLayout confirmarLayout, rechazarLayout, solucionadoLayout, denunciarLayout, infoMapaDenuncias,
                 marcarUbicacionLayout, cancelDone, tabLayout,
                 fullScreen, closeFullScreen;
    private ViewPager mViewPager;
    /**
     * Marker whose info window is open, closed before another is selected and cleared by the close
     * button.
     */
    Marker denunciaSelected;
    /**
     * Read once from the "nombreci" preference in onCreate; while it is null the complaint button
     * opens the user form instead of the categories.
     */
    String nombreCi;
    /**
     * Id of the last tapped complaint, set by the marker click listener and sent by enviarVoto.
     */
    Integer idDenuncia;
    Spinner spinnerUbicacion;
    /**
     * infoWindowView is a panel in the activity layout that shows the votes of the selected
     * complaint; appBarLayout is hidden during full-screen photo viewing.
     */
    View infoWindowView, appBarLayout;
    TextView tipoDenunciaFullScreen;
    TouchImageView imgFullScreen;

    /**
     * Vote totals of the selected complaint, reset from the server by getVotaciones and increased
     * by one locally after a successful vote.
     */
    int votoConfirmar, votoRechazar, votoSolucionado;
    /**
     * Shared by every delayed retry and by the tile source loop in setMapTileSource; onDestroy
     * clears all of its pending runnables at once.
     */
    Handler handler = new Handler();
    /**
     * Null until the first fix, and getDenuncias adds the "ubicacion" parameter only when it is
     * set.
     */
    Location userLocation;
    /**
     * Complaints that were outside the visible box at the last check; every pass of
     * showPointInsideBoundingBox replaces it with the ones still outside, so each fetched
     * complaint becomes a marker at most once.
     */
    JSONArray datosDenunciasNoMostrados;

    NavigationView navigationView;

    /**
     * Folder overlay for all complaint markers; it is disabled during filing, which hides the
     * markers and stops the map listener from adding more, and it is added to the map once
     * getDenuncias has parsed its response.
     */
    FolderOverlay groupDenuncias;
    /**
     * Makes setMapTileSource set the tile source only the first time it finds a current key,
     * although it keeps rescheduling itself.
     */
    boolean banTileSource = true;

    /**
     * Filled in onCreate; resize reads its density.
     */
    DisplayMetrics metrics = new DisplayMetrics();

    static {
        // Both dictionaries use the same ids, 3 through 31, and every id in tipoDenuncias1 and
        // tipoDenuncias2 must have an entry in each.
        dictTipo.put(3, "alumbrado_roto");
        dictTipo.put(4, "corte_luz");
        dictTipo.put(5, "cable_caido");
        dictTipo.put(6, "columna_rota");
        dictTipo.put(7, "canho_roto");
        dictTipo.put(8, "sin_agua");
        dictTipo.put(9, "baldio_sucio");
        dictTipo.put(10, "basura_acumulada");
        dictTipo.put(11, "sin_sistema_recoleccion");
        dictTipo.put(12, "arbol_caido");
        dictTipo.put(13, "mal_estacionado");
        dictTipo.put(14, "desvio");
        dictTipo.put(15, "pozo");
        dictTipo.put(16, "semaforo_roto");
        dictTipo.put(17, "accidente");
        dictTipo.put(18, "zona_raudal");
        dictTipo.put(19, "vereda_mal_estado");
        dictTipo.put(20, "parada_mal_estado");
        dictTipo.put(21, "embotellamiento");
        dictTipo.put(22, "zona_peligrosa");
        dictTipo.put(23, "robo");
        dictTipo.put(24, "incendio");
        dictTipo.put(25, "desvio_itinerario");
        dictTipo.put(26, "unidad_sucia");
        dictTipo.put(27, "exceso_velocidad");
        dictTipo.put(28, "no_boleto");
        dictTipo.put(29, "chofer_maleducado");
        dictTipo.put(30, "no_respeta_parada");
        dictTipo.put(31, "unidad_mal_estado");


        // Besides being shown, these names become the photo folder in guardarDenuncia after spaces
        // become %20 and accents are stripped, for example "Caño roto" becomes "Cano%20roto".
        dictTipoNombre.put(3, "Alumbrado Público");
        dictTipoNombre.put(4, "Corte de luz");
        dictTipoNombre.put(5, "Cable caído");
        dictTipoNombre.put(6, "Columna rota");
        dictTipoNombre.put(7, "Caño roto");
        dictTipoNombre.put(8, "Corte de agua");
        dictTipoNombre.put(9, "Baldío sucio");
        dictTipoNombre.put(10, "Basura acumulada");
        dictTipoNombre.put(11, "Sin sistema de recolección");
        dictTipoNombre.put(12, "Arbol caido");
        dictTipoNombre.put(13, "Mal estacionado");
        dictTipoNombre.put(14, "Desvío");
        dictTipoNombre.put(15, "Pozo");
        dictTipoNombre.put(16, "Semáforo roto");
        dictTipoNombre.put(17, "Accidente");
        dictTipoNombre.put(18, "Zona raudal");
        dictTipoNombre.put(19, "Vereda en mal estado");
        dictTipoNombre.put(20, "Parada en mal estado");
        dictTipoNombre.put(21, "Embotellamiento");
        dictTipoNombre.put(22, "Zona peligrosa");
        dictTipoNombre.put(23, "Asalto o robo");
        dictTipoNombre.put(24, "Incendio");
        dictTipoNombre.put(25, "Desvío de Itinerario");
        dictTipoNombre.put(26, "Unidad sucia");
        dictTipoNombre.put(27, "Exceso de velocidad");
        dictTipoNombre.put(28, "No da boleto");
        dictTipoNombre.put(29, "Chofer maleducado");
        dictTipoNombre.put(30, "No respeta parada");
        dictTipoNombre.put(31, "Unidad en mal estado");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: views are found first, the form and pager are wired next, and
        // inicializarMapa comes last because its listener and getDenuncias need groupDenuncias and
        // the form views.
        super.onCreate(savedInstanceState);


        // Runs before setContentView, so the map configuration is in place before the MapView in
        // the layout is inflated.
        NetworkUtil.configMapa(this);
        setContentView(R.layout.activity_denuncias);

//        Configurar Info Window para Marcadores
        infoWindowView = findViewById(R.id.info_window_denuncia);
        // Raises the vote panel above the map so it is not drawn underneath it.
        infoWindowView.bringToFront();
        // Keeps the display on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fills metrics before any icon is resized.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the toolbar title and shows the up indicator, which the drawer toggle below then
        // drives.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.editor = sharedPreferences.edit();
        // Either value may be null if it was never stored; a null nombreCi routes the complaint
        // button to the user form.
        this.uuid = sharedPreferences.getString("uuid",null);
        nombreCi = sharedPreferences.getString("nombreci",null);

        // NetworkUtil.getDouble reads the stored coordinate and returns the literal here when none
        // is stored.
        LATITUD = NetworkUtil.getDouble(sharedPreferences,"LATITUD", -25.2836696);
        LONGITUD =  NetworkUtil.getDouble(sharedPreferences,"LONGITUD", -57.6336015);
        
        // This point is used both as the first map center and, through LATITUD and LONGITUD, as
        // the seeded currentLocation.
        ASUNCION = new GeoPoint(LATITUD, LONGITUD);

        this.navigationView = (NavigationView) findViewById(R.id.nav_view);


        // Marks this screen in the drawer and wires its items; with the PAIS preference "PE" the
        // transit and QR entries are hidden, and an absent value counts as "PY".
        if (this.navigationView != null) {
            setupNavigationDrawerContent(navigationView);
            if("PE".equals(sharedPreferences.getString("PAIS","PY"))){
                navigationView.getMenu().findItem(R.id.topa_transito).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_lectorqr).setVisible(false);
            }
        }

        infoMapaDenuncias = (LinearLayout) findViewById(R.id.infoMapaDenuncias);
        fullScreen = (LinearLayout) findViewById(R.id.full_screen);
        closeFullScreen = (LinearLayout) fullScreen.findViewById(R.id.close_full_screen);
        imgFullScreen = (TouchImageView) fullScreen.findViewById(R.id.imagen_full_screen);
        tipoDenunciaFullScreen = (TextView) fullScreen.findViewById(R.id.tipo_denuncia_full_screen);
        tabLayout = (LinearLayout) findViewById(R.id.denuncias_tab_layout);
        appBarLayout = findViewById(R.id.appBarLayout);

        // Undoes what the photo click in InfoWindowDenuncia did: shows the app bar and map panel
        // again, hides the viewer and restores the saved orientation.
        closeFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appBarLayout.setVisibility(View.VISIBLE);
                infoMapaDenuncias.setVisibility(View.VISIBLE);
                fullScreen.setVisibility(View.GONE);
                permitirZoom = false;
                setRequestedOrientation(SCREEN_ORIENTATION);
            }
        });


        // Links the drawer to the toolbar's navigation icon; syncState shows the icon that matches
        // the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();


        // Must be created before initFormDenuncia, which sets its content and looks up its
        // buttons.
        myDialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog_MinWidth);
        // The header button needs navigationView, setButtonDenuncia sets denunciarLayout, and
        // initFormDenuncia needs infoWindowView and myDialog, all found above.
        setBtnFormUser();
        setButtonDenuncia();
        initFormDenuncia();
        setViewPager();

        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only one prompt is shown: the connection error if offline, otherwise the request to
        // enable GPS when it is off.
        if (!NetworkUtil.isConectado(this)) {
            DialogUtil.mostrarMensaje(this, "Error de Conexión", "Necesita estar conectado a internet para utilizar el servicio.");
        } else if (!NetworkUtil.isGPSActivo(this)) {
            NetworkUtil.habilitarGPS(this);
        }

        // Obtain the shared Tracker instance.
        MyAnalytics application = (MyAnalytics) getApplication();
        Tracker mTracker = application.getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        mTracker.setScreenName("Denuncias");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Created here, before inicializarMapa, because its map listener and getDenuncias both use
        // it.
        groupDenuncias = new FolderOverlay();
        // Every 401 handler calls NetworkUtil.getTokens only while "getting_ar" is false, so
        // resetting it here lets the first 401 on this screen start a token request; "get_ar" is
        // set when either the "A" or the "R" preference is empty.
        editor.putBoolean("getting_ar", false);
        if("".equals(sharedPreferences.getString("A","")) || "".equals(sharedPreferences.getString("R", ""))){
            editor.putBoolean("get_ar", true);
        }else{
            editor.putBoolean("get_ar", false);
        }
        // commit writes synchronously, so the flags are stored before any request is queued.
        editor.commit();

        // Requests location permission, builds the map and markers, and starts the first fetch of
        // complaints.
        inicializarMapa();
    }

    /**
     * Most items start their screen and finish this one, so back does not return here; the help
     * item leaves this screen open beneath the tutorial, and the exit item asks for confirmation
     * first.
     */
    private void setupNavigationDrawerContent(NavigationView navigationView) {
        // Agregar listener para cualquier selección en el drawer
        navigationView.getMenu().findItem(R.id.topa_denuncias).setChecked(true);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.topa_como_llegar:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent intentComoLlegar = new Intent(Denuncias.this, ComoLlegar.class);
                                startActivity(intentComoLlegar);
                                finish();
                                return true;
                            case R.id.topa_puntos:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent intentPuntos = new Intent(Denuncias.this, PuntosInteres.class);
                                startActivity(intentPuntos);
                                finish();
                                return true;

                            case R.id.topa_lectorqr:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent intentLectorQR = new Intent(Denuncias.this, MenuLectorQR.class);
                                startActivity(intentLectorQR);
                                finish();
                                return true;

                            case R.id.topa_transito:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent intentTransito = new Intent(Denuncias.this, Transito.class);
                                startActivity(intentTransito);
                                finish();
                                return true;

                            case R.id.topa_bus:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent intentMapa = new Intent(Denuncias.this, Mapa.class);
                                startActivity(intentMapa);
                                finish();
                                return true;

                            case R.id.topa_itinerarios:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent intentItinerarios = new Intent(Denuncias.this, Itinerarios.class);
                                startActivity(intentItinerarios);
                                finish();
                                return true;

                            case R.id.topa_paradas:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent intentParadas = new Intent(Denuncias.this, Paradas.class);
                                startActivity(intentParadas);
                                finish();
                                return true;

                            // This is the current screen, so the drawer just closes.
                            case R.id.topa_denuncias:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                return true;

                            case R.id.topa_politica:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent intentPolitica = new Intent(Denuncias.this, Politica.class);
                                startActivity(intentPolitica);
                                finish();
                                return true;

                            case R.id.topa_ayuda:
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent intentAyuda = new Intent(Denuncias.this, Tutorial.class);
                                startActivity(intentAyuda);
                                return true;

                            case R.id.topa_cerrar:
                                new AlertDialog.Builder(Denuncias.this)
                                        .setMessage("¿Estás seguro que quieres salir?")
                                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Denuncias.this.finish();
                                            }
                                        })
                                        .setNegativeButton("No", null)
                                        .show();
                                return true;
                        }
                        // Unmatched ids are also reported as handled.
                        return true;
                    }
                });
    }

    /**
     * Listens only when location permission is granted; with minimum time and distance of 0, both
     * GPS and network fixes reach the same listener as often as they arrive.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean ubicacionHabilitada = PermissionUtil.checkPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (ubicacionHabilitada){
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.myLocationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.myLocationListener);
        }
    }

    /**
     * Stops the updates started in onResume so no fixes are delivered while the screen is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        boolean ubicacionHabilitada = PermissionUtil.checkPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if(ubicacionHabilitada){
            locationManager.removeUpdates(this.myLocationListener);
        }
    }

    /**
     * Back closes an open drawer first; otherwise it asks before finishing the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("¿Estás seguro que quieres salir?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Denuncias.this.finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    /**
     * Only onLocationChanged acts; status and provider changes are ignored.
     */
    private LocationListener myLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLoc(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Ignores fixes that arrive before inicializarMapa has created the map; otherwise it recenters
     * on the first fix only, stores the fix in both location fields and moves the user marker.
     */
    private void updateLoc(Location loc) {
        if (null == this.map || null == loc)
            return;

        if (firstTimeUbication) {
            GeoPoint ubicacion = new GeoPoint(loc.getLatitude(),loc.getLongitude());
            this.map.getController().setCenter(ubicacion);
            firstTimeUbication = false;
        }

        this.currentLocation = loc;
        this.userLocation = this.currentLocation;
        setOverlayLoc(loc);
        this.map.invalidate();
    }

    /**
     * Each guard covers a call made before inicializarMapa has built the marker or before a fix
     * exists.
     */
    private void setOverlayLoc(Location overlayloc) {
        if (null == map)
            return;
        if (null == locationMarker)
            return;
        if (null == overlayloc)
            return;

        GeoPoint ubicacionLoc = new GeoPoint(overlayloc);
        locationMarker.setPosition(ubicacionLoc);
    }

    /**
     * Permissions are rechecked rather than read from grantResults. A granted camera moves on to
     * the storage check and then the capture; granted location starts the updates; granted storage
     * opens a fresh instance of this activity and finishes this one, and a denial shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE: {
                boolean camaraHabilitada = PermissionUtil.checkPermission(this, Manifest.permission.CAMERA);
                if (camaraHabilitada) {
                    boolean almacenamientoHabilitado = PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if(almacenamientoHabilitado){
                        dispatchTakePictureIntent();
                    }else{
                        PermissionUtil.requestPermissionWithExplanation(this,
                                REQUEST_PERMISSION_WRITE_STATE,
                                "Permiso de almacenamiento",
                                "Topa requiere este permiso para que se puedan adjuntar fotos a las denuncias",
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                } else {
                    Toast.makeText(this, "No se puede utilizar la cámara", Toast.LENGTH_LONG).show();
                }
                break;
            }

            case REQUEST_PERMISSION_LOCATION_STATE: {
                boolean ubicacionHabilitada = PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                if(ubicacionHabilitada){
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.myLocationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.myLocationListener);
                }else{
                    Toast.makeText(this, "No se pudo determinar la ubicación del usuario", Toast.LENGTH_LONG).show();
                }
                break;
            }

            case REQUEST_PERMISSION_WRITE_STATE: {
                boolean almacenamientoHabilitado = PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(almacenamientoHabilitado){
                    drawerLayout.closeDrawer(GravityCompat.START);
                    Intent intentDenuncia = new Intent(Denuncias.this, Denuncias.class);
                    startActivity(intentDenuncia);
                    finish();
                }else{
                    Toast.makeText(this, "No se podrá adjuntar fotos para las denuncias", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Opens the user form from the drawer header with the "from complaints" flag off, unlike the
     * complaint button, which sets it on.
     */
    public void setBtnFormUser(){
        ImageButton btnFormUser = (ImageButton) navigationView.getHeaderView(0).findViewById(R.id.btnUser);

        btnFormUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(queue == null) queue = Volley.newRequestQueue(Denuncias.this);
                DialogUtil.setFromQR(false);
                DialogUtil.setFromDenuncias(false);
                DialogUtil.mostrarFormUsuario(Denuncias.this, sharedPreferences, queue);
            }
        });
    }


    /**
     * Requests location permission, whose answer arrives in onRequestPermissionsResult, then
     * builds the map, the user marker and the hidden complaint marker, wires the center and close
     * buttons and the scroll and zoom listener, and starts the first fetch.
     */
    public void inicializarMapa() {

        PermissionUtil.requestPermission(this,
                                         REQUEST_PERMISSION_LOCATION_STATE,
                                         Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);


        map = (MapView) findViewById(R.id.map);
        // The keyed tile source is only set up when PAIS is "PY" or "AR"; other countries keep the
        // MapView's default source.
        if("PY".equals(sharedPreferences.getString("PAIS","PY")) || "AR".equals(sharedPreferences.getString("PAIS","PY"))){
            setMapTileSource();
        }
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);

        // Zoom and center come from zoom_mapa and the stored coordinates; tiles are scaled to the
        // screen density.
        IMapController conMapa = this.map.getController();
        conMapa.setZoom(zoom_mapa);
        conMapa.setCenter(ASUNCION);
        this.map.setTilesScaledToDpi(true);

        // Seeded with the stored coordinates so that currentLocation is never null before the
        // first fix.
        currentLocation = new Location("");
        currentLocation.setLatitude(LATITUD);
        currentLocation.setLongitude(LONGITUD);

//        Ubicación del usuario
        Drawable ubicacionIcon = ContextCompat.getDrawable(this, R.drawable.marker_usuario_osm);

        // Bottom-center anchor puts the icon's lower tip on the user's position.
        locationMarker = new Marker(map);
        locationMarker.setIcon(ubicacionIcon);
        locationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        locationMarker.setTitle("Mi ubicación");
        this.map.getOverlays().add(locationMarker);

//        Ubicación de la denuncia

        ubicacionDenuncia = new Marker(map);
        ubicacionDenuncia.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        ubicacionDenuncia.setTitle("Ubicación");
        ubicacionDenuncia.setEnabled(false);
        this.map.getOverlays().add(ubicacionDenuncia);


        // Draws the user marker at the seeded location until a real fix moves it.
        setOverlayLoc(this.currentLocation);

        ImageButton centerMap = (ImageButton) findViewById(R.id.ic_center_map);
        // Animates back to the latest known location, which is the stored point until a fix
        // arrives.
        centerMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeoPoint ubicacionCarga = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                map.getController().animateTo(ubicacionCarga);
            }
        });

        LinearLayout closeInfoDenuncia = (LinearLayout) findViewById(R.id.close_info_denuncia);
        // Hides the vote panel, brings back the complaint button bar and closes the selected
        // marker's info window.
        closeInfoDenuncia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoWindowView.setVisibility(View.GONE);
                denunciarLayout.setVisibility(View.VISIBLE);
                if(denunciaSelected != null) {
                    denunciaSelected.closeInfoWindow();
                }
                denunciaSelected = null;
            }
        });

        // Scroll and zoom do the same work: while marking, the complaint marker follows the map
        // center and the spinner shows its coordinates; otherwise, while complaints are visible,
        // complaints that have just entered the view are drawn.
        this.map.addMapListener(new MapListener() {

            @Override
            public boolean onZoom(final ZoomEvent e) {
                if(fijarMarcador) {
                    IGeoPoint mapCenter = map.getMapCenter();
                    ubicacionDenuncia.setPosition(new GeoPoint(mapCenter.getLatitude(), mapCenter.getLongitude()));
                    setUbicacionSpinner();
                }else if(groupDenuncias.isEnabled()){
                    showPointInsideBoundingBox(datosDenunciasNoMostrados);
                    map.invalidate();
                }
                return true;
            }

            @Override
            public boolean onScroll(final ScrollEvent e) {
                if(fijarMarcador) {
                    IGeoPoint mapCenter = map.getMapCenter();
                    ubicacionDenuncia.setPosition(new GeoPoint(mapCenter.getLatitude(), mapCenter.getLongitude()));
                    setUbicacionSpinner();
                }else if(groupDenuncias.isEnabled()){
                    showPointInsideBoundingBox(datosDenunciasNoMostrados);
                    map.invalidate();
                }
                return true;
            }
            });

            // Loads the complaints and asks NetworkUtil for the country with this map and the
            // preferences.
            getDenuncias();
            NetworkUtil.requestPais(this, null, map, editor, sharedPreferences);

    }

    @Override
    protected void onDestroy() {
        // Closes the user form that DialogUtil may be showing for this activity.
        DialogUtil.destruirFormUsuario();
        // Ends the map key check and the delayed retries, and the queue's threads with them.
        handler.removeCallbacksAndMessages(null);
        if (queue != null) queue.stop();
        super.onDestroy();
    }

    /**
     * Without a stored name the button opens the user form with the "from complaints" flag on;
     * with one it goes straight to the category pager.
     */
    public void setButtonDenuncia(){
        denunciarLayout = (LinearLayout) findViewById(R.id.barBtnDenuncia);
        LinearLayout btn = (LinearLayout) denunciarLayout.findViewById(R.id.button_denuncia);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Denuncias.this.nombreCi == null){
                    if(queue == null) queue = Volley.newRequestQueue(Denuncias.this);
                    DialogUtil.setFromQR(false);
                    DialogUtil.setFromDenuncias(true);
                    DialogUtil.mostrarFormUsuario(Denuncias.this, sharedPreferences, queue);
                }else{
                    openTabs();
                }

            }
        });
    }

    /**
     * Enters filing mode: drops any earlier photo, hides the complaint markers, swaps the map
     * panel for the category pager and shows the back item; menuBar must already exist, so this
     * must run after onCreateOptionsMenu.
     */
    public void openTabs(){
        imgString = null;
        groupDenuncias.setEnabled(false);
        map.invalidate();
        infoMapaDenuncias.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        menuBar.findItem(R.id.action_back).setVisible(true);
    }

    /**
     * Prepares the location bar, spinner, cancel and confirm buttons, the vote buttons and the
     * form dialog, then wires the dialog's save, location and photo buttons.
     */
    public void initFormDenuncia(){
        marcarUbicacionLayout = (LinearLayout) findViewById(R.id.marcarUbicacionDenuncia);
        cancelDone = (LinearLayout) findViewById(R.id.barCancelDone);
        btnVotos = (LinearLayout) infoWindowView.findViewById(R.id.btnVotos);
        spinnerUbicacion = (Spinner) marcarUbicacionLayout.findViewById(R.id.ubicacionDenuncia);
        cargarSpinnerUbicacion();
        setSpinnerItemOnClick(spinnerUbicacion);
        setCancelDoneOnClick(cancelDone);
        setVotoOnClick(btnVotos);

        // Dialog background, content and centered position; it can be cancelled by back or by
        // touching outside it.
        myDialog.setTitle("Denunciar");
        myDialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimary);
        myDialog.setContentView(R.layout.form_denuncia);
        myDialog.setCancelable(true);

        Window window = myDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);


        btnGuardarDenuncia = (Button) myDialog.findViewById(R.id.btnGuardarDenuncia);
        Button btnUbicación = (Button) myDialog.findViewById(R.id.btnUbicación);
        comentarioTxt = (EditText) myDialog.findViewById(R.id.txtComentario);
        Button btnFoto = (Button) myDialog.findViewById(R.id.btnFoto);
        // Recolors the platform title view when the dialog has one; an id of 0 means no such view,
        // and the step is skipped.
        int titleId = myDialog.getContext().getResources().getIdentifier("android:id/title", null, null);
        if (titleId != 0) {
            TextView title = (TextView) myDialog.findViewById(titleId);
            title.setTextColor(ContextCompat.getColor(this, R.color.input_color));
        }
        // Save does nothing until a location option has enabled the complaint marker; an empty
        // comment is still sent as an empty string.
        btnGuardarDenuncia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!ubicacionDenuncia.isEnabled()) return;
                    String comentario = comentarioTxt.getText().toString();
                    String foto = imgString;
                    guardarDenuncia(comentario, foto);
                } catch (Exception e) { e.printStackTrace(); }
            }

        });

        // Switches to location marking: the pager and dialog are hidden, the map panel and
        // location bar appear, and the marker gets the chosen category's icon, scaled by resize.
        btnUbicación.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tabLayout.setVisibility(View.GONE);
                    infoMapaDenuncias.setVisibility(View.VISIBLE);
                    denunciarLayout.setVisibility(View.GONE);
                    marcarUbicacionLayout.setVisibility(View.VISIBLE);
                    menuBar.findItem(R.id.action_back).setVisible(false);
                    Drawable myIcon = ContextCompat.getDrawable(Denuncias.this, getResources().getIdentifier(dictTipo.get(tipoSelected), "drawable", "com.bralanex.topaapp"));
                    myIcon = resize(myIcon);
                    ubicacionDenuncia.setIcon(myIcon);
                    myDialog.hide();
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        // Capture needs both camera and storage permission: a missing camera permission is
        // requested with REQUEST_IMAGE_CAPTURE, and a missing storage permission is requested with
        // an explanation and REQUEST_PERMISSION_WRITE_STATE.
        btnFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                Tomar Fotografía
                boolean camaraHabilitada = PermissionUtil.checkPermission(Denuncias.this, Manifest.permission.CAMERA);
                if(camaraHabilitada){
                    boolean almacenamientoHabilitado = PermissionUtil.checkPermission(Denuncias.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if(almacenamientoHabilitado){
                        dispatchTakePictureIntent();
                    }else{
                        PermissionUtil.requestPermissionWithExplanation(Denuncias.this,
                                REQUEST_PERMISSION_WRITE_STATE,
                                "Permiso de almacenamiento",
                                "Topa requiere este permiso para que se puedan adjuntar fotos a las denuncias",
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }else{
                    PermissionUtil.requestPermission(Denuncias.this, REQUEST_IMAGE_CAPTURE, Manifest.permission.CAMERA);
                }
            }
        });


    }

    /**
     * Three fixed options at positions 0 to 2; setUbicacionSpinner adds a fourth item at position
     * 3 with the chosen coordinates.
     */
    public void cargarSpinnerUbicacion(){
        ArrayList<String> items = new ArrayList<String>();
        items.add("Seleccionar ubicacion...");
        items.add("Usar mi ubicación");
        items.add("Marcar en el mapa");
        ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
        spinnerUbicacion.setAdapter(adaptador);
    }

    /**
     * Every selection first stops the marker from following the map. Position 0 hides the marker,
     * 1 places it at currentLocation, 2 pins it to the map center, and 3 is the coordinate item,
     * which keeps the marker following the map.
     */
    public void setSpinnerItemOnClick(final Spinner spinner){
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try {
                    fijarMarcador = false;
                    switch (position){
                        case 0:
                            ubicacionDenuncia.setEnabled(false);
                            map.invalidate();
                            break;

                        case 1:

                            // With GPS off the selection falls back to position 0, which hides the
                            // marker again through this listener, and the user is asked to enable
                            // GPS.
                            if (!NetworkUtil.isGPSActivo(Denuncias.this)) {
                                spinner.setSelection(0);
                                NetworkUtil.habilitarGPS(Denuncias.this);
                            }else{
                                ubicacionDenuncia.setPosition(new GeoPoint(currentLocation));
                                ubicacionDenuncia.setEnabled(true);
                                map.getController().setCenter(new GeoPoint(currentLocation));
                                map.invalidate();
                            }


                            break;
                        case 2:
                            // After 200 ms the marker is put at the map center and
                            // setUbicacionSpinner selects position 3, so the listener runs again
                            // with case 3; fijarMarcador is also set right away so that scrolling
                            // in the meantime moves the marker.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    IGeoPoint mapCenter = map.getMapCenter();
                                    GeoPoint ubicacion = new GeoPoint(mapCenter.getLatitude(), mapCenter.getLongitude());
                                    ubicacionDenuncia.setPosition(ubicacion);
                                    ubicacionDenuncia.setEnabled(true);
                                    setUbicacionSpinner();
                                    map.invalidate();
                                }
                            }, 200);

                            fijarMarcador = true;
                            break;
                        case 3:
                            fijarMarcador = true;
                            ubicacionDenuncia.setEnabled(true);
                            map.invalidate();
                            break;
                    }


                } catch (Exception e) { e.printStackTrace(); }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Cancel and confirm act the same way: leave marking, show the pager and dialog again, and
     * enable save only when the spinner is not on position 0.
     */
    public void setCancelDoneOnClick(LinearLayout container){
        LinearLayout btnCancel = (LinearLayout) container.findViewById(R.id.button_cancel);
        LinearLayout btnConfirm = (LinearLayout) container.findViewById(R.id.button_confirm);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoMapaDenuncias.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
                denunciarLayout.setVisibility(View.VISIBLE);
                marcarUbicacionLayout.setVisibility(View.GONE);
                menuBar.findItem(R.id.action_back).setVisible(true);
                btnGuardarDenuncia.setEnabled(false);
                if(spinnerUbicacion.getSelectedItemPosition() != 0)
                    btnGuardarDenuncia.setEnabled(true);
                fijarMarcador = false;
                myDialog.show();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoMapaDenuncias.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
                denunciarLayout.setVisibility(View.VISIBLE);
                marcarUbicacionLayout.setVisibility(View.GONE);
                menuBar.findItem(R.id.action_back).setVisible(true);
                btnGuardarDenuncia.setEnabled(false);
                if (spinnerUbicacion.getSelectedItemPosition() != 0)
                    btnGuardarDenuncia.setEnabled(true);
                fijarMarcador = false;
                myDialog.show();
            }
        });
    }

    /**
     * Replaces any earlier coordinate item with the current map center as "lat,lon" and selects
     * it; for a center at -25.28, -57.63 the item reads "-25.28,-57.63".
     */
    public void setUbicacionSpinner(){

        IGeoPoint mapCenter = map.getMapCenter();
        ArrayAdapter<String> spinnerArrayAdapter = (ArrayAdapter<String>)spinnerUbicacion.getAdapter();
        if(spinnerArrayAdapter.getCount() > 3) {
            spinnerArrayAdapter.remove(spinnerArrayAdapter.getItem(3));
        }
        spinnerArrayAdapter.insert(mapCenter.getLatitude()+","+mapCenter.getLongitude(), 3);
        spinnerUbicacion.setSelection(3);
    }

    /**
     * Posts the new complaint and, on success, adds its marker locally instead of reloading the
     * list. The wait dialog is opened here and closed by whichever callback runs.
     */
    public void guardarDenuncia(final String comentario, final String foto){
        DialogUtil.mostrarDialogoEspera(this, "Guardando", "Espere un momento por favor");
        try{
            JSONObject jsonBody = new JSONObject();
            GeoPoint coors = ubicacionDenuncia.getPosition();
            // Sent as longitude, a space, then latitude, for example "-57.63 -25.28".
            String ubicacionStr = coors.getLongitude()+" "+coors.getLatitude();

            jsonBody.put("imei",uuid);
            jsonBody.put("tipo_id",tipoSelected);
            jsonBody.put("ubicacion",ubicacionStr);
            // The comment is sent even when empty; the photo is sent only after a capture has set
            // imgString.
            if(comentario != null) jsonBody.put("comentario",comentario);
            if(foto != null) jsonBody.put("foto",foto);
            // 0 is passed as the timeout and 0 as the retry count, so Volley makes one attempt;
            // the only retries are the delayed ones after a 401 below.
            int MY_SOCKET_TIMEOUT_MS = 0;

            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                                                                    0,
                                                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, URL_BASE+"guardar/",jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            DialogUtil.cerrarDialogoEspera();
                            try {
                                // "estado" carries the new complaint id. Without it, or on any
                                // exception, control reaches myDialog.show so the form stays open
                                // for another try.
                                if(response.has("estado")){
                                    int pk = response.getInt("estado");
                                    String urlFoto = null;
                                    // Photo path from the category name and the id; for category
                                    // 16 and id 57 it is
                                    // "/media/denuncias/Semaforo%20roto/57.jpg", and with no photo
                                    // the URL stays null and the info window skips loading.
                                    if(imgString != null) urlFoto = "/media/denuncias/"+StringUtils.stripAccents(dictTipoNombre.get(tipoSelected).replaceAll(" ","%20"))+"/"+pk+".jpg";
                                    addDenunciaMapa(pk, dictTipoNombre.get(tipoSelected), comentario, ubicacionDenuncia.getPosition(), tipoSelected, urlFoto);
                                    // Leaves filing mode: hides the complaint marker, shows the
                                    // complaint layer again, restores the map panel and clears the
                                    // comment before closing the dialog.
                                    ubicacionDenuncia.setEnabled(false);
                                    groupDenuncias.setEnabled(true);
                                    infoMapaDenuncias.setVisibility(View.VISIBLE);
                                    tabLayout.setVisibility(View.GONE);
                                    menuBar.findItem(R.id.action_back).setVisible(false);
                                    comentarioTxt.setText("");
                                    myDialog.dismiss();
                                    Toast.makeText(Denuncias.this, "Su denuncia ha sido registrada en el sistema", Toast.LENGTH_LONG).show();
                                    return;
                                }

                            } catch (Exception e) {
                                Toast.makeText(Denuncias.this, "Ocurrió un error al guardar. Intente de nuevo más tarde", Toast.LENGTH_LONG).show();
                                Log.e("Denuncia", "Error Guardar",e);
                            }
                            myDialog.show();
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    DialogUtil.cerrarDialogoEspera();
                    Log.e("ERROR Denuncia", error.toString());
                    // Only a 401 is retried: a token request starts unless one is already running,
                    // and the same complaint is posted again after 1 s with the same comment and
                    // photo; any other error shows a toast.
                    if (error.getClass() == AuthFailureError.class && error.networkResponse.statusCode == 401) {
                        if(!sharedPreferences.getBoolean("getting_ar", false) ) {
                            editor.putBoolean("get_ar", true);
                            editor.commit();
                            NetworkUtil.getTokens(Denuncias.this, sharedPreferences);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                guardarDenuncia(comentario,foto);
                            }
                        }, 1000);
                    } else {
                        Toast.makeText(Denuncias.this, "Ocurrió un error al guardar. Intente de nuevo más tarde", Toast.LENGTH_LONG).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String>  headers = new HashMap<String, String>();
                    // The bearer value is the "A" preference read when the request is sent, so a
                    // retry picks up what NetworkUtil.getTokens has stored meanwhile.
                    headers.put("Authorization", "Bearer "+sharedPreferences.getString("A","A"));

                    return headers;
                }
            };
            jsonRequest.setRetryPolicy(retryPolicy);
            if(queue == null) queue = Volley.newRequestQueue(this);
            queue.add(jsonRequest);
        }catch (Exception e){
            Log.e("Denuncia","Error guardar1",e);
        }
    }

    /**
     * Each complaint marker records its id as the current one, closes the previous selection,
     * resets the three vote buttons to their default color and loads the votes, which then opens
     * the panel.
     */
    public void setMarkerClickListener(final Marker marker, final Integer pkDenuncia, final String titulo){
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                idDenuncia = pkDenuncia;
                if(denunciaSelected != null){
                    denunciaSelected.closeInfoWindow();
                    infoWindowView.setVisibility(View.GONE);
                    denunciaSelected = null;
                }
                denunciaSelected = marker;
                confirmarLayout.setBackgroundResource(R.color.botones_default);
                rechazarLayout.setBackgroundResource(R.color.botones_default);
                solucionadoLayout.setBackgroundResource(R.color.botones_default);

                getVotaciones(marker, pkDenuncia, titulo);
                return false;
            }
        });
    }

    /**
     * Binds the three vote buttons to the codes "C", "R" and "S", which enviarVoto and
     * getVotaciones match against.
     */
    public void setVotoOnClick(LinearLayout container){
        confirmarLayout = (LinearLayout) container.findViewById(R.id.btnDenunciaConfirmar);
        rechazarLayout = (LinearLayout) container.findViewById(R.id.btnDenunciaRechazar);
        solucionadoLayout = (LinearLayout) container.findViewById(R.id.btnDenunciaSolucionado);


        confirmarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarVoto("C");
            }
        });

        rechazarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarVoto("R");
            }
        });

        solucionadoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarVoto("S");
            }
        });
    }

    /**
     * Posts the user's vote for idDenuncia. With "estado" equal to "ok" all three buttons are
     * disabled, the chosen one is highlighted and its count increases locally; any other reply
     * only closes the wait dialog.
     */
    public void enviarVoto(final String voto) {
        DialogUtil.mostrarDialogoEspera(this, "Enviando voto", "Aguarde un momento");
        try{
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("imei",uuid);
            jsonBody.put("id",idDenuncia);
            jsonBody.put("voto",voto);

            // As in guardarDenuncia, one Volley attempt; the 401 handler below is the only retry.
            int MY_SOCKET_TIMEOUT_MS = 0;

            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                                                                    0,
                                                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, URL_BASE+"votar/",jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            DialogUtil.cerrarDialogoEspera();
                            try {
                                if(response.has("estado") && "ok".equals(response.get("estado"))){
                                    confirmarLayout.setEnabled(false);
                                    rechazarLayout.setEnabled(false);
                                    solucionadoLayout.setEnabled(false);
                                    if("C".equals(voto)) {
                                        confirmarLayout.setBackgroundResource(R.color.green_infowindow);
                                        votoConfirmar++;
                                    }else if("R".equals(voto)){
                                        rechazarLayout.setBackgroundResource(R.color.green_infowindow);
                                        votoRechazar++;
                                    }else if("S".equals(voto)){
                                        solucionadoLayout.setBackgroundResource(R.color.green_infowindow);
                                        votoSolucionado++;
                                    }
                                    updateInfoVotos();
                                    Toast.makeText(Denuncias.this, "Su voto ha sido registrado exitosamente", Toast.LENGTH_LONG).show();
                                    return;
                                }

                            } catch (Exception e) {
                                Toast.makeText(Denuncias.this, "Ocurrió un error al registrar el voto. Intente de nuevo más tarde", Toast.LENGTH_LONG).show();
                                Log.e("Denuncia", "Error Guardar",e);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    DialogUtil.cerrarDialogoEspera();
                    Log.e("ERROR Denuncia", error.toString());
                    // On a 401 the token request starts unless one is running, and the same vote
                    // is posted again after 1 s; other errors show a toast.
                    if (error.getClass() == AuthFailureError.class && error.networkResponse.statusCode == 401) {
                        if(!sharedPreferences.getBoolean("getting_ar", false) ) {
                            editor.putBoolean("get_ar", true);
                            editor.commit();
                            NetworkUtil.getTokens(Denuncias.this, sharedPreferences);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enviarVoto(voto);
                            }
                        }, 1000);
                    } else {
                        Toast.makeText(Denuncias.this, "Ocurrió un error al registrar el voto. Intente de nuevo más tarde", Toast.LENGTH_LONG).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String>  headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer "+sharedPreferences.getString("A","A"));

                    return headers;
                }
            };
            jsonRequest.setRetryPolicy(retryPolicy);
            if(queue == null) queue = Volley.newRequestQueue(this);
            queue.add(jsonRequest);
        }catch (Exception e){
            DialogUtil.cerrarDialogoEspera();
            Log.e("Denuncia","Error guardar1",e);
        }
    }

    /**
     * The local TabLayout here is the tab strip tied to the pager, not the tabLayout field, which
     * is the LinearLayout around it.
     */
    private void setViewPager(){
        mViewPager = (ViewPager) findViewById(R.id.pager_denuncias);
        ViewPagerDenunciasAdapter adapter = new ViewPagerDenunciasAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.denuncias_tab);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Clears any previous location choice by dropping the coordinate item and selecting position
     * 0, then maps the clicked view's tag to a category id by page. On page 0, tag "2" gives
     * tipoDenuncias2[2] = 15, so the form shows "btn_pozo" and "Pozo". Save stays disabled until a
     * location is chosen.
     */
    public void setCategoria(View v) {
        ArrayAdapter<String> spinnerArrayAdapter = (ArrayAdapter<String>)spinnerUbicacion.getAdapter();
        if(spinnerArrayAdapter.getCount() > 3) {
            spinnerArrayAdapter.remove(spinnerArrayAdapter.getItem(3));
        }
        spinnerUbicacion.setSelection(0);
        switch (mViewPager.getCurrentItem()){
            case 0:
                tipoSelected = tipoDenuncias2[Integer.valueOf(v.getTag().toString())];
                break;
            case 1:
                tipoSelected = tipoDenuncias1[Integer.valueOf(v.getTag().toString())];
                break;
        }
        String img = "btn_"+dictTipo.get(tipoSelected);
        String txt = dictTipoNombre.get(tipoSelected);
        ImageView imagen = (ImageView) myDialog.findViewById(R.id.imagenFormDenuncia);
        TextView textview = (TextView) myDialog.findViewById(R.id.txtFormDenuncia);
        imagen.setImageResource(getResources().getIdentifier(img, "drawable", "com.bralanex.topaapp"));
        textview.setText(txt);
        btnGuardarDenuncia.setEnabled(false);
        myDialog.show();
    }

    /**
     * Picks a size by exact density match: 1.0 or lower gives 27 by 31, 1.5 gives 41 by 47, 2.0
     * gives 52 by 60, and any other density, such as 2.625 or 3.0, gives 82 by 94. The drawable
     * must be a BitmapDrawable for the cast to succeed.
     */
    private Drawable resize(Drawable image) {
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        float density = this.metrics.density;
        int ancho=xxhdpiAncho;
        int alto=xxhdpiAlto;

        if(density <= 1.0){
            ancho=mdpiAncho;
            alto=mdpiAlto;
        }else if(density == 1.5){
            ancho=hdpiAncho;
            alto=hdpiAlto;
        }else if(density == 2.0){
            ancho=xhdpiAncho;
            alto=xhdpiAlto;
        }
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, ancho, alto, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * Hides every item of the shared menu; action_back is later shown during filing, and the menu
     * is kept in menuBar for those calls.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        menu.findItem(R.id.action_options).setVisible(false);
        menu.findItem(R.id.action_voice).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_back).setVisible(false);


        this.menuBar = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id){
            // Back leaves filing mode by hiding the pager and showing the map panel and the
            // complaint markers again.
            case R.id.action_back:
                infoMapaDenuncias.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.GONE);
                groupDenuncias.setEnabled(true);
                menuBar.findItem(R.id.action_back).setVisible(false);
                break;
        }

        // Returning the superclass result lets the drawer toggle and other items keep their
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a marker with the category icon and an info window holding the comment, photo path
     * and category, wires its click listener and adds it to groupDenuncias rather than directly to
     * the map.
     */
    public void addDenunciaMapa(Integer pkDenuncia, String titulo, String comentario, GeoPoint ubicacion, int tipo, String url){
        Drawable myIcon = ContextCompat.getDrawable(Denuncias.this, getResources().getIdentifier(dictTipo.get(tipo), "drawable", "com.bralanex.topaapp"));
        myIcon = resize(myIcon);

        Marker denuncia = new Marker(map);
        denuncia.setIcon(myIcon);
        denuncia.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        denuncia.setPosition(ubicacion);
        denuncia.setInfoWindow(new InfoWindowDenuncia(R.layout.info_window_denuncias, comentario, url, tipo));
        setMarkerClickListener(denuncia,pkDenuncia, titulo);
        groupDenuncias.add(denuncia);
    }

    /**
     * Starts the capture only when some app can handle it and the target file was created first,
     * so mCurrentPhotoPath is set before the result returns; the FileProvider authority must match
     * the provider declared in the manifest.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(Denuncias.this.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(this, "No se pudo crear el archivo para la foto", Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.bralanex.topaapp.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Only a successful capture is handled, so a cancelled one leaves any earlier imgString as it
     * was. The saved file is decoded, turned upright from its EXIF tag, compressed to JPEG at
     * quality 80 and Base64-encoded with the DEFAULT flag, which wraps lines.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Uri photoUri = Uri.parse(mCurrentPhotoPath);
            File photoFile = new File(photoUri.getPath());
            try (FileInputStream fileInputStream = new FileInputStream(photoFile)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Bitmap bitmap = rotateImage(BitmapFactory.decodeStream(fileInputStream));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] imageBytes = baos.toByteArray();
                imgString = Base64.encodeToString(imageBytes, Base64.DEFAULT);

            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(this, "No se pudo adjuntar la foto", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Names the file "JPEG_" plus the current time in yyyyMMdd_HHmmss, then createTempFile's
     * random part and ".jpg", inside DCIM/Camera; if the file cannot be created the IOException
     * reaches dispatchTakePictureIntent, which shows a toast.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        Log.i(TAG,"photo path = "+mCurrentPhotoPath);
        return image;
    }

    /**
     * Reads the EXIF orientation of the saved file; a tag of 90, 180 or 270 rotates the bitmap by
     * that many degrees, and any other value, including undefined or mirrored, returns the bitmap
     * unchanged.
     */
    private Bitmap rotateImage(Bitmap img) throws Exception {
        ExifInterface ei = new ExifInterface(mCurrentPhotoPath);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Bitmap rotatedBitmap;
        float rotationAngle = 0;
        switch(orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90f;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180f;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270f;
                break;

            default:
                break;
        }

        if(rotationAngle != 0){
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            rotatedBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        }else{
            rotatedBitmap = img;
        }
        return rotatedBitmap;
    }

    /**
     * Ray casting on absolute latitude and longitude: each edge that the point's horizontal line
     * crosses at or right of it flips the result. For the box latitudes -25.2 to -25.3 and
     * longitudes -57.6 to -57.7 and the point -25.25, -57.65, only the edge at x = 25.3 flips it,
     * so it returns true.
     */
    public boolean insidePolygon(GeoPoint point, ArrayList<GeoPoint> verticies) {
        double x = Math.abs(point.getLatitude());
        double y = Math.abs(point.getLongitude());

        int numOfVerticies = verticies.size();
        if (numOfVerticies == 0)
            return false;

        double x1 = Math.abs(verticies.get(0).getLatitude());
        double y1 = Math.abs(verticies.get(0).getLongitude());

        boolean inside = false;

        //Must test numOfVerticies + 1 to complete a closed polygon
        for (int i = 0; i <= numOfVerticies; i++) {
            double x2 = Math.abs(verticies.get(i % numOfVerticies).getLatitude());
            double y2 = Math.abs(verticies.get(i % numOfVerticies).getLongitude());

            if (y > Math.min(y1, y2)) {
                if (y <= Math.max(y1, y2)) {
                    if (x <= Math.max(x1, x2)) {
                        if (y1 != y2) {
                            double xinters = (y - y1) * (x2 - x1) / (y2 - y1) + x1;
                            if (x1 == x2 || x <= xinters) {
                                inside = !inside;
                            }
                        }
                    }
                }
            }
            x1 = x2;
            y1 = y2;
        }
        return inside;
    }

    /**
     * Splits a batch into complaints inside the visible box, which become markers now, and the
     * rest, which replace datosDenunciasNoMostrados for the next scroll or zoom; null or empty
     * input returns at once, and any exception ends the pass before that list is replaced.
     */
    public void showPointInsideBoundingBox(JSONArray dataPoints) {
        if (dataPoints == null) return;
        int tam = dataPoints.length();
        if (tam <= 0) return; //Si hay denuncias para dibujar, dibuja!

        try {
            //+++Obtiene el BB de la vista del mapa

            BoundingBox area = map.getBoundingBox();
            double latN = area.getLatNorth();
            double latS = area.getLatSouth();
            double lonE = area.getLonEast();
            double lonW = area.getLonWest();

            //+++Obtiene el polígono
            GeoPoint nw =new GeoPoint(latN,lonW);
            GeoPoint ne = new GeoPoint(latN,lonE);
            GeoPoint se = new GeoPoint(latS,lonE);
            GeoPoint sw = new GeoPoint(latS,lonW);


            ArrayList<GeoPoint> poly = new ArrayList<GeoPoint>();
            poly.add(nw); poly.add(ne); poly.add(se); poly.add(sw);

            JSONArray noMostrados = new JSONArray();
            //+++Comprueba si el punto se encuentra dentro del BB
            for(int i=0; i<tam; i++){
                JSONObject point = dataPoints.getJSONObject(i);
                // "geom" holds latitude and longitude separated by a comma, the reverse order of
                // the "ubicacion" text the requests send.
                String[] coordinates = point.getString("geom").split(",");
                double lat = Double.parseDouble(coordinates[0]);
                double lon = Double.parseDouble(coordinates[1]);
                GeoPoint g = new GeoPoint(lat, lon);


                if (insidePolygon(g, poly)) {

                    Integer pkDenuncia = point.getInt("id");
                    String titulo = point.getJSONObject("tipo").getString("nombre");
                    String comentario = point.getString("comentario");
                    // getString turns a JSON null into the text "null", which
                    // InfoWindowDenuncia.onOpen checks for before loading a photo.
                    String urlFoto = point.getString("foto");
                    int tipo = point.getJSONObject("tipo").getInt("id");
                    addDenunciaMapa(pkDenuncia, titulo, comentario, g, tipo, urlFoto);

                }else{
                    noMostrados.put(point);
                }
            }
            datosDenunciasNoMostrados = noMostrados;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the three vote totals into the panel; getVotaciones and enviarVoto call it after
     * changing them.
     */
    public void updateInfoVotos(){
        String textoConfirmar = "Confirmaron la denuncia: "+ votoConfirmar;
        String textoRechazar = "Rechazaron la denuncia: "+ votoRechazar;
        String textoSolucionado = "Reportaron que se solucionó: "+ votoSolucionado;

        TextView infoConfirmar = (TextView) infoWindowView.findViewById(R.id.info_window_confirmar);
        TextView infoRechazar = (TextView) infoWindowView.findViewById(R.id.info_window_rechazar);
        TextView infoSolucionado = (TextView) infoWindowView.findViewById(R.id.info_window_solucionado);

        infoConfirmar.setText(textoConfirmar);
        infoRechazar.setText(textoRechazar);
        infoSolucionado.setText(textoSolucionado);
    }

    /**
     * If the "KDate" preference equals today's date, the tile source is set once from the "K" and
     * PAIS preferences and the next check waits until the following midnight; otherwise
     * NetworkUtil.getMapApiKey is called and the check runs again after 2000 ms. The loop runs
     * until onDestroy clears the handler.
     */
    public void setMapTileSource(){
        Date fecha = new Date();
        long delayTime = 2000;
        if(sharedPreferences.getString("KDate","").equals(Constantes.dateFormat.format(fecha))){
            if(banTileSource) {
                this.map.setTileSource(NetworkUtil.getTileSource(sharedPreferences.getString("K", ""), sharedPreferences.getString("PAIS", "PY")));
                banTileSource = false;
                this.map.invalidate();
            }
            try {
                Calendar nuevaFecha = Calendar.getInstance();
                nuevaFecha.setTime(fecha);
                nuevaFecha.add(Calendar.DATE, 1);
                // Midnight is the next day's date followed by 00:00:00, parsed with
                // Constantes.dateTimeFormat; at 22:00 the delay comes out to 7,200,000 ms, and if
                // parsing fails it stays at 2000.
                Date fechaSiguiente = Constantes.dateTimeFormat.parse(Constantes.dateFormat.format(nuevaFecha.getTime())+" 00:00:00");
                delayTime = fechaSiguiente.getTime() - fecha.getTime();
            }catch (Exception e){
                e.printStackTrace();
                Log.e("ErrorDate", e.getMessage());
            }

        }else{
            NetworkUtil.getMapApiKey(Denuncias.this, sharedPreferences, uuid, map);
        }


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setMapTileSource();
            }
        }, delayTime);

    }

    /**
     * Fetches all complaints, adding the user's position as "longitude%20latitude" once a fix
     * exists. The drawing happens in parseNetworkResponse, so onResponse only logs. A 401 starts a
     * token request unless one is running and repeats the fetch after 2 s; other errors are only
     * logged.
     */
    public void getDenuncias(){

        String ubicacion = "";

        if(userLocation != null){
            ubicacion = "&ubicacion="+userLocation.getLongitude()+"%20"+userLocation.getLatitude();
        }

        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(URL_BASE+"?device=A&accion=D&imei="+uuid+ubicacion,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("INFO ConsultarDenuncias", "Listo");
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR GetDenuncias", error.toString());
                if (error.getClass() == AuthFailureError.class) {
                    if(error.networkResponse.statusCode == 401){
                        if(!sharedPreferences.getBoolean("getting_ar", false) ) {
                            editor.putBoolean("get_ar", true);
                            editor.commit();
                            NetworkUtil.getTokens(Denuncias.this, sharedPreferences);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getDenuncias();
                            }
                        }, 2000);
                    }
                }
            }
        }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Decodes with the charset from the response headers, or UTF-8 when none is
                    // given.
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    final JSONArray resultado = new JSONArray(jsonString);

                    // The markers, the overlays and the list not yet shown are changed on the UI
                    // thread, where the map listener also changes them.
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    showPointInsideBoundingBox(resultado);

                                    // The folder joins the map overlays here, after the first pass
                                    // of showPointInsideBoundingBox has filled it.
                                    map.getOverlays().add(groupDenuncias);
                                    map.invalidate();
                                }
                            });

                    // The parsed array is still returned with the response's cache headers, so
                    // Volley completes the request normally.
                    return Response.success(resultado,HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer "+sharedPreferences.getString("A","A"));

                return headers;
            }
        };
        int MY_SOCKET_TIMEOUT_MS = 0;

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsArrayRequest.setRetryPolicy(retryPolicy);
        if(queue == null) queue = Volley.newRequestQueue(this);
        queue.add(jsArrayRequest);
    }

    /**
     * Loads the vote totals for one complaint and the user's own vote if any, then centers on the
     * marker, shows the panel and opens the marker's info window. The 401 handling matches
     * getDenuncias, with a 1 s delay.
     */
    public void getVotaciones(final Marker marker,final Integer pkDenuncia, final String titulo){
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(URL_BASE+"votaciones/?denuncia="+pkDenuncia+"&imei="+uuid,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO ConsultarVotos", "Listo");
                        map.getController().setCenter(marker.getPosition());
                        try {

                            JSONArray votos = response.getJSONArray("votos");
                            // Totals and buttons are reset first, so a type missing from "votos"
                            // reads 0 and buttons stay enabled unless "voto" is present.
                            votoConfirmar = 0;
                            votoRechazar = 0;
                            votoSolucionado = 0;
                            confirmarLayout.setEnabled(true);
                            rechazarLayout.setEnabled(true);
                            solucionadoLayout.setEnabled(true);

                            // A "voto" field means this user already voted: all three buttons are
                            // disabled and the matching one is highlighted.
                            if(response.has("voto")){
                                confirmarLayout.setEnabled(false);
                                rechazarLayout.setEnabled(false);
                                solucionadoLayout.setEnabled(false);
                                String tipoVoto = response.getString("voto");
                                if("C".equals(tipoVoto)) {
                                    confirmarLayout.setBackgroundResource(R.color.green_infowindow);
                                }else if("R".equals(tipoVoto)){
                                    rechazarLayout.setBackgroundResource(R.color.green_infowindow);
                                }else if("S".equals(tipoVoto)){
                                    solucionadoLayout.setBackgroundResource(R.color.green_infowindow);
                                }
                            }

                            for (int i=0; i<votos.length(); i++) {
                                JSONObject tipo = votos.getJSONObject(i);

                                if("C".equals(tipo.get("tipo"))){
                                    votoConfirmar = tipo.getInt("total");
                                }else if("R".equals(tipo.get("tipo"))){
                                    votoRechazar = tipo.getInt("total");
                                }else if("S".equals(tipo.get("tipo"))){
                                    votoSolucionado = tipo.getInt("total");
                                }
                            }
                            updateInfoVotos();

                            TextView tipoDenuncia = (TextView) infoWindowView.findViewById(R.id.tipo_denuncia);

                            tipoDenuncia.setText(titulo);

                            denunciarLayout.setVisibility(View.GONE);

                            infoWindowView.setVisibility(View.VISIBLE);
                            // Opening the info window runs InfoWindowDenuncia.onOpen, which fills
                            // in the comment and photo.
                            marker.showInfoWindow();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR ConsultarVotos", error.toString());
                if (error.getClass() == AuthFailureError.class) {
                    if(error.networkResponse.statusCode == 401){
                        if(!sharedPreferences.getBoolean("getting_ar", false)) {
                            editor.putBoolean("get_ar", true);
                            editor.commit();
                            NetworkUtil.getTokens(Denuncias.this, sharedPreferences);
                        }

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getVotaciones(marker,pkDenuncia, titulo);
                            }
                        }, 1000);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer "+sharedPreferences.getString("A","A"));

                return headers;
            }
        };
        int MY_SOCKET_TIMEOUT_MS = 0;

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                                                                0,
                                                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(retryPolicy);
        if(queue == null) queue = Volley.newRequestQueue(this);
        queue.add(jsObjRequest);
    }

    /**
     * Popup above a complaint marker showing its comment, its category name and, if it has one, a
     * photo that opens full screen when tapped; the values come from addDenunciaMapa.
     */
    private class InfoWindowDenuncia extends InfoWindow {
        String comentario;
        String foto;
        int tipo;

        public InfoWindowDenuncia(int layoutResId, String comentario, String foto, int tipo) {
            super(layoutResId, map);
            this.comentario = comentario;
            this.foto = foto;
            this.tipo = tipo;
        }

        @Override
        public void onOpen(Object item) {
            // Closes every other info window on the map first, so only one is open at a time.
            closeAllInfoWindowsOn(map);
            TextView txtComentario = (TextView) mView.findViewById(R.id.comentario_info);
            txtComentario.setMovementMethod(new ScrollingMovementMethod());
            TextView tipoDenuncia = (TextView) mView.findViewById(R.id.tipo_denuncia);
            final ImageView imgImagen = (ImageView) mView.findViewById(R.id.imagen_info);
            txtComentario.setText(comentario);
            // Loads the photo from the backend prefix plus the stored path; the loading indicator
            // is hidden once the load succeeds or fails, or right away when there is no photo or
            // the path is the text "null".
            if (foto != null && !"null".equals(foto)) {
                Picasso.get().load(NetworkUtil.URL_BASE+foto).into(imgImagen, new Callback() {
                    @Override
                    public void onSuccess() {
                        mView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        imgImagen.setVisibility(View.VISIBLE);
                        imgImagen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Saves the current orientation in the static field for the close
                                // button, lets the sensor rotate the screen, and shows the loaded
                                // image full screen in place of the map panel and app bar.
                                SCREEN_ORIENTATION = getRequestedOrientation();
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                imgFullScreen.setImageDrawable(imgImagen.getDrawable());
                                fullScreen.setVisibility(View.VISIBLE);
                                tipoDenunciaFullScreen.setText(dictTipoNombre.get(tipo));
                                infoMapaDenuncias.setVisibility(View.GONE);
                                appBarLayout.setVisibility(View.GONE);
                                permitirZoom = true;
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        mView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                });
            } else {
                mView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }
            tipoDenuncia.setText(dictTipoNombre.get(tipo));

        }

        /**
         * Nothing to release when the window closes.
         */
        @Override
        public void onClose() {

        }
    }
}
