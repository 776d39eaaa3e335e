package app.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import app.platform.Bitmap;
import app.platform.Canvas2D;
import app.platform.NumberUtil;
import app.platform.SoundPlayer;
import app.ui.Cursor;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static int animFrame2;
    public static int cursorIndex2;
    public static boolean isLoading;
    public static boolean handMode;
    public static SoundPlayer soundPlayer;
    public static Canvas2D canvas;
    public static SpriteBank spriteBank;
    public static Cursor dataStore;
    public static MessageBundle dialog;
    public static final int[] comboSize;
    public static int gameMode;
    public static int phase2;
    public static int stepCounter;
    public static int bonus;
    public static byte[] directionDeltas;
    public static int currentScreen;
    public static int currentSelection;
    public static int heroFrame;
    public static int bidLevel;
    public static int heroSpeed;
    public static int columnsFilled;
    public static int cooldownB;
    public static final int[] bonusTable;
    public int[][] grid;
    public int[] candidateCounts;
    public int[] cardRanks;
    public GameView activity;
    public ProgressDialog progressDialog;
    public int screenWidth;
    public int creditTicks;
    public int runState = 1;
    public boolean started = false;
    public int frameCount = 0;
    public boolean paused = false;
    public byte retriesLeft = 3;
    public byte continuesLeft = 3;
    public int waitTicks = 0;
    public boolean touchDown = false;
    public int touchX = 0;
    public int touchY = 0;
    public int lastTouchX = 0;
    public int lastTouchY = 0;
    public int touchAction = 0;
    public float[] scale = {1.0F, 1.0F};
    public int offsetX = 0;
    public int offsetY = 0;
    public int tick = 0;
    public float zoom = 1.0F;
    public int scrollX = 0;
    public int scrollY = 0;
    public boolean isTouching = false;
    public int cursorX = 0;
    public int cursorY = 0;
    public int selected = 0;
    public int[] deck;
    public int[] handCounts;
    public boolean active;
    public boolean busy;
    public int charType;
    public int nextStage;
    public int stageTimer;
    public boolean autoPlay;
    public int dialogResult;
    public int lastButton;
    public int animTimer;
    public boolean buttonPressed;
    public boolean finishedFlag;
    public int animStep;
    public int animStep2;
    public int scoreDelta;
    public byte turn;
    public int drawMode;
    public int dragX;
    public int dragY;
    public boolean dragging;
    public GirlsBig2Lite owner;

    /**
     * Draws the title screen, then the message dialog, then the corner button. Each call also
     * advances the dialog's reveal, pause and slide state, so it must run once per frame.
     */
    public final void drawHud2() {
        // Title background tiled across the screen
        Bitmap titleBg = this.spriteBank.getImage(104);
        // Tiles step by width-2, so neighbours overlap by 2px. The extra tile covers the
        // remainder: with screen width 800 and a 102px tile, nine tiles span 0..900.
        for (int x = 0; x < Canvas2D.width / (titleBg.getWidth() - 2) + 1; x++)
            this.canvas.drawBitmap(titleBg, (titleBg.getWidth() - 2) * x, 0);

        Bitmap logo = this.spriteBank.getImage(102);
        this.canvas.drawBitmap(logo, 0, 0);

        Bitmap caption = this.spriteBank.getImage(97);
        this.canvas.drawBitmap(caption, 6, 1);

        Bitmap startBar = this.spriteBank.getImage(245);
        int barY = startBar.getHeight();
        this.canvas.drawBitmap(startBar, 70 - startBar.getWidth() / 2 + 16,
                Canvas2D.height - barY);

        Bitmap numBox = this.spriteBank.getImage(244);
        this.canvas.drawBitmap(numBox, 70 - numBox.getWidth() / 2 + 2,
                Canvas2D.height - barY - numBox.getHeight());

        this.spriteBank.drawImage(1, 15, 70, Canvas2D.height, 0);

        // ---- Message dialog ----
        if (this.animStep < 6) return;
        MessageBundle d = dialog;
        if ((d.flags & 0x1000000) == 0) {
            String msg = d.label;
            int glyphColor = d.lineCount;
            int glyphOutline = d.lineHeight;
            int pos = d.scrollY;
            int boxX = d.shadowColor, boxY = d.columns;
            if ((d.flags & 2) != 0) boxX += (Canvas2D.width - d.offsetX) >> 1;
            // Centring folds the y offset into the box height. With height 480, columns 40 and
            // offsetY 200, boxY = (480-240)/2 = 120.
            if ((d.flags & 4) != 0)
                boxY = (Canvas2D.height - (boxY + d.offsetY)) >> 1;

            int contentW = d.boxWidth;
            int contentW2 = boxX + contentW;
            int contentH = d.boxHeight;
            int contentH2 = boxY + contentH;
            // The right wrap edge keeps twice the horizontal inset, while the bottom edge keeps
            // one vertical inset.
            int wrapX = (boxX + d.offsetX) - (contentW << 1);
            int bottomY = (boxY + d.offsetY) - contentH;

            // Side sprites
            if ((d.flags & 0x4000) != 0) {
                if (d.sprites[0] != null && d.sprites[1] != null) {
                    for (int s = 0; s < 2; s++) {
                        Cursor.prepareSprite(d.sprites[s]);
                        Sprite s1 = d.sprites[s];
                        int x1 = d.idCache[s];
                        int y1 = Canvas2D.height;
                        if (s1 != null) {
                            // The image cache is shared, so its frame, palette and visibility are
                            // cleared before each side sprite is drawn.
                            MessageBundle.imageCache.frame = 0;
                            MessageBundle.imageCache.paletteIndex = 0;
                            MessageBundle.imageCache.visibility = 0;
                            // Ids above 1000 draw part id-1000. Smaller ids draw a region with
                            // explicit width and height.
                            if (s1.imageId > 1000) {
                                MessageBundle.imageCache.drawPart(s1.imageId - 1000,
                                        s1.priority, s1.offsetX + x1, y1 + s1.param, s1.angle, 0);
                            } else {
                                MessageBundle.imageCache.drawRegion(s1.imageId, s1.priority,
                                        s1.width, s1.height, x1 + s1.offsetX, y1 + s1.param,
                                        s1.angle, 0);
                            }
                        }
                    }
                }
            }

            // Grow the box toward its full width
            if ((d.flags & 0x20000) != 0) d.originX = d.textColor;
            // Flag 0x40 widens the box by 2 cells of 27px per call, up to textColor cells, and
            // re-centres it. With width 800 and 10 cells, boxX = (800-270)/2 = 265.
            if ((d.flags & 0x40) != 0) {
                d.originX += 2;
                if (d.originX >= d.textColor) d.originX = d.textColor;
                boxX = (Canvas2D.width - d.originX * 27) >> 1;
            }
            // This grows without re-centring. If bits of both 0x40 and 0xA0 are set, the box gains
            // 4 cells per call.
            if ((d.flags & 0xA0) != 0) {
                d.originX += 2;
                if (d.originX >= d.textColor) d.originX = d.textColor;
            }

            // Draw text box border
            int borderFlags;
            if ((d.flags & 0x200) != 0) borderFlags = 8; else borderFlags = 0;
            if ((d.flags & 0x1000) != 0) borderFlags |= 16;
            if ((d.flags & 0x2000) != 0) borderFlags |= 2;

            if ((d.flags & 0x4000) != 0) {
                MessageBundle.drawFramed(boxX, boxY, d.originX, d.originY, 0);
            }
            if ((d.flags & 0x8000000) == 0 && (d.flags & 0x100) == 0)
                MessageBundle.drawFramed(boxX, boxY, d.originX, d.originY, borderFlags);
            else
                MessageBundle.drawFramed(boxX, boxY, d.originX, d.originY, borderFlags);

            // Only start drawing char-by-char when box is big enough
            if (d.originX >= d.textColor) {
                // Text wrapping width
                int boxWidthPx = d.originX * 27;

                // Labels centred over the side sprites
                if ((d.flags & 0x4000) != 0) {
                    int[] nameFrames = {6, 41, 42, 43, 44, 45};
                    if (d.sprites[0] != null && d.sprites[1] != null) {
                        for (int side = 0; side < 2; side++) {
                            // type/10 indexes six frames, so sprite types must be 0..59.
                            int frame = nameFrames[d.sprites[side].type / 10];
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
                                        int partId = NumberUtil.toUnsigned(parts[part]);
                                        if (partId > 0) {
                                            // Part ids from 128 up load image id-128+384, so 130
                                            // loads 386. Lower ids read entries 2 and 3 of a
                                            // four-short clip record as width and height. Id 0 is
                                            // skipped.
                                            if (partId >= 128) {
                                                Bitmap partImage = MessageBundle.imageCache.loadImage(
                                                        NumberUtil.toUnsigned(parts[part]) - 128 + 384, 0);
                                                if (partImage != null) {
                                                    partW = partImage.getWidth();
                                                    partH = partImage.getHeight();
                                                }
                                            } else {
                                                int clipIndex = partId << 2;
                                                if (clipIndex > 0) {
                                                    partW = NumberUtil.toUnsigned(clip[clipIndex + 2]);
                                                    clipIndex += 3;
                                                    partH = NumberUtil.toUnsigned(clip[clipIndex]);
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
                            int labelFrame = nameFrames[d.sprites[side].type / 10];
                            int labelX = d.idCache[side] - labelW / 2;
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
                    // Text is revealed one new character per radius frames. Every frame redraws
                    // the page from scrollY, and only a character past timer waits on the scrollX
                    // countdown. With radius 3, a new character needs three calls before it is
                    // drawn. Flag 0x20000 zeroes the counter, so the decrement gives -1 and the
                    // whole page appears at once.
                    if (pos > d.timer) {
                        if ((d.flags & 0x20000) != 0) d.scrollX = 0;
                        if (--d.scrollX > 0) break scrollLoop;
                        d.scrollX = d.radius;
                        d.timer = pos;
                    }

                    // Flag 0x4000000 means the page is full or paused. When 0x8000000 is also set,
                    // the page advances: the pen goes back to the box corner, scrollY and pos jump
                    // to the saved timer, and the mask 0xF3FFFFFF clears both bits.
                    if ((d.flags & 0x4000000) != 0) {
                        d.flags &= ~0x20000;
                        if ((d.flags & 0x8000000) != 0) {
                            // rewind to the page start
                            pos = d.scrollY = d.timer;
                            contentW2 = boxX + d.boxWidth;
                            contentH2 = boxY + d.boxHeight;
                            d.state = d.initialState;
                            d.flags &= 0xF3FFFFFF;
                        }
                    }
                    // End of text. Unless 0x800 is set, timer goes back to the page start. Then
                    // 0x2000000 is cleared and 0x10000000 (finished) plus 0x20000 (instant) are
                    // set.
                    if ((d.flags & 0x2000000) != 0) {
                        if ((d.flags & 0x800) == 0) d.timer = d.scrollY;
                        d.flags = (0xFDFFFFFF & d.flags) | 0x10020000;
                        break scrollLoop;
                    }
                    // Once finished, text stays instant. A page-advance request with neither
                    // 0x200000 nor 0x800 set resets the dialog.
                    if ((d.flags & 0x10000000) != 0) {
                        d.flags |= 0x20000;
                        if ((d.flags & 0x8000000) != 0) {
                            if ((0x200000 & d.flags) == 0)
                                if ((d.flags & 0x800) == 0) {
                                    d.reset();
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
                        d.flags |= 0x2000000;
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
                        d.scrollX = 0;
                        int nextPos = pos + 1;
                        if (nextPos >= bufLen) break scrollLoop;
                        char next = charBuf[nextPos];

                        if (next == 'N' || next == 'Q') {
                            // New line
                            contentW2 = boxX + d.boxWidth;
                            contentH2 += d.spacing;
                            pos += 2;
                            // The page is full when the next line would start within one spacing
                            // of bottomY. The position is saved in timer and the dialog pauses
                            // there.
                            if (contentH2 >= bottomY - d.spacing) {
                                d.timer = pos;
                                d.flags |= 0x4000000;
                                break scrollLoop;
                            }
                            continue scrollLoop;
                        }

                        if (next == 'A') {
                            // %A<n>: mark one of the two sides
                            int pos2 = charBuf[pos + 2] - '0';
                            if (pos2 < 2) {
                                int[] wc = d.widthCache;
                                wc[(pos2 + 1) & 1] = 1;
                                wc[pos2] = 0;
                            }
                            pos += 3;
                            continue;
                        }
                        if (next == 'L') {
                            // %Lnn sets the left sprite type from two digits, so %L23 gives 23.
                            // Moving scrollY past the code means later frames start after it and
                            // do not apply it again.
                            d.sprites[0].type = 10 * (charBuf[pos + 2] - '0') + charBuf[pos + 3] - '0';
                            pos += 4;
                            d.scrollY = pos;
                            continue;
                        }
                        if (next == 'R') {
                            d.sprites[1].type = 10 * (charBuf[pos + 2] - '0') + charBuf[pos + 3] - '0';
                            pos += 4;
                            d.scrollY = pos;
                            continue;
                        }
                        if (next == 'G') {
                            // Slide a side sprite in; wait until it has arrived
                            int side = charBuf[pos + 2] - '0';
                            if (d.heightCache[side] == 1) { pos += 3; continue; }
                            int dir2;
                            if (side == 1) {
                                d.idCache[side] -= 20;
                                if (d.idCache[side] >= Canvas2D.width - 52) dir2 = 0;
                                else { d.idCache[side] = Canvas2D.width - 52; d.heightCache[side] = 1; dir2 = 1; }
                            } else {
                                d.idCache[side] += 20;
                                if (d.idCache[side] <= 52) dir2 = 0;
                                else { d.idCache[side] = 52; d.heightCache[side] = 1; dir2 = 1; }
                            }
                            if (dir2 == 1) {
                                charBuf[nextPos] = 'g';
                                pos += 3;
                                d.scrollY = pos;
                                continue;
                            }
                            break scrollLoop;
                        }
                        if (next == 'O') {
                            // Slide a side sprite out; wait until it has left
                            int side = charBuf[pos + 2] - '0';
                            if (d.heightCache[side] == 0) { pos += 3; continue; }
                            int dir2;
                            if (side == 1) {
                                d.idCache[side] += 20;
                                if (d.idCache[side] <= Canvas2D.width + 120) dir2 = 0;
                                else { d.idCache[side] = Canvas2D.width + 120; d.heightCache[side] = 0; dir2 = 1; }
                            } else {
                                d.idCache[side] -= 20;
                                if (d.idCache[side] >= -120) dir2 = 0;
                                else { d.idCache[side] = -120; d.heightCache[side] = 0; dir2 = 1; }
                            }
                            if (dir2 == 1) {
                                charBuf[nextPos] = 'o';
                                pos += 3;
                                d.scrollY = pos;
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
                            int titleColor = MessageBundle.defaultPalette[colorIndex];
                            int titleOutline = MessageBundle.alternatePalette[colorIndex];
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
                            contentW2 = boxX + d.boxWidth;
                            d.flags |= 8;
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
                        // The colour is stored back into lineCount/lineHeight, so the next frame's
                        // redraw starts in this colour.
                        if (next == 'C') {
                            int colorPos = pos + 2;
                            if (colorPos >= bufLen) break scrollLoop;
                            char colorCode = charBuf[colorPos];
                            glyphColor = MessageBundle.defaultPalette[colorCode - '0'];
                            glyphOutline = MessageBundle.alternatePalette[colorCode - '0'];
                            d.lineCount = glyphColor;
                            d.lineHeight = glyphOutline;
                            pos += 3;
                            continue;
                        }
                        // %P pauses at most once. When the pause flag is already set, the call
                        // just ends, and the pause handling above resumes the text.
                        if (next == 'P') {
                            // Pause
                            if ((d.flags & 0x4000000) == 0) {
                                pos += 2;
                                d.timer = pos;
                                d.flags |= 0x4000000;
                            }
                            break scrollLoop;
                        }
                        // Other codes are not consumed
                        continue;
                    }

                    // Regular character — draw it
                    pos++;
                    MessageBundle.graphics.drawGlyph(ch, contentW2, contentH2,
                            glyphColor, glyphOutline, d.padding);
                    int charW = (int) Canvas2D.textPaint.measureText(String.valueOf(ch));

                    // With flag 0x10 the wrap limit follows the growing box width minus 20;
                    // otherwise it is wrapX. The check runs after the glyph is drawn, so the glyph
                    // that crosses the limit stays on its line.
                    int wrapAt = (d.flags & 0x10) != 0 ? boxWidthPx - 20 : wrapX;
                    if (contentW2 > wrapAt) {
                        contentW2 = boxX + d.boxWidth;
                        contentH2 += d.spacing;
                        if (contentH2 >= bottomY - d.spacing) {
                            d.timer = pos;
                            d.flags |= 0x4000000;
                            break scrollLoop;
                        }
                    } else {
                        contentW2 += charW;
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
            this.canvas.setAlpha(255 - this.animStep2 * 80);
            this.canvas.drawBitmapScaled(closeBtn, Canvas2D.width - 120, Canvas2D.height - 50,
                    1.0f + 0.2f * this.animStep2, 1.0f + 0.2f * this.animStep2);
            this.canvas.setAlpha(255);
        }
    }

    public final void resetState() {
        // Piles are laid out before the mode and counters reset.
        layoutPiles();
        gameMode = 13;
        bonus = 0;
        stepCounter = 0;
        phase2 = 0;
        for (int a = 0; a < handCounts.length; a++) handCounts[a] = 0;
        this.soundPlayer.play(12, false, false);
        animFrame2 = 0;
    }

    /**
     * Never drops below zero. Returns false with no change when no ticks remain.
     */
    public final boolean consumeToken() { if (this.creditTicks > 0) { this.creditTicks--; return true; } return false; }

    public final void spawnSprite(int t, int x, int y) {
        Actor p = new Actor();
        Sprite sp = new Sprite();
        p.sprite = sp;
        sp.kind = 1; sp.type = t;
        this.dataStore.prepareSprite(sp);
        p.x = x; p.y = y;
        p.speedX = 0; p.speedY = 0; p.accelX = 0; p.accelY = 0;
        // The spawned actor is stationary and lives for 99.
        p.delay = 0; p.lifetime = 99; p.kind = 2;
        addSprite(p);
    }

    public final void enterStage(int i, boolean z) {
        this.charType = 2; this.finishedFlag = true; this.autoPlay = z;
        bidLevel = 0; cooldownB = 10; columnsFilled = 10; animTimer = 0; buttonPressed = false;
        // The two checks are independent, so both can apply. currentSelection skips activation and
        // only sets dialogResult to 9999.
        if (i == currentScreen) { this.soundPlayer.play(9, true, false); }
        if (i == currentSelection) { this.dialogResult = 9999; this.drawMode = 0; }
        else {
            this.active = true;
            // Auto-play lays out the stock and starts immediately. Otherwise isLoading is raised
            // and finishedFlag stays false.
            if (this.autoPlay) {
                this.lastButton = 0; isTouching = false;
                this.layoutStock(); this.dialogResult = 0; bidLevel = 0; heroFrame = 7; heroSpeed = 2;
            } else {
                isLoading = true; this.finishedFlag = false;
                this.dialogResult = 20; heroSpeed = 2;
            }
        }
    }

}
