package app.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;
import engine.Bitmap;
import engine.Canvas2D;
import engine.InputState;
import engine.SoundPlayer;

// Members used below but declared elsewhere in this class:
//   public GameRenderer.MessageHandler handler
//   public static void copySprite(Actor a, Actor b)
//   public static void releaseCachesFull()
//   public final void setState(int state)
//   public final void drawActors(int offset)
//   public final void restartGame()
//   public final boolean consumeToken()
//   public final void enterStage(int stage, boolean flag)
public final class GameRenderer implements GLSurfaceView.Renderer
{
    /** Fills the positions and sizes of the nine layout slots. */
    public static void fillSpriteLayout(int[] xs, int[] ys, int[] widths, int[] heights)
    {
        // Laying out the slots also resets the active key list. The arrays need at least nine
        // entries.
        loadKeyMap();

        xs[0] = 67;
        ys[0] = androidx.activity.d_2.a(Canvas2D.layoutHeight, -100, 15, 18);

        widths[0] = 130;
        heights[0] = 130;

        // These slots are right-anchored: with layoutWidth 480, slots 1, 2 and 3 land at x 438,
        // 365 and 285.
        xs[1] = Canvas2D.layoutWidth - 51 + 9;
        ys[1] = androidx.activity.d_2.a(Canvas2D.layoutHeight, -143, 15, 28);

        widths[1] = 37;
        heights[1] = 47;

        xs[2] = Canvas2D.layoutWidth - 146 + 31;
        ys[2] = androidx.activity.d_2.a(Canvas2D.layoutHeight, -68, 15, 16);

        widths[2] = 37;
        heights[2] = 43;

        xs[3] = Canvas2D.layoutWidth - 260 + 65;
        ys[3] = ys[2];

        widths[3] = 37;
        heights[3] = 43;

        // Slots 6 and 8 reuse slot 3's position, and slot 5 reuses slot 4's.
        xs[6] = xs[8] = xs[3];
        ys[6] = ys[8] = ys[3];

        widths[6] = 37;
        widths[8] = 37;

        heights[6] = 43;
        heights[8] = 43;

        xs[4] = Canvas2D.layoutWidth - 39;
        ys[4] = 25;

        widths[4] = 60;
        widths[5] = 60;

        heights[4] = 60;
        heights[5] = 60;

        xs[5] = xs[4];
        ys[5] = ys[4];

        // Slot 7 is centered and square, with both sides equal to layoutWidth.
        xs[7] = Canvas2D.layoutWidth / 2;
        ys[7] = Canvas2D.layoutHeight / 2;

        heights[7] = Canvas2D.layoutWidth;
        widths[7] = Canvas2D.layoutWidth;
    }

    /** Sets the keys that the input reads. */
    public static void loadKeyMap()
    {
        input.setActiveKeys(new int[]{12, 14, 7, 17, 10, 8, 16, 10});
    }

    /** Draws a sprite; for frame sprites an alpha of 100 or more replaces the sprite's color with alpha - 200. */
    public static void drawObject(Sprite sprite, int x, int y, int alpha)
    {
        if (sprite == null)
            return;

        // Ids above 1000 name frame set imageId - 1000. An alpha of 255 passes 55 as the color
        // value.
        if (sprite.imageId > 1000)
        {
            if (alpha < 100)
                spriteBank.drawFrame(sprite.imageId - 1000, sprite.frame, x + sprite.offsetX, y + sprite.offsetY, sprite.color);
            else
                spriteBank.drawFrame(sprite.imageId - 1000, sprite.frame, x + sprite.offsetX, y + sprite.offsetY, alpha - 200);
        }
        else
        {
            // Flag 8 draws the stored source rectangle and takes precedence over flag 2.
            if ((sprite.flags & 8) != 0)
            {
                spriteBank.drawRegion(sprite.imageId, sprite.srcX, sprite.srcY, sprite.width, sprite.height, x + sprite.offsetX, y + sprite.offsetY, sprite.color);
                return;
            }

            // With flag 2, frames are stacked vertically: height 43 and frame 2 read from y 86.
            if ((sprite.flags & 2) == 0)
                spriteBank.drawTile(sprite.imageId, sprite.frame, sprite.width, sprite.height, sprite.offsetX + x, sprite.offsetY + y, 0, sprite.color);
            else
                spriteBank.drawRegion(sprite.imageId, 0, sprite.height * sprite.frame, sprite.width, sprite.height, x + sprite.offsetX, y + sprite.offsetY, sprite.color);
        }
    }

