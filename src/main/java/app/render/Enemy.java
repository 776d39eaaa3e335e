/*
 * Per-seat state of a figure: which character sits there, where and how large it is drawn, its
 * score, and a timed pose. showPose sets a pose and a tick count, and update counts the ticks down
 * each tick and returns to pose 0. launch is the hook for a play and only starts a pose. canvas
 * and bank are static and shared by every seat.
 */
package app.render;

import engine.Canvas2D;

/** The figure of one of the four seats: who sits there, where it is drawn, and its pose. */
public final class Enemy {
    public static Canvas2D canvas;
    public static SpriteBank bank;

    public Sprite sprite;
    /** Character id, 1-based (the picked opponent index plus one). */
    public int kind;
    /** Image the seat's character is loaded from. */
    public int image;
    public int posX;
    public int posY;
    /** Drawn size: 46 for the player's seat, 38 for the others. */
    public int size;
    public int score;
    /** Bit 0x10: the seat sits out this round. */
    public int flags;
    public int state;
    /** Current pose. */
    public int frame;
    /** Ticks left in the current pose; -1 holds it. */
    public int poseTimer;

    /** A seat that sits out this round is not drawn. */
    public final boolean isActive() {
        return (flags & 0x10) == 0;
    }

    /** Shows pose for the given number of ticks, then pose 0; -1 keeps it. */
    public final void showPose(int pose, int ticks) {
        frame = pose;
        poseTimer = ticks;
    }

    /** Counts the pose down by one tick. */
    public final void update() {
        // Only a positive timer counts down, so -1 (and 0) hold the pose. For example, ticks 3
        // returns to pose 0 on the third update.
        if (poseTimer > 0 && --poseTimer == 0) {
            frame = 0;
        }
    }

    /**
     * The seat plays (tryMove): it shows the pose for the given ticks. The cards themselves fly
     * by animateMove and Actor2.move, so the other arguments are not needed here.
     */
    public final void launch(int seat, int distance, int pose, MessageBox panel, int opponentIndex, int tileSlot, int ticks) {
        showPose(pose, ticks);
    }
}
