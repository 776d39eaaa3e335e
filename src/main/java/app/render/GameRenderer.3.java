package app.render;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.telephony.TelephonyManager;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

import java.util.HashMap;

import engine.Canvas2D;
import engine.Clock;
import engine.Image;
import engine.InputState;
import engine.SoundPlayer;
import font.Font;
import ui.Cursor;
import util.ByteUtil;

public final class GameRenderer implements GLSurfaceView.Renderer {
	// Card lookup tables: index / 13 and index % 13
	public static int[] cardSuit;
	public static int[] cardRank;
	public static GirlsBig2Lite gameView;
	public static int frameSkip;
	public static ByteUtil imageBank = new ByteUtil();
	public static PlayerInfo audio = new PlayerInfo();
	public static DialogBox dialog = new DialogBox();
	public static boolean started;
	public static boolean paused2;
	public static boolean isLoading;
	public static SoundPlayer soundPlayer;
	public static InputState input;
	public static Canvas2D canvas;
	public static Clock clock;
	public static ResourceBank bank;
	public static Cursor cursor;
	public static Sprite[] drawObjects;
	public static Actor2[] boards;
	public static Actor2[] discardPile;
	public static Enemy[] sprites;
	public static Effect[] effects;
	public static ByteUtil[] backgrounds;
	public static Tile[][] tiles;
	public static int bestScore;
	public static int gameMode;
	public static int roundCount;
	// Persisted settings record ("cfg"): [0] sound on, [1] region, [2] volume
	public static byte[] directionDeltas;
	public int[][] frameStates;
	public boolean loaded;
	public byte dealMode;
	public byte stageType;
	public GameFlow gameFlow;
	public ProgressDialog progressDialog;
	public int screenWidth;
	public int screenHeight;
	public int baseScale = 1;
	public boolean paused = false;
	public int tickCount = 0;
	public boolean dirty = false;
	public byte volume = 3;
	public byte speedMod = 3;
	public int ammo = 0;
	public boolean isTouching = false;
	public int tickCounter = 0;
	public int frameTick = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public int gameState = 0;
	public float[] scaleXY = {1.0F, 1.0F};
	public int helpState = 0;
	public int scrollX = 0;
	public int scrollY = 0;
	public float buttonScale = 1.0F;
	public int helpLineCount = 0;
	public int helpLine = 0;
	public boolean finished2 = false;
	public int ammo2 = 0;
	public int percentage = 0;
	public int activeCount = 0;
	public Actor[] allEntitiesArray = new Actor[64];
	public int[][] board;
	public int cardCount;
	public byte state;
	public byte turnPhase;
	public boolean[] selected;
	public int[] deckOrder;
	public StringBuffer log;
	public GameData aiPlayer;
	public boolean initialized;
	public boolean finished;
	public Font font;
	public Button leftPanel;
	public Button gameButtons;
	public final int[] scoreTable;
	public int bestScore2;
	public LogoFade logoFade;
	public int barLength;
	public int cursorIndex2;
	public byte dealSpeed;
	public int tickCounter2;
	public GirlsBig2Lite game;

    public final class Buffers {
        public int count;
        public int[] xs = new int[3];
        public int[] ys = new int[3];
        public int[][] cards = new int[3][5];
        public int[] colors = new int[3];
        public int[] cells = new int[13];
    }

