/*
 * Drives the itineraries screen against the backend stub: it opens the search dialog, picks a line
 * and a branch in its two spinners, presses the view button, and checks the polyline on the map
 * and the info card. start() must run first. It sets the country to PY, builds the activity and
 * waits for the first data load. It then hooks the screen's request queue so that enCurso holds
 * the requests still in flight, which elegir() waits on. buscar() must come before elegir(),
 * because it stores the dialog and both spinners in fields.
 */
package com.bralanex.topaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bralanex.topaapp.stubs.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ItinerariosTest extends AppTest {
	private ActivityController<Itinerarios> controller;
	private Itinerarios activity;
	private MapView map;
	private Dialog dialog;
	private Spinner lineas, ramales;
	/**
	 * The queue listener adds and removes entries while waitFor reads the set from the test, hence
	 * a concurrent set.
	 */
	private final Set<Request<?>> enCurso = ConcurrentHashMap.newKeySet();

	private void start() throws Exception {
		prefs().edit().putString("PAIS", "PY").commit();
		controller = Robolectric.buildActivity(Itinerarios.class).setup();
		activity = controller.get();
		map = activity.findViewById(R.id.map);
		// The first request's 401 fetches the tokens; the lines are asked again 1 s later.
		settle(() -> activity.dataLoad);
		// The listener is added only after the first load has settled, so enCurso tracks only the
		// requests caused by the test's own choices.
		activity.queue.addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) enCurso.add(request);
			else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) enCurso.remove(request);
		});
	}

	private void buscar() {
		shadowOf(activity).clickMenuItem(R.id.action_search);
		// The latest dialog after the search action is taken to be the search dialog; lineas and
		// ramales come from it.
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		lineas = dialog.findViewById(R.id.spnLinea);
		ramales = dialog.findViewById(R.id.spnRamal);
	}

	private void elegir(int linea, String ramal) throws Exception {
		// Choosing a line starts loading its branches, and the branch spinner stays disabled until
		// they arrive.
		lineas.setSelection(linea);
		// Showing the dialog again may reload the branches of the line chosen before: wait for every answer.
		waitFor(() -> enCurso.isEmpty() && ramales.isEnabled() && items(ramales).contains(ramal));
		// waitFor has already made sure the label is present, so indexOf never returns -1 here.
		ramales.setSelection(items(ramales).indexOf(ramal));
		// Delivers the selection on the main looper before the caller presses the button.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> items(Spinner s) {
		List<String> out = new ArrayList<>();
		// Every adapter position is read, position 0 included, so the placeholder is always the
		// first label.
		for (int i = 0; i < s.getCount(); i++) out.add(s.getItemAtPosition(i).toString());
		return out;
	}

	private List<Polyline> rutas() {
		List<Polyline> out = new ArrayList<>();
		// Only Polyline overlays count as routes; markers and other overlays are skipped.
		for (Overlay o : map.getOverlays()) if (o instanceof Polyline) out.add((Polyline) o);
		return out;
	}

	private String card(int id) {
		// Ids are searched inside the itinerary card only, so views with the same id elsewhere in
		// the layout are not picked up.
		return ((TextView) activity.findViewById(R.id.info_window_itinerario).findViewById(id)).getText().toString();
	}

	@Test
	public void choosingALineAndBranchDrawsTheItineraryWithItsCard() throws Exception {
		start();
		buscar();
		// Position 0 is the placeholder, so index 1 chosen below is Linea 12.
		assertEquals(Arrays.asList("Seleccione la linea...", "Linea 12", "Linea 30", "Linea 1", "Ñacurutu"), items(lineas));
		assertFalse(ramales.isEnabled());
		elegir(1, "Centro - Villa Morra (Ida)");
		assertEquals(Arrays.asList("Seleccione un itinerario...", "Centro - Villa Morra (Ida)", "Centro - Villa Morra (Vuelta)"),
				items(ramales));

		Button ver = dialog.findViewById(R.id.btnBuscar);
		assertEquals("Ver", ver.getText().toString());
		ver.performClick();
		waitFor(() -> !rutas().isEmpty());
		// Lets delayed main-thread work run for two more seconds before the dialog and the map
		// view are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(dialog.isShowing());
		List<GeoPoint> puntos = rutas().get(0).getActualPoints();
		assertEquals(4, puntos.size());
		assertEquals(-25.2815, puntos.get(0).getLatitude(), 1e-6);
		assertEquals(-57.6230, puntos.get(3).getLongitude(), 1e-6);
		// The box is grown by 1% so that points lying on its edge after the map fits the route
		// still count as inside.
		for (GeoPoint p : puntos) assertTrue(map.getBoundingBox().increaseByScale(1.01f).contains(p));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.info_window_itinerario).getVisibility());
		assertEquals("Linea 12", card(R.id.lineaComoLlegar));
		assertEquals("Centro - Villa Morra", card(R.id.itinerarioComoLlegar));
		assertEquals("Centro - Villa Morra (Ida)", card(R.id.viajeBus));
		assertEquals("3.04 Km", card(R.id.tiempoViajeBus));
	}

	@Test
	public void placeholdersDrawNothingAndANewChoiceReplacesTheRoute() throws Exception {
		start();
		buscar();
		elegir(4, "Circuito Centro (Circular)");
		// The circular line has a single branch, so the spinner holds that branch plus the
		// placeholder.
		assertEquals(2, ramales.getCount());
		ramales.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		Button ver = dialog.findViewById(R.id.btnBuscar);
		ver.performClick();
		// With the branch placeholder chosen, pressing the button draws nothing and leaves the
		// dialog open.
		assertTrue(dialog.isShowing());
		lineas.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Going back to the line placeholder disables the branches and leaves only their
		// placeholder.
		assertFalse(ramales.isEnabled());
		assertEquals(1, ramales.getCount());

		elegir(4, "Circuito Centro (Circular)");
		ver.performClick();
		waitFor(() -> !rutas().isEmpty());
		assertEquals(5, rutas().get(0).getActualPoints().size());
		assertEquals("Ñacurutu", card(R.id.lineaComoLlegar));
		assertEquals("Circuito Centro", card(R.id.itinerarioComoLlegar));
		assertEquals("2.52 Km", card(R.id.tiempoViajeBus));

		// ver still refers to the button fetched before, and clicking it must load the new choice,
		// so this relies on the search dialog being the same instance each time.
		buscar();
		elegir(1, "Centro - Villa Morra (Vuelta)");
		ver.performClick();
		waitFor(() -> "Centro - Villa Morra (Vuelta)".equals(card(R.id.viajeBus)));
		// Still one route: the new choice replaces the old polyline instead of adding a second
		// one.
		assertEquals(1, rutas().size());
		assertEquals(-57.6230, rutas().get(0).getActualPoints().get(0).getLongitude(), 1e-6);

		NavigationView nav = activity.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.topa_puntos, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PuntosInteres.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aFailedLoadClosesItsWaitDialogAndLeavingStopsTheScreensTimers() throws Exception {
		start();
		buscar();
		elegir(1, "Centro - Villa Morra (Ida)");
		// With the server down, every load fails; the finally block restarts it even when an
		// assertion fails, so later tests get a running backend.
		server.stop();
		try {
			((Button) dialog.findViewById(R.id.btnBuscar)).performClick();
			// The wait dialog shown for the route load must close on failure, and no route may be
			// drawn.
			Dialog espera = ShadowDialog.getLatestDialog();
			assertTrue(espera.isShowing());
			waitFor(() -> !espera.isShowing());
			assertTrue(rutas().isEmpty());

			buscar();
			lineas.setSelection(2);
			shadowOf(Looper.getMainLooper()).idle();
			Dialog cargando = ShadowDialog.getLatestDialog();
			// Choosing another line while the server is down shows a progress dialog for the
			// branch load, which must also close.
			assertTrue(cargando instanceof ProgressDialog);
			waitFor(() -> !cargando.isShowing());
		} finally {
			server = BackendServer.start();
		}

		// Runs the rest of the lifecycle only after the server is back, then checks the handler.
		controller.pause().stop().destroy();
		// Posted runnables are messages with what 0: none is left to run, such as the map key check.
		assertFalse(activity.handler.hasMessages(0));
	}
}
