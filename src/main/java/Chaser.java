import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * posX, posY, width, height, speedX, speedY, sprite and anchor are not declared here and come from
 * Actor; anchor is the sprite used for tree collision and for the target centre, and its meaning
 * changes per stage.
 */
public final class Chaser extends Actor {
  /**
   * Meaning depends on the stage. In stages 1, 3 and 4: 0 walking, 1 throwing, 2 climbing, 3
   * falling, 4 to 7 timed plot actions, 8 standing with a tool. In stage 2: 0 free, 1 held by a
   * shark, 3 stunned, 4 recovering. In stage 5: 1 pacing, 0 just fired.
   */
  public byte state;
  /**
   * Compared with state in updateFrame; init sets it to -1 so the first frame always rebuilds the
   * animation.
   */
  private byte lastState;
  
  /**
   * Set by handleAction and cleared only by clearAction; while true, every updateFrame in states 0
   * and 8 takes a step in the current direction.
   */
  public boolean actionPending;
  /**
   * Created only for stage 1, so saveState and loadState touch its fields only when game.stage is
   * 1.
   */
  public BallSprite projectile;

  /**
   * frontSprite and backSprite are small foot boxes (collision rectangle 3,1,14,7) kept under the
   * character by updateSprites; anchor points to one of them for tree hits.
   */
  private Sprite frontSprite;
  private Sprite backSprite;

  /**
   * 0 makes frontSprite the anchor in updateFrame; any other value selects backSprite.
   */
  public byte spriteIndex = 0;
  /**
   * Index into game.trees of the charged tree last touched by checkHit, or -1. updateLogic needs
   * it set to start climbing, and updateAnimation resets state to 0 when it is -1.
   */
  public byte targetIndex = -1;
  /**
   * In stages 1, 3 and 4: 0 up, 1 down, 2 left, 3 right, matching the sign of the position change
   * in updateFrame. In stages 2 and 5 only 0 (rightward) and 1 (leftward) are used.
   */
  public byte direction;
  private byte lastDirection;

  /**
   * Frame sequences into the character sheet; repeated entries hold a frame for two calls to
   * nextFrame, so an 8-entry walk cycle shows 4 distinct frames.
   */
  private int[] walkUpFrames;
  private int[] walkDownFrames;
  private int[] walkSideFrames;
  private int[] swingUpFrames;
  private int[] swingDownFrames;
  private int[] swingSideFrames;
  private int[] climbUpFrames;
  private int[] climbDownFrames;
  private int[] waterFrames;
  private int[] hoeFrames;
  private int[] plantFrames;
  private int[] jumpFrames;
  private int[] restUpFrames;
  private int[] restSideFrames;
  /**
   * Ticks left in the falling state 3; each tick moves posY down 16, so the default 4 ticks drop
   * the character 64 pixels.
   */
  private byte airTimer;

  /**
   * Kept between 0 and maxHealth by the refill and life-loss rules. lastHealth trails it so
   * updateFrame can start a blink on any change.
   */
  private byte health;
  /**
   * Also caps energy, and matches the 20 cells of each bar: the end caps plus 18 inner cells.
   */
  private byte maxHealth = 20;
  private byte energy;
  private byte lastHealth;
  /**
   * The constructor adds one, so a new character starts with 3 lives.
   */
  private byte lives = 2;
  /**
   * spawnX and spawnY are where init places the character and where decreaseHealth and applyDamage
   * return it after a lost life.
   */
  private int spawnX;
  private int spawnY;
  
  /**
   * topLayer shows health and bottomLayer shows energy, one tile row each.
   */
  private TiledLayer topLayer;
  private TiledLayer bottomLayer;
  
  /**
   * Counts frames; on reaching 300 it wraps to 0 and runs the periodic regeneration step in
   * updateFrame.
   */
  private int tickCounter;
  
  public Image itemImage;
  
  /**
   * Set to 10 whenever health changes; while positive, even values hide the sprites and odd values
   * show them, so the character flickers for 10 frames.
   */
  private byte blinkCount;
  /**
   * Index into game.world.bubbles of the plot under the feet, found while standing still, or -1.
   */
  private byte plotIndex = -1;
  /**
   * Zone returned by a crop's checkHit for the feet point, or -1. When it is set, updateLogic
   * handles tool pick-up and drop for that zone instead of plot work.
   */
  private byte hitZone = -1;
  
  /**
   * Exists only in stage 4; toolSprite is drawn next to the character, and markerSprite sits over
   * the last bubble until clearMarkerIfEmpty drops it.
   */
  private Sprite toolSprite;
  private Sprite markerSprite;
  
  /**
   * -1 means no tool. In updateLogic, 0 starts hoeing, 1 is an empty can that can be filled and
   * can collect, 2 has water, 3 is carrying collected items, and 4 plants with item 18.
   */
  private byte toolMode;
  /**
   * Ticks left in states 4 to 7. updateLogic ignores all input while it is above 0, so a timed
   * action cannot be interrupted.
   */
  private byte actionTimer;
  /**
   * Number of items collected from plots at stage 100, capped at 6, and handed over through
   * game.handleAction(19, ...) when a tool zone is entered.
   */
  private byte carryCount;
  /**
   * Water left in the can, set to 5 at zone 4 and lowered by one per completed watering.
   */
  private byte waterLiters;
  
  /**
   * Stage 2 hook motion: 0 resting, 1 going down, -1 coming up.
   */
  private byte jumpState = 0;
  /**
   * -1 when idle; otherwise counts down the frames a caught fish stays at the surface before it is
   * released.
   */
  private byte releaseDelay = -1;
  
  /**
   * drawX and drawY are the hook position in stage 2, which trails the character horizontally and
   * moves vertically by jumpState.
   */
  public int drawX;
  public int drawY;
  
  /**
   * Vertical distance below posY at which the hook rests.
   */
  private int hoverOffset = 33;
  
  private Image hintImage;
  /**
   * Frames left in stage 2 state 3; handleAction sets it to 100.
   */
  private int stunTimer;
  private int[] flyFrames;
  private int[] glideFrames;
  private int[] diveFrames;
  /**
   * Index into game.fishes of the fish on the hook, or -1.
   */
  public byte nearbyIndex;
  private Sprite starSprite;
  /**
   * In stage 2 it counts ticks of a shark hold and then counts down state 4. In stage 5 it drops
   * on every pacing step, and a shot is allowed only once it is below 0.
   */
  private int waitTimer;
  /**
   * Stage 5 obstacles built by loadStage from a layout file; dangam sprites push fireballs
   * sideways and whirl sprites capture or deflect them.
   */
  private Sprite[] dangamSprites;
  /**
   * Pool of 8 fireballs; a hidden sprite is free and the first hidden one is reused for the next
   * shot.
   */
  public Sprite[] fireballSprites;
  public Sprite bossSprite;
  private Sprite[] whirlSprites;
  /**
   * Set to 25 when a shot is fired; at 15 the sprite shows frame 1, and at 0 pacing resumes with
   * waitTimer 8.
   */
  private int flashTimer;
  private int[] swayFrames;
  private int[] bowFrames;
  private int ammo;
  /**
   * Signed horizontal step applied to bossSprite every third frame; the sign also selects the
   * mirror transform, so it is always +speed, -speed or 0.
   */
  private byte bossDirection;
  /**
   * hitX and hitY hold the reference point of the whirl each fireball struck; bulletPhase is 0
   * while falling, counts up from 1 while circling that point, and is -1 while being deflected.
   */
  private int[] hitX;
  private int[] hitY;
  private byte[] bulletPhase;
  GameCanvas game;
  /**
   * Magnitude that setSpeed gives bossDirection; saved and restored with the rest of the state.
   */
  private int speed = 4;
  /**
   * savedState and savedTool hold state and toolMode during the timed state 7 and are restored
   * when it ends.
   */
  private byte savedState = -1;
  private byte savedTool = -1;
  /**
   * Makes updateTiles show dialog 6 only once, the first time item 21 runs out.
   */
  boolean warned = false;
  
  public Chaser(GameCanvas gameCanvas) {
    game = gameCanvas;
    // Both bars start full; lastHealth equals health so no blink starts on the first frame.
    health = lastHealth = maxHealth;
    energy = maxHealth;
    lives += 1;
    
    Image healthImage = ResourceLoader.loadImage("/image/mauvamana.png");
    // The bar sheet is cut into three columns of 7-pixel-high tiles, and both bars share the same
    // image.
    topLayer = new TiledLayer(20, 1, healthImage, healthImage.getWidth() / 3, 7);

    // Tile 1 is the left cap, 2 a filled inner cell and 3 the right cap; updateTiles later swaps
    // in 7, 8 and 9 for the empty variants.
    int[] healthMap = { 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3 };
    for (int col = 0; col < 20; col++)
    {
      topLayer.setCell(col, 0, healthMap[col]);
    }
    
    bottomLayer = new TiledLayer(20, 1, healthImage, healthImage.getWidth() / 3, 7);

    // Same layout as the health bar with its own tiles: 4 left cap, 5 inner, 6 right cap.
    int[] energyMap = { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6 };
    for (int col = 0; col < 20; col++)
    {
      bottomLayer.setCell(col, 0, energyMap[col]);
    }
    
    // The bars are placed 35 and 28 pixels above the screen bottom; the 7-pixel gap equals the
    // tile height, so the energy bar sits directly under the health bar.
    topLayer.setPosition((game.screenWidth - 54) / 2, game.screenHeight - 35);
    bottomLayer.setPosition((game.screenWidth - 54) / 2, game.screenHeight - 28);
    itemImage = ResourceLoader.loadImage("/image/itemtb.png");
    walkUpFrames = new int[] { 30, 30, 31, 31, 32, 32, 29, 29 };
    walkDownFrames = new int[] { 15, 15, 12, 12, 13, 13, 14, 14 };
    walkSideFrames = new int[] { 17, 17, 18, 18, 19, 19, 16, 16 };
    swingUpFrames = new int[] { 33, 33, 34, 35, 36 };
    swingDownFrames = new int[] { 25, 25, 26, 27, 28 };
    swingSideFrames = new int[] { 20, 20, 21, 22, 23 };
    climbUpFrames = new int[] { 0, 1, 2, 3, 2, 1, 0 };
    climbDownFrames = new int[] { 4, 5, 6, 7, 6, 5, 4 };
    int[] restLeftFrames = { 8, 9, 10, 11, 10, 9 };
    waterFrames = new int[] { 49, 49, 50, 50, 51, 51, 51 };
    hoeFrames = new int[] { 45, 46, 47, 48 };
    plantFrames = new int[] { 52, 53, 54, 55 };
    jumpFrames = new int[] { 56, 56, 57, 57 };
    restUpFrames = new int[] { 37, 37, 38, 38, 39, 39, 40, 40 };
    restSideFrames = new int[] { 41, 42, 43, 44 };
  }
  
