/*
 * Serves every playlist file as 4096 zero bytes under its /audio/ path, then handles each of the
 * three player classes in turn. For each it builds the activity from a launcher intent, runs
 * services until the list has a first row, draws the decor view into a bitmap and prints the row
 * titles. Each activity gets its own ServiceRunner, which is destroyed with the activity before
 * the next one starts. The server is stopped in finally, even if a start throws.
 */
package com.RalteVik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): launches each player activity under Robolectric as a user would,
 * runs the services it starts, serves the playlist's files on this machine, writes a PNG of each
 * screen under target/ and prints the track titles shown. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStart {

    @Test
    public void startPlayers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestHttpServer server = new TestHttpServer(47810);
        for (String file : app.getResources().getStringArray(R.array.playlist_files)) {
            // The served path is the part of the entry from /audio/ on, so an entry ending in
            // .../audio/a.mp3 is served at /audio/a.mp3. An entry without /audio/ makes indexOf
            // return -1, and substring then throws.
            server.serve(file.substring(file.indexOf("/audio/")), "audio/mpeg", new byte[4096]);
        }
        try {
            for (Class<? extends Activity> player : new Class[] {
                    Audioplayer_1597660238_8afaa9911e.class, Audioplayer_1597660238_9df0a46c20.class,
                    Audioplayer_1597660305_8108d6ae3f.class}) {
                start(app, player);
            }
        } finally {
            server.stop();
        }
    }

    private static void start(Application app, Class<? extends Activity> player) throws Exception {
        ServiceRunner services = new ServiceRunner(app);
        services.allowBinding(AudioCacheService.class);
        // A MAIN intent with the launcher category and the player's class name, the same shape of
        // intent a start from the home screen carries.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, player.getName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(player, launch).setup();
        Activity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        // Waits only for a first row, not the whole playlist, so the image shows whatever rows
        // were laid out by then.
        services.runUntil(() -> list.getChildCount() > 0);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode draws real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If target does not exist,
        // FileOutputStream throws.
        File png = new File("target", player.getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<String> titles = new ArrayList<>();
        // Titles are read from the same list the image was drawn from, in child order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title))
                    .getText().toString());
        }
        System.out.println(player.getSimpleName() + " shows " + titles + "; screen: " + png);
        // The activity is destroyed, then its services, so the next player starts with none of
        // this one's services running.
        controller.destroy();
        services.destroyAll();
    }
}
