/*
 * Runs one of several deferred UI actions, chosen by an integer code fixed at construction,
 * against a target object that run() casts to the type that code expects. Codes 0 to 4, 6 and 7
 * cover these actions in order: redrawing an animated drawable, re-dispatching a view's drawable
 * state, dismissing a toolbar overflow menu, stepping a list auto-scroll, resetting a drag state,
 * continuing a bottom-sheet settle, and clicking a text field's end icon. Any other code,
 * including 5, falls to the default branch, which lays out the whole spirit-level screen and loads
 * its paints and bitmaps. The auto-scroll branch reposts the same instance on each animation
 * frame, so one task object drives the whole scroll until its stop checks return early.
 */
package drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import bottomsheet.SettlingTracker;

import viewcompat.ViewPoster;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.ralvalor.spiritlevel.R;
import com.ralvalor.spiritlevel.SpiritLevel;

import widget.DrawableStateView;
import widget.OverflowPresenter;

import autoscroll.AutoScroller;
import autoscroll.ListScrolling;
import autoscroll.ScrollRamp;

import dragging.DragHelper;

/**
 * Pairs a code with an untyped target; run() casts the target according to the code, so a
 * mismatched pair fails with ClassCastException only when the task runs.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(); codes 0 to 4, 6 and 7 have dedicated branches, and every other
     * value takes the layout branch.
     */
    public final int type;
    /**
     * Object the chosen branch casts and acts on; its required type depends entirely on type.
     */
    public final Object target;

    /**
     * Stores both values with no validation; nothing checks that target matches type until run().
     */
    public DispatchTask(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        // Each case assumes a specific target type; adding a code means adding a case here,
        // otherwise it silently reaches the layout branch.
        switch (type) {
            case 0 -> refreshDrawable();
            case 1 -> {
                DrawableStateView view = (DrawableStateView) this.target;
                // The pending reference is cleared before the state refresh, so once the update is
                // applied it no longer points at this task.
                view.pendingStateUpdate = null;
                view.drawableStateChanged();
            }
            case 2 -> dismissOverflowMenu();
            case 3 -> continueScroll();
            // Puts the drag helper into state 0 when this deferred task runs.
            case 4 -> ((DragHelper) this.target).setDragState(0);
            case 6 -> {
                SettlingTracker tracker = (SettlingTracker) this.target;
                // Cleared first so the tracker records that its posted callback has run before
                // deciding whether to keep settling.
                tracker.runnablePosted = false;
                DragHelper dragHelper = ((BottomSheetBehavior) tracker.behavior).viewDragHelper;
                // continueSettling() returning true means the drag helper still has motion left,
                // so settling is continued toward the same target state; otherwise the sheet is
                // finalized below.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    tracker.continueSettlingToState(tracker.targetState);
                } else {
                    BottomSheetBehavior behavior = (BottomSheetBehavior) tracker.behavior;
                    // 2 is the settling state
                    if (behavior.state == 2) {
                        // Only a sheet still in the settling state is moved to the target, so a
                        // state set by something else in the meantime is left alone.
                        behavior.setStateInternal(tracker.targetState);
                    }
                }
            }
            case 7 -> {
                View endIcon = ((TextInputLayout) this.target).endLayout.endIconView;
                // performClick() runs the icon's click handling, and jumpDrawablesToCurrentState()
                // then snaps its drawables to their final state instead of animating the
                // transition.
                endIcon.performClick();
                endIcon.jumpDrawablesToCurrentState();
            }
            // Reached for code 5 and any unlisted code; the target must be a SpiritLevel.
            default -> layoutInitialElements();
        }
    }

    /**
     * Advances the drawable's animation, then invalidates it so a redraw picks up the new frame.
     */
    private void refreshDrawable() {
        AnimatedDrawable drawable = (AnimatedDrawable) this.target;
        drawable.animate(true);
        drawable.invalidateSelf();
    }

    /**
     * Either the toolbar's menu view or its presenter may be null, in which case nothing is
     * dismissed.
     */
    private void dismissOverflowMenu() {
        ActionMenuView menuView = ((Toolbar) this.target).mMenuView;
        if (menuView != null) {
            OverflowPresenter presenter = menuView.mPresenter;
            if (presenter != null) {
                presenter.dismissOverflowMenu();
            }
        }
    }

    /**
     * Performs one frame of auto-scroll and reposts itself, forming a per-frame loop that ends
     * when any of the early returns below is taken.
     */
    private void continueScroll() {
        AutoScroller helper = (AutoScroller) this.target;
        // Returning without reposting is what stops the loop; animating must be set again and the
        // task reposted to resume.
        if (!helper.animating) {
            return;
        } else {
            ScrollRamp ramp;
            // A reset restarts the ramp at the current animation time; stopTime -1 means no stop
            // has been requested, and stopValue is set to 0.5.
            if (helper.needsReset) {
                helper.needsReset = false;
                ramp = helper.scroller;
                ramp.startTime = ramp.deltaTime = AnimationUtils.currentAnimationTimeMillis();
                ramp.stopTime = -1L;
                ramp.stopValue = 0.5F;
            }

            ramp = helper.scroller;
            long time;
            // Ends the loop once a stop was requested and the ramp-down period has fully elapsed,
            // or when the helper reports it should not animate; either way no further post occurs.
            if (ramp.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > ramp.stopTime + ramp.rampDownDuration || !helper.shouldAnimate()) {
                helper.animating = false;
                return;
            }

            // Sent once per reset: a synthetic ACTION_CANCEL at the current uptime tells the
            // target view to abandon its own touch gesture while the helper scrolls it.
            if (helper.needsCancel) {
                helper.needsCancel = false;
                time = SystemClock.uptimeMillis();
                MotionEvent cancelEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                helper.target.onTouchEvent(cancelEvent);
                // The obtained event comes from the MotionEvent pool and is returned to it only
                // after dispatch has finished.
                cancelEvent.recycle();
            }

            // deltaTime is set when the ramp starts, so zero here means the ramp was never started
            // and no elapsed time can be measured.
            if (ramp.deltaTime == 0L) {
                throw new RuntimeException("Cannot compute scroll delta before calling start()");
            }

            time = AnimationUtils.currentAnimationTimeMillis();
            float value = ramp.valueAt(time);
            // Swaps in the current time so the next frame measures its elapsed time from this
            // frame.
            long previousTime = ramp.deltaTime;
            ramp.deltaTime = time;
            time -= previousTime;
            // 4v − 4v² peaks at 1 when the ramp value v is 0.5 and falls to 0 at v = 0 or 1.
            // Example: 16 ms elapsed, v = 0.5, targetVelocityY 0.5 gives 16 × 1 × 0.5 = 8 px; the
            // int cast truncates, so very small steps become 0.
            int delta = (int) (time * (value * 4.0F + -4.0F * value * value) * ramp.targetVelocityY);
            ListScrolling.scrollListBy(helper.listTarget, delta);
            View view = helper.target;
            // Reposting this same instance keeps the loop alive on the next animation frame.
            ViewPoster.postOnAnimation(view, this);
        }
    }

    // Fits a 2:3 grid into the screen and derives all positions, paints and bitmaps from it.
    private void layoutInitialElements() {
        SpiritLevel level = (SpiritLevel) this.target;
        float screenWidth = level.screenWidth;
        float screenHeight = level.screenHeight;
        // Fits a 2:3 (width:height) grid. If the screen is relatively wider than 2:3, height
        // limits the grid and it is centred horizontally; otherwise width limits it and it is
        // centred vertically. Rounding the limiting side down to a multiple of 6 keeps the derived
        // side whole. Example: 1600×2000 gives gridHeight 1998, gridWidth 1332, layoutX 134;
        // 1080×2340 gives gridWidth 1080, gridHeight 1620, layoutY 360.
        if (screenWidth * 3.0F / 2.0F > screenHeight) {
            level.layoutY = 0.0F;
            // Both chained fields are cast to int, so layoutWidth and layoutHeight hold whole
            // numbers even though they are floats.
            float gridWidth = level.layoutWidth = (int) ((level.layoutHeight = (int) (Math.floor(screenHeight / 6.0F) * 6.0)) * 2.0F / 3.0F);
            level.layoutX = (int) ((level.screenWidth - gridWidth) * 0.5F);
        } else {
            level.layoutX = 0.0F;
            float gridHeight = level.layoutHeight = (int) ((level.layoutWidth = (int) (Math.floor(screenWidth / 6.0F) * 6.0)) * 3.0F / 2.0F);
            level.layoutY = (int) ((level.screenHeight - gridHeight) * 0.5F);
        }

        float left = level.layoutX;
        float width = level.layoutWidth;
        // Every horizontal position below is a fraction of layoutWidth plus layoutX, and every
        // vertical one a fraction of layoutHeight plus layoutY, so all elements stay inside the
        // fitted grid.
        float centerX = width * 0.5F + left;
        level.dialCenterX = centerX;
        level.rollRingCenterX = centerX;
        float top = level.layoutY;
        float height = level.layoutHeight;
        // The dial and roll ring share a centre two thirds of the way down the grid. Example: a
        // 1080×1620 grid at top 360 gives 1080 + 360 = 1440.
        level.dialCenterY = level.rollRingCenterY = 32.0F * height / 48.0F + top;
        // Sizes use a 1600-wide reference, and heights below use a 2400-tall one, which matches
        // the 2:3 grid. Example: width 1080 gives 1112 × 1080 / 1600 = 750.6, truncated to 750, so
        // the radius is 375.
        level.dialRadius = level.referenceDialRadius = (int) (1112.0F * width / 1600.0F) / 2.0F;
        // Diameter truncated before halving: width 1080 gives 217.35 → 217 → radius 108.5, shared
        // by the roll lock, the calibration dots and the ticks.
        float buttonRadius = (int) (322.0F * width / 1600.0F) / 2.0F;
        level.rollLockRadius = buttonRadius;
        level.dotRadius = buttonRadius;
        level.tickRadius = buttonRadius;
        // Text sizes are width fractions truncated to whole pixels; width 1080 gives an angle text
        // size of 118.
        level.angleTextSize = (int) (width * 0.11F);
        level.inverseAngleTextSize = (int) (0.045F * width);
        level.messageTextSize = (int) (0.12F * width);
        level.pitchValueTextSize = level.rollValueTextSize = (int) (0.065F * width);
        float smallTextSize = (int) (width * 0.04F);
        level.rollLabelTextSize = smallTextSize;
        level.pitchLabelTextSize = smallTextSize;
        // The reset icon is 0.6 of the shared button radius, so 65.1 for width 1080.
        level.resetIconRadius = buttonRadius * 0.6F;
        level.tickTextSize = smallTextSize;
        level.stepTextSize = (int) (0.05F * width);
        level.messageCenterX = centerX;
        level.messageCenterY = height * 0.5F + top;
        level.rollTapeX = (int) (0.71875F * width) + left;
        level.rollTapeY = (int) (0.08333335F * height) + top;
        level.rollTapeWidth = (int) (0.125F * width);
        level.rollTapeHeight = (int) (0.25F * height);
        level.pitchTapeX = (int) (0.09375002F * width) + left;
        // Uses rollTapeHeight, a quarter of the grid height, as the offset, so the pitch tape's
        // top sits a quarter of the way down the grid.
        level.pitchTapeY = level.rollTapeHeight + top;
        level.pitchTapeWidth = (int) (0.375F * width);
        level.pitchTapeHeight = (int) (0.08333333F * height);
        level.rollLabelX = (int) (0.625F * width) + left;
        level.rollLabelY = (int) (0.20833334F * height) + top;
        level.pitchLabelX = (int) (0.28125F * width) + left;
        level.pitchLabelY = (int) (0.14583334F * height) + top;
        level.rollBubbleRadius = (int) (75.0F * width / 1600.0F);
        level.bubbleLength = (int) (50.0F * width / 1600.0F);
        // Example for width 1080: bubbleSize 101, rollBubbleStep 67 (also used as holdIconSize),
        // rollRingRadius 337, bubbleLength 33.
        float bubbleSize = level.bubbleSize = (int) (width * 150.0F / 1600.0F);
        float iconSize = level.rollBubbleStep = (int) (100.0F * width / 1600.0F);
        level.rollRingRadius = (int) (500.0F * width / 1600.0F);
        level.verticalTubeY = level.horizontalTubeY = (int) (0.19791667F * height) + top;
        level.horizontalTubeX = (int) (0.73437494F * width) + left;
        level.verticalTubeX = (int) (0.265625F * width) + left;
        level.verticalTubeTravel = level.horizontalTubeTravel = (int) (0.09375F * width);
        // This one length sets both tube spans and, further down, the reset icon's x offset.
        float armLength = (int) (0.3125F * width);
        level.horizontalTubeSpan = armLength;
        level.verticalTubeSpan = armLength;
        // The info box is as wide as a bubble, and its height and offset use the 2400-tall
        // reference.
        level.infoBoxWidth = bubbleSize;
        level.infoBoxHeight = (int) (150.0F * height / 2400.0F);
        level.infoBoxX = (int) (1380.0F * width / 1600.0F) + left;
        level.infoBoxY = (int) (62.0F * height / 2400.0F) + top;
        // The three mode buttons share one size and x position and are stacked at 1750, 1950 and
        // 2150 of the 2400-tall reference.
        float miniWidth = (int) (108.0F * width / 1600.0F);
        level.levelModeButtonWidth = miniWidth;
        float miniHeight = (int) (162.0F * height / 2400.0F);
        level.levelModeButtonHeight = miniHeight;
        float miniX = (int) (1410.0F * width / 1600.0F) + left;
        level.levelModeButtonX = miniX;
        level.levelModeButtonY = (int) (1750.0F * height / 2400.0F) + top;
        level.autoModeButtonWidth = miniWidth;
        level.autoModeButtonHeight = miniHeight;
        level.autoModeButtonX = miniX;
        level.autoModeButtonY = (int) (1950.0F * height / 2400.0F) + top;
        level.horizonModeButtonWidth = miniWidth;
        level.horizonModeButtonHeight = miniHeight;
        level.horizonModeButtonX = miniX;
        level.horizonModeButtonY = (int) (2150.0F * height / 2400.0F) + top;
        // The clear and cancel panels share x, width and height; skip shares only the width, is
        // 0.41 of the grid tall, and reuses clear's text size.
        level.clearButtonY = 0.53F * height + top;
        float panelX = level.clearButtonX = width * 0.04F + left;
        float panelHeight = level.clearButtonHeight = height * 0.2F;
        float panelWidth = 0.09F * width;
        level.clearButtonWidth = panelWidth;
        float labelSize = level.clearTextSize = (int) (0.055F * width);
        level.cancelButtonY = 0.78F * height + top;
        level.cancelButtonX = panelX;
        level.cancelButtonHeight = panelHeight;
        level.cancelButtonWidth = panelWidth;
        level.cancelTextSize = (int) (0.06F * width);
        level.skipButtonY = 0.55F * height + top;
        level.skipButtonX = width * 0.19F + left;
        level.skipButtonHeight = height * 0.41F;
        level.skipButtonWidth = panelWidth;
        level.skipTextSize = labelSize;
        level.rollLockY = (int) (0.8979166F * height) + top;
        // The roll lock and calibrate button are placed in the same column.
        float buttonX = level.rollLockX = (int) (0.15F * width) + left;
        level.resetIconY = (int) (0.9229167F * height) + top;
        level.resetIconX = armLength + left;
        level.calibrateButtonY = (int) (0.43541667F * height) + top;
        level.calibrateButtonX = buttonX;
        // Step dots sit in a two-row grid: columns at 4/6 and 2/6 of the width plus a margin of
        // 1.3 button radii, and a left column at the margin itself. Example: a 1080×1620 grid at
        // top 360 gives margin 141.05, upperY 668 + 360 = 1028, and rightX 720 + 141.05 = 861.05,
        // because only the fraction is truncated.
        float margin = buttonRadius * 1.3F;
        float upperY = (int) (height * 0.5F - margin) + top;
        level.stepOneDotY = upperY;
        float rightX = (int) (4.0F * width / 6.0F) + left + margin;
        level.stepOneDotX = rightX;
        float lowerY = (int) (height - margin) + top;
        level.stepTwoDotY = lowerY;
        level.stepTwoDotX = rightX;
        level.stepThreeDotY = upperY;
        float middleX = (int) (width * 2.0F / 6.0F) + left + margin;
        level.stepThreeDotX = middleX;
        level.stepFourDotY = lowerY;
        level.stepFourDotX = middleX;
        level.stepFiveDotY = upperY;
        float leftX = level.stepFiveDotX = (int) margin + left;
        // Each tick takes its step dot's position, so a tick bitmap drawn with its matrix covers
        // that dot exactly.
        level.stepOneTickY = upperY;
        level.stepOneTickX = rightX;
        level.stepTwoTickY = lowerY;
        level.stepTwoTickX = rightX;
        level.stepThreeTickY = upperY;
        level.stepThreeTickX = middleX;
        level.stepFourTickY = lowerY;
        level.stepFourTickX = middleX;
        level.stepFiveTickY = upperY;
        level.stepFiveTickX = leftX;
        level.holdIconSize = iconSize;
        // The hold icon's vertical offset uses a 1200-unit height scale.
        level.holdIconY = top + (int) (height * 1084.0F / 1200.0F);
        level.holdIconX = left + (int) (width * 0.7375F);
        // Each matrix is reset and then translated by (x − r, y − r), so a 2r-square bitmap drawn
        // with it is centred on (x, y); without reset(), postTranslate would add onto offsets left
        // from an earlier layout.
        Matrix matrix = level.rollLockMatrix;
        matrix.reset();
        float x = level.rollLockX;
        float radius = level.rollLockRadius;
        matrix.postTranslate(x - radius, level.rollLockY - radius);
        matrix = level.resetIconMatrix;
        matrix.reset();
        x = level.resetIconX;
        radius = level.resetIconRadius;
        matrix.postTranslate(x - radius, level.resetIconY - radius);
        matrix = level.calibrateButtonMatrix;
        matrix.reset();
        x = level.calibrateButtonX;
        radius = level.dotRadius;
        // The calibrate button uses dotRadius because it is drawn with the dot bitmaps, which are
        // sized from that radius.
        matrix.postTranslate(x - radius, level.calibrateButtonY - radius);
        matrix = level.stepOneDotMatrix;
        matrix.reset();
        x = level.stepOneDotX;
        radius = level.dotRadius;
        matrix.postTranslate(x - radius, level.stepOneDotY - radius);
        matrix = level.stepTwoDotMatrix;
        matrix.reset();
        x = level.stepTwoDotX;
        radius = level.dotRadius;
        matrix.postTranslate(x - radius, level.stepTwoDotY - radius);
        matrix = level.stepThreeDotMatrix;
        matrix.reset();
        x = level.stepThreeDotX;
        radius = level.dotRadius;
        matrix.postTranslate(x - radius, level.stepThreeDotY - radius);
        matrix = level.stepFourDotMatrix;
        matrix.reset();
        x = level.stepFourDotX;
        radius = level.dotRadius;
        matrix.postTranslate(x - radius, level.stepFourDotY - radius);
        matrix = level.stepFiveDotMatrix;
        matrix.reset();
        x = level.stepFiveDotX;
        radius = level.dotRadius;
        matrix.postTranslate(x - radius, level.stepFiveDotY - radius);
        matrix = level.stepOneTickMatrix;
        matrix.reset();
        x = level.stepOneTickX;
        radius = level.tickRadius;
        matrix.postTranslate(x - radius, level.stepOneTickY - radius);
        matrix = level.stepTwoTickMatrix;
        matrix.reset();
        x = level.stepTwoTickX;
        radius = level.tickRadius;
        matrix.postTranslate(x - radius, level.stepTwoTickY - radius);
        matrix = level.stepThreeTickMatrix;
        matrix.reset();
        x = level.stepThreeTickX;
        radius = level.tickRadius;
        matrix.postTranslate(x - radius, level.stepThreeTickY - radius);
        matrix = level.stepFourTickMatrix;
        matrix.reset();
        x = level.stepFourTickX;
        radius = level.tickRadius;
        matrix.postTranslate(x - radius, level.stepFourTickY - radius);
        matrix = level.stepFiveTickMatrix;
        matrix.reset();
        x = level.stepFiveTickX;
        radius = level.tickRadius;
        matrix.postTranslate(x - radius, level.stepFiveTickY - radius);
        matrix = level.tapeOverlayMatrix;
        matrix.reset();
        // Rotating 90° about the origin maps (x, y) to (-y, x), so a bitmap of height h ends up
        // with x from -h to 0. Adding rollTapeWidth to the x shift therefore puts the left edge
        // at rollTapeX for a bitmap rollTapeWidth tall, such as tapeOverlayBitmap.
        matrix.postRotate(90.0F, 0.0F, 0.0F);
        matrix.postTranslate(level.rollTapeX + level.rollTapeWidth, level.rollTapeY);
        // loadingProgress advances stage by stage through this method; some bitmap stages add 2 instead
        // of 1.
        level.loadingProgress++;
        // Text sizes are cast to int again, so paints always get whole-pixel sizes.
        level.angleTextPaint = new Paint();
        level.angleTextPaint.setColor(Color.argb(255, 0, 130, 255));
        level.angleTextPaint.setTextSize((int) level.angleTextSize);
        // Stores half the measured width of a sample string at this paint's size.
        level.angleTextHalfWidth = level.angleTextPaint.measureText("000.0\u00b0") * 0.5F;
        level.inverseAngleTextPaint = new Paint();
        level.inverseAngleTextPaint.setColor(Color.argb(255, 255, 130, 0));
        level.inverseAngleTextPaint.setTextSize((int) level.inverseAngleTextSize);
        level.inverseAngleTextHalfWidth = level.inverseAngleTextPaint.measureText("-000.0\u00b0") * 0.5F;
        level.messagePaint = new Paint();
        level.messagePaint.setColor(Color.argb(255, 255, 255, 255));
        level.messagePaint.setTextSize((int) level.messageTextSize);
        level.messagePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The measured sample includes a trailing space, which adds to the stored half width.
        level.calibrationTextHalfWidth = level.messagePaint.measureText("Calibration Complete ") * 0.5F;
        level.clearTextPaint = new Paint();
        level.clearTextPaint.setColor(Color.argb(255, 220, 220, 220));
        level.clearTextPaint.setTextSize((int) level.clearTextSize);
        level.clearTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        level.clearTextHalfWidth = level.clearTextPaint.measureText("Clear CAL") * 0.5F;
        // Clear, cancel and skip each get a normal and a pressed text paint of equal size (skip
        // also a disabled one), so switching paints changes only the colour.
        level.clearTextPressedPaint = new Paint();
        level.clearTextPressedPaint.setColor(Color.argb(255, 55, 170, 255));
        level.clearTextPressedPaint.setTextSize((int) level.clearTextSize);
        level.cancelTextPaint = new Paint();
        level.cancelTextPaint.setColor(Color.argb(255, 220, 220, 220));
        level.cancelTextPaint.setTextSize((int) level.cancelTextSize);
        level.cancelTextHalfWidth = level.cancelTextPaint.measureText("Cancel") * 0.5F;
        level.cancelTextPressedPaint = new Paint();
        level.cancelTextPressedPaint.setColor(Color.argb(255, 55, 170, 255));
        level.cancelTextPressedPaint.setTextSize((int) level.cancelTextSize);
        level.skipTextPaint = new Paint();
        level.skipTextPaint.setColor(Color.argb(255, 220, 220, 220));
        level.skipTextPaint.setTextSize((int) level.skipTextSize);
        level.skipTextHalfWidth = level.skipTextPaint.measureText("Skip optional steps") * 0.5F;
        level.skipTextPressedPaint = new Paint();
        level.skipTextPressedPaint.setColor(Color.argb(255, 55, 170, 255));
        level.skipTextPressedPaint.setTextSize((int) level.skipTextSize);
        level.skipTextDisabledPaint = new Paint();
        level.skipTextDisabledPaint.setColor(Color.argb(255, 70, 70, 70));
        level.skipTextDisabledPaint.setTextSize((int) level.skipTextSize);
        // Fill paints come in matching normal, pressed and, for skip, disabled variants, mirroring
        // the text paints above.
        level.clearFillPaint = new Paint();
        level.clearFillPaint.setColor(Color.argb(255, 0, 50, 75));
        level.cancelFillPaint = new Paint();
        level.cancelFillPaint.setColor(Color.argb(255, 0, 50, 75));
        level.skipFillPaint = new Paint();
        level.skipFillPaint.setColor(Color.argb(255, 0, 50, 75));
        level.clearFillPressedPaint = new Paint();
        level.clearFillPressedPaint.setColor(Color.argb(255, 25, 100, 150));
        level.cancelFillPressedPaint = new Paint();
        level.cancelFillPressedPaint.setColor(Color.argb(255, 25, 100, 150));
        level.skipFillPressedPaint = new Paint();
        level.skipFillPressedPaint.setColor(Color.argb(255, 25, 100, 150));
        level.skipFillDisabledPaint = new Paint();
        level.skipFillDisabledPaint.setColor(Color.argb(255, 40, 40, 40));
        level.buttonBorderPaint = new Paint();
        level.buttonBorderPaint.setColor(Color.argb(255, 25, 120, 175));
        // This is 2 dp rounded up to whole pixels: 480 dpi gives 6 px and 240 dpi gives 3 px.
        // buttonBorderPressedPaint and highlightPaint use the same rule.
        level.buttonBorderPaint.setStrokeWidth((float) Math.ceil(level.screenDensityDpi * 2.0F / 160.0F));
        level.buttonBorderPaint.setStyle(Paint.Style.STROKE);
        level.buttonBorderPressedPaint = new Paint();
        level.buttonBorderPressedPaint.setColor(Color.argb(255, 25, 180, 250));
        level.buttonBorderPressedPaint.setStrokeWidth((float) Math.ceil(level.screenDensityDpi * 2.0F / 160.0F));
        level.buttonBorderPressedPaint.setStyle(Paint.Style.STROKE);
        level.highlightPaint = new Paint();
        level.highlightPaint.setColor(Color.argb(255, 25, 140, 220));
        level.highlightPaint.setStrokeWidth((float) Math.ceil(level.screenDensityDpi * 2.0F / 160.0F));
        level.highlightPaint.setStyle(Paint.Style.STROKE);
        level.fadePaint = new Paint();
        level.fadePaint.setColor(Color.argb(255, 0, 0, 0));
        level.warningPaint = new Paint();
        level.warningPaint.setColor(Color.argb(255, 0, 0, 0));
        level.progressPaint = new Paint();
        level.progressPaint.setColor(Color.argb(255, 0, 150, 255));
        // Unlike the border paints, the progress stroke is a fixed 5 px regardless of density.
        level.progressPaint.setStrokeWidth(5.0F);
        level.stepTextPaint = new Paint();
        level.stepTextPaint.setColor(Color.argb(255, 255, 200, 25));
        level.stepTextPaint.setTextSize((int) level.stepTextSize);
        level.stepDoneTextPaint = new Paint();
        level.stepDoneTextPaint.setColor(Color.argb(255, 70, 70, 70));
        level.stepDoneTextPaint.setTextSize((int) level.stepTextSize);
        level.stepShadowPaint = new Paint();
        level.stepShadowPaint.setColor(Color.argb(255, 25, 25, 45));
        level.stepShadowPaint.setTextSize((int) level.stepTextSize);
        level.gridPaint = new Paint();
        level.gridPaint.setColor(Color.argb(255, 245, 135, 20));
        // Grid and tick strokes are fixed pixel widths, not scaled by density.
        level.gridPaint.setStrokeWidth(2.0F);
        level.rollValuePaint = new Paint();
        level.rollValuePaint.setColor(Color.argb(255, 255, 50, 50));
        level.rollValuePaint.setTextSize((int) level.rollValueTextSize);
        level.rollValuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        level.rollValueHalfWidth = level.rollValuePaint.measureText("0000.0\u00b0 ") * 0.5F;
        level.rollLabelPaint = new Paint();
        level.rollLabelPaint.setColor(Color.argb(255, 255, 50, 50));
        level.rollLabelPaint.setTextSize((int) level.rollLabelTextSize);
        level.rollLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        level.rollLabelHalfWidth = level.rollLabelPaint.measureText("ROLL") * 0.5F;
        level.pitchValuePaint = new Paint();
        level.pitchValuePaint.setColor(Color.argb(255, 230, 230, 0));
        level.pitchValuePaint.setTextSize((int) level.pitchValueTextSize);
        level.pitchValuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        level.pitchValueHalfWidth = level.pitchValuePaint.measureText("0000.0\u00b0 ") * 0.5F;
        level.pitchLabelPaint = new Paint();
        level.pitchLabelPaint.setColor(Color.argb(255, 230, 230, 0));
        level.pitchLabelPaint.setTextSize((int) level.pitchLabelTextSize);
        level.pitchLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        level.pitchLabelHalfWidth = level.pitchLabelPaint.measureText("PITCH") * 0.5F;
        level.rollTickTextPaint = new Paint();
        level.rollTickTextPaint.setColor(Color.argb(255, 150, 0, 0));
        level.rollTickTextPaint.setTextSize((int) level.tickTextSize);
        level.pitchTickTextPaint = new Paint();
        level.pitchTickTextPaint.setColor(Color.argb(255, 130, 130, 0));
        level.pitchTickTextPaint.setTextSize((int) level.tickTextSize);
        level.rollMajorTickPaint = new Paint();
        level.rollMajorTickPaint.setColor(Color.argb(255, 200, 0, 0));
        level.rollMajorTickPaint.setStrokeWidth(3.0F);
        level.pitchMajorTickPaint = new Paint();
        level.pitchMajorTickPaint.setColor(Color.argb(255, 180, 180, 0));
        level.pitchMajorTickPaint.setStrokeWidth(3.0F);
        level.midTickPaint = new Paint();
        level.midTickPaint.setColor(Color.argb(255, 0, 0, 0));
        level.midTickPaint.setStrokeWidth(2.0F);
        level.minorTickPaint = new Paint();
        level.minorTickPaint.setColor(Color.argb(255, 0, 0, 0));
        level.minorTickPaint.setStrokeWidth(1.0F);
        level.rollCenterLinePaint = new Paint();
        level.rollCenterLinePaint.setColor(Color.argb(255, 0, 150, 100));
        level.rollCenterLinePaint.setStrokeWidth(3.0F);
        level.pitchCenterLinePaint = new Paint();
        level.pitchCenterLinePaint.setColor(Color.argb(255, 0, 150, 100));
        level.pitchCenterLinePaint.setStrokeWidth(3.0F);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.reset();
        // Scales red by 2.2, green by 1.6 and blue by 0.2, leaving alpha unchanged; results clamp
        // at 255, so (100, 100, 100) becomes (220, 160, 20).
        colorMatrix.setScale(2.2F, 1.6F, 0.2F, 1.0F);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        level.infoBoxPaint = new Paint();
        level.infoBoxPaint.setColorFilter(filter);
        level.dimPaint = new Paint();
        // An alpha of 90 out of 255 draws at roughly 35% opacity.
        level.dimPaint.setAlpha(90);
        level.loadingProgress++;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false the decoder skips density scaling, so each resource decodes at its
        // stored pixel size and is then scaled once, with filtering, to the layout size computed
        // above.
        options.inScaled = false;
        options.inSampleSize = 1;
        options.inTargetDensity = 320;
        Bitmap bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.dial_ring, options);
        // Radius is truncated before doubling: radius 375 gives a 750-pixel square.
        int size = (int) level.referenceDialRadius * 2;
        level.referenceDialBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        // Grid-sized bitmaps (dial ring, level background, dial pointer, horizon background)
        // advance progress by 2; the rest advance it by 1.
        level.loadingProgress += 2;
        level.levelBackgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.levelbackground, options), (int) level.layoutWidth, (int) level.layoutHeight, true);
        level.loadingProgress += 2;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.dial_pointer, options);
        size = (int) level.dialRadius * 2;
        level.dialBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress += 2;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.zero_button_nh, options);
        size = (int) level.rollLockRadius * 2;
        level.rollLockBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.zero_button_h, options);
        size = (int) level.rollLockRadius * 2;
        level.rollLockPressedBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.reset_button_nh, options);
        size = (int) level.resetIconRadius * 2;
        // Sized from resetIconRadius, so it fills the square that resetIconMatrix centres on the
        // reset icon position.
        level.rollLockedBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.reset_button_h, options);
        size = (int) level.resetIconRadius * 2;
        level.resetPressedBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.cal_button_nh, options);
        size = (int) level.dotRadius * 2;
        level.dotBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.cal_button_h, options);
        size = (int) level.dotRadius * 2;
        level.dotPressedBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.green_tick, options);
        size = (int) level.tickRadius * 2;
        level.tickBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress++;
        // Each step illustration is 0.33 of the grid in both dimensions, truncated.
        level.stepOneBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.flat_tablet, options), (int) (level.layoutWidth * 0.33F), (int) (level.layoutHeight * 0.33F), true);
        level.loadingProgress++;
        level.stepTwoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.flat_tablet_step2, options), (int) (level.layoutWidth * 0.33F), (int) (level.layoutHeight * 0.33F), true);
        level.loadingProgress++;
        level.stepThreeBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.horiz_tablet, options), (int) (level.layoutWidth * 0.33F), (int) (level.layoutHeight * 0.33F), true);
        level.loadingProgress++;
        level.stepFourBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.horiz_tablet_rot, options), (int) (level.layoutWidth * 0.33F), (int) (level.layoutHeight * 0.33F), true);
        level.loadingProgress++;
        level.stepFiveBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.vert_tablet, options), (int) (level.layoutWidth * 0.33F), (int) (level.layoutHeight * 0.33F), true);
        level.loadingProgress++;
        level.horizonBackgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.levelbackground_2, options), (int) level.layoutWidth, (int) level.layoutHeight, true);
        level.loadingProgress += 2;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.bubble_be, options);
        size = (int) level.rollBubbleRadius * 2;
        level.rollBubbleBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.be_top, options);
        size = (int) level.rollRingRadius * 2;
        level.rollRingBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress++;
        // Built rollTapeHeight wide and rollTapeWidth tall, so after the 90° rotation in
        // tapeOverlayMatrix it spans the tape's full height and width.
        level.tapeOverlayBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.gauge_top, options), (int) level.rollTapeHeight, (int) level.rollTapeWidth, true);
        level.loadingProgress++;
        // Vertical bubble images are bubbleSize wide and bubbleLength tall; the horizontal pair
        // below swaps the two.
        level.verticalBubbleFrontBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.vslbubble2top, options), (int) level.bubbleSize, (int) level.bubbleLength, true);
        level.loadingProgress++;
        level.verticalBubbleBackBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.vslbubble2bot, options), (int) level.bubbleSize, (int) level.bubbleLength, true);
        level.loadingProgress++;
        level.horizontalBubbleFrontBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.hslbubble2top, options), (int) level.bubbleLength, (int) level.bubbleSize, true);
        level.loadingProgress++;
        level.horizontalBubbleBackBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.hslbubble2bot, options), (int) level.bubbleLength, (int) level.bubbleSize, true);
        level.loadingProgress++;
        // The overlay spans the full grid width and 450/1200 of its height.
        level.levelOverlayBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.levelcovers2, options), (int) level.layoutWidth, (int) (level.layoutHeight * 450.0F / 1200.0F), true);
        level.loadingProgress++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.pause, options);
        // Hold icons use holdIconSize, which was set from rollBubbleStep.
        size = (int) level.holdIconSize;
        level.holdOffBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.play, options);
        size = (int) level.holdIconSize;
        level.holdOnBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.loadingProgress++;
        level.infoBoxBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.info1, options), (int) level.infoBoxWidth, (int) level.infoBoxHeight, true);
        level.loadingProgress++;
        level.levelModeButtonBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.minilevel1, options), (int) level.levelModeButtonWidth, (int) level.levelModeButtonHeight, true);
        level.loadingProgress++;
        level.autoModeButtonBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.minilevel2, options), (int) level.autoModeButtonWidth, (int) level.autoModeButtonHeight, true);
        level.loadingProgress++;
        level.horizonModeButtonBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.minilevel3, options), (int) level.horizonModeButtonWidth, (int) level.horizonModeButtonHeight, true);
        level.loadingProgress++;
        // Set after every field, paint and bitmap above has been assigned; if a decode or scale
        // throws first, this line is never reached.
        level.touchEnabled = true;
    }
}
