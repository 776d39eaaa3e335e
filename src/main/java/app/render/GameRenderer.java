package app.render;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

import java.lang.reflect.Array;
import java.util.Random;

import engine.Canvas2D;
import engine.Clock;
import engine.InputState;
import engine.SoundPlayer;
import engine.TextureLoader;
import text.Font;
import ui.Cursor;
import util.ByteUtil;

/** OpenGL renderer that also holds the game state. */
public final class GameRenderer implements GLSurfaceView.Renderer {
    /** Secondary card order (tie-break), indexed by card. */
    public static int[] cardSuit;
    /** Primary card order, indexed by card. */
    public static int[] cardRank;
    public static boolean dealing;
    public static int turnState;
    public static GirlsBig2Lite activity2;
    public static int sceneState;
    public static ByteUtil imageBank = new ByteUtil();
    public static AudioController audio = new AudioController();
    public static Layer mainLayer = new Layer();
    public static boolean gameStarted;
    public static boolean gameOver;
    public static boolean isLoading;
    public static boolean soundEnabled;
    public static int cardDelay;
    public static int cardPause;
    public static SoundPlayer soundPlayer;
    public static InputState input;
    public static Canvas2D canvas;
    public static Clock clock;
    public static SpriteBank spriteBank;
    public static Cursor dataStore;
    public static TextureLoader overlayRenderer;
    public static Sprite[] drawObjects;
    public static Layer overlayLayer;
    /** Number of card objects in use; the first 52 are the deck. */
    public static int cardObjectCount;
    public static Actor2[] cardActors;
    public static Actor2[] discardPile;
    public static Enemy[] sprites;
    public static Effect cursorSprite;
    public static Effect[] effects;
    public static Solver solver;
    public static ByteUtil[] backgrounds;
    public static DialogBox boardLayout;
    public static Cell[][] cellGrid;
    public static Cell primaryCell;
    public static Cell secondaryCell;
    public static int bestScore;
    public static int[] digits;
    public static int[] roundScores;
    public static int[] menuValues;
    public static int menuIndex;
    public static int[] playerScores;
    public static int[][] playerStats;
    public static int[][] historyPairs;
    public static final int[] groupSizeA;
    public static final int[] compareOrder;
    public static final int[] comboSize;
    public static final int[] altIndexOrder;
    public static int dealCount;
    public static int passCount;
    public static int turnCount;
    public static int moveCount;
    public static int[] recordValues;
    public static byte[] directionDeltas;
    public static byte[] saveData;
    public static int currentScreen;
    public static int currentSelection;
    public static int bonusType;
    public static int bankerScore;
    public static int speedLevel;
    public static int optionIndex;
    public static int volumeLevel;
    public static int musicVolume;
    public static int effectVolume;
    public static String homepageUrl;
    public static final int[] buttonXPositions;
    public static final int[] buttonYPositions;
    public static int[] seatOrder;
    public static long lastSaveTime;
    public int[][] handGroups;
    public int[] groupCounts;
    public int[][] playGroups;
    public int[] playCounts;
    public int[] selectedCards;
    public boolean selecting;
    public byte selectRow;
    public byte selectCol;
    public int touchX;
    public int touchY;
    public GameView activity;
    public ProgressDialog progressDialog;
    public int holdTimer;
    public int releaseTimer;
    public int logoTimer;
    public int menuTimer;
    public int baseScale = 1;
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
                    activity.pauseGame();
                    break;
                case 7:
                    activity.resumeGame();
                    break;
                case 8:
                    progressDialog = new ProgressDialog(game);
                    progressDialog = ProgressDialog.show(game, "",
                            "Loading...", true);
                    // Loading runs on its own thread while the progress spinner is shown.
                    new LoadingThread().start();
                    break;
                case 10:
                    activity.refresh();
                    break;
                case 1:
                    new AlertDialog.Builder(activity2).setTitle("離開遊戲")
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
    public int frameTick = 0;
    public boolean finished2 = false;
    public byte volume = 3;
    public byte cursorCol = 3;
    public int tickCount = 0;
    public boolean dirty = false;
    public int lives = 0;
    public int baseVolume = 0;
    public int ammo = 0;
    public int offsetX2 = 0;
    public int offsetY2 = 0;
    public float[] scaleXY = {1.0f, 1.0f};
    public int cooldown = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public float scale = 1.0f;
    public int cursor = 0;
    public int comboTimer = 0;
    public boolean isTouching = false;
    public int offsetX = 0;
    public int offsetY = 0;
    public int activeCount = 0;
    public Actor[] actors = new Actor[64];
    public int[][] board;
    public int[] boxIds;
    public int cardsLeft;
    public byte dealMode;
    public byte dirY;
    public boolean[] flags;
    public int[] handCounts;
    public int[] handPriority;
    public int[][] gridA;
    public int[] savedState;
    public int[][] attackStats;
    public int[] cardOffset;
    public Random random;
    public StringBuffer log;
    public GameData aiPlayer;
    public boolean initialized;
    public boolean finished;
    public boolean active;
    public Font font;
    public Button leftPanel;
    public Button gameButtons;
    public boolean busy;
    public final int[] scoreTable;
    public final int[] bitMasks;
    public final int[] rowHeights;
    public final int[] deltaX;
    public final int[] deltaY;
    public int charType;
    public int bannerTimer;
    public int bestScore2;
    public LogoFade logoFade;
    public boolean autoPlay;
    public int waitTimer;
    public int lastButton;
    public int animTimer;
    public boolean buttonPressed;
    public int cardState;
    public int bonusPoints;
    public boolean finishedFlag;
    public int barLength;
    public int cursorIndex;
    public int animStep;
    public int animStep2;
    public int[] offsets;
    public int[] pattern;
    public final int[] cardXPositions;
    public final int[] cardYPositions;
    public int clickCount;
    public int cardSelectCount;
    public int currentPlayer;
    public int bidStage;
    public int choice;
    public int lastCursor;
    public int[] keyCodes;
    public byte animFrame;
    public byte animDir;
    public byte fadeStep;
    public int animFrame2;
    public int flipCount;
    public int flipIndex;
    public boolean finishing;
    public float dimAlpha;
    public int cardIndex;
    public byte animPhase;
    public int cardCount2;
    public byte cardFlag;
    public int drawMode;
    public byte animPhase2;
    public int pendingAction;
    public int bgMusicId;
    public boolean flagJ;
    public boolean flagK;
    public int flagL;
    public GirlsBig2Lite game;

