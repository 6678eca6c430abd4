/*
 * Turns accelerometer events into calibrated tilt angles for a spirit level, and handles its
 * calibration and button touches. onSensorChanged writes each event into a 100-slot ring of
 * samples and times. computeUserOrientation holds the same object lock, averages the recent
 * samples by age, applies beta, gamma, the per-axis scales and epsilon, and writes the pitch, tilt
 * and roll fields. The five calibrateStep methods capture raw averages and axis maxima;
 * applyCalibration turns them into new beta, gamma, epsilon and scales, which saveSettings stores
 * under the keys onCreate reads back. onTouch routes taps, and onResume and onPause start and stop
 * the draw thread, sounds and sensor listener.
 */
package com.ralvalor.spiritlevel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import drawable.DispatchTask;
import app.view.LinkClickListener;
import app.view.SpiritLevelView;

/**
 * Spirit level activity: averages accelerometer samples into tilt angles and
 * handles the calibration and button touches.
 */
public class SpiritLevel extends Activity implements SensorEventListener, View.OnTouchListener {

	/**
	 * Fetched in onResume and used again in onPause to unregister, so onPause relies on onResume
	 * having run first.
	 */
	public SensorManager sensorManager;	
	/**
	 * Created and started once in onCreate and never restarted; onPause joins it only while it is
	 * still alive.
	 */
	public Thread layoutThread;
	/**
	 * Chooses the sensor rate in onResume: SENSOR_DELAY_FASTEST when true, SENSOR_DELAY_GAME
	 * otherwise. onCreate sets it, and so does onRequestPermissionsResult for request code 7.
	 */
	public boolean permissionGranted = false;
	
	/**
	 * Left and right volume for every click sound; the refusal sound plays at 0.1 instead.
	 */
	public final float clickVolume = 0.7f;
	public final boolean soundEnabled = true;
	// for Audio
	public SoundPool soundPool;
	/**
	 * Each play site skips the sound while its id is 0; both ids are loaded again on every
	 * onResume because the pool is rebuilt there.
	 */
	public int clickSoundId;
	/**
	 * Played at volume 0.1 when a tap hits a control that cannot act now, such as a locked or busy
	 * dot, or the reset icon when no roll lock is set.
	 */
	public int smashSoundId;
	
	public Canvas canvas;
	public Paint angleTextPaint, inverseAngleTextPaint, messagePaint, clearTextPaint, clearTextPressedPaint, cancelTextPaint,
	cancelTextPressedPaint, skipTextPaint, skipTextPressedPaint, skipTextDisabledPaint, clearFillPaint, cancelFillPaint, skipFillPaint,
	clearFillPressedPaint, cancelFillPressedPaint, skipFillPressedPaint, skipFillDisabledPaint, buttonBorderPaint, buttonBorderPressedPaint,
	highlightPaint, fadePaint, warningPaint, progressPaint, stepTextPaint, stepDoneTextPaint, stepShadowPaint, gridPaint, rollValuePaint,
	rollLabelPaint, pitchValuePaint, pitchLabelPaint, rollTickTextPaint, pitchTickTextPaint, rollMajorTickPaint, pitchMajorTickPaint,
	midTickPaint, minorTickPaint, rollCenterLinePaint, pitchCenterLinePaint, infoBoxPaint, dimPaint;
	/**
	 * Opened in onCreate; saveSettings writes through it, so saveSettings must not run before
	 * onCreate.
	 */
	public SharedPreferences prefs;
	/**
	 * Holds the message shown by onResume when the device lists no accelerometer.
	 */
	public Toast toast;
	/**
	 * Degrees, 0, 90, 180 or 270, taken from the display rotation in onCreate; the default epsilon
	 * is this value plus 90.
	 */
	public float displayRotation;
	/**
	 * Content view; onResume sets its running flag and starts a new drawThread, and onPause clears
	 * the flag and joins that thread.
	 */
	public SpiritLevelView slv;
	
	// for display
	public int screenDensityDpi;
	/**
	 * Pixel size read in onCreate; the info dialog is sized to 95% of each.
	 */
	public float screenWidth, screenHeight;
	/**
	 * Control geometry tested by the touch code, plus the outputs pitchAngle, xTiltAngle,
	 * zTiltAngle, yTiltAngle and rollAngle written by computeUserOrientation. Rectangles are hit
	 * when the point lies strictly between x and x + width, and circles when it lies within a
	 * radius of the centre.
	 */
	public float clearButtonX, clearButtonY, clearButtonWidth, clearButtonHeight, cancelButtonX, cancelButtonY, cancelButtonWidth, cancelButtonHeight,
	autoModeButtonX, autoModeButtonY, autoModeButtonWidth, autoModeButtonHeight, 
	horizonModeButtonX, horizonModeButtonY, horizonModeButtonWidth, horizonModeButtonHeight,
	skipButtonX, skipButtonY, skipButtonWidth, skipButtonHeight, 
	levelModeButtonX, levelModeButtonY, levelModeButtonWidth, levelModeButtonHeight,
	holdIconX, holdIconY, holdIconSize, rollLockX, rollLockY, resetIconRadius, rollLockRadius, dotRadius,
	calibrateButtonX, calibrateButtonY,
	stepOneDotX, stepOneDotY, stepTwoDotX, stepTwoDotY, stepThreeDotX, stepThreeDotY, stepFourDotX, stepFourDotY,
	stepFiveDotX, stepFiveDotY, resetIconX, resetIconY, stepOneTickX, stepOneTickY, stepTwoTickX, stepTwoTickY,
	stepThreeTickX, stepThreeTickY, stepFourTickX, stepFourTickY, stepFiveTickX, stepFiveTickY, messageCenterX, messageCenterY,
	clearTextHalfWidth, rollBubbleRadius, rollRingRadius, rollBubbleStep,
	rollRingCenterX, rollRingCenterY, rollTapeY, rollTapeHeight,
	rollTapeX, rollTapeWidth, tickRadius, pitchTapeY, angleTextHalfWidth, pitchTapeHeight, pitchTapeX,
	pitchTapeWidth, referenceDialRadius, rollLabelY, dialRadius, 
	angleTextSize, inverseAngleTextSize, pitchLabelY, messageTextSize, rollValueTextSize,
	stepTextSize, pitchValueTextSize, rollLabelTextSize, pitchLabelTextSize,
	tickTextSize, rollValueHalfWidth, pitchValueHalfWidth,
	rollLabelHalfWidth, pitchLabelHalfWidth, 
	infoBoxWidth, infoBoxHeight, 
	infoBoxX, infoBoxY, clearTextSize, cancelTextSize, skipTextSize,
	pitchAngle, xTiltAngle, zTiltAngle, yTiltAngle, rollAngle,
	layoutX, layoutY, layoutWidth, layoutHeight, dialCenterX, dialCenterY, horizontalTubeX, horizontalTubeY, horizontalTubeTravel,
	horizontalTubeSpan, verticalTubeX, verticalTubeY, verticalTubeSpan, verticalTubeTravel, rollLabelX, pitchLabelX, bubbleLength, bubbleSize,
	cancelTextHalfWidth, skipTextHalfWidth, inverseAngleTextHalfWidth, calibrationTextHalfWidth;

	public Path textPath, inverseTextPath;
	
	/**
	 * Both start at the wall-clock time of onCreate.
	 */
	public long frameTime, previousFrameTime;
	
	// circular buffer of accelerometer samples
	public final float[] xSamples = new float[100];
	/**
	 * Slots at the same index in the three sample arrays and sampleTimes belong to one sensor
	 * event.
	 */
	public final float[] ySamples = new float[100];
	public final float[] zSamples = new float[100];
	/**
	 * Arrival time of each slot in wall-clock milliseconds; computeUserOrientation weights each
	 * sample by its age against these times.
	 */
	public final long[] sampleTimes = new long[100];
	/**
	 * Next slot to write. The newest sample sits at sampleIndex - 1, with 0 wrapping back to 99.
	 */
	public int sampleIndex = 0;
	// running sums
	public float xSum = 0, ySum = 0, zSum = 0;
	// state flags
	public boolean scaleReady = false, averaging = false, fullAveraging = false;
	/**
	 * Number of valid slots, 0 to 100. At zero, computeUserOrientation leaves every output field
	 * unchanged.
	 */
	public long sampleCount = 0;
	
