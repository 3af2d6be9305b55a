package com.belnenex.nsa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubserver.StubServer;

/**
 * The README's start: starts the stand-in server, points the app at it, starts the app from its
 * launcher activity under Robolectric, lets the app's own routing run, then prints what the screen
 * shows and saves a picture of it to target/start-screen.png. Run it with
 * {@code mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        System.out.println("Stand-in server: " + server.baseUrl());
        try {
            AppDriver app = new AppDriver();
            app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            // Follow the activities the app starts until it settles on one.
            for (int step = 0; step < 10; step++) {
                app.advance(5000);
                Intent next = app.nextStartedActivity();
                if (next == null) {
                    break;
                }
                app.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
            System.out.println("Screen:\n" + app.screen());
            File picture = new File("target/start-screen.png");
            save(app.roots(), picture);
            System.out.println("Picture: " + picture.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Draws the activity and, over it, the dialogs showing, centred as their windows are. */
    private static void save(List<View> roots, File file) throws Exception {
        View activity = roots.get(roots.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(activity.getWidth(), activity.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        activity.draw(canvas);
        for (int i = roots.size() - 2; i >= 0; i--) {
            View dialog = roots.get(i);
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - dialog.getWidth()) / 2f, (bitmap.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