  /**
   * Writes a fixed sequence; loadState must read exactly the same fields, types and stage blocks
   * in the same order, or every later value is misread.
   */
  public final void saveState(DataOutputStream stream) {
	    try {
		    stream.writeInt(this.posX);
		    stream.writeInt(this.posY);
		    stream.writeByte(this.state);
		    stream.writeByte(this.direction);
		    stream.writeBoolean(this.actionPending);
		    // The projectile block exists only in stage 1, matching init, which creates it only
		    // there.
		    if(this.game.stage == 1) {
		    	stream.writeByte((this.projectile).frameIndex);
		    	stream.writeInt((this.projectile).posX);
		    	stream.writeInt((this.projectile).posY);
		    	stream.writeByte((this.projectile).speedX);
		    	stream.writeByte((this.projectile).speedY);
		    }
		    stream.writeByte(this.spriteIndex);
		    stream.writeByte(this.targetIndex);
		    stream.writeByte(this.airTimer);
		    stream.writeByte(this.health);
		    stream.writeByte(this.energy);
		    stream.writeByte(this.lives);
		    stream.writeInt(this.spawnX);
		    stream.writeInt(this.spawnY);
		    stream.writeInt(this.tickCounter);
		    stream.writeByte(this.blinkCount);
		    stream.writeByte(this.plotIndex);
		    stream.writeByte(this.hitZone);
		    stream.writeByte(this.toolMode);
		    stream.writeByte(this.actionTimer);
		    stream.writeByte(this.carryCount);
		    stream.writeByte(this.waterLiters);
		    stream.writeByte(this.jumpState);
		    stream.writeByte(this.releaseDelay);
		    stream.writeByte(this.nearbyIndex);
		    stream.writeInt(this.drawX);
		    stream.writeInt(this.tickCounter);
		    stream.writeInt(this.stunTimer);
		    stream.writeInt(this.waitTimer);
		    stream.writeInt(this.flashTimer);
		    stream.writeInt(this.ammo);
		    stream.writeByte(this.savedState);
		    stream.writeByte(this.savedTool);
		    stream.writeInt(this.speed);
		    // Requires initFireballs to have built hitX, hitY, bulletPhase and fireballSprites,
		    // and bossSprite to be set; each array is written element by element with its current
		    // length.
		    if(this.game.stage == 5) {
		    	for(int i = 0; i < this.hitX.length; i++) {
		    		stream.writeInt(this.hitX[i]);
		    	}
		    	for(int i = 0; i < this.hitY.length; i++) {
		    		stream.writeInt(this.hitY[i]);
		    	}
		    	for(int i = 0; i < this.bulletPhase.length; i++) {
		    		stream.writeByte(this.bulletPhase[i]);
		    	}
		    	for(int i = 0; i < this.fireballSprites.length; i++) {
		    		stream.writeInt(this.fireballSprites[i].getX());
		    		stream.writeInt(this.fireballSprites[i].getY());
		    		stream.writeBoolean(this.fireballSprites[i].isVisible());
		    	}
		    	stream.writeInt(this.bossSprite.getX());
		    	stream.writeInt(this.bossSprite.getY());
		    	stream.writeByte(this.bossDirection);
		    }
		    // The anchor frame comes last, after the stage 5 block, and loadState reads it last
		    // too.
		    if(this.game.stage == 2) {
		    	stream.writeInt(this.anchor.getFrame());
		    }
	    }
	    catch(Throwable ex) {
	    	// rethrow passes on the checked IOException from the stream without a throws clause on
	    	// this method.
	    	throw rethrow(ex);
	    }
	  }

	  /**
	   * Mirrors saveState field for field; game.stage must already match the saved stage, since it
	   * decides which blocks are read.
	   */
	  public final void loadState(DataInputStream stream) {
	    try {
	      this.posX = stream.readInt();
	      this.posY = stream.readInt();
	      this.state = stream.readByte();
	      this.direction = stream.readByte();
	      this.actionPending = stream.readBoolean();
	      if(this.game.stage == 1) {
	    	this.projectile.frameIndex = stream.readByte();
	    	this.projectile.posX = stream.readInt();
	    	this.projectile.posY = stream.readInt();
	    	this.projectile.speedX = stream.readByte();
	    	this.projectile.speedY = stream.readByte();
	      }
	      this.spriteIndex = stream.readByte();
	      this.targetIndex = stream.readByte();
	      this.airTimer = stream.readByte();
	      this.health = stream.readByte();
	      // Syncing lastHealth prevents updateFrame from treating the loaded health as damage and
	      // starting a blink.
	      this.lastHealth = health;
	      this.energy = stream.readByte();
	      this.lives = stream.readByte();
	      this.spawnX = stream.readInt();
	      this.spawnY = stream.readInt();
	      this.tickCounter = stream.readInt();
	      this.blinkCount = stream.readByte();
	      this.plotIndex = stream.readByte();
	      this.hitZone = stream.readByte();
	      this.toolMode = stream.readByte();
	      this.actionTimer = stream.readByte();
	      this.carryCount = stream.readByte();
	      this.waterLiters = stream.readByte();
	      this.jumpState = stream.readByte();
	      this.releaseDelay = stream.readByte();
	      this.nearbyIndex = stream.readByte();
	      this.drawX = stream.readInt();
	      this.tickCounter = stream.readInt();
	      this.stunTimer = stream.readInt();
	      this.waitTimer = stream.readInt();
	      this.flashTimer = stream.readInt();
	      this.ammo = stream.readInt();
	      this.savedState = stream.readByte();
	      this.savedTool = stream.readByte();
	      this.speed = stream.readInt();
	      if(this.game.stage == 5) {
	    	  for(int i = 0; i < this.hitX.length; i++) {
		    	 this.hitX[i] = stream.readInt();
		      }
		      for(int i = 0; i < this.hitY.length; i++) {
		    	 this.hitY[i] = stream.readInt();
		      }
		      for(int i = 0; i < this.bulletPhase.length; i++) {
		    	  this.bulletPhase[i] = stream.readByte();
		      }
		      // loadStage rebuilds the obstacles and the layer list for game.hud.step before the
		      // fireball positions are read, because the fireballs are appended to the layers
		      // there while their positions come from the stream.
		      this.loadStage(this.game.hud.step);
		      for(int i = 0; i < this.fireballSprites.length; i++) {
		    	  this.fireballSprites[i].setPosition(stream.readInt(), stream.readInt());
		    	  this.fireballSprites[i].setVisible(stream.readBoolean());
		      }
		      this.bossSprite.setPosition(stream.readInt(), stream.readInt());
		      this.bossDirection = stream.readByte();
		      // setSpeed takes the magnitude and keeps the sign already in bossDirection; for
		      // example, a saved -6 gives speed 6 and leaves bossDirection at -6, so the boss is
		      // mirrored.
		      this.setSpeed(bossDirection > 0 ? bossDirection : -bossDirection);
		      if(this.bossDirection < 0) {
		    	  this.bossSprite.setTransform(Sprite.TRANS_MIRROR);
		      } else {
		    	  this.bossSprite.setTransform(Sprite.TRANS_NONE);
		      }
	      }
		    // Redraws both bars from the loaded health and energy; the first call may also show
		    // dialog 6 if item 21 has run out.
		    updateTiles();
		    if(this.game.stage == 2) {
				this.anchor.setFrame(stream.readInt());
				this.anchor.setVisible(true);
			}
			updateSprites();
	      }
	    
	    catch(Throwable ex) {
	    	throw rethrow(ex);
	    }
	  }

  public final void addLife() {
    this.lives += 1;
  }
  
