/*
 * Runs the QR-reader screen: a camera button opens QRReader for a result, the scanned text is
 * posted to the server, and the reply is shown as a win or lose message with a random image.
 * Scanning needs a participant name stored in shared preferences; without one, the button opens
 * DialogUtil's user form instead. Alongside, a banner is fetched every 30 seconds through a
 * Handler loop, and tapping it reports the click and then either jumps to a drawer section or
 * opens its URL. All four requests share one lazily created Volley queue and send the stored "A"
 * value as a Bearer header. On a 401 they set "get_ar" and call NetworkUtil.getTokens unless
 * "getting_ar" is already true.
 */
package com.bralanex.topaapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.bralanex.topaapp.util.DialogUtil;
import com.bralanex.topaapp.util.NetworkUtil;
import com.bralanex.topaapp.util.PermissionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that keeps its screen state in fields shared by its callbacks: the result views, the
 * latest banner id and URL, the last location and one request queue used by every network call.
 */
public class MenuLectorQR extends AppCompatActivity {
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Toolbar toolbar;
    SharedPreferences sharedPreferences;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Read from preferences in onCreate and read again after each successful scan, because the
     * user form may store them while this activity is open; nombreCi being null is what sends the
     * camera button to the form.
     */
    String nombreCi, uuid;

    TextView textQr, textQrResult;
    LinearLayout cameraButton;
    ImageView imgQrPremio;
    /**
     * Text shown for every losing outcome: a reply without "gano", an exception while building the
     * winning text, or a failed request.
     */
    String sigaParticipando = "¡Ups! :(\nSeguí participando...";
    /**
     * Alternate winning prefix, chosen only when the random meme index is 0; %nombre% is replaced
     * and the prize name from the reply is appended.
     */
    StringBuilder premio1 = new StringBuilder("¡QUE PURETE! ¡Aijue puta carajo de mierda %nombre%!\nTe ganaste 1 ");
    /**
     * Usual winning prefix; e.g. a reply {"gano":"X"} for a stored name "Ana" becomes
     * "¡Felicidades Ana!\nGanaste 1 X".
     */
    StringBuilder premio2 = new StringBuilder("¡Felicidades %nombre%!\nGanaste 1 ");

    /**
     * Id and target of the banner currently shown, overwritten on every successful banner fetch;
     * the click handler reports this id, so a tap reports the most recent banner.
     */
    long idPublicidad;
    String urlPublicidad;
    ImageView adImgView;
    Random r = new Random();
    /**
     * Delay in milliseconds before the next banner fetch, posted after every banner response,
     * success or failure alike.
     */
    final int INTERVALPUBLICIDAD = 30000; //30 segundos
    Handler handler = new Handler();
    /**
     * Task the Handler re-runs to keep the banner loop going; onDestroy removes it through
     * removeCallbacksAndMessages(null).
     */
    Runnable mHandlerTaskPublicidad = new Runnable() {
        @Override
        public void run() {
            getPublicidad();
        }
    };

    /**
     * Stays null until a last-known-location lookup succeeds with a non-null value; sendMenuQR
     * adds "ubicacion" only when it is set.
     */
    private Location userLocation;

    /**
     * Win images, indexed by the same random number that picks the prize text, so index 0 pairs
     * the first image with premio1.
     */
    int[] memeGano = {R.drawable.ganaste1, R.drawable.ganaste2, R.drawable.ganaste3, R.drawable.ganaste4, R.drawable.ganaste5};
    int[] memePerdio = {R.drawable.perdiste1, R.drawable.perdiste2, R.drawable.perdiste3, R.drawable.perdiste4, R.drawable.perdiste5, R.drawable.perdiste6, R.drawable.perdiste7};

    /**
     * Created on first use by whichever call needs it first; getPublicidad runs in onCreate, so it
     * exists before any banner tap reaches onClickPublicidad.
     */
    RequestQueue queue;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = findViewById(R.id.drawer_layout);

        //Top-A
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both may be null on a fresh install, since no default is given.
        nombreCi = sharedPreferences.getString("nombreci", null);
        uuid = sharedPreferences.getString("uuid", null);

