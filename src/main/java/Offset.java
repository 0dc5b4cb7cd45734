/**
 * Both offsets start at 0, and the scene argument is not stored.
 */
final class Offset {
	public int offsetX;
	public int offsetY;

	private Offset(GameScene gameScene, byte unused) {
	}
	Offset(GameScene gameScene) {
		this(gameScene, (byte)0);
	}
}
