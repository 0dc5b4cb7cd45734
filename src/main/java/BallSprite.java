/*
 * A thrown object moves in a straight line, its image drawn above an anchor sprite by a per-frame
 * height table, and it knocks down the targets it reaches. launchAt places it, launch picks one of
 * four axis directions and shows both sprites, and updateFrame then advances one step per call
 * until the table runs out, the tile check stops it or a target is hit. bindTargets must run
 * before updateFrame, which reads the target array on every step.
 */
import javax.microedition.lcdui.game.Sprite;

public final class BallSprite extends Actor  {

    /**
     * Height of the image above the anchor for each frame; its 18 entries cap a flight at 18
     * updates.
     */
    private byte[] arcOffsets = {28, 32, 36, 40, 45, 42, 38, 32, 24, 18, 4, 13, 18, 10, 4, 8, 4, 4};
    private byte horizontalSpeed = 6;
    private byte verticalSpeed = 6;
    public byte frameIndex;
    private Player2[] targets;
    private TileMap collisionChecker;

    public BallSprite(GameCanvas canvas) {
        collisionChecker = canvas.camera;

        sprite = new Sprite(ResourceLoader.loadImage("/image/st.png"), 6, 5);
        anchor = new Sprite(ResourceLoader.loadImage("/image/stonesh.png"), 3, 2);

        sprite.setVisible(false);

        width = sprite.getWidth();
        height = sprite.getHeight() + 20;

        speedY = (byte)(speedX = (byte)0);
    }

    public final void bindTargets(GameCanvas canvas) {
        targets = canvas.animals;
    }

    public final void updateFrame() {
        if (!sprite.isVisible()) {
            return;
        }
        if (frameIndex >= arcOffsets.length) {
            hideSprites();
            return;
        }

        posX += speedX;
        posY += speedY;

        int collision;
        // The tile check uses the position already advanced this frame: -1 ends the flight only
        // after frame 5, and 2 reverses upward motion only after frame 1.
        if ((collision = collisionChecker.classifyTile(this)) == -1 && frameIndex > 5) {
            hideSprites();
        } else if (collision == 2 && speedY < 0 && frameIndex > 1) {
            speedY = (byte)(-speedY);
        }

        updateSprites();

        int length = targets.length;
        // The loop does not stop after a hit, so every target the anchor overlaps this frame gets
        // startDying.
        for (int i = 0; i < length; i++) {
            if (overlaps(targets[i].anchor)) {
                // direction of the hit: 3 right, 2 left, 1 down, 0 up
                int dir = speedX > 0 ? 3 : (speedX < 0 ? 2 : (speedY > 0 ? 1 : 0));
                targets[i].startDying(dir);
                hideSprites();
            }
        }
        frameIndex++;
    }

    private void hideSprites() {
        sprite.setVisible(false);
        anchor.setVisible(false);
    }

    public final boolean overlaps(Sprite target) {
        // Only the anchor's top-left point is tested, and it must lie strictly inside the target,
        // so a point on an edge does not count.
        if (anchor.getX() > target.getX() && anchor.getX() < target.getX() + target.getWidth() && anchor.getY() > target.getY() && anchor.getY() < target.getY() + target.getHeight()) {
            return true;
        }
        return false;
    }

    public final void launchAt(int x, int y) {
        frameIndex = 0;
        posX = x;
        posY = y;
        updateSprites();
    }

    public final void updateSprites() {
        // Centers the anchor horizontally and lifts it two thirds of its height above bottom(); a
        // 9-pixel-tall anchor sits 6 pixels up.
        anchor.setPosition(posX + (width / 2) - (anchor.getWidth() / 2), bottom() - (anchor.getHeight() << 1) / 3);
        // A motionless object keeps its image where it was, and only the anchor moves.
        if (speedX != 0 || speedY != 0) {
            sprite.setPosition(posX,bottom() - arcOffsets[frameIndex]);
        }
    }

    /**
     * x is checked before y, so launch(1, 1) moves right only, and launch(0, 0) keeps the previous
     * speeds.
     */
    public final void launch(int x, int y) {
        if (x > 0) {
            speedX = horizontalSpeed;
            speedY = (byte)0;
        } else if (x < 0) {
            speedX = (byte)(-horizontalSpeed);
            speedY = (byte)0;
        } else if (y > 0) {
            speedY = verticalSpeed;
            speedX = (byte)0;
        } else if (y < 0) {
            speedY = (byte)(-verticalSpeed);
            speedX = (byte)0;
        }
        sprite.setVisible(true);
        anchor.setVisible(true);
    }

    public final boolean isActive() {
        return sprite.isVisible();
    }
}
