package app.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

import engine.Canvas2D;
import engine.InputState;
import engine.SoundPlayer;
import text.Font;
import util.ByteUtil;

public final class GameRenderer implements GLSurfaceView.Renderer {

    public static int[] cardRank;
    public static boolean dealing;
    public static SoundPlayer soundPlayer;
    public static InputState input;
    public static Canvas2D canvas;
    public static Solver resolver;
    // group slot used for each combo type
    public static final int[] COMPARE_ORDER;
    // number of cards in each combo type
    public static final int[] COMBO_SIZE;
    public static int tableId;
    public static int[] pendingSlots;

    public boolean finished;
    public byte phase;
    /**
     * Number of ComboResult entries filled by searchCombos. It never goes past 20.
     */
    public int foundCount;
    public GameState activity;
    public ProgressDialog progressDialog;
    public int screenWidth;
    public int screenHeight;
    public int creditTicks;

    public int baseScale = 1;
    public boolean paused = false;
    public int frameTick = 0;
    public boolean difficultyEasy = false;

    public byte volume = 3;
    public byte cursorCol = 3;

    public int scrollX = 0;
    public int scrollY = 0;
    public int phase2 = 0;
    public float scale = 1.0F;

    public int comboTimer = 0;
    public boolean isTouching = false;

    public int offsetX2 = 0;
    public int offsetY2 = 0;

    public int[] boxIds;
    public int selectedCount;
    public byte dealMode;

    public GameData aiPlayer;
    public boolean loaded;
    public Font font;

    public MessageBox leftPanel;
    public MessageBox gameButtons;

    public int charType;
    public int bonusTotal;
    public int flagL;
    public int bgMusicId;

    /**
     * One way to split a hand: up to three combos of up to five cards each, plus the cards left
     * over.
     */
    public final class ComboResult
    {

        ComboResult()
        {
            types = new int[3];
            groupIndices = new int[3];
            cards = new int[3][5];
            sizes = new int[3];
            leftover = new int[13];
        }

        /**
         * Number of valid entries in leftover.
         */
        public int length;
        public int[] types;
        public int[] groupIndices;
        public int[][] cards;
        public int[] sizes;
        public int[] leftover;
    }

    /* ================================================================ */
    /*                            State machine dispatch                */
    /* ================================================================ */

    public final void setState(int newState) {
        int prev = baseScale;
        baseScale = newState;
        if (newState == 3) {
            System.out.println("stop");
        } else if (prev != 2 & newState == 2) {
            System.out.println("running all");
            if (prev == 0 && soundPlayer.enabled) {
                soundPlayer.paused = false;
                try {
                    soundPlayer.play(soundPlayer.track, soundPlayer.trackOption, true);
                } catch (Exception ignored) {
                    // a failed restart of the sound is not fatal
                }
            }
            input.resume();
            if (volume >= 0) {
                // Stream 3 is the music stream. A negative volume leaves it unchanged.
                GirlsBig2Lite.audioManager.setStreamVolume(3, volume, 0);
            }
        } else if (newState == 0) {
            System.out.println("pause all");
            if (soundPlayer.enabled) {
                soundPlayer.paused = true;
                soundPlayer.pause();
            }
            // On pause, the music stream is set to cursorCol.
            GirlsBig2Lite.audioManager.setStreamVolume(3, cursorCol, 0);
        }
    }

