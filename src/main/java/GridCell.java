/**
 * Pairs a column and a row, each narrowed to a signed byte.
 */
final class GridCell {
    byte col;
    byte row;

    GridCell(QuestPanel questPanel, int col, int row) {
        this.col = (byte) col;
        this.row = (byte) row;
    }
}
