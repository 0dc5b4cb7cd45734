/*
 * Models one growth slot that fills up over repeated update calls, drawn with three stacked
 * sprites: a base that is always shown, a main sprite for the growth frame, and an effect sprite
 * shown while active. Stage -1 means empty. From 0 the stage climbs toward 100, while charge
 * refills toward 100 and energy and timer drain under load. When timer reaches zero the slot is
 * cleared. save and load serialize the state in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class Bubble {
    /**
     * Reset to 100 by reset, respawn and deactivate. Below 70, each drain also lowers timer, and
     * below 50 update switches the main sprite to the alternate frame sequence.
     */
    private byte energy;
    /**
     * Countdown that clears the slot (stage -1, inactive) once it reaches zero in update or
     * tickDown.
     */
    private byte timer;
    /**
     * -1 means empty with the main sprite hidden. Values 0 to 100 are growth, and only 0, 25, 35,
     * 75 and 100 change the shown frame.
     */
    public byte stage;
    /**
     * Climbs by one per charge step up to 100; at 100 the base sprite shows its full frame.
     */
    public byte charge;
    private Sprite mainSprite;
    private Sprite effectSprite;
    public boolean active;
    private Sprite baseSprite;
    private int[] frameSeq;
    private int[] altFrameSeq;
    private Random random;
    /**
     * Wraps to 0 at 100000, which is a multiple of 5, 20 and 100, so those cadences stay in step
     * across the wrap.
     */
    private int tick;
    private GameCanvas game;
    /**
     * Static, so it slows charging for every bubble at once: one point per 30 ticks instead of per
     * 5.
     */
    static boolean slowMode = false;
    private boolean pending;

    public Bubble(GameCanvas canvas, int x, int y) {
        active = false;
        pending = false;
        random = canvas.random;
        game = canvas;
        try {
			frameSeq = canvas.itemSets[0];
			altFrameSeq = canvas.itemSets[1];
			mainSprite = new Sprite(canvas.images[0], 22, 22);
			mainSprite.setFrameSequence(frameSeq);

			effectSprite = new Sprite(canvas.images[1], 28, 12);
			effectSprite.setFrameSequence(new int[] {
				0, 0, 0, 1, 1, 1
			});
			// The base image is cut into two frames side by side. Sequence {1, 0} means sequence
			// index 0 shows image frame 1.
			baseSprite = new Sprite(canvas.images[2], canvas.images[2].getWidth() / 2, canvas.images[2].getHeight());
			baseSprite.setFrameSequence(new int[] {
				1, 0
			});
		} catch(Exception ignored) { }
        // Starts empty but fully charged; the base frame is corrected by the first charge step in
        // update.
        charge = 100;
        stage = -1;
        mainSprite.setVisible(false);
        effectSprite.setVisible(false);
        baseSprite.setVisible(true);
        baseSprite.setFrame(0);
        baseSprite.setPosition(x, y);
        // Main and effect sprites sit at fixed offsets from the base's top-left corner.
        mainSprite.setPosition(x + 5, y + 5);
        effectSprite.setPosition(x + 2, y + 8);
    }

    /**
     * Builds a bubble from an existing one, sharing its random source, canvas and frame sequences
     * and copying its sprites, then places it at x, y.
     */
    public Bubble(Bubble bubble, int x, int y) {
        active = false;
        pending = false;
        mainSprite = new Sprite(bubble.mainSprite);
        effectSprite = new Sprite(bubble.effectSprite);
        baseSprite = new Sprite(bubble.baseSprite);
        random = bubble.random;
        charge = 100;
        stage = -1;
        game = bubble.game;
        frameSeq = bubble.frameSeq;
        altFrameSeq = bubble.altFrameSeq;
        mainSprite.setVisible(false);
        effectSprite.setVisible(false);
        baseSprite.setFrame(0);
        baseSprite.setPosition(x, y);
        mainSprite.setPosition(x + 5, y + 5);
        effectSprite.setPosition(x + 2, y + 8);
}
	
	/**
	 * Writes four bytes, a boolean and two ints; load reads them back in exactly this order.
	 */
	public final void save(DataOutputStream dataoutputstream) {
		try {
			dataoutputstream.writeByte(charge);
			dataoutputstream.writeByte(stage);
			dataoutputstream.writeByte(energy);
			dataoutputstream.writeByte(timer);
			dataoutputstream.writeBoolean(active);
			dataoutputstream.writeInt(tick);
			dataoutputstream.writeInt(mainSprite.getFrame());
		} catch(Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	public final void load(DataInputStream datainputstream) {
		try {
			charge = datainputstream.readByte();
			stage = datainputstream.readByte();
			energy = datainputstream.readByte();
			timer = datainputstream.readByte();
			active = datainputstream.readBoolean();
			tick = datainputstream.readInt();
			// Visibility is not saved, so it is rebuilt from the loaded fields.
			if(active)
				effectSprite.setVisible(true);
			if(stage != -1)
				mainSprite.setVisible(true);
			if(charge == 100)
				baseSprite.setFrame(1);
			mainSprite.setFrame(datainputstream.readInt());
		} catch(Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Lowers timer without going below 0. Returns true and clears the slot whenever timer is then
	 * 0, including when it already was.
	 */
	public final boolean tickDown() {
		timer = (byte)Math.max(timer - 1, 0);
		if(timer == 0) {
			stage = -1;
			active = false;
			effectSprite.setVisible(false);
			return true;
		} else { return false; }
	}
	   
    public final int getTop()
    {
        return baseSprite.getY();
    }
    
    public final int getBottom()
    {
        return baseSprite.getY() + baseSprite.getHeight();
    }

    public final int getLeft()
    {
        return baseSprite.getX();
    }
    
    public final int getRight()
    {
        return baseSprite.getX() + baseSprite.getWidth();
    }

    public final int getCenterX()
    {
        return baseSprite.getX() + baseSprite.getWidth() / 2;
    }
    
    public final int getCenterY()
    {
        return baseSprite.getY() + baseSprite.getHeight() / 2;
    }

    /**
     * Strict comparisons, so points on the base sprite's edge are outside.
     */
    public final boolean contains(int x, int y) {
        if(x > baseSprite.getX() && x < getRight())
            if(y > baseSprite.getY() && y < getBottom())
                return true;
        return false;
    }

    /**
     * Later appended layers go underneath in a LayerManager, so the effect draws on top, then
     * main, then base.
     */
    public final void appendSprites(LayerManager layermanager)
    {
        if(effectSprite.isVisible())
            layermanager.append(effectSprite);
        if(mainSprite.isVisible())
            layermanager.append(mainSprite);
        layermanager.append(baseSprite);
    }

    /**
     * Charge restarts at a random 0 to 29. setFrameSequence resets the frame to 0, so the current
     * frame is saved and restored.
     */
    public final void respawn() {
        charge = (byte)random.nextInt(30);
        baseSprite.setFrame(0);
        energy = 100;
        timer = 100;
        int frame = mainSprite.getFrame();
        mainSprite.setFrameSequence(frameSeq);
        mainSprite.setFrame(frame);
    }

    public final void deactivate() {
        if(active) {
            active = false;
            effectSprite.setVisible(false);
            energy = 100;
            timer = 100;
            int frame = mainSprite.getFrame();
            mainSprite.setFrameSequence(frameSeq);
            mainSprite.setFrame(frame);
        }
    }
    
    public final void reset() {
        pending = false;
		stage = 0;
        energy = 100;
        timer = 100;
    }

	public final int dismiss() {
        stage = -1;
        game.showTip(12);
        return 1;
    }
    
    /**
     * Zero charge puts the base back on its empty frame until charging reaches 100 again.
     */
    public final void hide() {
        stage = -1;
        active = false;
        effectSprite.setVisible(false);
        charge = 0;
        baseSprite.setFrame(0);
    }

    /**
     * Succeeds only while the main sprite is visible, that is, while the slot held a stage at the
     * last update.
     */
    public final boolean tryActivate() {
        if(mainSprite.isVisible()) {
            active = true;
            effectSprite.setVisible(true);
            return true;
        }
		return false;
    }
    
    /**
     * Stage grows once per 20 ticks: at tick%20==0 when energy is below 100, otherwise at
     * tick%20==10. Going from 0 to 100 therefore takes about 2000 ticks.
     */
    public final void update() {
        tick++;
        if(tick == 100000)
            tick = 0;
        // The effect animation advances on every third tick while active.
        if(active && tick % 3 == 0)
            effectSprite.nextFrame();
        switch(stage) {
        default:
            break;

        case -1:
            mainSprite.setVisible(false);
            break;

        case 0:
            mainSprite.setFrameSequence(frameSeq);
            mainSprite.setFrame(0);
            mainSprite.setVisible(true);
            break;

        case 25:
            mainSprite.setFrame(1);
            break;

        case 35:
            mainSprite.setFrame(2);
            break;

        case 75:
            mainSprite.setFrame(3);
            break;

        case 100:
            mainSprite.setFrame(4);
            break;
        }
        if(tick % 5 == 0) {
            if(!slowMode)
                charge = (byte)Math.min(charge + 1, 100);
            else
            if(tick % 30 == 0)
                charge = (byte)Math.min(charge + 1, 100);
            // While growing at full charge, tip 4 is requested on every charge step.
            if(charge == 100) {
                baseSprite.setFrame(1);
                if(stage != -1)
                    game.showTip(4);
            }
            if(stage == -1)
                return;
            // Each charge step, full charge and being active each cost one energy point, so up to
            // two per step.
            if(charge == 100) {
                energy--;
                if(energy < 70)
                    timer = (byte)Math.max(timer - 1, 0);
            }
            if(active) {
                energy--;
                if(energy < 70)
                    timer = (byte)Math.max(timer - 1, 0);
            }
            // Every 100 ticks, energy below 25 loses one more point; otherwise it recovers one, up
            // to 100.
            if(tick % 100 == 0) {
                if(energy < 25)
                    energy--;
                else
                    energy = (byte)Math.min(100, energy + 1);
            }
            if(energy < 100) {
                if(tick % 20 == 0)
                    stage = (byte)Math.min(stage + 1, 100);
            } else
            if((tick + 10) % 20 == 0)
                stage = (byte)Math.min(stage + 1, 100);
        }
        if(stage == -1)
            return;
        if(timer == 0) {
            stage = -1;
            active = false;
            effectSprite.setVisible(false);
            return;
        }
        // Swaps the sequence by energy level and keeps the frame index across the reset that
        // setFrameSequence causes.
        if(energy < 50) {
            byte frame = (byte)mainSprite.getFrame();
            mainSprite.setFrameSequence(altFrameSeq);
            mainSprite.setFrame(frame);
        } else {
            byte frame = (byte)mainSprite.getFrame();
            mainSprite.setFrameSequence(frameSeq);
            mainSprite.setFrame(frame);
        }
    }

    public final boolean isReady() {
        if(stage == 100)
            return true;
        else
            return false;
	}

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