    public final void updateTransition()
    {
        switch (phase2)
        {
            case 0:
                // animFrame2 drops by one per call until it falls below -5 * screenHeight; with
                // screenHeight 320 that happens at -1601.
                if (animFrame2 < 0 - screenHeight * 5)
                {
                    phase2 = 2;
                    creditTicks = 5;
                }
                else
                {
                    animFrame2--;
                }
                break;

            case 2:
                if (!consumeToken())
                    phase2 = 3;
                break;

            // phase2 is not changed here, so restartGame() runs on every call while it stays 3.
            // Phases other than 0, 2 and 3 do nothing.
            case 3:
                restartGame();
                break;
        }
    }

    /** Per-frame handler — dispatches on current state. */
    public final void handleState()
    {
        switch (frameTick)
        {
            case 0:
                break;
            // Two-call sequence: 10 may start the loader and moves to 20; 20 sets state 0, sends
            // message 1 and returns to idle 0. Other values are ignored.
            case 10:
                if (activity.loadRequested)
                    new LoaderThread(activity).start();
                frameTick = 20;
                break;
            case 20:
                setState(0);
                handler.sendEmptyMessage(1);
                frameTick = 0;
                break;
        }
    }

    /** Releases every actor slot. */
    public final void clearEntities()
    {
        // Walks all 64 slots, not just activeCount, so references left beyond the live range are
        // dropped too.
        for (int i = 63; i >= 0; i--)
        {
            Actor actor = actors[i];
            if (actor != null)
                actor.sprite = null;
            actors[i] = null;
        }
        activeCount = 0;
    }

