/*
 * Drives the ComoLlegar trip planner against BackendServer. The tests set the origin and
 * destination spinners from a simulated GPS fix or from the map center, then search and check the
 * result cards. Opening a card should draw the walking and bus legs and fit the map to the trip.
 * Other tests check the spinner resets, a search with no route, a failed walking-leg request, and
 * that leaving the screen cancels its pending handler work.
 */
package com.bralanex.topaapp;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Location;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ComoLlegarTest extends AppTest {
	/**
	 * Trip endpoints, checked against the first and last points of the drawn legs.
	 */
	private static final GeoPoint ORIGEN = new GeoPoint(-25.2818, -57.6435), DESTINO = new GeoPoint(-25.2884, -57.6265);
	/**
	 * Boarding and alighting points expected from the bus leg BackendServer returns.
	 */
	private static final GeoPoint SUBIR = new GeoPoint(-25.2815, -57.6430), BAJAR = new GeoPoint(-25.2880, -57.6260);
	private ActivityController<ComoLlegar> controller;
	private ComoLlegar activity;
	private MapView map;
	private Spinner origen, destino;
	private View buscar;

	private void start() throws Exception {
		// PAIS is stored before the activity is built, and both location permissions are granted,
		// so setup sees them.
		prefs().edit().putString("PAIS", "PY").commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		controller = Robolectric.buildActivity(ComoLlegar.class).setup();
		activity = controller.get();
		map = activity.findViewById(R.id.map);
		origen = activity.findViewById(R.id.search_origen);
		destino = activity.findViewById(R.id.search_destino);
		buscar = activity.findViewById(R.id.btnBuscar);
		// The first request's 401 makes the screen fetch its tokens.
		waitFor(() -> !prefs().getString("A", "").isEmpty());
	}

	private void gpsAt(GeoPoint p) {
		// The provider must be enabled for the fix to count; simulateLocation then delivers it to
		// the activity's location listeners.
		shadowOf(activity.locationManager).setProviderEnabled(GPS_PROVIDER, true);
		Location l = new Location(GPS_PROVIDER);
		l.setLatitude(p.getLatitude());
		l.setLongitude(p.getLongitude());
		l.setTime(System.currentTimeMillis());
		shadowOf(activity.locationManager).simulateLocation(l);
	}

	private static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		// Idling the main looper lets the spinner's selection listener run before the test checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the looper clock so that runnables posted with a delay up to that point run.
	 */
	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private Marker marker(String title) {
		for (Overlay o : map.getOverlays()) {
			// Returns the first Marker overlay with that title, or null if there is none.
			if (o instanceof Marker && title.equals(((Marker) o).getTitle())) return (Marker) o;
		}
		return null;
	}

	private static void assertAt(GeoPoint expected, GeoPoint actual) {
		// A tolerance of 1e-4 degrees is about 11 m of latitude.
		assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-4);
		assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-4);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void tripFromMyLocationToAMarkedPointListsTheBusAndDrawsIt() throws Exception {
		start();
		gpsAt(ORIGEN);
		// Position 1 takes the origin from the GPS fix; Buscar stays disabled until a destination
		// is also set.
		select(origen, 1);
		assertTrue(marker("Origen").isEnabled());
		assertAt(ORIGEN, marker("Origen").getPosition());
		assertFalse(buscar.isEnabled());

		// Position 2 picks a point on the map: the confirm bar appears and the Destino marker
		// follows the map center.
		select(destino, 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.barCancelDone).getVisibility());
		advance(200);
		map.getController().setCenter(DESTINO);
		shadowOf(Looper.getMainLooper()).idle();
		assertAt(DESTINO, marker("Destino").getPosition());
		activity.findViewById(R.id.button_confirm).performClick();
		// Confirming replaces the selected item with the name BackendServer returns for that
		// point, which brings the spinner to four entries.
		waitFor(() -> "Avenida Mariscal López".equals(destino.getSelectedItem()));
		assertEquals(4, destino.getCount());
		assertTrue(marker("Destino").isEnabled());
		assertTrue(buscar.isEnabled());

		buscar.performClick();
		RecyclerView cards = activity.findViewById(R.id.info_itinerarios);
		waitFor(() -> cards.getChildCount() > 0);
		assertEquals(1, cards.getChildCount());
		View card = cards.getChildAt(0);
		assertEquals("Linea 12", text(card, R.id.lineaComoLlegar));
		assertEquals("Centro - Villa Morra (Ida)", text(card, R.id.itinerarioComoLlegar));
		assertEquals("Viaje en bus (estimado): 2.43 Km", text(card, R.id.viajeBus));
		assertEquals("Tiempo (estimado): 6 minutos", text(card, R.id.tiempoViajeBus));
		assertNotNull(((ImageView) card.findViewById(R.id.iconoComoLlegar)).getDrawable());

		View lista = activity.findViewById(R.id.fl_info_itinerarios), mapa = activity.findViewById(R.id.infoMapas);
		// action_options swaps between the result list and the map, and a second click brings the
		// list back.
		shadowOf(activity).clickMenuItem(R.id.action_options);
		assertEquals(View.GONE, lista.getVisibility());
		assertEquals(View.VISIBLE, mapa.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.action_options);
		assertEquals(View.VISIBLE, lista.getVisibility());

		card.performClick();
		View info = activity.findViewById(R.id.info_window_itinerario);
		waitFor(() -> info.getVisibility() == View.VISIBLE);
		// Lets the delayed drawing steps run before the overlays are read.
		advance(2000);
		assertEquals(View.GONE, lista.getVisibility());
		assertEquals("Linea 12", text(info, R.id.lineaComoLlegar));
		assertEquals("Tiempo (estimado): 6 minutos", text(info, R.id.tiempoViajeBus));
		assertAt(SUBIR, marker("Subir al bus").getPosition());
		assertAt(BAJAR, marker("Bajar del bus").getPosition());
		// The trip is drawn as a FolderOverlay at index 0, holding three polylines in this order:
		// walk to the destination, walk to the bus, then the bus line.
		List<Overlay> ruta = ((FolderOverlay) map.getOverlays().get(0)).getItems();
		assertEquals(3, ruta.size());
		Polyline aDestino = (Polyline) ruta.get(0), aBus = (Polyline) ruta.get(1), bus = (Polyline) ruta.get(2);
		assertEquals("Caminar para llegar al destino", aDestino.getTitle());
		assertEquals("Caminar para subir al bus", aBus.getTitle());
		assertEquals("Centro - Villa Morra (Ida)", bus.getTitle());
		assertAt(ORIGEN, aBus.getActualPoints().get(0));
		assertAt(SUBIR, last(aBus));
		assertAt(SUBIR, bus.getActualPoints().get(0));
		assertAt(BAJAR, last(bus));
		assertAt(BAJAR, aDestino.getActualPoints().get(0));
		assertAt(DESTINO, last(aDestino));
		// The expected center is the midpoint of the endpoints: (-25.2818 + -25.2884) / 2 =
		// -25.2851 and (-57.6435 + -57.6265) / 2 = -57.6350.
		assertAt(new GeoPoint(-25.2851, -57.6350), new GeoPoint(map.getMapCenter().getLatitude(), map.getMapCenter().getLongitude()));
		// Growing the box by 1% covers rounding at the edges, so this checks that the map fits
		// both endpoints.
		assertTrue(map.getBoundingBox().increaseByScale(1.01f).contains(ORIGEN));
		assertTrue(map.getBoundingBox().increaseByScale(1.01f).contains(DESTINO));
	}

	private static GeoPoint last(Polyline p) {
		// Returns the polyline's final point.
		return p.getActualPoints().get(p.getActualPoints().size() - 1);
	}

	@Test
	public void spinnersResetWithoutGpsOrOnCancelAndAnUnservedTripFindsNoRoute() throws Exception {
		start();
		AlertDialog inicio = ShadowAlertDialog.getLatestAlertDialog();
		// With GPS off, picking position 1 snaps back to 0 and shows a GPS prompt, a different
		// dialog from the one shown at start.
		shadowOf(activity.locationManager).setProviderEnabled(GPS_PROVIDER, false);
		select(origen, 1);
		assertEquals(0, origen.getSelectedItemPosition());
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(inicio, gps);
		assertTrue(gps.isShowing());
		assertEquals("Para obtener tu ubicación exacta es necesario que habilites el GPS", shadowOf(gps).getMessage().toString());
		assertFalse(marker("Origen").isEnabled());

		select(origen, 2);
		advance(200);
		assertTrue(marker("Origen").isEnabled());
		// Cancelling a map pick resets the spinner, hides the marker, and gives the bar's place
		// back to the search bar.
		activity.findViewById(R.id.button_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, origen.getSelectedItemPosition());
		assertFalse(marker("Origen").isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buscador).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.barCancelDone).getVisibility());

		gpsAt(ORIGEN);
		select(origen, 1);
		assertFalse(buscar.isEnabled());
		// The destination fix is moved away from the origin to a point for which BackendServer
		// finds no route.
		gpsAt(new GeoPoint(-25.3100, -57.6000));
		select(destino, 1);
		assertTrue(buscar.isEnabled());
		buscar.performClick();
		waitFor(() -> "No se encontraron rutas".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buscador).getVisibility());
		// With no results, action_options leaves the list hidden.
		shadowOf(activity).clickMenuItem(R.id.action_options);
		assertEquals(View.GONE, activity.findViewById(R.id.fl_info_itinerarios).getVisibility());
	}

	@Test
	public void aFailedWalkRouteStillDrawsTheBusLineAndLeavingStopsTheScreensTimers() throws Exception {
		start();
		gpsAt(ORIGEN);
		select(origen, 1);
		gpsAt(DESTINO);
		select(destino, 1);
		buscar.performClick();
		RecyclerView cards = activity.findViewById(R.id.info_itinerarios);
		waitFor(() -> cards.getChildCount() > 0);
		// An expired token: the walking legs' request fails with 401.
		prefs().edit().putString("A", "caducado").commit();
		cards.getChildAt(0).performClick();
		View info = activity.findViewById(R.id.info_window_itinerario);
		waitFor(() -> info.getVisibility() == View.VISIBLE);
		advance(2000);
		List<Overlay> ruta = ((FolderOverlay) map.getOverlays().get(0)).getItems();
		// Only the bus line is drawn when the walking legs fail.
		assertEquals(1, ruta.size());
		assertEquals("Centro - Villa Morra (Ida)", ((Polyline) ruta.get(0)).getTitle());

		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.topa_paradas, 0);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// Posted runnables are messages with what 0: none is left to run, such as the map key check.
		assertFalse(activity.handler.hasMessages(0));
	}
}
