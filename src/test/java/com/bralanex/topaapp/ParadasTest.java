package com.bralanex.topaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.bralanex.topaapp.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric tests of the Paradas map screen: stop markers loaded for the visible area, each
 * stop's info window with its bus rows, the refresh button, the drawer items per country and
 * cleanup when the screen is left. Tests wait until datosParadasNoMostrados is non-null, which
 * happens once the stop list has been handled, and then inspect the markers inside the map's
 * FolderOverlays. The static helpers find a marker by title, tap it through the overlay manager as
 * a touch would, read the texts in the window's rows and record the requests the Volley queue
 * finishes. PuntosInteresTest reuses tap, text and sent.
 */
public class ParadasTest extends AppTest {

	@Test
	public void stopsInViewGetMarkersAndMoreAppearAsTheMapMoves() throws Exception {
		// North of the default centre: the stops south of -25.285 start out of view.
		SharedPreferences.Editor editor = prefs().edit();
		// The latitude is stored before the activity is built, so the map opens centred there.
		NetworkUtil.putDouble(editor, "LATITUD", -25.2690);
		editor.commit();
		Paradas p = Robolectric.buildActivity(Paradas.class).setup().get();
		MapView map = p.findViewById(R.id.map);
		settle(() -> p.datosParadasNoMostrados != null);
		// titles() returns a TreeSet, so the list prints in sorted order.
		assertEquals("[1001, 1002, 1005, 1006, 1008, 1009, 1011]", titles(map).toString());
		assertTrue(((NavigationView) p.findViewById(R.id.nav_view)).getMenu().findItem(R.id.topa_transito).isVisible());

		map.getController().setCenter(new GeoPoint(-25.2836696, -57.6336015));
		// Moving south brings the four remaining stops into view: 7 shown plus 4 gives 11.
		settle(() -> titles(map).size() == 11);
		assertTrue(map.getBoundingBox().contains(-25.2930, -57.6330));
	}

