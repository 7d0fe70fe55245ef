/*
 * Tests the QR menu and the scanner screen against the backend stub. It covers the visit report
 * and the rotating banner, the participant form that stores name and CI, and the scan round trip.
 * In that round trip QRReader's result intent goes back to MenuLectorQR, which shows the prize
 * verdict. A scan needs a stored participant and the camera permission, and the menu must start
 * the reader for a result. scan() then builds the reader from that very intent and hands its
 * result back. token, text, tapBanner and idle are shared with TransitoTest, and fill and scan are
 * static helpers.
 */
package com.bralanex.topaapp;

import static com.bralanex.topaapp.TransitoTest.idle;
import static com.bralanex.topaapp.TransitoTest.tapBanner;
import static com.bralanex.topaapp.TransitoTest.text;
import static com.bralanex.topaapp.TransitoTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bralanex.topaapp.util.DialogUtil;
import com.bralanex.topaapp.util.NetworkUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LectorQRTest extends AppTest {
	/**
	 * Text the menu shows when no verdict is on screen: on start, after backing out of the
	 * scanner, and after a scanned web link.
	 */
	static final String INSTRUCCIONES = "Escanea los códigos QR en las Paradas Tecnológicas para acceder al WIFI o participar de premios instantáneos";

	@Before
	public void noForm() {
		DialogUtil.destruirFormUsuario();
	}

	@Test
	public void menuReportsTheVisitAndRotatesItsBanner() throws Exception {
		token();
		MenuLectorQR m = Robolectric.buildActivity(MenuLectorQR.class).setup().get();
		// The menu's visit report is logged under the Response tag as an object with a numeric
		// estado.
		waitFor(() -> !ShadowLog.getLogsForTag("Response").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("Response").get(0).msg.matches("\\{\"estado\":\\d+\\}"));
		ImageView ad = m.findViewById(R.id.adImgView);
		// The banner is ready only once its url is set and its image has been drawn.
		waitFor(() -> m.urlPublicidad != null && ad.getDrawable() != null);
		String url = m.urlPublicidad;
		tapBanner(m, url, Itinerarios.class);
		// After idle(30000) the rotation must move to a banner with a different url, and tapping
		// that one opens the same screen.
		idle(30000);
		waitFor(() -> !url.equals(m.urlPublicidad));
		tapBanner(m, m.urlPublicidad, Itinerarios.class);
	}

	@Test
	public void bannerTapBeforeAnyBannerDoesNothingAndTheRotationEndsWithTheScreen() throws Exception {
		ActivityController<MenuLectorQR> c = Robolectric.buildActivity(MenuLectorQR.class).setup();
		MenuLectorQR m = c.get();
		// no token yet, so the first banner request is refused
		waitFor(() -> !ShadowLog.getLogsForTag("ERROR Banner").isEmpty());
		m.findViewById(R.id.adImgView).performClick();
		// With no banner url, tapping the image starts nothing.
		assertNull(shadowOf(m).getNextStartedActivity());
		// The rotation task stays posted on the screen's handler while the screen lives and must
		// be gone once it is destroyed.
		assertTrue(m.handler.hasCallbacks(m.mHandlerTaskPublicidad));
		c.pause().stop().destroy();
		assertFalse(m.handler.hasCallbacks(m.mHandlerTaskPublicidad));
	}

	/** Fills the open participant form and sends it; returns the form. */
	static Dialog fill(String nombre, String ci) {
		// fill only types into the form; callers press btnEnviar on the returned dialog when they
		// want it sent.
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.nombre_part)).setText(nombre);
		((EditText) form.findViewById(R.id.ci_part)).setText(ci);
		return form;
	}

	@Test
	public void participantFormNeedsNameAndCiAndStoresThem() throws Exception {
		MenuLectorQR m = Robolectric.buildActivity(MenuLectorQR.class).setup().get();
		View user = ((NavigationView) m.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.btnUser);
		user.performClick();
		Dialog form = fill("Ana", "");
		View enviar = form.findViewById(R.id.btnEnviar);
		// Send is enabled only when both fields are non-empty; one empty field of either kind
		// keeps it off.
		assertFalse(enviar.isEnabled());
		fill("", "4567");
		assertFalse(enviar.isEnabled());
		fill("Ana", "4567");
		assertTrue(enviar.isEnabled());
		// Cancel hides the form but keeps it: clicking the user button again shows the same dialog
		// with the typed text.
		form.findViewById(R.id.btnCancelar).performClick();
		assertFalse(form.isShowing());
		user.performClick();
		assertTrue(form.isShowing());
		assertEquals("Ana", ((EditText) form.findViewById(R.id.nombre_part)).getText().toString());
		assertEquals("4567", ((EditText) form.findViewById(R.id.ci_part)).getText().toString());
		fill("Ana", "4568");
		enviar.performClick();
		assertFalse(form.isShowing());
		waitFor(() -> prefs().contains("nombreci"));
		// Name and CI are stored as one string joined by the separator shown; the uuid has 36
		// characters, the length of a standard UUID string.
		assertEquals("Ana-*t0p4*-4568", prefs().getString("nombreci", null));
		assertEquals(36, prefs().getString("uuid", "").length());
		// Sending the form by itself starts no other screen.
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void participantIdIsStoredWhenASendSucceedsAfterAFailedOne() throws Exception {
		MenuLectorQR m = Robolectric.buildActivity(MenuLectorQR.class).setup().get();
		View user = ((NavigationView) m.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.btnUser);
		user.performClick();
		String base = NetworkUtil.URL_BASE;
		// URL_BASE is a mutable static, so the send fails against a path the stub does not serve.
		// It is restored right after the click, so the test relies on the request URL being taken
		// at click time.
		NetworkUtil.URL_BASE = base + "/caido";
		try {
			fill("Ana", "4567").findViewById(R.id.btnEnviar).performClick();
		} finally {
			NetworkUtil.URL_BASE = base;
		}
		waitFor(() -> !ShadowLog.getLogsForTag("ERROR PartDatos").isEmpty());
		// A failed send stores no uuid; the second send below succeeds and stores one.
		assertFalse(prefs().contains("uuid"));
		user.performClick();
		fill("Ana", "4567").findViewById(R.id.btnEnviar).performClick();
		waitFor(() -> prefs().contains("nombreci"));
		assertEquals(36, prefs().getString("uuid", "").length());
	}

	/** Hands the reader the code as the scanner would and gives its answer back to the menu; waits for the verdict. */
	static void scan(MenuLectorQR m, ShadowActivity.IntentForResult asked, String code) throws Exception {
		// The menu must ask QRReader for a result with this request code.
		assertEquals(2606, asked.requestCode);
		assertEquals(QRReader.class.getName(), asked.intent.getComponent().getClassName());
		// The reader is built from the menu's own intent, so whatever extras it carries reach the
		// reader.
		QRReader reader = Robolectric.buildActivity(QRReader.class, asked.intent).setup().get();
		// A null code stands for leaving the scanner without reading anything.
		if (code == null) reader.onBackPressed();
		else reader.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
		assertTrue(reader.isFinishing());
		// Clears the text first, so the wait below ends only on the new verdict and not on text
		// left from before.
		m.textQr.setText("");
		// Hands the reader's result intent to the menu as the system would after the reader
		// finishes.
		shadowOf(m).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
		waitFor(() -> !text(m, R.id.text_qr).isEmpty());
	}

	static boolean shows(MenuLectorQR m, int[] pictures) {
		// Compares the resource the picture was created from against a set of ids, so any picture
		// in memeGano or memePerdio counts.
		return Arrays.stream(pictures).anyMatch(id -> shadowOf(m.imgQrPremio.getDrawable()).getCreatedFromResId() == id);
	}

	@Test
	public void cameraWithoutParticipantAsksForItThenScansAPrize() throws Exception {
		token();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MenuLectorQR m = Robolectric.buildActivity(MenuLectorQR.class).setup().get();
		m.findViewById(R.id.camara_qr).performClick();
		// With no participant stored, the camera button opens the form instead of the reader.
		assertNull(shadowOf(m).getNextStartedActivityForResult());
		fill("Beto", "1234").findViewById(R.id.btnEnviar).performClick();
		// The reader is started only after the participant send completes; peek leaves the intent
		// in place for scan to take.
		waitFor(() -> shadowOf(m).peekNextStartedActivityForResult() != null);
		scan(m, shadowOf(m).getNextStartedActivityForResult(), "QR-PREMIO-003");
		// Either wording of the win message is accepted after the participant's name.
		assertTrue(text(m, R.id.text_qr), text(m, R.id.text_qr).matches("(?s).*Beto!\n(Te g|G)anaste 1 un combo de hamburguesa"));
		assertEquals(View.VISIBLE, m.findViewById(R.id.text_qr_result).getVisibility());
		assertTrue(shows(m, m.memeGano));
	}

	@Test
	public void scansWithAStoredParticipant() throws Exception {
		token();
		prefs().edit().putString("nombreci", "Ana-*t0p4*-4567").putString("uuid", "u-qr-1").commit();
		MenuLectorQR m = Robolectric.buildActivity(MenuLectorQR.class).setup().get();

		// without the camera permission the reader asks for it and shows no scanner
		m.findViewById(R.id.camara_qr).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(m).getNextStartedActivityForResult();
		QRReader reader = Robolectric.buildActivity(QRReader.class, asked.intent).setup().get();
		assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(reader).getLastRequestedPermission().requestedPermissions));
		// -1 and 0 are PackageManager's denied and granted results; a denial only shows a toast.
		reader.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
		assertEquals("No se puede utilizar la cámara para escanear el código QR", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		reader.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{0});
		// After the grant the reader starts the menu again, and a new reader built from the same
		// intent shows the scanner view as its content.
		assertEquals(MenuLectorQR.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		reader = Robolectric.buildActivity(QRReader.class, asked.intent).setup().get();
		assertTrue(((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0) instanceof ZXingScannerView);

		scan(m, asked, "QR-PREMIO-001");
		assertTrue(text(m, R.id.text_qr).matches("(?s).*Ana!\n(Te g|G)anaste 1 una entrada de cine"));
		assertTrue(shows(m, m.memeGano));
		m.findViewById(R.id.camara_qr).performClick();
		// Backing out resets the menu: the instructions, a hidden result line and the default
		// picture.
		scan(m, shadowOf(m).getNextStartedActivityForResult(), null);
		assertEquals(INSTRUCCIONES, text(m, R.id.text_qr));
		assertEquals(View.INVISIBLE, m.findViewById(R.id.text_qr_result).getVisibility());
		assertEquals(R.drawable.img_qr, shadowOf(m.imgQrPremio.getDrawable()).getCreatedFromResId());

		// A code already won in this test and a code that is not a prize both get the losing text
		// and picture.
		for (String code : new String[]{"QR-PREMIO-001", "PARADA-17"}) {
			m.findViewById(R.id.camara_qr).performClick();
			scan(m, shadowOf(m).getNextStartedActivityForResult(), code);
			assertEquals("¡Ups! :(\nSeguí participando...", text(m, R.id.text_qr));
			assertEquals(View.INVISIBLE, m.findViewById(R.id.text_qr_result).getVisibility());
			assertTrue(shows(m, m.memePerdio));
		}

		m.findViewById(R.id.camara_qr).performClick();
		asked = shadowOf(m).getNextStartedActivityForResult();
		reader = Robolectric.buildActivity(QRReader.class, asked.intent).setup().get();
		// A web address is not a prize code: the reader opens it with ACTION_VIEW, and the menu
		// keeps showing the instructions.
		reader.handleResult(new Result("https://www.shop.example/wifi", null, null, BarcodeFormat.QR_CODE));
		Intent web = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://www.shop.example/wifi", web.getAction() + " " + web.getDataString());
		shadowOf(m).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
		assertEquals(INSTRUCCIONES, text(m, R.id.text_qr));
	}

	@Test
	public void scannedLinksOpenOnlyOnTheWebAndOneNoAppOpensIsNoCrash() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		QRReader reader = Robolectric.buildActivity(QRReader.class).setup().get();
		// A file address is neither opened nor returned as a qr_code extra.
		reader.handleResult(new Result("file:///sdcard/Download/premio.html", null, null, BarcodeFormat.QR_CODE));
		assertNull(shadowOf(reader).getNextStartedActivity());
		assertNull(shadowOf(reader).getResultIntent().getStringExtra("qr_code"));

		// checkActivities makes startActivity throw when no activity can handle the intent; the
		// reader must still finish and show a toast instead of crashing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		reader = Robolectric.buildActivity(QRReader.class).setup().get();
		reader.handleResult(new Result("https://www.shop.example/wifi", null, null, BarcodeFormat.QR_CODE));
		assertTrue(reader.isFinishing());
		assertEquals("No hay una aplicación para abrir el enlace", ShadowToast.getTextOfLatestToast());
	}
}