    static {
        Class intClass = int.class;
        int[][] spareGrid = (int[][]) Array.newInstance(intClass, 4, 3);
        gameStarted = false;
        gameOver = false;
        isLoading = false;
        soundEnabled = true;
        cardDelay = 10;
        cardPause = 20;
        soundPlayer = new SoundPlayer();
        input = new InputState();
        canvas = new Canvas2D();
        clock = new Clock();
        spriteBank = new SpriteBank();
        dataStore = new Cursor();
        overlayRenderer = new TextureLoader(canvas);
        drawObjects = new Sprite[20];
        overlayLayer = new Layer();
        cardObjectCount = 0;
        // Room for 104 card objects: the 52-card deck in slots 0 to 51, and up to 52 more after
        // it, counted by cardObjectCount.
        cardActors = new Actor2[104];
        discardPile = new Actor2[13];
        sprites = new Enemy[4];
        cursorSprite = new Effect();
        effects = new Effect[5];
        solver = new Solver();
        backgrounds = new ByteUtil[3];
        boardLayout = new DialogBox();
        new DialogBox();
        // The 3×3 grid holds only null references here, so each cell must be created before use.
        cellGrid = (Cell[][]) Array.newInstance(Cell.class, 3, 3);
        primaryCell = new Cell();
        secondaryCell = new Cell();
        bestScore = 4;
        digits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        roundScores = new int[3];
        menuValues = new int[7];
        menuIndex = 0;
        playerScores = new int[4];
        playerStats = (int[][]) Array.newInstance(intClass, 4, 3);
        historyPairs = (int[][]) Array.newInstance(intClass, 15, 2);
        groupSizeA = new int[]{3, 5, 5};
        // compareOrder maps a comparison step from 0 to 8 to a group kind from the solver.
        // comboSize is indexed by step, not by kind.
        compareOrder = new int[]{0, 5, 1, 4, 3, 6, 2, 7, 8};
        // Card count for each step. For example, step 2 has 3 cards, and steps 3 to 7 are
        // five-card kinds.
        comboSize = new int[]{2, 4, 3, 5, 5, 5, 5, 5, 1};
        altIndexOrder = new int[]{2, 3, 5, 5, 5, 4, 5, 5, 1};
        dealCount = 0;
        passCount = 0;
        turnCount = 0;
        moveCount = 0;
        recordValues = new int[10];
        directionDeltas = new byte[]{1, -1, 3};
        saveData = new byte[292];
        currentScreen = 1;
        currentSelection = 8;
        bonusType = 0;
        bankerScore = 0;
        speedLevel = 5;
        optionIndex = 0;
        volumeLevel = 2;
        musicVolume = 9;
        effectVolume = 9;
        homepageUrl = "http://games.example";
        // Button positions pair by index: four buttons at y 40 and three at y 140, spaced 80 apart
        // in x.
        buttonXPositions = new int[]{20, 100, 180, 260, 50, 130, 210};
        buttonYPositions = new int[]{40, 40, 40, 40, 140, 140, 140};
        seatOrder = new int[]{0, 1, 2, 3};
        lastSaveTime = 0L;
    }

