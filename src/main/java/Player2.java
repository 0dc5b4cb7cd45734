/*
 * An enemy unit run as a small state machine that the scene drives by calling update once per
 * cycle: it wanders in state 0, chases the player's Chaser in state 1, and passes through states 2
 * and 3 after startDying before wandering again. Movement goes through moveBy and moveAndCollide,
 * which keep the unit inside the map and push it off obstacles (scene.trees) and other units
 * (scene.animals). After each move the tile map decides whether to undo the step and turn.
 * setLevel must run before the first update that moves the unit, and save and load must keep the
 * same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.game.Sprite;

/**
 * Represents an enemy unit in the game.
 *
 */
public final class Player2 extends Actor
{
    /**
     * Shared by every unit. When false, checkTarget always returns false and a hunting unit drops
     * back to state 0 on its next update.
     */
    private static boolean aiEnabled = true;
    private int[] idleUpFrames;
    private int[] idleDownFrames;
    private int[] idleSideFrames;
    private int[] walkUpFrames;
    private int[] walkDownFrames;
    private int[] walkSideFrames;
    private int[] attackUpFrames;
    private int[] attackDownFrames;
    private int[] attackSideFrames;
    private int[] deadFrames;

    /**
     * Counts down while a hunting unit overlaps the target's anchor. At 0 the target loses health
     * and the counter resets to 4, so the first hit lands on the first overlapping update and
     * later hits land every fourth update.
     */
    private byte pauseCounter = 1;

    /**
     * Counts idle steps that did not end early; turnRandom resets it, and reaching 100 forces a
     * turn.
     */
    private byte stepCount = 0;
    /**
     * Map bounds in pixels (1008 by 480), used by moveAndCollide for clamping and by checkTarget
     * for the right-edge cutoff.
     */
    private int mapWidth = 63 * 16;
    private int mapHeight = 30 * 16;

    /**
     * Step size per update while hunting; wandering uses speedX and speedY (3) instead.
     */
    private byte moveSpeedX = 7;

    private byte moveSpeedY = 7;

    /**
     * Position before a move, restored when a tile test rejects the new spot; moveAndCollide also
     * restores savedY when the unit drops below mapHeight.
     */
    private int savedX, savedY;

    /**
     * Wraps from 100 back to 0; an even value paces frame advances in states 0 and 3 to every
     * second update.
     */
    private byte animTick;

    // 0 idle, 1 hunting, 2 dying, 3 dead
    private byte state;

    /**
     * State and direction used when the frame sequence was last loaded, compared in update so that
     * the sequence is reloaded only on a change.
     */
    private byte lastState;

    // 0 up, 1 down, 2 left, 3 right
    private byte direction;

    private byte lastDirection;

    /**
     * Set to 300 by startDying and counted down through states 2 and 3.
     */
    private int stateTimer;

    /**
     * Number of updates a unit in state 0 stays put before moving again; it is set to 30 when the
     * dead phase ends.
     */
    private byte idleWait;

    private Chaser target;

    private Random random;

    /**
     * Both arrays are set by setLevel and read on every moveAndCollide call.
     */
    private Cannon[] obstacles;

    private Player2[] otherUnits;

    private GameCanvas scene;

    /**
     * Small foot sprites; anchor points at one of them, chosen from the tile under the unit's
     * center, and it is the sprite used in overlap tests against obstacles and other units.
     */
    private Sprite normalSprite;

    private Sprite ladderSprite;

    private TileMap tileMap;

    private boolean active;

