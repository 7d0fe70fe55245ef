/*
 * Covers smaller screens and helpers one at a time: the policy WebView, the seven-page tutorial,
 * the search layout, the AutotracksDatabase schema and upgrade, ServicioGPS, PermissionUtil and
 * CustomAutoCompleteTextView. Each test builds its own activity, service or database through
 * Robolectric and checks the results through shadows. Inside a test, the steps depend on order. In
 * the GPS test, the provider's enabled flag and the simulated fixes set up what each later
 * getLocation returns. In the database test, the file is deleted and rebuilt by hand at version 2
 * before it is reopened.
 */
package com.bralanex.topaapp;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralanex.topaapp.model.Localizacion;
import com.bralanex.topaapp.model.Ruta;
import com.bralanex.topaapp.provider.AutotracksDatabase;
import com.bralanex.topaapp.util.PermissionUtil;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

public class ScreensMiscTest extends AppTest {

	@Test
	public void politicaLoadsThePolicyPageAndKeepsLinksInside() {
		Politica politica = Robolectric.buildActivity(Politica.class).setup().get();
		WebView web = politica.findViewById(R.id.webViewPolitica);
		assertEquals("https://www.busmap.example/politicas", shadowOf(web).getLastLoadedUrl());
		// shouldOverrideUrlLoading returns true and the new address becomes the last loaded url,
		// so links are loaded in the same WebView and not passed elsewhere.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.busmap.example/terminos"));
		assertEquals("https://www.busmap.example/terminos", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void tutorialPagesThroughSevenPagesWithTheDots() {
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		ViewPager pager = tutorial.findViewById(R.id.pager);
		ImageView dots = tutorial.findViewById(R.id.dots);
		String[] titles = {"Bus", "Tránsito", "Puntos de interés", "Paradas", "Cómo llegar", "Itinerarios",
				"Lector QR y Denuncias"};
		int[] dotImages = {R.drawable.dots1, R.drawable.dots2, R.drawable.dots3, R.drawable.dots4, R.drawable.dots5,
				R.drawable.dots6, R.drawable.dots7};
		assertEquals(7, pager.getAdapter().getCount());
		// Starting at 1 and ending at 0 makes every step a real page change, including the move
		// back to the first page.
		for (int i : new int[] {1, 2, 3, 4, 5, 6, 0}) {
			pager.setCurrentItem(i);
			// Idling the main looper runs the work posted by the page change before the dots image
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			// instantiateItem returns the tutorial_content for that position; the first child of
			// its root view holds the page title.
			View page = ((tutorial_content) pager.getAdapter().instantiateItem(pager, i)).getView();
			assertEquals(titles[i], ((TextView) ((ViewGroup) page).getChildAt(0)).getText().toString());
			assertEquals(dotImages[i], shadowOf(dots.getDrawable()).getCreatedFromResId());
		}
		// The home menu item must finish the tutorial.
		shadowOf(tutorial).clickMenuItem(android.R.id.home);
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void buscadorShowsItsSearchLayout() {
		buscador activity = Robolectric.buildActivity(buscador.class).setup().get();
		for (int id : new int[] {R.id.spnLinea, R.id.spnRamal, R.id.chkAire, R.id.chkRampa, R.id.btnBuscar})
			assertTrue(activity.findViewById(id).isShown());
		assertEquals("Buscar", ((TextView) activity.findViewById(R.id.btnBuscar)).getText().toString());
	}

	/**
	 * Lists the table names from sqlite_master, the SQLite catalogue, with the type bound as a
	 * query parameter.
	 */
	private static List<String> tables(SQLiteDatabase db) {
		List<String> names = new ArrayList<>();
		try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] {"table"})) {
			while (c.moveToNext()) names.add(c.getString(0));
		}
		return names;
	}

	@Test
	public void autotracksDatabaseCreatesAndUpgradesItsTables() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new AutotracksDatabase(context).getWritableDatabase();
		// A fresh database is created at version 3 with both tables, and cupboard can put and read
		// back both a Ruta and a Localizacion, which shows the columns match those classes.
		assertEquals(3, db.getVersion());
		assertTrue(tables(db).containsAll(Arrays.asList("Localizacion", "Ruta")));
		long id = cupboard().withDatabase(db).put(new Ruta());
		assertNotNull(cupboard().withDatabase(db).get(Ruta.class, id));
		assertNotNull(cupboard().withDatabase(db).get(Localizacion.class, cupboard().withDatabase(db).put(new Localizacion())));
		db.close();