    public GameRenderer(GirlsBig2Lite game) {
        Class intClass = int.class;
        this.board = (int[][]) Array.newInstance(intClass, 4, 13);
        this.boxIds = new int[4];
        this.cardsLeft = 0;
        this.dealMode = 0;
        this.dirY = 0;
        this.flags = new boolean[4];
        this.handCounts = new int[4];
        this.handPriority = new int[4];
        this.gridA = (int[][]) Array.newInstance(intClass, 20, 2);
        this.savedState = new int[10];
        this.attackStats = (int[][]) Array.newInstance(intClass, 4, 3);
        this.cardOffset = new int[2];
        this.random = new Random();
        this.log = new StringBuffer(32);
        this.aiPlayer = new GameData();
        this.initialized = false;
        this.finished = true;
        this.active = false;
        this.font = new Font();
        this.leftPanel = new Button();
        this.gameButtons = new Button();
        this.busy = false;
        float[][] scales = (float[][]) Array.newInstance(float.class, 3, 20);
        this.scoreTable = new int[]{5, 9, 10, 6, 1, 2, 4, 8};
        // Entries are 0 or single bits 1<<21, 1<<22 and 1<<23. Indices 4 to 7 repeat the same set
        // in a different order.
        this.bitMasks = new int[]{0, 2097152, 4194304, 8388608, 0, 4194304, 8388608, 2097152};
        // Eight rows totalling 4×53 + 4×52 = 420.
        this.rowHeights = new int[]{53, 53, 53, 53, 52, 52, 52, 52};
        // deltaX and deltaY pair by index into eight steps: the four diagonals first, then (0,-1),
        // (0,1), (-1,0) and (1,0).
        this.deltaX = new int[]{-1, 1, 1, -1, 0, 0, -1, 1};
        this.deltaY = new int[]{-1, -1, 1, 1, -1, 1, 0, 0};
        this.charType = 0;
        this.bannerTimer = 0;
        this.bestScore2 = 0;
        this.logoFade = null;
        this.autoPlay = true;
        this.waitTimer = 0;
        this.lastButton = -1;
        this.animTimer = 0;
        this.buttonPressed = false;
        this.cardState = -1;
        this.bonusPoints = 0;
        this.finishedFlag = false;
        this.barLength = 0;
        this.cursorIndex = 0;
        this.animStep = 0;
        this.animStep2 = 0;
        this.offsets = new int[]{0, 0};
        this.pattern = new int[]{1, 2};
        // Four positions, one per seat, paired by index with cardYPositions.
        this.cardXPositions = new int[]{20, 180, 340, 180};
        this.cardYPositions = new int[]{110, 5, 110, 200};
        this.clickCount = 0;
        this.cardSelectCount = 0;
        this.currentPlayer = 1;
        this.bidStage = 0;
        this.choice = 0;
        this.lastCursor = 0;
        this.keyCodes = new int[]{10, 8, 9, 11, 14, 15, 16};
        this.animFrame = 0;
        this.animDir = 0;
        this.fadeStep = 0;
        this.animFrame2 = 0;
        this.flipCount = 0;
        this.flipIndex = 0;
        this.finishing = false;
        this.dimAlpha = 0.7f;
        this.cardIndex = -1;
        this.animPhase = 0;
        this.cardCount2 = 0;
        this.cardFlag = 0;
        this.drawMode = 0;
        this.animPhase2 = 0;
        this.pendingAction = 0;
        this.bgMusicId = 48;
        this.flagJ = false;
        this.flagK = false;
        this.flagL = 0;
        this.game = game;
        // activity2 is static, so the most recently built renderer replaces it everywhere. It is
        // set before startApp runs.
        activity2 = game;
        // startApp runs last, after every field above has its starting value.
        startApp();
    }

