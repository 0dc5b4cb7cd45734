/*
 * Models a charging launcher actor of kind 1, 2 or 3, each with its own sprite sheet, anchor
 * collision box and cooldown length. Callers feed addCharge to build charge up to a cap of 1000
 * while the cooldown is full, and read isCharged, which means a charge of 500 or more. They then
 * step tickCooldown: its first decrement freezes charging until the countdown reaches zero, which
 * resets charge, restores the full cooldown and reports a grant through game.handleAction.
 * writeState and readState persist charge and then cooldown, in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

public final class Cannon extends Actor {
    private GameCanvas game;
    /**
     * Counts down from cooldownMax to zero; charging is only accepted while it equals cooldownMax.
     */
    private byte cooldown;
    /**
     * Ranges from 0 to 1000; the sprite frame changes at 100, 200 and 500.
     */
    private int charge;
    public byte cooldownMax;
    private byte kind;

    /**
     * posX and posY name the sprite's bottom-right corner and are shifted by the sprite size
     * below. kind must be 1, 2 or 3, otherwise sprite stays null and getWidth throws.
     */
    public Cannon(GameCanvas gameCanvas, int posX, int posY, int kind) {
        this.game = gameCanvas;
        this.posX = posX;
        this.posY = posY;
        this.kind = (byte) kind;

        byte variant;
        if (this.kind == 1) {
            variant = 0;
            this.sprite = new Sprite(gameCanvas.images[variant], 48, 57);
            this.anchor = new Sprite(gameCanvas.images[3]);
            this.anchor.defineCollisionRectangle(12, 9, 24, 3);
            // Column parity picks between two frame sequences. A negative odd posX gives -1 here
            // and matches neither case, so the sheet's default sequence remains.
            switch (this.posX % 2) {
                case 0: {
                    variant = 0;
                    this.sprite.setFrameSequence(gameCanvas.cropSets[variant]);
                    break;
                }
                case 1: {
                    variant = 1;
                    this.sprite.setFrameSequence(gameCanvas.cropSets[variant]);
                    break;
                }
            }
            this.sprite.setFrame(2);
            this.cooldownMax = 13;
        } else if (this.kind == 2) {
            variant = 4;
            this.sprite = new Sprite(gameCanvas.images[variant], 32, 31);
            variant = 2;
            this.sprite.setFrameSequence(gameCanvas.cropSets[variant]);
            this.anchor = new Sprite(gameCanvas.images[1]);
            this.anchor.defineCollisionRectangle(3, 3, 14, 5);
            this.sprite.setFrame(1);
            this.cooldownMax = 8;
        } else if (this.kind == 3) {
            variant = 5;
            this.sprite = new Sprite(gameCanvas.images[variant], 60, 60);
            variant = 3;
            this.sprite.setFrameSequence(gameCanvas.cropSets[variant]);
            this.anchor = new Sprite(gameCanvas.images[2]);
            this.anchor.defineCollisionRectangle(15, 4, 5, 5);
            this.sprite.setFrame(2);
            this.cooldownMax = 10;
        }

        this.width = this.sprite.getWidth();
        this.height = this.sprite.getHeight();
        // Starting at 500 makes a new cannon count as charged at once.
        this.charge = 500;
        // Moves from the bottom-right anchor to the top-left corner, e.g. posX 200 with width 48
        // becomes 152.
        this.posX -= this.width;
        this.posY -= this.height;
        this.updateSprites();
        // A full cooldown is what lets addCharge accept charge.
        this.cooldown = this.cooldownMax;
    }

    public final void writeState(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.charge);
        dataOutputStream.writeByte(this.cooldown);
    }

    public final void readState(DataInputStream dataInputStream) throws IOException {
        this.charge = dataInputStream.readInt();
        this.cooldown = dataInputStream.readByte();
    }

    public final int centerX() {
        return this.posX + this.width / 2;
    }

    public final int centerY() {
        return this.posY + this.height / 2;
    }

    /**
     * Tests center distance against the anchor box, not the drawn sprite. Overlap needs each
     * center gap below half the target size plus a quarter of this box: a target 20 wide and an
     * anchor 24 wide give |dx| < 10 + 6 = 16.
     */
    public final boolean overlaps(Sprite sprite) {
        int targetX = sprite.getX();
        int targetY = sprite.getY();
        int targetWidth = sprite.getWidth();
        int targetHeight = sprite.getHeight();
        int x;
        int y;
        int width;
        int height;
        if (this.kind != 3) {
            x = this.anchor.getX();
            y = this.anchor.getY();
            width = this.anchor.getWidth();
            height = this.anchor.getHeight();
        } else {
            x = this.anchor.getX() + 20;
            y = this.anchor.getY() + 3;
            width = 7;
            height = 7;
        }


        int dx = targetX + targetWidth / 2 - x - width / 2;
        int dy = targetY + targetHeight / 2 - y - height / 2;
        int absDx = dx > 0 ? dx : -dx;
        int absDy = dy > 0 ? dy : -dy;
        if (absDx < targetWidth / 2 + width / 4) {
            if (absDy < targetHeight / 2 + height / 4) return true;
        }
        return false;
    }

    /**
     * Returns true only on the tick the countdown reaches zero. For kind 2 (cooldownMax 8), calls
     * take it to 7, 6 … 1; the eighth call hits 0, resets it to 8, zeroes charge and grants 3
     * through action 6.
     */
    public final boolean tickCooldown() {
        --this.cooldown;
        if (this.cooldown == 0) {
            this.cooldown = this.cooldownMax;
            this.charge = 0;
            if (this.kind == 3) {
                this.sprite.setFrame(3);
            } else {
                this.sprite.setFrame(0);
            }
            // The grant size depends on kind: 5 for kind 1, 3 for kind 2, 1 for kind 3.
            int grantCount = 5;
            if (this.kind == 2) {
                grantCount = 3;
            } else if (this.kind == 3) {
                grantCount = 1;
            }
            game.handleAction(6, grantCount, false, true);
            return true;
        }
        return false;
    }

    public final boolean isCharged() {
        if (this.charge >= 500) return true;
        return false;
    }

    public final int getCooldown() {
        return this.cooldown;
    }

    /**
     * Ignored while a cooldown is running, that is, from any tickCooldown call until the countdown
     * finishes.
     */
    public final void addCharge() {
        if (this.cooldown < this.cooldownMax) {
            return;
        }
        ++this.charge;
        if (this.charge == 100 && this.kind == 3) {
            this.sprite.setFrame(0);
        }
        // Clamps at 1000; the return skips the frame checks, which only match lower values anyway.
        if (this.charge >= 1000) {
            this.charge = 1000;
            return;
        }

        if (this.charge == 200) {
            if (this.kind == 1 || this.kind == 3) this.sprite.setFrame(1);
            else if (this.kind == 2) this.sprite.setFrame(0);
        } else if (this.charge == 500) {
            if (this.kind == 1 || this.kind == 3) this.sprite.setFrame(2);
            else if (this.kind == 2) this.sprite.setFrame(1);
        }
    }
}
