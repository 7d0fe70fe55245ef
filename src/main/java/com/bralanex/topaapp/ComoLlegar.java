/*
 * Activity that lets the user pick an origin and a destination (current location or a point chosen
 * by centring the map), asks the backend for bus lines joining them, lists those options as cards,
 * and draws the chosen one on an osmdroid map with walking legs and boarding and alighting
 * markers. onCreate builds the map and markers first and then wires the two spinners to those
 * markers, so the spinner listeners capture Marker objects that already exist. Shared fields carry
 * the flow: isOrigenDestinoSelected enables the search button, markerSelected and spinnerSelected
 * are set only while a point is being picked, infoItinerarios keeps the server's array in card
 * order, and groupOpcion holds the drawn route. Requests go through one lazily created Volley
 * queue, send a bearer token read from preferences, and on HTTP 401 ask NetworkUtil for new
 * tokens. A self-rescheduling check on the field handler keeps the map tile source current until
 * onDestroy clears it.
 */
package com.bralanex.topaapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bralanex.topaapp.adapter.InfoItinerarioComoLlegarAdapter;
import com.bralanex.topaapp.model.InfoItinerarioComoLllegar;
import com.bralanex.topaapp.util.Constantes;
import com.bralanex.topaapp.util.DialogUtil;
import com.bralanex.topaapp.util.NetworkUtil;
import com.bralanex.topaapp.util.PermissionUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * Implements MapEventsReceiver so the MapEventsOverlay added in inicializarMapa reports taps and
 * long presses to the two helper methods further down.
 */
public class ComoLlegar extends AppCompatActivity implements MapEventsReceiver{
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    String uuid;
    LocationManager locationManager;
    RequestQueue queue;
    /**
     * spinnerSelected is set only while the user is picking a point on the map (option 2) and is
     * cleared by Cancel or Done; it tells those buttons which side, origin or destination, is
     * being edited.
     */
    Spinner spinnerOrigen,spinnerDestino,spinnerSelected;
    Button btnComoLlegar;
    LinearLayout buscador,cancelDone,infoWindow;
    /**
     * True once a route search returned at least one option and the cards were built; the options
     * menu toggles the cards panel only while it is true, and clearing a drawn route from the
     * search side resets it.
     */
    boolean hayOpciones = false;
    /**
     * Index 0 is the origin, index 1 the destination; the search button is enabled only when both
     * are true, and resetting a spinner to its hint clears its own slot.
     */
    boolean[] isOrigenDestinoSelected = {false, false};
    /**
     * Stored default position read from preferences with a built-in fallback; it also seeds
     * currentLocation until a real fix arrives.
     */
    double LATITUD,LONGITUD;
    GeoPoint ASUNCION;
    /**
     * origen and destino are added to the map at startup but disabled until chosen; origenBus and
     * destinoBus are added only when an option is drawn. markerSelected follows the map centre
     * while a point is being picked.
     */
    Marker origen,destino,origenBus,destinoBus,markerSelected;
    /**
     * Holds the walking legs and the bus line of the option on screen; the clean-up blocks test it
     * for null before removing the previous route and bus markers.
     */
    FolderOverlay groupOpcion;
    Toolbar toolbar;
    /**
     * Lets setMapTileSource apply the tile source once per activity even though its check keeps
     * repeating.
     */
    boolean banTileSource = true;
    private MapView map;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * currentLocation starts at the stored default and is replaced by each non-null fix;
     * userLocation stays null until the first update, so requests add the user's position only
     * after a fix.
     */
    Location currentLocation;
    Location userLocation;
    View infoMapas,flInfoItinerarios;
    /**
     * Field handler used for the repeating tile-source check and the 401 retries; onDestroy
     * removes everything posted to it.
     */
    Handler handler = new Handler();
    private RecyclerView recycler;
    private RecyclerView.LayoutManager lManager;
    private InfoItinerarioComoLlegarAdapter adapter;
    /**
     * Server response of the last route search, kept in the same order as the cards so a tapped
     * card's adapter position indexes straight into it.
     */
    JSONArray infoItinerarios;
    /**
     * Zoom level used when the map is first centred.
     */
    int zoom_mapa = 14;
    /**
     * Filled in onCreate and read by the two polyline width helpers to scale line thickness by
     * screen density.
     */
    DisplayMetrics metrics = new DisplayMetrics();

