/*
 * Runs full-screen transitions chosen by a mode number. start(mode) sets up the state for one
 * effect, update() advances it once per tick and returns true when it ends, and render() draws it
 * on the shared static canvas. Modes 1 to 4 grow or shrink centred squares in a grid of 64-pixel
 * tiles, 5 to 8 run strip and bar wipes through a phase state machine, 12 and 13 step an icon
 * frame over every tile, and 14 and 15 sweep a ragged edge across the screen. Part of the progress
 * happens in render, so render must run between updates. Modes 10 and 11 are end states; 11 fills
 * the whole screen with colour 0.
 */
package app.render;

import engine.Bitmap;
import engine.Canvas2D;
import java.util.Random;

/**
 * Full-screen transition effects: growing or shrinking tile grids, blinds,
 * shutters, ragged horizontal wipes and tiled fades.
 */
public final class AudioController {
	public static Canvas2D canvas;
	public static SpriteBank loader;
	public static Random random;
	public int level;
	public int columns;
	public int rows;
	public int[] rowLengths;
	public int[][] cells;
	public int[] tileOffsets;
	public int mode;
	public int phase;
	public int pitch;
	public int areaWidth;
	public int height;
	public int offset;
	public int baseY;
	public int slope;
	public int speed;
	public int tint;
	public int limit;
	public int progress;
	public int flags;
	public int color;
	public int bottom;
	public int step;

	static {
		random = new Random();
	}

	public AudioController() {
		// Amount added per update to each grid cell (modes 1 to 4) or to level (modes 14 and 15);
		// start changes it to 24 for modes 14 and 15.
		this.step = 16;
	}

	public void startWipe(int width, int height, int phase) {
		this.flags = 0;
		// Strip travel needed to finish. At width 640 this is (10 - 1) * 43 = 387, and the strip
		// pitch becomes 64 in place of the 22 set by start.
		final int limit = this.limit = (width / 64 - 1) * 43;
		this.pitch = 64;
		this.configure(width, height, phase, 6, 21, limit, 0, 0, 0);
	}

	public void configure(int areaWidth, int height, int phase, int speed, int slope, int limit, int flags, int color,
			int bottom) {
		// Zeroing offset and baseY puts every wipe fill at the screen origin. Flag bit 1 draws
		// edge lines, bit 2 marks the wipe done, and bit 4 holds progress still.
		this.tint = 0;
		this.phase = phase;
		this.limit = limit;
		this.areaWidth = areaWidth;
		this.height = height;
		this.speed = speed;
		this.offset = 0;
		this.baseY = 0;
		this.slope = slope;
		this.flags = flags;
		this.color = color;
		this.bottom = bottom;
	}

	public void reset() {
		// Clearing rowLengths stops the grid branch of render, which tests it for null.
		this.rowLengths = null;
		this.cells = null;
		this.tileOffsets = null;
	}

