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
import viewcompat.ViewReflection;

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

import java.lang.reflect.Field;

/**
 * A Runnable whose action is chosen by type. The target must be the class that type casts it to,
 * or run throws ClassCastException. Type 5 and any unlisted type run the grid layout.
 */
public final class DispatchTask implements Runnable {
    public final int type;
    public final Object target;

    public DispatchTask(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0 -> refreshDrawable();
            case 1 -> {
                DrawableStateView view = (DrawableStateView) this.target;
                // The pending reference is cleared before the state change so the view treats no
                // update as queued while drawableStateChanged runs.
                view.pendingStateUpdate = null;
                view.drawableStateChanged();
            }
            case 2 -> dismissOverflowMenu();
            case 3 -> continueScroll();
            case 4 -> ((DragHelper) this.target).setDragState(0);
            case 6 -> {
                SettlingTracker tracker = (SettlingTracker) this.target;
                // Cleared first because this run consumes the posting; the flag stays false if
                // settling ends here.
                tracker.runnablePosted = false;
                DragHelper dragHelper = ((BottomSheetBehavior) tracker.behavior).viewDragHelper;
                // While the drag helper is still moving the view, settling continues toward the
                // same target. Once it stops, the final state is committed only if the sheet is
                // still settling (2), so a state set elsewhere in the meantime is not overwritten.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    tracker.continueSettlingToState(tracker.targetState);
                } else {
                    BottomSheetBehavior behavior = (BottomSheetBehavior) tracker.behavior;
                    // 2 is the settling state
                    if (behavior.state == 2) {
                        behavior.setStateInternal(tracker.targetState);
                    }
                }
            }
            case 7 -> {
                View endIcon = ((TextInputLayout) this.target).endLayout.endIconView;
                endIcon.performClick();
                // Jumping drawables to their current state makes the icon show its resting look at
                // once after the programmatic click.
                endIcon.jumpDrawablesToCurrentState();
            }
            default -> layoutInitialElements();
        }
    }

    private void refreshDrawable() {
        AnimatedDrawable drawable = (AnimatedDrawable) this.target;
        // invalidateSelf follows animate(true) so the next draw shows the updated animation state.
        drawable.animate(true);
        drawable.invalidateSelf();
    }

    private void dismissOverflowMenu() {
        // If either the menu view or its presenter is missing, there is no menu to close and
        // nothing happens.
        ActionMenuView menuView = ((Toolbar) this.target).mMenuView;
        if (menuView != null) {
            OverflowPresenter presenter = menuView.mPresenter;
            if (presenter != null) {
                presenter.dismissOverflowMenu();
            }
        }
    }

    private void continueScroll() {
        AutoScroller helper = (AutoScroller) this.target;
        // Nothing to do once animating is off. Returning without reposting ends the per-frame
        // loop.
        if (!helper.animating) {
            return;
        } else {
            ScrollRamp ramp;
            // A pending reset restarts the ramp at the current animation time. A stopTime of -1
            // means no stop has been requested yet.
            if (helper.needsReset) {
                helper.needsReset = false;
                ramp = helper.scroller;
                ramp.startTime = ramp.deltaTime = AnimationUtils.currentAnimationTimeMillis();
                ramp.stopTime = -1L;
                ramp.stopValue = 0.5F;
            }

            ramp = helper.scroller;
            long time;
            // Stops once a stop has been requested (stopTime > 0) and the ramp-down period after
            // it has passed, or when the helper no longer wants to scroll. Clearing animating
            // makes any later run return at once.
            if (ramp.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > ramp.stopTime + ramp.rampDownDuration || !helper.shouldAnimate()) {
                helper.animating = false;
                return;
            }

            // A synthetic ACTION_CANCEL is sent once per scroll start so the target view drops the
            // touch sequence it is tracking. The event comes from the pool and is recycled right
            // after dispatch.
            if (helper.needsCancel) {
                helper.needsCancel = false;
                time = SystemClock.uptimeMillis();
                // 3 is MotionEvent.ACTION_CANCEL
                MotionEvent cancelEvent = MotionEvent.obtain(time, time, 3, 0.0F, 0.0F, 0);
                helper.target.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }

            // A deltaTime of 0 means the ramp was never started, and that is treated as a
            // programming error.
            if (ramp.deltaTime == 0L) {
                throw new RuntimeException("Cannot compute scroll delta before calling start()");
            }

            time = AnimationUtils.currentAnimationTimeMillis();
            float value = ramp.valueAt(time);
            // deltaTime holds the time of the previous frame. It is replaced with the current time
            // before subtracting, so the next frame measures only its own interval.
            long previousTime = ramp.deltaTime;
            ramp.deltaTime = time;
            time -= previousTime;
            // The factor 4v - 4v² (that is, 4v(1 - v)) is 0 at v = 0 and v = 1 and peaks at 1 when
            // v = 0.5, so scroll speed eases in and out over the ramp. Example: v = 0.25 gives
            // 0.75, and with 16 ms elapsed and targetVelocityY 2.0 the list moves (int)(16 × 0.75
            // × 2.0) = 24 px. The int cast truncates toward zero, so very small steps are dropped.
            int delta = (int) (time * (value * 4.0F + -4.0F * value * value) * ramp.targetVelocityY);
            ListScrolling.scrollListBy(helper.listTarget, delta);
            View view = helper.target;
            Field reflectedField = ViewReflection.cachedField;
            // Reposts this same task for the next animation frame. The loop ends only through the
            // early returns above: animating off, ramp-down finished, or shouldAnimate false.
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
        // side whole. Example: 1600×2000 gives gridHeight 1998, gridWidth 1332, offsetX 134;
        // 1080×2340 gives gridWidth 1080, gridHeight 1620, offsetY 360.
        if (screenWidth * 3.0F / 2.0F > screenHeight) {
            level.offsetY = 0.0F;
            float gridWidth = level.gridWidth = (int) ((level.gridHeight = (int) (Math.floor(screenHeight / 6.0F) * 6.0)) * 2.0F / 3.0F);
            level.offsetX = (int) ((level.screenWidth - gridWidth) * 0.5F);
        } else {
            level.offsetX = 0.0F;
            float gridHeight = level.gridHeight = (int) ((level.gridWidth = (int) (Math.floor(screenWidth / 6.0F) * 6.0)) * 3.0F / 2.0F);
            level.offsetY = (int) ((level.screenHeight - gridHeight) * 0.5F);
        }

        // From here on, constants over 1600 scale the grid width and constants over 2400 or 1200
        // scale the grid height, which places everything on a 1600×2400 reference grid. Values
        // that add left or top are screen coordinates; the rest are sizes.
        float left = level.offsetX;
        float width = level.gridWidth;
        float widthInt = (int) width;
        float centerX = widthInt * 0.5F + left;
        level.dotOneCenterY = centerX;
        level.dotFourCenterXAlt = centerX;
        float top = level.offsetY;
        float height = level.gridHeight;
        float heightInt = (int) height;
        level.dotTwoCenterX = level.dotFourCenterYAlt = 32.0F * heightInt / 48.0F + top;
        level.dotThirteenCenterX = level.dotTwelveCenterX = (int) (1112.0F * width / 1600.0F) / 2.0F;
        // Example with gridWidth 1080: (int)(322 × 1080 / 1600) = 217, halved to 108.5. Several
        // buttons share this radius.
        float buttonRadius = (int) (322.0F * width / 1600.0F) / 2.0F;
        level.dotRadius = buttonRadius;
        level.dotRadiusScaled = buttonRadius;
        level.dotEightCenterX = buttonRadius;
        level.dotFourteenCenterX = (int) (width * 0.11F);
        level.dotFifteenCenterX = (int) (0.045F * width);
        level.dotSixteenCenterX = (int) (0.12F * width);
        level.dotSeventeenCenterY = level.dotSixteenCenterY = (int) (0.065F * width);
        float smallTextSize = (int) (width * 0.04F);
        level.dotEighteenCenterY = smallTextSize;
        level.dotNineteenCenterY = smallTextSize;
        level.infoRadius = buttonRadius * 0.6F;
        level.dotTwentyCenterY = smallTextSize;
        level.dotSeventeenCenterX = (int) (0.05F * width);
        level.dotTwelveRadiusX = centerX;
        level.dotTwelveRadiusY = heightInt * 0.5F + top;
        level.dotSevenCenterX = (int) (0.71875F * width) + left;
        level.dotSixCenterXAlt = (int) (0.08333335F * height) + top;
        level.dotSevenCenterY = (int) (0.125F * width);
        float gaugeWidth = level.dotSixCenterYAlt = (int) (0.25F * height);
        level.dotTenCenterY = (int) (0.09375002F * width) + left;
        level.dotEightCenterY = gaugeWidth + top;
        level.dotElevenCenterY = (int) (0.375F * width);
        level.dotNineCenterY = (int) (0.08333333F * height);
        level.dotTwelveCenterY = (int) (0.625F * width) + left;
        level.dotThirteenCenterY = (int) (0.20833334F * height) + top;
        level.dotFourteenCenterY = (int) (0.28125F * width) + left;
        level.dotFifteenCenterY = (int) (0.14583334F * height) + top;
        level.dotTwoCenterYAlt = (int) (75.0F * width / 1600.0F);
        level.dotTwentySixCenterY = (int) (50.0F * width / 1600.0F);
        float bubbleLength = level.dotTwentyFiveCenterY = (int) (width * 150.0F / 1600.0F);
        float iconSize = level.dotThreeCenterYAlt = (int) (100.0F * width / 1600.0F);
        level.dotThreeCenterXAlt = (int) (500.0F * width / 1600.0F);
        level.dotFiveCenterX = level.dotThreeCenterY = (int) (0.19791667F * height) + top;
        level.dotTwoCenterY = (int) (0.73437494F * width) + left;
        level.dotFourCenterY = (int) (0.265625F * width) + left;
        level.dotFourRadius = level.dotTwoRadius = (int) (0.09375F * width);
        float armLength = (int) (0.3125F * width);
        level.dotFourCenterX = armLength;
        level.dotFiveCenterY = armLength;
        level.dotTwentySevenCenterY = bubbleLength;
        level.dotTwentyEightCenterY = (int) (150.0F * height / 2400.0F);
        level.infoBoxX = (int) (1380.0F * width / 1600.0F) + left;
        level.infoBoxYStart = (int) (62.0F * height / 2400.0F) + top;
        float miniWidth = (int) (108.0F * width / 1600.0F);
        level.privacyButtonWidth = miniWidth;
        float miniHeight = (int) (162.0F * height / 2400.0F);
        level.privacyButtonHeight = miniHeight;
        float miniX = (int) (1410.0F * width / 1600.0F) + left;
        level.privacyButtonX = miniX;
        level.privacyButtonY = (int) (1750.0F * height / 2400.0F) + top;
        level.resetButtonWidth = miniWidth;
        level.resetButtonHeight = miniHeight;
        level.resetButtonX = miniX;
        level.resetButtonY = (int) (1950.0F * height / 2400.0F) + top;
        level.toggleButtonWidth = miniWidth;
        level.toggleButtonHeight = miniHeight;
        level.toggleButtonX = miniX;
        level.toggleButtonY = (int) (2150.0F * height / 2400.0F) + top;
        level.menuButtonY = 0.53F * heightInt + top;
        float panelX = level.menuButtonX = widthInt * 0.04F + left;
        float panelHeight = level.menuButtonHeight = heightInt * 0.2F;
        float panelWidth = 0.09F * widthInt;
        level.menuButtonWidth = panelWidth;
        float labelSize = level.infoBoxY = (int) (0.055F * width);
        level.menuBoxY = 0.78F * heightInt + top;
        level.menuBoxX = panelX;
        level.menuBoxHeight = panelHeight;
        level.menuBoxWidth = panelWidth;
        level.infoBoxWidth = (int) (0.06F * width);
        level.modeButtonY = 0.55F * heightInt + top;
        level.modeButtonX = widthInt * 0.19F + left;
        level.modeButtonHeight = heightInt * 0.41F;
        level.modeButtonWidth = panelWidth;
        level.infoBoxHeight = labelSize;
        level.infoButtonY = (int) (0.8979166F * height) + top;
        float buttonX = level.infoButtonX = (int) (0.15F * width) + left;
        level.dotSixRadiusY = (int) (0.9229167F * height) + top;
        level.dotSixRadiusX = armLength + left;
        level.lockCenterY = (int) (0.43541667F * height) + top;
        level.lockCenterX = buttonX;
        // The button slots form three columns and two rows. Columns start at 0, 2/6 and 4/6 of the
        // width plus the margin; rows sit at half and full height minus the margin. The margin is
        // 1.3 button radii. With gridWidth 1080 and radius 108.5 the margin is 141.05, giving
        // columns at 141, 501.05 and 861.05 before left is added. leftX truncates the margin,
        // while the other columns keep its fraction.
        float margin = buttonRadius * 1.3F;
        float upperY = (int) (height * 0.5F - margin) + top;
        level.dotOneRadiusY = upperY;
        float rightX = (int) (4.0F * width / 6.0F) + left + margin;
        level.dotOneRadiusX = rightX;
        float lowerY = (int) (height - margin) + top;
        level.dotTwoRadiusY = lowerY;
        level.dotTwoRadiusX = rightX;
        level.dotThreeRadiusY = upperY;
        float middleX = (int) (width * 2.0F / 6.0F) + left + margin;
        level.dotThreeRadiusX = middleX;
        level.dotFourRadiusY = lowerY;
        level.dotFourRadiusX = middleX;
        level.dotFiveRadiusY = upperY;
        float leftX = level.dotFiveRadiusX = (int) margin + left;
        level.dotSevenRadiusY = upperY;
        level.dotSevenRadiusX = rightX;
        level.dotEightRadiusY = lowerY;
        level.dotEightRadiusX = rightX;
        level.dotNineRadiusY = upperY;
        level.dotNineRadiusX = middleX;
        level.dotTenRadiusY = lowerY;
        level.dotTenRadiusX = middleX;
        level.dotElevenRadiusY = upperY;
        level.dotElevenRadiusX = leftX;
        level.infoIconRadius = iconSize;
        level.infoIconY = top + (int) (height * 1084.0F / 1200.0F);
        level.infoIconX = left + (int) (width * 0.7375F);
        // Each matrix places a bitmap of side 2 × radius so that its centre lands on the given
        // point: the top-left corner goes to the centre minus the radius on both axes. The radius
        // used here must match the one the corresponding bitmap is sized from below.
        Matrix matrix = level.matrixK;
        matrix.reset();
        float x = level.infoButtonX;
        float radius = level.dotRadius;
        matrix.postTranslate(x - radius, level.infoButtonY - radius);
        matrix = level.matrixN;
        matrix.reset();
        x = level.dotSixRadiusX;
        radius = level.infoRadius;
        matrix.postTranslate(x - radius, level.dotSixRadiusY - radius);
        matrix = level.matrixO;
        matrix.reset();
        x = level.lockCenterX;
        radius = level.dotRadiusScaled;
        matrix.postTranslate(x - radius, level.lockCenterY - radius);
        matrix = level.matrixP;
        matrix.reset();
        x = level.dotOneRadiusX;
        radius = level.dotRadiusScaled;
        matrix.postTranslate(x - radius, level.dotOneRadiusY - radius);
        matrix = level.matrixQ;
        matrix.reset();
        x = level.dotTwoRadiusX;
        radius = level.dotRadiusScaled;
        matrix.postTranslate(x - radius, level.dotTwoRadiusY - radius);
        matrix = level.matrixR;
        matrix.reset();
        x = level.dotThreeRadiusX;
        radius = level.dotRadiusScaled;
        matrix.postTranslate(x - radius, level.dotThreeRadiusY - radius);
        matrix = level.matrixS;
        matrix.reset();
        x = level.dotFourRadiusX;
        radius = level.dotRadiusScaled;
        matrix.postTranslate(x - radius, level.dotFourRadiusY - radius);
        matrix = level.matrixT;
        matrix.reset();
        x = level.dotFiveRadiusX;
        radius = level.dotRadiusScaled;
        matrix.postTranslate(x - radius, level.dotFiveRadiusY - radius);
        matrix = level.matrixU;
        matrix.reset();
        x = level.dotSevenRadiusX;
        radius = level.dotEightCenterX;
        matrix.postTranslate(x - radius, level.dotSevenRadiusY - radius);
        matrix = level.matrixV;
        matrix.reset();
        x = level.dotEightRadiusX;
        radius = level.dotEightCenterX;
        matrix.postTranslate(x - radius, level.dotEightRadiusY - radius);
        matrix = level.matrixW;
        matrix.reset();
        x = level.dotNineRadiusX;
        radius = level.dotEightCenterX;
        matrix.postTranslate(x - radius, level.dotNineRadiusY - radius);
        matrix = level.matrixX;
        matrix.reset();
        x = level.dotTenRadiusX;
        radius = level.dotEightCenterX;
        matrix.postTranslate(x - radius, level.dotTenRadiusY - radius);
        matrix = level.matrixY;
        matrix.reset();
        x = level.dotElevenRadiusX;
        radius = level.dotEightCenterX;
        matrix.postTranslate(x - radius, level.dotElevenRadiusY - radius);
        matrix = level.matrixZ;
        matrix.reset();
        // Rotating 90° about the origin maps (x, y) to (-y, x), so a bitmap of height h ends up
        // with x from -h to 0. Adding dotSevenCenterY to the x shift therefore puts the left edge
        // at dotSevenCenterX for a bitmap dotSevenCenterY tall, such as bitmapY4.
        matrix.postRotate(90.0F, 0.0F, 0.0F);
        matrix.postTranslate(level.dotSevenCenterX + level.dotSevenCenterY, level.dotSixCenterXAlt);
        // menuState advances stage by stage through this method; some bitmap stages add 2 instead
        // of 1.
        level.menuState++;
        level.paintR3 = new Paint();
        level.paintR3.setColor(Color.argb(255, 0, 130, 255));
        level.paintR3.setTextSize((int) level.dotFourteenCenterX);
        // Half widths are measured on a fixed template string rather than the live value, so
        // centring does not depend on the digits drawn.
        level.dotTwoCenterXAlt = level.paintR3.measureText("000.0\u00b0") * 0.5F;
        level.paintS3 = new Paint();
        level.paintS3.setColor(Color.argb(255, 255, 130, 0));
        level.paintS3.setTextSize((int) level.dotFifteenCenterX);
        level.negativeAngleTextHalfWidth = level.paintS3.measureText("-000.0\u00b0") * 0.5F;
        level.paintV3 = new Paint();
        level.paintV3.setColor(Color.argb(255, 255, 255, 255));
        level.paintV3.setTextSize((int) level.dotSixteenCenterX);
        level.paintV3.setStyle(Paint.Style.FILL_AND_STROKE);
        level.calibrationTextHalfWidth = level.paintV3.measureText("Calibration Complete ") * 0.5F;
        level.paintB4 = new Paint();
        level.paintB4.setColor(Color.argb(255, 220, 220, 220));
        level.paintB4.setTextSize((int) level.infoBoxY);
        level.paintB4.setStyle(Paint.Style.FILL_AND_STROKE);
        level.dotOneCenterYAlt = level.paintB4.measureText("Clear CAL") * 0.5F;
        level.paintD4 = new Paint();
        level.paintD4.setColor(Color.argb(255, 55, 170, 255));
        level.paintD4.setTextSize((int) level.infoBoxY);
        level.paintC4 = new Paint();
        level.paintC4.setColor(Color.argb(255, 220, 220, 220));
        level.paintC4.setTextSize((int) level.infoBoxWidth);
        level.cancelTextHalfWidth = level.paintC4.measureText("Cancel") * 0.5F;
        level.paintE4 = new Paint();
        level.paintE4.setColor(Color.argb(255, 55, 170, 255));
        level.paintE4.setTextSize((int) level.infoBoxWidth);
        level.paintF4 = new Paint();
        level.paintF4.setColor(Color.argb(255, 220, 220, 220));
        level.paintF4.setTextSize((int) level.infoBoxHeight);
        level.skipTextHalfWidth = level.paintF4.measureText("Skip optional steps") * 0.5F;
        level.paintG4 = new Paint();
        level.paintG4.setColor(Color.argb(255, 55, 170, 255));
        level.paintG4.setTextSize((int) level.infoBoxHeight);
        level.paintH4 = new Paint();
        level.paintH4.setColor(Color.argb(255, 70, 70, 70));
        level.paintH4.setTextSize((int) level.infoBoxHeight);
        level.paintI = new Paint();
        level.paintI.setColor(Color.argb(255, 0, 50, 75));
        level.paintJ = new Paint();
        level.paintJ.setColor(Color.argb(255, 0, 50, 75));
        level.paintM = new Paint();
        level.paintM.setColor(Color.argb(255, 0, 50, 75));
        level.paintK = new Paint();
        level.paintK.setColor(Color.argb(255, 25, 100, 150));
        level.paintL = new Paint();
        level.paintL.setColor(Color.argb(255, 25, 100, 150));
        level.paintN = new Paint();
        level.paintN.setColor(Color.argb(255, 25, 100, 150));
        level.paintO = new Paint();
        level.paintO.setColor(Color.argb(255, 40, 40, 40));
        level.paintP = new Paint();
        level.paintP.setColor(Color.argb(255, 25, 120, 175));
        // This is 2 dp rounded up to whole pixels: 480 dpi gives 6 px and 240 dpi gives 3 px.
        // paintQ and paintF4Outline use the same rule.
        level.paintP.setStrokeWidth((float) Math.ceil(level.screenDensityDpi * 2.0F / 160.0F));
        level.paintP.setStyle(Paint.Style.STROKE);
        level.paintQ = new Paint();
        level.paintQ.setColor(Color.argb(255, 25, 180, 250));
        level.paintQ.setStrokeWidth((float) Math.ceil(level.screenDensityDpi * 2.0F / 160.0F));
        level.paintQ.setStyle(Paint.Style.STROKE);
        level.paintF4Outline = new Paint();
        level.paintF4Outline.setColor(Color.argb(255, 25, 140, 220));
        level.paintF4Outline.setStrokeWidth((float) Math.ceil(level.screenDensityDpi * 2.0F / 160.0F));
        level.paintF4Outline.setStyle(Paint.Style.STROKE);
        level.paintT3 = new Paint();
        level.paintT3.setColor(Color.argb(255, 0, 0, 0));
        level.paintU3 = new Paint();
        level.paintU3.setColor(Color.argb(255, 0, 0, 0));
        level.paintW3 = new Paint();
        level.paintW3.setColor(Color.argb(255, 0, 150, 255));
        level.paintW3.setStrokeWidth(5.0F);
        level.paintX3 = new Paint();
        level.paintX3.setColor(Color.argb(255, 255, 200, 25));
        level.paintX3.setTextSize((int) level.dotSeventeenCenterX);
        level.paintY3 = new Paint();
        level.paintY3.setColor(Color.argb(255, 70, 70, 70));
        level.paintY3.setTextSize((int) level.dotSeventeenCenterX);
        level.paintZ3 = new Paint();
        level.paintZ3.setColor(Color.argb(255, 25, 25, 45));
        level.paintZ3.setTextSize((int) level.dotSeventeenCenterX);
        level.paintA4 = new Paint();
        level.paintA4.setColor(Color.argb(255, 245, 135, 20));
        level.paintA4.setStrokeWidth(2.0F);
        level.paintR = new Paint();
        level.paintR.setColor(Color.argb(255, 255, 50, 50));
        level.paintR.setTextSize((int) level.dotSixteenCenterY);
        level.paintR.setStyle(Paint.Style.FILL_AND_STROKE);
        level.dotTwentyOneCenterY = level.paintR.measureText("0000.0\u00b0 ") * 0.5F;
        level.paintS = new Paint();
        level.paintS.setColor(Color.argb(255, 255, 50, 50));
        level.paintS.setTextSize((int) level.dotEighteenCenterY);
        level.paintS.setStyle(Paint.Style.FILL_AND_STROKE);
        level.dotTwentyTwoCenterY = level.paintS.measureText("ROLL") * 0.5F;
        level.paintT = new Paint();
        level.paintT.setColor(Color.argb(255, 230, 230, 0));
        level.paintT.setTextSize((int) level.dotSeventeenCenterY);
        level.paintT.setStyle(Paint.Style.FILL_AND_STROKE);
        level.dotTwentyThreeCenterY = level.paintT.measureText("0000.0\u00b0 ") * 0.5F;
        level.paintU = new Paint();
        level.paintU.setColor(Color.argb(255, 230, 230, 0));
        level.paintU.setTextSize((int) level.dotNineteenCenterY);
        level.paintU.setStyle(Paint.Style.FILL_AND_STROKE);
        level.dotTwentyFourCenterY = level.paintU.measureText("PITCH") * 0.5F;
        level.paintV = new Paint();
        level.paintV.setColor(Color.argb(255, 150, 0, 0));
        level.paintV.setTextSize((int) level.dotTwentyCenterY);
        level.paintZ = new Paint();
        level.paintZ.setColor(Color.argb(255, 130, 130, 0));
        level.paintZ.setTextSize((int) level.dotTwentyCenterY);
        level.paintW = new Paint();
        level.paintW.setColor(Color.argb(255, 200, 0, 0));
        level.paintW.setStrokeWidth(3.0F);
        level.paintA4Alt = new Paint();
        level.paintA4Alt.setColor(Color.argb(255, 180, 180, 0));
        level.paintA4Alt.setStrokeWidth(3.0F);
        level.paintX = new Paint();
        level.paintX.setColor(Color.argb(255, 0, 0, 0));
        level.paintX.setStrokeWidth(2.0F);
        level.paintY = new Paint();
        level.paintY.setColor(Color.argb(255, 0, 0, 0));
        level.paintY.setStrokeWidth(1.0F);
        level.paintB4Alt = new Paint();
        level.paintB4Alt.setColor(Color.argb(255, 0, 150, 100));
        level.paintB4Alt.setStrokeWidth(3.0F);
        level.paintC4Alt = new Paint();
        level.paintC4Alt.setColor(Color.argb(255, 0, 150, 100));
        level.paintC4Alt.setStrokeWidth(3.0F);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.reset();
        // Scales red by 2.2, green by 1.6 and blue by 0.2 and leaves alpha unchanged; results
        // clamp at 255. Example: grey (100, 100, 100) becomes (220, 160, 20).
        colorMatrix.setScale(2.2F, 1.6F, 0.2F, 1.0F);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        level.paintD4Filter = new Paint();
        level.paintD4Filter.setColorFilter(filter);
        level.paintE4Alpha = new Paint();
        // An alpha of 90 out of 255 is about 35% opacity.
        level.paintE4Alpha.setAlpha(90);
        level.menuState++;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false the decoder applies no density scaling, so each createScaledBitmap
        // call alone fixes the final pixel size.
        options.inScaled = false;
        options.inSampleSize = 1;
        options.inTargetDensity = 320;
        Bitmap bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.dial_ring, options);
        // The float is cast before doubling, so the size is always even: a radius of 108.5 gives
        // 216, not 217. A size of 0 makes createScaledBitmap throw IllegalArgumentException, so
        // the grid must be large enough for every scaled size to reach at least 1 px.
        int size = (int) level.dotTwelveCenterX * 2;
        level.bitmapH4 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState += 2;
        level.bitmapI4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.levelbackground, options), (int) level.gridWidth, (int) level.gridHeight, true);
        level.menuState += 2;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.dial_pointer, options);
        size = (int) level.dotThirteenCenterX * 2;
        level.bitmapJ4 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState += 2;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.zero_button_nh, options);
        size = (int) level.dotRadius * 2;
        level.bitmapK4 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.zero_button_h, options);
        size = (int) level.dotRadius * 2;
        level.bitmapL4 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.reset_button_nh, options);
        size = (int) level.infoRadius * 2;
        level.bitmapM4 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.reset_button_h, options);
        size = (int) level.infoRadius * 2;
        level.bitmapN4 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.cal_button_nh, options);
        size = (int) level.dotRadiusScaled * 2;
        level.bitmapO4 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.cal_button_h, options);
        size = (int) level.dotRadiusScaled * 2;
        level.bitmapP4 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.green_tick, options);
        size = (int) level.dotEightCenterX * 2;
        level.bitmapG4 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState++;
        // These tablet images take a third of the grid in each direction.
        level.bitmapQ4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.flat_tablet, options), (int) (level.gridWidth * 0.33F), (int) (level.gridHeight * 0.33F), true);
        level.menuState++;
        level.bitmapR4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.flat_tablet_step2, options), (int) (level.gridWidth * 0.33F), (int) (level.gridHeight * 0.33F), true);
        level.menuState++;
        level.bitmapS4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.horiz_tablet, options), (int) (level.gridWidth * 0.33F), (int) (level.gridHeight * 0.33F), true);
        level.menuState++;
        level.bitmapT4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.horiz_tablet_rot, options), (int) (level.gridWidth * 0.33F), (int) (level.gridHeight * 0.33F), true);
        level.menuState++;
        level.bitmapU4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.vert_tablet, options), (int) (level.gridWidth * 0.33F), (int) (level.gridHeight * 0.33F), true);
        level.menuState++;
        level.bitmapV4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.levelbackground_2, options), (int) level.gridWidth, (int) level.gridHeight, true);
        level.menuState += 2;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.bubble_be, options);
        size = (int) level.dotTwoCenterYAlt * 2;
        level.bitmapW4 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.be_top, options);
        size = (int) level.dotThreeCenterXAlt * 2;
        level.bitmapX4 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState++;
        level.bitmapY4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.gauge_top, options), (int) level.dotSixCenterYAlt, (int) level.dotSevenCenterY, true);
        level.menuState++;
        level.bitmapA5 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.vslbubble2top, options), (int) level.dotTwentyFiveCenterY, (int) level.dotTwentySixCenterY, true);
        level.menuState++;
        level.bitmapB5 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.vslbubble2bot, options), (int) level.dotTwentyFiveCenterY, (int) level.dotTwentySixCenterY, true);
        level.menuState++;
        level.bitmapZ4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.hslbubble2top, options), (int) level.dotTwentySixCenterY, (int) level.dotTwentyFiveCenterY, true);
        level.menuState++;
        level.bitmapA5Alt = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.hslbubble2bot, options), (int) level.dotTwentySixCenterY, (int) level.dotTwentyFiveCenterY, true);
        level.menuState++;
        level.bitmapD5 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.levelcovers2, options), (int) level.gridWidth, (int) (level.gridHeight * 450.0F / 1200.0F), true);
        level.menuState++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.pause, options);
        size = (int) level.infoIconRadius;
        level.bitmapE5 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState++;
        bitmap = BitmapFactory.decodeResource(level.getResources(), R.drawable.play, options);
        size = (int) level.infoIconRadius;
        level.bitmapF5 = Bitmap.createScaledBitmap(bitmap, size, size, true);
        level.menuState++;
        level.bitmapG5 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.info1, options), (int) level.dotTwentySevenCenterY, (int) level.dotTwentyEightCenterY, true);
        level.menuState++;
        level.bitmapH5 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.minilevel1, options), (int) level.privacyButtonWidth, (int) level.privacyButtonHeight, true);
        level.menuState++;
        level.bitmapI5 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.minilevel2, options), (int) level.resetButtonWidth, (int) level.resetButtonHeight, true);
        level.menuState++;
        level.bitmapJ5 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(level.getResources(), R.drawable.minilevel3, options), (int) level.toggleButtonWidth, (int) level.toggleButtonHeight, true);
        level.menuState++;
        // Set last, so touch is enabled only after every paint and bitmap above exists. An
        // exception earlier leaves it unset.
        level.touchEnabled = true;
    }
}
