/*
 * Animates a mole that sits in one hole of a flat array of x,y pairs. It marks its hole by
 * overwriting that x with -1 and writes the x back when it leaves. Each update advances the
 * animation; when the player's chaser overlaps the anchor sprite, it reports the hit through
 * game.handleAction with the mole's slot and starts a 12-tick hit animation. An idle timeout of
 * 500 updates starts the same animation without reporting anything. When the hit timer runs out,
 * the mole jumps to another random free hole.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.game.Sprite;

public final class Mole extends Actor {
    /**
     * Stores pairs with x at 2i and y at 2i+1; an x of -1 marks an occupied hole.
     */
    int[] holes;
    private GameCanvas game;
    private Chaser hitChecker;
    private int currentHole = -1;
    /**
     * Counts every visible update, including those during a hit.
     */
    private int idleTicks = 0;
    /**
     * -1 means idle and hittable; 12 down to 1 means the hit animation is running.
     */
    private byte hitTimer;
    private int[] idleFrames;
    private int[] hitFrames;
    private Random random;
    private byte slot;

    public Mole(GameCanvas game, int[] holes, int slot) {
        this.game = game;
        this.random = game.random;
        this.hitChecker = game.player;
        this.slot = (byte) slot;
        this.holes = holes;
        this.sprite = new Sprite(game.images[0], 20, 20);
        this.anchor = new Sprite(game.images[6]);
        // Each slot owns two consecutive frame sets: slot 2, for example, uses set 4 (idle) and
        // set 5 (hit).
        this.idleFrames = game.frameSets[this.slot << 1];
        this.hitFrames = game.frameSets[(this.slot << 1) + 1];
        this.width = this.sprite.getWidth();
        this.height = this.sprite.getHeight() * 3 / 2;
        // currentHole is still -1, so this first move releases no hole.
        this.moveToRandomHole();
        this.hitTimer = (byte) -1;
    }

    public final void writeState(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(this.slot);
        dataOutputStream.writeInt(this.currentHole);
        dataOutputStream.writeByte(this.hitTimer);
        dataOutputStream.writeInt(this.posX);
        dataOutputStream.writeInt(this.posY);
    }

    /**
     * Reads fields in the order writeState writes them, and picks the frame sequence from
     * hitTimer. Any failure, including the checked IOException, is rethrown unchecked.
     */
    public final void readState(DataInputStream dataInputStream, int[][] sequenceBank) {
        try {
            this.slot = dataInputStream.readByte();
            this.idleFrames = sequenceBank[this.slot << 1];
            this.hitFrames = sequenceBank[(this.slot << 1) + 1];
            this.currentHole = dataInputStream.readInt();
            this.hitTimer = dataInputStream.readByte();
            this.posX = dataInputStream.readInt();
            this.posY = dataInputStream.readInt();
            if (this.hitTimer == -1) {
                this.sprite.setFrameSequence(this.idleFrames);
            } else {
                this.sprite.setFrameSequence(this.hitFrames);
            }
            updateSprites();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Needs a free hole other than the one being left, because the current hole stays marked -1
     * while the loop searches. Example: holes {10,20,30,40} has two holes; picking index 1 takes x
     * 30 and y 40 and sets holes[2] to -1.
     */
    private void moveToRandomHole() {
        int nextIndex;
        nextIndex = random.nextInt(this.holes.length / 2);
        while (this.holes[nextIndex << 1] == -1) {
            nextIndex = random.nextInt(this.holes.length / 2);
        }
        if (this.currentHole > -1) {
            // Releases the old hole by writing back its x, which posX still holds.
            this.holes[this.currentHole << 1] = this.posX;
        }
        this.currentHole = nextIndex;
        this.posX = this.holes[this.currentHole << 1];
        this.holes[this.currentHole << 1] = -1;
        this.posY = this.holes[(this.currentHole << 1) + 1];
        this.sprite.setFrameSequence(this.idleFrames);
        this.updateSprites();
    }

    public final void update() {
        if (!this.sprite.isVisible()) {
            return;
        }
        this.sprite.nextFrame();
        ++this.idleTicks;
        if (this.idleTicks == 500) {
            this.idleTicks = 0;
            this.hitTimer = 12;
            this.sprite.setFrameSequence(this.hitFrames);
            this.sprite.setFrame(0);
        }
        // Requiring hitTimer == -1 keeps one contact from being reported more than once per hole.
        if (this.hitChecker.overlaps(this.anchor) && this.hitTimer == -1) {
            game.handleAction(this.slot, 1, false, true);
            this.hitTimer = 12;
            this.sprite.setFrameSequence(this.hitFrames);
            this.sprite.setFrame(0);
        }

        // The timer is set to 12 and decremented in the same call, so the move happens on the
        // twelfth update, counting that one.
        if (this.hitTimer > 0) {
            --this.hitTimer;
            if (this.hitTimer == 0) {
                this.moveToRandomHole();
                this.hitTimer = (byte) -1;
            }
        }
    }

    // rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
