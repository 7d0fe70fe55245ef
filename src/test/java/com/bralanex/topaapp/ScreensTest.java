/*
 * Smoke tests for the main map screen and for every other activity. Country and coordinates are
 * stored before Mapa is built, and the osmdroid map must start centred on them. The same test
 * checks that the bus item is selected and that choosing the stops item starts Paradas.
 * everyScreenOpens only requires each listed activity to get through setup and end up with a
 * window.
 */
package com.bralanex.topaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;

import com.bralanex.topaapp.util.NetworkUtil;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {

	@Test
	public void mapaCentresOnTheStoredPositionAndOpensDrawerItems() throws Exception {
		SharedPreferences.Editor editor = prefs().edit().putString("PAIS", "PY");
		NetworkUtil.putDouble(editor, "LATITUD", -25.30);
		NetworkUtil.putDouble(editor, "LONGITUD", -57.60);
		// commit writes synchronously, so the values are stored before Mapa starts and reads them.
		editor.commit();
		Mapa mapa = Robolectric.buildActivity(Mapa.class).setup().get();
		MapView map = mapa.findViewById(R.id.map);
		assertEquals(-25.30, map.getMapCenter().getLatitude(), 1e-3);
		assertEquals(-57.60, map.getMapCenter().getLongitude(), 1e-3);

		NavigationView nav = mapa.findViewById(R.id.nav_view);
		assertTrue(nav.getMenu().findItem(R.id.topa_bus).isChecked());
		nav.getMenu().performIdentifierAction(R.id.topa_paradas, 0);
		Intent next = shadowOf(mapa).getNextStartedActivity();
		assertEquals(Paradas.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void everyScreenOpens() {
		Class<?>[] screens = {Splash.class, Login.class, Registro.class, ReseteoPassword.class, WebViewActivity.class,
				Transito.class, PuntosInteres.class, Paradas.class, Denuncias.class, ComoLlegar.class, Itinerarios.class,
				MenuLectorQR.class, QRReader.class, Politica.class, Tutorial.class, buscador.class};
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
			assertNotNull(screen.getSimpleName(), activity.getWindow().getDecorView());
		}
	}
}