	public void start(final int mode) {
		this.mode = mode;
		this.level = 1;
		this.offset = 0;
		this.baseY = 0;
		// The wipes and bars grow from progress 0; an earlier effect may have left it at its limit.
		this.progress = 0;
		this.pitch = 22;
		this.slope = 2;
		this.speed = 2;
		this.phase = 0;
		switch (mode) {
			case 5: {
				this.startWipe(Canvas2D.width, Canvas2D.height, 3);
				return;
			}
			case 6: {
				this.startWipe(Canvas2D.width, Canvas2D.height, 1);
				return;
			}
			// Starts at phase 7, which sets progress to half the height plus 3; phase 8 then
			// shrinks the top and bottom bars by 24 per frame until they vanish.
			case 7: {
				this.configure(Canvas2D.width, (Canvas2D.height >> 1) + 3, 7, 24, 0, 0, 1, 16777215,
						Canvas2D.height);
				return;
			}
			// Phase 6 grows the bars from progress 0 by 24 per frame until they pass half the
			// height plus 3, then holds them at phase 9.
			case 8: {
				this.configure(Canvas2D.width, Canvas2D.height, 6, 24, 0,
						(Canvas2D.height >> 1) + 3, 1, 16777215, Canvas2D.height);
				return;
			}
			case 12:
			case 13: {
				if (mode == 12) {
					this.level = 4;
				} else {
					this.level = 0;
				}
				break;
			}
			case 14:
			case 15: {
				this.level = 0;
				this.rowLengths = new int[Canvas2D.height];
				for (int i = 0; i < Canvas2D.height; ++i) {
					// Masking off the sign bit keeps each row's jitter in 0 to 19; rowLengths here
					// holds one value per screen row, not per tile row.
					this.rowLengths[i] = (AudioController.random.nextInt() & 0x7FFFFFFF) % 20;
				}
				this.step = 24;
				return;
			}
			default: {
				break;
			}
		}
		// Square grid of 64-pixel tiles covering the whole screen
		this.columns = Canvas2D.width / 64;
		if (Canvas2D.width % 64 > 0) {
			++this.columns;
		}
		this.rows = Canvas2D.height / 64;
		if (Canvas2D.height % 64 > 0) {
			++this.rows;
		}
		// side is the larger of columns and rows. At 800x600 that is 13 columns (12 plus a
		// 32-pixel remainder) and 10 rows, so side is 13.
		int side = this.columns;
		final int rowCount = this.rows;
		if (side <= rowCount) {
			side = rowCount;
		}
		this.rowLengths = new int[side];
		// The grid is square with the larger side, because render indexes cells[row][column] and
		// uses tileOffsets for both axes.
		this.cells = new int[side][side];
		this.tileOffsets = new int[side];
		for (int i = 0; i < side; ++i) {
			this.rowLengths[i] = 1;
			this.tileOffsets[i] = 64 * i;
			for (int j = 0; j < side; ++j) {
				this.cells[i][j] = 0;
			}
		}
	}

	/**
	 * Advances the effect by one step; returns true once it has finished.
	 */
	public boolean update() {
		switch (this.mode) {
			case 5:
			case 6:
			case 7:
			case 8: {
				// Flag 2 is raised only inside render, so a wipe reports done on the first update
				// after the render that finished it.
				if ((this.flags & 0x2) != 0x0) {
					this.reset();
					return true;
				}
				break;
			}
			case 12: {
				if (--this.level < 0) {
					this.reset();
					this.mode = 10;
					return true;
				}
				break;
			}
			case 13: {
				if (++this.level > 4) {
					this.reset();
					this.mode = 11;
					return true;
				}
				break;
			}
			case 1:
			case 2: {
				// level counts active tile rows. Each active row grows its first rowLengths[i]
				// cells by step, capped at 64.
				for (int i = 0; i < this.level; ++i) {
					int column = 0;
					while (column < this.rowLengths[i]) {
						if ((this.cells[i][column] += this.step) > 64) {
							this.cells[i][column] = 64;
						}
						++column;
					}
					// When a row's last cell is half grown, the row gains a cell. Its first
					// extension also activates the next row in this same pass. With step 16, row 0
					// reaches 32 on the second update, and row 1 starts at 16 at once, giving a
					// diagonal sweep from the top left.
					if (this.cells[i][this.rowLengths[i] - 1] >= 32 && this.rowLengths[i] < this.columns) {
						if (this.rowLengths[i] == 1 && ++this.level >= this.rows) {
							this.level = this.rows;
						}
						++this.rowLengths[i];
					}
				}
				break;
			}
			case 10:
			case 11: {
				return true;
			}
			case 3:
			case 4: {
				// Every cell grows together with no cap; render ends the effect once the
				// bottom-right cell reaches 64.
				for (int i = 0; i < this.rows; ++i) {
					for (int j = 0; j < this.columns; ++j) {
						this.cells[i][j] += this.step;
					}
				}
				break;
			}
			case 14: {
				// With one render per update, level gains 24 plus 3 per frame, so at width 640 it
				// passes 670 after 25 frames.
				if ((this.level += this.step) > Canvas2D.width + 30) {
					this.reset();
					this.mode = 10;
					return true;
				}
				break;
			}
			case 15: {
				if ((this.level += this.step) > Canvas2D.width + 30) {
					this.reset();
					this.mode = 11;
					return true;
				}
				break;
			}
		}
		return false;
	}

