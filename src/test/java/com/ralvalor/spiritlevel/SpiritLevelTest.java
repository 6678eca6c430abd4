/*
 * Drives the SpiritLevel activity through Robolectric, each test starting it with build or launch
 * and tearing it down in stop. Readings go in by filling the accelerometer shadow's sample buffer,
 * taps go to level.slv at coordinates the activity publishes, and waits poll shared fields because
 * layout and drawing run on their own threads. Checks compare pixels of the last frame the screen
 * shadow kept with the bitmaps the activity holds, and compare calibration and mode fields with
 * the "prefs" preferences. controller, level and screen are shared by all helpers and are set only
 * by build.
 */
package com.ralvalor.spiritlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import app.view.LinkClickListener;
import standin.AccelerometerShadow;
import standin.ScreenSurfaceShadow;

/**
 * The activity's jobs through the real activity, its layout and drawing threads, with the screen
 * and accelerometer stand-ins. Taps go to the view at the positions the layout published.
 */
@RunWith(RobolectricTestRunner.class)
public class SpiritLevelTest {

    /**
     * Gravity of 9.81 along y or along z; with the default epsilon UPRIGHT brings up the level
     * screen and FLAT the horizon screen, as the tests below expect.
     */
    private static final float[] UPRIGHT = {0, 9.81f, 0}, FLAT = {0, 0, 9.81f};
    // calibration readings: lying nearly flat, standing on the long side, standing upright
    private static final float[] TILTED = {1, -0.5f, 9.7f}, SIDE = {9.8f, 1, 0.3f}, STANDING = {0.2f, 9.6f, 0.3f};
    /**
     * Preference keys in the order beta, gamma, epsilon, x, y and z scale; assertCalibration and
     * preset read their values arrays by this order.
     */
    private static final String[] KEYS = {"Beta", "Gamma", "Epsilon", "Xmf", "Ymf", "Zmf"};

    /**
     * Null until build runs; a test may replace it by calling build again after its own teardown.
     */
    private ActivityController<SpiritLevel> controller;
    private SpiritLevel level;
    /**
     * The shadow of level.slv: frame() gives the last frame bitmap and posted() a count of frames
     * posted so far.
     */
    private ScreenSurfaceShadow screen;

    /**
     * Pause, stop and destroy end the activity's threads and sensor listener before the next test;
     * the null check covers a test that failed before build.
     */
    @After
    public void stop() {
        // After a second build this tears down the newer activity, so an earlier one must already
        // have been destroyed.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startShowsLoadingUntilTheLayoutIsDoneThenTheLevel() {
        // The shadow must be in place before build so the activity finds an accelerometer; the
        // no-accelerometer test skips this step.
        AccelerometerShadow.install(RuntimeEnvironment.getApplication());
        // The layout thread decodes its bitmaps through the AssetManager the app shares: holding its
        // lock keeps the layout at its first bitmap (loadingProgress 2) while the drawing thread runs.
        synchronized (RuntimeEnvironment.getApplication().getAssets()) {
            build();
            waitFor(() -> level.loadingProgress == 2);
            feed(UPRIGHT);
            Bitmap loading = screen.frame();
            // Touch stays off while loading, so taps made now would be ignored.
            assertFalse(level.touchEnabled);
            // the ring is drawn to 20 degrees of 360: blue at 10, still black at 180
            float c = level.screenWidth / 2, r = level.screenWidth * 0.25f, a = (float) Math.toRadians(10);
            int ring = loading.getPixel((int) (c + r * Math.cos(a)), (int) (level.screenHeight / 2 + r * Math.sin(a)));
            assertTrue(Color.red(ring) == 0 && Color.blue(ring) > Color.green(ring) && Color.green(ring) > 0);
            assertEquals(Color.BLACK, loading.getPixel((int) (c - r), (int) level.screenHeight / 2));
            // The grid's left edge is still black because no background has been drawn yet.
            assertEquals(Color.BLACK, loading.getPixel((int) level.layoutX + 5, (int) (level.layoutY + level.layoutHeight / 2)));
        }
        // Leaving the synchronized block releases the assets lock, so the layout can finish and
        // enable touch.
        waitFor(() -> level.touchEnabled);
        Bitmap shown = assertShows(level.levelBackgroundBitmap);
        // the dial ring below the dial centre
        float r = level.referenceDialRadius;
        // Matches a ring pixel of the dial bitmap with the screen pixel 0.85 radius below the dial
        // centre.
        assertEquals(level.referenceDialBitmap.getPixel((int) r, (int) (0.15f * r)),
                shown.getPixel((int) level.dialCenterX, (int) (level.dialCenterY + 0.85f * r)));
    }

