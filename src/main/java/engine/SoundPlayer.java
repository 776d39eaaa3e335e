package engine;

import android.media.MediaPlayer;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

/**
 * Plays the game's sounds: sound id n is the raw resource "m" + n in two digits (m00, m01 ...).
 * One player holds the current track (music, possibly looping) and one the current effect.
 * A sound that cannot be created (missing resource, no media support) is skipped.
 */
public final class SoundPlayer {
    /** The Activity, the context the sounds are created in. */
    public GirlsBig2Lite activity;
    /** Set once init has run; pause and resume touch the players only then. */
    public boolean enabled;
    /** The player's setting: false keeps every sound silent. */
    public boolean soundOn = true;
    /** Set while the app is paused. */
    public boolean paused;
    /** Raw resource of sound id 0 (m00). */
    public int musicId;
    /** Last track started with play(id, loop, resume), restarted when the app resumes. */
    public int track = -1;
    /** Whether that track loops. */
    public boolean trackOption;

    private MediaPlayer music;
    private MediaPlayer effect;

    public SoundPlayer() {
    }

    public final void init() {
        enabled = true;
    }

    /** Plays a one-shot effect, replacing the effect still playing. */
    public final synchronized void play(int id) {
        stopEffect();
        if (!soundOn || paused) {
            return;
        }
        effect = create(id);
        if (effect != null) {
            start(effect, false);
        }
    }

    /**
     * Starts a track and remembers it. With resume set and the same track still held, the paused
     * track goes on instead of starting over.
     */
    public final synchronized void play(int id, boolean loop, boolean resume) {
        if (resume && id == track && music != null) {
            if (soundOn && !paused) {
                start(music, loop);
            }
            return;
        }
        track = id;
        trackOption = loop;
        stopMusic();
        if (!soundOn || paused || id < 0) {
            return;
        }
        music = create(id);
        if (music != null) {
            start(music, loop);
        }
    }

    /** Stops the effect that is playing. */
    public final synchronized void stop() {
        stopEffect();
    }

    /** Stops the track and the effect. */
    public final synchronized void stopAll() {
        stopEffect();
        stopMusic();
    }

    /** Pauses the track; play(track, trackOption, true) goes on with it. */
    public final synchronized void pause() {
        stopEffect();
        try {
            if (music != null && music.isPlaying()) {
                music.pause();
            }
        } catch (RuntimeException e) {
            // a player in a bad state is simply dropped
            music = null;
        }
    }

    private MediaPlayer create(int id) {
        if (activity == null) {
            return null;
        }
        try {
            int resource = activity.getResources().getIdentifier(
                    String.format("m%02d", id), "raw", activity.getPackageName());
            if (resource == 0) {
                return null;
            }
            return MediaPlayer.create(activity, resource);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void start(MediaPlayer player, boolean loop) {
        try {
            player.setLooping(loop);
            player.start();
        } catch (RuntimeException e) {
            // a sound that fails to start is skipped
        }
    }

    private void stopEffect() {
        if (effect != null) {
            release(effect);
            effect = null;
        }
    }

    private void stopMusic() {
        if (music != null) {
            release(music);
            music = null;
        }
    }

    private static void release(MediaPlayer player) {
        try {
            player.stop();
        } catch (RuntimeException e) {
            // already stopped
        }
        try {
            player.release();
        } catch (RuntimeException e) {
            // nothing more to free
        }
    }
}
