/*
 * Base class for Robolectric screen tests. Once per test class it installs an image content
 * handler and starts BackendServer. Before each test it clears NetworkUtil's static queue and tile
 * source, so no state carries over between tests. It also gives subclasses the default preferences
 * and two helpers that pump the main looper until a condition holds.
 */
package com.bralanex.topaapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bralanex.topaapp.stubs.BackendServer;
import com.bralanex.topaapp.stubs.ShadowGooglePlayServicesUtil;
import com.bralanex.topaapp.util.NetworkUtil;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** Runs the app in Robolectric against the backend replacement from stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtil.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
	/**
	 * Shared by every test in the class; subclasses read its data and files to check what the app
	 * sent and stored.
	 */
	protected static BackendServer server;

	@BeforeClass
	public static void startBackend() throws Exception {
		// As on Android, URLConnection.getContent() gives an image's stream; the JVM would decode it with AWT.
		try {
			// Returns null for non-image types, so the JVM keeps its own handlers for them. The
			// factory can be set only once per JVM.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// Set by an earlier test class in this JVM.
		}
		server = BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		server.stop();
	}

	@Before
	public void newQueue() {
		// Both fields are static and would survive from one test to the next in the same JVM;
		// clearing them makes each test start fresh.
		NetworkUtil.queue = null;
		NetworkUtil.tileSource = null;
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Idles the main looper, where Volley delivers, until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is measured in wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// Checked after the condition, so a condition that becomes true exactly at the
			// deadline still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Like waitFor, and moves the main looper's clock on too, for the screens' delayed retries and map listeners. */
	protected static void settle(BooleanSupplier condition) throws InterruptedException {
		waitFor(() -> {
			// Each poll moves looper time on by 100 ms, so runnables posted with a delay come due
			// as polling goes on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}
}