    /** Advances every live actor by one tick, drops the expired ones and sorts the rest by depth. */
    public final void updateEntities()
    {
        if (activeCount <= 0)
            return;

        // The low four bits of flags select how the actor moves.
        for (int i = activeCount - 1; i >= 0; i--)
        {
            Actor actor = actors[i];
            // Life drops before the kind is handled. Kinds 1, 2, 4, 5, 6 and 8 add it back, so
            // they end only when their case sets life to -1, or never. Any other kind counts down
            // and is removed when life reaches 0.
            actor.life--;
            if (actor.life <= 0)
                continue;

            switch (actor.flags & 15)
            {
                case 6:
                    // stepCounter 11 ends every kind-6 actor and sets its discard entry's state to
                    // 8.
                    if (stepCounter == 11)
                    {
                        actor.life = -1;
                        discardPile[actor.target].state = 8;
                    }
                    else
                    {
                        actor.life++;
                        int ad1 = actor.delay;
                        // While delay is above 0 the actor waits; y starts changing on the tick
                        // after delay reaches 0.
                        if (ad1 > 0)
                            actor.delay = (byte) (ad1 - 1);
                        else
                            actor.y += actor.dy;

                        // Landing runs once: dx becomes 5, which fails the dx < 3 test on later
                        // ticks. Only the actor with target 0 sets the 30-tick delay and moves
                        // stepCounter to 22.
                        if (actor.limit > 0 && actor.dx < 3 && actor.delay == 0 && actor.y > actor.limit)
                        {
                            actor.dy = 0;
                            actor.y = actor.limit;

                            // dx 0 selects kind 29; any other dx below 3 selects 33.
                            if (actor.dx == 0)       actor.sprite.kind = 29;
                            else if (actor.dx == 1)  actor.sprite.kind = 33;
                            else                     actor.sprite.kind = 33;

                            actor.dx = 5;

                            if (actor.target == 0)
                            {
                                creditTicks = 30;
                                stepCounter = 22;
                            }
                        }

                        // The discard entry trails this actor by 98 units; y 200 gives posY 102.
                        discardPile[actor.target].posY = actor.y - 90 - 8;
                    }
                    break;

                case 4:
                    actor.life++;
                    // With a negative target, flag 0x100 ends up set unless some actor in the
                    // first activeCount slots has kind 13 and dx 0.
                    if (actor.target < 0)
                    {
                        for (int j = 0; j < activeCount; j++)
                        {
                            Actor actor2 = actors[j];
                            if (actor2.sprite.kind == 13 && actor2.dx == 0)
                            {
                                actor.flags = (short) (actor.flags & ~0x100);
                                // imageId above 1000 makes drawObject draw frame set imageId -
                                // 1000; player 2 gives 1003, drawn as set 3.
                                actor.sprite.imageId = (short) (currentPlayer + 1 + 1000);
                                actor.sprite.frame = 7;

                                if (currentPlayer == 0)
                                    actor.flags = (short) (actor.flags | 0x800);
                                else
                                    actor.flags = (short) (actor.flags & ~0x800);

                                // Frame 2 replaces frame 7 when the cursor entry is already among
                                // the picks.
                                for (int k = 0; k < 3; k++)
                                    if (bidBuffer[k] >= 0 && currentPlayer == bidBuffer[k])
                                    { actor.sprite.frame = 2; break; }
                                break;
                            }
                            actor.flags = (short) (actor.flags | 0x100);
                        }
                    }
                    else
                    {
                        // A fixed target follows pick slot target; an empty slot (-1) sets 0x100.
                        if (bidBuffer[actor.target] < 0)
                            actor.flags = (short) (actor.flags | 0x100);
                        else
                        {
                            actor.flags = (short) (actor.flags & ~0x100);
                            actor.sprite.imageId = (short) (bidBuffer[actor.target] + 1 + 1000);
                        }
                    }
                    break;

                case 5:
                    actor.life++;
                    // dx is a 1-based index into sprites; the actor ends when that entry reaches
                    // frame 9.
                    if (sprites[actor.dx - 1].frame == 9) actor.life = -1;
                    break;

                case 2:
                {
                    actor.life++;
                    actor.x += actor.dx;
                    actor.y += actor.dy;
                    int ak3 = actor.delay;
                    // Flag 0x100 clears on the tick delay reaches 0; the floor clamp applies only
                    // on later ticks.
                    if (ak3 > 0)
                    {
                        ak3--;
                        actor.delay = (byte) ak3;
                        if (ak3 == 0)
                            actor.flags = (short) (actor.flags & ~0x100);
                    }
                    else
                    {
                        if (actor.limit > 0 && actor.y > actor.limit)
                        {
                            actor.y = actor.limit;
                            actor.dy = 0;
                        }
                    }
                    break;
                }

                case 8: // Swings between limit - 3 and limit + 3
                    actor.life++;
                    int ad = actor.delay;
                    if (ad > 0)
                        actor.delay = (byte) (ad - 1);
                    else
                    {
                        actor.y += actor.dy;
                        // dx holds the swing direction. It is 0 until y first exceeds limit,
                        // 0xFFFFFFFF (-1) while moving down to limit + 3, and 0xFFFFFFFE (-2)
                        // while moving up to limit - 3. With limit 100 the actor settles into
                        // 97..103.
                        if (actor.dx == 0xFFFFFFFF)
                        {
                            if (actor.y > actor.target)
                            { actor.y = actor.target; actor.dx = 0xFFFFFFFE; actor.dy = 0xFFFFFFFF; actor.target = (short) (actor.limit - 3); }
                        }
                        else if (actor.dx == 0xFFFFFFFE)
                        {
                            if (actor.y < actor.target)
                            { actor.y = actor.target; actor.dx = 0xFFFFFFFF; actor.dy = 1; actor.target = (short) (actor.limit + 3); }
                        }
                        if (actor.limit > 0 && actor.dx == 0 && actor.y > actor.limit)
                        { actor.dx = 0xFFFFFFFE; actor.dy = 0xFFFFFFFF; actor.y = actor.limit; actor.target = (short) (actor.limit - 3); }
                    }
                    break;

                case 1:
                    // Kind 1 never expires through this method.
                    actor.life++;
                    break;
            }
        }

        // Release slots that finished their lifetime.
        for (int i = 0; i < activeCount; i++)
        {
            Actor actor = actors[i];
            if (actor.life <= 0)
            {
                actor.sprite = null;
                actors[i] = null;

                activeCount--;
                actors[i] = actors[activeCount];
                i--;
            }
        }

        // Shell sort the actors by depth.
        Actor temp = new Actor();
        temp.sprite = new Sprite();

        // Gapped insertion sort with gaps of activeCount/2, halving down to 1 (9 actors: 4, 2, 1).
        // It ends with ascending depth and never swaps equal depths. With fewer than two actors n
        // is 0 and nothing moves.
        int n = activeCount / 2;

        while (n > 0)
        {
            for (int i1 = 0; i1 < n; i1++)
            {
                for (int i2 = i1 + n; i2 < activeCount; i2 += n)
                {
                    for (int i3 = i2 - n; i3 >= i1; i3 -= n)
                    {
                        if (actors[i3].depth <= actors[i3 + n].depth)
                            break;

                        // Contents are exchanged through temp with copySprite rather than by
                        // swapping array references.
                        copySprite(temp, actors[i3]);
                        copySprite(actors[i3], actors[i3 + n]);
                        copySprite(actors[i3 + n], temp);
                    }
                }
            }

            n /= 2;
        }

        temp.sprite = null;
    }