		// Builds a version 2 database by hand, with only a Localizacion table holding row 7, so
		// opening it through AutotracksDatabase has to upgrade it to version 3.
		context.deleteDatabase("autotracks.db");
		SQLiteDatabase old = context.openOrCreateDatabase("autotracks.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE Localizacion (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		old.execSQL("INSERT INTO Localizacion (_id) VALUES (7)");
		old.setVersion(2);
		old.close();
		db = new AutotracksDatabase(context).getWritableDatabase();
		assertEquals(3, db.getVersion());
		assertTrue(tables(db).contains("Ruta"));
		// The upgrade adds Ruta and keeps the existing data: exactly one Localizacion row, still
		// readable by id 7.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "Localizacion"));
		assertNotNull(cupboard().withDatabase(db).get(Localizacion.class, 7L));
		db.close();
	}

	/**
	 * Builds a GPS-provider fix stamped with the current time.
	 */
	private static Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void servicioGpsReturnsTheLastFixOnlyWhileGpsIsOn() {
		ServicioGPS gps = Robolectric.setupService(ServicioGPS.class);
		ShadowLocationManager manager = shadowOf((LocationManager) gps.getSystemService(Context.LOCATION_SERVICE));
		manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Before any fix arrives, getLocation returns 0, 0 and not null.
		LatLng none = gps.getLocation();
		assertEquals(0, none.latitude, 0);
		assertEquals(0, none.longitude, 0);

		manager.simulateLocation(fix(-25.30, -57.60));
		LatLng current = gps.getLocation();
		assertEquals(-25.30, current.latitude, 1e-9);
		assertEquals(-57.60, current.longitude, 1e-9);
		// setView writes the current fix into the TextView using Java's default double formatting,
		// so -25.30 prints as -25.3.
		TextView text = new TextView(gps);
		gps.setView(text);
		assertEquals("Latitud: -25.3 - Longitud: -57.6", text.getText().toString());

		// A newer fix arrives and then GPS is turned off; getLocation must still give
		// -25.30/-57.60, not the later -25.40/-57.50.
		manager.simulateLocation(fix(-25.40, -57.50));
		manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		LatLng previous = gps.getLocation();
		assertEquals(-25.30, previous.latitude, 1e-9);
		assertEquals(-57.60, previous.longitude, 1e-9);

		// Used as a plain object, it reads the location through the context it is given.
		manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS back on, a new instance built on the application context sees the latest
		// simulated fix, -25.40/-57.50.
		LatLng plain = new ServicioGPS(RuntimeEnvironment.getApplication()).getLocation();
		assertEquals(-25.40, plain.latitude, 1e-9);
		assertEquals(-57.50, plain.longitude, 1e-9);
	}

	@Test
	public void checkPermissionNeedsEveryPermission() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Only fine location is granted, so checkPermission is true for that one alone and false
		// whenever any listed permission is missing, in either position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertTrue(PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION));
		assertFalse(PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
		assertFalse(PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION));
	}

	@Test
	public void autoCompleteHidesTheKeyboardOnBackWhileItsListShowsAndWhenAskedWithoutFocus() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomAutoCompleteTextView field = new CustomAutoCompleteTextView(activity);
		EditText other = new EditText(activity);
		LinearLayout box = new LinearLayout(activity);
		box.addView(field);
		box.addView(other);
		activity.setContentView(box);
		// The one-entry adapter gives showDropDown something to display.
		field.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"Mburicao"}));
		field.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		imm.showSoftInput(field, 0);
		// With the keyboard up and no dropdown, back is not consumed and the keyboard stays
		// visible.
		assertFalse(field.onKeyPreIme(KeyEvent.KEYCODE_BACK, back));
		assertTrue(shadowOf(imm).isSoftInputVisible());

		field.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(field.isPopupShowing());
		// With the dropdown showing, back is consumed and the keyboard is hidden.
		assertTrue(field.onKeyPreIme(KeyEvent.KEYCODE_BACK, back));
		assertFalse(shadowOf(imm).isSoftInputVisible());

		// hideKeyboard hides the keyboard even when another view has focus and opened it.
		other.requestFocus();
		imm.showSoftInput(other, 0);
		field.hideKeyboard();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}
