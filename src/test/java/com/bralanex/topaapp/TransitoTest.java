/*
 * Tests the traffic screen Transito against the backend data of AppTest. It covers coloured
 * traffic segments, road closures and detours with their markers and info panel, centring on the
 * user, the advertising banner, and refreshes on a timer or after a restart. Most tests start
 * through open, which gets a token as Splash does and then waits for seven traffic polylines, two
 * closure lines and the KDate preference. Only then do they read the activity's fields
 * arrayPolyline, groupVialidadPolyline, groupVialidadMarker, iconos, urlPublicidad, queue and
 * handler. idle advances the main looper's clock, so five-minute and thirty-second refreshes run
 * without real waiting, while waitFor covers answers coming back from the network.
 */
package com.bralanex.topaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bralanex.topaapp.util.NetworkUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class TransitoTest extends AppTest {
	/**
	 * Exact paint colours expected for the traffic levels, compared as whole ints, so a change in
	 * alpha also shows.
	 */
	static final int SLOW = Color.argb(180, 109, 0, 0), JAM = Color.argb(200, 255, 30, 30), MID = Color.argb(200, 255, 140, 0),
			FREE = Color.argb(200, 58, 200, 68);

	/** Gets the access token the way Splash does before any screen asks the backend. */
	static void token() throws Exception {
		// getTokens stores the access token under the preference A, and the wait ends once it is
		// non-empty; the last test shows what happens without it.
		NetworkUtil.getTokens(Robolectric.buildActivity(Activity.class).setup().get(), prefs());
		waitFor(() -> !prefs().getString("A", "").isEmpty());
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms, running the delayed messages that fall due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps the banner showing url: an "app:" url opens appScreen, any other its address; the click reaches the backend. */
	static void tapBanner(Activity a, String url, Class<?> appScreen) throws Exception {
		// Counting the CLICK log entries first lets the wait and the check pick out the entry for
		// this tap only.
		int clicks = ShadowLog.getLogsForTag("CLICK").size();
		a.findViewById(R.id.adImgView).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		if (url.startsWith("app:")) assertEquals(appScreen.getName(), next.getComponent().getClassName());
		else assertEquals(Intent.ACTION_VIEW + " " + url, next.getAction() + " " + next.getDataString());
		waitFor(() -> ShadowLog.getLogsForTag("CLICK").size() > clicks);
		assertTrue(ShadowLog.getLogsForTag("CLICK").get(clicks).msg.contains("\"estado\":\"ok\""));
	}

	static void tap(MapView map, GeoPoint p, Overlay o) {
		Point px = map.getProjection().toPixels(p, null);
		// Converts the point to pixels with the current projection, so the map must be centred
		// near the point for the tap to land on screen.
		o.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px.x, px.y, 0), map);
	}

	static Transito open() throws Exception {
		token();
		Transito t = Robolectric.buildActivity(Transito.class).setup().get();
		// All three conditions must hold together: seven segments, two closure lines, and KDate
		// present in preferences.
		waitFor(() -> t.arrayPolyline.size() == 7 && t.groupVialidadPolyline.getItems().size() == 2 && prefs().contains("KDate"));
		return t;
	}

	@Test
	public void drawsTrafficBySpeedAndLevelAndAsksAgainEveryFiveMinutes() throws Exception {
		Transito t = open();
		MapView map = t.findViewById(R.id.map);
		List<Integer> colours = new ArrayList<>();
		for (Polyline p : t.arrayPolyline) colours.add(p.getPaint().getColor());
		// The order follows the server's transito array; the first segment, at 8 km/h, gets the
		// SLOW colour.
		assertEquals(List.of(SLOW, JAM, MID, FREE, MID, FREE, JAM), colours);
		assertTrue(map.getOverlays().containsAll(t.arrayPolyline));

		// At zoom 12 the second, fifth and seventh segments are hidden; at zoom 16, centred near
		// the second segment, it shows again, so visibility depends on zoom and position.
		map.getController().setZoom(12.0);
		idle(100);
		List<Boolean> shown = new ArrayList<>();
		for (Polyline p : t.arrayPolyline) shown.add(p.isVisible());
		assertEquals(List.of(true, false, true, true, false, true, false), shown);
		map.getController().setZoom(16.0);
		map.getController().setCenter(new GeoPoint(-25.2840, -57.6370));
		idle(100);
		assertTrue(t.arrayPolyline.get(1).isVisible());

		JSONObject seg = server.data.getJSONArray("transito").getJSONObject(0);
		// Raising the first segment to 50 km/h must turn it FREE on the next refresh; the finally
		// block restores 8 for the other tests.
		seg.put("kmh", 50);
		try {
			// After 299 s there is still no refresh and the count stays 7. One more second reaches
			// 300 s, the refresh repaints segment 0, and the overlays still hold exactly 7
			// polylines, so the old lines are replaced rather than stacked.
			idle(299000);
			waitFor(() -> true);
			assertEquals(7, t.arrayPolyline.size());
			idle(1000);
			waitFor(() -> t.arrayPolyline.get(0).getPaint().getColor() == FREE);
			assertEquals(7, t.arrayPolyline.size());
			assertEquals(7, map.getOverlays().stream().filter(o -> o instanceof Polyline).count());
		} finally {
			seg.put("kmh", 8);
		}
	}

	@Test
	public void drawsEachClosureBetweenItsOwnEndsAndShowsItsPanel() throws Exception {
		Transito t = open();
		MapView map = t.findViewById(R.id.map);
		Polyline cerrada = (Polyline) t.groupVialidadPolyline.getItems().get(0), desvio = (Polyline) t.groupVialidadPolyline.getItems().get(1);
		// Closures are drawn black and detours blue; the closure runs through its three points,
		// and the detour's first and fourth points are its ends.
		assertEquals(Color.argb(200, 0, 0, 0), cerrada.getPaint().getColor());
		assertEquals(Color.argb(200, 0, 0, 200), desvio.getPaint().getColor());
		assertEquals(List.of(new GeoPoint(-25.2837, -57.6420), new GeoPoint(-25.2837, -57.6400), new GeoPoint(-25.2837, -57.6380)), cerrada.getPoints());
		assertEquals(new GeoPoint(-25.2880, -57.6300), desvio.getPoints().get(0));
		assertEquals(new GeoPoint(-25.2880, -57.6260), desvio.getPoints().get(3));
		assertEquals(new GeoPoint(-25.2837, -57.6420), ((Marker) t.groupVialidadMarker.getItems().get(0)).getPosition());
		JSONObject iconos = server.data.getJSONObject("tipos_vialidad");
		// There are four markers, one at each end of each line: the first two use the Calle
		// Cerrada icon and the next two the Desvio icon. Both icons are looked up in iconos by the
		// server's tipos_vialidad value, and the marker must hold that same Drawable instance.
		for (int i = 0; i < 4; i++) {
			Drawable icon = t.iconos.get(iconos.getString(i < 2 ? "Calle Cerrada" : "Desvio"));
			assertNotNull(icon);
			assertSame(icon, ((Marker) t.groupVialidadMarker.getItems().get(i)).getIcon());
		}
		assertTrue(map.getOverlays().contains(t.groupVialidadMarker));

		// Centres the map near the detour first so that the tapped point is on screen.
		map.getController().setCenter(new GeoPoint(-25.2890, -57.6280));
		idle(100);
		tap(map, new GeoPoint(-25.2900, -57.6280), desvio);
		assertEquals(View.VISIBLE, t.findViewById(R.id.info_window_vialidad).getVisibility());
		JSONObject d = server.data.getJSONArray("vialidad").getJSONObject(1);
		assertEquals("Desvio " + d.getString("descripcion") + " Desde: " + d.getString("calle_inicio") + " Hasta: "
				+ d.getString("calle_fin"), text(t, R.id.nombre_vialidad) + " " + text(t, R.id.descripcion) + " "
				+ text(t, R.id.calle_inicio) + " " + text(t, R.id.calle_fin));
		// The distance is shown as a whole number of metres.
		assertTrue(text(t, R.id.distancia).matches("Distancia: \\d+ m"));
		t.findViewById(R.id.close_info_vialidad).performClick();
		assertEquals(View.GONE, t.findViewById(R.id.info_window_vialidad).getVisibility());
	}

	@Test
	public void centresOnTheUserAndRoutesTheBanner() throws Exception {
		// Both location permissions are granted before the screen opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Transito t = open();
		MapView map = t.findViewById(R.id.map);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-25.30);
		fix.setLongitude(-57.61);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(t.getSystemService(LocationManager.class)).simulateLocation(fix);
		idle(100);
		// Moves the map away so the centre button has to bring it back to the fix; 3 s of looper
		// time lets the move finish.
		map.getController().setCenter(new GeoPoint(-25.28, -57.64));
		t.findViewById(R.id.ic_center_map).performClick();
		idle(3000);
		assertEquals(-25.30, map.getMapCenter().getLatitude(), 1e-4);
		assertEquals(-57.61, map.getMapCenter().getLongitude(), 1e-4);

		ImageView ad = t.findViewById(R.id.adImgView);
		waitFor(() -> t.urlPublicidad != null && ad.getDrawable() != null);
		String url = t.urlPublicidad;
		tapBanner(t, url, Paradas.class);
		// After 30 s of looper time the banner url changes, and the new one is tapped and logged
		// as well.
		idle(30000);
		waitFor(() -> !url.equals(t.urlPublicidad));
		tapBanner(t, t.urlPublicidad, Paradas.class);
	}

	@Test
	public void aBannerTapBeforeItsAnswerDoesNothingARestartRefreshesAndAnswersAfterLeavingRescheduleNothing() throws Exception {
		// Without a token the first banner request fails with 401, and is asked again 1 s later.
		ActivityController<Transito> c = Robolectric.buildActivity(Transito.class).setup();
		Transito t = c.get();
		// Clears the starts from setup so the null check sees only what the tap started.
		shadowOf(t).clearNextStartedActivities();
		// No banner url has been received yet, so this tap starts nothing.
		t.findViewById(R.id.adImgView).performClick();
		assertNull(shadowOf(t).getNextStartedActivity());
		// Waits for the same readiness as open, plus a banner url.
		settle(() -> t.arrayPolyline.size() == 7 && t.urlPublicidad != null && prefs().contains("KDate"));

		// Back on the screen after it stopped (the phone locked), the traffic is asked for again.
		JSONObject seg = server.data.getJSONArray("transito").getJSONObject(0);
		seg.put("kmh", 50);
		try {
			// Pausing, stopping, restarting and resuming must fetch the traffic again, which shows
			// when segment 0 turns FREE.
			c.pause().stop().restart().resume();
			waitFor(() -> t.arrayPolyline.get(0).getPaint().getColor() == FREE);
		} finally {
			seg.put("kmh", 8);
		}

		// A concurrent set, because the listener can be called from Volley's threads as well as
		// the main thread.
		Set<Request<?>> enCurso = ConcurrentHashMap.newKeySet();
		t.queue.addRequestEventListener((r, e) -> {
			if (e == RequestQueue.RequestEvent.REQUEST_QUEUED) enCurso.add(r);
			else if (e == RequestQueue.RequestEvent.REQUEST_FINISHED) enCurso.remove(r);
		});
		// Five minutes on the traffic is asked for again, and the user leaves before the answer is delivered.
		idle(300000);
		// The user leaves for the stops screen and the activity is destroyed while the five-minute
		// requests are in flight. Once they all finish, the handler must hold no message with what
		// 0, so the late answers scheduled nothing.
		t.selectNavigationItem(((NavigationView) t.findViewById(R.id.nav_view)).getMenu().findItem(R.id.topa_paradas));
		c.pause().stop().destroy();
		waitFor(enCurso::isEmpty);
		// Posted runnables are messages with what 0: none is left to run, such as the traffic refresh.
		assertFalse(t.handler.hasMessages(0));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
