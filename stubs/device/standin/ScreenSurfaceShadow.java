package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Device stand-in for the screen: Robolectric gives a SurfaceView no valid surface and no canvas.
 * This shadow gives each SurfaceView a holder whose surface is valid and whose canvas draws into a
 * screen-sized bitmap; each posted frame is copied to the screen that frame() returns.
 */
@Implements(SurfaceView.class)
public class ScreenSurfaceShadow extends ShadowSurfaceView {

    private final Screen screen = new Screen();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return screen;
    }

    /** A copy of the last posted frame. */
    public Bitmap frame() {
        return screen.frame();
    }

    /** How many frames have been posted. */
    public long posted() {
        return screen.posted();
    }

    static final class Screen extends FakeSurfaceHolder {
        private final DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        private final Bitmap drawing = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        private final Bitmap shown = drawing.copy(Bitmap.Config.ARGB_8888, true);
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        private long posted;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            // a surface's canvas has no density: bitmaps are drawn at their pixel size
            Canvas canvas = new Canvas(drawing);
            canvas.setDensity(Bitmap.DENSITY_NONE);
            return canvas;
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            new Canvas(shown).drawBitmap(drawing, 0, 0, null);
            posted++;
        }

        synchronized Bitmap frame() {
            return shown.copy(Bitmap.Config.ARGB_8888, false);
        }

        synchronized long posted() {
            return posted;
        }
    }
}