    /**
     * Creates a new enemy linked to the given scene.
     */
    public Player2(GameCanvas scene, int x, int y)
    {
        this.target = scene.player;
        this.random = scene.random;
        this.scene = scene;
        this.tileMap = scene.camera;

        sprite = new Sprite(scene.images[0], 36, 36);
        ladderSprite = new Sprite(scene.images[2]);
        normalSprite = new Sprite(scene.images[1]);
        anchor = normalSprite;

        // Both foot sprites get the same collision box, so switching anchor between them does not
        // change the collision size.
        ladderSprite.defineCollisionRectangle(3, 1, 14, 7);
        normalSprite.defineCollisionRectangle(3, 1, 14, 7);
        ladderSprite.defineReferencePixel(ladderSprite.getWidth() / 2, ladderSprite.getHeight() / 2);
        normalSprite.defineReferencePixel(normalSprite.getWidth() / 2, normalSprite.getHeight() / 2);

        posX = x;
        posY = y;

        idleUpFrames = scene.sceneLayouts[0];
        idleDownFrames = scene.sceneLayouts[1];
        idleSideFrames = scene.sceneLayouts[2];
        walkUpFrames = scene.sceneLayouts[3];
        walkDownFrames = scene.sceneLayouts[4];
        walkSideFrames = scene.sceneLayouts[5];
        attackUpFrames = scene.sceneLayouts[6];
        attackDownFrames = scene.sceneLayouts[7];
        attackSideFrames = scene.sceneLayouts[8];
        deadFrames = scene.sceneLayouts[9];

        speedX = 3;
        speedY = 3;
        // getWidth on a framed Sprite gives the frame size, so width and height are both 36.
        width = sprite.getWidth();
        height = sprite.getHeight();
        state = 0;

        sprite.defineReferencePixel(width / 2, height / 2);

        direction = lastDirection = (byte)random.nextInt(4);

        // state and lastState are both 0 at this point, so update would not load a sequence; this
        // call loads the first one.
        updateFrameSequence();
        updateSprites();
    }

    /**
     * Writes units state into stream.
     */
    public final void save(DataOutputStream stream) throws IOException
    {
        // The order here must match load. The last flag stands for "active": setActive(false)
        // parks the sprite at x -100, which is below the -10 threshold.
        stream.writeByte(pauseCounter);
        stream.writeByte(stepCount);
        stream.writeInt(posX);
        stream.writeInt(posY);
        stream.writeInt(stateTimer);
        stream.writeByte(state);
        stream.writeByte(direction);
        stream.writeByte(idleWait);
        stream.writeBoolean(sprite.getX() >= -10);
    }

    /**
     * Reads units state from stream.
     */
    public final void load(DataInputStream stream) throws IOException
    {
        // Reads the fields in save's order. lastState and lastDirection are not stored, so update
        // reloads the frame sequence whenever the loaded values differ from them.
        pauseCounter = stream.readByte();
        stepCount = stream.readByte();
        posX = stream.readInt();
        posY = stream.readInt();
        stateTimer = stream.readInt();
        state = stream.readByte();
        direction = stream.readByte();
        idleWait = stream.readByte();
        setActive(stream.readBoolean());
    }

    /**
     * Takes the obstacles and the other units from the scene.
     */
    public final void setLevel(GameCanvas gameCanvas)
    {
        obstacles = gameCanvas.trees;
        otherUnits = gameCanvas.animals;
    }

    /**
     * Toggles the unit; an inactive unit is moved off screen.
     */
    public final void setActive(boolean active)
    {
        this.active = active;

        if (!this.active)
        {
            // -100, -20 lies below save's -10 threshold, so an inactive unit is saved as inactive.
            sprite.setPosition(-100, -20);
            anchor.setPosition(-100, -20);
        }
    }