    /** Advances the selection screen; up to three entries can be picked. */
    public final void updateMenu()
    {
        int ad4;

        switch (cardSelectCount)
        {
            case 0:
                clearEntities();
                animStep2 = 0;
                lastCursor = -1;

                currentPlayer = 0;
                cardSelectCount = 1;
                choice = 0;

                updateEntities();
                break;

            // One-call pause: 1 advances to 2, and 5 advances to 6.
            case 1:
            case 5:
                cardSelectCount++;
                break;

            case 2:
                if (!consumeToken())
                {
                    // Every pressed key advances the state, so two keys in one call skip past 3 to
                    // 4, and the highest pressed index becomes currentPlayer.
                    for (int i = 0; i < 7; i++)
                        if (input.isPressed(keyCodes[i]))
                        {
                            soundPlayer.play(17);
                            currentPlayer = i;
                            cardSelectCount++;
                        }
                }

                updateEntities();
                break;

            case 3:
                // The first press on an entry only moves the cursor; pressing the same entry again
                // toggles its pick.
                if (lastCursor == currentPlayer)
                {
                    ad4 = -1;
                    if (bidStage > 0)
                        for (int i = 0; i < bidStage; i++)
                            if (bidBuffer[i] == currentPlayer)
                            {
                                // Removal shifts later picks down and fills the end with -1: [4,
                                // 1, 6] minus 4 gives [1, 6, -1] with bidStage 2.
                                for (int j = i; j < bidStage - 1; j++)
                                    bidBuffer[j] = bidBuffer[j + 1];

                                bidBuffer[bidStage - 1] = -1;
                                bidStage--;
                                ad4 = -2;
                                cardSelectCount--;
                                break;
                            }

                    if (bidStage < 3 && ad4 == -1)
                    {
                        bidBuffer[bidStage] = currentPlayer;
                        bidStage++;
                        // The third pick goes straight to the confirm state 4.
                        if (bidStage == 3)
                        {
                            cardSelectCount = 4;
                            break;
                        }

                        cardSelectCount--;
                    }
                    break;
                }

                lastCursor = currentPlayer;
                cardSelectCount--;
                break;

            case 4:
                // Key 12 clears all picks and returns to picking; key 13 keeps them and leads to
                // state 6. If both keys are pressed in one call, 13 sets the path but the picks
                // are already cleared.
                if (input.isPressed(12))
                {
                    bidStage = 0;
                    for (int j = 0; j < 3; j++)
                        bidBuffer[j] = -1;
                    soundPlayer.play(16);
                    choice = 0;
                    cardSelectCount = 8;
                }

                if (input.isPressed(13))
                {
                    soundPlayer.play(16);
                    choice = 1;
                    cardSelectCount = 8;
                }
                break;

            // The state stays 6, so bonus and releaseCachesFull() repeat on each call.
            case 6:
                bonus = 2;
                releaseCachesFull();
                break;

            case 7:
                updateEntities();
                break;

            case 8:
                // Four calls of animation. drawScreen sees animStep2 only as 0..3, because 4
                // resets in the same call.
                animStep2++;
                if (animStep2 > 3)
                {
                    animStep2 = 0;
                    creditTicks = 3;
                    cardSelectCount++;
                }
                break;

            case 9:
                if (!consumeToken())
                {
                    if (choice == 0)
                        cardSelectCount = 2;
                    else
                        cardSelectCount = 6;

                    animStep2 = 0;
                }
                break;
        }
    }

