package app.render;

import engine.Canvas2D;

/**
 * The game's tables. startApp fills the misc.dat tables and the message texts; the opponents'
 * AI tables, the stage tables and the placeholder texts are set here. Tables indexed by an
 * opponent have 7 entries (one per opponent), tables indexed by the stage (bankerScore) have 12.
 */
public final class GameData {
    public static final int OPPONENTS = 7;
    public static final int STAGES = 12;

    // ---- misc.dat (filled by startApp, layout in its comments) ----
    /** Section 0: five values; header[0] is the base value, header[2] the best score. */
    public static int[] header;
    public static int baseValue;
    /** Sections 1..3: a value per stage. */
    public static int[] scoreRates;
    public static int[] winRates;
    public static int[] bonusRates;
    /** Sections 4 and 5: one row of 12 per opponent. */
    public static int[][] aiWeights;
    public static int[][] aiThresholds;
    /** Section 6: three x/y byte pairs per record. */
    public static byte[][] pointsX;
    public static byte[][] pointsY;
    /** Section 7: eight signed bytes. */
    public static int[] stageFlags;
    /** Section 8: three blocks of which the first 7 bytes are read; startApp writes into these. */
    public static byte[] colorR = new byte[OPPONENTS];
    public static byte[] colorG = new byte[OPPONENTS];
    public static byte[] colorB = new byte[OPPONENTS];

    // ---- message texts (filled by startApp) ----
    public static String title;
    public static String subtitle;
    /** The help screen's text. */
    public static String helpText;
    /** Texts 10..12: [set][entry][line]. */
    public static String[][][] dialogueLines;
    /** Text of the story's intro window. */
    public static String introText = "Intro.";
    /** Text scrolled at the ending. */
    public static String hintText = "The end.";

    // ---- opponents' AI: chances in percent, compared with randomInt(100) ----
    /** [opponent][stage]: chance that a following seat acts in a frame (it waits otherwise). */
    public static int[][] playChance = filled(OPPONENTS, STAGES, 60);
    /** [opponent][stage]: chance that a leading seat scans comboTable from the end (singles first). */
    public static int[][] smallFirstChance = filled(OPPONENTS, STAGES, 50);
    /** [opponent]: chance that every remaining card counts as a single candidate. */
    public static int[] singleTwoChance = {10, 10, 10, 10, 10, 10, 10};
    /** [opponent]: a roll above it keeps a single two back. */
    public static int[] keepTwoChance = {50, 50, 50, 50, 50, 50, 50};
    /** [opponent]: chance of playing the lowest candidate instead of the highest. */
    public static int[] lowestChance = {70, 70, 70, 70, 70, 70, 70};
    /**
     * Pairs of (kind, cards per combination), strongest kind first; the cards per combination are
     * altIndexOrder[kind]. Every kind is listed, so a seat can follow any play.
     */
    public static int[] comboTable = {
        7, 5,
        2, 5,
        6, 5,
        3, 5,
        4, 5,
        1, 3,
        5, 4,
        0, 2,
        8, 1,
    };

    // ---- stage and progress tables ----
    /** [stage]: every seat's total when the stage starts afresh. */
    public static int[] startingScores = filled(STAGES, 100);
    /** Option values; only index 2 is read. */
    public static int[] options = new int[3];
    /** Reward values; only index 2 is read. */
    public static int[] rewards = new int[3];
    /** [opponent]: how often each opponent was replaced (7 bytes of the "save" record). */
    public static byte[] counts = new byte[OPPONENTS];
    /** [opponent - 2 of the cut-in character]: positive once the opponent's second pose is open. */
    public static int[] unlockFlags = new int[OPPONENTS];
    /** [opponent]: the tile row (0..2) of the opponent. */
    public static int[] suitOf = {0, 1, 2, 0, 1, 2, 0};
    /** [row][column]: the slots of each tile; tick sizes the 3x3 tiles from columns 10..12. */
    public static int[][][] pileLayouts = new int[3][13][3];

    /** The dialog window the opponents speak in. */
    public MessageBundle dialog;

    public GameData() {
    }

    /** Number of lines of the help text when it is wrapped at wrapWidth. */
    public static int helpLineCount(int wrapWidth) {
        return Canvas2D.measureLines(wrapWidth, helpText);
    }

    private static int[] filled(int length, int value) {
        int[] table = new int[length];
        java.util.Arrays.fill(table, value);
        return table;
    }

    private static int[][] filled(int rows, int columns, int value) {
        int[][] table = new int[rows][];
        for (int i = 0; i < rows; i++) {
            table[i] = filled(columns, value);
        }
        return table;
    }
}
