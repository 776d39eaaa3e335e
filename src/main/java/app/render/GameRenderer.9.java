package app.render;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;
import engine.Canvas2D;
import engine.ImageLoader;
import engine.InputState;
import engine.ResourcePack;
import engine.SoundPlayer;
import engine.Sprite;
import font.GlyphFont;
import setup.RoundSetup;
import app.render.MessageBundle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView renderer. GL callbacks run on the GL thread, while FrameTask runs on the Timer
 * thread started in onSurfaceCreated; both use the shared static fields.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

    public static boolean roundEnded;
    public static Fader fader = new Fader();
    public static SoundPlayer soundPlayer;
    public static InputState input;
    public static Canvas2D canvas;
    public static ImageLoader imageLoader;
    public static SpriteBank spriteBank;
    public static ResourcePack resources;
    public static MessageWindow messageWindow;
    public static int[] slotIndices;
    public static int[] slotValues;
    public static int slotTotal;
    public static int gameState;
    public static int pendingState;
    public static int phase;
    public static int phaseStep;
    public static int turnIndex;
    public static long adRequestTime;
    public int[][] handGrid;
    public int[] handList;
    public int[][] pileGrid;
    public int[] pileList;
    public int[] workList;
    public AdController adController;
    public ProgressDialog progressDialog;
    public int screenWidth;
    public int screenHeight;
    public int scaleFactor = 1;
    public boolean isPaused = false;
    public int drawFrameCount = 0;
    public boolean threadStarted = false;
    public byte drawLayer = 3;
    public byte cursor = 3;
    public int frameCount = 0;
    public boolean cardChanged = false;
    public int netState = 0;
    public int cardType = 0;
    public int lastCardCount = 0;
    public int cardTransferActive = 0;
    public int cardTransferY = 0;
    public float[] cardTransferDir = new float[]{1.0f, 1.0f};
    public int cardTransferDelay = 0;
    public int cardTransferCounter = 0;
    public float cardTransferScale = 1.0f;
    public int cardTransferBonus = 0;
    public int cardTransferFlag = 0;
    public boolean cardTransferPause = false;
    public int cardTransferFrame = 0;
    public int cardTransferX = 0;
    public int activeCardCount = 0;
    public ActiveCardEntry[] activeCards = new ActiveCardEntry[64];
    public int[][] tableGrid;
    public int[] tableList;
    public GameData gameData;
    public MessageBundle messages;
    public TextStyle titleStyle;
    public boolean startPressed;
    public final int[] digitBuffer;
    public int selectedIndex;
    public int introState;
    public int introTimer;
    public byte cutInFrame;
    public byte cutInType;
    public byte cutInCharacter;
    public int selectedCard;
    public int lastResult;
    public int networkState;
    public int adHeight;
    public boolean adLoaded;
    public boolean adShown;
    public int adRetries;
    public GirlsBig2Lite activity;

    /**
     * GLSurfaceView calls this after onSurfaceCreated and on every size change, so it replaces the
     * 480x320 placeholder set there with the real surface size.
     */
    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        GirlsBig2Lite lite = activity;
        lite.surfaceWidth = width;
        lite.surfaceHeight = height;
        Canvas2D.realWidth = width;
        Canvas2D.realHeight = height;
        Canvas2D.deviceHeight = height;
        GirlsBig2Lite lite1 = activity;
        int surfaceWidth = lite1.surfaceWidth;
        int surfaceHeight = lite1.surfaceHeight;
        Canvas2D.setupViewport(gl, surfaceWidth, surfaceHeight, 480, 320);
        // The game draws on a 480x320 logical screen scaled onto the real surface
        Canvas2D.offsetX = 0;
        Canvas2D.offsetY = 0;
        Canvas2D.logicalWidth = 480;
        Canvas2D.logicalHeight = 320;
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
        ResourcePack resources = GameRenderer.resources;
        GirlsBig2Lite lite = activity;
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
        new Rect();
        new RectF();
        Canvas2D.bitmapPaint = null;
        (Canvas2D.bitmapPaint = new Paint()).setARGB(255, 255, 255, 255);
        Canvas2D.bitmapPaint.setAntiAlias(true);
        Canvas2D.bitmapPaint.setFilterBitmap(true);
        // -16777216 is 0xFF000000, opaque black as an ARGB int.
        Canvas2D.clearColor = -16777216;
        Canvas2D.textPaint.getTextBounds("A", 0, 1, canvas.textBounds);
        // This call overwrites textBounds, so it ends holding this glyph's bounds, not those of
        // "A".
        Canvas2D.textPaint.getTextBounds("\u6e2c", 0, 1, canvas.textBounds);
        Canvas2D.offsetX = 0;
        Canvas2D.offsetY = 0;
        Canvas2D.layerOffset = 0;
        Canvas2D.clipEnabled = false;
        Canvas2D.realWidth = width;
        Canvas2D.realHeight = height;
        Canvas2D.deviceHeight = height;
        Log.d("", "480,320real wh:" + Canvas2D.realWidth + "," + Canvas2D.realHeight);
        Canvas2D.baseWidth = 480;
        Canvas2D.baseHeight = 320;
        Canvas2D.logicalWidth = 480;
        Canvas2D.logicalHeight = 320;
        Canvas2D.filterEnabled = true;
        Canvas2D.blendEnabled = true;
        // Fixed-function GL state for 2D textured drawing
        canvas.gl.glHint(3152, 4353);
        canvas.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        canvas.gl.glShadeModel(7425);
        canvas.gl.glDisable(2929);
        canvas.gl.glDisable(3024);
        canvas.gl.glDisable(2896);
        canvas.gl.glEnable(3553);
        // Blending starts off; glBlendFunc below only sets the source-alpha factors used once it
        // is enabled.
        canvas.gl.glDisable(3042);
        canvas.gl.glClear(16384);
        canvas.gl.glBlendFunc(770, 771);
        // Vertex and texture-coordinate arrays stay enabled for all later drawing.
        canvas.gl.glEnableClientState(32884);
        canvas.gl.glEnableClientState(32888);
        canvas.gl.glGetString(7938);
        // Only logged; nothing here depends on VBO support.
        if (canvas.gl.glGetString(7939).contains("GL_OES_vertex_buffer_object")) {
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
        Canvas2D.offsetX = 0;
        Canvas2D.offsetY = 0;
        Canvas2D.logicalWidth = 480;
        Canvas2D.logicalHeight = 320;
        Canvas2D.scaleX = (float) 480 / Canvas2D.realWidth;
        Canvas2D.scaleY = (float) 320 / Canvas2D.realHeight;
        screenWidth = 480;
        screenHeight = 320;
        // Only with scaleFactor 1 does surface creation set gameState to 2 and start the tick.
        if (scaleFactor == 1) {
            setGameState(2);
            // Keeps a recreated surface from scheduling a second tick timer.
            if (!threadStarted) {
                threadStarted = true;
                // Game tick every 34 ms
                new Timer().schedule(new FrameTask(this), 0L, 34L);
            }
        }
    }

    /**
     * Fixed capacity of 64; further entries are dropped silently and the count never passes 64.
     */
    public final void addActiveCard(ActiveCardEntry entry) {
        int count = activeCardCount;
        if (count >= 64) {
            return;
        }
        activeCards[count] = entry;
        count++;
        activeCardCount = count;
    }

    /**
     * Draws one frame of a 30-frame cut-in and advances it. Frames 0-5 draw nothing, 6-12 slide
     * the intro sprite, 13-29 show panel and label; after frame 29 it resets to 0 and sets phase
     * 11.
     */
    public final void drawCutIn() {
        Sprite introSprite = SpriteBank.get(35);
        Sprite panelSprite = SpriteBank.get(34);
        byte type = cutInType;
        Sprite labelSprite;
        // Types 4, 6, 2 and 7 each have their own label; every other type uses sprite 33.
        if (type == 4) {
            labelSprite = SpriteBank.get(29);
        } else if (type == 6) {
            labelSprite = SpriteBank.get(30);
        } else if (type == 2) {
            labelSprite = SpriteBank.get(31);
        } else if (type == 7) {
            labelSprite = SpriteBank.get(32);
        } else {
            labelSprite = SpriteBank.get(33);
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
            int x = (Canvas2D.logicalWidth >> 1) + 30;
            int y = Canvas2D.logicalHeight;
            SpriteBank.drawCharacter(character, pose, x, y, 0);
            int left = 150 - (introSprite.getWidth() >> 1);
            int top = 140 - (introSprite.getHeight() >> 1);
            // Offset shrinks 2 px per frame: 18 px below at frame 6, 6 px at frame 12.
            canvas.drawImage(introSprite, left, (15 - cutInFrame) * 2 + top);
        }
        frame = cutInFrame;
        if (frame >= 13 && frame < 20) {
            int x = (Canvas2D.logicalWidth >> 1) + 30;
            int y = Canvas2D.logicalHeight;
            SpriteBank.drawCharacter(cutInCharacter, pose, x, y, 0);
            canvas.drawImage(panelSprite, 150 - (panelSprite.getWidth() >> 1), 140 - (panelSprite.getHeight() >> 1));
            canvas.drawImage(labelSprite, 150 - (labelSprite.getWidth() >> 1), 140 - (labelSprite.getHeight() >> 1));
        }
        frame = cutInFrame;
        // Same drawing as frames 13-19, so 13-29 look continuous.
        if (frame >= 20 && frame < 30) {
            int x = (Canvas2D.logicalWidth >> 1) + 30;
            int y = Canvas2D.logicalHeight;
            SpriteBank.drawCharacter(cutInCharacter, pose, x, y, 0);
            canvas.drawImage(panelSprite, 150 - (panelSprite.getWidth() >> 1), 140 - (panelSprite.getHeight() >> 1));
            canvas.drawImage(labelSprite, 150 - (labelSprite.getWidth() >> 1), 140 - (labelSprite.getHeight() >> 1));
        }
        // Sound plays once, on the third call of a cut-in.
        if (cutInFrame == 2) {
            soundPlayer.playSound(7);
        }
        // cutInFrame is a byte; resetting at 30 keeps it well inside its range.
        if (++cutInFrame >= 30) {
            cutInFrame = 0;
            phase = 11;
        }
    }

    /**
     * Clears the ad flags. With a connected network it reserves the banner height and requests an
     * ad; otherwise it hides the banner and sets the margin to 0.
     */
    public final void refreshAd() {
        AdController ads = adController;
        adHeight = ads.height;
        adLoaded = false;
        adShown = false;
        adRetries = 0;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) ads.context.getSystemService("connectivity"))
                .getActiveNetworkInfo();
        if (!(activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable())) {
            canvas.setTopMargin(0);
            adController.hide();
            networkState = 0;
            return;
        }
        networkState = 1;
        adRequestTime = System.currentTimeMillis();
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
                            if (state == 21 && fader.isFinished()) {
                                MessageWindow window = messageWindow;
                                int[] colors = MessageWindow.textColors;
                                if (1 <= colors.length) {
                                    window.textColor = colors[1];
                                    window.shadowColor = MessageWindow.shadowColors[1];
                                }
                                introState = 30;
                            }
                        } else if (++introTimer > 3) {
                            introTimer = 0;
                            introState = 21;
                            fader.start(2);
                            phaseStep++;
                        }
                    } else if (input.isPressed(10)) {
                        soundPlayer.playSound(16);
                        introState = 20;
                        startPressed = true;
                        introTimer = 0;
                    }
                } else if (fader.isFinished()) {
                    introState = 6;
                }
            } else {
                // introState stays 30, so this block repeats on every call in this state, adding 3
                // to slotTotal each time.
                GameRenderer.pendingState = 1;
                phase = 2;
                phaseStep = 2;
                turnIndex = 0;
                RoundSetup.prepare(spriteBank, messages);
                roundEnded = false;
                for (; i < 3; i++) {
                    slotIndices[i] = i;
                    slotValues[i] = 99;
                }
                slotTotal += 3;
            }
        } else {
            MessageWindow window = messageWindow;
            String text = GameData.introText;
            // At 480x320 the box is 380x300, giving 15 columns and 12 rows, 405x324 px.
            int boxWidth = Canvas2D.logicalWidth - 100;
            int boxHeight = Canvas2D.logicalHeight - 20;
            GlyphFont font = MessageWindow.font;
            window.text = text;
            window.style = 515;
            window.colorIndex = 1;
            window.textSize = 21;
            // Box size in 27-pixel cells, rounded up
            int columns = window.columns = boxWidth / 27;
            if (boxWidth % 27 != 0) {
                window.columns = columns + 1;
            }
            int rows = window.rows = boxHeight / 27;
            if (boxHeight % 27 != 0) {
                window.rows = rows + 1;
            }
            int cols = window.columns;
            window.width = (short) (cols * 27);
            window.height = (short) (window.rows * 27);
            window.visibleColumns = cols;
            window.startTime = 0L;
            window.elapsed = 0L;
            window.posX = 40;
            window.posY = 20;
            // Default colors apply only when both are still 0, so colors set earlier are kept.
            if (window.textColor == 0 && window.shadowColor == 0) {
                window.textColor = MessageWindow.textColors[0];
                window.shadowColor = MessageWindow.shadowColors[0];
            }
            // Margins keep earlier values unless both are 0.
            if (window.marginX == 0 && window.marginY == 0) {
                window.marginX = (short) 25;
                window.marginY = 15;
            }
            window.cursorX = 0;
            window.cursorY = 0;
            MessageWindow window1 = messageWindow;
            // Replaces colorIndex 1 set above; the text starts with color set 6.
            window1.colorIndex = 6;
            int[] colors = MessageWindow.textColors;
            if (6 <= colors.length) {
                window1.textColor = colors[6];
                window1.shadowColor = MessageWindow.shadowColors[6];
            }
            fader.start(1);
            introState = 5;
        }
    }

    /**
     * Sets gameState and pendingState both to 11, so no earlier pending change survives the reset.
     */
    public final void resetGame() {
        gameState = 11;
        pendingState = 11;
        phase = 0;
        phaseStep = 10;
        TextStyle style = this.titleStyle;
        style.alpha = 128;
        style.size = 18;
        style.color = Canvas2D.rgb(255, 219, 226);
        introTimer = 0;
        resetRound();
        soundPlayer.playMusic(1, true, false);
        startPressed = false;
        selectedCard = -1;
    }

}
