/*
 * Robolectric tests of the PuntosInteres map: points of interest loaded for the stored city or for
 * the area the map shows, the clustered ordinary points and the custom recommended ones, a point's
 * info window and its route, the search dialog and cleanup when the screen is left. start() and
 * the tests wait until datosPuntosNoMostrados is non-null and two recommended markers are on the
 * map, which marks the load as done. The markers of groupPuntos and groupRecomendados are then
 * checked by their sorted titles. Map taps, window texts and sent requests go through
 * ParadasTest's helpers. Search goes through the toolbar item, which opens a dialog with type,
 * name and recommended spinners.
 */
package com.bralanex.topaapp;

import static com.bralanex.topaapp.ParadasTest.sent;
import static com.bralanex.topaapp.ParadasTest.settle;
import static com.bralanex.topaapp.ParadasTest.tap;
import static com.bralanex.topaapp.ParadasTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PuntosInteresTest extends AppTest {
	/**
	 * Sorted titles of the ordinary points in Asunción, in the form names() prints.
	 */
	static final String ORDINARIOS = "[Banco Nacional, Cine Palma, Estación Brasil, Farmacia Catedral, Museo del Cabildo, Supermercado Central]";

	/**
	 * With asuncion false no city is stored, so points load for the area the map shows.
	 */
	PuntosInteres start(boolean asuncion) throws Exception {
		if (asuncion) prefs().edit().putString("CIUDAD", "Asunción").commit();
		PuntosInteres p = Robolectric.buildActivity(PuntosInteres.class).setup().get();
		settle(() -> p.datosPuntosNoMostrados != null && p.groupRecomendados.getItems().size() == 2);
		return p;
	}

	@Test
	public void pointsOfTheStoredCityAreClusteredWithTheCustomOnesOnTopAndAClusterTapZoomsIn() throws Exception {
		PuntosInteres p = start(true);
		MapView map = p.findViewById(R.id.map);
		assertEquals(ORDINARIOS, names(p.groupPuntos.getItems()).toString());
		assertEquals("[Café Central, Café Central]", names(p.groupRecomendados.getItems()).toString());
		// The recommended group comes later in the overlay list, so it is drawn above the ordinary
		// points.
		assertTrue(map.getOverlays().indexOf(p.groupRecomendados) > map.getOverlays().indexOf(p.groupPuntos));
		// An empty pending list means every loaded point is on the map.
		assertEquals(0, p.datosPuntosNoMostrados.length());

		// Farmacia Catedral, Banco Nacional, Museo del Cabildo and Cine Palma lie within one cluster's radius.
		GeoPoint farmacia = new GeoPoint(-25.2810, -57.6400);
		// A tap at the farmacia lands on the cluster, which zooms to 15 and centres on that point
		// within 1e-4 degrees.
		tap(map, farmacia, 0);
		assertEquals(15, map.getZoomLevelDouble(), 1e-9);
		assertEquals(farmacia.getLatitude(), map.getMapCenter().getLatitude(), 1e-4);
		assertEquals(farmacia.getLongitude(), map.getMapCenter().getLongitude(), 1e-4);
	}

	@Test
	public void withoutAStoredCityEveryCitysPointsLoadAndShowWhereTheMapMoves() throws Exception {
		PuntosInteres p = start(false);
		MapView map = p.findViewById(R.id.map);
		assertEquals(ORDINARIOS, names(p.groupPuntos.getItems()).toString());
		map.getController().setCenter(new GeoPoint(-38.9565, -68.0615));
		// The second city's points join the first's: 6 plus 2 gives 8, while the recommended stay
		// at 2.
		settle(() -> p.groupPuntos.getItems().size() == 8);
		assertTrue(names(p.groupPuntos.getItems()).containsAll(List.of("Farmacia Del Valle", "Museo de la Ciudad")));
		assertEquals(2, p.groupRecomendados.getItems().size());
	}

	@Test
	public void tappingAPointShowsItsWindowAndComoLlegarDrawsTheRouteFromTheUser() throws Exception {
		// Location permissions are granted before the activity is built, so it can listen for
		// fixes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		prefs().edit().putString("CIUDAD", "Asunción").commit();
		PuntosInteres p = Robolectric.buildActivity(PuntosInteres.class).setup().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-25.2870);
		here.setLongitude(-57.6360);
		here.setTime(System.currentTimeMillis());
		// The simulated fix becomes the user's position used in the tap report and as the route's
		// start.
		shadowOf(p.getSystemService(LocationManager.class)).simulateLocation(here);
		settle(() -> p.datosPuntosNoMostrados != null && p.groupRecomendados.getItems().size() == 2);
		MapView map = p.findViewById(R.id.map);
		List<String> sent = sent(p.queue);

		Marker azara = null;
		// The Azara branch is told apart from the other café by its latitude; if none matched,
		// azara stays null and the next line throws.
		for (Overlay o : p.groupRecomendados.getItems()) if (((Marker) o).getPosition().getLatitude() == -25.2845) azara = (Marker) o;
		tap(map, azara.getPosition(), azara.getIcon().getIntrinsicHeight() / 3f);
		assertTrue(azara.getInfoWindow().isOpen());
		View w = azara.getInfoWindow().getView();
		assertEquals("Café Central", text(w, R.id.nombre_punto));
		assertEquals("Café Central", text(w, R.id.nombre_info));
		assertEquals("Café de especialidad, sucursal Azara", text(w, R.id.descripcion_info));
		assertEquals("Azara 600, General Díaz\nAsunción", text(w, R.id.direccion_info));
		assertEquals("021 333 444", text(w, R.id.telefono_info));
		assertEquals("azara@cafecentral.example", text(w, R.id.email_info));
		ImageView imagen = w.findViewById(R.id.imagen_info);
		// The image loads asynchronously: once visible, it must have a drawable and the loading
		// panel must be gone.
		settle(() -> imagen.getVisibility() == View.VISIBLE);
		assertNotNull(imagen.getDrawable());
		assertEquals(View.GONE, w.findViewById(R.id.loadingPanel).getVisibility());
		settle(() -> p.idPresionaPunto != null);
		// The tap report carries the point id and the user's position as "longitude latitude".
		assertTrue(sent.toString(), sent.stream().anyMatch(s -> s.contains("presionaPuntoInteres")
				&& s.contains("\"punto\":\"5\"") && s.contains("\"ubicacion\":\"-57.636 -25.287\"")));

		w.findViewById(R.id.btn_como_llegar).performClick();
		assertFalse(azara.getInfoWindow().isOpen());
		// The route is inserted at index 0 of the overlays, below the markers; it runs from the
		// user's fix to the point.
		settle(() -> map.getOverlays().get(0) instanceof Polyline);
		List<GeoPoint> ruta = ((Polyline) map.getOverlays().get(0)).getActualPoints();
		assertEquals(new GeoPoint(here), ruta.get(0));
		assertEquals(azara.getPosition(), ruta.get(ruta.size() - 1));
		// The route report refers to the id the tap report stored.
		settle(() -> sent.stream().anyMatch(s -> s.contains("puntoInteresComoLlegar") && s.contains("\"id\":\"" + p.idPresionaPunto + "\"")));
	}

	@Test
	public void searchFiltersByTypeNameAllAndRecommendedOnceThePointsHaveLoaded() throws Exception {
		prefs().edit().putString("CIUDAD", "Asunción").commit();
		PuntosInteres p = Robolectric.buildActivity(PuntosInteres.class).setup().get();
		MenuItem buscar = ((Toolbar) p.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
		p.onOptionsItemSelected(buscar);
		Dialog before = ShadowDialog.getLatestDialog();
		// Before the points load, search opens no search dialog; an unrelated dialog or none may
		// be the latest.
		assertTrue(before == null || before.findViewById(R.id.btnBuscar) == null);
		settle(() -> p.datosPuntosNoMostrados != null && p.groupRecomendados.getItems().size() == 2);

		// Searching by type alone keeps only that type's ordinary points and hides every
		// recommended point.
		Dialog d = search(p, buscar, "Farmacia", null);
		assertFalse(d.isShowing());
		assertEquals("[Farmacia Catedral]", names(p.groupPuntos.getItems()).toString());
		assertEquals(0, p.groupRecomendados.getItems().size());

		// A recommended name shows only its recommended points.
		search(p, buscar, "Todos", "Café Central");
		settle(() -> p.groupRecomendados.getItems().size() == 2);
		assertEquals(0, p.groupPuntos.getItems().size());

		search(p, buscar, "Todos", "Todos");
		settle(() -> p.groupRecomendados.getItems().size() == 2);
		assertEquals(ORDINARIOS, names(p.groupPuntos.getItems()).toString());

		p.onOptionsItemSelected(buscar);
		// Choosing in the recommended spinner searches at once and closes the dialog.
		select(d.findViewById(R.id.search_recomendado), "Café Central");
		assertFalse(d.isShowing());
		settle(() -> p.groupRecomendados.getItems().size() == 2);
		assertEquals(0, p.groupPuntos.getItems().size());
		MapView map = p.findViewById(R.id.map);
		// A zoom above 14.5 shows the fit to both cafés has happened.
		settle(() -> map.getZoomLevelDouble() > 14.5);
		// Zoomed to fit both cafés: centred between them.
		assertEquals(-25.28575, map.getMapCenter().getLatitude(), 1e-4);
		assertEquals(-57.63375, map.getMapCenter().getLongitude(), 1e-4);
	}

	@Test
	public void anotherTypeAfterANameSearchListsAllItsPointsAndLeavingStopsTheScreensTimers() throws Exception {
		prefs().edit().putString("CIUDAD", "Asunción").commit();
		ActivityController<PuntosInteres> c = Robolectric.buildActivity(PuntosInteres.class).setup();
		PuntosInteres p = c.get();
		settle(() -> p.datosPuntosNoMostrados != null && p.groupRecomendados.getItems().size() == 2);
		MenuItem buscar = ((Toolbar) p.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
		Dialog d = search(p, buscar, "Todos", "Museo del Cabildo");
		p.onOptionsItemSelected(buscar);
		Spinner tipo = d.findViewById(R.id.search_tipo_punto), nombre = d.findViewById(R.id.search_punto);
		select(tipo, "Banco");
		assertEquals("Todos", nombre.getSelectedItem());
		// Cancelled, the dialog opens again on the last search.
		d.cancel();
		p.onOptionsItemSelected(buscar);
		// Idling the main looper lets the dialog put back the last search before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Todos Museo del Cabildo", tipo.getSelectedItem() + " " + nombre.getSelectedItem());
		select(tipo, "Banco");
		// The search uses the new type with the reset name, so it lists every point of that type.
		d.findViewById(R.id.btnBuscar).performClick();
		assertEquals("[Banco Nacional]", names(p.groupPuntos.getItems()).toString());

		c.pause().stop().destroy();
		// Posted runnables are messages with what 0: none is left to run, such as the map key check.
		assertFalse(p.handler.hasMessages(0));
	}

	/**
	 * Opens search from the toolbar item and takes the latest dialog; a null name leaves the name
	 * spinner as it is.
	 */
	Dialog search(PuntosInteres p, MenuItem buscar, String tipo, String nombre) {
		p.onOptionsItemSelected(buscar);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		select(d.findViewById(R.id.search_tipo_punto), tipo);
		if (nombre != null) select(d.findViewById(R.id.search_punto), nombre);
		d.findViewById(R.id.btnBuscar).performClick();
		return d;
	}

	static void select(Spinner s, String value) {
		for (int i = 0; i < s.getCount(); i++) {
			// Items are compared as strings; idling afterwards runs the selection listener the
			// spinner posts.
			if (value.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		// A missing value fails the test instead of leaving the spinner unchanged.
		throw new AssertionError("no " + value + " in spinner");
	}

	static List<String> names(List<? extends Overlay> items) {
		List<String> n = new ArrayList<>();
		// Every item is cast to Marker; titles are sorted so tests can compare them as one string.
		for (Overlay o : items) n.add(((Marker) o).getTitle());
		Collections.sort(n);
		return n;
	}
}
