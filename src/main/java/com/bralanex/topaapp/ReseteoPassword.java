/*
 * Lets the user ask for a password reset. A button checks that the single field is not empty,
 * stores its text and posts it once to the server's reset page through Volley. The HTML reply is
 * matched against two known Spanish error texts, and the outcome is shown by retitling the
 * progress dialog, which stays open. Network errors close the dialog and show a message instead.
 * The queue is created on first use and stopped in onDestroy, and screen views are reported to
 * Google Analytics.
 */
package com.bralanex.topaapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

public class ReseteoPassword extends AppCompatActivity {
    EditText txtEmail;
    /**
     * Set by the click handler and read by getParams when Volley builds the request body.
     */
    String EMAIL;
    RequestQueue queue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseteo_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // OBTENER OBJETO TRACKER
        Tracker mTracker = ((MyAnalytics)getApplication()).getTracker(
                MyAnalytics.TrackerName.APP_TRACKER);
        // NOMBRE DE LA PANTALLA
        mTracker.setScreenName("Reseteo");
        // ENVIAR VISTA
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        Button btnResetear = (Button) findViewById(R.id.btnResetear);
        btnResetear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(txtEmail.getText().toString().isEmpty()) {
                    txtEmail.setError("Debe escribir su usuario o email");
                }else{
                    // The text is sent as typed under the email key, even though the error message
                    // also invites a username.
                    EMAIL = txtEmail.getText().toString();
                    resetear();
                }
            }
        });
    }

    /**
     * Runs once per tap: each call shows a new dialog and queues a new request on the shared
     * queue.
     */
    public void resetear() {
        if (queue == null) queue = Volley.newRequestQueue(this);
        String url = "https://www.shop.example/accounts/password/reset/";

        // The dialog stays up to show the outcome. Only network errors close it, and a message then
        // tells the user.
        final ProgressDialog progressDialog = ProgressDialog.show(this,"Espere por favor","Estamos consultando");
        progressDialog.setCancelable(true);


        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {


                        // Texts are tested in this order and count only at index 2 or later. Any
                        // other successful reply, even one with neither text, is shown as an
                        // accepted request.
                        if (response.indexOf("Introduzca una dirección de correo electrónico válida") > 1) {
                            progressDialog.setTitle("Email no válido");
                            progressDialog.setMessage("Por favor introduzca una dirección de correo válida");
                        } else if (response.indexOf("La dirección de correo electrónico no está asignada a ninguna cuenta de usuario") > 1) {
                            progressDialog.setTitle("Email no registrado");
                            progressDialog.setMessage("El email indicado no está asociado a ninguna cuenta en Topa.");
                        } else {
                            progressDialog.setTitle("Solicitud recibida");
                            progressDialog.setMessage("Por favor verifique su email para seguir con el proceso de restablecer su contraseña.");
                            progressDialog.setIcon(R.drawable.common_google_signin_btn_icon_dark);
                        }

                        Log.d("Response", response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d("Error.Response", "ERROR");
                        progressDialog.cancel();
                        DialogUtil.mostrarMensaje(ReseteoPassword.this, "Error", "No se pudo enviar la solicitud. Intente nuevamente.");
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", EMAIL);
                // Posted as an ordinary form field beside the email, with its own name as the
                // value.
                params.put("HTTP_X_SKIP_CSRF", "HTTP_X_SKIP_CSRF");
                return params;
            }
        };
        // Zero retries and the default backoff multiplier, so each reset request is posted only once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strReq);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow enabled in onCreate, acts as the back button.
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
        // The queue exists only after a first request, hence the null check.
        if (queue != null) queue.stop();
        super.onDestroy();
    }
}
