/*
 * Runs the SpiritLevel activity under Robolectric, feeds it one fixed accelerometer reading over
 * and over, then saves the last frame drawn to its surface as a PNG and prints the angles and mode
 * the activity worked out. The accelerometer has to be added before setup(), because the activity
 * looks for the sensor while it starts. The surface shadow and the sensor shadow are then taken
 * from the running activity and driven from the test thread.
 */
package com.ralvalor.spiritlevel;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import standin.AccelerometerShadow;
import standin.ScreenSurfaceShadow;

/**
 * The start: launches SpiritLevel with the screen and accelerometer stand-ins, sends it the
 * reading in -Dreading=x,y,z (m/s², default 0,9.81,0: held upright) for 1.5 s, and writes the
 * screen to -Dscreen (default target/screen.png). Run with mvn -q test -Dtest=StartSpiritLevel.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSpiritLevel {

    @Test
    public void start() throws Exception {
        // The property is split without checks, so fewer than three fields makes reading[2] throw,
        // and a field that is not a number makes parseFloat throw; either fails the test.
        String[] reading = System.getProperty("reading", "0,9.81,0").split(",");
        File file = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        AccelerometerShadow.install(RuntimeEnvironment.getApplication());
        // setup() runs create, start and resume, so the activity registers its listener for the
        // accelerometer installed just above.
        ActivityController<SpiritLevel> controller = Robolectric.buildActivity(SpiritLevel.class).setup();
        SpiritLevel level = controller.get();
        ScreenSurfaceShadow screen = Shadow.extract(level.slv);
        AccelerometerShadow accelerometer = AccelerometerShadow.of(level.sensorManager);
        // 75 readings 20 ms apart give the 1.5 s; send() calls the listeners on this thread.
        for (int i = 0; i < 75; i++) {
            accelerometer.send(Float.parseFloat(reading[0]), Float.parseFloat(reading[1]), Float.parseFloat(reading[2]));
            Thread.sleep(20);
        }
        // This is a copy of the last posted frame; if the activity never posted one, it is the
        // blank bitmap the screen began with.
        Bitmap frame = screen.frame();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.printf("screen: %s%npitch %.1f, roll %.1f, x tilt %.1f, y tilt %.1f, z tilt %.1f, %s screen%n", file,
                level.pitchAngle, level.rollAngle, level.xTiltAngle, level.yTiltAngle, level.zTiltAngle,
                level.drawSpiritLevel ? "level" : "horizon");
        // Runs the rest of the lifecycle in order, so the activity is torn down as it would be on
        // a device.
        controller.pause().stop().destroy();
    }
}
