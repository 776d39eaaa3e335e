package app.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import ui.Canvas2D;
import ui.InputState;
import util.CardUtil;

public final class GameRenderer implements GLSurfaceView.Renderer {
	public static int[] cardSuit;
	public static int[] cardRank;
	public static InputState input;
	public static Canvas2D canvas;
	public static int cardCount;
	public static Sprite[] boards;
	public static Solver solver;
	public static final int[] groupSizeA;
	public static final int[] compareOrder;
	public static final int[] comboSize;
	public static int gameMode;
	public static int phase3;
	public static int currentScreen;
	public int[] boxIds;
	public int[] boxStates;
	public boolean busy;
	public byte phase;
	public int cardsLeft;
	public GameState activity;
	public ProgressDialog progressDialog;
	public int screenWidth;
	public int baseScale = 1;
	public boolean paused = false;
	public int stepCount = 0;
	public boolean finished2 = false;
	public byte volume = 3;
	public byte cursorCol = 3;
	public int tickCount = 0;
	public boolean dirty = false;
	public int lives = 0;
	public int baseVolume = 0;
	public int ammo = 0;
	public float[] scaleXY = { 1, 1 };
	public int scrollX = 0;
	public int scrollY = 0;
	public float scale = 1;
	public int cursor = 0;
	public int comboTimer = 0;
	public boolean isTouching = false;
	public int offsetX2 = 0;
	public int offsetY2 = 0;
	public int[][] board;
	public int[] pileSizes;
	public int phase2;
	public byte dealMode;
	public int[] cardOffset;
	public boolean loaded;
	public int bannerTimer;
	public int tickParity;
	public int volTicks;

	public final void layoutPiles() {

		isTouching = false;

		// Button ids, padded to the fixed slot count
		input.setButtonIds(new int[] { 10, 8, 0, 0, 0, 0, 0, 0, 0 });

		int x[] = new int[10];
		int y[] = new int[10];
		int w[] = new int[10];
		int h[] = new int[10];
		isTouching = false;

		// Slot 0 is a zero-size rectangle at the negated left margin.
		x[0] = -canvas.marginX;
		y[0] = canvas.marginY;
		h[0] = 0;
		w[0] = 0;

		// For example, width 480 gives x = originX + 240 and w = 240.
		x[1] = canvas.originX + (canvas.width >> 1);
		y[1] = canvas.originY + (canvas.height >> 1);
		w[1] = canvas.width >> 1;
		h[1] = canvas.height >> 1;

		// The scaled rectangles are read back from canvas, so scaling must come first.
		canvas.scaleRects(x, y, w, h);
		input.setButtonRects(canvas.rectX, canvas.rectY, canvas.rectW, canvas.rectH);
	}

	/**
	 * Picks cards of the given combination type from the pile and writes them
	 * into every fourth slot of the moves array, starting at moveOffset.
	 *
	 * @param maxMoves
	 *            maximum number of cards to pick
	 * @param moveOffset
	 *            offset into the moves array to write to
	 * @param combo
	 *            combination type (determines move structure)
	 * @param pile
	 *            the pile (array of card indices) to scan
	 * @param moves
	 *            output array of move entries
	 * @return number of cards picked
	 */
	public final int collectMoves(int maxMoves, int moveOffset, int combo, final int[] pile, final int[] moves) {
		int distType;
		int[] indices = new int[52];
		int[] byVal = new int[52];
		int[][] cobinations = new int[9][300];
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
			distType = 1;
		} else {
			distType = 0;
		}

		// Build sorted-by-value card array, and count card ranks
		for (int i = 0; i < 52; i++) {
			byVal[i] = cardRank[pile[i]];
			indices[i] = i;
			valCounts[cardRank[pile[i]]]++;
		}

		// Sort by value
		CardUtil.sortByKey(0, 51, byVal, indices);

		for (int i = 0; i < 8; i++) {
			if (byVal[i] > 0) {
				break;
			}
		}

		// Build compacted arrays: valid cards only (byVal), and their
		// original pile indices (indices) in the same order
		int validCount = 0;
		for (int i = 0; i < 52; i++) {
			// 0x63 marks an empty slot. Only real cards are kept, and indices keeps each card's
			// pile position so picks can be written back.
			if (pile[i] != 0x63) {
				byVal[validCount] = pile[i];
				indices[validCount] = i;
				validCount++;
			}
		}