    /* ================================================================ */
    /*   Hand evaluation                                           */
    /* ================================================================ */
    public final void searchCombos(int[] cards, int matchType, int[] depthRef,
            int cardCount, int[][] groups, int groupIdx,
            ComboResult[] results, int[] scratch, int[] scratch2, int[][] scratch3,
            int[] scratch4, int maxResults) {

        int[][] groupsCopy = new int[9][60];
        int[] groupCounts = new int[9];
        int[] remaining = new int[13];
        int[] indices = new int[13];

        System.arraycopy(cards, 0, remaining, 0, 13);

        // depthRef[0] is the 1-based recursion depth, so each level writes its combo into slot
        // depthRef[0] - 1 of the shared scratch arrays. Deeper calls overwrite only their own
        // slot.
        scratch[depthRef[0] - 1] = matchType;
        scratch2[depthRef[0] - 1] = groupIdx;
        scratch4[depthRef[0] - 1] = COMBO_SIZE[matchType];

        // take the chosen combo out of the hand, marking used cards with 99
        int bufIdx = COMBO_SIZE[matchType] * groupIdx;
        for (int j = 0; j < COMBO_SIZE[matchType]; j++) {
            scratch3[depthRef[0] - 1][j] = remaining[groups[COMPARE_ORDER[matchType]][bufIdx + j]];
            remaining[groups[COMPARE_ORDER[matchType]][bufIdx + j]] = 99;
        }

        int newCardCount = cardCount - COMBO_SIZE[matchType];
        // The marked cards sort to the end, so only the first newCardCount entries of remaining
        // are read as the hand left over.
        ByteUtil.sort(0, 12, remaining, new int[13]);
        int foundCount = resolver.findGroups(remaining, 5, newCardCount,
                groupsCopy, groupCounts, 60, indices);

        // A result is copied out only while fewer than 20 are stored, so results needs at least 20
        // entries. Further finds are dropped silently.
        if (foundCount == 1) {
            if (this.foundCount < 20) {
                for (int j = 0; j < newCardCount; j++) {
                    results[this.foundCount].leftover[j] = remaining[j];
                }
                results[this.foundCount].length = newCardCount;
                System.arraycopy(scratch, 0, results[this.foundCount].types, 0, depthRef[0]);
                System.arraycopy(scratch2, 0, results[this.foundCount].groupIndices, 0, depthRef[0]);
                System.arraycopy(scratch4, 0, results[this.foundCount].sizes, 0, depthRef[0]);
                for (int j = 0; j < depthRef[0]; j++) {
                    System.arraycopy(scratch3[j], 0, results[this.foundCount].cards[j], 0, results[this.foundCount].sizes[j]);
                }
                this.foundCount++;
            }
            return;
        }
        // At the deepest level with several groups still possible, the split is stored only when
        // maxResults is 1. Otherwise this branch ends with nothing recorded.
        if (foundCount > 1 && depthRef[0] == 3) {
            if (maxResults == 1 && this.foundCount < 20) {
                for (int j = 0; j < newCardCount; j++) {
                    results[this.foundCount].leftover[j] = remaining[j];
                }
                results[this.foundCount].length = newCardCount;
                System.arraycopy(scratch, 0, results[this.foundCount].types, 0, depthRef[0]);
                System.arraycopy(scratch2, 0, results[this.foundCount].groupIndices, 0, depthRef[0]);
                System.arraycopy(scratch4, 0, results[this.foundCount].sizes, 0, depthRef[0]);
                for (int j = 0; j < depthRef[0]; j++) {
                    System.arraycopy(scratch3[j], 0, results[this.foundCount].cards[j], 0, results[this.foundCount].sizes[j]);
                }
                this.foundCount++;
            }
            return;
        }

        // The next combo type never exceeds matchType, so the same set of combos is not tried
        // again in another order. Empty types above 0 are skipped here. Type 0 is checked by the
        // count test in the loop.
        int k = matchType;
        while (k > 0 && groupCounts[COMPARE_ORDER[k]] <= 0) k--;

        int[] vals = new int[30];
        int[] sorted = new int[30];
        int[] hist = new int[30];

        while (k >= 0) {
            int count = groupCounts[COMPARE_ORDER[k]];

            if (count > 0) {
                int best;
                if (count == 1) {
                    best = 0;
                } else {
                    for (int d = 0; d < count; d++) {
                        // Each candidate group gets one comparison value. Type 4 uses its last
                        // card, type 1 uses the higher of its first and third cards (0 if either
                        // is 0), and the others use the first card. The group with the highest
                        // value is chosen.
                        if (k == 4) {
                            vals[d] = cardRank[cards[groupsCopy[COMPARE_ORDER[k]][COMBO_SIZE[k] - 1 + COMBO_SIZE[k] * d]]];
                        } else if (k == 1) {
                            int r0 = cardRank[cards[groupsCopy[COMPARE_ORDER[k]][COMBO_SIZE[k] * d]]];
                            int r1 = cardRank[cards[groupsCopy[COMPARE_ORDER[k]][COMBO_SIZE[k] * d + 2]]];
                            vals[d] = (r0 == 0 || r1 == 0) ? 0 : (r0 > r1 ? r0 : r1);
                        } else {
                            vals[d] = cardRank[cards[groupsCopy[COMPARE_ORDER[k]][COMBO_SIZE[k] * d]]];
                        }
                        sorted[d] = d;
                    }
                    ByteUtil.sort(0, count - 1, vals, sorted);
                    best = sorted[count - 1];

                    // For type 5, groups tied at the top value are re-ranked by their fourth card.
                    // When the sum of ranks is positive, the first one in sorted order with a
                    // positive value is chosen. Otherwise the first one is chosen.
                    if (k == 5) {
                        int topVal = vals[count - 1];
                        int tieCount = 0;
                        for (int d = count - 1; d >= 0; d--) {
                            if (vals[d] == topVal) tieCount++;
                        }
                        System.arraycopy(sorted, count - tieCount, hist, 0, tieCount);
                        int sum = 0;
                        for (int d = tieCount - 1; d >= 0; d--) {
                            vals[d] = cardRank[cards[groupsCopy[COMPARE_ORDER[k]][COMBO_SIZE[k] * hist[d] + 3]]];
                            sum += cardRank[vals[d]];
                        }
                        ByteUtil.sort(0, tieCount - 1, vals, hist);
                        if (sum > 0) {
                            best = -1;
                            for (int d = 0; d < tieCount; d++) {
                                if (vals[d] > 0) {
                                    best = hist[d];
                                    break;
                                }
                            }
                        } else {
                            best = hist[0];
                        }
                    }

                    // For type 1, groups tied at the top value are re-ranked by whichever of their
                    // two compared cards differs from the top value.
                    if (k == 1) {
                        int topVal = vals[count - 1];
                        int tieCount = 0;
                        for (int d = count - 1; d >= 0; d--) {
                            if (vals[d] == topVal) tieCount++;
                        }
                        int idx = 0;
                        for (int d = count - tieCount; d < count; d++) {
                            hist[idx] = sorted[d];
                            idx++;
                        }
                        int v1 = 0;
                        for (int d = tieCount - 1; d >= 0; d--) {
                            v1 = cards[groupsCopy[COMPARE_ORDER[k]][COMBO_SIZE[k] * hist[d]]] % 13;
                            int v2 = cards[groupsCopy[COMPARE_ORDER[k]][COMBO_SIZE[k] * hist[d] + 2]] % 13;
                            vals[d] = (v1 == topVal) ? v2 : v1;
                        }
                        ByteUtil.sort(0, tieCount - 1, vals, hist);
                        if (v1 > 0) {
                            best = -1;
                            for (int d = 0; d < tieCount; d++) {
                                if (vals[d] > 0) {
                                    best = hist[d];
                                    break;
                                }
                            }
                        } else {
                            best = hist[0];
                        }
                    }
                }

                // The depth is capped at 3 to match the three combo slots in ComboResult. The
                // shared counter is restored after each call so the siblings reuse the same level.
                if (depthRef[0] < 3) {
                    depthRef[0]++;
                    searchCombos(remaining, k, depthRef, newCardCount, groupsCopy, best,
                            results, scratch, scratch2, scratch3, scratch4, maxResults);
                    depthRef[0]--;
                }
            }

            k--;
        }
    }

