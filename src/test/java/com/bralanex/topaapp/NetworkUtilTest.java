/*
 * Tests of NetworkUtil's token handling, its map tile source and device registration, driven
 * through the Paradas and Mapa activities. Tokens live in the preferences under "R" (refresh) and
 * "A" (access); a test breaks one of them, triggers a request and waits for the next stop list.
 * Stop lists are counted from the log lines Paradas writes, which shows that a request got through
 * after recovering. Static NetworkUtil fields are changed only inside the test and restored or
 * reset.
 */
package com.bralanex.topaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.bralanex.topaapp.util.Constantes;
import com.bralanex.topaapp.util.NetworkUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.junit.Test;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class NetworkUtilTest extends AppTest {

	private static String pref(String name) {
		return prefs().getString(name, "");
	}

	/** Paradas logs each list of stops it got; the stops are then on its map. */
	private static int stopLists() {
		return ShadowLog.getLogsForTag("INFO ConsultarParadas").size();
	}

	private static Paradas paradas() {
		// The uuid is stored before the activity is built, so the first token request has one to
		// send.
		prefs().edit().putString("uuid", "uuid-paradas").commit();
		return Robolectric.buildActivity(Paradas.class).setup().get();
	}

	@Test
	public void a401GetsNewTokensAndTheRetrySucceeds() throws Exception {
		Paradas paradas = paradas();
		settle(() -> stopLists() == 1);
		assertNotEquals(0, paradas.groupParadas.getItems().size());
		String refresh = pref("R"), access = pref("A");
		assertNotEquals("", refresh);
		assertNotEquals("", access);

		// An unusable access token makes the next request fail with 401; the retry must get a new
		// access token but keep the same refresh token.
		prefs().edit().putString("A", "caducado").commit();
		paradas.getParadas();
		settle(() -> stopLists() == 2);
		assertEquals(refresh, pref("R"));
		assertNotEquals("caducado", pref("A"));
		assertNotEquals(access, pref("A"));
	}

	@Test
	public void aFailedTokenRequestLetsALater401GetTokens() throws Exception {
		Paradas paradas = paradas();
		settle(() -> stopLists() == 1);
		String base = NetworkUtil.URL_BASE;
		// An unreachable base URL makes getTokens fail; the finally block restores it so the rest
		// of the test and other tests reach the server.
		NetworkUtil.URL_BASE = "https://127.0.0.1:1";
		try {
			NetworkUtil.getTokens(paradas, prefs());
			waitFor(() -> !ShadowLog.getLogsForTag("Error GETA").isEmpty());
		} finally {
			NetworkUtil.URL_BASE = base;
		}
		// The default true makes a missing key fail too: after a failed request the in-progress
		// flag must be stored as false, or a later 401 could not get tokens.
		assertFalse(prefs().getBoolean("getting_ar", true));

		prefs().edit().putString("A", "caducado").commit();
		paradas.getParadas();
		settle(() -> stopLists() == 2);
		assertNotEquals("caducado", pref("A"));
	}

	@Test
	public void anUnknownRefreshTokenFallsBackToTheUuid() throws Exception {
		// With both tokens unusable, the code falls back to the uuid and replaces both.
		prefs().edit().putString("R", "desconocido").putString("A", "caducado").commit();
		paradas();
		settle(() -> stopLists() == 1);
		assertNotEquals("desconocido", pref("R"));
		assertNotEquals("caducado", pref("A"));
	}

	@Test
	public void theDailyTileKeySetsTheMapsTileSource() throws Exception {
		Mapa mapa = Robolectric.buildActivity(Mapa.class).setup().get();
		MapView map = mapa.findViewById(R.id.map);
		settle(() -> prefs().contains("K"));
		assertEquals(Constantes.dateFormat.format(new Date()), pref("KDate"));
		long tile = MapTileIndex.getTileIndex(14, 5, 9);
		// The expected URL puts zoom, x and y in the path and appends the day's key and the
		// country code.
		String url = NetworkUtil.URL_BASE + "/tile/14/5/9.png?k=" + pref("K") + "&pais=PY";
		assertEquals(url, ((OnlineTileSourceBase) map.getTileProvider().getTileSource()).getTileURLString(tile));
		// Clearing the cached static source makes getTileSource build a new one from the key,
		// which must give the same URL.
		NetworkUtil.tileSource = null;
		assertEquals(url, NetworkUtil.getTileSource(pref("K"), "PY").getTileURLString(tile));
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
	}

	@Test
	public void registersTheDeviceToken() throws Exception {
		// Registration is called with null as its first argument; the only sign it finished is the
		// "Token register" log line.
		NetworkUtil.sendRegistrationToServer(null, RuntimeEnvironment.getApplication(), "token-1", "uuid-1");
		waitFor(() -> !ShadowLog.getLogsForTag("NetworkUtil").isEmpty());
		assertEquals("Token register", ShadowLog.getLogsForTag("NetworkUtil").get(0).msg);
	}
}