    /**
     * Called once per game cycle to update unit state.
     */
    public final void update()
    {
        if (!active)
        {
            return;
        }

        if (direction != lastDirection || state != lastState)
        {
            updateFrameSequence();
        }

        animTick++;

        if (animTick == 100)
        {
            animTick = 0;
        }

        // Wandering: the unit steps by speedX or speedY in its current direction, and a step
        // rejected by the tiles is undone and followed by a turn.
        if (state == 0)
        {
            if (stepCount == 100)
            {
                turnRandom();
            }

            // While waiting, the unit neither moves, animates nor looks for the target; the
            // stepCount check above still runs.
            if (idleWait > 0)
            {
                idleWait--;
                return;
            }

            switch (direction)
            {
            case 0: // up
                savedY = posY;
                moveBy(0, -speedY);
                moveAndCollide();

                // getTileAt gives 0 for an empty tile and -1 outside the table, so only an empty
                // tile inside the table stops the climb.
                if (tileMap.getTileAt(centerX(), bottom() - 10) == 0)
                {
                    posY = savedY;
                    turnRandom();
                }

                break;

            case 1: // down
                moveBy(0, speedY);
                moveAndCollide();

                // The ground test uses the column's ground height; on contact the step is undone
                // and the method returns before stepCount, the animation step and the target
                // check.
                if (tileMap.isOnGround(centerX(), bottom() - 5))
                {
                    moveBy(0, -speedY);
                    turnRandom();
                    return;
                }

                break;

            case 2: // left
                moveBy(-speedX, 0);
                moveAndCollide();

                // The test point is 10 pixels left of center, ahead of the unit in its walking
                // direction.
                if (tileMap.isOnGround(centerX() - 10, bottom() - 5))
                {
                    moveBy(speedX, 0);
                    turnRandom();
                    return;
                }

                break;

            case 3: // right
                moveBy(speedX, 0);
                moveAndCollide();

                if (tileMap.isOnGround(centerX() + 10, bottom() - 5))
                {
                    moveBy(-speedX, 0);
                    turnRandom();
                    return;
                }

                break;
            }

            stepCount++;

            if (animTick % 2 == 0)
            {
                sprite.nextFrame();
            }

            // May switch the unit to state 1 and point it at the target.
            checkTarget();
        }

        else if (state == 1)
        {
            if (!aiEnabled)
            {
                state = 0;
                return;
            }

            // checkTarget runs first and may change the direction or drop the unit back to state
            // 0, but the switch below still runs in this update.
            checkTarget();

            switch (direction)
            {
            case 0: // up
                // While overlapping the target, the unit stops moving and counts pauseCounter down
                // instead.
                if (!overlaps(target.anchor))
                {
                    savedY = posY;
                    // Steps up but never past bottom alignment with the target. For example, with
                    // posY 200, height 36 and a target bottom of 230: max(193, 194) = 194.
                    posY = Math.max(posY - moveSpeedY, target.bottom() - height);

                    updateSprites();
                    moveAndCollide();

                    if (tileMap.getTileAt(centerX(), bottom() - 10) == 0)
                    {
                        posY = savedY;
                        turnRandom();
                    }
                }
                else
                {
                    pauseCounter--;
                    if (pauseCounter == 0)
                    {
                        target.decreaseHealth();
                        pauseCounter = 4; // cho 4 vong moi dc ban tiep
                    }
                }

                break;

            case 1: // down
                if (!overlaps(target.anchor)) // Neu Actor khong dung tren Chaser
                {
                    savedY = posY;
                    // Steps down, capped at 5 pixels below bottom alignment. For example, with
                    // posY 180, height 36 and a target bottom of 230: min(187, 199) = 187.
                    posY = Math.min(posY + moveSpeedY, target.bottom() - height + 5);

                    updateSprites();
                    moveAndCollide();

                    if (tileMap.isOnGround(centerX(), bottom() - 5)) // neu cham dat
                    {
                        posY = savedY; // tro ve toa do cu

                        if (target.centerX() > centerX())
                        {
                            posX += 5;
                        }
                        else if (target.centerX() < centerX())
                        {
                            posX -= 5;
                        }
                    }
                }
                else
                {
                    pauseCounter--; // 4 lan ban 1 vien

                    if (pauseCounter == 0)
                    {
                        target.decreaseHealth();
                        pauseCounter = 4;
                    }
                }

                break;

            case 2: // left
                if (!overlaps(target.anchor))
                {
                    savedX = posX;
                    // The left step stops at the target's posX, so the unit does not pass it.
                    posX = Math.max(posX - moveSpeedX, target.posX);

                    updateSprites();
                    moveAndCollide();

                    // This test uses centerY rather than the bottom edge; on contact the x step is
                    // undone and the unit is lifted by 5 pixels.
                    if (tileMap.isOnGround(centerX() - 10, centerY() - 5))
                    {
                        posY -= 5;

                        posX = savedX;
                    }

                }
                else
                {
                    pauseCounter--;

                    if (pauseCounter == 0)
                    {
                        target.decreaseHealth();
                        pauseCounter = 4;
                    }
                }

                break;

            case 3: // right
                if (!overlaps(target.anchor))
                {
                    savedX = posX;
                    // The right step is capped at the target's right edge.
                    posX = Math.min(posX + moveSpeedX, target.right());

                    updateSprites();
                    moveAndCollide();

                    if (tileMap.isOnGround(centerX() + 10, centerY() - 5))
                    {
                        posY -= 5;

                        posX = savedX;
                    }

                }
                else
                {
                    pauseCounter--;

                    if (pauseCounter == 0)
                    {
                        target.decreaseHealth();
                        pauseCounter = 4;
                    }
                }

                break;
            }

            // While hunting, frames advance on every update, unlike the every-second-update pace
            // in states 0 and 3.
            sprite.nextFrame();
            updateSprites();
        }

        else if (state == 2)
        {
            // startDying sets stateTimer to 300, so state 2 lasts three updates (300 down to 297),
            // and state 3 then counts the remaining 297 down to 0.
            stateTimer--;

            if (stateTimer == 297)
            {
                state = 3;
            }
        }

        else if (state == 3)
        {
            if (animTick % 2 == 0)
            {
                sprite.nextFrame();
            }

            stateTimer--;

            if (stateTimer == 0)
            {
                // The unit returns to wandering but waits 30 updates before its first step.
                state = 0;
                idleWait = 30;
            }
        }
    }

