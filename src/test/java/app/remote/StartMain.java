package app.remote;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches MainActivity as the launcher would, lets the main looper
 * run, and saves the screen as target/main-screen.png. As the system would, it runs the service
 * that the screen starts and binds to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The service runs before the screen starts, so its bind gets this instance.
        ConnectionService service = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1).get();
        // Robolectric does not start bound services by itself; the screen's bind is routed to this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
                service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Posted work runs before drawing, so the saved image shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Width and height come from the decor view's layout, done during setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the file throws.
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + png);
    }
}