    /** Draws the selection screen. */
    public final void drawScreen()
    {
        Bitmap img = spriteBank.getImage(104);
        // Copies are spaced width - 2 apart, so neighbours overlap by 2 pixels; viewWidth 480 and
        // width 102 give 5 copies reaching x 500.
        for (int m = 0; m < Canvas2D.viewWidth / (img.getWidth() - 2) + 1; m++)
            canvas.drawImage(img, (img.getWidth() - 2) * m, 0);

        drawActors(-2000);

        img = spriteBank.getImage(102);
        canvas.drawImage(img, 0, 0);

        img = spriteBank.getImage(99);

        canvas.drawImage(img, 6, 1);

        img = spriteBank.getImage(103);
        canvas.drawImage(img, Canvas2D.viewWidth - img.getWidth(), 14);
        int k = Canvas2D.viewWidth - img.getWidth() / 2;

        k -= 23;
        if (currentPlayer == 4)
            k -= 19;

        spriteBank.drawFrame(currentPlayer + 2, 2, k, 2, 0);
        spriteBank.drawFrame(currentPlayer + 2, 4, screenWidth >> 1, 200, 0);
        k = Canvas2D.viewWidth - 70;
        spriteBank.drawFrame(currentPlayer + 2, 15, k, Canvas2D.viewHeight, 0);

        // currentPlayer and the pick values index bonusTable and buttonYPositions, so they must
        // stay within 0..6.
        for (int m = 0; m < 7; m++)
        {
            img = spriteBank.getImage(287 + m);
            canvas.drawImage(img, bonusTable[m] - 1, buttonYPositions[m] - 2);
        }

        img = spriteBank.getImage(106);
        for (int m = 0; m < 3; m++)
            if (bidBuffer[m] >= 0)
                canvas.drawImage(img, bonusTable[bidBuffer[m]] - 1, buttonYPositions[bidBuffer[m]] - 2);

        // The cursor frame is drawn after the pick markers so it stays on top.
        img = spriteBank.getImage(109);
        canvas.drawImage(img, bonusTable[currentPlayer] - 1, buttonYPositions[currentPlayer] - 2);

        // Three pick rows sit at y 220, 255 and 290. Each is eight 24-pixel slices plus an end
        // piece at x 192.
        int k1 = 220;
        for (int m = 0; m < 3; m++)
        {
            img = spriteBank.getImage(110);
            for (int i3 = 0; i3 < 8; i3++)
                canvas.drawClipped(img, 13, 0, 24, 29, i3 * 24, k1);

            canvas.drawClipped(img, 24, 0, 25, 29, 192, k1);
            img = spriteBank.getImage(101);
            if (bidBuffer[m] >= 0)
            {
                spriteBank.drawFrame(bidBuffer[m] + 2, 2, 90, k1, 0);
            }
            else
            {
                canvas.drawImage(img, 55, k1);
            }

            k1 += 35;
        }

        for (int m = 0; m < 3; m++)
        {
            k1 = m * 35;
            if (bidBuffer[m] >= 0)
            {
                if (m == 1)
                {
                    spriteBank.drawFrame(bidBuffer[m] + 2, 4, 60, k1 + 220 + 30, 0);
                }
                else
                {
                    spriteBank.drawFrame(bidBuffer[m] + 2, 4, 25, k1 + 220 + 30, 0);
                }
            }
        }

        if (cardSelectCount == 4 || cardSelectCount >= 8)
        {
            if (choice == 1)
            {
                img = spriteBank.getImage(17);
                canvas.setAlpha(255 - animStep2 * 80);
                // The chosen button loses 80 alpha and grows by 0.2 per step: step 3 gives alpha
                // 15 and scale 1.6. Alpha returns to 255 so later draws are unaffected.
                canvas.drawScaled(img, Canvas2D.viewWidth - 230, Canvas2D.viewHeight - 40, animStep2 * 0.2F + 1.0F, animStep2 * 0.2F + 1.0F);
                canvas.setAlpha(255);
                img = spriteBank.getImage(56);
                canvas.drawImage(img, Canvas2D.viewWidth - 110, Canvas2D.viewHeight - 40);
            }
            else
            {
                img = spriteBank.getImage(17);
                canvas.drawImage(img, Canvas2D.viewWidth - 230, Canvas2D.viewHeight - 40);
                img = spriteBank.getImage(56);
                canvas.setAlpha(255 - animStep2 * 80);
                canvas.drawScaled(img, Canvas2D.viewWidth - 110, Canvas2D.viewHeight - 40, animStep2 * 0.2F + 1.0F, animStep2 * 0.2F + 1.0F);
                canvas.setAlpha(255);
            }
        }
    }

