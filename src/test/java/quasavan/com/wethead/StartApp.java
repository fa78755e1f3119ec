package quasavan.com.wethead;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pelrirex.com.easyfragments.NSFragmentManager;

/**
 * Starts the app as its host does, from the launcher activity against the stand-in game server, and shows where it
 * arrives: mvn test -Dtest=StartApp (not part of mvn test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Launcher.startGameServer();
        System.out.println("Game server: " + API.ENDPOINT_LOGIN);
        MainActivity main = Launcher.loginToMain();
        System.out.println("Reached " + main.getClass().getSimpleName() + " showing "
                + NSFragmentManager.getInstance().getCurrentFragment().getClass().getSimpleName());

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
