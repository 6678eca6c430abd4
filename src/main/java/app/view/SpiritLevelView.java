package app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralvalor.spiritlevel.SpiritLevel;

/**
 * Draws on its own thread: a loading ring until touchEnabled, then either the calibration steps
 * (while calibrating) or the level or horizon view. All state lives in the shared
 * SpiritLevel, and this view writes timing stamps, flags and matrices back into it.
 */
public final class SpiritLevelView extends SurfaceView implements Runnable {

	public final SurfaceHolder holder;
	public Thread drawThread = null;
	public final SpiritLevel level;
	public volatile boolean running = false;

	/**
	 * No thread is started here; run only loops while running is set.
	 */
	public SpiritLevelView(SpiritLevel level, Context context) {
		super(context);
		
		holder = getHolder();

		this.level = level;
	}

	@Override
	public final void run() {
		// Scratch values reused with different meanings per section: progress is a ring angle,
		// then half the width of "Loading", then a tape label size. quality is a spoke's or a
		// fade's alpha, and fastScaling and slowScaling a spoke's x and y offsets; the "Loading"
		// text borrows all three for its angle and half extents.
		float progress;
		float labelHalfWidth;
		float spokeAngle = 0;
		float quality = 0f;
		float fastScaling = 0f;
		float slowScaling = 0f;

		// The loop runs while running is true and ends once it turns false. An invalid surface is
		// polled again at once, with no pause.
		while (running) {

			// wait until the surface is valid
			if (!holder.getSurface().isValid()) {
				continue;
			}
			
			// previousFrameTime holds the stamp from the previous pass, so previousFrameTime - frameTime is
			// normally zero or negative and the 10 ms pause runs on those frames. frameTime is
			// read again after the pause so the elapsed-time tests below measure from when drawing
			// starts.
			level.frameTime = System.currentTimeMillis();

			if (level.previousFrameTime - level.frameTime < 10) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				level.frameTime = System.currentTimeMillis();
			}

			level.previousFrameTime = level.frameTime;
			
			// loading screen
			if (!level.touchEnabled) {
				
				Paint loadingTextPaint = new Paint();
				loadingTextPaint.setColor(Color.argb(255, 255, 255, 250));
				loadingTextPaint.setTextSize(level.screenWidth * 0.11f);
				loadingTextPaint.setStrokeWidth(1f);
				
				Paint loadingRingPaint = new Paint();
			    loadingRingPaint.setColor(Color.argb(255, 0, 150, 255));
			    loadingRingPaint.setStrokeWidth(5);
			    
				level.computeUserOrientation();
				level.canvas = this.holder.lockCanvas();

				if (level.canvas != null) {
					level.canvas.drawRGB(0, 0, 0);

					// Each loadingProgress step is 10 degrees of the loading ring, so 36 fills the
					// circle and larger values are held at 360. Example: loadingProgress 9 draws a
					// quarter ring.
					progress = level.loadingProgress * 360f / 36f;
					if (progress > 360)
						progress = 360;
					
					// One spoke per degree, from 0.3 down to 0.21 of the screen width out from the
					// centre. Alpha climbs from 50 toward 200 around the ring. Once progress
					// passes 120, the first (progress - 120) * 1.5 degrees are drawn 54 brighter,
					// so progress 240 brightens the first 180 degrees.
					for (spokeAngle = 0; spokeAngle < progress; spokeAngle++) {
						quality = (50f + (spokeAngle * 150f / 360f));
						if ((progress > 120) && (spokeAngle < ((progress - 120) * 1.5f))) {
							quality = (104f + (spokeAngle * 150f / 360f));
						}
						loadingRingPaint.setAlpha((int) quality);
						
						fastScaling = (float) (level.screenWidth * 0.3f * Math.cos((float) (spokeAngle / 180f * Math.PI)));
						slowScaling = (float) (level.screenWidth * 0.3f * Math.sin((float) (spokeAngle / 180f * Math.PI)));
						
						level.canvas.drawLine(fastScaling + level.screenWidth * 0.5f, level.screenHeight * 0.5f + slowScaling, level.screenWidth * 0.5f + fastScaling * 0.7f, level.screenHeight * 0.5f + slowScaling * 0.7f, loadingRingPaint);
					}
					// progress now holds half the text width. The path through the centre is
					// tilted by rollAngle and is exactly as long as "Loading", so the text is
					// centred and turns with the device.
					progress = loadingTextPaint.measureText("Loading") * 0.5f;
					level.textPath = new Path();
					fastScaling = (float) (level.rollAngle / 180f * Math.PI);
					quality = (float) (progress * Math.cos(fastScaling));
					slowScaling = (float) (progress * Math.sin(fastScaling));
					level.textPath.moveTo((level.screenWidth * 0.5f) - quality, (level.screenHeight * 0.5f) - slowScaling);
					level.textPath.lineTo((level.screenWidth * 0.5f) + quality, (level.screenHeight * 0.5f) + slowScaling);
					level.canvas.drawTextOnPath("Loading", level.textPath, 0, level.screenWidth * 0.04f, loadingTextPaint);
					holder.unlockCanvasAndPost(level.canvas);
				}
			}

			else {

				level.frameTime = System.currentTimeMillis();

				// activate longPress after two seconds
				if (level.calibrating) {

					// A dot held for more than 2000 ms completes its step and locks it. Clearing
					// the touch flag keeps a step from being applied twice.
					if (level.touchedDotOne
							&& ((level.frameTime - level.touchTimeOne) > 2000)) {
						level.calibrateStepOne();
						level.stepOneLocked = true;
						level.touchedDotOne = false;
						if (level.allStepsLocked())
							level.applyCalibration();
					}
					if (level.touchedDotTwo
							&& ((level.frameTime - level.touchTimeTwo) > 2000)) {
						level.calibrateStepTwo();
						level.stepTwoLocked = true;
						level.touchedDotTwo = false;
						if (level.allStepsLocked())
							level.applyCalibration();
					}
					if (level.touchedDotThree
							&& ((level.frameTime - level.touchTimeThree) > 2000)) {
						level.calibrateStepThree();
						level.stepThreeLocked = true;
						level.touchedDotThree = false;
						if (level.allStepsLocked())
							level.applyCalibration();
					}
					if (level.touchedDotFour
							&& ((level.frameTime - level.touchTimeFour) > 2000)) {
						level.calibrateStepFour();
						level.stepFourLocked = true;
						level.touchedDotFour = false;
						if (level.allStepsLocked())
							level.applyCalibration();
					}
					if (level.touchedDotFive
							&& ((level.frameTime - level.touchTimeFive) > 2000)) {
						level.calibrateStepFive();
						level.stepFiveLocked = true;
						level.touchedDotFive = false;
						if (level.allStepsLocked()) {
							level.applyCalibration();
						}
					}
					// skipRequested applies the calibration once only steps 1 and 3 are done, the
					// same condition that enables "Skip optional steps". The flag is cleared
					// either way, so a press made too early is dropped rather than kept.
					if (level.skipRequested) {
						if (level.stepOneLocked && level.stepThreeLocked) {
							level.applyCalibration();
						}
						level.skipRequested = false;
					}
				}

				// While readingsHeld, computeUserOrientation is skipped, so the angles drawn keep their
				// last values. The holdOn icon below marks this state.
				if (!level.readingsHeld) {
					level.computeUserOrientation();
				}

				// The spirit level is shown for pitchAngle 20..160 inclusive, and the horizon
				// tapes otherwise. While locked the last choice is kept.
				if (!level.locked) {
					// Calculations for spirit level and horizon
					if (level.pitchAngle >= 20 && level.pitchAngle <= 160) {
						level.drawSpiritLevel = true;
					} else {
						level.drawSpiritLevel = false;
					}

				}

				// referenceRoll follows lockedRoll every frame. The reference dial and
				// relativeRoll are measured against it.
				if (level.lockedRoll != level.referenceRoll) {
					level.referenceRoll = level.lockedRoll;
				}

				// Both dials rotate about (c - 0.5, c - 0.5) in bitmap space and are then moved so
				// that point lands at (dialCenterX - 0.5, dialCenterY - 0.5). That is the
				// centre the angle text paths use. The dial's +90 matches the +90 in textAngle, so
				// the text turns with it.
				level.referenceDialMatrix.reset();
				level.referenceDialMatrix.postRotate(level.referenceRoll + 90f,
						level.referenceDialRadius - 0.5f, level.referenceDialRadius
								- 0.5f);
				level.referenceDialMatrix.postTranslate(level.dialCenterX
						- level.referenceDialRadius, level.dialCenterY
						- level.referenceDialRadius);

				level.dialMatrix.reset();
				level.dialMatrix.postRotate(level.rollAngle + 90f,
						level.dialRadius - 0.5f,
						level.dialRadius - 0.5f);
				level.dialMatrix.postTranslate(level.dialCenterX
						- level.dialRadius, level.dialCenterY
						- level.dialRadius);

				if (level.drawSpiritLevel) {
					// Moves the horizontal bubble along its tube by half of horizontalTubeTravel times
					// sin of the y tilt, so 30 degrees gives a quarter of horizontalTubeTravel.
					float yOffset = (float) (level.horizontalTubeTravel * 0.5f * Math
							.sin(level.yTiltAngle / 180f * Math.PI));
					float yOffsetY;
					float yScale;
					float yScaleGround;

					// Across the tube the bubble moves linearly up to a quarter of horizontalTubeSpan
					// within ±5 degrees. Between 5 and 10 degrees it ramps to half of
					// (horizontalTubeSpan - bubbleSize). The pieces agree at 5 and at 10 degrees, so
					// there is no jump. From 10 degrees on it stays at that end and is squashed by
					// yScale = 1 - (|tilt| - 10) / 150, so 40 degrees gives 0.8 and 160 gives 0.
					// yScaleGround is the height lost.
					if (Math.abs(level.xTiltAngle) < 5f) {
						yOffsetY = level.horizontalTubeSpan * -0.25f * level.xTiltAngle / 5f;
						yScale = 1f;
						yScaleGround = 0f;
					} else if (!(Math.abs(level.xTiltAngle) < 10f)) {
						if (level.xTiltAngle > 0) {
							yOffsetY = ((level.horizontalTubeSpan - level.bubbleSize) * -0.5f);
						} else {
							yOffsetY = ((level.horizontalTubeSpan - level.bubbleSize) * 0.5f);
						}
						yScale = (1f - ((Math.abs(level.xTiltAngle) - 10f) / 150f));

						yScaleGround = (1 - yScale) * level.bubbleSize;
					} else {
						if (level.xTiltAngle > 0) {
							yOffsetY = (level.horizontalTubeSpan * -0.25f) - ((level.xTiltAngle - 5f) / 5f * ((level.horizontalTubeSpan * 0.25f) - (level.bubbleSize * 0.5f)));
						} else {
							yOffsetY = (level.horizontalTubeSpan * 0.25f) - ((level.xTiltAngle + 5f) / 5f * ((level.horizontalTubeSpan * 0.25f) - (level.bubbleSize * 0.5f)));
						}
						yScale = 1f;
						yScaleGround = 0f;
					}

					float xScale = level.bubbleLength;
					float xScaleGround;

					// The cosine is floored at 0.2 so a bubble piece never shrinks below a fifth
					// of bubbleLength. A positive y tilt shortens the front piece (xScale) and a
					// negative one the back piece (xScaleGround), while the other keeps
					// bubbleLength. Example: 60 degrees gives 0.5, half length. The int casts
					// round the lengths down to whole pixels.
					if (level.yTiltAngle > 0) {
						float cosine = (float) Math.abs(Math.cos(level.yTiltAngle / 180f * Math.PI));
						if (cosine < 0.2)
							cosine = 0.2f;
						xScale = (int) (level.bubbleLength * cosine);
						xScaleGround = level.bubbleLength;
					} else {
						float cosine = (float) Math.abs(Math.cos(level.yTiltAngle / 180f * Math.PI));
						if (cosine < 0.2)
							cosine = 0.2f;
						xScaleGround = (int) (level.bubbleLength * cosine);
					}

					level.horizontalBubbleFrontMatrix.reset();
					if (level.yTiltAngle > 0) {
						level.horizontalBubbleFrontMatrix.postScale(xScale / xScaleGround, yScale);
					} else {
						if (yScale != 1f) {
                            level.horizontalBubbleFrontMatrix.postScale(1f, yScale);
						}
					}
					// postScale shrinks toward the top edge. For zero or negative x tilt the piece
					// is therefore moved down by yScaleGround so it keeps its bottom edge, and for
					// positive tilt it keeps its top edge. Either way the squashed bubble stays
					// against the side it has been pushed to.
					if (level.xTiltAngle > 0) {
						level.horizontalBubbleFrontMatrix.postTranslate(level.horizontalTubeX
								+ yOffset, level.horizontalTubeY
								- (level.bubbleSize * 0.5f) + yOffsetY);
					} else {
						level.horizontalBubbleFrontMatrix.postTranslate(level.horizontalTubeX
								+ yOffset, level.horizontalTubeY
								- (level.bubbleSize * 0.5f) + yOffsetY + yScaleGround);
					}

					level.horizontalBubbleBackMatrix.reset();
					if (level.yTiltAngle < 0) {
						level.horizontalBubbleBackMatrix.postScale(xScaleGround / xScale, yScale);
					} else {
						if (yScale != 1f) {
                            level.horizontalBubbleBackMatrix.postScale(1f, yScale);
						}
					}
					// The back piece starts xScaleGround to the left of horizontalTubeX, where the
					// front piece starts, so the two pieces meet there.
					if (level.xTiltAngle > 0) {
						level.horizontalBubbleBackMatrix.postTranslate(level.horizontalTubeX
								- xScaleGround + yOffset, level.horizontalTubeY
								- (level.bubbleSize * 0.5f) + yOffsetY);
					} else {
						level.horizontalBubbleBackMatrix.postTranslate(level.horizontalTubeX
								- xScaleGround + yOffset, level.horizontalTubeY
								- (level.bubbleSize * 0.5f) + yOffsetY + yScaleGround);
					}

					// The vertical tube repeats the same steps with the axes swapped and the
					// offset signs flipped. Here x tilt moves the bubble along the tube and
					// shortens the pieces, and y tilt moves it across and squashes it.
					yOffset = (float) (-0.5f * level.verticalTubeTravel * Math
							.sin(level.xTiltAngle / 180f * Math.PI));

					if (Math.abs(level.yTiltAngle) < 5f) {
						yOffsetY = level.verticalTubeSpan * 0.25f * level.yTiltAngle / 5f;
						yScale = 1f;
						yScaleGround = 0f;
					} else if (!(Math.abs(level.yTiltAngle) < 10f)) {
						if (level.yTiltAngle > 0) {
							yOffsetY = ((level.verticalTubeSpan - level.bubbleSize) * 0.5f);
						} else {
							yOffsetY = ((level.verticalTubeSpan - level.bubbleSize) * -0.5f);
						}
						yScale = (1f - ((Math.abs(level.yTiltAngle) - 10f) / 150f));

						yScaleGround = (1 - yScale) * level.bubbleSize;
					} else {
						if (level.yTiltAngle > 0) {
							yOffsetY = ((level.yTiltAngle - 5f) / 5f * ((level.verticalTubeSpan * 0.25f) - (level.bubbleSize * 0.5f))) + (level.verticalTubeSpan * 0.25f);
						} else {
							yOffsetY = ((level.yTiltAngle + 5f) / 5f * ((level.verticalTubeSpan * 0.25f) - (level.bubbleSize * 0.5f))) + (level.verticalTubeSpan * -0.25f);
						}
						yScale = 1f;
						yScaleGround = 0f;
					}

					xScale = level.bubbleLength;

					if (level.xTiltAngle > 0) {
						float cosine = (float) Math.abs(Math.cos(level.xTiltAngle / 180f * Math.PI));
						if (cosine < 0.2)
							cosine = 0.2f;
						xScale = (int) (level.bubbleLength * cosine);
						xScaleGround = level.bubbleLength;
					} else {
						float cosine = (float) Math.abs(Math.cos(level.xTiltAngle / 180f * Math.PI));
						if (cosine < 0.2)
							cosine = 0.2f;
						xScaleGround = (int) (level.bubbleLength * cosine);
					}

					level.verticalBubbleFrontMatrix.reset();
					if (level.xTiltAngle > 0) {
						// Scale factors are given as (x, y), so here yScale squashes the width and
						// the length ratio stretches the height.
						level.verticalBubbleFrontMatrix.postScale(yScale, xScale / xScaleGround);
					} else {
						if (yScale != 1f) {
							level.verticalBubbleFrontMatrix.postScale(yScale, 1f);
						}
					}
					// The same edge-keeping shift as the horizontal tube, applied in x and for
					// positive y tilt.
					if (level.yTiltAngle > 0) {
						level.verticalBubbleFrontMatrix.postTranslate(level.verticalTubeX
								- (0.5f * level.bubbleSize) + yOffsetY + yScaleGround,
								level.verticalTubeY - xScale + yOffset);
					} else {
						level.verticalBubbleFrontMatrix.postTranslate(level.verticalTubeX
								- (0.5f * level.bubbleSize) + yOffsetY, level.verticalTubeY
								- xScale + yOffset);
					}

					level.verticalBubbleBackMatrix.reset();
					if (level.xTiltAngle < 0) {
						level.verticalBubbleBackMatrix.postScale(yScale, xScaleGround / xScale);
					} else {
						if (yScale != 1f) {
							level.verticalBubbleBackMatrix.postScale(yScale, 1f);
						}
					}
					if (level.yTiltAngle > 0) {
						level.verticalBubbleBackMatrix.postTranslate(level.verticalTubeX
								- (0.5f * level.bubbleSize) + yOffsetY + yScaleGround,
								level.verticalTubeY + yOffset);
					} else {
						level.verticalBubbleBackMatrix.postTranslate(level.verticalTubeX
								- (0.5f * level.bubbleSize) + yOffsetY, level.verticalTubeY
								+ yOffset);
					}

				}

				// relativeRoll is the roll measured against referenceRoll, brought into 0..360. Two
				// +360 steps cover differences down to -720. Example: rollAngle 10 and referenceRoll
				// 350 give -340, which becomes 20. inverseRelativeRoll is then 340, the same angle
				// measured the other way, and is shown with a minus sign.
				float relativeRoll = (level.rollAngle - level.referenceRoll);
				if (relativeRoll < 0) {
					relativeRoll = (relativeRoll + 360);
				}
				if (relativeRoll < 0) {
					relativeRoll = (relativeRoll + 360);
				}
				if (relativeRoll > 360) {
					relativeRoll = (relativeRoll - 360);
				}
				float inverseRelativeRoll = (360 - relativeRoll);

				// draw on the canvas
				level.canvas = this.holder.lockCanvas();
				if (level.canvas != null) {
					level.canvas.drawRGB(0, 0, 0);

					if (level.calibrating) {

						// The five step panels fill a three-by-two grid laid out right to left.
						// Step 1 is top right, step 2 bottom right, steps 3 and 4 take the middle
						// column, and step 5 is top left. The grid lines below are drawn over them
						// at the thirds and the half.
						level.canvas.drawBitmap(level.stepOneBitmap, level.layoutX
								+ (level.layoutWidth * 0.667f), level.layoutY,
								null);
						level.canvas.drawBitmap(level.stepThreeBitmap, level.layoutX
								+ (level.layoutWidth * 0.333f), level.layoutY,
								null);

						level.canvas.drawBitmap(level.stepFiveBitmap, level.layoutX,
								level.layoutY, null);
						level.canvas.drawBitmap(level.stepTwoBitmap, level.layoutX
								+ (level.layoutWidth * 0.667f), level.layoutY
								+ (level.layoutHeight * 0.5f), null);
						level.canvas.drawBitmap(level.stepFourBitmap, level.layoutX
								+ (level.layoutWidth * 0.333f), level.layoutY
								+ (level.layoutHeight * 0.5f), null);

						level.textPath = new Path();

						// Step captions run down vertical paths, so the text is drawn turned a
						// quarter. A pending caption is drawn twice, shadow first at (12, 2) and
						// then text at (10, 0), so the shadow sits behind. A done caption (step
						// locked or calibrationClosing) is drawn once.
						level.textPath.moveTo(
								(level.layoutX + level.layoutWidth)
										- level.stepTextSize,
								level.layoutY + (level.layoutHeight * 0.02f));

						level.textPath.lineTo(
								(level.layoutX + level.layoutWidth)
										- level.stepTextSize,
								level.layoutY + level.layoutHeight);

						if (!level.stepOneLocked && !level.calibrationClosing) {
							level.canvas.drawTextOnPath(
									"1. Lay flat & touch CAL", level.textPath,
									12, 2, level.stepShadowPaint);
							level.canvas.drawTextOnPath(
									"1. Lay flat & touch CAL", level.textPath,
									10, 0, level.stepTextPaint);
						} else {
							level.canvas.drawTextOnPath(
									"1. Lay flat & touch CAL", level.textPath,
									10, 0, level.stepDoneTextPaint);
						}

						level.textPath.reset();

						level.textPath.moveTo(
								(level.layoutX + level.layoutWidth)
										- level.stepTextSize,
								level.layoutY + (level.layoutHeight * 0.52f));

						level.textPath.lineTo(
								(level.layoutX + level.layoutWidth)
										- level.stepTextSize,
								level.layoutY + level.layoutHeight);

						if (!level.stepTwoLocked && !level.calibrationClosing) {
							level.canvas.drawTextOnPath(
									"2. Flat, rotated 180" + (char) 0x00B0
											+ " (optional)",
									level.textPath, 12, 2, level.stepShadowPaint);
							level.canvas.drawTextOnPath(
									"2. Flat, rotated 180" + (char) 0x00B0
											+ " (optional)",
									level.textPath, 10, 0, level.stepTextPaint);
						} else {
							level.canvas.drawTextOnPath(
									"2. Flat, rotated 180" + (char) 0x00B0
											+ " (optional)",
									level.textPath, 10, 0, level.stepDoneTextPaint);
						}

						level.textPath.reset();

						level.textPath.moveTo((float) (level.layoutX + (level.layoutWidth * 0.6)), level.layoutY + (level.layoutHeight * 0.02f));

						level.textPath.lineTo((float) (level.layoutX + (level.layoutWidth * 0.6)), level.layoutY + level.layoutHeight);

						if (!level.stepThreeLocked && !level.calibrationClosing) {
							level.canvas.drawTextOnPath(
									"3. Stand horizontal", level.textPath,
									12, 2, level.stepShadowPaint);
							level.canvas.drawTextOnPath(
									"3. Stand horizontal", level.textPath,
									10, 0, level.stepTextPaint);
						} else {
							level.canvas.drawTextOnPath(
									"3. Stand horizontal", level.textPath,
									10, 0, level.stepDoneTextPaint);
							level.canvas.drawTextOnPath(
									"(Optional)", level.textPath,
									10, level.stepTextSize, level.stepDoneTextPaint);
						}

						level.textPath.reset();

						level.textPath.moveTo((float) (level.layoutX + (level.layoutWidth * 0.6)), level.layoutY + (level.layoutHeight * 0.52f));

						level.textPath.lineTo((float) (level.layoutX + (level.layoutWidth * 0.6)), level.layoutY + level.layoutHeight);

						if (!level.stepFourLocked && !level.calibrationClosing) {
							level.canvas.drawTextOnPath(
									"4. Horizontal, 180" + (char) 0x00B0
											+ " (optional)", level.textPath, 12,
									2, level.stepShadowPaint);
							level.canvas.drawTextOnPath(
									"4. Horizontal, 180" + (char) 0x00B0
											+ " (optional)", level.textPath, 10,
									0, level.stepTextPaint);
						} else {
							level.canvas.drawTextOnPath(
									"4. Horizontal, 180" + (char) 0x00B0
											+ " (optional)", level.textPath, 10,
									0, level.stepDoneTextPaint);
						}

						level.textPath.reset();

						level.textPath.moveTo((float) (level.layoutX + (level.layoutWidth * 0.267)), level.layoutY + (level.layoutHeight * 0.02f));
						
						level.textPath.lineTo((float) (level.layoutX + (level.layoutWidth * 0.267)), level.layoutY + level.layoutHeight);

						if (!level.stepFiveLocked && !level.calibrationClosing) {
							level.canvas.drawTextOnPath(
									"5. Stand vertical (optional)",
									level.textPath, 12, 2, level.stepShadowPaint);
							level.canvas.drawTextOnPath(
									"5. Stand vertical (optional)",
									level.textPath, 10, 0, level.stepTextPaint);
						} else {
							level.canvas.drawTextOnPath(
									"5. Stand vertical (optional)",
									level.textPath, 10, 0, level.stepDoneTextPaint);
						}

						level.canvas.drawLine((level.layoutX + (level.layoutWidth * 0.33f)),
								level.layoutY,
								(level.layoutX + (level.layoutWidth * 0.33f)),
								level.layoutY + level.layoutHeight,
								level.gridPaint);

						level.canvas.drawLine((level.layoutX + (level.layoutWidth * 0.66f)),
								level.layoutY,
								(level.layoutX + (level.layoutWidth * 0.66f)),
								level.layoutY + level.layoutHeight,
								level.gridPaint);

						level.canvas.drawLine(level.layoutX,
								level.layoutY + (level.layoutHeight * 0.5f),
								level.layoutX + level.layoutWidth,
								level.layoutY + (level.layoutHeight * 0.5f),
								level.gridPaint);

						// The label runs down a vertical path centred on the button: it starts
						// clearTextHalfWidth above the middle and is 2.2 times that long.
						float clearLabelY = level.clearButtonY
								+ (level.clearButtonHeight * 0.5f)
								- level.clearTextHalfWidth;
						level.textPath.reset();
						level.textPath.moveTo(level.clearButtonX
								+ (level.clearButtonWidth * 0.27f), clearLabelY);
						level.textPath.lineTo(level.clearButtonX
								+ (level.clearButtonWidth * 0.27f),
								clearLabelY + (2.2f * level.clearTextHalfWidth));

						// Each pressed look lasts 400 ms from its own stamp: Clear CAL uses
						// clearPressed and clearPressTime, Cancel uses cancelPressed and cancelPressTime,
						// and Skip uses skipPressed and skipPressTime.
						if (level.clearPressed) {

							level.canvas.drawRect(level.clearButtonX,
									level.clearButtonY, level.clearButtonX
											+ level.clearButtonWidth,
									level.clearButtonY
											+ level.clearButtonHeight,
									level.clearFillPressedPaint);

							level.canvas.drawRect(level.clearButtonX,
									level.clearButtonY, level.clearButtonX
											+ level.clearButtonWidth,
									level.clearButtonY
											+ level.clearButtonHeight,
									level.buttonBorderPressedPaint);

							level.canvas.drawTextOnPath("Clear CAL",
									level.textPath, 0f, 0f, level.clearTextPressedPaint);

							if ((level.frameTime - level.clearPressTime) > 400) {
								level.clearPressed = false;
							}

						} else {

							level.canvas.drawRect(level.clearButtonX,
									level.clearButtonY, level.clearButtonX
											+ level.clearButtonWidth,
									level.clearButtonY
											+ level.clearButtonHeight,
									level.clearFillPaint);

							level.canvas.drawRect(level.clearButtonX,
									level.clearButtonY, level.clearButtonX
											+ level.clearButtonWidth,
									level.clearButtonY
											+ level.clearButtonHeight,
									level.buttonBorderPaint);

							level.canvas.drawTextOnPath("Clear CAL",
									level.textPath, 0f, 0f, level.clearTextPaint);

						}

						float cancelLabelY = level.cancelButtonY
								+ (level.cancelButtonHeight * 0.5f)
								- level.cancelTextHalfWidth;

						level.textPath.reset();
						level.textPath.moveTo(level.cancelButtonX
								+ (level.cancelButtonWidth * 0.27f), cancelLabelY);
						level.textPath.lineTo(level.cancelButtonX
								+ (level.cancelButtonWidth * 0.27f),
								cancelLabelY + (2.2f * level.cancelTextHalfWidth));

						if (level.cancelPressed) {

							level.canvas.drawRect(level.cancelButtonX,
									level.cancelButtonY, level.cancelButtonX
											+ level.cancelButtonWidth,
									level.cancelButtonY
											+ level.cancelButtonHeight,
									level.cancelFillPressedPaint);

							level.canvas.drawRect(level.cancelButtonX,
									level.cancelButtonY, level.cancelButtonX
											+ level.cancelButtonWidth,
									level.cancelButtonY
											+ level.cancelButtonHeight,
									level.buttonBorderPressedPaint);

							level.canvas.drawTextOnPath("Cancel",
									level.textPath, 0f, 0f, level.cancelTextPressedPaint);

							if ((level.frameTime - level.cancelPressTime) > 400) {
								level.cancelPressed = false;
							}

						} else {

							level.canvas.drawRect(level.cancelButtonX,
									level.cancelButtonY, level.cancelButtonX
											+ level.cancelButtonWidth,
									level.cancelButtonY
											+ level.cancelButtonHeight,
									level.cancelFillPaint);

							level.canvas.drawRect(level.cancelButtonX,
									level.cancelButtonY, level.cancelButtonX
											+ level.cancelButtonWidth,
									level.cancelButtonY
											+ level.cancelButtonHeight,
									level.buttonBorderPaint);

							level.canvas.drawTextOnPath("Cancel",
									level.textPath, 0f, 0f, level.cancelTextPaint);

						}

						float skipLabelY = level.skipButtonY
								+ (level.skipButtonHeight * 0.5f)
								- level.skipTextHalfWidth;

						level.textPath.reset();
						level.textPath.moveTo(level.skipButtonX
								+ (level.skipButtonWidth * 0.29f), skipLabelY);
						level.textPath.lineTo(level.skipButtonX
								+ (level.skipButtonWidth * 0.29f),
								skipLabelY + (2.2f * level.skipTextHalfWidth));

						if (level.skipPressed) {

							level.canvas.drawRect(level.skipButtonX,
									level.skipButtonY, level.skipButtonX
											+ level.skipButtonWidth,
									level.skipButtonY
											+ level.skipButtonHeight,
									level.skipFillPressedPaint);

							level.canvas.drawRect(level.skipButtonX,
									level.skipButtonY, level.skipButtonX
											+ level.skipButtonWidth,
									level.skipButtonY
											+ level.skipButtonHeight,
									level.buttonBorderPressedPaint);

							level.canvas.drawTextOnPath("Skip optional steps",
									level.textPath, 0f, 0f, level.skipTextPressedPaint);

							if ((level.frameTime - level.skipPressTime) > 400) {
								level.skipPressed = false;
							}

						} else if (level.stepOneLocked && level.stepThreeLocked) {

							level.canvas.drawRect(level.skipButtonX,
									level.skipButtonY, level.skipButtonX
											+ level.skipButtonWidth,
									level.skipButtonY
											+ level.skipButtonHeight,
									level.skipFillPaint);

							level.canvas.drawRect(level.skipButtonX,
									level.skipButtonY, level.skipButtonX
											+ level.skipButtonWidth,
									level.skipButtonY
											+ level.skipButtonHeight,
									level.buttonBorderPaint);

							level.canvas.drawTextOnPath("Skip optional steps",
									level.textPath, 0f, 0f, level.skipTextPaint);

						} else {

							level.canvas.drawRect(level.skipButtonX,
									level.skipButtonY, level.skipButtonX
											+ level.skipButtonWidth,
									level.skipButtonY
											+ level.skipButtonHeight,
									level.skipFillDisabledPaint);

							level.canvas.drawTextOnPath("Skip optional steps",
									level.textPath, 0f, 0f, level.skipTextDisabledPaint);

						}

						if (level.touchedDotOne) {
							if ((level.frameTime - level.touchTimeOne) < 2000) {
								// Hold time maps to degrees of the ring, so 1000 ms gives 180. The
								// long is cast to int before the integer multiply and divide, so
								// progress moves in whole degrees, and under 2000 ms the product
								// stays far inside int range. Spokes come every 5 degrees, alpha
								// starts at 25, and the radius runs from 1.1 to 0.77 of
								// tickRadius. Each ring is centred on its step's tick.
								progress = ((int) (level.frameTime - level.touchTimeOne)) * 360 / 2000;

								for (spokeAngle = 0; spokeAngle < progress; spokeAngle = (spokeAngle + 5)) {
									
									quality = (25f + (spokeAngle * 150f / 360f));
									if ((progress > 120)
											&& (spokeAngle < ((progress - 120) * 1.5f))) {
										quality = (104f + (spokeAngle * 150f / 360f));
									}
									
									level.progressPaint.setAlpha((int) quality);

									fastScaling = (float) (level.tickRadius * 1.1f * Math.cos((float) (spokeAngle / 180f * Math.PI)));
									slowScaling = (float) (level.tickRadius * 1.1f * Math.sin((float) (spokeAngle / 180f * Math.PI)));

									level.canvas.drawLine(fastScaling + level.stepOneTickX, slowScaling + level.stepOneTickY, (fastScaling * 0.7f) + level.stepOneTickX,
											(slowScaling * 0.7f) + level.stepOneTickY, level.progressPaint);
								}

							}
						}

						if (level.touchedDotTwo) {
							if ((level.frameTime - level.touchTimeTwo) < 2000) {
								progress = ((int) (level.frameTime - level.touchTimeTwo)) * 360 / 2000;

								for (spokeAngle = 0; spokeAngle < progress; spokeAngle = (spokeAngle + 5)) {
									
									quality = (25f + (spokeAngle * 150f / 360f));
									if ((progress > 120)
											&& (spokeAngle < ((progress - 120) * 1.5f))) {
										quality = (104f + (spokeAngle * 150f / 360f));
									}
									
									level.progressPaint.setAlpha((int) quality);

									fastScaling = (float) (level.tickRadius * 1.1f * Math.cos((float) (spokeAngle / 180f * Math.PI)));
									slowScaling = (float) (level.tickRadius * 1.1f * Math.sin((float) (spokeAngle / 180f * Math.PI)));

									level.canvas.drawLine(fastScaling + level.stepTwoTickX, slowScaling + level.stepTwoTickY, (fastScaling * 0.7f) + level.stepTwoTickX,
											(slowScaling * 0.7f) + level.stepTwoTickY, level.progressPaint);
								}
							}

						}

						if (level.touchedDotThree) {
							if ((level.frameTime - level.touchTimeThree) < 2000) {
								progress = ((int) (level.frameTime - level.touchTimeThree)) * 360 / 2000;

								for (spokeAngle = 0; spokeAngle < progress; spokeAngle = (spokeAngle + 5)) {
									
									quality = (25f + (spokeAngle * 150f / 360f));
									if ((progress > 120)
											&& (spokeAngle < ((progress - 120) * 1.5f))) {
										quality = (104f + (spokeAngle * 150f / 360f));
									}
									
									level.progressPaint.setAlpha((int) quality);

									fastScaling = (float) (level.tickRadius * 1.1f * Math.cos((float) (spokeAngle / 180f * Math.PI)));
									slowScaling = (float) (level.tickRadius * 1.1f * Math.sin((float) (spokeAngle / 180f * Math.PI)));

									level.canvas.drawLine(
											fastScaling + level.stepThreeTickX, slowScaling + level.stepThreeTickY,
											(fastScaling * 0.7f) + level.stepThreeTickX,
											(slowScaling * 0.7f) + level.stepThreeTickY,
											level.progressPaint);
								}
							}
						}

						if (level.touchedDotFour) {
							if ((level.frameTime - level.touchTimeFour) < 2000) {
								progress = ((int) (level.frameTime - level.touchTimeFour)) * 360 / 2000;

								for (spokeAngle = 0; spokeAngle < progress; spokeAngle = (spokeAngle + 5)) {
									
									quality = (25f + (spokeAngle * 150f / 360f));
									if ((progress > 120)
											&& (spokeAngle < ((progress - 120) * 1.5f))) {
										quality = (104f + (spokeAngle * 150f / 360f));
									}

									level.progressPaint.setAlpha((int) quality);

									fastScaling = (float) (level.tickRadius * 1.1f * Math.cos((float) (spokeAngle / 180f * Math.PI)));
									slowScaling = (float) (level.tickRadius * 1.1f * Math.sin((float) (spokeAngle / 180f * Math.PI)));

									level.canvas.drawLine(fastScaling + level.stepFourTickX, slowScaling + level.stepFourTickY, (fastScaling * 0.7f) + level.stepFourTickX,
											(slowScaling * 0.7f) + level.stepFourTickY, level.progressPaint);
								}
							}
						}

						if (level.touchedDotFive) {
							if ((level.frameTime - level.touchTimeFive) < 2000) {
								progress = ((int) (level.frameTime - level.touchTimeFive)) * 360 / 2000;

								for (spokeAngle = 0; spokeAngle < progress; spokeAngle = (spokeAngle + 5)) {
									
									quality = (25f + (spokeAngle * 150f / 360f));
									if ((progress > 120)
											&& (spokeAngle < ((progress - 120) * 1.5f))) {
										quality = (104f + (spokeAngle * 150f / 360f));
									}

									level.progressPaint.setAlpha((int) quality);

									fastScaling = (float) (level.tickRadius * 1.1f * Math.cos((float) (spokeAngle / 180f * Math.PI)));
									slowScaling = (float) (level.tickRadius * 1.1f * Math.sin((float) (spokeAngle / 180f * Math.PI)));

									level.canvas.drawLine(fastScaling + level.stepFiveTickX, slowScaling + level.stepFiveTickY, (fastScaling * 0.7f) + level.stepFiveTickX,
											(slowScaling * 0.7f) + level.stepFiveTickY, level.progressPaint);
								}
							}
						}

						// Each step marker shows a tick once locked and the pressed dot while
						// held. Otherwise it shows a dot, dimmed whenever any dot is being held so
						// only the held one stands out. While calibrationClosing no plain dot is drawn.
						if (level.stepOneLocked) {

							level.canvas.drawBitmap(level.tickBitmap,
									level.stepOneTickMatrix, null);

						} else if (level.touchActiveOne) {
							level.canvas.drawBitmap(level.dotPressedBitmap,
									level.stepOneDotMatrix, level.dimPaint);
						} else if (!level.calibrationClosing) {
							if (level.touchedDotOne || level.touchedDotThree || level.touchedDotFive || level.touchedDotTwo
									|| level.touchedDotFour) {
								level.canvas.drawBitmap(level.dotBitmap,
										level.stepOneDotMatrix, level.dimPaint);
							} else {
								level.canvas.drawBitmap(level.dotBitmap,
										level.stepOneDotMatrix, null);
							}
						}

						if (level.stepTwoLocked) {

							level.canvas.drawBitmap(level.tickBitmap,
									level.stepTwoTickMatrix, null);

						} else if (level.touchActiveTwo) {
							level.canvas.drawBitmap(level.dotPressedBitmap,
									level.stepTwoDotMatrix, level.dimPaint);
						} else if (!level.calibrationClosing) {
							if (level.touchedDotOne || level.touchedDotThree || level.touchedDotFive || level.touchedDotTwo
									|| level.touchedDotFour) {
								level.canvas.drawBitmap(level.dotBitmap,
										level.stepTwoDotMatrix, level.dimPaint);
							} else {
								level.canvas.drawBitmap(level.dotBitmap,
										level.stepTwoDotMatrix, null);
							}
						}

						if (level.stepThreeLocked) {

							level.canvas.drawBitmap(level.tickBitmap,
									level.stepThreeTickMatrix, null);

						} else if (level.touchActiveThree) {
							level.canvas.drawBitmap(level.dotPressedBitmap,
									level.stepThreeDotMatrix, level.dimPaint);
						} else if (!level.calibrationClosing) {
							if (level.touchedDotOne || level.touchedDotThree || level.touchedDotFive || level.touchedDotTwo
									|| level.touchedDotFour) {
								level.canvas.drawBitmap(level.dotBitmap,
										level.stepThreeDotMatrix, level.dimPaint);
							} else {
								level.canvas.drawBitmap(level.dotBitmap,
										level.stepThreeDotMatrix, null);
							}
						}

						if (level.stepFourLocked) {

							level.canvas.drawBitmap(level.tickBitmap,
									level.stepFourTickMatrix, null);

						} else if (level.touchActiveFour) {
							// Unlike the other steps, step four's pressed dot is also hidden while
							// calibrationClosing.
							if (!level.calibrationClosing) {
								level.canvas.drawBitmap(level.dotPressedBitmap,
										level.stepFourDotMatrix, level.dimPaint);
							}
						} else if (!level.calibrationClosing) {
							if (level.touchedDotOne || level.touchedDotThree || level.touchedDotFive || level.touchedDotTwo
									|| level.touchedDotFour) {
								level.canvas.drawBitmap(level.dotBitmap,
										level.stepFourDotMatrix, level.dimPaint);
							} else {
								level.canvas.drawBitmap(level.dotBitmap,
										level.stepFourDotMatrix, null);
							}
						}

						if (level.stepFiveLocked) {

							level.canvas.drawBitmap(level.tickBitmap,
									level.stepFiveTickMatrix, null);

						} else if (level.touchActiveFive) {
							level.canvas.drawBitmap(level.dotPressedBitmap,
									level.stepFiveDotMatrix, level.dimPaint);
						} else if (!level.calibrationClosing) {
							if (level.touchedDotOne || level.touchedDotThree || level.touchedDotFive || level.touchedDotTwo
									|| level.touchedDotFour) {
								level.canvas.drawBitmap(level.dotBitmap,
										level.stepFiveDotMatrix, level.dimPaint);
							} else {
								level.canvas.drawBitmap(level.dotBitmap,
										level.stepFiveDotMatrix, null);
							}
						}

						// Fade in from black over 400 ms after calibrationOpenTime: alpha goes from 255
						// down to 5, so 200 ms gives 130. The clamps cover a calibrationOpenTime later
						// than frameTime.
						if ((level.frameTime - level.calibrationOpenTime) < 400) {
							int alpha = (int) (255 - ((level.frameTime - level.calibrationOpenTime) * 250 / 400));
							if (alpha < 0) {
								alpha = 0;
							}
							if (alpha > 255) {
								alpha = 255;
							}

							level.fadePaint.setAlpha(alpha);

							level.canvas
									.drawRect(
											level.layoutX,
											level.layoutY,
											level.layoutX
													+ level.layoutWidth
													- 1,
											level.layoutY
													+ level.layoutHeight
													- 1, level.fadePaint);

						}

						// While calibrationClosing the screen darkens over fadeOutDuration, then the
						// calibration screen is left. calibrating goes false, and
						// fadingIn starts the fade-in timed from fadeInStartTime.
						if (level.calibrationClosing) {
							int i = (int) ((level.frameTime - level.calibrationCloseTime) * 250 / level.fadeOutDuration);
							if (i < 0) {
								i = 0;
							}
							if (i > 255) {
								i = 255;
							}
							level.fadePaint.setAlpha(i);
							level.canvas.drawRect(level.layoutX, level.layoutY,
									level.layoutX + level.layoutWidth - 1,
									level.layoutY + level.layoutHeight - 1,
									level.fadePaint);

							if ((level.frameTime - level.calibrationCloseTime) > level.fadeOutDuration) {

								level.fadingIn = true;
								level.fadeInStartTime = System.currentTimeMillis();
								level.calibrating = false;
								
							}

						}

					} else {

						if (!level.drawSpiritLevel) {

							level.canvas.drawBitmap(level.horizonBackgroundBitmap,
									level.layoutX, level.layoutY, null);

							// tiltFromFlat is the distance from flat: pitchAngle above 90 is folded, so
							// 170 and 10 both give 10. The roll bubble moves rollBubbleStep
							// per degree up to 2 degrees, a third of that up to 5, a tenth up to
							// 15 and a sixtieth beyond, capped at 4.25 units (reached at 30). The
							// pieces meet at 2, 3 and 4 units, so the bubble never jumps. Example:
							// tiltFromFlat = 10 gives 3.5 units.
							float tiltFromFlat = level.pitchAngle;
							if (tiltFromFlat > 90) {
								tiltFromFlat = 180 - tiltFromFlat;
							}

							float deflection;
							if (tiltFromFlat <= 2) {
								deflection = tiltFromFlat * level.rollBubbleStep;
							} else if (tiltFromFlat < 5) {
								deflection = (2 + ((tiltFromFlat - 2) / 3)) * level.rollBubbleStep;
							} else if (!(tiltFromFlat < 15)) {
								deflection = (4 + ((tiltFromFlat - 15) / 60)) * level.rollBubbleStep;
								if (deflection > 4.25f * level.rollBubbleStep)
									deflection = 4.25f * level.rollBubbleStep;
								if (deflection < -4.25f * level.rollBubbleStep)
									deflection = -4.25f * level.rollBubbleStep;
							} else {
								deflection = (3 + ((tiltFromFlat - 5) / 10)) * level.rollBubbleStep;
							}

							// draw the roll tape piece
							float rollOffsetX = (float) (deflection * Math.cos(level.rollAngle
									/ 180f * Math.PI));
							float rollOffsetY = (float) (deflection * Math
									.sin(level.rollAngle / 180f * Math.PI));

							level.canvas.drawBitmap(level.rollBubbleBitmap, level.rollRingCenterX
									- (level.rollBubbleRadius) + rollOffsetX,
									level.rollRingCenterY
											- (level.rollBubbleRadius) + rollOffsetY, null);
							level.canvas.drawBitmap(level.rollRingBitmap, level.rollRingCenterX
									- (level.rollRingRadius),
									level.rollRingCenterY
											- (level.rollRingRadius), null);

							// Ticks come in from both edges of the tape. Major and minor ticks
							// cover the outer 15% on each side and mid ticks 20%, leaving the
							// middle for labels. Major and minor ticks share a length and differ
							// only by paint.
							float tapeStart = level.rollTapeX;
							float majorTickEnd = 0.15f * level.rollTapeWidth + level.rollTapeX;
							float midTickEnd = level.rollTapeWidth * 0.2f + level.rollTapeX;
							float majorTickStart = 0.85f * level.rollTapeWidth + level.rollTapeX;
							float midTickStart = 0.8f * level.rollTapeWidth + level.rollTapeX;
							float tapeEnd = level.rollTapeX + level.rollTapeWidth;

							level.textPath = new Path();

							float textCenter = (level.rollTapeWidth * 0.5f)
									+ level.rollTapeX;

							// One tick per whole degree within 30 degrees either side of
							// zTiltAngle, starting at the first integer at or above zTiltAngle -
							// 30.
							int degree = (int) (Math.ceil(level.zTiltAngle - 30));
							while (degree < (level.zTiltAngle + 30)) {

								// Each degree away from the current value turns the sine argument
								// by 3 degrees, so the ±30 degree window spans -90..90 and the
								// ticks bunch toward the ends like marks on a drum. Example: a
								// tick 10 degrees from zTiltAngle gives sin(30°) = 0.5, halfway
								// from the centre line to the edge. The 2 subtracted from the half
								// height keeps the end ticks inside the tape.
								double c = (degree - level.zTiltAngle) * 3 / 180f * Math.PI;

								float tickPosition = (float) (Math.sin(c)
										* ((0.5f * level.rollTapeHeight) - 2)
										+ ((0.5f * level.rollTapeHeight) + level.rollTapeY));

								// Java's % keeps the sign of degree, and a multiple of 10 or 5 still
								// gives exactly 0, so negative angles get major and mid ticks just
								// like positive ones.
								if ((degree % 10) == 0) {
									level.canvas.drawLine(tapeStart,
											tickPosition,
											majorTickEnd,
											tickPosition,
											level.rollMajorTickPaint);
									// draw 2nd half of tape
									level.canvas.drawLine(majorTickStart,
											tickPosition,
											tapeEnd,
											tickPosition,
											level.rollMajorTickPaint);

									level.textPath.reset();

									// Label height is cos of the same argument times
									// tickTextSize, so labels shrink toward the tape ends, and
									// any label of 2 or less is skipped. setTextScaleX divides by
									// that height, so a label keeps its full-size width while only
									// its height shrinks. The 0.35 offset drops the text so its
									// middle sits on the tick line.
									progress = (float) (Math.cos(c) * level.tickTextSize);
									// label every 10 degrees
									if (progress > 2) {
										level.rollTickTextPaint.setTextSize(progress);
										level.rollTickTextPaint
												.setTextScaleX(level.tickTextSize
														/ progress);
										labelHalfWidth = level.rollTickTextPaint
												.measureText(Integer.toString(degree)) * 0.5f;
										level.textPath.moveTo(textCenter
												- labelHalfWidth, tickPosition);
										level.textPath.lineTo(textCenter
												+ labelHalfWidth, tickPosition);

										level.canvas.drawTextOnPath(Integer
												.toString(degree), level.textPath,
												0, progress * 0.35f,
												level.rollTickTextPaint);

									}

								} else if ((degree % 5) == 0) {
									level.canvas.drawLine(tapeStart,
											tickPosition,
											midTickEnd,
											tickPosition,
											level.midTickPaint);
									// draw 2nd half of tape
									level.canvas.drawLine(midTickStart,
											tickPosition,
											tapeEnd,
											tickPosition,
											level.midTickPaint);
								} else {
									level.canvas.drawLine(tapeStart,
											tickPosition,
											majorTickEnd,
											tickPosition,
											level.minorTickPaint);
									// draw 2nd half of tape
									level.canvas.drawLine(majorTickStart,
											tickPosition,
											tapeEnd,
											tickPosition,
											level.minorTickPaint);
								}
								degree++;
							}

							level.textPath = new Path();

							level.textPath.moveTo(level.rollLabelX,
									level.rollLabelY
											- level.rollLabelHalfWidth);
							level.textPath.lineTo(level.rollLabelX,
									level.rollLabelY
											+ level.rollLabelHalfWidth);
							level.canvas.drawTextOnPath("ROLL", level.textPath, 0f,
									-level.pitchLabelTextSize * 0.6f, level.rollLabelPaint);

							// Leading spaces pad the value so shorter numbers line up on the
							// right. The bands follow the number of integer digits.
							String rollText;

							if ((level.zTiltAngle) > 0) {
								if ((level.zTiltAngle) < 10) {
									rollText = "     "
											+ String.format("%.1f",
													(level.zTiltAngle)) + (char) 0x00B0;
								} else if ((level.zTiltAngle) < 100) {
									rollText = "   "
											+ String.format("%.1f",
													(level.zTiltAngle)) + (char) 0x00B0;
								} else {
									rollText = String.format("%.1f",
											(level.zTiltAngle))
											+ (char) 0x00B0;
								}
							} else {
								if ((level.zTiltAngle) > -10) {
									rollText = "   -"
											+ String.format("%.1f",
													Math.abs((level.zTiltAngle)))
											+ (char) 0x00B0;
								} else if ((level.zTiltAngle) > -100) {
									rollText = " -"
											+ String.format("%.1f",
													Math.abs((level.zTiltAngle)))
											+ (char) 0x00B0;
								} else {
									rollText = "-"
											+ String.format("%.1f",
													Math.abs((level.zTiltAngle)))
											+ (char) 0x00B0;
								}

							}

							level.textPath.reset();

							level.textPath.moveTo(level.rollLabelX,
									level.rollLabelY
											- level.rollValueHalfWidth);
							level.textPath.lineTo(level.rollLabelX,
									level.rollLabelY
											+ level.rollValueHalfWidth);

							level.canvas.drawTextOnPath(rollText, level.textPath, 0f,
									level.rollValueTextSize * 0.7f, level.rollValuePaint);

							float centerLine = (level.rollTapeHeight * 0.5f) + level.rollTapeY;
							level.canvas.drawLine(level.rollTapeX + 1,
									centerLine,
									level.rollTapeX + level.rollTapeWidth - 1,
									centerLine,
									level.rollCenterLinePaint);

							level.canvas.drawBitmap(level.tapeOverlayBitmap,
									level.tapeOverlayMatrix, null);

							// The pitch tape repeats the roll tape turned a quarter: ticks are
							// vertical lines placed along x by yTiltAngle.
							tapeStart = level.pitchTapeY;
							majorTickEnd = 0.15f * level.pitchTapeHeight + level.pitchTapeY;
							midTickEnd = level.pitchTapeHeight * 0.2f + level.pitchTapeY;
							majorTickStart = 0.85f * level.pitchTapeHeight + level.pitchTapeY;
							midTickStart = 0.8f * level.pitchTapeHeight + level.pitchTapeY;
							tapeEnd = level.pitchTapeY + level.pitchTapeHeight;

							textCenter = (level.pitchTapeHeight * 0.5f)
									+ level.pitchTapeY;

							degree = (int) (Math.ceil(level.yTiltAngle - 30));
							while (degree < (30 + level.yTiltAngle)) {

								double c = (degree - level.yTiltAngle) * 3 / 180f * Math.PI;

								float tickPosition = (float) (Math.sin(c)
										* ((0.5f * level.pitchTapeWidth) - 2)
										+ ((0.5f * level.pitchTapeWidth) + level.pitchTapeX));

								if ((degree % 10) == 0) {
									level.canvas.drawLine(tickPosition,
											tapeStart,
											tickPosition,
											majorTickEnd,
											level.pitchMajorTickPaint);
									// draw 2nd half of tape
									level.canvas.drawLine(tickPosition,
											majorTickStart,
											tickPosition,
											tapeEnd,
											level.pitchMajorTickPaint);

									level.textPath.reset();

									progress = (float) (Math.cos(c) * level.tickTextSize);
									// label every 10 degrees
									if (progress > 2) {

										level.pitchTickTextPaint.setTextSize(progress);
										level.pitchTickTextPaint
												.setTextScaleX(level.tickTextSize
														/ progress);
										labelHalfWidth = (level.pitchTickTextPaint.measureText(Integer
												.toString(degree))) * 0.5f;

										level.textPath.moveTo(tickPosition, textCenter
												- labelHalfWidth);
										level.textPath.lineTo(tickPosition, textCenter
												+ labelHalfWidth);

										level.canvas.drawTextOnPath(Integer
												.toString(degree), level.textPath,
												0, progress * 0.35f,
												level.pitchTickTextPaint);

									}

								} else if ((degree % 5) == 0) {
									level.canvas.drawLine(tickPosition,
											tapeStart,
											tickPosition,
											midTickEnd,
											level.midTickPaint);
									// draw 2nd half of tape
									level.canvas.drawLine(tickPosition,
											midTickStart,
											tickPosition,
											tapeEnd,
											level.midTickPaint);
								} else {
									level.canvas.drawLine(tickPosition,
											tapeStart,
											tickPosition,
											majorTickEnd,
											level.minorTickPaint);
									// draw 2nd half of tape
									level.canvas.drawLine(tickPosition,
											majorTickStart,
											tickPosition,
											tapeEnd,
											level.minorTickPaint);
								}
								degree++;
							}

							level.textPath = new Path();

							level.textPath.moveTo(level.pitchLabelX,
									level.pitchLabelY
											- level.pitchLabelHalfWidth);
							level.textPath.lineTo(level.pitchLabelX,
									level.pitchLabelY
											+ level.pitchLabelHalfWidth);
							level.canvas.drawTextOnPath("PITCH", level.textPath, 0f,
									-level.pitchLabelTextSize * 0.6f, level.pitchLabelPaint);

							String pitchText;

							if (level.yTiltAngle > 0) {
								if (level.yTiltAngle < 10) {
									pitchText = "     "
											+ String.format("%.1f",
													level.yTiltAngle)
											+ (char) 0x00B0;
								} else if (level.yTiltAngle < 100) {
									pitchText = "   "
											+ String.format("%.1f",
													level.yTiltAngle)
											+ (char) 0x00B0;
								} else {
									pitchText = String.format("%.1f", level.yTiltAngle)
											+ (char) 0x00B0;
								}
							} else {
								if (level.yTiltAngle > -10) {
									pitchText = "   -"
											+ String.format("%.1f",
													Math.abs(level.yTiltAngle))
											+ (char) 0x00B0;
								} else if (level.yTiltAngle > -100) {
									pitchText = " -"
											+ String.format("%.1f",
													Math.abs(level.yTiltAngle))
											+ (char) 0x00B0;
								} else {
									pitchText = "-"
											+ String.format("%.1f",
													Math.abs(level.yTiltAngle))
											+ (char) 0x00B0;
								}
							}

							level.textPath.reset();

							level.textPath.moveTo(level.pitchLabelX,
									level.pitchLabelY
											- level.pitchValueHalfWidth);
							level.textPath.lineTo(level.pitchLabelX,
									level.pitchLabelY
											+ level.pitchValueHalfWidth);
							level.canvas.drawTextOnPath(pitchText, level.textPath, 0f,
									level.pitchValueTextSize * 0.7f, level.pitchValuePaint);

							centerLine = level.pitchTapeX
									+ (0.5f * level.pitchTapeWidth);
							level.canvas.drawLine(centerLine,
									level.pitchTapeY + 1,
									centerLine,
									level.pitchTapeY
											+ level.pitchTapeHeight - 1,
									level.pitchCenterLinePaint);

							level.canvas.drawBitmap(level.tapeOverlayBitmap, level.pitchTapeX,
									level.pitchTapeY, null);

						} else {

							level.canvas.drawBitmap(level.levelBackgroundBitmap, level.layoutX,
									level.layoutY, null);

							level.canvas.drawBitmap(level.referenceDialBitmap, level.referenceDialMatrix, null);

							level.canvas.drawBitmap(level.dialBitmap, level.dialMatrix, null);

							// Draw roll lock icon
							if (level.rollLockPressed) {
								// Each pressed icon shows for 400 ms after its stamp and then the
								// normal state returns.
								if ((level.frameTime - level.rollLockPressTime) > 400) {
									level.rollLockPressed = false;
									level.canvas.drawBitmap(level.rollLockBitmap, level.rollLockMatrix, null);
								} else {
									level.canvas.drawBitmap(level.rollLockPressedBitmap, level.rollLockMatrix, null);
								}
							} else {
								level.canvas.drawBitmap(level.rollLockBitmap, level.rollLockMatrix, null);
							}

							if (level.resetIconPressed) {
								if ((level.frameTime - level.resetPressTime) > 400) {
									level.resetIconPressed = false;
								} else {
									level.canvas.drawBitmap(level.resetPressedBitmap, level.resetIconMatrix, null);
								}
							} else if (level.rollLocked) {
								level.canvas.drawBitmap(level.rollLockedBitmap, level.resetIconMatrix, null);
							}

							String angleText;
							String inverseAngleText;
							if (relativeRoll < 10) {
								angleText = "    "
										+ String.format("%.1f", relativeRoll)
										+ (char) 0x00B0;
							} else if (relativeRoll < 100) {
								angleText = "  "
										+ String.format("%.1f", relativeRoll)
										+ (char) 0x00B0;
							} else {
								angleText = String.format("%.1f", relativeRoll) + (char) 0x00B0;
							}
							if (inverseRelativeRoll < 10) {
								inverseAngleText = "    -"
										+ String.format("%.1f", inverseRelativeRoll)
										+ (char) 0x00B0;
							} else if (inverseRelativeRoll < 100) {
								inverseAngleText = "  -"
										+ String.format("%.1f", inverseRelativeRoll)
										+ (char) 0x00B0;
							} else {
								inverseAngleText = "-" + String.format("%.1f", inverseRelativeRoll)
										+ (char) 0x00B0;
							}

							level.textPath = new Path();
							// The value paths run through the dial centre along the dial's
							// rotation. The relativeRoll path is 2 * angleTextHalfWidth long, and
							// the inverseRelativeRoll path has the same direction scaled to
							// inverseAngleTextHalfWidth. The extra inverseAngleTextSize offset
							// places inverseRelativeRoll below relativeRoll.
							float textAngle = (float) ((level.rollAngle + 90) / 180f * Math.PI);

							float textDx = (float) (Math.cos(textAngle) * level.angleTextHalfWidth);
							float textDy = (float) (Math.sin(textAngle) * level.angleTextHalfWidth);

							level.textPath.moveTo(level.dialCenterX - textDx, level.dialCenterY - textDy);
							level.textPath.lineTo(level.dialCenterX + textDx, level.dialCenterY + textDy);

							level.canvas.drawTextOnPath(angleText, level.textPath, 0,
									(level.angleTextSize * 0.15f),
									level.angleTextPaint);

							level.inverseTextPath = new Path();
							float inverseTextDx = textDx / level.angleTextHalfWidth * level.inverseAngleTextHalfWidth;
							float inverseTextDy = textDy / level.angleTextHalfWidth * level.inverseAngleTextHalfWidth;

							level.inverseTextPath.moveTo(level.dialCenterX
									- inverseTextDx,
									level.dialCenterY
											- inverseTextDy);
							level.inverseTextPath.lineTo(level.dialCenterX
									+ inverseTextDx,
									level.dialCenterY
											+ inverseTextDy);

							level.canvas.drawTextOnPath(inverseAngleText, level.inverseTextPath, 0,
									(level.angleTextSize * 0.15f)
											+ level.inverseAngleTextSize,
									level.inverseAngleTextPaint);

							// The bubbles are drawn after the dial text and before
							// levelOverlayBitmap, so the overlay sits on top of them.
							level.canvas.drawBitmap(level.horizontalBubbleFrontBitmap, level.horizontalBubbleFrontMatrix, null);

							level.canvas.drawBitmap(level.horizontalBubbleBackBitmap, level.horizontalBubbleBackMatrix, null);

							level.canvas.drawBitmap(level.verticalBubbleFrontBitmap, level.verticalBubbleFrontMatrix, null);

							level.canvas.drawBitmap(level.verticalBubbleBackBitmap, level.verticalBubbleBackMatrix, null);

							level.canvas.drawBitmap(level.levelOverlayBitmap, level.layoutX,
									level.layoutY, null);

						}

						if (level.openingCalibration) {
							level.canvas.drawBitmap(level.dotPressedBitmap, level.calibrateButtonMatrix, null);
						} else {
							level.canvas.drawBitmap(level.dotBitmap, level.calibrateButtonMatrix, null);
						}

						if (level.readingsHeld) {
							level.canvas.drawBitmap(level.holdOnBitmap,
									level.holdIconX - (level.holdIconSize * 0.5f),
									level.holdIconY - (level.holdIconSize * 0.5f),
									null);
						} else {
							level.canvas.drawBitmap(level.holdOffBitmap,
									level.holdIconX - (level.holdIconSize * 0.5f),
									level.holdIconY - (level.holdIconSize * 0.5f),
									null);
						}

						// Draw info box
						if (level.infoDialogOpen) {
							// The info box uses infoBoxPaint for 2000 ms after infoOpenTime and is
							// drawn with no paint after that. This time is read fresh rather than
							// taken from frameTime.
							level.canvas.drawBitmap(level.infoBoxBitmap, level.infoBoxX,
									level.infoBoxY, level.infoBoxPaint);
							if ((System.currentTimeMillis() - level.infoOpenTime) > 2000) {
								level.infoDialogOpen = false;
							}
						} else {
							level.canvas.drawBitmap(level.infoBoxBitmap, level.infoBoxX,
									level.infoBoxY, null);
						}

						// Exactly one of these three buttons is highlighted each frame: level
						// mode when locked in spirit level mode, auto mode when not locked, and
						// horizon mode when locked in horizon mode.
						if (level.locked && level.drawSpiritLevel) {
							level.canvas.drawBitmap(level.levelModeButtonBitmap, level.levelModeButtonX,
									level.levelModeButtonY, null);
							level.canvas.drawRect(level.levelModeButtonX,
									level.levelModeButtonY,
									level.levelModeButtonX + level.levelModeButtonWidth,
									level.levelModeButtonY + level.levelModeButtonHeight,
									level.highlightPaint);
						} else {
							level.canvas.drawBitmap(level.levelModeButtonBitmap, level.levelModeButtonX,
									level.levelModeButtonY, null);
						}

						if (!level.locked) {
							level.canvas.drawBitmap(level.autoModeButtonBitmap, level.autoModeButtonX,
									level.autoModeButtonY, null);
							level.canvas.drawRect(level.autoModeButtonX,
									level.autoModeButtonY,
									level.autoModeButtonX + level.autoModeButtonWidth,
									level.autoModeButtonY + level.autoModeButtonHeight,
									level.highlightPaint);

						} else {
							level.canvas.drawBitmap(level.autoModeButtonBitmap, level.autoModeButtonX,
									level.autoModeButtonY, null);
						}

						if ((level.locked) && !level.drawSpiritLevel) {
							level.canvas.drawBitmap(level.horizonModeButtonBitmap, level.horizonModeButtonX,
									level.horizonModeButtonY, null);
							level.canvas.drawRect(level.horizonModeButtonX,
									level.horizonModeButtonY,
									level.horizonModeButtonX + level.horizonModeButtonWidth,
									level.horizonModeButtonY + level.horizonModeButtonHeight,
									level.highlightPaint);
						} else {
							level.canvas.drawBitmap(level.horizonModeButtonBitmap, level.horizonModeButtonX,
									level.horizonModeButtonY, null);
						}

						// warning overlay when nearly flat or nearly upright
						if (!level.locked) {
							// abs is how far pitchAngle is from 90. The warning shows for 60
							// < abs < 80, i.e. pitch between 10 and 30 or between 150 and 170,
							// around the 20 and 160 limits that switch between spirit level and
							// horizon. Alpha peaks at 150 at abs 70 and falls by 14 per degree to
							// 10 at both ends, so abs 65 gives 80.
							float abs = Math.abs(90 - (level.pitchAngle));
							if (abs > 60 && abs < 80) {
								int alpha = (int) (150 - (Math
										.abs(70 - abs) * 140 / 10));
								level.warningPaint.setAlpha(alpha);
								level.canvas
										.drawRect(
												level.layoutX,
												level.layoutY,
												level.layoutX
														+ level.layoutWidth
														- 1,
												level.layoutY
														+ level.layoutHeight
														- 1, level.warningPaint);
							}
						}

						// fade out before returning to the calibration screen
						if (level.openingCalibration) {
							// The fade to black runs at 250 alpha per 400 ms, but at 260 ms (alpha
							// about 162) it hands over to the calibration screen. calibrationOpenTime is
							// set to now so that screen's own 400 ms fade-in starts from this
							// moment.
							quality = ((int) (((level.frameTime - level.calibrateTapTime) * 250) / 400));
							if (quality < 0) {
								quality = 0;
							}
							if (quality > 255) {
								quality = 255;
							}
							level.fadePaint.setAlpha((int) quality);
							
							level.canvas
									.drawRect(
											level.layoutX,
											level.layoutY,
											level.layoutX
													+ level.layoutWidth
													- 1,
											level.layoutY
													+ level.layoutHeight
													- 1, level.fadePaint);

							if (((level.frameTime - level.calibrateTapTime)) > 260f) {
								level.openingCalibration = false;
								level.touchActiveThree = false;
								level.touchActiveOne = false;
								level.calibrated = false;
								level.calibrating = true;
								level.calibrationOpenTime = System.currentTimeMillis();
							}
						}

						// fade in after leaving the calibration screen
						if (level.fadingIn) {
							// Mirror of the fade above: alpha falls from 255 over fadeInDuration
							// after fadeInStartTime.
							quality = (int) (255 - ((level.frameTime - level.fadeInStartTime) * 250 / level.fadeInDuration));
							if (quality < 0) {
								quality = 0;
							}
							if (quality > 255) {
								quality = 255;
							}
							level.fadePaint.setAlpha((int) quality);
							level.canvas
									.drawRect(
											level.layoutX,
											level.layoutY,
											level.layoutX
													+ level.layoutWidth
													- 1,
											level.layoutY
													+ level.layoutHeight
													- 1, level.fadePaint);

							if (((level.frameTime - level.fadeInStartTime)) > level.fadeInDuration) {
								level.fadingIn = false;
							}
						}

					}

					// These messages are drawn outside the screen branches, so they show over
					// either screen. Alpha falls from 255 to 5 over 2400 ms (1200 ms gives 130),
					// and the flag clears once that time has passed.
					if (level.calibrated) {

						quality = (int) (255 - (((level.frameTime - level.calibrationTime) * 250) / 2400));
						if (quality < 0) {
							quality = 0;
						}
						if (quality > 255) {
							quality = 255;
						}
						level.messagePaint.setAlpha((int) quality);
						
						level.textPath = new Path();
						level.textPath.moveTo(level.messageCenterX,
								level.messageCenterY
										- level.calibrationTextHalfWidth);
						level.textPath.lineTo(level.messageCenterX,
								level.messageCenterY
										+ level.calibrationTextHalfWidth);

						level.canvas.drawTextOnPath("Calibration Complete",
								level.textPath, 0f, level.messageTextSize * 0.2f,
								level.messagePaint);

						if ((level.frameTime - level.calibrationTime) > 2400) {
							level.calibrated = false;
						}
					}

					if (level.calibrationCleared) {

						quality = (int) (255 - (((level.frameTime - level.calibrationClearedTime) * 250) / 2400));
						if (quality < 0) {
							quality = 0;
						}
						if (quality > 255) {
							quality = 255;
						}
						level.messagePaint.setAlpha((int) quality);
						
						level.textPath = new Path();
						level.textPath.moveTo(level.messageCenterX,
								level.messageCenterY
										- level.calibrationTextHalfWidth);
						level.textPath.lineTo(level.messageCenterX,
								level.messageCenterY
										+ level.calibrationTextHalfWidth);

						level.canvas.drawTextOnPath("Calibration Cleared",
								level.textPath, 0f, level.messageTextSize * 0.2f,
								level.messagePaint);

						if ((level.frameTime - level.calibrationClearedTime) > 2400) {
							level.calibrationCleared = false;
						}
					}
					
					holder.unlockCanvasAndPost(level.canvas);

				}
			}
		}
	}

}
