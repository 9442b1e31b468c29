package com.lantevo.scasmartcarassistant;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import server.WeatherService;

/**
 * The app's start under its host (not a test; README: mvn -q test-compile exec:exec@start).
 * Starts the weather stand-in and the app, gives it a GPS fix, lets it run a few seconds, then
 * prints the dashboard's texts and saves a picture of it as target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        WeatherService weather = new WeatherService(80, 294.15, "01d");
        Activity activity = Host.start().get();
        Host.fix(0, 0);
        Host.run(3);
        System.out.println(Host.screenTexts(activity.getWindow().getDecorView()));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the dashboard: target/dashboard.png");
        weather.stop();
    }
}
