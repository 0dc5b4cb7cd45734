/*
 * Builds one of seven fixed scenery pieces, types 0 to 6. Each comes from its own image at a
 * hard-coded world position, with a vertical threshold and a horizontal margin used for hit
 * testing. Type 4 adds two animated sprites, a wave and a cycle, each stepping its frames backward
 * at a fixed rate; types 5 and 6 start hidden. checkHit reports the trap type when a player
 * position falls inside the trap's band.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Trap extends Actor {
    public Sprite waveSprite;
    public Sprite cycleSprite;
    public byte type;
    /**
     * Inset applied to both the left and right edges in checkHit; it is 0 for types 2, 3 and 4.
     */
    private byte margin;
    /**
     * Distance down from the top edge below which a player counts as inside.
     */
    private byte threshold;

    Trap(int type) {
        this.type = (byte) type;
        // A failed image load is swallowed, which can leave sprite null and the size fields at 0.
        try {
            // Any type outside 0 to 6 matches no case and leaves sprite null.
            switch (type) {
                case 0: {
                    Image image = ResourceLoader.loadImage("/image/nhao.png");
                    this.sprite = new Sprite(image);
                    this.posX = 287;
                    this.posY = 500;
                    this.sprite.setPosition(this.posX, this.posY);
                    this.threshold = 50;
                    this.width = this.sprite.getWidth();
                    this.margin = 15;
                    this.height = this.sprite.getHeight();
                    break;
                }
                case 1: {
                    Image image = ResourceLoader.loadImage("/image/nhakho.png");
                    this.sprite = new Sprite(image);
                    this.posX = 571;
                    this.posY = 534;
                    this.sprite.setPosition(this.posX, this.posY);
                    this.width = this.sprite.getWidth();
                    this.height = this.sprite.getHeight();
                    this.threshold = 85;
                    this.margin = 20;
                    break;
                }
                case 2: {
                    Image image = ResourceLoader.loadImage("/image/nongcu.png");
                    this.sprite = new Sprite(image);
                    this.posX = 541;
                    this.posY = 663;
                    this.sprite.setPosition(this.posX, this.posY);
                    this.width = this.sprite.getWidth();
                    this.height = this.sprite.getHeight();
                    this.threshold = 16;
                    break;
                }
                case 3: {
                    Image image = ResourceLoader.loadImage("/image/thunggo.png");
                    this.sprite = new Sprite(image, image.getWidth(), image.getHeight());
                    this.posX = 670;
                    this.posY = 635;
                    this.sprite.setPosition(this.posX, this.posY);
                    this.width = this.sprite.getWidth();
                    this.height = this.sprite.getHeight();
                    this.threshold = 25;
                    break;
                }
                case 4: {
                    this.posX = 1052;
                    this.posY = 738;
                    Image image = ResourceLoader.loadImage("/image/nuoc.png");
                    this.sprite = new Sprite(image);
                    image = ResourceLoader.loadImage("/image/wt.png");
                    this.waveSprite = new Sprite(image, 22, 38);
                    // Each frame shows for two steps, running from 6 down to 0.
                    this.waveSprite.setFrameSequence(new int[]{6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0});
                    image = ResourceLoader.loadImage("/image/cycle.png");
                    this.cycleSprite = new Sprite(image, 32, 96);
                    // Each frame shows for three steps, running from 7 down to 0.
                    this.cycleSprite.setFrameSequence(new int[]{7, 7, 7, 6, 6, 6, 5, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0});
                    this.sprite.setPosition(this.posX, this.posY);
                    this.waveSprite.setPosition(1045, 815);
                    this.cycleSprite.setPosition(1182, 772);
                    this.width = this.sprite.getWidth();
                    this.height = this.sprite.getHeight();
                    this.threshold = 60;
                    break;
                }
                case 5: {
                    this.sprite = new Sprite(ResourceLoader.loadImage("/image/bunhinmua.png"));
                    this.posX = 551;
                    this.posY = 789;
                    this.sprite.setPosition(this.posX, this.posY);
                    this.sprite.setVisible(false);
                    this.width = this.sprite.getWidth();
                    this.height = this.sprite.getHeight();
                    this.margin = 10;
                    this.threshold = 50;
                    break;
                }
                case 6: {
                    this.sprite = new Sprite(ResourceLoader.loadImage("/image/bunhin.png"));
                    this.posX = 291;
                    this.posY = 791;
                    this.sprite.setPosition(this.posX, this.posY);
                    this.sprite.setVisible(false);
                    this.width = this.sprite.getWidth();
                    this.height = this.sprite.getHeight();
                    this.threshold = 45;
                    this.margin = 15;
                }
            }
        } catch (Exception exception) {
            // ignore
        }
    }

    /**
     * Returns the type, or -1 for no hit. Vertically the player must be below posY + threshold and
     * at most posY + height, so type 0 (posY 500, threshold 50) needs playerY > 550. Horizontally,
     * type 0 (posX 287, margin 15) passes the first test when playerX + 12 > 302 and playerX - 15
     * < 272 + width, that is, 290 < playerX < 287 + width.
     */
    public final byte checkHit(int playerX, int playerY) {
        if (playerY > this.posY + this.threshold) {
            if (playerY <= this.posY + this.height) {
                if (playerX + 12 > this.posX + this.margin) {
                    if (playerX - 15 < this.posX - this.margin + this.width) return this.type;
                }
                if (playerX + 15 < this.posX + this.width - this.margin) {
                    if (playerX - 12 > this.posX + this.margin) return this.type;
                }
            }
        }
        return -1;
    }
}
