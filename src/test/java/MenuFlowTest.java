/*
 * Drives one MIDlet from its main menu through ordered tests: continue with no save, a new game
 * whose story is skipped, the options menu rows, resuming from the story and sound screens,
 * continuing a saved stage, losing every life, and destroyApp during play. Several of these flows
 * build a new canvas, so each test reads midlet.canvas afresh. Keys that the game loop or the
 * sliding menu take on a later frame go through frameKey, which waits until they are consumed
 * before the next one is sent. Saves are checked by opening the SAVED, MAT_SUN and MAT_STAGE
 * record stores and reading the first byte of MAT_STAGE's first record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, the in-game options menu, continue, losing, and destroyApp during a game. One MIDlet
 * for the class; each test goes on from where the one before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowTest {
    private static MaiAnTiem midlet;

    @BeforeClass
    public static void startGame() {
        midlet = GameHarness.start();
        GameHarness.waitUntil("menu shown", () -> GameHarness.current() == midlet.sunnetcanvas);
        // Every test begins from the main menu reached here.
        GameHarness.press(GameHarness.SOFT_RIGHT); // leave the sound screen for the main menu
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    /** A key the game loop or the sliding menu takes on its next frame: waits until it is taken. */
    private static void frameKey(GameCanvas game, int key) throws Exception {
        GameHarness.press(key);
        // The key counts as taken once the menu's pendingKey is back to 0 and the canvas's lastKey
        // is 0 or below. Any exception from these reads is rethrown unchecked and fails the wait.
        GameHarness.waitUntil("key taken", () -> {
            try {
                return (int) GameHarness.get(game.menu, "pendingKey") == 0
                        && (int) GameHarness.get(game, "lastKey") <= 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Answers the open yes/no dialog with "Không". */
    private static void answerNo(GameCanvas game) throws Exception {
        // Right moves to the second option, then Fire answers.
        frameKey(game, GameHarness.RIGHT);
        frameKey(game, GameHarness.FIRE);
        GameHarness.waitUntil("dialog closed", () -> game.getDialogChoice() == -1);
    }

    private static void openOptionsRow(GameCanvas game, int row) throws Exception {
        // Any dialog still open is answered first, so SOFT_RIGHT opens the options menu with
        // nothing in front of it.
        if (game.getDialogChoice() != -1) {
            answerNo(game); // e.g. stage 2's one-off "Nguy hiểm!" warning after a load
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // state 3 is checked straight after the press, so opening the menu takes effect at once,
        // unlike the frame keys.
        assertEquals(3, game.state);
        // Presses Down at most four times until the cursor is on the wanted row. The four rows
        // wrap, so four presses reach any row; from row 0 to row 3 takes three.
        for (int i = 0; i < 4 && (byte) GameHarness.get(game.menu, "selectedIndex") != row; i++) {
            frameKey(game, GameHarness.DOWN);
        }
        frameKey(game, GameHarness.FIRE);
    }

    /** The colour a layer shows at (x, y) of itself. */
    private static int colour(Layer layer, int x, int y) {
        Image image = Image.createImage(1, 1);
        Graphics g = image.getGraphics();
        // Translates so the wanted point of the layer lands on pixel (0, 0) of the 1x1 image. The
        // pixel's ARGB value is then read back.
        g.translate(-layer.getX() - x, -layer.getY() - y);
        layer.paint(g);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    /** The colour of a yes/no sprite's current frame. */
    private static int frameColour(GameCanvas game, String name) {
        Sprite sprite = (Sprite) GameHarness.get(game, name);
        // Painting a copy moved to (0, 0) leaves the game's own sprite where it is. Point (28, 10)
        // of the frame is the one compared between the yes and no sprites.
        Sprite copy = new Sprite(sprite);
        copy.setFrame(sprite.getFrame());
        copy.setPosition(0, 0);
        return colour(copy, 28, 10);
    }

    /** The colour of an options row, once the menu has slid up. */
    private static int rowColour(GameCanvas game, int row) {
        // Samples only after the slide ends, so each row is at its final place.
        GameHarness.waitUntil("menu up", () -> GameHarness.num(game.menu, "menuY")
                == GameHarness.num(game.menu, "menuTargetY"));
        // Rows are 20 pixels tall from y 0, and the middle of each is sampled at x 41; for
        // example, row 3 is read at y 70.
        return colour((TiledLayer) GameHarness.get(game.menu, "menuLayer"), 41, row * 20 + 10);
    }

    /** GameHarness.continueAt from the top of the main menu, without another stage's MAT_SUN. */
    private static GameCanvas continueAt(int stage) throws Exception {
        try {
            // Any exception, such as the store not existing, is ignored.
            RecordStore.deleteRecordStore("MAT_SUN");
        } catch (Exception e) {
        }
        // Presses Up at most six times until the main menu cursor is on row 0.
        for (int i = 0; i < 6 && (int) GameHarness.get(midlet.sunnetcanvas, "selectedIndex") != 0; i++) {
            GameHarness.press(GameHarness.UP);
        }
        return GameHarness.continueAt(midlet, stage);
    }

    private static int fishX(GameCanvas game) {
        // The sum of every fish's x. A change in it shows that fish have moved.
        int sum = 0;
        for (Enemy fish : game.fishes) {
            sum += fish.sprite.getX();
        }
        return sum;
    }

    /** The stage of a whole save (SAVED, MAT_SUN and MAT_STAGE, as saveGame writes them). */
    private static int savedStage() throws Exception {
        // With createIfNecessary false, opening a missing store throws and fails the test, so
        // SAVED and MAT_SUN must both exist.
        RecordStore.openRecordStore("SAVED", false).closeRecordStore();
        RecordStore.openRecordStore("MAT_SUN", false).closeRecordStore();
        RecordStore store = RecordStore.openRecordStore("MAT_STAGE", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return in.readByte();
    }

    @Test
    public void s1_continueWithNoSaveDoesNothing() {
        // Down moves to the continue row. With no save, Fire leaves the menu showing and creates
        // no canvas.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertSame(midlet.sunnetcanvas, GameHarness.current());
        assertNull(midlet.canvas);
    }

    @Test
    public void s2_newGameTypesStorySkipsAndPlaysStageOne() throws Exception {
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE); // VÁN MỚI
        GameCanvas game = midlet.canvas;
        // Waits until the hud exists and the first line has started typing.
        GameHarness.waitUntil("story typing", () -> game.hud != null && game.hud.textProgress > 0);
        assertEquals(0, game.state);
        assertEquals(1, game.stage);
        GameHarness.press(GameHarness.FIRE); // the whole line
        assertEquals(0, game.hud.dialogIndex);
        assertTrue(game.hud.textProgress >= "Chàng ơi, lương thực dự trữ sắp cạn kiệt rồi".length());
        GameHarness.press(GameHarness.FIRE); // the next line
        assertEquals(1, game.hud.dialogIndex);
        GameHarness.press(GameHarness.SOFT_RIGHT); // "Bỏ qua"
        // Skipping the story sets state to -1 straight away, before play begins.
        assertEquals(-1, game.state);
        assertSame(game, GameHarness.waitForPlay(midlet));
        assertEquals(0, game.hud.step);
        // Dialog 7 opens at the start. After Right, the wait lasts until the two sprites' sampled
        // colours differ, showing which option is marked.
        GameHarness.waitUntil("help offered", () -> game.getDialogChoice() == 7);
        frameKey(game, GameHarness.RIGHT);
        GameHarness.waitUntil("Không marked apart from Có",
                () -> frameColour(game, "noSprite") != frameColour(game, "yesSprite"));
        answerNo(game);
    }

    @Test
    public void s3_optionsMenuWrapsTogglesHelpSlidesAwayAndSavesToMainMenu() throws Exception {
        GameCanvas game = midlet.canvas;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // Up from row 0 wraps to row 3.
        frameKey(game, GameHarness.UP);
        assertEquals(3, (byte) GameHarness.get(game.menu, "selectedIndex"));
        int marked = rowColour(game, 3);
        // The marked row's colour differs from an unmarked row's; after Down wraps to row 0, row 0
        // shows the marked colour.
        assertNotEquals(marked, rowColour(game, 0));
        frameKey(game, GameHarness.DOWN);
        assertEquals(0, (byte) GameHarness.get(game.menu, "selectedIndex"));
        assertEquals("the mark follows the cursor", marked, rowColour(game, 0));
        // Fire on row 0 turns help on and changes label 0.
        frameKey(game, GameHarness.FIRE);
        assertTrue(game.menu.helpOn);
        assertEquals("TẮT TRỢ GIÚP", game.menu.labels[0]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("menu slid away", () -> game.state == 1);

        openOptionsRow(game, 3); // MENU CHÍNH
        assertSame(midlet.sunnetcanvas, GameHarness.current());
        assertEquals(0, GameHarness.get(midlet.sunnetcanvas, "screenState"));
        // The options row for the main menu saves the game, here with stage 1.
        assertEquals(1, savedStage());
    }

    @Test
    public void s4_storyFormResumesTheSeaAndSoundScreenResumesTheSave() throws Exception {
        GameCanvas game = continueAt(2);
        openOptionsRow(game, 1); // CỐT TRUYỆN
        assertTrue(GameHarness.current() instanceof StoryForm);
        // Leaves the story form, and play resumes on the same canvas.
        GameEndTest.runCommand(); // "Trở lại"
        GameHarness.waitUntil("back in play", () -> GameHarness.current() == game && game.state == 1);
        int x = fishX(game);
        GameHarness.waitUntil("fish move again", () -> fishX(game) != x);

        openOptionsRow(game, 2); // ÂM THANH
        assertSame(midlet.sunnetcanvas, GameHarness.current());
        assertEquals(1, GameHarness.get(midlet.sunnetcanvas, "screenState"));
        // The sound row also saves, here with stage 2. Its Done key then resumes the save on a new
        // canvas.
        assertEquals(2, savedStage());
        GameHarness.press(GameHarness.SOFT_RIGHT); // "Xong"
        GameCanvas resumed = GameHarness.waitForPlay(midlet);
        assertNotSame(game, resumed);
        assertEquals(2, resumed.stage);
    }

    @Test
    public void s5_continueResumesSavedStageAndQuestStep() throws Exception {
        GameCanvas game = midlet.canvas;
        // Returns to the main menu first, so continueAt begins from there.
        openOptionsRow(game, 3); // MENU CHÍNH, from stage 2 at step 0
        game = continueAt(5);
        // Eight ticks finish step 0 of stage 5, whose target is 8.
        for (int i = 0; i < 8; i++) {
            game.hud.tick(); // stage 5, step 0 done
        }
        GameCanvas stepped = game;
        GameHarness.waitUntil("step 1 in play", () -> stepped.hud.step == 1 && stepped.transitionTimer == 0);
        // Row 0 turns help on. Up then wraps to row 3, and Fire there saves and returns to the
        // menu, where the continue row is still selected.
        openOptionsRow(game, 0); // help on
        frameKey(game, GameHarness.UP);
        frameKey(game, GameHarness.FIRE); // MENU CHÍNH saves
        GameHarness.press(GameHarness.FIRE); // CHƠI TIẾP, still selected
        GameCanvas resumed = GameHarness.waitForPlay(midlet);
        assertNotSame(game, resumed);
        assertEquals(5, resumed.stage);
        assertEquals(1, resumed.hud.step);
        // The help setting is kept through the save.
        assertEquals("TẮT TRỢ GIÚP", resumed.menu.labels[0]);
    }

    @Test
    public void s6_losingAfterTheStoryFormGoesBackToTheMenu() throws Exception {
        GameCanvas game = midlet.canvas;
        openOptionsRow(game, 1);
        GameEndTest.runCommand();
        // Stage 5's clock takes a life each time it runs out; shorten it until no life is left.
        GameHarness.waitUntil("all lives lost", () -> {
            try {
                if (game.getDialogChoice() != -1) {
                    answerNo(game); // "Mua thêm 1 mạng", "Nguy hiểm!"
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            game.stageTime = 40;
            return game.state == 4;
        });
        GameHarness.press(GameHarness.FIRE); // "Nhấn phím giữa để thoát"
        // Fire on the loss screen returns to the menu and clears midlet.canvas.
        GameHarness.waitUntil("menu", () -> GameHarness.current() == midlet.sunnetcanvas);
        assertNull(midlet.canvas);
    }

    @Test
    public void s7_destroyAppDuringAGameSavesIt() throws Exception {
        GameCanvas game = continueAt(3);
        // SAVED and MAT_STAGE are deleted first, so savedStage can only find them again if
        // destroyApp writes them.
        RecordStore.deleteRecordStore("SAVED");
        RecordStore.deleteRecordStore("MAT_STAGE");
        midlet.destroyApp(true);
        assertFalse(game.isRunning());
        assertEquals(3, savedStage());
    }
}