	// for orientation
	public float lockedRoll = 0, referenceRoll = 0;
	// for accelerometer offset and scale
	public float betaAngle = 0, gammaAngle = 0, epsilonAngle = 0, defaultEpsilon = 0;
	/**
	 * Calibration in force before the calibrate button was tapped, restored by the Cancel button and
	 * the back button.
	 */
	public float savedBeta, savedGamma, savedEpsilon, savedScaleX, savedScaleY, savedScaleZ;
	
	/**
	 * locked and drawSpiritLevel are persisted. The hold icon toggles readingsHeld, and
	 * applyCalibration, Clear CAL and tapping dot five clear it.
	 */
	public boolean locked = false, drawSpiritLevel = true, readingsHeld = false;
	
	/**
	 * Largest absolute raw reading recorded on each axis during calibration; applyCalibration
	 * divides 10 by each of them to get the scales.
	 */
	public float maxAbsX, maxAbsY, maxAbsZ;
	/**
	 * Raw reading captured by calibrateStepOne. applyCalibration averages and scales it in place,
	 * so after that call it no longer holds raw values.
	 */
	public float flatX, flatY, flatZ;
	/**
	 * Captured by calibrateStepThree; its heading after the beta and gamma transform becomes the
	 * starting epsilon in applyCalibration.
	 */
	public float standingX, standingY, standingZ;
	/**
	 * Captured by calibrateStepTwo and averaged with the flat point when averaging is set.
	 */
	public float flatTurnedX, flatTurnedY, flatTurnedZ;
	/**
	 * Captured by calibrateStepFour and combined with the standing point when fullAveraging is
	 * set.
	 */
	public float standingTurnedX, standingTurnedY, standingTurnedZ;
	/**
	 * Time-weighted average before calibration, as computeUserOrientation last left it; the
	 * calibrateStep methods copy these.
	 */
	public float rawX = 0, rawY = 0, rawZ = 0;
	/**
	 * Shared scratch values: computeUserOrientation and applyCalibration both overwrite them, and
	 * the last writer wins.
	 */
	public float correctedX = 0, correctedY = 0, correctedZ = 0;
	// Scaling parameters for converting raw accelerometer readings to calibrated units
	public float scaleX = 1, scaleY = 1, scaleZ = 1;
	
	// guards between the sensor thread and the readers of the sample buffer
	public volatile boolean readingSensors = false, writingSensors = false;
	/**
	 * The calibrate button clears all of these. Once any touchedDot flag is set, further dot taps
	 * do nothing at all.
	 */
	public boolean touchedDotOne = false, touchedDotTwo = false, touchedDotThree = false, touchedDotFour = false, 
	touchedDotFive = false, skipRequested = false,
	stepOneLocked = false, stepThreeLocked = false, stepFiveLocked = false, stepTwoLocked = false;
	/**
	 * Wall-clock milliseconds of each press, set together with the matching pressed or tapped
	 * flag.
	 */
	public long calibrationOpenTime = 0, resetPressTime = 0, calibrateTapTime = 0, clearPressTime = 0, cancelPressTime = 0;
	public long skipPressTime = 0;

	// for touch control
	public boolean stepFourLocked = false, touchActiveOne = false, touchActiveTwo = false, touchActiveThree = false, touchActiveFour = false,
			touchActiveFive = false;
	/**
	 * Time each dot press began, set together with the matching touchActive flag.
	 */
	public long touchTimeOne, touchTimeTwo, touchTimeThree, touchTimeFour, touchTimeFive;
	/**
	 * Set when applyCalibration, Clear CAL, Cancel or back starts closing the calibration screen.
	 */
	public long calibrationCloseTime = 0L;
	
	/**
	 * calibrating sends the first finger to the calibration controls. calibrationClosing blocks
	 * every calibration control until the calibrate button clears it. applyCalibration sets
	 * calibrated.
	 */
	public boolean calibrating = false, calibrationClosing = false, calibrated = false;
	public long calibrationTime = 0L;
	/**
	 * Both are 1000 ms when calibration opens; Cancel and back shorten them to 300.
	 */
	public int fadeOutDuration = 1000, fadeInDuration = 1000, loadingProgress = 0;
	public long calibrationClearedTime = 0L, fadeInStartTime = 0L;
	public long infoOpenTime;
	/**
	 * While true, lockedRoll holds the roll captured when the roll lock was tapped.
	 */
	public boolean rollLocked = false;
	public long rollLockPressTime = 0L;
	/**
	 * infoDialogOpen keeps the info box from opening a second dialog. touchEnabled gates all of
	 * onTouch. Each pressed flag is set together with its press time.
	 */
	public boolean infoDialogOpen, openingCalibration = false, calibrationCleared = false, resetIconPressed = false, fadingIn = false, 
	touchEnabled = false, skipPressed = false, cancelPressed = false, clearPressed = false, rollLockPressed = false;
	
	/**
	 * The matrices are final, so each one is changed in place and never replaced.
	 */
	public final Matrix referenceDialMatrix = new Matrix();
	public final Matrix dialMatrix = new Matrix();
	public final Matrix horizontalBubbleFrontMatrix = new Matrix();
	public final Matrix horizontalBubbleBackMatrix = new Matrix();
	public final Matrix verticalBubbleFrontMatrix = new Matrix();
	public final Matrix verticalBubbleBackMatrix = new Matrix();
	public final Matrix rollLockMatrix = new Matrix();
	public final Matrix resetIconMatrix = new Matrix();
	public final Matrix calibrateButtonMatrix = new Matrix();
	public final Matrix stepOneDotMatrix = new Matrix();
	public final Matrix stepTwoDotMatrix = new Matrix();
	public final Matrix stepThreeDotMatrix = new Matrix();
	public final Matrix stepFourDotMatrix = new Matrix();
	public final Matrix stepFiveDotMatrix = new Matrix();
	public final Matrix stepOneTickMatrix = new Matrix();
	public final Matrix stepTwoTickMatrix = new Matrix();
	public final Matrix stepThreeTickMatrix = new Matrix();
	public final Matrix stepFourTickMatrix = new Matrix();
	public final Matrix stepFiveTickMatrix = new Matrix();
	public final Matrix tapeOverlayMatrix = new Matrix();

	// for image resources
	public Bitmap referenceDialBitmap, dialBitmap, levelBackgroundBitmap, horizonBackgroundBitmap, levelOverlayBitmap, rollLockBitmap,
	rollLockPressedBitmap, rollLockedBitmap, resetPressedBitmap, dotBitmap, dotPressedBitmap, tickBitmap, stepOneBitmap, stepTwoBitmap,
	stepThreeBitmap, stepFourBitmap, stepFiveBitmap, rollBubbleBitmap, rollRingBitmap, tapeOverlayBitmap;
	public Bitmap horizontalBubbleFrontBitmap, horizontalBubbleBackBitmap, verticalBubbleFrontBitmap, verticalBubbleBackBitmap,
	holdOffBitmap, holdOnBitmap, infoBoxBitmap, levelModeButtonBitmap, autoModeButtonBitmap, horizonModeButtonBitmap;
			
