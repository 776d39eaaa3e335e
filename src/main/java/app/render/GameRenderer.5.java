package app.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

import graphics.Bitmap;
import graphics.Canvas2D;
import graphics.Clock;
import util.ByteUtil;

/**
 * Renderer that also holds the card-table state. Most of it is static, so it is shared by every
 * instance.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
	public static int[]			cardSuit;
	public static int[]			cardRank;
	public static boolean		dealing;
	public static boolean		handMode;
	public static Canvas2D		canvas;
	public static Clock			soundPlayer2;
	public static SpriteBank	spriteBank;
	public static Enemy[]		sprites;
	public static Solver		solver;
	public static TextScroller	gameLogic;
	public static int[]			digits;
	public static int[]			bidBuffer;
	public static int[]			seatValues;
	public static int[][]		scoreGrid;
	public static final int[]	indexTable;
	public static final int[]	compareOrder;
	public static final int[]	valueTable;
	public static int			stage;
	public static int			stepCounter;
	public static int			bonus;
	public static int			bankerScore;
	public static int			bidLevel;
	public static String		homepageUrl;
	public static final int[]	scoreTable;
	public int[][]				gridA;
	public int[]				candidateCounts;
	public int[][]				cardLayout;
	public int[]				cardMarks;
	public boolean				loaded;
	public byte					phase;
	public byte					comboCount;
	public int					foundCount;
	public int					currentIndex;
	public Session				session;
	public ProgressDialog		progressDialog;
	public int					screenWidth;
	public int					screenHeight;
	public int					mode					= 1;
	public boolean				paused					= false;
	public int					tickCount				= 0;
	public boolean				finished2				= false;
	public byte					volume					= 3;
	public byte					cursorCol				= 3;
	public int					lives					= 0;
	public boolean				dirty					= false;
	public int					baseVolume				= 0;
	public int					offsetX2				= 0;
	public int					offsetY2				= 0;
	public int					comboTimer				= 0;
	public int					ammo					= 0;
	public int					scrollX					= 0;
	public boolean				isTouching				= false;
	public int					cursor					= 0;
	public int					drawCount				= 0;
	public int[][]				board;										// 牌放置盒子
	public int[]				boxIds;
	public int[]				moveResult;									// 出牌结果
	public int[][]				playHistory;
	public StringBuffer			log;
	public int					barLength;
	public int					animStep2;
	public int					clickCount;
	public float				fadeAlpha;
	public int					phase2;
	public byte					isReady;
	public int					stepIndex;
	public byte					cardFlag;
	public int					calcAnimEndFrame;
	public int					holdTimer;
	public int					scoreValue;
	public GirlsBig2Lite		game;

	// 出牌组合搜索时的缓冲
	public final class Buffers {
		public int		count;
		public int[]	comboKinds	= new int[3];
		public int[]	comboSizes	= new int[3];
		public int[][]	comboCards	= new int[3][5];
		public int[]	comboScores	= new int[3];
		public int[]	remaining	= new int[13];
	}

	/**
	 * Draws one of three screens. When bonus is 4 it shows the empty-save frame; when bidLevel is
	 * 8 it shows the expanding text box; otherwise it draws the table with its buttons, sprites
	 * and number.
	 */
	public final void drawScreen2() {
		Bitmap background = SpriteBank.getImage(70);
		canvas.drawImage(background, 0, 0);

		if (bonus == 4) {
			// 区域框
			if (stepCounter >= 2) {
				// Keeps the frame at least 3 units wide. Each unit is 21 px, so the minimum is 63
				// px, centred by the x formula below.
				if (barLength <= 3) {
					barLength = 3;
				}
				DialogBox.drawFramed((Canvas2D.width - barLength * 21) / 2, (Canvas2D.height - 90) / 2 + 15, barLength, 5, 0);
				// The message is drawn only once the frame has grown past 8 units, so the text
				// never overflows a narrow box.
				if (barLength > 8) {
					canvas.drawString("沒有存檔資料...", (Canvas2D.width - Canvas2D.textWidth("沒有存檔資料...")) / 2, (Canvas2D.height - 20) / 2,
							Canvas2D.rgb(255, 255, 255), Canvas2D.rgb(0, 0, 0));
				}
			}
			return;
		}
		// 绘制通关游戏文字
		if (bidLevel == 8) {
			TextScroller scroller = gameLogic;
			int state = scroller.state;
			if (state != 3) {
				if (scroller.targetWidth > Canvas2D.width) {
					scroller.targetWidth = Canvas2D.width;
				}
				if (state != 1) {
					if (state == 2) {
						int holdFrames = scroller.holdFrames;
						// A negative holdFrames holds the box forever. When the counter reaches
						// holdFrames, the size is zeroed and the method returns before drawing
						// this frame.
						if (holdFrames >= 0 && ++scroller.holdCounter == holdFrames) {
							scroller.curWidth = 0;
							scroller.curHeight = 0;
							scroller.state = 3;
							return;
						}
					}
				} else {
					// 展开文字框直到目标大小
					if ((scroller.flags & 0x100) != 0) {
						StringBuffer text = scroller.text;
						if (text != null) {
							scroller.targetWidth = Canvas2D.textWidth(text.toString());
						}
					}
					int curWidth = scroller.curWidth;
					int targetWidth = scroller.targetWidth;
					if (curWidth < targetWidth) {
						int step = scroller.step;
						// Grows by step and snaps to the target once another step would overshoot.
						// With step 10 and target 25 the width goes 10, then 25.
						if ((scroller.curWidth = curWidth + step) + step > targetWidth) {
							scroller.curWidth = targetWidth;
						}
					}
					int curHeight = scroller.curHeight;
					int targetHeight = scroller.targetHeight;
					if (curHeight < targetHeight) {
						int step = scroller.step;
						if ((scroller.curHeight = curHeight + step) + step > targetHeight) {
							scroller.curHeight = targetHeight;
						}
					}
					// Once both sizes have reached their targets, the hold counter restarts and
					// the box switches to state 2.
					if (scroller.curWidth == targetWidth && scroller.curHeight == targetHeight) {
						scroller.holdCounter = 0;
						scroller.state = 2;
					}
				}
				int current = scroller.state;
				if (current == 1 || current == 2) {
					// Subtraction binds tighter than >>, so this is (width - curWidth) / 2. Flag 1
					// centres the box and left is 0 otherwise.
					int left = (scroller.flags & 1) != 0 ? (Canvas2D.width - scroller.curWidth >> 1) : 0;
					int fillWidth = scroller.curWidth > Canvas2D.width ? Canvas2D.width : scroller.curWidth;
					int fillHeight = scroller.curHeight > Canvas2D.height ? Canvas2D.height : scroller.curHeight;
					if (fillWidth > 0 && fillHeight > 0) {
						Canvas2D.paint.setColor(scroller.fillColor & 0xffffff | Canvas2D.alpha);
					}
					int borderWidth = scroller.curWidth > Canvas2D.width ? Canvas2D.width : scroller.curWidth;
					int borderHeight = scroller.curHeight > Canvas2D.height ? Canvas2D.height : scroller.curHeight;
					if (borderWidth > 0 && borderHeight > 0) {
						Canvas2D.paint.setColor(scroller.borderColor & 0xffffff | Canvas2D.alpha);
					}
					// The arrow appears only while holding and with flag 4. Flag 0x20 pins it to x
					// = 0 instead of the box's left edge.
					if (scroller.state == 2 && (4 & scroller.flags) != 0) {
						Bitmap arrow = SpriteBank.getImage(50);
						if ((scroller.flags & 0x20) != 0) {
							canvas.drawImage(arrow, 0, scroller.targetHeight - 1);
						} else {
							canvas.drawImage(arrow, left, scroller.targetHeight - 1);
						}
					}
				}
			}
			return;
		}
		SpriteBank.drawFrame(1, 1, sprites[3].x, sprites[3].y - 3, 0);
		int buttonX = Canvas2D.width - 110;
		SpriteBank.getImage(25);
		if (loaded) {
			// 绘制手牌位置移动动画
			if (clickCount == 1) {
				Bitmap button = SpriteBank.getImage(25);
				// Alpha fades by 80 and scale grows by 0.2 per animStep2. At step 2 that gives
				// alpha 95 and scale 1.4.
				canvas.setAlpha(255 - animStep2 * 80);
				float scale = animStep2 * 0.2f + 1.0f;
				canvas.drawRegionScaled(button, 124, 110, 31, buttonX, Canvas2D.height - 45 + 1, scale, scale);
				canvas.setAlpha(255);
			} else {
				Bitmap button = SpriteBank.getImage(25);
				canvas.drawRegion(button, 0, 124, 110, 31, buttonX, Canvas2D.height - 45);
			}
		} else {
			// 绘制顺序排序动画
			if (clickCount == 1) {
				Bitmap button = SpriteBank.getImage(25);
				if (!dealing) {
					canvas.setAlpha(255 - animStep2 * 80);
					float scale = animStep2 * 0.2f + 1.0f;
					canvas.drawRegionScaled(button, 31, 110, 31, buttonX, Canvas2D.height - 45, scale, scale);
					canvas.setAlpha(255);
				} else {
					canvas.setAlpha(255 - animStep2 * 80);
					float scale = animStep2 * 0.2f + 1.0f;
					canvas.drawRegionScaled(button, 124, 110, 31, buttonX, Canvas2D.height - 45, scale, scale);
					canvas.setAlpha(255);
				}
			} else {
				Bitmap button = SpriteBank.getImage(25);
				if (!dealing) {
					canvas.drawRegion(button, 0, 31, 110, 31, buttonX, Canvas2D.height - 45);
				} else {
					canvas.drawRegion(button, 0, 124, 110, 31, buttonX, Canvas2D.height - 45);
				}
			}
		}

		// The log buffer is emptied on every frame.
		log.delete(0, log.length());

		if (clickCount == 0) {
			Bitmap button = SpriteBank.getImage(25);
			if (loaded) {
				canvas.setAlpha(255 - animStep2 * 80);
				float scale = animStep2 * 0.2f + 1.0f;
				canvas.drawRegionScaled(button, 93, 110, 31, 3, Canvas2D.height - 45, scale, scale);
				canvas.setAlpha(255);
			} else {
				canvas.setAlpha(255 - animStep2 * 80);
				float scale = animStep2 * 0.2f + 1.0f;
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
		Bitmap b = SpriteBank.getImage(102);
		canvas.drawImage(b, 0, 0);
		for (int i = 0; i < 4; i++) {
			// Each sprite is drawn with its current frame and only then advanced, so the frame
			// shown is the one from before update().
			SpriteBank.drawFrame(sprites[i].frame + 1, 1, sprites[i].x, sprites[i].y - 3, 0);
			sprites[i].update();
		}

		if (!dealing) {
			int digitTotal = 0;
			for (int i = 0; i < digits.length; i++) {
				digitTotal += digits[i];
			}
			do {
				digitTotal /= 10;
			} while (digitTotal != 0);
		}

		if (!dealing) {
			canvas.drawImage(SpriteBank.getImage(97), 2, 1);
			Bitmap yinZhiBitmap = SpriteBank.getImage(67);
			// Centres the image, since subtraction binds before >>.
			canvas.drawImage(yinZhiBitmap, screenWidth - yinZhiBitmap.getWidth() >> 1, screenHeight - yinZhiBitmap.getHeight() >> 1);
			int score = bankerScore;
			// The shown value is bankerScore + 1. From 9 upward it has two digits, so it starts 11
			// px further left (34 instead of 45).
			if (score >= 9) {
				ByteUtil.drawNumber((screenWidth - 108 >> 1) + 47 - 13, (screenHeight - 30 >> 1) + 4, score + 1, 2, 0, canvas, spriteBank);
			} else {
				ByteUtil.drawNumber((screenWidth - 108 >> 1) + 45, (screenHeight - 30 >> 1) + 4, score + 1, 2, 0, canvas, spriteBank);
			}
		} else {
			canvas.drawImage(SpriteBank.getImage(107), 2, 1);
		}
	}

	/**
	 * AI move for seat p. board[p] and boxIds[p] are its cards and card count, and bidBuffer[p -
	 * 1] selects its table row. The return value is a code: 0 = skipped because a pass is pending,
	 * 512 = pass, 4096 = nothing played, otherwise 2^power of the play made.
	 */
	public final int scoreSlot(int p) {
		if (moveResult[1] > 0) {
			return 0;
		}
		int result;
		// The seat that holds the lead always acts. Other seats act only when they win the
		// playChance roll.
		if (randomInt(100) < AiTables.playChance[bidBuffer[p - 1]][bankerScore] || p == currentIndex) {
			// This is a one-element array so searchCombos can write back through it.
			int[] h = new int[1];
			int[] l1 = new int[3];
			int[] l2 = new int[3];
			int[][] grid = new int[3][5];
			int[] l4 = new int[3];
			int[] scores = new int[30];
			int[] order = new int[30];
			int[] v = new int[13];
			Buffers[] buf = new Buffers[20];
			for (int x = 19; x >= 0; x--) {
				buf[x] = new Buffers();
			}
			int[] temp = board[p];
			ByteUtil.sortHand(boxIds[p] - 1, temp);
			// Scratch grids: 9 combo types with up to 120 slots each. They are released on every
			// path that allocates them.
			gridA = new int[9][120];
			candidateCounts = new int[9];
			int[][] combos = new int[9][120];
			int[] comboCounts = new int[9];

			// findCombos fills combos[type] with card slot indices, kc per combo, and counts them
			// in comboCounts. Any 0x600 bit in its result goes straight to a pass.
			if ((solver.findCombos(board[p], 5, boxIds[p], combos, comboCounts, combos[0].length, v) & 0x600) == 0) {
				int bid = Actor2.playCount - 1;
				int previousBidPercent = randomInt(100);
				// The leader picks a type by walking the even comboTable entries. smallFirst scans
				// indices 16 down to 0, otherwise 0 up to 16. The first type with a combo wins,
				// and if none has one the result is 0.
				if (currentIndex == phase) {
					// 庄家决定出牌类型
					boolean smallFirst = previousBidPercent < AiTables.smallFirstChance[bidBuffer[phase - 1]][bankerScore];
					int j = 8;
					while (true) {
						if (j < 0) {
							result = 0;
							break;
						}
						int index = smallFirst ? j << 1 : 8 - j << 1;
						result = AiTables.comboTable[index];
						if (comboCounts[result] > 0) {
							break;
						}
						j--;
					}
				} else {
					// 跟随上一手的牌型
					result = Actor2.playTypes[bid];
				}
				int[] hand = new int[5];
				int[] tt = new int[13];
				boolean soloAce = randomInt(100) < AiTables.singleTwoChance[bidBuffer[phase - 1]];
				int x = 0;
				while (x < 9) {
					// comboTable holds pairs of type and cards per combo, at x*2 and x*2+1.
					int type = AiTables.comboTable[x << 1];
					if (result != type) {
						x++;
						continue;
					}
					int kc = AiTables.comboTable[(x << 1) + 1];
					int count;
					// With soloAce, every remaining slot from 0 to boxIds[p] - 1 becomes its own
					// type 8 candidate.
					if (soloAce && type == 8) {
						count = boxIds[p];
						for (int n = 0; n < count; n++) {
							combos[8][n] = n;
						}
						comboCounts[8] = count;
					} else {
						count = comboCounts[type];
					}
					int[] arr = new int[count];
					int[] list = new int[100];
					int found = 0;
					for (int n = 0; n < count; n++) {
						int r1;
						if (currentIndex == phase) {
							r1 = 1;
						} else {
							// 记录手牌
							for (int k = 0; k < kc; k++) {
								hand[k] = board[p][combos[type][n * kc + k]];
							}
							// compareHands sees only 4 cards for type 2. kc is set back to 5
							// before it is used for slot offsets again.
							if (type == 2) {
								kc = 4;
							}
							r1 = compareHands(hand, Actor2.playCards[bid], kc);
							if (type == 2) {
								kc = 5;
							}
						}
						if (r1 == 1) {
							arr[found] = n;
							if (!soloAce) {
								for (int k = 0; k < 13; k++) {
									tt[k] = board[p][k];
								}
								int tcc = boxIds[p];
								int start = n * kc;
								for (int k = start; k < start + kc; k++) {
									// Used cards are marked 99, so the ascending sort below moves
									// them past the remaining tcc cards.
									tt[combos[type][k]] = 99;
									tcc--;
								}
								ByteUtil.sortWithIndex(0, 12, tt, new int[13]);
								solver.findCombos(tt, 5, tcc, gridA, candidateCounts, gridA[0].length, v);
								// 找出剩余手牌的出牌组合
								foundCount = 0;
								h[0] = 0;
								int add = 0;
								// Scans combination sizes from 7 down. If nothing is found by 0,
								// add becomes 1 and the loop resumes at 6, because it decrements
								// after being set to 7. This retry happens only once.
								for (int combinationCount = 7; combinationCount >= 0; combinationCount--) {
									if (candidateCounts[compareOrder[combinationCount]] > 0) {
										h[0] = 1;
										searchCombos(tt, combinationCount, h, tcc, gridA, 0, buf, l1, l2, grid, l4, add);
										if (combinationCount == 0 && foundCount == 0 && add == 0) {
											combinationCount = 7;
											add = 1;
										}
										if (h[0] > 1) {
											break;
										}
									}
								}
								int last = foundCount;
								if (last == 0) {
									list[found] = scores[0];
									found++;
									continue;
								}
								while (--last >= 0) {
									scores[last] = buf[last].count;
									order[last] = last;
								}
								ByteUtil.sortWithIndex(0, foundCount - 1, scores, order);
								int best = order[0];
								for (int k = 0; k < foundCount && scores[k] == scores[best]; k++) {
								}
								list[found] = scores[0];
								found++;
								continue;
							}
							list[found] = 0;
							found++;
						}
					}

					// For singles with more than one option, a failed keepTwoChance roll scores
					// rank-2 cards 60. The ascending sort pushes them to the end, where found cuts
					// them off.
					if (found > 0 && (type == 8 && comboCounts[8] > 1 && randomInt(100) > AiTables.keepTwoChance[bidBuffer[phase - 1]])) {
						int c1 = 0;
						for (int k = 0; k < found; k++) {
							if (cardRank[board[p][combos[type][arr[k]]]] == 2) {
								arr[k] = 0;
								list[k] = 60;
								c1++;
							}
						}
						ByteUtil.sortWithIndex(0, found - 1, list, arr);
						found -= c1;
					}

					if (found > 0) {
						int lastIndex = found - 1;
						ByteUtil.sortWithIndex(0, lastIndex, list, arr);
						// The list is sorted ascending. A lowestChance roll takes the
						// lowest-scored candidate, otherwise the highest is taken.
						int pick = randomInt(100) < AiTables.lowestChance[bidBuffer[phase - 1]] ? arr[0] : arr[lastIndex];
						if (currentIndex > 0 && currentIndex != p) {
							sprites[currentIndex - 1].setState(7, 20);
						}
						currentIndex = p;
						// The oldest trick is dropped before this play is appended to Actor2's
						// list.
						removeOldestTrick();
						for (int k = 0; k < kc; k++) {
							int[] played = Actor2.playCards[Actor2.playCount];
							int[] cards = board[p];
							int[] slots = combos[type];
							int index = pick * kc + k;
							played[k] = cards[slots[index]];
							cards[slots[index]] = 99;
						}
						Actor2.playSizes[Actor2.playCount] = kc;
						int power = 8;
						if (type == 8) {
							comboCount++;
						}
						int[] types = Actor2.playTypes;
						if (types[Actor2.playCount] == 4 && cardSuit[Actor2.playCards[Actor2.playCount][0]] == cardSuit[Actor2.playCards[Actor2.playCount][1]]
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
						types[slot] = type;
						Actor2.playCount = slot + 1;
						temp = board[p];
						// Sorting moves the 99 markers to the end of the hand before it is laid
						// out. boxIds shrinks only after animateMove.
						ByteUtil.sortWithIndex(0, temp.length - 1, temp, new int[temp.length]);
						layoutPile(p, -13, false);
						animateMove();
						boxIds[p] -= kc;
						layoutPile(p, -13, false);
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
							if (currentIndex > 0 && currentIndex != p) {
								sprites[currentIndex - 1].setState(7, 20);
							}
							currentIndex = p;
							removeOldestTrick();
							int total = comboCounts[n];
							int[] ranks = new int[total];
							int[] indices = new int[total];
							for (int k = 0; k < comboCounts[n]; k++) {
								// Ranks each combo by its fifth card and plays the median one.
								// With 5 combos that is sorted index 2.
								ranks[k] = cardRank[board[p][combos[n][k * 5 + 4]]];
								indices[k] = k;
							}
							ByteUtil.sortWithIndex(0, comboCounts[n] - 1, ranks, indices);
							// 取中间大小的组合
							int start = indices[comboCounts[n] / 2] * 5;
							for (int k = 0; k < 5; k++) {
								int[] played = Actor2.playCards[Actor2.playCount];
								int[] cards = board[p];
								int[] slots = combos[n];
								int index = start + k;
								played[k] = cards[slots[index]];
								cards[slots[index]] = 99;
							}
							Actor2.playSizes[Actor2.playCount] = 5;
							int slot = Actor2.playCount;
							Actor2.playTypes[slot] = n;
							Actor2.playCount = slot + 1;
							temp = board[p];
							ByteUtil.sortWithIndex(0, temp.length - 1, temp, new int[temp.length]);
							layoutPile(p, -13, false);
							animateMove();
							boxIds[p] -= 5;
							layoutPile(p, -13, false);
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
					gridA = null;
					candidateCounts = null;
				} else {
					gridA = null;
					candidateCounts = null;
				}
			} else {
				// Pass: records a type 512 entry in the play list.
				removeOldestTrick();
				int slot = Actor2.playCount;
				Actor2.playTypes[slot] = 512;
				Actor2.playCount = slot + 1;
				gridA = null;
				candidateCounts = null;
				result = 512;
			}
		} else {
			result = 4096;
		}

		// Playing nothing clears any pending pass.
		if (result == 4096) {
			moveResult[0] = 0;
			moveResult[1] = 0;
		}
		// A pass stores the seat and sets moveResult[1] to 1. Later calls return 0 until this is
		// cleared.
		if ((result & 0x200) != 0) {
			playHistory[0][0] = -1;
			moveResult[0] = p;
			moveResult[1] = 1;
		}
		return result;
	}

}
