// Launcher of the start command (mvn -B test -Dtest=StartApp), a stand-in for a device: runs the app in Robolectric
// against the backend replacement and saves a picture of each screen it reaches under target/screens/.
package com.bralanex.topaapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtil.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Activity splash = launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
            save(splash, 1);
            Activity next = launch(shadowOf(splash).getNextStartedActivity());
            save(next, 2);
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Lets the screen's answers, handlers and timers run for a few seconds, or until it opens another screen. */
    private static void run(Activity screen) throws InterruptedException {
        for (int i = 0; i < 60 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Runs and draws the screen three times: the map asks for its tiles, then loads them, then shows them. */
    private static void save(Activity screen, int n) throws Exception {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 3; i++) {
            run(screen);
            decor.draw(new Canvas(bitmap));
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + n + ": " + screen.getClass().getSimpleName());
    }
}