    private static final String TAG = "ComoLlegarActivity";
    /**
     * Shared by the permission request in inicializarMapa and the result check in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_LOCATION_STATE = 4;//Código de solicitud (requestCode) debe ser menor a 65536

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the layout holding the MapView is inflated.
        NetworkUtil.configMapa(this);
        setContentView(R.layout.activity_como_llegar);
        // Keeps the screen on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The density read here drives getWidthCaminata and getWidthItinerario.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        infoMapas = findViewById(R.id.infoMapas);
        flInfoItinerarios = findViewById(R.id.fl_info_itinerarios);
        infoWindow = (LinearLayout) findViewById(R.id.info_window_itinerario);

        //Comprobar conexion a internet
        if(!NetworkUtil.isConectado(this)){
            // Connectivity and GPS problems are only reported; setup continues either way, and GPS
            // is checked only when the device is online.
            DialogUtil.mostrarMensaje(this,"Error de Conexión","Necesita estar conectado a internet para utilizar el servicio.");
        }else if(!(NetworkUtil.isGPSActivo(this))){
            NetworkUtil.habilitarGPS(this);
        }

        //Inicializar
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        editor = sharedPreferences.edit();

        //Obtener el UUID
        uuid = sharedPreferences.getString("uuid",null);
        // Falls back to the given coordinates when no position has been stored yet.
        LATITUD = NetworkUtil.getDouble(sharedPreferences,"LATITUD",-25.2836696);
        LONGITUD = NetworkUtil.getDouble(sharedPreferences,"LONGITUD",-57.6336015);
        ASUNCION = new GeoPoint(LATITUD, LONGITUD);

        //Configurar Navigation View(Menu)
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if(navigationView!=null){
            setupNavigationDrawerContent(navigationView);
            // Country defaults to PY; for PE or AR several drawer entries and the user button are
            // hidden, otherwise the user button opens the profile form.
            if("PE".equals(sharedPreferences.getString("PAIS","PY")) || "AR".equals(sharedPreferences.getString("PAIS","PY"))){
                //Desabilitar opciones del menu para Peru/Argentina
                navigationView.getMenu().findItem(R.id.topa_transito).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_denuncias).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_lectorqr).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_puntos).setVisible(false);
                navigationView.getHeaderView(0).findViewById(R.id.btnUser).setVisibility(View.GONE);
            }else{
                //Listener para el boton de usuario en el menu
                setBtnFormUser();
            }
        }

        //Inicializar DrawerLayout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //Inicializar Drawer Toggle
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState aligns the toolbar's drawer icon with the drawer's current open or closed
        // state.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Resets the in-progress flag for token fetching; the 401 handlers below start a new fetch
        // only while it is false.
        editor.putBoolean("getting_ar",false);
        //Comprobar AccessToken que esta en SharedPreferences
        if("".equals(sharedPreferences.getString("A","")) || "".equals(sharedPreferences.getString("R",""))){
            // get_ar is set whenever either stored token string is empty, and cleared when both
            // are present.
            editor.putBoolean("get_ar",true);
        }else{
            editor.putBoolean("get_ar",false);
        }
        // commit writes synchronously, so later reads of these flags in this activity see the new
        // values.
        editor.commit();

        // Order matters: inicializarMapa creates the origin and destination markers that
        // initBuscador hands to the spinner listeners, and it fills currentLocation, which option
        // 1 reads.
        inicializarMapa();
        initBuscador();
        // Sent during onCreate, before onResume registers for location updates, so this first call
        // goes out without the user's position.
        sendMenuComoLlegar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Stop Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Updates run only while the activity is in the foreground; GPS and network providers feed
        // the same listener with no minimum time or distance.
        if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
        }
    }
    @Override
    protected void onPause(){
        super.onPause();
        if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // One call removes both provider registrations, since they share a single listener.
            locationManager.removeUpdates(myLocationListener);
        }
    }

    //Inicializar el buscador y configurar OncLickListeners
    public void initBuscador(){
        // Must run after inicializarMapa: the listeners set below capture origen and destino by
        // value, so a marker that was null here would stay null inside its listener.
        buscador = (LinearLayout) findViewById(R.id.buscador);
        cancelDone = (LinearLayout) findViewById(R.id.barCancelDone);
        spinnerOrigen = (Spinner) buscador.findViewById(R.id.search_origen);
        spinnerDestino = (Spinner) buscador.findViewById(R.id.search_destino);

        // Each spinner gets its own list: 0 is the hint, 1 current location, 2 pick on map;
        // position 3 is added later by the Done button and the street-name lookup.
        cargarSpinner(spinnerOrigen,"Seleccionar origen...");
        cargarSpinner(spinnerDestino,"Seleccionar destino...");

        setSpinnerItemOnClick(spinnerOrigen,origen);
        setSpinnerItemOnClick(spinnerDestino,destino);

        setCancelDoneOnClick(cancelDone);

        btnComoLlegar = (Button) buscador.findViewById(R.id.btnBuscar);
        // Disabled until both sides are chosen; enabledBtnComollegar turns it on.
        btnComoLlegar.setEnabled(false);
        setBtnComoLlegarListener(btnComoLlegar);
    }

    //Cargar los items del spinner
    public void cargarSpinner(Spinner spinner,String hint){
        // A mutable ArrayList backs the adapter so the Done button and the reverse-geocoding reply
        // can insert and remove position 3 through it.
        ArrayList<String> items = new ArrayList<String>();
        items.add(hint);
        items.add("Usar mi ubicación");
        items.add("Marcar en el mapa");

        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,items);
        spinner.setAdapter(spinnerArrayAdapter);
    }

    //OnItemClickListener para ejecutar la accion seleccionada por el usuario
    public void setSpinnerItemOnClick(final Spinner spinner,final Marker marker){
        // One listener per spinner; spinner and marker are fixed per listener, so the same code
        // serves origin and destination.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try{
                    // idx picks the slot in isOrigenDestinoSelected: 0 for the origin spinner, 1
                    // for the destination spinner.
                    int idx = 0;
                    if(spinner.equals(spinnerDestino)){
                        idx = 1;
                    }
                    switch (position){
                        case 1://Al seleccionar "Usar mi ubicacion"
                            // With GPS off the spinner goes back to the hint, which fires case 0
                            // and clears this side, and the user is asked to enable GPS.
                            if(!NetworkUtil.isGPSActivo(ComoLlegar.this)){
                                spinner.setSelection(0);
                                NetworkUtil.habilitarGPS(ComoLlegar.this);
                            }else{
                                // A new point makes any drawn option stale, so its route and bus
                                // markers come off the map and the options panel can no longer be
                                // toggled.
                                if(groupOpcion != null){
                                    //Borrar overlays anteriores
                                    map.getOverlays().remove(groupOpcion);
                                    map.getOverlays().remove(origenBus);
                                    map.getOverlays().remove(destinoBus);
                                    hayOpciones = false;
                                }
                                isOrigenDestinoSelected[idx] = true;
                                enabledBtnComollegar();
                                // Uses the latest fix, or the stored default position when no
                                // update has arrived yet.
                                marker.setPosition(new GeoPoint(currentLocation));
                                marker.setEnabled(true);
                                map.getController().setCenter(new GeoPoint(currentLocation));
                                map.invalidate();
                            }
                            break;
                        // Position 3 is the point confirmed earlier with Done; the marker already
                        // sits there, so it is only shown again and the side is marked chosen.
                        case 3://Al seleccionar el punto ya marcado en el mapa
                            isOrigenDestinoSelected[idx] = true;
                            enabledBtnComollegar();
                            marker.setEnabled(true);
                            map.invalidate();
                            break;
                        case 2://Al seleccionar "Marcar en el mapa"
                            // Swaps the search panel for the Cancel/Done bar while the user pans
                            // the map under the marker.
                            buscador.setVisibility(View.GONE);
                            cancelDone.setVisibility(View.VISIBLE);
                            if(groupOpcion != null){
                                //Borrar overlays anteriores
                                map.getOverlays().remove(groupOpcion);
                                map.getOverlays().remove(origenBus);
                                map.getOverlays().remove(destinoBus);
                                hayOpciones = false;
                            }
                            //Seleccionar punto en el mapa
                            Handler handler = new Handler();
                            // After 200 ms the marker is put at the map centre; from then on the
                            // MapListener keeps it there on every scroll or zoom.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    IGeoPoint positionMaker = map.getMapCenter();
                                    GeoPoint geoPoint = new GeoPoint(positionMaker.getLatitude(), positionMaker.getLongitude());
                                    marker.setPosition(geoPoint);
                                    marker.setEnabled(true);
                                    map.invalidate();
                                }
                            },200);
                            //Obtener el marcador activo
                            markerSelected = marker;
                            // Setting these turns on centre-following in the MapListener and tells
                            // Cancel and Done which side to update.
                            spinnerSelected = spinner;
                            break;
                        case 0:
                            // The hint entry clears this side and hides its marker, and the button
                            // is disabled because at least one side is now missing.
                            isOrigenDestinoSelected[idx] = false;
                            btnComoLlegar.setEnabled(false);
                            marker.setEnabled(false);
                            map.invalidate();
                            break;
                    }
                }catch (Exception e){
                    // Any exception is only logged so the spinner stays usable.
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * Only enables; disabling is done directly wherever a side is cleared.
     */
    public void enabledBtnComollegar(){
        if(isOrigenDestinoSelected[0] && isOrigenDestinoSelected[1]){
            btnComoLlegar.setEnabled(true);
        }
    }

