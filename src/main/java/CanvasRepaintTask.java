/*
 * Timer task that asks the given menu canvas to repaint on each run.
 */
import java.util.TimerTask;

final class CanvasRepaintTask extends TimerTask {
	private final MenuCanvas canvas;

	CanvasRepaintTask(MenuCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		canvas.repaint();
	}
}
