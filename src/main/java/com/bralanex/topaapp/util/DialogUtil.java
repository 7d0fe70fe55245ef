/*
 * Shows simple message and progress dialogs, and runs a participant form that collects a name and
 * an ID number and posts them to the server. All state lives in static fields, shared by every
 * caller: the progress dialog, the cached form, the participant values and two flags that choose
 * what happens after a successful send. mostrarFormUsuario builds the form once, prefilling it
 * from SharedPreferences and wiring listeners. The text watcher keeps nombre and ci current and
 * enables the send button only when both are non-empty. The send listener stores uuid and nombreCi
 * in an editor, posts them with Volley and commits only on an "ok" status, then opens QRReader or
 * Denuncias tabs according to setFromQR and setFromDenuncias.
 */
package com.bralanex.topaapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bralanex.topaapp.Denuncias;
import com.bralanex.topaapp.QRReader;
import com.bralanex.topaapp.R;

import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Never instantiated by the code shown; callers use only the static methods.
 */
public class DialogUtil {

    /**
     * Set through setFromQR and setFromDenuncias before the form is sent. Both are read only
     * inside the success callback, so their values at response time decide whether QRReader opens,
     * Denuncias tabs open, both, or neither.
     */
    static boolean fromQR;
    static boolean fromDenuncias;

    /**
     * Only the most recent progress dialog is kept, and it is what cerrarDialogoEspera closes.
     */
    static ProgressDialog dialogoEspera;

    /**
     * Cached across calls and built with the activity passed on the first mostrarFormUsuario call.
     * Later calls with another activity still show this same dialog until destruirFormUsuario
     * clears it.
     */
    static Dialog formUsuario;

    /**
     * Read from preferences when the form is built, and generated on the first send if still null,
     * so later sends reuse the same id.
     */
    static String uuid;
    /**
     * Joined form of the name and ID number, as stored under the "nombreci" preference. nombre and
     * ci hold the current field values, which the text watcher refreshes on every edit.
     */
    static String nombreCi;
    static String nombre;
    static String ci;