    public final void updateGameState()
    {
        switch (stepCounter)
        {
            case 0:
                stepCounter = 1;
                animStep2 = 0;
                break;

            case 1:
                // barLength grows by 2 per call and is clamped to 10; from 0 that takes 5 calls.
                barLength += 2;
                if (barLength >= 10)
                {
                    barLength = 10;
                    creditTicks = 30;
                    stepCounter = 2;
                }
                break;

            case 2:
                // Input is read only once consumeToken() returns false; stepCounter stays 2 here.
                if (!consumeToken() && input.isPressed(10))
                {
                    soundPlayer.play(16);
                    enterStage(currentScreen, true);
                    gameMode = 5;
                }
                break;

            case 3:
                if (input.isPressed(10))
                {
                    cardCount2 = 0;
                    stepCounter = 4;
                    soundPlayer.play(16);
                }
                else if (input.isPressed(8))
                {
                    stepCounter = 4;
                    cardCount2 = 1;
                    soundPlayer.play(16);
                }
                break;

            case 4:
                animStep2++;
                if (animStep2 > 3)
                {
                    animStep2 = 0;
                    if (cardCount2 == 0)
                    {
                        soundPlayer.stopAll();
                        setState(3);
                        game.finish();
                    }
                    else
                    {
                        soundPlayer.stopAll();
                        setState(3);
                        game.finish();
                    }
                }
                break;
        }
    }

    // ---------------- Fields ----------------

    public static int animFrame2;
    public static SoundPlayer soundPlayer;
    public static InputState input;
    public static Canvas2D canvas;
    public static SpriteBank spriteBank;
    public static Actor2[] discardPile;
    public static Enemy[] sprites;
    /**
     * Pick slots in pick order; -1 marks an empty slot, and updateMenu keeps filled slots ahead of
     * empty ones.
     */
    public static int[] bidBuffer;
    public static final int[] deltaX;
    public static int gameMode;
    public static int phase2;
    public static int stepCounter;
    public static int bonus;
    public static int[] pendingSlots;
    public static int currentScreen;
    public static final int[] bonusTable;
    public static final int[] buttonYPositions;

    public int[] cardRanks;
    public int[][] cardLayout;
    public int[] candidateCounts;
    public int[] discardNums;
    public GameView activity;
    public ProgressDialog progressDialog;
    public int screenWidth;
    public int screenHeight;

    /** Countdown used to delay state transitions. */
    public int creditTicks;

    public boolean started = false;
    public int frameTick = 0;
    public boolean dirty = false;
    public byte volume = 3;
    public byte cursorCol = 3;
    public int tickCount = 0;
    public boolean finished = false;
    public int drawMode = 0;
    public int scrollX = 0;
    public float scale = 1.0F;
    public int offsetX = 0;
    public int offsetY = 0;
    public int bgMusicId = 0;
    public int activeCount = 0;
    /**
     * Only indices below activeCount are live; updateEntities expects each of them to be non-null
     * with a non-null sprite.
     */
    public Actor[] actors = new Actor[64];
    public int[][] board;
    public int[] boxIds;
    public GameData aiPlayer;
    public Button gameButtons;
    public final int[] scoreTable;
    public final int[] bitMasks;
    public final int[] currentBidValues;
    public int comboTimer;
    public int barLength;
    public int animStep2;
    public int cardSelectCount;
    public int currentPlayer;
    public int bidStage;
    public int choice;
    public int lastCursor;
    public int[] keyCodes;
    public float fadeAlpha;
    public int comboKind;
    public byte cardCount;
    public int cardCount2;
    public byte cardFlag;
    public int currentBidStage;
    public int cardIndex;
    public GirlsBig2Lite game;
}