		CardUtil.sortByKey(0, validCount - 1, byVal, indices);

		// Compute the combination lookup table
		if (combo < 8) {
			// Types 8 and above get no table, so cobinations and comboCounts stay zero for them.
			solver.findCombinations(byVal, 53, validCount, cobinations, comboCounts, cobinations[0].length, valCounts);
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
			CardUtil.sortByKey(0, straightCount - 1, indices, byVal);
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
				if (m != maxMoves - 1 || distType != 0) {
					int idx = takeMatchingCard(cardRank[chosenStart], -1, pile);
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
			// compareOrder maps the combination type to its row in cobinations and comboCounts.
			int comboRank = compareOrder[combo];
			int numCombos = comboCounts[comboRank];
			if (numCombos == 0) {
				return 0;
			}
			int chosenCombo = randomInt(numCombos);
			int comboMoves = 0;
			for (int m = 0; m < maxMoves; m++) {
				if (m == maxMoves - 1 && distType == 0) {
					break;
				}

				int sizeForCombo = comboSize[combo];
				if (combo == 6) {
					// Combination 6 entries are laid out four apart whatever comboSize says. For
					// example, combination 2 takes entries 8 to 11.
					sizeForCombo = 4;
				}

				int[] compareOrderFiles = compareOrder;
				int comboBase = compareOrderFiles[combo];
				int cardPos = cobinations[comboBase][chosenCombo * sizeForCombo + m];
				moves[base] = pile[indices[cardPos]];
				// Marking the taken card 0x63 makes later scans, here and in the filter above,
				// pass over it.
				pile[indices[cobinations[compareOrderFiles[combo]][chosenCombo * sizeForCombo + m]]] = 0x63;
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
				if (m == maxMoves - 1 && distType == 0) {
					break;
				}
				int idx = takeMatchingCard(cardRank[runIndex], -1, pile);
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
			for (int k = 0; k < 52; k++) {
				if (pile[k] != 0x63) {
					byVal[cardSuit[pile[k]]]++;
				}
				if (k < 4) {
					// indices[0..3] start as suit numbers 0 to 3. After sorting by the suit counts
					// in byVal, indices[3] holds the suit whose count sorts last, and only that
					// suit is asked for below.
					indices[k] = k;
				}
			}

			// Sort suits by count
			CardUtil.sortByKey(0, 3, byVal, indices);

			int rankIndex = 0;
			int movesMade = 0;
			for (int m = 0; m < maxMoves; m++) {
				if (m == maxMoves - 1 && distType == 0) {
					break;
				}
				int idx = takeMatchingCard(cardRank[rankIndex], indices[3], pile);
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

	public final void layoutFoundation() {
		isTouching = false;

		input.setButtonIds(new int[] { 10, 8, 11, 0, 0, 0, 0, 0, 0 });

		int x[] = new int[10];
		int y[] = new int[10];
		int w[] = new int[10];
		int h[] = new int[10];
		isTouching = false;

		x[0] = -canvas.marginX;
		y[0] = canvas.marginY;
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

		canvas.scaleRects(x, y, w, h);
		input.setButtonRects(canvas.rectX, canvas.rectY, canvas.rectW, canvas.rectH);
	}

	public final void restartGame() {
		enterStage(currentScreen, true);
		// Set after enterStage, so this value replaces any mode enterStage sets.
		gameMode = 0x05;
	}

	public final void layoutStock() {

		input.setButtonIds(new int[] { 12, 10, 7, 15, 14, 8, 16, 9, 0, 0 });

		int x[] = new int[10];
		int y[] = new int[10];
		int w[] = new int[10];
		int h[] = new int[10];
		isTouching = false;

		x[0] = -canvas.marginX;
		y[0] = canvas.marginY;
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

		canvas.scaleRects(x, y, w, h);
		input.setButtonRects(canvas.rectX, canvas.rectY, canvas.rectW, canvas.rectH);
	}

	public final void sortPile(int[][] board, int pileId) {
		// keys has 13 entries, so a pile may hold at most 13 slots.
		int[] keys = new int[13];
		for (int i = 0; i < board[pileId].length; i++) {
			if (board[pileId][i] != 0x63) {
				keys[i] = cardRank[board[pileId][i]];
			} else {
				// Empty slots keep 0x63 as their key, which is above every rank 0 to 12, so a
				// rising sort moves them behind the cards.
				keys[i] = board[pileId][i];
			}
		}

		CardUtil.sortByKey(0, board[pileId].length - 1, keys, board[pileId]);

		// Within each group of equal ranks, sort by suit
		for (int i = 0; i < pileSizes[pileId] - 1; i++) {
			keys[i] = cardSuit[board[pileId][i]];
			counter: for (byte j = 1; j < 5; j++) {
				if (cardRank[board[pileId][i]] == cardRank[board[pileId][i + j]] && (i + j) != pileSizes[pileId] - 1) {
					keys[i + j] = cardSuit[board[pileId][i + j]];
				} else if (j > 1) {
					// An equal-rank group is sorted by suit as one range, and i then jumps to its
					// last card.
					CardUtil.sortByKey(i, i + j - 1, keys, board[pileId]);
					i += j - 1;
					break counter;
				} else {
					break counter;
				}
			}
		}

		layoutPile(pileId, 0, false);
	}

	/**
	 * Updates the sprites of the cards in a pile.
	 *
	 * @param pileId
	 *            the pile index (0-3) into sides
	 * @param pad
	 *            vertical shift for the cards of piles 0 and 2
	 * @param hold
	 *            when true, card positions are left unchanged
	 */
	public final void layoutPile(int pileId, int pad, boolean hold) {
		int[] sidePadding = { 33, 8, 8, 8 };
		int[] xPosition = new int[] { 3, 5, canvas.width - 250, canvas.width - 48 };
		int[] yPosition = new int[] { canvas.height - 92, 58, 15, canvas.height - 215 };
		int[] sides = new int[] { 0, 1, 2, 3 };
		// Piles 1 to 3 are shifted by half the space their cards leave. With 13 cards, r = (33 -
		// 26) / 2 = 3. Pile 0 gets no shift.
		int r = pileId > 0 ? (sidePadding[0] - pileSizes[pileId] * 2) / 2 : 0;
		// Pile p uses sprites p*13 to p*13 + size - 1, so each pile owns 13 sprite slots.
		for (int k = pileId * 13; k < pileId * 13 + pileSizes[pileId]; k++) {
			boards[k].pile = pileId;
			boards[k].rank = cardRank[board[pileId][cardRank[k]]];
			boards[k].suit = cardSuit[board[pileId][cardRank[k]]];

			if (!hold) {
				// Even piles spread horizontally, pile 0 rightward and pile 2 leftward. Odd piles
				// spread vertically, pile 1 downward and pile 3 upward.
				if (sides[pileId] % 2 == 0) {
					if (pileId == 0) {
						boards[k].x = xPosition[pileId] + sidePadding[pileId] * cardRank[k] + r;
					} else if (pileId == 2) {
						boards[k].x = xPosition[pileId] - sidePadding[pileId] * cardRank[k] + r;
					}
					boards[k].y = yPosition[pileId] + pad;
				} else {
					boards[k].x = xPosition[pileId];
					if (pileId == 1) {
						boards[k].y = yPosition[pileId] + sidePadding[pileId] * cardRank[k] + r;
					} else if (pileId == 3) {
						boards[k].y = yPosition[pileId] - sidePadding[pileId] * cardRank[k] + r;
					}
				}
			}

			boards[k].slot = cardRank[k];

			if (pileId != 0) {
				boards[k].flags = 0x10;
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
		if (bannerTimer > 0) {
			// Jitter is one of -6 to 6 in steps of 2 on each axis, plus a turn-dependent x shift.
			// randomInt must return below 7 to stay inside dOffset.
			int xMod = turnOffsetX[bannerTimer % 4];
			int xi = randomInt(0x7);
			int yi = randomInt(0x7);
			dx = dOffset[xi] + xMod;
			dy = dOffset[yi] + 0;
		}

		Sprite.activeCount = 0;
		dx += 10;
		dy += 10 * 2;
		hasMoves: if (Sprite.playCount > 0) {
			int[][] board = Sprite.playedCards;

			int cardType = Sprite.playCount - 1;

			int cardsInPile = Sprite.playSizes[cardType];
			int[] offset = new int[0x5];
			int[] byVal = new int[0x5];
			int[][] cobinations = new int[0x9][0x14];
			int[] comboCounts = new int[0x9];
			int[] valCounts = new int[0xD];

			// Initialize card rank/suit lookup tables if not yet done
			if (CardUtil.suitOf == null) {
				CardUtil.suitOf = new int[0x64];
				CardUtil.rankOf = new int[0x64];

				// The tables cover codes 0 to 99. For example, code 27 gives suit 2 and rank 1.
				for (int i = 0; i < 0x64; i++) {
					CardUtil.suitOf[i] = i / 0xD;
					CardUtil.rankOf[i] = i % 0xD;
				}
			}

			int boardSz; // Number of cards in the last play
			// A non-positive play size falls back to groupSizeA. offset holds 5 cards, so a play
			// has at most 5.
			if (cardsInPile <= 0) {
				boardSz = groupSizeA[cardType];
			} else {
				boardSz = cardsInPile;
			}

			// Copy the played cards
			for (int i = boardSz - 1; i >= 0; i--) {
				offset[i] = board[cardType][i];
			}

			// Find the combinations among the played cards
			solver.findCombinations(offset, boardSz, boardSz, cobinations, comboCounts, 0x14, valCounts);

			if (comboCounts[0x8] > 0) {
				// Sort the single cards by rank
				for (int i = comboCounts[0x8] - 1; i >= 0; i--) {
					byVal[i] = CardUtil.rankOf[offset[cobinations[0x8][i]]];
				}
				CardUtil.sortByKey(0, comboCounts[0x8] - 1, byVal, cobinations[0x8]);
			}

			// When every card is single and no type 4, 7 or 3 is found, the cards are laid out by
			// rank alone.
			if (comboCounts[0x8] != boardSz || (comboCounts[compareOrder[0x4]] + comboCounts[compareOrder[0x7]]
					+ comboCounts[compareOrder[0x3]]) != 0) {

				// Order the cards by the highest combination type found
				for (int typeOffset = 0x7; typeOffset >= 0; typeOffset--) {
					if (comboCounts[compareOrder[typeOffset]] <= 0) {
						continue;
					}

					switch (typeOffset) {
					case 1:
						if (CardUtil.rankOf[offset[cobinations[compareOrder[typeOffset]][0]]] == 0
								|| CardUtil.rankOf[offset[cobinations[compareOrder[typeOffset]][0]]] > offset[cobinations[compareOrder[typeOffset]][2]]) {
							for (int i = 0; i < 2; i++) {
								cobinations[compareOrder[typeOffset]][i] += cobinations[compareOrder[typeOffset]][i + 0x2];
								// Swaps entries 0 and 1 with entries 2 and 3 in place by sum and
								// difference, so no temporary is needed.
								cobinations[compareOrder[typeOffset]][i + 0x2] = cobinations[compareOrder[typeOffset]][i] - cobinations[compareOrder[typeOffset]][i + 0x2];
								cobinations[compareOrder[typeOffset]][i] -= cobinations[compareOrder[typeOffset]][i + 0x2];
							}
						}
						for (int i = comboSize[typeOffset] - 1; i >= 0; i--) {
							board[cardType][i] = offset[cobinations[compareOrder[typeOffset]][i]];
						}

						for (int i = boardSz - comboSize[typeOffset] - 1; i >= 0; i--) {
							board[cardType][comboSize[typeOffset] + i] = offset[cobinations[0x8][i]];
						}
						break;
					case 4:
						// A leading card of rank 0 is moved to the end
						int skipFirst = CardUtil.rankOf[offset[cobinations[0x8][0]]] == 0 ? 1 : 0;
						for (int i = comboSize[typeOffset] - skipFirst - 1; i >= 0; i--) {
							board[cardType][i] = offset[cobinations[0x8][i + skipFirst]];
						}
						if (skipFirst > 0) {
							board[cardType][comboSize[typeOffset] - skipFirst] = offset[cobinations[0x8][0]];
						}
						break;
					case 5:
						for (int i = comboSize[typeOffset] - 1; i >= 0; i--) {
							board[cardType][i] = offset[cobinations[compareOrder[typeOffset]][i]];
						}
						break;
					case 7:
						for (int i = comboSize[typeOffset] - 1; i >= 0; i--) {
							board[cardType][i] = offset[cobinations[compareOrder[typeOffset]][i]];
						}
						int[] cardBoard = board[cardType];
						CardUtil.arrangeRun(comboSize[typeOffset] - 1, cardBoard);
						break;
					case 0:
						for (int i = comboSize[typeOffset] - 1; i >= 0; i--) {
							board[cardType][i] = offset[cobinations[compareOrder[typeOffset]][i]];
						}

						for (int i = boardSz - comboSize[typeOffset] - 1; i >= 0; i--) {
							board[cardType][comboSize[typeOffset] + i] = offset[cobinations[0x8][i]];
						}
						break;
					case 3:
						for (int i = comboSize[typeOffset] - 1; i >= 0; i--) {
							board[cardType][i] = offset[cobinations[compareOrder[typeOffset]][i]];
						}
						break;
					case 6:
						for (int i = comboSize[typeOffset] - 1; i >= 0; i--) {
							board[cardType][i] = offset[cobinations[compareOrder[typeOffset]][i]];
						}

						for (int i = boardSz - comboSize[typeOffset] - 1; i >= 0; i--) {
							board[cardType][comboSize[typeOffset] + i] = (offset[cobinations[0x8][i]]);
						}
						break;
					case 2:
						for (int i = comboSize[typeOffset] - 1; i >= 0; i--) {
							board[cardType][i] = offset[cobinations[compareOrder[typeOffset]][i]];
						}

						for (int i = boardSz - comboSize[typeOffset] - 1; i >= 0; i--) {
							board[cardType][comboSize[typeOffset] + i] = offset[cobinations[0x8][i]];
						}
						break;
					default:
						break;
					}
					// Leaves the whole reordering after the first type handled.
					break hasMoves;
				}
			} else {
				for (int j = 0; j < boardSz; j++) {
					board[cardType][j] = offset[cobinations[0x8][j]];
				}
			}
		}

		int cardIndex = cardCount;
		int i = Sprite.playCount - 1;
		int zOffset = 0;
		// Plays of 1, 2, 3 and 5 cards pick columns 0 to 3 of targetBaseX, so larger plays start
		// further left. Other sizes use column 0.
		switch (Sprite.playSizes[i]) {
		case 1:
			break;
		case 2:
			zOffset = 1;
			break;
		case 3:
			zOffset = 2;
			break;
		case 5:
			zOffset = 3;
			break;
		default:
			break;
		}

		for (int j = 0; j < Sprite.playSizes[i]; j++, cardIndex++) {
			boards[cardIndex].flags = 0x10;
			boards[cardIndex].slot = cardIndex;
			boards[cardIndex].rank = cardRank[Sprite.playedCards[i][j]];
			boards[cardIndex].suit = cardSuit[Sprite.playedCards[i][j]];
			// The assignments inside the call set start and target before the direction is
			// computed. Cards sit 23 apart: card 2 with zOffset 0 and no jitter aims at 2*23 + 170
			// + 10 = 226.
			CardUtil.computeDirection(boards[cardIndex].x = startX[phase], boards[cardIndex].y = startY[phase],
					boards[cardIndex].targetX = j * 23 + targetBaseX[zOffset] + dx,
					boards[cardIndex].targetY = targetBaseY[bannerTimer % 4] + dy, cardOffset);

			// Longer moves go faster. A gap of 132 gives o = 3*2 = 6, a speed factor of 26.
			int o = (Math.abs(boards[cardIndex].x - boards[cardIndex].targetX) / 44) * 2;

			boards[cardIndex].velocityX = (cardOffset[0] * (20 + o));
			boards[cardIndex].velocityY = (cardOffset[1] * (20 + o));
			// Positions are also kept multiplied by 1000 alongside the integer x and y.
			boards[cardIndex].fixedX = (boards[cardIndex].x * 1000);
			boards[cardIndex].fixedY = (boards[cardIndex].y * 1000);
		}

		// The next play's sprites follow on after these.
		cardCount = cardIndex;
		// bannerTimer % 4 selects the next turn offset and target row.
		bannerTimer++;
	}

}
