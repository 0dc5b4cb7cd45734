import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The splash: AnimationTask grows and shrinks the rings, then fades; once both have run out the
 * timer stops and the display goes to the menu canvas.
 */
public final class AnimationCanvas extends Canvas {
    boolean animating = true;
    int ringStep = 1;
    int ringDirection = 1;
    int holdTicks = 0;
    int fadeStep = 1;
    int fadeDirection = 1;
    int[] ringSizes = {0, 0, 0};
    int[] ringColors = {0, 0, 0};
    private final MaiAnTiem midlet;
    private final Timer timer = new Timer();

    public AnimationCanvas(MaiAnTiem midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        timer.schedule(new AnimationTask(this), 0, 60);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int i = 0; i < ringSizes.length; i++) {
            g.setColor(ringColors[i], ringColors[i], ringColors[i]);
            g.drawArc(getWidth() / 2 - ringSizes[i] / 2, getHeight() / 2 - ringSizes[i] / 2,
                    ringSizes[i], ringSizes[i], 0, 360);
        }
        if (animating && ringStep == 0 && fadeStep == 0) {
            animating = false;
            timer.cancel();
            midlet.display.setCurrent(midlet.sunnetcanvas);
        }
    }
}