    /**
     * Checks if the target is visible.
     */
    private boolean checkTarget()
    {
        // Returns to state 0 when AI is off, when inView reports false, or when the target's posX
        // is past 978.
        if (!aiEnabled || !inView(scene) || target.posX > mapWidth - 30)
        {
            state = 0;
            return false;
        }

        if (tileMap.isOnGround(target.centerX(), target.bottom() - 15)) // neu chaser dang cham dat
        {
            state = 0;
            return false;
        }

        int dx = target.centerX() - centerX(); // toa do x cua chaser - toa do x cua Actor

        int dy = target.centerY() - centerY();

        int absDx = (dx > 0) ? dx : -dx;

        int absDy = ((dy > 0) ? dy : -dy);

        // A unit whose center is on or outside the camera rectangle returns false without touching
        // state or direction, so a hunting unit keeps hunting in its last direction.
        if (centerX() <= scene.cameraX || centerX() >= scene.cameraX + scene.screenWidth
                || centerY() <= scene.cameraY || centerY() >= scene.cameraY + scene.screenHeight)
        {
            return false;
        }

        // Enemy is visible

        state = 1;

        // Direction follows the larger axis of the gap. For example, dx -20 and dy 12 give 2
        // (left), and a zero gap ends as 1 (down) because the block below overrides this one.
        if (absDy == 0)
        {
            if (dx >= 0)
            {
                direction = 3;
            }
            else
            {
                direction = 2;
            }
        }

        // When both gaps are equal and non-zero, no branch below matches and the direction stays
        // as it was.
        if (absDx == 0)
        {
            if (dy >= 0)
            {
                direction = 1;
            }
            else
            {
                direction = 0;
            }
        }
        else if (absDx > absDy)
        {
            if (dx > 0)
            {
                direction = 3;
            }
            else if (dx < 0)
            {
                direction = 2;
            }
        }
        else if (absDx < absDy)
        {
            if (dy <= 0)
            {
                direction = 0;
            }
            else if (dy > 0)
            {
                direction = 1;
            }
        }

        // Called on every check that sees the target, not only the first one.
        scene.showTip(5);

        return true;
    }

