/*
 * Runs one moving enemy whose kind selects its frame size, speed, tick period and collision box in
 * the constructor. linkEnemies must supply the shared enemy array before update runs, and
 * startTimer schedules a StateCheckTask on the stage's shared timer with period milliseconds
 * between runs. update is a per-tick state machine: state 0 patrols sideways and reacts to the
 * player, state 2 plays the attack of kind 12, and state 4 sinks back to baseY. Kind 11 also grabs
 * other enemies in front of it and carries the player while it is the player's nearbyIndex entry.
 * save and load stream the same fields in matching order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.game.Sprite;

public final class Enemy {
   private GameCanvas stage;
   public int kind;
   private byte state;
   private byte prevState;
   private byte facing;
   private byte prevFacing;
   public Sprite sprite;
   private int[] attackSeq;
   private int[] restSeq;
   private int baseY;
   private int tick;
   private TimerTask task;
   private byte period;
   private int posX;
   private int posY;
   private byte step;
   public byte speed;
   private byte cooldown;
   private byte hitTimer;
   private byte targetSlot;
   private Chaser player;
   private int width;
   private byte turnTimer;
   private Enemy[] others;
   private Random random;
   /**
    * Static, so one value governs how every enemy reacts to the player.
    */
   private static boolean autoAttack = true;
   private Timer timer;

   public Enemy(GameCanvas stage, int x, int y, int kind, int variant) {
      this.step = 1;
      this.tick = 1;
      // -1 means that no enemy is grabbed; otherwise this is an index into others.
      this.targetSlot = -1;
      this.turnTimer = 0;
      this.stage = stage;
      this.random = stage.random;
      this.kind = kind;
      this.baseY = y;
      this.posX = x;
      this.posY = y;
      this.state = 0;
      this.prevFacing = -1;
      this.player = stage.player;
      // Even variants start at facing 0, which moves right and draws unmirrored; odd variants
      // start at facing 1, which moves left and draws mirrored.
      this.facing = (byte)(variant % 2);
      switch(this.kind) {
      case 0:
         // Cells half the image wide, so the image holds two frames side by side.
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth() / 2, stage.images[this.kind].getHeight());
         this.speed = 4;
         this.period = 30;
         break;
      case 1:
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth() / 2, stage.images[this.kind].getHeight());
         this.speed = 5;
         this.period = 40;
         break;
      case 2:
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth() / 2, stage.images[this.kind].getHeight());
         this.speed = 4;
         this.period = 35;
         break;
      case 3:
         // Kind 3 cuts its image into three frames.
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth() / 3, stage.images[this.kind].getHeight());
         this.speed = 4;
         this.period = 27;
         break;
      case 4:
         // Kind 4 uses the whole image as one frame, as kinds 6 to 9 do through full-size cells.
         this.sprite = new Sprite(stage.images[this.kind]);
         this.speed = 6;
         this.period = 36;
         break;
      case 5:
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth() / 2, stage.images[this.kind].getHeight());
         this.sprite.setFrameSequence(new int[]{1});
         this.speed = 4;
         this.period = 50;
         break;
      case 6:
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth(), stage.images[this.kind].getHeight());
         this.speed = 4;
         this.period = 50;
         break;
      case 7:
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth(), stage.images[this.kind].getHeight());
         this.speed = 5;
         this.period = 43;
         break;
      case 8:
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth(), stage.images[this.kind].getHeight());
         this.speed = 4;
         this.period = 44;
         break;
      case 9:
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth(), stage.images[this.kind].getHeight());
         this.speed = 5;
         this.period = 25;
         break;
      case 10:
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth() / 2, stage.images[this.kind].getHeight());
         this.sprite.setFrameSequence(new int[]{0});
         this.speed = 5;
         this.period = 32;
         break;
      case 11:
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth() / 2, stage.images[this.kind].getHeight());
         // Kind 11 never gets the every-third-tick nextFrame in update; its frames are set
         // directly when it grabs and releases.
         this.sprite.setFrameSequence(new int[]{1, 0});
         this.speed = 1;
         this.period = 20;
         break;
      case 12:
         // Kind 12 holds 13 frames, and its attack and rest sequences are assigned below.
         this.sprite = new Sprite(stage.images[this.kind], stage.images[this.kind].getWidth() / 13, stage.images[this.kind].getHeight());
         this.speed = 1;
         this.period = 27;
         break;
      default:
         break;
      }

      this.sprite.setPosition(this.posX, this.posY);
      this.width = this.sprite.getWidth();
      // Variant lengthens the timer period; for example, kind 0 with variant 3 runs every 33 ms.
      // The field is a byte, so the sum must stay within 127.
      this.period += variant;
      // Default hit box: a 10x14 strip on the right edge, centred vertically. For a 40x30 frame it
      // starts at (30, 8).
      this.sprite.defineCollisionRectangle(this.sprite.getWidth() - 10, this.sprite.getHeight() / 2 - 7, 10, 14);
      if (this.kind == 11) {
         this.sprite.defineCollisionRectangle(this.sprite.getWidth() - 20, this.sprite.getHeight() / 2 - 12, 20, 24);
      } else if (this.kind == 1) {
         this.sprite.defineCollisionRectangle(8, 0, 16, 15);
      } else if (this.kind == 13) {
         this.sprite.defineCollisionRectangle(0, 0, 0, 0);
      } else if (this.kind == 12) {
         // Kind 12's box sits 40 px in from the right edge, and it starts on the rest sequence
         // until onDefeated arms the attack.
         this.sprite.defineCollisionRectangle(this.sprite.getWidth() - 40, this.sprite.getHeight() / 2 - 10, 24, 20);
         this.attackSeq = stage.animalSets[0];
         this.restSeq = stage.animalSets[1];
         this.sprite.setFrameSequence(this.restSeq);
      }

   }

   /**
    * Must run before update(), which indexes `others` by the player's nearbyIndex and by
    * targetSlot.
    */
   public final void linkEnemies(GameCanvas stage) {
      this.others = stage.fishes;
   }

   /**
    * Same field order as load; width and turnTimer are included so a restored enemy moves exactly
    * as before.
    */
   public final void save(DataOutputStream out) throws IOException {
      out.writeByte(this.state);
      out.writeByte(this.facing);
      out.writeInt(this.posX);
      out.writeInt(this.posY);
      out.writeInt(this.baseY);
      out.writeInt(this.tick);
      out.writeByte(this.period);
      out.writeByte(this.cooldown);
      out.writeByte(this.hitTimer);
      out.writeByte(this.targetSlot);
      out.writeInt(this.width);
      out.writeByte(this.turnTimer);
   }

   /**
    * Declares no IOException, so rethrow lets any read failure, checked or not, escape unwrapped.
    */
   public final void load(DataInputStream in) {
      try {
         this.state = in.readByte();
         this.facing = in.readByte();
         this.posX = in.readInt();
         this.posY = in.readInt();
         this.baseY = in.readInt();
         this.tick = in.readInt();
         this.period = in.readByte();
         this.cooldown = in.readByte();
         this.hitTimer = in.readByte();
         this.targetSlot = in.readByte();
         this.width = in.readInt();
         this.turnTimer = in.readByte();
         // prevState and prevFacing are not restored, so the next update refreshes the transform
         // whenever they differ from the loaded values.
         this.sprite.setPosition(this.posX, this.posY);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public final void triggerHit(int value) {
      // The argument is not used. State 1 takes no movement branch in update, and updateTransform
      // rotates the sprite for it except for kind 1.
      this.state = 1;
   }

   public final void placeAt(int x, int y) {
      // Kind 11 ignores placement. Others are centred horizontally on x, and kind 12 sits 16 px
      // higher.
      if (this.kind != 11) {
         this.posX = x - this.sprite.getWidth() / 2;
         if (this.kind == 12) {
            this.posY = y - 16;
         } else {
            this.posY = y;
         }

         this.sprite.setPosition(this.posX, this.posY);
      }

   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.sprite.setPosition(this.posX, this.posY);
   }

   private void respawn() {
      // Pick a new x until it lies outside the visible area.
      do {
         this.posX = this.random.nextInt(this.stage.mapWidth);
      } while(this.posX > this.stage.cameraX - this.width && this.posX < this.stage.cameraX + this.stage.screenWidth);

      // The new depth is 80 px below the player plus a random amount under two thirds of the
      // screen height.
      this.baseY = this.player.posY + 80 + this.random.nextInt(this.stage.screenHeight * 2 / 3);
      this.posY = this.baseY;
      if (this.kind == 11) {
         this.facing = (byte)this.random.nextInt(2);
      }

      this.state = 0;
      this.sprite.setPosition(this.posX, this.posY);
   }

   public final void update() {
      // Applies a transform only when state or facing changed since the last updateTransform.
      if (this.state != this.prevState || this.facing != this.prevFacing) {
         this.updateTransform();
      }

      if (this.state == 4) {
         // Sinks speed px per tick, clamped at baseY. From posY 90 with baseY 100 and speed 4 it
         // moves to 94, 98, 100 and then returns to state 0.
         this.posY = Math.min(this.posY + this.speed, this.baseY);
         if (this.posY == this.baseY) {
            this.state = 0;
         }
      }

      ++this.tick;
      // Wraps before overflow, so the tick % checks below never see a negative value.
      if (this.tick == Integer.MAX_VALUE) {
         this.tick = 1;
      }

      if (this.cooldown > 0) {
         --this.cooldown;
      }

      // Because the decrement comes first, a cooldown of 20 set by onDefeated reaches 1 on the
      // 19th update. That starts the attack sequence at frame 0 in state 2 and returns before any
      // movement or sprite repositioning.
      if (this.cooldown == 1) {
         this.sprite.setFrameSequence(this.attackSeq);
         this.sprite.setFrame(0);
         this.state = 2;
         return;
      } else if (this.kind == 12 && this.state == 2) {
         // Kind 12 advances one frame per tick while attacking, and the player is hit once, when
         // the sequence reaches index 11.
         this.sprite.nextFrame();
         if (this.sprite.getFrame() == 11) {
            this.player.handleAction(3);
            this.player.applyDamage(11);
         }
      } else if (this.tick % 3 == 0 && this.kind != 1 && this.kind != 11) {
         this.sprite.nextFrame();
      }

      int count;
      if (this.kind == 1) {
         // Kind 1 rises 5 px on ticks 98 and 99 of every 100, never above player.posY + 80, and
         // sinks 1 px every 10 ticks down to screenHeight.
         if (this.tick % 100 == 98) {
            this.sprite.setFrame(1);
            this.posY = Math.max(this.posY - 5, this.player.posY + 80);
         }

         if (this.tick % 100 == 99) {
            this.sprite.setFrame(0);
            this.posY = Math.max(this.posY - 5, this.player.posY + 80);
         }

         if (this.tick % 10 == 0) {
            this.posY = Math.min(this.posY + 1, this.stage.screenHeight);
         }
      } else if (this.state == 0 && this.kind != 1) {
         // The player is in range when the hook's drawY is in (posY - 30, posY + 50). A player within 30 px
         // behind makes the enemy turn around. A player already ahead only gets a shorter burst.
         if (autoAttack && this.player.drawY > this.posY - 30 && this.player.drawY < this.posY + 50 && this.kind != 11 && this.kind != 12 && this.kind != 13) {
            // Facing 1 moves left, so a player within 30 px to the left makes it turn right with
            // an 8-tick burst. A facing-0 enemy with the player between posX and 30 px past its
            // right edge turns left with a 6-tick burst. The other two branches keep the direction
            // and give a 4-tick burst.
            if (this.player.drawX > this.posX - 30 && this.player.drawX < this.posX && this.facing == 1) {
               this.facing = 0;
               this.updateTransform();
               this.turnTimer = 8;
            } else if (this.player.drawX < this.rightEdge() + 30 && this.player.drawX >= this.posX && this.facing == 0) {
               this.facing = 1;
               this.updateTransform();
               this.turnTimer = 6;
            } else if (this.facing == 0 && this.player.drawX > this.posX - 30 && this.player.drawX < this.posX) {
               this.turnTimer = 4;
            } else if (this.facing == 1 && this.player.drawX < this.rightEdge() + 30 && this.player.drawX >= this.posX) {
               this.turnTimer = 4;
            }
         } else if (autoAttack && this.kind == 11 && this.player.drawY > this.posY && this.player.drawY < this.posY + 42 && this.player.state == 0) {
            // Kind 11 creeps 5 px toward an idle player only when its front edge is already within
            // 50 px of the hook.
            if (this.posX + this.width > this.player.drawX - 50 && this.posX + this.width < this.player.drawX && this.facing == 0) {
               this.posX += 5;
            } else if (this.posX < this.player.drawX + 50 && this.posX > this.player.drawX && this.facing == 1) {
               this.posX -= 5;
            }
         } else if (autoAttack && this.kind == 12 && this.player.drawY > this.posY + 20 && this.player.drawY < this.posY + 40 && this.player.state == 0) {
            // Kind 12 uses the same creep with offsets of 20 and 40 px around posX and a narrower
            // vertical band of posY + 20 to posY + 40.
            if (this.posX + 20 > this.player.drawX - 50 && this.posX + 40 < this.player.drawX && this.facing == 0) {
               this.posX += 5;
            } else if (this.posX - 40 > this.player.drawX - 50 && this.posX - 40 < this.player.drawX && this.facing == 1) {
               this.posX -= 5;
            }
         }

         if (this.kind != 11 && this.kind != 12 && this.turnTimer > 0) {
            --this.turnTimer;
            // During a burst, step is reset each tick to 6 - speed / 2, and the line below
            // subtracts 1. For speed 5 that is 6 - 2 - 1 = 3 px per tick. After the burst, step
            // decays by 1 per tick down to 1.
            this.step = (byte)(6 - this.speed / 2);
         }

         this.step = (byte)Math.max(this.step - 1, 1);
         if (this.facing == 0) {
            // The enemy held as the player's nearbyIndex moves a fixed 10 px per tick instead of
            // step.
            if (this.player.nearbyIndex != -1 && this.others[this.player.nearbyIndex] == this) {
               this.posX += 10;
            } else {
               this.posX += this.step;
            }
         } else if (this.player.nearbyIndex != -1 && this.others[this.player.nearbyIndex] == this) {
            this.posX -= 10;
         } else {
            this.posX -= this.step;
         }

         // Past 100 px beyond either map edge the enemy is clamped and sent back the other way at
         // a fresh depth. The right-edge case draws from half the screen height rather than two
         // thirds.
         if (this.posX < -100) {
            this.facing = 0;
            this.posX = -100;
            this.baseY = this.player.posY + 80 + this.random.nextInt(this.stage.screenHeight * 2 / 3);
            this.posY = this.baseY;
         } else if (this.posX > this.stage.mapWidth + 100) {
            this.facing = 1;
            this.posX = this.stage.mapWidth + 100;
            this.baseY = this.player.posY + 80 + this.random.nextInt(this.stage.screenHeight / 2);
            this.posY = this.baseY;
         }
      } else if (this.state == 2 && this.kind == 12 && this.sprite.getFrame() == 16) {
         this.sprite.setFrameSequence(this.restSeq);
         this.respawn();
      }

      // Look for another enemy in front of this one to grab.
      if (this.kind == 11 && this.targetSlot == -1 && (this.player.nearbyIndex == -1 || this != this.others[this.player.nearbyIndex])) {
         count = this.others.length;

         for(int index = 0; index < count; ++index) {
            // A candidate must not be kind 11, 12 or 13, must have its centre within -10 to +15 px
            // of this centre vertically, and must have its centre no more than half its width
            // beyond the front edge on the facing side. The single & gives the same result as &&.
            if (this.others[index].kind != 11 && this.others[index].kind != 12 && this.others[index].kind != 13 && this.others[index].centerY() > this.centerY() - 10 & this.others[index].centerY() < this.centerY() + 15 && (this.others[index].centerX() > this.rightEdge() && this.others[index].centerX() < this.rightEdge() + this.others[index].width / 2 && this.facing == 0 || this.others[index].centerX() > this.leftEdge() - this.others[index].width / 2 && this.others[index].centerX() < this.leftEdge() && this.facing == 1)) {
               this.targetSlot = (byte)index;
               this.hitTimer = 5;
               // A grabbed enemy that was the player's nearbyIndex stops being it, so it is no
               // longer moved by the 10 px rule.
               if (index == this.player.nearbyIndex) {
                  this.player.nearbyIndex = -1;
               }

               this.sprite.setFrame(1);
               break;
            }
         }
      }

      if (this.hitTimer > 0) {
         --this.hitTimer;
         // Five updates after a grab the victim respawns and the slot is freed, which lets this
         // enemy grab again.
         if (this.hitTimer == 0) {
            this.sprite.setFrame(0);
            this.others[this.targetSlot].respawn();
            this.targetSlot = -1;
         }
      }

      // Carry the player along while this enemy holds it.
      if (this.kind == 11 && this.player.nearbyIndex != -1 && this.others[this.player.nearbyIndex] == this) {
         Chaser carried = this.player;
         int carryX = this.posX;
         int carryY = this.centerY();
         byte carryFacing = this.facing;
         if (carried.direction != carryFacing) {
            carried.direction = carryFacing;
            carried.updateAnimation();
         }

         // Facing 0 puts the player's posX at the enemy's posX and the hook 97 px to its right.
         // Facing 1 offsets posX by the player's width and puts the hook at the enemy's posX. Both
         // use the enemy's vertical centre.
         if (carryFacing == 0) {
            carried.posX = carryX;
            carried.drawX = carryX + 97;
            carried.drawY = carryY;
         } else {
            carried.posX = carryX + carried.width;
            carried.drawX = carryX;
            carried.drawY = carryY;
         }

         // Clamps the carried player to [0, mapWidth - width] so the player stays on the map while
         // the enemy keeps moving past the edge.
         if (carried.posX < 0) {
            carried.posX = 0;
         } else if (carried.posX > carried.game.mapWidth - carried.width) {
            carried.posX = carried.game.mapWidth - carried.width;
         }

         carried.sprite.setPosition(carried.posX, carried.posY);
      }

      this.sprite.setPosition(this.posX, this.posY);
   }

   public final void startTimer(GameCanvas stage) {
      this.timer = stage.timer;
      this.task = new StateCheckTask(this);
      // Starts at once on the stage's shared Timer, with period ms between the end of one run and
      // the start of the next (fixed delay).
      this.timer.schedule(this.task, 0L, this.period);
   }

   public final void onDefeated() {
      if (this.kind < 11) {
         // Kinds 0 to 10 report to the stage as action kind + 7; for example, kind 3 passes 10.
         this.stage.handleAction(this.kind + 7, 1, false, true);
      }

      if (this.kind == 12) {
         // Kind 12 does not respawn. It sets the player to state 2, moves to 30 px beside the
         // player, chosen by the player's direction, with a matching mirror, and update launches
         // the attack when cooldown reaches 1.
         this.cooldown = 20;
         this.player.state = 2;
         if (this.player.direction == 1) {
            this.posX = this.player.posX - 30;
            this.sprite.setTransform(Sprite.TRANS_NONE);
         } else {
            this.posX = this.player.posX + 30;
            this.sprite.setTransform(Sprite.TRANS_MIRROR);
         }

         this.posY = this.player.posY;
         this.sprite.setPosition(this.posX, this.posY);
      } else {
         this.respawn();
      }

   }

   private int centerX() {
      return this.posX + this.width / 2;
   }

   private int centerY() {
      return this.posY + this.sprite.getHeight() / 2;
   }

   private int rightEdge() {
      // For kind 12 the edges are 10 px either side of the centre instead of the frame bounds,
      // which narrows its grab and reaction zones.
      return this.kind == 12 ? this.centerX() + 10 : this.posX + this.width;
   }

   private int leftEdge() {
      return this.kind == 12 ? this.centerX() - 10 : this.posX;
   }

   private void updateTransform() {
      // The prev fields are recorded before the switch, so the early returns for kind 1 still
      // count as applied and leave its transform unchanged. States 2 and 3 also keep the current
      // transform.
      this.prevState = this.state;
      this.prevFacing = this.facing;
      switch(this.state) {
      case 0:
         if (this.facing == 0) {
            this.sprite.setTransform(Sprite.TRANS_NONE);
         } else {
            this.sprite.setTransform(Sprite.TRANS_MIRROR);
         }
         break;
      case 1:
         if (this.kind == 1) {
            return;
         }

         if (this.facing == 0) {
            this.sprite.setTransform(Sprite.TRANS_ROT270);
         } else {
            this.sprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
         }
         break;
      case 4:
         if (this.kind == 1) {
            return;
         }

         if (this.facing == 0) {
            this.sprite.setTransform(Sprite.TRANS_ROT90);
         } else {
            this.sprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
         }
      }

   }

   static GameCanvas stageOf(Enemy enemy) {
      return enemy.stage;
   }

   // Rethrows any throwable without wrapping it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Generics erase the cast, so the original throwable propagates unchanged; the
      // RuntimeException return type only lets callers write throw rethrow(...).
      throw (T) thrown;
   }
}