	// angle of the vector (x, y) in degrees, 0 to 360
	public static float vectorAngle(float x, float y) {
		// Splits by quadrant so atan always sees a non-negative ratio, then offsets by 0, 180 or
		// 360. (1, 1) gives 45, (-1, 1) gives 135, (-1, -1) gives 225 and (1, -1) gives 315, so
		// results run from 0 up to but below 360.
		if (y >= 0) {
			if (x >= 0) {
				// x is tested for zero before dividing, and (0, 0) also lands here, so a zero
				// vector reads as 90.
				if (x == 0)
					return 90;
				return (float) (Math.atan(y / x) / Math.PI * 180.0);
			} else {
				// Second quadrant: negating x keeps the ratio positive, and the result is 180
				// minus the reference angle, so (-1, 0) gives 180.
				return (float) (180.0 - (Math.atan(y / -x) / Math.PI * 180.0));
			}
		} else {
			if (x >= 0) {
				if (x == 0)
					return 270;
				// Fourth quadrant: negating y keeps the ratio positive, and the reference angle is
				// subtracted from 360.
				return (float) (360.0 - (Math.atan(-y / x) / Math.PI * 180.0));
			} else {
				// Third quadrant: both parts are negative, so y / x is positive and 180 is added.
				return (float) (Math.atan(y / x) / Math.PI * 180.0 + 180.0);
			}
		}
	}

	/**
	 * Weights samples with a triangle over their age: the weight climbs from 0 at 0 ms to a peak
	 * of 1000 at 200 ms, then falls back to 0 at 1200 ms. It then applies the stored calibration
	 * and derives every angle field from the result.
	 */
	public final synchronized void computeUserOrientation() {
		// Shares its lock with onSensorChanged, so the writer waits until this read ends. The wait
		// on writingSensors is kept; readingSensors is raised while reading and cleared at the end
		// on every path, including when there are no samples.
		while (writingSensors) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		readingSensors = true;
		// Local countdown so the walk visits no more than the valid slots; a full buffer allows
		// exactly one lap of the ring.
		long samplesLeft = sampleCount;
		if (samplesLeft > 0) {
			
			long currentTime = System.currentTimeMillis();
			
			// get the most recent sample index
			int i = sampleIndex - 1;
			// A sampleIndex of 0 means the last write went to slot 99.
			if (i < 0) i = i + 100;
			
			long sampleTime = sampleTimes[i];
			
			// The sums are reused first as accumulators and then as the averaged result, so they
			// must start from zero.
			xSum = 0;
			ySum = 0;
			zSum = 0;
			
			// Averaging happens only when the newest sample is at most 1200 ms old; otherwise the
			// single newest sample is taken as it is.
			if (currentTime - sampleTime <= 1200) {
				
				float totalWeight = 0;
				
				// First phase: within the most recent 200ms the weight rises with the sample age
				while (currentTime - sampleTime < 200 && samplesLeft > 0) { 
					// Five units of weight per millisecond of age: a sample 100 ms old weighs 500
					// and one 199 ms old weighs 995, meeting the second phase's 1000 at 200 ms. A
					// sample with zero age adds nothing.
					float weight = 5 * (currentTime - sampleTime);
					xSum = xSamples[i] * weight + xSum;
					ySum = ySamples[i] * weight + ySum;
					zSum = zSamples[i] * weight + zSum;
					
					totalWeight += weight;
					
					samplesLeft--; // count down samples
					i--; // step to next older sample
					if (i < 0)
						i = i + 100; // shift index if negative
					// The next older time is read before the loop test. samplesLeft ends the walk
					// once every valid slot has been seen, even if older slots hold recent times.
					sampleTime = sampleTimes[i];
				}
				// Second phase: up to 1200ms the weight falls off with the sample age
				while (currentTime - sampleTime < 1200 && samplesLeft > 0) { 
					// The weight falls linearly from 1000 at 200 ms of age: a 700 ms sample weighs
					// 500 and an 1100 ms sample weighs 100.
					float weight = 1200 - (currentTime - sampleTime);
					xSum = xSamples[i] * weight + xSum;
					ySum = ySamples[i] * weight + ySum;
					zSum = zSamples[i] * weight + zSum;

					totalWeight += weight;
					
					samplesLeft--;
					i--;
					if (i < 0)
						i = i + 100;
					sampleTime = sampleTimes[i];
				}
				// normalize the averages by dividing by the total weight accumulated
				xSum = xSum / totalWeight;
				ySum = ySum / totalWeight;
				zSum = zSum / totalWeight;
				
			} else {
				// the newest sample is too old to average, use it as it is
				xSum = xSamples[i];
				ySum = ySamples[i];
				zSum = zSamples[i];
			}
			
			// The uncalibrated average is kept so that the calibrateStep methods can capture it.
			rawX = xSum;
			rawY = ySum;
			rawZ = zSum;
			// apply calibration rotation and scaling
			if (betaAngle != 0 || gammaAngle != 0) {
				// planar is the scaled X/Y reading along the beta direction, and gamma then tilts
				// it against Z. Because cos(a + 90) equals -sin(a), correctedX is planar·cos γ −
				// z·sin γ and correctedY is y·cos β − x·sin β. For example, beta 90 and gamma 0
				// give planar = y, correctedX = y, correctedY = −x and correctedZ = z, all scaled.
				float planar = (float) (rawY * scaleY * Math.sin(betaAngle / 180f * Math.PI) +
						rawX * scaleX * Math.cos(betaAngle / 180f * Math.PI));
				correctedZ = (float) (planar * Math.sin(gammaAngle / 180f * Math.PI) +
						rawZ * scaleZ * Math.cos(gammaAngle / 180f * Math.PI));
				correctedX = (float) (planar * Math.cos(gammaAngle / 180f * Math.PI) +
						rawZ * scaleZ * Math.cos((gammaAngle + 90f) / 180f * Math.PI));
				correctedY = (float) (rawY * scaleY * Math.sin((betaAngle + 90f) / 180f * Math.PI) +
						rawX * scaleX * Math.cos((betaAngle + 90f) / 180f * Math.PI));
				
				// When gamma is above 90 degrees, X and Y are exchanged. applyCalibration repeats
				// this rule so its epsilon is found in the same frame used here.
				if (gammaAngle > 90) {
					float swap = correctedX;
					correctedX = correctedY;
					correctedY = swap;
				}
			} else {
				// With zero beta and gamma only the per-axis scales apply; scales of 1 pass the
				// raw average straight through.
				correctedX = rawX * scaleX;
				correctedY = rawY * scaleY;
				correctedZ = rawZ * scaleZ;
			}

			// apply epsilon rotation (display orientation correction) around Z axis
			float previousX = correctedX;
			float previousY = correctedY;
			// A plain 2D rotation of X and Y that leaves Z alone: 90 degrees turns (1, 0) into (0,
			// 1).
			correctedX = (float) (Math.cos(epsilonAngle / 180f * Math.PI) * previousX -
					Math.sin(epsilonAngle / 180f * Math.PI) * previousY);
			correctedY = (float) (Math.sin(epsilonAngle / 180f * Math.PI) * previousX +
					Math.cos(epsilonAngle / 180f * Math.PI) * previousY);
			
			// compute pitch correction using corrected acceleration vector
			float accelMagnitude = (float) Math.sqrt(correctedZ * correctedZ + (correctedY * correctedY + correctedX * correctedX));
			// A zero vector would give 0/0, so pitchAngle then keeps its previous value.
			// Otherwise it is the angle from +Z, 0 to 180: a vector straight along +Z gives 0.
			if (accelMagnitude > 0) {
				pitchAngle = (float) (Math.acos(correctedZ / accelMagnitude) / Math.PI * 180.0);
			}
			
			// calculate tilt angles from corrected acceleration components
			float accelXZ = (float) Math.sqrt(correctedZ * correctedZ + correctedX * correctedX);
			float accelYZ = (float) Math.sqrt(correctedZ * correctedZ + correctedY * correctedY);
			
			yTiltAngle = vectorAngle(correctedY, accelXZ);
			// Lying flat, with a corrected vector of (0, 0, 9.8), vectorAngle(0, 9.8) is 90, so
			// after the shift below xTiltAngle is 0. With all of gravity on +X it is 0 − 90 = −90.
			xTiltAngle = vectorAngle(correctedX, accelYZ);
			zTiltAngle = vectorAngle(correctedX, correctedZ);
			// Y is the first argument, so the corrected vector (0, 9.8) in (Y, X) order gives 90.
			// The wrap below turns 270 into −90, and a zero X/Y part reads as 90.
			rollAngle = vectorAngle(correctedY, correctedX); 

			// vectorAngle returns 0 to 360, so after the shift one wrap per angle is
			// enough. For example, a Z heading of 300 becomes 210 and then -150.
			xTiltAngle = xTiltAngle - 90;if (xTiltAngle < -180) xTiltAngle = xTiltAngle + 360; if (xTiltAngle > 180) xTiltAngle = xTiltAngle - 360;
			// Same pattern in the X–Z plane: (0, 9.8) gives 0, and all of gravity on +X gives −90.
			zTiltAngle = zTiltAngle - 90;if (zTiltAngle < -180) zTiltAngle = zTiltAngle + 360; if (zTiltAngle > 180) zTiltAngle = zTiltAngle - 360;
			// Reversed shift: lying flat gives vectorAngle(0, 9.8) = 90, so yTiltAngle is 0, and
			// all of gravity on +Y gives 90 − 0 = 90.
			yTiltAngle =       90 - yTiltAngle;if (yTiltAngle < -180) yTiltAngle = yTiltAngle + 360; if (yTiltAngle > 180) yTiltAngle = yTiltAngle - 360;
			if (rollAngle < -180) rollAngle = rollAngle + 360; if (rollAngle > 180) rollAngle = rollAngle - 360;
				
		}
		readingSensors = false;
	}

