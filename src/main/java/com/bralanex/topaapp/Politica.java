/*
 * Shows the privacy-policy page in a WebView inside the app's drawer layout. onCreate sets up the
 * toolbar, the navigation drawer and the header user button, sends a screen view, then loads the
 * page; links tapped in the page stay in the same WebView. Drawer items open the matching screen
 * and finish this one, except help, which keeps this screen on the back stack, and exit, which
 * asks first. onResume warns when there is no connection, and onDestroy releases the user form and
 * any Volley queue the header button created.
 */
package com.bralanex.topaapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bralanex.topaapp.util.DialogUtil;
import com.bralanex.topaapp.util.NetworkUtil;

public class Politica extends AppCompatActivity
{
	private WebView mWebview;
	/**
	 * Created only when the header user button is first tapped, then reused; stopped in onDestroy.
	 */
	RequestQueue queue;
	Toolbar toolbar;
	DrawerLayout drawerLayout;
	NavigationView navigationView;
	/**
	 * Passed to the user form and read for the "PAIS" country code.
	 */
	SharedPreferences sharedPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_politica);
		
		// Toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Navigation Drawer
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		navigationView =(NavigationView) findViewById(R.id.nav_view);
		if(null != navigationView)
		{
			setupNavigationDrawerContent(navigationView);
			// Country defaults to "PY"; for "PE" the transit and QR reader items are hidden.
			String paisActual = sharedPreferences.getString("PAIS", "PY");
			if("PE".equals(paisActual))
			{
				navigationView.getMenu().findItem(R.id.topa_transito).setVisible(false);
				navigationView.getMenu().findItem(R.id.topa_lectorqr).setVisible(false);
			}
		}
		// The toggle lets the toolbar icon open the drawer; syncState makes the icon match the
		// drawer's current state.
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawerLayout.addDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();

		setBtnFormUser();

		MyAnalytics appAnalytics = (MyAnalytics) getApplication();
		Tracker track = appAnalytics.getTracker(MyAnalytics.TrackerName.APP_TRACKER);
		track.setScreenName("Politica");
		track.send(new HitBuilders.ScreenViewBuilder().build());
		
		mWebview = (WebView) findViewById(R.id.webViewPolitica);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.setWebViewClient(new WebViewClient()
		{
			// Loading the URL here and returning true keeps links inside this WebView instead of
			// handing them to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true;
			}
		});

		mWebview.loadUrl("https://www.busmap.example/politicas");
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	protected void onResume()
	{
		super.onResume();
		// Checked on every resume, so the warning appears again each time the user comes back
		// without a connection.
		if(!NetworkUtil.isConectado(this))
			DialogUtil.mostrarMensaje(this,"Error de Conexión",
					"Necesita estar conectado a internet para utilizar el servicio.");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public void onBackPressed()
	{
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back first closes an open drawer; only when the drawer is already closed does it ask
		// before leaving.
		if(drawer.isDrawerOpen(GravityCompat.START))
		{
			drawer.closeDrawer(GravityCompat.START);
		}
		else
		{
			new AlertDialog.Builder(this).setMessage("¿Estás seguro que quieres salir?")
								  .setPositiveButton("Si",new DialogInterface.OnClickListener(){
									  public void onClick(DialogInterface dialog, int id){
											  finish();
									  		}
					  							})
									  .setNegativeButton("No", null).show();
		}
	}

	private void setupNavigationDrawerContent(NavigationView navigationView)
	{
		// Marks this screen's own entry as the checked item.
		navigationView.getMenu().findItem(R.id.topa_politica).setChecked(true);
		// This method will trigger on item Click of navigation menu
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(MenuItem item)
			{
				// Check to see which item was being clicked and perform appropriate action
				switch (item.getItemId())
				{
					// Each navigation case checks the item, closes the drawer, starts the target
					// screen and finishes this one, so screens do not pile up on the back stack.
					case R.id.topa_bus:
					{
						item.setChecked(true);
						drawerLayout.closeDrawer(GravityCompat.START);
						Intent intent = new Intent(Politica.this, Mapa.class);
						startActivity(intent);
						finish();
						return true;
					}
					case R.id.topa_lectorqr:
					{
						item.setChecked(true);
						drawerLayout.closeDrawer(GravityCompat.START);
						Intent intent = new Intent(Politica.this, MenuLectorQR.class);
						startActivity(intent);
						finish();
						return true;
					}
					case R.id.topa_itinerarios:
					{
						item.setChecked(true);
						drawerLayout.closeDrawer(GravityCompat.START);
						Intent intent = new Intent(Politica.this, Itinerarios.class);
						startActivity(intent);
						finish();
						return true;
					}
					case R.id.topa_puntos:
					{
						item.setChecked(true);
						drawerLayout.closeDrawer(GravityCompat.START);
						Intent intent = new Intent(Politica.this, PuntosInteres.class);
						startActivity(intent);
						finish();
						return true;
					}
					case R.id.topa_paradas:
					{
						item.setChecked(true);
						drawerLayout.closeDrawer(GravityCompat.START);
						Intent intent = new Intent(Politica.this, Paradas.class);
						startActivity(intent);
						finish();
						return true;
					}
					case R.id.topa_transito:
					{
						item.setChecked(true);
						drawerLayout.closeDrawer(GravityCompat.START);
						Intent intent = new Intent(Politica.this, Transito.class);
						startActivity(intent);
						finish();
						return true;
					}
					case R.id.topa_denuncias:
					{
						item.setChecked(true);
						drawerLayout.closeDrawer(GravityCompat.START);
						Intent intent = new Intent(Politica.this, Denuncias.class);
						startActivity(intent);
						finish();
						return true;
					}
					case R.id.topa_como_llegar:
					{
						item.setChecked(true);
						drawerLayout.closeDrawer(GravityCompat.START);
						Intent intent = new Intent(Politica.this, ComoLlegar.class);
						startActivity(intent);
						finish();
						return true;
					}
					// Already on this screen, so the only action is closing the drawer.
					case R.id.topa_politica:
					{
						item.setChecked(true);
						drawerLayout.closeDrawer(GravityCompat.START);
						return true;
					}
					case R.id.topa_ayuda:
					{
						// Help does not finish this screen, so Back returns here from the
						// tutorial; it also leaves the checked item unchanged.
						drawerLayout.closeDrawer(GravityCompat.START);
						Intent intent = new Intent(Politica.this, Tutorial.class);
						startActivity(intent);
						return true;
					}
					case R.id.topa_cerrar:
					{
						new AlertDialog.Builder(Politica.this).setMessage("¿Estás seguro que quieres salir?")
								.setPositiveButton("Si",new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int id){
										finish();
									}
								})
								.setNegativeButton("No", null).show();
						// Leads to the return true below, with the drawer left open behind the
						// dialog.
						break;
					}

				}
				// Reports every id as handled, including ids with no case.
				return true;
			}
		});
	}


	public void setBtnFormUser()
	{
		// The user button lives in the drawer's first header view.
		View headerLayout = navigationView.getHeaderView(0);
		ImageButton btnUser = (ImageButton)headerLayout.findViewById(R.id.btnUser);
		btnUser.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(null == queue)
					queue = Volley.newRequestQueue(Politica.this);
				// Both DialogUtil flags are reset to false before the form is shown from this
				// screen.
				DialogUtil.setFromQR(false);
				DialogUtil.setFromDenuncias(false);
				DialogUtil.mostrarFormUsuario(Politica.this,sharedPreferences,queue);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Releases the user form first, then stops the queue if one was created.
		DialogUtil.destruirFormUsuario();
		if(null != queue)
			queue.stop();
		super.onDestroy();
	}


}
