package app.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

import graphics.Canvas2D;
import graphics.Clock;
import graphics.Sprite;
import ui.ByteUtil;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static final int[] lookupTable;
    public static String homepageUrl;
    public static Clock soundPlayer2;
    public static SpriteBank spriteBank;
    public static int phase2;
    public static int stepCounter;
    public static int bonus;
    public static int[] bidBuffer;
    public static int[] indexMap;
    public static Canvas2D canvas;
    public int[] roundTotals;
    public int[][] attackStats;
    public int[][] cardLayout;
    public int[][] grid;
    public int barLength;
    public int animStep2;
    public int cardIndex;
    public int drawMode;
    public int extraState;
    public int bonusTotal = 0;
    public int comboTimer = 0;
    public int activeCount = 0;
    public int extraCount = 0;
    public int baseScale = 1;
    public boolean paused = false;
    public int frameTick = 0;
    public boolean finished2 = false;
    public byte animPhase;
    public byte volume = 3;
    public byte cursorCol = 3;
    public int tickCount = 0;
    public GirlsBig2Lite game;
    public ProgressDialog progressDialog;
    public GameState activity;
    public int baseVolume = 0;

    /**
     * Draws one of three screens picked by bonus: the free-mode end window, a bare background, or
     * the stats page for entry indexMap[animPhase].
     */
    public final void drawScreen3() {
        if ((bonus == 4) && (stepCounter >= 2))
        {
            // tile the background across the screen
            Sprite background = SpriteBank.getSprite(104);
            // Tiles step by width minus 2 so neighbours overlap by 2 px, and the +1 covers the
            // leftover strip: a 480 px screen with a 100 px tile gives 480/98 = 4, plus 1, so 5
            // tiles reaching x = 490.
            for (int i = 0; i < Canvas2D.width / (background.width() - 2) + 1; i++)
            {
                canvas.drawBitmap(background, (background.width() - 2) * i, 0);
            }
            // The clamp writes back to the field, so barLength stays at least 3 on later frames
            // too.
            if(barLength < 3) barLength = 3;
            // Each bar unit is 21 px wide, and the window is centred: with width 480 and barLength
            // 10, x = (480 - 210) / 2 = 135.
            DialogBox.drawWindow(((Canvas2D.width - (21 * barLength)) / 2), ((Canvas2D.height - 90) / 2), barLength, 5, 0, 0x12);

            // The closing text only appears once the window is longer than 6 units.
            if(barLength > 6) {
                int textX = ((Canvas2D.width - Canvas2D.measureText("自由模式結束")) / 2);
                canvas.drawText("自由模式結束", (textX + 5), ((Canvas2D.height - 20) / 2), Canvas2D.packColor(250, 250, 250), Canvas2D.packColor(0, 0, 255));
            }
            return;
        }
        // Bonus 10 clears to colour 0 instead of drawing the tiled background.
        if((((bonus == 8) || (bonus == 10))) || (bonus == 11))
        {
            if(bonus == 10) {
                canvas.fillRect(0, 0, Canvas2D.width, Canvas2D.height, 0);
            }
            else {
                Sprite background = SpriteBank.getSprite(104);
                for (int i = 0; i < (Canvas2D.width / (background.width() - 2)) + 1; i++) {
                    canvas.drawBitmap(background, (background.width() - 2) * i, 0);
                }
            }
        }
        else {
            // animPhase of -1 skips the whole page, background included, and keeps indexMap from
            // being read at -1.
            if(animPhase == -1) {
                return;
            }
            // An indexMap entry of 0 keeps style 0. A positive entry n becomes bidBuffer[n - 1] +
            // 1, so entry 2 reads bidBuffer[1].
            int style = indexMap[animPhase];
            if(style > 0) {
                style = bidBuffer[style - 1] + 1;
            }
            Sprite background = SpriteBank.getSprite(104);
            for(int i = 0; i < (Canvas2D.width / (background.width() - 2)) + 1; ++i) {
                canvas.drawBitmap(background, (background.width() - 2) * i, 0);
            }
            Sprite panel = SpriteBank.getSprite(102);
            canvas.drawBitmap(panel, 0, 0);
            Sprite title = SpriteBank.getSprite(98);
            canvas.drawBitmap(title, 6, 1);
            Sprite header = SpriteBank.getSprite(103);
            canvas.drawBitmap(header, Canvas2D.width - header.width(), 0xe);
            int cellX = (Canvas2D.width - (header.width() / 2)) - 23;
            if (style == 4) {
                cellX -= 8;
            }

            int cell = style + 1;
            SpriteBank.drawCell(cell, 2, cellX, 2, 0);
            int totalX = roundTotals[1];
            SpriteBank.drawCell(cell, 15, totalX, Canvas2D.height, 0);
            int halfWidth = Canvas2D.width >> 1;
            // six rows of framed cells
            for(int row = 0; row < 6; row++) {
                Sprite frame = SpriteBank.getSprite(110);
                // Rows sit 35 px apart, from y = 35 to y = 210, which lines up with the stat label
                // rows at 38 to 213.
                int rowY = (row * 35) + 35;
                canvas.drawRegion(frame, 0, 0, 25, 29, halfWidth, rowY);
                // Each row is a 25 px left cap and then 11 copies of the frame's middle, 24 px
                // each, starting at x = halfWidth + 8. That gives 8 + 264 = 272 px per row.
                for(int col = 0; col < 0xb; ++col) {
                    canvas.drawRegion(frame, 13, 0, 24, 29, (col * 24) + halfWidth + 8, rowY);
                }
            }
            Sprite corner = SpriteBank.getSprite(105);
            canvas.drawBitmap(corner, ((Canvas2D.width - corner.width()) - 4), ((Canvas2D.height - corner.height()) - 10));
            int statsX = (Canvas2D.width >> 1) + 40;
            Sprite firstLabel = SpriteBank.getSprite(85);
            canvas.drawBitmap(firstLabel, statsX, 38);
            int firstValue = attackStats[indexMap[animPhase]][0];
            // A negative value is drawn with 2 digits, shifted 12 px right, so it lines up with
            // the 3-digit positive form.
            if(firstValue < 0) {
                ByteUtil.drawSmallNumber(statsX + 100 + 12, 40, 2, firstValue, 1, canvas, spriteBank);
            } else {
                ByteUtil.drawSmallNumber(statsX + 100, 40, 3, firstValue, 2, canvas, spriteBank);
            }
            Sprite secondLabel = SpriteBank.getSprite(86);
            canvas.drawBitmap(secondLabel, statsX, 73);
            int valueX = statsX + 100;
            int numberX = valueX + 48;
            ByteUtil.drawNumber(numberX, 75, Math.abs(attackStats[indexMap[animPhase]][1]), 0, 5, canvas, spriteBank);
            Sprite thirdLabel = SpriteBank.getSprite(87);
            canvas.drawBitmap(thirdLabel, statsX, 108);
            ByteUtil.drawNumber(numberX, 110, Math.abs(grid[indexMap[animPhase]][0]), 0, 5, canvas, spriteBank);
            Sprite fourthLabel = SpriteBank.getSprite(88);
            canvas.drawBitmap(fourthLabel, statsX, 143);
            ByteUtil.drawNumber(numberX, 145, Math.abs(grid[indexMap[animPhase]][1]), 0, 5, canvas, spriteBank);
            Sprite fifthLabel = SpriteBank.getSprite(89);
            canvas.drawBitmap(fifthLabel, statsX, 178);
            ByteUtil.drawNumber(numberX, 180, Math.abs(grid[indexMap[animPhase]][2]), 0, 5, canvas, spriteBank);
            Sprite sixthLabel = SpriteBank.getSprite(90);
            canvas.drawBitmap(sixthLabel, statsX, 213);
            int layoutValue = cardLayout[indexMap[animPhase]][0];
            if(layoutValue < 0) {
                ByteUtil.drawSmallNumber(valueX + 12, 215, 2, layoutValue, 1, canvas, spriteBank);
            }
            else {
                ByteUtil.drawSmallNumber(valueX, 215, 3, layoutValue, 2, canvas, spriteBank);
            }

            if(cardIndex == 1) {
                // bottom buttons pulse, top buttons stay still
                Sprite button = SpriteBank.getSprite(279);
                // For animStep2 from 0 to 3, alpha runs 255, 175, 95, 15 while scale runs 1.0,
                // 1.2, 1.4, 1.6, so the button fades as it grows.
                canvas.setAlpha(255 - (animStep2 * 80));
                int buttonY = (Canvas2D.height - button.height()) - 12;
                float scale = animStep2 * 0.2F + 1.0F;
                canvas.drawScaled(button, 3, buttonY, scale, scale);
                // Alpha is reset after every pulsed draw; otherwise every later sprite would
                // inherit the fade.
                canvas.setAlpha(255);

                if(animPhase == 3) {
                    Sprite label = SpriteBank.getSprite(92);
                    canvas.setAlpha(255 - (animStep2 * 80));
                    int labelY = Canvas2D.height - 40;
                    float labelScale = animStep2 * 0.2F + 1.0F;
                    canvas.drawScaled(label, 33, labelY, labelScale, labelScale);
                    canvas.setAlpha(255);
                }
                else {
                    Sprite label = SpriteBank.getSprite(91);
                    canvas.setAlpha(255 - (animStep2 * 80));
                    int labelY = Canvas2D.height - 40;
                    float labelScale = animStep2 * 0.2F + 1.0F;
                    canvas.drawScaled(label, 23, labelY, labelScale, labelScale);
                    canvas.setAlpha(255);
                }

                // With cardIndex 1 the top button shows only below phase 3; in the other branch it
                // is always drawn.
                if(animPhase < 3) {
                    Sprite topButton = SpriteBank.getSprite(279);
                    canvas.drawBitmap(topButton, 3, 60);
                    Sprite topLabel = SpriteBank.getSprite(92);
                    canvas.drawBitmap(topLabel, 33, 60);
                }
            }
            else {
                // bottom buttons stay still, top buttons pulse
                Sprite button = SpriteBank.getSprite(279);
                canvas.drawBitmap(button, 3, ((Canvas2D.height - button.height()) - 12));
                if(animPhase == 3) {
                    Sprite label = SpriteBank.getSprite(92);
                    canvas.drawBitmap(label, 33, (Canvas2D.height - 40));
                }
                else {
                    Sprite label = SpriteBank.getSprite(91);
                    canvas.drawBitmap(label, 23, (Canvas2D.height - 40));
                }
                Sprite topButton = SpriteBank.getSprite(279);
                Sprite topLabel = SpriteBank.getSprite(92);
                canvas.setAlpha((255 - (animStep2 * 80)));
                float scale = animStep2 * 0.2F + 1.0F;
                canvas.drawScaled(topButton, 3, 60, scale, scale);
                float labelScale = animStep2 * 0.2F + 1.0F;
                canvas.drawScaled(topLabel, 33, 60, labelScale, labelScale);
                canvas.setAlpha(255);
            }

            int lastValue = cardLayout[indexMap[animPhase]][1];
            // 382 is 370 + 12, the same right shift used for negative values above.
            if(lastValue < 0) {
                ByteUtil.drawSmallNumber(382, (Canvas2D.height - 40), 2, lastValue, 1, canvas, spriteBank);
            }
            else {
                ByteUtil.drawSmallNumber(370, (Canvas2D.height - 40), 3, lastValue, 0, canvas, spriteBank);
            }
        }
    }

    /**
     * A non-static inner class, so each instance needs an enclosing GameRenderer.
     */
    public final class Buffers {
        public int count;
        public int[] xs = new int[3];
        public int[] ys = new int[3];
        public int[][] cards = new int[3][5];
        public int[] colors = new int[3];
        public int[] cells = new int[13];
    }
}
