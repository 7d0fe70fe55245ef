/*
 * Wraps device checks for connectivity and GPS, plus Volley calls that register a push token, pick
 * a default map center by country, and fetch a map tile key and bearer tokens. Every request
 * shares one lazily built static RequestQueue and the same no-retry policy, and results are handed
 * back by writing SharedPreferences rather than by returning values. getMapApiKey sends the stored
 * access token "A"; on a 401 it calls getTokens, which raises the "getting_ar" flag. getTokens
 * then asks for a fresh pair with the stored refresh token "R" through getA, or requests both
 * through getAR when none is stored, and each path clears the flag when done. The tile source
 * built from the key and country is cached in a static field and reused while its query suffix
 * still matches.
 */
package com.bralanex.topaapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.bralanex.topaapp.R;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class NetworkUtil {

	/**
	 * Created on the first request by whichever method finds it null, then shared by all later
	 * requests; the context passed to that first call is the one used to build it.
	 */
	public static RequestQueue queue = null;
	public static final int socketTimeout = 0;
	/**
	 * Zero retries, so a failed request reaches its error listener after one attempt; the timeout
	 * is socketTimeout.
	 */
	public static final RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
			0,
			DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	/**
	 * Prefix for every relative path posted through postApi and for the registration, tile and map
	 * endpoints.
	 */
	public static String URL_BASE = "https://www.tileserver.example";
	/**
	 * Cached by getTileSource and overwritten by getMapApiKey, so both share one instance.
	 */
	public static XYTileSource tileSource = null;

	/**
	 * Any failure while getting the service leaves networkInfo null, so the method returns false
	 * instead of throwing.
	 */
	public static boolean isConectado(Activity activity){
		NetworkInfo networkInfo = null;
		try{
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = connectivityManager.getActiveNetworkInfo();
		} catch (Exception ignored){}

		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Returns false when the location service cannot be read, the same as when the GPS provider is
	 * off.
	 */
	public static boolean isGPSActivo(Activity activity){
		try{
			LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ignored){}
		return false;
	}

	/**
	 * The dialog cannot be dismissed by the back key; "Si" opens the system location settings and
	 * "No" just closes it. The method returns at once without knowing the choice, so callers must
	 * check isGPSActivo again later.
	 */
	public static void habilitarGPS(final Activity activity){
    	final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setMessage("Para obtener tu ubicación exacta es necesario que habilites el GPS")
    	       .setCancelable(false)
    	       .setPositiveButton("Si", new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	        	   activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    	           }
    	       })
    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	                dialog.cancel();
    	           }
    	       });
    	final AlertDialog alert = builder.create();
    	alert.show();
	}

	//----------------------------------------------------------------------------------------------
	//Mapa
	//----------------------------------------------------------------------------------------------
	public static void sendRegistrationToServer(final Activity activity, Context context, final String token, String uuid) {

		// A failed put is only logged, so the request still goes out with whichever fields were
		// set.
		final JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("uuid", uuid);
			jsonRequest.put("token", token);
			jsonRequest.put("platform", "android");
		} catch (Exception ex) {
			Log.e("Mapa", "Json Error token", ex);
		}

		final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, URL_BASE + "/api/v1/register_device/", jsonRequest,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if ("ok".equals(response.get("status"))) {
								Log.d("NetworkUtil", "Token register");
							}
						} catch (Exception ex) {
							Log.e("NetworkUtil", "Error Token", ex);
						}
					}

				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// activity may be null here because the queue is built from context; in that case
				// the connectivity dialog is skipped and the error is only logged.
				if(activity != null) {
					if (!NetworkUtil.isConectado(activity)) {
						DialogUtil.mostrarMensaje(activity, "Error de Conexión",
								"Necesita estar conectado a internet para utilizar el servicio.");
						return;
					}
				}
				Log.e("ERROR UUID", error.toString());
			}
		});
		jsonObjectRequest.setRetryPolicy(policy);

		// Lazily create the shared queue so the first request of the process has somewhere to go.
		if (NetworkUtil.queue == null)
			NetworkUtil.queue = Volley.newRequestQueue(context);

		NetworkUtil.queue.add(jsonObjectRequest);
	}

	/**
	 * Looks up the device's country from its public IP. For "PE" or "AR" it stores that code, a
	 * city name and coordinates; any other code leaves the prefs unchanged. The map is then
	 * centered from the stored LATITUD/LONGITUD, falling back to the hardcoded defaults when
	 * nothing was ever stored. mOsm must be non-null whenever googleMap is null.
	 */
	public static void requestPais(Context context, final GoogleMap googleMap, final MapView mOsm, final SharedPreferences.Editor edit, final SharedPreferences sPrefs){
		final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "http://ip-api.com/json", null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
							try {
								if("PE".equals(response.getString("countryCode"))){
									edit.putString("PAIS", "PE");
									putDouble(edit,"LATITUD",-16.365018);
									putDouble(edit,"LONGITUD",-71.54296);
									edit.putString("CIUDAD","Arequipa");
									// commit writes synchronously, so the getDouble reads below
									// already see the new values when edit belongs to sPrefs.
									edit.commit();
								}else if("AR".equals(response.getString("countryCode"))){
									edit.putString("PAIS", "AR");
									putDouble(edit,"LATITUD",-38.956903);
									putDouble(edit,"LONGITUD",-68.061311);
									edit.putString("CIUDAD","Neuquén");
									edit.commit();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						// Runs even when the country lookup threw, so the map still moves to the
						// previously stored or default coordinates.
						if (googleMap != null) {
							LatLng ubicUsu = new LatLng(getDouble(sPrefs,"LATITUD",-25.2836696),getDouble(sPrefs,"LONGITUD",-57.6336015));
						 	googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ubicUsu, 14));
						} else {
							final GeoPoint centro = new GeoPoint(getDouble(sPrefs, "LATITUD", -25.2836696), getDouble(sPrefs, "LONGITUD",-57.6336015));
							mOsm.getController().setCenter(centro);
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("ERROR ConsultarPais", error.toString());
			}
		});
		jsonObjectRequest.setRetryPolicy(policy);

		if (NetworkUtil.queue == null)
			NetworkUtil.queue = Volley.newRequestQueue(context);

		NetworkUtil.queue.add(jsonObjectRequest);
	}

	/**
	 * Stores the double's exact bit pattern in a long, since SharedPreferences has no double type;
	 * read it back only through getDouble.
	 */
	public static void putDouble(final SharedPreferences.Editor edit, final String key, final double value) {
		edit.putLong(key, Double.doubleToRawLongBits(value));
	}

	/**
	 * The default is converted to bits the same way, so a missing key returns defaultValue
	 * unchanged; for example, -25.2836696 goes in and comes out exactly.
	 */
	public static double getDouble(final SharedPreferences prefs, final String key, final double defaultValue) {
		return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
	}

	/**
	 * Places osmdroid's base folder at files/osmdroid and its tile cache at files/osmdroid/tile,
	 * both under the app's private files dir; call this before any MapView loads tiles.
	 */
	public static void configMapa(Context context){
		Configuration.getInstance().setOsmdroidBasePath(new File(context.getFilesDir().getAbsolutePath(), "osmdroid"));
		Configuration.getInstance().setOsmdroidTileCache(new File(Configuration.getInstance().getOsmdroidBasePath().getAbsolutePath(), "tile"));
	}

	/**
	 * Reuses the cached source while its filename ending equals the one built from k and paisMapa.
	 * A change to either, for example pais going from "PY" to "AR", builds a new source on
	 * URL_BASE/tile/ for zooms 1 to 18 with 256 px tiles.
	 */
	public static XYTileSource getTileSource(String k, String paisMapa){
		if(tileSource == null || !tileSource.imageFilenameEnding().equals(".png?k=" + k + "&pais=" + paisMapa)) {
			tileSource = new XYTileSource("TOPA_OSM_TILESERVER", 1, 18, 256, ".png?k=" + k + "&pais=" + paisMapa,
					new String[]{URL_BASE + "/tile/"}, "© Example OSM Tile Server");
		}

		return tileSource;
	}

	/**
	 * Fetches the tile key for this imei using the stored bearer token, decodes it with
	 * getNormalString, and stores it as "K" with the request time in "KDate". It then swaps the
	 * map onto a new tile source using the stored "PAIS", which defaults to "PY". A 401 starts a
	 * token refresh but does not retry this request, so callers must call again once new tokens
	 * are stored.
	 */
	public static void getMapApiKey(final Activity activity, final SharedPreferences shPrefs, String imei, final MapView mOsm){
		// Captured before sending, so KDate records when the request was made, not when the reply
		// arrived.
		final Date ahora = new Date();

		final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(URL_BASE + "/api/v3/mapa/?imei=" + imei, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if(response.has("k")) {
								String k = getNormalString(response.getString("k"), activity);

								SharedPreferences.Editor edit = shPrefs.edit();
								edit.putString("K", k);
								edit.putString("KDate", Constantes.dateFormat.format(ahora));
								edit.commit();

								// Assigning the static field also updates the cache that
								// getTileSource compares against.
								tileSource = new XYTileSource("TOPA_OSM_TILESERVER", 1, 18, 256, ".png?k=" + k + "&pais=" + shPrefs.getString("PAIS","PY"),
										new String[]{URL_BASE + "/tile/"}, "© Example OSM Tile Server");
								mOsm.setTileSource(tileSource);
								// Forces a redraw so tiles are requested again with the new key.
								mOsm.invalidate();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("ERROR ConsultarMapKey", error.toString());

				if (!NetworkUtil.isConectado(activity)) {
					DialogUtil.mostrarMensaje(activity, "Error de Conexión",
							"Necesita estar conectado a internet para utilizar el servicio.");
					return;
				}

				// The "getting_ar" flag stops a second 401 from starting another token request
				// while one is in flight; "get_ar" marks that tokens are needed and is cleared by
				// getAR or getA on success.
				if(error.getClass()== AuthFailureError.class && error.networkResponse.statusCode == 401) {
					if(!shPrefs.getBoolean("getting_ar", false)) {
						SharedPreferences.Editor edit = shPrefs.edit();
						edit.putBoolean("get_ar", true);
						edit.commit();

						getTokens(activity, shPrefs);
					}
				}
			}
		})	{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				// Read when Volley sends the request, not when it is built; with no stored token
				// the literal "A" is sent.
				headers.put("Authorization", "Bearer " + shPrefs.getString("A", "A"));
				return headers;
			}

		};
		jsonObjectRequest.setRetryPolicy(policy);

		if (NetworkUtil.queue == null)
			NetworkUtil.queue = Volley.newRequestQueue(activity);

		NetworkUtil.queue.add(jsonObjectRequest);
	}

	/**
	 * Base64-decodes inp, then subtracts from each byte the resource key character at the same
	 * index, cycling through the key, and appends the difference modulo 256 as a char. For
	 * example, a byte 100 with a key char of 65 gives char 35.
	 */
	public static String getNormalString(String inp, Context context){
		String txt = "";
		String clave = context.getString(R.string.tar_ad_unit_id);
		int n = 0;
		byte[] texto = Base64.decode(inp, Base64.DEFAULT);

		for(byte c:texto){
			int d = (char)c - clave.charAt(n%clave.length());
			txt += (char)(d%256);
			n++;
		}
		return txt;
	}

	/**
	 * Wraps inp in "*" markers, adds the cycling key character to each byte modulo 256, and
	 * Base64-encodes the result; Base64.DEFAULT inserts line breaks in long output.
	 */
	public static String setNormalString(String inp, Context context){
		String clave = context.getString(R.string.tar_ad_unit_id);
		int n = 0;
		inp = "*" + inp + "*";
		byte[] texto = inp.getBytes();
		byte[] txt = new byte[texto.length];

		for(byte c:texto){
			int d = ((char)c+clave.charAt(n%clave.length()))%256;
			txt[n] = ((byte) d);
			n++;
		}
		return Base64.encodeToString(txt, Base64.DEFAULT);
	}

	/**
	 * Posts jsonRequest to URL_BASE + url on the shared queue with the no-retry policy, and
	 * results go only to the given listeners. A non-null headersParam replaces the request's
	 * headers. An exception while building or queueing is only logged, and then neither listener
	 * runs.
	 */
	public static void postApi(final Activity activity, final String url, JSONObject jsonRequest, final Response.Listener<JSONObject> listener, final Response.ErrorListener onErrorListener, final HashMap<String, String> headersParam){
		try {
			JsonObjectRequest jsonObjectRequest;
			if (headersParam == null) {
				jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL_BASE + url, jsonRequest, listener, onErrorListener);
				jsonObjectRequest.setRetryPolicy(policy);

				if (NetworkUtil.queue == null)
					NetworkUtil.queue = Volley.newRequestQueue(activity);

				NetworkUtil.queue.add(jsonObjectRequest);
			} else {
				jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL_BASE + url, jsonRequest, listener, onErrorListener) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						return headersParam;
					}
				};
				jsonObjectRequest.setRetryPolicy(policy);

				if (NetworkUtil.queue == null)
					NetworkUtil.queue = Volley.newRequestQueue(activity);

				NetworkUtil.queue.add(jsonObjectRequest);
			}
		}catch (Exception e){
			Log.e("NetworkUtil","Error conexión", e);
		}
	}

	/**
	 * Raises "getting_ar" synchronously before any request is sent, so concurrent 401 handlers
	 * skip; the flag stays set until getAR or getA clears it. If no refresh token is stored ("R"
	 * is empty), both tokens are requested from the uuid; otherwise only a refresh is tried.
	 */
	public static void getTokens(final Activity activity, final SharedPreferences sharedPreferences){
		try {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("getting_ar", true);
			editor.commit();

			String refresh = sharedPreferences.getString("R", "");
			if ("".equals(refresh)) {
				getAR(activity, sharedPreferences);
			} else {
				getA(activity, sharedPreferences);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("getMap", ex.getMessage());
		}
	}

	/**
	 * Posts the stored uuid and decodes the reply's "ra" with getNormalString. The result is split
	 * on "###" into the refresh token (first part) and the access token (second), and both are
	 * stored with the flags cleared. Any failure here, including fewer than two parts, only clears
	 * "getting_ar".
	 */
	private static void getAR(final Activity activity, final SharedPreferences sharedPreferences){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uuid", sharedPreferences.getString("uuid", ""));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("getAR", e.getMessage());
		}

		postApi(activity,"/api/v3/splash/pass/",jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							String ra = response.getString("ra");
							ra = getNormalString(ra, activity);
							String[] ras = ra.split("###");

							SharedPreferences.Editor edit = sharedPreferences.edit();
							edit.putString("R", ras[0]);
							edit.putString("A", ras[1]);
							edit.putBoolean("get_ar", false);
							edit.putBoolean("getting_ar", false);
							edit.commit();
						} catch (Exception ex) {
							ex.printStackTrace();
							sharedPreferences.edit().putBoolean("getting_ar", false).commit();
						}
					}

				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("ERROR GETAR", error.toString());
				sharedPreferences.edit().putBoolean("getting_ar", false).commit();

				if (!NetworkUtil.isConectado(activity)) {
					DialogUtil.mostrarMensaje(activity, "Error de Conexión",
							"Necesita estar conectado a internet para utilizar el servicio.");
				}
			}
		}, null);
	}

	/**
	 * Exchanges the stored refresh token for a new pair; a reply missing either field only clears
	 * "getting_ar".
	 */
	private static void getA(final Activity activity, final SharedPreferences sharedPreferences){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("refresh", sharedPreferences.getString("R", ""));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("getA", e.getMessage());
		}

		postApi(activity,"/api/v3/splash/pass/free/",jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if(response.has("refresh") && response.has("access")) {
								SharedPreferences.Editor edit = sharedPreferences.edit();
								edit.putString("R", response.getString("refresh"));
								edit.putString("A", response.getString("access"));
								edit.putBoolean("get_ar", false);
								edit.putBoolean("getting_ar", false);
								edit.commit();
							} else {
								sharedPreferences.edit().putBoolean("getting_ar", false).commit();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("Error GETA", error.toString());

				if (!NetworkUtil.isConectado(activity)) {
					sharedPreferences.edit().putBoolean("getting_ar", false).commit();
					DialogUtil.mostrarMensaje(activity, "Error de Conexión",
							"Necesita estar conectado a internet para utilizar el servicio.");
					return;
				}

				// On a 401 it falls back to getAR and leaves the flag raised for that call to
				// clear; any other error clears it here.
				if(error.getClass() == AuthFailureError.class && error.networkResponse.statusCode == 401){
					getAR(activity, sharedPreferences);
				} else {
					sharedPreferences.edit().putBoolean("getting_ar", false).commit();
				}
			}
		}, null);
	}
}