	public final void drawMessages() {
		// The defeat window appears only once barLength is above 6.
		if (barLength > 6) {
			DialogBox.drawWindow((Canvas2D.SCREEN_WIDTH - 315) / 2, (Canvas2D.LOGICAL_HEIGHT - 180) / 2, 15, 10, 0, 18);
			// log is one shared buffer, cleared before each message is built.
			log.delete(0, log.length());
			log.append("玩家慘敗");
			// Shift binds looser than + and -, so x = (width + 4 - textWidth) / 2; width 480 with
			// text 100 gives 192.
			canvas.drawString(log.toString(), Canvas2D.SCREEN_WIDTH + 4 - Canvas2D.stringWidth(log.toString()) >> 1, (Canvas2D.LOGICAL_HEIGHT - 40) >> 1, Canvas2D.rgb(250, 250, 250), Canvas2D.rgb(20, 0, 200));
			log.delete(0, log.length());
			log.append("點擊畫面後回標題畫面");
			canvas.drawString(log.toString(), Canvas2D.SCREEN_WIDTH + 4 - Canvas2D.stringWidth(log.toString()) >> 1, ((Canvas2D.LOGICAL_HEIGHT - 40) >> 1) + 20, Canvas2D.rgb(250, 250, 250), Canvas2D.rgb(20, 0, 200));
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
			if (input.isKeyPressed(10)) {
				helpState = 80;
				buttonScale = 1.2F;
			} else {
				if (input.isKeyPressed(8)) {
					if (helpLine > 0) {
						helpLine = helpLine - 1;
					}
				}
				if (input.isKeyPressed(9)) {
					// helpLine stays between 0 and helpLineCount inclusive.
					if (helpLine < helpLineCount) {
						helpLine = helpLine + 1;
					}
				}
			}
		} else if (current == 40) {
			if (input.isKeyPressed(10)) {
				helpState = 45;
				buttonScale = 1.2F;
				// Only the path through state 40 plays a sound; closing from state 10 does not.
				soundPlayer.play(16);
			}
		} else if (current == 45 || current == 80) {
			// Starting at 1.2, the button grows by 0.3 each call and the screen closes once the
			// scale reaches 1.5.
			if ((buttonScale += 0.3F) >= 1.5F) {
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
		Image background = ResourceBank.getImage(11);
		canvas.drawImage(background, 0, 0);
		Image button = ResourceBank.getImage(212);
		float scale = buttonScale;
		canvas.drawImageScaled(button, Canvas2D.SCREEN_WIDTH - 77, Canvas2D.LOGICAL_HEIGHT - 40, scale, scale);
		int width = Canvas2D.SCREEN_WIDTH;
		// This always comes to 15, whatever the screen width.
		int top = (width - (width - 30)) / 2;
		Image arrows = ResourceBank.getImage(53);
		canvas.drawFrame(arrows, 0, 21, 25, 6, 9);
		// The lower arrow sits 27 pixels above the bottom of the logical height.
		canvas.drawFrame(arrows, 1, 21, 25, 6, screenHeight - 16 - 11);
		canvas.drawScrollText(GameData.helpText, 30, 300, helpLine, 20, top + 20, 50, Canvas2D.rgb(248, 174, 0));
	}

    public final void startApp() {
        System.out.println("start app:");
        isLoading = false;
        paused2 = false;
        input.reset();
        if (!started) {
            started = true;
        }
        game = GirlsBig2Lite.instance;
        // Any exception in this block is printed, and startup goes on with the code below it.
        try {
            paused = true;
            // bestScore2 works as the loading phase; initIfReady does nothing until it reaches 3.
            bestScore2 = 0;
            initialized = false;
            setState(1);
            int[] layoutX = new int[10];
            int[] layoutY = new int[10];
            int[] layoutW = new int[10];
            int[] layoutH = new int[10];
            fillSpriteLayout(layoutX, layoutY, layoutW, layoutH);
            Canvas2D.setSpriteLayout(layoutX, layoutY, layoutW, layoutH);
            InputState.activity = gameView;
            for (int i = 0; i < 30; i++) {
                // All 30 key slots are cleared so no press from before the start carries over.
                input.keyStates[i] = 0;
                input.keyTimes[i] = 0L;
                input.pressCounts[i] = 0;
                input.releaseCounts[i] = 0;
                input.repeatCounts[i] = 0;
            }
            InputState.setScreenWidth(320);
            InputState.setScreenWidth(Canvas2D.DISPLAY_WIDTH);
            InputState.setSpriteLayout(Canvas2D.layoutX, Canvas2D.layoutY, Canvas2D.layoutW, Canvas2D.layoutH);
            configureInput();
            screenWidth = Canvas2D.SCREEN_WIDTH;
            screenHeight = Canvas2D.LOGICAL_HEIGHT;
            soundPlayer.enabled = false;
            soundPlayer.activity = gameView;
            soundPlayer.musicId = com.wagame.GirlsBig2Lite.R.raw.m00;
            new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            new HashMap<>();
            cursor.setInput(input);
            // Entities are cleared here and again after the tables below are built.
            clearEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no "cfg" record, directionDeltas keeps the values it already held.
        int l = directionDeltas.length;
        if (InputState.exists("cfg")) {
            InputState.readRecord(l, directionDeltas);
        }

        finished = directionDeltas[0] == 1;
        byte savedRegion = directionDeltas[1];
        ByteUtil.region = 1;

        volume = directionDeltas[2];
        // A negative saved volume leaves the system music volume unchanged.
        if (volume >= 0) GirlsBig2Lite.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        soundPlayer.init();
        soundPlayer.soundOn = finished;

        Clock.running = false;
        Clock.startTime = 0L;
        Clock.lastTime = 0L;
        Clock.speed = 1L;
        Clock.pauseTime = 0L;
        Clock.elapsed = 0L;
        Clock.offset = 0L;
        Clock.frameCount = 0;
        Clock.speed = 32L;

        Context context = gameView;
        if (ByteUtil.region < 0) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String simLocalCode = tm.getSimCountryIso();
                System.out.println("Locale code:" + simLocalCode);
                if (simLocalCode.equals("tw")) {
                    ByteUtil.region = 1;
                }
            }
        }

        ResourceBank.input = input;
        ResourceBank.canvas = canvas;
        ResourceBank.byteUtil = imageBank;
        // All 2048 image slots are emptied before any loading, so no image from an earlier start
        // is reused.
        for (int i = 0; i < 2048; i++) {
            ResourceBank.images[i] = null;
            ResourceBank.imageData[i] = null;
        }

        for (int i = 0; i < 128; i++) ResourceBank.release(i);

        for (int i = 0; i < 6; i++) ResourceBank.sheets[i] = null;
        for (int i = 0; i < 10; i++) {
            ResourceBank.rawData[i] = null;
        }

        // Luminance weights (11% / 59% / 30%) per 8-bit channel value
        ResourceBank.lumaTable = null;
        // Integer division truncates: at i = 255 the weights are 28, 150 and 76, which sum to 254.
        ResourceBank.lumaTable = new int[3][256];
        for (int i = 0; i < 256; i++) {
            ResourceBank.lumaTable[0][i] = 11 * i / 100;
            ResourceBank.lumaTable[1][i] = 59 * i / 100;
            ResourceBank.lumaTable[2][i] = 30 * i / 100;
        }

        try {
            // Requests a collection after the resource references above are dropped and waits 50
            // ms; any interruption is ignored.
            System.gc();
            Thread.sleep(50L);
        } catch (Exception e) {}
        PlayerInfo.canvas = canvas;
        PlayerInfo.bank = bank;
        audio.mode = 10;
        cursor.setInput(input);
        DialogBox.canvas = canvas;
        DialogBox.bank = bank;
        DialogBox.input = input;
        DialogBox.cursor = cursor;
        DialogBox.byteUtil = imageBank;
        dialog.wx = 3;
        dialog.wy = 3;
        dialog.flags = 0x01000000;
        dialog.label = null;
        aiPlayer.dialog = dialog;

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
        int n = 12;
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
        GameData.aiWeights = new int[n][12];
        pos = 3;
        for (int i = 0; i < n; i++) {
            // Each row starts with a 2-byte field that is skipped, then 12 shorts follow, so a row
            // takes 26 bytes after the count byte.
            pos += 2;
            for (int j = 0; j < 12; j++) {
                GameData.aiWeights[i][j] = InputState.readShort(offset + pos, misc);
                pos += 2;
            }
        }

        offset = InputState.readShort(10, misc);
        // Same unsigned row count and 26-byte row layout as the weight table above.
        n = misc[2 + offset] + 256 & 0xff;
        GameData.aiThresholds = new int[n][12];
        pos = 3;
        for (int i = 0; i < n; i++) {
            pos += 2;
            for (int j = 0; j < 12; j++) {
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
        short k;
        for (int i = 0; i < n; i++) {
            k = InputState.readShort(offset + pos, misc);
            pos += 2;
            // each record must start with the marker 0x1e
            if (k != 0x1e) break;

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

        n = 7;
        offset = InputState.readShort(16, misc);
        pos = 2;
        for (int i = 0; i < n; i++) {
            GameData.colorR[i] = misc[offset + pos];
            // Red, green and blue are three 16-byte blocks, each 16 bytes after the last; only the
            // first 7 entries of each are read.
            GameData.colorG[i] = misc[offset + pos + 16];
            GameData.colorB[i] = misc[offset + pos + 32];
            pos += 1;
        }

        GameData.title = DialogBox.getText(1);
        GameData.subtitle = DialogBox.getText(2);
        DialogBox.getText(3);
        GameData.helpText = DialogBox.getText(5);

        // Texts 10..12 hold 16 entries each, ended by "%Q"; lines within an entry are split by "%N"
        GameData.dialogueLines = new String[3][17][];
        new String();
        new String();
        String[] parts = new String[20];
        for (int set = 0; set < 3; set++) {
            String text = DialogBox.getText(set + 10);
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
        Enemy.bank = bank;

        for (int i = 0; i < 20; i++)
            drawObjects[i] = new Sprite();
        for (int i = 0; i < 104; i++) {
            boards[i] = new Actor2();
            boards[i].state = 0;
        }
        for (int i = 0; i < 104; i++) {
            boards[i] = new Actor2();
        }
        for (int i = 0; i < 13; i++) {
            discardPile[i] = new Actor2();
            discardPile[i].depth = 8;
        }
        leftPanel.canvas = canvas;
        leftPanel.bank = bank;
        gameButtons.canvas = canvas;
        gameButtons.bank = bank;

        for (int i = 0; i < 5; i++) {
            effects[i] = new Effect();
        }
        for (int i = 0; i < 3; i++) {
            backgrounds[i] = new ByteUtil();
            for (int j = 0; j < 3; j++) tiles[i][j] = new Tile();
        }

        cursor.setInput(input);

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
        gameFlow = GirlsBig2Lite.instance.gameFlow;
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
		if (bestScore2 == 3) {
			System.out.println("first init");
			releaseCaches();
			font = new Font();
			logoFade = null;
			initialized = true;
		}
	}
}
