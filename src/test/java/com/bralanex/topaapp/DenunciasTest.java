/*
 * Drives the Denuncias reports screen against BackendServer. open stores the preferences the
 * screen reads, builds the activity and waits for the first markers. The tests cover markers
 * limited to the visible area, votes, the info window and full-screen photo, the participant
 * prompt, the type tabs, and saving a new report with a location and a rotated photo. Helpers find
 * markers inside FolderOverlays, tap them through osmdroid's private click listener, and pump the
 * looper after each click.
 */
package com.bralanex.topaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralanex.topaapp.fragments.DenunciasFragment1;
import com.bralanex.topaapp.fragments.DenunciasFragment2;
import com.bralanex.topaapp.util.NetworkUtil;
import com.squareup.picasso.PicassoProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DenunciasTest extends AppTest {
	private ActivityController<Denuncias> controller;
	/**
	 * The activity built by the latest call to open, replaced when the activity is recreated.
	 */
	private Denuncias a;
	private MapView map;

	/** Android creates the manifest's providers at process start; Robolectric only on first use. */
	@Before
	public void startPicasso() {
		Robolectric.setupContentProvider(PicassoProvider.class);
	}

	private void open(String uuid, String nombreCi, double lat, double lon) throws Exception {
		// A null uuid or nombreci is stored as given, which lets tests start without a
		// participant.
		android.content.SharedPreferences.Editor e = prefs().edit().putString("PAIS", "PY").putString("uuid", uuid).putString("nombreci", nombreCi);
		// putDouble is used so the screen reads the coordinates back with NetworkUtil.getDouble.
		NetworkUtil.putDouble(e, "LATITUD", lat);
		NetworkUtil.putDouble(e, "LONGITUD", lon);
		e.commit();
		controller = Robolectric.buildActivity(Denuncias.class).setup();
		a = controller.get();
		map = a.findViewById(R.id.map);
		// Waits until at least one marker has been added.
		settle(() -> !markers().isEmpty());
	}

	private List<Marker> markers() {
		List<Marker> out = new ArrayList<>();
		for (Overlay o : map.getOverlays()) {
			// Flattens every FolderOverlay on the map; the cast assumes these folders hold only
			// Markers.
			if (o instanceof FolderOverlay) for (Overlay m : ((FolderOverlay) o).getItems()) out.add((Marker) m);
		}
		return out;
	}

	private Marker marker(double lat, double lon) {
		// Returns the first marker within 1 m of the point, or null.
		for (Marker m : markers()) if (m.getPosition().distanceToAsDouble(new GeoPoint(lat, lon)) < 1) return m;
		return null;
	}

	private static String icon(Marker m) {
		// Robolectric's bitmap description names the drawable the bitmap came from; callers match
		// "drawable/name " with a trailing space so that a longer name starting with the same text
		// does not match.
		return shadowOf(((BitmapDrawable) m.getIcon()).getBitmap()).getDescription();
	}

	private void tap(Marker m) throws Exception {
		// osmdroid offers no public way to simulate a tap, so the private listener is read by
		// reflection and called directly.
		Field f = Marker.class.getDeclaredField("mOnMarkerClickListener");
		f.setAccessible(true);
		((Marker.OnMarkerClickListener) f.get(m)).onMarkerClick(m, map);
		settle(() -> a.findViewById(R.id.info_window_denuncia).getVisibility() == View.VISIBLE);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(R.id.info_window_denuncia).findViewById(id)).getText().toString();
	}

	private boolean chosen(int id) {
		View v = a.findViewById(id);
		// A vote button counts as chosen when its background is the green_infowindow color.
		return ((ColorDrawable) v.getBackground()).getColor() == ContextCompat.getColor(a, R.color.green_infowindow);
	}

	private static void click(View v) throws InterruptedException {
		v.performClick();
		// A condition that is always true makes settle return after a single poll: one idle plus
		// 100 ms of looper time.
		settle(() -> true);
	}

	/** The grid cell of the shown tab whose label is the given type name. */
	private View cell(String nombre) throws InterruptedException {
		// A one-element array lets the lambda hand back the view it found.
		View[] found = new View[1];
		settle(() -> (found[0] = find(a.findViewById(R.id.pager_denuncias), nombre)) != null);
		return found[0];
	}

	private static View find(View v, String nombre) {
		TextView t = v.findViewById(R.id.grid_texto);
		// Matches only the view whose direct child is the grid_texto label, so the cell is
		// returned and not one of its ancestors.
		if (t != null && t.getParent() == v && nombre.equals(t.getText().toString())) return v;
		if (v instanceof ViewGroup) {
			// Searches depth-first and returns the first match.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), nombre);
				if (r != null) return r;
			}
		}
		return null;
	}

	private Dialog form(String nombre) throws InterruptedException {
		click(cell(nombre));
		Dialog form = ShadowDialog.getLatestDialog();
		assertTrue(form.isShowing());
		assertEquals(nombre, ((TextView) form.findViewById(R.id.txtFormDenuncia)).getText().toString());
		// A new form always starts with Guardar disabled, until a location is chosen.
		assertFalse(form.findViewById(R.id.btnGuardarDenuncia).isEnabled());
		return form;
	}

	@Test
	public void mapShowsReportsInsideTheViewWithTheirIconsAndMoreAsItMoves() throws Exception {
		// The map is centered west of the seed reports, so only some of them fall inside the view.
		open("dev-mapa", null, -25.2836696, -57.6480);
		BoundingBox box = map.getBoundingBox();
		JSONArray seed = server.data.getJSONArray("denuncias");
		int inside = 0;
		for (int i = 0; i < seed.length(); i++) {
			JSONObject d = seed.getJSONObject(i);
			// ubicacion is stored as "lon lat", so the parts are swapped to build the GeoPoint.
			String[] lonLat = d.getString("ubicacion").split(" ");
			GeoPoint p = new GeoPoint(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0]));
			Marker m = marker(p.getLatitude(), p.getLongitude());
			if (box.contains(p)) {
				inside++;
				// Each visible report must use the drawable that Denuncias.dictTipo gives for its
				// tipo_id.
				assertTrue(icon(m).contains("drawable/" + Denuncias.dictTipo.get(d.getInt("tipo_id")) + " "));
			} else {
				assertNull(m);
			}
		}
		assertEquals(inside, markers().size());
		// Requiring strictly between 0 and all reports proves the area filter both adds and leaves
		// out markers.
		assertTrue(inside > 0 && inside < seed.length());

		// Moving the view over all the reports loads the rest.
		map.getController().setCenter(new GeoPoint(-25.2836696, -57.6336015));
		settle(() -> markers().size() == seed.length());
		assertTrue(icon(marker(-25.2860, -57.6300)).contains("drawable/embotellamiento "));
	}

	@Test
	public void reportsAreAddedOnTheMainThreadAndTheKeyCheckEndsWithTheScreen() throws Exception {
		open("dev-hilo", null, -25.2836696, -57.6336015);
		List<Thread> threads = new CopyOnWriteArrayList<>();
		// The replacement folder records the thread of each add call.
		a.groupDenuncias = new FolderOverlay() {
			@Override
			public boolean add(Overlay item) {
				threads.add(Thread.currentThread());
				return super.add(item);
			}
		};
		a.getDenuncias();
		settle(() -> !threads.isEmpty());
		assertEquals(Looper.getMainLooper().getThread(), threads.get(0));

		assertTrue(a.handler.hasMessages(0)); // a posted Runnable is a message with what 0
		// While the activity lives, a check is pending; after it is destroyed, none is left.
		controller.pause().stop().destroy();
		assertFalse(a.handler.hasMessages(0));
	}

	@Test
	public void tappingAReportShowsItsVotesCommentAndPhoto() throws Exception {
		// In BackendServer's data this uuid has already confirmed this report, so both vote
		// buttons are disabled and confirm shows as chosen.
		open("vecino-1", null, -25.2836696, -57.6336015);
		Marker pozo = marker(-25.2830, -57.6350);
		tap(pozo);
		assertEquals("Pozo", text(R.id.tipo_denuncia));
		assertEquals("Confirmaron la denuncia: 2", text(R.id.info_window_confirmar));
		assertEquals("Rechazaron la denuncia: 1", text(R.id.info_window_rechazar));
		assertEquals("Reportaron que se solucionó: 0", text(R.id.info_window_solucionado));
		assertFalse(a.findViewById(R.id.btnDenunciaConfirmar).isEnabled());
		assertFalse(a.findViewById(R.id.btnDenunciaRechazar).isEnabled());
		assertTrue(chosen(R.id.btnDenunciaConfirmar));
		assertFalse(chosen(R.id.btnDenunciaRechazar));

		View bubble = pozo.getInfoWindow().getView();
		assertTrue(pozo.isInfoWindowShown());
		assertEquals("Pozo profundo frente a la plaza", ((TextView) bubble.findViewById(R.id.comentario_info)).getText().toString());
		ImageView foto = bubble.findViewById(R.id.imagen_info);
		// The photo loads asynchronously, so the test waits until it is visible.
		settle(() -> foto.getVisibility() == View.VISIBLE);
		click(foto);
		View full = a.findViewById(R.id.full_screen);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals("Pozo", ((TextView) full.findViewById(R.id.tipo_denuncia_full_screen)).getText().toString());
		assertEquals(foto.getDrawable(), ((ImageView) full.findViewById(R.id.imagen_full_screen)).getDrawable());
		// Full screen hides the app bar; closing it brings back the app bar and the map's info
		// panel.
		assertEquals(View.GONE, a.findViewById(R.id.appBarLayout).getVisibility());
		click(full.findViewById(R.id.close_full_screen));
		assertEquals(View.GONE, full.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.infoMapaDenuncias).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.appBarLayout).getVisibility());
	}

	@Test
	public void eachVoteCountsOnceAndTheBackendRefusesASecond() throws Exception {
		open("dev-votos", null, -25.2836696, -57.6336015);
		// Each row gives a marker, the button to vote with, the count TextView, and the text
		// expected after the vote.
		Object[][] votes = {
				{marker(-25.2805, -57.6390), R.id.btnDenunciaConfirmar, R.id.info_window_confirmar, "Confirmaron la denuncia: 1"},
				{marker(-25.2860, -57.6300), R.id.btnDenunciaRechazar, R.id.info_window_rechazar, "Rechazaron la denuncia: 1"},
				{marker(-25.2880, -57.6330), R.id.btnDenunciaSolucionado, R.id.info_window_solucionado, "Reportaron que se solucionó: 1"}};
		int[] buttons = {R.id.btnDenunciaConfirmar, R.id.btnDenunciaRechazar, R.id.btnDenunciaSolucionado};
		for (Object[] v : votes) {
			tap((Marker) v[0]);
			for (int b : buttons) assertTrue(a.findViewById(b).isEnabled());
			// Before voting, each count reads 0.
			assertEquals(((String) v[3]).replace(": 1", ": 0"), text((int) v[2]));
			click(a.findViewById((int) v[1]));
			settle(() -> "Su voto ha sido registrado exitosamente".equals(ShadowToast.getTextOfLatestToast()));
			// Clearing the toast makes the next wait see a fresh toast and not the previous one.
			ShadowToast.reset();
			for (int b : buttons) {
				assertFalse(a.findViewById(b).isEnabled());
				// After a vote, all three buttons are disabled and only the one that was used is
				// green.
				assertEquals(b == (int) v[1], chosen(b));
			}
			assertEquals(v[3], text((int) v[2]));
		}

		View otro = a.findViewById(R.id.btnDenunciaConfirmar);
		// performClick runs the listener even on a disabled view, so this sends a second vote,
		// which BackendServer refuses.
		click(otro);
		settle(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Confirmaron la denuncia: 1", text(R.id.info_window_confirmar));
		assertFalse(chosen(R.id.btnDenunciaConfirmar));
		// Tapping the report again shows its earlier solucionado vote still recorded, and the
		// confirm count unchanged.
		tap((Marker) votes[2][0]);
		assertEquals("Confirmaron la denuncia: 1", text(R.id.info_window_confirmar));
		assertEquals("Reportaron que se solucionó: 1", text(R.id.info_window_solucionado));
		assertTrue(chosen(R.id.btnDenunciaSolucionado));
		assertFalse(otro.isEnabled());
	}

	@Test
	public void denunciarAsksForTheParticipantThenOpensTheTypeTabs() throws Exception {
		// With neither uuid nor nombreci stored, Denunciar first asks for the participant.
		open(null, null, -25.2836696, -57.6336015);
		click(a.findViewById(R.id.button_denuncia));
		Dialog participante = ShadowDialog.getLatestDialog();
		((EditText) participante.findViewById(R.id.nombre_part)).setText("Ana");
		((EditText) participante.findViewById(R.id.ci_part)).setText("1234567");
		click(participante.findViewById(R.id.btnEnviar));
		View tabs = a.findViewById(R.id.denuncias_tab_layout);
		settle(() -> tabs.getVisibility() == View.VISIBLE);
		assertFalse(participante.isShowing());
		// The name and the CI are joined into the single nombreci preference.
		assertEquals("Ana-*t0p4*-1234567", prefs().getString("nombreci", null));
		TabLayout tabLayout = a.findViewById(R.id.denuncias_tab);
		assertEquals("VIALIDAD", tabLayout.getTabAt(0).getText().toString());
		assertEquals("DENUNCIAS", tabLayout.getTabAt(1).getText().toString());

		Dialog form = form("Pozo");
		ImageView img = form.findViewById(R.id.imagenFormDenuncia);
		assertEquals(R.drawable.btn_pozo, shadowOf(img.getDrawable()).getCreatedFromResId());
		// The form is hidden so that the next dialog found is the newly opened one.
		form.hide();
		((ViewPager) a.findViewById(R.id.pager_denuncias)).setCurrentItem(1);
		form = form("Alumbrado Público");
		assertEquals(R.drawable.btn_alumbrado_roto, shadowOf(((ImageView) form.findViewById(R.id.imagenFormDenuncia)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void typeTabsUseTheRecreatedScreen() throws Exception {
		// With nombreci already stored, Denunciar opens the tabs directly.
		open("dev-tabs", "Ana-*t0p4*-1234567", -25.2836696, -57.6336015);
		click(a.findViewById(R.id.button_denuncia));
		cell("Pozo");
		for (int i = 0; i < 2; i++) {
			if (i == 1) DenunciasFragment1.mContext = DenunciasFragment2.mContext = null; // as after the process was killed
			a = controller.recreate().get();
			click(a.findViewById(R.id.button_denuncia));
			// Every cell must be inflated with the newest activity as its context, including after
			// the fragments' static contexts have been cleared.
			assertSame(a, cell("Pozo").getContext());
			((ViewPager) a.findViewById(R.id.pager_denuncias)).setCurrentItem(1);
			assertSame(a, cell("Alumbrado Público").getContext());
		}
	}

	@Test
	public void newReportWithMyLocationAndAPhotoIsSavedAndShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// An activity that answers ACTION_IMAGE_CAPTURE is registered, so the camera intent
		// resolves.
		ComponentName camara = new ComponentName("com.example.camara", "Camara");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camara);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camara, filter);
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// External storage is pointed at DCIM's parent, and the Camera folder the app writes into
		// is created.
		ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
		new File(dcim, "Camera").mkdirs();

		open("dev-foto", "Ana-*t0p4*-1234567", -25.2836696, -57.6336015);
		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(-25.3500);
		aqui.setLongitude(-57.5500);
		aqui.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(aqui);
		click(a.findViewById(R.id.button_denuncia));
		// No participant dialog appears because nombreci is already set.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, a.findViewById(R.id.denuncias_tab_layout).getVisibility());
		Dialog form = form("Pozo");

		click(form.findViewById(R.id.btnUbicación));
		assertFalse(form.isShowing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.marcarUbicacionDenuncia).getVisibility());
		((Spinner) a.findViewById(R.id.ubicacionDenuncia)).setSelection(1);
		settle(() -> new GeoPoint(aqui).distanceToAsDouble(map.getMapCenter()) < 20);
		click(a.findViewById(R.id.button_confirm));
		assertTrue(form.isShowing());
		assertTrue(form.findViewById(R.id.btnGuardarDenuncia).isEnabled());

		click(form.findViewById(R.id.btnFoto));
		Intent captura = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.getAction());
		Uri salida = captura.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo Uri comes from the app's FileProvider, and the file already exists before the
		// camera writes to it.
		assertEquals("com.bralanex.topaapp.provider", salida.getAuthority());
		File foto = new File(new File(dcim, "Camera"), salida.getLastPathSegment());
		assertTrue(foto.exists());
		// The test writes a 40x20 JPEG tagged with 90° rotation in place of the camera.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", foto);
		ExifInterface exif = new ExifInterface(foto.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(a).receiveResult(captura, Activity.RESULT_OK, null);

		click(form.findViewById(R.id.btnGuardarDenuncia));
		settle(() -> "Su denuncia ha sido registrada en el sistema".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isShowing());
		assertEquals(View.GONE, a.findViewById(R.id.denuncias_tab_layout).getVisibility());
		Marker nueva = marker(-25.35, -57.55);
		assertTrue(icon(nueva).contains("drawable/pozo "));
		// The upload BackendServer stored is 20 wide and 40 high, which shows the app applied the
		// EXIF rotation before sending.
		BufferedImage guardada = ImageIO.read(new ByteArrayInputStream(server.files.get("/media/denuncias/Pozo/5.jpg")));
		assertEquals(20, guardada.getWidth());
		assertEquals(40, guardada.getHeight());
		// The new report's bubble loads its photo once the marker is tapped.
		tap(nueva);
		View enBurbuja = nueva.getInfoWindow().getView().findViewById(R.id.imagen_info);
		settle(() -> enBurbuja.getVisibility() == View.VISIBLE);
	}

	@Test
	public void guardarNeedsALocationMarksOnTheMapAndReportsBackendErrors() throws Exception {
		open(null, "Ana-*t0p4*-1234567", -25.2836696, -57.6336015);
		click(a.findViewById(R.id.button_denuncia));
		Dialog form = form("Semáforo roto");
		Button guardar = form.findViewById(R.id.btnGuardarDenuncia);
		int marcadores = markers().size();
		// Without a location, Guardar stays disabled and adds no marker.
		click(guardar);
		assertFalse(guardar.isEnabled());
		assertEquals(marcadores, markers().size());

		click(form.findViewById(R.id.btnUbicación));
		Spinner ubicacion = a.findViewById(R.id.ubicacionDenuncia);
		// Position 2 marks the point on the map; the spinner then moves to position 3, whose text
		// follows the map center.
		ubicacion.setSelection(2);
		settle(() -> ubicacion.getSelectedItemPosition() == 3);
		map.getController().setCenter(new GeoPoint(-25.3000, -57.6200));
		// The selected item becomes "lat,lon" of the map center, and ubicacionDenuncia follows it.
		settle(() -> (map.getMapCenter().getLatitude() + "," + map.getMapCenter().getLongitude()).equals(ubicacion.getSelectedItem()));
		assertEquals(-25.30, a.ubicacionDenuncia.getPosition().getLatitude(), 1e-3);
		assertEquals(-57.62, a.ubicacionDenuncia.getPosition().getLongitude(), 1e-3);
		click(a.findViewById(R.id.button_confirm));
		assertTrue(guardar.isEnabled());

		click(guardar);
		// Here BackendServer answers the save with an error, so the error toast shows and the
		// marker count is unchanged.
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Ocurrió un error al guardar. Intente de nuevo más tarde", ShadowToast.getTextOfLatestToast());
		assertEquals(marcadores, markers().size());
	}
}