	@Test
	public void tappingAStopShowsItsBusesAndReportsTheTap() throws Exception {
		Paradas p = Robolectric.buildActivity(Paradas.class).setup().get();
		MapView map = p.findViewById(R.id.map);
		settle(() -> p.datosParadasNoMostrados != null);
		// The listener is attached before the tap, so it records the tap report sent afterwards.
		List<String> sent = sent(p.queue);

		View w = open(map, "1003");
		assertEquals("1003", text(w, R.id.codigo_parada));
		assertEquals("Av. España y Brasil", text(w, R.id.direccion_parada));
		ListView list = w.findViewById(R.id.info_list);
		settle(() -> list.getVisibility() == View.VISIBLE);
		List<String> rows = rows(list);
		// Each row joins three texts with "|": line and features, distance and time, route.
		assertEquals(4, rows.size());
		assertEquals("Linea: 30. Con aire. Con rampa.|Distancia: 34 m\nTiempo aproximado: 1 min|Costanera - Sajonia (Ida)", rows.get(0));
		assertEquals("Linea: 12. Con aire. Sin rampa.|Distancia: 530 m\nTiempo aproximado: 2 min|Centro - Villa Morra (Ida)", rows.get(2));
		settle(() -> sent.stream().anyMatch(s -> s.contains("presionaParada") && s.contains("\"parada\":\"1003\"")));

		w.findViewById(R.id.refresh_parada).performClick();
		// Refresh hides the list and shows the loading panel until the new answer arrives, which
		// must give the same rows.
		assertEquals(View.VISIBLE, w.findViewById(R.id.loadingPanel).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		settle(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(rows, rows(list));
	}

	@Test
	public void stopWindowShowsNoRowsForAStopWithoutBusesAndTheErrorRowForAnUnknownStop() throws Exception {
		Paradas p = Robolectric.buildActivity(Paradas.class).setup().get();
		MapView map = p.findViewById(R.id.map);
		settle(() -> p.datosParadasNoMostrados != null);
		ListView list = open(map, "1011").findViewById(R.id.info_list);
		settle(() -> list.getVisibility() == View.VISIBLE);
		// Stop 1011 has no buses, so the list shows no rows at all.
		assertEquals(0, list.getAdapter().getCount());

		// Stop 9999 is added straight to the map; its request fails, so its list shows one row
		// with only the middle error text visible.
		p.showPointInsideBoundingBox(new JSONArray().put(new JSONObject().put("codigo", "9999")
				.put("ubicacion", "-25.2850,-57.6350").put("direccion", "Sin servicio")));
		View w = open(map, "9999");
		ListView errors = w.findViewById(R.id.info_list);
		settle(() -> errors.getVisibility() == View.VISIBLE);
		assertEquals("[|Error al obtener los datos.\nInténtelo más tarde|]", rows(errors).toString());
		// Opening the 9999 window closed the one left open for 1011.
		assertFalse(marker(map, "1011").getInfoWindow().isOpen());
	}

	@Test
	public void theStopListReachesTheMapOnTheMainThreadAndLeavingStopsTheScreensTimers() throws Exception {
		TransitoTest.token();
		ActivityController<Paradas> c = Robolectric.buildActivity(Paradas.class).create();
		Paradas p = c.get();
		MapView map = p.findViewById(R.id.map);
		// Volley parses the answer on its own thread; until the main looper runs, the map and the pending list stay as they are.
		long end = System.currentTimeMillis() + 2000;
		while (p.datosParadasNoMostrados == null && System.currentTimeMillis() < end) Thread.sleep(20);
		assertNull(p.datosParadasNoMostrados);
		assertTrue(titles(map).isEmpty());
		// Running the rest of the lifecycle lets the main looper deliver the parsed list to the
		// map.
		c.start().postCreate(null).resume().visible();
		settle(() -> p.datosParadasNoMostrados != null);
		assertFalse(titles(map).isEmpty());

		((NavigationView) p.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.topa_itinerarios, 0);
		assertTrue(p.isFinishing());
		c.pause().stop().destroy();
		// Posted runnables are messages with what 0: none is left to run, such as the map key check.
		assertFalse(p.handler.hasMessages(0));
	}

	@Test
	public void drawerHidesTheItemsTheCodeHidesForPeruAndArgentina() {
		for (String pais : new String[]{"PE", "AR"}) {
			prefs().edit().putString("PAIS", pais).commit();
			// A fresh activity is built for each country, since the drawer items are set when it
			// is created.
			Paradas p = Robolectric.buildActivity(Paradas.class).setup().get();
			Menu menu = ((NavigationView) p.findViewById(R.id.nav_view)).getMenu();
			for (int id : new int[]{R.id.topa_transito, R.id.topa_denuncias, R.id.topa_lectorqr, R.id.topa_puntos}) {
				assertFalse(pais, menu.findItem(id).isVisible());
			}
			assertTrue(menu.findItem(R.id.topa_itinerarios).isVisible());
		}
	}

	static TreeSet<String> titles(MapView map) {
		// Titles are gathered from every FolderOverlay's items; any item that is not a Marker
		// would throw ClassCastException, and the set drops repeated titles.
		TreeSet<String> t = new TreeSet<>();
		for (Overlay o : map.getOverlays()) {
			if (o instanceof FolderOverlay) for (Overlay m : ((FolderOverlay) o).getItems()) t.add(((Marker) m).getTitle());
		}
		return t;
	}

	static Marker marker(MapView map, String title) {
		for (Overlay o : map.getOverlays()) {
			if (o instanceof FolderOverlay) {
				// Returns the first marker with the title and fails the test if none has it.
				for (Overlay m : ((FolderOverlay) o).getItems()) if (title.equals(((Marker) m).getTitle())) return (Marker) m;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	/** Draws the map, then taps dy pixels above the point as a user would, through the map's overlays. */
	static void tap(MapView map, GeoPoint at, float dy) {
		// Drawing onto a bitmap of the map's size lets the overlays place their markers before the
		// tap is hit-tested.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		Point pt = map.getProjection().toPixels(at, null);
		MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pt.x, pt.y - dy, 0);
		// True means some overlay handled the tap.
		assertTrue(map.getOverlayManager().onSingleTapConfirmed(ev, map));
	}

	static View open(MapView map, String title) {
		Marker m = marker(map, title);
		// Tapping a third of the icon's height above the marker's position lands inside its icon.
		tap(map, m.getPosition(), m.getIcon().getIntrinsicHeight() / 3f);
		assertTrue(m.getInfoWindow().isOpen());
		return m.getInfoWindow().getView();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Each row's shown texts, joined by "|". */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build each row anew; every child is assumed to
			// be a TextView.
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < row.getChildCount(); j++) {
				TextView t = (TextView) row.getChildAt(j);
				// Hidden texts add "" so each field keeps its place, as in "|error|".
				sb.append(j > 0 ? "|" : "").append(t.getVisibility() == View.VISIBLE ? t.getText() : "");
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	/** The URL and body of each request the queue finishes from now on. */
	static List<String> sent(RequestQueue queue) {
		// A concurrent list, since the listener adds entries while the test may be streaming over
		// them.
		List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
		queue.addRequestFinishedListener(r -> {
			try {
				// getBody declares a checked exception, so it is wrapped in an unchecked one
				// inside the listener.
				sent.add(r.getUrl() + " " + (r.getBody() == null ? "" : new String(r.getBody(), "UTF-8")));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return sent;
	}
}
