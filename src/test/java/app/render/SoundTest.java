/*
 * Checks that a new game taken from the title sends effects to the renderer's SoundPool and starts
 * its music on a MediaPlayer. Pause and resume stop and restart that music, and with sound off in
 * the "cfg" record nothing is played at all. Robolectric's create listener collects every
 * MediaPlayer made into players, so the test can inspect each track in the order they were made.
 * The sound player and its pool are static, so the second launch is checked against the same
 * shadow pool after its record is cleared.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.wagame.GirlsBig2Lite.R;

import host.GameHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** Effects reach the SoundPool and tracks a MediaPlayer, from the title on; none with sound off. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private final List<MediaPlayer> players = new ArrayList<>();

    /** Launches to the title, moves to its second choice and back to "new game", and takes it. */
    private GameHost newGame() {
        GameHost host = new GameHost();
        // The title opens at about frame 51 and takes input 20 frames later.
        host.frames(75);
        host.tap(91, 100);
        host.frames(2);
        host.tap(91, 50);
        host.frames(2);
        host.tap(91, 50);
        host.frames(30);
        return host;
    }

    private boolean playing(MediaPlayer player) {
        // Only the STARTED state counts; a paused or stopped player is not playing.
        return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void titleAndNewGameSoundsPlayOnlyWithSoundOn() throws IOException {
        // Robolectric decodes nothing: any data source counts as a playable track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        GameHost host = newGame();
        ShadowSoundPool effects = shadowOf(GameRenderer.soundPlayer.effects);
        // Both effects were played during the menu moves and the new game's start.
        assertTrue(effects.wasResourcePlayed(R.raw.m14));
        assertTrue(effects.wasResourcePlayed(R.raw.m15));
        // The logo jingle, the title music and the new game's music, each started in turn and
        // stopped by the next.
        assertTrue(players.size() >= 3);
        // The renderer's current track is 1, and its player is the last one made.
        assertEquals(1, GameRenderer.soundPlayer.track);
        MediaPlayer music = players.get(players.size() - 1);
        assertTrue(playing(music));
        assertTrue(music.isLooping());
        // The player made before it was stopped when the new game's music began.
        assertFalse(playing(players.get(players.size() - 2)));
        host.pause();
        assertFalse(playing(music));
        host.resume();
        assertTrue(playing(music));

        // Sound off in the "cfg" record: {sound, region, volume}. The player and its pool are the
        // renderer's static ones, kept from the launch above.
        players.clear();
        effects.clearPlayed();
        File cfg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cfg");
        try (FileOutputStream out = new FileOutputStream(cfg)) {
            out.write(new byte[] {0, -1, 3});
        }
        newGame();
        // The record and the static settings it was read into outlive the test otherwise: the
        // next test's game would start with sound off.
        assertTrue(cfg.delete());
        GameRenderer.settingsRecord[0] = 1;
        assertFalse(effects.wasResourcePlayed(R.raw.m14));
        assertFalse(effects.wasResourcePlayed(R.raw.m15));
        // With sound off no MediaPlayer is made at all, though the track number is still set to 1.
        assertEquals(0, players.size());
        assertEquals(1, GameRenderer.soundPlayer.track);
    }
}