    @Test
    public void readingsGiveTheTiltAnglesOnTheLevelScreen() {
        launch();
        // Worked case {3, 8, 4}: x = -8, y = 3, z = 4, n = sqrt(89) ≈ 9.43, so pitch ≈ 64.9, xTilt
        // ≈ 58.0, yTilt ≈ 18.5, zTilt ≈ 153.4 - 90 = 63.4 and roll ≈ -69.4 degrees.
        for (float[] v : new float[][] {UPRIGHT, {3, 8, 4}}) {
            feed(v);
            // With every buffered sample the same, the averaged raw value is the reading itself.
            assertEquals(v[1], level.rawY, 1e-4f);
            // the default epsilon of 90 turns the device axes a quarter: (x, y, z) reads as (-y, x, z)
            double x = -v[1], y = v[0], z = v[2], n = Math.sqrt(x * x + y * y + z * z);
            double zTilt = Math.toDegrees(Math.atan2(z, x)) - 90;
            assertEquals(Math.toDegrees(Math.acos(z / n)), level.pitchAngle, 0.01);
            assertEquals(-Math.toDegrees(Math.asin(x / n)), level.xTiltAngle, 0.01);
            assertEquals(Math.toDegrees(Math.asin(y / n)), level.yTiltAngle, 0.01);
            // atan2 runs from -180 to 180, so after subtracting 90 results below -180 wrap by 360;
            // UPRIGHT gives atan2(0, -9.81) = 180, hence 90.
            assertEquals(zTilt < -180 ? zTilt + 360 : zTilt, level.zTiltAngle, 0.01);
            assertEquals(Math.toDegrees(Math.atan2(x, y)), level.rollAngle, 0.01);
            assertTrue(level.drawSpiritLevel);
            assertShows(level.levelBackgroundBitmap);
        }
    }

    @Test
    public void flatReadingDrawsTheHorizonTapes() {
        launch();
        // FLAT reads pitch 0 under epsilon 90, so the view switches to the horizon screen.
        feed(FLAT);
        assertFalse(level.drawSpiritLevel);
        Bitmap shown = assertShows(level.horizonBackgroundBitmap);
        // red roll ticks and labels on the roll tape, yellow ones on the pitch tape
        assertTrue(count(shown, level.rollTapeX, level.rollTapeY, level.rollTapeWidth, level.rollTapeHeight,
                c -> Color.red(c) > 100 && Color.green(c) < 60 && Color.blue(c) < 60) > 60);
        assertTrue(count(shown, level.pitchTapeX, level.pitchTapeY, level.pitchTapeWidth, level.pitchTapeHeight,
                c -> Color.red(c) > 100 && Color.green(c) > 100 && Color.blue(c) < 60) > 60);
        // the roll ring at its size round its centre: ring at 0.9 of its radius, background beyond it
        float x = level.rollRingCenterX, y = level.rollRingCenterY, r = level.rollRingRadius;
        // The ring bitmap point (0.1r, r) and the screen point 0.9r left of the centre match only
        // when the bitmap is drawn unscaled with its corner at (x - r, y - r).
        assertEquals(level.rollRingBitmap.getPixel((int) (0.1f * r), (int) r), shown.getPixel((int) (x - 0.9f * r), (int) y));
        // The background bitmap is in layout coordinates, so layoutX and layoutY are taken off the
        // screen position.
        assertEquals(level.horizonBackgroundBitmap.getPixel((int) (x - 1.1f * r - level.layoutX), (int) (y - level.layoutY)),
                shown.getPixel((int) (x - 1.1f * r), (int) y));
    }

    @Test
    public void fiveHeldStepsApplyAndSaveTheCalibration() {
        launch();
        feed(TILTED);
        // TILTED under epsilon 90 reads as (0.5, 1, 9.7); acos(9.7 / 9.76) ≈ 6.6 degrees, proving
        // the later 0 comes from the calibration.
        assertTrue(level.pitchAngle > 6);
        enterCalibration();
        // each dot locks its own step
        hold(level.stepOneDotX, level.stepOneDotY, () -> level.stepOneLocked, "10000");
        hold(level.stepTwoDotX, level.stepTwoDotY, () -> level.stepTwoLocked, "11000");
        feed(SIDE);
        hold(level.stepThreeDotX, level.stepThreeDotY, () -> level.stepThreeLocked, "11100");
        hold(level.stepFourDotX, level.stepFourDotY, () -> level.stepFourLocked, "11110");
        feed(STANDING);
        // Step five ends the calibration, so the wait is on calibrationClosing rather than a step
        // flag.
        hold(level.stepFiveDotX, level.stepFiveDotY, () -> level.calibrationClosing, "11111");
        // the largest reading on each axis is scaled to 10
        assertCalibrationApplied(10 / 9.8f, 10 / 9.6f, 10 / 9.7f);
    }