    /* ================================================================ */
    /*                        Layout selection                          */
    /* ================================================================ */
    public final void layoutMenu() {
        isTouching = false;

        // Same button set as the board layout, without button 17.
        int[] ids = new int[9];
        ids[0] = 10;
        ids[1] = 8;
        ids[2] = 9;
        input.showButtons(ids);

        int[] hitX = new int[10];
        int[] hitY = new int[10];
        int[] w = new int[10];
        int[] h = new int[10];

        isTouching = false;
        // box 0 is parked off screen
        hitX[0] = -Canvas2D.hideX;
        hitY[0] = Canvas2D.hideY;
        h[0] = 0;
        w[0] = 0;

        int baseX = Canvas2D.originX;
        hitX[1] = baseX + 70;
        int baseY = Canvas2D.originY;
        hitY[1] = androidx.activity.d_2.a(baseY, 320, -60, 30);
        w[1] = 70;
        h[1] = 30;

        int midX = baseX + 200;

        hitX[2] = midX + 30;
        hitY[2] = baseY + 54 + 30;
        w[2] = 30;
        h[2] = 30;

        hitX[3] = midX + 15;
        hitY[3] = baseY + 216 + 30;
        w[3] = 30;
        h[3] = 30;

        canvas.setTouchBoxes(hitX, hitY, w, h);
        input.setHitBoxes(Canvas2D.boxX, Canvas2D.boxY, Canvas2D.boxW, Canvas2D.boxH);
    }

    public final void setSpeed(int speed) {
        creditTicks = speed;
    }

