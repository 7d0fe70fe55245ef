/*
 * Tests the launch screen Splash in two setups run by the Enclosed runner. WithPlayServices
 * extends AppTest and its backend; WithoutPlayServices uses a plain Robolectric runner, where the
 * Play services check fails. Splash keeps one uuid and asks the backend for the country of the
 * caller's IP. It stores PAIS, CIUDAD, LATITUD and LONGITUD, and after its timer opens Mapa or the
 * screen named by a launch extra. A url extra or an openqr link routes at once during create
 * instead. next waits for Splash to finish before reading the started intent, because that start
 * happens on the timer.
 */
package com.bralanex.topaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.bralanex.topaapp.util.NetworkUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(Enclosed.class)
public class SplashTest {

	public static class WithPlayServices extends AppTest {

		private static Splash launch(Intent intent) {
			return Robolectric.buildActivity(Splash.class, intent).setup().get();
		}

		/** Waits for Splash's 2 s timer to open the next screen. */
		private static Intent next(Splash splash) throws InterruptedException {
			waitFor(splash::isFinishing);
			return shadowOf(splash).getNextStartedActivity();
		}

		@Test
		public void startsAndOpensMapa() throws Exception {
			Splash splash = launch(null);
			String uuid = prefs().getString("uuid", null);
			assertNotNull(uuid);
			// Two log lines under the splash tag mark the country lookup as done, and the second
			// must be the success message.
			waitFor(() -> prefs().contains("PAIS") && ShadowLog.getLogsForTag("splash").size() == 2);
			assertEquals("PY", prefs().getString("PAIS", null));
			assertEquals(-25.2836696, NetworkUtil.getDouble(prefs(), "LATITUD", 0), 1e-9);
			assertEquals(-57.6336015, NetworkUtil.getDouble(prefs(), "LONGITUD", 0), 1e-9);
			// For PY no city is stored; PE and AR below each get one.
			assertFalse(prefs().contains("CIUDAD"));
			assertEquals("todo bien", ShadowLog.getLogsForTag("splash").get(1).msg);
			assertEquals(Mapa.class.getName(), next(splash).getComponent().getClassName());

			// A second launch keeps the first uuid, so a uuid is created only when none is stored.
			Splash again = launch(null);
			assertEquals(uuid, prefs().getString("uuid", null));
			next(again);
		}

		@Test
		public void launchExtrasNameTheScreen() throws Exception {
			String[] extras = {"buses", "transito", "puntos", "paradas", "denuncias", "como_llegar", "itinerarios", "qr"};
			Class<?>[] screens = {Mapa.class, Transito.class, PuntosInteres.class, Paradas.class, Denuncias.class,
					ComoLlegar.class, Itinerarios.class, MenuLectorQR.class};
			for (int i = 0; i < extras.length; i++) {
				// Only create runs here and firebaseData is called by hand; the key of the extra,
				// whatever its value, chooses the screen.
				Splash splash = Robolectric.buildActivity(Splash.class, new Intent().putExtra(extras[i], "1")).create().get();
				splash.firebaseData();
				assertEquals(extras[i], screens[i].getName(), next(splash).getComponent().getClassName());
			}
		}

		@Test
		public void countryDecidesTheCity() throws Exception {
			JSONObject ips = server.data.getJSONObject("ip_countries");
			try {
				ips.put("127.0.0.1", "PE");
				Splash pe = launch(null);
				waitFor(() -> "PE".equals(prefs().getString("PAIS", null)));
				assertEquals("Arequipa", prefs().getString("CIUDAD", null));
				assertEquals(-16.365018, NetworkUtil.getDouble(prefs(), "LATITUD", 0), 1e-9);
				assertEquals(-71.54296, NetworkUtil.getDouble(prefs(), "LONGITUD", 0), 1e-9);
				ips.put("127.0.0.1", "AR");
				Splash ar = launch(null);
				waitFor(() -> "AR".equals(prefs().getString("PAIS", null)));
				assertEquals("Neuquén", prefs().getString("CIUDAD", null));
				assertEquals(-38.956903, NetworkUtil.getDouble(prefs(), "LATITUD", 0), 1e-9);
				assertEquals(-68.061311, NetworkUtil.getDouble(prefs(), "LONGITUD", 0), 1e-9);
				// Both launches are waited out only after the checks, which lets their lookups
				// overlap.
				next(pe);
				next(ar);
			} finally {
				ips.put("127.0.0.1", "PY");
			}
		}

		@Test
		public void urlExtraOpensTheAddress() {
			String url = "https://www.shop.example/?publicidad=1";
			Splash splash = Robolectric.buildActivity(Splash.class, new Intent().putExtra("url", url)).create().get();
			// During create, the url extra produces an ACTION_VIEW for that address and finishes
			// Splash, without waiting for the timer.
			Intent view = shadowOf(splash).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(url), view.getData());
			assertTrue(splash.isFinishing());
		}

		@Test
		public void openqrLinkOpensTheReader() {
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.busmap.example/openqr/QR-PREMIO-001"));
			Splash splash = Robolectric.buildActivity(Splash.class, link).create().get();
			Intent qr = shadowOf(splash).getNextStartedActivity();
			assertEquals(MenuLectorQR.class.getName(), qr.getComponent().getClassName());
			assertEquals("url", qr.getStringExtra("from"));
			assertTrue(splash.isFinishing());

			// A link outside the openqr path starts nothing from create.
			link.setData(Uri.parse("https://www.busmap.example/mapa/"));
			Splash other = Robolectric.buildActivity(Splash.class, link).create().get();
			assertNull(shadowOf(other).getNextStartedActivity());
		}

		@Test
		public void withoutConnectionShowsErrorThenGoesOnWhenConnected() throws Exception {
			ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo connected = cm.getActiveNetworkInfo();
			// With no active network, create shows the connection error dialog; once the network
			// is restored, start and resume are enough for the normal path to continue.
			shadowOf(cm).setActiveNetworkInfo(null);
			ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).create();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Error de Conexión", shadowOf(dialog).getTitle().toString());

			shadowOf(cm).setActiveNetworkInfo(connected);
			controller.start().resume();
			waitFor(() -> "PY".equals(prefs().getString("PAIS", null)));
			assertNotNull(prefs().getString("uuid", null));
			assertEquals(Mapa.class.getName(), next(controller.get()).getComponent().getClassName());
		}
	}

	/** The real Play services library, on a device with the Play Store but without Play services. */
	@RunWith(RobolectricTestRunner.class)
	public static class WithoutPlayServices {

		@Test
		public void showsThePlayServicesDialogAndOpensNothing() throws Exception {
			PackageInfo store = new PackageInfo();
			store.packageName = "com.android.vending";
			// The store package is installed before Splash is built, so the dialog shown is the
			// one for getting Play services.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
			Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Get Google Play services", shadowOf(dialog).getTitle().toString());
			// Sleeping past the 2 s timer shows that, while this dialog is up, no screen is
			// started and Splash stays open.
			Thread.sleep(2500);
			assertNull(shadowOf(splash).getNextStartedActivity());
			assertFalse(splash.isFinishing());
		}
	}
}