    /**
     * Simply moves the unit.
     */
    private void moveBy(int dx, int dy)
    {
        // Each position change made through here refreshes the sprites, so the collision tests
        // that follow see the new spot.
        posX += dx;
        posY += dy;

        updateSprites();
    }

    /**
     * Pushes the unit away from obstacles and other units it touches. A unit
     * that left the map is put back inside and turns.
     *
     * @return 1 if hit an obstacle, 2 if hit another unit, 3 if hit nothing,
     *         -1 if the unit left the map
     */
    private int moveAndCollide()
    {
        // Out-of-map case: x and y are clamped back inside, except that dropping below mapHeight
        // restores savedY. For example, with width 36 the right limit is 982 and posX 990 becomes
        // 981. The unit then turns and -1 is returned.
        if (posX < 0 || posY < 0 || posX > mapWidth + 10 - width || posY > mapHeight)
        {
            if (posX < 0) // sat rim trai
            {
                posX = 1;
            }

            if (posY < 0)
            {
                posY = 1;
            }

            if (posX > mapWidth + 10 - width)
            {
                posX = mapWidth + 10 - width - 1;
            }

            if (posY > mapHeight) // day min
            {
                posY = savedY;
            }

            updateSprites();
            turnRandom();
            return -1;
        }
        else // unit is inside the map
        {
            // classifyTile returns 1 for ladder tiles under the center, which makes the ladder
            // foot sprite the collision anchor.
            if (tileMap.classifyTile(this) == 1)
            {
                anchor = ladderSprite;
            }
            else
            {
                anchor = normalSprite;
            }

            int length = obstacles.length;

            // Kiem tra binh phong co cham Actor khong
            for (int i = 0; i < length; i++)
            {
                // Only the first overlapping obstacle is handled: the unit is pushed 5 pixels away
                // on each axis, left or up on ties, and 1 is returned.
                if (obstacles[i].overlaps(anchor))
                {
                    if (centerX() > obstacles[i].centerX())
                    {
                        posX += 5;
                    }
                    else if (centerX() <= obstacles[i].centerX())
                    {
                        posX -= 5;
                    }

                    if (centerY() > obstacles[i].centerY())
                    {
                        posY += 5;
                    }
                    else if (centerY() <= obstacles[i].centerY())
                    {
                        posY -= 5;
                    }

                    updateSprites();
                    return 1;
                }
            }

            // Kiem tra Actor cham Actor

            length = otherUnits.length;

            for (int i = 0; i < length; i++)
            {
                // The unit itself is skipped. Pushes here compare posX and posY, not centers, and
                // only the first overlapping unit is handled.
                if (otherUnits[i] != this && otherUnits[i].overlaps(anchor))
                {
                    if (posX > otherUnits[i].posX)
                    {
                        posX += 5;
                    }
                    else if (posX <= otherUnits[i].posX)
                    {
                        posX -= 5;
                    }

                    if (posY > otherUnits[i].posY)
                    {
                        posY += 5;

                        // If the downward push reaches ground, it is undone and the unit is
                        // pointed up.
                        if (tileMap.isOnGround(centerX(), bottom() - 5))
                        {
                            posY -= 5;
                            direction = 0;
                        }
                    }
                    else if (posY <= otherUnits[i].posY)
                    {
                        posY -= 5;
                    }

                    updateSprites();
                    return 2;
                }
            }

            return 3;
        }
    }

