/*
 * Runs the whole game screen for stages 1 to 5 on its own thread. run() loops with a 40 ms frame
 * target: while state is -1 it takes one loader step per frame, and otherwise it updates and
 * paints the current stage. It also acts on keys that keyPressed stores in lastKey. Stages 1, 3
 * and 4 share a GameScene world built by loadStage, stage 2 uses a LayerManager built by
 * loadSeaStage, and stage 5 is loaded inline in run(). Floating messages, tips, a yes/no dialog
 * and a square-grid fade are drawn over the scene each frame. saveGame writes stage and quest step
 * to one record store and the rest to another, and loadProgress and loadSaveData read them back in
 * the same order once a loader has rebuilt the stage objects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends the MIDP GameCanvas and is its own Runnable: startThread runs run() on a new thread, and
 * that thread holds the whole frame loop until running is cleared.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
        implements Runnable {
    /**
     * Created once in run() and kept across stages. Each stage loader calls init(this) on it, and
     * the stage 5 loader also builds bossSprite on it.
     */
    public Chaser player;
    /**
     * Twenty-seven Cannon objects built in loadStage step 11, each from three consecutive ints of
     * /file/tree. Stages 1, 3 and 4 call addCharge on them every even frame and save their state.
     */
    public Cannon[] trees;
    /**
     * Four Player2 objects, created only on stage 1 and all started inactive. Their positions come
     * from /file/animal as x,y pairs.
     */
    public Player2[] animals;
    /**
     * Six Mole objects for stage 1 only. The array stays null on other stages, which is why the
     * update loop in run() checks it for null.
     */
    private Mole[] fruits;
    /**
     * Three Ally objects for stage 4. run() moves them inline on odd frames, and their parts field
     * points at world.bubbles.
     */
    private Ally[] birds;
    /**
     * Scene for stages 1, 3 and 4: holds the player, trees and other elements plus the back tile
     * layers, and paints them through world.paint.
     */
    public GameScene world;
    /**
     * TileMap built in loadStage step 1. Steps 3 to 9 each call loadNextMap, and run() scrolls it
     * to cameraX, cameraY every play frame.
     */
    public TileMap camera;
    /**
     * Layer stack for stages 2 and 5, created fresh by their loaders. Stages 1, 3 and 4 paint
     * through world instead.
     */
    public LayerManager layers;
    /**
     * Thirty-two Enemy objects for stage 2, each built from three ints of /file/fish.
     */
    public Enemy[] fishes;
    /**
     * Frame of the yes/no dialog: 11 by 6 cells of 16 pixels, so 176 by 96 pixels. The 88 used in
     * drawDialog is half that width.
     */
    public TiledLayer border;
    /**
     * Sprite on stage 5 that is visible only while timeBonus is above 0. The stage 5 loader
     * creates it hidden, and loadSaveData shows it when a saved bonus remains.
     */
    public Sprite moon;
    /**
     * Fade counter. Positive values count down in run() from 20 and switch stage or state at 1.
     * Negative values count up in drawTransition from -20 to 0. keyPressed ignores every key while
     * it is not 0.
     */
    public byte transitionTimer = 0;
    /**
     * Map size in pixels used by clampCamera: 1408 by 992 on stages 1, 3 and 4, and the size of
     * tileLayers[6] on stage 2.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Current stage, 1 to 5 while playing. At 6 the dialog screen shows its second label, and its
     * keys stop the loop.
     */
    public byte stage;
    /**
     * Top-left of the view in map pixels. cameraY may go down to -26 so that the map starts under
     * the top bar.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Read once in the constructor after full-screen mode is set, and used for all layout.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Screen mode read by run() and keyPressed: -1 loading, 0 dialog screen painted by
     * hud.paintDialog, 1 play, 2 quest panel, 3 options menu, 4 loss screen, and 5 while the story
     * form is shown.
     */
    public byte state;
    /**
     * Raised once per loop pass. Updates, animation and message popping run on every 2nd, 3rd or
     * 5th value, and the counter wraps to 0 at 1,000,000.
     */
    public int frameCount = 0;
    /**
     * Quest panel: created in run(), painted every frame, and called for grants, tasks and step
     * changes. Its step is saved with the stage.
     */
    public QuestPanel hud;
    /**
     * Tile layers whose meaning depends on the stage. Stages 1, 3 and 4 have seven: entries 0 to 5
     * are 32-pixel layers animated every even frame, and entry 6 is one 144 by 34 cell. Stage 2
     * has nine.
     */
    private TiledLayer[] tileLayers;
    /**
     * Created by loadSeaStage. It is cancelled by releaseResources, by saveGame on stage 2, by
     * showDialogText and at the end of run().
     */
    public Timer timer;
    public OptionsMenu menu;
    /**
     * Loop condition of run(). It is cleared by keys in states 0 and 4, by saveGame and by
     * showDialogText.
     */
    private boolean running;
    /**
     * Translated code of the last key, set by keyPressed and consumed by run(), which resets it to
     * 0 or -1 once the key is handled.
     */
    private int lastKey = -1;
    /**
     * Target frame time in milliseconds. run() sleeps out the rest of it after each frame, which
     * gives about 25 frames a second.
     */
    private long frameDelay = 40L;
    public Random random;
    /**
     * Six floating messages drawn near the player, with slot 0 the newest. floatTimers holds each
     * one's remaining frames, starting at 40.
     */
    private String[] floatTexts = {"", "", "", "", "", ""};
    private byte[] floatTimers = new byte[6];
    private MaiAnTiem midlet;
    private int loadStep = 0;
    private long frameStart;
    private String statusText = "";
    /**
     * Loaded once in run(). A non-null value marks the one-time setup as done, so a restarted loop
     * skips it.
     */
    private Image itemBanner;
    private Image menuIcon;
    private Image wheelIcon;
    private Image background;
    /**
     * Two-frame button at the bottom left: frame 1 while the quest panel is open, frame 0
     * otherwise. menuButton is a copy placed at the bottom right for the options menu.
     */
    public Sprite actionButton;
    private Sprite menuButton;
    /**
     * Stage 5 sprite with five 320 by 49 frames. It is moved every fifth frame using waveOffsets.
     */
    public Sprite waveSprite;
    /**
     * Scratch buffer for int lists read by ResourceLoader.readIntList. It is sized for each list
     * and set to null once the objects are built.
     */
    private int[] tempData;
    private boolean storyFormOpen = false;
    /**
     * Snapshot of getKeyStates taken at the start of each play update and cleared at its end. Held
     * keys steer movement through it, while lastKey carries single presses.
     */
    private int keyStates;
    /**
     * Seven Trap objects for stage 4. Slot 1 holds Trap(2) and slot 2 holds Trap(1); every other
     * slot matches its argument. Slot 4 animates two extra sprites each frame, and slots 5 and 6
     * are made visible by the restored Bubble.slowMode and Ally.active flags.
     */
    public Trap[] crops;
    /**
     * Random offset drawn in loadStage step 11 and raised once per object built. Each object
     * therefore takes its data entry at a rotating index, and placements differ between runs.
     */
    private int startIndex;
    /**
     * Pending messages in seven slots, filled front to back, with the empty string marking a free
     * slot. drawMessages moves the front entry into the floating list.
     */
    private String[] messageQueue = {"", "", "", "", "", "", ""};
    public Image[] images;
    /**
     * Frame index tables. In this class only frameSets is read, when it is passed to
     * Mole.readState while a save is restored.
     */
    public int[][] frameSets = new int[12][];
    public int[][] animalSets = new int[2][];
    public int[][] sceneLayouts = new int[10][];
    public int[][] itemSets = new int[2][];
    public int[][] cropSets = new int[4][];
    public int[][] plotSets = new int[3][];
    /**
     * Stage 5 clock. It advances by 40 per play frame while no dialog is open and is compared with
     * stageTime.
     */
    private long timeElapsed;
    /**
     * Index into tipTexts of the tip on screen, or -1 when none. Play updates pause while it is
     * set, and it is saved and restored with the game.
     */
    private byte tipIndex = (byte) -1;
    /**
     * Stage 5 bonus, counted in the same 40-per-frame units as timeElapsed. It is shown in whole
     * seconds and drained while painting.
     */
    public int timeBonus = 0;
    /**
     * Set by loadProgress. The stage loader then calls loadSaveData after its last step, and
     * addMessage drops messages until that has run.
     */
    boolean loadPending = false;
    /**
     * Quest step read from MAT_STAGE. run() sets hud.step to one less than this before loading
     * begins.
     */
    private byte savedStep = 0;
    /**
     * Play time in milliseconds. It counts only in state 1, adding at least frameDelay per frame,
     * and is saved and reported to onGameOver.
     */
    private long playTime = 0L;
    /**
     * Chosen by startTransition. True moves to the next stage when the fade-out ends. False goes
     * straight back to play and advances the quest panel one step.
     */
    private boolean continueGame = true;
    /**
     * Dialog questions indexed by dialogChoice. handleDialogChoice maps each index to its action.
     */
    private String[] dialogTexts = {"H\u1ebft \u0111\u00e1! Mua th\u00eam 10 vi\u00ean, gi\u00e1 5000\u0111",
            "H\u1ebft s\u1ee9c. Mua th\u00eam 10 b\u00ecnh MP, gi\u00e1 5000\u0111",
            "Nguy hi\u1ec3m, th\u00eam 60s, gi\u00e1 5000\u0111", "Mua th\u00eam 1 m\u1ea1ng, gi\u00e1 5000\u0111",
            "Mua th\u00eam 10 qu\u1ea3 d\u01b0a, gi\u00e1 5000\u0111",
            "Mua th\u00eam 10 h\u1ea1t gi\u1ed1ng, gi\u00e1 5000\u0111",
            "Nguy hi\u1ec3m! Mua th\u00eam 10 b\u00ecnh HP, gi\u00e1 5000\u0111",
            "B\u1eadt tr\u1ee3 gi\u00fap(v\u00e0o menu ph\u1ea3i \u0111\u1ec3 t\u1eaft)?"};
    /**
     * Left edge of the dialog. It slides 20 pixels per frame between -176, fully off screen, and
     * the centred position.
     */
    private int dialogX = -100;
    /**
     * Evaluated during field initialisation, which runs before the constructor body calls
     * setFullScreenMode. The dialog top sits 48 pixels above the middle, half of its 96-pixel
     * height.
     */
    private int dialogY = (this.getHeight() / 2 - 48);
    /**
     * Which button has focus. showDialog starts it on yes, and handleDialogKeys moves it.
     */
    private boolean yesSelected = false;
    /**
     * True while the dialog slides in or stays open. handleDialogChoice clears it, and drawDialog
     * then slides the dialog out.
     */
    private boolean dialogOpening = false;
    /**
     * Open dialog index, or -1 when none. Play updates, the tipDelay countdown and the stage 5
     * clock all pause while it is set.
     */
    private int dialogChoice = -1;
    private Sprite yesSprite;
    private Sprite noSprite;
    private int tick = 0;
    /**
     * Vertical offsets that alternate every three frames to bob the tour marker by 5 pixels.
     */
    private int[] bobOffsets = {-15, -10};
    /**
     * Tip texts chosen by showTip. Tour items 0 to 4 show tips 20 to 24 and items 5 and 6 show 28
     * and 27, while run() shows tips 0, 1, 2, 3, 25 and 26 at stage starts.
     */
    private String[] tipTexts = {"Phím lên xuống trái phải để di chuyển",
            "Nhấn phím xuống để thả câu, cẩn thận có cá mập và cá bom",
            "Chặt gỗ xây 1 ngôi nhà nhỏ để ở", "Nhấn phím xuống để thả dưa",
            "Ruộng khô, đi lấy thùng múc nước", "Cẩn thận bị khỉ tấn công, nhấn phím giữa để ném đá",
            "Nhấn phím giữa để lấy thùng", "Nhấn phím giữa để bắt sâu", "Nhấn phím giữa để lấy nước",
            "Nhấn phím giữa để tưới nước", "Quả chín, đi lấy thùng để thu hoạch",
            "Nhấn phím giữa để thu hoạch", "Cất quả vào kho", "Nhấn giữa để lấy hạt", "Kho đầy",
            "Nhấn phím giữa để cuốc đất", "Ruộng có sâu, vào bắt thôi", "Ruộng khô, đi lấy nông cụ",
            "Nhấn phím giữa để lấy nông cụ", "Nhấn phím giữa để gieo hạt", "Nhà ở...",
            "Nông cụ: Để xới đất", "Nhà kho: Chứa hạt giống và dưa sau thu hoạch",
            "Thùng gỗ: Đựng nước tưới ruộng hoặc dưa thu hoạch được",
            "Guồng nước: Nơi lấy nước tưới ruộng", "Chặt gỗ xây nhà kho, đóng thùng gỗ, nông cụ",
            "Chặt gỗ xây guồng lấy nước làm ruộng", "Bù nhìn rơm, giúp đuổi quạ",
            "Bù nhìn cầu mưa, giúp ruộng mất nước chậm hơn"};
    /**
     * One flag per tip, 29 in all like tipTexts. A set flag stops showTip from repeating that tip,
     * and the flags are saved.
     */
    private boolean[] tipShown = {false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false};
    /**
     * True while the tip panel opens or stays open. False lets drawTip slide it closed.
     */
    private boolean tipShowing = false;
    /**
     * Height of the tip panel above the bottom bar. It moves 5 pixels per frame between 0 and 30.
     */
    private int tipY = 0;
    /**
     * Number of tip characters drawn. It grows by one per frame once the panel is fully open.
     */
    private int tipChars = 0;
    /**
     * Frames a fully open tip stays on screen before closing itself.
     */
    private int tipTimer = 0;
    /**
     * Tour position on stage 4: -1 when inactive, otherwise an index into crops that the camera
     * pans to while normal movement is off.
     */
    public int selectedItem = -1;
    /**
     * Pixels per frame that the tour camera moves on each axis.
     */
    private byte moveSpeed = 10;
    /**
     * Vertical positions of waveSprite for waveStep 0 to 9. Each is added to screenHeight - 320.
     */
    private int[] waveOffsets = {229, 200, 168, 140, 126, 106, 90, 80, 67, 60};
    /**
     * Stage 5 wave phase, 0 to 9, advanced every fifth frame.
     */
    private int waveStep = 0;
    /**
     * Length of the stage 5 clock, in the same units as timeElapsed.
     */
    public int stageTime = 200000;
    /**
     * Countdown set to 10 when a fade-in ends. When it reaches 1, run() shows the stage's opening
     * tip.
     */
    private int tipDelay = 0;
    /**
     * Set when the final dialog screen is left. The end of run() then reports play time instead of
     * returning to the menu.
     */
    private boolean exitRequested = false;

    /**
     * Sets full-screen mode, the sound level and the constant frame tables. Images, sprites, the
     * player and the quest panel are built later in run().
     */
    public GameCanvas(MaiAnTiem midlet) {
        // false keeps key events flowing, so keyPressed receives every press while getKeyStates
        // still reports held keys.
        super(false);
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.stage = 1;
        this.midlet = midlet;
        // Sound level comes from screen width bands: under 130 gives 0, under 180 gives 1, under
        // 250 gives 2, and otherwise 3. A 176-pixel screen gives 1.
        byte soundLevel = 3;
        if (this.screenWidth < 130) {
            soundLevel = 0;
        } else if (this.screenWidth < 180) {
            soundLevel = 1;
        } else if (this.screenWidth < 250) {
            soundLevel = 2;
        }

        ResourceLoader.setSoundLevel(soundLevel);
        // Starts on the dialog screen. Leaving it starts a fade-in, and since continueGame starts
        // true, loading follows.
        this.state = 0;
        // Even entries start at 0 to 5 and step by 6. Odd entries start at 36 to 41 and repeat
        // their first frame once.
        this.frameSets[0] = new int[]{0, 6, 12, 18, 24, 30};
        this.frameSets[1] = new int[]{36, 36, 42, 48, 54, 60};
        this.frameSets[2] = new int[]{1, 7, 13, 19, 25, 31};
        this.frameSets[3] = new int[]{37, 37, 43, 49, 55, 61};
        this.frameSets[4] = new int[]{2, 8, 14, 20, 26, 32};
        this.frameSets[5] = new int[]{38, 38, 44, 50, 56, 62};
        this.frameSets[6] = new int[]{3, 9, 15, 21, 27, 33};
        this.frameSets[7] = new int[]{39, 39, 45, 51, 57, 63};
        this.frameSets[8] = new int[]{4, 10, 16, 22, 28, 34};
        this.frameSets[9] = new int[]{40, 40, 46, 52, 58, 64};
        this.frameSets[10] = new int[]{5, 11, 17, 23, 29, 35};
        this.frameSets[11] = new int[]{41, 41, 47, 53, 59, 65};
        this.animalSets[0] = new int[]{9, 9, 8, 8, 8, 8, 7, 7, 7, 7, 6, 5, 4, 3, 2, 1, 0};
        this.animalSets[1] = new int[]{10, 11, 12};
        this.sceneLayouts[0] = new int[]{20, 21, 22, 23, 24, 25};
        this.sceneLayouts[1] = new int[]{14, 15, 16, 17, 18, 19};
        this.sceneLayouts[2] = new int[]{0, 1, 2, 3, 4};
        this.sceneLayouts[3] = new int[]{30, 30, 31, 31, 32, 32, 33, 33};
        this.sceneLayouts[4] = new int[]{26, 26, 27, 27, 28, 28, 29, 29};
        this.sceneLayouts[5] = new int[]{6, 6, 7, 7, 8, 8, 8, 9};
        this.sceneLayouts[6] = new int[]{34};
        this.sceneLayouts[7] = new int[]{35};
        this.sceneLayouts[8] = new int[]{5};
        this.sceneLayouts[9] = new int[]{10, 11, 12, 13};
        this.itemSets[0] = new int[]{0, 1, 2, 3, 4};
        this.itemSets[1] = new int[]{0, 5, 6, 7, 8};
        this.cropSets[0] = new int[]{0, 1, 3};
        this.cropSets[1] = new int[]{0, 2, 3};
        this.cropSets[2] = new int[]{0, 1};
        this.cropSets[3] = new int[]{0, 1, 2, 0};
        this.plotSets[0] = new int[]{0, 1, 2, 3, 4, 5};
        this.plotSets[1] = new int[]{7, 8, 9};
        this.plotSets[2] = new int[]{6};
    }

    /**
     * Loads stages 1, 3 and 4, one step per call. run() calls it once per frame while state is -1
     * and shows loadStep * 100 / 15 as progress. Step 1 jumps straight to 3. Step 14 ends at 15,
     * which switches run() to play. Stage-specific work is chosen by checking stage inside the
     * shared steps.
     */
    private void loadStage() {
        switch (this.loadStep) {
            case 0 -> {
                this.cameraX = 0;
                this.cameraY = 0;
                // Ten image slots that later steps overwrite and reuse. Step 14 drops the whole
                // array.
                this.images = new Image[10];
                ++this.loadStep;
            }
            case 1 -> {
                this.images[1] = ResourceLoader.loadImage("/image/b2.png");
                this.images[2] = ResourceLoader.loadImage("/image/bongnho.png");
                this.images[6] = ResourceLoader.loadImage("/image/b1.png");
                // Clears the previous stage's objects after these images are loaded. images is not
                // among the fields it clears, so these loads survive.
                this.releaseResources();
                this.camera = new TileMap(this);
                // The player re-initialises against this canvas before world exists. It is added
                // to the world in step 10.
                this.player.init(this);
                this.loadStep = 3;
            }
            // Seven steps, each calling loadNextMap once, so the tile map work is spread over
            // seven frames.
            case 3, 4, 5, 6, 7, 8, 9 -> {
                this.camera.loadNextMap();
                ++this.loadStep;
            }
            case 10 -> {
                this.world = new GameScene(this);
                this.mapWidth = 1408;
                this.mapHeight = 992;
                this.world.addElement(this.player);
                if (this.stage == 1) {
                    // Only stage 1 puts the player's projectile into the world, and run() updates
                    // it only on stage 1.
                    this.world.addElement(this.player.projectile);
                }

                ++this.loadStep;
            }
            case 11 -> {
                this.images[0] = ResourceLoader.loadImage("/image/cay1.png");
                this.images[3] = ResourceLoader.loadImage("/image/b3.png");
                this.images[4] = ResourceLoader.loadImage("/image/cay2.png");
                this.images[5] = ResourceLoader.loadImage("/image/cay3.png");
                this.trees = new Cannon[27];
                // Random start from 0 to 26. Each later object loop raises it before use, so the
                // first object uses startIndex + 1.
                this.startIndex = this.random.nextInt(this.trees.length);
                // 81 ints, three per tree.
                this.tempData = new int[this.trees.length * 3];
                ResourceLoader.readIntList("/file/tree", this.tempData);

                for (int index = 0; index < this.trees.length; ++index) {
                    this.trees[index] = new Cannon(this, this.tempData[index * 3], this.tempData[index * 3 + 1],
                            this.tempData[index * 3 + 2]);
                    this.world.addElement(this.trees[index]);
                }

                ++this.loadStep;
                this.tempData = null;
            }
            case 12 -> {
                if (this.stage == 1) {
                    this.tempData = new int[8];
                    ResourceLoader.readIntList("/file/animal", this.tempData);
                    this.animals = new Player2[4];
                    this.images[0] = ResourceLoader.loadImage("/image/monk.png");

                    for (int index = 0; index < this.animals.length; ++index) {
                        ++this.startIndex;
                        // % binds tighter than <<, so the pair index is (startIndex % 4) * 2. A
                        // startIndex of 9 gives 2, which reads ints 2 and 3.
                        this.animals[index] = new Player2(this, this.tempData[this.startIndex % this.animals.length << 1],
                                this.tempData[(this.startIndex % this.animals.length << 1) + 1]);
                        this.world.addElement(this.animals[index]);
                    }

                    this.animals[0].setActive(false);
                    this.animals[1].setActive(false);
                    this.animals[2].setActive(false);
                    this.animals[3].setActive(false);

                    int index;
                    // setLevel and bindTargets run only after every animal exists.
                    for (index = 0; index < this.animals.length; ++index) {
                        this.animals[index].setLevel(this);
                    }

                    this.player.projectile.bindTargets(this);
                }

                ++this.loadStep;
                this.tempData = null;
            }
            case 13 -> {
                // Stage 4 builds birds, crops and bubbles in this step and returns early. It skips
                // the stage 1 fruit block and the tempData reset, and never used tempData here.
                if (this.stage == 4) {
                    this.images[0] = ResourceLoader.loadImage("/image/quabay.png");
                    this.birds = new Ally[3];

                    int index;
                    for (index = 0; index < this.birds.length; ++index) {
                        this.birds[index] = new Ally(this);
                        this.world.addElement(this.birds[index]);
                    }

                    this.crops = new Trap[7];
                    this.crops[0] = new Trap(0);
                    this.crops[1] = new Trap(2);
                    this.crops[2] = new Trap(1);
                    this.crops[3] = new Trap(3);
                    this.crops[4] = new Trap(4);
                    this.crops[5] = new Trap(5);
                    this.crops[6] = new Trap(6);
                    this.world.addElement(this.crops[0]);
                    this.world.addElement(this.crops[1]);
                    this.world.addElement(this.crops[2]);
                    this.world.addElement(this.crops[3]);
                    this.world.addElement(this.crops[4]);
                    this.world.addElement(this.crops[5]);
                    this.world.addElement(this.crops[6]);
                    this.images[0] = ResourceLoader.loadImage("/image/duahau.png");
                    this.images[1] = ResourceLoader.loadImage("/image/sau.png");
                    this.images[2] = ResourceLoader.loadImage("/image/dat.png");
                    // world.bubbles exists only after initBubbles, so each bird's parts link must
                    // follow it.
                    this.world.initBubbles();

                    for (index = 0; index < this.birds.length; ++index) {
                        this.birds[index].parts = this.world.bubbles;
                    }

                    ++this.loadStep;
                    return;
                }

                if (this.stage == 1) {
                    this.fruits = new Mole[6];
                    this.images[0] = ResourceLoader.loadImage("/image/fruit.png");
                    // 62 ints from /file/fruit. Every Mole receives the whole array plus an index
                    // from 0 to 5 rotated by startIndex.
                    this.tempData = new int[62];
                    ResourceLoader.readIntList("/file/fruit", this.tempData);

                    for (int index = 0; index < this.fruits.length; ++index) {
                        ++this.startIndex;
                        this.fruits[index] = new Mole(this, this.tempData, this.startIndex % 6);
                        this.world.addElement(this.fruits[index]);
                    }
                }

                ++this.loadStep;
                this.tempData = null;
            }
            case 14 -> {
                // The quest panel advances once per stage load, here at the final step.
                this.hud.nextStep();
                this.images[0] = ResourceLoader.loadImage("/image/sea.png");
                this.tileLayers = new TiledLayer[7];
                // Six 32-pixel layers that start empty. run() fills all their cells with the
                // current animation frame every even frame.
                this.tileLayers[0] = createTileLayer(this.images[0], 8, 6);
                this.tileLayers[1] = createTileLayer(this.images[0], 4, 9);
                this.tileLayers[2] = createTileLayer(this.images[0], 9, 3);
                this.tileLayers[3] = createTileLayer(this.images[0], 4, 8);
                this.tileLayers[4] = createTileLayer(this.images[0], 4, 2);
                this.tileLayers[5] = createTileLayer(this.images[0], 8, 4);
                this.images[0] = ResourceLoader.loadImage("/image/caugo.png");
                // One cell of 144 by 34 pixels.
                this.tileLayers[6] = new TiledLayer(1, 1, this.images[0], 144, 34);
                this.tileLayers[6].setCell(0, 0, 1);
                this.world.addBackLayer(this.tileLayers[6]);
                // The tile map's layer is added between the single-cell layer and the six animated
                // ones.
                this.world.addBackLayer(this.camera.tiledLayer);

                int index;
                for (index = 0; index < 6; ++index) {
                    this.world.addBackLayer(this.tileLayers[index]);
                }

                // Fixed map positions. Layer 0 has 8 by 6 cells, so it covers x 864 to 1120 and y
                // 0 to 192.
                this.tileLayers[0].setPosition(864, 0);
                this.tileLayers[1].setPosition(992, 192);
                this.tileLayers[2].setPosition(992, 528);
                this.tileLayers[3].setPosition(1152, 624);
                this.tileLayers[4].setPosition(992, 464);
                this.tileLayers[5].setPosition(1152, 880);
                this.tileLayers[6].setPosition(976, 332);

                // loadStep becomes 15 here. clampCamera then centres the view on the player for
                // the first frame.
                ++this.loadStep;
                this.clampCamera();
                // Restoring after every object exists lets loadSaveData overwrite their fresh
                // state.
                if (this.loadPending) {
                    this.loadSaveData();
                    this.loadPending = false;
                }

                // Frees the image slots. loadStage and loadSeaStage each allocate a new array
                // before use.
                this.images = null;
            }
        }

    }

    /**
     * Loads stage 2 one step per frame. It builds the layer manager, then the 32 fish with their
     * images and quest panel sprites, then the sea tile layers. Step 5 links and starts the fish
     * and jumps loadStep to 15.
     */
    private void loadSeaStage() {
        switch (this.loadStep) {
            case 0 -> {
                ++this.loadStep;
                this.cameraX = 0;
                this.cameraY = 0;
            }
            case 1 -> {
                this.player.init(this);
                // Releases before creating the LayerManager, since releaseResources sets layers to
                // null.
                this.releaseResources();
                this.layers = new LayerManager();
                ++this.loadStep;
            }
            case 2 -> {
                this.fishes = new Enemy[32];
                this.tempData = new int[96];
                this.timer = new Timer();
                this.images = new Image[15];
                this.images[0] = ResourceLoader.loadImage("/image/ca.png");
                this.images[1] = ResourceLoader.loadImage("/image/ca1.png");
                this.images[2] = ResourceLoader.loadImage("/image/ca2.png");
                this.images[3] = ResourceLoader.loadImage("/image/ca3.png");
                this.images[4] = ResourceLoader.loadImage("/image/ca4.png");
                this.images[5] = ResourceLoader.loadImage("/image/ca5.png");
                this.images[6] = ResourceLoader.loadImage("/image/ca6.png");
                this.images[7] = ResourceLoader.loadImage("/image/ca7.png");
                this.images[8] = ResourceLoader.loadImage("/image/ca8.png");
                this.images[9] = ResourceLoader.loadImage("/image/ca9.png");
                // Slot 10 reuses image 5, so sprites 12 and 17 share one image but are held on
                // frames 1 and 0.
                this.images[10] = this.images[5];
                this.images[11] = ResourceLoader.loadImage("/image/camap.png");
                this.images[12] = ResourceLoader.loadImage("/image/cano.png");
                ResourceLoader.readIntList("/file/fish", this.tempData);

                int index;
                // Each fish takes the three ints at (startIndex % 32) * 3 and receives its own
                // loop index as the last argument.
                for (index = 0; index < 32; ++index) {
                    ++this.startIndex;
                    this.fishes[index] = new Enemy(this, this.tempData[this.startIndex % this.fishes.length * 3],
                            this.tempData[this.startIndex % this.fishes.length * 3 + 1],
                            this.tempData[this.startIndex % this.fishes.length * 3 + 2], index);
                }

                QuestPanel panel = this.hud;

                try {
                    // Frames are half the image width here, so each of these images holds two
                    // frames. Image 3 is split into three.
                    panel.sprites[7] = new Sprite(this.images[0], this.images[0].getWidth() / 2,
                            this.images[0].getHeight());
                    panel.sprites[8] = new Sprite(this.images[1], this.images[1].getWidth() / 2,
                            this.images[1].getHeight());
                    panel.sprites[9] = new Sprite(this.images[2], this.images[2].getWidth() / 2,
                            this.images[2].getHeight());
                    panel.sprites[10] = new Sprite(this.images[3], this.images[3].getWidth() / 3,
                            this.images[3].getHeight());
                    panel.sprites[11] = new Sprite(this.images[4]);
                    panel.sprites[12] = new Sprite(this.images[5], this.images[5].getWidth() / 2,
                            this.images[5].getHeight());
                    panel.sprites[12].setFrameSequence(new int[]{1});
                    panel.sprites[13] = new Sprite(this.images[6]);
                    panel.sprites[14] = new Sprite(this.images[7]);
                    panel.sprites[15] = new Sprite(this.images[8]);
                    panel.sprites[16] = new Sprite(this.images[9]);
                    panel.sprites[17] =
                            new Sprite(this.images[10], this.images[10].getWidth() / 2, this.images[10].getHeight());
                    panel.sprites[17].setFrameSequence(new int[]{0});
                    // A copy of the player's anchor sprite, fixed on its second frame.
                    panel.sprites[27] = new Sprite(this.player.anchor);
                    panel.sprites[27].setFrame(1);
                    panel.sprites[30] = new Sprite(ResourceLoader.loadImage("/image/canen.png"));
                } catch (Exception e) {
                }

                ++this.loadStep;
            }
            case 3 -> {
                this.tileLayers = new TiledLayer[9];
                this.images[0] = ResourceLoader.loadImage("/image/taobien1.png");
                this.images[1] = ResourceLoader.loadImage("/image/taobien.png");
                // 25 cells of 26 by 67 pixels. A few cells are set to tile 1 and the rest stay
                // empty.
                this.tileLayers[0] = new TiledLayer(25, 1, this.images[0], 26, 67);
                int[][] cells0 = new int[][]
                        {{1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0}};

                int row;
                int column;
                // Single-row layer: the outer loop runs once and writes row 0.
                for (row = 0; row < 1; ++row) {
                    for (column = 0; column < 25; ++column) {
                        this.tileLayers[0].setCell(column, 0, cells0[0][column]);
                    }
                }

                // Placed from the screen height, so these layers sit near the bottom of the view.
                this.tileLayers[0].setPosition(13, this.screenHeight - 100);
                this.tileLayers[1] = new TiledLayer(32, 1, this.images[1], 20, 46);
                int[][] cells1 = new int[][]
                        {{0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0,
                                0, 1}};

                for (row = 0; row < 1; ++row) {
                    for (column = 0; column < 32; ++column) {
                        this.tileLayers[1].setCell(column, 0, cells1[0][column]);
                    }
                }

                this.tileLayers[1].setPosition(12, this.screenHeight - 80);
                this.tileLayers[2] = new TiledLayer(32, 1, this.images[1], 20, 46);
                int[][] cells2 = new int[][]
                        {{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0,
                                0, 0}};

                for (row = 0; row < 1; ++row) {
                    for (column = 0; column < 32; ++column) {
                        this.tileLayers[2].setCell(column, 0, cells2[0][column]);
                    }
                }

                this.tileLayers[2].setPosition(66, this.screenHeight - 70);
                this.tileLayers[7] = new TiledLayer(8, 1, ResourceLoader.loadImage("/image/songnuoc.png"), 40, 40);
                int[][] cells7 = new int[][]
                        {{1, 2, 3, 1, 2, 3, 1, 2}};

                for (row = 0; row < 1; ++row) {
                    for (column = 0; column < 8; ++column) {
                        this.tileLayers[7].setCell(column, 0, cells7[0][column]);
                    }
                }

                // LayerManager paints the first appended layer on top. Layers 0 to 2 therefore
                // cover fish 2 to 31, which cover the player's anchor and sprite, the action
                // button, fish 0 and 1, and layer 7. Layers 3 to 8, appended later, lie behind all
                // of them.
                this.layers.append(this.tileLayers[0]);
                this.layers.append(this.tileLayers[1]);
                this.layers.append(this.tileLayers[2]);

                for (row = 2; row < this.fishes.length; ++row) {
                    this.layers.append(this.fishes[row].sprite);
                }

                this.layers.append(this.player.anchor);
                this.layers.append(this.player.sprite);
                this.layers.append(this.actionButton);
                this.layers.append(this.fishes[0].sprite);
                this.layers.append(this.fishes[1].sprite);
                this.layers.append(this.tileLayers[7]);
                // run() moves this layer to (cameraX, 50) before each paint, so it stays at screen
                // x 0.
                this.tileLayers[7].setPosition(0, 0);
                this.tileLayers[3] = new TiledLayer(23, 2, ResourceLoader.loadImage("/image/taobien2.png"), 28, 17);
                int[][] cells3 = new int[][]
                        {{0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1},
                                {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0}};

                for (row = 0; row < 2; ++row) {
                    for (column = 0; column < 23; ++column) {
                        this.tileLayers[3].setCell(column, row, cells3[row][column]);
                    }
                }

                this.tileLayers[3].setPosition(10, this.screenHeight - 70);
                this.tileLayers[4] = new TiledLayer(25, 1, this.images[0], 26, 67);
                int[][] cells4 = new int[][]
                        {{1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0}};

                for (row = 0; row < 1; ++row) {
                    for (column = 0; column < 25; ++column) {
                        this.tileLayers[4].setCell(column, 0, cells4[0][column]);
                    }
                }

                this.tileLayers[4].setPosition(10, this.screenHeight - 90);
                this.tileLayers[5] = new TiledLayer(27, 2, ResourceLoader.loadImage("/image/saobien.png"), 24, 9);
                int[][] cells5 = new int[][]
                        {{1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
                                {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0}};

                for (row = 0; row < 2; ++row) {
                    for (column = 0; column < 27; ++column) {
                        this.tileLayers[5].setCell(column, row, cells5[row][column]);
                    }
                }

                this.tileLayers[5]
                        .setPosition(11, this.screenHeight - this.tileLayers[5].getHeight() - 40);
                this.images[0] = ResourceLoader.loadImage("/image/nenup.png");
                // Each cell is the whole image, with 40 in a row, so the map width is 40 image
                // widths.
                this.tileLayers[6] = new TiledLayer(40, 1, this.images[0], this.images[0].getWidth(),
                        this.images[0].getHeight());
                int[][] cells6 = new int[][]
                        {{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                                1, 1, 1, 1, 1, 1, 1, 1, 1, 1}};

                for (row = 0; row < 1; ++row) {
                    for (column = 0; column < 40; ++column) {
                        this.tileLayers[6].setCell(column, 0, cells6[0][column]);
                    }
                }

                this.images[0] = ResourceLoader.loadImage("/image/nendown.png");
                this.tileLayers[8] = new TiledLayer(40, 1, this.images[0], this.images[0].getWidth(),
                        this.images[0].getHeight());
                int[][] cells8 = new int[][]
                        {{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                                1, 1, 1, 1, 1, 1, 1, 1, 1, 1}};

                for (row = 0; row < 1; ++row) {
                    for (column = 0; column < 40; ++column) {
                        this.tileLayers[8].setCell(column, 0, cells8[0][column]);
                    }
                }

                // Stage 2 takes its map size from this strip. clampCamera limits cameraY on stage
                // 2 only from below.
                this.mapWidth = this.tileLayers[6].getWidth();
                this.mapHeight = this.tileLayers[6].getHeight();
                this.tileLayers[6].setPosition(0, 0);
                // The bottom strip sits 40 pixels above the screen bottom, just over the HUD's
                // 40-pixel bottom bar.
                this.tileLayers[8].setPosition(0, this.screenHeight - this.tileLayers[8].getHeight() - 40);
                this.layers.append(this.tileLayers[3]);
                this.layers.append(this.tileLayers[4]);
                this.layers.append(this.tileLayers[5]);
                this.layers.append(this.tileLayers[6]);
                this.layers.append(this.tileLayers[8]);
                ++this.loadStep;
            }
            // Does no work and only moves the progress count on.
            case 4 -> ++this.loadStep;
            case 5 -> {
                // Every fish is linked before any fish's timer starts.
                for (int index = 0; index < this.fishes.length; ++index) {
                    this.fishes[index].linkEnemies(this);
                }

                for (int index = 0; index < this.fishes.length; ++index) {
                    this.fishes[index].startTimer(this);
                }

                // Jumps to 15, which shows as 100%, and run() then switches to play.
                this.loadStep = 15;
                this.hud.nextStep();
                this.images = null;
                if (this.loadPending) {
                    this.loadSaveData();
                    this.loadPending = false;
                }
            }
        }

    }

    /**
     * Makes a columns by rows layer of 32-pixel cells, all set to 0, which TiledLayer draws as
     * empty.
     */
    private static TiledLayer createTileLayer(Image image, int columns, int rows) {
        TiledLayer layer = new TiledLayer(columns, rows, image, 32, 32);

        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                layer.setCell(column, row, 0);
            }
        }

        return layer;
    }

    /**
     * Drops every per-stage object so the collector can reclaim it before the next stage loads.
     * The player, hud, menu and images survive. It cancels timer when one exists but leaves the
     * field set.
     */
    private void releaseResources() {
        try {
            this.animals = null;
            this.trees = null;
            this.camera = null;
            this.world = null;
            this.layers = null;
            this.tileLayers = null;
            this.fruits = null;
            this.fishes = null;
            this.crops = null;
            this.birds = null;
            Runtime.getRuntime().gc();
            if (this.timer != null) {
                this.timer.cancel();
                Runtime.getRuntime().gc();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the fade-out. run() counts transitionTimer down from 20, and at 1 it switches stage
     * or state as continueGame chooses.
     */
    public final void startTransition(boolean continueGame) {
        this.transitionTimer = (byte) 20;
        this.actionButton.setFrame(0);
        this.continueGame = continueGame;
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * choice indexes dialogTexts, 0 to 7. The dialog opens with the first option selected.
     */
    public final void showDialog(int choice) {
        this.dialogChoice = (byte) choice;
        this.dialogOpening = true;
        this.yesSelected = true;
    }

    /**
     * Slides the dialog and draws its frame, both buttons and the question. It does nothing while
     * dialogChoice is -1.
     */
    private void drawDialog(Graphics graphics) {
        if (this.dialogChoice == -1) {
            return;
        }

        if (this.dialogOpening) {
            // The centred position is screenWidth / 2 - 88. On a 240-pixel screen that is 32,
            // reached from -100 in 7 frames, since -100 + 140 = 40 is capped to 32.
            this.dialogX = Math.min(this.dialogX + 20, this.screenWidth / 2 - 88);
        } else {
            // Sliding out stops at -176, the frame's full width off screen, where the dialog
            // closes without painting.
            this.dialogX = Math.max(this.dialogX - 20, -176);
            if (this.dialogX == -176) {
                this.dialogChoice = -1;
                return;
            }
        }

        this.border.setPosition(this.dialogX, this.dialogY);
        this.border.paint(graphics);
        if (this.yesSprite == null) {
            // Buttons load on first use with 56 by 20 frames. noSprite copies yesSprite's frames.
            this.yesSprite = new Sprite(ResourceLoader.loadImage("/image/yesno.png"), 56, 20);
            this.noSprite = new Sprite(this.yesSprite);
        }

        // The focused button animates every other frame, and the other button is held on frame 1.
        if (this.yesSelected) {
            if (this.frameCount % 2 == 0) {
                this.yesSprite.nextFrame();
            }

            // Yes starts 62 pixels left of the dialog centre and no starts 6 pixels right of it,
            // which leaves a 12-pixel gap between the 56-pixel buttons.
            this.yesSprite.setPosition(this.dialogX + 88 - 62, this.dialogY + 60);
            this.yesSprite.paint(graphics);
            this.noSprite.setFrame(1);
        } else {
            this.yesSprite.setFrame(1);
            this.yesSprite.setPosition(this.dialogX + 88 - 62, this.dialogY + 60);
            this.yesSprite.paint(graphics);
            if (this.frameCount % 2 == 0) {
                this.noSprite.nextFrame();
            }
        }

        this.noSprite.setPosition(this.dialogX + 88 + 6, this.dialogY + 60);
        this.noSprite.paint(graphics);
        // The whole question is drawn at once in a 160 by 90 box inset from the frame.
        TextRenderer.draw(graphics, this.dialogTexts[this.dialogChoice], this.dialogTexts[this.dialogChoice].length(), 1,
                this.dialogX + 10 - 2, this.dialogY + 20 - 6, 176 - 16, 90);

        try {
            TextRenderer.draw(graphics, "Có", 1, 0, 5, this.dialogX + 88 - 34,
                    this.dialogY + 60);
            TextRenderer.draw(graphics, "Không", 1, 0, 5, this.dialogX + 88 + 34,
                    this.dialogY + 60);
        } catch (Exception e) {
        }

    }

    /**
     * Draws the fade as a grid of black squares centred on points 20 pixels apart.
     */
    private void drawTransition(Graphics graphics) {
        tick = (tick + 1) % 1000;
        if (this.transitionTimer > 0) {
            graphics.setColor(0);
            int columns = this.screenWidth / 20 + 1;
            int rows = this.screenHeight / 10 + 1;
            // Squares grow as the countdown drops, with half = (20 - t) / 2. At t = 20 nothing is
            // drawn, and at t = 1 the squares are 18 pixels with 2-pixel gaps.
            int half = (20 - this.transitionTimer) / 2;

            for (int column = 0; column < columns; ++column) {
                for (int row = 0; row < rows; ++row) {
                    graphics.fillRect(column * 20 - half, row * 20 - half, half << 1, half << 1);
                }
            }

        } else {
            if (this.transitionTimer < 0) {
                graphics.setColor(0);
                int columns = this.screenWidth / 20 + 1;
                int rows = this.screenHeight / 10 + 1;
                // The fade-in reverses this. At t = -20 the squares are 20 pixels and cover the
                // screen, and they shrink to nothing as t rises.
                int half = (-this.transitionTimer) / 2;

                for (int column = 0; column < columns; ++column) {
                    for (int row = 0; row < rows; ++row) {
                        graphics.fillRect(column * 20 - half, row * 20 - half, half << 1, half << 1);
                    }
                }

                // Only this method raises a negative counter, so the fade-in advances only on
                // frames that paint it.
                ++this.transitionTimer;
                if (this.transitionTimer == -1) {
                    try {
                        this.tipDelay = 10;

                        // Dialog 7, whose yes turns help on, opens at the first quest step of
                        // stage 1.
                        if (this.stage == 1 && hud.step == 0) this.showDialog(7);
                    } catch (Exception e) {
                    }
                }
            }

        }
    }

    /**
     * Paints the 40-pixel bottom bar and the 26-pixel top bar. Each is a filled frame with a
     * 3-pixel inset and a separate colour on its left and bottom edges. The two buttons, their
     * icons and player.paint are drawn on top.
     */
    private void drawHud(Graphics graphics) {
        graphics.setColor(9526575);
        graphics.fillRect(0, this.screenHeight - 40, this.screenWidth, 40);
        graphics.setColor(6765331);
        graphics.fillRect(3, this.screenHeight - 40 + 3, this.screenWidth - 6, 40 - 6);
        graphics.setColor(4728843);
        graphics.fillRect(0, this.screenHeight - 40, 3, 40);
        graphics.setColor(4728843);
        graphics.fillRect(0, this.screenHeight - 3, this.screenWidth, 3);
        graphics.setColor(9526575);
        graphics.fillRect(0, 0, this.screenWidth, 26);
        graphics.setColor(6765331);
        graphics.fillRect(3, 3, this.screenWidth - 6, 26 - 6);
        graphics.setColor(4728843);
        graphics.fillRect(0, 0, 3, 26);
        graphics.setColor(4728843);
        graphics.fillRect(0, 26 - 3, this.screenWidth, 3);
        if (this.screenWidth > 200) {
            // The banner is drawn only on screens wider than 200 pixels, centred for a 120-pixel
            // width.
            graphics.drawImage(this.itemBanner, (this.screenWidth - 120) / 2, this.screenHeight - 35, 0);
        }

        this.actionButton.paint(graphics);
        this.menuButton.paint(graphics);
        graphics.drawImage(this.menuIcon, 11, this.screenHeight - 31, 0);
        graphics.drawImage(this.wheelIcon, this.screenWidth - 30, this.screenHeight - 31, 0);
        this.player.paint(graphics);
    }

    /**
     * Passes the grant to the quest panel and, when tryComplete succeeds, queues a coin message.
     * Stage 2 at step 3 gives 2*15 + 3*10 = 60. It always returns true.
     */
    public final boolean handleAction(int task, int count, boolean show, boolean force) {

        this.hud.grant(task, count, show, true);
        // Taken first: on a stage's last step tryComplete resets the step to -1.
        int reward = this.stage * 15 + this.hud.step * 10;
        if (this.hud.tryComplete()) {
            this.addMessage("Thưởng " + reward + " xu");
        }

        return true;
    }

    /**
     * Translates the key into lastKey and acts at once on keys that change screens. Keys for play
     * and for the dialog stay in lastKey for run().
     */
    public final void keyPressed(int keyCode) {
        if (this.transitionTimer != 0) {
            return;
        }

        this.lastKey = DeviceProfile.getInstance().translateKey(keyCode);

        if (lastKey == 201) {
            this.player.game.handleAction(19, 3, true, true);
        }

        switch (this.state) {
            default -> {
                return;
            }

            // While loading, keys are discarded.
            case -1 -> this.lastKey = 0;

            case 0 -> {
                // This key skips the dialog screen. advanceDialog is called up to 10 times until
                // it reports the end, and the dialog index is then reset for the next screen.
                if (this.lastKey == -202) {
                    QuestPanel panel = this.hud;

                    for (int attempt = 0; attempt < 10 && !panel.advanceDialog(); ++attempt) {
                    }

                    panel.dialogIndex = 0;
                    // Before stage 6, a fade-in starts into loading when continueGame is true, or
                    // straight back to play otherwise. At stage 6 the loop stops for good.
                    if (this.stage < 6) {
                        if (this.continueGame) {
                            this.state = -1;
                        } else {
                            this.state = 1;
                        }

                        this.transitionTimer = (byte) -20;
                        this.actionButton.setFrame(0);
                        this.menuButton.setFrame(0);
                    } else {
                        this.running = false;
                        this.exitRequested = true;
                    }
                } else if ((this.lastKey == 225 || this.lastKey == 205)
                        && this.hud.advanceDialog()) {
                    if (this.stage < 6) {
                        if (this.continueGame) {
                            this.state = -1;
                        } else {
                            this.state = 1;
                        }

                        this.transitionTimer = (byte) -20;
                        this.actionButton.setFrame(0);
                        this.menuButton.setFrame(0);
                    } else {
                        this.running = false;
                        this.exitRequested = true;
                    }
                }

                this.lastKey = 0;
            }

            case 1 -> {
                // With no tip and no tour, an open dialog swallows the key only while sliding out;
                // while it is open, the key stays for handleDialogKeys. With no dialog, the two
                // soft keys open the quest panel or the options menu.
                if (this.tipIndex == -1 && this.selectedItem == -1) {
                    if (this.dialogChoice != -1) {
                        if (!this.dialogOpening) {
                            this.lastKey = 0;
                        }
                        return;
                    }

                    if (this.lastKey == -201) {
                        this.state = 2;
                        this.hud.show();
                        this.actionButton.setFrame(1);
                    } else if (this.lastKey == -202) {
                        this.state = 3;
                        this.menu.show();
                        this.menuButton.setFrame(1);
                    }
                    return;
                }

                // During a tour, confirm steps to the next crop, and a confirm past item 4 ends
                // the tour. -202 ends the tour and closes any tip.
                if (this.lastKey != 225 && this.lastKey != 205 || this.selectedItem == -1) {
                    if (this.lastKey == -202) {
                        this.selectedItem = -1;
                        this.tipShowing = false;
                        return;
                    }
                } else if (this.selectedItem > 3) {
                    this.selectedItem = -1;
                } else {
                    ++this.selectedItem;
                }

                // Confirm on a tip shows its full text while the panel is still opening, and
                // closes the tip once the panel is fully open. lastKey is not reset in this state,
                // so run() sees the press as well.
                if (this.tipShowing && (this.lastKey == 225 || this.lastKey == 205)) {
                    if (this.tipY != 30) {
                        this.tipChars = this.tipTexts[this.tipIndex].length();
                    } else {
                        this.tipShowing = false;
                    }
                }
            }

            case 2 -> {
                // Hides the panel. The state returns to 1 only when updatePanel reports true in
                // run().
                if (this.lastKey == -201) {
                    if (this.hud.panelVisible) {
                        this.hud.panelVisible = false;
                    }

                    this.actionButton.setFrame(0);
                }

                if (this.hud.panelVisible) {
                    this.hud.setKey(this.lastKey);
                }

                this.lastKey = 0;
            }

            case 3 -> {
                // Every key goes to the menu. paintMenu in run() decides when play resumes.
                this.menu.setKey(this.lastKey);
                if (this.lastKey == -202) {
                    this.menuButton.setFrame(0);
                }

                this.lastKey = 0;
            }

            case 4 -> {
                // Confirm on the loss screen ends the loop. run() then returns to the menu canvas
                // unless the story form is open.
                if (this.lastKey == 225 || this.lastKey == 205) {
                    this.running = false;
                }

                this.lastKey = 0;
            }

            case 5 -> {
                // Shows this canvas again in loss state 4.
                if (this.lastKey == -201) {
                    this.midlet.display.setCurrent(this);
                    this.state = 4;
                }

                this.lastKey = 0;
            }
        }
    }

    /**
     * Queues a message in the first free slot. Messages are dropped while a save is being
     * restored, and a new one is lost when all seven slots are full.
     */
    public final void addMessage(String message) {
        if (this.loadPending) {
            return;
        }

        for (int index = 0; index < this.messageQueue.length; ++index) {
            if (this.messageQueue[index].equals("")) {
                this.messageQueue[index] = message;
                return;
            }
        }
    }

    /**
     * Pops at most one queued message every third frame into floating slot 0, and ages each
     * visible message by one frame.
     */
    private void drawMessages(Graphics graphics) {
        if (!this.messageQueue[0].equals("") && this.frameCount % 3 == 0) {
            // Older entries shift up one slot with 5 frames removed, floored at 0. An entry with
            // 30 frames left moves on with 25, and the entry in slot 5 is dropped.
            for (int index = 5; index > 0; --index) {
                this.floatTimers[index] = (byte) Math.max(0, this.floatTimers[index - 1]
                        - 5);
                this.floatTexts[index] = this.floatTexts[index - 1];
            }

            this.floatTimers[0] = 40;
            this.floatTexts[0] = this.messageQueue[0];

            for (int index = 0; index < this.messageQueue.length - 1; ++index) {
                this.messageQueue[index] = this.messageQueue[index + 1];
            }

            this.messageQueue[this.messageQueue.length - 1] = "";
        }

        for (int index = 5; index >= 0; --index) {
            if (this.floatTimers[index] > 0) {
                --this.floatTimers[index];
                // Each message rises one pixel per frame from the player's posY, offset 5 pixels
                // right per slot. At timer 40 it sits at posY, and at 0 it is 40 pixels higher.
                int textX = this.player.centerX() - this.cameraX + index * 5;
                int textY = this.player.posY - this.cameraY - (40
                        - this.floatTimers[index]);
                // Stage 5 centres the messages instead, adding cameraY to the screen middle.
                if (this.stage == 5) {
                    textX = this.screenWidth / 2;
                    textY = this.cameraY + this.screenHeight / 2 - (40 - this.floatTimers[index]);
                }

                TextRenderer.draw(graphics, this.floatTexts[index], 1, 1, 6, textX, textY);
            }
        }

    }

    /**
     * Applies the choice when yes has focus, and always starts the slide-out. Choices 3 and 7 act
     * here. The others run a quest panel task: 0 runs 29, 1 runs 22, 2 runs 28, 4 runs 19, 5 runs
     * 18 and 6 runs 21.
     */
    private void handleDialogChoice() {
        if (!this.yesSelected) {
            this.dialogOpening = false;
        } else {
            byte task = -1;
            switch (this.dialogChoice) {
                case 0 -> task = 29;
                case 1 -> task = 22;
                case 2 -> task = 28;
                case 3 -> {
                    this.player.addLife();
                    this.dialogOpening = false;
                    return;
                }
                case 4 -> task = 19;
                case 5 -> task = 18;
                case 6 -> task = 21;
                case 7 -> {
                    // Turning help on also relabels the first options menu entry.
                    this.menu.helpOn = true;
                    this.menu.labels[0] = "TẮT TRỢ GIÚP";
                    this.dialogOpening = false;
                    return;
                }
            }

            if (task != -1) {
                this.hud.runTask(task);
            }

            this.dialogOpening = false;
        }
    }

    /**
     * Shows each tip at most once. A tip is marked shown even when help is off, so turning help on
     * later does not replay it. A new tip replaces the one on screen and restarts the panel from
     * closed.
     */
    public final void showTip(int tip) {
        if (this.tipShown[tip]) {
            return;
        }

        if (!this.menu.helpOn) {
            this.tipShown[tip] = true;
            return;
        }

        this.tipIndex = (byte) tip;
        this.tipShowing = true;
        this.tipShown[tip] = true;
        this.tipY = 0;
        this.tipChars = 0;
        this.tipTimer = 100;
    }

    /**
     * Slides the tip panel up above the bottom bar, types the tip one character per frame once it
     * is open, and closes it after tipTimer frames.
     */
    private void drawTip(Graphics graphics) {
        if (this.tipIndex == -1) {
            return;
        }

        if (!this.tipShowing) {
            // Closing slides down 5 pixels per frame. At 0 the tip is cleared, which lets play
            // updates resume.
            this.tipY = Math.max(this.tipY - 5, 0);
            if (this.tipY <= 0) {
                this.tipIndex = (byte) -1;
                return;
            }
        } else {
            this.tipY = Math.min(this.tipY + 5, 30);
        }

        graphics.setColor(6765331);
        graphics.fillRect(0, this.screenHeight - 40 - this.tipY, this.screenWidth, this.tipY);
        graphics.setColor(4728843);
        // The inner fill is inset 3 pixels on the left, right and top only.
        graphics.fillRect(3, this.screenHeight - 40 - this.tipY + 3, this.screenWidth - 6, this.tipY - 3);
        if (this.tipY == 30) {
            this.tipChars = Math.min(this.tipChars + 1, this.tipTexts[this.tipIndex].length());
            TextRenderer.draw(graphics, this.tipTexts[this.tipIndex], this.tipChars, 5, 5, this.screenHeight - 40 - 30,
                    this.screenWidth - 5 - 5, 30);
            // 100 frames at 40 ms each keep an open tip up for about four seconds.
            --this.tipTimer;
            if (this.tipTimer <= 0) {
                this.tipShowing = false;
                // A tip that expires during the tour advances the tour just as a confirm press
                // would.
                if (this.selectedItem != -1) {
                    if (this.selectedItem > 3) {
                        this.selectedItem = -1;
                    } else {
                        ++this.selectedItem;
                    }
                }
            }
        }

    }

    /**
     * Centres the view on the player, then clamps it to the map.
     */
    private void clampCamera() {
        this.cameraX = this.player.centerX() - this.screenWidth / 2;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > this.mapWidth - this.screenWidth) {
            this.cameraX = this.mapWidth - this.screenWidth;
        }

        // Outside stage 2, the view may run 26 pixels above the map and 40 below its end, the
        // heights of the two bars. With mapHeight 992 on a 320-pixel screen, the largest cameraY
        // is 712. On stage 2 only the lower limit 0 applies.
        this.cameraY = this.player.centerY() - this.screenHeight / 2;
        if (this.stage != 2) {
            if (this.cameraY < -26) {
                this.cameraY = -26;
            } else if (this.cameraY > this.mapHeight - this.screenHeight + 40) {
                this.cameraY = this.mapHeight - this.screenHeight + 40;
            }
        } else if (this.cameraY < 0) {
            this.cameraY = 0;
        }

    }

    public final void startThread() {
        // Each call starts a new thread running run().
        Thread thread;
        (thread = new Thread(this)).start();
    }

    /**
     * Resumes play after the story form: clears the storyFormOpen flag that showDialogText set, so a
     * later loss goes back to the menu again, and starts the loop.
     */
    public final void restart() {
        this.storyFormOpen = false;
        this.startThread();
    }

    /**
     * Resumes a saved game. It reads stage and quest step from MAT_STAGE record 1, then starts the
     * loop in loading state with loadPending set so that loadSaveData runs after loading. A
     * missing store clears loadPending and the current stage loads fresh. A failed read leaves
     * loadPending set.
     */
    public final void loadProgress() {
        this.loadPending = true;
        this.state = -1;

        try {
            RecordStore store = RecordStore.openRecordStore("MAT_STAGE", false);

            try {
                ByteArrayInputStream input =
                        new ByteArrayInputStream(store.getRecord(1));
                DataInputStream data = new DataInputStream(input);
                // Two bytes, read in the order saveGame writes them.
                this.stage = data.readByte();
                this.savedStep = data.readByte();
            } catch (Exception e) {
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            this.loadPending = false;
        }

        this.startThread();
    }

    /**
     * Reads keys while the dialog is open: 223 or 204 focus yes, 224 or 206 focus no, and 225 or
     * 205 confirm. Every key is consumed.
     */
    private void handleDialogKeys() {
        if (this.lastKey != 223 && this.lastKey != 204) {
            if (this.lastKey != 224 && this.lastKey != 206) {
                if (this.lastKey == 225 || this.lastKey == 205) {
                    this.handleDialogChoice();
                }
            } else {
                this.yesSelected = false;
            }
        } else {
            this.yesSelected = true;
        }

        this.lastKey = 0;
    }

    /**
     * Game loop. The first run performs one-time setup. Each pass then advances the fade and the
     * tip delay, updates and paints the current state, and sleeps out the frame. On exit it
     * cancels the timer and hands the display back according to exitRequested, storyFormOpen and
     * state.
     */
    public final void run() {
        this.running = true;
        this.midlet.display.setCurrent(this);
        Graphics graphics = this.getGraphics();
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // A restarted loop keeps its resources and only resets the button frames.
        if (this.itemBanner != null) {
            this.actionButton.setFrame(0);
            this.menuButton.setFrame(0);
        } else {
            // random must exist before the loaders run, because they draw startIndex from it.
            this.random = new Random();
            this.itemBanner = ResourceLoader.loadImage("/image/itemmaiantiem.png");
            this.wheelIcon = ResourceLoader.loadImage("/image/itembanhxe.png");
            this.menuIcon = ResourceLoader.loadImage("/image/itemmenu.png");
            this.actionButton = new Sprite(ResourceLoader.loadImage("/image/bottonnho.png"), 32, 30);
            this.actionButton.setFrameSequence(new int[]{0, 1});
            this.border = new TiledLayer(11, 6, ResourceLoader.loadImage("/image/vien.png"), 16, 16);
            // Corner tiles 1, 3, 7 and 9, edge tiles 2, 4, 6 and 8, and centre tile 5 build the 11
            // by 6 dialog frame.
            int[][] cells = {{1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6},
                    {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6},
                    {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9}};

            for (int row = 0; row < 6; ++row) {
                for (int column = 0; column < 11; ++column) {
                    this.border.setCell(column, row, cells[row][column]);
                }
            }

            // The button sits 5 pixels in from the bottom-left corner, and the copy sits 5 pixels
            // in from the bottom-right.
            this.actionButton.setPosition(5, this.screenHeight - this.actionButton.getHeight() - 5);
            this.menuButton = new Sprite(this.actionButton);
            this.menuButton.setPosition(this.screenWidth - this.menuButton.getWidth() - 5,
                    this.screenHeight - this.menuButton.getHeight() - 5);
            this.menu = new OptionsMenu(this);
            this.player = new Chaser(this);
            this.hud = new QuestPanel(this);
            // One less than the saved step. The loader calls hud.nextStep at its end, before
            // loadSaveData restores the rest.
            if (this.loadPending) {
                this.hud.step = this.savedStep - 1;
            }
        }

        while (this.running) {
            ++this.frameCount;
            // 1,000,000 is a multiple of 20, so the wrap check inside this branch is reached.
            if (this.frameCount % 20 == 0) {
                Runtime.getRuntime().gc();
                if (this.frameCount == 1000000) {
                    this.frameCount = 0;
                }
            }

            long startTime;
            // startTime marks the start of the frame for the sleep calculation.
            this.frameStart = startTime = System.currentTimeMillis();
            if (this.transitionTimer > 0) {
                // At 1 the fade-out is complete and the stage or state switches.
                if (this.transitionTimer == 1) {
                    if (this.continueGame) {
                        // Next stage: sound stops, the dialog screen shows, and loadStep 0 makes
                        // the following loading pass start from scratch.
                        ++this.stage;
                        this.midlet.soundManager.stopPlayback();
                    }

                    this.hud.textProgress = 0;
                    // Replaying goes straight back to play with a fade-in and the next quest step.
                    if (!this.continueGame) {
                        this.state = 1;
                        this.transitionTimer = (byte) -20;
                    } else if (this.stage < 6) {
                        this.state = 0;
                        this.loadStep = 0;
                    } else {
                        // Past the last stage only the dialog screen remains, and its keys stop
                        // the loop.
                        this.state = 0;
                    }

                    if (!this.continueGame) {
                        this.hud.nextStep();
                    }
                }

                --this.transitionTimer;
            } else if (this.tipDelay > 0 && this.dialogChoice == -1) {
                --this.tipDelay;
            }

            // Fires on the frame tipDelay reaches 1. showTip ignores repeats, so being called
            // again while a dialog holds the counter at 1 does nothing.
            if (this.tipDelay == 1) {
                switch (this.stage) {
                    case 1 -> this.showTip(0);
                    case 2 -> this.showTip(1);
                    case 3 -> {
                        switch (this.hud.step) {
                            case 0 -> this.showTip(2);
                            case 1 -> this.showTip(25);
                            case 2 -> this.showTip(26);
                        }
                    }
                    case 5 -> this.showTip(3);
                }
            }

            switch (this.state) {
                case -1 -> {
                    // Progress is drawn before the step runs, so it shows the last finished step.
                    // A loadStep of 7 reads 7 * 100 / 15 = 46%.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    TextRenderer.draw(graphics,
                            new StringBuffer().append("loading...").append(this.loadStep * 100 / 15).append("%")
                                    .toString(), 1, 0, 4,
                            this.screenWidth / 2, this.screenHeight / 2);
                    this.flushGraphics();
                    Runtime.getRuntime().gc();
                    switch (this.stage) {
                        // Stages 1, 3 and 4 share loadStage, stage 2 uses loadSeaStage, and stage
                        // 5 loads inline here.
                        case 1, 3, 4 -> this.loadStage();
                        case 2 -> this.loadSeaStage();
                        case 5 -> {
                            switch (this.loadStep) {
                                case 0 -> {
                                    this.cameraX = 0;
                                    this.cameraY = 0;
                                    ++this.loadStep;
                                }
                                case 1 -> {
                                    this.player.init(this);
                                    this.releaseResources();
                                    this.layers = new LayerManager();
                                    ++this.loadStep;
                                }
                                case 2 -> {
                                    this.player.initFireballs();
                                    ++this.loadStep;
                                }
                                case 3 -> {
                                    try {
                                        this.background =
                                                ResourceLoader.loadImage("/image/bg.png");
                                    } catch (Exception e) {
                                    }
                                    ++this.loadStep;
                                }
                                case 4 -> ++this.loadStep;
                                case 5 -> {
                                    Chaser hero = this.player;
                                    try {
                                        Image shipImage = ResourceLoader.loadImage("/image/tau.png");
                                        hero.bossSprite = new Sprite(shipImage, 87, 73);
                                        hero.bossSprite.setFrameSequence(
                                                new int[]
                                                        {0, 0, 1, 1, 2, 2, 3, 3});
                                        hero.bossSprite.defineReferencePixel(
                                                hero.bossSprite.getWidth() / 2,
                                                hero.bossSprite.getHeight());
                                    } catch (Exception e) {
                                    }
                                    // Places the sprite at a random x in the right half of the
                                    // screen, with its bottom 30 pixels above the canvas bottom.
                                    // On a 240-pixel screen, x falls from 120 to 239.
                                    hero.bossSprite.setPosition(hero.game.screenWidth / 2
                                                    + hero.game.random.nextInt(hero.game.screenWidth / 2),
                                            hero.game.getHeight() - 30 - hero.bossSprite.getHeight());
                                    ++this.loadStep;
                                }
                                case 6 -> ++this.loadStep;
                                case 7 -> ++this.loadStep;
                                case 8 -> {
                                    // Five frames of 320 by 49, played from frame 4 down to 0.
                                    this.waveSprite =
                                            new Sprite(ResourceLoader.loadImage("/image/wave.png"), 320, 49);
                                    this.waveSprite.setFrameSequence(new int[]{4, 3, 2, 1, 0});
                                    this.waveSprite.setPosition((this.screenWidth - 320) / 2,
                                            95 - (this.screenHeight - 320));
                                    ++this.loadStep;
                                }
                                case 9 -> {
                                    this.moon =
                                            new Sprite(ResourceLoader.loadImage("/image/lua.png"), 33, 37);
                                    this.moon
                                            .setFrameSequence(new int[]
                                                    {0, 0, 2, 0, 1, 1, 0, 0, 1, 1, 2, 1});
                                    // Hidden until a time bonus makes it visible.
                                    this.moon.setPosition(120, 20);
                                    this.moon.setVisible(false);
                                    ++this.loadStep;
                                }
                            }

                            // Steps 9 and 10 both end here with the step counter at 10
                            if (this.loadStep == 10) {
                                this.loadStep = 15;
                                this.hud.nextStep();
                                if (this.loadPending) {
                                    this.loadSaveData();
                                    this.loadPending = false;
                                }
                            }
                        }
                    }

                    // Any loader that reaches 15 hands over to play on the next pass.
                    if (this.loadStep == 15) {
                        this.state = 1;
                    }
                }
                case 0 -> {
                    // Dialog screen: a full-screen bordered panel with the quest panel's dialog
                    // and one of two corner labels, chosen by stage.
                    graphics.setColor(9526575);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(6765331);
                    graphics.fillRect(3, 3, this.screenWidth - 6, this.screenHeight - 6);
                    graphics.setColor(4728843);
                    graphics.fillRect(0, 0, 3, this.screenHeight);
                    graphics.setColor(4728843);
                    graphics.fillRect(0, this.screenHeight - 3, this.screenWidth, 3);
                    this.hud.paintDialog(graphics);
                    if (this.stage < 6) {
                        TextRenderer.draw(graphics, "Bỏ qua", 2, 1, 0, this.screenWidth - 4, this.screenHeight - 3);
                    } else {
                        TextRenderer.draw(graphics, "Kết thúc", 2, 1, 0, this.screenWidth - 4, this.screenHeight - 3);
                    }

                    TextRenderer.draw(graphics,
                            new StringBuffer().append("").append(this.statusText).toString(), 0, 0, 0, 0, 0);
                    this.flushGraphics();
                }
                case 1 -> {
                    // Sound is resumed on every play frame.
                    this.midlet.soundManager.resume();
                    // The stage 5 clock runs only on play frames with no dialog open.
                    if (this.dialogChoice == -1 && this.stage == 5) {
                        this.timeElapsed += 40L;
                        // timeElapsed advances by a fixed 40 per frame, not by measured time. This
                        // equality therefore fires only if stageTime - 10000 is a multiple of 40.
                        // With the defaults, 190000 = 4750 × 40.
                        if (this.timeElapsed == this.stageTime - 10000) {
                            this.showDialog(2);
                        }

                        // Once the full stage time has passed, the player takes applyDamage(21) and the
                        // clock restarts from zero.
                        if (this.timeElapsed >= this.stageTime) {
                            this.player.applyDamage(21);
                            this.timeElapsed = 0L;
                        }
                    }

                    switch (this.stage) {
                        case 1, 3, 4 -> {
                            this.keyStates = this.getKeyStates();
                            // Tour: the camera pans toward the selected crop's centre, x first and
                            // then y once x matches, moving at most moveSpeed per axis and landing
                            // exactly on the target. With the view centre at 470 and a target x of
                            // 500, it takes three frames: 480, 490, 500.
                            if (this.selectedItem != -1 && this.stage == 4) {
                                Trap focus = this.crops[this.selectedItem];
                                int[] target = new int[]{focus.sprite.getX() + focus.width / 2,
                                        focus.sprite.getY() + focus.height / 2};
                                if (this.cameraX + this.screenWidth / 2 < target[0]) {
                                    this.cameraX = Math.min(this.cameraX + this.moveSpeed, target[0] - this.screenWidth / 2);
                                } else if (this.cameraX + this.screenWidth / 2 > target[0]) {
                                    this.cameraX = Math.max(this.cameraX - this.moveSpeed, target[0] - this.screenWidth / 2);
                                }

                                if (this.cameraX + this.screenWidth / 2 == target[0]) {
                                    if (this.cameraY + this.screenHeight / 2 < target[1]) {
                                        this.cameraY = Math.min(this.cameraY + this.moveSpeed,
                                                target[1] - this.screenHeight / 2);
                                    } else if (this.cameraY + this.screenHeight / 2 > target[1]) {
                                        this.cameraY = Math.max(this.cameraY - this.moveSpeed,
                                                target[1] - this.screenHeight / 2);
                                    }
                                }

                                // The tour moves the camera itself, so the map and scene are
                                // refreshed here instead of through clampCamera.
                                this.camera.scrollTo(this.cameraX, this.cameraY);
                                this.world.rebuildLayers();
                                // On arrival the item's tip appears. showTip ignores the repeat
                                // calls on later frames.
                                if (this.cameraX + this.screenWidth / 2 == target[0]
                                        && this.cameraY + this.screenHeight / 2 == target[1]) {
                                    if (this.selectedItem < 5) {
                                        this.showTip(this.selectedItem + 20);
                                    } else if (this.selectedItem == 5) {
                                        this.showTip(28);
                                    } else if (this.selectedItem == 6) {
                                        this.showTip(27);
                                    }
                                }
                            }

                            // Play input and updates run only with no dialog and no tip; otherwise
                            // the dialog keys are read.
                            if (this.dialogChoice == -1 && this.tipIndex == -1) {
                                // A confirm press runs updateLogic once, and lastKey becomes -1 so
                                // the press is not handled again.
                                if (this.lastKey == 225 || this.lastKey == 205) {
                                    this.player.updateLogic();
                                    this.lastKey = -1;
                                }

                                // Movement is off during the tour. Only one direction acts per
                                // frame, checked in the order up, down, left, right.
                                if (this.selectedItem == -1) {
                                    if ((this.keyStates & UP_PRESSED) != 0) {
                                        this.player.handleAction(0);
                                    } else if ((this.keyStates & DOWN_PRESSED) != 0) {
                                        this.player.handleAction(1);
                                    } else if ((this.keyStates & LEFT_PRESSED) != 0) {
                                        this.player.handleAction(2);
                                    } else if ((this.keyStates & RIGHT_PRESSED) != 0) {
                                        this.player.handleAction(3);
                                    } else {
                                        this.player.clearAction();
                                    }
                                }

                                this.player.updateFrame();
                                if (this.stage == 1 && this.player.projectile.isActive()) {
                                    this.player.projectile.updateFrame();
                                }

                                // Animals and birds update on odd frames, while fruits, trees and
                                // tile animation run on even frames, which spreads the work.
                                if ((this.frameCount + 1) % 2 == 0) {
                                    if (this.stage == 1) {
                                        int count = this.animals.length;
                                        // Each of these loops stops early once state is no longer
                                        // 1.
                                        for (int index = 0; index < count && this.state == 1; ++index) {
                                            this.animals[index].update();
                                        }
                                    } else if (this.stage == 4) {
                                        int count = this.birds.length;
                                        // Each bird respawns, picks a field, approaches, feeds and flies off
                                        for (int index = 0; index < count && this.state == 1; ++index) {
                                            Ally bird = this.birds[index];
                                            // The respawn timer (timer) works as follows. Above 0, the bird is
                                            // waiting off map. At 0, it respawns this tick. At -1,
                                            // it is in flight. Because birds update every other
                                            // frame, the 100-tick wait lasts 200 frames.
                                            if (bird.timer > 0) {
                                                --bird.timer;
                                            } else {
                                                // A bird in flight that leaves the map starts its
                                                // 100-tick wait.
                                                if ((bird.posX > bird.stage.getMapWidth() || bird.posY > bird.stage.mapHeight
                                                        || bird.posX < 0 || bird.posY < 0) && bird.timer == -1) {
                                                    bird.timer = 100;
                                                }

                                                if (bird.timer == 0) {
                                                    // Redraws x while it lies inside the band from
                                                    // bubble 5's centre minus 200 to bubble 0's centre
                                                    // plus 200. With centres 300 and 400, that rejects x
                                                    // from 201 to 499.
                                                    do {
                                                        bird.posX = bird.random.nextInt(bird.stage.getMapWidth());
                                                    } while (bird.posX < bird.parts[0].getCenterX() + 200
                                                            && bird.posX > bird.parts[5].getCenterX() - 200);
                                                    // The bird respawns within the top 200 pixels and
                                                    // aims at a random bubble. Its timer then moves to
                                                    // -1, in flight.
                                                    bird.posY = bird.random.nextInt(200);
                                                    // The landing chance is redrawn only while Ally.active is set.
                                                    // Otherwise the bird keeps the value from its
                                                    // previous pass.
                                                    if (Ally.active) {
                                                        bird.landingChance = bird.random.nextInt(10);
                                                    }

                                                    bird.targetIndex = bird.random.nextInt(bird.parts.length);
                                                    bird.leaving = false;
                                                    --bird.timer;
                                                }

                                                // Sprites are reapplied only when state or facing
                                                // has changed since the last apply.
                                                if (bird.state != bird.prevState || bird.facing != bird.prevFacing) {
                                                    bird.applyState();
                                                }

                                                // A locked field overrides the random target.
                                                if (bird.lastIndex != -1) {
                                                    bird.targetIndex = bird.lastIndex;
                                                }

                                                int footX = bird.posX + bird.width / 2;
                                                int footY = bird.posY + bird.height;
                                                int targetX = bird.parts[bird.targetIndex].getCenterX();
                                                int targetY = bird.parts[bird.targetIndex].getCenterY();
                                                // Index 0 of the result is used below as the
                                                // distance and divisor, and indexes 2 and 3 as the x
                                                // and y amounts.
                                                bird.savedValues = Ally.measure(footX, footY, targetX, targetY);
                                                int[] toPlayer = Ally.measure(bird.player.centerX(), bird.player.bottom(),
                                                        bird.centerX(), bird.bottom());
                                                bird.playerDistance = toPlayer[0];
                                                // A player closer than 100 scares off a feeding
                                                // bird.
                                                if (toPlayer[0] < 100) {
                                                    if (bird.state == 2) {
                                                        bird.leaving = true;
                                                        bird.state = 3;
                                                    }
                                                } else if (bird.state == 0 && !bird.leaving && bird.savedValues[0] < 90) {
                                                    int pick = bird.random.nextInt(20);
                                                    int tries = 0;
                                                    int found;
                                                    while (true) {
                                                        if (tries >= bird.parts.length) {
                                                            found = -1;
                                                            break;
                                                        }

                                                        // Candidates are pick modulo (parts.length - 1),
                                                        // stepping on until a ready one is found or
                                                        // parts.length tries have passed. With 7 parts, a
                                                        // pick of 15 starts at 3.
                                                        if (!bird.parts[pick % (bird.parts.length - 1)].isReady()) {
                                                            pick++;
                                                            tries++;
                                                            continue;
                                                        }

                                                        // Faces the chosen field: 1 when the field lies at
                                                        // lower x, otherwise 0.
                                                        if (bird.centerX()
                                                                > bird.parts[pick % (bird.parts.length - 1)].getCenterX()) {
                                                            bird.facing = 1;
                                                        } else {
                                                            bird.facing = 0;
                                                        }

                                                        found = pick % (bird.parts.length - 1);
                                                        break;
                                                    }

                                                    bird.lastIndex = found;
                                                    if (bird.lastIndex != -1) {
                                                        // A field is taken only when the chance is 5 or less.
                                                        // With chance drawn from 0 to 9, that is 6 values in
                                                        // 10. Otherwise the bird gives up and leaves.
                                                        if (bird.landingChance <= 5) {
                                                            bird.state = 1;
                                                        } else {
                                                            bird.lastIndex = -1;
                                                            bird.leaving = true;
                                                        }
                                                    } else {
                                                        bird.leaving = true;
                                                    }
                                                }

                                                bird.sprite.nextFrame();
                                                // classifyTile sets the anchor: -1 hides it, any
                                                // other nonzero value shows markSprite, and 0 shows
                                                // bodySprite.
                                                bird.cover = bird.tileMap.classifyTile(bird);
                                                if (bird.cover == -1) {
                                                    bird.anchor.setVisible(false);
                                                } else if (bird.cover != 0) {
                                                    bird.anchor = bird.markSprite;
                                                    bird.anchor.setVisible(true);
                                                } else {
                                                    bird.anchor = bird.bodySprite;
                                                    bird.anchor.setVisible(true);
                                                }

                                                switch (bird.state) {
                                                    case 0:
                                                        // A leaving bird drifts away at its fixed speed, y
                                                        // rising and x following its facing.
                                                        if (bird.leaving) {
                                                            if (bird.facing == 0) {
                                                                bird.posX += bird.speedX;
                                                                bird.posY += bird.speedY;
                                                            } else {
                                                                bird.posX -= bird.speedX;
                                                                bird.posY += bird.speedY;
                                                            }
                                                        } else {
                                                            // A zero distance would divide by zero below. The
                                                            // continue skips the rest of this bird's tick,
                                                            // including updateSprites.
                                                            if (bird.savedValues[0] == 0) {
                                                                bird.leaving = true;
                                                                continue;
                                                            }

                                                            // Facing 1, which lowers x, is chosen when the feet
                                                            // are right of the target and not level with it;
                                                            // otherwise facing is 0.
                                                            if (footX >= targetX || footY >= targetY) {
                                                                if (footX > targetX && footY < targetY) {
                                                                    bird.facing = 1;
                                                                } else if (footX > targetX && footY > targetY) {
                                                                    bird.facing = 1;
                                                                } else {
                                                                    bird.facing = 0;
                                                                }
                                                            } else {
                                                                bird.facing = 0;
                                                            }

                                                            if (bird.facing == 0) {
                                                                // The speed is scaled by the vector over the
                                                                // distance. With distance 50, an x amount of 30 and
                                                                // speedX 5, x moves 30 * 5 / 50 = 3.
                                                                bird.posX += bird.savedValues[2] * bird.speedX / bird.savedValues[0];
                                                            } else {
                                                                bird.posX -= bird.savedValues[2] * bird.speedX / bird.savedValues[0];
                                                            }

                                                            bird.posY += bird.savedValues[3] * bird.speedY / bird.savedValues[0];
                                                        }

                                                        if (bird.lastIndex != -1) {
                                                            // A bird holding a field leaves once it sits exactly
                                                            // at the landing spot.
                                                            if (bird.posX == bird.parts[bird.lastIndex].getCenterX() - bird.width / 2
                                                                    && bird.posY == bird.parts[bird.lastIndex].getCenterY() - bird.height) {
                                                                bird.leaving = true;
                                                            }
                                                            break;
                                                        }

                                                        // Without a field, the bird gives up once its feet
                                                        // reach the target's centre height.
                                                        if (bird.posY + bird.height >= bird.parts[bird.targetIndex].getCenterY()) {
                                                            bird.leaving = true;
                                                        }
                                                        break;
                                                    case 1:
                                                        bird.leaving = true;
                                                        // A player within 60 scares off a landing bird.
                                                        if (bird.playerDistance < 60) {
                                                            bird.state = 3;
                                                        }

                                                        bird.savedValues = Ally.measure(bird.posX + bird.width / 2, bird.posY + bird.height,
                                                                bird.parts[bird.lastIndex].getCenterX(),
                                                                bird.parts[bird.lastIndex].getCenterY());
                                                        // When one vector part is 0 the bird moves on the
                                                        // other axis only. Every move is clamped so the bird
                                                        // stops exactly with its feet on the field centre.
                                                        if (bird.savedValues[2] == 0) {
                                                            bird.posY = Math.min(bird.posY + bird.speedY,
                                                                    bird.parts[bird.lastIndex].getCenterY() - bird.height);
                                                        } else if (bird.savedValues[3] == 0) {
                                                            if (bird.facing == 0) {
                                                                bird.posX = Math.min(bird.posX + bird.speedX,
                                                                        bird.parts[bird.lastIndex].getCenterX() - bird.width / 2);
                                                            } else {
                                                                bird.posX = Math.max(bird.posX - bird.speedX,
                                                                        bird.parts[bird.lastIndex].getCenterX() - bird.width / 2);
                                                            }
                                                        } else {
                                                            if (bird.facing == 0) {
                                                                bird.posX = Math.min(bird.posX
                                                                                + bird.savedValues[2] * bird.speedX / bird.savedValues[0],
                                                                        bird.parts[bird.lastIndex].getCenterX() - bird.width / 2);
                                                            } else {
                                                                bird.posX = Math.max(bird.posX
                                                                                - bird.savedValues[2] * bird.speedX / bird.savedValues[0],
                                                                        bird.parts[bird.lastIndex].getCenterX() - bird.width / 2);
                                                            }

                                                            bird.posY = Math.min(bird.posY
                                                                            + bird.savedValues[3] * bird.speedY / bird.savedValues[0],
                                                                    bird.parts[bird.lastIndex].getCenterY() - bird.height);
                                                        }

                                                        // The bird settles by 3 per tick until elapsed
                                                        // reaches height - 50. It switches to feeding only
                                                        // when that limit and the exact landing position are
                                                        // both reached.
                                                        bird.elapsed = Math.min(bird.elapsed + 3, bird.height - 50);
                                                        if (bird.elapsed == bird.height - 50
                                                                && bird.posX == bird.parts[bird.lastIndex].getCenterX() - bird.width / 2
                                                                && bird.posY == bird.parts[bird.lastIndex].getCenterY() - bird.height) {
                                                            bird.state = 2;
                                                            bird.feedTicks = 30;
                                                        }
                                                        break;
                                                    case 2:
                                                        bird.leaving = true;
                                                        // Feeding lasts 30 ticks. It ends sooner if the crop
                                                        // is gone (stage -1) or tickDown empties the field.
                                                        if (bird.parts[bird.lastIndex].stage == -1
                                                                || bird.parts[bird.lastIndex].tickDown()) {
                                                            bird.state = 3;
                                                        }

                                                        --bird.feedTicks;
                                                        if (bird.feedTicks == 0) {
                                                            bird.state = 3;
                                                        }
                                                        break;
                                                    case 3:
                                                        bird.leaving = true;
                                                        // Fleeing moves y at twice speedY and x at speedX
                                                        // along its facing. elapsed drains by 20 per tick,
                                                        // and at 0 the bird returns to state 0, where
                                                        // leaving keeps it moving until it is off the map.
                                                        if (bird.facing == 0) {
                                                            bird.posX += bird.speedX;
                                                            bird.posY += bird.speedY << 1;
                                                        } else {
                                                            bird.posX -= bird.speedX;
                                                            bird.posY += bird.speedY << 1;
                                                        }

                                                        bird.elapsed = Math.max(bird.elapsed - 20, 0);
                                                        if (bird.elapsed == 0) {
                                                            bird.state = 0;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                bird.updateSprites();
                                            }
                                        }
                                    }
                                }

                                // Fruits exist only on stage 1.
                                if (this.fruits != null && this.frameCount % 2 == 0) {
                                    int count = this.fruits.length;
                                    for (int index = 0; index < count && this.state == 1; ++index) {
                                        this.fruits[index].update();
                                    }
                                }

                                // crops exists only on stage 4. Slot 4 animates two sprites on
                                // every frame.
                                if (this.crops != null) {
                                    Trap wheel = this.crops[4];
                                    wheel.cycleSprite.nextFrame();
                                    wheel.waveSprite.nextFrame();
                                }

                                if (this.frameCount % 2 == 0) {
                                    int count = this.trees.length;
                                    for (int index = 0; index < count && this.state == 1; ++index) {
                                        this.trees[index].addCharge();
                                    }
                                }

                                if (this.frameCount % 2 == 0) {
                                    for (int layer = 0; layer < 6; ++layer) {
                                        int columns = this.tileLayers[layer].getColumns();
                                        int rows = this.tileLayers[layer].getRows();
                                        for (int column = 0; column < columns; ++column) {
                                            for (int row = 0; row < rows; ++row) {
                                                // Every cell shows the same frame, frameCount / 2 %
                                                // 8 + 1, cycling 1 to 8. A frameCount of 22 gives 11
                                                // % 8 + 1 = 4.
                                                this.tileLayers[layer].setCell(column, row, this.frameCount / 2 % 8 + 1);
                                            }
                                        }
                                    }
                                }

                                // Skipped during the tour, because the pan code above already
                                // rebuilt the scene and placed the camera.
                                if (this.selectedItem == -1) {
                                    this.world.rebuildLayers();
                                }

                                if (this.selectedItem == -1) {
                                    this.clampCamera();
                                }

                                this.camera.scrollTo(this.cameraX, this.cameraY);
                                // Cleared so that the next frame reads fresh held keys.
                                this.keyStates = 0;
                            } else {
                                this.handleDialogKeys();
                            }
                        }
                        case 2 -> {
                            this.keyStates = this.getKeyStates();
                            if (this.dialogChoice == -1 && this.tipIndex == -1) {
                                if (this.lastKey == 222 || this.lastKey == 208) {
                                    this.player.handleAction(2);
                                    this.lastKey = 0;
                                }

                                // On the sea stage, LEFT maps to handleAction(1) and RIGHT to handleAction(0).
                                // Keys 222 and 208 trigger handleAction(2) once per press.
                                if ((this.keyStates & LEFT_PRESSED) != 0) {
                                    this.player.handleAction(1);
                                } else if ((this.keyStates & RIGHT_PRESSED) != 0) {
                                    this.player.handleAction(0);
                                } else {
                                    this.player.clearAction();
                                }

                                this.player.updateFrame();
                                // Every third frame, each cell of the strip advances 1 to 2 to 3
                                // and back to 1.
                                if (this.frameCount % 3 == 0) {
                                    int rows = this.tileLayers[7].getRows();
                                    for (int row = 0; row < rows; ++row) {
                                        int columns = this.tileLayers[7].getColumns();
                                        for (int column = 0; column < columns; ++column) {
                                            int cell = this.tileLayers[7].getCell(column, row);
                                            if (++cell == 4) {
                                                cell = 1;
                                            }

                                            this.tileLayers[7].setCell(column, row, cell);
                                        }
                                    }
                                }

                                this.clampCamera();
                                this.keyStates = 0;
                            } else {
                                this.handleDialogKeys();
                            }
                        }
                        case 5 -> {
                            this.keyStates = this.getKeyStates();
                            // While a tip shows, stage 5 drops key presses.
                            if (this.tipIndex != -1) {
                                this.lastKey = 0;
                            } else if (this.dialogChoice != -1) {
                                this.handleDialogKeys();
                            } else {
                                // Any of these four keys runs updateLogic once per press.
                                if (this.lastKey == 222 || this.lastKey == 225 || this.lastKey == 208
                                        || this.lastKey == 205) {
                                    this.player.updateLogic();
                                    this.lastKey = 0;
                                }

                                this.player.updateFrame();
                                if (this.frameCount % 5 == 0) {
                                    ++this.waveStep;
                                    if (this.waveStep >= 10) {
                                        this.waveStep = 0;
                                    }

                                    // Ten steps map onto five frames. waveStep 7 shows frame 3 at
                                    // waveOffsets[7] + screenHeight - 320, which is 80 +
                                    // screenHeight - 320.
                                    this.waveSprite.setFrame(this.waveStep / 2);
                                    this.waveSprite.setPosition((this.screenWidth - 320) / 2,
                                            this.waveOffsets[this.waveStep] + (this.screenHeight - 320));
                                }

                                this.keyStates = 0;
                            }
                        }
                    }

                    // Drawing needs the stage objects, so it waits while loadStep is 0.
                    if (this.loadStep != 0) {
                        switch (this.stage) {
                            case 1, 3, 4 -> {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                                this.world.paint(graphics);
                                this.drawHud(graphics);
                                Chaser hero = this.player;
                                // From stage 3 on, while the player targets a tree, a 50-pixel bar
                                // shows that tree's cooldown: 30 of 120 fills 12 pixels. The label
                                // below depends on whether the player's state is 2.
                                if (hero.game.stage >= 3 && hero.targetIndex != -1) {
                                    Cannon tree = hero.game.trees[hero.targetIndex];
                                    graphics.setColor(16777215);
                                    graphics.fillRoundRect(tree.centerX() - hero.game.cameraX - 25,
                                            tree.posY - hero.game.cameraY, 50, 5, 5, 5);
                                    graphics.setColor(16711680);
                                    graphics.fillRoundRect(tree.centerX() - hero.game.cameraX - 25,
                                            tree.posY - hero.game.cameraY,
                                            tree.getCooldown() * 50 / tree.cooldownMax, 5, 5, 5);
                                    graphics.setColor(255);
                                    graphics.drawRoundRect(tree.centerX() - hero.game.cameraX - 25,
                                            tree.posY - hero.game.cameraY, 50, 5, 5, 5);
                                    graphics.setColor(16711680);
                                    if (hero.state == 2) {
                                        TextRenderer.draw(graphics, "Thôi", 1, 1, 3, hero.game.screenWidth / 2,
                                                hero.game.screenHeight - 40);
                                    } else {
                                        TextRenderer.draw(graphics, "Chặt", 1, 1, 5, hero.game.screenWidth / 2,
                                                hero.game.screenHeight - 40);
                                    }
                                }

                                // Overlays are drawn after the HUD in this order: messages, quest
                                // panel, fade, tip, dialog. Later ones cover earlier ones.
                                this.drawMessages(graphics);
                                this.hud.paint2(graphics);
                                TextRenderer.draw(graphics, this.statusText, 0, 0, 0, 0, 20);
                                this.drawTransition(graphics);
                                this.drawTip(graphics);
                                this.drawDialog(graphics);
                                // During the tour, a corner label and a marker bobbing in the
                                // screen centre mark the crop in focus.
                                if (this.selectedItem != -1) {
                                    TextRenderer.draw(graphics, "Bỏ qua", 2, 1, 0, this.screenWidth,
                                            this.screenHeight - 40);
                                    graphics.setColor(16711680);
                                    this.hud.marker.setPosition(this.screenWidth / 2 - 10,
                                            this.screenHeight / 2 - 10 + this.bobOffsets[this.frameCount / 3 % 2]);
                                    this.hud.marker.paint(graphics);
                                }

                                this.flushGraphics();
                            }
                            case 2 -> {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                                // Placing the strip at (cameraX, 50) keeps it at screen x 0 and y
                                // 50 - cameraY.
                                this.tileLayers[7].setPosition(this.cameraX, 50);
                                this.layers.setViewWindow(this.cameraX, this.cameraY, this.screenWidth,
                                        this.screenHeight);
                                this.layers.paint(graphics, 0, 0);
                                this.drawHud(graphics);
                                this.hud.paint2(graphics);
                                this.drawMessages(graphics);
                                TextRenderer.draw(graphics, this.statusText, 0, 0, 0, 0, 20);
                                this.drawTransition(graphics);
                                this.drawTip(graphics);
                                this.drawDialog(graphics);
                                this.flushGraphics();
                            }
                            case 5 -> {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                                // The background is centred as a 320 by 320 image.
                                graphics.drawImage(this.background, this.screenWidth / 2 - 160,
                                        this.screenHeight / 2 - 160, 0);
                                // The bonus drains by 40 per frame, only while no transition runs.
                                // Reaching 0 hides the camp fire (moon) and calls player.setSpeed(4).
                                if (this.timeBonus > 0 && this.transitionTimer == 0) {
                                    this.moon.nextFrame();
                                    this.timeBonus -= 40;
                                    if (this.timeBonus <= 0) {
                                        this.timeBonus = 0;
                                        this.moon.setVisible(false);
                                        this.player.setSpeed(4);
                                    }
                                }

                                this.layers.paint(graphics, 0, 0);
                                this.drawHud(graphics);
                                this.hud.paint2(graphics);
                                this.drawMessages(graphics);
                                this.drawTransition(graphics);
                                this.drawTip(graphics);
                                this.drawDialog(graphics);
                                // The clocks show only when no fade is running. The bonus shows in
                                // whole seconds while above 0. The stage remainder shows as well:
                                // with timeElapsed at 40000, it reads (200000 - 40000) / 1000 =
                                // 160.
                                if (this.transitionTimer == 0) {
                                    if (this.timeBonus > 0) {
                                        this.hud.sprites[24].setPosition(this.screenWidth / 3, 3);
                                        this.hud.sprites[24].paint(graphics);
                                        graphics.setColor(65280);
                                        graphics.drawRoundRect(this.screenWidth / 3 + 20, 7, 26, 12, 3, 3);
                                        TextRenderer.draw(graphics,
                                                new StringBuffer().append("").append(this.timeBonus / 1000).toString(),
                                                1, 0, 5, this.screenWidth / 3 + 33, 5);
                                    }

                                    this.hud.sprites[28].setPosition(this.screenWidth / 3 << 1, 3);
                                    this.hud.sprites[28].paint(graphics);
                                    graphics.setColor(65280);
                                    graphics.drawRoundRect((this.screenWidth / 3 << 1) + 20, 7, 26, 12, 3, 3);
                                    TextRenderer.draw(graphics,
                                            new StringBuffer().append("")
                                                    .append((this.stageTime - this.timeElapsed) / 1000L).toString(),
                                            1, 0, 0, (this.screenWidth / 3 << 1) + 33, 5);
                                }

                                this.flushGraphics();
                            }
                        }
                    }
                }
                case 2 -> {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    // Behind the panel, the current stage's scene is drawn as in play but not
                    // updated.
                    if (this.stage != 1
                            && this.stage != 3
                            && this.stage != 4) {
                        if (this.stage == 2) {
                            this.layers.setViewWindow(this.cameraX, this.cameraY, this.screenWidth,
                                    this.screenHeight);
                            this.layers.paint(graphics, 0, 0);
                        } else if (this.stage == 5) {
                            graphics.drawImage(this.background, this.screenWidth / 2 - 160,
                                    this.screenHeight / 2 - 160, 0);
                            this.layers.paint(graphics, 0, 0);
                        }
                    } else {
                        this.world.paint(graphics);
                    }

                    // A true result from updatePanel returns to play.
                    if (this.hud.updatePanel(graphics)) {
                        this.state = 1;
                    }

                    this.drawMessages(graphics);
                    this.drawHud(graphics);
                    this.hud.paint2(graphics);
                    TextRenderer.draw(graphics, this.statusText, 0, 0, 0, 0, 20);
                    this.flushGraphics();
                }
                case 3 -> {
                    if (this.stage != 1
                            && this.stage != 3
                            && this.stage != 4) {
                        if (this.stage == 2) {
                            this.layers.setViewWindow(this.cameraX, this.cameraY, this.screenWidth,
                                    this.screenHeight);
                            this.layers.paint(graphics, 0, 0);
                        } else if (this.stage == 5) {
                            graphics.drawImage(this.background, this.screenWidth / 2 - 160,
                                    this.screenHeight / 2 - 160, 0);
                            this.layers.paint(graphics, 0, 0);
                        }
                    } else {
                        this.world.paint(graphics);
                    }

                    // A true result from paintMenu returns to play.
                    if (this.menu.paintMenu(graphics)) {
                        this.state = 1;
                    }

                    this.drawHud(graphics);
                    this.hud.paint2(graphics);
                    TextRenderer.draw(graphics, this.statusText, 0, 0, 0, 0, 20);
                    this.flushGraphics();
                }
                case 4 -> {
                    // Loss screen: the last scene stays under a two-line message until confirm
                    // stops the loop.
                    if (this.stage != 1
                            && this.stage != 3
                            && this.stage != 4) {
                        if (this.stage == 2) {
                            this.layers.setViewWindow(this.cameraX, this.cameraY, this.screenWidth,
                                    this.screenHeight);
                            this.layers.paint(graphics, 0, 0);
                        } else if (this.stage == 5) {
                            graphics.drawImage(this.background, this.screenWidth / 2 - 160,
                                    this.screenHeight / 2 - 160, 0);
                            this.layers.paint(graphics, 0, 0);
                        }
                    } else {
                        this.world.paint(graphics);
                    }

                    this.drawHud(graphics);
                    this.hud.paint2(graphics);
                    TextRenderer.draw(graphics, "Thua cuộc", 1, 0, 0, this.screenWidth / 2, this.screenHeight / 2 - 15);
                    TextRenderer.draw(graphics, "(Nhấn phím giữa để thoát)", 1, 0, 1, this.screenWidth / 2,
                            this.screenHeight / 2);
                    TextRenderer.draw(graphics, this.statusText, 0, 0, 0, 0, 20);
                    this.flushGraphics();
                }
            }

            this.frameStart = System.currentTimeMillis();
            // Sleeps for the rest of the 40 ms, so a 15 ms frame sleeps 25 ms. Play time adds the
            // larger of the real time and 40, so a 55 ms frame counts as 55.
            long elapsed = this.frameStart - startTime;

            try {
                if (this.state == 1) {
                    this.playTime += Math.max(elapsed, this.frameDelay);
                }

                if (this.frameDelay - elapsed > 0L) {
                    Thread.sleep(this.frameDelay - elapsed);
                }
            } catch (Exception e) {
            }
        }

        try {
            // Throws when no timer was ever created; the catch absorbs that.
            this.timer.cancel();
        } catch (Exception e) {
        }

        // After the final stage, the play time goes to the menu canvas and this canvas is dropped.
        if (this.exitRequested) {
            this.midlet.sunnetcanvas.onGameOver(this.playTime);
            this.midlet.sunnetcanvas.musicStarted = false;
            this.midlet.canvas = null;
            return;
        }

        // A loss returns to the menu screen unless the story form took over, in which case
        // storyFormOpen is set.
        if (!this.storyFormOpen && this.state == 4) {
            this.midlet.display.setCurrent(this.midlet.sunnetcanvas);
            this.midlet.sunnetcanvas.musicStarted = false;
            this.midlet.canvas = null;
            this.midlet.sunnetcanvas.restartTimer();
        }
    }

    public final int getMapWidth() {
        return this.mapWidth;
    }

    public final int getDialogChoice() {
        return this.dialogChoice;
    }

    /**
     * Stops the loop and saves the game. The SAVED marker is deleted first and recreated only
     * after both records are written, so its presence marks a complete save. Nothing is written
     * during a fade or outside states 1 to 3. MAT_STAGE holds stage and quest step, and MAT_SUN
     * holds the rest in exactly the order loadSaveData reads.
     */
    public final void saveGame() {
        this.midlet.soundManager.stopPlayback();

        try {
            // The loop exits at its next check.
            this.running = false;
            if (this.stage == 2) {
                this.timer.cancel();
            }

            this.midlet.soundManager.stopPlayback();

            try {
                RecordStore.deleteRecordStore("SAVED");
            } catch (Exception e) {
            }

            // && binds tighter than ||, so any fade blocks the save, as does any state other than
            // 1, 2 or 3.
            if (this.transitionTimer != 0 || this.state != 1 && this.state != 2
                    && this.state != 3) {
                return;
            }

            try {
                RecordStore.deleteRecordStore("MAT_STAGE");
            } catch (Exception e) {
            }

            RecordStore store = RecordStore.openRecordStore("MAT_STAGE", true);

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                data.writeByte(this.stage);
                // writeByte keeps only the low 8 bits of step.
                data.writeByte(this.hud.step);
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            } catch (Exception e) {
                // A failed MAT_STAGE write returns before MAT_SUN and the marker are written.
                return;
            } finally {
                store.closeRecordStore();
            }

            try {
                RecordStore.deleteRecordStore("MAT_SUN");
            } catch (RecordStoreException e) {
            }

            store = RecordStore.openRecordStore("MAT_SUN", true);

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                data.writeLong(this.playTime);
                data.writeInt(this.frameCount);
                data.writeByte(this.tipIndex);
                data.writeInt(this.timeBonus);
                data.writeInt(this.cameraX);
                data.writeInt(this.cameraY);

                int index;
                for (index = 0; index < this.floatTimers.length; ++index) {
                    data.writeByte(this.floatTimers[index]);
                }

                for (index = 0; index < this.floatTexts.length; ++index) {
                    data.writeUTF(this.floatTexts[index]);
                }

                for (index = 0; index < this.tipShown.length; ++index) {
                    data.writeBoolean(this.tipShown[index]);
                }

                data.writeBoolean(this.menu.helpOn);
                // The quest panel and the player write their own sections, followed by the
                // stage-specific block, which is empty on stage 5.
                this.hud.save(data);
                this.player.saveState(data);
                switch (this.stage) {
                    case 1:
                        for (index = 0; index < this.animals.length; ++index) {
                            this.animals[index].save(data);
                        }

                        for (index = 0; index < this.trees.length; ++index) {
                            this.trees[index].writeState(data);
                        }

                        // The holes array of fruits[0] is written once, before each fruit's own
                        // state.
                        for (index = 0; index < this.fruits[0].holes.length; ++index) {
                            data.writeInt(this.fruits[0].holes[index]);
                        }

                        for (index = 0; index < this.fruits.length; ++index) {
                            this.fruits[index].writeState(data);
                        }
                        break;
                    case 2:
                        for (index = 0; index < this.fishes.length; ++index) {
                            this.fishes[index].save(data);
                        }
                        break;
                    case 3:
                        for (index = 0; index < this.trees.length; ++index) {
                            this.trees[index].writeState(data);
                        }
                        break;
                    case 4:
                        data.writeBoolean(Ally.active);
                        data.writeBoolean(Bubble.slowMode);

                        for (index = 0; index < this.birds.length; ++index) {
                            this.birds[index].save(data);
                        }

                        for (index = 0; index < this.trees.length; ++index) {
                            this.trees[index].writeState(data);
                        }

                        // The bubble count comes before the bubble states. Loading first adds
                        // bubbles up to that count.
                        data.writeByte(this.world.bubbleCount);

                        for (index = 0; index < this.world.bubbles.length; ++index) {
                            this.world.bubbles[index].save(data);
                        }
                }

                // The marker store is created empty and closed at once.
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
                RecordStore marker;
                (marker = RecordStore.openRecordStore("SAVED", true)).closeRecordStore();
            } catch (Exception e) {
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }

    }

    /**
     * Stops the game loop and marks storyFormOpen, so the loop's exit does not switch screens,
     * then shows the story form.
     */
    public final void showDialogText(int type, String text) {
        try {
            this.timer.cancel();
        } catch (Exception e) {
        }

        try {
            this.running = false;
        } catch (Exception e) {
        }

        this.storyFormOpen = true;
        // In state 5, keyPressed waits for -201 to show this canvas again in the loss state.
        this.state = 5;
        this.midlet.display.setCurrent(new StoryForm(this, this, text));
    }

    /**
     * Action 0 resumes this canvas, 1 returns to the main menu and 2 opens the sound settings.
     */
    public final void handleMenuAction(int action) {
        if (action == 0) {
            this.midlet.display.setCurrent(this);
        } else if (action == 1) {
            this.midlet.sunnetcanvas.showMainMenu();
            this.midlet.sunnetcanvas.restartTimer();
        } else if (action == 2) {
            this.midlet.sunnetcanvas.restartTimer();
            this.midlet.sunnetcanvas.showSettings();
        }

    }

    /**
     * Restores MAT_SUN in the order saveGame wrote it, into objects the loader has just built. Any
     * failure stops reading without notice, so the remaining values stay as freshly loaded.
     */
    private void loadSaveData() {
        try {
            RecordStore store = RecordStore.openRecordStore("MAT_SUN", false);

            try {
                ByteArrayInputStream input =
                        new ByteArrayInputStream(store.getRecord(1));
                DataInputStream data = new DataInputStream(input);
                this.playTime = data.readLong();
                this.frameCount = data.readInt();
                this.tipIndex = data.readByte();
                this.timeBonus = data.readInt();
                if (this.timeBonus > 0) {
                    this.moon.setVisible(true);
                }

                this.cameraX = data.readInt();
                this.cameraY = data.readInt();

                int index;
                for (index = 0; index < this.floatTimers.length; ++index) {
                    this.floatTimers[index] = data.readByte();
                }

                for (index = 0; index < this.floatTexts.length; ++index) {
                    this.floatTexts[index] = data.readUTF();
                }

                for (index = 0; index < this.tipShown.length; ++index) {
                    this.tipShown[index] = data.readBoolean();
                }

                this.menu.helpOn = data.readBoolean();
                // The first menu label follows the restored help flag.
                this.menu.labels[0] = this.menu.helpOn ? "TẮT TRỢ GIÚP" : "BẬT TRỢ GIÚP";
                this.hud.load(data);
                this.player.loadState(data);
                switch (this.stage) {
                    case 1:
                        for (index = 0; index < this.animals.length; ++index) {
                            this.animals[index].load(data);
                        }

                        for (index = 0; index < this.trees.length; ++index) {
                            this.trees[index].readState(data);
                        }

                        for (index = 0; index < this.fruits[0].holes.length; ++index) {
                            this.fruits[0].holes[index] = data.readInt();
                        }

                        for (index = 0; index < this.fruits.length; ++index) {
                            // Each fruit reads its state with frameSets passed in.
                            this.fruits[index].readState(data, this.frameSets);
                        }
                        break;
                    case 2:
                        for (index = 0; index < this.fishes.length; ++index) {
                            this.fishes[index].load(data);
                        }
                        break;
                    case 3:
                        for (index = 0; index < this.trees.length; ++index) {
                            this.trees[index].readState(data);
                        }
                        break;
                    case 4:
                        // The assignment inside the condition restores the static flag. When the
                        // flag is true it also makes its scarecrow visible: the straw one (crop 6)
                        // for Ally.active, the rain one (crop 5) for Bubble.slowMode.
                        if (Ally.active = data.readBoolean()) {
                            this.crops[6].sprite.setVisible(true);
                        }

                        if (Bubble.slowMode = data.readBoolean()) {
                            this.crops[5].sprite.setVisible(true);
                        }

                        for (index = 0; index < this.birds.length; ++index) {
                            this.birds[index].load(data);
                        }

                        for (index = 0; index < this.trees.length; ++index) {
                            this.trees[index].readState(data);
                        }

                        // Adds bubbles up to the saved count before reading each bubble's state.
                        this.world.addBubblesUpTo(data.readByte());

                        for (index = 0; index < this.world.bubbles.length; ++index) {
                            this.world.bubbles[index].load(data);
                        }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

    }
}
