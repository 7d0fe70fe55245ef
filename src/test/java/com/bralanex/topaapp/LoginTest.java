/*
 * Robolectric tests that drive the Login activity through its form, its social buttons and its
 * links, then check the dialog shown, the preferences written and which activity is started next.
 * The login helper builds a fresh activity, types into both fields and presses the login button.
 * The test then reads the outcome from shared state: the latest dialog kept by ShadowDialog, the
 * store behind prefs(), and the queue of started intents on the activity's shadow. Login answers
 * arrive asynchronously, so tests wait on the dialog title or on a started intent before
 * asserting.
 */
package com.bralanex.topaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {

	/**
	 * The latest dialog from any activity, or null if none has been shown yet; the cast assumes it
	 * is an AlertDialog.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void waitForTitle(String title) throws InterruptedException {
		// The null check comes first because the dialog may not exist yet, and String.valueOf
		// turns a missing title into "null" rather than throwing.
		waitFor(() -> dialog() != null && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * setup() runs the activity through create, start and resume, so the views exist before the
	 * fields are typed into and the button is clicked.
	 */
	private static Login login(String user, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.txtUsernameLogin, user);
		type(login, R.id.txtPasswordLogin, password);
		login.findViewById(R.id.btnIngresar).performClick();
		return login;
	}

	private static String started(Activity a) {
		// getNextStartedActivity removes the intent from the shadow's queue, so successive calls
		// see successive starts; it throws if nothing was started.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void activeAccountLogsInAndOpensMapa() throws Exception {
		Login login = login("ana", "ana12345");
		waitForTitle("Gracias por Ingresar en BusMap");
		assertEquals("En unos segundos sera redirigido al mapa.", shadowOf(dialog()).getMessage().toString());
		assertEquals("true", prefs().getString("logueado", ""));
		assertEquals("ana", prefs().getString("user", ""));
		// peek leaves the intent in the queue so started() can still read it; the redirect comes
		// only after the welcome dialog.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(Mapa.class.getName(), started(login));
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginFlagsEmptyFieldsAndShowsRefusals() throws Exception {
		Login login = login("", "x");
		assertEquals("Debe escribir su usuario o email", ((EditText) login.findViewById(R.id.txtUsernameLogin)).getError().toString());
		login = login("ana", "");
		assertEquals("Debe escribir su contraseña", ((EditText) login.findViewById(R.id.txtPasswordLogin)).getError().toString());
		// Empty fields only set field errors: no dialog is ever shown for them.
		assertNull(dialog());

		login("ana", "mala");
		waitForTitle("Error de inicio de sesión");
		assertEquals("El usuario y/o la contraseña que se especificaron no son correctos.", shadowOf(dialog()).getMessage().toString());
		login("beto", "beto12345");
		waitForTitle("Cuenta aún no activa");
		// The inactive account gets its own dialog and leaves the logged-in flag unset.
		assertEquals("", prefs().getString("logueado", ""));
	}

	@Test
	public void errorPageWithoutTheFormGivesNoMessage() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Both pages yield "": the first has no "ingreso" form, the second has the form only after
		// the error div.
		assertEquals("", login.obtener_mensaje("<html><div class=\"formulario-error\">Demasiados intentos.</div></html>"));
		assertEquals("", login.obtener_mensaje("<div class=\"formulario-error\">Demasiados intentos.</div><form class=\"ingreso\">"));
	}

	@Test
	public void loggedInUserGoesStraightToMapa() {
		// commit() writes synchronously, so the flag is stored before the activity is created and
		// reads it.
		prefs().edit().putString("logueado", "true").commit();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(Mapa.class.getName(), started(login));
		assertTrue(login.isFinishing());
	}

	@Test
	public void socialLoginOpensTheSiteAndItsMapaLinkLogsIn() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btnFacebook).performClick();
		assertEquals("facebook", prefs().getString("medio", ""));
		// The social button stores the medium and passes the site's login URL in the
		// "llave_desde_no_logueado" extra.
		assertEquals("https://www.busmap.example/accounts/facebook/login/?method=oauth2",
				shadowOf(login).getNextStartedActivity().getStringExtra("llave_desde_no_logueado"));
		login.findViewById(R.id.btnTwitter).performClick();
		assertEquals("twitter", prefs().getString("medio", ""));
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

		// The web activity is built from the very intent the Twitter button started, so it loads
		// that URL.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView view = web.findViewById(R.id.webView);
		URL page = new URL(shadowOf(view).getLastLoadedUrl());
		assertEquals("https://www.busmap.example/accounts/twitter/login/?method=oauth2", page.toString());
		String html;
		try (InputStream in = page.openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The first href on the fetched page is taken as the link the user would follow.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(link.find());
		// Not finishing yet, so the finish checked below comes from following the link.
		assertFalse(web.isFinishing());
		// The link is resolved against the page URL and handed to the WebViewClient as if the page
		// navigated there; that stores the login flag and closes the activity.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new URL(page, link.group(1)).toString());
		assertEquals("true", prefs().getString("logueado", ""));
		assertTrue(web.isFinishing());
	}

	@Test
	public void recreatedWebViewKeepsOnePage() {
		Intent intent = new Intent().putExtra("llave_desde_no_logueado", "https://www.busmap.example/");
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		// After a recreate, the fragment manager must still hold exactly one fragment, not a
		// second copy added on top of the restored one.
		web.recreate();
		assertEquals(1, web.get().getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void linksOpenRegistroAndReseteo() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.textRegistro).performClick();
		assertEquals(Registro.class.getName(), started(login));
		// Each click's intent is consumed in turn by started(), so the second assertion sees only
		// the second start.
		login.findViewById(R.id.txtRestablecerLink).performClick();
		assertEquals(ReseteoPassword.class.getName(), started(login));
	}
}
