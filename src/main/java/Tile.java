/**
 * Stores a byte type and int value, set together by setValues.
 */
final class Tile {
	public byte type;
	public int value;

	public Tile(QuestPanel panel, int t, int v, int f) {
		setValues(t, v, f);
	}

	public final void setValues(int t, int v, int f) {
		type = (byte) t;
		value = v;
	}
}