    /**
     * Non-cancelable, so back and outside taps are ignored and the only way out is the "Aceptar"
     * button.
     */
    public static void mostrarMensaje(Activity context, String titulo, String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titulo)
                .setMessage(mensaje)
                .setCancelable(false);
        // The empty listener still closes the dialog, because an AlertDialog button dismisses it
        // by default after onClick returns.
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.show();
    }

    /**
     * Each call replaces the stored reference, so cerrarDialogoEspera acts only on the dialog
     * shown most recently.
     */
    public static void mostrarDialogoEspera(Context context, String titulo, String mensaje) {
        dialogoEspera = ProgressDialog.show(context
                , titulo
                , mensaje
        );

        // Cancelable, so the user can dismiss it with back while a request is still running; the
        // request itself is not stopped by this.
        dialogoEspera.setCancelable(true);
    }

    /**
     * No-op when nothing was shown or the dialog is already closed, so calling it twice (as the
     * send error path does) is harmless.
     */
    public static void cerrarDialogoEspera() {
        if (dialogoEspera != null && dialogoEspera.isShowing()) {
            dialogoEspera.cancel();
        }
    }

    /**
     * First call builds and wires the dialog. Later calls only reset the send button and show the
     * cached instance, keeping the field text from last time.
     */
    public static void mostrarFormUsuario(final AppCompatActivity ctx, final SharedPreferences sharedPreferences, final RequestQueue queue) {
        if (formUsuario == null) {
            formUsuario = new Dialog( ctx, android.R.style.Theme_Holo_Light_Dialog_MinWidth );

            // Null means no participant was saved yet, so the fields start empty.
            nombreCi = sharedPreferences.getString( "nombreci", null );

            uuid = sharedPreferences.getString( "uuid", null );

            formUsuario.setTitle( "Datos del participante" );
            // The title area is restyled through platform resource ids looked up by name.
            // getIdentifier returns 0 when a theme lacks such a view, and the guards below skip
            // the styling in that case.
            formUsuario.getWindow().setBackgroundDrawableResource( R.color.colorPrimary );
            formUsuario.setContentView( R.layout.form_datos_participante );
            Window window = formUsuario.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            window.setAttributes( wlp );

            final int dividerId = formUsuario.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null );
            if (dividerId != 0) {
                View divider = formUsuario.findViewById( dividerId );
                divider.setBackgroundResource( R.color.colorPrimary );
            }

            int textViewId = formUsuario.getContext().getResources().getIdentifier( "android:id/title", null, null );
            if (textViewId != 0) {
                TextView tv = (TextView) formUsuario.findViewById( textViewId );
                tv.setTextColor( ContextCompat.getColor( ctx, R.color.input_color ) );
            }

            // CONFIGURO EL BOTON ENVIAR //
            final Button btnEnviar = (Button) formUsuario.findViewById( R.id.btnEnviar );
            // Starts disabled even when the fields are prefilled; it is enabled only by the text
            // watcher.
            btnEnviar.setEnabled( false );
            setBtnEnviarListener( btnEnviar, ctx, sharedPreferences, queue );
            setBtnCancelarListener( (Button) formUsuario.findViewById( R.id.btnCancelar ) );

            // CONFIGURO LOS TEXT VIEW //
            EditText txtNom = (EditText) formUsuario.findViewById( R.id.nombre_part );
            EditText txtCi = (EditText) formUsuario.findViewById( R.id.ci_part );
            if (nombreCi != null) {
                // split takes a regex and the separator contains "*", so Pattern.quote makes it
                // literal. For example, "Juan-*t0p4*-123" gives ["Juan", "123"]. Index 1 exists
                // only if the stored value contains the separator, which the send listener always
                // writes.
                String[] nomCiArray = nombreCi.split( Pattern.quote( "-*t0p4*-" ) );
                nombre = nomCiArray[0];
                ci = nomCiArray[1];

                txtNom.setText( nombre );
                txtCi.setText( ci );
            }

            // Attached after the setText calls above, so the prefill does not trigger it. A
            // prefilled form therefore keeps the button disabled until the user edits either
            // field.
            setTextListener( txtNom, btnEnviar );
            setTextListener( txtCi, btnEnviar );
        } else {
            // On reuse the button is disabled again even if both fields still hold text, and it
            // comes back only after another edit fires the watcher.
            Button btnEnviar = (Button) formUsuario.findViewById( R.id.btnEnviar );
            btnEnviar.setEnabled( false );
        }

        formUsuario.show();
    }

    /**
     * hide keeps the dialog instance and its field text, so the next mostrarFormUsuario call shows
     * the same content.
     */
    public static void cerrarFormUsuario() {
        if (formUsuario != null && formUsuario.isShowing()) {
            formUsuario.hide();
        }
    }

    /**
     * Nulling the reference makes the next mostrarFormUsuario call rebuild the form, read
     * preferences again and bind it to the activity then passed.
     */
    public static void destruirFormUsuario() {
        if( formUsuario != null ) {
            formUsuario.dismiss();
            formUsuario = null;
        }
    }

    public static void setFromQR(boolean bool) {
        fromQR = bool;
    }

    public static void setFromDenuncias(boolean bool) {
        fromDenuncias = bool;
    }

    /**
     * The watcher ignores which field changed and reads both fields from the cached form, so
     * formUsuario must be non-null whenever either field is edited.
     */
    public static void setTextListener(EditText editText, final Button btnEnviar) {


        editText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                ci = ((EditText) formUsuario.findViewById( R.id.ci_part )).getText().toString();
                nombre = ((EditText) formUsuario.findViewById( R.id.nombre_part )).getText().toString();

                // Enabled only when both fields are non-empty. With name "Juan" and an empty ID
                // the button stays disabled. Whitespace counts as content, so a single space
                // enables it.
                if ("".equals( ci ) || "".equals( nombre )) {
                    btnEnviar.setEnabled( false );
                } else {
                    btnEnviar.setEnabled( true );
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        } );
    }

    /**
     * Only hides the form, so its text and the static values survive for the next show.
     */
    public static void setBtnCancelarListener(final Button btnCancelar) {
        btnCancelar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cerrarFormUsuario();
            }
        } );
    }

    /**
     * Uses the static nombre and ci kept by the text watcher rather than reading the fields again,
     * so the values sent are those from the last edit.
     */
    public static void setBtnEnviarListener(final Button btnEnviar, final AppCompatActivity ctx, final SharedPreferences sharedPreferences, final RequestQueue queue) {
        btnEnviar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown before the request starts and closed by both the success and error
                // callbacks.
                mostrarDialogoEspera( ctx, "Enviando datos del participante", "Espere por favor" );

                final SharedPreferences.Editor editor = sharedPreferences.edit();

                // The id is generated only once and then reused for every later send. It goes into
                // every send's edits, so it is stored by the first send that succeeds.
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString();
                }
                editor.putString( "uuid", uuid );

                // Example: nombre "Juan" and ci "123" give "Juan-*t0p4*-123", the form that
                // mostrarFormUsuario later splits back apart.
                nombreCi = nombre + "-*t0p4*-" + ci;
                editor.putString( "nombreci", nombreCi );

                JSONObject jsonInfoPart = new JSONObject();
                try {
                    // The generated or stored id is sent under the "imei" key.
                    jsonInfoPart.put( "imei", uuid );
                    jsonInfoPart.put( "nombre", nombre );
                    jsonInfoPart.put( "ci", ci );

                } catch (Exception e) {
                    Log.e( "Mapa", "Json Error PartDatos", e );
                }

                // Zero retries, so a failed request reaches the error listener once, without being
                // resent.
                DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

                JsonObjectRequest jsObjRequestPart = new JsonObjectRequest( Request.Method.POST, NetworkUtil.URL_BASE + "/api/v1/participante/", jsonInfoPart, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        cerrarDialogoEspera();
                        try {
                            // response.get throws when "status" is missing, which lands in the
                            // catch below. Any status other than "ok" only closes the wait dialog:
                            // nothing is stored and nothing opens.
                            if ("ok".equals( response.get( "status" ) )) {
                                editor.commit();

                                if (fromQR) {
                                    // open Reader
                                    Intent intent = new Intent( ctx, QRReader.class );
                                    // The result comes back to ctx's onActivityResult under this
                                    // request code.
                                    ctx.startActivityForResult( intent, 2606 );
                                }

                                // The cast requires ctx to be a Denuncias activity whenever this
                                // flag is set; otherwise the ClassCastException is caught below
                                // and a toast is shown, after the preferences are already
                                // committed.
                                if (fromDenuncias) {
                                    ((Denuncias)ctx).openTabs();
                                }
                            }
                        } catch (Exception e) {
                            // The wait dialog was already closed above, so this second call does
                            // nothing.
                            cerrarDialogoEspera();
                            Toast.makeText( ctx, "Ocurrió un error al enviar los datos. Intente de nuevo más tarde", Toast.LENGTH_LONG ).show();
                            Log.e( "Mapa", "Error PartDatos", e );
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or server failure only closes the wait dialog and logs.
                        // Nothing is committed, so a stored uuid is not persisted by this send.
                        cerrarDialogoEspera();
                        Log.e( "ERROR PartDatos", error.toString() );
                    }
                } );

                jsObjRequestPart.setRetryPolicy( defaultRetryPolicy );
                // Volley runs the request in the background and delivers the callbacks later, so
                // the lines after this run before any response arrives.
                queue.add( jsObjRequestPart );

                // The form is hidden immediately, while the request is still pending; only the
                // progress dialog remains until a callback closes it.
                cerrarFormUsuario();
            }
        } );
    }
}
