/*
 * START COMMAND (stubs/): does the host's part of starting the app here. It starts the replacement
 * server, points QueryUtils at it, launches InitActivity under Robolectric as the launcher would,
 * follows it to MainActivity and saves a PNG of each screen it reaches under target/pantallas/.
 *
 * Run it with: mvn -B test -Dtest=ArrancarApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package servidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solberex.gasolineras.InitActivity;
import com.solberex.gasolineras.MainActivity;
import com.solberex.gasolineras.R;
import com.solberex.gasolineras.utils.QueryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrancarApp {

    @Test
    public void arrancar() throws Exception {
        // Frames come only when the run advances the clock, so endless animations cannot hold it.
        ShadowChoreographer.setPaused(true);
        // As on a phone with animations switched off: the reveal animator of the splash never ends
        // under Robolectric's native graphics.
        android.animation.ValueAnimator.setDurationScale(0);
        ServidorGasolineras servidor = ServidorGasolineras.iniciar(0);
        System.setProperty(QueryUtils.PROPIEDAD_SERVIDOR, servidor.url());
        try {
            InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
            pantalla(init, "init");
            Intent siguiente = null;
            for (int i = 0; i < 300 && siguiente == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                siguiente = shadowOf(init).getNextStartedActivity();
            }
            if (siguiente == null) throw new AssertionError("InitActivity did not open MainActivity");
            System.out.println("InitActivity downloaded the feed from " + servidor.url() + " and opened " + siguiente.getComponent().getShortClassName());

            MainActivity main = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("MainActivity shows " + main.getSupportActionBar().getTitle() + " ("
                    + main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame).getClass().getSimpleName() + ")");
            pantalla(main, "main");
        } finally {
            System.clearProperty(QueryUtils.PROPIEDAD_SERVIDOR);
            servidor.parar();
        }
    }

    private static void pantalla(Activity activity, String nombre) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View vista = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
        vista.draw(new Canvas(bitmap));
        File fichero = new File("target/pantallas/" + nombre + ".png");
        fichero.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(fichero)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Saved " + fichero.getPath());
    }
}
