package app.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import common.ByteUtil;
import engine.Canvas2D;
import engine.InputState;
import engine.SoundPlayer;
import java.util.Random;
import text.Font;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static boolean dealing;
    public static AudioState audio = new AudioState();
    public static SoundPlayer soundPlayer;
    public static InputState input;
    public static Enemy[] sprites;
    public static Pile[][] tiles;
    public static Pile leftSlot;
    public static int bestScore;
    public static int[] digits;
    public static int[] bidBuffer;
    public static int[] bonusBuffer;
    public static int queueCount;
    public static int[] handLabels;
    public static int[][] cardRanks2;
    public static final int[] compareOrder;
    public static final int[] altIndexOrder;
    public static int gameMode;
    public static int phase2;
    public static int stepCounter;
    public static int bonus;
    public static byte[] saveData;
    public static int bonusType;
    public static int bankerScore;
    public static int bidLevel;
    public int[][] grid;
    public boolean loaded;
    public byte currentIndex;
    public int lastPile;
    public Scene scene;
    public ProgressDialog progressDialog;
    public int creditTicks;
    public int stepSize = 1;
    public boolean finished2 = false;
    public int frameCount = 0;
    public boolean initialized = false;
    public byte difficulty = 3;
    public int selection = 0;
    public boolean surfaceReady = false;
    public int offsetX = 0;
    public int offsetY = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public float zoom = 1.0F;
    public int cursor = 0;
    public int[][] board;
    public int[] boxIds;
    public boolean[] flags;
    public Random random;
    public Font font;
    public MessageBox leftPanel;
    public int bestScore2;
    public int barLength;
    public int animStep2;
    public final int[] cardXPositions;
    public final int[] cardYPositions;
    public int clickCount;
    public float fadeAlpha;
    public byte turnIndex;
    public int roundCount;
    public byte playerCount;
    public int waitTicks;

    // Updates the renderer for the current menu/game state and input.
    public final void tick() {
        // Scratch array, first for original label indices, later reused as a conflict counter in
        // the kind search.
        int[] sortedHandLabels = new int[4];
        switch (bonus) {
            case 0:
                switch (stepCounter) {
                    case 1:
                        grid = new int[4][2];
                        if (!dealing) {
                            int option = GameData.options[2];
                        }

                        // grid[i][0] is 1 for a seat that stays and 0 for one that sits out; seats
                        // that stay count as finished in steps 2 and 3.
                        for (int i = 0; i < 4; i++) {
                            grid[i][0] = 1;
                        }

                        if (bonusType == 0 && bankerScore > 0) {
                            for (int i = 0; i < 4; i++) {
                                sortedHandLabels[i] = i;
                            }

                            // grid[i][1] keeps the unsorted labels so they can be restored once
                            // the sort has found the lowest one.
                            for (int i = 0; i < 4; i++) {
                                grid[i][1] = handLabels[i];
                            }

                            // Descending sort of handLabels that swaps sortedHandLabels alongside,
                            // so sortedHandLabels ends up holding original indices by label; for
                            // labels {5, 2, 8, 1} it becomes {2, 0, 1, 3}. Ties keep the lower
                            // index first.
                            for (int i = 0; i < 3; i++) {
                                for (int j2 = i + 1; j2 < 4; j2++) {
                                    if (handLabels[i] < handLabels[j2]) {
                                        int h = handLabels[i];
                                        handLabels[i] = handLabels[j2];
                                        handLabels[j2] = h;
                                        int gg = sortedHandLabels[i];
                                        sortedHandLabels[i] = sortedHandLabels[j2];
                                        sortedHandLabels[j2] = gg;
                                    }
                                }
                            }

                            for (int i = 0; i < 4; i++) {
                                handLabels[i] = grid[i][1];
                            }

                            for (int i = 0; i < 4; i++) {
                                grid[i][0] = 1;
                            }

                            // The player with the lowest label sits out.
                            if (sortedHandLabels[3] >= 1) {
                                grid[sortedHandLabels[3] - 1][0] = 0;
                                sprites[sortedHandLabels[3] - 1].flags |= 16;
                            }
                        }

                        // Step 2 runs next, once case 5 sees the timer in its window.
                        bidLevel = 2;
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
                                if (sprite.posX < Canvas2D.height + 100) {
                                    sprite.posX += 16;
                                } else {
                                    done |= 4;
                                }
                            }
                        }

                        if (done == 7) {
                            if (bonusType == 0 && bankerScore > 0) {
                                for (int i = 0; i < 4; i++) {
                                    handLabels[i] = GameData.startingScores[bankerScore];
                                }
                            }

                            sprites[3].value = handLabels[0];

                            for (int i = 0; i < 3; i++) {
                                Enemy sprite = sprites[i];
                                sprite.value = handLabels[i + 1];
                                sprite.flags &= ~0x10;
                                if (grid[i][0] <= 0) {
                                    // Kinds are stored 1-based on the sprite and 0-based in
                                    // GameData.counts, hence the minus one.
                                    GameData.counts[sprite.kind - 1]++;

                                    // Pick the highest kind not in use and used fewer than three times.
                                    for (int kind = 6; kind >= 0; kind--) {
                                        // The old kind is still in bidBuffer[i], so it counts as
                                        // in use and is never picked again; if every kind
                                        // conflicts, bidBuffer[i] keeps its old value.
                                        sortedHandLabels[0] = 0;
                                        for (int k = 0; k < bidBuffer.length; k++) {
                                            if (bidBuffer[k] == kind) {
                                                sortedHandLabels[0]++;
                                            }
                                        }

                                        if (GameData.counts[kind] >= 3) {
                                            sortedHandLabels[0]++;
                                        }

                                        if (sortedHandLabels[0] == 0) {
                                            bidBuffer[i] = kind;
                                            // Setting kind to -1 ends the search after the first,
                                            // highest free kind.
                                            kind = -1;
                                        }
                                    }

                                    Enemy replacement = sprites[i];
                                    replacement.kind = bidBuffer[i] + 1;
                                    replacement.state = 9;
                                    replacement.move(0, -1);
                                    if (queueCount < bonusBuffer.length) {
                                        bonusBuffer[queueCount] = 99;
                                    }

                                    // queueCount grows even when bonusBuffer is full, so it can
                                    // exceed bonusBuffer.length; it is saved as a single byte.
                                    ++queueCount;
                                }
                            }

                            stepCounter = 5;
                            bidLevel = 3;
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
                                if (sprite.posX + 16 >= cardXPositions[i]) {
                                    sprite.posX = cardXPositions[i];
                                    done |= 1;
                                }
                            }

                            if (i == 2) {
                                Enemy sprite = sprites[i];
                                sprite.posX -= 16;
                                if (sprite.posX - 16 <= cardXPositions[i]) {
                                    sprite.posX = cardXPositions[i];
                                    done |= 4;
                                }
                            }

                            if (i == 1) {
                                Enemy sprite = sprites[i];
                                sprite.posY += 16;
                                if (sprite.posY + 16 >= cardYPositions[i]) {
                                    sprite.posY = cardYPositions[i];
                                    done |= 2;
                                }
                            }
                        }

                        if (done == 7) {
                            stepCounter = 4;
                        }
                        break;
                    }
                    // Timer starts at 85 with bidLevel 1, so case 5 sets bonus to 1 within a few
                    // ticks.
                    case 4:
                        ByteUtil.timer = 85;
                        stepCounter = 5;
                        bidLevel = 1;
                        break;
                    // Waiting state: when ByteUtil.timer is in 30..60 it jumps to step bidLevel,
                    // and at 90 or more it switches bonus to bidLevel instead.
                    case 5:
                        if (ByteUtil.timer >= 30 && ByteUtil.timer <= 60) {
                            stepCounter = bidLevel;
                        }

                        if (ByteUtil.timer >= 90) {
                            bonus = bidLevel;
                        }
                        break;
                    case 8:
                        restartGame();
                        break;
                    case 10:
                        ++stepCounter;
                        break;
                    case 11:
                        // Same as step 4, but starting at 89 so the switch to bonus 1 happens
                        // almost at once.
                        ByteUtil.timer = 89;
                        stepCounter = 5;
                        bidLevel = 1;
                        break;
                }
                break;
            case 1:
                // Runs once every 64 timer values, nudging the current slot's sprite while its
                // label is positive.
                if ((ByteUtil.timer & 63) == 0) {
                    int cardIndex = leftSlot.getSlot();
                    if (handLabels[cardIndex + 1] > 0) {
                        sprites[cardIndex].move(3, 30);
                    }
                }

                if (input.isPressed(10)) {
                    clickCount = 1;
                    soundPlayer.play(16);
                    if (!loaded && !dealing) {
                        Font fontRef2 = this.font;
                        // Serialize the game state into the save buffer.
                        saveData[0] = 40;
                        int startPos = 1;

                        int i;
                        for (i = 0; i < 3; ++i) {
                            ByteUtil.writeInt(bidBuffer[i], saveData, startPos);
                            startPos += 4;
                        }

                        for (i = 0; i < 4; ++i) {
                            ByteUtil.writeInt(handLabels[i], saveData, startPos);
                            startPos += 4;
                        }

                        for (i = 0; i < 15; ++i) {
                            ByteUtil.writeInt(cardRanks2[i][0], saveData, startPos);
                            startPos += 4;
                        }

                        for (i = 0; i < 15; ++i) {
                            ByteUtil.writeInt(cardRanks2[i][1], saveData, startPos);
                            startPos += 4;
                        }

                        ByteUtil.writeInt(fontRef2.width, saveData, startPos);
                        startPos += 4;
                        ByteUtil.writeInt(fontRef2.height, saveData, startPos);
                        startPos += 4;
                        ByteUtil.writeInt(bankerScore, saveData, startPos);
                        startPos += 4;
                        ByteUtil.writeInt(bonusType, saveData, startPos);
                        startPos += 4;
                        if (dealing) {
                            // This branch only runs when dealing is false, so the byte written
                            // here is 0.
                            saveData[startPos] = 1;
                        } else {
                            saveData[startPos] = 0;
                        }

                        ++startPos;
                        saveData[startPos] = (byte) queueCount;
                        ++startPos;

                        int k;
                        for (k = 0; k < 7; ++k) {
                            ByteUtil.writeInt(bonusBuffer[k], saveData, startPos);
                            startPos += 4;
                        }

                        for (k = 0; k < digits.length; ++k) {
                            ByteUtil.writeInt(digits[k], saveData, startPos);
                            startPos += 4;
                        }

                        ByteUtil.writeInt(bestScore, saveData, startPos);
                        startPos += 4;

                        for (k = 0; k < 7; ++k) {
                            saveData[startPos] = GameData.counts[k];
                            ++startPos;
                        }

                        InputState.mark("save");
                        InputState.writeFile(263, saveData);
                        bonus = 2;
                    } else {
                        // When already loaded or dealing nothing is saved and the game restarts
                        // after the short delay in case 5.
                        bonus = 5;
                    }
                }

                if (input.isPressed(8)) {
                    clickCount = 0;
                    soundPlayer.play(16);
                    bonus = 2;
                }
                break;
            case 2:
                // Fires on the fourth tick, then starts audio mode 6 and waits for it in case 3.
                if (++animStep2 > 3) {
                    animStep2 = 0;
                    audio.setMode(6);
                    bonus = 3;
                }
                break;
            case 3:
                if (!audio.update()) {
                    ;
                } else {
                    bidLevel = -1;
                    gameMode = 12;
                    phase2 = 0;
                    stepCounter = 0;
                    bonus = 0;

                    int row;
                    int col;

                    for(row = 0; row < 3; ++row) {
                        for(col = 0; col < 3; ++col) {
                            // Each of the 3x3 piles is resized to its layout length and emptied
                            // for the new game mode.
                            tiles[row][col].size = GameData.pileLayouts[row][col + 10].length - 1 + 1;
                            tiles[row][col].filled = 0;
                            tiles[row][col].slots = new int[tiles[row][col].size - 0];
                        }
                    }
                }
                break;
            case 4:
                switch (stepCounter) {
                    case 0:
                        audio.setMode(1);
                        stepCounter = 1;
                        break;
                    case 1:
                        if (!audio.update()) {
                            ;
                        } else {
                            stepCounter = 2;
                            barLength = 3;
                        }
                        break;
                    case 2:
                        barLength += 2;
                        // Bar grows by 2 up to (height - 126) / 21; with a height of 480 that is
                        // 16, so it steps 3, 5, ..., 15 and is clamped at 16.
                        if (barLength >= (Canvas2D.height - 126) / 21) {
                            barLength = (Canvas2D.height - 126) / 21;
                            stepCounter = 3;
                            creditTicks = 70;
                        }
                        break;
                    case 3:
                        // Once consumeToken returns false the credits end and the game restarts.
                        if (!this.consumeToken()) {
                            restartGame();
                        }
                        break;
                }
                break;
            case 5:
                if (++animStep2 > 3) {
                    animStep2 = 0;
                    restartGame();
                }
                break;
        }

    }

    // Moves the first available card group of a pile and starts its animation.
    public final void tryMove(int[][] info, int[] infoCounts, int pile2) {
        int bidIndex = 0;
        // Slots of compareOrder are tried from 7 down to 0, with 8 tried last.
        int[] searchOrder = new int[]{7, 6, 5, 4, 3, 2, 1, 0, 8};
        currentIndex = (byte) pile2;

        int j;
        for (j = 0; bidIndex < 9; ++bidIndex) {
            int searchValue = searchOrder[bidIndex];
            int index = compareOrder[searchValue];
            int altLevel = altIndexOrder[index];
            int count = infoCounts[index];
            // The first slot with cards and a positive group size is taken; the break below means
            // at most one group moves per call.
            if (count > 0 && count * altLevel > 0) {
                int dbg = board[pile2][info[index][j]];
                // Pile 0 is only laid out again; no cards are taken from it.
                if (pile2 == 0) {
                    layoutPile(pile2, -13, true);
                    return;
                }

                int chance;
                for (chance = 0; chance < altLevel; ++chance) {
                    // j stays 0, so the group is info[index][0] to info[index][altLevel - 1].
                    Sprite.values[Sprite.count][chance] = board[pile2][info[index][chance + j / altLevel]];
                    board[pile2][info[index][chance + j / altLevel]] = 99;
                }

                // Sprite.count is the next free entry and is advanced only after values,
                // sourceIndex and sourceCount are all set for it.
                lastPile = pile2;
                Sprite.sourceIndex[Sprite.count] = index;
                Sprite.sourceCount[Sprite.count] = altLevel;
                // chance is reused here as the slot of the pile for the current bid's suit.
                chance = tiles[GameData.suitOf[bidBuffer[leftSlot.getSlot()]]][0].getSlot();
                // Slot 8 moves cards without launching a sprite; other slots pass 8 down to 1 as
                // the launch argument.
                if (bidIndex != 8) {
                    sprites[pile2 - 1].launch(pile2 - 1, 8 - bidIndex, 5, leftPanel, bidBuffer[pile2 - 1], chance, 20);
                }

                ++Sprite.count;

                ByteUtil.sort(0, board[pile2].length - 1, board[pile2], new int[board[pile2].length]);

                layoutPile(pile2, -13, false);
                this.animateMove();
                // boxIds drops by the number of cards moved, and the pile is laid out again with
                // the new count.
                boxIds[pile2] -= altLevel;
                layoutPile(pile2, -13, false);
                break;
            }
        }

    }
}
