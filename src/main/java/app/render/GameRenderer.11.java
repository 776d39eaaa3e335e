package app.render;

import android.app.ProgressDialog;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

import java.lang.reflect.Array;

import gfx.Cursor;
import platform.Canvas2D;
import platform.InputState;
import platform.SoundPlayer;
import text.Font;
import util.ByteUtil;

/**
 * Game screen driver. bonus selects the sub-state handled by updateState2, and stepCounter is the
 * step within it. Both are reset whenever a sub-state hands off.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static int[] cardRank;
    public static boolean dealing;
    public static TransitionEffect audio = new TransitionEffect();
    public static SoundPlayer soundPlayer;
    public static InputState input;
    public static Canvas2D canvas;
    public static SpriteBank spriteBank;
    public static Cursor dataStore;
    public static Enemy[] sprites;
    public static Solver solver;
    public static int bestScore;
    public static int[] digits;
    public static int[] bidBuffer;
    public static int[] bonusBuffer;
    public static int queueCount;
    public static int[] handLabels;
    public static int[][] cardRanks2;
    public static int gameMode;
    public static int phase2;
    public static int stepCounter;
    public static int bonus;
    public static byte[] saveData;
    public static int bonusType;
    public static int bankerScore;
    public static int roundFlag;
    public static int[] indexMap;
    public int[][] grid;
    public int[] scoreArray;
    public int[][] cardLayout;
    public int[] bidValues;
    public boolean loaded;
    public byte modeFlag;
    public MusicController musicController;
    public ProgressDialog progressDialog;
    public int screenHeight;
    public int screenWidth;
    public int creditTicks;
    public int frameStep = 1;
    public boolean initialized = false;
    public int frameCount = 0;
    public boolean touchDown = false;
    public byte soundLevel = 3;
    public byte musicLevel = 3;
    public int tickCount = 0;
    public boolean dirty = false;
    public int lives = 0;
    public int baseVolume = 0;
    public int ammo = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public float[] scaleXY = {1.0F, 1.0F};
    public int touchX = 0;
    public int touchY = 0;
    public float zoom = 1.0F;
    public int dragX = 0;
    public int dragY = 0;
    public boolean finishing = false;
    public int holdTime = 0;
    public int[][] board;
    public int[] cardCounts;
    public int selectedIndex;
    public byte playerTurn;
    public byte dirY;
    public boolean[] flags;
    public int[] cardOffsets;
    public int[] handPriority;
    public int[] savedState;
    public int[][] attackStats;
    public boolean finished;
    public Font font;
    public boolean busy;
    public int slideOffset;
    public boolean autoPlay;
    public int bonusTotal;
    public int barLength;
    public int cursorIndex;
    public int animStep2;
    public final int[] cardXPositions;
    public final int[] cardYPositions;
    public int selectionIndex;
    public boolean menuClosing;
    public float fadeAlpha;
    public int cardIndex;
    public byte animPhase;
    public byte cardFlag;
    public byte animPhase2;
    public int hintTimer;
    public int idleTimer;

    public final void setupMenu() {
        // Saves phase2, stepCounter, bonus and the music id in slots 0..3 before phase2 is
        // overwritten.
        savedState[0] = phase2;
        savedState[1] = stepCounter;
        savedState[2] = bonus;
        savedState[3] = ByteUtil.bgMusicId;
        bonusTotal = 0;
        phase2 = 8;
        roundFlag = 0;
        finishing = false;
        InputState.setActiveKeys(new int[]{8, 10, 11, 12, 0, 0, 0, 0, 0});
        int[] menuX = new int[10];
        int[] menuY = new int[10];
        int[] menuW = new int[10];
        int[] menuH = new int[10];
        finishing = false;
        // Entry 0 is parked off-screen with zero size. Entries 5..9 stay all zero.
        menuX[0] = -Canvas2D.viewWidth;
        menuY[0] = Canvas2D.viewHeight;
        menuW[0] = 0;
        menuH[0] = 0;
        // The first button's top is originY + ((screenWidth - 216) >> 1) + 2. For a width of 480
        // that is originY + 134. The other three sit 50, 100 and 150 below it, each 70 by 25.
        menuY[1] = ((Canvas2D.originY + ((screenWidth - 216 >> 1) - 26)) + 110) - 82;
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
        Canvas2D.layoutAreas(menuX, menuY, menuW, menuH);
        InputState.setTouchAreas(Canvas2D.areaX, Canvas2D.areaY, Canvas2D.areaW, Canvas2D.areaH);
        cursorIndex = 0;
        autoPlay = false;
        menuClosing = false;
        fadeAlpha = 0.7f;
        animStep2 = 0;
    }

    public final void initVolume() {
        scaleXY[0] = 1.0f;
        scaleXY[1] = 1.0f;
        tickCount = 0;
        dirty = finished;
        AudioManager audioManager = GirlsBig2Lite.audioManager;
        lives = ByteUtil.volume;
        // Stream 3 is AudioManager.STREAM_MUSIC.
        baseVolume = audioManager.getStreamVolume(3);
        AudioManager audioManager2 = GirlsBig2Lite.audioManager;
        offsetY = audioManager2.getStreamMaxVolume(3);
        // Integer step per volume notch over a 0..230 range: a maximum of 15 notches gives 231 /
        // 15 = 15, so notch 10 maps to 150. The top notch is pinned to 230 rather than 15 * 15 =
        // 225.
        offsetX = 231 / offsetY;
        if (baseVolume >= offsetY) {
            ammo = 230;
        } else {
            ammo = baseVolume * offsetX;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(offsetY);
        stringBuilder.append(",");
        stringBuilder.append(baseVolume);
        stringBuilder.append(" init vol");
        stringBuilder.append(ammo);
        System.out.println(stringBuilder.toString());
    }

    public final void restoreGame() {
        roundFlag = 0;
        gameMode = 11;
        phase2 = 10;
        stepCounter = 0;
        bonus = 0;
        grid = (int[][]) Array.newInstance(int.class, new int[]{3, 2});
        scoreArray = new int[1];
        layoutFoundation();
        selectionIndex = 0;
        busy = false;
        animStep2 = 0;
        soundPlayer.play(9, true, false);
        for (int i = 0; i < 3; i++) {
            Cursor.loadImage(sprites[i].image);
        }
        if (loaded) {
            Font font = this.font;
            InputState.openStore("save");
            InputState.readStore(263, saveData);
            int saveScore = 0;
            // a leading 40 marks a valid save record
            if (saveData[0] == 40) {
                int start = 1;
                for (int i = 0; i < 3; i++) {
                    bidBuffer[i] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                for (int i = 0; i < 4; i++) {
                    handLabels[i] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                for (int i = 0; i < 15; i++) {
                    cardRanks2[i][0] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                for (int i = 0; i < 15; i++) {
                    cardRanks2[i][1] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                font.stake = ByteUtil.readInt(start, saveData);
                font.cardValue = ByteUtil.readInt(start + 4, saveData);
                bankerScore = ByteUtil.readInt(start + 8, saveData);
                start += 12;
                bonusType = ByteUtil.readInt(start, saveData);
                start += 4;
                dealing = saveData[start] != 0;
                start++;
                queueCount = saveData[start];
                start++;
                for (int i = 0; i < 7; i++) {
                    bonusBuffer[i] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                for (int i = 0; i < digits.length; i++) {
                    digits[i] = ByteUtil.readInt(start, saveData);
                    start += 4;
                }
                bestScore = ByteUtil.readInt(start, saveData);
                start += 4;
                for (int i = 0; i < 7; i++) {
                    GameData.progress[i] = saveData[start];
                    start++;
                }
                saveScore = 1;
            }
            // No valid record: the sprites are left untouched and the flow drops straight into
            // sub-state 4.
            if (saveScore == 0) {
                stepCounter = 0;
                bonus = 4;
                return;
            }
        }
        sprites[3].posX = cardXPositions[3];
        sprites[3].posY = cardYPositions[3];
        sprites[3].size = 46;
        sprites[3].score = handLabels[0];
        int fallback = -1;
        for (int i = 0; i < 3; i++) {
            // Character ids are the stored bid index plus one. Index 3 is the player's sprite,
            // drawn larger at 46 than the others at 38.
            sprites[i].characterId = bidBuffer[i] + 1;
            sprites[i].posX = cardXPositions[i];
            sprites[i].posY = cardYPositions[i];
            sprites[i].size = 38;
            sprites[i].setFrame(0, -1);
            sprites[i].score = handLabels[i + 1];
            // This test does not depend on i. It only records whether bonusType is 0 while
            // bankerScore is positive.
            if (bonusType == 0 && bankerScore > 0) {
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
            roundFlag = 1;
            creditTicks = 10;
        }
    }

    public final void updateState2() {
        switch (bonus) {
            case 0: {
                // Key 11 skips the panel. With cardIndex 0, step 2 ends by leaving for sub-state 4
                // rather than returning to step 0.
                if (input.isPressed(11)) {
                    soundPlayer.playEffect(16);
                    stepCounter = 2;
                    cardIndex = 0;
                    animStep2 = 0;
                }
                switch (stepCounter) {
                    case 0:
                        animStep2 = 0;
                        busy = false;
                        // Slides the panel 32 per frame once it has left the rest position of 70.
                        // The -150 check runs before the move, so the step-1 handoff happens one
                        // frame after crossing.
                        if (cardOffsets[1] <= -150) {
                            cardOffsets[1] = -150;
                            stepCounter = 1;
                        }
                        if (cardOffsets[1] < 70) {
                            cardOffsets[1] = cardOffsets[1] - 32;
                        }
                        if (input.isPressed(8) && cardOffsets[1] >= 70) {
                            soundPlayer.playEffect(16);
                            cardOffsets[1] = cardOffsets[1] - 32;
                            busy = true;
                            stepCounter = 2;
                            cardIndex = 1;
                            animStep2 = 0;
                        }
                        break;
                    case 1:
                        // Each pass that reaches the bottom counts once in animPhase. The panel
                        // then slides back up: -149, -117, ... 43, 75, clamped to 70.
                        if (cardOffsets[1] <= -150) {
                            cardOffsets[1] = -149;
                            animPhase++;
                        }
                        // On the fourth pass animPhase reaches 4, and the panel leaves for
                        // sub-state 4 instead of returning. animPhase is pinned at 3.
                        if (animPhase < 4) {
                            if (cardOffsets[1] < 70) {
                                cardOffsets[1] = cardOffsets[1] + 32;
                                if (cardOffsets[1] >= 70) {
                                    cardOffsets[1] = 70;
                                }
                            } else {
                                cardOffsets[1] = 70;
                                stepCounter = 0;
                                bonus = 0;
                            }
                            break;
                        }
                        animPhase = (byte) 3;
                        creditTicks = 3;
                        stepCounter = 0;
                        bonus = 4;
                        break;
                    case 2:
                        // Waits four frames. animStep2 counts 1..4 and fires on the fourth.
                        animStep2++;
                        if (animStep2 > 3) {
                            animStep2 = 0;
                            if (cardIndex == 1) {
                                stepCounter = 0;
                                break;
                            }
                            stepCounter = 0;
                            bonus = 4;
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
                        if (cardIndex == 1) {
                            animStep2++;
                            if (animStep2 > 3) {
                                animStep2 = 0;
                                stepCounter = stepCounter + 1;
                            }
                        } else {
                            stepCounter = stepCounter + 1;
                        }
                        break;
                    case 1: {
                        // While consumeToken() returns true, this step repeats on the next call.
                        if (consumeToken()) {
                            break;
                        }
                        animPhase = (byte) -1;
                        grid = null;
                        cardLayout = null;
                        handPriority[0] = 0;
                        handPriority[1] = 0;
                        int i = 0;
                        while (i < 4) {
                            cardOffsets[i] = 0;
                            i++;
                        }
                        handPriority[2] = 1;
                        System.gc();
                        if (!dealing) {
                            int reward = GameData.rewards[2];
                        }
                        int herecnt = 0;
                        for (int i2 = 0; i2 < 4; i2++) {
                            // Counts opponents (indices 1..3) whose total has fallen to zero or
                            // below. Index 0, the player, is handled separately through delta.
                            if (handLabels[i2] <= 0 && i2 > 0) {
                                herecnt++;
                            }
                        }
                        int delta = handLabels[0];
                        if (delta <= 0) {
                            phase2 = 12;
                            stepCounter = 0;
                            animPhase2 = 0;
                            cardFlag = 0;
                            // bankerScore is used as an index into digits here and below, so it
                            // must stay below digits.length.
                            digits[bankerScore] = delta;
                            ByteUtil.bgMusicId = 0;
                            layoutPiles();
                            return;
                        }
                        if (herecnt > 0) {
                            if (dealing) {
                                stepCounter = 2;
                                barLength = 3;
                                return;
                            }
                            digits[bankerScore] = delta;
                            // Row 7 accumulates the player's totals. Opponent totals go to the row
                            // named by their bidBuffer entry, so bidBuffer values must be valid
                            // rows of cardRanks2, which has 15 rows.
                            int[] aiHand = cardRanks2[7];
                            aiHand[0] = aiHand[0] + handLabels[0];
                            aiHand[1] = 1;
                            for (int k = 0; k < 3; k++) {
                                cardRanks2[bidBuffer[k]][0] = cardRanks2[bidBuffer[k]][0] + handLabels[k + 1];
                                cardRanks2[bidBuffer[k]][1] = 1;
                            }
                            if (bankerScore >= 11) {
                                if (handLabels[0] > handLabels[1] && handLabels[0] > handLabels[2] && handLabels[0] > handLabels[3]) {
                                }
                                animPhase2 = (byte) 0;
                                cardFlag = (byte) 0;
                                gameMode = 11;
                                phase2 = 14;
                                stepCounter = 0;
                                ByteUtil.bgMusicId = 0;
                                return;
                            }
                        }
                        gameMode = 11;
                        roundFlag = 1;
                        // Reached only when no opponent is out, or when one is out outside dealing
                        // and bankerScore is below 11. With all three still positive the table is
                        // rebuilt from scratch without reading the save.
                        if (handLabels[1] > 0 && handLabels[2] > 0 && handLabels[3] > 0) {
                            loaded = false;
                            restoreGame();
                            return;
                        }
                        // At least one opponent is out here. The round counter advances and dirY
                        // flips between 0 and 1.
                        bankerScore++;
                        bonusType = 0;
                        if (dirY == (byte) 0) {
                            dirY = (byte) 1;
                        } else if (dirY == (byte) 1) {
                            dirY = (byte) 0;
                        }
                        ByteUtil.prepareRound(spriteBank, font);
                        phase2 = 1;
                        stepCounter = 0;
                        bonus = 2;
                        return;
                    }
                    case 2:
                        // barLength runs 3, 5, 7, 9, then is clamped to 10, so the bar fills in
                        // four frames before the 60-tick wait.
                        barLength += 2;
                        if (barLength >= 10) {
                            barLength = 10;
                            stepCounter = 3;
                            creditTicks = 60;
                        }
                        break;
                    case 3:
                        if (!consumeToken()) {
                            restartGame();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 10: {
                MusicController controller = musicController;
                if (controller.enabled) {
                    new MusicThread(controller).start();
                }
                audio.begin(5);
                bonus = 11;
                break;
            }
            case 11: {
                if (audio.isFinished()) {
                    // Per player: column 0 is set for holding all 13 cards, column 1 by the solver
                    // result, column 2 by the three-full-hands case. Each set flag is worth 2.
                    grid = (int[][]) Array.newInstance(int.class, new int[]{4, 3});
                    cardLayout = (int[][]) Array.newInstance(int.class, new int[]{4, 3});
                    animPhase = (byte) 0;
                    for (int j = 0; j < 4; j++) {
                        int count = cardCounts[j];
                        if (count > 0) {
                            // Penalty is the remaining card count times cardValue, negated.
                            // Players with no cards keep whatever value the row already held.
                            attackStats[j][0] = -font.cardValue * count;
                        }
                    }
                    for (int j = 0; j < 4; j++) {
                        if (cardCounts[j] > 0) {
                            for (int k = 0; k < cardCounts[j]; k++) {
                                if (cardRank[board[j][k]] == 1) {
                                    attackStats[j][1] = 2;
                                    break;
                                }
                            }
                        }
                    }
                    for (int j = 0; j < 4; j++) {
                        if (cardCounts[j] == 13) {
                            grid[j][0] = 2;
                        }
                    }
                    int[][] arrival = (int[][]) Array.newInstance(int.class, new int[]{9, 200});
                    int[] greatCnts = new int[9];
                    bidValues = new int[13];
                    for (int j = 0; j < 4; j++) {
                        Solver solver = GameRenderer.solver;
                        // arrival rows hold up to 200 entries, and arrival[0].length is passed as
                        // that capacity. bidValues is scratch for this loop only and is dropped
                        // right after.
                        solver.result = solver.analyze(board[j], 5, cardCounts[j], arrival, greatCnts, arrival[0].length, bidValues, 0, 0);
                        if (greatCnts[2] > 0 || greatCnts[7] > 0) {
                            grid[j][1] = 2;
                        }
                    }
                    bidValues = null;
                    int fullHands = 0;
                    int fivecnt = -1;
                    for (int j = 0; j < 4; j++) {
                        if (cardCounts[j] == 0) {
                            fivecnt = j;
                        } else if (cardCounts[j] == 13) {
                            fullHands++;
                        }
                    }
                    // Three players still holding all 13 cards against one who went out flags
                    // every player except the one with zero cards.
                    if (fullHands == 3) {
                        for (int j = 0; j < 4; j++) {
                            if (j != fivecnt) {
                                grid[j][2] = 2;
                            }
                        }
                    }
                    int maxIdx = 0;
                    for (int j = 0; j < 4; j++) {
                        int[] iArr = attackStats[j];
                        // The multipliers add rather than multiply. For 13 cards at cardValue 1
                        // that include a rank-1 card, the sum is 2 + 2 = 4, giving -13 * 4 = -52.
                        // With no bonus the plain penalty is kept.
                        int c = iArr[1] + grid[j][0] + grid[j][1] + grid[j][2];
                        if (c > 0) {
                            c = iArr[0] * c;
                        } else {
                            c = iArr[0];
                        }
                        cardLayout[j][0] = c;
                        int[] iArr2 = handLabels;
                        iArr2[j] = iArr2[j] + c;
                        cardLayout[j][1] = handLabels[j];
                        // A zero delta means the player had no cards left. The last such index
                        // becomes the one who collects from everyone else.
                        if (c == 0) {
                            maxIdx = j;
                        }
                    }
                    // c is the collector's total before its winnings. Subtracting it afterwards
                    // stores just the gain. For deltas {0, -13, -52, -5}, player 0 gains 13 + 52 +
                    // 5 = 70.
                    int c = handLabels[maxIdx];
                    for (int j = 0; j < 4; j++) {
                        if (maxIdx != j) {
                            int[] iArr3 = handLabels;
                            iArr3[maxIdx] = iArr3[maxIdx] + Math.abs(cardLayout[j][0]);
                        }
                    }
                    cardLayout[maxIdx][0] = handLabels[maxIdx] - c;
                    cardLayout[maxIdx][1] = handLabels[maxIdx];
                    int[] tmp = new int[4];
                    for (int i : new int[]{0, 1, 2, 3}) {
                        indexMap[i] = i;
                        tmp[i] = cardLayout[i][0];
                    }
                    // Orders indexMap by round delta, highest first. The example above yields {0,
                    // 3, 1, 2}. An index moves only on a strict less-than.
                    for (int j = 0; j < 3; j++) {
                        for (int m = j; m < 4; m++) {
                            if (tmp[j] < tmp[m]) {
                                int x = tmp[j];
                                tmp[j] = tmp[m];
                                tmp[m] = x;
                                int[] iArr4 = indexMap;
                                int i2 = m;
                                int tmpI = iArr4[j];
                                iArr4[j] = iArr4[m];
                                iArr4[i2] = tmpI;
                            }
                        }
                    }
                    // Puts the panel at its rest position so sub-state 0 starts from a still
                    // panel.
                    cardOffsets[1] = 70;
                    handPriority[1] = 0;
                    bonus = 0;
                    stepCounter = 0;
                }
                break;
            }
            case 99:
                restartGame();
                break;
            default:
                break;
        }
    }
}
