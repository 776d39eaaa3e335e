/*
 * Banner controller that keeps the renderer's ad bookkeeping running with no network behind it.
 * request, show and hide only set flags and counters (loaded, showing, visible, showCount, state).
 * update then posts refresh to the UI thread, which sizes the placeholder view and shows or hides
 * it from those flags. state goes to 1 on request, 2 on show and 3 on hide; a hide before any
 * request leaves it at 0.
 */
package app.render;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import engine.Canvas2D;

/*
 * The project's own ad banner controller. No ad network is called: the banner is a plain blank
 * placeholder view that is ready at once, so the renderer's request, show, hide and count logic
 * runs unchanged.
 *
 * The renderer reaches this object through its adController field, which startApp takes from the
 * Activity's adController field. The logo screen starts LoadThread, PreloadThread and
 * BackgroundThread on it, the exit sequence and the round result start LoaderThread, and the
 * renderer's UI-thread handler calls pauseGame, resumeGame and refresh. show, hide and request
 * are called from the GL thread, so the view itself is only touched on the UI thread.
 */
public final class AdController {
    /** Static so that PreloadThread starts at most once per process, whatever is rebuilt. */
    public static boolean preloadStarted;
    /** Static so that BackgroundThread starts at most once per process, whatever is rebuilt. */
    public static boolean backgroundStarted;

    /** The Activity; refreshAd asks it for the connectivity service. */
    public Context context;
    /** The placeholder banner; the Activity lays it over the top of the game view. */
    public View view;
    /** Banner height in logical pixels of the 480x320 screen. */
    public int height = 48;
    /** Banners are on; LoaderThread is started only while this is set. */
    public boolean enabled = true;
    /** The placeholder needs no set-up, so the controller is ready from the start. */
    public boolean ready = true;
    /** The first banner is fetched ahead on the logo screen by PreloadThread. */
    public boolean preload = true;
    /** Set by the logo screen when it starts LoadThread, so it starts only once. */
    public boolean started;
    /** Load progress: 0 not begun, 1 LoadThread started, 2 LoadThread done. */
    public int step;
    /** A banner has been received (the placeholder is received at once by request). */
    public boolean loaded;
    /** The banner has been shown and not hidden since. */
    public boolean showing;
    /** The placeholder view is to be visible. */
    public boolean visible;
    /** How many times the banner has been shown; the renderer stops showing it from 3 on. */
    public int showCount;
    /** 0 nothing requested, 1 a banner received, 2 shown, 3 hidden after a request. */
    public int state;

    /** Built on the UI thread, before the renderer, which reads it in startApp. */
    public AdController(Context context) {
        this.context = context;
        // The view is created hidden (GONE), so it takes no space until show makes it visible.
        view = new View(context);
        view.setBackgroundColor(Color.DKGRAY);
        view.setVisibility(View.GONE);
    }

    /** Asks for a banner. The placeholder needs no network, so it is there at once. */
    public final void request() {
        // This sets state 1 even over 2 or 3, so a new request after a show starts the cycle
        // again.
        loaded = true;
        state = 1;
    }

    /** Shows the banner and counts the showing. */
    public final void show() {
        showing = true;
        visible = true;
        // Counted on every call, even if the banner is already showing, so two shows without a
        // hide add 2.
        showCount++;
        state = 2;
        update();
    }

    /** Hides the banner; the renderer returns its height to the game. */
    public final void hide() {
        showing = false;
        visible = false;
        // A hide before any request keeps state 0, so a banner never requested stays apart from
        // one hidden after a request.
        if (state != 0) {
            state = 3;
        }
        update();
    }

    /** Brings the placeholder view in line with the flags; callable from any thread. */
    public final void update() {
        // view.post queues the Runnable on the UI thread's message queue, so show and hide can run
        // on the GL thread without touching the view there.
        view.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /** Brings the placeholder view in line with the flags and the surface's size; UI thread only. */
    public final void refresh() {
        // As tall as the margin Canvas2D keeps for it.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet added to a parent has no layout params, so refresh must run only after
        // the Activity has placed the view in its layout.
        params.height = Canvas2D.marginPixels(height);
        view.setLayoutParams(params);
        // Visibility follows the visible flag alone. GONE is used rather than INVISIBLE, so the
        // hidden banner also gives up its space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Called when the Activity pauses. A blank placeholder has no request or timer to stop. */
    public final void pauseGame() {
    }

    /** Called when the Activity resumes; the view is shown again as the flags say. */
    public final void resumeGame() {
        // Re-applies both the height and the visibility, since the height is read from Canvas2D at
        // the time of the call.
        refresh();
    }
}
