/*
 * Turns Android key and touch events into per-frame key state. The Activity's UI thread calls
 * keyChanged and touchChanged, which write raw down and latched flags under the lock on the down
 * array. Each frame, readKey polls one Android key code and consumes its latch, and its answer
 * goes to updateKey, which turns edges into press, release and repeat counts and refreshes the
 * shared heldButtons pad bits. isPressed, isHeld and isRepeated then answer queries until endFrame
 * clears the press and release counts. The static activity must be set before any asset or record
 * call, and exists or openStore picks the record that readStore and writeFile use.
 */
package engine;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Key and touch state for key ids 0..29, plus the byte helpers and the record files the game
 * reads and writes.
 * <p>
 * Key ids 7..23 are the Android key codes of the same number (KEYCODE_0..9, STAR, POUND and the
 * D-pad), read once per frame through {@link #updateKey}. A touch inside touch box i (i >= 1)
 * holds key id buttonIds[i - 1]; box 0 is the parked, unused box. Records are files of the same
 * name in the app's private storage.
 */
public final class InputState {
    /** Number of key ids. */
    public static final int KEY_COUNT = 30;
    /** The Activity, used for assets and private files. */
    public static GirlsBig2Lite activity;
    /** Android key code read for key ids 7..23 in the order onDrawFrame reads them (17 and 18 swapped). */
    public static int[] keyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 17, 19, 20, 21, 22, 23};
    /** Pad bits of the on-screen pad: low 4 bits a direction, 0x10/0x20/0x40 the buttons A/B/C. */
    public static int heldButtons;
    /** Screen width the touch layout was made for. */
    public static int screenWidth;
    /** Key id sent by each touch box, box i sends buttonIds[i - 1]. */
    public static int[] buttonIds = new int[0];
    /** Touch boxes as centre and half width/height, box 0 unused. */
    public static int[] boxX = new int[0];
    /**
     * Parallel to boxX: index i of all four arrays describes box i, and touchedKey scans only the
     * indices present in all of them.
     */
    public static int[] boxY = new int[0];
    public static int[] boxW = new int[0];
    public static int[] boxH = new int[0];
    /** Record selected by the last exists/openStore. */
    public static String recordName = "";
    /**
     * Where the last touch went down or moved to, in logical whole-surface coordinates (those of
     * the touch layouts' centres): the player's hand is one box, and the card is found by x.
     */
    public static int touchX;
    public static int touchY;

    // Hardware keys and the touch arrive on the UI thread; a press stays latched until a frame
    // has read it, so a short tap between two frames is not lost.
    private static final boolean[] down = new boolean[256];
    /**
     * Set on each press and cleared only by readKey, so a key pressed and released before the
     * frame reads it still reports once.
     */
    private static final boolean[] latched = new boolean[256];
    /**
     * Key id of the touch box under the touch, 0 when the touch is outside every box; readKey
     * compares it with Android key codes, which for ids 7..23 are the same numbers.
     */
    private static int touchKey;
    private static boolean touchDown;
    /**
     * Raised when a touch lands on a new box and lowered when readKey reports that box's key, so a
     * tap lifted before the read is not lost.
     */
    private static boolean touchLatched;

    /** Non-zero while the key is held. */
    public byte[] keyStates = new byte[KEY_COUNT];
    /** Time of the last press. */
    public long[] keyTimes = new long[KEY_COUNT];
    /** Presses since the last endFrame. */
    public int[] pressCounts = new int[KEY_COUNT];
    /** Releases since the last endFrame. */
    public int[] releaseCounts = new int[KEY_COUNT];
    /** Frames the key has been held. */
    public int[] repeatCounts = new int[KEY_COUNT];

    public InputState() {
    }

    /** True if the key was pressed since the last endFrame. */
    public final boolean isPressed(int id) {
        // Out-of-range ids answer false instead of throwing.
        return id >= 0 && id < KEY_COUNT && pressCounts[id] > 0;
    }

    /** True while the key is held. */
    public final boolean isHeld(int id) {
        return id >= 0 && id < KEY_COUNT && keyStates[id] != 0;
    }

    /** True on the press and then every {@code delay} frames while the key stays held. */
    public final boolean isRepeated(int id, int delay) {
        // The press frame always counts; with endFrame run every frame, pressCounts is non-zero
        // only on that frame.
        if (isPressed(id)) {
            return true;
        }
        if (!isHeld(id) || delay <= 0) {
            return false;
        }
        // repeatCounts grows by one per held frame after the press, so with delay 5 this is true
        // at counts 5, 10, 15 and false at 1..4 and 6..9.
        return repeatCounts[id] >= delay && repeatCounts[id] % delay == 0;
    }

    /** Takes this frame's state of one key. */
    public final void updateKey(long time, int id, boolean pressed) {
        if (id < 0 || id >= KEY_COUNT) {
            return;
        }
        if (pressed) {
            // Only the edge from released to held counts as a press; later held frames only
            // advance repeatCounts.
            if (keyStates[id] == 0) {
                keyStates[id] = 1;
                keyTimes[id] = time;
                pressCounts[id]++;
                repeatCounts[id] = 0;
            } else {
                repeatCounts[id]++;
            }
        } else if (keyStates[id] != 0) {
            keyStates[id] = 0;
            releaseCounts[id]++;
            repeatCounts[id] = 0;
        }
        // Static and recomputed after every key, so after the last updateKey of a frame it
        // reflects all keys of that frame.
        heldButtons = padBits();
    }

    // Pad bits as renderFrame's on-screen pad reads them (1 up, 2 down, 4 left, 8 right, 0x10 the A button): the
    // D-pad and the number-pad keys 2, 8, 4, 6 steer, 5 and the D-pad centre are A.
    private int padBits() {
        int bits = 0;
        if (isHeld(19) || isHeld(9)) {
            bits |= 1;
        }
        if (isHeld(20) || isHeld(15)) {
            bits |= 2;
        }
        if (isHeld(21) || isHeld(11)) {
            bits |= 4;
        }
        if (isHeld(22) || isHeld(13)) {
            bits |= 8;
        }
        if (isHeld(12) || isHeld(23)) {
            bits |= 0x10;
        }
        return bits;
    }

    /** True if the Android key code is down, by a key or a touch box, or was pressed since the last read. */
    public final boolean readKey(int code) {
        // Codes outside 0..255 have no slot and read as not pressed.
        if (code < 0 || code >= down.length) {
            return false;
        }
        // Same lock as keyChanged and touchChanged, so a press cannot land between reading the
        // latch and clearing it.
        synchronized (down) {
            boolean result = down[code] || latched[code];
            // Example: pressed and released between two frames leaves down false and latched true,
            // so this read returns true and the next returns false.
            latched[code] = false;
            // A touch box counts as its key while held; touchLatched is cleared only when the
            // matching code is read.
            if (touchKey == code && (touchDown || touchLatched)) {
                result = true;
                touchLatched = false;
            }
            return result;
        }
    }

    /** Closes the frame: presses and releases counted so far are consumed. */
    public final void endFrame() {
        // Without this call every press would keep isPressed true on later frames; held state and
        // repeat counts are kept.
        for (int i = 0; i < KEY_COUNT; i++) {
            pressCounts[i] = 0;
            releaseCounts[i] = 0;
        }
    }

    /** Forgets every key and touch state. */
    public final void reset() {
        for (int i = 0; i < KEY_COUNT; i++) {
            keyStates[i] = 0;
            keyTimes[i] = 0L;
            pressCounts[i] = 0;
            releaseCounts[i] = 0;
            repeatCounts[i] = 0;
        }
        heldButtons = 0;
        synchronized (down) {
            for (int i = 0; i < down.length; i++) {
                down[i] = false;
                latched[i] = false;
            }
            // Key 0 belongs to no box, so no touch stays reported.
            touchKey = 0;
            touchDown = false;
            touchLatched = false;
        }
    }

    /** Keys released while the app was paused never reported their release, so all state starts over. */
    public final void resume() {
        reset();
    }

    /** A hardware key went down or up (called from the Activity). */
    public static void keyChanged(int code, boolean pressed) {
        if (code < 0 || code >= down.length) {
            return;
        }
        synchronized (down) {
            // down follows the key as it is now; latched is only ever set here, so a release does
            // not undo a press the frame has not read.
            down[code] = pressed;
            if (pressed) {
                latched[code] = true;
            }
        }
    }

    /** A touch went down, moved or went up at real surface pixel (x, y) (called from the Activity). */
    public static void touchChanged(boolean pressed, int x, int y) {
        synchronized (down) {
            // Lifting clears only touchDown: touchKey, touchLatched and the last touch point stay,
            // so a tap still reports once.
            if (!pressed) {
                touchDown = false;
                return;
            }
            touchX = Canvas2D.toLogicalX(x);
            touchY = Canvas2D.toLogicalY(y);
            int key = touchedKey(x, y);
            // The latch is set only when the touch starts or enters a different box. Example: down
            // on a box with key 23 latches it; moving within that box keeps the latch as it is;
            // moving off every box gives key 0, clearing both latch and touchDown.
            if (key != touchKey || !touchDown) {
                touchLatched = key != 0;
            }
            touchKey = key;
            touchDown = key != 0;
        }
    }

    /** The key id of the first touch box holding (x, y), or 0 when none does. */
    private static int touchedKey(int x, int y) {
        // The shortest of the four arrays bounds the scan, and so does buttonIds, so arrays of
        // unequal length never index out of range.
        int count = Math.min(Math.min(boxX.length, boxY.length), Math.min(boxW.length, boxH.length));
        // Starts at 1 because box 0 is parked; the first matching box wins where boxes overlap.
        for (int i = 1; i < count && i - 1 < buttonIds.length; i++) {
            // A key id of 0 disables its box; the tests are inclusive, so a box spans twice its
            // half size plus one pixel.
            if (buttonIds[i - 1] != 0 && Math.abs(x - boxX[i]) <= boxW[i] && Math.abs(y - boxY[i]) <= boxH[i]) {
                return buttonIds[i - 1];
            }
        }
        return 0;
    }

    /** Sets the key id of each touch box; entry i - 1 belongs to box i, 0 means none. */
    public static void setButtonIds(int[] ids) {
        // null gives an empty table, which disables every box.
        buttonIds = ids != null ? ids : new int[0];
    }

    /** Sets the touch boxes, each a centre plus half width and half height; box 0 is unused. */
    public static void setHitBoxes(int[] x, int[] y, int[] halfWidth, int[] halfHeight) {
        // If any array is null the previous boxes stay in full, so the four arrays never come from
        // different calls.
        if (x == null || y == null || halfWidth == null || halfHeight == null) {
            return;
        }
        // Stored as given, not copied: later changes to the caller's arrays move the boxes.
        boxX = x;
        boxY = y;
        boxW = halfWidth;
        boxH = halfHeight;
    }

    public static void setScreenWidth(int width) {
        screenWidth = width;
    }

    /** Reads a whole asset; a leading "/" is dropped. Returns null when it cannot be read. */
    public static byte[] readResource(String path) {
        // Asset names are relative to the assets root, hence the dropped slash.
        String name = path.startsWith("/") ? path.substring(1) : path;
        // With activity unset the resulting NullPointerException is caught too and the call
        // returns null.
        try (InputStream stream = activity.getAssets().open(name)) {
            return readAll(stream);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Big-endian signed 16-bit value at offset, the byte order of misc.dat and the msg files. */
    public static short readShort(int offset, byte[] data) {
        // The high byte keeps its sign and the low byte is masked: bytes 0xFF, 0xFE give -2.
        // offset + 1 must lie inside data.
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
    }

    /** Message text bytes are UTF-8. */
    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Selects the record and tells whether it exists. */
    public static boolean exists(String name) {
        // Has the side effect of selecting the record, even when it does not exist.
        recordName = name;
        return recordFile(name).exists();
    }

    /** Selects the record that the next readStore or writeFile uses. */
    public static void openStore(String name) {
        recordName = name;
    }

    /** Reads up to length bytes of the selected record into data; a missing record leaves data as it is. */
    public static void readStore(int length, byte[] data) {
        File file = recordFile(recordName);
        if (!file.exists()) {
            return;
        }
        try (InputStream stream = new FileInputStream(file)) {
            byte[] bytes = readAll(stream);
            // Copies the smallest of length, data.length and the file size: length 100, data of 64
            // bytes and a 40-byte file copy 40 bytes and leave bytes 40..63 unchanged.
            System.arraycopy(bytes, 0, data, 0, Math.min(Math.min(length, data.length), bytes.length));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes the first length bytes of data as the selected record. */
    public static void writeFile(int length, byte[] data) {
        // Opening the stream creates the file or replaces its contents, so the record becomes
        // exactly these bytes.
        try (FileOutputStream stream = new FileOutputStream(recordFile(recordName))) {
            // A length larger than data writes all of data.
            stream.write(data, 0, Math.min(length, data.length));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File recordFile(String name) {
        // A file in the Activity's private files directory, named as the record.
        return new File(activity.getFilesDir(), name);
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads 4 KB chunks until end of stream; the stream is closed by the callers'
        // try-with-resources, not here.
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
