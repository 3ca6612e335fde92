package com.dallano.randomdrums;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start command: plays the host's part, launches MainActivity as Android does, reports the
 * sounds loaded and saves the window as target/screen.png. Not a test: only -Dtest=StartApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.launch().get();
        ShadowSoundPool pool = Host.pool(activity);
        for (int sound : new int[] { R.raw.kick_dry, R.raw.snare8, R.raw.hh3, R.raw.crash6, R.raw.ride8,
                R.raw.darbuka, R.raw.darbuka2 }) {
            pool.notifyResourceLoaded(sound, true);
        }
        Host.idle();

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen.getAbsolutePath());
    }
}
