/*
 * Each timer tick drives a two-phase ring animation on the shared AnimationCanvas, reading and
 * writing its animating, ringStep, ringDirection, holdTicks, fadeStep and fadeDirection fields.
 * While ringStep is positive, ringSizes and ringColors grow one step per tick, hold at step 11 and
 * then shrink back. The fadeStep phase runs only once ringStep is no longer positive, and it
 * climbs to 10 and then descends. Every tick that finds animating set ends with a full-canvas
 * repaint.
 */
import java.util.TimerTask;

final class AnimationTask extends TimerTask {

    private final AnimationCanvas canvas;

    AnimationTask(AnimationCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public final void run() {
        if (canvas.animating) {
            if (canvas.ringStep > 0) {
                if (canvas.ringStep <= 11 && canvas.ringDirection > 0) {
                    // At step 1 the sizes are {50, 15, 0} and every color entry is 50. At step 11
                    // they are {250, 165, 0} and 250.
                    canvas.ringSizes = new int[]{20 * canvas.ringStep + 30, 15 * canvas.ringStep, 0};
                    canvas.ringColors = new int[]{20 * canvas.ringStep + 30, 20 * canvas.ringStep + 30, 20 * canvas.ringStep + 30};
                    if (canvas.ringStep < 11) {
                        canvas.ringStep++;
                    }
                    // ringStep stops at 11, so this branch runs on each tick and counts holdTicks
                    // up to 10. The tick after that flips ringDirection, and the next tick takes
                    // the shrinking branch.
                    if (canvas.ringStep == 11) {
                        if (canvas.holdTicks < 10) {
                            canvas.holdTicks++;
                        } else {
                            canvas.ringDirection = -1;
                        }
                    }
                } else if (canvas.ringStep > 0 && canvas.ringDirection < 0) {
                    canvas.ringStep--;
                    canvas.ringSizes = new int[]{20 * canvas.ringStep + 30, 15 * canvas.ringStep, 0};
                    canvas.ringColors = new int[]{20 * canvas.ringStep + 30, 20 * canvas.ringStep + 30, 20 * canvas.ringStep + 30};
                }
            } else if (canvas.fadeStep > 0) {
                if (canvas.fadeStep < 10 && canvas.fadeDirection > 0) {
                    // The arrays are set from the value before the increment, so the largest
                    // fadeStep drawn is 9, giving sizes {255, 225, 0}. The descent then redraws
                    // each step from 9 down to 0.
                    canvas.ringSizes = new int[]{25 * canvas.fadeStep + 30, 25 * canvas.fadeStep, 0};
                    canvas.ringColors = new int[]{25 * canvas.fadeStep + 30, 25 * canvas.fadeStep + 30, 25 * canvas.fadeStep + 30};
                    canvas.fadeStep++;
                    if (canvas.fadeStep == 10) {
                        canvas.fadeDirection = -1;
                    }
                } else if (canvas.fadeStep > 0 && canvas.fadeDirection < 0) {
                    canvas.fadeStep--;
                    canvas.ringSizes = new int[]{25 * canvas.fadeStep + 30, 25 * canvas.fadeStep, 0};
                    canvas.ringColors = new int[]{25 * canvas.fadeStep + 30, 25 * canvas.fadeStep + 30, 25 * canvas.fadeStep + 30};
                }
            }
            canvas.repaint(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }
}
