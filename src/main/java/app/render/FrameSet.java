/*
 * Parsed frame set made of parallel per-frame arrays. Index f of widths, heights, partIds, partX
 * and partY all describe frame f. Part j of frame f draws partIds[f][j] at partX[f][j],
 * partY[f][j].
 */
package app.render;

/**
 * One frame set as SpriteBank loads it: numbered clip rectangles cut from one sheet image, and
 * frames made of parts placed relative to the frame's anchor. SpriteBank describes the file.
 */
public final class FrameSet {
    /** Image id of the sheet that the clip rectangles are cut from. */
    public int imageId;
    /** Four shorts per clip id (x, y, width, height); clip id 0 is never used. */
    public short[] clipData;
    /** Per-frame size cache: zero until a caller measures the frame and stores its size here. */
    public short[] widths;
    public short[] heights;
    /** Per frame, the parts: ids below 128 are clip ids, ids from 128 load image id - 128 + 384. */
    public short[][] partIds;
    public short[][] partX;
    public short[][] partY;
}
