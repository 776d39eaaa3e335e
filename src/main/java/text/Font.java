/*
 * A plain mutable holder for the two per-round numbers that ByteUtil.prepareRound fills and
 * TableView displays.
 */
package text;

/**
 * The rules of the round being played, kept with the save: the stake and the value of one card
 * left in hand. ByteUtil.prepareRound sets them when a round starts.
 */
public final class Font {
    /** Stake of the round (save offset 149). */
    public int stake;
    /** Points one card left in hand costs (save offset 153). */
    public int cardValue;

    public Font() {
    }
}
