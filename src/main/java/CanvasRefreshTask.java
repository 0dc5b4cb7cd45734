import java.util.TimerTask;

/**
 * Keeps the canvas it repaints; the caller does the scheduling.
 */
final class CanvasRefreshTask extends TimerTask {
	private final MenuCanvas canvas;

	CanvasRefreshTask(MenuCanvas canvas) {
		this.canvas = canvas;
	}

	// Repaints the canvas on each timer tick
	public final void run() {
		canvas.repaint();
	}
}