    @Test
    public void skipAppliesTheCalibrationOnlyAfterStepsOneAndThree() {
        launch();
        enterCalibration();
        feed(TILTED);
        hold(level.stepOneDotX, level.stepOneDotY, () -> level.stepOneLocked, "10000");
        ShadowSoundPool sounds = shadowOf(level.soundPool);
        // Counted before the skip tap so a click from it would show as one more.
        int clicks = sounds.getResourcePlaybacks(R.raw.clcik).size();
        tapBox(level.skipButtonX, level.skipButtonY, level.skipButtonWidth, level.skipButtonHeight);
        frames(2);
        assertFalse(level.calibrationClosing);
        assertEquals(clicks, sounds.getResourcePlaybacks(R.raw.clcik).size()); // not even a click
        // 0 is the default stored at launch; -1 would mean no value, and anything else a
        // calibration saved too early.
        assertEquals(0, level.prefs.getFloat("Gamma", -1), 0);
        feed(SIDE);
        // "10100": step two was never held, yet step three locks.
        hold(level.stepThreeDotX, level.stepThreeDotY, () -> level.stepThreeLocked, "10100");
        tapBox(level.skipButtonX, level.skipButtonY, level.skipButtonWidth, level.skipButtonHeight);
        waitFor(() -> level.calibrationClosing);
        frames(2);
        // The skip path leaves the scales at 1, and the stored angles must still level TILTED and
        // SIDE.
        assertCalibrationApplied(1, 1, 1);
    }

    @Test
    public void cancelAndBackRestoreThePreviousCalibration() {
        // Beta, gamma, epsilon and the three scales, stored before launch so the start reads them.
        float[] previous = {10, 5, 80, 1.02f, 0.98f, 1.01f};
        preset(previous);
        launch();
        Runnable[] undos = {() -> tapBox(level.cancelButtonX, level.cancelButtonY, level.cancelButtonWidth, level.cancelButtonHeight),
                level::onBackPressed};
        for (Runnable undo : undos) {
            enterCalibration();
            feed(TILTED);
            hold(level.stepOneDotX, level.stepOneDotY, () -> level.stepOneLocked, "10000");
            // as if the calibration had changed meanwhile
            level.betaAngle = level.gammaAngle = level.epsilonAngle = 0;
            level.scaleX = level.scaleY = level.scaleZ = 2;
            undo.run();
            assertCalibration(previous);
            assertFalse(level.stepOneLocked);
            // Waiting to leave calibration lets the next enterCalibration see calibrating turn
            // true again.
            waitFor(() -> !level.calibrating);
        }
        level.onBackPressed(); // on the level screen back closes the activity
        assertTrue(level.isFinishing());
    }

    @Test
    public void clearCalResetsAndSavesTheDefaults() {
        // Any values other than the defaults, so clearing shows in both fields and preferences.
        preset(10, 5, 80, 1.02f, 0.98f, 1.01f);
        launch();
        enterCalibration();
        tapBox(level.clearButtonX, level.clearButtonY, level.clearButtonWidth, level.clearButtonHeight);
        assertCalibration(0, 0, level.defaultEpsilon, 1, 1, 1);
        assertEquals(90, level.defaultEpsilon, 0);
    }