    public final void layoutResult() {
        charType = 2;

        int[] hitX = new int[10];
        int[] hitY = new int[10];
        int[] w = new int[10];
        int[] h = new int[10];
        fillSpriteLayout(hitX, hitY, w, h);

        canvas.setTouchBoxes(hitX, hitY, w, h);
        input.setHitBoxes(Canvas2D.boxX, Canvas2D.boxY, Canvas2D.boxW, Canvas2D.boxH);
    }

    public final void layoutBoard() {
        isTouching = false;

        int[] ids = new int[9];
        ids[0] = 10;
        ids[1] = 8;
        ids[2] = 9;
        ids[3] = 17;
        input.showButtons(ids);

        int[] hitX = new int[10];
        int[] hitY = new int[10];
        int[] w = new int[10];
        int[] h = new int[10];

        isTouching = false;

        hitX[0] = -Canvas2D.hideX;
        hitY[0] = Canvas2D.hideY;
        h[0] = 0;
        w[0] = 0;

        int baseX = Canvas2D.originX;
        // Hit boxes are given as a centre plus a half width and half height. For example, with
        // boxIds[0] = 4 the half width is (132 + 36) / 2 = 84, so the box spans originX to originX
        // + 168.
        int boxHalfW = (boxIds[0] * 33 + 36) / 2;

        hitX[1] = boxHalfW + baseX;
        int baseY = Canvas2D.originY;
        hitY[1] = androidx.activity.d_2.a(Canvas2D.viewHeight, baseY, -90, 45);
        w[1] = boxHalfW;
        h[1] = 45;

        int width = screenWidth;
        int right = baseX + width;
        hitX[2] = right >> 1;
        int height = screenHeight;
        int boardH = height - 140;
        hitY[2] = (boardH + baseY) >> 1;
        // When originX is 0, the board area is centred and leaves 80 pixels free at each side.
        w[2] = (width - 160) >> 1;
        h[2] = boardH >> 1;

        // This works out to right - 58. With a half width of 55, the box ends 3 pixels short of
        // the right edge.
        hitX[3] = right - 103 - 10 + 55;
        hitY[3] = androidx.activity.d_2.a(height, baseY, -140, 20);
        w[3] = 55;
        h[3] = 20;

        // With a half width of 37 and a half height of 25, this box sits flush in the top-right
        // corner.
        hitX[4] = right - 37;
        hitY[4] = baseY + 25;
        w[4] = 37;
        h[4] = 25;

        canvas.setTouchBoxes(hitX, hitY, w, h);
        input.setHitBoxes(Canvas2D.boxX, Canvas2D.boxY, Canvas2D.boxW, Canvas2D.boxH);
    }

    public final void layoutTitle() {
        isTouching = false;

        // Entries left at 0 in ids are not used as button ids. The four extra buttons appear only
        // while dealing.
        int[] ids = new int[9];
        ids[0] = 10;
        if (dealing) {
            ids[1] = 8;
            ids[2] = 9;
            ids[3] = 11;
            ids[4] = 13;
        }
        input.showButtons(ids);

        int[] hitX = new int[10];
        int[] hitY = new int[10];
        int[] w = new int[10];
        int[] h = new int[10];

        isTouching = false;

        hitX[0] = -Canvas2D.hideX;
        hitY[0] = Canvas2D.hideY;
        h[0] = 0;
        w[0] = 0;

        int baseX = Canvas2D.originX;
        // The box's right edge meets the view's right edge.
        hitX[1] = Canvas2D.viewWidth + baseX - 75;
        int baseY = Canvas2D.originY;
        hitY[1] = Canvas2D.viewHeight + baseY - 30;
        w[1] = 75;
        h[1] = 40;

        if (dealing) {
            // The shift of 20 is undone for the right column, so the buttons sit in columns at
            // originX + 65 and originX + 245.
            baseX += 20;

            hitX[2] = baseX + 45;
            hitY[2] = baseY + 90;
            w[2] = 50;
            h[2] = 40;

            hitX[3] = baseX + 45;
            hitY[3] = baseY + 175;
            w[3] = 50;
            h[3] = 40;

            hitX[4] = baseX + 245 - 20;
            hitY[4] = baseY + 90;
            w[4] = 50;
            h[4] = 40;

            hitX[5] = baseX + 245 - 20;
            hitY[5] = baseY + 175;
            w[5] = 50;
            h[5] = 40;
        }

        canvas.setTouchBoxes(hitX, hitY, w, h);
        input.setHitBoxes(Canvas2D.boxX, Canvas2D.boxY, Canvas2D.boxW, Canvas2D.boxH);
    }

}