    /**
     * Updates visual sprites to reflect current position.
     */
    public final void updateSprites()
    {
        sprite.setPosition(posX, posY);

        // Foot sprites are centered under the unit, with their lower third below its bottom. For
        // example, a foot sprite 12 high is placed at bottom() - 8.
        ladderSprite.setPosition(posX + width / 2 - ladderSprite.getWidth() / 2,
                              bottom() - (ladderSprite.getHeight() << 1) / 3);

        normalSprite.setPosition(posX + width / 2 - normalSprite.getWidth() / 2,
                                 bottom() - (normalSprite.getHeight() << 1) / 3);
    }

    /**
     * Returns horizontal centerpoint of the unit.
     */
    public final int centerX()
    {
        // Integer division: a width of 36 gives posX + 18.
        return posX + width / 2;
    }

    /**
     * Returns vertical centerpoint of the unit.
     */
    public final int centerY()
    {
        return posY + height / 2;
    }

    /**
     * Changes direction arbitrarily.
     */
    private void turnRandom()
    {
        // Draws again until the result differs from the current direction, so every call changes
        // direction and also resets stepCount.
        byte newDirection;

        while ((newDirection = (byte)random.nextInt(4)) == direction) ; // chon huong khac huong hien tai

        direction = newDirection;
        stepCount = 0;
    }

    /**
     * Chooses the correct frame sequence.
     */
    private void updateFrameSequence()
    {
        // Recording these first is what keeps update from reloading the same sequence on every
        // cycle.
        lastState = state;
        lastDirection = direction;

        switch (state)
        {
        // State 0 uses the idle frames; left and right share one sequence, and right is the
        // mirrored one.
        case 0:
            switch (direction)
            {
            case 0:
                sprite.setFrameSequence(idleUpFrames);
                sprite.setTransform(Sprite.TRANS_NONE);
                break;

            case 1:
                sprite.setFrameSequence(idleDownFrames);
                sprite.setTransform(Sprite.TRANS_NONE);
                break;

            case 2:
                sprite.setFrameSequence(idleSideFrames);
                sprite.setTransform(Sprite.TRANS_NONE);
                break;

            case 3:
                sprite.setFrameSequence(idleSideFrames);
                sprite.setTransform(Sprite.TRANS_MIRROR);
                break;
            }

            break;

        case 1:
            switch (direction)
            {
            case 0:
                sprite.setFrameSequence(walkUpFrames);
                sprite.setTransform(Sprite.TRANS_NONE);
                break;

            case 1:
                sprite.setFrameSequence(walkDownFrames);
                sprite.setTransform(Sprite.TRANS_NONE);
                break;

            case 2:
                sprite.setFrameSequence(walkSideFrames);
                sprite.setTransform(Sprite.TRANS_NONE);
                break;

            case 3:
                sprite.setFrameSequence(walkSideFrames);
                sprite.setTransform(Sprite.TRANS_MIRROR);
                break;
            }

            break;

        case 2:
            switch (direction)
            {
            case 0:
                sprite.setFrameSequence(attackUpFrames);
                sprite.setTransform(Sprite.TRANS_NONE);
                break;

            case 1:
                sprite.setFrameSequence(attackDownFrames);
                sprite.setTransform(Sprite.TRANS_NONE);
                break;

            case 2:
                sprite.setFrameSequence(attackSideFrames);
                sprite.setTransform(Sprite.TRANS_MIRROR);
                break;

            case 3:
                sprite.setFrameSequence(attackSideFrames);
                sprite.setTransform(Sprite.TRANS_NONE);
                break;
            }

            break;

        // State 3 keeps whatever transform was set last.
        case 3:
            sprite.setFrameSequence(deadFrames);
            break;
        }
    }

    /**
     * Makes the enemy die.
     */
    public final void startDying(int newDirection)
    {
        // For non-negative input, % 4 keeps the direction in 0..3; for example, 6 gives 2.
        // stateTimer 300 drives the dying and dead phases in update.
        state = 2;
        direction = (byte)(newDirection % 4);
        stateTimer = 300;
    }
}
