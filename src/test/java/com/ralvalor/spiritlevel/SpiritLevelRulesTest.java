package com.ralvalor.spiritlevel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.Sensor;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rules inside the activity, on a bare instance with no threads. The app's package is
 * instrumented so that its System.currentTimeMillis reads Robolectric's clock, which stands still:
 * sample ages are then exact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralvalor.spiritlevel")
public class SpiritLevelRulesTest {

    private final SpiritLevel level = new SpiritLevel();

    @Test
    public void orientOffsetIsTheHeadingFrom0To360() {
        float[][] cases = {{2, 1}, {-1, 2}, {-2, -1}, {1, -2}, {1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        for (float[] c : cases) {
            double heading = (Math.toDegrees(Math.atan2(c[1], c[0])) + 360) % 360;
            assertEquals(c[0] + "," + c[1], heading, SpiritLevel.vectorAngle(c[0], c[1]), 1e-4);
        }
        assertEquals(90, SpiritLevel.vectorAngle(0, 0), 0);
    }

    @Test
    public void samplesWeighByAgeInA1200MsWindow() {
        // a 100 ms old sample weighs 5 × 100 = 500, a 600 ms old one 1200 − 600 = 600, and one over
        // 1200 ms old ends the walk, so the one behind it is not read
        sample(99, 100, 1);
        sample(98, 600, 12);
        sample(97, 1500, 1000);
        sample(96, 300, 1000);
        level.sampleCount = 100;
        assertRaw((500 * 1 + 600 * 12) / 1100f);
        level.sampleCount = 1; // before the buffer fills only the written slots count
        assertRaw(1);
        sample(99, 1300, 7); // all too old: the newest alone
        level.sampleCount = 100;
        assertRaw(7);
        // after a long run every buffered sample still counts once: 50 of 3 and 50 of 13, all 300 ms old
        for (int i = 0; i < 250; i++) {
            level.onSensorChanged(SensorEventBuilder.newBuilder().setValues(new float[] {i < 200 ? 3 : 13, 0, 0})
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build());
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertRaw(8);
    }

    @Test
    public void tiltAndRollWrapIntoPlusMinus180() {
        // with no calibration (epsilon 0 on a bare instance) the reading is the corrected vector
        for (float[] v : new float[][] {{0.5f, -0.5f, -0.7f}, {-0.5f, -0.5f, 0.7f}}) {
            sample(99, 100, v[0]);
            level.ySamples[99] = v[1];
            level.zSamples[99] = v[2];
            level.sampleCount = 1;
            level.computeUserOrientation();
            double z = Math.toDegrees(Math.atan2(v[2], v[0])) - 90;
            assertEquals(z < -180 ? z + 360 : z, level.zTiltAngle, 1e-3);
            assertEquals(Math.toDegrees(Math.atan2(v[0], v[1])), level.rollAngle, 1e-3);
        }
    }

    @Test
    public void calibrationScalesAndAveragesTheFirstStep() {
        level.maxAbsX = 10;
        level.maxAbsY = 5;
        level.maxAbsZ = 4;
        // once the last step ran, each axis scales its largest reading to 10: (2, 0, 0.8) -> (2, 0, 2)
        calibrate(true, false, new float[] {2, 0, 0.8f}, null);
        assertCalibration(0, 45, 1, 2, 2.5f);
        calibrate(false, false, new float[] {2, 0, 0.8f}, null);
        assertCalibration(0, Math.toDegrees(Math.atan2(2, 0.8)), 1, 1, 1);
        // averaging: the mean of the two first-step points, (1, 1, 2)
        calibrate(false, true, new float[] {2, 0, 2}, new float[] {0, 2, 2});
        assertCalibration(45, Math.toDegrees(Math.acos(2 / Math.sqrt(6))), 1, 1, 1);
    }

    @Test
    public void fourthStepAveragesCloseHeadingsAndDifferencesOppositeOnes() {
        // a first point straight along z gives beta 90 and gamma 0, so the points below come out
        // at the headings they are made for; epsilon is 90 minus the heading used. Opposite points
        // are differenced, which cancels an offset they share.
        calibrate(false, false, new float[] {0, 0, 10}, null);
        level.fullAveraging = true;
        for (float[] h : new float[][] {{10, 30, 70, 0}, {10, 190, 80, 0.5f}}) {
            point(h[0], false);
            point(h[1], true);
            level.standingX += h[3];
            level.standingY += h[3];
            level.standingTurnedX += h[3];
            level.standingTurnedY += h[3];
            level.applyCalibration();
            assertEquals(h[2], level.epsilonAngle, 1e-3);
        }
    }

    private void sample(int slot, long age, float x) {
        level.sampleTimes[slot] = ShadowSystem.currentTimeMillis() - age;
        level.xSamples[slot] = x;
        level.sampleIndex = 0; // the newest sample sits one behind, in slot 99
    }

    private void assertRaw(float x) {
        level.computeUserOrientation();
        assertEquals(x, level.rawX, 1e-4);
    }

    private void calibrate(boolean scaleReady, boolean averaging, float[] first, float[] second) {
        level.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        level.scaleReady = scaleReady;
        level.averaging = averaging;
        level.fullAveraging = false;
        level.flatX = first[0];
        level.flatY = first[1];
        level.flatZ = first[2];
        if (second != null) {
            level.flatTurnedX = second[0];
            level.flatTurnedY = second[1];
            level.flatTurnedZ = second[2];
        }
        level.applyCalibration();
    }

    private void assertCalibration(double beta, double gamma, float x, float y, float z) {
        assertEquals(beta, level.betaAngle, 1e-3);
        assertEquals(gamma, level.gammaAngle, 1e-3);
        assertEquals(x, level.scaleX, 1e-6);
        assertEquals(y, level.scaleY, 1e-6);
        assertEquals(z, level.scaleZ, 1e-6);
    }

    /** Sets the third-step point (or with end the fourth) to come out at the heading h after beta 90. */
    private void point(float h, boolean end) {
        float x = (float) (-9.8 * Math.sin(Math.toRadians(h)));
        float y = (float) (9.8 * Math.cos(Math.toRadians(h)));
        if (end) {
            level.standingTurnedX = x;
            level.standingTurnedY = y;
        } else {
            level.standingX = x;
            level.standingY = y;
        }
    }
}
