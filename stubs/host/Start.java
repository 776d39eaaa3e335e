/*
 * Steps the game one frame at a time until the frame limit or until the Activity finishes,
 * applying each event just before the frame it names, in the order listed; an entry without a
 * leading number and colon, such as an empty one, is skipped.
 */
package host;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: runs the game under Robolectric through GameHost and prints the four state
 * ints after each frame that changes them.
 * <pre>
 *   -Dframes=N           frames to run (default 200)
 *   -Devents="E E ..."   at frame F: "F:x,y" a tap, "F:BACK" (or any KeyEvent KEYCODE_ name) a key,
 *                        "F:yes" / "F:no" a button of the dialog on screen, "F:pause" / "F:resume"
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        int frames = Integer.getInteger("frames", 200);
        String[] events = System.getProperty("events", "").trim().split("\\s+");
        GameHost host = new GameHost();
        String last = "";
        while (host.frame < frames && !host.activity.isFinishing()) {
            int next = host.frame + 1;
            for (String event : events) {
                int colon = event.indexOf(':');
                if (colon > 0 && Integer.parseInt(event.substring(0, colon)) == next) {
                    apply(host, event.substring(colon + 1));
                }
            }
            host.frame();
            String state = host.state();
            if (!state.equals(last)) {
                System.out.println("frame " + host.frame + ": " + state);
                last = state;
            }
        }
        if (host.activity.isFinishing()) {
            System.out.println("frame " + host.frame + ": the Activity finished");
        }
    }

    private static void apply(GameHost host, String event) {
        System.out.println("frame " + (host.frame + 1) + ": " + event);
        if (event.contains(",")) {
            String[] xy = event.split(",");
            host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
        } else if (event.equals("yes")) {
            host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        } else if (event.equals("no")) {
            host.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        } else if (event.equals("pause")) {
            host.pause();
        } else if (event.equals("resume")) {
            host.resume();
        } else {
            host.key(KeyEvent.keyCodeFromString("KEYCODE_" + event));
        }
    }
}
