/*
 * Checks what DispatchTask does when run for each type number on a matching target: animating a
 * drawable, applying a queued drawable state, dismissing an overflow popup, stepping an
 * auto-scroll frame, stopping or continuing a drag settle, and clicking an end icon. Each test
 * builds its target, runs one task and asserts the effects. Callbacks that the task triggers are
 * recorded in the shared events list, so both their order and their absence can be checked. The
 * auto-scroll tests go through autoScroller(), which fixes the clock at NOW so that their scroll
 * distances come out exact.
 */
package drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import autoscroll.AutoScroller;
import bottomsheet.SettlingTracker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import dragging.DragHelper;
import widget.DrawableStateView;
import widget.OverflowPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    /**
     * The time in ms that autoScroller() sets as the current clock.
     */
    private static final long NOW = 20_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    // Touch actions and posted runnables that the auto-scroll target received, in order.
    private final List<Object> events = new ArrayList<>();

    @Test
    public void type0AdvancesDrawableThenInvalidates() {
        AnimatedDrawable drawable = new AnimatedDrawable(4);
        // The callback records both the rescheduled runnable and the redraw request in events, so
        // their order can be asserted; unscheduling is ignored.
        drawable.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                events.add("invalidate");
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                events.add(what);
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });
        // A type 0 run is expected to schedule this same task again through scheduleDrawable
        // before it asks for a redraw through invalidateDrawable.
        new DispatchTask(0, drawable).run();
        assertEquals(2500, drawable.getLevel());
        assertEquals(2, events.size());
        assertTask(0, drawable, events.get(0));
        assertEquals("invalidate", events.get(1));
    }

    @Test
    public void type1AppliesQueuedDrawableStateAndClearsPending() {
        DrawableStateView view = new DrawableStateView(context);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.RED));
        background.addState(new int[0], new ColorDrawable(Color.BLUE));
        view.setBackground(background);
        view.setPressed(true);
        // setPressed only queues a type 1 task in pendingStateUpdate, so the background still
        // shows the default blue until that task runs.
        assertTask(1, view, view.pendingStateUpdate);
        assertEquals(Color.BLUE, ((ColorDrawable) background.getCurrent()).getColor());
        new DispatchTask(1, view).run();
        // Running it clears the queued task and applies the pressed state, which selects the red
        // drawable.
        assertNull(view.pendingStateUpdate);
        assertEquals(Color.RED, ((ColorDrawable) background.getCurrent()).getColor());
    }

    @Test
    public void type2DismissesOverflowMenuOnlyThroughMenuViewAndPresenter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PopupWindow popup = new PopupWindow(new View(activity), 10, 10);
        // The popup has to be showing on a real activity window, so that isShowing() can show the
        // dismissal.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        Toolbar toolbar = new Toolbar();
        // With no menu view, and then with a menu view that has no presenter, the task must return
        // without throwing and leave the popup open.
        new DispatchTask(2, toolbar).run();
        toolbar.mMenuView = new ActionMenuView();
        new DispatchTask(2, toolbar).run();
        assertTrue(popup.isShowing());
        toolbar.mMenuView.mPresenter = new OverflowPresenter(popup);
        new DispatchTask(2, toolbar).run();
        assertFalse(popup.isShowing());
    }

    @Test
    public void type3CancelsTouchScrollsListByRampDeltaAndReposts() {
        AutoScroller scroller = autoScroller();
        // needsCancel makes the task send the target an ACTION_CANCEL touch before it scrolls.
        scroller.needsCancel = true;
        // Long past the ramp-up the value is 0.5, where 4v(1 - v) is 1: 16 ms × 2 px/ms = 32 px.
        scroller.scroller.startTime = 1L;
        DispatchTask task = new DispatchTask(3, scroller);
        task.run();
        // The list moves its content up by 32 px, so the first row's top goes from 0 to -32.
        assertEquals(-32, scroller.listTarget.getChildAt(0).getTop());
        // The task reposts itself after the cancel, NOW becomes the base for the next frame's
        // delta, and the flag is cleared once it has been used.
        assertEquals(List.of(MotionEvent.ACTION_CANCEL, task), events);
        assertEquals(NOW, scroller.scroller.deltaTime);
        assertFalse(scroller.needsCancel);
    }

    @Test
    public void type3StopsWhenIdleRampedDownOrUnableToScroll() {
        AutoScroller scroller = autoScroller();
        // When not animating, the task does nothing at all.
        scroller.animating = false;
        new DispatchTask(3, scroller).run();
        // A stop requested at 1 ms ended with its ramp-down long before NOW.
        scroller.animating = true;
        scroller.scroller.stopTime = 1L;
        new DispatchTask(3, scroller).run();
        assertFalse(scroller.animating);
        // The list is at its top, so it cannot scroll up.
        scroller.animating = true;
        // Putting stopTime back to -1 undoes the stop from the previous case, so only the list's
        // position can end the scroll here.
        scroller.scroller.stopTime = -1L;
        scroller.scroller.targetVelocityY = -2.0F;
        new DispatchTask(3, scroller).run();
        assertFalse(scroller.animating);
        assertEquals(0, scroller.listTarget.getChildAt(0).getTop());
        // None of the three cases sends a cancel or reposts the task.
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void type3ThrowsBeforeStartUnlessResetStartsRamp() {
        AutoScroller scroller = autoScroller();
        // A deltaTime of 0 means the ramp was never started, so computing a scroll delta throws.
        scroller.scroller.deltaTime = 0L;
        DispatchTask unstarted = new DispatchTask(3, scroller);
        RuntimeException e = assertThrows(RuntimeException.class, unstarted::run);
        assertEquals("Cannot compute scroll delta before calling start()", e.getMessage());
        // needsReset makes the task restart the ramp at the current time before it computes, which
        // avoids the throw.
        scroller.needsReset = true;
        DispatchTask task = new DispatchTask(3, scroller);
        task.run();
        // The ramp restarts at NOW, where its value is 0, so the first frame moves nothing.
        assertEquals(NOW, scroller.scroller.startTime);
        assertFalse(scroller.needsReset);
        assertEquals(0, scroller.listTarget.getChildAt(0).getTop());
        // Only the repost is recorded; no cancel is sent because needsCancel was never set.
        assertEquals(List.of(task), events);
    }

    @Test
    public void type4MakesDragHelperIdle() {
        View view = new View(context);
        DragHelper helper = new DragHelper(view);
        // This starts the helper settling the view toward 100.
        helper.settleViewAt(100);
        new DispatchTask(4, helper).run();
        // After a type 4 run the helper is idle and the view never moved.
        assertFalse(helper.continueSettling());
        assertEquals(0, view.getTop());
    }

    @Test
    public void type6KeepsSettlingWhileDragHelperMoves() {
        View sheet = new View(context);
        BottomSheetBehavior behavior = new BottomSheetBehavior();
        behavior.state = 2;
        behavior.viewDragHelper = new DragHelper(sheet);
        behavior.viewDragHelper.settleViewAt(100);
        SettlingTracker tracker = new SettlingTracker(behavior, sheet);
        // This records 4 as the tracker's target and marks it posted, as the later assertions
        // confirm.
        tracker.continueSettlingToState(4);
        // While the helper still has distance to cover, one run moves the sheet partway toward 100
        // and leaves the tracker posted; its target and the behavior's settling state 2 stay
        // unchanged.
        new DispatchTask(6, tracker).run();
        assertTrue(sheet.getTop() > 0 && sheet.getTop() < 100);
        assertTrue(tracker.runnablePosted);
        assertEquals(4, tracker.targetState);
        assertEquals(2, behavior.state);
    }

    @Test
    public void type6CommitsTargetStateOnlyWhileStillSettling() {
        BottomSheetBehavior behavior = new BottomSheetBehavior();
        behavior.state = 2;
        SettlingTracker tracker = new SettlingTracker(behavior, new View(context));
        tracker.targetState = 4;
        tracker.runnablePosted = true;
        // With no drag helper the settle ends at once: the behavior is still in state 2, so it
        // takes the target state 4, and runnablePosted is cleared.
        new DispatchTask(6, tracker).run();
        assertEquals(4, behavior.state);
        assertFalse(tracker.runnablePosted);
        // A state set elsewhere meanwhile is kept once an idle drag helper ends settling.
        behavior.state = 3;
        behavior.viewDragHelper = new DragHelper(new View(context));
        new DispatchTask(6, tracker).run();
        assertEquals(3, behavior.state);
    }

    @Test
    public void type7ClicksEndIcon() {
        TextInputLayout layout = new TextInputLayout();
        layout.endLayout.endIconView = new View(context);
        layout.endLayout.endIconView.setOnClickListener(v -> events.add(v));
        // A type 7 run clicks the end icon, and the listener records the clicked view itself.
        new DispatchTask(7, layout).run();
        assertEquals(List.of(layout.endLayout.endIconView), events);
    }

    /**
     * Passes only for a DispatchTask of this type aimed at this exact target; any other object
     * makes the cast throw, which fails the test.
     */
    private static void assertTask(int type, Object target, Object task) {
        assertEquals(type, ((DispatchTask) task).type);
        assertSame(target, ((DispatchTask) task).target);
    }

    // Animating toward the end of a 50-row list at 2 px/ms, with the previous frame 16 ms
    // before NOW and the target recording what it receives into events.
    private AutoScroller autoScroller() {
        // The clock is fixed first, so every ramp and delta computation reads NOW.
        SystemClock.setCurrentTimeMillis(NOW);
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                Collections.nCopies(50, "row")));
        int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        // Measuring and laying out at 200 × 200 px gives the list its visible rows, so
        // getChildAt(0) exists and rows remain below to scroll to.
        list.layout(0, 0, 200, 200);
        // Both overrides record into events instead of handling the call, which captures the
        // cancel and each repost.
        View target = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                events.add(event.getAction());
                return true;
            }

            @Override
            public void postOnAnimation(Runnable action) {
                events.add(action);
            }
        };
        AutoScroller scroller = new AutoScroller(target, list);
        scroller.animating = true;
        scroller.scroller.deltaTime = NOW - 16L;
        scroller.scroller.targetVelocityY = 2.0F;
        return scroller;
    }
}