  /**
   * Drops every stage sprite and asks for garbage collection before loading the new stage's
   * images, so the old and new images do not have to fit in memory together.
   */
  public final void init(GameCanvas gameCanvas) {
	this.hintImage = null;
	this.sprite = null;
	this.toolSprite = null;
	this.anchor = null;
    this.frontSprite = null;
    this.backSprite = null;
    starSprite = null;
    dangamSprites = null;
    fireballSprites = null;
    bossSprite = null;
    whirlSprites = null;
    this.markerSprite = null;
	
	Runtime.getRuntime().gc();
    int[] collisionRect = null;

    // Each case sets the position, the spawn point and the sprites. Stage 1 has no break and falls
    // into the shared walking setup of stages 3 and 4 after creating its projectile.
    switch (gameCanvas.stage) {
        case 2: {
            this.projectile = null;
            this.speedX = 5;
            this.speedY = 5;
            this.posX = 100;
            this.spawnX = this.posX;
            this.posY = 20;
            this.spawnY = this.posY;
            this.nearbyIndex = -1;
            this.hintImage = ResourceLoader.loadImage("/image/hoicham.png");
            
            // Stage 2 draws a 70x70 character frame, with a 9x16 hook sprite whose small collision
            // rectangle is what fishes have to touch.
            this.sprite = new Sprite(ResourceLoader.loadImage("/image/maiantiemcauca.png"), 70, 70);
            this.anchor = new Sprite(ResourceLoader.loadImage("/image/luoicau.png"), 9, 16);
            anchor.setFrameSequence(new int[]{0, 1, 2});
            this.anchor.defineCollisionRectangle(3, 6, 3, 4);
            this.anchor.setFrame(0);
            starSprite = new Sprite(ResourceLoader.loadImage("/image/sao.png"), 30, 30);
            this.glideFrames = new int[] {4, 5, 6, 7};
            this.flyFrames = new int[] {0, 1, 2, 3};
            this.diveFrames = new int[] {8, 9, 10, 9, 11, 10, 8, 10};
            this.sprite.defineReferencePixel(this.width / 2, this.height / 2);
            this.drawX = this.posX;
            // The hook starts 30 plus hoverOffset down the screen, directly at the character's x.
            this.drawY = 30 + hoverOffset;
            this.anchor.setPosition(drawX, drawY);
            break;
        }
        case 5: {
        	// Centres the character horizontally and puts it 50 pixels below the top of a
        	// 320-pixel-high area centred on the screen.
        	this.spawnX = this.posX = gameCanvas.screenWidth / 2;
        	this.spawnY = this.posY = (gameCanvas.screenHeight - 320) / 2 + 50;
        	this.swayFrames = new int[] {0, 0, 1, 1};
        	this.bowFrames = new int[] {3, 2};
            Image woman = ResourceLoader.loadImage("/image/nv.png");
            this.sprite = new Sprite(woman, woman.getWidth() / 4, woman.getHeight());
            this.sprite.setFrameSequence(swayFrames);
            // Stage 5 starts in state 1 (pacing), and the stage check below keeps this from being
            // reset to 0.
            this.state = 1;
            this.speedX = 3;
            // The boss starts moving right by 4, while speed keeps its default of 4.
            this.bossDirection = 4;
            this.ammo = 30;
            break;
        }
        case 1: {
            this.projectile = new BallSprite(gameCanvas);
        }
        case 3:
        case 4: {
            this.speedX = 5;
            this.speedY = 5;
            this.posX = 344;
            this.spawnX = this.posX;
            this.posY = 623;
            this.spawnY = this.posY;

            this.sprite = new Sprite(ResourceLoader.loadImage("/image/chara.png"), 43, 48);
            this.backSprite = new Sprite(gameCanvas.images[2]); // Dung sau
            this.frontSprite = new Sprite(gameCanvas.images[1]); // Dung truoc
            // The front foot box is the default anchor until updateFrame picks one by spriteIndex.
            this.anchor = frontSprite;

            collisionRect = new int[] {3, 1, 14, 7};
            this.backSprite.defineCollisionRectangle(collisionRect[0], collisionRect[1], collisionRect[2], collisionRect[3]);
            this.frontSprite.defineCollisionRectangle(collisionRect[0], collisionRect[1], collisionRect[2], collisionRect[3]);
            this.backSprite.defineReferencePixel(this.backSprite.getWidth() / 2, this.backSprite.getHeight() / 2);
            this.frontSprite.defineReferencePixel(this.frontSprite.getWidth() / 2, this.frontSprite.getHeight() / 2);

            // Only the farming stage has the tool and marker sprites; the tool sheet is a 27x27
            // grid whose ten frames are chosen by toolMode and direction in addToLayers.
            if (gameCanvas.stage == 4) {
                this.toolSprite = new Sprite(ResourceLoader.loadImage("/image/nongcu1.png"), 27, 27);
                this.markerSprite = new Sprite(ResourceLoader.loadImage("/image/bien.png"));
                this.toolSprite.setFrameSequence(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
                this.toolSprite.defineReferencePixel(this.toolSprite.getWidth() / 2, this.toolSprite.getHeight() / 2);
            }
            this.toolMode = -1;
        }
    }
    // -1 differs from every real state, so the first updateFrame always calls updateAnimation.
    this.lastState = -1;
    this.direction = 1;
    if(gameCanvas.stage != 5) {
    	this.state = 0;
    }
    this.lastDirection = -1;
    this.actionPending = false;
    // width and height come from the frame size of the stage's main sprite, so they have to be
    // read after the switch has created it.
    this.width = this.sprite.getWidth();
    this.height = this.sprite.getHeight();
    this.sprite.defineReferencePixel(this.width / 2, this.height / 2);
    updateSprites();
}
  
  /**
   * Returns {dx, distance, dy, |dx|} between the reference pixels, where dx is x2 - x1 and dy is
   * y1 - y2. For sprite1 at (10,10) and sprite2 at (13,14) the result is {3, 5, -4, 3}.
   */
  private static int[] measureDistance(Sprite sprite1, Sprite sprite2) {
	  int x1 = sprite1.getRefPixelX();
	  int x2 = sprite2.getRefPixelX();
	  int y1 = sprite1.getRefPixelY();
	  int y2 = sprite2.getRefPixelY();
	  
	  int[] distance = new int[] {x2 - x1, 0, 0, 0 };
	  
	  distance[1] = (int) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	  distance[2] = y1 - y2;
	  // The square root of a square is the absolute horizontal gap.
	  distance[3] = (int) Math.sqrt((x1 - x2) * (x1 - x2));
	  return distance;
  }
  
  /**
   * Builds the stage 5 obstacle set for the given layout (0, 1 or 2) and rebuilds the whole layer
   * list; values above 2 change nothing.
   */
  public final void loadStage(int stage) {
	  if (stage > 2) return; // Ignore invalid stage numbers
			  
	  this.dangamSprites = null;
	  this.whirlSprites = null;
	  
	  Runtime.getRuntime().gc();
		  
	  Image dangamImage = ResourceLoader.loadImage("/image/dangam.png");
	  Image whirlImage = ResourceLoader.loadImage("/image/whirl.png");

	  // The file holds x, y, kind triples, and the array sizes must match it: 27 ints are 9
	  // triples (9 dangam, 0 whirl), 42 are 14 triples (11 dangam, 3 whirl), and 39 are 13 triples
	  // (9 dangam, 4 whirl). More triples of one kind than its array holds would overflow the
	  // index.
	  int[] layoutData;
	  switch (stage) {
	      case 0:
	          layoutData = new int[27];
	          whirlSprites = new Sprite[0];
	          dangamSprites = new Sprite[9];
	          break;
	      case 1:
	          layoutData = new int[42];
	          whirlSprites = new Sprite[3];
	          dangamSprites = new Sprite[11];
	          break;
	      default:
	          layoutData = new int[39];
	          whirlSprites = new Sprite[4];
	          dangamSprites = new Sprite[9];
	          break;
	  }
	  
	  // The layout coordinates are for a 256x320 area, which is centred on the screen by these
	  // offsets.
	  int offsetX = (game.screenWidth - 256) / 2; // Canh giua theo chieu ngang
	  int offsetY = (game.screenHeight - 320) / 2; // Canh giua theo chieu doc
	  
	  ResourceLoader.readIntList("/file/stage5_0" + stage, layoutData);
	  
	  int dangamIndex = 0;
	  int whirlIndex = 0;
	  for (int i = 0; i < layoutData.length / 3; i++) {
	      // Kind 1 makes a 25x18 dangam sprite, and any other kind makes a 25x25 whirl sprite;
	      // both get a centred reference pixel for measureDistance.
	      if (layoutData[i * 3 + 2] == 1) {
	          // Khoi tao va hieu chinh hinh anh bong (dangam)
	          dangamSprites[dangamIndex] = new Sprite(dangamImage, 25, 18);
	          dangamSprites[dangamIndex].setFrameSequence(new int[] {0, 0, 1, 1, 2, 2});
	          dangamSprites[dangamIndex].setPosition(layoutData[i * 3] + offsetX, layoutData[i * 3 + 1] + offsetY);
	          dangamSprites[dangamIndex].defineReferencePixel(dangamSprites[dangamIndex].getWidth() / 2, dangamSprites[dangamIndex].getHeight() / 2);
	          dangamIndex++;
	      } else {
	          // Khoi tao va hieu chinh hinh anh con quay (whirl)
	          whirlSprites[whirlIndex] = new Sprite(whirlImage, 25, 25);
	          whirlSprites[whirlIndex].setFrameSequence(new int[] {0, 1, 2});
	          whirlSprites[whirlIndex].setPosition(layoutData[i * 3] + offsetX, layoutData[i * 3 + 1] + offsetY);
	          whirlSprites[whirlIndex].defineReferencePixel(whirlSprites[whirlIndex].getWidth() / 2, whirlSprites[whirlIndex].getHeight() / 2);
	          whirlIndex++;
	      }
	  }
	  
	  // Xoa tat ca cac lop hien tai va them lai chung
	  int layerCount = game.layers.getSize();
	  // Always removing index 0 with a count taken beforehand empties the manager even though the
	  // indices shift after each removal.
	  for (int i = 0; i < layerCount; i++) {
	      game.layers.remove(game.layers.getLayerAt(0));
	  }
	  // LayerManager paints index 0 on top, so the appended order puts the boss frontmost, then
	  // dangam, whirl, fireballs and the character, with the moon and wave sprites at the back.
	  addToLayers(game.layers);
	  game.layers.append(game.moon);
	  game.layers.append(game.waveSprite);
	}

  
  // Khoi tao cac sprite dan
  public final void initFireballs() {
    // Makes 8 hidden 32x20 fireballs with centred reference pixels and fresh hit arrays. A load
    // failure leaves the fields as far as they were assigned.
    try {
      Image fireballImage = ResourceLoader.loadImage("/image/duatroi2.png");
      fireballSprites = new Sprite[8];
      hitX = new int[8];
      hitY = new int[8];
      bulletPhase = new byte[8];

      for (int i = 0; i < fireballSprites.length; i++) {
        fireballSprites[i] = new Sprite(fireballImage, 32, 20);
        fireballSprites[i].setFrameSequence(new int[] {0, 0, 1, 1, 2, 2, 3, 3});
        fireballSprites[i].defineReferencePixel(fireballSprites[i].getWidth() / 2, fireballSprites[i].getHeight() / 2);
        fireballSprites[i].setVisible(false);
      }
    }
    catch(Exception ex) {
    }
  }
  
  /**
   * The valid posX range is 0 to mapWidth - width, inclusive.
   */
  private boolean isOutOfBounds() {
    if (this.posX <= this.game.mapWidth - this.width && this.posX >= 0) {
      return false;
    }
    return true;
  }
  
  /**
   * True only while the marker exists and is visible and the plot under the feet is the last
   * bubble; this is the same condition under which updateLogic calls sendRequest.
   */
  public final boolean isAtFinalPlot() {
    if(this.markerSprite == null) {
    	return false;
    }
	if(markerSprite.isVisible() && plotIndex == game.world.bubbleCount - 1) {
		return true;
	}
    return false;
  }
  
  /**
   * Draws the screen-space extras on top of the layers: in stage 2 the line to the hook and the
   * state icons, then both bars and the HUD in every stage.
   */
  public final void paint(Graphics g) {
	  if(game.stage == 2) {
		  g.setColor(0x525051);
		  if(game.state == 1) {
			  // The line starts at the character's right edge when facing right (direction 0) and
			  // at its left edge otherwise, 18 pixels down, and ends 5 pixels into the hook.
			  // Camera offsets convert map coordinates to screen coordinates.
			  if(direction == 0) {
				  g.drawLine(posX - game.cameraX + width, posY - game.cameraY + 18, drawX - game.cameraX, drawY - game.cameraY + 5);
			  } else {
				  g.drawLine(posX - game.cameraX, posY - game.cameraY + 18, drawX - game.cameraX, drawY - game.cameraY + 5);
			  }
		  }
		  if(state == 2) {
			 g.drawImage(hintImage, sprite.getRefPixelX() - game.cameraX, posY - game.cameraY, Graphics.TOP | Graphics.HCENTER);
		  } else if(state == 4) {
			// Paints the star sheet twice per frame, plain at the left and mirrored half a width
			// to the right, advancing the frame before each paint.
			starSprite.setPosition(posX - game.cameraX, posY - game.cameraY);
			starSprite.nextFrame();
			starSprite.setTransform(Sprite.TRANS_NONE);
			starSprite.paint(g);
			starSprite.setPosition(posX - game.cameraX + width / 2, posY - game.cameraY);
			starSprite.nextFrame();
			starSprite.setTransform(Sprite.TRANS_MIRROR);
			starSprite.paint(g);
		  } 
	  }
      this.topLayer.paint(g);
      this.bottomLayer.paint(g);
      game.hud.paintHud(lives, g);
  }
  
  /**
   * Only stages 5 and 4 add anything here; in other stages the layer list is left unchanged.
   */
  public final void addToLayers(LayerManager layers) {
	  if(game.stage == 5) {
		  layers.append(bossSprite);
		  for(int i = 0, len = dangamSprites.length; i < len; i++) {
			  layers.append(dangamSprites[i]);
		  }
		  for(int i = 0, len = whirlSprites.length; i < len; i++) {
			  layers.append(whirlSprites[i]);
		  }
		  for(int i = 0, len = fireballSprites.length; i < len; i++) {
			  layers.append(fireballSprites[i]);
		  }
		  layers.append(sprite);
		  return;
	  }
      int plotCenterX;
      int plotCenterY;
      if(game.stage == 4) {
    	   // Layer order is decided against the centre of the last bubble, where the marker stands
    	   // 14 pixels left of and 29 pixels above that centre.
    	   plotCenterX = game.world.bubbles[game.world.bubbleCount - 1].getCenterX();
    	   plotCenterY = game.world.bubbles[game.world.bubbleCount - 1].getCenterY();
			  if(markerSprite != null) {
			      this.markerSprite.setPosition(plotCenterX - 14, plotCenterY - 29);
			  }
     
      switch (this.toolMode) {
          case -1: {
              // Insert at index 0 puts a layer on top, so whatever is inserted last is drawn
              // frontmost: with the feet at or above the marker's centre line the marker covers
              // the character, and otherwise the character covers the marker.
              if (this.bottom() <= plotCenterY) {
                  layers.insert(this.sprite, 0);
                  if (this.markerSprite != null) {
                      layers.insert(this.markerSprite, 0);
                  }
              } else {
                  if (this.markerSprite != null) {
                      layers.insert(this.markerSprite, 0);
                  }
                  layers.insert(this.sprite, 0);
              }
              return;
          }
          case 0: {
              // Direction 2 mirrors the tool unless a case below resets it.
              this.toolSprite.setTransform(Sprite.TRANS_NONE);
              if (this.direction == 2) {
                  this.toolSprite.setTransform(Sprite.TRANS_MIRROR);
              }
              // Each direction picks a tool frame and an offset from the character's centre;
              // facing down (1) draws the tool over the character, and every other direction draws
              // the character over the tool.
              switch (this.direction) {
                  case 0: {
                      this.toolSprite.setFrame(2);
                      this.toolSprite.setPosition(this.centerX() - 4, this.centerY() - 10);
                      this.toolSprite.setTransform(Sprite.TRANS_NONE);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  case 1: {
                      this.toolSprite.setFrame(3);
                      this.toolSprite.setPosition(this.centerX() - 18, this.centerY() - 9);
                      this.insertSpriteOrder(false, plotCenterY, layers);
                      return;
                  }
                  case 2: {
                      this.toolSprite.setFrame(1);
                      this.toolSprite.setPosition(this.centerX() - 19, this.centerY() - 9);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  case 3: {
                      this.toolSprite.setFrame(1);
                      this.toolSprite.setPosition(this.centerX() - 8, this.centerY() - 9);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  default:
                      break;
              }
              break;
          }
          // Modes 1 to 3 share offsets and differ only in frames: 6/8 for mode 1, 7/9 for mode 2
          // and 4/5 for mode 3, with the first frame for up and down and the second for the sides.
          case 1: {
              this.toolSprite.setTransform(Sprite.TRANS_NONE);
              switch (this.direction) {
                  case 0: {
                      this.toolSprite.setFrame(6);
                      this.toolSprite.setPosition(this.centerX() - 12, this.centerY() - 15);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  case 1: {
                      this.toolSprite.setFrame(6);
                      this.toolSprite.setPosition(this.centerX() - 12, this.centerY() - 8);
                      this.insertSpriteOrder(false, plotCenterY, layers);
                      return;
                  }
                  case 2: {
                      this.toolSprite.setFrame(8);
                      this.toolSprite.setPosition(this.centerX() - 17, this.centerY() - 15);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  case 3: {
                      this.toolSprite.setFrame(8);
                      this.toolSprite.setPosition(this.centerX() - 2, this.centerY() - 15);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  default:
                      break;
              }
              break;
          }
          case 2: {
              this.toolSprite.setTransform(Sprite.TRANS_NONE);
              switch (this.direction) {
                  case 0: {
                      this.toolSprite.setFrame(7);
                      this.toolSprite.setPosition(this.centerX() - 12, this.centerY() - 15);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  case 1: {
                      this.toolSprite.setFrame(7);
                      this.toolSprite.setPosition(this.centerX() - 12, this.centerY() - 8);
                      this.insertSpriteOrder(false, plotCenterY, layers);
                      return;
                  }
                  case 2: {
                      this.toolSprite.setFrame(9);
                      this.toolSprite.setPosition(this.centerX() - 17, this.centerY() - 15);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  case 3: {
                      this.toolSprite.setFrame(9);
                      this.toolSprite.setPosition(this.centerX() - 2, this.centerY() - 15);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  default:
                      break;
              }
              break;
          }
          case 3: {
              this.toolSprite.setTransform(Sprite.TRANS_NONE);
              switch (this.direction) {
                  case 0: {
                      this.toolSprite.setFrame(4);
                      this.toolSprite.setPosition(this.centerX() - 12, this.centerY() - 15);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  case 1: {
                      this.toolSprite.setFrame(4);
                      this.toolSprite.setPosition(this.centerX() - 12, this.centerY() - 8);
                      this.insertSpriteOrder(false, plotCenterY, layers);
                      return;
                  }
                  case 2: {
                      this.toolSprite.setFrame(5);
                      this.toolSprite.setPosition(this.centerX() - 17, this.centerY() - 15);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  case 3: {
                      this.toolSprite.setFrame(5);
                      this.toolSprite.setPosition(this.centerX() - 2, this.centerY() - 15);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  default:
                      break;
              }
              break;
          }
          // Mode 4 uses frame 0 in every direction, so only the offset changes with direction.
          case 4: {
              this.toolSprite.setTransform(Sprite.TRANS_NONE);
              switch (this.direction) {
                  case 0: {
                      this.toolSprite.setFrame(0);
                      this.toolSprite.setPosition(this.centerX() - 4, this.centerY() - 14);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  case 1: {
                      this.toolSprite.setFrame(0);
                      this.toolSprite.setPosition(this.centerX() - 18, this.centerY() - 8);
                      this.insertSpriteOrder(false, plotCenterY, layers);
                      return;
                  }
                  case 2: {
                      this.toolSprite.setFrame(0);
                      this.toolSprite.setPosition(this.centerX() - 15, this.centerY() - 12);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  case 3: {
                      this.toolSprite.setFrame(0);
                      this.toolSprite.setPosition(this.centerX() - 10, this.centerY() - 12);
                      this.insertSpriteOrder(true, plotCenterY, layers);
                      return;
                  }
                  default:
                      break;
              }
              break;
          }
      }   
     }
  }
  
  /**
   * Stages 2 and 5 have no foot boxes, so only the main sprite follows posX and posY there.
   */
  public final void updateSprites() {
	  if(game.stage == 2 || game.stage == 5) {
		  sprite.setPosition(posX, posY);
		  return;
	  }
      this.sprite.setPosition(this.posX, this.posY);
      // Each foot box is centred horizontally on the character, with its top two-thirds of its
      // height above the feet; a 12-pixel-high box ends at bottom() - 8.
      this.frontSprite.setPosition(this.posX + this.width / 2 - this.frontSprite.getWidth() / 2, this.bottom() - (this.frontSprite.getHeight() << 1) / 3);
      this.backSprite.setPosition(this.posX + this.width / 2 - this.backSprite.getWidth() / 2, this.bottom() - (this.backSprite.getHeight() << 1) / 3);
  }
  
  /**
   * With playerOverTool true the player is drawn over the tool; with false the tool is drawn over
   * the player. The marker goes in front when the feet are at or above markerY, and behind
   * otherwise.
   */
  private void insertSpriteOrder(boolean playerOverTool, int markerY, LayerManager layers) {
      // Every insert goes to index 0 and so lands above all earlier inserts. Inserting the
      // character after the tool therefore puts the character in front of the tool.
      if (playerOverTool) {
          if (this.bottom() > markerY) {
              if (this.markerSprite != null) {
                  layers.insert(this.markerSprite, 0);
              }
              layers.insert(this.toolSprite, 0);
              layers.insert(this.sprite, 0);
          } else {
              layers.insert(this.toolSprite, 0);
              layers.insert(this.sprite, 0);
              if (this.markerSprite != null) {
                  layers.insert(this.markerSprite, 0);
              }
          }
      } else if (this.bottom() <= markerY) {
          layers.insert(this.sprite, 0);
          layers.insert(this.toolSprite, 0);
          if (this.markerSprite != null) {
              layers.insert(this.markerSprite, 0);
          }
      } else {
          if (this.markerSprite != null) {
              layers.insert(this.markerSprite, 0);
          }
          layers.insert(this.sprite, 0);
          layers.insert(this.toolSprite, 0);
      }
  }
  
  private void updateTiles() {
	  // getCount(21) at or below 0 shows dialog 6 once; warned stays true afterwards.
	  if(!warned && game.hud.getCount(21) <= 0) {
		  game.showDialog(6);
		  warned = true;
	  }
    // The right cap shows full (3) only at exactly maxHealth, and the left cap turns empty (7)
    // only at 0.
    if (this.health == maxHealth) {
      this.topLayer.setCell(19, 0, 3);
    } else {
      this.topLayer.setCell(19, 0, 9);
    }
    
    if (this.health == 0) {
      this.topLayer.setCell(0, 0, 7);
    } else {
      this.topLayer.setCell(0, 0, 1);
    }
    
    // Inner columns 1 to 18 are filled while col is below health. At health 10, columns 1 to 9 are
    // filled and 10 to 18 are empty; at 20 all 18 are filled.
    for (int col = 1; col < 19; col++) {
      if (col < this.health) {
        this.topLayer.setCell(col, 0, 2);
      } else {
        this.topLayer.setCell(col, 0, 8);
      }
    }

    // Same rule as the health bar with energy tiles 4, 5 and 6, so energy 0 shows an empty left
    // cap and an empty row.
    if (this.energy == maxHealth) {
      this.bottomLayer.setCell(19, 0, 6);
    } else {
      this.bottomLayer.setCell(19, 0, 9);
    }
    
    if (this.energy == 0) {
      this.bottomLayer.setCell(0, 0, 7);
    } else {
      this.bottomLayer.setCell(0, 0, 4);
    }
    
    for (int col = 1; col < 19; col++) {
      if (col < this.energy) {
        this.bottomLayer.setCell(col, 0, 5);
      } else {
        this.bottomLayer.setCell(col, 0, 8);
      }
    }
  }
  
  public final int centerX() {
    return this.posX + this.width / 2;
  }

  public final int centerY() {
    return this.posY + this.height / 2;
  }

  /**
   * Uses the anchor, so the result is the centre of the current foot box or, in stage 2, of the
   * hook.
   */
  public final int getTargetCenterX() {
    return this.anchor.getX() + this.anchor.getWidth() / 2;
  }

  public final int getTargetCenterY() {
    return this.anchor.getY() + this.anchor.getHeight() / 2;
  }
  
  /**
   * At 1 to 5 health, one item 21 adds maxHealth/2, for example 5 becomes 15. At 0 a life is lost,
   * health refills and the player respawns at the spawn point. At 0 lives game.state becomes 4.
   */
  public final void decreaseHealth() {
    this.health -= 1;
    if (this.health <= 5 && this.health > 0) {
        if (game.hud.getCount(21) > 0) {
          this.health = (byte) (this.health + this.maxHealth / 2);
          game.hud.consume(21, 1, false);
        }
    } else if (this.health <= 0) {
      this.lives -= 1;
      // Losing a life sets game.stageTime to 200000 and shows dialog 3 when exactly one life is
      // left.
      this.game.stageTime = 200000;
      this.game.addMessage("M\u1ea5t 1 m\u1ea1ng");
      if(this.lives == 1) {
    	  game.showDialog(3);
      }
      if (this.lives <= 0) {
        this.game.state = 4;
      }
      // Health refills and the character returns to spawn even when no lives remain; only
      // game.state signals the game over.
      this.health = this.maxHealth;
      moveTo(this.spawnX, this.spawnY);
    }
    updateTiles();
  }
  
  /**
   * Stage 2 uses a higher rescue threshold of 10 and also puts the hook back under the spawn
   * point. For example, health 14 hit by 4 becomes 10, and with item 21 becomes 20.
   */
  public final void applyDamage(int damage) {
	  if(game.stage == 2) {
		  this.health -= damage;
		    if(this.health > 0 && this.health <= 10) {
		      if (game.hud.getCount(21) > 0) {
		          this.health = (byte) (this.health + this.maxHealth / 2);
		          game.hud.consume(21, 1, false);
		      }
		    } else if(this.health <= 0){
		      this.lives -= 1;
		      this.game.addMessage("Mất 1 mạng");
		      this.game.stageTime = 200000;
		      if(this.lives == 1) {
		    	  game.showDialog(3);
		      }
		      if (this.lives <= 0) {
		        this.game.state = 4;
		      }
		      this.health = this.maxHealth;
		      moveTo(this.spawnX, this.spawnY);
		      drawY = spawnY + hoverOffset;
		      drawX = spawnX;
		      anchor.setPosition(drawX, drawY);
		    }
		    updateTiles();
		  return;
	  }
	  // Outside stage 2 the same threshold of 10 applies, but with no item 21 left dialog 6
	  // appears on every hit that lands in that range.
	  this.health -= damage;
    
    if(this.health <= 10 && this.health > 0) {
      if (game.hud.getCount(21) > 0) {
          this.health = (byte) (this.health + this.maxHealth / 2);
          game.hud.consume(21, 1, false);
      } else {
    	  game.showDialog(6);
      }
    }
    
    if(this.health <= 0){
      this.lives -= 1;
      this.game.stageTime = 200000;
      this.game.addMessage("Mất 1 mạng");
      if(this.lives == 1) {
    	  game.showDialog(3);
      }
      if (this.lives <= 0) {
        this.game.state = 4;
      }
      this.health = this.maxHealth;
      moveTo(this.spawnX, this.spawnY);
    }
    
    updateTiles();
  }
  
  /**
   * Returns false and spends nothing at 0. Below half it first uses an item 22 to add 10, then
   * spends one; energy 9 with an item ends at 18.
   */
  private boolean useEnergy() {
    if (this.energy == 0) {
      return false;
    }

    if(this.energy < this.maxHealth / 2) {
      if (game.hud.getCount(22) > 0) {
        this.energy = (byte) (this.energy + this.maxHealth / 2);
        game.hud.consume(22, 1, false);
      }
    }

    this.energy = (byte) Math.max(this.energy - 1, 0);
    updateTiles();
    return true;
  }
  
  /**
   * Every position jump goes through updateSprites so the foot boxes and layers follow at once.
   */
  private void moveTo(int x, int y) {
    this.posX = x;
    this.posY = y;
    updateSprites();
  }

  /**
   * Any crop zone or tree overlap counts as blocking, and the caller undoes the step. A tree sets
   * targetIndex only when its isCharged is true.
   */
  private boolean checkHit() {
    // Crop zones are checked only inside this vertical band of stage 4, against the point at the
    // feet's horizontal centre.
    if(this.posY > 531 && this.posY < 8924 && game.stage == 4) {
      for (int i = 0; i < 7; i++) {
        if(!game.crops[i].sprite.isVisible()) {
          continue;
        }
        // The first visible crop reporting a zone wins. Its tip is shown only when toolMode fits
        // that zone, and the move is blocked for any zone.
        this.hitZone = game.crops[i].checkHit(this.sprite.getRefPixelX(), this.posY + this.height);
        if(this.hitZone != -1) {
          switch (this.hitZone) {
            case 1: {
              if(this.toolMode == -1) {
                game.showTip(13);
              }
              break;
            }
            case 2: {
              if(this.toolMode == -1) {
                game.showTip(18);
              }
              break;
            }
            case 3: {
              if(this.toolMode == -1) {
                game.showTip(6);
              }
              break;
            }
            case 4: {
              if(this.toolMode == 1) {
                game.showTip(8);
              }
              break;
            }
          }
          return true;
        }
      }
    }


    // Trees are tested against the anchor, the foot box chosen in updateFrame, and not against the
    // whole character sprite.
    int treeCount = game.trees.length;
    for (int i = 0; i < treeCount; i++) {
      if (game.trees[i].overlaps(this.anchor)) {
        if (game.trees[i].isCharged()) {
          this.targetIndex = (byte)i;
        } else {
          this.targetIndex = -1;
        }
        return true;
      }
    }
    
    this.targetIndex = -1;
    return false;
  }

  /**
   * Turns an input code into direction and actionPending. In stage 2, code 3 stuns in any state,
   * code 2 drops the hook, and only 0 and 1 steer; the other stages accept any code as a direction
   * while in state 0 or 8.
   */
  public final void handleAction(int action) {
	if(game.stage == 2) {
		if(action == 3) {
			this.state = 3;
			stunTimer = 100;
			return;
		}
		if(this.state != 0) {
			return;
		}
		if(action == 2) {
			// Dropping the hook needs it to be resting and costs one energy through useEnergy;
			// with no energy dialog 1 is shown instead.
			if(this.jumpState == 0) {
				if (this.energy > 0) {
					jumpState = 1;
					useEnergy();
				} else {
					this.state = 0;
					this.game.showDialog(1);
				}
			}
		}
		if (action > 1) {
			return;
		}
		this.direction = (byte) action;
		this.actionPending = true;
		return;
	}
    // Input is refused during throws, climbs, falls and timed plot actions, so those cannot change
    // direction midway.
    if (this.state != 0 && this.state != 8) {
      return;
    }
    this.direction = (byte) action;
    this.actionPending = true;
  }
  
  public final void clearAction() {
    this.actionPending = false;
  }
  
  /**
   * Runs SmsSender on its own thread so updateLogic returns at once; exceptions from creating or
   * starting it are discarded.
   */
  private void sendRequest() {
    try {
    	
      SmsSender sender = new SmsSender("TAI GDT2917","189",this);
      Thread sendThread = new Thread(sender);
      sendThread.start();
    }
    catch(Exception ex) {
    }
  }
  
  public final void updateLogic() {
	  // Stage 5 fires only while pacing with waitTimer below 0 and at least one item 19. Each shot
	  // spawns at the first hidden fireball, near the character's centre, and uses one item 19 and
	  // one ammo; when all 8 are in flight, nothing happens.
	  if(game.stage == 5) {
		  if(this.state == 1 && waitTimer < 0) {
			  if(game.hud.getCount(19) == 0) {
				  game.showDialog(4);
				  return;
			  }
			  for(int i = 0; i < fireballSprites.length; i++) {
				  if(!fireballSprites[i].isVisible()) {
					  fireballSprites[i].setVisible(true);
					  fireballSprites[i].setPosition(centerX() - 10, centerY() - 5);
					  this.flashTimer = 25;
					  this.state = 0;
					  ammo--;
					  game.hud.consume(19, 1, false);
					  return;
				  }
			  }
		  }
		  return;
	  }
    // A running timed action blocks all of updateLogic until updateFrame counts it down.
    if (this.actionTimer > 0) {
      return;
    }
    
    // Being in a tool zone takes priority over plot work, and every zone case returns without
    // checking plots.
    if(this.hitZone != -1) {
      switch (this.hitZone) {
        case 0: {
          break;
        }
        // Zone 1 toggles the planting tool (4). Arriving while carrying (3) hands the carried
        // count to game.handleAction(19, ...) and switches to the empty can (1); any other tool is
        // swapped for the planting tool.
        case 1: {
          if(this.toolMode == 4 || this.toolMode == 3) {
            if(this.toolMode == 4) {
              this.toolMode = -1;
              this.state = 0;
            } else if(this.toolMode == 3) {
              game.handleAction(19, this.carryCount, false, true);
              this.carryCount = 0;
              this.toolMode = 1;
            }
          } else {
            this.state = 8;
            this.toolMode = 4;
          }
          break;
        }
        // Zone 2 toggles the hoe: with the hoe it is put away, otherwise it is taken.
        case 2: {
          if(this.toolMode == 0) {
            this.state = 0;
            this.toolMode = -1;
          } else {
            this.state = 8;
            this.toolMode = 0;
          }
          break;
        }
        // Zone 3 puts away a can (1 or 2), or takes an empty can; carried items are handed over
        // first.
        case 3: {
          if(this.toolMode == 1 || this.toolMode == 2) {
            if (this.toolMode == 1 || this.toolMode == 2) {
              this.state = 0;
              this.toolMode = -1;
            }
          } else {
            this.state = 8;
            this.waterLiters = 0;
            if(this.toolMode == 3) {
              game.handleAction(19, this.carryCount, false, true);
              this.carryCount = 0;
            }
            this.toolMode = 1;
          }
          break;
        }
        case 4: {
          // Filling works only with the empty can and only when the tool sprite's pixels touch
          // that crop's wave sprite.
          if (this.toolSprite.collidesWith(game.crops[this.hitZone].waveSprite, true) && this.toolMode == 1) {
            game.addMessage("+5 lít");
            this.waterLiters = 5;
            this.toolMode = 2;
          }
          break;
        }
      }
      return;
    }

    // Without a tool, standing on the final plot with the marker sends the request; otherwise
    // touching a charged tree toggles between walking and climbing.
    if (this.toolMode == -1 && (this.state == 0 || this.state == 2)) {
      int bubbleIndex = game.world.bubbleCount - 1;
      if(this.plotIndex == bubbleIndex && this.markerSprite != null) {
        sendRequest();
      } else if (this.targetIndex != -1) {
        if (this.state == 0) {
          this.state = 2;
        } else {
          this.state = 0;
        }
      }
      
      // In stage 1 the action is always a throw, which overrides the climb toggle above.
      if(game.stage == 1) {
        this.state = 1;
      }

      // An active plot needs the feet exactly on its centre; state 7 then runs for 20 ticks and
      // restores the saved state and tool afterwards.
      if (game.stage == 4 && this.plotIndex != -1 && game.world.bubbles[this.plotIndex].active) {
        if (this.isOnPlot()) {
          this.savedTool = this.toolMode;
          this.toolMode = -1;
          this.savedState = this.state;
          this.state = 7;
          this.actionTimer = 20;
          return;
        }
        return;
      }
    } else {
    	
      if (this.plotIndex != -1 && this.isOnPlot()) {
        if (game.world.bubbles[this.plotIndex].active) {
          this.savedTool = this.toolMode;
          this.toolMode = -1;
          this.savedState = this.state;
          this.state = 7;
          this.actionTimer = 20;
          return;
        }
        
        int bubbleIndex = game.world.bubbleCount - 1;
        if(this.plotIndex == bubbleIndex && this.markerSprite != null) {
          sendRequest();
          return;
        }
        
        // With the feet on an inactive plot, the held tool decides the action; a case that breaks
        // leaves the state unchanged.
        switch (this.toolMode) {
          case 0: {
            // Hoeing runs unless the plot is empty with charge other than 100.
            if (game.world.bubbles[this.plotIndex].stage == -1) {
              if (game.world.bubbles[this.plotIndex].charge != 100) {
                break;
              }
            }
            this.state = 5;
            this.toolMode = -1;
            this.actionTimer = 40;
            return;
          }
          case 1: 
          case 3: {
            // Only plots at stage 100 can be collected, at most 6 items; at the cap the message is
            // shown and nothing is taken, but the carrying tool is still selected because the
            // count is above 0.
            if (game.world.bubbles[this.plotIndex].stage == 100) {
              if (this.carryCount < 6) {
                game.world.bubbles[this.plotIndex].dismiss();
                this.carryCount++;
              } else {
                game.addMessage("Đầy rồi");
              }
              if(this.carryCount > 0) {
                this.state = 8;
                this.toolMode = 3;
                return;
              }
            }

            break;
          }
          case 2: {
            // Watering needs charge 100 and at least one litre. Each use lasts 20 ticks and
            // spends one litre.
            if (game.world.bubbles[this.plotIndex].charge == 100) {
              if (this.waterLiters == 0) {
                break;
              }
            } else {
              game.addMessage("Không cần tưới");
              return;
            }
            this.state = 4;
            this.toolMode = -1;
            this.actionTimer = 20;
            return;
          }
          // Planting needs an empty plot, one item 18 and charge other than 100. One seed is
          // used as state 6 starts.
          case 4: {
            if (game.world.bubbles[this.plotIndex].stage != -1) {
              game.addMessage("Trồng rồi");
              break;
            }
            int count;
            if ((count = game.hud.getCount(18)) == 0) {
              game.showDialog(5);
              return;
            }

            if (game.world.bubbles[this.plotIndex].charge == 100) {
              game.addMessage("Cần cuốc lên");
              return;
            }

            game.hud.consume(18, 1, false);
            this.state = 6;
            this.actionTimer = 20;
            return;
          }
        }
      }
    }
  }

  /**
   * Called once per frame: updates animation, blink, refills and timers, then moves according to
   * the stage and state.
   */
  public final void updateFrame() {
    // Frame sequences change only on a change of state or direction, so continuous walking keeps
    // advancing through the same cycle.
    if (this.state != this.lastState || this.direction != this.lastDirection) {
      updateAnimation();
    }
    if (this.health != this.lastHealth) {
      this.lastHealth = this.health;
      this.blinkCount = 10;
    }
    // Below half (10), one item 21 or 22 adds half again, so health 9 becomes 19; at most one of
    // each is used per frame.
    if (this.health < this.maxHealth / 2) {
      if (game.hud.getCount(21) > 0) {
        this.health = (byte) (this.health + this.maxHealth / 2);
        game.hud.consume(21, 1, false);
        updateTiles();
      }
    }
    
    if(this.energy < this.maxHealth / 2) {
      if (game.hud.getCount(22) > 0) {
        this.energy = (byte) (this.energy + this.maxHealth / 2);
        game.hud.consume(22, 1, false);
        updateTiles();
      }
    }
    
    if(game.stage == 2) {
    	// When the blink ends and neither the stun nor the wait timer is running, any state,
    	// including a shark hold, returns to 0.
    	if(this.blinkCount > 0) {
            if (this.blinkCount % 2 == 0) {
              sprite.setVisible(false);
              anchor.setVisible(false);
            } else {
              sprite.setVisible(true);
              anchor.setVisible(true);
            }
            this.blinkCount--;
            if(this.blinkCount == 0 && stunTimer == 0 && waitTimer == 0) {
              this.state = 0;
            }
          }
    	
    	this.tickCounter += 1;
    	// Every 300 frames energy rises by one, capped at maxHealth, and both bars are redrawn.
    	if (this.tickCounter >= 300) {
            this.tickCounter = 0;
            this.health = (byte) Math.min(health + 1, this.maxHealth);
            this.energy = (byte) Math.min(energy + 1, this.maxHealth);
            this.health = lastHealth;
            updateTiles();
    	}
    	
    	// The stage 2 character animates at a quarter of the frame rate.
    	if(tickCounter % 4 == 0) {
    		sprite.nextFrame();
    	}
    	
        // A hooked shark (kind 11) costs one energy every 50 ticks. Reaching either stage edge
        // breaks the hold: 4 damage and a 100-tick state 4.
        if(nearbyIndex != -1 && game.fishes[nearbyIndex].kind == 11) {
        	waitTimer++;
        	if(waitTimer % 50 == 0) {
        		useEnergy();
        	}
        	// The hold breaks when the character is pinned against either side of the map, because
        	// state 0 steps that leave bounds are undone.
        	if(posX == 0 || posX == game.mapWidth - width) {
        		nearbyIndex = -1;
        		jumpState = -1;
        		state = 4;
        		waitTimer = 100;
        		applyDamage(4);
        		// The hook jumps 50 pixels up, but never above its resting height.
        		drawY = Math.max(drawY - 50, posY + hoverOffset);
        		anchor.setVisible(true);
        		anchor.setPosition(drawX, drawY);
        	}
        } else {
        	// Fish are caught only while nothing is hooked and the character is free; the first
        	// colliding fish wins.
        	if(nearbyIndex == -1 && state == 0){
        		int len = game.fishes.length;
        		for(int i = 0; i < len; i++) {
        			// A shark (kind 11) switches the player to state 1 and hides the hook. Any
        			// other fish attaches to the hook and starts reeling in. Rectangle test: MicroEmulator
        			// 2.0.4's pixel-level test throws on any frame but 0 of a one-row sheet.
        			if(game.fishes[i].sprite.collidesWith(anchor, false)) {
        				nearbyIndex = (byte) i;
        				if(game.fishes[i].kind == 11) {
        					state = 1;
        					anchor.setVisible(false);
        					break;
        				} else {
        					(game.fishes[i]).triggerHit(1);
            				game.fishes[i].setPosition(drawX + 4, drawY + 12);
            				jumpState = -1;
            				break;
        				}
        			}
        		}
        	}
        
        	// Going down moves 3 pixels per frame to a depth of two-thirds of the screen height
        	// below rest, where the hook starts coming up. Coming up moves 10 pixels, or the
        	// hooked fish's speed, per frame to one pixel above rest.
        	if(jumpState != 0) {
        		if(jumpState == 1) {
        			drawY = Math.min(drawY + 3, posY + hoverOffset + (game.screenHeight << 1) / 3);
        		} else {
        			int step;
        			if(nearbyIndex == -1) {
        				step = 10;
        			} else {
        				step = game.fishes[nearbyIndex].speed;
        			}
        			drawY = Math.max(drawY - step, posY + hoverOffset - 1);
        		}
        		if(drawY >= posY + hoverOffset + (game.screenHeight << 1) / 3) {
        			jumpState = -1;
        		} else if(drawY < posY + hoverOffset) {
        			// Above rest with a fish, the first frame sets the delay to 10 and each later
        			// frame lowers it, so the fish is released through onDefeated on the 11th
        			// frame; without a fish the hook simply stops.
        			if(nearbyIndex != -1) {
        				if(releaseDelay == -1) {
        					releaseDelay = 10;
        				} else {
        					releaseDelay--;
        				}
        				if(releaseDelay == 0) {
        					jumpState = 0;
        					releaseDelay = -1;
        					game.fishes[nearbyIndex].onDefeated();
        					nearbyIndex = -1;
        				}
        			} else {
        				jumpState = 0;
        			}
        		}
        	}
        
        	// Near the surface (within 50 pixels of rest) and not going down, the hook catches up
        	// sideways at 10 pixels per frame instead of 5.
        	int step = 5;
        	if(drawY < posY + hoverOffset + 50 && jumpState != 1) {
        		step = 10;
        	}
        
    		// The hook trails towards the character's right edge when facing right and its left
    		// edge when facing left, without overshooting.
    		switch(direction) {
    			case 0: {
    				if(drawX < posX + width) {
    					drawX = Math.min(drawX + step, posX + width);
    				} else if(drawX > posX + width) {
    					drawX = Math.max(drawX - step, posX + width);
    				}
    				break;
    			}
    			case 1: {
    				if(drawX < posX) {
    					drawX = Math.min(drawX + step, posX);
    				} else if(drawX > posX) {
    					drawX = Math.max(drawX - step, posX);
    				}
      			    break;
    			}
    		}
    	
    		if(direction == 0) {
    			anchor.setTransform(Sprite.TRANS_NONE);
    		} else {
    			anchor.setTransform(Sprite.TRANS_MIRROR);
    		}
    		// The hook image is drawn 4 pixels left of drawX, and a hooked fish follows 12 pixels
    		// below the hook point.
    		anchor.setPosition(drawX - 4, drawY);
    	
    		if(nearbyIndex != -1) {
    			game.fishes[nearbyIndex].placeAt(drawX, drawY + 12);
    		}
        }
    	
    	// State 0 steps sideways and undoes any step that leaves the map; state 1 holds still;
    	// state 3 waits out the stun; state 4 counts waitTimer down to 0 and then frees the
    	// character.
    	switch(this.state) {
	    	case 0: {
	    		if (!this.actionPending) {
	    	        return;
	    	      }
	    	      if (this.direction == 0) {
	    	        this.posX += this.speedX;
	    	        if (this.isOutOfBounds()) {
	    	          this.posX -= this.speedX;
	    	        }
	    	      } else if (this.direction == 1) {
	    	        this.posX -= this.speedX;
	    	        if (this.isOutOfBounds()) {
	    	          this.posX += this.speedX;
	    	        }
	    	      }
	    	      updateSprites();
	    	      return;
	    	}
	    	case 1: {
	    		return;
	    	}
	    	case 3: {
	    		if(stunTimer > 0) {
	    			stunTimer--;
	    			return;
	    		} 
	    		state = 0;
	    		return;
	    	}
	    	case 4: {
	    		waitTimer--;
	    		if(waitTimer == 0) {
	    			state = 0;
	    		}
	    		return;
	    	}
    	}
    	return;
    }
    if(game.stage == 5) {
    	// Paces every second frame between half the screen width minus 110 and plus 110 minus the
    	// character width, reversing at each end; at width 240 that is x from 10 to 230 - width.
    	if(state == 1 && game.frameCount % 2 == 0) {
    		waitTimer--;
    		switch(direction) {
	    		case 0: {
	    			posX = Math.min(posX + speedX, game.screenWidth / 2 + 110 - width);
	    			if(posX == game.screenWidth / 2 + 110 - width) {
	    				direction = 1;
	    			}
	    			break;
	    		}
	    		case 1: {
	    			posX = Math.max(posX - speedX, game.screenWidth / 2 - 110);
	    			if(posX == game.screenWidth / 2 - 110) {
	    				direction = 0;
	    			}
	    			break;
	    		}
    		}
    		sprite.nextFrame();
    	}
    	updateSprites();
    	
		// After a shot the pose changes at 15 and pacing resumes at 0, with waitTimer 8 delaying
		// the next shot by eight pacing steps.
		if(flashTimer > 0) {
			flashTimer--;
			if(flashTimer == 15) {
				sprite.setFrame(1);
			} else if(flashTimer == 0) {
				state = 1;
				waitTimer = 8;
			}
		}
    	
    	// Every third frame the boss moves; after passing two widths beyond the left edge or one
    	// width beyond the right edge, a random odd value turns it back and an even value wraps it
    	// to the other side.
    	if(game.frameCount % 3 == 0) {
	    	bossSprite.move(bossDirection, 0);
	    	bossSprite.nextFrame();
	    	
	    	int rand = game.random.nextInt(100);
	    	if(bossSprite.getX() < -bossSprite.getWidth() * 2) {
	    		if(rand % 2 == 1) {
	    			bossDirection = (byte)speed;
	    			bossSprite.setTransform(Sprite.TRANS_NONE);
	    		} else {
	    			bossSprite.setPosition(game.screenWidth + bossSprite.getWidth(), bossSprite.getY());
	    		}
	    	} else if(bossSprite.getX() > game.screenWidth + bossSprite.getWidth()) {
	    		if(rand % 2 == 1) {
	    			bossDirection = (byte)-speed;
	    			bossSprite.setTransform(Sprite.TRANS_MIRROR);
	    		} else {
	    			bossSprite.setPosition(-bossSprite.getWidth() * 2, bossSprite.getY());
	    		}
	    	}
	    	
	    	int len = dangamSprites.length;
	    	for(int i = 0; i < len; i++) {
	    		dangamSprites[i].nextFrame();
	    	}
    	}
    	
		// Only falling fireballs are steered here, and circling or deflected ones are handled in
		// the loop below.
		int len = fireballSprites.length;
		for(int i = 0; i < len; i++) {
			if(fireballSprites[i].isVisible() && bulletPhase[i] == 0) {
				int whirlCount = whirlSprites.length;
				for(int j = 0; j < whirlCount; j++) {
					if(!whirlSprites[j].isVisible()) { continue; }
					int[] distance = measureDistance(whirlSprites[j], fireballSprites[i]);
					// A whirl within 15 pixels captures a fireball: more than 5 pixels off its
					// centre line sends it into deflection (-1), otherwise into circling (1),
					// around the whirl's centre.
					if(distance[1] < 15) {
						if(bulletPhase[i] == 0) {
							if(distance[3] > 5) {
								bulletPhase[i] = -1;
							} else {
								bulletPhase[i] = 1;
							}
							hitX[i] = whirlSprites[j].getRefPixelX();
							hitY[i] = whirlSprites[j].getRefPixelY();
						} else {
							if(distance[0] < 0) {
								fireballSprites[i].move(2, 0);
							} else {
								fireballSprites[i].move(-2, 0);
							}
						}
						break;
					}
				}
				
				int dangamCount = dangamSprites.length;
				for(int j = 0; j < dangamCount; j++) {
					int[] distance = measureDistance(dangamSprites[j], fireballSprites[i]);
					// A dangam within 20 pixels pushes the fireball 2 pixels away from its own
					// side; only the first one in range acts.
					if(distance[1] < 20) {
						if(distance[0] < 0) {
							fireballSprites[i].move(-2, 0);
						} else {
							fireballSprites[i].move(2, 0);
						}
						break;
					}
				}
				
				int[] distance = measureDistance(bossSprite, fireballSprites[i]);
				// Within 40 pixels of the boss the fireball scores through game.hud.tick and
				// disappears.
				if(distance[1] < 40) {
					game.addMessage("+1");
					game.hud.tick();
					fireballSprites[i].setVisible(false);
				}
				
				if(bulletPhase[i] == 0) {
					fireballSprites[i].move(0, 2);
				}
			}
		}
		
		len = fireballSprites.length;
		for(int i = 0; i < len; i++) {
			// Circling moves depend on the quadrant around the hit point, giving a loop. Phases 1
			// to 25 are circling steps, 26 to 29 hold the fireball centred on the point (its
			// reference pixel is 16,10), and at 30 it is hidden and freed.
			if(bulletPhase[i] != 0) {
				if(fireballSprites[i].isVisible()) {
					int x = fireballSprites[i].getRefPixelX();
					int y = fireballSprites[i].getRefPixelY();
				
					if(bulletPhase[i] > 0) {
						if(bulletPhase[i] >= 30) {
							fireballSprites[i].setVisible(false);
							bulletPhase[i] = 0;
						} else if(bulletPhase[i] > 25) {
							fireballSprites[i].setPosition(hitX[i] - 16, hitY[i] - 10);
							bulletPhase[i]++;
						} else if(x >= hitX[i] && y <= hitY[i]) {
							fireballSprites[i].move(1, 2);
							bulletPhase[i]++;
						} else if(x >= hitX[i] && y >= hitY[i]) {
							fireballSprites[i].move(-2, 1);
							bulletPhase[i]++;
						} else if(x <= hitX[i] && y >= hitY[i]) {
							fireballSprites[i].move(-1, -2);
							bulletPhase[i]++;
						} else if(x <= hitX[i] && y <= hitY[i]) {
							fireballSprites[i].move(2, -1);
							bulletPhase[i]++;
						}
					} else if(bulletPhase[i] < 0) {
						// Khoang cach tu dan den diem va cham
						int dx = x - hitX[i];
						int dy = y - hitY[i];
						int[] distance = { hitX[i] - x, (int) Math.sqrt(dx * dx + dy * dy), (int) Math.sqrt(dy * dy) };
						// A deflected fireball moves 2 down and 2 sideways each frame; once it is
						// more than 20 pixels below or above the hit point it returns to phase 0
						// and falls again.
						if(distance[2] > 20) {
							bulletPhase[i] = 0;
						}
						if(x >= hitX[i] && y <= hitY[i]) {
							fireballSprites[i].move(2, 2);
						} else if(x >= hitX[i] && y >= hitY[i]) {
							fireballSprites[i].move(-2, 2);
						} else if(x <= hitX[i] && y >= hitY[i]) {
							fireballSprites[i].move(2, 2);
						} else if(x <= hitX[i] && y <= hitY[i]) {
							fireballSprites[i].move(-2, 2);
						}
					}
				}
			}
		}
		
		// Whirls and fireballs animate every second frame, and fireballs below 40 pixels from the
		// screen bottom are removed.
		if(game.frameCount % 2 == 0) {
    		len = whirlSprites.length;
	    	for(int i = 0; i < len; i++) {
	    		whirlSprites[i].nextFrame();
	    	}
	    	
	    	len = fireballSprites.length;
	    	for(int i = 0; i < len; i++) {
	    		fireballSprites[i].nextFrame();
	    		if(fireballSprites[i].getY() > game.screenHeight - 40) {
	    			fireballSprites[i].setVisible(false);
	    		}
	    	}
		}
    	
    	return;
    }
    // Stages 1, 3 and 4 blink the character and both foot boxes together.
    if (this.blinkCount > 0) {
      if (this.blinkCount % 2 == 0) {
        this.sprite.setVisible(false);
        this.frontSprite.setVisible(false);
        this.backSprite.setVisible(false);
      } else {
        this.sprite.setVisible(true);
        this.frontSprite.setVisible(true);
        this.backSprite.setVisible(true);
      }
      this.blinkCount--;
    }
    this.tickCounter += 1;
    if (this.tickCounter >= 300) {
      this.tickCounter = 0;
      this.health = (byte) Math.min(this.health + 1, this.maxHealth);
      this.energy = (byte) Math.min(this.energy + 1, this.maxHealth);
      this.health = lastHealth;
      updateTiles();
    }
    
    if(this.state == 0 || this.state == 8) {
      if (this.spriteIndex == 0) {
        this.anchor = this.frontSprite;
      } else {
        this.anchor = this.backSprite;
      }
      boolean moved = true;
      if (this.actionPending) {
        switch (this.direction) {
          case 0: {
            // Moving up is clamped at y -5, and the collision result 0 is not checked in this
            // direction.
            this.posY = Math.max(-5, this.posY - this.speedY);
            updateSprites();
            // collideChaser results: 0 starts a fall, 1 blocks, and 2 and 3 (checked only when
            // moving right) start a fall with an extra push of 16 or 12 pixels. A blocked step is
            // undone and does not animate.
            int collisionResult = this.game.camera.collideChaser(this);
            if (this.checkHit() || collisionResult == 1) {
              this.posY += this.speedY;
              moved = false;
            }
            break;
          }
          case 1: {
            this.posY = Math.min(this.posY + this.speedY, this.game.mapHeight - this.height);
            updateSprites();
            int collisionResult;
            if ((collisionResult = this.game.camera.collideChaser(this)) == 0) {
              this.airTimer = 4;
              this.state = 3;
              updateSprites();
              return;
            }
            if (this.checkHit() || collisionResult == 1) {
              this.posY -= this.speedY;
              moved = false;
            }
            break;
          }
          case 2: {
            // Moving left is clamped at x -7 and moving right at the map width, so the character
            // can overlap the left edge slightly.
            this.posX = Math.max(this.posX - this.speedX, -7);
            updateSprites();
            int collisionResult;
            if ((collisionResult = this.game.camera.collideChaser(this)) == 0) {
              this.airTimer = 4;
              this.state = 3;
              updateSprites();
              return;
            }
            if (this.checkHit() || collisionResult == 1) {
              this.posX += this.speedX;
              moved = false;
            }
            break;
          }
          case 3: {
            this.posX = Math.min(this.posX + this.speedX, this.game.mapWidth - this.width);
            updateSprites();
            int collisionResult;
            if ((collisionResult = this.game.camera.collideChaser(this)) == 0) {
              this.airTimer = 4;
              this.state = 3;
              updateSprites();
              return;
            }
            if (collisionResult == 2) {
              this.airTimer = 3;
              this.posX += 16;
              this.state = 3;
              updateSprites();
              return;
            }
            if (collisionResult == 3) {
              this.airTimer = 4;
              this.posX += 12;
              this.state = 3;
              updateSprites();
              return;
            }
            if (this.checkHit() || collisionResult == 1) {
              this.posX -= this.speedX;
              moved = false;
            }
            break;
          }
        }
      } else {
        moved = false;
        // Standing still inside the plot band, the character looks for the plot under its feet,
        // shows a hint that fits the plot and tool, and walks itself onto the plot's centre.
        if (this.posY > 611 && this.posY < 900) {
          // Tim o dat dang dung tren
          int footX = this.centerX();
          int footY = this.bottom();
          byte foundIndex = -1;
          if (this.game.world.bubbles != null) {
            for (byte b = 0; b < this.game.world.bubbleCount; b++) {
              if (this.game.world.bubbles[b].contains(footX, footY)) {
                foundIndex = b;
                break;
              }
            }
          }
          this.plotIndex = foundIndex;
          if (this.plotIndex != -1) {
            if (this.game.world.bubbles[this.plotIndex].active && this.toolMode == -1) {
              this.game.showTip(7);
            } else if (this.game.world.bubbles[this.plotIndex].charge == 100 && this.toolMode == 2) {
              this.game.showTip(9);
            } else if (this.game.world.bubbles[this.plotIndex].stage == 100 && this.toolMode == 1) {
              this.game.showTip(11);
            } else if (this.game.world.bubbles[this.plotIndex].stage == -1 && this.toolMode == 4 && this.game.world.bubbles[this.plotIndex].charge < 100) {
              this.game.showTip(19);
            } else if (this.toolMode == 0) {
              this.game.showTip(15);
            }

            int endX = this.centerX();
            int endY = this.bottom();
            int moveSpeed = this.speedY;
            // The character moves along its facing axis towards the centre, then turns onto the
            // other axis. Feet at (100,700) facing up towards a centre at (110,690) with speed 5
            // go to y 695, then 690 while turning right to x 105, then x 110. Already past the
            // centre, it keeps walking to the plot's edge.
            switch (this.direction) {
              case 0: {
                if (endY > this.game.world.bubbles[this.plotIndex].getCenterY()) {
                  endY = Math.max(endY - moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterY());
                } else if (endY < this.game.world.bubbles[this.plotIndex].getCenterY()) {
                  endY = Math.max(endY - moveSpeed, this.game.world.bubbles[this.plotIndex].getTop());
                }
                if (endY == this.game.world.bubbles[this.plotIndex].getCenterY()) {
                  if (endX > this.game.world.bubbles[this.plotIndex].getCenterX()) {
                    this.direction = 2;
                    endX = Math.max(endX - moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterX());
                  } else if (endX < this.game.world.bubbles[this.plotIndex].getCenterX()) {
                    this.direction = 3;
                    endX = Math.min(endX + moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterX());
                  }
                }
                break;
              }
              case 1: {
                if (endY < this.game.world.bubbles[this.plotIndex].getCenterY()) {
                  endY = Math.min(endY + moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterY());
                } else if (endY > this.game.world.bubbles[this.plotIndex].getCenterY()) {
                  endY = Math.min(endY + moveSpeed, this.game.world.bubbles[this.plotIndex].getBottom());
                }
                if (endY == this.game.world.bubbles[this.plotIndex].getCenterY()) {
                  if (endX > this.game.world.bubbles[this.plotIndex].getCenterX()) {
                    this.direction = 2;
                    endX = Math.max(endX - moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterX());
                  } else if (endX < this.game.world.bubbles[this.plotIndex].getCenterX()) {
                    this.direction = 3;
                    endX = Math.min(endX + moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterX());
                  }
                }
                break;
              }
              case 2: {
                if (endX > this.game.world.bubbles[this.plotIndex].getCenterX()) {
                  endX = Math.max(endX - moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterX());
                } else if (endX < this.game.world.bubbles[this.plotIndex].getCenterX()) {
                  endX = Math.max(endX - moveSpeed, this.game.world.bubbles[this.plotIndex].getLeft());
                }
                if (endX == this.game.world.bubbles[this.plotIndex].getCenterX()) {
                  if (endY > this.game.world.bubbles[this.plotIndex].getCenterY()) {
                    this.direction = 0;
                    endY = Math.max(endY - moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterY());
                  } else if (endY < this.game.world.bubbles[this.plotIndex].getCenterY()) {
                    this.direction = 1;
                    endY = Math.min(endY + moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterY());
                  }
                }
                break;
              }
              case 3: {
                if (endX < this.game.world.bubbles[this.plotIndex].getCenterX()) {
                  endX = Math.min(endX + moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterX());
                } else if (endX > this.game.world.bubbles[this.plotIndex].getCenterX()) {
                  endX = Math.min(endX + moveSpeed, this.game.world.bubbles[this.plotIndex].getRight());
                }
                if (endX == this.game.world.bubbles[this.plotIndex].getCenterX()) {
                  if (endY > this.game.world.bubbles[this.plotIndex].getCenterY()) {
                    this.direction = 0;
                    endY = Math.max(endY - moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterY());
                  } else if (endY < this.game.world.bubbles[this.plotIndex].getCenterY()) {
                    this.direction = 1;
                    endY = Math.min(endY + moveSpeed, this.game.world.bubbles[this.plotIndex].getCenterY());
                  }
                }
                break;
              }
            }
            // The feet point is turned back into the top-left position; at the exact centre the
            // character faces down and stops, which is what isOnPlot needs.
            this.posX = endX - this.width / 2;
            this.posY = endY - this.height;
            if (endY == this.game.world.bubbles[this.plotIndex].getCenterY() && endX == this.game.world.bubbles[this.plotIndex].getCenterX()) {
              this.direction = 1;
              moved = false;
            } else {
              moved = true;
            }
          }
        }
      }
      updateSprites();
      if (moved) {
        this.sprite.nextFrame();
      }
      updateSprites();
      return;
    }
    // A throw cancels if a projectile is still flying; otherwise it launches on the last frame of
    // the swing sequence (index 4), from a spot that depends on direction.
    if (this.state == 1) {
      if(this.projectile.sprite.isVisible()) {
        this.state = 0;
        return;
      }
      this.sprite.nextFrame();
      if (this.sprite.getFrame() == 4) {
        this.state = 0;
        switch (this.direction) {
          case 0: {
            this.projectile.launchAt(this.centerX() + 5, this.bottom() - this.projectile.height - 2);
            this.projectile.launch(0, -1);
            return;
          }
          case 1: {
            this.projectile.launchAt(this.centerX() - 10, this.centerY());
            this.projectile.launch(0, 1);
            return;
          }
          case 2: {
            this.projectile.launchAt(this.centerX(), this.centerY());
            this.projectile.launch(-1, 0);
            return;
          }
          case 3: {
            this.projectile.launchAt(this.centerX(), this.centerY());
            this.projectile.launch(1, 0);
            return;
          }
          default:
            break;
        }
      }
    } else if (this.state == 2) {
      // Climbing animates every second frame, and each pass through frame 3 is one chop on the
      // tree.
      if (this.game.frameCount % 2 == 0) {
        this.sprite.nextFrame();
      }
      // Each climb cycle costs one energy when the tree's cooldown (chops left) is even. With no
      // energy the climb stops and dialog 1 is shown.
      if (this.sprite.getFrame() == 3) {
        if (this.game.trees[this.targetIndex].getCooldown() % 2 == 0 && !this.useEnergy()) {
          this.state = 0;
          this.game.showDialog(1);
          return;
        }
        
        if (this.game.trees[this.targetIndex].tickCooldown()) {
          this.state = 0;
          this.targetIndex = -1;
        }
      }
    } else {
      // A fall drops 16 pixels per frame; going past the map bottom ends it early and lifts the
      // character 150 pixels. Every fall costs one health through decreaseHealth.
      if (this.state == 3) {
        this.airTimer -= 1;
        this.posY += 16;
        if(this.bottom() > this.game.mapHeight) {
          this.airTimer = 0;
          this.posY -= 150;
        }
        if (this.airTimer <= 0) {
          if(this.toolMode == -1) {
            this.state = 0;
          } else {
            this.state = 8;
          }
          decreaseHealth();
        }
        updateSprites();
        return;
      } 
      
      // Watering ends after its timer: one litre is spent, the plot respawns, and the can stays
      // full (2) or becomes empty (1) at 0 litres.
      if (this.state == 4) {
        if (this.game.frameCount % 4 == 0) {
          this.sprite.nextFrame();
        }
        this.actionTimer -= 1;
        if (this.actionTimer <= 0) {
          this.waterLiters -= 1;
          this.game.world.bubbles[this.plotIndex].respawn();
          this.game.addMessage("-1");
          this.state = 8;
          this.toolMode = 2;
          if (this.waterLiters == 0) {
            this.toolMode = 1;
          }
        }
      } else if (this.state == 5) {
        if (this.game.frameCount % 4 == 0) {
          this.sprite.nextFrame();
        }
        this.actionTimer -= 1;
        if (this.actionTimer <= 0) {
          this.energy -= 1;
          updateTiles();
          this.state = 8;
          this.toolMode = 0;
          this.game.world.bubbles[this.plotIndex].hide();
        }
      } else if (this.state == 6) {
        if (this.game.frameCount % 4 == 0) {
          this.sprite.nextFrame();
        }
        this.actionTimer -= 1;
        if (this.actionTimer <= 0) {
          this.game.addMessage("-1");
          this.state = 8;
          this.game.world.bubbles[this.plotIndex].reset();
        }
      } else if (this.state == 7) {
        if (this.game.frameCount % 4 == 0) {
          this.sprite.nextFrame();
        }
        this.actionTimer -= 1;
        if (this.actionTimer <= 0) {
          this.state = this.savedState;
          this.toolMode = this.savedTool;
          this.game.world.bubbles[this.plotIndex].deactivate();
        }
      }
    }
  }
  /**
   * Requires an exact match of the feet with the plot centre, which the walk-to-centre step in
   * updateFrame produces by clamping to it.
   */
  private boolean isOnPlot() {
	    if (this.plotIndex == -1) {
	      return false;
	    }
	    
	    if (this.bottom() != this.game.world.bubbles[this.plotIndex].getCenterY() 
	        || this.centerX() != this.game.world.bubbles[this.plotIndex].getCenterX()) {
	      return false;
	    }
	    
	    return true;
	  }
  
  public final void updateAnimation() {
	
	// Recorded first, so when a case below forces state back to 0 it also sets lastState, and
	// updateFrame does not call this again on the next frame.
	this.lastState = this.state;
	this.lastDirection = this.direction;
	
	if(game.stage == 2) {
		switch(state) {
			case 0: {
				sprite.setFrameSequence(flyFrames);
				break;
			}
			case 1: {
				sprite.setFrameSequence(glideFrames);
				break;
			}
			case 3: {
				sprite.setFrameSequence(diveFrames);
				break;
			}
			case 4: {
				sprite.setFrameSequence(flyFrames);
				break;
			}
		}
		if(direction == 0) {
			sprite.setTransform(Sprite.TRANS_NONE);
		} else {
			sprite.setTransform(Sprite.TRANS_MIRROR);
		}
		updateSprites();
		return;
	}
	// In stage 5 state 1 restores the pacing cycle, state 0 shows the first bow frame, and other
	// states keep the current sequence.
	if(game.stage == 5) {
		this.lastState = this.state;
		this.lastDirection = this.direction;
		
		if(state != 0) {
			if(state == 1) {
				sprite.setFrameSequence(swayFrames);
			}
			return;
		}
		sprite.setFrameSequence(bowFrames);
		sprite.setFrame(0);
		return;
	}
    switch (this.state) {
        case 0: {
            switch (this.direction) {
                case 0: {
                    this.sprite.setFrameSequence(this.walkUpFrames);
                    this.sprite.setTransform(Sprite.TRANS_NONE);
                    return;
                }
                case 1: {
                    this.sprite.setFrameSequence(this.walkDownFrames);
                    this.sprite.setTransform(Sprite.TRANS_NONE);
                    return;
                }
                case 2: {
                    this.sprite.setFrameSequence(this.walkSideFrames);
                    // Left reuses the side frames mirrored.
                    this.sprite.setTransform(Sprite.TRANS_MIRROR);
                    return;
                }
                case 3: { 
                    this.sprite.setFrameSequence(this.walkSideFrames);
                    this.sprite.setTransform(Sprite.TRANS_NONE);
                    return;
                }
                default:
                    return;
          }
        }
        // Runs once at the start of a throw: it refuses with dialog 1 when there is no energy and
        // dialog 0 when item 20 is missing, and otherwise uses one item 20 and one energy before
        // choosing the swing.
        case 1: {
            if(this.projectile.sprite.isVisible()) {
                this.lastState = 0;
                this.state = 0;
                return;
            }
            if (this.energy == 0) {
                this.game.showDialog(1);
                this.lastState = 0;
                this.state = 0;
                return;
            }
            if (this.game.hud.getCount(20) == 0) {
                this.game.showDialog(0);
                this.lastState = 0;
                this.state = 0;
                return;
            }
            this.game.hud.consume(20, 1, false);
            this.useEnergy();
            switch (this.direction) {
                case 0:
                    this.sprite.setFrameSequence(this.swingUpFrames);
                    this.sprite.setTransform(Sprite.TRANS_NONE);
                    return;
                case 1:
                    this.sprite.setFrameSequence(this.swingDownFrames);
                    this.sprite.setTransform(Sprite.TRANS_NONE);
                    return;
                case 2:
                    this.sprite.setFrameSequence(this.swingSideFrames);
                    this.sprite.setTransform(Sprite.TRANS_MIRROR);
                    return;
                case 3:
                    this.sprite.setFrameSequence(this.swingSideFrames);
                    this.sprite.setTransform(Sprite.TRANS_NONE);
                    return;
                default:
                this.sprite.setFrame(0);
                return;
            }
        }
        case 2: {
            if (this.targetIndex == -1) {
                this.state = 0;
                this.lastState = 0;
                return;
            }
            if (this.energy == 0) {
                this.state = 0;
                this.lastState = 0;
                this.game.showDialog(1);
                return;
            }
            
            // The climb faces the tree: up and down mirror by which side the tree is on, and left
            // and right choose up or down frames by comparing the tree's bottom with the feet.
            switch (this.direction) {
                case 0:
                    this.sprite.setFrameSequence(this.climbUpFrames);
                    if (this.game.trees[this.targetIndex].centerX() > this.centerX()) {
                        this.sprite.setTransform(Sprite.TRANS_NONE);
                    } else {
                        this.sprite.setTransform(Sprite.TRANS_MIRROR);
                    }
                    this.sprite.setFrame(0);
                    return;
                case 1:
                    this.sprite.setFrameSequence(this.climbDownFrames);
                    if (this.game.trees[this.targetIndex].centerX() > this.centerX()) {
                        this.sprite.setTransform(Sprite.TRANS_NONE);
                    } else {
                        this.sprite.setTransform(Sprite.TRANS_MIRROR);
                    }
                    this.sprite.setFrame(0);
                    return;
                case 2:
                    if (this.game.trees[this.targetIndex].bottom() > this.bottom()) {
                        this.sprite.setFrameSequence(this.climbDownFrames);
                        this.sprite.setTransform(Sprite.TRANS_MIRROR);
                    } else {
                        this.sprite.setFrameSequence(this.climbUpFrames);
                        this.sprite.setTransform(Sprite.TRANS_MIRROR);
                    }
                    this.sprite.setFrame(0);
                    return;
                case 3:
            		if (this.game.trees[this.targetIndex].bottom() < this.bottom()) {
                        this.sprite.setFrameSequence(this.climbUpFrames);
                        this.sprite.setTransform(Sprite.TRANS_NONE);
                    } else {
                        this.sprite.setFrameSequence(this.climbDownFrames);
                        this.sprite.setTransform(Sprite.TRANS_NONE);
                    }
                    this.sprite.setFrame(0);
                    
            		return;
                default:
                    return;
            }
        }
        case 4: {
            this.sprite.setFrameSequence(this.waterFrames);
            this.sprite.setFrame(0);
            return;
        }
        case 5: {
            // Hoeing with no energy falls back to state 8 with the hoe, no timer, and shows dialog 1.
            if (this.energy == 0) {
                this.game.showDialog(1);
                this.state = 8;
                this.toolMode = 0;
                this.actionTimer = 0;
                return;
            }
            this.sprite.setFrameSequence(this.hoeFrames);
            this.sprite.setFrame(0);
            return;
        }
        case 6: {
            this.sprite.setTransform(Sprite.TRANS_NONE);
            this.sprite.setFrameSequence(this.plantFrames);
            this.sprite.setFrame(0);
            return;
        }
        // Standing with a tool reuses the walk-down cycle when facing down; an unknown direction
        // falls through to frame 0 below.
        case 8: {
            switch (this.direction) {
                case 0:
                    this.sprite.setFrameSequence(this.restUpFrames);
                    return;
                case 1:
                    this.sprite.setFrameSequence(this.walkDownFrames);
                    return;
                case 2:
                    this.sprite.setFrameSequence(this.restSideFrames);
                    this.sprite.setTransform(Sprite.TRANS_MIRROR);
                    return;
                case 3:
                	this.sprite.setFrameSequence(this.restSideFrames);
                	this.sprite.setTransform(Sprite.TRANS_NONE);
                	return;
            }
            break;
        }
        case 7: {
            this.sprite.setFrameSequence(this.jumpFrames);
            this.sprite.setFrame(0);
            return;
        }
        default:
            return;
    }
    this.sprite.setFrame(0);
}

/**
 * Sets the magnitude of the boss step while keeping its sign, so -4 with setSpeed(6) becomes -6; a
 * stopped boss stays at 0.
 */
public final void setSpeed(int speed) {
	this.speed = (byte)speed;
	if(bossDirection > 0) {
		bossDirection = (byte)this.speed;
	}
	if(bossDirection < 0) {
		bossDirection = (byte)-this.speed;
	}
}

/**
 * When game.world.addBubble returns false the marker is dropped, which ends isAtFinalPlot and
 * removes it from addToLayers.
 */
public final void clearMarkerIfEmpty() {
	if(!this.game.world.addBubble()) {
		this.markerSprite = null;
	}
}

// Rethrows any exception without declaring it
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The call always throws; the declared return type only lets callers write throw rethrow(ex)
	// so the compiler sees the path end.
	throw (T) thrown;
}
}
