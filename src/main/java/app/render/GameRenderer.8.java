package app.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import anim.Animator;
import com.wagame.GirlsBig2Lite.GirlsBig2Lite;
import engine.FrameClock;
import engine.GameCanvas;
import engine.Image;
import engine.InputManager;
import engine.SoundPlayer;
import javax.microedition.khronos.opengles.GL10;
import ui.NumberDrawer;

/**
 * GLSurfaceView renderer for the game. Most game state lives in static fields shared across the
 * program. Each frame advances the clocks, polls keys, handles menu input, then updates and
 * renders.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

    private static final int BITMAP_SWIPE = 104;
    public static final int BITMAP_AVS = 110;
    private static final int BITMAP_TIP = 100;
    private static final int BITMAP_BAR = 244;
    private static final int BITMAP_PANEL = 245;
    private static final int BITMAP_AVL = 102;
    private static final int BITMAP_CHESS = 53;
    private static final int BITMAP_HPBAR = 105;

    public static boolean practiceMode;
    public static AppState appState = new AppState();
    public static boolean paused2;
    public static boolean locked;
    public static boolean active;
    public static SoundPlayer sound;
    public static InputManager input;
    public static GameCanvas canvas;
    public static FrameClock clock;
    public static ImageBank bank;
    public static Animator animator;
    public static GameObject[] objects;
    public static int[] roundScores;
    public static int[] slots;
    public static int[] values;
    public static int scene;
    public static int subScene;
    public static int sceneStep;
    public static int sceneTimer;
    public static int backState;
    public static int titleState;
    public static int roundCount;
    public static int menuItemCount;
    public static int menuIndex;
    public static int repeatDelay;
    public static int inputCooldown;
    public static int menuCooldown;
    public static long startTime;
    public boolean resumed;
    public byte mode;
    public AdController activity;
    public ProgressDialog progressDialog;
    public int viewWidth;
    public int viewHeight;
    public int menuMode;
    public int confirmCount;
    public int baseScale = 1;
    public boolean initialized = false;
    public int frame = 0;
    public boolean loading = false;
    public byte musicVolume = 3; // Music volume
    public byte soundVolume = 3;
    public int loadStep = 0;
    public boolean loaded = false;
    public int offsetX = 0;
    public int offsetY = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public int timer = 0;
    public float scale = 1.0F;
    public int counter = 0;
    public boolean touchActive = false;
    public int selection = 0;
    public int target = 0;
    public int spriteCount = 0;
    public SpriteEntry[] sprites = new SpriteEntry[64];
    public int score;
    public byte turn;
    public boolean inMenu;
    public boolean firstRun;
    public final int[] layoutX;
    public final int[] layoutY;
    public final int[] layoutZ;
    public boolean confirmMode;
    public int menuState;
    public int lastChoice;
    public int confirmTicks;
    public boolean choiceConfirmed;
    public int pageIndex;
    public boolean redraw;
    public int animFrame;
    public int winCount;
    public int loseCount;
    public int drawCount;
    public int streakCount;
    public int exitTimer;
    public float alpha;
    public int fade;
    public byte direction;
    public byte rowOffset;
    public int transition;
    public byte scrollTick;
    public int showState;
    public int bonus;
    public boolean showCredit;
    public boolean menu1;
    public int callOnCount;
    public GirlsBig2Lite game;

    public final void drawTable() {
        Image background = ImageBank.getImage(BITMAP_SWIPE);
        // Background tiles are laid 2 pixels narrower than the image so neighbours overlap. The
        // extra tile covers the right edge. With width 480 and a 62-pixel image the step is 60 and
        // 9 tiles are drawn. The image must be wider than 2 pixels, or the step is zero.
        for (int tile = 0; tile < GameCanvas.width / (background.getWidth() - 2) + 1; tile++) {
            canvas.drawImage(background, (background.getWidth() - 2) * tile, 0);
        }
        Image header = ImageBank.getImage(BITMAP_AVL);
        canvas.drawImage(header, 0, 0);
        Image title = ImageBank.getImage(BITMAP_TIP);
        canvas.drawImage(title, 6, 1);
        Image panel = ImageBank.getImage(BITMAP_PANEL);
        int panelHeight = panel.getHeight();
        canvas.drawImage(panel, 70 - panel.getWidth() / 2 + 16, GameCanvas.height - panelHeight);
        Image bar = ImageBank.getImage(BITMAP_BAR);
        canvas.drawImage(bar, 70 - bar.getWidth() / 2 + 2, GameCanvas.height - panelHeight - bar.getHeight());
        ImageBank.fillColumn(1, 15, 70, GameCanvas.height, 0);
        Image chess = ImageBank.getImage(BITMAP_CHESS);
        canvas.drawRegion(chess, 0, 0, 21, 25, 200, 54);
        canvas.drawRegion(chess, 21, 0, 21, 25, 200, 216);
        // While scrolling in, the first visible round follows the tick; afterwards it stays at rowOffset
        byte tick = scrollTick;
        // Ticks 0..57 give first rounds 0..6 (57 / 9 = 6). For example, tick 27 starts the list at
        // round 3.
        int firstRound = tick < 58 ? tick / 9 : (int) rowOffset;
        for (int row = 0; row < 6; row++) {
            Image cell = ImageBank.getImage(BITMAP_AVS);
            // Six grid rows sit 35 pixels apart from y 50. Each row has one leading cell and 11
            // more at 25-pixel spacing.
            int rowY = row * 35 + 50;
            canvas.drawRegion(cell, 0, 0, 25, 29, GameCanvas.width >> 1, rowY);
            for (int column = 0; column < 11; column++) {
                canvas.drawRegion(cell, 13, 0, 25, 29, column * 25 + (GameCanvas.width >> 1) + 8, rowY);
            }
        }
        Image footer = ImageBank.getImage(BITMAP_HPBAR);
        canvas.drawImage(footer, GameCanvas.width - footer.getWidth() - 4, GameCanvas.height - footer.getHeight() - 2);
        for (int row = 0; row < 6; row++) {
            int round = row + firstRound;
            // Only rounds 0..11 get a row, matching the 12 score entries read below.
            if (round < 12) {
                Image badge = ImageBank.getImage(188);
                int top = row * 35;
                int badgeY = top + 76 - 25;
                canvas.drawFrame(badge, 0, 30, 29, 250, badgeY);
                canvas.drawFrame(badge, 1, 30, 29, 310, badgeY);
                Image digits = ImageBank.getImage(63);
                int number = round + 1;
                // A two-digit number is drawn as a "1" frame plus the units frame. Since round <
                // 12, numbers never pass 12; 12 draws frames 1 and 2.
                if (number >= 10) {
                    int digitY = top + 78 - 25;
                    canvas.drawFrame(digits, 1, 18, 21, 275, digitY);
                    canvas.drawFrame(digits, number - 10, 18, 21, 290, digitY);
                } else {
                    canvas.drawFrame(digits, number, 18, 21, 285, top + 78 - 25);
                }
                // Keeps the roundScores index inside 0..11 even if rowOffset is negative.
                if (round >= 0 && round <= 11) {
                    NumberDrawer.drawNumber(380, androidx.activity.d_2.a(top, 82, -25, -5), roundScores[round], 3, 0, canvas, bank);
                }
            } else if (scrollTick < 60) {
                int rounds = roundCount;
                if (rounds >= 5) {
                    rounds -= 4;
                } else {
                    rounds = 0;
                }
                rowOffset = (byte) rounds;
                scrollTick = 60;
            }
        }
        byte current = scrollTick;
        // Past tick 57 the scroll-in is done, so the total is drawn and objects[0] is reset every
        // frame. scrollTick stops rising at 60, so the byte never wraps past 127 to a negative
        // value and restarts the scroll.
        if (current > 57) {
            int total = 0;
            // The last entry of roundScores is left out of the total.
            for (int index = 0; index < roundScores.length - 1; index++) {
                total += roundScores[index];
            }
            NumberDrawer.drawNumber(320, 285, total, 3, 0, canvas, bank);
            GameObject first = objects[0];
            first.state = 1;
            first.frame = 0;
            byte next = scrollTick;
            if (next < 60) {
                scrollTick = (byte) (next + 1);
            }
            return;
        }
        scrollTick = (byte) (current + 1);
    }

    /**
     * Does nothing while showState is 0. Otherwise it keeps the canvas banner height in step with
     * whether the ad is shown.
     */
    public final void updateBonus() {
        if (showState == 0) {
            return;
        }
        bonus = activity.height;
        // Compares whole seconds since startTime, modulo 60, against 10. At 11,000 ms the banner
        // is toggled and startTime restarts, so this recurs about every 11 seconds.
        if ((System.currentTimeMillis() - startTime) / 1000L % 60L > 10L) {
            AdController ads = activity;
            if (!(ads.ready && ads.showing)) {
                // The banner is shown only while showCount is under 3 and the credit is not shown.
                // Whenever it is hidden, the banner height is set to 0.
                if (ads.showCount < 3 && !showCredit) {
                    ads.show();
                    canvas.setBannerHeight(bonus);
                } else {
                    ads.hide();
                    canvas.setBannerHeight(0);
                }
                startTime = System.currentTimeMillis();
            }
        }
        AdController ads = activity;
        if (ads.ready && ads.loaded && ads.showCount != 0 && ads.visible) {
            // A low frame rate for long enough hides the banner for good
            if (clock.fps < 8) {
                callOnCount++;
            }
            // This takes 31 slow frames in all, not in a row, since callOnCount is cleared only
            // here. menu1 is never cleared in this method, so showCredit stays true from then on.
            if (callOnCount > 30) {
                menu1 = true;
                callOnCount = 0;
            }
            showCredit = false;
            if (menu1) {
                showCredit = true;
            }
            if (ads.showCount < 3 && !showCredit) {
                canvas.setBannerHeight(bonus);
            } else {
                ads.hide();
                canvas.setBannerHeight(0);
            }
        } else {
            canvas.setBannerHeight(0);
        }
    }

    /**
     * Walks the first spriteCount entries from last to first. Null entries and entries with flag
     * 0x100 are skipped.
     */
    public final void drawSprites(int shiftY) {
        SpriteEntry[] entries = sprites;
        int index = spriteCount;
        while (--index >= 0) {
            SpriteEntry entry = entries[index];
            if (entry != null && (entry.flags & 0x100) == 0) {
                int drawX = entry.x + 0;
                int drawY = entry.y + shiftY;
                Animator.update(entry.object);
                int lift = 20;
                // Only in scene 11, subScene 6, does id 1001 get a lift: 4, or 20 in the lower
                // half. With height 320, a drawY of 200 gets 20. Other ids 1002..1014 get 0.
                if (scene == 11 && subScene == 6) {
                    short id = entry.object.id;
                    if (id >= 1001 && id <= 1014) {
                        int base;
                        if (id == 1001) {
                            base = 4;
                            if (drawY > GameCanvas.height >> 1) {
                                base = 20;
                            }
                        } else {
                            base = 0;
                        }
                        if (id <= 1001) {
                            lift = base;
                        }
                    } else {
                        lift = 0;
                    }
                } else {
                    lift = 0;
                }
                // Flag 0x800 draws the object in mode 2 instead of mode 0.
                if ((entry.flags & 0x800) != 0) {
                    GameObject object = entry.object;
                    drawX += 0;
                    drawObject(object, drawX, drawY + lift, 2);
                    continue;
                }
                GameObject object = entry.object;
                drawX += 0;
                drawObject(object, drawX, drawY + lift, 0);
            }
        }
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // While paused2 is set the frame does nothing, not even advance the clocks.
        if (!paused2) {
            long now = System.currentTimeMillis();
            FrameClock.now = now;
            // ticks advances at most once per frame, however long the gap. After a stall it never
            // catches up on missed intervals.
            if (now - FrameClock.lastTick > FrameClock.tickInterval) {
                FrameClock.ticks++;
                FrameClock.lastTick = now;
            }
            int frames = ++clock.frames;
            // fps is the number of frames counted in each window of at least 1000 ms. The count
            // restarts at the end of each window.
            if (now - clock.lastSecond >= 1000L) {
                clock.fps = frames;
                clock.frames = 0;
                clock.lastSecond = now;
            }
            // Key polling, menu input, update and render run only when the canvas is not suspended
            // and baseScale is 2. Otherwise the frame only advances the clocks.
            if (!GameCanvas.suspended && baseScale == 2) {
                long time = FrameClock.now;
                // Key slots 7..23 are filled from codes[0..16], so keyCodes must hold at least 17
                // entries. Slots 17 and 18 take codes[11] and codes[10] in swapped order.
                int[] codes = InputManager.keyCodes;
                input.updateKey(time, 7, input.readKey(codes[0]));
                input.updateKey(time, 8, input.readKey(codes[1]));
                input.updateKey(time, 9, input.readKey(codes[2]));
                input.updateKey(time, 10, input.readKey(codes[3]));
                input.updateKey(time, 11, input.readKey(codes[4]));
                input.updateKey(time, 12, input.readKey(codes[5]));
                input.updateKey(time, 13, input.readKey(codes[6]));
                input.updateKey(time, 14, input.readKey(codes[7]));
                input.updateKey(time, 15, input.readKey(codes[8]));
                input.updateKey(time, 16, input.readKey(codes[9]));
                input.updateKey(time, 18, input.readKey(codes[10]));
                input.updateKey(time, 17, input.readKey(codes[11]));
                input.updateKey(time, 19, input.readKey(codes[12]));
                input.updateKey(time, 20, input.readKey(codes[13]));
                input.updateKey(time, 21, input.readKey(codes[14]));
                input.updateKey(time, 22, input.readKey(codes[15]));
                input.updateKey(time, 23, input.readKey(codes[16]));
                AppState state = appState;
                int flags = state.flags;
                if ((0x1000000 & flags) == 0) {
                    boolean moved;
                    boolean confirmed;
                    // Bit 0x400 blocks key reading only. The timeout below still counts and can
                    // still confirm.
                    if ((flags & 0x400) == 0) {
                        moved = AppState.keys.isHeld(19) || AppState.keys.isHeld(9);
                        if (AppState.keys.isHeld(20) || AppState.keys.isHeld(15)) {
                            moved = true;
                        }
                        if (AppState.keys.isHeld(21) || AppState.keys.isHeld(11)) {
                            moved = true;
                        }
                        if (AppState.keys.isHeld(22) || AppState.keys.isHeld(13)) {
                            moved = true;
                        }
                        if (AppState.keys.isPressed(12) || AppState.keys.isPressed(23) || AppState.keys.isPressed(23) || input.isPressed(16)) {
                            moved = true;
                            confirmed = true;
                        } else {
                            confirmed = false;
                        }
                    } else {
                        moved = false;
                        confirmed = false;
                    }
                    // timeout counts frames, not milliseconds. elapsed grows by one per frame, and
                    // once it reaches timeout the frame counts as both moved and confirmed.
                    long timeout = state.timeout;
                    if (timeout > 0L) {
                        long elapsed = state.elapsed;
                        if (elapsed >= timeout) {
                            confirmed = true;
                            moved = true;
                        } else {
                            state.elapsed = elapsed + 1L;
                        }
                    }
                    if (moved) {
                        state.flags |= 0x20000;
                    }
                    // flags are re-read after each step so that a later check sees the bit set by
                    // the one before.
                    int flagsAfterMove = state.flags;
                    if ((0x4000000 & flagsAfterMove) != 0 && confirmed) {
                        state.flags = flagsAfterMove | 0x8000000;
                    }
                    int flagsAfterConfirm = state.flags;
                    if ((0x10000000 & flagsAfterConfirm) != 0 && confirmed) {
                        state.flags = flagsAfterConfirm | 0x8000000;
                    }
                    if (AppState.keys.isPressed(10) || AppState.keys.isPressed(10)) {
                        state.reset();
                    }
                }
                menuInput: {
                    if (inMenu) {
                        int currentState = menuState;
                        // In state 50 any of keys 0..29 repeating with delay 5 can leave. This
                        // only happens while both cooldowns are zero. Leaving needs confirmCount
                        // above zero, sets both cooldowns to 10 and drops out of confirm mode
                        // first.
                        if (currentState == 50) {
                            if (inputCooldown == 0 && menuCooldown == 0) {
                                boolean found = false;
                                for (int key = 29; key >= 0; key--) {
                                    if (input.isRepeated(key, 5)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    if (confirmCount > 0) {
                                        menuCooldown = 10;
                                        inputCooldown = 10;
                                        redraw = false;
                                        if (confirmMode) {
                                            cancelConfirm();
                                        }
                                        menuState = 20;
                                    } else {
                                        redraw = true;
                                        confirmCount += 0;
                                    }
                                }
                            }
                        } else if (currentState != 95 && currentState != 61 && currentState != 90 && currentState != 65 && currentState != 70 && currentState == 20) {
                            boolean select;
                            if (confirmMode) {
                                // In confirm mode seven keys pick positions 0..6. The first press
                                // moves to a position and plays sound 14. Pressing the same key
                                // again plays 15 and marks the choice confirmed.
                                int[] choiceKeys = {12, 10, 7, 15, 14, 8, 16};
                                for (int index = 0; index < 7; index++) {
                                    if (!input.isPressed(choiceKeys[index])) {
                                        continue;
                                    }
                                    menuIndex = index;
                                    if (lastChoice != index) {
                                        lastChoice = index;
                                        sound.play(14);
                                    } else {
                                        sound.stop();
                                        sound.play(15);
                                        choiceConfirmed = true;
                                    }
                                    break;
                                }
                                // A repeated choice is taken after a short delay
                                if (choiceConfirmed && ++confirmTicks > 3) {
                                    confirmTicks = 0;
                                    select = true;
                                } else {
                                    select = false;
                                }
                                if ((input.isRepeated(21, repeatDelay) || input.isRepeated(11, repeatDelay)) && --menuIndex < 0) {
                                    menuIndex = menuItemCount - 1;
                                }
                                if ((input.isRepeated(22, repeatDelay) || input.isRepeated(13, repeatDelay)) && ++menuIndex > menuItemCount - 1) {
                                    menuIndex = 0;
                                }
                            } else {
                                if (!input.isRepeated(19, repeatDelay) && !input.isRepeated(9, repeatDelay)) {
                                    if (input.isRepeated(20, repeatDelay) || input.isRepeated(15, repeatDelay)) {
                                        int next = ++menuIndex;
                                        int count = menuItemCount;
                                        // Adding count before the modulo keeps the index
                                        // non-negative. With 4 items, 3 steps on to 0 and 0 steps
                                        // back to 3. menuItemCount must be above zero or the
                                        // modulo divides by zero.
                                        menuIndex = (next + count) % count;
                                        redraw = true;
                                        sound.play(23);
                                    }
                                } else {
                                    int previous = --menuIndex;
                                    int count = menuItemCount;
                                    menuIndex = (previous + count) % count;
                                    redraw = true;
                                    sound.play(23);
                                }
                                select = false;
                            }
                            if (!confirmMode) {
                                if (input.isPressed(10) || input.isPressed(10)) {
                                    changeState(titleState, false);
                                    redraw = true;
                                    break menuInput;
                                }
                                boolean pressed = input.isPressed(12) || input.isPressed(23) || input.isPressed(23) || input.isPressed(23);
                                if (pressed) {
                                    sound.play(23);
                                }
                                if (pressed) {
                                    select = true;
                                }
                            }
                            if (select) {
                                redraw = true;
                                if (confirmMode) {
                                    // Menu positions map to actions in a different order: 0→0,
                                    // 1→4, 2→1, 3→2, 4→3.
                                    int choice = (new int[]{0, 4, 1, 2, 3})[menuIndex];
                                    if (choice == 0) {
                                        for (int round = 0; round < roundScores.length; round++) {
                                            roundScores[round] = 0;
                                        }
                                        subScene = 2;
                                        sceneStep = 0;
                                        sceneTimer = 0;
                                        practiceMode = false;
                                        resumed = false;
                                        transition = 1;
                                        menuState = 80;
                                    } else if (choice == 1) {
                                        changeState(titleState, true);
                                        practiceMode = false;
                                        resumed = true;
                                        resumeGame();
                                    } else if (choice == 2) {
                                        menuState = 95;
                                        transition = 1;
                                        menuMode = 2;
                                    } else if (choice == 3) {
                                        menuState = 60;
                                        pageIndex = -1;
                                        touchActive = false;
                                        int[] keyMap = new int[8];
                                        keyMap[0] = 10;
                                        keyMap[1] = 8;
                                        keyMap[3] = 10;
                                        keyMap[7] = 16;
                                        InputManager.setKeyMap(keyMap);
                                        int[] xs = new int[10];
                                        int[] ys = new int[10];
                                        int[] widths = new int[10];
                                        int[] heights = new int[10];
                                        touchActive = false;
                                        // Areas 0 and 8 are parked at the hidden position with
                                        // zero size. Areas 1 and 2 are 70×50 buttons sharing one
                                        // y.
                                        int hiddenX = xs[0] = -GameCanvas.hiddenX;
                                        int hiddenY = ys[0] = GameCanvas.hiddenY;
                                        heights[0] = 0;
                                        widths[0] = 0;
                                        xs[8] = hiddenX;
                                        ys[8] = hiddenY;
                                        heights[8] = 0;
                                        widths[8] = 0;
                                        int originX = GameCanvas.originX;
                                        xs[1] = androidx.activity.d_2.a(originX, 0, 17, 60);
                                        int buttonY = ys[1] = androidx.activity.d_2.a(GameCanvas.originY, viewHeight, -42, 40);
                                        widths[1] = 70;
                                        heights[1] = 50;
                                        xs[2] = originX + 347 + 60;
                                        ys[2] = buttonY;
                                        widths[2] = 70;
                                        heights[2] = 50;
                                        GameCanvas.setTouchAreas(xs, ys, widths, heights);
                                        // InputManager is handed GameCanvas's area fields, read
                                        // after GameCanvas.setTouchAreas has run. Keep the two
                                        // calls in this order.
                                        InputManager.setTouchAreas(GameCanvas.areaX, GameCanvas.areaY, GameCanvas.areaWidth, GameCanvas.areaHeight);
                                    } else if (choice == 4) {
                                        subScene = 4;
                                        sceneStep = 5;
                                        sceneTimer = 0;
                                        practiceMode = true;
                                        resumed = false;
                                        // scene, subScene and sceneStep are assigned after
                                        // changeState. These values are the ones left standing,
                                        // and the subScene 4 and sceneStep 5 set above are
                                        // overwritten.
                                        changeState(titleState, true);
                                        menuIndex = 0;
                                        scene = 11;
                                        subScene = 5;
                                        sceneStep = 0;
                                        // All three slots are cleared to -1 before practice
                                        // starts.
                                        for (int slot = 0; slot < 3; slot++) {
                                            slots[slot] = -1;
                                        }
                                        loseCount = 0;
                                        winCount = 0;
                                        streakCount = 0;
                                        drawCount = 0;
                                        menuMode = 10;
                                        touchActive = false;
                                        int[] keyMap = new int[10];
                                        keyMap[0] = 10;
                                        keyMap[1] = 8;
                                        keyMap[2] = 9;
                                        keyMap[3] = 11;
                                        keyMap[4] = 12;
                                        keyMap[5] = 13;
                                        keyMap[6] = 14;
                                        keyMap[7] = 15;
                                        keyMap[8] = 16;
                                        InputManager.setKeyMap(keyMap);
                                        // Eleven touch areas. 1–4 form the first row and 7–9 the
                                        // second, each 37×47. 5 and 6 are 57×35 boxes against the
                                        // bottom-right edge. With viewWidth 480, xs[5] is originX
                                        // + 426 and xs[6] is originX + 307.
                                        int[] xs = new int[11];
                                        int[] ys = new int[11];
                                        int[] widths = new int[11];
                                        int[] heights = new int[11];
                                        touchActive = false;
                                        xs[0] = -GameCanvas.hiddenX;
                                        ys[0] = GameCanvas.hiddenY;
                                        heights[0] = 0;
                                        widths[0] = 0;
                                        int originX = GameCanvas.originX;
                                        xs[1] = originX + 20 + 37;
                                        int originY = GameCanvas.originY;
                                        int firstRowY = originY + 40 + 47;
                                        ys[1] = firstRowY;
                                        widths[1] = 37;
                                        heights[1] = 47;
                                        xs[2] = originX + 100 + 37;
                                        ys[2] = firstRowY;
                                        widths[2] = 37;
                                        heights[2] = 47;
                                        xs[3] = originX + 180 + 37;
                                        ys[3] = firstRowY;
                                        widths[3] = 37;
                                        heights[3] = 47;
                                        xs[4] = originX + 260 + 37;
                                        ys[4] = firstRowY;
                                        widths[4] = 37;
                                        heights[4] = 47;
                                        xs[7] = originX + 50 + 37;
                                        int secondRowY = originY + 140 + 47;
                                        ys[7] = secondRowY;
                                        widths[7] = 37;
                                        heights[7] = 47;
                                        xs[8] = originX + 130 + 37;
                                        ys[8] = secondRowY;
                                        widths[8] = 37;
                                        heights[8] = 47;
                                        xs[9] = originX + 210 + 37;
                                        ys[9] = secondRowY;
                                        widths[9] = 37;
                                        heights[9] = 47;
                                        int right = originX + viewWidth;
                                        xs[5] = right - 54;
                                        int bottomY = ys[5] = originY + viewHeight - 35;
                                        widths[5] = 57;
                                        heights[5] = 35;
                                        xs[6] = right - 230 + 57;
                                        ys[6] = bottomY;
                                        widths[6] = 57;
                                        heights[6] = 35;
                                        GameCanvas.setTouchAreas(xs, ys, widths, heights);
                                        InputManager.setTouchAreas(GameCanvas.areaX, GameCanvas.areaY, GameCanvas.areaWidth, GameCanvas.areaHeight);
                                        animFrame = 0;
                                        sound.playMusic(9, true, false);
                                    }
                                }
                            }
                        }
                    } else if (!locked) {
                        int currentScene = scene;
                        if (currentScene != 0 && currentScene == 20) {
                            // Outside the menu only scene 20 is handled. Pressing 23 or 17 while
                            // touchActive sets exitTimer to 20, and the next frame changes to
                            // backState and clears the timer.
                            if (exitTimer == 20) {
                                exitTimer = 0;
                                changeState(backState, false);
                            } else if (!input.isPressed(23) && !input.isPressed(17)) {
                                input.isPressed(12);
                            } else if (touchActive) {
                                exitTimer = 20;
                                transition = 1;
                            }
                        }
                    }
                }
                // updateFrame and render both run before input.endFrame closes this frame's input.
                updateFrame();
                render(gl);
                input.endFrame();
            }
        }
    }
}