	public void render() {
		if (this.mode == 14) {
			this.level += 3;
			// Fills colour 0 from level to the right edge, so the covered area shrinks as level
			// grows. Each row then extends the fill left by a newly rolled jitter, and this gives
			// a flickering ragged edge.
			AudioController.canvas.fillRegion(this.level, 0, Canvas2D.width, Canvas2D.height, 0);
			for (int i = 0; i < Canvas2D.height; ++i) {
				this.rowLengths[i] = (AudioController.random.nextInt() & 0x7FFFFFFF) % 20;
				AudioController.canvas.fillRegion(this.level - this.rowLengths[i], i, Canvas2D.width, i + 1,
						0);
			}
		} else if (this.mode == 15) {
			this.level += 3;
			// Mode 15 mirrors mode 14: it covers from the left edge up to level, and each row
			// reaches up to 19 pixels past it.
			AudioController.canvas.fillRegion(0, 0, this.level, Canvas2D.height, 0);
			for (int i = 0; i < Canvas2D.height; ++i) {
				this.rowLengths[i] = (AudioController.random.nextInt() & 0x7FFFFFFF) % 20;
				AudioController.canvas.fillRegion(this.level, i, this.level + this.rowLengths[i], i + 1, 0);
			}
		} else if (this.mode == 12 || this.mode == 13) {
			final Bitmap icons = SpriteBank.getImage(2);
			// Draws frame number level of image 2 at the corner of every tile. It uses the
			// columns, rows and tileOffsets built by start for modes 12 and 13.
			for (int i = this.columns - 1; i >= 0; --i) {
				for (int j = this.rows - 1; j >= 0; --j) {
					AudioController.canvas.drawFrame(icons, this.level, 32, 32, this.tileOffsets[i], this.tileOffsets[j]);
				}
			}
		} else if (this.mode >= 5 && this.mode <= 8) {
			int stripCount;
			if (this.phase < 5) {
				// Phase 0 is where modes 5 and 7 end, so nothing is drawn. A zero pitch would also
				// divide by zero in the next line.
				if (this.phase == 0 || this.pitch == 0) {
					return;
				}
				stripCount = this.areaWidth / this.pitch + 1;
			} else {
				stripCount = 0;
			}
			switch (this.phase) {
				case 1:
				case 3: {
					this.progress = 0;
					++this.phase;
					break;
				}
				case 6: {
					// Progress moves only while flag 4 is clear. Going past limit clamps it, moves
					// to a holding phase and raises flag 2.
					if ((this.flags & 0x4) == 0x0 && (this.progress += this.speed) > this.limit) {
						this.progress = this.limit;
						this.phase = 9;
						this.flags |= 0x2;
						break;
					}
					break;
				}
				case 7:
				case 10:
				case 12: {
					this.progress = this.height;
					++this.phase;
					break;
				}
				case 13:
				case 8: {
					if ((this.flags & 0x4) == 0x0 && (this.progress -= this.speed) < 0) {
						this.progress = 0;
						this.phase = 0;
						this.flags |= 0x2;
						break;
					}
					break;
				}
				case 2: {
					if ((this.flags & 0x4) == 0x0 && (this.progress += this.speed) > this.limit) {
						this.progress = this.limit;
						this.phase = 15;
						this.flags |= 0x2;
						break;
					}
					break;
				}
				case 4: {
					if ((this.flags & 0x4) == 0x0 && (this.progress += this.speed) > this.limit) {
						this.progress = this.limit;
						this.phase = 0;
						this.flags |= 0x2;
						break;
					}
					break;
				}
				case 11: {
					if ((this.flags & 0x4) == 0x0 && (this.progress += this.speed) > this.limit) {
						this.progress = this.limit;
						this.phase = 14;
						this.flags |= 0x2;
						break;
					}
					break;
				}
			}
			switch (this.phase) {
				case 6:
				case 8:
				case 9: {
					// Top and bottom bars each progress pixels tall; the optional lines sit 3
					// pixels inside each bar's inner edge.
					AudioController.canvas.fillRect(this.offset, this.baseY, this.areaWidth, this.progress, this.tint);
					if ((this.flags & 0x1) != 0x0) {
						AudioController.canvas.drawLine(this.offset, this.baseY + this.progress - 3,
								this.areaWidth + this.offset, this.baseY + this.progress - 3, this.color);
					}
					AudioController.canvas.fillRect(this.offset, this.bottom - this.progress, this.areaWidth,
							this.progress, this.tint);
					if ((this.flags & 0x1) != 0x0) {
						AudioController.canvas.drawLine(this.offset, this.bottom - this.progress + 3, this.areaWidth,
								this.bottom - this.progress + 3, this.color);
					}
					break;
				}
				case 11:
				case 13:
				case 14: {
					// The shift applies to the difference, giving one bar at y = (bottom -
					// progress) / 2.
					AudioController.canvas.fillRect(this.offset, this.bottom - this.progress >> 1, this.areaWidth,
							this.progress, this.tint);
					break;
				}
				case 2:
				case 15: {
					for (int i = 0; i < stripCount; ++i) {
						// With pitch 64, slope 21 and progress p, strip i is 21 - 21i + p wide,
						// capped at 64. At p = 387 even strip 10 (21 - 210 + 387 = 198) is full,
						// so the screen is covered.
						int stripWidth = this.pitch / 3 - i * this.slope + this.progress;
						if (stripWidth >= this.pitch) {
							stripWidth = this.pitch;
						}
						AudioController.canvas.fillRect(this.offset + this.pitch * i, this.baseY, stripWidth, this.height, this.tint);
					}
					break;
				}
				case 4: {
					for (int i = 0; i < stripCount; ++i) {
						// Each strip slides right by progress and narrows to 21i + 64 - progress,
						// floored at 0. At progress 387 every strip of 11 is empty.
						final int stripLeft = this.offset + this.pitch * i - this.slope * i + this.progress;
						int stripWidth = 0;
						int remaining;
						if ((remaining = this.slope * i + this.pitch - this.progress) > 0) {
							stripWidth = remaining;
						}
						AudioController.canvas.fillRect(stripLeft, this.baseY, stripWidth, this.height, this.tint);
					}
					break;
				}
			}
		} else if (this.mode == 11) {
			AudioController.canvas.fillRegion(0, 0, Canvas2D.width, Canvas2D.height, 0);
		} else if (this.rowLengths != null && this.mode != 10) {
			for (int i = 0; i < this.rows; ++i) {
				final int tileTop = this.tileOffsets[i];
				for (int j = 0; j < this.columns; ++j) {
					final int tileLeft = this.tileOffsets[j];
					int size = 0;
					// Modes 2 and 4 draw squares of the cell's size and cover the screen; modes 1
					// and 3 draw 64 minus it and uncover the screen.
					if (this.mode != 2 && this.mode != 4) {
						if (this.mode == 1 || this.mode == 3) {
							size = 64 - this.cells[i][j];
						}
					} else {
						size = this.cells[i][j];
					}
					// Centre the size x size square inside its 64-pixel tile
					final int inset = 64 - size >> 1;
					AudioController.canvas.fillRegion(tileLeft + inset, tileTop + inset, tileLeft + inset + size, tileTop + inset + size, 0);
				}
			}
			// The bottom-right cell is the last to fill. Covering effects end in mode 11 and
			// uncovering ones in mode 10.
			if (this.cells[this.rows - 1][this.columns - 1] >= 64) {
				if (this.mode == 2 || this.mode == 4) {
					this.mode = 11;
				} else {
					this.mode = 10;
				}
				this.reset();
			}
		}
	}

	/**
	 * True once the effect has ended. Grid, icon and ragged effects end in mode 10 or 11; the
	 * wipes (modes 5 to 8) keep their mode and raise flag 2 instead.
	 */
	public final boolean isFinished() {
		return mode == 10 || mode == 11 || (mode >= 5 && mode <= 8 && (flags & 0x2) != 0);
	}
}