    @Test
    public void zeroKeepsTheRollAsReferenceAndResetReleasesIt() {
        launch();
        // From the worked case above, the roll here is about -69.4 degrees.
        feed(3, 8, 4);
        float roll = level.rollAngle;
        tap(level.rollLockX, level.rollLockY);
        assertTrue(level.rollLocked);
        assertEquals(roll, level.lockedRoll, 1e-3f);
        // the roll moves on, the reference the view measures the roll text from stays
        // (relativeRoll = roll - referenceRoll)
        feed(UPRIGHT);
        // UPRIGHT reads roll atan2(-9.81, 0) = -90 while the reference keeps the earlier roll.
        assertEquals(-90, level.rollAngle, 0.01f);
        assertEquals(level.lockedRoll, level.referenceRoll, 0);
        tap(level.resetIconX, level.resetIconY);
        assertFalse(level.rollLocked);
        // Two frames pass before reading referenceRoll so the release has reached it.
        frames(2);
        assertEquals(0, level.referenceRoll, 0);
        ShadowSoundPool sounds = shadowOf(level.soundPool);
        assertTrue(sounds.getResourcePlaybacks(R.raw.smash2).isEmpty());
        // A second reset with no lock plays smash2 at volume 0.1, the only smash2 play here.
        tap(level.resetIconX, level.resetIconY); // nothing to release: the quiet sound
        assertEquals(0.1f, sounds.getResourcePlaybacks(R.raw.smash2).get(0).leftVolume, 0);
        // Three taps gave two clicks.
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.clcik).size());
    }

    @Test
    public void holdIconFreezesTheAnglesUntilTappedAgain() {
        launch();
        feed(3, 8, 4);
        tap(level.holdIconX, level.holdIconY);
        assertTrue(level.readingsHeld);
        // Waiting two frames lets the held angles settle before they are captured.
        frames(2);
        float pitch = level.pitchAngle, roll = level.rollAngle;
        feed(UPRIGHT);
        assertEquals(pitch, level.pitchAngle, 0);
        assertEquals(roll, level.rollAngle, 0);
        tap(level.holdIconX, level.holdIconY);
        assertFalse(level.readingsHeld);
        frames(2);
        // After release the next UPRIGHT frame gives roll -90 again.
        assertEquals(-90, level.rollAngle, 0.01f);
    }

    @Test
    public void modeButtonsSetAndSaveTheLockAndTheScreen() {
        launch();
        feed(UPRIGHT);
        tapBox(level.levelModeButtonX, level.levelModeButtonY, level.levelModeButtonWidth, level.levelModeButtonHeight);
        // The level button locks the mode on the level screen and saves both flags.
        assertMode(true, true);
        feed(FLAT); // locked: the level stays
        assertShows(level.levelBackgroundBitmap);
        tapBox(level.horizonModeButtonX, level.horizonModeButtonY, level.horizonModeButtonWidth, level.horizonModeButtonHeight);
        assertMode(true, false);
        feed(UPRIGHT); // locked: the horizon stays
        assertShows(level.horizonBackgroundBitmap);
        tapBox(level.autoModeButtonX, level.autoModeButtonY, level.autoModeButtonWidth, level.autoModeButtonHeight);
        assertFalse(level.locked);
        // The default true means false can only come from a stored value.
        assertFalse(level.prefs.getBoolean("locked", true));
        assertShows(level.levelBackgroundBitmap); // follows the pitch again
    }

    @Test
    public void savedSettingsAreReadBackByTheNextStart() {
        launch();
        feed(UPRIGHT);
        // The first start stored the defaults: angles 0, 0 and 90, scales 1.
        assertCalibration(0, 0, 90, 1, 1, 1); // the first start stores the defaults
        assertMode(false, true);
        // Fields are set without saving; the restart expects them back, so the tap or the teardown
        // must write them.
        level.betaAngle = 12;
        level.gammaAngle = 3;
        level.epsilonAngle = 75;
        level.scaleX = 1.1f;
        level.scaleY = 0.9f;
        level.scaleZ = 1.05f;
        tapBox(level.horizonModeButtonX, level.horizonModeButtonY, level.horizonModeButtonWidth, level.horizonModeButtonHeight);
        controller.pause().stop().destroy();
        // The new activity reads mode and calibration at start, before its layout is done.
        build();
        assertTrue(level.locked);
        assertFalse(level.drawSpiritLevel);
        assertCalibration(12, 3, 75, 1.1f, 0.9f, 1.05f);
    }

    @Test
    public void withoutAccelerometerToastAndNoListener() {
        build();
        // Idling the main looper lets the posted toast show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Accelerometer Sensor Detected!", ShadowToast.getTextOfLatestToast());
        AccelerometerShadow sensors = AccelerometerShadow.of(level.sensorManager);
        assertTrue(sensors.getListeners().isEmpty());
        // A rate of -1 shows the activity never registered for sensor samples.
        assertEquals(-1, sensors.samplingRate);
    }

    @Test
    public void permissionResultPicksTheRateAtTheNextResume() {
        launch();
        AccelerometerShadow sensors = AccelerometerShadow.of(level.sensorManager);
        // Before any permission result the game rate is used.
        assertEquals(SensorManager.SENSOR_DELAY_GAME, sensors.samplingRate); // asked for, not yet granted
        // Request code 7 granted gives the fastest rate; code 8 is ignored; code 7 denied returns
        // to the game rate.
        int[][] results = {{7, PackageManager.PERMISSION_GRANTED}, {8, PackageManager.PERMISSION_DENIED},
                {7, PackageManager.PERMISSION_DENIED}};
        int[] rates = {SensorManager.SENSOR_DELAY_FASTEST, SensorManager.SENSOR_DELAY_FASTEST, SensorManager.SENSOR_DELAY_GAME};
        for (int i = 0; i < 3; i++) {
            int before = sensors.samplingRate;
            level.onRequestPermissionsResult(results[i][0],
                    new String[] {Manifest.permission.HIGH_SAMPLING_RATE_SENSORS}, new int[] {results[i][1]});
            // A result changes nothing right away; the new rate applies at the next resume.
            assertEquals(before, sensors.samplingRate);
            Thread drawing = level.slv.drawThread;
            controller.pause();
            // Pause ends the drawing thread; resume starts a new one, so the old reference is
            // checked.
            assertFalse(drawing.isAlive());
            assertFalse(sensors.hasListener(level));
            controller.resume();
            assertTrue(level.slv.drawThread.isAlive());
            assertTrue(sensors.hasListener(level));
            assertEquals(rates[i], sensors.samplingRate);
        }
    }

    @Test
    public void buttonTapPlaysTheClickLoadedOnResume() {
        launch();
        tapBox(level.levelModeButtonX, level.levelModeButtonY, level.levelModeButtonWidth, level.levelModeButtonHeight);
        ShadowSoundPool sounds = shadowOf(level.soundPool);
        assertTrue(sounds.wasResourcePlayed(R.raw.clcik));
        // Button clicks play at volume 0.7, compared with 0.1 for the quiet reset sound.
        assertEquals(0.7f, sounds.getResourcePlaybacks(R.raw.clcik).get(0).leftVolume, 0);
    }

    @Test
    public void infoBoxOpensOneDialogWithTheInfoPage() {
        launch();
        tapInfoBox();
        tapInfoBox();
        // The second tap must not open a second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = (WebView) find(dialog.getWindow().getDecorView(), v -> v instanceof WebView);
        assertEquals("file:///android_asset/index_spiritlevel.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void infoLinksOpenTheirAddresses() {
        launch();
        tapInfoBox();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String[][] links = {{" Tap here for more apps from Sample Apps", LinkClickListener.MORE_APPS_URL},
                {"Tap here for Privacy Policy", LinkClickListener.PRIVACY_POLICY_URL}};
        for (String[] link : links) {
            // Text must match exactly, leading space included; find returns the first match depth
            // first.
            find(root, v -> v instanceof TextView && link[0].equals(((TextView) v).getText().toString())).performClick();
            // getNextStartedActivity takes the intent off the queue, so each link sees only its
            // own.
            Intent intent = shadowOf(level).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
    }

    // ---- helpers

    private void launch() {
        AccelerometerShadow.install(RuntimeEnvironment.getApplication());
        build();
        waitFor(() -> level.touchEnabled);
    }

    private void build() {
        // setup runs the activity from create through resume and makes it visible.
        controller = Robolectric.buildActivity(SpiritLevel.class).setup();
        level = controller.get();
        // The screen shadow belongs to this activity's view, so it changes with each build.
        screen = Shadow.extract(level.slv);
    }

    /**
     * Polls every 2 ms against the wall clock and fails with "timed out" after 5 seconds.
     */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until n more frames are posted; the last of them was computed after this call. */
    private void frames(int n) {
        // The target is taken before waiting; with 40 posted, frames(2) waits for 42.
        long target = screen.posted() + n;
        waitFor(() -> screen.posted() >= target);
    }

    /** Fills the whole sample buffer with one reading, so the averaged reading is that reading. */
    private void feed(float... v) {
        AccelerometerShadow sensors = AccelerometerShadow.of(level.sensorManager);
        // 100 sends fill every slot of the sample buffer, so no older reading is left in the
        // average.
        for (int i = 0; i < 100; i++) {
            sensors.send(v[0], v[1], v[2]);
        }
        // Two frames make sure one was computed from the new readings.
        frames(2);
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent; the view's handling of a single down is what the taps rely
        // on.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        level.slv.dispatchTouchEvent(down);
        // The event is recycled once dispatched, so the view must not keep it.
        down.recycle();
    }

    private void tapBox(float x, float y, float width, float height) {
        tap(x + width / 2, y + height / 2);
    }

    private void tapInfoBox() {
        tapBox(level.infoBoxX, level.infoBoxY, level.infoBoxWidth, level.infoBoxHeight);
    }

    private void enterCalibration() {
        tap(level.calibrateButtonX, level.calibrateButtonY);
        waitFor(() -> level.calibrating);
    }

    /** Holds a dot for 2.1 s by moving the touch stamps back, then checks the step locks (dots 1 to 5). */
    private void hold(float x, float y, BooleanSupplier done, String locks) {
        tap(x, y);
        // 2100 ms is past the two seconds a hold needs; all five stamps move since any dot may be
        // held.
        long past = System.currentTimeMillis() - 2100;
        level.touchTimeOne = level.touchTimeTwo = level.touchTimeThree = level.touchTimeFour = level.touchTimeFive = past;
        waitFor(done);
        // Two frames let every lock flag settle before the five are read.
        frames(2);
        boolean[] flags = {level.stepOneLocked, level.stepTwoLocked, level.stepThreeLocked, level.stepFourLocked, level.stepFiveLocked};
        StringBuilder shown = new StringBuilder();
        for (boolean flag : flags) {
            shown.append(flag ? '1' : '0');
        }
        assertEquals(locks, shown.toString());
    }

    /** The applied calibration is saved, has the given scales and makes the step readings read level. */
    private void assertCalibrationApplied(float scaleX, float scaleY, float scaleZ) {
        // Passing the level's own values to assertCalibration checks that preferences hold what
        // the fields hold.
        assertTrue(level.calibrated);
        assertCalibration(level.betaAngle, level.gammaAngle, level.epsilonAngle, scaleX, scaleY, scaleZ);
        // The step readings must now read level: TILTED gives pitch 0 and SIDE gives roll 0,
        // within 0.1 degree.
        feed(TILTED);
        assertEquals(0, level.pitchAngle, 0.1f);
        feed(SIDE);
        assertEquals(0, level.rollAngle, 0.1f);
    }

    private void assertCalibration(float... values) {
        float[] fields = {level.betaAngle, level.gammaAngle, level.epsilonAngle, level.scaleX, level.scaleY, level.scaleZ};
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(KEYS[i], values[i], fields[i], 1e-4f);
            // A missing key yields NaN, which fails the comparison.
            assertEquals(KEYS[i], values[i], level.prefs.getFloat(KEYS[i], Float.NaN), 1e-4f);
        }
    }

    private void assertMode(boolean locked, boolean spiritLevel) {
        assertEquals(locked, level.locked);
        assertEquals(spiritLevel, level.drawSpiritLevel);
        // The default is the opposite of the expected value, so an unsaved flag fails.
        assertEquals(locked, level.prefs.getBoolean("locked", !locked));
        assertEquals(spiritLevel, level.prefs.getBoolean("drawSpiritLevel", !spiritLevel));
    }

    private static void preset(float... values) {
        // Mode 0 is MODE_PRIVATE; commit writes at once, before the activity reads the file.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit();
        for (int i = 0; i < KEYS.length; i++) {
            editor.putFloat(KEYS[i], values[i]);
        }
        editor.commit();
    }

    /** Waits for a new frame and checks that it shows the background at the grid's left edge. */
    private Bitmap assertShows(Bitmap background) {
        frames(2);
        Bitmap shown = screen.frame();
        // Five pixels into the grid at half its height, away from the drawn content.
        int y = (int) (level.layoutHeight / 2);
        // The background is in layout coordinates, the frame in screen coordinates, hence the
        // layoutX and layoutY offsets.
        assertEquals(background.getPixel(5, y), shown.getPixel((int) level.layoutX + 5, (int) level.layoutY + y));
        return shown;
    }

    private static int count(Bitmap bitmap, float left, float top, float width, float height, Predicate<Integer> colour) {
        int n = 0;
        // x and y start at the rounded-down edge and run while below the far edge, so partly
        // covered pixels count.
        for (int x = (int) left; x < left + width; x++) {
            for (int y = (int) top; y < top + height; y++) {
                n += colour.test(bitmap.getPixel(x, y)) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Depth-first search in child order that returns the first matching view or null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
