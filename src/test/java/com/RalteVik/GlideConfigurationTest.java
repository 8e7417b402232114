/*
 * Checks that a 16x16 JPEG, decoded through Glide, comes out as an ARGB_8888 bitmap rather than
 * Glide's default for JPEGs. Native graphics mode makes Robolectric encode and decode real pixels.
 */
package com.RalteVik;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {

    @Test
    public void jpegDecodedThroughGlideComesOutArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap source = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The blue square is compressed to JPEG at quality 90 in memory. These bytes are then
        // loaded through Glide.
        source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // Glide 3 decodes a JPEG, which has no alpha, as RGB_565 unless a module asks otherwise.
        FutureTarget<Bitmap> target = Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(16, 16);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // target.get blocks until decoding ends, and Glide completes requests on the main thread.
        // So the wait runs on a second thread while this thread idles the main looper every 5 ms.
        Future<Bitmap> decoded = executor.submit(() -> target.get());
        while (!decoded.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        executor.shutdown();

        // decoded.get cannot block here, because the loop above ends only once the future is done.
        assertEquals(Bitmap.Config.ARGB_8888, decoded.get().getConfig());
    }
}
