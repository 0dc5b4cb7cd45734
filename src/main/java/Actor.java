/*
 * Keeps an actor's world rectangle (posX, posY, width, height) and two sprites: the drawn sprite
 * sits at the rectangle, and the smaller anchor sprite is used for the centre and overlap tests.
 * updateSprites must run after posX or posY changes, or those tests use the old place. inView
 * checks the rectangle against the stage's camera window.
 */
import javax.microedition.lcdui.game.Sprite;

public class Actor {
   public Sprite sprite;
   public Sprite anchor;
   public byte speedX;
   public byte speedY;
   public int posX;
   public int posY;
   public int width;
   public int height;

   public final int right() {
      return this.posX + this.width;
   }

   public final int bottom() {
      return this.posY + this.height;
   }

   public int centerX() {
      return this.anchor.getX() + this.anchor.getWidth() / 2;
   }

   public int centerY() {
      return this.anchor.getY() + this.anchor.getHeight() / 2;
   }

   public boolean overlaps(Sprite other) {
      int otherX = other.getX();
      int otherY = other.getY();
      int otherWidth = other.getWidth();
      int otherHeight = other.getHeight();
      int ownX = this.anchor.getX();
      int ownY = this.anchor.getY();
      int ownWidth = this.anchor.getWidth();
      int ownHeight = this.anchor.getHeight();
      int dx = otherX + otherWidth / 2 - ownX - ownWidth / 2;
      int dy = otherY + otherHeight / 2 - ownY - ownHeight / 2;
      int absX = dx > 0 ? dx : -dx;
      int absY = dy > 0 ? dy : -dy;
      // Compares centres, not edges. The horizontal tolerance is half the other sprite's width
      // plus one fifth of the anchor's width. For example, with the other 20 wide and the anchor
      // 30 wide the limit is 10 + 6 = 16, so centres 15 apart overlap and centres 16 apart do not.
      return absX < otherWidth / 2 + ownWidth / 5 && absY < otherHeight / 2 + ownHeight / 5;
   }

   public void updateSprites() {
      this.sprite.setPosition(this.posX, this.posY);
      // The anchor is centred horizontally, and its top sits two thirds of its height above
      // bottom(). For an anchor 30 high the top is at bottom - 20, so 10 px of it hang below the
      // rectangle.
      this.anchor.setPosition(this.posX + this.width / 2 - this.anchor.getWidth() / 2, this.bottom() - this.anchor.getHeight() * 2 / 3);
   }

   public final boolean inView(GameCanvas stage) {
      int viewX = stage.cameraX;
      int viewY = stage.cameraY;
      int viewWidth = stage.screenWidth;
      int viewHeight = stage.screenHeight;
      if (!this.sprite.isVisible()) {
         return false;
      } else if (this.posX >= viewX && this.posX <= viewX + viewWidth || this.right() >= viewX && this.right() <= viewX + viewWidth) {
         return this.posY >= viewY && this.posY <= viewY + viewHeight || this.bottom() >= viewY && this.bottom() <= viewY + viewHeight;
      } else {
         return false;
      }
   }
}
