/*
 * Checks the navigation drawer on every screen that has one, then checks which items the country
 * setting hides. For each screen it builds the activity, checks that all items are visible, that
 * help opens the tutorial, and that the exit item asks first and finishes the activity on yes. It
 * then checks that each item starts its matching screen, except the item of the screen already
 * shown. The second pass sets the country to PE and rebuilds every screen to check which items are
 * hidden.
 */
package com.bralanex.topaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DrawerTest extends AppTest {
	/**
	 * ITEMS and SCREENS are parallel arrays: index s names both a screen and its own drawer item,
	 * so reordering one without the other breaks the i == s check below.
	 */
	private static final int[] ITEMS = {R.id.topa_bus, R.id.topa_transito, R.id.topa_puntos, R.id.topa_paradas,
			R.id.topa_como_llegar, R.id.topa_itinerarios, R.id.topa_lectorqr, R.id.topa_denuncias, R.id.topa_politica};
	private static final Class<?>[] SCREENS = {Mapa.class, Transito.class, PuntosInteres.class, Paradas.class,
			ComoLlegar.class, Itinerarios.class, MenuLectorQR.class, Denuncias.class, Politica.class};

	@SuppressWarnings("unchecked")
	private static Activity build(Class<?> screen) {
		Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
		while (shadowOf(activity).getNextStartedActivity() != null) ;
		return activity;
	}

	private static Menu menu(Activity activity) {
		return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
	}

	private static String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Null when nothing was started, which is the expected answer for the item of the screen
		// already shown.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void everyDrawerItemOpensItsScreenAndPeHidesItems() {
		for (int s = 0; s < SCREENS.length; s++) {
			Activity activity = build(SCREENS[s]);
			String name = SCREENS[s].getSimpleName();
			Menu menu = menu(activity);
			for (int id : ITEMS) assertTrue(name, menu.findItem(id).isVisible());

			menu.performIdentifierAction(R.id.topa_ayuda, 0);
			assertEquals(name, Tutorial.class.getName(), next(activity));
			menu.performIdentifierAction(R.id.topa_cerrar, 0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(name, "¿Estás seguro que quieres salir?", shadowOf(dialog).getMessage().toString());
			assertFalse(name, activity.isFinishing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs what the button click posted on the main looper, so the finish has happened
			// before isFinishing is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(name, activity.isFinishing());

			for (int i = 0; i < ITEMS.length; i++) {
				menu.performIdentifierAction(ITEMS[i], 0);
				// On Transito (s = 1), item 1 must start nothing, while item 0 must start Mapa and
				// item 2 PuntosInteres.
				assertEquals(name + " item " + i, i == s ? null : SCREENS[i].getName(), next(activity));
			}
		}

		// Every screen below is built after this commit, so each one reads PE while setting up its
		// drawer.
		prefs().edit().putString("PAIS", "PE").commit();
		List<Class<?>> hideFour = Arrays.asList(Mapa.class, Paradas.class, ComoLlegar.class, Itinerarios.class);
		for (Class<?> screen : SCREENS) {
			Menu menu = menu(build(screen));
			for (int id : ITEMS) {
				// Transit and QR reader are hidden on every screen; denuncias and puntos are
				// hidden only on the four screens in hideFour. So Mapa hides 4 of the 9 items and
				// Politica hides 2.
				boolean hidden = id == R.id.topa_transito || id == R.id.topa_lectorqr
						|| hideFour.contains(screen) && (id == R.id.topa_denuncias || id == R.id.topa_puntos);
				assertEquals(screen.getSimpleName() + " " + menu.findItem(id).getTitle(), !hidden,
						menu.findItem(id).isVisible());
			}
		}
	}
}
