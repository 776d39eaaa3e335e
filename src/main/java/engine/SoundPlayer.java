/*
 * Plays effects and one background track, with every public method and the load callback
 * synchronized on the player so UI and render threads share one state. init must run first: until
 * it makes the pool, play(id) does nothing. play(id) loads a sample on first use and, while the
 * pool is still loading it, parks it as pending so the load callback plays it. play(id, loop,
 * resume) records the track and then replaces the MediaPlayer; pause stops the effect and pauses
 * the track, and a later play with resume set continues it.
 */
package engine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

import java.util.HashMap;

/**
 * Plays the game's sounds: sound id n is the raw resource "m" + n in two digits (m00, m01 ...).
 * Effects (play(id)) go through a SoundPool, tracks (play(id, loop, resume)) through one
 * MediaPlayer. Both use the music stream, so the volume that the renderer sets on the Activity's
 * AudioManager (stream 3) applies to them. A sound that cannot be created (missing resource, no
 * media support) is skipped.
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
    public boolean trackLoops;

    /**
     * The one track player; null when no track plays or after a failure, and replaced by stopMusic
     * and a new create for each new track.
     */
    private MediaPlayer music;
    /** The effect pool, made by init. */
    public SoundPool effects;
    /** Sound id to SoundPool sample id, loaded on first use. */
    private final HashMap<Integer, Integer> samples = new HashMap<>();
    /** Stream of the last effect started, for stop. */
    private int effectStream;
    /** Sample asked for while it was still loading; it plays when its load completes. */
    private int pendingSample;

    public SoundPlayer() {
    }

    /**
     * Called by startApp once activity is set; makes the effect pool. A rebuilt Activity gets a
     * new pool: the samples of the old one were loaded for the old Activity. It also starts
     * unpaused, though the process may keep the player paused by the last exit.
     */
    public final synchronized void init() {
        paused = false;
        // Sample ids are only valid in the pool that loaded them, so the cache is cleared with the
        // old pool.
        if (effects != null) {
            effects.release();
            samples.clear();
        }
        // Up to five effects sound at once.
        effects = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        effects.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sample, int status) {
                loaded(sample, status);
            }
        });
        enabled = true;
    }

    /** Plays a one-shot effect; effects may overlap, stop ends the last one. */
    public final synchronized void play(int id) {
        // Nothing is loaded while silent, so the first audible play of an effect loads it then.
        if (!soundOn || paused || effects == null) {
            return;
        }
        Integer sample = samples.get(id);
        if (sample == null) {
            int resource = resource(id);
            // getIdentifier found no resource; nothing is cached, so the lookup runs again next
            // time.
            if (resource == 0) {
                return;
            }
            sample = effects.load(activity, resource, 1);
            samples.put(id, sample);
        }
        effectStream = effects.play(sample, 1f, 1f, 1, 0, 1f);
        // SoundPool loads in the background and plays nothing (stream 0) until the load is done.
        if (effectStream == 0) {
            // Only one pending sample is kept: a second effect still loading replaces the first.
            pendingSample = sample;
        }
    }

    /**
     * Starts a track and remembers it. With resume set and the same track still held, the paused
     * track goes on instead of starting over.
     */
    public final synchronized void play(int id, boolean loop, boolean resume) {
        // Continues the held player with the given loop flag instead of creating a new one.
        if (resume && id == track && music != null) {
            if (soundOn && !paused) {
                start(music, loop);
            }
            return;
        }
        // Recorded even when sound is off or paused, so a later play of the same track can create
        // it then.
        track = id;
        trackLoops = loop;
        stopMusic();
        // A negative id stops the track and starts nothing.
        if (!soundOn || paused || id < 0) {
            return;
        }
        int resource = resource(id);
        if (resource == 0) {
            return;
        }
        try {
            // null when the resource cannot be played (Robolectric has no decoder for it).
            music = MediaPlayer.create(activity, resource);
        } catch (RuntimeException e) {
            music = null;
        }
        if (music != null) {
            start(music, loop);
        }
    }

    /** Stops the last effect started. */
    public final synchronized void stop() {
        stopEffect();
    }

    /** Stops the track and the effect. */
    public final synchronized void stopAll() {
        stopEffect();
        stopMusic();
    }

    /** Pauses the track; play(track, trackLoops, true) goes on with it. */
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

    private synchronized void loaded(int sample, int status) {
        // The callback fires for every load; only the sample waited for plays.
        if (sample != pendingSample) {
            return;
        }
        pendingSample = 0;
        // Status 0 is a successful load.
        if (status == 0 && soundOn && !paused) {
            effectStream = effects.play(sample, 1f, 1f, 1, 0, 1f);
        }
    }

    private int resource(int id) {
        if (activity == null) {
            return 0;
        }
        // Two-digit names below 10: id 7 gives "m07", id 12 gives "m12".
        return activity.getResources().getIdentifier(
                (id < 10 ? "m0" : "m") + id, "raw", activity.getPackageName());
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
        // Clearing the pending sample keeps a load that finishes after the stop from playing.
        pendingSample = 0;
        if (effects != null && effectStream != 0) {
            effects.stop(effectStream);
        }
        effectStream = 0;
    }

    private void stopMusic() {
        if (music == null) {
            return;
        }
        try {
            // Stopped and then released, each guarded on its own so a failing stop still lets
            // release run.
            music.stop();
        } catch (RuntimeException e) {
            // already stopped
        }
        try {
            music.release();
        } catch (RuntimeException e) {
            // nothing more to free
        }
        music = null;
    }
}
