/*
 * Static tables shared by the renderer and its AI, plus one instance field for the opponents'
 * dialog window. Per-opponent tables have OPPONENTS entries and per-stage tables have STAGES
 * entries. The misc.dat arrays and the texts without an initialiser stay null until startApp fills
 * them, so nothing may read them before it runs. The tables with initialisers (comboTable,
 * startingScores, tileRowOf, tileLayouts) are ready when the class loads.
 */
package app.render;

import engine.Canvas2D;

/**
 * The game's tables. startApp fills the misc.dat tables (the opponents' AI chances among them)
 * and the message texts; the stage tables and the placeholder texts are set here. Tables indexed
 * by an opponent have 7 entries (one per opponent), tables indexed by the stage (stageIndex) have 12.
 */
public final class GameData {
    /**
     * Seven opponents; this sizes every per-opponent table below.
     */
    public static final int OPPONENTS = 7;
    /**
     * Twelve stages; this sizes every per-stage table below.
     */
    public static final int STAGES = 12;

    // ---- misc.dat (filled by startApp, layout in its comments) ----
    /** Section 0: five values; header[0] is the base value, header[2] the best score. */
    public static int[] header;
    public static int baseValue;
    /** Sections 1..3: a value per stage. */
    public static int[] scoreRates;
    public static int[] winRates;
    public static int[] bonusRates;
    /**
     * Sections 4 and 5, [opponent][stage], chances in percent compared with randomInt(100):
     * that a following seat acts in a frame (it waits otherwise), and that a leading seat scans
     * comboTable from the end (singles first).
     */
    public static int[][] playChance;
    /**
     * Rows are opponents and columns are stages, so playChance[2][5] is the third opponent on the
     * sixth stage.
     */
    public static int[][] aiThresholds;
    /** Section 6: three x/y byte pairs per record. */
    public static byte[][] pointsX;
    /**
     * Index for index, pointsY pairs with pointsX: point k of record r is pointsX[r][k],
     * pointsY[r][k].
     */
    public static byte[][] pointsY;
    /** Section 7: eight signed bytes. */
    public static int[] stageFlags;
    /**
     * Section 8, [opponent], chances in percent: that every remaining card counts as a single
     * candidate; a roll above keepTwoChance keeps a single two back; that the lowest candidate is
     * played instead of the highest. startApp writes into these.
     */
    public static byte[] singleTwoChance = new byte[OPPONENTS];
    /**
     * These are bytes, so each chance must lie in -128..127, which holds the percent range 0..100.
     */
    public static byte[] keepTwoChance = new byte[OPPONENTS];
    public static byte[] lowestChance = new byte[OPPONENTS];

    // ---- message texts (filled by startApp) ----
    public static String title;
    public static String subtitle;
    /** The help screen's text. */
    public static String helpText;
    /** Texts 10..12: [set][entry][line]. */
    public static String[][][] dialogueLines;
    /** Text of the story's intro window: two pages, %P ends the first (drawIntro reads the codes). */
    public static String introText = "Intro, page 1.%PIntro, page 2.";
    /** Text scrolled at the ending. */
    public static String endingText = "The end.";

    // ---- opponents' AI ----
    /**
     * Pairs of (kind, cards per combination) from the weakest kind to the strongest, compareOrder's
     * walk with singles first; the cards per combination are comboSizeByKind[kind]. Every kind is
     * listed, so a seat can follow any play. playComputerSeat returns 2^x for a play of entry x, so four
     * of a kind plus one (x = 7) gives 128 and a straight flush (x = 8) 256, as its bomb fallback.
     */
    public static int[] comboTable = {
        8, 1,
        0, 2,
        5, 4,
        1, 3,
        4, 5,
        3, 5,
        6, 5,
        2, 5,
        7, 5,
    };

    // ---- stage and progress tables ----
    /** [stage]: every seat's total when the stage starts afresh. */
    public static int[] startingScores = filled(STAGES, 100);
    /** Option values; only index 2 is read. */
    public static int[] options = new int[3];
    /** Reward values; only index 2 is read. */
    public static int[] rewards = new int[3];
    /** [opponent]: how often each opponent was replaced (7 bytes of the "save" record). */
    public static byte[] replacementCounts = new byte[OPPONENTS];
    /** [opponent - 2 of the cut-in character]: positive once the opponent's second pose is open. */
    public static int[] unlockFlags = new int[OPPONENTS];
    /** [opponent]: the tile row (0..2) of the opponent. */
    public static int[] tileRowOf = {0, 1, 2, 0, 1, 2, 0};
    /** [row][column]: the slots of each tile; updateStageScreen sizes the 3x3 tiles from columns 10..12. */
    public static int[][][] tileLayouts = new int[3][13][3];

    /** The dialog window the opponents speak in. */
    public MessageBundle dialog;

    /**
     * The only instance state is dialog; every table is static and shared by all instances.
     */
    public GameData() {
    }

    /** Number of lines of the help text when it is wrapped at wrapWidth. */
    public static int helpLineCount(int wrapWidth) {
        // Wraps helpText at wrapWidth and counts the lines, so startApp must have set helpText
        // first.
        return Canvas2D.measureLines(wrapWidth, helpText);
    }

    /**
     * Builds a table of the given length with every entry equal to value; startingScores uses it
     * to give every stage a start of 100.
     */
    private static int[] filled(int length, int value) {
        int[] table = new int[length];
        java.util.Arrays.fill(table, value);
        return table;
    }
}
