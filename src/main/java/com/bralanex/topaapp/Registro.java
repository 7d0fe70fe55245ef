/*
 * Lets a new user sign up. Text fields are checked as the user types or leaves them, and a button
 * checks that all six are filled. The values are then copied into fields and posted once as a form
 * to the server's signup page through Volley. The HTML reply is searched for an error block. If
 * one is found, obtener_mensaje pulls one message out of it for the progress dialog; otherwise the
 * username, email and phone go into default shared preferences and the screen hands over to Splash
 * after a delay. The request queue is created on first submit and stopped in onDestroy.
 */
package com.bralanex.topaapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bralanex.topaapp.util.DialogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class Registro extends AppCompatActivity {

    /**
     * Holds the value that checkSessionCookie parses from a Set-Cookie header; being static, it is
     * shared by every instance of this screen.
     */
    private static String COOKIE_CSRF = "";
    /**
     * Snapshots of the form taken by obtener_campos. getParams reads them when Volley builds the
     * POST body, and the success branch saves USUARIO, EMAIL and TELEFONO.
     */
    String EMAIL, NOMBRE, APELLIDO, USUARIO, PASSWORD, TELEFONO;
    EditText txtNombre, txtApellido, txtUsuario, txtEmail, txtPassword, txtTelefono;
    RequestQueue queue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        txtUsuario = (EditText) findViewById(R.id.txtUsername);
        txtNombre = (EditText) findViewById(R.id.txtNombre);
        txtApellido = (EditText) findViewById(R.id.txtApellido);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtTelefono = (EditText) findViewById(R.id.txtTelefono);
        txtPassword = (EditText) findViewById(R.id.txtPasswordRegistro);


        // Three fields are rechecked on every keystroke, and five (all but the phone) when they
        // lose focus. Both kinds only set or clear an error icon and never block submission.
        txtUsuario.addTextChangedListener(new InputValidator(txtUsuario));
        txtNombre.addTextChangedListener(new InputValidator(txtNombre));
        txtApellido.addTextChangedListener(new InputValidator(txtApellido));
        txtUsuario.setOnFocusChangeListener(new EmptyTextListener(txtUsuario));
        txtNombre.setOnFocusChangeListener(new EmptyTextListener(txtNombre));
        txtApellido.setOnFocusChangeListener(new EmptyTextListener(txtApellido));
        txtEmail.setOnFocusChangeListener(new EmptyTextListener(txtEmail));
        txtPassword.setOnFocusChangeListener(new EmptyTextListener(txtPassword));



        Button btnRegistro = (Button) findViewById(R.id.btnRegistro);

        btnRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in this order and stop at the first empty field, so one tap shows one
                // error: with the password filled and the username empty, only the username is
                // marked. Only emptiness is tested here, not the username pattern, email format or
                // password length used by the listeners.
                if(txtPassword.getText().toString().isEmpty()){
                    txtPassword.setError("Debe escribir su contrase\u00f1a");
                } else if(txtUsuario.getText().toString().isEmpty()) {
                    txtUsuario.setError("Este campo no puede estar vacio");
                } else if(txtNombre.getText().toString().isEmpty()) {
                    txtNombre.setError("Este campo no puede estar vacio");
                } else if(txtApellido.getText().toString().isEmpty()) {
                    txtApellido.setError("Este campo no puede estar vacio");
                } else if(txtEmail.getText().toString().isEmpty()) {
                    txtEmail.setError("Este campo no puede estar vacio");
                } else if(txtTelefono.getText().toString().isEmpty()) {
                    txtTelefono.setError("Este campo no puede estar vacio");
                } else {
                    // Reached only when all six fields hold text.
                    obtener_campos();
                }


            }
        });


        // OBTENER OBJETO TRACKER
        Tracker mTracker = ((MyAnalytics)getApplication()).getTracker(
                MyAnalytics.TrackerName.APP_TRACKER);
        // NOMBRE DE LA PANTALLA
        mTracker.setScreenName("Registro");
        // ENVIAR VISTA
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Must run before registrarUsuario, because the request's parameters are read from these
     * fields rather than from the views.
     */
    public void obtener_campos() {
        USUARIO = txtUsuario.getText().toString();
        NOMBRE = txtNombre.getText().toString();
        APELLIDO = txtApellido.getText().toString();
        EMAIL = txtEmail.getText().toString();
        TELEFONO = txtTelefono.getText().toString();
        PASSWORD = txtPassword.getText().toString();
        Log.i("USUARIO: ", txtUsuario.getText().toString());
        Log.i("NOMBRE: ", txtNombre.getText().toString());
        Log.i("APELLIDO: ", txtApellido.getText().toString());
        Log.i("EMAIL: ", txtEmail.getText().toString());
        registrarUsuario();
    }

    /**
     * Posts the signup form and reports the result inside a cancelable progress dialog instead of
     * a new screen.
     */
    public void registrarUsuario() {
        // One request queue serves every submission; onDestroy stops it.
        if (queue == null) queue = Volley.newRequestQueue(this);
        String url = "https://www.shop.example/accounts/signup/";

        // The same dialog is reused to show the server's verdict. It stays open until the user
        // cancels it, or on success until the timer below closes the screen.
        final ProgressDialog progressDialog = ProgressDialog.show(this,"Espere por favor","Estamos Registrando");
        progressDialog.setCancelable(true);


        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {


                        // A reply with the error marker at index 2 or later is treated as a
                        // rejected form; every other successful HTTP reply counts as a completed
                        // signup.
                        if(response.indexOf("formulario-error")>1){
                            String mensaje = obtener_mensaje(response);
                            progressDialog.setTitle("Error");
                            progressDialog.setMessage(mensaje);
                        }else{
                            progressDialog.setTitle("Gracias por Registrarse en Topa");
                            progressDialog.setMessage("Por favor verifique su correo para activar su cuenta.");
                            progressDialog.setIcon(R.drawable.logochico);
                            // Stores the user as not yet logged in, since the account still needs
                            // email activation. commit writes synchronously, before the delayed
                            // switch to Splash is scheduled.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            editor.putString("logueado", "false");
                            editor.putString("user",USUARIO);
                            editor.putString("email",EMAIL);
                            editor.putString("telefono",TELEFONO);
                            editor.commit();
                            // After 3500 ms the task opens Splash, closes the dialog and finishes
                            // this screen. Cancelling the timer inside the task ends its thread
                            // after the single run.
                            final Timer timer = new Timer();
                            TimerTask tarea = new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    Intent i = new Intent().setClass(Registro.this, Splash.class);
                                    startActivity(i);
                                    progressDialog.dismiss();
                                    finish();
                                }
                            };
                            timer.schedule(tarea, 3500);
                        }
                        Log.d("Response", response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network and HTTP errors close the dialog and tell the user.
                        Log.d("Error.Response", "ERROR");
                        progressDialog.cancel();
                        DialogUtil.mostrarMensaje(Registro.this, "Error", "No se pudo completar el registro. Intente nuevamente.");
                    }
                }
        ){
            // Both password fields get the same value because the form takes the password twice.
            // Empty values never reach here, since the click handler rejects empty fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", USUARIO);
                params.put("first_name", NOMBRE);
                params.put("last_name", APELLIDO);
                params.put("email", EMAIL);
                params.put("password1", PASSWORD);
                params.put("password2", PASSWORD);
                params.put("telefono", TELEFONO);
                return params;
            }
        };
        // Zero retries and the default backoff multiplier, so Volley sends the signup POST only once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strReq);
    }

    // Extrae el mensaje de error del HTML; prioridad: password, luego username, luego email
    public String obtener_mensaje(String cadena){
        // Without both markers, the error div before the login form, there is no message. The block
        // between them is what gets searched.
        int inicio_bloque = cadena.indexOf("<div class=\"formulario-error\">"), fin_bloque = cadena.indexOf("<form class=\"ingreso\"");
        // A missing form marker gives fin_bloque -1, which also fails this test because
        // inicio_bloque is then at least 0; for example, inicio 120 and fin -1 returns "".
        if(inicio_bloque < 0 || fin_bloque < inicio_bloque){
            return "";
        }
        String textoregistro = cadena.substring(inicio_bloque, fin_bloque);
        // Each flag is true when the word appears anywhere in the block, not only in its own error
        // list.
        boolean existe_email = textoregistro.contains("email");
        boolean existe_username = textoregistro.contains("username");
        boolean existe_password = textoregistro.contains("password");
        String email_existe = "";
        if(existe_email){
            // 57 is the length of the email marker string, so the message starts right after it.
            // Every branch ends at the first closing "</li></ul></li></ul>" after its message starts.
            int inicio = textoregistro.indexOf("<ul class=\"errorlist\"><li>email<ul class=\"errorlist\"><li>") + 57;
            email_existe = textoregistro.substring(inicio, textoregistro.indexOf("</li></ul></li></ul>", inicio));
        }
        // Seeding username_existe with the email text makes email the fallback. With email and
        // username errors the username text wins; with only email, the email text is returned;
        // with none of the three words, the result is "".
        String username_existe = email_existe;
        String error="";
        if(existe_username){
            // 60 is the length of the username marker, three more than the email one because
            // "username" has three more letters than "email".
            int inicio = textoregistro.indexOf("<ul class=\"errorlist\"><li>username<ul class=\"errorlist\"><li>") + 60;
            username_existe = textoregistro.substring(inicio, textoregistro.indexOf("</li></ul></li></ul>", inicio));
        }
        if(existe_password){
            // Found password text overrides both other messages; 61 is the length of the password1
            // marker.
            int inicio = textoregistro.indexOf("<ul class=\"errorlist\"><li>password1<ul class=\"errorlist\"><li>") + 61;
            error = textoregistro.substring(inicio, textoregistro.indexOf("</li></ul></li></ul>", inicio));
        } else {
            error = username_existe;
        }
        return(error);
    }

    /**
     * Keeps the text before the first semicolon, then the piece after the first equals sign:
     * "name=abc; Path=/" gives "abc". If the header is absent, get returns null and the call
     * throws NullPointerException.
     */
    public final void checkSessionCookie(Map<String, String> headers) {
        COOKIE_CSRF = headers.get("Set-Cookie").split(";")[0].split("=")[1];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }
    @Override
    public void onResume() {
        // Sets the entry animation on each resume, before the superclass call.
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with reportActivityStop in onStop, so Analytics sees both the start and the stop
        // of this screen.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.e("ESTADO", "onStop");

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // The queue exists only after a first submission, hence the null check.
        if (queue != null) queue.stop();
        super.onDestroy();
    }

    /**
     * Validates one field when it loses focus, picking the rule by view id; ids outside the switch
     * are ignored.
     */
    private class EmptyTextListener implements View.OnFocusChangeListener {
        private EditText et;

        public EmptyTextListener (EditText t){
            et = t;
        }
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus){
                switch(et.getId()){
                    case R.id.txtUsername:
                        if (et.getText().toString().isEmpty())
                            et.setError("El usuario no puede estar vacio");
                        else if (!Pattern.matches("^[0-9a-zA-Z]{1,16}$", et.getText().toString()))
                            et.setError("El usuario no puede tener caracteres raros");
                        else et.setError(null);
                        break;
                    case R.id.txtNombre:
                        if (et.getText().toString().isEmpty())
                            et.setError("El Nombre no puede estar vacio");
                        else et.setError(null);
                        break;
                    case R.id.txtApellido:
                        if (et.getText().toString().isEmpty())
                            et.setError("El Apellido no puede estar vacio");
                        else et.setError(null);
                        break;
                    case R.id.txtEmail:
                        if (et.getText().toString().isEmpty())
                            et.setError("El email no puede estar vacio");
                        else if (!Pattern.matches(".+@.+\\.[a-z]+", et.getText().toString()))
                            et.setError("El email debe ser válido");
                        else et.setError(null);
                        break;
                    case R.id.txtPasswordRegistro:
                        // Three characters or fewer is an error, so "abc" fails and "abcd" passes.
                        if (et.getText().toString().length() <= 3)
                            et.setError("La contraseña debe tener mas de 3 carácteres");
                        else et.setError(null);
                }
            }
        }
    }

    /**
     * Rechecks a field on each text change, picking the rule by view id; only the username,
     * first-name and last-name ids have cases.
     */
    private class InputValidator implements TextWatcher {

        private EditText et;

        private InputValidator (EditText t){
            et = t;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged (CharSequence s,int start, int before, int count){
            switch(et.getId()){
                case R.id.txtUsername:
                    // An empty username fails here too, because the pattern needs at least one
                    // character, so it shows the "caracteres raros" message rather than an
                    // empty-field one.
                    if (!Pattern.matches("^[0-9a-zA-Z]{1,16}$", et.getText().toString()))
                        et.setError("El usuario no puede tener caracteres raros");
                    else et.setError(null);
                    break;
                case R.id.txtNombre:
                    if (et.getText().toString().isEmpty())
                        et.setError("El Nombre no puede estar vacio");
                    else et.setError(null);
                    break;
                case R.id.txtApellido:
                    if (et.getText().toString().isEmpty())
                        et.setError("El Apellido no puede estar vacio");
                    else et.setError(null);
                    break;
            }

        }

        @Override
        public void afterTextChanged (Editable s){

        }
    }
}
