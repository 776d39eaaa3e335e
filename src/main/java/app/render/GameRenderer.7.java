package app.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;
import graphics.Bitmap;
import graphics.Canvas2D;
import graphics.InputState;
import graphics.SoundPlayer;
import javax.microedition.khronos.opengles.GL10;
import table.TableView;
import text.Font;

/**
 * Most state is static, so it is shared by every renderer instance and outlives any one of them.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
  public static boolean dealing;
  public static int creditsScroll;
  public static AudioController audio = new AudioController();
  public static boolean paused;
  public static boolean silent;
  public static SoundPlayer soundPlayer;
  public static InputState inputState;
  public static Canvas2D canvas;
  public static SpriteBank spriteBank;
  public static Particle[] particles;
  public static Actor[] actors;
  public static PlayerInfo playerInfo;
  public static TurnPanel turnPanel;
  public static int[] suits;
  public static int[][] cardSuits;
  public static int[][] cardRanks;
  public static final int[] cardWeight;
  public static int mState;
  public static int subState;
  public static int mStep;
  public static int stepCounter;
  public static byte[] saveData;
  public static int pendingCount;
  public static int menuIndex;
  public static int boxColumns;
  public static int boxRows;
  public static String serverName;
  public int[] playOrder;
  public boolean keyLocked;
  public byte gameType;
  public int turnState;
  public Loader loader;
  public ProgressDialog progressDialog;
  public int viewWidth;
  public int viewHeight;
  public int messageLine;
  public int baseScale = 1;
  public boolean initialized = false;
  public int tickCount = 0;
  public boolean loaded = false;
  public byte mGameSelect = 3;
  public byte barShowCnt = 3;
  public int tmpCnt = 0;
  public boolean blAction = false;
  public int keyDelayCnt = 0;
  public int testCnt = 0;
  public int willPlay = 0;
  public int aftPlay = 0;
  public int playCnt = 0;
  public int operation = 0;
  public float zoom = 1.0F;
  public int passcount = 0;
  public boolean showVirtualPad = false;
  public int realcount = 0;
  public int selectedCount = 0;
  public int line;
  public byte backgroundType;
  public boolean[] selected;
  public int[][] cardPositions;
  public int[][] cardOffsets;
  public StringBuffer buf;
  public boolean logoDone;
  public boolean overlayVisible;
  public Font drawFont;
  public Button gameMemu;
  public Button gameMessages;
  public boolean callHighlighted;
  public final int[] padDirections;
  public final int[] padColors;
  public final int[] padSprites;
  public final int[] padOffsetX;
  public final int[] padOffsetY;
  public int padLayout;
  public int roundCount;
  public int logoStep;
  public LogoSequence logo;
  public boolean menuOpen;
  public int overlayType;
  public int selectPulse;
  public int buttonPressed;
  public boolean overlayDone;
  public int splitAnim;
  public int pressAnim;
  public byte resultShown;
  public int slideStep;
  public int dealSeat;
  public float iconScale;
  public int bonusValue;
  public byte cardStyle;
  public int delay;
  public byte effectType;
  public int renderMode;
  public int idleCount;
  public GirlsBig2Lite mGame;

  /**
   * This draws one frame. When paused it returns before touching GL state, the frame counter or
   * finishFrame.
   */
  public final void renderFrame(GL10 gl) {
    if (paused) {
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
    if (!paused) {
      if (logoDone) {
        if (overlayVisible) {
          int overlay = this.overlayType;
          if (overlay == 9999) {
            if (!menuOpen) {
              overlayDone = false;
            }
          } else if (overlay == 96) {
            drawPlayScreen18();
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
                int boxX = Canvas2D.screenWidth - (16 - boxColumns) * 18 >> 1;
                int boxY = Canvas2D.screenHeight - (16 - boxRows) * 18 >> 1;
                int charX = boxX + 8;
                int charY = boxY + 8;
                canvas.drawChar('A', charX, charY, 0, 0, 0);
                canvas.drawChar('\u6e2c', charX, charY, 0, 0, 0);
                DialogBox.draw(boxX, boxY, 16 - boxColumns, 16 - boxRows, 0, 15);
                int textY = boxY + 18;
                int textX = boxX + 18;
                // The message appears only once both counters reach 0, which is when the box has
                // reached its full size.
                if (boxColumns == 0 && boxRows == 0) {
                  canvas.drawTextBlock(null, 21, 252, messageLine, 0, textX, textY, Canvas2D.rgb(248, 174, 0));
                }
                overlayDone = false;
              } else if (overlay >= 60 && overlay < 70) {
                Bitmap background = SpriteBank.getBitmap(407);
                canvas.drawBitmap(background, 0, 0);
                Bitmap button = SpriteBank.getBitmap(408);
                if (buttonPressed == 1) {
                  // Alpha is 255, 175, 95 or 15 for pressAnim 0 to 3 and stays non-negative only
                  // while pressAnim is at most 3. Scale runs from 1.0 to 1.6.
                  canvas.setAlpha(255 - pressAnim * 80);
                  int buttonY = viewHeight - 42;
                  float scale = pressAnim * 0.2F + 1.0F;
                  canvas.drawBitmapScaled(button, 347, buttonY, scale, scale);
                  canvas.setAlpha(255);
                } else {
                  canvas.drawBitmap(button, 347, viewHeight - 42);
                }
                // The connecting box shows only for overlay 61 and only while the button is not
                // pressed.
                if (buttonPressed == 0 && this.overlayType == 61) {
                  int boxY = (Canvas2D.screenHeight - 108) / 2;
                  DialogBox.draw((Canvas2D.screenWidth - 252) / 2, boxY, 12, 6, 0, 18);
                  int textX = (Canvas2D.screenWidth - Canvas2D.textWidth("\u6b63\u5728\u9023\u7dda\u81f3")) / 2;
                  int textY = boxY + 21;
                  canvas.drawString("\u6b63\u5728\u9023\u7dda\u81f3", textX, textY, Canvas2D.rgb(250, 250, 250),
                      Canvas2D.rgb(0, 0, 0));
                  String name = serverName;
                  canvas.drawString(name, (Canvas2D.screenWidth - Canvas2D.textWidth(name)) / 2, textY + 20,
                      Canvas2D.rgb(250, 250, 250), Canvas2D.rgb(0, 0, 0));
                }
              } else {
                // Overlays 0 to 20 and 80 to 89 show either the menu or the growing box. 65 and 90
                // draw nothing and 9999 only clears overlayDone while the menu is closed.
                if (overlay != 70 && (overlay >= 0 && overlay <= 20 || overlay >= 80 && overlay < 90)) {
                  if (menuOpen) {
                    canvas.fillRect(0, 0, Canvas2D.screenWidth, Canvas2D.screenHeight, 0);
                    Bitmap background = SpriteBank.getBitmap(5);
                    canvas.drawBitmap(background, 0, 0);
                    for (int item = 0; item < 5; item++) {
                      if (menuIndex == item) {
                        Bitmap items = SpriteBank.getBitmap(66);
                        float scale = selectPulse * 0.2F + 1.2F;
                        canvas.drawImagePartScaled(items, item * 31, 162, 31, 10, item * 50 + 40, scale, scale);
                      } else {
                        Bitmap items = SpriteBank.getBitmap(65);
                        canvas.drawImagePart(items, 0, item * 31, 162, 31, 8, item * 50 + 40);
                      }
                    }
                    Bitmap footer = SpriteBank.getBitmap(405);
                    canvas.drawBitmap(footer, 10, viewHeight - footer.getHeight() - 5);
                    Bitmap title = SpriteBank.getBitmap(2);
                    int titleX = viewWidth - title.getWidth() - 10;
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
                    int freeWidth = Canvas2D.screenWidth - boxWidth;
                    int freeHeight = Canvas2D.screenHeight - currentRows * 18;
                    int freeColumns = freeWidth / 18;
                    int freeRows = freeHeight / 18;
                    DialogBox.draw(freeWidth >> 1, freeHeight >> 1, currentColumns, currentRows, 0, 15);
                    if (overlayDone && pendingCount > 0) {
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
        switch (mState) {
          case 11:
            switch (subState) {
              case 0:
                drawMenuScreen0();
                break;
              case 1: {
                // The sound starts once, on the step 2 to 3 transition. Step 3 then waits for it
                // to finish before going back to 0, so it is not restarted every frame.
                int step = mStep;
                if (step != 2) {
                  if (step == 3 && audio.isFinished()) {
                    mStep = 0;
                  }
                } else {
                  audio.start(1);
                  mStep = 3;
                }
                TableView.draw(canvas, spriteBank, drawFont);
                int[] seatX = {82, 234, 82, 234};
                int[] seatY = {103, 103, 188, 188};
                int pulse = pressAnim;
                // Pulse is capped at 3 so the scale tops out at 1.6. The alpha below still uses
                // the raw pressAnim.
                if (pulse >= 3) {
                  pulse = 3;
                }
                if (dealing) {
                  Bitmap cardBack = SpriteBank.getBitmap(134);
                  canvas.setAlpha(255 - pressAnim * 80);
                  int seat = dealSeat;
                  int cardX = seatX[seat];
                  int cardY = seatY[seat] - 23;
                  float scale = pulse * 0.2F + 1.0F;
                  if (cardBack != null) {
                    int drawX = cardX + Canvas2D.offsetX;
                    int drawY = cardY + Canvas2D.offsetY;
                    // The pivot at +11, +14 is the centre of the 22 by 28 card, so it grows in
                    // place. Clearing transformFlags afterwards keeps the scale from reaching
                    // later draws.
                    canvas.setScale(scale, scale, drawX + 11, drawY + 14);
                    // Source x = seat * 22 picks this seat's card back from a horizontal strip.
                    canvas.drawImageClip(cardBack, seat * 22, 0, 22, 28, drawX, drawY, 0);
                    canvas.transformFlags = 0;
                  }
                  canvas.setAlpha(255);
                }
                Bitmap call = SpriteBank.getBitmap(17);
                if (callHighlighted) {
                  canvas.setAlpha(255 - pressAnim * 80);
                  int callX = Canvas2D.screenWidth - call.getWidth() - 5;
                  int callY = Canvas2D.screenHeight - 40;
                  float scale = pulse * 0.2F + 1.0F;
                  canvas.drawBitmapScaled(call, callX, callY, scale, scale);
                  canvas.setAlpha(255);
                  // Breaking here skips the unscaled draw of the same button below.
                  break;
                }
                canvas.drawBitmap(call, Canvas2D.screenWidth - call.getWidth() - 5, Canvas2D.screenHeight - 40);
                break;
              }
              case 6:
                drawMenuScreen6();
                break;
              case 14: {
                int step = mStep;
                // This draws only from step 3 onward; steps 0 to 2 leave the screen empty.
                if (step != 0 && step >= 3) {
                  drawMenuScreen14();
                  Bitmap call = SpriteBank.getBitmap(17);
                  canvas.setAlpha(255 - pressAnim * 80);
                  int callY = Canvas2D.screenHeight - 40;
                  float scale = pressAnim * 0.2F + 1.0F;
                  canvas.drawBitmapScaled(call, 10, callY, scale, scale);
                  canvas.setAlpha(255);
                }
                break;
              }
              case 15:
                drawMenuScreen15();
                break;
              case 10:
                drawMenuScreen10();
                break;
              case 11:
                drawMenuScreen11();
                break;
              case 12:
                drawMenuScreen12();
                break;
              default:
                break;
            }
            break;
          case 12:
            // The table is drawn for every play sub-state except sub-state 0 before mStep reaches
            // 2.
            if (subState != 0 || mStep >= 2) {
              if (backgroundType == 0) {
                Bitmap background = SpriteBank.getBitmap(11);
                canvas.drawBitmap(background, 0, 0);
              }
              if (backgroundType == 1) {
                Bitmap background = SpriteBank.getBitmap(11);
                canvas.drawBitmap(background, 0, 0);
              }
              if (backgroundType == 2) {
                Bitmap background = SpriteBank.getBitmap(11);
                canvas.drawBitmap(background, 0, 0);
              }
              for (int index = 0; index < 4; index++) {
                if (actors[index].isActive()) {
                  Actor actor = actors[index];
                  actor.sprite.frame = 0;
                  int actorX = actor.x;
                  int flags;
                  // The flags come from position: x under 50, or y below or above 90. After the
                  // 200 is taken off at the draw, the three constants leave single bits: 2097352 -
                  // 200 = 0x200000, 4194504 - 200 = 0x400000 and 8388808 - 200 = 0x800000.
                  if (actorX < 50) {
                    flags = 2097352;
                  } else {
                    int actorY = actor.y;
                    if (actorY > 90) {
                      flags = 8388808;
                    } else if (actorY < 90) {
                      flags = 4194504;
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
                  int drawY = actor.y - 60;
                  flags -= 200;
                  SpriteBank.drawSprite(kind, 0, actorX, drawY, flags);
                }
              }
              SpriteBank.drawSprite(1, 0, 59, Canvas2D.screenHeight - 160, 0);
              if (subState == 1 && mStep == 1) {
                Bitmap strip = SpriteBank.getBitmap(108);
                // The tile count is width / tileWidth + 1, so the last partial tile covers the
                // remainder. For example, 480 / 100 + 1 = 5 tiles cover 500 px.
                for (int column = 0; column < Canvas2D.screenWidth / strip.getWidth() + 1; column++) {
                  canvas.drawBitmap(strip, strip.getWidth() * column, (Canvas2D.screenHeight >> 1) + 20 - 45);
                }
                Bitmap halves = SpriteBank.getBitmap(57);
                int halvesY = (Canvas2D.screenHeight >> 1) + 20 + 21 - 14 - 45;
                // This is (screenWidth - halfWidth) >> 1, which centres one half of the two-frame
                // bitmap.
                int halvesX = Canvas2D.screenWidth - (halves.getWidth() >> 1) >> 1;
                int anim = splitAnim;
                int shift;
                // Shift binds looser than minus, so this is (anim - 10) * 32. The halves stay
                // joined until splitAnim reaches 10, then part by 32 px per step in opposite
                // directions; splitAnim 12 gives 64.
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
              Particle.drawAll(canvas, spriteBank, particles);
              for (int seat = 0; seat < 4; seat++) {
                for (int card = 0; card < 3; card++) {
                  int suit = cardSuits[seat][card];
                }
              }
              if (mStep == 15 && stepCounter == 15) {
                Bitmap strip = SpriteBank.getBitmap(108);
                for (int column = 0; column < Canvas2D.screenWidth / strip.getWidth() + 1; column++) {
                  canvas.drawBitmap(strip, strip.getWidth() * column, (Canvas2D.screenHeight >> 1) + 20 - 45);
                }
              }
              drawActors(0);
              if (mStep == 22 && resultShown == 0) {
                resultShown = 1;
                drawRoundResult();
              }
              gameMemu.draw();
              gameMessages.draw();
              if (subState == 7 && stepCounter > 0 && turnState != 0) {
                turnPanel.draw(canvas, spriteBank, pressAnim, callHighlighted);
              }
              if (stepCounter == 2 && turnPanel.counter > 5) {
                int first = playOrder[0];
                int id = playerInfo.id;
              }
              if (subState == 7) {
                Bitmap icon = SpriteBank.getBitmap(316);
                int iconX = viewWidth - icon.getWidth();
                float scale = this.iconScale;
                canvas.drawBitmapScaled(icon, iconX, 3, scale, scale);
                Bitmap pointer = SpriteBank.getBitmap(338);
                // (frameCount & 4) >> 2 flips between 0 and 1 every 4 frames, so the pointer bobs
                // between y 170 and 171.
                canvas.drawFrameTinted(pointer, 1, 30, 38, viewWidth >> 1, ((TableView.frameCount & 4) >> 2) + 170,
                    4194304);
                // The message text depends only on whether selectedCount is zero. It is centred on
                // a fixed 480-pixel width rather than the current screen width.
                if (stepCounter == 1000) {
                  String s = selectedCount == 0 ? "\u4e0d\u7b26\u5408\u51fa\u724c\u898f\u5247"
                      : "\u8acb\u9078\u64c7\u724c \u518d\u51fa\u724c";
                  int charCount = Canvas2D.textWidth(s) / 24;
                  DialogBox.draw((Canvas2D.screenWidth - 180) / 2 - 15, (Canvas2D.screenHeight - 90) / 2, 10, 5, 0, 18);
                  canvas.drawString(s, 480 - Canvas2D.textWidth(s) >> 1, 150, Canvas2D.rgb(250, 250, 250),
                      Canvas2D.rgb(0, 0, 255));
                }
              }
              if (resultShown > 0) {
                drawRoundResult();
              }
            }
            break;
          case 13: {
            canvas.fillRect(0, 0, Canvas2D.screenWidth, Canvas2D.screenHeight, 0);
            Bitmap background = SpriteBank.getBitmap(410);
            canvas.drawBitmap(background, 0, 0);
            int sub = subState;
            if (sub == 0 || sub == 1) {
              // Scrolling text, faster while either key is held
              int width = Canvas2D.screenWidth - 20;
              // The text starts just below the bottom edge (creditsScroll + screenHeight) and
              // rises 3 px per frame, or 16 while key 8 or 10 is held.
              int lines = Canvas2D.measureLines(width, GameData.hintText);
              canvas.drawTextBlock(GameData.hintText, 20, 430, 0, lines, (Canvas2D.screenWidth - width) / 2,
                  creditsScroll + Canvas2D.screenHeight, 15790320);
              byte[] keys = inputState.keys;
              if (keys[10] == 0 && keys[8] == 0) {
                creditsScroll -= 3;
              } else {
                creditsScroll -= 16;
              }
            } else if (sub == 2) {
              // Shift binds looser than minus: x = (width - textWidth) >> 1 and y = (height - 20)
              // >> 1.
              canvas.drawString("\u7d42 \u4e86", Canvas2D.screenWidth - Canvas2D.textWidth("\u7d42 \u4e86") >> 1,
                  Canvas2D.screenHeight - 20 >> 1, 15790320, 1310920);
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
          if (!loader.started) {
            loader.started = true;
            loader.step = 1;
            new LoadThread(loader).start();
          }
          soundPlayer.play(13, false, false);
          this.logoStep = 2;
        } else if (step == 2 && (LogoSequence.flags & 1) != 0) {
          // These guards are static, so each thread starts at most once per process even if a new
          // renderer or loader is made.
          if (loader.ready && loader.preload && !Loader.preloadStarted) {
            Loader.preloadStarted = true;
            new PreloadThread(loader).start();
          }
          if (loader.ready && !Loader.backgroundStarted) {
            Loader.backgroundStarted = true;
            new BackgroundThread(loader).start();
          }
          loader.update();
          this.logoStep++;
        }
        if (logo != null) {
          int startPhase = LogoSequence.phase;
          canvas.drawBitmap(SpriteBank.getBitmap(6), 0, 0);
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
          Bitmap logoBitmap = SpriteBank.getBitmap(3);
          canvas.drawBitmap(logoBitmap, (Canvas2D.fullWidth - logoBitmap.getWidth()) / 2,
              (Canvas2D.fullHeight - logoBitmap.getHeight()) / 2);
          canvas.setAlpha(LogoSequence.alpha);
          canvas.drawBitmap(SpriteBank.getBitmap(1), 0, 0);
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
      if (mState == 12) {
        int sub = subState;
        if (sub == 8) {
          drawPlayScreen8();
        } else if (sub == 18) {
          drawPlayScreen18();
        }
      }
      // Audio is updated once per unpaused frame, after all drawing.
      audio.update();
    }
    // frameCount advances on every unpaused frame and drives the pointer bob.
    TableView.frameCount++;
    // On-screen gamepad, drawn over the full width
    if (showVirtualPad && audio.state == 10) {
      int padX = Canvas2D.touchX[0];
      int padY = Canvas2D.touchY[0];
      // Offset and width are switched to the full screen so the pad is placed in unshifted
      // coordinates. Both must be restored below before anything else draws.
      int savedOffsetX = Canvas2D.offsetX;
      int savedWidth = Canvas2D.screenWidth;
      Canvas2D.offsetX = 0;
      Canvas2D.screenWidth = Canvas2D.fullWidth;
      Bitmap padBase = SpriteBank.getBitmap(50);
      canvas.drawBitmap(padBase, padX - padBase.getWidth() / 2, padY - padBase.getHeight() / 2);
      int knobX = 0;
      int knobY = 0;
      // The low four bits hold the direction. Only an exact match with a padDirections entry tints
      // an arrow, and the first match wins. The knob moves by twice that entry's offset.
      // padSprites, padColors and padOffsetX/Y need at least as many entries as padDirections.
      if ((InputState.heldButtons & 0xf) != 0) {
        for (int index = 0; index < padDirections.length; index++) {
          if ((InputState.heldButtons & 0xf) == padDirections[index]) {
            Bitmap arrow = SpriteBank.getBitmap(padSprites[index]);
            canvas.drawFrameTinted(arrow, 0, arrow.getWidth(), arrow.getHeight(), padX - arrow.getWidth() / 2,
                padY - arrow.getHeight() / 2, padColors[index]);
            knobX = padOffsetX[index] * 2;
            knobY = padOffsetY[index] * 2;
            break;
          }
        }
      }
      Bitmap knob = SpriteBank.getBitmap(51);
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
        buttonA = SpriteBank.getBitmap(55);
      } else {
        buttonA = SpriteBank.getBitmap(56);
      }
      canvas.drawBitmap(buttonA, buttonAX - buttonA.getWidth() / 2, buttonAY - buttonA.getHeight() / 2);
      // Bits 0x10, 0x20 and 0x40 draw the pressed overlay on A, B and C. D has no pressed overlay.
      if ((InputState.heldButtons & 0x10) != 0) {
        Bitmap pressed = SpriteBank.getBitmap(54);
        canvas.drawBitmap(pressed, buttonAX - pressed.getWidth() / 2, buttonAY - pressed.getHeight() / 2);
      }
      if (this.padLayout != 2) {
        Bitmap buttonB = SpriteBank.getBitmap(57);
        canvas.drawBitmap(buttonB, buttonBX - buttonB.getWidth() / 2, buttonBY - buttonB.getHeight() / 2);
        if ((InputState.heldButtons & 0x20) != 0) {
          Bitmap pressed = SpriteBank.getBitmap(54);
          canvas.drawBitmap(pressed, buttonBX - pressed.getWidth() / 2, buttonBY - pressed.getHeight() / 2);
        }
      }
      int layout = this.padLayout;
      if (layout != 2) {
        Bitmap buttonC;
        if (layout == 0) {
          buttonC = SpriteBank.getBitmap(59);
        } else {
          buttonC = SpriteBank.getBitmap(58);
        }
        canvas.drawBitmap(buttonC, buttonCX - buttonC.getWidth() / 2, buttonCY - buttonC.getHeight() / 2);
        if ((InputState.heldButtons & 0x40) != 0) {
          Bitmap pressed = SpriteBank.getBitmap(54);
          canvas.drawBitmap(pressed, buttonCX - pressed.getWidth() / 2, buttonCY - pressed.getHeight() / 2);
        }
      }
      Bitmap buttonD;
      if (this.padLayout == 2) {
        buttonD = SpriteBank.getBitmap(61);
      } else {
        buttonD = SpriteBank.getBitmap(60);
      }
      canvas.drawBitmap(buttonD, buttonDX - buttonD.getWidth() / 2, buttonDY - buttonD.getHeight() / 2);
      Canvas2D.offsetX = savedOffsetX;
      Canvas2D.screenWidth = savedWidth;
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
}
