/*
 * Exercises the sign-up screen Registro and the password reset screen ReseteoPassword under
 * Robolectric, against the backend data that AppTest provides. The helpers registro and reset each
 * build a fresh activity, fill its fields with LoginTest.type and press its button, so every call
 * is a separate attempt. Results are then read from shared preferences, the next started activity,
 * a field's error, or the message of the latest dialog. check drives a field's focus listener
 * directly, which reads the inline validation without submitting anything. The sign-up test
 * depends on call order: the second attempt is refused only because the first one created the
 * account.
 */
package com.bralanex.topaapp;

import static com.bralanex.topaapp.LoginTest.dialog;
import static com.bralanex.topaapp.LoginTest.type;
import static com.bralanex.topaapp.LoginTest.waitForTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistroTest extends AppTest {

	/**
	 * The first and last names are always the same, so only the user name, email, password and
	 * phone vary between attempts; the click comes last so every field is filled before
	 * submission.
	 */
	private static Registro registro(String user, String email, String password, String telefono) {
		Registro r = Robolectric.buildActivity(Registro.class).setup().get();
		type(r, R.id.txtUsername, user);
		type(r, R.id.txtNombre, "Carla");
		type(r, R.id.txtApellido, "Gómez");
		type(r, R.id.txtEmail, email);
		type(r, R.id.txtTelefono, telefono);
		type(r, R.id.txtPasswordRegistro, password);
		r.findViewById(R.id.btnRegistro).performClick();
		return r;
	}

	/** The error the field shows once it loses focus with this text. */
	private static String check(Activity a, int id, String text) {
		EditText field = a.findViewById(id);
		field.setText(text);
		// Calls the field's own focus listener with hasFocus false, as when focus leaves, which is
		// the point where validation sets or clears the error; a null result means the text
		// passed.
		field.getOnFocusChangeListener().onFocusChange(field, false);
		return field.getError() == null ? null : field.getError().toString();
	}

	private static String message() {
		// Meant to be called only after waitForTitle, so the message read belongs to the dialog
		// just waited for.
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void signUpCreatesTheAccountAndOpensSplash() throws Exception {
		Registro r = registro("carla", "carla@correo.example", "carla123", "0981123456");
		waitForTitle("Gracias por Registrarse en Topa");
		// The new account is stored with logueado as the string false, so signing up by itself
		// does not log the user in.
		assertEquals("false", prefs().getString("logueado", ""));
		assertEquals("carla", prefs().getString("user", ""));
		assertEquals("carla@correo.example", prefs().getString("email", ""));
		assertEquals("0981123456", prefs().getString("telefono", ""));
		// Splash is started some time after the thanks dialog, so the test waits for the start
		// instead of reading it at once.
		waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
		assertEquals(Splash.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		assertTrue(r.isFinishing());

		// Only the user name repeats here, since the email differs, so the refusal must be the
		// name message.
		registro("carla", "otra@correo.example", "carla123", "0981123456");
		waitForTitle("Error");
		assertEquals("Ya existe un usuario con ese nombre.", message());
	}

	@Test
	public void fieldChecksFlagBadInput() {
		Registro r = Robolectric.buildActivity(Registro.class).setup().get();
		// User name rule as tested: an underscore is rejected, 17 characters are too many, 16
		// letters and digits pass, and an empty name gets its own message.
		assertEquals("El usuario no puede tener caracteres raros", check(r, R.id.txtUsername, "ana_1"));
		assertEquals("El usuario no puede tener caracteres raros", check(r, R.id.txtUsername, "a234567890123456x"));
		assertNull(check(r, R.id.txtUsername, "a234567890123456"));
		assertEquals("El usuario no puede estar vacio", check(r, R.id.txtUsername, ""));
		// An address with no dot after the @ is invalid; for the password, abc with 3 characters
		// fails and abcd with 4 passes.
		assertEquals("El email debe ser válido", check(r, R.id.txtEmail, "ana@correo"));
		assertNull(check(r, R.id.txtEmail, "ana@correo.example"));
		assertEquals("La contraseña debe tener mas de 3 carácteres", check(r, R.id.txtPasswordRegistro, "abc"));
		assertNull(check(r, R.id.txtPasswordRegistro, "abcd"));
		assertEquals("El Nombre no puede estar vacio", check(r, R.id.txtNombre, ""));

		// An empty password or phone sets the error on that field instead of submitting, and the
		// final check confirms that neither attempt produced a dialog.
		r = registro("dora", "dora@correo.example", "", "1");
		assertEquals("Debe escribir su contraseña", ((EditText) r.findViewById(R.id.txtPasswordRegistro)).getError().toString());
		r = registro("dora", "dora@correo.example", "dora1234", "");
		assertEquals("Este campo no puede estar vacio", ((EditText) r.findViewById(R.id.txtTelefono)).getError().toString());
		assertNull(dialog());
	}

	@Test
	public void refusedSignUpShowsTheServersMessageByPriority() throws Exception {
		// These three attempts show which server message wins when several fields fail: the short
		// password comes before the taken name, and the taken name before a bad or taken email.
		registro("ana!", "mal", "abcd", "1");
		waitForTitle("Error");
		assertEquals("La contraseña debe tener al menos 6 caracteres.", message());
		registro("ana", "mal", "abcdef", "1");
		waitForTitle("Error");
		assertEquals("Ya existe un usuario con ese nombre.", message());
		registro("eva", "ana@correo.example", "abcdef", "1");
		waitForTitle("Error");
		assertEquals("Un usuario ya ha sido registrado con esta dirección de correo electrónico.", message());

		// obtener_mensaje is called directly on HTML shaped like the server's error block. With
		// errors for both username and email it returns the username one; text that is not inside
		// an errorlist yields an empty string.
		Registro r = Robolectric.buildActivity(Registro.class).setup().get();
		String html = "<div class=\"formulario-error\">" + error("username", "Ya existe un usuario con ese nombre.")
				+ error("email", "Un usuario ya ha sido registrado con esta dirección de correo electrónico.") + "</div><form class=\"ingreso\">";
		assertEquals("Ya existe un usuario con ese nombre.", r.obtener_mensaje(html));
		assertEquals("", r.obtener_mensaje("<html><div class=\"formulario-error\">Demasiados intentos.</div></html>"));
	}

	/**
	 * Builds one nested errorlist entry, with the field name in the outer item and its message in
	 * the inner one.
	 */
	private static String error(String field, String message) {
		return "<ul class=\"errorlist\"><li>" + field + "<ul class=\"errorlist\"><li>" + message + "</li></ul></li></ul>";
	}

	/**
	 * Follows the same pattern as registro: type the email and press the reset button on a fresh
	 * screen.
	 */
	private static ReseteoPassword reset(String email) {
		ReseteoPassword r = Robolectric.buildActivity(ReseteoPassword.class).setup().get();
		type(r, R.id.txtEmail, email);
		r.findViewById(R.id.btnResetear).performClick();
		return r;
	}

	@Test
	public void resetOfAKnownEmailIsReceived() throws Exception {
		reset("ana@correo.example");
		waitForTitle("Solicitud recibida");
		assertEquals("Por favor verifique su email para seguir con el proceso de restablecer su contraseña.", message());
	}

	@Test
	public void resetFlagsEmptyInvalidAndUnknownEmail() throws Exception {
		// An empty email is caught on the field and shows no dialog. A value without an @, and an
		// address that is not registered, each reach a titled dialog with its own message.
		ReseteoPassword r = reset("");
		assertEquals("Debe escribir su usuario o email", ((EditText) r.findViewById(R.id.txtEmail)).getError().toString());
		assertNull(dialog());
		reset("ana");
		waitForTitle("Email no válido");
		assertEquals("Por favor introduzca una dirección de correo válida", message());
		reset("nadie@correo.example");
		waitForTitle("Email no registrado");
		assertEquals("El email indicado no está asociado a ninguna cuenta en Topa.", message());
	}
}
