/*
 * An Actor whose frames, random source, player and tile map all come from the stage passed to the
 * constructor, which places it at a random x on the bottom edge (y = mapHeight). save and load
 * stream the same fields in the same order, and load ends with applyState so the frame sequence
 * and mirror match the restored state and facing. updateSprites draws the frame lowered by
 * elapsed, while the mark sprite used as anchor follows the unshifted rectangle.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.game.Sprite;

public final class Ally extends Actor {
   GameCanvas stage;
   private int[] idleFrames;
   private int[] landFrames;
   private int[] feedFrames;
   byte state;
   byte prevState;
   byte prevFacing;
   byte facing;
   Chaser player;
   Bubble[] parts;
   public Sprite bodySprite;
   public Sprite markSprite;
   int targetIndex;
   boolean leaving;
   Random random;
   int elapsed;
   int timer;
   public static boolean active;
   int cover;
   TileMap tileMap;
   int lastIndex;
   int feedTicks;
   int landingChance;
   int playerDistance;
   int[] savedValues;

   public Ally(GameCanvas stage) {
      this.targetIndex = -1;
      this.cover = 0;
      this.lastIndex = -1;
      this.stage = stage;
      this.tileMap = stage.camera;
      this.player = stage.player;
      this.idleFrames = stage.plotSets[0];
      this.landFrames = stage.plotSets[2];
      this.feedFrames = stage.plotSets[1];
      this.random = stage.random;
      // Frames are 45x45 cells of images[0], so width becomes 45 while height is fixed at 150,
      // taller than one frame.
      this.sprite = new Sprite(stage.images[0], 45, 45);
      this.bodySprite = new Sprite(stage.images[1]);
      this.markSprite = new Sprite(stage.images[2]);
      this.bodySprite.defineReferencePixel(this.bodySprite.getWidth() / 2, this.bodySprite.getHeight() / 2);
      this.markSprite.defineReferencePixel(this.markSprite.getWidth() / 2, this.markSprite.getHeight() / 2);
      // The centre and overlap tests inherited from Actor therefore measure the mark image, not
      // the body or the frame.
      this.anchor = this.markSprite;
      this.width = this.sprite.getWidth();
      this.height = 150;
      this.leaving = false;
      this.state = 0;
      this.prevState = -1;
      this.prevFacing = -1;
      this.facing = -1;
      this.speedX = 4;
      this.speedY = 4;
      // The x is uniform in [0, mapWidth), and y starts at the map's bottom edge.
      this.posX = stage.random.nextInt(stage.mapWidth);
      this.posY = stage.mapHeight;
      this.elapsed = 0;
      this.timer = 0;
   }

   public final void save(DataOutputStream out) throws IOException {
      out.writeByte(this.state);
      out.writeByte(this.prevState);
      out.writeByte(this.facing);
      out.writeByte(this.prevFacing);
      out.writeInt(this.targetIndex);
      out.writeBoolean(this.leaving);
      out.writeInt(this.elapsed);
      out.writeInt(this.timer);
      out.writeInt(this.feedTicks);
      out.writeInt(this.playerDistance);
      out.writeInt(this.landingChance);
      out.writeInt(this.lastIndex);
      out.writeInt(this.posX);
      out.writeInt(this.posY);
      // The write order must stay identical to the read order in load, or every later field is
      // read from the wrong bytes.
      for (int index = 0; index < this.savedValues.length; index++) {
         out.writeInt(this.savedValues[index]);
      }
   }

   public final void load(DataInputStream in) throws IOException {
      this.state = in.readByte();
      this.prevState = in.readByte();
      this.facing = in.readByte();
      this.prevFacing = in.readByte();
      this.targetIndex = in.readInt();
      this.leaving = in.readBoolean();
      this.elapsed = in.readInt();
      this.timer = in.readInt();
      this.feedTicks = in.readInt();
      this.playerDistance = in.readInt();
      this.landingChance = in.readInt();
      this.lastIndex = in.readInt();
      // Load always reads exactly four values, so whatever save wrote must also have length 4.
      this.savedValues = new int[4];
      this.posX = in.readInt();
      this.posY = in.readInt();
      for (int index = 0; index < this.savedValues.length; index++) {
         this.savedValues[index] = in.readInt();
      }
      // Rebuilds the frame sequence and transform from the loaded state and facing, and copies
      // both into the prev fields.
      this.applyState();
   }

   // Returns {approximate distance, -1, |dx|, |dy|}.
   public static int[] measure(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      int absX = dx > 0 ? dx : -dx;
      int absY = dy > 0 ? dy : -dy;
      // Example: (3, 4) against (0, 0) gives {5, -1, 3, 4}. The root is truncated, and differences
      // must stay below 46341 for the squares to fit in an int.
      return new int[]{(int) Math.sqrt(absX * absX + absY * absY), -1, absX, absY};
   }

   public final void updateSprites() {
      // Only the drawn frame is offset by elapsed; the anchor set below uses the unshifted
      // rectangle.
      this.sprite.setPosition(this.posX, this.posY + this.elapsed);
      this.anchor.setPosition(this.posX + this.width / 2 - this.anchor.getWidth() / 2, this.bottom() - this.anchor.getHeight() * 2 / 3);
   }

   public final void applyState() {
      this.prevState = state;
      this.prevFacing = facing;
      // States 0 and 3 share the idle sequence; any state outside 0 to 3 keeps the current
      // sequence.
      switch(this.state) {
      case 0:
      case 3:
         this.sprite.setFrameSequence(this.idleFrames);
         break;
      case 1:
         this.sprite.setFrameSequence(this.landFrames);
         break;
      case 2:
         this.sprite.setFrameSequence(this.feedFrames);
      }

      // Only facing 0 draws unmirrored, so -1 and every other value mirror the frame.
      if (this.facing == 0) {
         this.sprite.setTransform(Sprite.TRANS_NONE);
      } else {
         this.sprite.setTransform(Sprite.TRANS_MIRROR);
      }

   }
}
