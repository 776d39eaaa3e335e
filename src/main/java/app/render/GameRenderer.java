package app.render;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import engine.Bitmap;
import engine.Canvas2D;
import engine.Clock;
import engine.InputState;
import engine.SoundPlayer;
import engine.TextureLoader;
import table.TableView;
import text.Font;
import ui.Cursor;
import util.ByteUtil;

/**
 * GLSurfaceView renderer for the game that also holds the game (card-table) state. Most of that
 * state lives in static fields, so it is shared by every renderer instance and across the program,
 * and outlives any one renderer. GL callbacks run on the GL thread, while FrameTask runs on the
 * Timer thread started in onSurfaceCreated; both use the shared static fields. Each frame advances
 * the clocks, polls keys, handles menu input, then updates and renders. subState selects the
 * sub-state handled by updateRoundResult, and stepCounter is the step within it; both are reset
 * whenever a sub-state hands off.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    /** Secondary card order (tie-break), indexed by card. */
    public static int[] cardSuit;
    /** Primary card order, indexed by card. */
    public static int[] cardRank;
    public static boolean freeMode;
    // ---------------- Fields ----------------
    public static int endingTextScroll;
    public static GirlsBig2Lite gameActivity;
    public static int sceneState;
    public static ByteUtil byteUtil = new ByteUtil();
    public static AudioController screenTransition = new AudioController();
    public static MessageBundle opponentDialog = new MessageBundle();
    public static boolean started;
    public static boolean framesSuspended;
    public static boolean isLoading;
    public static boolean soundEnabled;
    public static int cardDelay;
    public static int cardPause;
    public static SoundPlayer soundPlayer;
    public static InputState input;
    public static Canvas2D canvas;
    public static Clock clock;
    public static SpriteBank spriteBank;
    public static Cursor imagePreloader;
    public static TextureLoader resources;
    public static Sprite[] drawObjects;
    public static MessageBundle dialog;
    /** Number of card objects in use; the first 52 are the deck. */
    public static int cardObjectCount;
    public static Actor2[] cardObjects;
    public static Actor2[] discardPile;
    public static Enemy[] sprites;
    public static Effect cursorSprite;
    public static Effect[] effects;
    public static Solver solver;
    public static ByteUtil[] backgrounds;
    public static DialogBox turnPanel;
    public static Cell[][] tiles;
    public static Cell leftSlot;
    public static Cell secondaryCell;
    public static int bestScore;
    public static int[] stageScores;
    /**
     * Pick slots in pick order; -1 marks an empty slot, and updatePickScreen keeps filled slots ahead of
     * empty ones.
     */
    public static int[] opponentCharacters;
    public static int[] opponentEntryMarks;
    public static int opponentEntryCount;
    public static int[] seatScores;
    public static int[][] playerStats;
    public static int[][] characterTotals;
    public static final int[] fallbackPlaySizes;
    // group slot used for each combo type
    public static final int[] compareOrder;
    // number of cards in each combo type
    public static final int[] comboSize;
    public static final int[] comboSizeByKind;
    public static int gameMode;
    public static int subScreen;
    public static int stepCounter;
    public static int subState;
    public static int[] recordValues;
    // Persisted settings record ("cfg"): [0] sound on, [1] region, [2] volume
    public static byte[] settingsRecord;
    public static byte[] saveData;
    public static int titleMenuScreen;
    public static int closedMenuScreen;
    public static int stageStarted;
    public static int stageIndex;
    public static int menuItemCount;
    public static int selectedIndex;
    public static int repeatDelay;
    public static int boxColumns;
    public static int boxRows;
    public static String homepageUrl;
    public static final int[] buttonXPositions;
    public static final int[] buttonYPositions;
    public static int[] indexMap;
    public static long startTime;
    public int[][] grid;
    public int[] candidateCounts;
    public int[][] roundResults;
    public int[] playCounts;
    public int[] rankCounts;
    public boolean loaded;
    public byte turnSeat;
    public byte singlePlayCount;
    /**
     * Number of Buffers entries filled by searchCombos. It never goes past 20.
     */
    public int foundCount;
    public int leadSeat;
    public AdController adController;
    public ProgressDialog progressDialog;
    public int screenWidth;
    public int screenHeight;
    /** Countdown used to delay state transitions. */
    public int waitTicks;
    public int confirmCount;
    public int runState = 1;
    public boolean paused = false;
    /**
     * Built without a Looper argument, this handler runs on the looper of the thread that
     * constructs the renderer. The dialogs it shows need that to be the UI thread.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
                case 6:
                    adController.pauseGame();
                    break;
                case 7:
                    adController.resumeGame();
                    break;
                case 8:
                    progressDialog = new ProgressDialog(game);
                    progressDialog = ProgressDialog.show(game, "",
                            "Loading...", true);
                    // Loading runs on its own thread while the progress spinner is shown.
                    new LoadingThread().start();
                    break;
                case 10:
                    adController.refresh();
                    break;
                case 1:
                    new AlertDialog.Builder(gameActivity).setTitle("離開遊戲")
                            .setMessage("是否確定離開遊戲 ?").setPositiveButton("是",
                                    new ExitPositiveListener(GameRenderer.this)).setNegativeButton(
                                    "否", new ExitNegativeListener(GameRenderer.this))
                            .setOnCancelListener(new ExitCancelListener(GameRenderer.this)).show();
                    // what is changed only after the switch has picked this case, so case 10 does
                    // not run for this message.
                    msg.what = 10;
                    break;
                case 11:
                    // Message 11 expects message 8 to have run first; until then progressDialog is
                    // null.
                    progressDialog.dismiss();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    public int exitStep = 0;
    public boolean timerStarted = false;
    public byte volume = 3;
    // Music volume
    public byte pauseVolume = 3;
    public int tickCount = 0;
    public boolean pendingSoundOn = false;
    public int shownVolume = 0;
    public int baseVolume = 0;
    public int volumeBarWidth = 0;
    public int volumeStep = 0;
    public int maxVolume = 0;
    public float[] scaleXY = {1.0f, 1.0f};
    public int helpState = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public float scale = 1.0f;
    public int maxHelpLine = 0;
    public int helpLine = 0;
    public boolean isTouching = false;
    public int offsetX2 = 0;
    public int ruleMessage = 0;
    public int activeCount = 0;
    /**
     * Only indices below activeCount are live; updateEntities expects each of them to be non-null
     * with a non-null sprite.
     */
    public Actor[] actors = new Actor[64];
    public int[][] seatHands;
    // 牌放置盒子
    public int[] handSizes;
    public int cardsLeft;
    public byte dealMode;
    public byte tableBackground;
    public boolean[] selectedCards;
    public int[] panelOffsets;
    public int[] passState;
    // 出牌结果
    public int[][] gridA;
    public int[] savedState;
    public int[][] penaltyTerms;
    public int[] moveDirection;
    public Random random;
    public StringBuffer messageText;
    public GameData gameData;
    public boolean initialized;
    public boolean soundSetting;
    public boolean active;
    public Font roundRules;
    public MessageBox leftPanel;
    public MessageBox gameButtons;
    public boolean busy;
    public final int[] padDirections;
    public final int[] padRotations;
    public final int[] padSprites;
    public final int[] deltaX;
    public final int[] deltaY;
    public int padLayout;
    public int animatedPlayCount;
    public int logoStep;
    public LogoSequence logo;
    public boolean titleMenu;
    public int menuState;
    public int lastButton;
    public int animTimer;
    public boolean buttonPressed;
    public int cardState;
    public int pauseMenuPage;
    public boolean overlayDone;
    public int messageWindowColumns;
    public int cursorIndex;
    public int introState;
    public int pressStep;
    public int[] offsets;
    public int[] pattern;
    public final int[] seatXPositions;
    public final int[] seatYPositions;
    public int chosenButton;
    public int pickState;
    public int pickCursor;
    public int pickCount;
    public int choice;
    public int lastCursor;
    public int[] pickKeys;
    public byte cutInFrame;
    public byte cutInKind;
    public byte cutInCharacter;
    public int slideStep;
    public int chosenSeat;
    public int flipIndex;
    public boolean finishing;
    public float iconScale;
    public int resultButton;
    public byte resultPage;
    public int defeatChoice;
    public byte recordsTopRow;
    public int drawMode;
    public byte scrollTick;
    public int showState;
    public int adHeight;
    public boolean bannerSuppressed;
    public boolean frameRateTooLow;
    public int slowFrameCount;
    public GirlsBig2Lite game;

    private static final int BITMAP_SWIPE = 104;
    public static final int BITMAP_AVS = 110;
    private static final int BITMAP_TIP = 100;
    private static final int BITMAP_BAR = 244;
    private static final int BITMAP_PANEL = 245;
    private static final int BITMAP_AVL = 102;
    private static final int BITMAP_CHESS = 53;
    private static final int BITMAP_HPBAR = 105;

    static {
        started = false;
        framesSuspended = false;
        isLoading = false;
        soundEnabled = true;
        cardDelay = 10;
        cardPause = 20;
        soundPlayer = new SoundPlayer();
        input = new InputState();
        canvas = new Canvas2D();
        clock = new Clock();
        spriteBank = new SpriteBank();
        imagePreloader = new Cursor();
        resources = new TextureLoader(canvas);
        drawObjects = new Sprite[20];
        dialog = new MessageBundle();
        cardObjectCount = 0;
        // Room for 104 card objects: the 52-card deck in slots 0 to 51, and up to 52 more after
        // it, counted by cardObjectCount.
        cardObjects = new Actor2[104];
        discardPile = new Actor2[13];
        sprites = new Enemy[4];
        cursorSprite = new Effect();
        effects = new Effect[5];
        solver = new Solver();
        backgrounds = new ByteUtil[3];
        turnPanel = new DialogBox();
        // The 3×3 grid holds only null references here, so each cell must be created before use.
        tiles = new Cell[3][3];
        leftSlot = new Cell();
        secondaryCell = new Cell();
        bestScore = 4;
        stageScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        opponentCharacters = new int[3];
        opponentEntryMarks = new int[7];
        opponentEntryCount = 0;
        seatScores = new int[4];
        playerStats = new int[4][3];
        characterTotals = new int[15][2];
        fallbackPlaySizes = new int[]{3, 5, 5};
        // compareOrder maps a comparison step from 0 to 8 to a group kind from the solver.
        // comboSize is indexed by step, not by kind.
        compareOrder = new int[]{0, 5, 1, 4, 3, 6, 2, 7, 8};
        // Card count for each step. For example, step 2 has 3 cards, and steps 3 to 7 are
        // five-card kinds.
        comboSize = new int[]{2, 4, 3, 5, 5, 5, 5, 5, 1};
        comboSizeByKind = new int[]{2, 3, 5, 5, 5, 4, 5, 5, 1};
        gameMode = 0;
        subScreen = 0;
        stepCounter = 0;
        subState = 0;
        recordValues = new int[10];
        settingsRecord = new byte[]{1, -1, 3};
        saveData = new byte[292];
        titleMenuScreen = 1;
        closedMenuScreen = 8;
        stageStarted = 0;
        stageIndex = 0;
        menuItemCount = 5;
        selectedIndex = 0;
        repeatDelay = 2;
        boxColumns = 9;
        boxRows = 9;
        homepageUrl = "http://games.example";
        // Button positions pair by index: four buttons at y 40 and three at y 140, spaced 80 apart
        // in x.
        buttonXPositions = new int[]{20, 100, 180, 260, 50, 130, 210};
        buttonYPositions = new int[]{40, 40, 40, 40, 140, 140, 140};
        indexMap = new int[]{0, 1, 2, 3};
        startTime = 0L;
    }

    public GameRenderer(GirlsBig2Lite game) {
        this.seatHands = new int[4][13];
        this.handSizes = new int[4];
        this.cardsLeft = 0;
        this.dealMode = 0;
        this.tableBackground = 0;
        this.selectedCards = new boolean[4];
        this.panelOffsets = new int[4];
        this.passState = new int[4];
        this.gridA = new int[20][2];
        this.savedState = new int[10];
        this.penaltyTerms = new int[4][3];
        this.moveDirection = new int[2];
        this.random = new Random();
        this.messageText = new StringBuffer(32);
        this.gameData = new GameData();
        this.initialized = false;
        this.soundSetting = true;
        this.active = false;
        this.roundRules = new Font();
        this.leftPanel = new MessageBox();
        this.gameButtons = new MessageBox();
        this.busy = false;
        this.padDirections = new int[]{5, 9, 10, 6, 1, 2, 4, 8};
        // Entries are 0 or one rotation flag. Indices 4 to 7 repeat the same set in a different
        // order.
        this.padRotations = new int[]{0, Canvas2D.ROTATE_90, Canvas2D.ROTATE_180, Canvas2D.ROTATE_270, 0,
                Canvas2D.ROTATE_180, Canvas2D.ROTATE_270, Canvas2D.ROTATE_90};
        // Eight rows totalling 4×53 + 4×52 = 420.
        this.padSprites = new int[]{53, 53, 53, 53, 52, 52, 52, 52};
        // deltaX and deltaY pair by index into eight steps: the four diagonals first, then (0,-1),
        // (0,1), (-1,0) and (1,0).
        this.deltaX = new int[]{-1, 1, 1, -1, 0, 0, -1, 1};
        this.deltaY = new int[]{-1, -1, 1, 1, -1, 1, 0, 0};
        this.padLayout = 0;
        this.animatedPlayCount = 0;
        this.logoStep = 0;
        this.logo = null;
        this.titleMenu = true;
        this.menuState = 0;
        this.lastButton = -1;
        this.animTimer = 0;
        this.buttonPressed = false;
        this.cardState = -1;
        this.pauseMenuPage = 0;
        this.overlayDone = false;
        this.messageWindowColumns = 0;
        this.cursorIndex = 0;
        this.introState = 0;
        this.pressStep = 0;
        this.offsets = new int[]{0, 0};
        this.pattern = new int[]{1, 2};
        // Four positions, one per seat, paired by index with seatYPositions.
        this.seatXPositions = new int[]{20, 180, 340, 180};
        this.seatYPositions = new int[]{110, 5, 110, 200};
        this.chosenButton = 0;
        this.pickState = 0;
        this.pickCursor = 1;
        this.pickCount = 0;
        this.choice = 0;
        this.lastCursor = 0;
        this.pickKeys = new int[]{10, 8, 9, 11, 14, 15, 16};
        this.cutInFrame = 0;
        this.cutInKind = 0;
        this.cutInCharacter = 0;
        this.slideStep = 0;
        this.chosenSeat = 0;
        this.flipIndex = 0;
        this.finishing = false;
        this.iconScale = 0.7f;
        this.resultButton = -1;
        this.resultPage = 0;
        this.defeatChoice = 0;
        this.recordsTopRow = 0;
        this.drawMode = 0;
        this.scrollTick = 0;
        this.showState = 0;
        this.adHeight = 48;
        this.bannerSuppressed = false;
        this.frameRateTooLow = false;
        this.slowFrameCount = 0;
        this.game = game;
        // gameActivity is static, so the most recently built renderer replaces it everywhere. It is
        // set before startApp runs.
        gameActivity = game;
        // startApp runs last, after every field above has its starting value.
        startApp();
    }

    /**
     * Copies the actor fields, then the sprite fields, value by value into dst's own sprite.
     * dst.sprite must already exist. The two actors keep separate Sprite objects, so later changes
     * to one do not show in the other.
     */
    public static void copyActor(Actor dst, Actor src) {
        dst.x = src.x;
        dst.y = src.y;
        dst.depth = src.depth;
        dst.dx = src.dx;
        dst.dy = src.dy;
        dst.target = src.target;
        dst.limit = src.limit;
        dst.delay = src.delay;
        dst.life = src.life;
        dst.flags = src.flags;
        Sprite dstSprite = dst.sprite;
        Sprite srcSprite = src.sprite;
        dstSprite.imageId = srcSprite.imageId;
        dstSprite.color = srcSprite.color;
        dstSprite.type = srcSprite.type;
        dstSprite.flags = srcSprite.flags;
        dstSprite.srcX = srcSprite.srcX;
        dstSprite.srcY = srcSprite.srcY;
        dstSprite.width = srcSprite.width;
        dstSprite.height = srcSprite.height;
        dstSprite.offsetX = srcSprite.offsetX;
        dstSprite.offsetY = srcSprite.offsetY;
        dstSprite.scaleX = srcSprite.scaleX;
        dstSprite.scaleY = srcSprite.scaleY;
        dstSprite.clipW = srcSprite.clipW;
        dstSprite.clipH = srcSprite.clipH;
        dstSprite.frame = srcSprite.frame;
        dstSprite.flipMode = srcSprite.flipMode;
        dstSprite.drawX = srcSprite.drawX;
        dstSprite.drawY = srcSprite.drawY;
    }

    /** Releases all cached sprites and forces a GC. */
    public static void releaseSprites() {
        // Slots 0 to 127 are released one by one before the bank is cleared. System.gc only
        // requests a collection.
        for (int i = 0; i < 128; i++) {
            SpriteBank.releaseSprite(i);
        }
        SpriteBank.clearAll();
        System.gc();
    }

    /** Releases all cached sprites and forces a GC. */
    public static void unloadAndGC() {
        for (int i = 0; i < 128; i++) {
            SpriteBank.releaseSprite(i);
        }
        SpriteBank.clearAll();
        System.gc();
    }

    /**
     * Takes the first card from {@code cards} matching the given rank (card % 13) and/or suit (card / 13),
     * or the first card at all when both are negative. Taken slots are marked with 99.
     * Returns the card, or -1 when none was found.
     */
    public static int takeCard(int rank, int suit, int[] cards) {
        int index = 0;
        // With no rank and no suit given, the first slot not yet taken is returned.
        if (suit < 0 && rank < 0) {
            for (; index < Actor2.cardTotal && cards[index] == 99; index++) {}
        } else {
            int divisor = 13;
            // from here on suit holds the value to match
            if (suit < 0) {
                suit = rank;
            } else if (rank >= 0) {
                // Rank and suit together match one exact card. For example, suit 2 and rank 3 look
                // for 29 using card % 52.
                suit = suit * 13 + rank;
                divisor = 52;
            }
            // Matching uses card % divisor when a rank was given, and card / 13 when only a suit
            // was. Slots holding 99 are never matched again.
            for (; index < Actor2.cardTotal; index++) {
                if (rank >= 0) {
                    int card = cards[index];
                    if (card != 99 && card % divisor == suit) {
                        break;
                    }
                } else {
                    int card = cards[index];
                    if (card != 99 && card / divisor == suit) {
                        break;
                    }
                }
            }
        }
        int card;
        if (index == 52) {
            card = -1;
        } else {
            card = cards[index];
            // Marking the slot 99 changes the caller's array in place, so later calls on the same
            // array never return this card again.
            cards[index] = 99;
        }
        return card;
    }

    /** Drops the oldest of four recorded plays and shifts the others down. */
    public static void dropOldestPlay() {
        // With fewer than four plays recorded, nothing is dropped. The shift runs only when all
        // four slots are full.
        if (Actor2.playCount < 4) {
            return;
        }
        int next;
        for (int slot = 0; slot < 3; slot = next) {
            int[] sizes = Actor2.playSizes;
            next = slot + 1;
            sizes[slot] = sizes[next];
            int[] types = Actor2.playTypes;
            types[slot] = types[next];
            int size = sizes[slot];
            // Only the first sizes[slot] cards are copied. Entries past a play's size keep old
            // values and are bounded only by playSizes.
            for (int i = 0; i < size; i++) {
                int[][] playCards = Actor2.playCards;
                playCards[slot][i] = playCards[next][i];
            }
        }
        // The cards in slot 3 stay in the array; setting its size to 0 is what empties it, and
        // playCount ends at 3.
        Actor2.playSizes[3] = 0;
        Actor2.playCount--;
    }

    /** Clears the recorded plays and resets the card objects beyond the deck. */
    public static void resetPlays() {
        for (int i = 0; i < 4; i++) {
            Actor2.playSizes[i] = 0;
        }
        Actor2.playCount = 0;
        // Objects from index 52 up to cardObjectCount get state 8 and order 999 before the count
        // drops back to 52. Deck objects 0 to 51 are left as they are.
        for (int i = 52; i < cardObjectCount; i++) {
            Actor2 card = cardObjects[i];
            card.state = 8;
            card.order = 999;
        }
        cardObjectCount = 52;
    }

    /**
     * Counts every equal pair across the first count entries of both arrays, so duplicates
     * multiply: two 5s in hand against one 5 in search give 2. Both arrays need at least count
     * entries. Every comparison is printed to standard output.
     */
    public static int countMatches(int[] hand, int[] search, int count) {
        int matches = 0;
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < count; j++) {
                System.out.println(new StringBuilder("hand:").append(hand[i]).append(",search:").append(search[j])
                        .toString());
                if (hand[i] == search[j]) {
                    matches++;
                }
            }
        }
        System.out.println("CompareQ:" + matches);
        return matches;
    }

    /** Compares two hands of {@code count} cards: 1 if the first ranks higher, 2 if the second does, else 0. */
    public static int compareHands(int[] first, int[] second, int count) {
        int secondResult = 2;
        int[][] firstGroups = new int[9][30];
        int[] firstGroupCounts = new int[9];
        int[][] secondGroups = new int[9][30];
        int[] secondGroupCounts = new int[9];
        int[] scratch = new int[13];
        // Both hands are sorted into nine combination kinds. Each group row holds indices into its
        // own hand, not cards, so first[firstGroups[g][k]] is the card. The two calls share one
        // scratch array.
        solver.analyze(first, count, count, firstGroups, firstGroupCounts, 20, scratch);
        solver.analyze(second, count, count, secondGroups, secondGroupCounts, 20, scratch);
        int[] hasFiveCardCombo = new int[2];
        int index;
        // Only five-card hands can set these flags. They record whether a hand has any kind found
        // at compareOrder[3] to compareOrder[7]. For 2, 3 or 4 cards both stay 0.
        for (index = 3; index < 8; index++) {
            if (count == 5 && firstGroupCounts[compareOrder[index]] > 0) {
                hasFiveCardCombo[0] = 1;
            }
            if (count == 5 && secondGroupCounts[compareOrder[index]] > 0) {
                hasFiveCardCombo[1] = 1;
            }
        }
        int order;
        // For three cards, the first of orders 2, 1, 0 that either hand has decides, and the hand
        // with more of it wins. On a tie, the card comparison below starts again from order 2.
        if (count == 3 && count == 3) {
            for (index = 2; index >= 0; index--) {
                int group = compareOrder[index];
                int firstCount = firstGroupCounts[group];
                int secondCount = secondGroupCounts[group];
                if (firstCount + secondCount > 0) {
                    if (firstCount > secondCount) {
                        return 1;
                    }
                    if (firstCount < secondCount) {
                        return secondResult;
                    }
                    break;
                }
            }
            order = 2;
        } else if (count != 3 && count != 2 || count != 5 && count != 4 && count != 2) {
            // For five cards, a five-card kind in only one hand wins outright. If both hands have
            // one, the loop below starts at order 7. If neither does, orders 2 to 0 are checked by
            // count without stopping on ties. Any other count starts the loop at order 0.
            if (count == 5 && count <= 5) {
                int firstFlag = hasFiveCardCombo[0];
                int secondFlag = hasFiveCardCombo[1];
                int flagSum = firstFlag + secondFlag;
                if (flagSum > 0) {
                    if (firstFlag > secondFlag) {
                        return 1;
                    }
                    if (firstFlag < secondFlag) {
                        return secondResult;
                    }
                } else if (flagSum == 0) {
                    for (index = 2; index >= 0; index--) {
                        int group = compareOrder[index];
                        int firstCount = firstGroupCounts[group];
                        int secondCount = secondGroupCounts[group];
                        if (firstCount + secondCount > 0) {
                            if (firstCount > secondCount) {
                                return 1;
                            }
                            if (firstCount < secondCount) {
                                return secondResult;
                            }
                        }
                    }
                }
                order = 7;
            } else {
                order = 0;
            }
        } else {
            int secondFlag = hasFiveCardCombo[1];
            if (secondFlag > 0) {
                return secondResult;
            }
            if (secondFlag == 0) {
                for (index = 2; index >= 0; index--) {
                    int group = compareOrder[index];
                    int firstCount = firstGroupCounts[group];
                    int secondCount = secondGroupCounts[group];
                    if (firstCount + secondCount > 0) {
                        if (firstCount > secondCount) {
                            return 1;
                        }
                        if (firstCount < secondCount) {
                            return secondResult;
                        }
                        break;
                    }
                }
            }
            order = 2;
        }
        // Walks compareOrder downward from the chosen order, skipping kinds neither hand has. At
        // the first kind either hand has, a larger count wins and equal counts go to a card
        // comparison. If no kind is found at all, outcome 0 compares first[0] with second[0].
        while (true) {
            int outcome;
            decided: {
                if (order >= 0) {
                    int group = compareOrder[order];
                    int firstCount = firstGroupCounts[group];
                    int secondCount = secondGroupCounts[group];
                    if (firstCount + secondCount <= 0) {
                        order--;
                        continue;
                    }
                    secondWins: {
                        if (firstCount >= secondCount) {
                            firstWins: {
                                if (firstCount <= secondCount) {
                                    if (firstCount != secondCount) {
                                        order--;
                                        continue;
                                    }
                                    compareTopCard: {
                                        // Orders 0 and 2 compare the group's top card, and 5 and 6
                                        // compare its first card. Orders 3 and 7 use the low and
                                        // high card checks below. Orders 1, 4 and 8 give outcome
                                        // -3, which makes the method return 0.
                                        if (order != 0 && order != 2) {
                                            if (order != 3) {
                                                if (order == 5 || order == 6) {
                                                    break compareTopCard;
                                                }
                                                if (order != 7) {
                                                    outcome = -3;
                                                    break decided;
                                                }
                                            }
                                            // For orders 3 and 7, entry 0 of the group is read as
                                            // the low card and entry 4 as the high card. When
                                            // either low card has rank 1, only the low cards are
                                            // compared, with rank 1 above any other.
                                            int[] firstGroup = firstGroups[group];
                                            int firstLow = first[firstGroup[0]];
                                            int[] secondGroup = secondGroups[group];
                                            int secondLow = second[secondGroup[0]];
                                            int[] ranks = cardRank;
                                            int firstLowRank = ranks[firstLow];
                                            if (firstLowRank != 1 && ranks[secondLow] != 1) {
                                                int firstHigh = first[firstGroup[4]];
                                                int secondHigh = second[secondGroup[4]];
                                                int firstHighRank = ranks[firstHigh];
                                                int secondHighRank = ranks[secondHigh];
                                                if (firstHighRank == secondHighRank) {
                                                    int[] suits = cardSuit;
                                                    if (suits[firstHigh] < suits[secondHigh]) {
                                                        break secondWins;
                                                    }
                                                    break firstWins;
                                                }
                                                // Here a high card of rank 0 beats any other high
                                                // rank. All other high ranks, including 1, compare
                                                // numerically.
                                                if (firstHighRank != 0 && secondHighRank != 0) {
                                                    if (firstHighRank < secondHighRank) {
                                                        break secondWins;
                                                    }
                                                    break firstWins;
                                                }
                                                if (firstHighRank == secondHighRank) {
                                                    int[] suits = cardSuit;
                                                    if (suits[firstHigh] < suits[secondHigh]) {
                                                        break secondWins;
                                                    }
                                                    break firstWins;
                                                }
                                                if (firstHighRank != 0 && secondHighRank == 0) {
                                                    break secondWins;
                                                }
                                                if (firstHighRank == 0 && secondHighRank != 0) {
                                                    break firstWins;
                                                }
                                                outcome = -3;
                                                break decided;
                                            }
                                            int secondLowRank = ranks[secondLow];
                                            if (firstLowRank == secondLowRank) {
                                                int[] suits = cardSuit;
                                                if (suits[firstLow] < suits[secondLow]) {
                                                    break secondWins;
                                                }
                                                break firstWins;
                                            }
                                            if (firstLowRank != 1 && secondLowRank == 1) {
                                                break secondWins;
                                            }
                                            if (firstLowRank == 1 && secondLowRank != 1) {
                                                break firstWins;
                                            }
                                            outcome = -3;
                                            break decided;
                                        }
                                    }
                                    int firstCard;
                                    int secondCard;
                                    // The compared card is entry comboSize[order] - 1 of the
                                    // group. For example, order 2 has size 3, so entry 2 is used.
                                    // Orders 5 and 6 use entry 0 instead.
                                    if (order != 5 && order != 6) {
                                        int[] firstGroup = firstGroups[group];
                                        int size = comboSize[order];
                                        firstCard = first[firstGroup[size - 1]];
                                        secondCard = second[secondGroups[group][size - 1]];
                                    } else {
                                        firstCard = first[firstGroups[group][0]];
                                        secondCard = second[secondGroups[group][0]];
                                    }
                                    int[] ranks = cardRank;
                                    int firstRank = ranks[firstCard];
                                    int secondRank = ranks[secondCard];
                                    if (firstRank == secondRank) {
                                        int[] suits = cardSuit;
                                        if (suits[firstCard] < suits[secondCard]) {
                                            break secondWins;
                                        }
                                    } else if (firstRank >= 2 && secondRank >= 2) {
                                        if (firstRank < secondRank) {
                                            break secondWins;
                                        }
                                    } else {
                                        if (firstRank == 0 && secondRank == 1) {
                                            break secondWins;
                                        }
                                        if (firstRank != 1 || secondRank != 0) {
                                            if (firstRank >= 2 && secondRank < 2) {
                                                break secondWins;
                                            }
                                            if (firstRank >= 2 || secondRank < 2) {
                                                outcome = -3;
                                                break decided;
                                            }
                                        }
                                    }
                                }
                            }
                            // -2 ends the loop and returns 1 for the first hand, -1 returns 2, and
                            // -3 returns 0.
                            outcome = -2;
                            break decided;
                        }
                    }
                    outcome = -1;
                } else {
                    outcome = 0;
                }
            }
            // Neither hand has any kind, so the single cards first[0] and second[0] decide with
            // the same order: 1 over 0 over the rest, and suit on equal rank.
            if (outcome == 0) {
                int firstCard = first[0];
                int secondCard = second[0];
                int[] ranks = cardRank;
                int firstRank = ranks[firstCard];
                int secondRank = ranks[secondCard];
                if (firstRank == secondRank) {
                    int[] suits = cardSuit;
                    if (suits[firstCard] >= suits[secondCard]) {
                        outcome = -2;
                    } else {
                        outcome = -1;
                    }
                } else if (firstRank >= 2 && secondRank >= 2) {
                    if (firstRank >= secondRank) {
                        outcome = -2;
                    } else {
                        outcome = -1;
                    }
                } else if (firstRank == 1 || secondRank != 1) {
                    if (firstRank == 1 && secondRank != 1) {
                        outcome = -2;
                    } else if (firstRank < 2 || secondRank >= 2) {
                        if (firstRank < 2 && secondRank >= 2) {
                            outcome = -2;
                        }
                    } else {
                        outcome = -1;
                    }
                } else {
                    outcome = -1;
                }
            }
            if (outcome == -1) {
                return secondResult;
            }
            if (outcome == -2) {
                break;
            }
            return outcome != -3 && outcome != 0 ? index : 0;
        }
        return 1;
    }
    /** Fills the positions and sizes of the nine layout slots. */
    public static void fillGamepadLayout(int[] xs, int[] ys, int[] widths, int[] heights)
    {
        // Laying out the slots also resets the active key list. The arrays need at least nine
        // entries.
        loadKeyMap();

        xs[0] = 67;
        ys[0] = Canvas2D.layoutHeight - 100 + 15 + 18;

        widths[0] = 130;
        heights[0] = 130;

        // These slots are right-anchored: with layoutWidth 480, slots 1, 2 and 3 land at x 438,
        // 365 and 285.
        xs[1] = Canvas2D.layoutWidth - 51 + 9;
        ys[1] = Canvas2D.layoutHeight - 143 + 15 + 28;

        widths[1] = 37;
        heights[1] = 47;

        xs[2] = Canvas2D.layoutWidth - 146 + 31;
        ys[2] = Canvas2D.layoutHeight - 68 + 15 + 16;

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
        input.setButtonIds(new int[]{12, 14, 7, 17, 10, 8, 16, 10});
    }

    /** Draws a sprite; for frame sprites an alpha of 100 or more replaces the sprite's color with alpha - 200. */
    public static void drawObject(Sprite sprite, int x, int y, int colorOverride)
    {
        if (sprite == null)
            return;

        // Ids above 1000 name frame set imageId - 1000. An alpha of 255 passes 55 as the color
        // value.
        if (sprite.imageId > 1000)
        {
            if (colorOverride < 100)
                spriteBank.drawFrame(sprite.imageId - 1000, sprite.frame, x + sprite.offsetX, y + sprite.offsetY, sprite.color);
            else
                spriteBank.drawFrame(sprite.imageId - 1000, sprite.frame, x + sprite.offsetX, y + sprite.offsetY, colorOverride - 200);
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

    public final void updateEnding()
    {
        switch (subScreen)
        {
            case 0:
                // endingTextScroll drops by one per call until it falls below -5 * screenHeight; with
                // screenHeight 320 that happens at -1601.
                if (endingTextScroll < 0 - screenHeight * 5)
                {
                    subScreen = 2;
                    waitTicks = 5;
                }
                else
                {
                    endingTextScroll--;
                }
                break;

            case 2:
                if (!countDown())
                    subScreen = 3;
                break;

            // subScreen is not changed here, so showTitle() runs on every call while it stays 3.
            // Values other than 0, 2 and 3 do nothing.
            case 3:
                showTitle();
                break;
        }
    }

    /** Per-frame handler — dispatches on current state. */
    public final void updateExitSequence()
    {
        switch (exitStep)
        {
            case 0:
                break;
            // Two-call sequence: 10 may start the loader and moves to 20; 20 sets state 0, sends
            // message 1 and returns to idle 0. Other values are ignored.
            case 10:
                if (adController.enabled)
                    new LoaderThread(adController).start();
                exitStep = 20;
                break;
            case 20:
                setState(0);
                messageHandler.sendEmptyMessage(1);
                exitStep = 0;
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
                        int delay = actor.delay;
                        // While delay is above 0 the actor waits; y starts changing on the tick
                        // after delay reaches 0.
                        if (delay > 0)
                            actor.delay = (byte) (delay - 1);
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
                            if (actor.dx == 0)       actor.sprite.type = 29;
                            else if (actor.dx == 1)  actor.sprite.type = 33;
                            else                     actor.sprite.type = 33;

                            actor.dx = 5;

                            if (actor.target == 0)
                            {
                                waitTicks = 30;
                                stepCounter = 22;
                            }
                        }

                        // The discard entry trails this actor by 98 units; y 200 gives posY 102.
                        discardPile[actor.target].y = actor.y - 90 - 8;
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
                            Actor other = actors[j];
                            if (other.sprite.type == 13 && other.dx == 0)
                            {
                                actor.flags = (short) (actor.flags & ~0x100);
                                // imageId above 1000 makes drawObject draw frame set imageId -
                                // 1000; player 2 gives 1003, drawn as set 3.
                                actor.sprite.imageId = (short) (pickCursor + 1 + 1000);
                                actor.sprite.frame = 7;

                                if (pickCursor == 0)
                                    actor.flags = (short) (actor.flags | 0x800);
                                else
                                    actor.flags = (short) (actor.flags & ~0x800);

                                // Frame 2 replaces frame 7 when the cursor entry is already among
                                // the picks.
                                for (int k = 0; k < 3; k++)
                                    if (opponentCharacters[k] >= 0 && pickCursor == opponentCharacters[k])
                                    { actor.sprite.frame = 2; break; }
                                break;
                            }
                            actor.flags = (short) (actor.flags | 0x100);
                        }
                    }
                    else
                    {
                        // A fixed target follows pick slot target; an empty slot (-1) sets 0x100.
                        if (opponentCharacters[actor.target] < 0)
                            actor.flags = (short) (actor.flags | 0x100);
                        else
                        {
                            actor.flags = (short) (actor.flags & ~0x100);
                            actor.sprite.imageId = (short) (opponentCharacters[actor.target] + 1 + 1000);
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
                    int delay = actor.delay;
                    // Flag 0x100 clears on the tick delay reaches 0; the floor clamp applies only
                    // on later ticks.
                    if (delay > 0)
                    {
                        delay--;
                        actor.delay = (byte) delay;
                        if (delay == 0)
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
                    int delay = actor.delay;
                    if (delay > 0)
                        actor.delay = (byte) (delay - 1);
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
        int gap = activeCount / 2;

        while (gap > 0)
        {
            for (int start = 0; start < gap; start++)
            {
                for (int i = start + gap; i < activeCount; i += gap)
                {
                    for (int j = i - gap; j >= start; j -= gap)
                    {
                        if (actors[j].depth <= actors[j + gap].depth)
                            break;

                        // Contents are exchanged through temp with copyActor rather than by
                        // swapping array references.
                        copyActor(temp, actors[j]);
                        copyActor(actors[j], actors[j + gap]);
                        copyActor(actors[j + gap], temp);
                    }
                }
            }

            gap /= 2;
        }

        temp.sprite = null;
    }

    /** Advances the selection screen; up to three entries can be picked. */
    public final void updatePickScreen()
    {
        int removal;

        switch (pickState)
        {
            case 0:
                clearEntities();
                pressStep = 0;
                lastCursor = -1;

                pickCursor = 0;
                pickState = 1;
                choice = 0;

                updateEntities();
                break;

            // One-call pause: 1 advances to 2, and 5 advances to 6.
            case 1:
            case 5:
                pickState++;
                break;

            case 2:
                if (!countDown())
                {
                    // Only the lowest pressed index is taken, so the state advances once per call.
                    for (int i = 0; i < GameData.OPPONENTS; i++)
                        if (input.isPressed(pickKeys[i]))
                        {
                            soundPlayer.play(17);
                            pickCursor = i;
                            pickState++;
                            break;
                        }
                }

                updateEntities();
                break;

            case 3:
                // The first press on an entry only moves the cursor; pressing the same entry again
                // toggles its pick.
                if (lastCursor == pickCursor)
                {
                    removal = -1;
                    if (pickCount > 0)
                        for (int i = 0; i < pickCount; i++)
                            if (opponentCharacters[i] == pickCursor)
                            {
                                // Removal shifts later picks down and fills the end with -1: [4,
                                // 1, 6] minus 4 gives [1, 6, -1] with pickCount 2.
                                for (int j = i; j < pickCount - 1; j++)
                                    opponentCharacters[j] = opponentCharacters[j + 1];

                                opponentCharacters[pickCount - 1] = -1;
                                pickCount--;
                                removal = -2;
                                pickState--;
                                break;
                            }

                    if (pickCount < 3 && removal == -1)
                    {
                        opponentCharacters[pickCount] = pickCursor;
                        pickCount++;
                        // The third pick goes straight to the confirm state 4.
                        if (pickCount == 3)
                        {
                            pickState = 4;
                            break;
                        }

                        pickState--;
                    }
                    break;
                }

                lastCursor = pickCursor;
                pickState--;
                break;

            case 4:
                // Key 12 clears all picks and returns to picking; key 13 keeps them and leads to
                // state 6. If both keys are pressed in one call, 13 sets the path but the picks
                // are already cleared.
                if (input.isPressed(12))
                {
                    pickCount = 0;
                    for (int j = 0; j < 3; j++)
                        opponentCharacters[j] = -1;
                    soundPlayer.play(16);
                    choice = 0;
                    pickState = 8;
                }

                if (input.isPressed(13))
                {
                    soundPlayer.play(16);
                    choice = 1;
                    pickState = 8;
                }
                break;

            // The state stays 6, so subState = 2 and unloadAndGC() repeat on each call.
            case 6:
                subState = 2;
                unloadAndGC();
                break;

            case 7:
                updateEntities();
                break;

            case 8:
                // Four calls of animation. drawPickScreen sees pressStep only as 0..3, because 4
                // resets in the same call.
                pressStep++;
                if (pressStep > 3)
                {
                    pressStep = 0;
                    waitTicks = 3;
                    pickState++;
                }
                break;

            case 9:
                if (!countDown())
                {
                    if (choice == 0)
                        pickState = 2;
                    else
                        pickState = 6;

                    pressStep = 0;
                }
                break;
        }
    }

    /** Draws the selection screen. */
    public final void drawPickScreen()
    {
        Bitmap img = spriteBank.getImage(BITMAP_SWIPE);
        // Copies are spaced width - 2 apart, so neighbours overlap by 2 pixels; Canvas2D.width 480
        // and width 102 give 5 copies reaching x 500.
        for (int m = 0; m < Canvas2D.width / (img.getWidth() - 2) + 1; m++)
            canvas.drawBitmap(img, (img.getWidth() - 2) * m, 0);

        drawSprites(-2000);

        img = spriteBank.getImage(BITMAP_AVL);
        canvas.drawBitmap(img, 0, 0);

        img = spriteBank.getImage(99);

        canvas.drawBitmap(img, 6, 1);

        img = spriteBank.getImage(103);
        canvas.drawBitmap(img, Canvas2D.width - img.getWidth(), 14);
        int frameX = Canvas2D.width - img.getWidth() / 2;

        frameX -= 23;
        if (pickCursor == 4)
            frameX -= 19;

        spriteBank.drawFrame(pickCursor + 2, 2, frameX, 2, 0);
        spriteBank.drawFrame(pickCursor + 2, 4, screenWidth >> 1, 200, 0);
        frameX = Canvas2D.width - 70;
        spriteBank.drawFrame(pickCursor + 2, 15, frameX, Canvas2D.height, 0);

        // pickCursor and the pick values index buttonXPositions and buttonYPositions, so they must
        // stay within 0..6.
        for (int m = 0; m < GameData.OPPONENTS; m++)
        {
            img = spriteBank.getImage(287 + m);
            canvas.drawBitmap(img, buttonXPositions[m] - 1, buttonYPositions[m] - 2);
        }

        img = spriteBank.getImage(106);
        for (int m = 0; m < 3; m++)
            if (opponentCharacters[m] >= 0)
                canvas.drawBitmap(img, buttonXPositions[opponentCharacters[m]] - 1, buttonYPositions[opponentCharacters[m]] - 2);

        // The cursor frame is drawn after the pick markers so it stays on top.
        img = spriteBank.getImage(109);
        canvas.drawBitmap(img, buttonXPositions[pickCursor] - 1, buttonYPositions[pickCursor] - 2);

        // Three pick rows sit at y 220, 255 and 290. Each is eight 24-pixel slices plus an end
        // piece at x 192.
        int rowY = 220;
        for (int m = 0; m < 3; m++)
        {
            img = spriteBank.getImage(BITMAP_AVS);
            for (int slice = 0; slice < 8; slice++)
                canvas.drawRegion(img, 13, 0, 24, 29, slice * 24, rowY);

            canvas.drawRegion(img, 24, 0, 25, 29, 192, rowY);
            img = spriteBank.getImage(101);
            if (opponentCharacters[m] >= 0)
            {
                spriteBank.drawFrame(opponentCharacters[m] + 2, 2, 90, rowY, 0);
            }
            else
            {
                canvas.drawBitmap(img, 55, rowY);
            }

            rowY += 35;
        }

        for (int m = 0; m < 3; m++)
        {
            rowY = m * 35;
            if (opponentCharacters[m] >= 0)
            {
                if (m == 1)
                {
                    spriteBank.drawFrame(opponentCharacters[m] + 2, 4, 60, rowY + 220 + 30, 0);
                }
                else
                {
                    spriteBank.drawFrame(opponentCharacters[m] + 2, 4, 25, rowY + 220 + 30, 0);
                }
            }
        }

        if (pickState == 4 || pickState >= 8)
        {
            if (choice == 1)
            {
                img = spriteBank.getImage(17);
                canvas.setAlpha(255 - pressStep * 80);
                // The chosen button loses 80 alpha and grows by 0.2 per step: step 3 gives alpha
                // 15 and scale 1.6. Alpha returns to 255 so later draws are unaffected.
                canvas.drawScaled(img, Canvas2D.width - 230, Canvas2D.height - 40, pressStep * 0.2F + 1.0F, pressStep * 0.2F + 1.0F);
                canvas.setAlpha(255);
                img = spriteBank.getImage(56);
                canvas.drawBitmap(img, Canvas2D.width - 110, Canvas2D.height - 40);
            }
            else
            {
                img = spriteBank.getImage(17);
                canvas.drawBitmap(img, Canvas2D.width - 230, Canvas2D.height - 40);
                img = spriteBank.getImage(56);
                canvas.setAlpha(255 - pressStep * 80);
                canvas.drawScaled(img, Canvas2D.width - 110, Canvas2D.height - 40, pressStep * 0.2F + 1.0F, pressStep * 0.2F + 1.0F);
                canvas.setAlpha(255);
            }
        }
    }

    public final void updateDefeat()
    {
        switch (stepCounter)
        {
            case 0:
                stepCounter = 1;
                pressStep = 0;
                break;

            case 1:
                // messageWindowColumns grows by 2 per call and is clamped to 10; from 0 that takes 5 calls.
                messageWindowColumns += 2;
                if (messageWindowColumns >= 10)
                {
                    messageWindowColumns = 10;
                    waitTicks = 30;
                    stepCounter = 2;
                }
                break;

            case 2:
                // Input is read only once countDown() returns false; stepCounter stays 2 here.
                if (!countDown() && input.isPressed(10))
                {
                    soundPlayer.play(16);
                    switchMenu(titleMenuScreen, true);
                    gameMode = 5;
                }
                break;

            case 3:
                if (input.isPressed(10))
                {
                    defeatChoice = 0;
                    stepCounter = 4;
                    soundPlayer.play(16);
                }
                else if (input.isPressed(8))
                {
                    stepCounter = 4;
                    defeatChoice = 1;
                    soundPlayer.play(16);
                }
                break;

            case 4:
                pressStep++;
                if (pressStep > 3)
                {
                    pressStep = 0;
                    if (defeatChoice == 0)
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

	public final void drawDefeatMessage() {
		// The defeat window appears only once messageWindowColumns is above 6.
		if (messageWindowColumns > 6) {
			MessageBundle.drawWindow((Canvas2D.width - 315) / 2, (Canvas2D.height - 180) / 2, 15, 10, 0, 18);
			// messageText is one shared buffer, cleared before each message is built.
			messageText.delete(0, messageText.length());
			messageText.append("玩家慘敗");
			// Shift binds looser than + and -, so x = (width + 4 - textWidth) / 2; width 480 with
			// text 100 gives 192.
			canvas.drawString(messageText.toString(), Canvas2D.width + 4 - Canvas2D.textWidth(messageText.toString()) >> 1, (Canvas2D.height - 40) >> 1, Canvas2D.rgb(250, 250, 250), Canvas2D.rgb(20, 0, 200));
			messageText.delete(0, messageText.length());
			messageText.append("點擊畫面後回標題畫面");
			canvas.drawString(messageText.toString(), Canvas2D.width + 4 - Canvas2D.textWidth(messageText.toString()) >> 1, ((Canvas2D.height - 40) >> 1) + 20, Canvas2D.rgb(250, 250, 250), Canvas2D.rgb(20, 0, 200));
		}
	}

	/**
	 * Advances the help screen: 0 opens it, 10 scrolls with keys 8/9 and
	 * closes on key 10, 40 waits for key 10, 45/80 grow the button until it
	 * is closed (100).
	 *
	 * @return {@code true} once the help screen is closed
	 */
	public final boolean updateHelp() {
		int current = helpState;
		if (current == 0) {
			helpState = 10;
			scrollY = 0;
			scrollX = 0;
			helpLine = 0;
		} else if (current == 10) {
			if (input.isPressed(10)) {
				helpState = 80;
				scale = 1.2F;
			} else {
				if (input.isPressed(8)) {
					if (helpLine > 0) {
						helpLine = helpLine - 1;
					}
				}
				if (input.isPressed(9)) {
					// helpLine stays between 0 and helpLineCount inclusive.
					if (helpLine < maxHelpLine) {
						helpLine = helpLine + 1;
					}
				}
			}
		} else if (current == 40) {
			if (input.isPressed(10)) {
				helpState = 45;
				scale = 1.2F;
				// Only the path through state 40 plays a sound; closing from state 10 does not.
				soundPlayer.play(16);
			}
		} else if (current == 45 || current == 80) {
			// Starting at 1.2, the button grows by 0.3 each call and the screen closes once the
			// scale reaches 1.5.
			if ((scale += 0.3F) >= 1.5F) {
				helpState = 100;
			}
		} else if (current == 100) {
			return true;
		}
		return false;
	}

	public final void drawHelp() {
		// Nothing is drawn after the help screen has closed.
		if (helpState == 100) {
			return;
		}
		Bitmap background = SpriteBank.getImage(11);
		canvas.drawBitmap(background, 0, 0);
		Bitmap button = SpriteBank.getImage(212);
		float scale = this.scale;
		canvas.drawScaled(button, Canvas2D.width - 77, Canvas2D.height - 40, scale, scale);
		int width = Canvas2D.width;
		// This always comes to 15, whatever the screen width.
		int leftMargin = (width - (width - 30)) / 2;
		Bitmap arrows = SpriteBank.getImage(BITMAP_CHESS);
		canvas.drawFrame(arrows, 0, 21, 25, 6, 9);
		// The lower arrow sits 27 pixels above the bottom of the logical height.
		canvas.drawFrame(arrows, 1, 21, 25, 6, screenHeight - 16 - 11);
		canvas.drawTextBlock(GameData.helpText, 30, 300, helpLine, 20, leftMargin + 20, 50, Canvas2D.rgb(248, 174, 0));
	}

    public final void startApp() {
        System.out.println("start app:");
        isLoading = false;
        framesSuspended = false;
        input.reset();
        if (!started) {
            started = true;
        }
        game = GirlsBig2Lite.instance;
        // Any exception in this block is printed, and startup goes on with the code below it.
        try {
            paused = true;
            // logoStep works as the loading phase; initIfReady does nothing until it reaches 3.
            logoStep = 0;
            initialized = false;
            setState(1);
            int[] layoutX = new int[10];
            int[] layoutY = new int[10];
            int[] layoutW = new int[10];
            int[] layoutH = new int[10];
            fillGamepadLayout(layoutX, layoutY, layoutW, layoutH);
            Canvas2D.setTouchBoxes(layoutX, layoutY, layoutW, layoutH);
            InputState.activity = gameActivity;
            for (int i = 0; i < InputState.KEY_COUNT; i++) {
                // Every key slot is cleared so no press from before the start carries over.
                input.keyStates[i] = 0;
                input.keyTimes[i] = 0L;
                input.pressCounts[i] = 0;
                input.releaseCounts[i] = 0;
                input.repeatCounts[i] = 0;
            }
            InputState.setScreenWidth(320);
            InputState.setScreenWidth(Canvas2D.deviceWidth);
            InputState.setHitBoxes(Canvas2D.boxX, Canvas2D.boxY, Canvas2D.boxW, Canvas2D.boxH);
            configureInput();
            screenWidth = Canvas2D.width;
            screenHeight = Canvas2D.height;
            soundPlayer.enabled = false;
            soundPlayer.activity = gameActivity;
            soundPlayer.musicId = com.wagame.GirlsBig2Lite.R.raw.m00;
            new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            imagePreloader.setInput(input);
            // Entities are cleared here and again after the tables below are built.
            clearEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no "cfg" record, settingsRecord keeps the values it already held.
        if (InputState.exists("cfg")) {
            InputState.readStore(settingsRecord.length, settingsRecord);
        }

        soundSetting = settingsRecord[0] == 1;
        ByteUtil.region = 1;

        volume = settingsRecord[2];
        // A negative saved volume leaves the system music volume unchanged.
        if (volume >= 0) GirlsBig2Lite.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        soundPlayer.init();
        soundPlayer.soundOn = soundSetting;

        Clock.running = false;
        Clock.startTime = 0L;
        Clock.lastTick = 0L;
        Clock.speed = 1L;
        Clock.pauseTime = 0L;
        Clock.elapsed = 0L;
        Clock.offset = 0L;
        Clock.ticks = 0;
        Clock.speed = 32L;

        Context context = gameActivity;
        if (ByteUtil.region < 0) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String simCountryCode = telephony.getSimCountryIso();
                System.out.println("Locale code:" + simCountryCode);
                if (simCountryCode.equals("tw")) {
                    ByteUtil.region = 1;
                }
            }
        }

        SpriteBank.input = input;
        SpriteBank.canvas = canvas;
        SpriteBank.byteUtil = byteUtil;
        // All 2048 image slots are emptied before any loading, so no image from an earlier start
        // is reused.
        for (int i = 0; i < 2048; i++) {
            SpriteBank.images[i] = null;
            SpriteBank.imageData[i] = null;
        }

        for (int i = 0; i < 128; i++) SpriteBank.releaseSprite(i);

        for (int i = 0; i < 6; i++) SpriteBank.sheets[i] = null;
        for (int i = 0; i < 10; i++) {
            SpriteBank.rawData[i] = null;
        }

        // Luminance weights (11% / 59% / 30%) per 8-bit channel value
        SpriteBank.lumaTable = null;
        // Integer division truncates: at i = 255 the weights are 28, 150 and 76, which sum to 254.
        SpriteBank.lumaTable = new int[3][256];
        for (int i = 0; i < 256; i++) {
            SpriteBank.lumaTable[0][i] = 11 * i / 100;
            SpriteBank.lumaTable[1][i] = 59 * i / 100;
            SpriteBank.lumaTable[2][i] = 30 * i / 100;
        }

        try {
            // Requests a collection after the resource references above are dropped and waits 50
            // ms; any interruption is ignored.
            System.gc();
            Thread.sleep(50L);
        } catch (Exception e) {}
        AudioController.canvas = canvas;
        AudioController.loader = spriteBank;
        screenTransition.mode = 10;
        imagePreloader.setInput(input);
        MessageBundle.graphics = canvas;
        MessageBundle.imageCache = spriteBank;
        MessageBundle.inputState = input;
        MessageBundle.uiHelper = imagePreloader;
        MessageBundle.settings = byteUtil;
        opponentDialog.marginX = 3;
        opponentDialog.marginY = 3;
        opponentDialog.flags = 0x01000000;
        opponentDialog.label = null;
        gameData.dialog = opponentDialog;

        // /misc.dat: a table of 16-bit section offsets at the start, one section per table below
        byte[] misc = InputState.readResource("/misc.dat");

        // The file begins with 2-byte section offsets at 0, 2, 4 … 16; each section's values start
        // 2 bytes past its offset.
        short offset = InputState.readShort(0, misc);
        GameData.header = new int[5];
        int pos = 2;
        for (int i = 0; i < 5; i++) { GameData.header[i] = InputState.readShort(offset + pos, misc); pos += 2; }
        GameData.baseValue = GameData.header[0];
        bestScore = GameData.header[2];

        offset = InputState.readShort(2, misc);
        int n = GameData.STAGES;
        GameData.scoreRates = new int[n];
        pos = 2;
        for (int i = 0; i < n; i++) { GameData.scoreRates[i] = InputState.readShort(offset + pos, misc); pos += 2; }

        offset = InputState.readShort(4, misc);
        GameData.winRates = new int[n];
        pos = 2;
        for (int i = 0; i < n; i++) { GameData.winRates[i] = InputState.readShort(offset + pos, misc); pos += 2; }
        offset = InputState.readShort(6, misc);
        GameData.bonusRates = new int[n];
        pos = 2;
        for (int i = 0; i < n; i++) { GameData.bonusRates[i] = InputState.readShort(offset + pos, misc); pos += 2; }

        offset = InputState.readShort(8, misc);
        // The count is one unsigned byte at offset + 2: "+ 256 & 0xff" groups as (b + 256) & 0xff,
        // so a stored byte of -3 gives 253 rows, never a negative size.
        n = misc[2 + offset] + 256 & 0xff;
        GameData.playChance = new int[n][GameData.STAGES];
        pos = 3;
        for (int i = 0; i < n; i++) {
            // Each row starts with a 2-byte field that is skipped, then 12 shorts follow, so a row
            // takes 26 bytes after the count byte.
            pos += 2;
            for (int j = 0; j < GameData.STAGES; j++) {
                GameData.playChance[i][j] = InputState.readShort(offset + pos, misc);
                pos += 2;
            }
        }

        offset = InputState.readShort(10, misc);
        // Same unsigned row count and 26-byte row layout as the play-chance table above.
        n = misc[2 + offset] + 256 & 0xff;
        GameData.aiThresholds = new int[n][GameData.STAGES];
        pos = 3;
        for (int i = 0; i < n; i++) {
            pos += 2;
            for (int j = 0; j < GameData.STAGES; j++) {
                GameData.aiThresholds[i][j] = InputState.readShort(offset + pos, misc);
                pos += 2;
            }
        }

        offset = InputState.readShort(12, misc);
        // Each record is a 2-byte marker followed by three x/y byte pairs, 8 bytes in all.
        n = misc[2 + offset] + 256 & 0xff;
        GameData.pointsX = new byte[n][3];
        GameData.pointsY = new byte[n][3];
        pos = 3;
        short marker;
        for (int i = 0; i < n; i++) {
            marker = InputState.readShort(offset + pos, misc);
            pos += 2;
            // each record must start with the marker 0x1e
            if (marker != 0x1e) break;

            for (int j = 0; j < 3; j++) {
                GameData.pointsX[i][j] = misc[offset + pos];
                GameData.pointsY[i][j] = misc[offset + pos + 1];
                pos += 2;
            }
        }

        offset = InputState.readShort(14, misc);
        n = 8;
        GameData.stageFlags = new int[n];
        pos = 2;
        // Values are sign-extended from byte, so a stored 200 reads as -56.
        for (int i = 0; i < n; i++) { GameData.stageFlags[i] = misc[offset + pos]; pos += 1; }

        n = GameData.OPPONENTS;
        offset = InputState.readShort(16, misc);
        pos = 2;
        for (int i = 0; i < n; i++) {
            GameData.singleTwoChance[i] = misc[offset + pos];
            // The three chance tables are 16-byte blocks, each 16 bytes after the last; only the
            // first 7 entries of each are read.
            GameData.keepTwoChance[i] = misc[offset + pos + 16];
            GameData.lowestChance[i] = misc[offset + pos + 32];
            pos += 1;
        }

        GameData.title = MessageBundle.loadMessage(1);
        GameData.subtitle = MessageBundle.loadMessage(2);
        MessageBundle.loadMessage(3);
        GameData.helpText = MessageBundle.loadMessage(5);

        // Texts 10..12 hold 16 entries each, ended by "%Q"; lines within an entry are split by "%N"
        GameData.dialogueLines = new String[3][17][];
        String[] parts = new String[20];
        for (int set = 0; set < 3; set++) {
            String text = MessageBundle.loadMessage(set + 10);
            int start = 0;
            for (int entryIndex = 0; entryIndex < 16; entryIndex++) {
                // Every one of the 16 entries must end in "%Q"; if one is missing, indexOf gives
                // -1 and substring throws.
                int end = text.indexOf("%Q", start);
                String entry = text.substring(start, end);
                start = end + 2;
                int from = 0;
                int search = 0;
                int count = 1;
                while (true) {
                    int split = entry.indexOf("%N", search);
                    // A "%N" at index 0 of an entry stops the split rather than acting as a
                    // separator.
                    if (split <= 0) {
                        break;
                    }
                    // parts holds 20 lines, so an entry may contain at most 19 "%N" separators.
                    parts[count - 1] = entry.substring(from, split);
                    count++;
                    from = split + 2;
                    search = from;
                }
                parts[count - 1] = entry.substring(from, entry.length());
                // Each entry gets its own array of exactly count lines, so reusing parts for the
                // next entry does not change it. Slot 16 of each set is never filled.
                GameData.dialogueLines[set][entryIndex] = new String[count];
                for (int i = 0; i < count; i++) {
                    GameData.dialogueLines[set][entryIndex][i] = parts[i];
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            (sprites[i] = new Enemy()).sprite = new Sprite();
        }
        Enemy.canvas = canvas;
        Enemy.bank = spriteBank;

        for (int i = 0; i < 20; i++)
            drawObjects[i] = new Sprite();
        for (int i = 0; i < 104; i++) {
            cardObjects[i] = new Actor2();
            cardObjects[i].state = 0;
        }
        for (int i = 0; i < 104; i++) {
            cardObjects[i] = new Actor2();
        }
        for (int i = 0; i < 13; i++) {
            discardPile[i] = new Actor2();
            discardPile[i].depth = 8;
        }
        leftPanel.graphics = canvas;
        leftPanel.resources = spriteBank;
        gameButtons.graphics = canvas;
        gameButtons.resources = spriteBank;

        for (int i = 0; i < 5; i++) {
            effects[i] = new Effect();
        }
        for (int i = 0; i < 3; i++) {
            backgrounds[i] = new ByteUtil();
            for (int j = 0; j < 3; j++) tiles[i][j] = new Cell();
        }

        imagePreloader.setInput(input);

		// Lazily generate card number/suit lookup tables
		if (cardSuit == null) {
			cardSuit = new int[100];
			cardRank = new int[100];
			for (int i = 0; i < 100; i++) {
				cardSuit[i] = i / 13;
				cardRank[i] = i % 13;
			}
		}

        clearEntities();

        gameMode = 0;

        System.out.println("from start!");
        adController = GirlsBig2Lite.instance.adController;
	}

    /**
	 * @return {@code true} once first-time initialisation has finished.
	 */
	public final boolean isInitialized() {
		return initialized;
	}

    /**
	 * Finishes first-time initialisation once the loading phase has reached 3.
	 */
	public final void initIfReady() {
		// Until this phase is reached, initialized stays false, as startApp set it.
		if (logoStep == 3) {
			System.out.println("first init");
			releaseSprites();
			roundRules = new Font();
			logo = null;
			initialized = true;
		}
	}

    // Updates the renderer for the current menu/game state and input.
    public final void updateStageScreen() {
        // Scratch array, first for original seat indices, later reused as a conflict counter in
        // the kind search.
        int[] seatsByScore = new int[4];
        switch (subState) {
            case 0:
                switch (stepCounter) {
                    case 1:
                        grid = new int[4][2];

                        // grid[i][0] is 1 for a seat that stays and 0 for one that sits out; seats
                        // that stay count as finished in steps 2 and 3.
                        for (int i = 0; i < 4; i++) {
                            grid[i][0] = 1;
                        }

                        if (stageStarted == 0 && stageIndex > 0) {
                            for (int i = 0; i < 4; i++) {
                                seatsByScore[i] = i;
                            }

                            // grid[i][1] keeps the unsorted labels so they can be restored once
                            // the sort has found the lowest one.
                            for (int i = 0; i < 4; i++) {
                                grid[i][1] = seatScores[i];
                            }

                            // Descending sort of seatScores that swaps seatsByScore alongside,
                            // so seatsByScore ends up holding original seats by score; for
                            // scores {5, 2, 8, 1} it becomes {2, 0, 1, 3}. Ties keep the lower
                            // index first.
                            for (int i = 0; i < 3; i++) {
                                for (int j = i + 1; j < 4; j++) {
                                    if (seatScores[i] < seatScores[j]) {
                                        int lowerScore = seatScores[i];
                                        seatScores[i] = seatScores[j];
                                        seatScores[j] = lowerScore;
                                        int index = seatsByScore[i];
                                        seatsByScore[i] = seatsByScore[j];
                                        seatsByScore[j] = index;
                                    }
                                }
                            }

                            for (int i = 0; i < 4; i++) {
                                seatScores[i] = grid[i][1];
                            }

                            for (int i = 0; i < 4; i++) {
                                grid[i][0] = 1;
                            }

                            // The player with the lowest score sits out.
                            if (seatsByScore[3] >= 1) {
                                grid[seatsByScore[3] - 1][0] = 0;
                                sprites[seatsByScore[3] - 1].flags |= 16;
                            }
                        }

                        // Step 2 runs next, once case 5 sees the timer in its window.
                        selectedIndex = 2;
                        stepCounter = 5;
                        ByteUtil.timer = 20;
                        break;
                    case 2: {
                        // Moves the sitting-out sprites off screen; each bit marks a finished sprite.
                        int done = 0;

                        for (int i = 0; i < 3; i++) {
                            if (grid[i][0] > 0) {
                                if (i == 0) {
                                    done |= 1;
                                } else if (i == 1) {
                                    done |= 2;
                                } else if (i == 2) {
                                    done |= 4;
                                }
                                continue;
                            }

                            if (i == 0) {
                                Enemy sprite = sprites[i];
                                if (sprite.posX > -100) {
                                    sprite.posX -= 16;
                                } else {
                                    done |= 1;
                                }
                            } else if (i == 1) {
                                Enemy sprite = sprites[i];
                                if (sprite.posY > -100) {
                                    sprite.posY -= 16;
                                } else {
                                    done |= 2;
                                }
                            } else if (i == 2) {
                                Enemy sprite = sprites[i];
                                if (sprite.posX < Canvas2D.width + 100) {
                                    sprite.posX += 16;
                                } else {
                                    done |= 4;
                                }
                            }
                        }

                        if (done == 7) {
                            if (stageStarted == 0 && stageIndex > 0) {
                                for (int i = 0; i < 4; i++) {
                                    seatScores[i] = GameData.startingScores[stageIndex];
                                }
                            }

                            sprites[3].score = seatScores[0];

                            for (int i = 0; i < 3; i++) {
                                Enemy sprite = sprites[i];
                                sprite.score = seatScores[i + 1];
                                sprite.flags &= ~0x10;
                                if (grid[i][0] <= 0) {
                                    // Kinds are stored 1-based on the sprite and 0-based in
                                    // GameData.replacementCounts, hence the minus one.
                                    GameData.replacementCounts[sprite.kind - 1]++;

                                    // Pick the highest kind not in use and used fewer than three times.
                                    for (int kind = GameData.OPPONENTS - 1; kind >= 0; kind--) {
                                        // The old kind is still in opponentCharacters[i], so it counts as
                                        // in use and is never picked again; if every kind
                                        // conflicts, opponentCharacters[i] keeps its old value.
                                        seatsByScore[0] = 0;
                                        for (int k = 0; k < opponentCharacters.length; k++) {
                                            if (opponentCharacters[k] == kind) {
                                                seatsByScore[0]++;
                                            }
                                        }

                                        if (GameData.replacementCounts[kind] >= 3) {
                                            seatsByScore[0]++;
                                        }

                                        if (seatsByScore[0] == 0) {
                                            opponentCharacters[i] = kind;
                                            // Setting kind to -1 ends the search after the first,
                                            // highest free kind.
                                            kind = -1;
                                        }
                                    }

                                    Enemy replacement = sprites[i];
                                    replacement.kind = opponentCharacters[i] + 1;
                                    replacement.state = 9;
                                    replacement.showPose(0, -1);
                                    if (opponentEntryCount < opponentEntryMarks.length) {
                                        opponentEntryMarks[opponentEntryCount] = 99;
                                    }

                                    // opponentEntryCount grows even when opponentEntryMarks is full, so it can
                                    // exceed opponentEntryMarks.length; it is saved as a single byte.
                                    ++opponentEntryCount;
                                }
                            }

                            stepCounter = 5;
                            selectedIndex = 3;
                            ByteUtil.timer = 20;
                        }
                        break;
                    }
                    case 3: {
                        // Moves the sprites back to their places; each bit marks a finished sprite.
                        int done = 0;

                        for (int i = 0; i < 3; i++) {
                            if (grid[i][0] > 0) {
                                if (i == 0) {
                                    done |= 1;
                                } else if (i == 1) {
                                    done |= 2;
                                } else if (i == 2) {
                                    done |= 4;
                                }
                                continue;
                            }

                            if (i == 0) {
                                Enemy sprite = sprites[i];
                                sprite.posX += 16;
                                // Each step is 16 pixels; snapping once within one step of the
                                // target means the sprite never overshoots its card position.
                                if (sprite.posX + 16 >= seatXPositions[i]) {
                                    sprite.posX = seatXPositions[i];
                                    done |= 1;
                                }
                            }

                            if (i == 2) {
                                Enemy sprite = sprites[i];
                                sprite.posX -= 16;
                                if (sprite.posX - 16 <= seatXPositions[i]) {
                                    sprite.posX = seatXPositions[i];
                                    done |= 4;
                                }
                            }

                            if (i == 1) {
                                Enemy sprite = sprites[i];
                                sprite.posY += 16;
                                if (sprite.posY + 16 >= seatYPositions[i]) {
                                    sprite.posY = seatYPositions[i];
                                    done |= 2;
                                }
                            }
                        }

                        if (done == 7) {
                            stepCounter = 4;
                        }
                        break;
                    }
                    // Timer starts at 85 with selectedIndex 1, so case 5 sets subState to 1 within a few
                    // ticks.
                    case 4:
                        ByteUtil.timer = 85;
                        stepCounter = 5;
                        selectedIndex = 1;
                        break;
                    // Waiting state: when ByteUtil.timer is in 30..60 it jumps to step selectedIndex,
                    // and at 90 or more it switches subState to selectedIndex instead.
                    case 5:
                        if (ByteUtil.timer >= 30 && ByteUtil.timer <= 60) {
                            stepCounter = selectedIndex;
                        }

                        if (ByteUtil.timer >= 90) {
                            subState = selectedIndex;
                        }
                        break;
                    case 8:
                        showTitle();
                        break;
                    case 10:
                        ++stepCounter;
                        break;
                    case 11:
                        // Same as step 4, but starting at 89 so the switch to subState 1 happens
                        // almost at once.
                        ByteUtil.timer = 89;
                        stepCounter = 5;
                        selectedIndex = 1;
                        break;
                }
                break;
            case 1:
                // Runs once every 64 timer values, nudging the current slot's sprite while its
                // score is positive.
                if ((ByteUtil.timer & 63) == 0) {
                    int opponentSlot = leftSlot.getSlot();
                    if (seatScores[opponentSlot + 1] > 0) {
                        sprites[opponentSlot].showPose(3, 30);
                    }
                }

                if (input.isPressed(10)) {
                    chosenButton = 1;
                    soundPlayer.play(16);
                    if (!loaded && !freeMode) {
                        // Serialize the game state into the save buffer.
                        saveData[0] = 40;
                        int startPos = 1;

                        int i;
                        for (i = 0; i < 3; ++i) {
                            ByteUtil.writeInt(opponentCharacters[i], saveData, startPos);
                            startPos += 4;
                        }

                        for (i = 0; i < 4; ++i) {
                            ByteUtil.writeInt(seatScores[i], saveData, startPos);
                            startPos += 4;
                        }

                        for (i = 0; i < 15; ++i) {
                            ByteUtil.writeInt(characterTotals[i][0], saveData, startPos);
                            startPos += 4;
                        }

                        for (i = 0; i < 15; ++i) {
                            ByteUtil.writeInt(characterTotals[i][1], saveData, startPos);
                            startPos += 4;
                        }

                        ByteUtil.writeInt(roundRules.stake, saveData, startPos);
                        startPos += 4;
                        ByteUtil.writeInt(roundRules.cardValue, saveData, startPos);
                        startPos += 4;
                        ByteUtil.writeInt(stageIndex, saveData, startPos);
                        startPos += 4;
                        ByteUtil.writeInt(stageStarted, saveData, startPos);
                        startPos += 4;
                        if (freeMode) {
                            // This branch only runs when freeMode is false, so the byte written
                            // here is 0.
                            saveData[startPos] = 1;
                        } else {
                            saveData[startPos] = 0;
                        }

                        ++startPos;
                        saveData[startPos] = (byte) opponentEntryCount;
                        ++startPos;

                        int k;
                        for (k = 0; k < 7; ++k) {
                            ByteUtil.writeInt(opponentEntryMarks[k], saveData, startPos);
                            startPos += 4;
                        }

                        for (k = 0; k < stageScores.length; ++k) {
                            ByteUtil.writeInt(stageScores[k], saveData, startPos);
                            startPos += 4;
                        }

                        ByteUtil.writeInt(bestScore, saveData, startPos);
                        startPos += 4;

                        for (k = 0; k < GameData.OPPONENTS; ++k) {
                            saveData[startPos] = GameData.replacementCounts[k];
                            ++startPos;
                        }

                        InputState.openStore("save");
                        InputState.writeFile(263, saveData);
                        subState = 2;
                    } else {
                        // When already loaded or in free mode nothing is saved and the game restarts
                        // after the short delay in case 5.
                        subState = 5;
                    }
                }

                if (input.isPressed(8)) {
                    chosenButton = 0;
                    soundPlayer.play(16);
                    subState = 2;
                }
                break;
            case 2:
                // Fires on the fourth tick, then starts screenTransition mode 6 and waits for it in case 3.
                if (++pressStep > 3) {
                    pressStep = 0;
                    screenTransition.start(6);
                    subState = 3;
                }
                break;
            case 3:
                if (!screenTransition.update()) {
                    ;
                } else {
                    selectedIndex = -1;
                    gameMode = 12;
                    subScreen = 0;
                    stepCounter = 0;
                    subState = 0;

                    int row;
                    int col;

                    for(row = 0; row < 3; ++row) {
                        for(col = 0; col < 3; ++col) {
                            // Each of the 3x3 tiles is resized to its layout length and emptied
                            // for the new game mode.
                            tiles[row][col].size = GameData.tileLayouts[row][col + 10].length - 1 + 1;
                            tiles[row][col].filled = 0;
                            tiles[row][col].slots = new int[tiles[row][col].size - 0];
                        }
                    }
                }
                break;
            case 4:
                switch (stepCounter) {
                    case 0:
                        screenTransition.start(1);
                        stepCounter = 1;
                        break;
                    case 1:
                        if (!screenTransition.update()) {
                            ;
                        } else {
                            stepCounter = 2;
                            messageWindowColumns = 3;
                        }
                        break;
                    case 2:
                        messageWindowColumns += 2;
                        // Bar grows by 2 up to (width - 126) / 21; with a width of 480 that is
                        // 16, so it steps 3, 5, ..., 15 and is clamped at 16.
                        if (messageWindowColumns >= (Canvas2D.width - 126) / 21) {
                            messageWindowColumns = (Canvas2D.width - 126) / 21;
                            stepCounter = 3;
                            waitTicks = 70;
                        }
                        break;
                    case 3:
                        // Once countDown returns false the credits end and the game restarts.
                        if (!this.countDown()) {
                            showTitle();
                        }
                        break;
                }
                break;
            case 5:
                if (++pressStep > 3) {
                    pressStep = 0;
                    showTitle();
                }
                break;
        }

    }

    // Moves the first available card group of a seat's hand and starts its animation.
    public final void tryMove(int[][] comboGroups, int[] comboGroupCounts, int seatIndex) {
        int orderIndex = 0;
        // Slots of compareOrder are tried from 7 down to 0, with 8 tried last.
        int[] searchOrder = new int[]{7, 6, 5, 4, 3, 2, 1, 0, 8};
        turnSeat = (byte) seatIndex;

        int j;
        for (j = 0; orderIndex < 9; ++orderIndex) {
            int searchValue = searchOrder[orderIndex];
            int index = compareOrder[searchValue];
            int groupSize = comboSizeByKind[index];
            int count = comboGroupCounts[index];
            // The first slot with cards and a positive group size is taken; the break below means
            // at most one group moves per call.
            if (count > 0 && count * groupSize > 0) {
                int groupFirstCard = seatHands[seatIndex][comboGroups[index][j]];
                // Hand 0 is only laid out again; no cards are taken from it.
                if (seatIndex == 0) {
                    layoutHand(seatIndex, -13, true);
                    return;
                }

                int slotIndex;
                for (slotIndex = 0; slotIndex < groupSize; ++slotIndex) {
                    // j stays 0, so the group is comboGroups[index][0] to comboGroups[index][groupSize - 1].
                    Actor2.playCards[Actor2.playCount][slotIndex] = seatHands[seatIndex][comboGroups[index][slotIndex + j / groupSize]];
                    seatHands[seatIndex][comboGroups[index][slotIndex + j / groupSize]] = 99;
                }

                // Actor2.playCount is the next free entry and is advanced only after playCards,
                // playTypes and playSizes are all set for it.
                leadSeat = seatIndex;
                Actor2.playTypes[Actor2.playCount] = index;
                Actor2.playSizes[Actor2.playCount] = groupSize;
                // slotIndex is reused here as the tile slot passed to launch.
                slotIndex = tiles[GameData.tileRowOf[opponentCharacters[leftSlot.getSlot()]]][0].getSlot();
                // Slot 8 moves cards without launching a sprite; other slots pass 8 down to 1 as
                // the launch argument.
                if (orderIndex != 8) {
                    sprites[seatIndex - 1].launch(seatIndex - 1, 8 - orderIndex, 5, leftPanel, opponentCharacters[seatIndex - 1], slotIndex, 20);
                }

                ++Actor2.playCount;

                ByteUtil.sortWithIndex(0, seatHands[seatIndex].length - 1, seatHands[seatIndex], new int[seatHands[seatIndex].length]);

                layoutHand(seatIndex, -13, false);
                this.animateMove();
                // handSizes drops by the number of cards moved, and the hand is laid out again with
                // the new count.
                handSizes[seatIndex] -= groupSize;
                layoutHand(seatIndex, -13, false);
                break;
            }
        }

    }

	/**
	 * Draws one of three screens. When subState is 4 it shows the empty-save frame; when selectedIndex is
	 * 8 it shows the expanding text box; otherwise it draws the table with its buttons, sprites
	 * and number.
	 */
	public final void drawStageScreen() {
		Bitmap background = SpriteBank.getImage(70);
		canvas.drawBitmap(background, 0, 0);

		if (subState == 4) {
			// 区域框
			if (stepCounter >= 2) {
				// Keeps the frame at least 3 units wide. Each unit is 21 px, so the minimum is 63
				// px, centred by the x formula below.
				if (messageWindowColumns <= 3) {
					messageWindowColumns = 3;
				}
				MessageBundle.drawFramed((Canvas2D.width - messageWindowColumns * 21) / 2, (Canvas2D.height - 90) / 2 + 15, messageWindowColumns, 5, 0);
				// The message is drawn only once the frame has grown past 8 units, so the text
				// never overflows a narrow box.
				if (messageWindowColumns > 8) {
					canvas.drawString("沒有存檔資料...", (Canvas2D.width - Canvas2D.textWidth("沒有存檔資料...")) / 2, (Canvas2D.height - 20) / 2,
							Canvas2D.rgb(255, 255, 255), Canvas2D.rgb(0, 0, 0));
				}
			}
			return;
		}
		// 绘制通关游戏文字
		if (selectedIndex == 8) {
			DialogBox textBox = turnPanel;
			int state = textBox.state;
			if (state != 3) {
				if (textBox.targetWidth > Canvas2D.width) {
					textBox.targetWidth = Canvas2D.width;
				}
				if (state != 1) {
					if (state == 2) {
						int holdFrames = textBox.holdFrames;
						// A negative holdFrames holds the box forever. When the counter reaches
						// holdFrames, the size is zeroed and the method returns before drawing
						// this frame.
						if (holdFrames >= 0 && ++textBox.holdCounter == holdFrames) {
							textBox.curWidth = 0;
							textBox.curHeight = 0;
							textBox.state = 3;
							return;
						}
					}
				} else {
					// 展开文字框直到目标大小
					if ((textBox.flags & 0x100) != 0) {
						StringBuffer text = textBox.text;
						if (text != null) {
							textBox.targetWidth = Canvas2D.textWidth(text.toString());
						}
					}
					int curWidth = textBox.curWidth;
					int targetWidth = textBox.targetWidth;
					if (curWidth < targetWidth) {
						int step = textBox.step;
						// Grows by step and snaps to the target once another step would overshoot.
						// With step 10 and target 25 the width goes 10, then 25.
						if ((textBox.curWidth = curWidth + step) + step > targetWidth) {
							textBox.curWidth = targetWidth;
						}
					}
					int curHeight = textBox.curHeight;
					int targetHeight = textBox.targetHeight;
					if (curHeight < targetHeight) {
						int step = textBox.step;
						if ((textBox.curHeight = curHeight + step) + step > targetHeight) {
							textBox.curHeight = targetHeight;
						}
					}
					// Once both sizes have reached their targets, the hold counter restarts and
					// the box switches to state 2.
					if (textBox.curWidth == targetWidth && textBox.curHeight == targetHeight) {
						textBox.holdCounter = 0;
						textBox.state = 2;
					}
				}
				int current = textBox.state;
				if (current == 1 || current == 2) {
					// Subtraction binds tighter than >>, so this is (width - curWidth) / 2. Flag 1
					// centres the box and left is 0 otherwise.
					int left = (textBox.flags & 1) != 0 ? (Canvas2D.width - textBox.curWidth >> 1) : 0;
					int fillWidth = textBox.curWidth > Canvas2D.width ? Canvas2D.width : textBox.curWidth;
					int fillHeight = textBox.curHeight > Canvas2D.height ? Canvas2D.height : textBox.curHeight;
					if (fillWidth > 0 && fillHeight > 0) {
						Canvas2D.bitmapPaint.setColor(textBox.fillColor & 0xffffff | Canvas2D.alpha);
						canvas.fillRect(left, 0, fillWidth, fillHeight, textBox.fillColor);
					}
					int borderWidth = textBox.curWidth > Canvas2D.width ? Canvas2D.width : textBox.curWidth;
					int borderHeight = textBox.curHeight > Canvas2D.height ? Canvas2D.height : textBox.curHeight;
					if (borderWidth > 0 && borderHeight > 0) {
						Canvas2D.bitmapPaint.setColor(textBox.borderColor & 0xffffff | Canvas2D.alpha);
						canvas.drawLine(left, 0, left + borderWidth, 0, textBox.borderColor);
						canvas.drawLine(left, borderHeight, left + borderWidth, borderHeight, textBox.borderColor);
						canvas.drawLine(left, 0, left, borderHeight, textBox.borderColor);
						canvas.drawLine(left + borderWidth, 0, left + borderWidth, borderHeight, textBox.borderColor);
						// The text starts at the box's left edge (flag 0x100 sizes the box to it),
						// centred in its height.
						canvas.drawString(textBox.text.toString(), left,
								(borderHeight - Canvas2D.textPaint.getFontMetricsInt(null)) >> 1, Canvas2D.rgb(255, 255, 255), Canvas2D.rgb(0, 0, 0));
					}
					// The arrow appears only while holding and with flag 4. Flag 0x20 pins it to x
					// = 0 instead of the box's left edge.
					if (textBox.state == 2 && (4 & textBox.flags) != 0) {
						Bitmap arrow = SpriteBank.getImage(50);
						if ((textBox.flags & 0x20) != 0) {
							canvas.drawBitmap(arrow, 0, textBox.targetHeight - 1);
						} else {
							canvas.drawBitmap(arrow, left, textBox.targetHeight - 1);
						}
					}
				}
			}
			return;
		}
		SpriteBank.drawFrame(1, 1, sprites[3].posX, sprites[3].posY - 3, 0);
		int buttonX = Canvas2D.width - 110;
		SpriteBank.getImage(25);
		if (loaded) {
			// 绘制手牌位置移动动画
			if (chosenButton == 1) {
				Bitmap button = SpriteBank.getImage(25);
				// Alpha fades by 80 and scale grows by 0.2 per pressStep. At step 2 that gives
				// alpha 95 and scale 1.4.
				canvas.setAlpha(255 - pressStep * 80);
				float scale = pressStep * 0.2f + 1.0f;
				canvas.drawRegionScaled(button, 124, 110, 31, buttonX, Canvas2D.height - 45 + 1, scale, scale);
				canvas.setAlpha(255);
			} else {
				Bitmap button = SpriteBank.getImage(25);
				canvas.drawRegion(button, 0, 124, 110, 31, buttonX, Canvas2D.height - 45);
			}
		} else {
			// 绘制顺序排序动画
			if (chosenButton == 1) {
				Bitmap button = SpriteBank.getImage(25);
				if (!freeMode) {
					canvas.setAlpha(255 - pressStep * 80);
					float scale = pressStep * 0.2f + 1.0f;
					canvas.drawRegionScaled(button, 31, 110, 31, buttonX, Canvas2D.height - 45, scale, scale);
					canvas.setAlpha(255);
				} else {
					canvas.setAlpha(255 - pressStep * 80);
					float scale = pressStep * 0.2f + 1.0f;
					canvas.drawRegionScaled(button, 124, 110, 31, buttonX, Canvas2D.height - 45, scale, scale);
					canvas.setAlpha(255);
				}
			} else {
				Bitmap button = SpriteBank.getImage(25);
				if (!freeMode) {
					canvas.drawRegion(button, 0, 31, 110, 31, buttonX, Canvas2D.height - 45);
				} else {
					canvas.drawRegion(button, 0, 124, 110, 31, buttonX, Canvas2D.height - 45);
				}
			}
		}

		// The messageText buffer is emptied on every frame.
		messageText.delete(0, messageText.length());

		if (chosenButton == 0) {
			Bitmap button = SpriteBank.getImage(25);
			if (loaded) {
				canvas.setAlpha(255 - pressStep * 80);
				float scale = pressStep * 0.2f + 1.0f;
				canvas.drawRegionScaled(button, 93, 110, 31, 3, Canvas2D.height - 45, scale, scale);
				canvas.setAlpha(255);
			} else {
				canvas.setAlpha(255 - pressStep * 80);
				float scale = pressStep * 0.2f + 1.0f;
				canvas.drawRegionScaled(button, 0, 110, 31, 3, Canvas2D.height - 45, scale, scale);
				canvas.setAlpha(255);
			}
		} else {
			Bitmap button = SpriteBank.getImage(25);
			if (loaded) {
				canvas.drawRegion(button, 0, 93, 110, 31, 3, Canvas2D.height - 45);
			} else {
				canvas.drawRegion(button, 0, 0, 110, 31, 3, Canvas2D.height - 45);
			}
		}
		Bitmap header = SpriteBank.getImage(BITMAP_AVL);
		canvas.drawBitmap(header, 0, 0);
		for (int i = 0; i < 4; i++) {
			// Each seat is drawn with its character's frame set (the player's kind 0 gives set 1),
			// and only then is its pose advanced.
			SpriteBank.drawFrame(sprites[i].kind + 1, 1, sprites[i].posX, sprites[i].posY - 3, 0);
			sprites[i].update();
		}

		if (!freeMode) {
			canvas.drawBitmap(SpriteBank.getImage(97), 2, 1);
			Bitmap stagePanel = SpriteBank.getImage(67);
			// Centres the image, since subtraction binds before >>.
			canvas.drawBitmap(stagePanel, screenWidth - stagePanel.getWidth() >> 1, screenHeight - stagePanel.getHeight() >> 1);
			int stage = stageIndex;
			// The shown value is stageIndex + 1. From 9 upward it has two digits, so it starts 11
			// px further left (34 instead of 45).
			if (stage >= 9) {
				ByteUtil.drawNumber((screenWidth - 108 >> 1) + 47 - 13, (screenHeight - 30 >> 1) + 4, stage + 1, 2, 0, canvas, spriteBank);
			} else {
				ByteUtil.drawNumber((screenWidth - 108 >> 1) + 45, (screenHeight - 30 >> 1) + 4, stage + 1, 2, 0, canvas, spriteBank);
			}
		} else {
			canvas.drawBitmap(SpriteBank.getImage(107), 2, 1);
		}
	}

	/**
	 * AI move for seatIndex. seatHands[seatIndex] and handSizes[seatIndex] are its cards and count,
	 * and opponentCharacters[seatIndex - 1] selects its table row. The return value is a code: 0 = skipped because a pass is pending,
	 * 512 = pass, 4096 = nothing played, otherwise 2^power of the play made.
	 */
	public final int playComputerSeat(int seatIndex) {
		if (passState[1] > 0) {
			return 0;
		}
		int result;
		// The seat that holds the lead always acts. Other seats act only when they win the
		// playChance roll.
		if (randomInt(100) < GameData.playChance[opponentCharacters[seatIndex - 1]][stageIndex] || seatIndex == leadSeat) {
			// This is a one-element array so searchCombos can write back through it.
			int[] depth = new int[1];
			int[] comboTypes = new int[3];
			int[] comboGroups = new int[3];
			int[][] comboCards = new int[3][5];
			int[] comboSizes = new int[3];
			int[] scores = new int[30];
			int[] order = new int[30];
			int[] scratch = new int[13];
			Buffers[] splits = new Buffers[20];
			for (int x = 19; x >= 0; x--) {
				splits[x] = new Buffers();
			}
			int[] seatHand = seatHands[seatIndex];
			ByteUtil.sortHand(handSizes[seatIndex] - 1, seatHand);
			// Scratch grids: 9 combo types with up to 120 slots each. They are released on every
			// path that allocates them.
			this.grid = new int[9][120];
			candidateCounts = new int[9];
			int[][] combos = new int[9][120];
			int[] comboCounts = new int[9];

			// solver.analyze fills combos[type] with card slot indices, cardsPerCombo per combo, and
			// counts them in comboCounts. Any 0x600 bit in its result goes straight to a pass.
			if ((solver.analyze(seatHands[seatIndex], 5, handSizes[seatIndex], combos, comboCounts, combos[0].length, scratch) & 0x600) == 0) {
				int lastPlay = Actor2.playCount - 1;
				int leadRoll = randomInt(100);
				// The leader picks a type by walking the even comboTable entries. smallFirst scans
				// indices 16 down to 0, otherwise 0 up to 16. The first type with a combo wins,
				// and if none has one the result is 0.
				if (leadSeat == turnSeat) {
					// 庄家决定出牌类型
					boolean smallFirst = leadRoll < GameData.aiThresholds[opponentCharacters[turnSeat - 1]][stageIndex];
					int j = 8;
					while (true) {
						if (j < 0) {
							result = 0;
							break;
						}
						int index = smallFirst ? j << 1 : 8 - j << 1;
						result = GameData.comboTable[index];
						if (comboCounts[result] > 0) {
							break;
						}
						j--;
					}
				} else {
					// 跟随上一手的牌型
					result = Actor2.playTypes[lastPlay];
				}
				int[] hand = new int[5];
				int[] remaining = new int[13];
				boolean allSingles = randomInt(100) < GameData.singleTwoChance[opponentCharacters[turnSeat - 1]];
				int x = 0;
				while (x < 9) {
					// comboTable holds pairs of type and cards per combo, at x*2 and x*2+1.
					int type = GameData.comboTable[x << 1];
					if (result != type) {
						x++;
						continue;
					}
					int cardsPerCombo = GameData.comboTable[(x << 1) + 1];
					int count;
					// With allSingles, every remaining slot from 0 to handSizes[seatIndex] - 1 becomes its own
					// type 8 candidate.
					if (allSingles && type == 8) {
						count = handSizes[seatIndex];
						for (int n = 0; n < count; n++) {
							combos[8][n] = n;
						}
						comboCounts[8] = count;
					} else {
						count = comboCounts[type];
					}
					int[] candidates = new int[count];
					int[] leftovers = new int[100];
					int found = 0;
					for (int n = 0; n < count; n++) {
						int comparison;
						if (leadSeat == turnSeat) {
							comparison = 1;
						} else {
							// 记录手牌
							for (int k = 0; k < cardsPerCombo; k++) {
								hand[k] = seatHands[seatIndex][combos[type][n * cardsPerCombo + k]];
							}
							// compareHands sees only 4 cards for type 2. cardsPerCombo is set back to
							// 5 before it is used for slot offsets again.
							if (type == 2) {
								cardsPerCombo = 4;
							}
							comparison = compareHands(hand, Actor2.playCards[lastPlay], cardsPerCombo);
							if (type == 2) {
								cardsPerCombo = 5;
							}
						}
						if (comparison == 1) {
							candidates[found] = n;
							if (!allSingles) {
								for (int k = 0; k < 13; k++) {
									remaining[k] = seatHands[seatIndex][k];
								}
								int remainingCount = handSizes[seatIndex];
								int start = n * cardsPerCombo;
								for (int k = start; k < start + cardsPerCombo; k++) {
									// Used cards are marked 99, so the ascending sort below moves
									// them past the remainingCount cards left.
									remaining[combos[type][k]] = 99;
									remainingCount--;
								}
								ByteUtil.sortWithIndex(0, 12, remaining, new int[13]);
								solver.analyze(remaining, 5, remainingCount, this.grid, candidateCounts, this.grid[0].length, scratch);
								// 找出剩余手牌的出牌组合
								foundCount = 0;
								depth[0] = 0;
								int keepDeepSplits = 0;
								// Scans combination sizes from 7 down. If nothing is found by 0,
								// keepDeepSplits becomes 1 and the loop resumes at 6, because it decrements
								// after being set to 7. This retry happens only once.
								for (int comboStep = 7; comboStep >= 0; comboStep--) {
									if (candidateCounts[compareOrder[comboStep]] > 0) {
										depth[0] = 1;
										searchCombos(remaining, comboStep, depth, remainingCount, this.grid, 0, splits, comboTypes, comboGroups, comboCards, comboSizes, keepDeepSplits);
										if (comboStep == 0 && foundCount == 0 && keepDeepSplits == 0) {
											comboStep = 7;
											keepDeepSplits = 1;
										}
										if (depth[0] > 1) {
											break;
										}
									}
								}
								int last = foundCount;
								// No split found: every remaining card counts as left over.
								if (last == 0) {
									leftovers[found] = remainingCount;
									found++;
									continue;
								}
								while (--last >= 0) {
									scores[last] = splits[last].count;
									order[last] = last;
								}
								ByteUtil.sortWithIndex(0, foundCount - 1, scores, order);
								leftovers[found] = scores[0];
								found++;
								continue;
							}
							leftovers[found] = 0;
							found++;
						}
					}

					// For singles with more than one option, a failed keepTwoChance roll scores
					// rank-2 cards 60. The ascending sort pushes them to the end, where found cuts
					// them off.
					if (found > 0 && (type == 8 && comboCounts[8] > 1 && randomInt(100) > GameData.keepTwoChance[opponentCharacters[turnSeat - 1]])) {
						int twosDropped = 0;
						for (int k = 0; k < found; k++) {
							if (cardRank[seatHands[seatIndex][combos[type][candidates[k]]]] == 2) {
								candidates[k] = 0;
								leftovers[k] = 60;
								twosDropped++;
							}
						}
						ByteUtil.sortWithIndex(0, found - 1, leftovers, candidates);
						found -= twosDropped;
					}

					if (found > 0) {
						int lastIndex = found - 1;
						ByteUtil.sortWithIndex(0, lastIndex, leftovers, candidates);
						// leftovers is sorted ascending. A lowestChance roll takes the
						// lowest-scored candidate, otherwise the highest is taken.
						int pick = randomInt(100) < GameData.lowestChance[opponentCharacters[turnSeat - 1]] ? candidates[0] : candidates[lastIndex];
						if (leadSeat > 0 && leadSeat != seatIndex) {
							sprites[leadSeat - 1].showPose(7, 20);
						}
						leadSeat = seatIndex;
						// The oldest trick is dropped before this play is appended to Actor2's
						// list.
						dropOldestPlay();
						for (int k = 0; k < cardsPerCombo; k++) {
							int[] played = Actor2.playCards[Actor2.playCount];
							int[] cards = seatHands[seatIndex];
							int[] slots = combos[type];
							int index = pick * cardsPerCombo + k;
							played[k] = cards[slots[index]];
							cards[slots[index]] = 99;
						}
						Actor2.playSizes[Actor2.playCount] = cardsPerCombo;
						int power = 8;
						if (type == 8) {
							singlePlayCount++;
						}
						int[] types = Actor2.playTypes;
						if (type == 4 && cardSuit[Actor2.playCards[Actor2.playCount][0]] == cardSuit[Actor2.playCards[Actor2.playCount][1]]
								&& cardSuit[Actor2.playCards[Actor2.playCount][0]] == cardSuit[Actor2.playCards[Actor2.playCount][2]]
								&& cardSuit[Actor2.playCards[Actor2.playCount][0]] == cardSuit[Actor2.playCards[Actor2.playCount][3]]) {
							if (cardSuit[Actor2.playCards[Actor2.playCount][0]] == cardSuit[Actor2.playCards[Actor2.playCount][4]]) {
								types[Actor2.playCount] = 7;
							} else {
								power = x;
							}
						} else {
							power = x;
						}
						int slot = Actor2.playCount;
						// A suited straight (power 8) is recorded as the straight flush it is.
						types[slot] = power == 8 ? 7 : type;
						Actor2.playCount = slot + 1;
						seatHand = seatHands[seatIndex];
						// Sorting moves the 99 markers to the end of the hand before it is laid
						// out. handSizes shrinks only after animateMove.
						ByteUtil.sortWithIndex(0, seatHand.length - 1, seatHand, new int[seatHand.length]);
						layoutHand(seatIndex, -13, false);
						animateMove();
						handSizes[seatIndex] -= cardsPerCombo;
						layoutHand(seatIndex, -13, false);
						// The result is 2^power. For example x = 3 gives 8, and power 8 gives 256.
						if (power == 0) {
							result = 1;
						} else {
							result = 2;
							for (int k = 0; k < power - 1; k++) {
								result *= 2;
							}
						}
					}
					// If no candidate could be played, the seat falls back to a type 2 or type 7
					// five-card combo. If it is already following type 7, it gives up with 4096.
					if (found == 0) {
						int n;
						if (type == 2) {
							if (comboCounts[7] <= 0) {
								n = 0;
							} else {
								n = 7;
							}
						} else if (type == 7) {
							result = 4096;
							n = 0;
						} else if (comboCounts[2] > 0) {
							n = 2;
						} else if (comboCounts[7] <= 0) {
							n = 0;
						} else {
							n = 7;
						}
						if (n > 0) {
							if (leadSeat > 0 && leadSeat != seatIndex) {
								sprites[leadSeat - 1].showPose(7, 20);
							}
							leadSeat = seatIndex;
							dropOldestPlay();
							int total = comboCounts[n];
							int[] ranks = new int[total];
							int[] indices = new int[total];
							for (int k = 0; k < comboCounts[n]; k++) {
								// Ranks each combo by its fifth card and plays the median one.
								// With 5 combos that is sorted index 2.
								ranks[k] = cardRank[seatHands[seatIndex][combos[n][k * 5 + 4]]];
								indices[k] = k;
							}
							ByteUtil.sortWithIndex(0, comboCounts[n] - 1, ranks, indices);
							// 取中间大小的组合
							int start = indices[comboCounts[n] / 2] * 5;
							for (int k = 0; k < 5; k++) {
								int[] played = Actor2.playCards[Actor2.playCount];
								int[] cards = seatHands[seatIndex];
								int[] slots = combos[n];
								int index = start + k;
								played[k] = cards[slots[index]];
								cards[slots[index]] = 99;
							}
							Actor2.playSizes[Actor2.playCount] = 5;
							int slot = Actor2.playCount;
							Actor2.playTypes[slot] = n;
							Actor2.playCount = slot + 1;
							seatHand = seatHands[seatIndex];
							ByteUtil.sortWithIndex(0, seatHand.length - 1, seatHand, new int[seatHand.length]);
							layoutHand(seatIndex, -13, false);
							animateMove();
							handSizes[seatIndex] -= 5;
							layoutHand(seatIndex, -13, false);
							if (n == 2) {
								// 128 and 256 match 2^7 and 2^8 from the normal path.
								result = 128;
								break;
							}
							if (n == 7) {
								result = 256;
							}
							// Leaves the type scan. Only the matching comboTable entry is ever
							// handled.
							break;
						}
						result = 4096;
					}
					break;
				}

				if ((result & 0x1600) != 0) {
					this.grid = null;
					candidateCounts = null;
				} else {
					this.grid = null;
					candidateCounts = null;
				}
			} else {
				// Pass: records a type 512 entry in the play list.
				dropOldestPlay();
				int slot = Actor2.playCount;
				Actor2.playTypes[slot] = 512;
				Actor2.playCount = slot + 1;
				this.grid = null;
				candidateCounts = null;
				result = 512;
			}
		} else {
			result = 4096;
		}

		// Playing nothing clears any pending pass.
		if (result == 4096) {
			passState[0] = 0;
			passState[1] = 0;
		}
		// A pass stores the seat and sets passState[1] to 1. Later calls return 0 until this is
		// cleared.
		if ((result & 0x200) != 0) {
			gridA[0][0] = -1;
			passState[0] = seatIndex;
			passState[1] = 1;
		}
		return result;
	}

    /**
     * One way to split a hand: up to three combos of up to five cards each, plus the cards left
     * over.
     */
    public final class Buffers
    {

        Buffers()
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
        public int count;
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
        int prev = runState;
        runState = newState;
        if (newState == 3) {
            System.out.println("stop");
        } else if (prev != 2 & newState == 2) {
            System.out.println("running all");
            if (prev == 0 && soundPlayer.enabled) {
                soundPlayer.paused = false;
                try {
                    soundPlayer.play(soundPlayer.track, soundPlayer.trackLoops, true);
                } catch (Exception ignored) {
                    // a failed restart of the sound is not fatal
                }
            }
            input.resume();
            if (volume >= 0) {
                // A negative volume leaves the music stream unchanged.
                GirlsBig2Lite.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        } else if (newState == 0) {
            System.out.println("pause all");
            if (soundPlayer.enabled) {
                soundPlayer.paused = true;
                soundPlayer.pause();
            }
            // On pause, the music stream is set to pauseVolume.
            GirlsBig2Lite.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, pauseVolume, 0);
        }
    }

    /* ================================================================ */
    /*   Hand evaluation                                           */
    /* ================================================================ */
    public final void searchCombos(int[] cards, int comboStep, int[] depthRef,
            int cardCount, int[][] groups, int groupIdx,
            Buffers[] results, int[] typesByDepth, int[] groupIndicesByDepth, int[][] cardsByDepth,
            int[] sizesByDepth, int keepDeepSplits) {

        int[][] remainingGroups = new int[9][60];
        int[] groupCounts = new int[9];
        int[] remaining = new int[13];
        int[] rankHistogram = new int[13];

        System.arraycopy(cards, 0, remaining, 0, 13);

        // depthRef[0] is the 1-based recursion depth, so each level writes its combo into slot
        // depthRef[0] - 1 of the shared scratch arrays. Deeper calls overwrite only their own
        // slot.
        typesByDepth[depthRef[0] - 1] = comboStep;
        groupIndicesByDepth[depthRef[0] - 1] = groupIdx;
        sizesByDepth[depthRef[0] - 1] = comboSize[comboStep];

        // take the chosen combo out of the hand, marking used cards with 99
        int groupStart = comboSize[comboStep] * groupIdx;
        for (int j = 0; j < comboSize[comboStep]; j++) {
            cardsByDepth[depthRef[0] - 1][j] = remaining[groups[compareOrder[comboStep]][groupStart + j]];
            remaining[groups[compareOrder[comboStep]][groupStart + j]] = 99;
        }

        int newCardCount = cardCount - comboSize[comboStep];
        // The marked cards sort to the end, so only the first newCardCount entries of remaining
        // are read as the hand left over.
        ByteUtil.sortWithIndex(0, 12, remaining, new int[13]);
        int analysisResult = solver.analyze(remaining, 5, newCardCount,
                remainingGroups, groupCounts, 60, rankHistogram);
        // remainingGroups holds positions in the sorted remaining hand, so its cards are read there.
        cards = remaining;

        // A result is copied out only while fewer than 20 are stored, so results needs at least 20
        // entries. Further finds are dropped silently.
        if (analysisResult == 1) {
            if (this.foundCount < 20) {
                for (int j = 0; j < newCardCount; j++) {
                    results[this.foundCount].leftover[j] = remaining[j];
                }
                results[this.foundCount].count = newCardCount;
                System.arraycopy(typesByDepth, 0, results[this.foundCount].types, 0, depthRef[0]);
                System.arraycopy(groupIndicesByDepth, 0, results[this.foundCount].groupIndices, 0, depthRef[0]);
                System.arraycopy(sizesByDepth, 0, results[this.foundCount].sizes, 0, depthRef[0]);
                for (int j = 0; j < depthRef[0]; j++) {
                    System.arraycopy(cardsByDepth[j], 0, results[this.foundCount].cards[j], 0, results[this.foundCount].sizes[j]);
                }
                this.foundCount++;
            }
            return;
        }
        // At the deepest level with several groups still possible, the split is stored only when
        // keepDeepSplits is 1. Otherwise this branch ends with nothing recorded.
        if (analysisResult > 1 && depthRef[0] == 3) {
            if (keepDeepSplits == 1 && this.foundCount < 20) {
                for (int j = 0; j < newCardCount; j++) {
                    results[this.foundCount].leftover[j] = remaining[j];
                }
                results[this.foundCount].count = newCardCount;
                System.arraycopy(typesByDepth, 0, results[this.foundCount].types, 0, depthRef[0]);
                System.arraycopy(groupIndicesByDepth, 0, results[this.foundCount].groupIndices, 0, depthRef[0]);
                System.arraycopy(sizesByDepth, 0, results[this.foundCount].sizes, 0, depthRef[0]);
                for (int j = 0; j < depthRef[0]; j++) {
                    System.arraycopy(cardsByDepth[j], 0, results[this.foundCount].cards[j], 0, results[this.foundCount].sizes[j]);
                }
                this.foundCount++;
            }
            return;
        }

        // The next combo type never exceeds comboStep, so the same set of combos is not tried
        // again in another order. Empty types above 0 are skipped here. Type 0 is checked by the
        // count test in the loop.
        int k = comboStep;
        while (k > 0 && groupCounts[compareOrder[k]] <= 0) k--;

        int[] vals = new int[30];
        int[] sorted = new int[30];
        int[] tiedGroups = new int[30];

        while (k >= 0) {
            int count = groupCounts[compareOrder[k]];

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
                            vals[d] = cardRank[cards[remainingGroups[compareOrder[k]][comboSize[k] - 1 + comboSize[k] * d]]];
                        } else if (k == 1) {
                            int firstRank = cardRank[cards[remainingGroups[compareOrder[k]][comboSize[k] * d]]];
                            int thirdRank = cardRank[cards[remainingGroups[compareOrder[k]][comboSize[k] * d + 2]]];
                            vals[d] = (firstRank == 0 || thirdRank == 0) ? 0 : (firstRank > thirdRank ? firstRank : thirdRank);
                        } else {
                            vals[d] = cardRank[cards[remainingGroups[compareOrder[k]][comboSize[k] * d]]];
                        }
                        sorted[d] = d;
                    }
                    ByteUtil.sortWithIndex(0, count - 1, vals, sorted);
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
                        System.arraycopy(sorted, count - tieCount, tiedGroups, 0, tieCount);
                        int sum = 0;
                        for (int d = tieCount - 1; d >= 0; d--) {
                            vals[d] = cardRank[cards[remainingGroups[compareOrder[k]][comboSize[k] * tiedGroups[d] + 3]]];
                            sum += cardRank[vals[d]];
                        }
                        ByteUtil.sortWithIndex(0, tieCount - 1, vals, tiedGroups);
                        if (sum > 0) {
                            best = -1;
                            for (int d = 0; d < tieCount; d++) {
                                if (vals[d] > 0) {
                                    best = tiedGroups[d];
                                    break;
                                }
                            }
                        } else {
                            best = tiedGroups[0];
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
                            tiedGroups[idx] = sorted[d];
                            idx++;
                        }
                        int firstRank = 0;
                        for (int d = tieCount - 1; d >= 0; d--) {
                            firstRank = cards[remainingGroups[compareOrder[k]][comboSize[k] * tiedGroups[d]]] % 13;
                            int thirdRank = cards[remainingGroups[compareOrder[k]][comboSize[k] * tiedGroups[d] + 2]] % 13;
                            vals[d] = (firstRank == topVal) ? thirdRank : firstRank;
                        }
                        ByteUtil.sortWithIndex(0, tieCount - 1, vals, tiedGroups);
                        if (firstRank > 0) {
                            best = -1;
                            for (int d = 0; d < tieCount; d++) {
                                if (vals[d] > 0) {
                                    best = tiedGroups[d];
                                    break;
                                }
                            }
                        } else {
                            best = tiedGroups[0];
                        }
                    }
                }

                // The depth is capped at 3 to match the three combo slots in Buffers. The
                // shared counter is restored after each call so the siblings reuse the same level.
                if (depthRef[0] < 3) {
                    depthRef[0]++;
                    searchCombos(remaining, k, depthRef, newCardCount, remainingGroups, best,
                            results, typesByDepth, groupIndicesByDepth, cardsByDepth, sizesByDepth, keepDeepSplits);
                    depthRef[0]--;
                }
            }

            k--;
        }
    }

    /* ================================================================ */
    /*                        Layout selection                          */
    /* ================================================================ */
    public final void layoutRecords() {
        isTouching = false;

        // Same button set as the board layout, without button 17.
        int[] ids = new int[9];
        ids[0] = 10;
        ids[1] = 8;
        ids[2] = 9;
        input.setButtonIds(ids);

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
        hitY[1] = baseY + 320 - 60 + 30;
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

    public final void setWaitTicks(int ticks) {
        waitTicks = ticks;
    }

    public final void layoutGamepad() {
        padLayout = 2;

        int[] hitX = new int[10];
        int[] hitY = new int[10];
        int[] w = new int[10];
        int[] h = new int[10];
        fillGamepadLayout(hitX, hitY, w, h);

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
        input.setButtonIds(ids);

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
        // handSizes[0] = 4 the half width is (132 + 36) / 2 = 84, so the box spans originX to originX
        // + 168.
        int boxHalfW = (handSizes[0] * 33 + 36) / 2;

        hitX[1] = boxHalfW + baseX;
        int baseY = Canvas2D.originY;
        hitY[1] = Canvas2D.height + baseY - 90 + 45;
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
        hitY[3] = height + baseY - 140 + 20;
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

    public final void layoutTableScreen() {
        isTouching = false;

        // Entries left at 0 in ids are not used as button ids. The four extra buttons appear only
        // in free mode.
        int[] ids = new int[9];
        ids[0] = 10;
        if (freeMode) {
            ids[1] = 8;
            ids[2] = 9;
            ids[3] = 11;
            ids[4] = 13;
        }
        input.setButtonIds(ids);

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
        hitX[1] = Canvas2D.width + baseX - 75;
        int baseY = Canvas2D.originY;
        hitY[1] = Canvas2D.height + baseY - 30;
        w[1] = 75;
        h[1] = 40;

        if (freeMode) {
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

  /**
   * This draws one frame. When paused it returns before touching GL state, the frame counter or
   * finishFrame.
   */
  public final void renderFrame(GL10 gl) {
    if (framesSuspended) {
      return;
    }
    // Canvas2D draws through this handle until the teardown at the end of the frame.
    canvas.gl = gl;
    Canvas2D.drawing = true;
    canvas.transformFlags = 0;
    gl.glLoadIdentity();
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    gl.glEnable(GL10.GL_BLEND);
    if (!framesSuspended) {
      if (initialized) {
        if (active) {
          int overlay = this.menuState;
          if (overlay == 9999) {
            if (!titleMenu) {
              overlayDone = false;
            }
          } else if (overlay == 96) {
            drawHelp();
          } else if (overlay != 90) {
            if (overlay != 65) {
              if (overlay == 50) {
                // The dialog box shrinks by two tiles per frame
                if ((boxColumns -= 2) <= 0) {
                  boxColumns = 0;
                }
                if ((boxRows -= 2) <= 0) {
                  boxRows = 0;
                }
                // Shift binds looser than minus, so this is (screenWidth - width) >> 1. boxColumns
                // counts down here, so the drawn box is 16 - boxColumns tiles wide. For example,
                // boxColumns 6 gives 10 tiles, 180 px, and x = (480 - 180) >> 1 = 150 on a
                // 480-wide screen.
                int boxX = Canvas2D.width - (16 - boxColumns) * 18 >> 1;
                int boxY = Canvas2D.height - (16 - boxRows) * 18 >> 1;
                int charX = boxX + 8;
                int charY = boxY + 8;
                canvas.drawChar('A', charX, charY, 0, 0, 0);
                canvas.drawChar('\u6e2c', charX, charY, 0, 0, 0);
                MessageBundle.drawWindow(boxX, boxY, 16 - boxColumns, 16 - boxRows, 0, 15);
                int textY = boxY + 18;
                int textX = boxX + 18;
                // The message appears only once both counters reach 0, which is when the box has
                // reached its full size.
                if (boxColumns == 0 && boxRows == 0) {
                  canvas.drawTextBlock(null, 21, 252, confirmCount, 0, textX, textY, Canvas2D.rgb(248, 174, 0));
                }
                overlayDone = false;
              } else if (overlay >= 60 && overlay < 70) {
                Bitmap background = SpriteBank.getImage(407);
                canvas.drawBitmap(background, 0, 0);
                Bitmap button = SpriteBank.getImage(408);
                if (animTimer == 1) {
                  // Alpha is 255, 175, 95 or 15 for pressStep 0 to 3 and stays non-negative only
                  // while pressStep is at most 3. Scale runs from 1.0 to 1.6.
                  canvas.setAlpha(255 - pressStep * 80);
                  int buttonY = screenHeight - 42;
                  float scale = pressStep * 0.2F + 1.0F;
                  canvas.drawScaled(button, 347, buttonY, scale, scale);
                  canvas.setAlpha(255);
                } else {
                  canvas.drawBitmap(button, 347, screenHeight - 42);
                }
                // The connecting box shows only for overlay 61 and only while the button is not
                // pressed.
                if (animTimer == 0 && this.menuState == 61) {
                  int boxY = (Canvas2D.height - 108) / 2;
                  MessageBundle.drawWindow((Canvas2D.width - 252) / 2, boxY, 12, 6, 0, 18);
                  int textX = (Canvas2D.width - Canvas2D.textWidth("\u6b63\u5728\u9023\u7dda\u81f3")) / 2;
                  int textY = boxY + 21;
                  canvas.drawString("\u6b63\u5728\u9023\u7dda\u81f3", textX, textY, Canvas2D.rgb(250, 250, 250),
                      Canvas2D.rgb(0, 0, 0));
                  String url = homepageUrl;
                  canvas.drawString(url, (Canvas2D.width - Canvas2D.textWidth(url)) / 2, textY + 20,
                      Canvas2D.rgb(250, 250, 250), Canvas2D.rgb(0, 0, 0));
                }
              } else {
                // Overlays 0 to 20 and 80 to 89 show either the menu or the growing box. 65 and 90
                // draw nothing and 9999 only clears overlayDone while the menu is closed.
                if (overlay != 70 && (overlay >= 0 && overlay <= 20 || overlay >= 80 && overlay < 90)) {
                  if (titleMenu) {
                    canvas.fillRect(0, 0, Canvas2D.width, Canvas2D.height, 0);
                    Bitmap background = SpriteBank.getImage(5);
                    canvas.drawBitmap(background, 0, 0);
                    for (int item = 0; item < 5; item++) {
                      if (selectedIndex == item) {
                        Bitmap items = SpriteBank.getImage(66);
                        float scale = lastButton * 0.2F + 1.2F;
                        canvas.drawRegionScaled(items, item * 31, 162, 31, 10, item * 50 + 40, scale, scale);
                      } else {
                        Bitmap items = SpriteBank.getImage(65);
                        canvas.drawRegion(items, 0, item * 31, 162, 31, 8, item * 50 + 40);
                      }
                    }
                    Bitmap footer = SpriteBank.getImage(405);
                    canvas.drawBitmap(footer, 10, screenHeight - footer.getHeight() - 5);
                    Bitmap title = SpriteBank.getImage(2);
                    int titleX = screenWidth - title.getWidth() - 10;
                    int titleTop = -title.getHeight();
                    // The title starts fully above the top and slides down 8 px per frame.
                    // slideStep stops at 40, leaving it 320 px lower than the start.
                    canvas.drawBitmap(title, titleX, slideStep * 8 + titleTop);
                    int slide = slideStep;
                    if (slide < 40) {
                      slideStep = slide + 1;
                    } else if (slide == 39) {
                      slideStep = 40;
                    }
                  } else {
                    // The dialog box grows by two tiles per frame
                    int columns = boxColumns + 2;
                    if (columns >= 13) {
                      boxColumns = 13;
                    } else if (columns < 13) {
                      boxColumns = columns;
                    }
                    int rows = boxRows + 2;
                    if (rows >= 12) {
                      boxRows = 12;
                    } else if (rows < 12) {
                      boxRows = rows;
                    }
                    int currentColumns = boxColumns;
                    if (currentColumns >= 13 && boxRows >= 12) {
                      overlayDone = true;
                    }
                    int boxWidth = currentColumns * 18;
                    int currentRows = boxRows;
                    int freeWidth = Canvas2D.width - boxWidth;
                    int freeHeight = Canvas2D.height - currentRows * 18;
                    MessageBundle.drawWindow(freeWidth >> 1, freeHeight >> 1, currentColumns, currentRows, 0, 15);
                    if (overlayDone && menuItemCount > 0) {
                      throw null;
                    }
                  }
                }
                overlayDone = false;
              }
            } else {
              overlayDone = false;
            }
          }
        }
        switch (gameMode) {
          case 11:
            switch (subScreen) {
              case 0:
                drawRoundResult();
                break;
              case 1: {
                // The sound starts once, on the step 2 to 3 transition. Step 3 then waits for it
                // to finish before going back to 0, so it is not restarted every frame.
                int step = stepCounter;
                if (step != 2) {
                  if (step == 3 && screenTransition.isFinished()) {
                    stepCounter = 0;
                  }
                } else {
                  screenTransition.start(1);
                  stepCounter = 3;
                }
                TableView.draw(canvas, spriteBank, roundRules);
                int[] seatX = {82, 234, 82, 234};
                int[] seatY = {103, 103, 188, 188};
                int pulse = pressStep;
                // Pulse is capped at 3 so the scale tops out at 1.6. The alpha below still uses
                // the raw pressStep.
                if (pulse >= 3) {
                  pulse = 3;
                }
                if (freeMode) {
                  Bitmap cardBack = SpriteBank.getImage(134);
                  canvas.setAlpha(255 - pressStep * 80);
                  int seat = chosenSeat;
                  int cardX = seatX[seat];
                  int cardY = seatY[seat] - 23;
                  float scale = pulse * 0.2F + 1.0F;
                  if (cardBack != null) {
                    int drawX = cardX + Canvas2D.originX;
                    int drawY = cardY + Canvas2D.originY;
                    // The pivot at +11, +14 is the centre of the 22 by 28 card, so it grows in
                    // place. Clearing transformFlags afterwards keeps the scale from reaching
                    // later draws.
                    canvas.setScale(scale, scale, drawX + 11, drawY + 14);
                    // Source x = seat * 22 picks this seat's card back from a horizontal strip.
                    canvas.drawRegion(cardBack, seat * 22, 0, 22, 28, drawX, drawY, 0);
                    canvas.transformFlags = 0;
                  }
                  canvas.setAlpha(255);
                }
                Bitmap okButton = SpriteBank.getImage(17);
                if (busy) {
                  canvas.setAlpha(255 - pressStep * 80);
                  int okButtonX = Canvas2D.width - okButton.getWidth() - 5;
                  int okButtonY = Canvas2D.height - 40;
                  float scale = pulse * 0.2F + 1.0F;
                  canvas.drawScaled(okButton, okButtonX, okButtonY, scale, scale);
                  canvas.setAlpha(255);
                  // Breaking here skips the unscaled draw of the same button below.
                  break;
                }
                canvas.drawBitmap(okButton, Canvas2D.width - okButton.getWidth() - 5, Canvas2D.height - 40);
                break;
              }
              case 6:
                drawPickScreen();
                break;
              case 14: {
                int step = stepCounter;
                // This draws only from step 3 onward; steps 0 to 2 leave the screen empty.
                if (step != 0 && step >= 3) {
                  drawRecords();
                  Bitmap okButton = SpriteBank.getImage(17);
                  canvas.setAlpha(255 - pressStep * 80);
                  int okButtonY = Canvas2D.height - 40;
                  float scale = pressStep * 0.2F + 1.0F;
                  canvas.drawScaled(okButton, 10, okButtonY, scale, scale);
                  canvas.setAlpha(255);
                }
                break;
              }
              case 15:
                drawMenuScreen15();
                break;
              case 10:
                drawStageScreen();
                break;
              case 11:
                drawIntro();
                break;
              case 12:
                drawRecords(); drawDefeatMessage();
                break;
              default:
                break;
            }
            break;
          case 12:
            // The table is drawn for every play sub-state except sub-state 0 before stepCounter
            // reaches 2.
            if (subScreen != 0 || stepCounter >= 2) {
              if (tableBackground == 0) {
                Bitmap background = SpriteBank.getImage(11);
                canvas.drawBitmap(background, 0, 0);
              }
              if (tableBackground == 1) {
                Bitmap background = SpriteBank.getImage(11);
                canvas.drawBitmap(background, 0, 0);
              }
              if (tableBackground == 2) {
                Bitmap background = SpriteBank.getImage(11);
                canvas.drawBitmap(background, 0, 0);
              }
              for (int index = 0; index < 4; index++) {
                if (sprites[index].isActive()) {
                  Enemy actor = sprites[index];
                  actor.sprite.frame = 0;
                  int actorX = actor.posX;
                  int flags;
                  // The flags come from position: x under 50, or y below or above 90. Each is a
                  // rotation flag plus 200, and the 200 is taken off before the draw.
                  if (actorX < 50) {
                    flags = Canvas2D.ROTATE_90 + 200;
                  } else {
                    int actorY = actor.posY;
                    if (actorY > 90) {
                      flags = Canvas2D.ROTATE_270 + 200;
                    } else if (actorY < 90) {
                      flags = Canvas2D.ROTATE_180 + 200;
                    } else {
                      flags = 0;
                    }
                  }
                  // Kinds above 7 map to kind - 6 and the others to kind + 1. For example, 7 gives
                  // 8 but 8 gives 2.
                  int kind = actor.kind;
                  if (kind > 7) {
                    kind -= 7;
                    kind++;
                  } else {
                    kind++;
                  }
                  // Sprites are anchored 60 px above the actor's y.
                  int drawY = actor.posY - 60;
                  flags -= 200;
                  SpriteBank.drawFrame(kind, 0, actorX, drawY, flags);
                }
              }
              SpriteBank.drawFrame(1, 0, 59, Canvas2D.height - 160, 0);
              if (subScreen == 1 && stepCounter == 1) {
                Bitmap strip = SpriteBank.getImage(108);
                // The tile count is width / tileWidth + 1, so the last partial tile covers the
                // remainder. For example, 480 / 100 + 1 = 5 tiles cover 500 px.
                for (int column = 0; column < Canvas2D.width / strip.getWidth() + 1; column++) {
                  canvas.drawBitmap(strip, strip.getWidth() * column, (Canvas2D.height >> 1) + 20 - 45);
                }
                Bitmap halves = SpriteBank.getImage(57);
                int halvesY = (Canvas2D.height >> 1) + 20 + 21 - 14 - 45;
                // This is (screenWidth - halfWidth) >> 1, which centres one half of the two-frame
                // bitmap.
                int halvesX = Canvas2D.width - (halves.getWidth() >> 1) >> 1;
                int anim = introState;
                int shift;
                // Shift binds looser than minus, so this is (anim - 10) * 32. The halves stay
                // joined until introState reaches 10, then part by 32 px per step in opposite
                // directions; introState 12 gives 64.
                if (anim >= 10) {
                  shift = anim - 10 << 5;
                } else {
                  shift = 0;
                }
                // Frame 0 is drawn one bitmap height below frame 1 and moves right while frame 1
                // moves left.
                canvas.drawFrame(halves, 0, halves.getWidth() >> 1, halves.getHeight(), halvesX + shift,
                    halves.getHeight() + halvesY);
                canvas.drawFrame(halves, 1, halves.getWidth() >> 1, halves.getHeight(), halvesX - shift, halvesY);
              }
              Actor2.drawAll(canvas, spriteBank, cardObjects);
              if (stepCounter == 15 && subState == 15) {
                Bitmap strip = SpriteBank.getImage(108);
                for (int column = 0; column < Canvas2D.width / strip.getWidth() + 1; column++) {
                  canvas.drawBitmap(strip, strip.getWidth() * column, (Canvas2D.height >> 1) + 20 - 45);
                }
              }
              drawSprites(0);
              if (stepCounter == 22 && cutInFrame == 0) {
                cutInFrame = 1;
                drawCutIn();
              }
              leftPanel.draw();
              gameButtons.draw();
              if (subScreen == 7 && subState > 0 && leadSeat != 0) {
                turnPanel.draw(canvas, spriteBank, pressStep, busy);
              }
              if (subState == 2 && turnPanel.holdCounter > 5) {
                int first = rankCounts[0];
                int id = cursorSprite.id;
              }
              if (subScreen == 7) {
                Bitmap icon = SpriteBank.getImage(316);
                int iconX = screenWidth - icon.getWidth();
                float scale = this.iconScale;
                canvas.drawScaled(icon, iconX, 3, scale, scale);
                Bitmap pointer = SpriteBank.getImage(338);
                // (frameCount & 4) >> 2 flips between 0 and 1 every 4 frames, so the pointer bobs
                // between y 170 and 171.
                canvas.drawFrame(pointer, 1, 30, 38, screenWidth >> 1, ((TableView.frameCount & 4) >> 2) + 170,
                    Canvas2D.ROTATE_180);
                // The message text depends only on whether ruleMessage is zero. It is centred on
                // a fixed 480-pixel width rather than the current screen width.
                if (subState == 1000) {
                  String s = ruleMessage == 0 ? "\u4e0d\u7b26\u5408\u51fa\u724c\u898f\u5247"
                      : "\u8acb\u9078\u64c7\u724c \u518d\u51fa\u724c";
                  MessageBundle.drawWindow((Canvas2D.width - 180) / 2 - 15, (Canvas2D.height - 90) / 2, 10, 5, 0, 18);
                  canvas.drawString(s, 480 - Canvas2D.textWidth(s) >> 1, 150, Canvas2D.rgb(250, 250, 250),
                      Canvas2D.rgb(0, 0, 255));
                }
              }
              if (cutInFrame > 0) {
                drawCutIn();
              }
            }
            break;
          case 13: {
            canvas.fillRect(0, 0, Canvas2D.width, Canvas2D.height, 0);
            Bitmap background = SpriteBank.getImage(410);
            canvas.drawBitmap(background, 0, 0);
            int sub = subScreen;
            if (sub == 0 || sub == 1) {
              // Scrolling text, faster while either key is held
              int width = Canvas2D.width - 20;
              // The text starts just below the bottom edge (endingTextScroll + height) and
              // rises 3 px per frame, or 16 while key 8 or 10 is held.
              int lines = Canvas2D.measureLines(width, GameData.endingText);
              canvas.drawTextBlock(GameData.endingText, 20, 430, 0, lines, (Canvas2D.width - width) / 2,
                  endingTextScroll + Canvas2D.height, 15790320);
              byte[] keys = input.keyStates;
              if (keys[10] == 0 && keys[8] == 0) {
                endingTextScroll -= 3;
              } else {
                endingTextScroll -= 16;
              }
            } else if (sub == 2) {
              // Shift binds looser than minus: x = (width - textWidth) >> 1 and y = (height - 20)
              // >> 1.
              canvas.drawString("\u7d42 \u4e86", Canvas2D.width - Canvas2D.textWidth("\u7d42 \u4e86") >> 1,
                  Canvas2D.height - 20 >> 1, 15790320, 1310920);
            }
            break;
          }
          default:
            break;
        }
      } else {
        // Logo steps run in order. Step 0 builds the sequence and resets its statics. Step 1
        // starts the loader thread and the sound. Step 2 waits for bit 1 of LogoSequence.flags,
        // which the fade-in sets, then starts the helper threads and moves to 3, after which none
        // of these branches run.
        int step = this.logoStep;
        if (step == 0) {
          Log.d("AcmeLogo", "from acme logo:");
          logo = new LogoSequence();
          LogoSequence.timer = 0;
          LogoSequence.phase = 0;
          LogoSequence.flags = 0;
          LogoSequence.alpha = 255;
          this.logoStep = 1;
        } else if (step == 1) {
          // The started flag keeps a second frame from launching another LoadThread for the same
          // loader.
          if (!adController.started) {
            adController.started = true;
            adController.step = 1;
            new LoadThread(adController).start();
          }
          soundPlayer.play(13, false, false);
          this.logoStep = 2;
        } else if (step == 2 && (LogoSequence.flags & 1) != 0) {
          // These guards are static, so each thread starts at most once per process even if a new
          // renderer or loader is made.
          if (adController.ready && adController.preload && !AdController.preloadStarted) {
            AdController.preloadStarted = true;
            new PreloadThread(adController).start();
          }
          if (adController.ready && !AdController.backgroundStarted) {
            AdController.backgroundStarted = true;
            new BackgroundThread(adController).start();
          }
          adController.update();
          this.logoStep++;
        }
        if (logo != null) {
          int startPhase = LogoSequence.phase;
          canvas.drawBitmap(SpriteBank.getImage(6), 0, 0);
          // Fade out, hold, fade back in, hold, then finish
          int phase = LogoSequence.phase;
          // Alpha falls 30 per frame from 255 and passes 0 after 9 frames (-15, clamped to 0). It
          // then holds 30 frames and rises 30 per frame back to 255 over 9 frames. Bit 1 of flags
          // is set there, and after a further 30-frame hold the sequence settles on phase 100,
          // which no branch handles.
          if (phase == 0) {
            LogoSequence.phase = 10;
            LogoSequence.alpha = 255;
          } else if (phase == 10) {
            if ((LogoSequence.alpha -= 30) <= 0) {
              LogoSequence.alpha = 0;
              LogoSequence.phase = 20;
              LogoSequence.timer = 30;
            }
          } else if (phase == 20) {
            if (--LogoSequence.timer <= 0) {
              LogoSequence.phase = 30;
            }
          } else if (phase == 30) {
            if ((LogoSequence.alpha += 30) >= 255) {
              LogoSequence.alpha = 255;
              LogoSequence.phase = 35;
              LogoSequence.timer = 30;
              LogoSequence.flags |= 1;
            }
          } else if (phase == 35 && --LogoSequence.timer <= 0) {
            LogoSequence.phase = 100;
          }
          Bitmap logoBitmap = SpriteBank.getImage(3);
          canvas.drawBitmap(logoBitmap, (Canvas2D.layoutWidth - logoBitmap.getWidth()) / 2,
              (Canvas2D.layoutHeight - logoBitmap.getHeight()) / 2);
          canvas.setAlpha(LogoSequence.alpha);
          canvas.drawBitmap(SpriteBank.getImage(1), 0, 0);
          canvas.setAlpha(255);
          // Once bit 2 is set, the sequence no longer steps. A zero entry advances the index and
          // rearms the 30-frame timer, and reaching index 8 sets bit 2. A non-zero entry counts
          // the timer down and sends the index back to 0 when it expires. The array needs at least
          // 8 entries.
          int flags = LogoSequence.flags;
          if ((flags & 2) == 0) {
            int[] sequence = LogoSequence.sequence;
            int index = LogoSequence.sequenceIndex;
            if (sequence[index] == 0) {
              int next = LogoSequence.sequenceIndex = index + 1;
              LogoSequence.sequenceTimer = 30;
              if (next == 8) {
                LogoSequence.flags = flags | 2;
                LogoSequence.sequenceIndex = 0;
              }
            } else {
              int timer = LogoSequence.sequenceTimer;
              if (timer > 0) {
                LogoSequence.sequenceTimer = timer - 1;
              }
              if (LogoSequence.sequenceTimer == 0) {
                LogoSequence.sequenceIndex = 0;
              }
            }
          }
        }
      }
      // Play sub-screens 8 and 18 are drawn after the table and the logo, so they sit on top.
      if (gameMode == 12) {
        int sub = subScreen;
        if (sub == 8) {
          drawPauseMenu();
        } else if (sub == 18) {
          drawHelp();
        }
      }
      // The transition effect (AudioController) steps once per unpaused frame and is drawn over
      // everything; render also ends the tile effects and advances the wipes, so isFinished and
      // updateStageScreen's update() calls see them end.
      screenTransition.update();
      screenTransition.render();
    }
    // frameCount advances on every unpaused frame and drives the pointer bob.
    TableView.frameCount++;
    // On-screen gamepad, drawn over the full width
    if (isTouching && screenTransition.mode == 10) {
      int padX = Canvas2D.touchX[0];
      int padY = Canvas2D.touchY[0];
      // Offset and width are switched to the full screen so the pad is placed in unshifted
      // coordinates. Both must be restored below before anything else draws.
      int savedOffsetX = Canvas2D.originX;
      int savedWidth = Canvas2D.width;
      Canvas2D.originX = 0;
      Canvas2D.width = Canvas2D.layoutWidth;
      Bitmap padBase = SpriteBank.getImage(50);
      canvas.drawBitmap(padBase, padX - padBase.getWidth() / 2, padY - padBase.getHeight() / 2);
      int knobX = 0;
      int knobY = 0;
      // The low four bits hold the direction. Only an exact match with a padDirections entry tints
      // an arrow, and the first match wins. The knob moves by twice that entry's offset.
      // padSprites, padRotations and deltaX/deltaY need at least as many entries as padDirections.
      if ((InputState.heldButtons & 0xf) != 0) {
        for (int index = 0; index < padDirections.length; index++) {
          if ((InputState.heldButtons & 0xf) == padDirections[index]) {
            Bitmap arrow = SpriteBank.getImage(padSprites[index]);
            canvas.drawFrame(arrow, 0, arrow.getWidth(), arrow.getHeight(), padX - arrow.getWidth() / 2,
                padY - arrow.getHeight() / 2, padRotations[index]);
            knobX = deltaX[index] * 2;
            knobY = deltaY[index] * 2;
            break;
          }
        }
      }
      Bitmap knob = SpriteBank.getImage(51);
      canvas.drawBitmap(knob, padX + knobX - knob.getWidth() / 2, padY + knobY - knob.getHeight() / 2);
      // Touch slot 0 is the pad centre and slots 1 to 4 are the A to D buttons, so the touch
      // arrays need at least 5 entries.
      int[] touchX = Canvas2D.touchX;
      int buttonAX = touchX[1];
      int[] touchY = Canvas2D.touchY;
      int buttonAY = touchY[1];
      int buttonBX = touchX[2];
      int buttonBY = touchY[2];
      int buttonCX = touchX[3];
      int buttonCY = touchY[3];
      int buttonDX = touchX[4];
      int buttonDY = touchY[4];
      Bitmap buttonA;
      // Layout 2 hides B and C and swaps the A and D sprites. Layouts 0 and 1 differ only in the C
      // sprite.
      if (this.padLayout == 2) {
        buttonA = SpriteBank.getImage(55);
      } else {
        buttonA = SpriteBank.getImage(56);
      }
      canvas.drawBitmap(buttonA, buttonAX - buttonA.getWidth() / 2, buttonAY - buttonA.getHeight() / 2);
      // Bits 0x10, 0x20 and 0x40 draw the pressed overlay on A, B and C. D has no pressed overlay.
      if ((InputState.heldButtons & 0x10) != 0) {
        Bitmap pressed = SpriteBank.getImage(54);
        canvas.drawBitmap(pressed, buttonAX - pressed.getWidth() / 2, buttonAY - pressed.getHeight() / 2);
      }
      if (this.padLayout != 2) {
        Bitmap buttonB = SpriteBank.getImage(57);
        canvas.drawBitmap(buttonB, buttonBX - buttonB.getWidth() / 2, buttonBY - buttonB.getHeight() / 2);
        if ((InputState.heldButtons & 0x20) != 0) {
          Bitmap pressed = SpriteBank.getImage(54);
          canvas.drawBitmap(pressed, buttonBX - pressed.getWidth() / 2, buttonBY - pressed.getHeight() / 2);
        }
      }
      int layout = this.padLayout;
      if (layout != 2) {
        Bitmap buttonC;
        if (layout == 0) {
          buttonC = SpriteBank.getImage(59);
        } else {
          buttonC = SpriteBank.getImage(58);
        }
        canvas.drawBitmap(buttonC, buttonCX - buttonC.getWidth() / 2, buttonCY - buttonC.getHeight() / 2);
        if ((InputState.heldButtons & 0x40) != 0) {
          Bitmap pressed = SpriteBank.getImage(54);
          canvas.drawBitmap(pressed, buttonCX - pressed.getWidth() / 2, buttonCY - pressed.getHeight() / 2);
        }
      }
      Bitmap buttonD;
      if (this.padLayout == 2) {
        buttonD = SpriteBank.getImage(61);
      } else {
        buttonD = SpriteBank.getImage(60);
      }
      canvas.drawBitmap(buttonD, buttonDX - buttonD.getWidth() / 2, buttonDY - buttonD.getHeight() / 2);
      Canvas2D.originX = savedOffsetX;
      Canvas2D.width = savedWidth;
    }
    // GL state is restored and the drawing flag cleared only when a GL handle is set.
    GL10 activeGl = canvas.gl;
    if (activeGl != null) {
      activeGl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
      canvas.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      canvas.gl.glDisable(GL10.GL_BLEND);
      Canvas2D.drawing = false;
    }
    finishFrame();
  }

    public final void drawRecords() {
        Bitmap background = SpriteBank.getImage(BITMAP_SWIPE);
        // Background tiles are laid 2 pixels narrower than the image so neighbours overlap. The
        // extra tile covers the right edge. With width 480 and a 62-pixel image the step is 60 and
        // 9 tiles are drawn. The image must be wider than 2 pixels, or the step is zero.
        for (int tile = 0; tile < Canvas2D.width / (background.getWidth() - 2) + 1; tile++) {
            canvas.drawBitmap(background, (background.getWidth() - 2) * tile, 0);
        }
        Bitmap header = SpriteBank.getImage(BITMAP_AVL);
        canvas.drawBitmap(header, 0, 0);
        Bitmap title = SpriteBank.getImage(BITMAP_TIP);
        canvas.drawBitmap(title, 6, 1);
        Bitmap panel = SpriteBank.getImage(BITMAP_PANEL);
        int panelHeight = panel.getHeight();
        canvas.drawBitmap(panel, 70 - panel.getWidth() / 2 + 16, Canvas2D.height - panelHeight);
        Bitmap bar = SpriteBank.getImage(BITMAP_BAR);
        canvas.drawBitmap(bar, 70 - bar.getWidth() / 2 + 2, Canvas2D.height - panelHeight - bar.getHeight());
        SpriteBank.drawFrame(1, 15, 70, Canvas2D.height, 0);
        Bitmap arrows = SpriteBank.getImage(BITMAP_CHESS);
        canvas.drawRegion(arrows, 0, 0, 21, 25, 200, 54);
        canvas.drawRegion(arrows, 21, 0, 21, 25, 200, 216);
        // While scrolling in, the first visible stage follows the tick; afterwards it stays at recordsTopRow
        byte tick = scrollTick;
        // Ticks 0..57 give first stages 0..6 (57 / 9 = 6). For example, tick 27 starts the list at
        // stage 3.
        int firstStage = tick < 58 ? tick / 9 : recordsTopRow;
        for (int row = 0; row < 6; row++) {
            Bitmap cell = SpriteBank.getImage(BITMAP_AVS);
            // Six grid rows sit 35 pixels apart from y 50. Each row has one leading cell and 11
            // more at 25-pixel spacing.
            int rowY = row * 35 + 50;
            canvas.drawRegion(cell, 0, 0, 25, 29, Canvas2D.width >> 1, rowY);
            for (int column = 0; column < 11; column++) {
                canvas.drawRegion(cell, 13, 0, 25, 29, column * 25 + (Canvas2D.width >> 1) + 8, rowY);
            }
        }
        Bitmap footer = SpriteBank.getImage(BITMAP_HPBAR);
        canvas.drawBitmap(footer, Canvas2D.width - footer.getWidth() - 4, Canvas2D.height - footer.getHeight() - 2);
        for (int row = 0; row < 6; row++) {
            int stage = row + firstStage;
            // Only stages 0..11 get a row, matching the 12 score entries read below.
            if (stage < GameData.STAGES) {
                Bitmap badge = SpriteBank.getImage(188);
                int top = row * 35;
                int badgeY = top + 76 - 25;
                canvas.drawFrame(badge, 0, 30, 29, 250, badgeY);
                canvas.drawFrame(badge, 1, 30, 29, 310, badgeY);
                Bitmap digitImage = SpriteBank.getImage(ByteUtil.DIGIT_IMAGE);
                int number = stage + 1;
                // A two-digit number is drawn as a "1" frame plus the units frame. Since stage <
                // 12, numbers never pass 12; 12 draws frames 1 and 2.
                if (number >= 10) {
                    int digitY = top + 78 - 25;
                    canvas.drawFrame(digitImage, 1, ByteUtil.DIGIT_WIDTH, ByteUtil.DIGIT_HEIGHT, 275, digitY);
                    canvas.drawFrame(digitImage, number - 10, ByteUtil.DIGIT_WIDTH, ByteUtil.DIGIT_HEIGHT, 290, digitY);
                } else {
                    canvas.drawFrame(digitImage, number, ByteUtil.DIGIT_WIDTH, ByteUtil.DIGIT_HEIGHT, 285, top + 78 - 25);
                }
                // Keeps the stageScores index inside 0..11 even if recordsTopRow is negative.
                if (stage >= 0 && stage <= 11) {
                    ByteUtil.drawNumber(380, top + 82 - 25 - 5, stageScores[stage], 3, 0, canvas, spriteBank);
                }
            } else if (scrollTick < 60) {
                int topRow = stageIndex;
                if (topRow >= 5) {
                    topRow -= 4;
                } else {
                    topRow = 0;
                }
                recordsTopRow = (byte) topRow;
                scrollTick = 60;
            }
        }
        byte current = scrollTick;
        // Past tick 57 the scroll-in is done, so the total is drawn and drawObjects[0] is reset every
        // frame. scrollTick stops rising at 60, so the byte never wraps past 127 to a negative
        // value and restarts the scroll.
        if (current > 57) {
            int total = 0;
            // The last entry of stageScores is left out of the total.
            for (int index = 0; index < stageScores.length - 1; index++) {
                total += stageScores[index];
            }
            ByteUtil.drawNumber(320, 285, total, 3, 0, canvas, spriteBank);
            Sprite first = drawObjects[0];
            first.flipMode = 1;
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
    public final void updateAdBanner() {
        if (showState == 0) {
            return;
        }
        adHeight = adController.height;
        // Compares whole seconds since startTime, modulo 60, against 10. At 11,000 ms the banner
        // is toggled and startTime restarts, so this recurs about every 11 seconds.
        if ((System.currentTimeMillis() - startTime) / 1000L % 60L > 10L) {
            AdController ads = adController;
            if (!(ads.ready && ads.showing)) {
                // The banner is shown only while showCount is under 3 and the credit is not shown.
                // Whenever it is hidden, the banner height is set to 0.
                if (ads.showCount < 3 && !bannerSuppressed) {
                    ads.show();
                    canvas.setTopMargin(adHeight);
                } else {
                    ads.hide();
                    canvas.setTopMargin(0);
                }
                startTime = System.currentTimeMillis();
            }
        }
        AdController ads = adController;
        if (ads.ready && ads.loaded && ads.showCount != 0 && ads.visible) {
            // A low frame rate for long enough hides the banner for good
            if (clock.fps < 8) {
                slowFrameCount++;
            }
            // This takes 31 slow frames in all, not in a row, since slowFrameCount is cleared only
            // here. frameRateTooLow is never cleared in this method, so bannerSuppressed stays true from then on.
            if (slowFrameCount > 30) {
                frameRateTooLow = true;
                slowFrameCount = 0;
            }
            bannerSuppressed = false;
            if (frameRateTooLow) {
                bannerSuppressed = true;
            }
            if (ads.showCount < 3 && !bannerSuppressed) {
                canvas.setTopMargin(adHeight);
            } else {
                ads.hide();
                canvas.setTopMargin(0);
            }
        } else {
            canvas.setTopMargin(0);
        }
    }

    /**
     * Walks the first activeCount entries from last to first. Null entries and entries with flag
     * 0x100 are skipped.
     */
    public final void drawSprites(int shiftY) {
        Actor[] entries = actors;
        int index = activeCount;
        while (--index >= 0) {
            Actor entry = entries[index];
            if (entry != null && (entry.flags & 0x100) == 0) {
                int drawX = entry.x + 0;
                int drawY = entry.y + shiftY;
                Cursor.prepareSprite(entry.sprite);
                int lift = 20;
                // Only in gameMode 11, subScreen 6, does id 1001 get a lift: 4, or 20 in the lower
                // half. With height 320, a drawY of 200 gets 20. Other ids 1002..1014 get 0.
                if (gameMode == 11 && subScreen == 6) {
                    short id = entry.sprite.imageId;
                    if (id >= 1001 && id <= 1014) {
                        int base;
                        if (id == 1001) {
                            base = 4;
                            if (drawY > Canvas2D.height >> 1) {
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
                    Sprite object = entry.sprite;
                    drawX += 0;
                    drawObject(object, drawX, drawY + lift, 2);
                    continue;
                }
                Sprite object = entry.sprite;
                drawX += 0;
                drawObject(object, drawX, drawY + lift, 0);
            }
        }
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // While framesSuspended is set the frame does nothing, not even advance the clocks.
        if (!framesSuspended) {
            long now = System.currentTimeMillis();
            Clock.now = now;
            // ticks advances at most once per frame, however long the gap. After a stall it never
            // catches up on missed intervals.
            if (now - Clock.lastTick > Clock.speed) {
                Clock.ticks++;
                Clock.lastTick = now;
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
            // and runState is 2. Otherwise the frame only advances the clocks.
            if (!Canvas2D.suspended && runState == 2) {
                long time = Clock.now;
                // Key slots 7..23 are filled from codes[0..16], so keyCodes must hold at least 17
                // entries. Slots 17 and 18 take codes[11] and codes[10] in swapped order.
                int[] codes = InputState.keyCodes;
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
                MessageBundle dialogWindow = opponentDialog;
                int flags = dialogWindow.flags;
                if ((0x1000000 & flags) == 0) {
                    boolean moved;
                    boolean confirmed;
                    // Bit 0x400 blocks key reading only. The timeout below still counts and can
                    // still confirm.
                    if ((flags & 0x400) == 0) {
                        moved = MessageBundle.inputState.isHeld(19) || MessageBundle.inputState.isHeld(9);
                        if (MessageBundle.inputState.isHeld(20) || MessageBundle.inputState.isHeld(15)) {
                            moved = true;
                        }
                        if (MessageBundle.inputState.isHeld(21) || MessageBundle.inputState.isHeld(11)) {
                            moved = true;
                        }
                        if (MessageBundle.inputState.isHeld(22) || MessageBundle.inputState.isHeld(13)) {
                            moved = true;
                        }
                        if (MessageBundle.inputState.isPressed(12) || MessageBundle.inputState.isPressed(23) || MessageBundle.inputState.isPressed(23) || input.isPressed(16)) {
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
                    long timeout = dialogWindow.initialState;
                    if (timeout > 0L) {
                        long elapsed = dialogWindow.state;
                        if (elapsed >= timeout) {
                            confirmed = true;
                            moved = true;
                        } else {
                            dialogWindow.state = elapsed + 1L;
                        }
                    }
                    if (moved) {
                        dialogWindow.flags |= 0x20000;
                    }
                    // flags are re-read after each step so that a later check sees the bit set by
                    // the one before.
                    int flagsAfterMove = dialogWindow.flags;
                    if ((0x4000000 & flagsAfterMove) != 0 && confirmed) {
                        dialogWindow.flags = flagsAfterMove | 0x8000000;
                    }
                    int flagsAfterConfirm = dialogWindow.flags;
                    if ((0x10000000 & flagsAfterConfirm) != 0 && confirmed) {
                        dialogWindow.flags = flagsAfterConfirm | 0x8000000;
                    }
                    if (MessageBundle.inputState.isPressed(10) || MessageBundle.inputState.isPressed(10)) {
                        dialogWindow.reset();
                    }
                }
                menuInput: {
                    if (active) {
                        int currentState = menuState;
                        // In state 50 any of keys 0..29 repeating with delay 5 can leave. This
                        // only happens while both cooldowns are zero. Leaving needs confirmCount
                        // above zero, sets both cooldowns to 10 and drops out of confirm mode
                        // first.
                        if (currentState == 50) {
                            if (boxColumns == 0 && boxRows == 0) {
                                boolean found = false;
                                for (int key = InputState.KEY_COUNT - 1; key >= 0; key--) {
                                    if (input.isRepeated(key, 5)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    if (confirmCount > 0) {
                                        boxRows = 10;
                                        boxColumns = 10;
                                        overlayDone = false;
                                        if (titleMenu) {
                                            cancelConfirm();
                                        }
                                        menuState = 20;
                                    } else {
                                        overlayDone = true;
                                        confirmCount += 0;
                                    }
                                }
                            }
                        } else if (currentState != 95 && currentState != 61 && currentState != 90 && currentState != 65 && currentState != 70 && currentState == 20) {
                            boolean select;
                            if (titleMenu) {
                                // In confirm mode keys pick positions 0..menuItemCount-1. The first press
                                // moves to a position and plays sound 14. Pressing the same key
                                // again plays 15 and marks the choice confirmed.
                                int[] choiceKeys = {12, 10, 7, 15, 14, 8, 16};
                                // Only the five drawn entries have a choice ({0, 4, 1, 2, 3} below).
                                for (int index = 0; index < menuItemCount; index++) {
                                    if (!input.isPressed(choiceKeys[index])) {
                                        continue;
                                    }
                                    selectedIndex = index;
                                    if (lastButton != index) {
                                        lastButton = index;
                                        soundPlayer.play(14);
                                    } else {
                                        soundPlayer.stop();
                                        soundPlayer.play(15);
                                        buttonPressed = true;
                                    }
                                    break;
                                }
                                // A repeated choice is taken after a short delay
                                if (buttonPressed && ++animTimer > 3) {
                                    animTimer = 0;
                                    select = true;
                                } else {
                                    select = false;
                                }
                                if ((input.isRepeated(21, repeatDelay) || input.isRepeated(11, repeatDelay)) && --selectedIndex < 0) {
                                    selectedIndex = menuItemCount - 1;
                                }
                                if ((input.isRepeated(22, repeatDelay) || input.isRepeated(13, repeatDelay)) && ++selectedIndex > menuItemCount - 1) {
                                    selectedIndex = 0;
                                }
                            } else {
                                if (!input.isRepeated(19, repeatDelay) && !input.isRepeated(9, repeatDelay)) {
                                    if (input.isRepeated(20, repeatDelay) || input.isRepeated(15, repeatDelay)) {
                                        int next = ++selectedIndex;
                                        int count = menuItemCount;
                                        // Adding count before the modulo keeps the index
                                        // non-negative. With 4 items, 3 steps on to 0 and 0 steps
                                        // back to 3. menuItemCount must be above zero or the
                                        // modulo divides by zero.
                                        selectedIndex = (next + count) % count;
                                        overlayDone = true;
                                        soundPlayer.play(23);
                                    }
                                } else {
                                    int previous = --selectedIndex;
                                    int count = menuItemCount;
                                    selectedIndex = (previous + count) % count;
                                    overlayDone = true;
                                    soundPlayer.play(23);
                                }
                                select = false;
                            }
                            if (!titleMenu) {
                                if (input.isPressed(10) || input.isPressed(10)) {
                                    switchMenu(closedMenuScreen, false);
                                    overlayDone = true;
                                    break menuInput;
                                }
                                boolean pressed = input.isPressed(12) || input.isPressed(23) || input.isPressed(23) || input.isPressed(23);
                                if (pressed) {
                                    soundPlayer.play(23);
                                }
                                if (pressed) {
                                    select = true;
                                }
                            }
                            if (select) {
                                overlayDone = true;
                                if (titleMenu) {
                                    // Menu positions map to actions in a different order: 0→0,
                                    // 1→4, 2→1, 3→2, 4→3.
                                    int menuAction = (new int[]{0, 4, 1, 2, 3})[selectedIndex];
                                    if (menuAction == 0) {
                                        for (int stage = 0; stage < stageScores.length; stage++) {
                                            stageScores[stage] = 0;
                                        }
                                        subScreen = 2;
                                        stepCounter = 0;
                                        subState = 0;
                                        freeMode = false;
                                        loaded = false;
                                        drawMode = 1;
                                        menuState = 80;
                                    } else if (menuAction == 1) {
                                        switchMenu(closedMenuScreen, true);
                                        freeMode = false;
                                        loaded = true;
                                        openStageScreen();
                                    } else if (menuAction == 2) {
                                        menuState = 95;
                                        drawMode = 1;
                                        waitTicks = 2;
                                    } else if (menuAction == 3) {
                                        menuState = 60;
                                        cardState = -1;
                                        isTouching = false;
                                        int[] keyMap = new int[8];
                                        keyMap[0] = 10;
                                        keyMap[1] = 8;
                                        keyMap[3] = 10;
                                        keyMap[7] = 16;
                                        InputState.setButtonIds(keyMap);
                                        int[] xs = new int[10];
                                        int[] ys = new int[10];
                                        int[] widths = new int[10];
                                        int[] heights = new int[10];
                                        isTouching = false;
                                        // Areas 0 and 8 are parked at the hidden position with
                                        // zero size. Areas 1 and 2 are 70×50 buttons sharing one
                                        // y.
                                        int hiddenX = xs[0] = -Canvas2D.hideX;
                                        int hiddenY = ys[0] = Canvas2D.hideY;
                                        heights[0] = 0;
                                        widths[0] = 0;
                                        xs[8] = hiddenX;
                                        ys[8] = hiddenY;
                                        heights[8] = 0;
                                        widths[8] = 0;
                                        int originX = Canvas2D.originX;
                                        xs[1] = originX + 17 + 60;
                                        int buttonY = ys[1] = Canvas2D.originY + screenHeight - 42 + 40;
                                        widths[1] = 70;
                                        heights[1] = 50;
                                        xs[2] = originX + 347 + 60;
                                        ys[2] = buttonY;
                                        widths[2] = 70;
                                        heights[2] = 50;
                                        Canvas2D.setTouchBoxes(xs, ys, widths, heights);
                                        // InputState is handed Canvas2D's box fields, read after
                                        // Canvas2D.setTouchBoxes has run. Keep the two calls in
                                        // this order.
                                        InputState.setHitBoxes(Canvas2D.boxX, Canvas2D.boxY, Canvas2D.boxW, Canvas2D.boxH);
                                    } else if (menuAction == 4) {
                                        subScreen = 4;
                                        stepCounter = 5;
                                        subState = 0;
                                        freeMode = true;
                                        loaded = false;
                                        // gameMode, subScreen and stepCounter are assigned after
                                        // switchMenu. These values are the ones left standing,
                                        // and the subScreen 4 and stepCounter 5 set above are
                                        // overwritten.
                                        switchMenu(closedMenuScreen, true);
                                        selectedIndex = 0;
                                        gameMode = 11;
                                        subScreen = 5;
                                        stepCounter = 0;
                                        // All three slots are cleared to -1 before practice
                                        // starts.
                                        for (int slot = 0; slot < 3; slot++) {
                                            opponentCharacters[slot] = -1;
                                        }
                                        pickCount = 0;
                                        pickCursor = 0;
                                        lastCursor = 0;
                                        this.choice = 0;
                                        waitTicks = 10;
                                        isTouching = false;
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
                                        InputState.setButtonIds(keyMap);
                                        // Eleven touch areas. 1–4 form the first row and 7–9 the
                                        // second, each 37×47. 5 and 6 are 57×35 boxes against the
                                        // bottom-right edge. With screenWidth 480, xs[5] is originX
                                        // + 426 and xs[6] is originX + 307.
                                        int[] xs = new int[11];
                                        int[] ys = new int[11];
                                        int[] widths = new int[11];
                                        int[] heights = new int[11];
                                        isTouching = false;
                                        xs[0] = -Canvas2D.hideX;
                                        ys[0] = Canvas2D.hideY;
                                        heights[0] = 0;
                                        widths[0] = 0;
                                        int originX = Canvas2D.originX;
                                        xs[1] = originX + 20 + 37;
                                        int originY = Canvas2D.originY;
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
                                        int right = originX + screenWidth;
                                        xs[5] = right - 54;
                                        int bottomY = ys[5] = originY + screenHeight - 35;
                                        widths[5] = 57;
                                        heights[5] = 35;
                                        xs[6] = right - 230 + 57;
                                        ys[6] = bottomY;
                                        widths[6] = 57;
                                        heights[6] = 35;
                                        Canvas2D.setTouchBoxes(xs, ys, widths, heights);
                                        InputState.setHitBoxes(Canvas2D.boxX, Canvas2D.boxY, Canvas2D.boxW, Canvas2D.boxH);
                                        pickState = 0;
                                        soundPlayer.play(9, true, false);
                                    }
                                }
                            }
                        }
                    } else if (!isLoading) {
                        int currentScene = gameMode;
                        if (currentScene != 0 && currentScene == 20) {
                            // Outside the menu only gameMode 20 is handled. Pressing 23 or 17
                            // while isTouching sets slideStep to 20, and the next frame enters
                            // titleMenuScreen and clears slideStep.
                            if (slideStep == 20) {
                                slideStep = 0;
                                switchMenu(titleMenuScreen, false);
                            } else if (!input.isPressed(23) && !input.isPressed(17)) {
                                input.isPressed(12);
                            } else if (isTouching) {
                                slideStep = 20;
                                drawMode = 1;
                            }
                        }
                    }
                }
                // updateFrame and render both run before input.endFrame closes this frame's input.
                updateFrame();
                renderFrame(gl);
                input.endFrame();
            }
        }
    }

    /**
     * GLSurfaceView calls this after onSurfaceCreated and on every size change, so it replaces the
     * 480x320 placeholder set there with the real surface size.
     */
    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        GirlsBig2Lite lite = game;
        lite.surfaceWidth = width;
        lite.surfaceHeight = height;
        Canvas2D.realWidth = width;
        Canvas2D.realHeight = height;
        Canvas2D.deviceHeight = height;
        int surfaceWidth = lite.surfaceWidth;
        int surfaceHeight = lite.surfaceHeight;
        Canvas2D.setupViewport(gl, surfaceWidth, surfaceHeight, 480, 320);
        // The game draws on a 480x320 logical screen scaled onto the real surface
        Canvas2D.originX = 0;
        Canvas2D.originY = 0;
        Canvas2D.width = 480;
        Canvas2D.height = 320;
        // Logical units per real pixel; a 960x640 surface gives 0.5 on both axes.
        Canvas2D.scaleX = (float) 480 / Canvas2D.realWidth;
        Canvas2D.scaleY = (float) 320 / Canvas2D.realHeight;
        screenWidth = 480;
        screenHeight = 320;
        // Exceptions from the banner checks are dropped; the viewport and scale above are already
        // set when this block runs.
        try {
            // Without an ad controller the top margin is left as it was.
            if (adController != null) {
                canvas.setTopMargin(0);
                AdController ads = adController;
                // The banner view takes its height from the new surface.
                ads.update();
                // Leave room for the ad banner only while it is shown
                if (ads.enabled && ads.loaded && ads.state != 0 && ads.visible) {
                    // From state 3 up the banner is hidden and its space returned, even while it
                    // counts as visible.
                    if (ads.state >= 3) {
                        ads.hide();
                        canvas.setTopMargin(0);
                    } else {
                        canvas.setTopMargin(adHeight);
                    }
                } else {
                    canvas.setTopMargin(0);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Runs at startup and again whenever the GL context is recreated, so all GL state and client
     * buffers are rebuilt here.
     */
    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Canvas2D canvas = GameRenderer.canvas;
        TextureLoader resources = GameRenderer.resources;
        GirlsBig2Lite lite = game;
        int width = lite.surfaceWidth;
        int height = lite.surfaceHeight;
        canvas.gl = gl;
        canvas.resources = resources;
        Canvas2D.textPaint = null;
        (Canvas2D.textPaint = new Paint()).setTextSize(20);
        Canvas2D.textPaint.setAntiAlias(true);
        Canvas2D.textPaint.setTextAlign(Paint.Align.LEFT);
        Canvas2D.textPaint.setStyle(Paint.Style.FILL);
        canvas.textBounds = null;
        canvas.textBounds = new Rect();
        Canvas2D.bitmapPaint = null;
        (Canvas2D.bitmapPaint = new Paint()).setARGB(255, 255, 255, 255);
        Canvas2D.bitmapPaint.setAntiAlias(true);
        Canvas2D.bitmapPaint.setFilterBitmap(true);
        Canvas2D.clearColor = Color.BLACK;
        Canvas2D.textPaint.getTextBounds("A", 0, 1, canvas.textBounds);
        // This call overwrites textBounds, so it ends holding this glyph's bounds, not those of
        // "A".
        Canvas2D.textPaint.getTextBounds("\u6e2c", 0, 1, canvas.textBounds);
        Canvas2D.originX = 0;
        Canvas2D.originY = 0;
        Canvas2D.layerOffset = 0;
        Canvas2D.clipEnabled = false;
        Canvas2D.realWidth = width;
        Canvas2D.realHeight = height;
        Canvas2D.deviceHeight = height;
        Log.d("", "480,320real wh:" + Canvas2D.realWidth + "," + Canvas2D.realHeight);
        Canvas2D.baseWidth = 480;
        Canvas2D.baseHeight = 320;
        Canvas2D.width = 480;
        Canvas2D.height = 320;
        Canvas2D.filterEnabled = true;
        Canvas2D.blendEnabled = true;
        // Fixed-function GL state for 2D textured drawing
        canvas.gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        canvas.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        canvas.gl.glShadeModel(GL10.GL_SMOOTH);
        canvas.gl.glDisable(GL10.GL_DEPTH_TEST);
        canvas.gl.glDisable(GL10.GL_DITHER);
        canvas.gl.glDisable(GL10.GL_LIGHTING);
        canvas.gl.glEnable(GL10.GL_TEXTURE_2D);
        // Blending starts off; glBlendFunc below only sets the source-alpha factors used once it
        // is enabled.
        canvas.gl.glDisable(GL10.GL_BLEND);
        canvas.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        canvas.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // Vertex and texture-coordinate arrays stay enabled for all later drawing.
        canvas.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        canvas.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        canvas.gl.glGetString(GL10.GL_VERSION);
        // Only logged; nothing here depends on VBO support.
        if (canvas.gl.glGetString(GL10.GL_EXTENSIONS).contains("GL_OES_vertex_buffer_object")) {
            Log.d("", "SupportVBO");
        }
        (canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.vertices.length * 4)).order(ByteOrder.nativeOrder());
        canvas.vertexBuffer = canvas.byteBuffer.asFloatBuffer();
        (canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.texCoords.length * 4)).order(ByteOrder.nativeOrder());
        FloatBuffer texCoordBuffer = canvas.texCoordBuffer = canvas.byteBuffer.asFloatBuffer();
        canvas.activeVertexBuffer = canvas.vertexBuffer;
        canvas.activeTexCoordBuffer = texCoordBuffer;
        // Placeholder 480x320 setup with scale 1.0; onSurfaceChanged sets the real size
        // afterwards.
        Canvas2D.realWidth = 480;
        Canvas2D.realHeight = 320;
        Canvas2D.deviceHeight = 320;
        Canvas2D.setupViewport(canvas.gl, 480, 320, 480, 320);
        Canvas2D.originX = 0;
        Canvas2D.originY = 0;
        Canvas2D.width = 480;
        Canvas2D.height = 320;
        Canvas2D.scaleX = (float) 480 / Canvas2D.realWidth;
        Canvas2D.scaleY = (float) 320 / Canvas2D.realHeight;
        screenWidth = 480;
        screenHeight = 320;
        // Only with runState 1 does surface creation call setState(2) and start the tick.
        if (runState == 1) {
            setState(2);
            // Keeps a recreated surface from scheduling a second tick timer.
            if (!timerStarted) {
                timerStarted = true;
                // Game tick every 34 ms
                new Timer().schedule(new FrameTask(this), 0L, 34L);
            }
        }
    }

    /**
     * Fixed capacity of 64; further entries are dropped silently and the count never passes 64.
     */
    public final void addActor(Actor entry) {
        int count = activeCount;
        if (count >= 64) {
            return;
        }
        actors[count] = entry;
        count++;
        activeCount = count;
    }

    /**
     * Draws one frame of a 30-frame cut-in and advances it. Frames 0-5 draw nothing, 6-12 slide
     * the intro sprite, 13-29 show panel and label; after frame 29 it resets to 0 and sets stepCounter
     * to 11.
     */
    public final void drawCutIn() {
        Bitmap introSprite = SpriteBank.getImage(35);
        Bitmap panelSprite = SpriteBank.getImage(34);
        byte type = cutInKind;
        Bitmap labelSprite;
        // Types 4, 6, 2 and 7 each have their own label; every other type uses sprite 33.
        if (type == 4) {
            labelSprite = SpriteBank.getImage(29);
        } else if (type == 6) {
            labelSprite = SpriteBank.getImage(30);
        } else if (type == 2) {
            labelSprite = SpriteBank.getImage(31);
        } else if (type == 7) {
            labelSprite = SpriteBank.getImage(32);
        } else {
            labelSprite = SpriteBank.getImage(33);
        }
        byte character = cutInCharacter;
        int pose;
        // Characters 0 and 1 always use pose 15; higher ones choose 22 or 21 by
        // unlockFlags[character - 2].
        if (character > 1) {
            if (GameData.unlockFlags[character - 2] > 0) {
                pose = 22;
            } else {
                pose = 21;
            }
        } else {
            pose = 15;
        }
        byte frame = cutInFrame;
        if (frame >= 6 && frame <= 12) {
            int x = (Canvas2D.width >> 1) + 30;
            int y = Canvas2D.height;
            SpriteBank.drawFrame(character, pose, x, y, 0);
            int left = 150 - (introSprite.getWidth() >> 1);
            int top = 140 - (introSprite.getHeight() >> 1);
            // Offset shrinks 2 px per frame: 18 px below at frame 6, 6 px at frame 12.
            canvas.drawBitmap(introSprite, left, (15 - cutInFrame) * 2 + top);
        }
        frame = cutInFrame;
        if (frame >= 13 && frame < 20) {
            int x = (Canvas2D.width >> 1) + 30;
            int y = Canvas2D.height;
            SpriteBank.drawFrame(cutInCharacter, pose, x, y, 0);
            canvas.drawBitmap(panelSprite, 150 - (panelSprite.getWidth() >> 1), 140 - (panelSprite.getHeight() >> 1));
            canvas.drawBitmap(labelSprite, 150 - (labelSprite.getWidth() >> 1), 140 - (labelSprite.getHeight() >> 1));
        }
        frame = cutInFrame;
        // Same drawing as frames 13-19, so 13-29 look continuous.
        if (frame >= 20 && frame < 30) {
            int x = (Canvas2D.width >> 1) + 30;
            int y = Canvas2D.height;
            SpriteBank.drawFrame(cutInCharacter, pose, x, y, 0);
            canvas.drawBitmap(panelSprite, 150 - (panelSprite.getWidth() >> 1), 140 - (panelSprite.getHeight() >> 1));
            canvas.drawBitmap(labelSprite, 150 - (labelSprite.getWidth() >> 1), 140 - (labelSprite.getHeight() >> 1));
        }
        // Sound plays once, on the third call of a cut-in.
        if (cutInFrame == 2) {
            soundPlayer.play(7);
        }
        // cutInFrame is a byte; resetting at 30 keeps it well inside its range.
        if (++cutInFrame >= 30) {
            cutInFrame = 0;
            stepCounter = 11;
        }
    }

    /**
     * Clears the ad flags. With a connected network it reserves the banner height and requests an
     * ad; otherwise it hides the banner and sets the margin to 0.
     */
    public final void refreshAd() {
        AdController ads = adController;
        adHeight = ads.height;
        bannerSuppressed = false;
        frameRateTooLow = false;
        slowFrameCount = 0;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) ads.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (!(activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable())) {
            canvas.setTopMargin(0);
            adController.hide();
            showState = 0;
            return;
        }
        showState = 1;
        startTime = System.currentTimeMillis();
        canvas.setTopMargin(adHeight);
        adController.request();
    }

    /**
     * Intro state machine, one step per call: 0 sets up the text window and fades in, then 5; 5
     * waits for the fade, then 6; 6 waits for key 10, then 20; 20 waits four calls and starts fade
     * 2, then 21; 21 waits for the fade and switches colors, then 30; 30 sets up the round.
     */
    public final void updateIntro() {
        int state = introState;
        int i = 0;
        if (state != 0) {
            if (state != 30) {
                if (state != 5) {
                    if (state != 6) {
                        if (state != 20) {
                            if (state == 21 && screenTransition.isFinished()) {
                                MessageBundle window = dialog;
                                int[] colors = MessageBundle.textPalette;
                                if (1 <= colors.length) {
                                    window.penColor = colors[1];
                                    window.penOutlineColor = MessageBundle.outlinePalette[1];
                                }
                                introState = 30;
                            }
                        } else if (++pressStep > 3) {
                            pressStep = 0;
                            introState = 21;
                            screenTransition.start(2);
                            subState++;
                        }
                    } else if (input.isPressed(10) && (dialog.flags & 0x14000000) == 0x4000000) {
                        // A full or paused page (%P) goes on to the next page; drawIntro turns it.
                        dialog.flags |= 0x8000000;
                    } else if (input.isPressed(10)) {
                        soundPlayer.play(16);
                        introState = 20;
                        busy = true;
                        pressStep = 0;
                    }
                } else if (screenTransition.isFinished()) {
                    introState = 6;
                }
            } else {
                // introState stays 30, so this block repeats on every call in this state, adding 3
                // to opponentEntryCount each time.
                GameRenderer.subScreen = 1;
                stepCounter = 2;
                subState = 2;
                stageStarted = 0;
                ByteUtil.prepareRound(spriteBank, roundRules);
                freeMode = false;
                for (; i < 3; i++) {
                    opponentCharacters[i] = i;
                    opponentEntryMarks[i] = 99;
                }
                opponentEntryCount += 3;
            }
        } else {
            MessageBundle window = dialog;
            String text = GameData.introText;
            // At 480x320 the box is 380x300, giving 15 columns and 12 rows, 405x324 px.
            int boxWidth = Canvas2D.width - 100;
            int boxHeight = Canvas2D.height - 20;
            window.label = text;
            window.flags = 515;
            window.colorIndex = 1;
            window.spacing = 21;
            // Box size in 27-pixel cells, rounded up
            int columns = window.windowColumns = boxWidth / 27;
            if (boxWidth % 27 != 0) {
                window.windowColumns = columns + 1;
            }
            int rows = window.windowRows = boxHeight / 27;
            if (boxHeight % 27 != 0) {
                window.windowRows = rows + 1;
            }
            int cols = window.windowColumns;
            window.windowWidth = (short) (cols * 27);
            window.windowHeight = (short) (window.windowRows * 27);
            window.targetColumns = cols;
            window.initialState = 0L;
            window.state = 0L;
            window.windowX = 40;
            window.windowY = 20;
            // Default colors apply only when both are still 0, so colors set earlier are kept.
            if (window.penColor == 0 && window.penOutlineColor == 0) {
                window.penColor = MessageBundle.textPalette[0];
                window.penOutlineColor = MessageBundle.outlinePalette[0];
            }
            // Margins keep earlier values unless both are 0.
            if (window.marginX == 0 && window.marginY == 0) {
                window.marginX = 25;
                window.marginY = 15;
            }
            window.revealPosition = 0;
            window.pageStart = 0;
            // Replaces colorIndex 1 set above; the text starts with color set 6.
            window.colorIndex = 6;
            int[] colors = MessageBundle.textPalette;
            if (6 <= colors.length) {
                window.penColor = colors[6];
                window.penOutlineColor = MessageBundle.outlinePalette[6];
            }
            screenTransition.start(1);
            introState = 5;
        }
    }

    /**
     * Sets gameMode and subScreen both to 11, so no earlier sub-state survives the reset.
     */
    public final void resetGame() {
        gameMode = 11;
        subScreen = 11;
        stepCounter = 0;
        subState = 10;
        MessageBox messageBox = this.leftPanel;
        messageBox.style = 128;
        messageBox.backgroundImageId = 18;
        messageBox.backgroundColor = Canvas2D.rgb(255, 219, 226);
        pressStep = 0;
        resetStory();
        soundPlayer.play(1, true, false);
        busy = false;
        resultButton = -1;
    }

    /**
     * Draws the title screen, then the message dialog, then the corner button. Each call also
     * advances the dialog's reveal, pause and slide state, so it must run once per frame.
     */
    public final void drawIntro() {
        // Title background tiled across the screen
        Bitmap titleBg = this.spriteBank.getImage(BITMAP_SWIPE);
        // Tiles step by width-2, so neighbours overlap by 2px. The extra tile covers the
        // remainder: with screen width 800 and a 102px tile, nine tiles span 0..900.
        for (int x = 0; x < Canvas2D.width / (titleBg.getWidth() - 2) + 1; x++)
            this.canvas.drawBitmap(titleBg, (titleBg.getWidth() - 2) * x, 0);

        Bitmap logo = this.spriteBank.getImage(BITMAP_AVL);
        this.canvas.drawBitmap(logo, 0, 0);

        Bitmap caption = this.spriteBank.getImage(97);
        this.canvas.drawBitmap(caption, 6, 1);

        Bitmap panel = this.spriteBank.getImage(BITMAP_PANEL);
        int panelHeight = panel.getHeight();
        this.canvas.drawBitmap(panel, 70 - panel.getWidth() / 2 + 16,
                Canvas2D.height - panelHeight);

        Bitmap bar = this.spriteBank.getImage(BITMAP_BAR);
        this.canvas.drawBitmap(bar, 70 - bar.getWidth() / 2 + 2,
                Canvas2D.height - panelHeight - bar.getHeight());

        this.spriteBank.drawFrame(1, 15, 70, Canvas2D.height, 0);

        // ---- Message dialog ----
        MessageBundle window = dialog;
        if (this.introState >= 6 && (window.flags & 0x1000000) == 0) {
            String msg = window.label;
            int glyphColor = window.penColor;
            int glyphOutline = window.penOutlineColor;
            int pos = window.pageStart;
            int boxX = window.windowX, boxY = window.windowY;
            if ((window.flags & 2) != 0) boxX += (Canvas2D.width - window.windowWidth) >> 1;
            // Centring folds the y offset into the box height. With height 480, windowY 40 and
            // windowHeight 200, boxY = (480-240)/2 = 120.
            if ((window.flags & 4) != 0)
                boxY = (Canvas2D.height - (boxY + window.windowHeight)) >> 1;

            int insetX = window.marginX;
            int penX = boxX + insetX;
            int insetY = window.marginY;
            int penY = boxY + insetY;
            // The right wrap edge keeps twice the horizontal inset, while the bottom edge keeps
            // one vertical inset.
            int wrapX = (boxX + window.windowWidth) - (insetX << 1);
            int bottomY = (boxY + window.windowHeight) - insetY;

            // Side sprites
            if ((window.flags & 0x4000) != 0) {
                if (window.sprites[0] != null && window.sprites[1] != null) {
                    for (int side = 0; side < 2; side++) {
                        Cursor.prepareSprite(window.sprites[side]);
                        Sprite sideSprite = window.sprites[side];
                        int spriteX = window.sideX[side];
                        int spriteY = Canvas2D.height;
                        if (sideSprite != null) {
                            // The image cache is shared, so its frame, palette and visibility are
                            // cleared before each side sprite is drawn.
                            MessageBundle.imageCache.frame = 0;
                            MessageBundle.imageCache.paletteIndex = 0;
                            MessageBundle.imageCache.visibility = 0;
                            // Ids above 1000 draw part id-1000. Smaller ids draw a region with
                            // explicit width and height.
                            if (sideSprite.imageId > 1000) {
                                MessageBundle.imageCache.drawPart(sideSprite.imageId - 1000,
                                        sideSprite.frame, sideSprite.offsetX + spriteX, spriteY + sideSprite.offsetY, sideSprite.color, 0);
                            } else {
                                MessageBundle.imageCache.drawTile(sideSprite.imageId, sideSprite.frame,
                                        sideSprite.width, sideSprite.height, spriteX + sideSprite.offsetX, spriteY + sideSprite.offsetY,
                                        sideSprite.color, 0);
                            }
                        }
                    }
                }
            }

            // Grow the box toward its full width
            if ((window.flags & 0x20000) != 0) window.windowColumns = window.targetColumns;
            // Flag 0x40 widens the box by 2 cells of 27px per call, up to targetColumns cells, and
            // re-centres it. With width 800 and 10 cells, boxX = (800-270)/2 = 265.
            if ((window.flags & 0x40) != 0) {
                window.windowColumns += 2;
                if (window.windowColumns >= window.targetColumns) window.windowColumns = window.targetColumns;
                boxX = (Canvas2D.width - window.windowColumns * 27) >> 1;
            }
            // This grows without re-centring. If bits of both 0x40 and 0xA0 are set, the box gains
            // 4 cells per call.
            if ((window.flags & 0xA0) != 0) {
                window.windowColumns += 2;
                if (window.windowColumns >= window.targetColumns) window.windowColumns = window.targetColumns;
            }

            // Draw text box border
            int borderFlags;
            if ((window.flags & 0x200) != 0) borderFlags = 8; else borderFlags = 0;
            if ((window.flags & 0x1000) != 0) borderFlags |= 16;
            if ((window.flags & 0x2000) != 0) borderFlags |= 2;

            if ((window.flags & 0x4000) != 0) {
                MessageBundle.drawFramed(boxX, boxY, window.windowColumns, window.windowRows, 0);
            }
            if ((window.flags & 0x8000000) == 0 && (window.flags & 0x100) == 0)
                MessageBundle.drawFramed(boxX, boxY, window.windowColumns, window.windowRows, borderFlags);
            else
                MessageBundle.drawFramed(boxX, boxY, window.windowColumns, window.windowRows, borderFlags);

            // Only start drawing char-by-char when box is big enough
            if (window.windowColumns >= window.targetColumns) {
                // Text wrapping width
                int boxWidthPx = window.windowColumns * 27;

                // Labels centred over the side sprites
                if ((window.flags & 0x4000) != 0) {
                    int[] nameFrames = {6, 41, 42, 43, 44, 45};
                    if (window.sprites[0] != null && window.sprites[1] != null) {
                        for (int side = 0; side < 2; side++) {
                            // type/10 indexes six frames, so sprite types must be 0..59.
                            int frame = nameFrames[window.sprites[side].type / 10];
                            // Size of the label frame, measured once and cached in the frame set
                            int[] size = new int[2];
                            FrameSet set = MessageBundle.imageCache.getFrameSet(2, 0);
                            if (set != null) {
                                short cachedW = set.widths[frame];
                                // Zero width and height mean the label frame has not been measured
                                // yet. Its bounds are computed once and stored in the frame set.
                                if (cachedW == 0 && set.heights[frame] == 0) {
                                    short[] clip = set.clipData;
                                    short[] parts = set.partIds[frame];
                                    short[] partX = set.partX[frame];
                                    short[] partY = set.partY[frame];
                                    short minX = 0;
                                    int maxX = 0;
                                    int maxY = 0;
                                    short minY = 0;
                                    int partW = 0;
                                    int partH = 0;
                                    for (int part = 0; part < parts.length; part++) {
                                        int partId = ByteUtil.toUnsigned(parts[part]);
                                        if (partId > 0) {
                                            // Part ids from 128 up load image id-128+384, so 130
                                            // loads 386. Lower ids read entries 2 and 3 of a
                                            // four-short clip record as width and height. Id 0 is
                                            // skipped.
                                            if (partId >= 128) {
                                                Bitmap partImage = MessageBundle.imageCache.loadImage(
                                                        ByteUtil.toUnsigned(parts[part]) - 128 + 384, 0);
                                                if (partImage != null) {
                                                    partW = partImage.getWidth();
                                                    partH = partImage.getHeight();
                                                }
                                            } else {
                                                int clipIndex = partId << 2;
                                                if (clipIndex > 0) {
                                                    partW = ByteUtil.toUnsigned(clip[clipIndex + 2]);
                                                    clipIndex += 3;
                                                    partH = ByteUtil.toUnsigned(clip[clipIndex]);
                                                }
                                            }
                                            short px = partX[part];
                                            short py = partY[part];
                                            if (part == 0) {
                                                minY = py;
                                                maxY = py + partH;
                                                maxX = px + partW;
                                                minX = px;
                                            } else {
                                                if (minX > px) {
                                                    minX = px;
                                                }
                                                if (minY > py) {
                                                    minY = py;
                                                }
                                                int right = px + partW;
                                                if (maxX < right) {
                                                    maxX = right;
                                                }
                                                int bottom = py + partH;
                                                if (maxY < bottom) {
                                                    maxY = bottom;
                                                }
                                            }
                                        }
                                    }
                                    short[] widths = set.widths;
                                    // Size is |maxX| + |minX|. With minX -10 and maxX 30 that
                                    // gives 40. The value is stored as a short.
                                    int absX = Math.abs(minX);
                                    widths[frame] = (short) (size[0] = Math.abs(maxX) + absX);
                                    short[] heights = set.heights;
                                    int absY = Math.abs(minY);
                                    heights[frame] = (short) (size[1] = Math.abs(maxY) + absY);
                                } else {
                                    size[0] = cachedW;
                                    size[1] = set.heights[frame];
                                }
                            }
                            int labelW = size[0];
                            int labelFrame = nameFrames[window.sprites[side].type / 10];
                            int labelX = window.sideX[side] - labelW / 2;
                            int labelY = Canvas2D.height - 24;
                            MessageBundle.imageCache.drawPart(2, labelFrame, labelX, labelY, 0, 0);
                        }
                    }
                }

                // toCharArray returns a fresh copy on each call, so the lowercase rewrites of 'G',
                // 'O', 'T' and 'I' below last only for the rest of this call, including a rewind
                // within it.
                char[] charBuf = msg.toCharArray();
                int bufLen = msg.length();

                // Main text scroll loop
                scrollLoop:
                while (true) {
                    // Text is revealed one new character per revealDelay frames. Every frame redraws
                    // the page from pageStart, and only a character past revealPosition waits on
                    // revealCountdown. With revealDelay 3, a new character needs three calls before it is
                    // drawn. Flag 0x20000 zeroes the counter, so the decrement gives -1 and the
                    // whole page appears at once.
                    if (pos > window.revealPosition) {
                        if ((window.flags & 0x20000) != 0) window.revealCountdown = 0;
                        if (--window.revealCountdown > 0) break scrollLoop;
                        window.revealCountdown = window.revealDelay;
                        window.revealPosition = pos;
                    }

                    // Flag 0x4000000 means the page is full or paused. When 0x8000000 is also set,
                    // the page advances: the pen goes back to the box corner, pageStart and pos jump
                    // to the saved revealPosition, and the mask 0xF3FFFFFF clears both bits.
                    if ((window.flags & 0x4000000) != 0) {
                        window.flags &= ~0x20000;
                        if ((window.flags & 0x8000000) != 0) {
                            // rewind to the page start
                            pos = window.pageStart = window.revealPosition;
                            penX = boxX + window.marginX;
                            penY = boxY + window.marginY;
                            window.state = window.initialState;
                            window.flags &= 0xF3FFFFFF;
                        }
                    }
                    // End of text. Unless 0x800 is set, revealPosition goes back to the page start. Then
                    // 0x2000000 is cleared and 0x10000000 (finished) plus 0x20000 (instant) are
                    // set.
                    if ((window.flags & 0x2000000) != 0) {
                        if ((window.flags & 0x800) == 0) window.revealPosition = window.pageStart;
                        window.flags = (0xFDFFFFFF & window.flags) | 0x10020000;
                        break scrollLoop;
                    }
                    // Once finished, text stays instant. A page-advance request with neither
                    // 0x200000 nor 0x800 set resets the dialog.
                    if ((window.flags & 0x10000000) != 0) {
                        window.flags |= 0x20000;
                        if ((window.flags & 0x8000000) != 0) {
                            if ((0x200000 & window.flags) == 0)
                                if ((window.flags & 0x800) == 0) {
                                    window.reset();
                                    break scrollLoop;
                                }
                        }
                    }

                    // Get next char
                    char ch;
                    // Reading past the string yields 0. That sets the end flag, and the loop comes
                    // back round to the end handling above.
                    if (pos < bufLen) {
                        ch = charBuf[pos];
                    } else {
                        ch = 0;
                    }

                    if (ch == 0) {
                        // End of string
                        window.flags |= 0x2000000;
                        continue;
                    }

                    if (ch == '\t' || ch == '\b' || ch == '\uFEFF') {
                        // Skip control chars
                        pos++;
                        continue;
                    }

                    // Any % code zeroes the delay counter, so the character after a code is not
                    // held back. A lone trailing '%' ends this call.
                    if (ch == '%') {
                        window.revealCountdown = 0;
                        int nextPos = pos + 1;
                        if (nextPos >= bufLen) break scrollLoop;
                        char next = charBuf[nextPos];

                        if (next == 'N' || next == 'Q') {
                            // New line
                            penX = boxX + window.marginX;
                            penY += window.spacing;
                            pos += 2;
                            // The page is full when the next line would start within one spacing
                            // of bottomY. The position is saved in revealPosition and the dialog pauses
                            // there.
                            if (penY >= bottomY - window.spacing) {
                                window.revealPosition = pos;
                                window.flags |= 0x4000000;
                                break scrollLoop;
                            }
                            continue scrollLoop;
                        }

                        if (next == 'A') {
                            // %A<n>: mark one of the two sides
                            int side = charBuf[pos + 2] - '0';
                            if (side < 2) {
                                int[] marks = window.sideMarks;
                                marks[(side + 1) & 1] = 1;
                                marks[side] = 0;
                            }
                            pos += 3;
                            continue;
                        }
                        if (next == 'L') {
                            // %Lnn sets the left sprite type from two digits, so %L23 gives 23.
                            // Moving pageStart past the code means later frames start after it and
                            // do not apply it again.
                            window.sprites[0].type = 10 * (charBuf[pos + 2] - '0') + charBuf[pos + 3] - '0';
                            pos += 4;
                            window.pageStart = pos;
                            continue;
                        }
                        if (next == 'R') {
                            window.sprites[1].type = 10 * (charBuf[pos + 2] - '0') + charBuf[pos + 3] - '0';
                            pos += 4;
                            window.pageStart = pos;
                            continue;
                        }
                        if (next == 'G') {
                            // Slide a side sprite in; wait until it has arrived
                            int side = charBuf[pos + 2] - '0';
                            if (window.sideShown[side] == 1) { pos += 3; continue; }
                            int arrived;
                            if (side == 1) {
                                window.sideX[side] -= 20;
                                if (window.sideX[side] >= Canvas2D.width - 52) arrived = 0;
                                else { window.sideX[side] = Canvas2D.width - 52; window.sideShown[side] = 1; arrived = 1; }
                            } else {
                                window.sideX[side] += 20;
                                if (window.sideX[side] <= 52) arrived = 0;
                                else { window.sideX[side] = 52; window.sideShown[side] = 1; arrived = 1; }
                            }
                            if (arrived == 1) {
                                charBuf[nextPos] = 'g';
                                pos += 3;
                                window.pageStart = pos;
                                continue;
                            }
                            break scrollLoop;
                        }
                        if (next == 'O') {
                            // Slide a side sprite out; wait until it has left
                            int side = charBuf[pos + 2] - '0';
                            if (window.sideShown[side] == 0) { pos += 3; continue; }
                            int arrived;
                            if (side == 1) {
                                window.sideX[side] += 20;
                                if (window.sideX[side] <= Canvas2D.width + 120) arrived = 0;
                                else { window.sideX[side] = Canvas2D.width + 120; window.sideShown[side] = 0; arrived = 1; }
                            } else {
                                window.sideX[side] -= 20;
                                if (window.sideX[side] >= -120) arrived = 0;
                                else { window.sideX[side] = -120; window.sideShown[side] = 0; arrived = 1; }
                            }
                            if (arrived == 1) {
                                charBuf[nextPos] = 'o';
                                pos += 3;
                                window.pageStart = pos;
                                continue;
                            }
                            break scrollLoop;
                        }
                        if (next == 'T') {
                            // %T<c><text>. : the text is only measured
                            charBuf[nextPos] = 't';
                            pos += 2;
                            if (charBuf[pos] == '\uFEFF') pos++;
                            int colorIndex = charBuf[pos] - '0';
                            int titleColor = MessageBundle.textPalette[colorIndex];
                            int titleOutline = MessageBundle.outlinePalette[colorIndex];
                            pos++;
                            MessageBundle.textBuffer.delete(0, 32);
                            while (charBuf[pos] != '.') {
                                MessageBundle.textBuffer.append(charBuf[pos]);
                                pos++;
                            }
                            String title = MessageBundle.textBuffer.toString();
                            int titleWidth = Canvas2D.textWidth(title) + 24;
                            int titleCells = titleWidth / 27;
                            int titleRest = titleWidth % 27;
                            pos++;
                            continue;
                        }
                        if (next == 't') {
                            // Already handled title: skip past its terminating '.'
                            while (charBuf[pos] != '.') {
                                pos++;
                            }
                            pos++;
                            continue;
                        }
                        if (next == 'I') {
                            // %I: return to the line start
                            charBuf[nextPos] = 'i';
                            pos += 2;
                            penX = boxX + window.marginX;
                            window.flags |= 8;
                            pos++;
                            continue;
                        }
                        if (next == 'i') {
                            pos += 3;
                            continue;
                        }
                        if (next == 'S') {
                            pos += 2;
                            continue;
                        }
                        // The colour is stored back into penColor/penOutlineColor, so the next frame's
                        // redraw starts in this colour.
                        if (next == 'C') {
                            int colorPos = pos + 2;
                            if (colorPos >= bufLen) break scrollLoop;
                            char colorCode = charBuf[colorPos];
                            glyphColor = MessageBundle.textPalette[colorCode - '0'];
                            glyphOutline = MessageBundle.outlinePalette[colorCode - '0'];
                            window.penColor = glyphColor;
                            window.penOutlineColor = glyphOutline;
                            pos += 3;
                            continue;
                        }
                        // %P pauses at most once. When the pause flag is already set, the call
                        // just ends, and the pause handling above resumes the text.
                        if (next == 'P') {
                            // Pause
                            if ((window.flags & 0x4000000) == 0) {
                                pos += 2;
                                window.revealPosition = pos;
                                window.flags |= 0x4000000;
                            }
                            break scrollLoop;
                        }
                        // Any other '%' is drawn as a regular character below.
                    }

                    // Regular character — draw it
                    pos++;
                    MessageBundle.graphics.drawChar(ch, penX, penY,
                            glyphColor, glyphOutline, window.padding);
                    int charW = (int) Canvas2D.textPaint.measureText(String.valueOf(ch));

                    // With flag 0x10 the wrap limit follows the growing box's right edge minus 20;
                    // otherwise it is wrapX. The check runs after the glyph is drawn, so the glyph
                    // that crosses the limit stays on its line.
                    int wrapAt = (window.flags & 0x10) != 0 ? boxX + boxWidthPx - 20 : wrapX;
                    if (penX > wrapAt) {
                        penX = boxX + window.marginX;
                        penY += window.spacing;
                        if (penY >= bottomY - window.spacing) {
                            window.revealPosition = pos;
                            window.flags |= 0x4000000;
                            break scrollLoop;
                        }
                    } else {
                        penX += charW;
                    }
                }
            }
        }

        // Bottom-right button, scaled and faded while busy
        Bitmap closeBtn = this.spriteBank.getImage(17);
        if (!this.busy) {
            this.canvas.drawBitmap(closeBtn, Canvas2D.width - 120, Canvas2D.height - 50);
        } else {
            // Alpha drops by 80 per step while the scale grows 20%. At step 2 that gives alpha 95
            // and 1.4x. Alpha goes back to 255 afterwards so later draws are opaque.
            this.canvas.setAlpha(255 - this.pressStep * 80);
            this.canvas.drawScaled(closeBtn, Canvas2D.width - 120, Canvas2D.height - 50,
                    1.0f + 0.2f * this.pressStep, 1.0f + 0.2f * this.pressStep);
            this.canvas.setAlpha(255);
        }
    }

    public final void startEnding() {
        // layoutFullScreen runs before the mode and counters reset.
        layoutFullScreen();
        gameMode = 13;
        subState = 0;
        stepCounter = 0;
        subScreen = 0;
        for (int i = 0; i < panelOffsets.length; i++) panelOffsets[i] = 0;
        this.soundPlayer.play(12, false, false);
        endingTextScroll = 0;
    }

    /**
     * Never drops below zero. Returns false with no change when no ticks remain.
     */
    public final boolean countDown() { if (this.waitTicks > 0) { this.waitTicks--; return true; } return false; }

    public final void spawnSprite(int spriteType, int x, int y) {
        Actor actor = new Actor();
        Sprite sprite = new Sprite();
        actor.sprite = sprite;
        sprite.flipMode = 1; sprite.type = spriteType;
        this.imagePreloader.prepareSprite(sprite);
        actor.x = x; actor.y = y;
        actor.dx = 0; actor.dy = 0; actor.target = 0; actor.limit = 0;
        // The spawned actor is stationary and lives for 99.
        actor.delay = 0; actor.life = 99; actor.flags = 2;
        addActor(actor);
    }

    public final void switchMenu(int menuScreen, boolean showTitleMenu) {
        this.padLayout = 2; this.overlayDone = true; this.titleMenu = showTitleMenu;
        selectedIndex = 0; boxRows = 10; boxColumns = 10; animTimer = 0; buttonPressed = false;
        // The two checks are independent, so both can apply. closedMenuScreen skips activation and
        // only sets menuState to 9999.
        if (menuScreen == titleMenuScreen) { this.soundPlayer.play(9, true, false); }
        if (menuScreen == closedMenuScreen) { this.menuState = 9999; this.drawMode = 0; }
        else {
            this.active = true;
            // The title menu lays out its boxes and starts immediately. Otherwise isLoading is raised
            // and overlayDone is cleared.
            if (this.titleMenu) {
                this.lastButton = 0; isTouching = false;
                this.layoutTitleMenu(); this.menuState = 0; selectedIndex = 0; menuItemCount = 5; repeatDelay = 2;
            } else {
                isLoading = true; this.overlayDone = false;
                this.menuState = 20; repeatDelay = 2;
            }
        }
    }

    public final void setupMenu() {
        // Saves subScreen, stepCounter, subState and the music id in slots 0..3 before subScreen is
        // overwritten.
        savedState[0] = subScreen;
        savedState[1] = stepCounter;
        savedState[2] = subState;
        savedState[3] = ByteUtil.bgMusicId;
        pauseMenuPage = 0;
        subScreen = 8;
        selectedIndex = 0;
        isTouching = false;
        InputState.setButtonIds(new int[]{8, 10, 11, 12, 0, 0, 0, 0, 0});
        int[] menuX = new int[10];
        int[] menuY = new int[10];
        int[] menuW = new int[10];
        int[] menuH = new int[10];
        isTouching = false;
        // Entry 0 is parked off-screen with zero size. Entries 5..9 stay all zero.
        menuX[0] = -Canvas2D.hideX;
        menuY[0] = Canvas2D.hideY;
        menuW[0] = 0;
        menuH[0] = 0;
        // The first button's top is originY + ((screenWidth - 216) >> 1) + 2. For a width of 480
        // that is originY + 134. The other three sit 50, 100 and 150 below it, each 70 by 25.
        menuY[1] = ((Canvas2D.originY + ((screenHeight - 216 >> 1) - 26)) + 110) - 82;
        menuX[1] = 0 + Canvas2D.originX + 20 + 70;
        menuW[1] = 70;
        menuH[1] = 25;
        menuY[2] = menuY[1] + 50;
        menuX[2] = menuX[1];
        menuW[2] = 70;
        menuH[2] = 25;
        menuY[3] = menuY[1] + 100;
        menuX[3] = menuX[1];
        menuW[3] = 70;
        menuH[3] = 25;
        menuY[4] = menuY[1] + 150;
        menuX[4] = menuX[1];
        menuW[4] = 70;
        menuH[4] = 25;
        Canvas2D.setTouchBoxes(menuX, menuY, menuW, menuH);
        InputState.setHitBoxes(Canvas2D.boxX, Canvas2D.boxY, Canvas2D.boxW, Canvas2D.boxH);
        cursorIndex = 0;
        titleMenu = false;
        finishing = false;
        iconScale = 0.7f;
        pressStep = 0;
    }

    public final void initVolume() {
        scaleXY[0] = 1.0f;
        scaleXY[1] = 1.0f;
        tickCount = 0;
        pendingSoundOn = soundSetting;
        AudioManager audioManager = GirlsBig2Lite.audioManager;
        shownVolume = ByteUtil.volume;
        baseVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer step per volume notch over a 0..230 range: a maximum of 15 notches gives 231 /
        // 15 = 15, so notch 10 maps to 150. The top notch is pinned to 230 rather than 15 * 15 =
        // 225.
        volumeStep = 231 / maxVolume;
        if (baseVolume >= maxVolume) {
            volumeBarWidth = 230;
        } else {
            volumeBarWidth = baseVolume * volumeStep;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(maxVolume);
        stringBuilder.append(",");
        stringBuilder.append(baseVolume);
        stringBuilder.append(" init vol");
        stringBuilder.append(volumeBarWidth);
        System.out.println(stringBuilder.toString());
    }

    public final void openStageScreen() {
        selectedIndex = 0;
        gameMode = 11;
        subScreen = 10;
        stepCounter = 0;
        subState = 0;
        grid = new int[3][2];
        candidateCounts = new int[1];
        layoutBetweenRounds();
        chosenButton = 0;
        busy = false;
        pressStep = 0;
        soundPlayer.play(9, true, false);
        for (int i = 0; i < 3; i++) {
            Cursor.loadImage(sprites[i].image);
        }
        if (loaded) {
            InputState.openStore("save");
            InputState.readStore(263, saveData);
            int saveFound = 0;
            // a leading 40 marks a valid save record
            if (saveData[0] == 40) {
                int start = 1;
                for (int i = 0; i < 3; i++) {
                    opponentCharacters[i] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                for (int i = 0; i < 4; i++) {
                    seatScores[i] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                for (int i = 0; i < 15; i++) {
                    characterTotals[i][0] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                for (int i = 0; i < 15; i++) {
                    characterTotals[i][1] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                roundRules.stake = ByteUtil.readInt(start, saveData);
                roundRules.cardValue = ByteUtil.readInt(start + 4, saveData);
                stageIndex = ByteUtil.readInt(start + 8, saveData);
                start += 12;
                stageStarted = ByteUtil.readInt(start, saveData);
                start += 4;
                freeMode = saveData[start] != 0;
                start++;
                opponentEntryCount = saveData[start];
                start++;
                for (int i = 0; i < 7; i++) {
                    opponentEntryMarks[i] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                for (int i = 0; i < stageScores.length; i++) {
                    stageScores[i] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                bestScore = ByteUtil.readInt(start, saveData);
                start += 4;
                for (int i = 0; i < GameData.OPPONENTS; i++) {
                    GameData.replacementCounts[i] = saveData[start];
                    start++;
                }
                saveFound = 1;
            }
            // No valid record: the sprites are left untouched and the flow drops straight into
            // sub-state 4.
            if (saveFound == 0) {
                stepCounter = 0;
                subState = 4;
                return;
            }
        }
        sprites[3].posX = seatXPositions[3];
        sprites[3].posY = seatYPositions[3];
        sprites[3].size = 46;
        sprites[3].score = seatScores[0];
        int fallback = -1;
        for (int i = 0; i < 3; i++) {
            // Character ids are the opponentCharacters entry plus one. Index 3 is the player's sprite,
            // drawn larger at 46 than the others at 38.
            sprites[i].kind = opponentCharacters[i] + 1;
            sprites[i].posX = seatXPositions[i];
            sprites[i].posY = seatYPositions[i];
            sprites[i].size = 38;
            sprites[i].showPose(0, -1);
            sprites[i].score = seatScores[i + 1];
            // This test does not depend on i. It only records whether stageStarted is 0 while
            // stageIndex is positive.
            if (stageStarted == 0 && stageIndex > 0) {
                fallback = 0;
            }
        }
        // A valid save resumes at step 10. Without one, the flow either returns at step 1 or
        // starts a fresh round with music 89 at step 5.
        if (loaded) {
            stepCounter = 10;
        } else if (fallback == 0) {
            stepCounter = 1;
            return;
        } else {
            ByteUtil.bgMusicId = 89;
            stepCounter = 5;
            selectedIndex = 1;
            waitTicks = 10;
        }
    }

    public final void updateRoundResult() {
        switch (subState) {
            case 0: {
                // Key 11 skips the panel. With resultButton 0, step 2 ends by leaving for sub-state 4
                // rather than returning to step 0.
                if (input.isPressed(11)) {
                    soundPlayer.play(16);
                    stepCounter = 2;
                    resultButton = 0;
                    pressStep = 0;
                }
                switch (stepCounter) {
                    case 0:
                        pressStep = 0;
                        busy = false;
                        // Slides the panel 32 per frame once it has left the rest position of 70.
                        // The -150 check runs before the move, so the step-1 handoff happens one
                        // frame after crossing.
                        if (panelOffsets[1] <= -150) {
                            panelOffsets[1] = -150;
                            stepCounter = 1;
                        }
                        if (panelOffsets[1] < 70) {
                            panelOffsets[1] = panelOffsets[1] - 32;
                        }
                        if (input.isPressed(8) && panelOffsets[1] >= 70) {
                            soundPlayer.play(16);
                            panelOffsets[1] = panelOffsets[1] - 32;
                            busy = true;
                            stepCounter = 2;
                            resultButton = 1;
                            pressStep = 0;
                        }
                        break;
                    case 1:
                        // Each pass that reaches the bottom counts once in resultPage. The panel
                        // then slides back up: -149, -117, ... 43, 75, clamped to 70.
                        if (panelOffsets[1] <= -150) {
                            panelOffsets[1] = -149;
                            resultPage++;
                        }
                        // On the fourth pass resultPage reaches 4, and the panel leaves for
                        // sub-state 4 instead of returning. resultPage is pinned at 3.
                        if (resultPage < 4) {
                            if (panelOffsets[1] < 70) {
                                panelOffsets[1] = panelOffsets[1] + 32;
                                if (panelOffsets[1] >= 70) {
                                    panelOffsets[1] = 70;
                                }
                            } else {
                                panelOffsets[1] = 70;
                                stepCounter = 0;
                                subState = 0;
                            }
                            break;
                        }
                        resultPage = 3;
                        waitTicks = 3;
                        stepCounter = 0;
                        subState = 4;
                        break;
                    case 2:
                        // Waits four frames. pressStep counts 1..4 and fires on the fourth.
                        pressStep++;
                        if (pressStep > 3) {
                            pressStep = 0;
                            if (resultButton == 1) {
                                stepCounter = 0;
                                break;
                            }
                            stepCounter = 0;
                            subState = 4;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 4: {
                switch (stepCounter) {
                    case 0:
                        if (resultButton == 1) {
                            pressStep++;
                            if (pressStep > 3) {
                                pressStep = 0;
                                stepCounter = stepCounter + 1;
                            }
                        } else {
                            stepCounter = stepCounter + 1;
                        }
                        break;
                    case 1: {
                        // While countDown() returns true, this step repeats on the next call.
                        if (countDown()) {
                            break;
                        }
                        resultPage = -1;
                        grid = null;
                        roundResults = null;
                        passState[0] = 0;
                        passState[1] = 0;
                        int i = 0;
                        while (i < 4) {
                            panelOffsets[i] = 0;
                            i++;
                        }
                        passState[2] = 1;
                        System.gc();
                        int opponentsOut = 0;
                        for (int seat = 0; seat < 4; seat++) {
                            // Counts opponents (indices 1..3) whose total has fallen to zero or
                            // below. Index 0, the player, is handled separately through playerScore.
                            if (seatScores[seat] <= 0 && seat > 0) {
                                opponentsOut++;
                            }
                        }
                        int playerScore = seatScores[0];
                        if (playerScore <= 0) {
                            subScreen = 12;
                            stepCounter = 0;
                            scrollTick = 0;
                            recordsTopRow = 0;
                            // stageIndex is used as an index into stageScores here and below, so it
                            // must stay below stageScores.length.
                            stageScores[stageIndex] = playerScore;
                            ByteUtil.bgMusicId = 0;
                            layoutFullScreen();
                            return;
                        }
                        if (opponentsOut > 0) {
                            if (freeMode) {
                                stepCounter = 2;
                                messageWindowColumns = 3;
                                return;
                            }
                            stageScores[stageIndex] = playerScore;
                            // Row 7 accumulates the player's totals. Opponent totals go to the row
                            // named by their opponentCharacters entry, so opponentCharacters values must be valid
                            // rows of characterTotals, which has 15 rows.
                            int[] playerTotals = characterTotals[7];
                            playerTotals[0] = playerTotals[0] + seatScores[0];
                            playerTotals[1] = 1;
                            for (int k = 0; k < 3; k++) {
                                characterTotals[opponentCharacters[k]][0] = characterTotals[opponentCharacters[k]][0] + seatScores[k + 1];
                                characterTotals[opponentCharacters[k]][1] = 1;
                            }
                            if (stageIndex >= 11) {
                                scrollTick = 0;
                                recordsTopRow = 0;
                                gameMode = 11;
                                subScreen = 14;
                                stepCounter = 0;
                                ByteUtil.bgMusicId = 0;
                                return;
                            }
                        }
                        gameMode = 11;
                        selectedIndex = 1;
                        // Reached only when no opponent is out, or when one is out outside free mode
                        // and stageIndex is below 11. With all three still positive the table is
                        // rebuilt from scratch without reading the save.
                        if (seatScores[1] > 0 && seatScores[2] > 0 && seatScores[3] > 0) {
                            loaded = false;
                            openStageScreen();
                            return;
                        }
                        // At least one opponent is out here. The round counter advances and tableBackground
                        // flips between 0 and 1.
                        stageIndex++;
                        stageStarted = 0;
                        if (tableBackground == 0) {
                            tableBackground = 1;
                        } else if (tableBackground == 1) {
                            tableBackground = 0;
                        }
                        ByteUtil.prepareRound(spriteBank, roundRules);
                        subScreen = 1;
                        stepCounter = 0;
                        subState = 2;
                        return;
                    }
                    case 2:
                        // messageWindowColumns runs 3, 5, 7, 9, then is clamped to 10, so the bar fills in
                        // four frames before the 60-tick wait.
                        messageWindowColumns += 2;
                        if (messageWindowColumns >= 10) {
                            messageWindowColumns = 10;
                            stepCounter = 3;
                            waitTicks = 60;
                        }
                        break;
                    case 3:
                        if (!countDown()) {
                            showTitle();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 10: {
                AdController controller = adController;
                if (controller.enabled) {
                    new LoaderThread(controller).start();
                }
                screenTransition.start(5);
                subState = 11;
                break;
            }
            case 11: {
                if (screenTransition.isFinished()) {
                    // Per player: column 0 is set for holding all 13 cards, column 1 by the solver
                    // result, column 2 by the three-full-hands case. Each set flag is worth 2.
                    grid = new int[4][3];
                    roundResults = new int[4][3];
                    penaltyTerms = new int[4][3];
                    resultPage = 0;
                    for (int j = 0; j < 4; j++) {
                        int count = handSizes[j];
                        if (count > 0) {
                            // Penalty is the remaining card count times cardValue, negated.
                            // Players with no cards keep the cleared row's 0.
                            penaltyTerms[j][0] = -roundRules.cardValue * count;
                        }
                    }
                    for (int j = 0; j < 4; j++) {
                        if (handSizes[j] > 0) {
                            for (int k = 0; k < handSizes[j]; k++) {
                                if (cardRank[seatHands[j][k]] == 1) {
                                    penaltyTerms[j][1] = 2;
                                    break;
                                }
                            }
                        }
                    }
                    for (int j = 0; j < 4; j++) {
                        if (handSizes[j] == 13) {
                            grid[j][0] = 2;
                        }
                    }
                    int[][] groups = new int[9][200];
                    int[] groupCounts = new int[9];
                    rankCounts = new int[13];
                    for (int j = 0; j < 4; j++) {
                        // groups rows hold up to 200 entries, and groups[0].length is passed as
                        // that capacity. rankCounts is scratch for this loop only and is dropped
                        // right after.
                        solver.result = solver.analyze(seatHands[j], 5, handSizes[j], groups, groupCounts, groups[0].length, rankCounts, 0, 0);
                        if (groupCounts[2] > 0 || groupCounts[7] > 0) {
                            grid[j][1] = 2;
                        }
                    }
                    rankCounts = null;
                    int fullHands = 0;
                    int emptyHand = -1;
                    for (int j = 0; j < 4; j++) {
                        if (handSizes[j] == 0) {
                            emptyHand = j;
                        } else if (handSizes[j] == 13) {
                            fullHands++;
                        }
                    }
                    // Three players still holding all 13 cards against one who went out flags
                    // every player except the one with zero cards.
                    if (fullHands == 3) {
                        for (int j = 0; j < 4; j++) {
                            if (j != emptyHand) {
                                grid[j][2] = 2;
                            }
                        }
                    }
                    int winnerSeat = 0;
                    for (int j = 0; j < 4; j++) {
                        int[] seatTerms = penaltyTerms[j];
                        // The multipliers add rather than multiply. For 13 cards at cardValue 1
                        // that include a rank-1 card, the sum is 2 + 2 = 4, giving -13 * 4 = -52.
                        // With no bonus the plain penalty is kept.
                        int c = seatTerms[1] + grid[j][0] + grid[j][1] + grid[j][2];
                        if (c > 0) {
                            c = seatTerms[0] * c;
                        } else {
                            c = seatTerms[0];
                        }
                        roundResults[j][0] = c;
                        seatScores[j] += c;
                        roundResults[j][1] = seatScores[j];
                        // A zero delta means the player had no cards left. The last such index
                        // becomes the one who collects from everyone else.
                        if (c == 0) {
                            winnerSeat = j;
                        }
                    }
                    // c is the collector's total before its winnings. Subtracting it afterwards
                    // stores just the gain. For deltas {0, -13, -52, -5}, player 0 gains 13 + 52 +
                    // 5 = 70.
                    int c = seatScores[winnerSeat];
                    for (int j = 0; j < 4; j++) {
                        if (winnerSeat != j) {
                            seatScores[winnerSeat] += Math.abs(roundResults[j][0]);
                        }
                    }
                    roundResults[winnerSeat][0] = seatScores[winnerSeat] - c;
                    roundResults[winnerSeat][1] = seatScores[winnerSeat];
                    int[] deltas = new int[4];
                    for (int i : new int[]{0, 1, 2, 3}) {
                        indexMap[i] = i;
                        deltas[i] = roundResults[i][0];
                    }
                    // Orders indexMap by round delta, highest first. The example above yields {0,
                    // 3, 1, 2}. An index moves only on a strict less-than.
                    for (int j = 0; j < 3; j++) {
                        for (int m = j; m < 4; m++) {
                            if (deltas[j] < deltas[m]) {
                                int x = deltas[j];
                                deltas[j] = deltas[m];
                                deltas[m] = x;
                                int tmpI = indexMap[j];
                                indexMap[j] = indexMap[m];
                                indexMap[m] = tmpI;
                            }
                        }
                    }
                    // Puts the panel at its rest position so sub-state 0 starts from a still
                    // panel.
                    panelOffsets[1] = 70;
                    passState[1] = 0;
                    subState = 0;
                    stepCounter = 0;
                }
                break;
            }
            case 99:
                showTitle();
                break;
            default:
                break;
        }
    }

    /**
     * Draws one of three screens picked by subState: the free-mode end window, a bare background, or
     * the results page for entry indexMap[resultPage].
     */
    public final void drawRoundResult() {
        if ((subState == 4) && (stepCounter >= 2))
        {
            // tile the background across the screen
            Bitmap background = SpriteBank.getImage(BITMAP_SWIPE);
            // Tiles step by width minus 2 so neighbours overlap by 2 px, and the +1 covers the
            // leftover strip: a 480 px screen with a 100 px tile gives 480/98 = 4, plus 1, so 5
            // tiles reaching x = 490.
            for (int i = 0; i < Canvas2D.width / (background.width() - 2) + 1; i++)
            {
                canvas.drawBitmap(background, (background.width() - 2) * i, 0);
            }
            // The clamp writes back to the field, so messageWindowColumns stays at least 3 on later frames
            // too.
            if(messageWindowColumns < 3) messageWindowColumns = 3;
            // Each bar unit is 21 px wide, and the window is centred: with width 480 and messageWindowColumns
            // 10, x = (480 - 210) / 2 = 135.
            MessageBundle.drawWindow(((Canvas2D.width - (21 * messageWindowColumns)) / 2), ((Canvas2D.height - 90) / 2), messageWindowColumns, 5, 0, 0x12);

            // The closing text only appears once the window is longer than 6 units.
            if(messageWindowColumns > 6) {
                int textX = ((Canvas2D.width - Canvas2D.textWidth("自由模式結束")) / 2);
                canvas.drawString("自由模式結束", (textX + 5), ((Canvas2D.height - 20) / 2), Canvas2D.rgb(250, 250, 250), Canvas2D.rgb(0, 0, 255));
            }
            return;
        }
        // subState 10 clears to colour 0 instead of drawing the tiled background.
        if((((subState == 8) || (subState == 10))) || (subState == 11))
        {
            if(subState == 10) {
                canvas.fillRect(0, 0, Canvas2D.width, Canvas2D.height, 0);
            }
            else {
                Bitmap background = SpriteBank.getImage(BITMAP_SWIPE);
                for (int i = 0; i < (Canvas2D.width / (background.width() - 2)) + 1; i++) {
                    canvas.drawBitmap(background, (background.width() - 2) * i, 0);
                }
            }
        }
        else {
            // resultPage of -1 skips the whole page, background included, and keeps indexMap from
            // being read at -1.
            if(resultPage == -1) {
                return;
            }
            // An indexMap entry of 0 keeps characterId 0. A positive entry n becomes opponentCharacters[n - 1] +
            // 1, so entry 2 reads opponentCharacters[1].
            int characterId = indexMap[resultPage];
            if(characterId > 0) {
                characterId = opponentCharacters[characterId - 1] + 1;
            }
            Bitmap background = SpriteBank.getImage(BITMAP_SWIPE);
            for(int i = 0; i < (Canvas2D.width / (background.width() - 2)) + 1; ++i) {
                canvas.drawBitmap(background, (background.width() - 2) * i, 0);
            }
            Bitmap panel = SpriteBank.getImage(BITMAP_AVL);
            canvas.drawBitmap(panel, 0, 0);
            Bitmap title = SpriteBank.getImage(98);
            canvas.drawBitmap(title, 6, 1);
            Bitmap header = SpriteBank.getImage(103);
            canvas.drawBitmap(header, Canvas2D.width - header.width(), 0xe);
            int cellX = (Canvas2D.width - (header.width() / 2)) - 23;
            if (characterId == 4) {
                cellX -= 8;
            }

            int frameSet = characterId + 1;
            SpriteBank.drawFrame(frameSet, 2, cellX, 2, 0);
            int panelX = panelOffsets[1];
            SpriteBank.drawFrame(frameSet, 15, panelX, Canvas2D.height, 0);
            int halfWidth = Canvas2D.width >> 1;
            // six rows of framed cells
            for(int row = 0; row < 6; row++) {
                Bitmap frame = SpriteBank.getImage(BITMAP_AVS);
                // Rows sit 35 px apart, from y = 35 to y = 210, which lines up with the stat label
                // rows at 38 to 213.
                int rowY = (row * 35) + 35;
                canvas.drawRegion(frame, 0, 0, 25, 29, halfWidth, rowY);
                // Each row is a 25 px left cap and then 11 copies of the frame's middle, 24 px
                // each, starting at x = halfWidth + 8. That gives 8 + 264 = 272 px per row.
                for(int col = 0; col < 0xb; ++col) {
                    canvas.drawRegion(frame, 13, 0, 24, 29, (col * 24) + halfWidth + 8, rowY);
                }
            }
            Bitmap corner = SpriteBank.getImage(BITMAP_HPBAR);
            canvas.drawBitmap(corner, ((Canvas2D.width - corner.width()) - 4), ((Canvas2D.height - corner.height()) - 10));
            int statsX = (Canvas2D.width >> 1) + 40;
            Bitmap firstLabel = SpriteBank.getImage(85);
            canvas.drawBitmap(firstLabel, statsX, 38);
            int firstValue = penaltyTerms[indexMap[resultPage]][0];
            // A negative value is drawn with 2 digits, shifted 12 px right, so it lines up with
            // the 3-digit positive form.
            if(firstValue < 0) {
                ByteUtil.drawSmallNumber(statsX + 100 + 12, 40, 2, firstValue, 1, canvas, spriteBank);
            } else {
                ByteUtil.drawSmallNumber(statsX + 100, 40, 3, firstValue, 2, canvas, spriteBank);
            }
            Bitmap secondLabel = SpriteBank.getImage(86);
            canvas.drawBitmap(secondLabel, statsX, 73);
            int valueX = statsX + 100;
            int numberX = valueX + 48;
            ByteUtil.drawNumber(numberX, 75, Math.abs(penaltyTerms[indexMap[resultPage]][1]), 0, 5, canvas, spriteBank);
            Bitmap thirdLabel = SpriteBank.getImage(87);
            canvas.drawBitmap(thirdLabel, statsX, 108);
            ByteUtil.drawNumber(numberX, 110, Math.abs(grid[indexMap[resultPage]][0]), 0, 5, canvas, spriteBank);
            Bitmap fourthLabel = SpriteBank.getImage(88);
            canvas.drawBitmap(fourthLabel, statsX, 143);
            ByteUtil.drawNumber(numberX, 145, Math.abs(grid[indexMap[resultPage]][1]), 0, 5, canvas, spriteBank);
            Bitmap fifthLabel = SpriteBank.getImage(89);
            canvas.drawBitmap(fifthLabel, statsX, 178);
            ByteUtil.drawNumber(numberX, 180, Math.abs(grid[indexMap[resultPage]][2]), 0, 5, canvas, spriteBank);
            Bitmap sixthLabel = SpriteBank.getImage(90);
            canvas.drawBitmap(sixthLabel, statsX, 213);
            int roundDelta = roundResults[indexMap[resultPage]][0];
            if(roundDelta < 0) {
                ByteUtil.drawSmallNumber(valueX + 12, 215, 2, roundDelta, 1, canvas, spriteBank);
            }
            else {
                ByteUtil.drawSmallNumber(valueX, 215, 3, roundDelta, 2, canvas, spriteBank);
            }

            if(resultButton == 1) {
                // bottom buttons pulse, top buttons stay still
                Bitmap button = SpriteBank.getImage(279);
                // For pressStep from 0 to 3, alpha runs 255, 175, 95, 15 while scale runs 1.0,
                // 1.2, 1.4, 1.6, so the button fades as it grows.
                canvas.setAlpha(255 - (pressStep * 80));
                int buttonY = (Canvas2D.height - button.height()) - 12;
                float scale = pressStep * 0.2F + 1.0F;
                canvas.drawScaled(button, 3, buttonY, scale, scale);
                // Alpha is reset after every pulsed draw; otherwise every later sprite would
                // inherit the fade.
                canvas.setAlpha(255);

                if(resultPage == 3) {
                    Bitmap label = SpriteBank.getImage(92);
                    canvas.setAlpha(255 - (pressStep * 80));
                    int labelY = Canvas2D.height - 40;
                    float labelScale = pressStep * 0.2F + 1.0F;
                    canvas.drawScaled(label, 33, labelY, labelScale, labelScale);
                    canvas.setAlpha(255);
                }
                else {
                    Bitmap label = SpriteBank.getImage(91);
                    canvas.setAlpha(255 - (pressStep * 80));
                    int labelY = Canvas2D.height - 40;
                    float labelScale = pressStep * 0.2F + 1.0F;
                    canvas.drawScaled(label, 23, labelY, labelScale, labelScale);
                    canvas.setAlpha(255);
                }

                // With resultButton 1 the top button shows only below resultPage 3; in the other branch it
                // is always drawn.
                if(resultPage < 3) {
                    Bitmap topButton = SpriteBank.getImage(279);
                    canvas.drawBitmap(topButton, 3, 60);
                    Bitmap topLabel = SpriteBank.getImage(92);
                    canvas.drawBitmap(topLabel, 33, 60);
                }
            }
            else {
                // bottom buttons stay still, top buttons pulse
                Bitmap button = SpriteBank.getImage(279);
                canvas.drawBitmap(button, 3, ((Canvas2D.height - button.height()) - 12));
                if(resultPage == 3) {
                    Bitmap label = SpriteBank.getImage(92);
                    canvas.drawBitmap(label, 33, (Canvas2D.height - 40));
                }
                else {
                    Bitmap label = SpriteBank.getImage(91);
                    canvas.drawBitmap(label, 23, (Canvas2D.height - 40));
                }
                Bitmap topButton = SpriteBank.getImage(279);
                Bitmap topLabel = SpriteBank.getImage(92);
                canvas.setAlpha((255 - (pressStep * 80)));
                float scale = pressStep * 0.2F + 1.0F;
                canvas.drawScaled(topButton, 3, 60, scale, scale);
                float labelScale = pressStep * 0.2F + 1.0F;
                canvas.drawScaled(topLabel, 33, 60, labelScale, labelScale);
                canvas.setAlpha(255);
            }

            int lastValue = roundResults[indexMap[resultPage]][1];
            // 382 is 370 + 12, the same right shift used for negative values above.
            if(lastValue < 0) {
                ByteUtil.drawSmallNumber(382, (Canvas2D.height - 40), 2, lastValue, 1, canvas, spriteBank);
            }
            else {
                ByteUtil.drawSmallNumber(370, (Canvas2D.height - 40), 3, lastValue, 0, canvas, spriteBank);
            }
        }
    }

	public final void layoutFullScreen() {

		isTouching = false;

		// Button ids, padded to the fixed slot count
		input.setButtonIds(new int[] { 10, 8, 0, 0, 0, 0, 0, 0, 0 });

		int x[] = new int[10];
		int y[] = new int[10];
		int w[] = new int[10];
		int h[] = new int[10];
		isTouching = false;

		// Slot 0 is a zero-size rectangle at the negated left margin.
		x[0] = -canvas.hideX;
		y[0] = canvas.hideY;
		h[0] = 0;
		w[0] = 0;

		// For example, width 480 gives x = originX + 240 and w = 240.
		x[1] = canvas.originX + (canvas.width >> 1);
		y[1] = canvas.originY + (canvas.height >> 1);
		w[1] = canvas.width >> 1;
		h[1] = canvas.height >> 1;

		// The scaled rectangles are read back from canvas, so scaling must come first.
		canvas.setTouchBoxes(x, y, w, h);
		input.setHitBoxes(canvas.boxX, canvas.boxY, canvas.boxW, canvas.boxH);
	}

	/**
	 * Picks cards of the given combination type from the deck and writes them
	 * into every fourth slot of the moves array, starting at moveOffset.
	 *
	 * @param maxMoves
	 *            maximum number of cards to pick
	 * @param moveOffset
	 *            offset into the moves array to write to
	 * @param combo
	 *            combination type (determines move structure)
	 * @param deck
	 *            the deck (array of card indices) to scan
	 * @param moves
	 *            output array of move entries
	 * @return number of cards picked
	 */
	public final int collectMoves(int maxMoves, int moveOffset, int combo, final int[] deck, final int[] moves) {
		int takeLastCard;
		int[] indices = new int[52];
		int[] byVal = new int[52];
		int[][] combinations = new int[9][300];
		int[] comboCounts = new int[9];
		final int[] valCounts = new int[13];
		int[] straightsStart = new int[30];
		int[] straightsLen = new int[30];

		if (maxMoves == 0) {
			return 0;
		}
		// More cards than the combination holds are never picked.
		if (maxMoves > comboSize[combo]) {
			maxMoves = comboSize[combo];
		}

		// When 0, the last card of the combination is left out
		if (randomInt(100) < 100) {
			takeLastCard = 1;
		} else {
			takeLastCard = 0;
		}

		// Build sorted-by-value card array, and count card ranks
		for (int i = 0; i < 52; i++) {
			byVal[i] = cardRank[deck[i]];
			indices[i] = i;
			valCounts[cardRank[deck[i]]]++;
		}

		// Sort by value
		ByteUtil.sortWithIndex(0, 51, byVal, indices);

		// Build compacted arrays: valid cards only (byVal), and their
		// original deck indices (indices) in the same order
		int validCount = 0;
		for (int i = 0; i < 52; i++) {
			// 0x63 marks an empty slot. Only real cards are kept, and indices keeps each card's
			// deck position so picks can be written back.
			if (deck[i] != 0x63) {
				byVal[validCount] = deck[i];
				indices[validCount] = i;
				validCount++;
			}
		}

		ByteUtil.sortWithIndex(0, validCount - 1, byVal, indices);

		// Compute the combination lookup table
		if (combo < 8) {
			// Types 8 and above get no table, so combinations and comboCounts stay zero for them.
			solver.analyze(byVal, 53, validCount, combinations, comboCounts, combinations[0].length, valCounts);
		}

		int base = moveOffset;

		switch (combo) {
		case 3:
			// Runs of consecutive values: start value and length
			int straightCount = 0;
			for (int v = 0; v < 10; v++) {
				if (valCounts[v] <= 0) {
					continue;
				}
				int run = 1;
				// The run grows only for d up to v+3 and stops at v+4, so a run is at most 4 long.
				// v stops at 9, so at most 10 runs are stored.
				for (int d = v + 1; d < v + 5; d++) {
					if (valCounts[cardRank[d]] == 0) {
						break;
					}
					if (d == v + 4) {
						break;
					}
					run++;
				}
				straightsStart[straightCount] = v;
				straightsLen[straightCount] = run;
				straightCount++;
			}

			// Pick one of the longest runs at random
			for (int k = 0; k < straightCount; k++) {
				indices[k] = straightsLen[k];
				byVal[k] = k;
			}
			ByteUtil.sortWithIndex(0, straightCount - 1, indices, byVal);
			int startIdx = 0;
			// Stops at the first entry whose length equals that of the last sorted entry. A random
			// entry from there to the end is then chosen.
			while (startIdx < straightCount
					&& straightsLen[byVal[startIdx]] != straightsLen[byVal[straightCount - 1]]) {
				startIdx++;
			}
			startIdx = byVal[startIdx + randomInt(straightCount - startIdx)];
			int chosenStart = straightsStart[startIdx];

			// Convert the run to actual moves
			int moveCount = 0;
			for (int m = 0; m < maxMoves; m++) {
				if (m != maxMoves - 1 || takeLastCard != 0) {
					int idx = takeCard(cardRank[chosenStart], -1, deck);
					if (idx >= 0) {
						moves[base] = idx;
						moveCount++;
						// Each picked card goes four slots further on: with moveOffset 1, three
						// picks land in slots 1, 5 and 9.
						base += 4;
						// chosenStart advances only when a card was taken, so a rank with no card
						// left is tried again on the next pass instead of being skipped.
						chosenStart++;
					}
				}
			}

			return moveCount;
		case 4:
		case 5:
		case 6:
		case 7:
			// compareOrder maps the combination type to its row in combinations and comboCounts.
			int comboRank = compareOrder[combo];
			int numCombos = comboCounts[comboRank];
			if (numCombos == 0) {
				return 0;
			}
			int chosenCombo = randomInt(numCombos);
			int comboMoves = 0;
			for (int m = 0; m < maxMoves; m++) {
				if (m == maxMoves - 1 && takeLastCard == 0) {
					break;
				}

				int sizeForCombo = comboSize[combo];
				if (combo == 6) {
					// Combination 6 entries are laid out four apart whatever comboSize says. For
					// example, combination 2 takes entries 8 to 11.
					sizeForCombo = 4;
				}

				int comboBase = compareOrder[combo];
				int cardPos = combinations[comboBase][chosenCombo * sizeForCombo + m];
				moves[base] = deck[indices[cardPos]];
				// Marking the taken card 0x63 makes later scans, here and in the filter above,
				// pass over it.
				deck[indices[combinations[compareOrder[combo]][chosenCombo * sizeForCombo + m]]] = 0x63;
				base += 4;
				comboMoves++;
			}
			return comboMoves;
		case 9:
			// Without a card of rank 0 this type yields nothing.
			if (valCounts[0] == 0) {
				return 0;
			}
			int runIndex = 0;
			int runMoves = 0;
			for (int m = 0; m < maxMoves; m++) {
				if (m == maxMoves - 1 && takeLastCard == 0) {
					break;
				}
				int idx = takeCard(cardRank[runIndex], -1, deck);
				if (idx >= 0) {
					moves[base] = idx;
					runMoves++;
					base += 4;
					// runIndex advances only on a successful take, so a missing rank is retried
					// rather than skipped.
					runIndex++;
				}
			}
			return runMoves;
		case 10:
			if (valCounts[0] == 0) {
				return 0;
			}
			// byVal still holds the sorted cards; its first four entries become the suit counts.
			Arrays.fill(byVal, 0, 4, 0);
			for (int k = 0; k < 52; k++) {
				if (deck[k] != 0x63) {
					byVal[cardSuit[deck[k]]]++;
				}
				if (k < 4) {
					// indices[0..3] start as suit numbers 0 to 3. After sorting by the suit counts
					// in byVal, indices[3] holds the suit whose count sorts last, and only that
					// suit is asked for below.
					indices[k] = k;
				}
			}

			// Sort suits by count
			ByteUtil.sortWithIndex(0, 3, byVal, indices);

			int rankIndex = 0;
			int movesMade = 0;
			for (int m = 0; m < maxMoves; m++) {
				if (m == maxMoves - 1 && takeLastCard == 0) {
					break;
				}
				int idx = takeCard(cardRank[rankIndex], indices[3], deck);
				if (idx >= 0) {
					moves[base] = idx;
					movesMade++;
					base += 4;
					rankIndex++;
				}
			}
			return movesMade;
		default:
			break;
		}

		return 0;
	}

	public final void layoutBetweenRounds() {
		isTouching = false;

		input.setButtonIds(new int[] { 10, 8, 11, 0, 0, 0, 0, 0, 0 });

		int x[] = new int[10];
		int y[] = new int[10];
		int w[] = new int[10];
		int h[] = new int[10];
		isTouching = false;

		x[0] = -canvas.hideX;
		y[0] = canvas.hideY;
		h[0] = 0;
		w[0] = 0;

		// For example, width 480 gives x = originX + 422.
		x[1] = canvas.originX + canvas.width - 108 - 5 + 55;
		y[1] = canvas.originY + canvas.height - 40;
		w[1] = 75;
		h[1] = 40;

		x[2] = canvas.originX + 75;
		y[2] = canvas.originY + canvas.height - 40;
		w[2] = 75;
		h[2] = 40;

		x[3] = canvas.originX + 3 + 60;
		y[3] = canvas.originY + 60 + 30;
		w[3] = 60;
		h[3] = 40;

		canvas.setTouchBoxes(x, y, w, h);
		input.setHitBoxes(canvas.boxX, canvas.boxY, canvas.boxW, canvas.boxH);
	}

	public final void showTitle() {
		switchMenu(titleMenuScreen, true);
		// Set after switchMenu, so this value replaces any mode switchMenu sets.
		gameMode = 0x05;
	}

	public final void layoutTitleMenu() {

		input.setButtonIds(new int[] { 12, 10, 7, 15, 14, 8, 16, 9, 0, 0 });

		int x[] = new int[10];
		int y[] = new int[10];
		int w[] = new int[10];
		int h[] = new int[10];
		isTouching = false;

		x[0] = -canvas.hideX;
		y[0] = canvas.hideY;
		h[0] = 0;
		w[0] = 0;
		// Five buttons share one column at originX + 91, spaced 50 apart, so y runs from originY +
		// 50 to originY + 250.
		for (int i = 1; i < 6; i++) {
			int widthParam = 81, heightParam = 25, spacing = 50, ox = 10, oy = 10;
			x[i] = canvas.originX + ox + widthParam;
			y[i] = canvas.originY + oy + (i - 1) * spacing + 40;
			w[i] = widthParam;
			h[i] = heightParam;
		}

		canvas.setTouchBoxes(x, y, w, h);
		input.setHitBoxes(canvas.boxX, canvas.boxY, canvas.boxW, canvas.boxH);
	}

	public final void sortSeatHand(int[][] seatHands, int seatIndex) {
		// keys has 13 entries, so a hand may hold at most 13 slots.
		int[] keys = new int[13];
		for (int i = 0; i < seatHands[seatIndex].length; i++) {
			if (seatHands[seatIndex][i] != 0x63) {
				keys[i] = cardRank[seatHands[seatIndex][i]];
			} else {
				// Empty slots keep 0x63 as their key, which is above every rank 0 to 12, so a
				// rising sort moves them behind the cards.
				keys[i] = seatHands[seatIndex][i];
			}
		}

		ByteUtil.sortWithIndex(0, seatHands[seatIndex].length - 1, keys, seatHands[seatIndex]);

		// Within each group of equal ranks, sort by suit
		for (int i = 0; i < handSizes[seatIndex] - 1; i++) {
			keys[i] = cardSuit[seatHands[seatIndex][i]];
			counter: for (byte j = 1; j < 5; j++) {
				if ((i + j) < handSizes[seatIndex] && cardRank[seatHands[seatIndex][i]] == cardRank[seatHands[seatIndex][i + j]]) {
					keys[i + j] = cardSuit[seatHands[seatIndex][i + j]];
				} else if (j > 1) {
					// An equal-rank group is sorted by suit as one range, and i then jumps to its
					// last card.
					ByteUtil.sortWithIndex(i, i + j - 1, keys, seatHands[seatIndex]);
					i += j - 1;
					break counter;
				} else {
					break counter;
				}
			}
		}

		layoutHand(seatIndex, 0, false);
	}

	/**
	 * Updates the sprites of the cards in a seat's hand.
	 *
	 * @param seatIndex
	 *            the seat index (0-3) into sides
	 * @param handShiftY
	 *            vertical shift for the cards of hands 0 and 2
	 * @param keepPositions
	 *            when true, card positions are left unchanged
	 */
	public final void layoutHand(int seatIndex, int handShiftY, boolean keepPositions) {
		int[] cardSpacing = { 33, 8, 8, 8 };
		int[] xPosition = new int[] { 3, 5, canvas.width - 250, canvas.width - 48 };
		int[] yPosition = new int[] { canvas.height - 92, 58, 15, canvas.height - 215 };
		int[] sides = new int[] { 0, 1, 2, 3 };
		// Hands 1 to 3 are shifted by half the space their cards leave. With 13 cards, handOffset = (33 -
		// 26) / 2 = 3. Hand 0 gets no shift.
		int handOffset = seatIndex > 0 ? (cardSpacing[0] - handSizes[seatIndex] * 2) / 2 : 0;
		// Hand p uses sprites p*13 to p*13 + size - 1, so each hand owns 13 sprite slots.
		for (int k = seatIndex * 13; k < seatIndex * 13 + handSizes[seatIndex]; k++) {
			cardObjects[k].ownerSeat = seatIndex;
			cardObjects[k].rank = cardRank[seatHands[seatIndex][cardRank[k]]];
			cardObjects[k].suit = cardSuit[seatHands[seatIndex][cardRank[k]]];

			if (!keepPositions) {
				// Even hands spread horizontally, hand 0 rightward and hand 2 leftward. Odd hands
				// spread vertically, hand 1 downward and hand 3 upward.
				if (sides[seatIndex] % 2 == 0) {
					if (seatIndex == 0) {
						cardObjects[k].x = xPosition[seatIndex] + cardSpacing[seatIndex] * cardRank[k] + handOffset;
					} else if (seatIndex == 2) {
						cardObjects[k].x = xPosition[seatIndex] - cardSpacing[seatIndex] * cardRank[k] + handOffset;
					}
					cardObjects[k].y = yPosition[seatIndex] + handShiftY;
				} else {
					cardObjects[k].x = xPosition[seatIndex];
					if (seatIndex == 1) {
						cardObjects[k].y = yPosition[seatIndex] + cardSpacing[seatIndex] * cardRank[k] + handOffset;
					} else if (seatIndex == 3) {
						cardObjects[k].y = yPosition[seatIndex] - cardSpacing[seatIndex] * cardRank[k] + handOffset;
					}
				}
			}

			cardObjects[k].slot = cardRank[k];

			if (seatIndex != 0) {
				cardObjects[k].flags = 0x10;
			}
		}
	}

	public final void animateMove() {
		int[] targetBaseX = { 170, 160, 145, 140 };
		int[] turnOffsetX = { 3, 48, 24, -24 };
		int[] targetBaseY = { 40, 60, 95, 60 };
		int[] startX = { 170, 80, 164, 290 };
		int[] startY = { 180, 100, 40, 100 };
		int[] dOffset = { -6, -4, -2, 0, 2, 4, 6 };

		int dx = 0;
		int dy = 0;
		if (animatedPlayCount > 0) {
			// Jitter is one of -6 to 6 in steps of 2 on each axis, plus a turn-dependent x shift.
			// randomInt must return below 7 to stay inside dOffset.
			int xMod = turnOffsetX[animatedPlayCount % 4];
			int xi = randomInt(0x7);
			int yi = randomInt(0x7);
			dx = dOffset[xi] + xMod;
			dy = dOffset[yi] + 0;
		}

		Actor2.activeCount = 0;
		dx += 10;
		dy += 10 * 2;
		hasMoves: if (Actor2.playCount > 0) {
			int[][] recordedPlays = Actor2.playCards;

			int lastPlayIndex = Actor2.playCount - 1;

			int recordedSize = Actor2.playSizes[lastPlayIndex];
			int[] playedCards = new int[0x5];
			int[] byVal = new int[0x5];
			int[][] combinations = new int[0x9][0x14];
			int[] comboCounts = new int[0x9];
			int[] valCounts = new int[0xD];

			// Initialize card rank/suit lookup tables if not yet done
			if (ByteUtil.suitOf == null) {
				ByteUtil.suitOf = new int[0x64];
				ByteUtil.rankOf = new int[0x64];

				// The tables cover codes 0 to 99. For example, code 27 gives suit 2 and rank 1.
				for (int i = 0; i < 0x64; i++) {
					ByteUtil.suitOf[i] = i / 0xD;
					ByteUtil.rankOf[i] = i % 0xD;
				}
			}

			int playSize; // Number of cards in the last play
			// A non-positive play size falls back to fallbackPlaySizes. playedCards holds 5 cards, so a play
			// has at most 5.
			if (recordedSize <= 0) {
				playSize = fallbackPlaySizes[lastPlayIndex];
			} else {
				playSize = recordedSize;
			}

			// Copy the played cards
			for (int i = playSize - 1; i >= 0; i--) {
				playedCards[i] = recordedPlays[lastPlayIndex][i];
			}

			// Find the combinations among the played cards
			solver.analyze(playedCards, playSize, playSize, combinations, comboCounts, 0x14, valCounts);

			if (comboCounts[0x8] > 0) {
				// Sort the single cards by rank
				for (int i = comboCounts[0x8] - 1; i >= 0; i--) {
					byVal[i] = ByteUtil.rankOf[playedCards[combinations[0x8][i]]];
				}
				ByteUtil.sortWithIndex(0, comboCounts[0x8] - 1, byVal, combinations[0x8]);
			}

			// When every card is single and no type 4, 7 or 3 is found, the cards are laid out by
			// rank alone.
			if (comboCounts[0x8] != playSize || (comboCounts[compareOrder[0x4]] + comboCounts[compareOrder[0x7]]
					+ comboCounts[compareOrder[0x3]]) != 0) {

				// Order the cards by the highest combination type found
				for (int kindStep = 0x7; kindStep >= 0; kindStep--) {
					if (comboCounts[compareOrder[kindStep]] <= 0) {
						continue;
					}

					switch (kindStep) {
					case 1:
						if (ByteUtil.rankOf[playedCards[combinations[compareOrder[kindStep]][0]]] == 0
								|| ByteUtil.rankOf[playedCards[combinations[compareOrder[kindStep]][0]]] > ByteUtil.rankOf[playedCards[combinations[compareOrder[kindStep]][2]]]) {
							for (int i = 0; i < 2; i++) {
								combinations[compareOrder[kindStep]][i] += combinations[compareOrder[kindStep]][i + 0x2];
								// Swaps entries 0 and 1 with entries 2 and 3 in place by sum and
								// difference, so no temporary is needed.
								combinations[compareOrder[kindStep]][i + 0x2] = combinations[compareOrder[kindStep]][i] - combinations[compareOrder[kindStep]][i + 0x2];
								combinations[compareOrder[kindStep]][i] -= combinations[compareOrder[kindStep]][i + 0x2];
							}
						}
						for (int i = comboSize[kindStep] - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][i] = playedCards[combinations[compareOrder[kindStep]][i]];
						}

						for (int i = playSize - comboSize[kindStep] - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][comboSize[kindStep] + i] = playedCards[combinations[0x8][i]];
						}
						break;
					case 4:
						// A leading card of rank 0 is moved to the end
						int skipFirst = ByteUtil.rankOf[playedCards[combinations[0x8][0]]] == 0 ? 1 : 0;
						for (int i = comboSize[kindStep] - skipFirst - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][i] = playedCards[combinations[0x8][i + skipFirst]];
						}
						if (skipFirst > 0) {
							recordedPlays[lastPlayIndex][comboSize[kindStep] - skipFirst] = playedCards[combinations[0x8][0]];
						}
						break;
					case 5:
						for (int i = comboSize[kindStep] - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][i] = playedCards[combinations[compareOrder[kindStep]][i]];
						}
						break;
					case 7:
						for (int i = comboSize[kindStep] - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][i] = playedCards[combinations[compareOrder[kindStep]][i]];
						}
						ByteUtil.arrangeRun(comboSize[kindStep] - 1, recordedPlays[lastPlayIndex]);
						break;
					case 0:
						for (int i = comboSize[kindStep] - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][i] = playedCards[combinations[compareOrder[kindStep]][i]];
						}

						for (int i = playSize - comboSize[kindStep] - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][comboSize[kindStep] + i] = playedCards[combinations[0x8][i]];
						}
						break;
					case 3:
						for (int i = comboSize[kindStep] - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][i] = playedCards[combinations[compareOrder[kindStep]][i]];
						}
						break;
					case 6:
						for (int i = comboSize[kindStep] - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][i] = playedCards[combinations[compareOrder[kindStep]][i]];
						}

						for (int i = playSize - comboSize[kindStep] - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][comboSize[kindStep] + i] = (playedCards[combinations[0x8][i]]);
						}
						break;
					case 2:
						for (int i = comboSize[kindStep] - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][i] = playedCards[combinations[compareOrder[kindStep]][i]];
						}

						for (int i = playSize - comboSize[kindStep] - 1; i >= 0; i--) {
							recordedPlays[lastPlayIndex][comboSize[kindStep] + i] = playedCards[combinations[0x8][i]];
						}
						break;
					default:
						break;
					}
					// Leaves the whole reordering after the first type handled.
					break hasMoves;
				}
			} else {
				for (int j = 0; j < playSize; j++) {
					recordedPlays[lastPlayIndex][j] = playedCards[combinations[0x8][j]];
				}
			}
		}

		int cardIndex = cardObjectCount;
		int i = Actor2.playCount - 1;
		int targetColumn = 0;
		// Plays of 1, 2, 3 and 5 cards pick columns 0 to 3 of targetBaseX, so larger plays start
		// further left. Other sizes use column 0.
		switch (Actor2.playSizes[i]) {
		case 1:
			break;
		case 2:
			targetColumn = 1;
			break;
		case 3:
			targetColumn = 2;
			break;
		case 5:
			targetColumn = 3;
			break;
		default:
			break;
		}

		for (int j = 0; j < Actor2.playSizes[i]; j++, cardIndex++) {
			cardObjects[cardIndex].flags = 0x10;
			cardObjects[cardIndex].slot = cardIndex;
			cardObjects[cardIndex].rank = cardRank[Actor2.playCards[i][j]];
			cardObjects[cardIndex].suit = cardSuit[Actor2.playCards[i][j]];
			// The assignments inside the call set start and target before the direction is
			// computed. Cards sit 23 apart: card 2 with targetColumn 0 and no jitter aims at 2*23 + 170
			// + 10 = 226.
			ByteUtil.computeDirection(cardObjects[cardIndex].x = startX[turnSeat], cardObjects[cardIndex].y = startY[turnSeat],
					cardObjects[cardIndex].targetX = j * 23 + targetBaseX[targetColumn] + dx,
					cardObjects[cardIndex].targetY = targetBaseY[animatedPlayCount % 4] + dy, moveDirection);

			// Longer moves go faster. A gap of 132 gives speedUp = 3*2 = 6, a speed factor of 26.
			int speedUp = (Math.abs(cardObjects[cardIndex].x - cardObjects[cardIndex].targetX) / 44) * 2;

			cardObjects[cardIndex].velocityX = (moveDirection[0] * (20 + speedUp));
			cardObjects[cardIndex].velocityY = (moveDirection[1] * (20 + speedUp));
			// Positions are also kept multiplied by 1000 alongside the integer x and y.
			cardObjects[cardIndex].fixedX = (cardObjects[cardIndex].x * 1000);
			cardObjects[cardIndex].fixedY = (cardObjects[cardIndex].y * 1000);
		}

		// The next play's sprites follow on after these.
		cardObjectCount = cardIndex;
		// animatedPlayCount % 4 selects the next turn offset and target row.
		animatedPlayCount++;
	}

    /* ================================================================ */
    /*   Frame update, title, help, rounds and turns, pause menu             */
    /* ================================================================ */

    /** A random int from 0 to n - 1; 0 when n is not positive, so an empty range cannot throw. */
    public final int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }

    /** Per-frame update, run by onDrawFrame before renderFrame: the current screen's update. */
    public final void updateFrame() {
        if (!initialized) {
            // renderFrame steps the logo and the loading up to 3; then the title opens.
            initIfReady();
            if (initialized) {
                // The banner's network check and first request run once, as the title opens.
                refreshAd();
                showTitle();
            }
            return;
        }
        // The exit sequence that the back key starts.
        updateExitSequence();
        switch (gameMode) {
            case 5:
                updateTitle();
                break;
            case 11:
                switch (subScreen) {
                    case 0: updateRoundResult(); break;
                    case 1: updateTable(); break;
                    // Free mode: the set-up (5) opens the pick screen (6); subState 2 = picks confirmed.
                    case 5: subScreen = 6; break;
                    case 6: updatePickScreen(); if (subState == 2) startFreeRounds(); break;
                    // updateStageScreen's waits count frames on ByteUtil.timer.
                    case 10: ByteUtil.timer++; updateStageScreen(); break;
                    case 11: updateIntro(); break;
                    case 12: updateDefeat(); break;
                    case 14: updateRecords(); break;
                }
                break;
            case 12:
                updateEntities();
                if (subScreen == 8) {
                    updatePause();
                } else if (subScreen == 18) {
                    // Help from the pause menu goes back to it; setupMenu saves the play state again.
                    if (updateHelp()) {
                        subScreen = savedState[0];
                        stepCounter = savedState[1];
                        subState = savedState[2];
                        setupMenu();
                    }
                } else {
                    updatePlay();
                }
                break;
            case 13:
                updateEnding();
                break;
        }
    }

    /** End of renderFrame: the ad banner's upkeep, which does nothing until refreshAd has run. */
    public final void finishFrame() {
        updateAdBanner();
    }

    /** Draws (11,15): no code sets that sub-state, so there is nothing to draw. */
    public final void drawMenuScreen15() {
    }

    /**
     * Draws the pause menu, play sub-state 8, over the table: its four entries on setupMenu's
     * boxes, or the volume page (pauseMenuPage 1) with the slider and the sound setting.
     */
    public final void drawPauseMenu() {
        String[] labels;
        if (pauseMenuPage == 0) {
            labels = new String[] {"Resume", "Help", "Volume", "Title"};
        } else {
            labels = new String[] {"Volume -", "Volume +", pendingSoundOn ? "Sound on" : "Sound off", "OK"};
            // initVolume's slider runs from 0 to 230.
            MessageBundle.drawWindow(190, 30, 12, 3, 0, 18);
            canvas.fillRect(205, 50, 230, 12, Canvas2D.rgb(60, 60, 60));
            canvas.fillRect(205, 50, volumeBarWidth, 12, Canvas2D.rgb(248, 174, 0));
        }
        for (int i = 0; i < 4; i++) {
            // setupMenu's box i + 1, 140 by 50 about its centre; the chosen entry fades as it pulses.
            int x = Canvas2D.touchX[i + 1] - Canvas2D.originX - 70;
            int y = Canvas2D.touchY[i + 1] - Canvas2D.originY - 25;
            if (finishing && cursorIndex == i) {
                canvas.setAlpha(255 - pressStep * 60);
            }
            MessageBundle.drawWindow(x, y, 7, 2, 0, 18);
            canvas.drawString(labels[i], x + 70 - (Canvas2D.textWidth(labels[i]) >> 1), y + 16,
                    Canvas2D.rgb(250, 250, 250), Canvas2D.rgb(0, 0, 0));
            canvas.setAlpha(255);
        }
    }

    /** New-game reset, called by resetGame: the story starts at stage 0 with the intro. */
    public final void resetStory() {
        // The intro runs again from its start and adds the first three opponents to an empty queue.
        introState = 0;
        opponentEntryCount = 0;
        for (int i = 0; i < opponentEntryMarks.length; i++) {
            opponentEntryMarks[i] = 0;
        }
        stageIndex = 0;
        stageStarted = 0;
        // updateStageScreen sets the scores only for the stages after 0.
        for (int i = 0; i < 4; i++) {
            seatScores[i] = GameData.startingScores[0];
        }
        for (int i = 0; i < GameData.replacementCounts.length; i++) {
            GameData.replacementCounts[i] = 0;
        }
    }

    /** Input set-up at the end of startApp's layout step. */
    public final void configureInput() {
        // InputState.keyCodes already holds the key table that onDrawFrame reads; nothing else to set.
    }

    /** Leaves confirm mode when the message box closes back to the menu. */
    public final void cancelConfirm() {
        // Without this the latched choice would be taken again four frames after the menu is back.
        buttonPressed = false;
        animTimer = 0;
    }

    /**
     * The title's states that no input moves on (gameMode 5): the opening 0..19 becomes the active
     * menu 20; new game 80..89 closes the menu and starts the intro at 90; help waits out the
     * menu's waitTicks at 95 and runs at 96 until it is closed; the homepage link is 60, 61, 65.
     */
    public final void updateTitle() {
        int state = menuState;
        if (state < 20) {
            // renderFrame draws the menu from 0 on; the menu takes input only at 20.
            menuState = state + 1;
        } else if (state >= 80 && state < 90) {
            if (++menuState == 90) {
                resetGame();
                // The intro's one key, 10, on drawIntro's button at the bottom right.
                layoutTableScreen();
            }
        } else if (state == 95) {
            if (!countDown()) {
                openHelp();
                menuState = 96;
            }
        } else if (state == 96) {
            if (updateHelp()) {
                showTitle();
            }
        } else if (state == 60) {
            if (animTimer == 1) {
                // renderFrame pulses button 408 while animTimer is 1, then shows the connecting box.
                if (++pressStep > 3) {
                    pressStep = 0;
                    animTimer = 0;
                    waitTicks = 15;
                    menuState = 61;
                }
            } else if (input.isPressed(8)) {
                soundPlayer.play(16);
                animTimer = 1;
                pressStep = 0;
            } else if (input.isPressed(10)) {
                showTitle();
            }
        } else if (state == 61) {
            // The connecting box stays up while the ticks run out; then the browser opens the page.
            if (!countDown()) {
                game.openHomepage(homepageUrl);
                menuState = 65;
            }
        } else if (state == 65) {
            showTitle();
        }
    }

    /** Opens help at its first line, with its own touch boxes; from the title and from the pause menu. */
    public final void openHelp() {
        helpState = 0;
        // drawHelp's close button is left at 1.5 by the last close.
        scale = 1.0F;
        // The last first line that still fills the page: drawHelp's lines are 30 apart from y 50,
        // so 8 fit above the lower arrow.
        maxHelpLine = Math.max(0, GameData.helpLineCount(300) - 8);
        layoutHelp();
    }

    /** Help's touch boxes: 1 the close button (key 10), 2 and 3 the up and down arrows (keys 8 and 9). */
    public final void layoutHelp() {
        isTouching = false;
        input.setButtonIds(new int[] { 10, 8, 9, 0, 0, 0, 0, 0, 0 });

        int[] x = new int[10];
        int[] y = new int[10];
        int[] w = new int[10];
        int[] h = new int[10];

        x[0] = -Canvas2D.hideX;
        y[0] = Canvas2D.hideY;
        h[0] = 0;
        w[0] = 0;

        // drawHelp's close button sits at (width - 77, height - 40).
        x[1] = Canvas2D.originX + Canvas2D.width - 40;
        y[1] = Canvas2D.originY + Canvas2D.height - 20;
        w[1] = 40;
        h[1] = 20;

        // The arrows are 21 by 25 at x 6, y 9 and y height - 27; the boxes are a little larger.
        x[2] = Canvas2D.originX + 16;
        y[2] = Canvas2D.originY + 21;
        w[2] = 20;
        h[2] = 20;

        x[3] = Canvas2D.originX + 16;
        y[3] = Canvas2D.originY + screenHeight - 15;
        w[3] = 20;
        h[3] = 15;

        Canvas2D.setTouchBoxes(x, y, w, h);
        input.setHitBoxes(Canvas2D.boxX, Canvas2D.boxY, Canvas2D.boxW, Canvas2D.boxH);
    }

    /**
     * The table screen before a stage, (11,1), after the intro or a new stage: renderFrame fades
     * it in (stepCounter 2, 3) and draws it; key 10 on the call button goes on to the stage screen.
     */
    public final void updateTable() {
        // Every entry sets subState 2; the intro leaves its button pressed (busy).
        if (subState == 2) {
            layoutTableScreen();
            subState = 0;
            busy = false;
            pressStep = 0;
        }
        if (stepCounter != 0) {
            return;
        }
        if (busy) {
            if (++pressStep > 3) {
                pressStep = 0;
                busy = false;
                // A new stage screen, not the saved game; updateStageScreen's waits count from 0.
                loaded = false;
                ByteUtil.timer = 0;
                openStageScreen();
            }
            return;
        }
        if (freeMode) {
            // Free mode's four cells (layoutTableScreen's boxes 2..5); renderFrame marks the chosen one.
            if (input.isPressed(8)) {
                chosenSeat = 0;
            }
            if (input.isPressed(11)) {
                chosenSeat = 1;
            }
            if (input.isPressed(9)) {
                chosenSeat = 2;
            }
            if (input.isPressed(13)) {
                chosenSeat = 3;
            }
        }
        if (input.isPressed(10)) {
            soundPlayer.play(16);
            busy = true;
            pressStep = 0;
        }
    }

    /** Frames the computer seat on the move has found nothing to play; see updateComputerTurn. */
    public int thinkTicks;

    /**
     * Free mode's picks are confirmed (updatePickScreen leaves subState 2 in its state 6): the table screen
     * (11,1) comes next, as after the story intro, with stage 0 scores for every seat.
     */
    public final void startFreeRounds() {
        // Same landing as the intro's end: renderFrame fades (11,1) in from step 2, and subState 2
        // stays as the screen's entry mark. freeMode is already set and opponentCharacters holds the picks.
        subScreen = 1;
        stepCounter = 2;
        stageStarted = 0;
        stageIndex = 0;
        for (int i = 0; i < 4; i++) {
            seatScores[i] = GameData.startingScores[0];
        }
        ByteUtil.prepareRound(spriteBank, roundRules);
    }

    /**
     * The records table (11,14) after the last story stage: renderFrame draws it from step 3 with
     * layoutRecords's boxes; key 8 and 9 scroll the 12 stages, key 10 goes on to the ending text.
     */
    public final void updateRecords() {
        if (stepCounter == 0) {
            layoutRecords();
            pressStep = 0;
            stepCounter = 3;
        } else if (stepCounter == 3) {
            // drawRecords shows 6 of the 12 stages from recordsTopRow on, once its scroll-in is done.
            if (input.isPressed(8) && recordsTopRow > 0) {
                recordsTopRow--;
            }
            if (input.isPressed(9) && recordsTopRow < 6) {
                recordsTopRow++;
            }
            if (input.isPressed(10)) {
                soundPlayer.play(16);
                pressStep = 0;
                stepCounter = 4;
            }
        } else if (stepCounter == 4 && ++pressStep > 3) {
            // The button's 4-frame pulse, then the credits (13,0).
            pressStep = 0;
            startEnding();
        }
    }

    /**
     * One frame of a round (gameMode 12) in sub-states 0 (dealing, computer turns, the step after
     * each play), 1 (the round-start banner) and 7 (the player's turn).
     */
    public final void updatePlay() {
        // Cards fly to the table and the seats' poses count down, whoever is on the move.
        for (int i = 52; i < cardObjectCount; i++) {
            cardObjects[i].move();
        }
        for (int i = 0; i < 4; i++) {
            sprites[i].update();
        }
        if (subScreen == 1) {
            // renderFrame parts the banner's halves from introState 10 on.
            if (++introState > 20) {
                subScreen = 0;
                stepCounter = 2;
            }
            return;
        }
        if (subScreen == 7) {
            updatePlayerTurn();
            return;
        }
        if (subScreen != 0) {
            return;
        }
        switch (stepCounter) {
            case 0:
                startRound();
                stepCounter = 1;
                break;
            case 1:
                subScreen = 1;
                introState = 0;
                break;
            case 2:
                if (turnSeat == 0) {
                    subScreen = 7;
                    subState = 0;
                } else {
                    thinkTicks = 0;
                    stepCounter = 3;
                }
                break;
            case 3:
                updateComputerTurn();
                break;
            case 11:
                // The play (or pass) stays on show for waitTicks; drawCutIn also ends here.
                if (!countDown()) {
                    passState[1] = 0;
                    if (handSizes[turnSeat] == 0) {
                        endRound();
                    } else {
                        turnSeat = (byte) ((turnSeat + 1) & 3);
                        stepCounter = 2;
                    }
                }
                break;
            default:
                // 22: renderFrame runs the cut-in, which sets 11 when it ends.
                break;
        }
    }

    /**
     * Deals 13 cards to each seat and gives the lead to the seat holding the lowest card. Played
     * cards and picks of an earlier round are cleared.
     */
    public final void startRound() {
        clearEntities();
        resetPlays();
        passState[0] = 0;
        passState[1] = 0;
        // stageStarted 0 makes the next stage screen reset every score and replace the lowest seat
        // (updateStageScreen, openStageScreen): that is for a new stage only, so a round marks the stage as begun.
        stageStarted = 1;
        ByteUtil.timer = 0;
        cutInFrame = 0;
        int[] deck = new int[52];
        for (int i = 0; i < 52; i++) {
            deck[i] = i;
        }
        for (int i = 51; i > 0; i--) {
            int j = randomInt(i + 1);
            int card = deck[i];
            deck[i] = deck[j];
            deck[j] = card;
        }
        for (int i = 0; i < 52; i++) {
            seatHands[i & 3][i >> 2] = takeCard(-1, -1, deck);
        }
        for (int i = 0; i < 13; i++) {
            cardObjects[i].flags = 0;
        }
        for (int p = 0; p < 4; p++) {
            handSizes[p] = 13;
            sortSeatHand(seatHands, p);
            for (int k = 0; k < 13; k++) {
                // Card 2 (rank 2, suit 0) is the lowest card by compareHands' order.
                if (seatHands[p][k] == 2) {
                    turnSeat = (byte) p;
                    leadSeat = p;
                }
            }
        }
        selectedCards = new boolean[13];
        showCards();
        layoutBoard();
    }

    /**
     * A computer seat's turn: playComputerSeat plays, passes or, with 4096, has played nothing this frame
     * (its playChance roll failed, or nothing it holds beats the table). A seat that leads must
     * play, so when playComputerSeat gives it nothing tryMove plays its first combination.
     */
    public final void updateComputerTurn() {
        int result = playComputerSeat(turnSeat);
        if (result == 4096 || result == 512 || result == 0) {
            if (leadSeat == turnSeat) {
                int[][] groups = new int[9][120];
                int[] counts = new int[9];
                solver.analyze(seatHands[turnSeat], 5, handSizes[turnSeat], groups, counts, groups[0].length, new int[13]);
                if (result == 512) {
                    // playComputerSeat recorded its pass; a leader's play replaces it.
                    Actor2.playCount--;
                }
                passState[1] = 0;
                dropOldestPlay();
                int plays = Actor2.playCount;
                tryMove(groups, counts, turnSeat);
                if (Actor2.playCount > plays) {
                    showPlay();
                } else {
                    waitTicks = 20;
                    stepCounter = 11;
                }
                return;
            }
            if (result == 4096 && ++thinkTicks < 30) {
                // Thinking: the roll is tried again next frame. A follower that cannot beat the
                // table returns 4096 every time, so after 30 frames it passes.
                return;
            }
            waitTicks = 20;
            stepCounter = 11;
            return;
        }
        showPlay();
    }

    /**
     * After a play by the seat on the move: the cards' objects are shown, and a five-card play
     * gets the cut-in of its kind and its player (stepCounter 22, which drawCutIn ends with 11).
     */
    public final void showPlay() {
        showCards();
        int last = Actor2.playCount - 1;
        if (Actor2.playSizes[last] == 5) {
            cutInKind = (byte) Actor2.playTypes[last];
            // Frame sets: the player is 1, opponent seat p is its character's set opponentCharacters[p - 1] + 2.
            cutInCharacter = (byte) (turnSeat == 0 ? 1 : opponentCharacters[turnSeat - 1] + 2);
            waitTicks = 0;
            stepCounter = 22;
        } else {
            waitTicks = 20;
            stepCounter = 11;
        }
    }

    /** Card objects in use are drawn (state 0); a hand's slots past its count are not (state 8). */
    public final void showCards() {
        for (int p = 0; p < 4; p++) {
            for (int k = 0; k < 13; k++) {
                cardObjects[p * 13 + k].state = k < handSizes[p] ? 0 : 8;
            }
        }
        for (int i = 52; i < cardObjectCount; i++) {
            cardObjects[i].state = 0;
        }
        // Selected cards of the player's hand stand 13 higher.
        for (int k = 0; k < handSizes[0]; k++) {
            cardObjects[k].y = Canvas2D.height - 92 - (selectedCards[k] ? 13 : 0);
        }
    }

    /**
     * The player's turn (12,7) by layoutBoard's boxes: key 10 on the hand selects or unselects the
     * card under the touch, key 8 on the table plays the selection, key 9 passes while another
     * seat holds the lead, key 17 opens the pause menu. subState 1000 shows a rule message.
     */
    public final void updatePlayerTurn() {
        if (subState == 0) {
            // The hand box's width follows the cards left.
            layoutBoard();
            subState = 1;
            return;
        }
        if (subState == 1000) {
            if (!countDown()) {
                subState = 1;
            }
            return;
        }
        if (input.isPressed(17)) {
            setupMenu();
            return;
        }
        if (input.isPressed(10)) {
            // Cards lie 33 apart from x 3; the last one is wider than the step.
            int k = Math.min(Math.max(InputState.touchX - Canvas2D.originX - 3, 0) / 33, handSizes[0] - 1);
            if (k >= 0) {
                selectedCards[k] = !selectedCards[k];
                soundPlayer.play(17);
                showCards();
            }
        } else if (input.isPressed(8)) {
            playSelection();
        } else if (input.isPressed(9) && leadSeat != 0) {
            soundPlayer.play(16);
            clearSelection();
            subScreen = 0;
            waitTicks = 10;
            stepCounter = 11;
        }
    }

    /** Unselects every card of the player's hand. */
    public final void clearSelection() {
        for (int k = 0; k < selectedCards.length; k++) {
            selectedCards[k] = false;
        }
        showCards();
    }

    /**
     * Plays the player's selected cards when they make one combination that may follow the
     * table, as playComputerSeat plays a computer seat's; otherwise shows the rule message: ruleMessage 1
     * "select cards, then play", 0 "does not follow the play rules".
     */
    public final void playSelection() {
        int[] cards = new int[13];
        int count = 0;
        for (int k = 0; k < handSizes[0]; k++) {
            if (selectedCards[k]) {
                cards[count++] = seatHands[0][k];
            }
        }
        int kind = count == 0 ? -1 : playKind(cards, count);
        if (kind < 0) {
            ruleMessage = count == 0 ? 1 : 0;
            subState = 1000;
            waitTicks = 30;
            return;
        }
        soundPlayer.play(16);
        if (leadSeat > 0) {
            // The seat whose play is beaten shows pose 7, as in playComputerSeat.
            sprites[leadSeat - 1].showPose(7, 20);
        }
        leadSeat = 0;
        dropOldestPlay();
        int slot = Actor2.playCount;
        // playKind has put the cards in the order the play is kept in.
        System.arraycopy(cards, 0, Actor2.playCards[slot], 0, count);
        for (int k = 0; k < handSizes[0]; k++) {
            if (selectedCards[k]) {
                seatHands[0][k] = 99;
            }
            selectedCards[k] = false;
        }
        Actor2.playSizes[slot] = count;
        Actor2.playTypes[slot] = kind;
        Actor2.playCount = slot + 1;
        handSizes[0] -= count;
        // The 99 marks sort behind the cards left.
        sortSeatHand(seatHands, 0);
        animateMove();
        subScreen = 0;
        showPlay();
    }

    /**
     * The kind of combination that cards[0..count-1] make, or -1 when they make none or may not
     * follow the table. A follower plays the kind of the last play and beats it by compareHands, or
     * plays four of a kind plus one or a straight flush over a lower kind, as playComputerSeat's seats do.
     * A four of a kind plus one is put back into cards with its four first.
     */
    public final int playKind(int[] cards, int count) {
        int[][] groups = new int[9][30];
        int[] counts = new int[9];
        solver.analyze(cards, count, count, groups, counts, 20, new int[13]);
        int kind = -1;
        // The highest kind that takes all the cards: a straight flush is also a straight and a
        // flush. Steps 7 down to 0 are the multi-card kinds, step 8 the single.
        for (int step : new int[] {7, 6, 5, 4, 3, 2, 1, 0, 8}) {
            if (comboSize[step] == count && counts[compareOrder[step]] > 0) {
                kind = compareOrder[step];
                break;
            }
        }
        if (kind == 2) {
            // The four first and the extra card last, as the solver groups them and the computer
            // seats play them: compareHands reads a four+1 by its first four cards.
            int[] ordered = new int[5];
            for (int k = 0; k < 5; k++) {
                ordered[k] = cards[groups[2][k]];
            }
            System.arraycopy(ordered, 0, cards, 0, 5);
        }
        if (kind < 0 || leadSeat == 0) {
            return kind;
        }
        // Passes (512) are not plays to beat.
        int last = Actor2.playCount - 1;
        while (last >= 0 && Actor2.playTypes[last] == 512) {
            last--;
        }
        if (last < 0) {
            return kind;
        }
        int lastKind = Actor2.playTypes[last];
        if (kind == lastKind) {
            return compareHands(cards, Actor2.playCards[last], kind == 2 ? 4 : count) == 1 ? kind : -1;
        }
        if (kind == 7 || kind == 2 && lastKind != 7) {
            return kind;
        }
        return -1;
    }

    /** A hand is empty: the round's result (11,0) with layoutBetweenRounds's boxes (updateRoundResult from subState 10). */
    public final void endRound() {
        gameMode = 11;
        subScreen = 0;
        stepCounter = 0;
        subState = 10;
        layoutBetweenRounds();
    }

    /**
     * Writes the settings as the "cfg" record that startApp reads: sound on from soundSetting (which
     * startApp hands to soundPlayer.soundOn), the region byte as read, and the music volume.
     */
    public final void saveSettings() {
        settingsRecord[0] = (byte) (soundSetting ? 1 : 0);
        settingsRecord[2] = volume;
        InputState.openStore("cfg");
        InputState.writeFile(settingsRecord.length, settingsRecord);
    }

    /**
     * The pause menu (12,8) on setupMenu's four boxes, keys 8, 10, 11 and 12 from the top: back to
     * play, help, the volume page, back to the title. The chosen entry pulses for 4 frames first.
     */
    public final void updatePause() {
        if (pauseMenuPage != 0) {
            updateVolume();
            return;
        }
        if (finishing) {
            if (++pressStep > 3) {
                pressStep = 0;
                finishing = false;
                if (cursorIndex == 0) {
                    // Play goes on where setupMenu left it.
                    subScreen = savedState[0];
                    stepCounter = savedState[1];
                    subState = savedState[2];
                    layoutBoard();
                } else if (cursorIndex == 1) {
                    openHelp();
                    subScreen = 18;
                } else if (cursorIndex == 2) {
                    initVolume();
                    pauseMenuPage = 1;
                } else {
                    showTitle();
                }
            }
            return;
        }
        int[] keys = {8, 10, 11, 12};
        for (int i = 0; i < 4; i++) {
            if (input.isPressed(keys[i])) {
                soundPlayer.play(16);
                cursorIndex = i;
                finishing = true;
                pressStep = 0;
                return;
            }
        }
    }

    /**
     * The pause menu's volume page on the same four boxes: volume down (8) and up (10) move
     * initVolume's slider (0..230) one notch of the music stream, 11 turns the sound on or off,
     * 12 keeps both in "cfg" and goes back to the four entries.
     */
    public final void updateVolume() {
        if (input.isPressed(8) || input.isPressed(10)) {
            volumeBarWidth = input.isPressed(8) ? Math.max(0, volumeBarWidth - volumeStep) : Math.min(230, volumeBarWidth + volumeStep);
            // initVolume pins the stream's maximum at 230.
            baseVolume = volumeBarWidth >= 230 ? maxVolume : volumeBarWidth / volumeStep;
            GirlsBig2Lite.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, baseVolume, 0);
            soundPlayer.play(16);
        } else if (input.isPressed(11)) {
            pendingSoundOn = !pendingSoundOn;
            soundPlayer.play(16);
        } else if (input.isPressed(12)) {
            volume = (byte) baseVolume;
            if (soundSetting != pendingSoundOn) {
                soundSetting = pendingSoundOn;
                soundPlayer.soundOn = pendingSoundOn;
                if (pendingSoundOn) {
                    soundPlayer.play(soundPlayer.track, soundPlayer.trackLoops, false);
                } else {
                    soundPlayer.stopAll();
                }
            }
            saveSettings();
            soundPlayer.play(16);
            pauseMenuPage = 0;
        }
    }
}