    //OnClickListeners para Cancelar o Aceptar la seleccion del punto en el mapa
    public void setCancelDoneOnClick(final LinearLayout view){
        LinearLayout btnCancel = (LinearLayout) view.findViewById(R.id.button_cancel);
        LinearLayout btnDone = (LinearLayout) view.findViewById(R.id.button_confirm);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Desmarcar la seleccion del punto en el mapa
                int idx = 0;
                // Cancel returns the spinner to its hint, clears this side, hides its marker and
                // restores the search panel; nulling both fields stops centre-following.
                if(spinnerSelected.equals(spinnerDestino)){ idx = 1; }
                isOrigenDestinoSelected[idx] = false;
                btnComoLlegar.setEnabled(false);
                spinnerSelected.setSelection(0);
                markerSelected.setEnabled(false);
                buscador.setVisibility(View.VISIBLE);
                cancelDone.setVisibility(View.GONE);
                spinnerSelected = null;
                markerSelected = null;
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Obtener el centro del mapa
                IGeoPoint geoPoint = map.getMapCenter();
                // The confirmed point is the current map centre, which is where the following
                // marker already is.
                ArrayAdapter arrayAdapter = (ArrayAdapter) spinnerSelected.getAdapter();
                int idx = 0;
                if(spinnerSelected.equals(spinnerDestino)){
                    idx = 1;
                }
                // The flag is set here rather than through setSelection(3) below, since Spinner
                // does not call its listener when position 3 was already selected.
                isOrigenDestinoSelected[idx] = true;
                enabledBtnComollegar();
                //Mostrar puntos de origen y destino
                if(arrayAdapter.getCount() > 3){
                    // Keeps at most one custom entry: an older point at index 3 is removed before
                    // the new one is inserted. Example: confirming lat -25.28, lon -57.63 shows
                    // "-25.28,-57.63" at position 3 until the street lookup replaces it.
                    arrayAdapter.remove(arrayAdapter.getItem(3));
                }
                arrayAdapter.insert(geoPoint.getLatitude()+","+geoPoint.getLongitude(), 3);
                spinnerSelected.setSelection(3);
                // Asynchronous; the coordinate text stays if the lookup fails or finds no road.
                getNombreCalle(spinnerSelected,geoPoint);
                //Mostrar el buscador
                buscador.setVisibility(View.VISIBLE);
                cancelDone.setVisibility(View.GONE);
                // Clearing markerSelected stops the MapListener from moving the marker any
                // further.
                spinnerSelected = null;
                markerSelected = null;
            }
        });
    }

    public void setBtnComoLlegarListener(Button button){
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // When offline the click does nothing; otherwise a waiting dialog is shown and
                    // later closed by the response handlers or a 10-second fallback in
                    // trazarComoLlegar.
                    if(NetworkUtil.isConectado(ComoLlegar.this)){
                        DialogUtil.mostrarDialogoEspera(ComoLlegar.this,"Calculando rutas","Espere por favor");
                        if(groupOpcion != null){
                            //Borrar overlays anteriores
                            map.getOverlays().remove(groupOpcion);
                            map.getOverlays().remove(origenBus);
                            map.getOverlays().remove(destinoBus);
                            hayOpciones = false;
                        }
                        trazarComoLlegar();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    //NOMINATIM/OPEN STREET MAPS
    public void getNombreCalle(final Spinner spinner, IGeoPoint geoPoint){
        double latitude = geoPoint.getLatitude();
        double longitude = geoPoint.getLongitude();

        // Reverse-geocodes through OpenStreetMap Nominatim at zoom 17, street level, with the
        // coordinates in decimal degrees as Java prints doubles.
        String url = "https://nominatim.openstreetmap.org/reverse?format=json&lat="+latitude+"&lon="+longitude+"&zoom=17&addressdetails=1";

        JsonObjectRequest jsonNominatim = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    JSONObject jrespAddress = response.getJSONObject("address");
                    // getString throws when the address has no road, which leaves the coordinate
                    // label in place.
                    String road = jrespAddress.getString("road");

                    ArrayAdapter arrayAdapter = (ArrayAdapter) spinner.getAdapter();
                    // Same replace-at-index-3 step as the Done button, so only the latest point
                    // label exists.
                    if(arrayAdapter.getCount() > 3){
                        arrayAdapter.remove(arrayAdapter.getItem(3));
                    }
                    arrayAdapter.insert(road, 3);
                    spinner.setSelection(3);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR ConsultarPosicion",error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String, String>();
                // Replaces the default User-Agent with a fixed one for this request.
                headers.put("User-Agent", "TOPA");
                return headers;
            }
        };

        // Zero timeout and zero retries: Volley hands the timeout to the connection, where zero
        // means no time limit, and a failed request is not resent.
        jsonNominatim.setRetryPolicy(new DefaultRetryPolicy(0,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is created by whichever request or click needs it first and stopped in
        // onDestroy.
        if(queue == null){
            queue = Volley.newRequestQueue(this);
        }
        queue.add(jsonNominatim);
    }
    //END NOMINATIM/OPEN STREET MAPS


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        // The shared menu has a voice action that this screen hides.
        menu.findItem(R.id.action_voice).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Abrir buscador
        if (id == R.id.action_search) {
            // Opening the search also hides the info card, the Cancel/Done bar and the options
            // list, leaving the search panel over the map info area.
            if(buscador.getVisibility() == View.VISIBLE){
                buscador.setVisibility(View.GONE);
            }else{
                infoMapas.setVisibility(View.VISIBLE);
                buscador.setVisibility(View.VISIBLE);
                infoWindow.setVisibility(View.GONE);
                cancelDone.setVisibility(View.GONE);
                flInfoItinerarios.setVisibility(View.GONE);
            }
        }
        //Mostrar info itinerarios
        if(id == R.id.action_options){
            // Switches between the option cards and the map info area; ignored until a search has
            // produced options.
            if(hayOpciones){
                if(flInfoItinerarios.getVisibility() == View.VISIBLE){
                    flInfoItinerarios.setVisibility(View.GONE);
                    infoMapas.setVisibility(View.VISIBLE);
                }else{
                    flInfoItinerarios.setVisibility(View.VISIBLE);
                    infoMapas.setVisibility(View.GONE);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    //Salir de la aplicacion
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; otherwise it asks before finishing the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setMessage("¿Estás seguro que quieres salir?").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    ComoLlegar.this.finish();
                }
            }).setNegativeButton("No", null).show();
        }
    }

    //Menu en la vista principal
    private void setupNavigationDrawerContent(NavigationView navigationView) {
        // Marks this screen's entry as current in the drawer.
        navigationView.getMenu().findItem(R.id.topa_como_llegar).setChecked(true);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Most entries start their screen and finish this one; the QR reader and
                        // help entries keep this activity in the back stack, and the close entry
                        // asks for confirmation first.
                        switch (menuItem.getItemId()) {
                            case R.id.topa_bus:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent intent = new Intent(ComoLlegar.this, Mapa.class);
                                startActivity(intent);
                                ComoLlegar.this.finish();
                                return true;
                            case R.id.topa_como_llegar:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                return true;
                            case R.id.topa_itinerarios:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent paIntent = new Intent(ComoLlegar.this, Itinerarios.class);
                                startActivity(paIntent);
                                ComoLlegar.this.finish();
                                return true;
                            case R.id.topa_paradas:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent parIntent = new Intent(ComoLlegar.this, Paradas.class);
                                startActivity(parIntent);
                                ComoLlegar.this.finish();
                                return true;
                            case R.id.topa_puntos:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent ptsIntent = new Intent(ComoLlegar.this, PuntosInteres.class);
                                startActivity(ptsIntent);
                                ComoLlegar.this.finish();
                                return true;
                            case R.id.topa_transito:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent traIntent = new Intent(ComoLlegar.this, Transito.class);
                                startActivity(traIntent);
                                ComoLlegar.this.finish();
                                return true;
                            case R.id.topa_denuncias:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent dnzIntent = new Intent(ComoLlegar.this, Denuncias.class);
                                startActivity(dnzIntent);
                                ComoLlegar.this.finish();
                                return true;
                            case R.id.topa_lectorqr:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent qrIntent = new Intent(ComoLlegar.this, MenuLectorQR.class);
                                startActivity(qrIntent);
                                return true;
                            case R.id.topa_politica:
                                menuItem.setChecked(true);
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent plitIntent = new Intent(ComoLlegar.this, Politica.class);
                                startActivity(plitIntent);
                                ComoLlegar.this.finish();
                                return true;
                            case R.id.topa_ayuda:
                                drawerLayout.closeDrawer(GravityCompat.START);
                                Intent ayudaIntent = new Intent(ComoLlegar.this, Tutorial.class);
                                startActivity(ayudaIntent);
                                return true;
                            case R.id.topa_cerrar:
                                AlertDialog.Builder ad = new AlertDialog.Builder(ComoLlegar.this);
                                ad.setMessage("¿Estás seguro que quieres salir?").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        ComoLlegar.this.finish();
                                    }
                                }).setNegativeButton("No", null).show();
                                break;
                            default:break;
                        }
                        // Every entry, including close and unknown ids, ends up returning true.
                        return true;
                    }
                });
    }

    // Define a new listener
    private LocationListener myLocationListener = new LocationListener() {
        // Each fix from either provider goes through updateLoc.
        public void onLocationChanged(Location location) {
            updateLoc(location);
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };
    //Actualizar posicion marcador con la ubicacion del usuario
    private void updateLoc(Location loc){
        // Fixes are ignored until the map exists and when null; afterwards userLocation and
        // currentLocation refer to the same Location object.
        if(map != null){
            if(loc!=null){
                currentLocation = loc;
                userLocation = currentLocation;
                // Only redraws; no marker moves here, since option 1 and the centre button read
                // currentLocation when used.
                map.invalidate();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this screen's location request is handled here; other codes go to the superclass.
        if (requestCode == REQUEST_PERMISSION_LOCATION_STATE) {
            // On grant, registers the same two providers as onResume; on denial a toast is shown
            // and currentLocation keeps the stored default.
            if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
            } else {
                Toast.makeText(this, "No se pudo determinar la ubicación del usuario", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //Inicializar el mapa y configurar los eventos
    public void inicializarMapa(){
        //Solicitar el permiso de ubicación
        PermissionUtil.requestPermission(this, REQUEST_PERMISSION_LOCATION_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        map = (MapView) findViewById(R.id.map);
        // Country defaults to PY; the tile-source check runs only for PY and AR, other countries
        // keep the map's existing tile source.
        if("PY".equals(sharedPreferences.getString("PAIS","PY")) || "AR".equals(sharedPreferences.getString("PAIS","PY"))){
            setMapTileSource();
        }

        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);
        // Starts at zoom_mapa centred on the stored default position.
        IMapController mapController = map.getController();
        mapController.setZoom(zoom_mapa);
        mapController.setCenter(ASUNCION);
        // Scales map tiles by screen density.
        map.setTilesScaledToDpi(true);

        // Until a fix arrives, currentLocation holds the stored default so option 1 and the centre
        // button have a position to use.
        currentLocation = new Location("");
        currentLocation.setLatitude(LATITUD);
        currentLocation.setLongitude(LONGITUD);

        //GOOGLE ANALYTICS
        Tracker t = ((MyAnalytics) getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        // The tracker comes from the MyAnalytics application class and records one screen view per
        // creation of this activity.
        t.setScreenName("ComoLlegar");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        //Iconos para Marcadores
        Drawable markerOrigen = ContextCompat.getDrawable(this, R.drawable.marker_origen);
        Drawable markerDestino = ContextCompat.getDrawable(this, R.drawable.marker_destino);
        Drawable markerOrigenBus = ContextCompat.getDrawable(this, R.drawable.maker_origen_bus);
        Drawable markerDestinoBus = ContextCompat.getDrawable(this, R.drawable.maker_destino_bus);

        //Capturar eventos
        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(this,this);
        // Added before the markers, so it comes earlier in the overlay list and is drawn beneath
        // them.
        map.getOverlays().add(mapEventsOverlay);

        //Marcador Origen
        origen = new Marker(map);
        origen.setIcon(markerOrigen);
        // Anchor (0.5, 1.0) puts the bottom centre of the icon on the position, so the pin's tip
        // marks the point.
        origen.setAnchor(0.5f,1.0f);
        origen.setTitle("Origen");
        // Hidden until the user chooses an origin, but kept in the overlay list throughout.
        origen.setEnabled(false);
        map.getOverlays().add(origen);

        //Marcador Origen en bus
        origenBus = new Marker(map);
        // The bus markers are not added here; dibujarOpcion adds them when an option is drawn and
        // the clean-up blocks remove them.
        origenBus.setIcon(markerOrigenBus);
        origenBus.setAnchor(0.5f,1.0f);
        origenBus.setTitle("Subir al bus");


        //Marcador Destino
        destino = new Marker(map);
        destino.setIcon(markerDestino);
        destino.setAnchor(0.5f,1.0f);
        destino.setTitle("Destino");
        destino.setEnabled(false);
        map.getOverlays().add(destino);

        //Marcador Destino en bus
        destinoBus = new Marker(map);
        destinoBus.setIcon(markerDestinoBus);
        destinoBus.setAnchor(0.5f,1.0f);
        destinoBus.setTitle("Bajar del bus");

        //Centrar el mapa en la ubicación actual
        ImageButton btnUbicacion = (ImageButton) findViewById(R.id.ic_center_map);
        btnUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animates to the latest fix, or to the stored default when none has arrived.
                GeoPoint geoPointCurrentLocation = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                map.getController().animateTo(geoPointCurrentLocation);
            }
        });

        // While markerSelected is set, every scroll or zoom moves it to the new map centre, so the
        // marker stays under the screen centre during picking.
        map.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                if(markerSelected != null){
                    IGeoPoint iGeoPoint = map.getMapCenter();
                    markerSelected.setPosition(new GeoPoint(iGeoPoint.getLatitude(),iGeoPoint.getLongitude()));
                }
                // Returning true marks the event handled.
                return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                if(markerSelected != null){
                    IGeoPoint iGeoPoint = map.getMapCenter();
                    markerSelected.setPosition(new GeoPoint(iGeoPoint.getLatitude(),iGeoPoint.getLongitude()));
                }
                return true;
            }
        });
        //Mandar ubicacion para calcular el pais
        NetworkUtil.requestPais(this, null, map,editor, sharedPreferences);
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        // Single taps are consumed and do nothing; points are picked by centring the map, not by
        // tapping.
        return true;
    }

    //Se accede si se mantiene presionada una posicion en el mapa
    @Override
    public boolean longPressHelper(GeoPoint p) {
        // Long presses are not consumed and pass on to other overlays.
        return false;
    }

    /**
     * Walking-leg width in pixels by screen density: 3 at density 1 or less, 4 at exactly 1.5, 6
     * at exactly 2, and 9 for any other value, for example 1.33, 2.625 or 3.
     */
    public int getWidthCaminata(){
        if(metrics.density<=1){
            return 3;
        }else if(metrics.density == 1.5){
            return 4;
        }else if(metrics.density == 2){
            return 6;
        }else{
            return 9;
        }
    }
    /**
     * Bus-line width under the same density buckets as getWidthCaminata: 4, 6, 8 or 12, wider than
     * the walking width in every bucket.
     */
    public int getWidthItinerario(){
        if(metrics.density<=1){
            return 4;
        }else if(metrics.density == 1.5){
            return 6;
        }else if(metrics.density == 2){
            return 8;
        }else{
            return 12;
        }
    }

    /**
     * Builds the route search from the current origin and destination marker positions; the 401
     * retry calls it again, re-reading those positions.
     */
    public void trazarComoLlegar(){
        // Both panels are hidden while results load; an empty result brings the search panel back.
        buscador.setVisibility(View.GONE);
        cancelDone.setVisibility(View.GONE);

        double latitudOrigen = origen.getPosition().getLatitude();
        double longitudOrigen = origen.getPosition().getLongitude();
        double latitudDestino = destino.getPosition().getLatitude();
        double longitudDestino = destino.getPosition().getLongitude();

        String URL_ComoLlegar;
        // Empty until a location fix arrives, in which case the position parameter is left out.
        String latLng_User = "";
        if(userLocation != null){
            latLng_User = "&ubicacion="+userLocation.getLongitude()+"%20"+userLocation.getLatitude();
        }

        // Coordinates go out as longitude then latitude with an encoded space between. Example:
        // origin lat -25.28, lon -57.63 becomes origen=-57.63%20-25.28.
        URL_ComoLlegar = NetworkUtil.URL_BASE + "/api/v3/como_llegar_bus/?origen="+longitudOrigen+"%20"+latitudOrigen+"&destino="+longitudDestino+"%20"+latitudDestino+
                "&type=bus&device=A&imei="+uuid+latLng_User;
        JsonArrayRequest jsArrComoLlegar = new JsonArrayRequest(URL_ComoLlegar,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            int length = response.length();
                            // Empty result: close the dialog, show the search panel again and tell
                            // the user; no cards are built and hayOpciones keeps its value.
                            if(length < 1){
                                DialogUtil.cerrarDialogoEspera();
                                buscador.setVisibility(View.VISIBLE);
                                Toast.makeText(ComoLlegar.this,"No se encontraron rutas",Toast.LENGTH_LONG).show();
                                return;
                            }else{
                                // Kept for the card click handler; each element needs linea,
                                // itinerario and viaje_bus here, and subir, bajar and ruta when it
                                // is drawn.
                                infoItinerarios = response;
                                JSONObject jsLinea;
                                ArrayList<InfoItinerarioComoLllegar> list = new ArrayList<InfoItinerarioComoLllegar>();
                                for(int i = 0; i < length; i++) {
                                    jsLinea = response.getJSONObject(i);
                                    list.add(new InfoItinerarioComoLllegar(jsLinea.getString("linea").toLowerCase(), "Linea " + jsLinea.getString("linea"),jsLinea.getString("itinerario"),jsLinea.getDouble("viaje_bus")));
                                }
                                //Cards
                                recycler = (RecyclerView) flInfoItinerarios.findViewById(R.id.info_itinerarios);
                                // A new layout manager and adapter are built on every non-empty
                                // search, replacing the previous cards.
                                recycler.setHasFixedSize(true);
                                lManager = new LinearLayoutManager(ComoLlegar.this);
                                recycler.setLayoutManager(lManager);
                                View.OnClickListener onClickListener = getOnItemClickListener();
                                adapter = new InfoItinerarioComoLlegarAdapter(list, ComoLlegar.this,onClickListener);
                                recycler.setAdapter(adapter);
                                infoMapas.setVisibility(View.GONE);
                                flInfoItinerarios.setVisibility(View.VISIBLE);
                                hayOpciones = true;
                            }
                        }catch(Exception e){
                            // A malformed element stops the loop; the exception is logged and the
                            // dialog is still closed below.
                            e.printStackTrace();
                        }
                        DialogUtil.cerrarDialogoEspera();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtil.cerrarDialogoEspera();
                        Log.e("ERROR ConsultarPosicion",error.toString());
                        // Only an authentication failure with status 401 triggers renewal: a token
                        // fetch starts when none is in progress, and the route request is retried
                        // after 1 second either way.
                        if(error.getClass() == AuthFailureError.class) {
                            if(error.networkResponse.statusCode == 401) {
                                if(!sharedPreferences.getBoolean("getting_ar",false)) {
                                    editor.putBoolean("get_ar",true);
                                    editor.commit();
                                    NetworkUtil.getTokens(ComoLlegar.this,sharedPreferences);
                                }
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        trazarComoLlegar();
                                    }
                                }, 1000);
                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError { //override getHeaders method
                HashMap<String,String> headers = new HashMap<String, String>();
                // Read each time headers are built, so a retried request carries a renewed token.
                headers.put("Authorization", "Bearer "+sharedPreferences.getString("A","A"));
                return headers;
            }
        };

        // Same zero-timeout, no-retry policy as the street lookup.
        jsArrComoLlegar.setRetryPolicy(new DefaultRetryPolicy(0,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if(queue == null){
            queue = Volley.newRequestQueue(this);
        }
        queue.add(jsArrComoLlegar);
        //Handler para cerrar el dialogo si no pudo obtener los itinerarios
        Handler handler = new Handler();
        // Independent of the response: the dialog is closed after 10 seconds even if the request
        // is still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogUtil.cerrarDialogoEspera();
            }
        },10000);
    }
    //OnClickListener RecyclerView Item
    public View.OnClickListener getOnItemClickListener() {
        // One listener instance is shared by every card.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // A card's adapter position is also its index in infoItinerarios, because the
                    // cards were built in response order.
                    int idx = recycler.getChildAdapterPosition(v);
                    JSONObject jsLinea = infoItinerarios.getJSONObject(idx);
                    // Closed after drawing by the routing callbacks or by the 5-second fallback in
                    // dibujarOpcion.
                    DialogUtil.mostrarDialogoEspera(ComoLlegar.this,"Dibujando ruta","Espere por favor");
                    dibujarOpcion(jsLinea);
                }
                catch(Exception e){
                    Log.e("ERROR","OnItemClickListener",e);
                }
            }
        };
        return onClickListener;
    }
    //Dibujar un itinerario en el mapa
    public void dibujarOpcion(final JSONObject jsLinea) throws Exception{
        // Removes the previous option's route and bus markers before drawing a new one;
        // hayOpciones is left as is so the cards stay toggleable.
        if(groupOpcion != null){
            //Borrar overlays anteriores
            map.getOverlays().remove(groupOpcion);
            map.getOverlays().remove(origenBus);
            map.getOverlays().remove(destinoBus);
        }
        groupOpcion = new FolderOverlay();
        // Inserted at index 0 so the route is drawn first, beneath the event overlay and the
        // markers.
        map.getOverlays().add(0,groupOpcion);

        GeoPoint posicionOrigen = origen.getPosition();
        GeoPoint posicionDestino = destino.getPosition();
        // Walking endpoints are sent as longitude,latitude pairs, the same order subir and bajar
        // arrive in.
        String lngLatOrigen = posicionOrigen.getLongitude() + "," + posicionOrigen.getLatitude();
        String geoSubir = jsLinea.getString("subir");
        String geoBajar = jsLinea.getString("bajar");
        String lngLatDestino = posicionDestino.getLongitude() + "," +posicionDestino.getLatitude();

        String[] coordsOrigenBus = geoSubir.split(",");
        String[] coordsDestinoBus = geoBajar.split(",");
        // Splitting gives [longitude, latitude], so index 1 is the latitude. Example: subir
        // "-57.62,-25.29" puts the boarding marker at lat -25.29, lon -57.62.
        GeoPoint posOrigenBus = new GeoPoint(Double.valueOf(coordsOrigenBus[1]),Double.valueOf(coordsOrigenBus[0]));
        GeoPoint posDestinoBus = new GeoPoint(Double.valueOf(coordsDestinoBus[1]),Double.valueOf(coordsDestinoBus[0]));

        origenBus.setPosition(posOrigenBus);
        destinoBus.setPosition(posDestinoBus);

        map.getOverlays().add(origenBus);
        map.getOverlays().add(destinoBus);

        // Routing request for two walking legs, origin to boarding point and alighting point to
        // destination, plus the stored country code.
        String url = NetworkUtil.URL_BASE + "/api/v3/como_llegar_bus/?origen1="+lngLatOrigen+"&destino1="+geoSubir+"&origen2="+geoBajar+"&destino2="+lngLatDestino+"&pais="+sharedPreferences.getString("PAIS","PY")+"&type=routing";
        // ruta is a semicolon-separated list of coordinate pairs; unlike subir and bajar,
        // dibujarItinerario reads each pair as latitude,longitude.
        final String[] coordsItinerario = jsLinea.getString("ruta").split(";");
        final String tituloItinerario = jsLinea.getString("itinerario");
        // Only origin and destination fit the view; the bus stops and the line path do not widen
        // it.
        final ArrayList<GeoPoint> geoBounding = new ArrayList<GeoPoint>();
        geoBounding.add(posicionOrigen);
        geoBounding.add(posicionDestino);

        JsonObjectRequest jsObjRoute = new JsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            JSONObject jrespOrigen = response.getJSONObject("origen");
                            // Each leg uses the first route's geometry, a GeoJSON line whose
                            // coordinates are [longitude, latitude] arrays.
                            JSONObject routeOrigen0 = jrespOrigen.getJSONArray("routes").getJSONObject(0);
                            JSONObject geometryOrigen = routeOrigen0.getJSONObject("geometry");

                            JSONObject jrespDestino = response.getJSONObject("destino");
                            JSONObject routeDestino0 = jrespDestino.getJSONArray("routes").getJSONObject(0);
                            JSONObject geometryDestino = routeDestino0.getJSONObject("geometry");

                            ArrayList<GeoPoint> pointsOrigen = parseGeoJSONPositions(geometryOrigen.getJSONArray("coordinates"));
                            ArrayList<GeoPoint> pointsDestino = parseGeoJSONPositions(geometryDestino.getJSONArray("coordinates"));

                            // Both walking legs are inserted at index 0, so the destination leg
                            // ends up first and the origin leg second, and the bus line appended
                            // later is drawn over both.
                            groupOpcion.getItems().add(0,getPolyline(pointsOrigen,"Caminar para subir al bus", Color.argb(200,0,200,0),getWidthCaminata()));
                            groupOpcion.getItems().add(0,getPolyline(pointsDestino,"Caminar para llegar al destino", Color.argb(200,0,200,0),getWidthCaminata()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Runs even if parsing failed, so the card and bus line still appear
                        // without walking legs.
                        buscador.setVisibility(View.GONE);
                        //Mostrar la info del itinerario en un infoWindow
                        showInfoWindowItinerario(jsLinea);
                        //Handler que permite mostrar el mapa y luego dibujar el itinerario
                        Handler handler = new Handler();
                        // The 200 ms delay lets the info card show before the line is drawn and
                        // the map zoomed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dibujarItinerario(coordsItinerario,tituloItinerario,geoBounding);
                                DialogUtil.cerrarDialogoEspera();
                            }
                        },200);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On routing failure the option is still shown without walking legs; the
                        // 401 branch here renews tokens but does not resend this request.
                        Log.e("ERROR ConsultarPosicion",error.toString());
                        //Mostrar la info del itinerario en un infoWindow
                        showInfoWindowItinerario(jsLinea);
                        //Handler que permite mostrar el mapa y luego dibujar el itinerario
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dibujarItinerario(coordsItinerario,tituloItinerario,geoBounding);
                                DialogUtil.cerrarDialogoEspera();
                            }
                        },200);
                        if(error.getClass() == AuthFailureError.class) {
                            if (error.networkResponse.statusCode == 401) {
                                if(!sharedPreferences.getBoolean("getting_ar",false)) {
                                    editor.putBoolean("get_ar",true);
                                    editor.commit();
                                    NetworkUtil.getTokens(ComoLlegar.this,sharedPreferences);
                                }
                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError { //override getHeaders method
                HashMap<String,String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer "+sharedPreferences.getString("A","A"));
                return headers;
            }
        };
        jsObjRoute.setRetryPolicy(new DefaultRetryPolicy(0,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if(queue == null){
            queue = Volley.newRequestQueue(this);
        }
        queue.add(jsObjRoute);
        //Handler para cerrar el dialogo si no pudo dibujar el itinerario
        Handler handler = new Handler();
        // Fallback: closes the dialog after 5 seconds even if drawing has not happened yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogUtil.cerrarDialogoEspera();
            }
        },5000);
    }

    /**
     * Builds the bus polyline, appends it to groupOpcion and fits the view; it is called 200 ms
     * after either routing callback.
     */
    public void dibujarItinerario(String[] coordsItinerario, String tituloItinerario, ArrayList<GeoPoint> geoBounding){
        ArrayList<GeoPoint> pointsItinerario = new ArrayList<GeoPoint>();

        // Switches from the cards list back to the map info area.
        infoMapas.setVisibility(View.VISIBLE);
        flInfoItinerarios.setVisibility(View.GONE);

        // Each pair is "lat,lon". Example: "-25.28,-57.63;-25.29,-57.62" yields two points, the
        // first at lat -25.28, lon -57.63.
        for(int i = 0; i < coordsItinerario.length; i++){
            String coord = coordsItinerario[i];
            String[] coords = coord.split(",");
            pointsItinerario.add(new GeoPoint(Double.valueOf(coords[0]),Double.valueOf(coords[1])));
        }

        // Appended after whatever the routing response added: after the two walking polylines
        // (indexes 0 and 1) the bus line is drawn on top, and when routing failed it is drawn
        // alone.
        groupOpcion.getItems().add(getPolyline(pointsItinerario,tituloItinerario, Color.argb(200,0,0,200),getWidthItinerario()));
        // Zooms with animation to the box around origin and destination; the bus line may extend
        // outside it.
        map.zoomToBoundingBox(BoundingBox.fromGeoPoints(geoBounding),true);
        map.invalidate();
    }

    //Generar polyline a partir de una lista de geopoints
    public Polyline getPolyline(ArrayList<GeoPoint> points,String tituloItinerario,int color,int grosor){
        // Returns a new overlay on each call; callers add it to groupOpcion.
        Polyline polyline = new Polyline();

        polyline.setPoints(points);
        polyline.setWidth(grosor);
        // Round caps and joins keep thick lines smooth at their ends and corners.
        polyline.getPaint().setStrokeCap(Paint.Cap.ROUND);
        polyline.getPaint().setStrokeJoin(Paint.Join.ROUND);

        polyline.setTitle(tituloItinerario);
        polyline.setColor(color);

        return polyline;
    }

    /**
     * Parse a GeoJSON position array into a GeoPoint.
     *
     * @param pos JSONArray of the position array
     * @return GeoPoint with latitude and longitude set
     */
    public static GeoPoint parseGeoJSONPosition(JSONArray pos) throws Exception {
        // GeoJSON order is [longitude, latitude, altitude]; altitude is read only when a third
        // value exists, else 0. Example: [-57.63, -25.28] gives lat -25.28, lon -57.63, altitude
        // 0.
        return new GeoPoint(pos.getDouble(1), pos.getDouble(0),
                pos.length() >= 3 ? pos.getDouble(2) : 0);
    }

    /**
     * Parse a GeoJSON array of positions into a list of GeoPoints.
     *
     * @param coord JSONArray of the coordinate array
     * @return ArrayList<GeoPoint> with latitude and longitude set
     */
    public static ArrayList<GeoPoint> parseGeoJSONPositions(JSONArray coord) throws Exception {
        // A null array gives null rather than an empty list; an empty array gives an empty list.
        if (coord == null) {
            return null;
        }
        // Pre-sized to the array length, since each position yields one point.
        ArrayList<GeoPoint> positions = new ArrayList<GeoPoint>(coord.length());

        for (int i = 0; i < coord.length(); i++) {
            GeoPoint position = parseGeoJSONPosition(coord.getJSONArray(i));
            if (position != null) {
                positions.add(position);
            }
        }
        return positions;
    }

    //Mostrar infoWindow itinerario en el mapa
    public void showInfoWindowItinerario(JSONObject jsLinea){
        try{
            View view;

            LayoutInflater inflater = LayoutInflater.from(this);
            // A fresh card is inflated on each call and replaces whatever infoWindow held.
            view = inflater.inflate(R.layout.info_itinerario_card, null);

            ImageView imgLineaItinerario = (ImageView) view.findViewById(R.id.iconoComoLlegar);
            TextView lineaItinerario = (TextView) view.findViewById(R.id.lineaComoLlegar);
            TextView descItinerario = (TextView) view.findViewById(R.id.itinerarioComoLlegar);
            TextView viajeItinerario = (TextView) view.findViewById(R.id.viajeBus);
            TextView tiempoViaje = (TextView) view.findViewById(R.id.tiempoViajeBus);

            // Distance arrives in metres: kilometres are shown with up to two decimals, minutes
            // with none.
            DecimalFormat df = new DecimalFormat("0.##");
            DecimalFormat df2 = new DecimalFormat("0");
            double distViaje = jsLinea.getDouble("viaje_bus");
            String nombreLinea = "Linea " + jsLinea.getString("linea");
            String strViaje = "Viaje en bus (estimado): " + df.format(distViaje/1000) + " Km";
            // Minutes = metres × 3 / 1250. Example: viaje_bus 5250 shows 5.25 Km, and 15750 / 1250
            // = 12.6 is shown as 13 minutes.
            String strTiempo = "Tiempo (estimado): " + df2.format((distViaje*3)/(100.0*12.5)) + " minutos";
            int idDrawable = getResources().getIdentifier("linea_"+jsLinea.getString("linea").toLowerCase(), "drawable", "com.bralanex.topaapp");
            imgLineaItinerario.setImageResource(idDrawable);
            lineaItinerario.setText(nombreLinea);
            descItinerario.setText(jsLinea.getString("itinerario"));
            viajeItinerario.setText(strViaje);
            tiempoViaje.setText(strTiempo);

            infoWindow.removeAllViews();
            infoWindow.addView(view);
            infoWindow.setVisibility(View.VISIBLE);
        }catch (Exception e){
            // A missing field or view only logs the error; the exception comes before
            // removeAllViews, so infoWindow keeps its previous content.
            Log.e("ERROR","Show info window itinerario",e);
        }
    }

    //Mostrar formulario de usuario
    public void setBtnFormUser(){
        // Set up only when the country is not PE or AR, since the button is hidden for those.
        ImageButton btnFormUser = (ImageButton) navigationView.getHeaderView(0).findViewById(R.id.btnUser);
        btnFormUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile form shares the activity's request queue, created here if no request
                // has run yet.
                if(queue == null){
                    queue = Volley.newRequestQueue(ComoLlegar.this);
                }
                // Clears the two DialogUtil flags before the form is shown from this screen.
                DialogUtil.setFromQR(false);
                DialogUtil.setFromDenuncias(false);
                DialogUtil.mostrarFormUsuario(ComoLlegar.this,sharedPreferences,queue);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Tears down the profile form, removes the tile check and pending retries from the field
        // handler, and stops the request queue.
        DialogUtil.destruirFormUsuario();
        handler.removeCallbacksAndMessages(null);
        if(queue != null){
            queue.stop();
        }
        super.onDestroy();
    }

    //Enviar información de que se entró en la vista ComoLlegar
    public void sendMenuComoLlegar() {
        // Reports to the backend that this screen was opened.
        String url = NetworkUtil.URL_BASE + "/api/v3/analytics/menu/";
        // Body fields: the stored uuid under imei, fixed device and action codes, and the user
        // position as "lon lat" when a fix exists.
        Map<String, String> params = new HashMap<>();
        params.put("imei", uuid);
        params.put("device", "A");
        params.put("accion", "C");
        if(userLocation != null){
            params.put("ubicacion", userLocation.getLongitude() + " " + userLocation.getLatitude());
        }

        // Passing a JSON body makes Volley send this request as POST.
        JsonObjectRequest jsObjPost = new JsonObjectRequest(url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Response", response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.getMessage() != null) {
                            Log.d("Error.Response", error.getMessage());
                        } else {
                            Log.d("Error.Response","Error inesperado");
                        }
                        // On 401 the same renewal as the route search runs, and this report is
                        // resent after 1 second, again on each further 401.
                        if(error.getClass() == AuthFailureError.class) {
                            if(error.networkResponse.statusCode == 401) {
                                if(!sharedPreferences.getBoolean("getting_ar",false)) {
                                    editor.putBoolean("get_ar",true);
                                    editor.commit();
                                    NetworkUtil.getTokens(ComoLlegar.this,sharedPreferences);
                                }
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendMenuComoLlegar();
                                    }
                                }, 1000);
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError { //override getHeaders method
                HashMap<String,String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer "+sharedPreferences.getString("A","A"));
                return headers;
            }
        };
        jsObjPost.setRetryPolicy(new DefaultRetryPolicy(0,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if(queue == null){
            queue = Volley.newRequestQueue(this);
        }
        queue.add(jsObjPost);
    }

    public void setMapTileSource(){
        // Delay before the next check: 2 seconds while today's key is missing or a date error
        // occurs, otherwise the time left until the next midnight.
        long timeOut = 2000;//Tiempo para la proxima ejecucion de setMapTileSource
        Date currentDate = new Date();

        // KDate holds the date the stored key belongs to; a match with today's formatted date
        // means the key is current.
        if(sharedPreferences.getString("KDate","").equals(Constantes.dateFormat.format(currentDate))){
            // Applies the tile source on the first successful check only; later checks just
            // reschedule.
            if(banTileSource){
                map.setTileSource(NetworkUtil.getTileSource(sharedPreferences.getString("K",""),sharedPreferences.getString("PAIS","PY")));
                banTileSource = false;
                map.invalidate();
            }
            //Calcular el tiempo restante para el proximo dia
            try{
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currentDate);
                calendar.add(Calendar.DATE, 1);
                String nextDate = Constantes.dateFormat.format(calendar.getTime());
                // When this parse gives the next midnight, a call at 18:00 waits 21,600,000 ms; a
                // parse error keeps the 2-second delay.
                Date nextDateTime = Constantes.dateTimeFormat.parse(nextDate + " 00:00:00");
                timeOut = nextDateTime.getTime() - currentDate.getTime();
            }catch (Exception e){
                e.printStackTrace();
                Log.e("ErrorDate",e.getMessage());
            }
        }else{
            //Conectarse para obtener la key de acceso al mapa
            NetworkUtil.getMapApiKey(this,sharedPreferences,uuid,map);
        }

        //Seguir comprobando
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reschedules itself on the field handler, so the check keeps running until
                // onDestroy clears it; when the key was out of date, NetworkUtil.getMapApiKey was
                // asked for it and the check repeats after two seconds.
                setMapTileSource();
            }
        },timeOut);
    }
}
