/*
 * Login screen: social sign-in through a web view, links to registration and password reset, and a
 * username/password form posted to the server with Volley. Every button stores the chosen method
 * under the preference key "medio" before it acts. The form path runs click validation, then
 * obtener_campos copies the fields into USUARIO and PASSWORD, then registrarUsuario posts them.
 * The response HTML is searched for marker text to tell a rejected login, an inactive account and
 * a success apart. On success the flags "logueado" and "user" are saved and Mapa opens; onResume
 * reads the same flag, so a user who is already logged in skips this screen.
 */
package com.bralanex.topaapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class Login extends Activity
{
	EditText txtUsuario,txtPassword;
	/**
	 * Set by obtener_campos and read later by getParams and the success handler, so they hold the
	 * values from the last submit, not the current field text.
	 */
	String USUARIO,PASSWORD;
	/**
	 * Created on the first login attempt, reused for later submits, and stopped in onDestroy.
	 */
	RequestQueue queue;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// One editor shared by all click listeners; commit writes synchronously, so "medio" is
		// saved before the next screen opens.
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		
		// ///////////////////////////////////////////////////////////////////////////// Inicia proceso de login con TWITTER
		Button btnTwitter = (Button)findViewById(R.id.btnTwitter);
		btnTwitter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editor.putString("medio","twitter");
				editor.commit();
				// Aqui abrimos la actividad para WebView
				String urlTwitter = "https://www.busmap.example/accounts/twitter/login/?method=oauth2";
				abrirWebView(urlTwitter);
			}
		});
		
		// ///////////////////////////////////////////////////////////////////////////// Inicia proceso de login con FACEBOOK
		Button btnFacebook = (Button)findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editor.putString("medio","facebook");
				editor.commit();
				// Aqui abrimos la actividad para WebView
				String urlFacebook = "https://www.busmap.example/accounts/facebook/login/?method=oauth2";
				abrirWebView(urlFacebook);
			}
		});
		
		// ///////////////////////////////////////////////////////////////////////////// Abrir Formulario de Registro
		TextView textRegistro = (TextView)findViewById(R.id.textRegistro);
		textRegistro.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Aqui abrimos la actividad de registro
				Intent intent = new Intent(Login.this,Registro.class);
				startActivity(intent);
			}
		});
		
		// ///////////////////////////////////////////////////////////////////////////// Abrir Formulario para reestablecer contraseña.
		TextView txtRestablecer = (TextView)findViewById(R.id.txtRestablecerLink);
		txtRestablecer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Abrir actividad para reestablecer su contraseña.
				Intent intent = new Intent(Login.this,ReseteoPassword.class);
				startActivity(intent);
			}
		});
		
		// ///////////////////////////////////////////////////////////////////////////// Obtener campos
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		txtUsuario = (EditText)findViewById(R.id.txtUsernameLogin);
		txtPassword = (EditText)findViewById(R.id.txtPasswordLogin);
		// These flag a field as soon as it loses focus while empty; the button repeats the check
		// because a field that was never focused would never trigger the listener.
		txtUsuario.setOnFocusChangeListener(new EmptyTextListener(txtUsuario));
		txtPassword.setOnFocusChangeListener(new EmptyTextListener(txtPassword));
		Button btnLogin = (Button)findViewById(R.id.btnIngresar);
		btnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// "normal" is stored even when the validation below stops the submit.
				editor.putString("medio","normal");
				editor.commit();

				// Checks stop at the first empty field, so only one error shows at a time.
				if(txtUsuario.getText().toString().isEmpty())
				{
					txtUsuario.setError("Debe escribir su usuario o email");
					return;
				}

				if(txtPassword.getText().toString().isEmpty())
				{
					txtPassword.setError("Debe escribir su contraseña");
					return;
				}
				obtener_campos();
			}
		});

		// getApplication is cast to MyAnalytics, so the app's Application class must be
		// MyAnalytics.
		MyAnalytics appAnalytics = (MyAnalytics)getApplication();
		Tracker track = appAnalytics.getTracker(MyAnalytics.TrackerName.APP_TRACKER);
		track.setScreenName("Login");
		track.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public void obtener_campos()
	{
		USUARIO 					= 	txtUsuario.getText().toString();
		PASSWORD 					= 	txtPassword.getText().toString();	
		
		Log.i("USUARIO: "		,txtUsuario.getText().toString());

		// Luego de obtener los datos procedemos al registro
		registrarUsuario();
	}
	
	public void registrarUsuario()
	{
		if(null == queue)
			queue = Volley.newRequestQueue(this);
		// The same dialog shows the outcome later: onResponse replaces its title and message
		// instead of opening a new dialog.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "Espere por favor", "Estamos consultando");
		progressDialog.setCancelable(true);
	       
		StringRequest postRequest = new StringRequest(
										Request.Method.POST, 
										"https://www.busmap.example/accounts/login/", 
										new Response.Listener<String>() 
										{
											public void onResponse(String response)
											{
												// Si se encuentra el indice de la palabra formulario-error, significa que hay errores de usuario o contraseña
												if(response.indexOf("formulario-error") > 1)
												{
													String mensaje = obtener_mensaje(response);
													progressDialog.setTitle("Error de inicio de sesión");
													progressDialog.setMessage(mensaje);	
												} 
												else
												{
													// Si no hay error significa que fue correcto, resta verificar si el usuario esta inactivo o no.
													if(response.indexOf("Le hemos enviado un e-mail") > 1)
													{
														progressDialog.setTitle("Cuenta aún no activa");
														progressDialog.setMessage("Por favor verifique su correo para activar su cuenta e iniciar sesión.");
													} 
													else
													{
														progressDialog.setTitle("Gracias por Ingresar en BusMap");
														progressDialog.setMessage("En unos segundos sera redirigido al mapa.");
														progressDialog.setIcon(R.drawable.common_google_signin_btn_icon_dark);
														
														// Only this branch sets logueado to "true", which
														// mostrarFragmento later reads to skip the login.
														final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
														editor.putString("logueado","true");
														editor.putString("user",USUARIO);
														editor.commit();
														
														// The task runs on the timer's background thread
														// after 1500 ms. It cancels the timer first so that
														// thread ends, then opens Mapa and closes Login,
														// leaving the success message on screen for 1.5 s.
														final Timer timer = new Timer();
														TimerTask task = new TimerTask()
														{
															@Override
														    public void run()
															{
																timer.cancel();
																Intent i = new Intent()
																.setClass(Login.this,Mapa.class);		
																startActivity(i);	
																progressDialog.dismiss();
																finish();
															}
														};  
														timer.schedule(task, 1500);
													}
												}	
												Log.d("Response",response);
											}
										}, 
										new Response.ErrorListener() 
										{
											// On a network failure or an error HTTP status, the
											// progress dialog is removed and a separate message
											// dialog is shown instead.
											public void onErrorResponse(VolleyError error) 
											{
												Log.d("Error.Response","ERROR");
												progressDialog.cancel();
												DialogUtil.mostrarMensaje(Login.this, "Error de inicio de sesión", "No se pudo iniciar sesión. Intente nuevamente.");
											}
										}
									) 
									{ 
										@Override 
										protected Map<String, String> getParams() 
										{
											// Sent as form-encoded POST fields; the third entry is
											// a fixed name/value pair.
											Map<String, String> params = new HashMap<String, String>();
											params.put("login"   , USUARIO); 
											params.put("password", PASSWORD ); 
											params.put("HTTP_X_SKIP_CSRF","HTTP_X_SKIP_CSRF");
											return params; 
									} 
						};
		// Initial timeout of 0 ms and zero retries, so Volley never resends the login POST.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(postRequest);
	}
	
	/**
	 * Cuts the error text out of the HTML. It first takes the slice from the error div up to the
	 * login form, then takes what lies after a nested errorlist prefix of 59 characters, up to the
	 * closing tags. Example: if the prefix starts at index 10 of the slice, the message starts at
	 * 69. Returns an empty string when a marker is missing or out of order.
	 */
	public String obtener_mensaje(String html)
	{
		int inicio 					= html.indexOf("<div class=\"formulario-error\">");
		int fin 					= html.indexOf("<form class=\"ingreso\"");
		// Sin los marcadores esperados no hay mensaje que mostrar
		if(inicio < 0 || fin < inicio)
			return "";
		String mensajeSinFiltrar 	= html.substring(inicio, fin);
		// Filtramos nuevamente para obtener el mensaje limpio
		int inicio_msg 				= mensajeSinFiltrar.indexOf("<ul class=\"errorlist\"><li>__all__<ul class=\"errorlist\"><li>");
		int fin_msg 				= mensajeSinFiltrar.indexOf("</li></ul></li></ul>");
		// Also rejects closing tags found before the 59-character prefix ends, because substring
		// would throw on that range.
		if(inicio_msg < 0 || fin_msg < inicio_msg+59)
			return "";
		String mensaje 				= mensajeSinFiltrar.substring(inicio_msg+59, fin_msg);
		return mensaje;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every return to the foreground, not just the first start.
		mostrarFragmento();
	}

	@Override
	protected void onDestroy()
	{
		// The queue exists only if a login was attempted.
		if(null != queue)
			queue.stop();
		super.onDestroy();
	}

	public void abrirWebView(String url)
	{
		Intent intent = new Intent(Login.this, WebViewActivity.class);
		// The sign-in URL travels in the extra keyed "llave_desde_no_logueado".
		intent.putExtra("llave_desde_no_logueado", url);
		startActivity(intent);
	}
	
	private void mostrarFragmento()
	{
		// An empty default means that with no saved flag the form stays on screen.
		String logueado = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("logueado", "");
		if(logueado.equals("true"))
		{
			final Intent i = new Intent().setClass(Login.this,Mapa.class);		
			startActivity(i);	
			finish();
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
        // Sets portrait again after every configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
	protected void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);	
	}
    
    @Override
	protected void onStop()
	{
		super.onStop();
		Log.e("ESTADO","onStop");
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Shows an error under a field when it loses focus while empty, and clears it otherwise.
	 */
	private class EmptyTextListener implements View.OnFocusChangeListener
	{
		private EditText et;

		public EmptyTextListener(EditText et)
		{
			this.et = et;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if(!hasFocus)
			{
				// The view id picks the error wording; any other id is ignored.
				switch (et.getId())
				{
					case R.id.txtPasswordLogin:
					{
						if (et.getText().toString().isEmpty())
							et.setError("Este campo no puede estar vacio");
						else
							et.setError(null);
						break;
					}
					case R.id.txtUsernameLogin:
					{
						if (et.getText().toString().isEmpty())
							et.setError("El usuario no puede estar vacio");
						else
							et.setError(null);
						break;
					}
				}
			}
		}
	}
}