        // Resets "getting_ar" to false on every start and sets "get_ar" to true when either "A" or
        // "R" is missing or empty (the default "" covers missing); commit writes synchronously
        // before the requests below read them.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("getting_ar", false);
        if ("".equals(sharedPreferences.getString("A", "")) || "".equals(sharedPreferences.getString("R", ""))) {
            editor.putBoolean("get_ar", true);
        } else
            editor.putBoolean("get_ar", false);
        editor.commit();

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupNavigationDrawerContent(navigationView);
            // The country defaults to "PY"; for "PE" the transit and QR-reader entries are hidden
            // from the drawer.
            if ("PE".equals(sharedPreferences.getString("PAIS", "PY"))) {
                navigationView.getMenu().findItem(R.id.topa_transito).setVisible(false);
                navigationView.getMenu().findItem(R.id.topa_lectorqr).setVisible(false);
            }
        }

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        //Verifica conexion a internet
        if (!NetworkUtil.isConectado(this)) {
            // Only warns; the screen still loads and its requests are still queued without a
            // connection.
            DialogUtil.mostrarMensaje(this, "Error de Conexión", "Necesita estar conectado a internet para utilizar el servicio.");
        }

        //Analytics
        Tracker mTracker = ((MyAnalytics) getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        mTracker.setScreenName("LectorQR");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Vistas elementos QR
        textQr = findViewById(R.id.text_qr);
        textQrResult = findViewById(R.id.text_qr_result);
        cameraButton = findViewById(R.id.camara_qr);
        imgQrPremio = findViewById(R.id.img_qr_premio);

        //Vistas elementos Publicidad
        adImgView = findViewById(R.id.adImgView);
        // Semi-transparent black placeholder behind the banner until Glide loads an image into it.
        adImgView.setBackgroundColor(0x50000000);
        adImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Until a banner has arrived there is nothing to report or open.
                if (urlPublicidad == null)
                    return;
                onClickPublicidad(idPublicidad);
                // A URL such as "app:puntos" is stripped to "puntos" and mapped to that drawer
                // entry; an unknown suffix only reports the click and does nothing else.
                if (urlPublicidad.startsWith("app:")) {
                    switch (urlPublicidad.replace("app:", "")) {
                        case "bus":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_bus));
                            break;
                        case "lectorqr":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_lectorqr));
                            break;
                        case "denuncias":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_denuncias));
                            break;
                        case "puntos":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_puntos));
                            break;
                        case "como_llegar":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_como_llegar));
                            break;
                        case "paradas":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_paradas));
                            break;
                        case "itinerarios":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_itinerarios));
                            break;
                        case "transito":
                            selectNavigationItem(navigationView.getMenu().findItem(R.id.topa_transito));
                            break;
                    }
                } else {
                    // Any other value is handed to the system as a view intent, so it must be a
                    // URL that some installed app can open.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlPublicidad)));
                }
            }
        });

        // Starts the banner loop; each response schedules the next fetch.
        getPublicidad();
        setBtnFormUser();
        setOnCameraClick();

        // Sends one menu-usage event when the screen opens.
        sendMenuQR(); //Estadisticas
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The back key first closes an open drawer; only with the drawer closed does it ask before
        // finishing.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("¿Estás seguro que quieres salir?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    private void setupNavigationDrawerContent(NavigationView navigationView) {
        // Marks this screen's own entry as current; the listener sends every selection through
        // selectNavigationItem.
        navigationView.getMenu().findItem(R.id.topa_lectorqr).setChecked(true);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        return selectNavigationItem(menuItem);
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 2606 is the request code passed to startActivityForResult in setOnCameraClick; other
        // codes and non-OK results are ignored.
        if (requestCode == 2606) { // QR Scan
            if (resultCode == RESULT_OK) {
                // The participant form may have stored them since onCreate.
                nombreCi = sharedPreferences.getString("nombreci", null);
                uuid = sharedPreferences.getString("uuid", null);

                // The wait dialog is closed on each path: right away for a null code, otherwise in
                // either callback of resolveQrScan.
                DialogUtil.mostrarDialogoEspera(this, "Comprobando QR Escaneado", "Espere por favor");

                Bundle extras = data.getExtras();
                // QRReader is expected to return the scanned text under the "qr_code" extra.
                String resultURL = extras.getString("qr_code");
                // A missing code restores the default prompt and image instead of contacting the
                // server.
                if (resultURL == null) {
                    textQr.setText("Escanea los códigos QR en las Paradas Tecnológicas para acceder al WIFI o participar de premios instantáneos");
                    textQrResult.setVisibility(View.INVISIBLE);
                    imgQrPremio.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_qr));
                    DialogUtil.cerrarDialogoEspera();
                } else {
                    resolveQrScan(resultURL);
                }
            }
        }
    }

    public void setOnCameraClick() {
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Solicitar nombre CI si no esta disponible y pedir imei
                if (nombreCi == null) {

                    // The form receives the shared queue, so it must exist before the form is
                    // shown.
                    if (queue == null)
                        queue = Volley.newRequestQueue(MenuLectorQR.this);

                    // Flags tell the shared form it was opened from the QR button; the drawer
                    // header button clears both flags.
                    DialogUtil.setFromQR(true);
                    DialogUtil.setFromDenuncias(false);
                    DialogUtil.mostrarFormUsuario(MenuLectorQR.this, sharedPreferences, queue);
                } else {
                    // Only reached once a name is stored; the result comes back to
                    // onActivityResult with code 2606.
                    Intent myIntent = new Intent(MenuLectorQR.this, QRReader.class); //this is the current activity
                    startActivityForResult(myIntent, 2606);
                }
            }
        });
    }

    public void setBtnFormUser() {

        // Uses the drawer's first header view, so the header layout must contain btnUser.
        View hView = navigationView.getHeaderView(0);

        ImageButton btnUser = (ImageButton) hView.findViewById(R.id.btnUser);

        btnUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (queue == null)
                    queue = Volley.newRequestQueue(MenuLectorQR.this);

                // Same form as the camera button, but opened without the QR flag.
                DialogUtil.setFromQR(false);
                DialogUtil.setFromDenuncias(false);
                DialogUtil.mostrarFormUsuario(MenuLectorQR.this, sharedPreferences, queue);
            }
        });
    }

    public void getPublicidad() {
        // Zero timeout and zero retries are given to DefaultRetryPolicy; the same policy is built
        // for each of the four requests.
        int socketTimeout = 0; //0 segundos
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // The country stored in preferences, default "PY", selects which banner the server
        // returns.
        String URL_GET_BANNER = NetworkUtil.URL_BASE + "/api/v3/publicidad/tipo/qr?pais=" + sharedPreferences.getString("PAIS", "PY");

        final JsonObjectRequest getBannerRequest = new JsonObjectRequest(URL_GET_BANNER, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    //Volver a enviar con delay
                    handler.postDelayed(mHandlerTaskPublicidad, INTERVALPUBLICIDAD);

                    // Fields are set before the image loads, so a tap during loading already
                    // reports and opens the new banner.
                    urlPublicidad = response.getString("url");
                    idPublicidad = response.getLong("id");
                    // The "imagen" value is taken as a path under the base URL.
                    String urlImagen = NetworkUtil.URL_BASE + response.getString("imagen");
                    Glide.with(MenuLectorQR.this).load(urlImagen).into(adImgView);

                } catch (JSONException e) {
                    handler.postDelayed(mHandlerTaskPublicidad, INTERVALPUBLICIDAD);
                    Log.e("Mapa", "Json Error Vista Banner", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The loop continues after network errors as well; a 401 retries only through this
                // next scheduled fetch.
                handler.postDelayed(mHandlerTaskPublicidad, INTERVALPUBLICIDAD);
                Log.e("ERROR Banner", error.toString());
                // The exact-class check means only an AuthFailureError itself, not a subclass,
                // reaches the 401 handling.
                if (error.getClass() == AuthFailureError.class) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401) {
                        // getTokens is skipped while "getting_ar" is true, so repeated 401s do not
                        // start it again.
                        if (!sharedPreferences.getBoolean("getting_ar", false)) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("get_ar", true);
                            editor.commit();

                            NetworkUtil.getTokens(MenuLectorQR.this, sharedPreferences);
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //Agregar Token de Autorizacion
                Map<String, String> headers = new HashMap<>();
                // The header is built each time the request is sent, so a value stored in "A" in
                // the meantime is used; with nothing stored the literal "A" is sent.
                String auth = "Bearer " + sharedPreferences.getString("A", "A");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        getBannerRequest.setRetryPolicy(policy);
        if (queue == null)
            queue = Volley.newRequestQueue(this);
        queue.add(getBannerRequest);
    }

    @Override
    protected void onDestroy() {
        // Releases the form instances held by DialogUtil before the activity goes away.
        DialogUtil.destruirFormUsuario(); //destruir instancias de dialogos
        // Ends the banner loop and the delayed retries, and the queue's threads with them.
        handler.removeCallbacksAndMessages(null);
        if (queue != null) queue.stop();
        super.onDestroy();
    }

    /**
     * Returns a uniform index in 0..size-1; for the five win images, index 0 and the premio1 text
     * come up about one time in five.
     */
    public int getIndexMeme(int size) {
        return r.nextInt(size);
    }


    public void sendMenuQR() {

        //Validacion PERMISO CIA - ACCESO
        boolean isAllGranted = PermissionUtil.checkPermission(
                MenuLectorQR.this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Without both location permissions no lookup is made and the event is sent without a
        // location.
        if (isAllGranted) {
            // The lookup finishes later, so the request built below uses whatever userLocation
            // held before this call; on the first call it is usually still null and "ubicacion" is
            // left out.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                userLocation = location;
                            }
                        }
                    });
        }

        String SEND_MENU = NetworkUtil.URL_BASE + "/api/v3/analytics/menu/";

        Map<String, String> post_param = new HashMap<String, String>();
        // The "imei" field carries the stored uuid, which may be null if the form has never run.
        post_param.put("imei", uuid);
        post_param.put("device", "A");
        post_param.put("accion", "Q");
        // Longitude comes first, then latitude, separated by one space, e.g. "-57.6 -25.3".
        if (userLocation != null)
            post_param.put("ubicacion", userLocation.getLongitude() + " " + userLocation.getLatitude());

        JSONObject jsonBody = new JSONObject(post_param);

        final JsonObjectRequest getMenuReq = new JsonObjectRequest(Request.Method.POST, SEND_MENU, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Response", response.toString());

                //Informacion recibida correctamente
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null)
                    Log.d("Error.Response", error.getMessage());
                else
                    Log.d("Error.Response", "Error inesperado");

                if (error.getClass() == AuthFailureError.class) {
                    int statusCode = error.networkResponse.statusCode;
                    // After a 401 the whole event is rebuilt and resent after 1000 ms, picking up
                    // any location that arrived and any new "A" value; it repeats for as long as
                    // the server answers 401.
                    if (statusCode == 401) {

                        if (!sharedPreferences.getBoolean("getting_ar", false)) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("get_ar", true);
                            editor.commit();

                            NetworkUtil.getTokens(MenuLectorQR.this, sharedPreferences);
                        }


                        //Volver a enviar con delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMenuQR();
                            }
                        }, 1000);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //Agregar Token de Autorizacion
                Map<String, String> headers = new HashMap<String, String>();
                // With nothing stored the literal "A" is sent, which the server answers with 401
                // and the retry loop above.
                String auth = "Bearer " + sharedPreferences.getString("A", "A");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        int socketTimeout = 0; //0 segundos
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        getMenuReq.setRetryPolicy(policy);

        if (queue == null)
            queue = Volley.newRequestQueue(this);
        queue.add(getMenuReq);
    }


    /**
     * Most entries start their activity and finish this one, so only one screen stays on the back
     * stack; the QR entry only closes the drawer, and every path returns true.
     */
    public boolean selectNavigationItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.topa_bus:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Mapa.class));
                finish();
                return (true);
            case R.id.topa_transito:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Transito.class));
                finish();
                return (true);
            // Already on this screen, so nothing is started.
            case R.id.topa_lectorqr:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                return (true);
            case R.id.topa_denuncias:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Denuncias.class));
                finish();
                return (true);
            case R.id.topa_puntos:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, PuntosInteres.class));
                finish();
                return (true);
            case R.id.topa_como_llegar:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, ComoLlegar.class));
                finish();
                return (true);
            case R.id.topa_paradas:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Paradas.class));
                finish();
                return (true);
            case R.id.topa_itinerarios:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Itinerarios.class));
                finish();
                return (true);
            case R.id.topa_politica:
                menuItem.setChecked(true);
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Politica.class));
                finish();
                return (true);
            // Exit asks first; the drawer stays open and this screen finishes only on "Si".
            case R.id.topa_cerrar:
                new AlertDialog.Builder(this)
                        .setMessage("¿Estás seguro que quieres salir?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
                break;
            // Help opens the tutorial without finishing, so back returns here.
            case R.id.topa_ayuda:
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, Tutorial.class));
                break;
        }
        return (true);
    }


    /**
     * Reports one banner click to the server; the id is captured in the callbacks so a retry
     * reports the same banner even if a newer one has arrived.
     */
    public void onClickPublicidad(final long idPublicidad) {
        try {
            JSONObject jsonBody = new JSONObject();
            // Only the banner id is sent, in a JSON body such as {"id": 7}.
            jsonBody.put("id", idPublicidad);

            String SEND_CLICK = NetworkUtil.URL_BASE + "/api/v3/publicidad/click/";
            final JsonObjectRequest clickReq = new JsonObjectRequest(Request.Method.POST, SEND_CLICK, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("CLICK", response.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("CLICK Error", "ERROR");
                    // A 401 triggers the token flow and then repeats the report after 1000 ms with
                    // the same id.
                    if (error.getClass() == AuthFailureError.class) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401) {
                            if (!sharedPreferences.getBoolean("getting_ar", false)) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("get_ar", true);
                                editor.commit();

                                NetworkUtil.getTokens(MenuLectorQR.this, sharedPreferences);
                            }

                            //Volver a enviar con delay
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
                    //Agregar Token de Autorizacion
                    Map<String, String> headers = new HashMap<String, String>();
                    String auth = "Bearer " + sharedPreferences.getString("A", "A");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            int socketTimeout = 0; //0 segundos
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            clickReq.setRetryPolicy(policy);

            // Uses the queue without a null check; it is relied on to exist from the banner fetch
            // in onCreate.
            queue.add(clickReq);

        } catch (JSONException e) {
            Log.e("Mapa", "Json Error Click Banner", e);
        }
    }

    /**
     * Sends the stored uuid and the scanned text to the server and turns the reply into the
     * on-screen result; the wait dialog opened in onActivityResult is closed in both callbacks.
     */
    public void resolveQrScan(String qr_code) {
        JSONObject jsonBody = new JSONObject();
        // A failure here only logs, and the request still goes out with whatever fields were
        // added.
        try {
            jsonBody.put("imei", uuid);
            jsonBody.put("qr_code", qr_code);
        } catch (Exception e) {
            Log.e("Mapa", "Json Error PartDatos", e);
        }

        int socketTimeout = 0; //0 segundos
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        String SEND_QR_CODE = NetworkUtil.URL_BASE + "/api/v3/resolve_qr_scan/";
        JsonObjectRequest qrCodeRequest = new JsonObjectRequest(Request.Method.POST, SEND_QR_CODE, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    String textoResultado;

                    // A win is signalled only by the presence of "gano"; any reply without it
                    // counts as a loss.
                    if (response.has("gano")) {
                        textoResultado = premio2.toString();
                        // One random draw picks both the image and which prefix to use.
                        int indexMeme = getIndexMeme(memeGano.length);
                        if (indexMeme == 0)
                            textoResultado = premio1.toString();
                        textoResultado = textoResultado.concat(response.getString("gano"));
                        // Only the part of the stored name before the literal "-*t0p4*-" is shown;
                        // a name without that separator is used whole.
                        textoResultado = textoResultado.replace("%nombre%", nombreCi.split(Pattern.quote("-*t0p4*-"))[0]);
                        textQr.setText(textoResultado);

                        textQrResult.setVisibility(View.VISIBLE);

                        imgQrPremio.setImageDrawable(ContextCompat.getDrawable(MenuLectorQR.this, memeGano[indexMeme]));
                    } else {
                        textQr.setText(sigaParticipando);
                        textQrResult.setVisibility(View.INVISIBLE);

                        imgQrPremio.setImageDrawable(ContextCompat.getDrawable(MenuLectorQR.this, memePerdio[getIndexMeme(memePerdio.length)]));
                    }
                } catch (Exception e) {
                    textQr.setText(sigaParticipando);
                    textQrResult.setVisibility(View.INVISIBLE);
                    imgQrPremio.setImageDrawable(ContextCompat.getDrawable(MenuLectorQR.this, memePerdio[getIndexMeme(memePerdio.length)]));

                    Log.e("Mapa", "Error QRScan", e);
                }

                // Closed after either branch, including the exception fallback.
                DialogUtil.cerrarDialogoEspera();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed request is shown as a loss, so the user gets no separate network error
                // message.
                DialogUtil.cerrarDialogoEspera();

                textQr.setText(sigaParticipando);
                textQrResult.setVisibility(View.INVISIBLE);
                imgQrPremio.setImageDrawable(ContextCompat.getDrawable(MenuLectorQR.this, memePerdio[getIndexMeme(memePerdio.length)]));

                Log.e("ERROR QRScan", error.toString());

                // A 401 here only starts the token flow; the scan is not resent, so the user has
                // to scan again.
                if (error.getClass() == AuthFailureError.class) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401) {
                        if (!sharedPreferences.getBoolean("getting_ar", false)) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("get_ar", true);
                            editor.commit();

                            NetworkUtil.getTokens(MenuLectorQR.this, sharedPreferences);
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //Agregar Token de Autorizacion
                Map<String, String> headers = new HashMap<String, String>();
                String auth = "Bearer " + sharedPreferences.getString("A", "A");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // Retries are off, so one failed attempt goes straight to the error callback.
        qrCodeRequest.setRetryPolicy(policy);
        if (queue == null)
            queue = Volley.newRequestQueue(this);
        queue.add(qrCodeRequest);
    }
}