    /**
     * Copies the actor fields, then the sprite fields, value by value into dst's own sprite.
     * dst.sprite must already exist. The two actors keep separate Sprite objects, so later changes
     * to one do not show in the other.
     */
    public static void copySprite(Actor dst, Actor src) {
        dst.x = src.x;
        dst.y = src.y;
        dst.layer = src.layer;
        dst.startX = src.startX;
        dst.startY = src.startY;
        dst.endX = src.endX;
        dst.endY = src.endY;
        dst.timer = src.timer;
        dst.duration = src.duration;
        dst.kind = src.kind;
        Sprite dstSprite = dst.sprite;
        Sprite srcSprite = src.sprite;
        dstSprite.id = srcSprite.id;
        dstSprite.color = srcSprite.color;
        dstSprite.brightness = srcSprite.brightness;
        dstSprite.alpha = srcSprite.alpha;
        dstSprite.srcX = srcSprite.srcX;
        dstSprite.srcY = srcSprite.srcY;
        dstSprite.renderW = srcSprite.renderW;
        dstSprite.renderH = srcSprite.renderH;
        dstSprite.originX = srcSprite.originX;
        dstSprite.originY = srcSprite.originY;
        dstSprite.scaleX = srcSprite.scaleX;
        dstSprite.scaleY = srcSprite.scaleY;
        dstSprite.clipW = srcSprite.clipW;
        dstSprite.clipH = srcSprite.clipH;
        dstSprite.rotation = srcSprite.rotation;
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
        if (Actor2.historyCount < 4) {
            return;
        }
        int next;
        for (int slot = 0; slot < 3; slot = next) {
            int[] sizes = Actor2.historySizes;
            next = slot + 1;
            sizes[slot] = sizes[next];
            int[] types = Actor2.historyTypes;
            types[slot] = types[next];
            int size = sizes[slot];
            // Only the first sizes[slot] cards are copied. Entries past a play's size keep old
            // values and are bounded only by historySizes.
            for (int i = 0; i < size; i++) {
                int[][] playCards = Actor2.historyCards;
                playCards[slot][i] = playCards[next][i];
            }
        }
        // The cards in slot 3 stay in the array; setting its size to 0 is what empties it, and
        // historyCount ends at 3.
        Actor2.historySizes[3] = 0;
        Actor2.historyCount--;
    }

    /** Clears the recorded plays and resets the card objects beyond the deck. */
    public static void resetPlays() {
        for (int i = 0; i < 4; i++) {
            Actor2.historySizes[i] = 0;
        }
        Actor2.historyCount = 0;
        // Objects from index 52 up to cardObjectCount get state 8 and order 999 before the count
        // drops back to 52. Deck objects 0 to 51 are left as they are.
        for (int i = 52; i < cardObjectCount; i++) {
            Actor2 card = cardActors[i];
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
                System.out.println(androidx.activity.d_2.h("hand:").append(hand[i]).append(",search:").append(search[j])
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
        Class intClass = int.class;
        int[][] firstGroups = (int[][]) Array.newInstance(intClass, 9, 30);
        int[] firstGroupCounts = new int[9];
        int[][] secondGroups = (int[][]) Array.newInstance(intClass, 9, 30);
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
}