	//******************************************************************************************************************

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// make window title invisible
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView();
		super.onCreate(savedInstanceState);
		// make display awake
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Pixel sizes at the orientation in force when onCreate runs.
		this.screenDensityDpi = this.getResources().getDisplayMetrics().densityDpi;
		this.screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		this.screenHeight = this.getResources().getDisplayMetrics().heightPixels;

		// Reset first, then set true at once when no request is needed; otherwise it waits for
		// onRequestPermissionsResult.
		permissionGranted = false;
		// check HIGH_SAMPLING_RATE_SENSORS permission if running on Android 12 or later
		if (Build.VERSION.SDK_INT >= 31) {
			// Request code 7 has to match the code checked in onRequestPermissionsResult.
			if (checkSelfPermission(Manifest.permission.HIGH_SAMPLING_RATE_SENSORS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] {Manifest.permission.HIGH_SAMPLING_RATE_SENSORS}, 7);
			} else {
				permissionGranted = true;
			}
		} else {
			permissionGranted = true;
		}

		// initialize displayRotation with display orientation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Surface rotation constants are mapped to degrees so that displayRotation + 90 can be
		// used below.
		int rotation = display.getRotation();
		if (rotation == Surface.ROTATION_0) {
			displayRotation = 0f;
			defaultEpsilon = 90;
		}
		if (rotation == Surface.ROTATION_90) {
			displayRotation = 90f;
			defaultEpsilon = 180;
		}
		if (rotation == Surface.ROTATION_180) {
			displayRotation = 180f;
			defaultEpsilon = -90;
		}
		if (rotation == Surface.ROTATION_270) {
			displayRotation = 270f;
			defaultEpsilon = 0;
		}
		// Both the starting epsilon and the value Clear CAL restores derive from displayRotation:
		// ROTATION_90 gives 90 + 90 = 180.
		epsilonAngle = defaultEpsilon = displayRotation + 90f;
		// The roll reference and the roll lock start from zero each time the activity is created.
		referenceRoll = 0;
		lockedRoll = 0;
		
		frameTime = previousFrameTime = System.currentTimeMillis();

		// Keys shared with saveSettings: drawSpiritLevel, locked, Beta, Gamma, Epsilon, Xmf, Ymf
		// and Zmf.
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Missing keys are seeded with the current field values and existing keys are left as they
		// are, so on a first run the reads below get back exactly these defaults.
		if (!prefs.contains("drawSpiritLevel")) {
			editor.putBoolean("drawSpiritLevel", drawSpiritLevel);
		}
		if (!prefs.contains("locked")) {
			editor.putBoolean("locked", locked);
		}

		if (!prefs.contains("Beta")) {
			editor.putFloat("Beta", betaAngle);
		}
		if (!prefs.contains("Gamma")) {
			editor.putFloat("Gamma", gammaAngle);
		}
		if (!prefs.contains("Epsilon")) {
			// On a first run the epsilon derived from the current rotation is stored, so the
			// orientation at first launch becomes the saved default.
			editor.putFloat("Epsilon", epsilonAngle);
		}

		if (!prefs.contains("Xmf")) {
			editor.putFloat("Xmf", scaleX);
		}
		if (!prefs.contains("Ymf")) {
			editor.putFloat("Ymf", scaleY);
		}
		if (!prefs.contains("Zmf")) {
			editor.putFloat("Zmf", scaleZ);
		}
		// commit writes synchronously, so every key exists before the reads that follow.
		editor.commit();
		
		// Stored values replace the defaults; a saved Epsilon takes precedence over the value just
		// derived from the rotation.
		drawSpiritLevel = prefs.getBoolean("drawSpiritLevel", drawSpiritLevel);
		locked = prefs.getBoolean("locked", locked);

		betaAngle = prefs.getFloat("Beta", betaAngle);
		gammaAngle = prefs.getFloat("Gamma", gammaAngle);
		epsilonAngle = prefs.getFloat("Epsilon", epsilonAngle);
		
		scaleX = prefs.getFloat("Xmf", scaleX);
		scaleY = prefs.getFloat("Ymf", scaleY);
		scaleZ = prefs.getFloat("Zmf", scaleZ);
		
		// Created with 8 and this activity, started before the view is built, and joined in
		// onPause.
		layoutThread = new Thread(new DispatchTask(8, this));
		layoutThread.start();
		slv = new SpiritLevelView(this, this);
		// Every touch on the view reaches onTouch.
		slv.setOnTouchListener(this);
		setContentView(slv);
	}
	
	//***************************************************************************************************************************************

	@Override
	public final void onResume() {
		super.onResume();
		// A finished Thread cannot be started again, so each resume creates a new draw thread
		// after onPause has joined the last one; running is set before the start.
		slv.running = true;
		slv.drawThread = new Thread(slv);
		slv.drawThread.start();
		
		// Clears the info-dialog guard so that the info box responds again after returning.
		infoDialogOpen = false;
	
		// Up to 5 streams at once. The pool is released in onPause, so the sounds are loaded again
		// here on every resume.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		clickSoundId = soundPool.load(this, R.raw.clcik, 1);
		smashSoundId = soundPool.load(this, R.raw.smash2, 1);

		// create instance to manager the sensors
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// With no accelerometer no listener is registered, so sampleCount stays 0 and
		// computeUserOrientation leaves the angles unchanged.
		if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() == 0) {
			toast = Toast.makeText(this, "No Accelerometer Sensor Detected!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			// Register for events related to sensor properties
			Sensor accSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// get an accelerometer

			// Uses the fastest rate only when permissionGranted is true, as read at this resume.
			if (permissionGranted) {
				sensorManager.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_FASTEST);
			} else {
				sensorManager.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	//***************************************************************************************************************************************

	@Override
	public final void onPause() {
		super.onPause();
		// running is cleared before the join, and join blocks until the draw thread returns,
		// before the sound pool is released.
		slv.running = false;
		try {
			slv.drawThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Released on every pause; onResume builds a new pool and reloads the sounds.
		soundPool.release();
		// Same list check as onResume, so unregister runs only when a listener could have been
		// registered.
		if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0) {
			// Unregister from SensorManager events
			sensorManager.unregisterListener(this);
		}
		// Blocks until the thread started in onCreate returns; onResume does not start it again.
		if (layoutThread.isAlive()) {
			try {
				layoutThread.join(); // ensure thread completes
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	//******************************************************************************************************************

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array leaves permissionGranted as it was. The new value takes effect at
		// the next onResume, where the sensor rate is chosen.
		if (requestCode == 7) {
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// granted
					permissionGranted = true;
				} else {
					// refused
					permissionGranted = false;
				}
			}
		}
	}

	/**
	 * Synchronized on the activity like computeUserOrientation, so no sample is written while an
	 * average is being taken.
	 */
	@Override
	public final synchronized void onSensorChanged(SensorEvent event) {
		
		// computeUserOrientation holds the same lock while it reads, so the buffer is free here
		while (readingSensors) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}			
		}
		
		// Raised while the slot and index change; the lock already keeps computeUserOrientation out,
		// and the calibration steps wait for the flag to drop.
		writingSensors = true;
		// get values for each axis (x-axis, y-axis and z-axis)
		float[] eventValues = event.values;
		
		// Once the ring is full, this overwrites the oldest slot.
		xSamples[sampleIndex] = eventValues[0];
		ySamples[sampleIndex] = eventValues[1];
		zSamples[sampleIndex] = eventValues[2];
		// Stamped with wall-clock time rather than the event's own timestamp, to match the
		// currentTimeMillis reads in computeUserOrientation.
		sampleTimes[sampleIndex] = System.currentTimeMillis();
		sampleIndex = sampleIndex + 1;
		if (sampleIndex >= 100) sampleIndex = 0;
		// sampleCount stops at 100, the buffer's size, so the reader visits each sample at most
		// once; it only checks it against zero and counts it down.
		if (sampleCount < 100) sampleCount++;		
		writingSensors = false;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	//******************************************************************************************************************

	public final void calibrateStepOne() {
		
		// wait for intermediate calculations
		while (writingSensors) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		
		// save the first raw calibration point
		flatX = rawX;
		flatY = rawY;
		flatZ = rawZ;
		// All three maxima start at the largest absolute component, so later steps compare against
		// one shared baseline. A reading of (0.1, −0.2, 9.7) sets every maximum to 9.7.
		float absRawX = Math.abs(rawX);
		float absRawY = Math.abs(rawY);
		float absRawZ = Math.abs(rawZ);
		if (absRawX > absRawY && absRawX > absRawZ) {
			maxAbsX = absRawX;
			maxAbsY = absRawX;
			maxAbsZ = absRawX;
		} else if (absRawY > absRawZ) {
			maxAbsX = absRawY;
			maxAbsY = absRawY;
			maxAbsZ = absRawY;
		} else {
			maxAbsX = absRawZ;
			maxAbsY = absRawZ;
			maxAbsZ = absRawZ;
		}
		// Starts a new run with no scale and neither averaging flag, so calling applyCalibration
		// after this step alone uses unit scales and only this point.
		scaleReady = false;
		averaging = false;
		fullAveraging = false;
		// Ends the press started by tapping dot one.
		touchActiveOne = false;
	}
		
	//***************************************************************************************************************************************

	public final void calibrateStepTwo() {
		
		// wait to get coherent values
		while (writingSensors) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		
		// save temporary values to do average
		flatTurnedX = rawX;
		flatTurnedY = rawY;
		flatTurnedZ = rawZ;
		float absRawX = Math.abs(rawX);
		float absRawY = Math.abs(rawY);
		float absRawZ = Math.abs(rawZ);
		// Only raises the shared maximum. It compares against maxAbsX, which calibrateStepOne made
		// equal on all three axes.
		if (absRawX > absRawY && absRawX > absRawZ) {
			// For example, step one at (0, 0, 9.7) and this step at (0, 0, 9.9) raise all three
			// maxima to 9.9, while (0.1, 0, 9.6) leaves them at 9.7.
			if (absRawX > maxAbsX) {
				maxAbsX = absRawX;
				maxAbsY = absRawX;
				maxAbsZ = absRawX;
			}
		} else if (absRawY > absRawZ) {
			if (absRawY > maxAbsX) {
				maxAbsX = absRawY;
				maxAbsY = absRawY;
				maxAbsZ = absRawY;
			}
		} else {
			if (absRawZ > maxAbsX) {
				maxAbsX = absRawZ;
				maxAbsY = absRawZ;
				maxAbsZ = absRawZ;
			}
		}
		// Tells applyCalibration to average this point with the one from calibrateStepOne.
		averaging = true;				
		touchActiveTwo = false;
	}
	
	//***************************************************************************************************************************************

	public final void calibrateStepThree() {
		
		while (writingSensors) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		
		// save the second raw calibration point
		standingX = rawX;
		standingY = rawY;
		standingZ = rawZ;
		float absRawX = Math.abs(rawX);
		float absRawY = Math.abs(rawY);
		float absRawZ = Math.abs(rawZ);
		if (absRawX > absRawY && absRawX > absRawZ) {
			maxAbsX = absRawX;
		} else if (absRawY > absRawZ) {
			maxAbsY = absRawY;
		} else {
			maxAbsZ = absRawZ;
		}
		touchActiveThree = false;				
	}		
	
	//***************************************************************************************************************************************

	public final void calibrateStepFour() {
		
		// wait to get coherent values
		while (writingSensors) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}

		// save temporary values to do average
		standingTurnedX = rawX;
		standingTurnedY = rawY;
		standingTurnedZ = rawZ;
		float absRawX = Math.abs(rawX);
		float absRawY = Math.abs(rawY);
		float absRawZ = Math.abs(rawZ);
		// Raises only the dominant axis's own maximum and leaves the other two as they were.
		if (absRawX > absRawY && absRawX > absRawZ) {
			if (absRawX > maxAbsX)
				maxAbsX = absRawX;
		} else if (absRawY > absRawZ) {
			if (absRawY > maxAbsY)
				maxAbsY = absRawY;
		} else {
			if (absRawZ > maxAbsZ)
				maxAbsZ = absRawZ;
		}
		// Tells applyCalibration to combine this end point with the calibrateStepThree point.
		fullAveraging = true;
		touchActiveFour = false;				
	}
	
	//***************************************************************************************************************************************

	public final void calibrateStepFive() {

		while (writingSensors) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}

		// update the maximum absolute value of the dominant axis at the latest raw calibration point
		float absRawX = Math.abs(rawX);
		float absRawY = Math.abs(rawY);
		float absRawZ = Math.abs(rawZ);
		// Replaces outright, as in calibrateStepThree; no copy of this point is kept, so only the
		// maxima change.
		if (absRawX > absRawY && absRawX > absRawZ) {
			maxAbsX = absRawX;
		} else if (absRawY > absRawZ) {
			maxAbsY = absRawY;
		} else {
			maxAbsZ = absRawZ;
		}
		// Only this step sets scaleReady, and applyCalibration needs it before it derives scales
		// from the maxima.
		scaleReady = true;						
		touchActiveFive = false;
	}				

	//***************************************************************************************************************************************

	public final void applyCalibration() {
			
		// Scales map the largest reading on each axis to 10, so a maximum of 9.8 gives 10 / 9.8 ≈
		// 1.0204. A zero maximum, or a run that never reached calibrateStepFive, leaves all scales
		// at 1.
		if (maxAbsX > 0 && maxAbsY > 0 && maxAbsZ > 0 && scaleReady) {
			scaleX = 10 / maxAbsX;
			scaleY = 10 / maxAbsY;
			scaleZ = 10 / maxAbsZ;
		} else {
			scaleX = 1;
			scaleY = 1;
			scaleZ = 1;
		}		
		
		// average the sample values
		if (averaging) {
			// The two flat points are averaged raw and then scaled, and the result replaces
			// flatX..flatZ. Z readings of 9.7 and 9.9 with scaleZ = 10 / 9.9 give 9.8 × 1.0101 ≈
			// 9.899.
			flatX = (flatX + flatTurnedX) * 0.5f;
			flatX = flatX * scaleX;
			flatY = (flatY + flatTurnedY) * 0.5f;
			flatY = flatY * scaleY;
			flatZ = (flatZ + flatTurnedZ) * 0.5f;
			flatZ = flatZ * scaleZ;
		} else {
			flatX = flatX * scaleX;
			flatY = flatY * scaleY;
			flatZ = flatZ * scaleZ;
		}
		float accelMagnitude = (float) Math.sqrt(flatZ * flatZ + 
				(flatY * flatY + flatX * flatX));
		// Gamma is the angle of the flat vector from +Z: (0, 0, 9.8) gives 0. A zero flat vector
		// leaves gamma at its previous value.
		if (accelMagnitude > 0) {
			gammaAngle = (float) (Math.acos(flatZ / accelMagnitude) / Math.PI * 180.0);
		} 
		
		// Folds the 0 to 360 heading into −180 to 180, so flat X/Y of (−1, −1) gives 225 and then
		// −135. Exactly zero X and Y gives 90, because vectorAngle(0, 0) is 90.
		betaAngle = vectorAngle(flatX, flatY);// X:Y
		if (betaAngle < -180)
			betaAngle = betaAngle + 360;
		if (betaAngle > 180)
			betaAngle = betaAngle - 360;

		// Same transform as in computeUserOrientation, applied to the calibrateStepThree point with
		// the beta and gamma just found.
		if (betaAngle != 0 || gammaAngle != 0) { 
			float planar = (float) (standingY * scaleY * Math.sin(betaAngle / 180f * Math.PI) +
							standingX * scaleX * Math.cos(betaAngle / 180f * Math.PI));
			correctedZ = (float) (planar * Math.sin(gammaAngle / 180f * Math.PI) +
							standingZ * scaleZ * Math.cos(gammaAngle / 180f * Math.PI));
			correctedX = (float) (planar * Math.cos(gammaAngle / 180f * Math.PI) +
							standingZ * scaleZ * Math.cos((gammaAngle + 90f) / 180f * Math.PI));
			correctedY = (float) (standingY * scaleY * Math.sin((betaAngle + 90f) / 180f * Math.PI) +
							standingX * scaleX * Math.cos((betaAngle + 90f) / 180f * Math.PI));
			
			if (gammaAngle > 90) {
				float swap = correctedX;
				correctedX = correctedY;
				correctedY = swap;
			}
		} else {
			correctedX = standingX * scaleX;
			correctedY = standingY * scaleY;
			correctedZ = standingZ * scaleZ;
		}
		
		// The first estimate of epsilon is the X/Y heading of the transformed standing point, 0 to
		// 360.
		epsilonAngle = vectorAngle(correctedX, correctedY);
		
		// combine with the final snapshot to cancel out drift
		if (fullAveraging) {
			// The standing point's X and Y are kept before the shared corrected fields are reused
			// for the turned point.
			float saveX = correctedX;
			float saveY = correctedY;
			if (betaAngle != 0 || gammaAngle != 0) { 
				float planar = (float) (standingTurnedY * scaleY * Math.sin(betaAngle / 180f * Math.PI) +
						standingTurnedX * scaleX * Math.cos(betaAngle / 180f * Math.PI));
				correctedZ = (float) (planar * Math.sin(gammaAngle / 180f * Math.PI) +
						standingTurnedZ * scaleZ * Math.cos(gammaAngle / 180f * Math.PI));
				correctedX = (float) (planar * Math.cos(gammaAngle / 180f * Math.PI) +
						standingTurnedZ * scaleZ * Math.cos((gammaAngle + 90f) / 180f * Math.PI));
				correctedY = (float) (standingTurnedY * scaleY * Math.sin((betaAngle + 90f) / 180f * Math.PI) +
						standingTurnedX * scaleX * Math.cos((betaAngle + 90f) / 180f * Math.PI));
					
				if (gammaAngle > 90) {
					float swap = correctedX;
					correctedX = correctedY;
					correctedY = swap;
				}				
			} else {
				correctedX = standingTurnedX * scaleX;
				correctedY = standingTurnedY * scaleY;		
				correctedZ = standingTurnedZ * scaleZ;
			}

			float angle = vectorAngle(correctedX, correctedY);
			
			// If the start and end headings differ by more than 90 degrees, measured the short way
			// round (355 and 5 differ by 10), the two vectors are differenced instead of summed.
			angle = Math.abs(angle-epsilonAngle);
			while (angle > 360) {
				angle = angle - 360;
			}
			if (angle > 180) angle = 360 - angle;
			if (angle > 90) {
				// Headings 90 and 270, with vectors (0, 1) and (0, −1), differ by 180. The halved
				// difference is (0, 1), so the heading stays 90, where a sum would cancel to zero.
				correctedX = (saveX - correctedX) * 0.5f;
				correctedY = (saveY - correctedY) * 0.5f;
			} else {
				correctedX = (saveX + correctedX) * 0.5f;
				correctedY = (correctedY + saveY) * 0.5f;
			}
			epsilonAngle = vectorAngle(correctedX, correctedY);
		}

		// Turns the heading into the rotation that computeUserOrientation applies: a heading of 90
		// gives epsilon 0, a heading of 0 gives 90, and a heading of 300 gives −210, wrapped to
		// 150.
		epsilonAngle = 90.0f - epsilonAngle;
		if (epsilonAngle < -180.0f) epsilonAngle = epsilonAngle + 360.0f;
		if (epsilonAngle >  180.0f) epsilonAngle = epsilonAngle - 360.0f;			

		// Starts closing the calibration screen. calibrationClosing blocks the calibration
		// controls until the calibrate button is tapped again.
		calibrationTime = System.currentTimeMillis();
		calibrationCloseTime = calibrationTime;
		calibrated = true;
		calibrationClosing = true;
		readingsHeld = false;
		// Persists the new beta, gamma, epsilon and scales together with the two mode flags.
		saveSettings();
		
		// Drops the roll lock and reference, since later roll values come from the new
		// calibration.
		lockedRoll = 0.0f;
		referenceRoll = 0.0f;
		rollLocked = false;
	}
	
	//***************************************************************************************************************************************
	
	// Handles a tap on the buttons of the level screen.
	public final void handleButtonsAt(float touchX, float touchY) {
		// Each control is tested in turn with no early return, so a tap inside overlapping areas
		// triggers every control it hits.
		float dx = calibrateButtonX - touchX;
		float dy = calibrateButtonY - touchY;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);

		// Hit radii are 10% larger than the drawn radius. This tap copies the calibration in force
		// into the saved fields, which Cancel and the back button restore.
		if (distance < dotRadius * 1.1f) {
			if (clickSoundId != 0 && soundEnabled) {
				soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
			}
			calibrateTapTime = System.currentTimeMillis();
			// Clears every dot, step-lock and press flag so the five steps start from scratch;
			// openingCalibration is set here, not calibrating.
			clearPressed = false;
			skipPressed = false;
			cancelPressed = false;
			touchActiveFive = false;
			touchActiveThree = false;
			touchActiveOne = false;
			skipRequested = false;
			touchedDotFive = false;
			touchedDotFour = false;
			touchedDotThree = false;
			touchedDotTwo = false;
			touchedDotOne = false;
			stepOneLocked = false;
			stepTwoLocked = false;
			stepThreeLocked = false;
			stepFourLocked = false;
			stepFiveLocked = false;
			calibrationClosing = false;
			openingCalibration = true;
			savedBeta = betaAngle;
			savedGamma = gammaAngle;
			savedEpsilon = epsilonAngle;
			savedScaleX = scaleX;
			savedScaleY = scaleY;
			savedScaleZ = scaleZ;
			// Opening uses the full 1000 ms fades; Cancel and back later set 300.
			fadeOutDuration = 1000;
			fadeInDuration = 1000;
		}
	
		dx = rollLockX - touchX;
		dy = rollLockY - touchY;
		distance = (float) Math.sqrt(dx * dx + dy * dy);
		// The roll lock and reset icon respond only while drawSpiritLevel is true.
		if (distance < rollLockRadius * 1.1f && drawSpiritLevel) {
			if (clickSoundId != 0 && soundEnabled) {
				soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
			}
			// The current roll is kept in lockedRoll while rollLocked is set; the release below
			// sets it back to 0.
			lockedRoll = rollAngle;
			rollLocked = true;
			rollLockPressTime = System.currentTimeMillis();
			rollLockPressed = true;
		}

		dx = resetIconX - touchX;
		dy = resetIconY- touchY;
		distance = (float) Math.sqrt(dx * dx + dy * dy);
		// releases the roll lock, if one is set
		if (distance < resetIconRadius * 1.1f && drawSpiritLevel) {
			// With no lock set, the tap gets the quiet refusal sound and nothing changes.
			if (rollLocked) {
				lockedRoll = 0.0f;
				rollLocked = false;
				if (clickSoundId != 0 && soundEnabled) {
					soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
				}
				resetPressTime = System.currentTimeMillis();
				resetIconPressed = true;
			} else {
				if (smashSoundId != 0 && soundEnabled) {
					soundPool.play(smashSoundId, 0.1f, 0.1f, 0, 0, 1f);
				}
			}
		}
		
		dx = holdIconX - touchX;
		dy = holdIconY - touchY;
		distance = (float) Math.sqrt(dx * dx + dy * dy);

		// holdIconSize is used directly as the hit radius, with no 10% margin.
		if (distance < holdIconSize) {
			if (clickSoundId != 0 && soundEnabled) {
				soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
			}
			// Each tap flips the hold.
			readingsHeld = !readingsHeld;
		}
		
		// The bounds are strict, so a tap exactly on an edge misses the info box.
		if (touchX > infoBoxX && touchX < infoBoxX + infoBoxWidth &&
				touchY > infoBoxY && touchY < infoBoxY + infoBoxHeight) {
			// infoDialogOpen stops repeated taps from stacking dialogs. The drawing thread clears it
			// 2000 ms after infoOpenTime, and onResume clears it too.
			if (!infoDialogOpen) {
				if (clickSoundId != 0 && soundEnabled) {
					soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
				}
				infoOpenTime = System.currentTimeMillis();
				infoDialogOpen = true;
	
				// Builds a vertical layout inside a ScrollView: a title, two link rows handled by
				// LinkClickListener with indices 0 and 1, and a WebView that loads a bundled asset
				// page.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);				
				ScrollView scrollView= new ScrollView(this);
	
				// Add some padding to title and hint.
				LinearLayout linearLayout = new LinearLayout(this);
	
				TextView titleView = new TextView(this);
				titleView.setText("Info");
				titleView.setTextSize(20);
				titleView.setPadding(4, 0, 4, 6);
	
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.addView(titleView);
        
				TextView moreAppsView = new TextView(this);
				moreAppsView.setText(" Tap here for more apps from Sample Apps");
				moreAppsView.setTextColor(Color.rgb(30, 170, 250));
				moreAppsView.setTextSize(12);
				moreAppsView.setPadding(4, 0, 4, 20);
        
				linearLayout.addView(moreAppsView);
        
				moreAppsView.setOnClickListener(new LinkClickListener(this, moreAppsView, 0));

				TextView privacyView = new TextView(this);
				privacyView.setText("Tap here for Privacy Policy");
				privacyView.setTextColor(Color.rgb(30, 170, 250));
				privacyView.setTextSize(12);
				privacyView.setPadding(4, 28, 4, 34);
        
				privacyView.setOnClickListener(new LinkClickListener(this, privacyView, 1));
        
				linearLayout.addView(privacyView);		

				WebView webView = new WebView(this);
				linearLayout.addView(webView);
				webView.loadUrl("file:///android_asset/index_spiritlevel.html");
				scrollView.addView(linearLayout);

				builder.setView(scrollView);
				Dialog dialog = builder.create();
				// The size is set after show, once the dialog's window exists. copyFrom keeps the
				// other attributes, and only the size, position and gravity are replaced; a
				// 1080-pixel-wide screen gives a width of 1026.
				dialog.show();
				
				// size the dialog to 95% of the screen
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.copyFrom(dialog.getWindow().getAttributes());
				params.width  = (int)(screenWidth * 0.95f);
				params.height = (int)(screenHeight * 0.95f);
				params.x = 0;
				params.y = 0;
				params.gravity = Gravity.CENTER;
				
				dialog.getWindow().setAttributes(params);
			}
		}
			
		if (touchX > levelModeButtonX && touchX < levelModeButtonX + levelModeButtonWidth &&
				touchY > levelModeButtonY && touchY < levelModeButtonY + levelModeButtonHeight) {

			if (clickSoundId != 0 && soundEnabled) {
				soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
			}
			// These three buttons set locked and drawSpiritLevel and persist them at once. The
			// level mode button sets locked with the level drawn, the auto mode button clears
			// locked, and the horizon mode button sets locked without the level.
			locked = true;
			drawSpiritLevel = true;
			saveSettings();
		}

		if (touchX > autoModeButtonX && touchX < autoModeButtonX + autoModeButtonWidth &&
				touchY > autoModeButtonY && touchY < autoModeButtonY + autoModeButtonHeight) {

			if (clickSoundId != 0 && soundEnabled) {
				soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
			}
			// drawSpiritLevel is left as it was, so auto mode keeps whichever of level or horizon
			// was chosen last.
			locked = false;
			saveSettings();
		}
		
		if (touchX > horizonModeButtonX && touchX < horizonModeButtonX + horizonModeButtonWidth &&
				touchY > horizonModeButtonY && touchY < horizonModeButtonY + horizonModeButtonHeight) {

			if (clickSoundId != 0 && soundEnabled) {
				soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
			}
			locked = true;
			drawSpiritLevel = false;
			saveSettings();
		}		
	}

	//***************************************************************************************************************************************
	
	public final boolean allStepsLocked() {
		// True only when all five step flags are set; the calibrate button, Clear CAL, Cancel and
		// back each clear them all.
		return stepOneLocked && stepThreeLocked && stepFiveLocked && stepTwoLocked && stepFourLocked;
	}

	//***************************************************************************************************************************************
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// The masked action tells a first finger from an extra one, and getActionIndex picks the
		// finger that changed.
		int action = event.getActionMasked();
		int pointerIndex = event.getActionIndex(); // handles multitouch
		// With touchEnabled false, every event is ignored but still consumed, since true is
		// returned in all cases.
		if (touchEnabled) {
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					float x = event.getX(pointerIndex);
					float y = event.getY(pointerIndex);
					
					// While calibrating is set, the first finger goes to the calibration
					// controls; otherwise it goes to the level's buttons. Extra fingers always go
					// to the level's buttons.
					if (this.calibrating) {
	
						if (x > clearButtonX && x < clearButtonX + clearButtonWidth &&
								y > clearButtonY && y < clearButtonY + clearButtonHeight) {
	
							// Ignored while calibrationClosing is set, so a second tap during the
							// closing fade does nothing.
							if (!calibrationClosing) {
								if (clickSoundId != 0 && soundEnabled) {
									soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
								}

								// Clear CAL returns to the uncalibrated state, with zero beta and
								// gamma, unit scales, and epsilon reset to defaultEpsilon from
								// onCreate's rotation. It saves at once, unlike Cancel.
								gammaAngle = 0.0f;
								betaAngle = 0.0f;
								epsilonAngle = defaultEpsilon;
								
								scaleZ = 1.0f;
								scaleY = 1.0f;
								scaleX = 1.0f;
								saveSettings();
								
								readingsHeld = false;
								stepFourLocked = false;
								stepTwoLocked = false;
								stepFiveLocked = false;
								stepThreeLocked = false;
								stepOneLocked = false;
								calibrationClosing = true;
								
								lockedRoll = 0.0f;
								referenceRoll = 0.0f;
								rollLocked = false;
								
								calibrationCleared = true;
								calibrationClearedTime = System.currentTimeMillis();
								clearPressTime = calibrationClearedTime; 
								calibrationCloseTime = calibrationClearedTime;									
								clearPressed = true;
							}
						}
						if (x > cancelButtonX && x < cancelButtonX + cancelButtonWidth &&
								y > cancelButtonY && y < cancelButtonY + cancelButtonHeight) {
	
							if (!calibrationClosing) {
								if (clickSoundId != 0 && soundEnabled) {
									soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
								}

								// Restores the values copied when the calibrate button was tapped;
								// nothing is written to preferences here.
								betaAngle = savedBeta;
								gammaAngle = savedGamma;
								epsilonAngle = savedEpsilon;
								scaleX = savedScaleX;
								scaleY = savedScaleY;
								scaleZ = savedScaleZ;
								stepFourLocked = false;
								stepTwoLocked = false;
								stepFiveLocked = false;
								stepThreeLocked = false;
								stepOneLocked = false;
								calibrationClosing = true;
								lockedRoll = 0.0f;
								referenceRoll = 0.0f;
								rollLocked = false;
								calibrationCloseTime = cancelPressTime = System.currentTimeMillis();
								fadeOutDuration = 300;
								fadeInDuration = 300;
								cancelPressed = true;
							}
						}
						
						if (x > skipButtonX && x < skipButtonX + skipButtonWidth &&
								y > skipButtonY && y < skipButtonY + skipButtonHeight) {
	
							if (!calibrationClosing) {
								// The skip button responds only once dots one and two are locked.
								if (stepOneLocked && stepThreeLocked) {
									if (clickSoundId != 0 && soundEnabled) {
										soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
									}
									skipPressTime = System.currentTimeMillis();
									skipPressed = true;
									// skipRequested is only set here; the calibrate button clears
									// it.
									skipRequested = true;
								}
							}
						}
	
						float dx = stepOneDotX - x;
						float dy = stepOneDotY - y;
						float distance = (float) Math.sqrt(dx * dx + dy * dy);
						
						// A dot counts only if no dot has been touched since the calibrate button.
						// After the first hit, later dot taps get neither the click nor the
						// refusal sound.
						if (distance < dotRadius * 1.1f && !touchedDotOne && !touchedDotThree && 
								!touchedDotFive && !touchedDotTwo && !touchedDotFour) {
							// A locked step, a closing screen or a press already active on this
							// dot gets the quiet refusal sound instead.
							if (!stepOneLocked && !calibrationClosing && !touchActiveOne) {
								if (clickSoundId != 0 && soundEnabled) {
									soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
								}		
								touchTimeOne = System.currentTimeMillis();
								touchActiveOne = true;
								touchedDotOne = true;
							} else {
								if (smashSoundId != 0 && soundEnabled) {
									soundPool.play(smashSoundId, 0.1f, 0.1f, 0, 0, 1f);
								}
							}
						}
						
						dx = stepTwoDotX - x;
						dy = stepTwoDotY - y;
						distance = (float) Math.sqrt(dx * dx + dy * dy);

						if (distance < dotRadius * 1.1f && !touchedDotOne && !touchedDotThree && 
								!touchedDotFive && !touchedDotTwo && !touchedDotFour) {
							if (!stepTwoLocked && !calibrationClosing && !touchActiveTwo) {
								if (clickSoundId != 0 && soundEnabled) {
									soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
								}		
								touchTimeTwo = System.currentTimeMillis();
								touchActiveTwo = true;
								touchedDotTwo = true;	
							} else {
								if (smashSoundId != 0 && soundEnabled) {
									soundPool.play(smashSoundId, 0.1f, 0.1f, 0, 0, 1f);
								}
							}
						}
						
						dx = stepThreeDotX - x;
						dy = stepThreeDotY - y;
						distance = (float) Math.sqrt(dx * dx + dy * dy);
						
						if (distance < dotRadius * 1.1f && !touchedDotOne && !touchedDotThree && 
								!touchedDotFive && !touchedDotTwo && !touchedDotFour) {
							if (!stepThreeLocked && !calibrationClosing && !touchActiveThree) {
								if (clickSoundId != 0 && soundEnabled) {
									soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
								}
								touchTimeThree = System.currentTimeMillis();
								touchActiveThree = true;
								touchedDotThree = true;
							} else {
								if (smashSoundId != 0 && soundEnabled) {
									soundPool.play(smashSoundId, 0.1f, 0.1f, 0, 0, 1f);
								}
							}
						}	

						dx = stepFourDotX - x;
						dy = stepFourDotY - y;
						distance = (float) Math.sqrt(dx * dx + dy * dy);
						
						if (distance < dotRadius * 1.1f && !touchedDotOne && !touchedDotThree && 
								!touchedDotFive && !touchedDotTwo && !touchedDotFour) {
							if (!stepFourLocked && !calibrationClosing && !touchActiveFour) {
								if (clickSoundId != 0 && soundEnabled) {
									soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
								}
								touchTimeFour = System.currentTimeMillis();
								touchActiveFour = true;
								touchedDotFour = true;
							} else {
								if (smashSoundId != 0 && soundEnabled) {
									soundPool.play(smashSoundId, 0.1f, 0.1f, 0, 0, 1f);
								}
							}
						}	
						
						dx = stepFiveDotX - x;
						dy = stepFiveDotY - y;
						distance = (float) Math.sqrt(dx * dx + dy * dy);
						
						if (distance < dotRadius * 1.1f && !touchedDotOne && !touchedDotThree && 
								!touchedDotFive && !touchedDotTwo && !touchedDotFour) {
							if (!stepFiveLocked && !calibrationClosing && !touchActiveFive) {
								if (clickSoundId != 0 && soundEnabled) {
									soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
								}
								touchTimeFive = System.currentTimeMillis();
								touchActiveFive = true;
								// Of the five dots, only dot five clears readingsHeld.
								readingsHeld = false;
								touchedDotFive = true;
							} else {
								if (smashSoundId != 0 && soundEnabled) {
									soundPool.play(smashSoundId, 0.1f, 0.1f, 0, 0, 1f);
								}
							}
						}												
	
					} else {
						// Outside calibration the first finger is handled the same way as an extra
						// finger.
						handleButtonsAt(x, y);
					}
					break;
				}
				
				// Extra fingers never reach the calibration controls, even while calibrating.
				case MotionEvent.ACTION_POINTER_DOWN: {				
					float x = event.getX(pointerIndex);
					float y = event.getY(pointerIndex);
					handleButtonsAt(x, y);
					break;
				}
			}
		}
		// Returning true consumes the event, so the view keeps receiving the later events of the
		// gesture.
		return true;
	}

	//***************************************************************************************************************************************
	
	@Override
	public final void onBackPressed() {
		// On the calibration screen, back acts like Cancel; elsewhere it closes the
		// activity.
		if (calibrating) {
			// Performs the same restore as the Cancel button, including the 300 ms fades. While
			// the screen is closing, back does nothing and does not finish the activity.
			if (!calibrationClosing) {
		
				if (clickSoundId != 0 && soundEnabled) {
					soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1f);
				}
				betaAngle = savedBeta;
				gammaAngle = savedGamma;
				epsilonAngle = savedEpsilon;
				scaleX = savedScaleX;
				scaleY = savedScaleY;
				scaleZ = savedScaleZ;
		
				stepFourLocked = false;
				stepTwoLocked = false;
				stepFiveLocked = false;
				stepThreeLocked = false;
				stepOneLocked = false;
				calibrationClosing = true;
				lockedRoll = 0.0f;
				referenceRoll = 0.0f;
				rollLocked = false;
				calibrationCloseTime = cancelPressTime = System.currentTimeMillis();
				fadeOutDuration = 300;
				fadeInDuration = 300;
				cancelPressed = true;
			}
		} else {
			finish();
		}
	}

	//***************************************************************************************************************************************
	
	public final void saveSettings() {
		// Writes all eight keys that onCreate reads. commit blocks until the write is done, and
		// this runs from touch handling and from applyCalibration.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("drawSpiritLevel", drawSpiritLevel);
		editor.putBoolean("locked", locked);
		editor.putFloat("Beta", betaAngle);
		editor.putFloat("Gamma", gammaAngle);
		editor.putFloat("Epsilon", epsilonAngle);
		editor.putFloat("Xmf", scaleX);
		editor.putFloat("Ymf", scaleY);
		editor.putFloat("Zmf", scaleZ);		
		editor.commit();
	}

}
