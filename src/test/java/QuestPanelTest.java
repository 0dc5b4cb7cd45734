/*
 * Plays one game from stage 1 through ordered tests: the F1 quest panel and its cursor, purchases
 * made with Connection.paid set, handing in quest items, and the purchases of stages 2, 4 and 5,
 * each reached by completing quests. Helpers fetch the canvas through game() on every call instead
 * of keeping it. buyPaid sets paid only around one Fire press and its wait. reach moves ahead by
 * setting hud.step to the stage's last step and handing in all its requirements at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * The quest panel (F1 in play), buying items by SMS through the stand-in, and quests. One game is
 * played through in method order: stage 1 first, then each later stage is reached by completing
 * its quests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestPanelTest {
    private static MaiAnTiem midlet;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = GameHarness.start();
        GameHarness.continueAt(midlet, 1);
    }

    @AfterClass
    public static void stopGame() {
        // paid is reset here as well, before the harness stops.
        Connection.paid = false;
        GameHarness.stop();
    }

    private static GameCanvas game() {
        return midlet.canvas;
    }



    private static GridCell[] requirements() {
        return (GridCell[]) GameHarness.get(game().hud, "requirements");
    }

    private static int item(int cell) {
        // The type of the inventory tile at the given cell.
        return ((Tile[]) GameHarness.get(game().hud, "inventory"))[cell].type;
    }

    /** Opens the panel with F1 and waits until it has slid down (cursor on cell 0). */
    private static void openPanel() {
        GameHarness.press(GameHarness.SOFT_LEFT);
        // A panelY of 120 means the panel has finished sliding down.
        GameHarness.waitUntil("panel slid down", () -> GameHarness.num(game().hud, "panelY") == 120);
    }

    private static void move(int key, int cell) {
        GameHarness.press(key);
        TiledLayer grid = (TiledLayer) GameHarness.get(game().hud, "buttonGrid");
        // Cells run row by row, four to a row: for example, cell 5 is column 1 of row 1. The wait
        // also requires that grid cell to show tile 2.
        GameHarness.waitUntil("cursor on cell " + cell, () -> GameHarness.num(game().hud, "cursor") == cell
                && grid.getCell(cell % 4, cell / 4) == 2);
    }

    private static void closePanel() {
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("back in play", () -> game().state == 1);
    }

    /** Return on the selected item with the stand-in answering paid, until the grant shows. */
    private static void buyPaid(String what, java.util.function.BooleanSupplier granted) {
        // Granted purchases are detected by the caller's condition; paid is cleared even if the
        // wait fails.
        Connection.paid = true;
        try {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitUntil(what, granted);
        } finally {
            Connection.paid = false;
        }
    }

    /** Hands in every requirement at once (show set, as the '1' key's melons are). */
    private static void completeStep() {
        for (GridCell requirement : requirements()) {
            // Passes each requirement's column and row with both flags true. c_ shows that this
            // completes the step at once.
            game().handleAction(requirement.col, requirement.row, true, true);
        }
    }

    /**
     * Completes each stage's quest as its last step (c_ plays the steps in turn), skipping the
     * story, until the given stage is in play.
     */
    private static void reach(int stage) {
        while (game().stage < stage) {
            // Jumps to the stage's last step, stageSteps[stage - 1] - 1; a stage with 2 steps goes
            // to step 1. Completing it opens the next stage's story, state 0, which SOFT_RIGHT
            // skips.
            game().hud.step = ((byte[]) GameHarness.get(game().hud, "stageSteps"))[game().stage - 1] - 1;
            completeStep();
            GameHarness.waitUntil("next stage's story", () -> game().state == 0);
            GameHarness.press(GameHarness.SOFT_RIGHT);
            GameHarness.waitForPlay(midlet);
        }
    }

    @Test
    public void a_panelOpensMovesItsCursorAndCloses() {
        GameHarness.press(GameHarness.SOFT_LEFT);
        // The press takes effect at once: state 2, with the action button on frame 1.
        assertEquals(2, game().state);
        assertTrue(game().hud.panelVisible);
        assertEquals(1, game().actionButton.getFrame());
        GameHarness.waitUntil("panel slid down with cursor on cell 0",
                () -> GameHarness.num(game().hud, "panelY") == 120 && GameHarness.num(game().hud, "cursor") == 0);
        // Left from cell 0 wraps to cell 7, the last of two rows, and Down from cell 0 reaches
        // cell 4.
        move(GameHarness.LEFT, 7);
        move(GameHarness.RIGHT, 0);
        move(GameHarness.DOWN, 4);
        move(GameHarness.UP, 0);
        closePanel();
        assertFalse(game().hud.panelVisible);
        assertEquals(0, game().actionButton.getFrame());
        int frame = game().frameCount;
        // More than five frames in state 1 show that play continues after the panel closes.
        GameHarness.waitUntil("play goes on", () -> game().frameCount > frame + 5 && game().state == 1);
    }

    @Test
    public void b_buyingSendsAnSmsAndGrantsOnlyWhenPaid() {
        QuestPanel hud = game().hud;
        int potions = hud.getCount(21);
        openPanel();
        assertEquals(21, item(0));
        // Unpaid, the potion count is unchanged and the game stays in state 2.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.sleep(500);
        assertEquals("unpaid: nothing granted", potions, hud.getCount(21));
        assertEquals("unpaid: the game goes on", 2, game().state);

        game().player.warned = true;
        buyPaid("+10 HP potions", () -> hud.getCount(21) == potions + 10);
        // The paid potion purchase clears player.warned.
        assertFalse("the no-potions warning is re-armed", game().player.warned);
        move(GameHarness.RIGHT, 1);
        move(GameHarness.RIGHT, 2);
        assertEquals(23, item(2));
        int lives = GameHarness.num(game().player, "lives");
        buyPaid("+1 life", () -> GameHarness.num(game().player, "lives") == lives + 1);
        closePanel();

        // Out of stones, a throw opens the help dialog; "Có" buys 10.
        hud.consume(20, 0, true);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("out-of-stones dialog", () -> GameHarness.num(game(), "dialogChoice") == 0);
        buyPaid("+10 stones", () -> hud.getCount(20) == 10);
    }

    @Test
    public void c_questStepsCompleteIntoTheNextStepThenTheNextStage() {
        GameCanvas game = game();
        GridCell[] step0 = requirements();
        assertEquals(3, step0.length);
        int free = 0;
        // free is the smallest column that no step 0 requirement uses; for columns 0, 1 and 3 it
        // stops at 2.
        while (free == step0[0].col || free == step0[1].col || free == step0[2].col) {
            free++;
        }
        game.handleAction(free, 1, false, true);
        assertEquals("a fruit no requirement asks for is dropped", 0, game.hud.getCount(free));
        game.handleAction(step0[0].col, 1, false, true);
        assertEquals(1, game.hud.getCount(step0[0].col));
        // A single item of one requirement does not finish the step, so no transition starts.
        assertEquals("1|2 does not complete", 0, game.transitionTimer);

        int stones = game.hud.getCount(20);
        completeStep();
        assertTrue("'Đã hoàn thành nhiệm vụ' and the closing transition", game.transitionTimer > 0);
        assertEquals("handed-in items are used up", 0, game.hud.getCount(step0[0].col));
        GameHarness.waitUntil("next step", () -> game.hud.step == 1 && game.transitionTimer == 0);
        assertEquals(3, requirements()[0].row);
        assertEquals(true, GameHarness.get(game.animals[3], "active"));
        // Finishing step 0 uses up the handed-in items, activates animals[3] and adds 2 to item
        // 20.
        assertEquals(stones + 2, game.hud.getCount(20));

        completeStep();
        assertTrue("stage 1's last step rewards 15 + 10", GameHarness.shown(game, "Thưởng 25 xu"));
        GameHarness.waitUntil("next stage's story", () -> game.state == 0 && game.stage == 2);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForPlay(midlet);
        assertEquals(0, game.hud.step);
        assertEquals(30, requirements()[0].col);
        game.handleAction(9, 1, false, true);
        // Stage 2's step 0 asks for column 30; handing in column 9 raises count 30 to 1.
        assertEquals("stage 2 step 0 counts any fish", 1, game.hud.getCount(30));
    }

    @Test
    public void d_hookUpgradeGrowsTheHook() {
        reach(2);
        Sprite hook = game().player.anchor;
        Sprite probe = new Sprite(Image.createImage(1, 1));
        openPanel();
        // The route is 0 → 7 → 6 → 2 → 3, which puts the cursor on the upgrade item, type 27.
        move(GameHarness.LEFT, 7);
        move(GameHarness.LEFT, 6);
        move(GameHarness.UP, 2);
        move(GameHarness.RIGHT, 3);
        assertEquals(27, item(3));
        buyPaid("hook frame 1", () -> hook.getFrame() == 1);
        assertEquals(2, game().hud.sprites[27].getFrame());
        // After the first upgrade the hook collides with a point 1 right and 4 down from its
        // corner. After the second it also collides at the corner itself, and item 27 is gone.
        probe.setPosition(hook.getX() + 1, hook.getY() + 4);
        assertTrue(hook.collidesWith(probe, false));
        buyPaid("hook frame 2", () -> hook.getFrame() == 2);
        probe.setPosition(hook.getX(), hook.getY());
        assertTrue(hook.collidesWith(probe, false));
        assertNull("the upgrade item is used up", game().hud.sprites[27]);
        assertEquals(3, ((Tile[]) GameHarness.get(game().hud, "inventory")).length);
        closePanel();
    }

    @Test
    public void e_scarecrowsStandInTheField() {
        reach(4);
        openPanel();
        move(GameHarness.DOWN, 4);
        move(GameHarness.RIGHT, 5);
        assertEquals(26, item(5));
        // The straw scarecrow shows crops[6], sets Ally.active and closes the panel by itself.
        buyPaid("straw scarecrow", () -> game().crops[6].sprite.isVisible());
        assertTrue(Ally.active);
        GameHarness.waitUntil("panel closes itself", () -> game().state == 1);

        // With help on, the rain scarecrow purchase also sets selectedItem to 5.
        game().menu.helpOn = true;
        openPanel();
        move(GameHarness.DOWN, 4);
        assertEquals(25, item(4));
        buyPaid("rain scarecrow", () -> game().crops[5].sprite.isVisible());
        assertTrue(Bubble.slowMode);
        assertEquals("the tour goes to it", 5, game().selectedItem);
        GameHarness.waitUntil("panel closes itself", () -> game().state == 1);
        game().menu.helpOn = false;
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void f_campFireAndTimeOnTheSea() {
        reach(5);
        GameCanvas game = game();
        openPanel();
        move(GameHarness.DOWN, 4);
        assertEquals(28, item(4));
        int stageTime = game.stageTime;
        // Item 28 adds 200000 ms to stageTime.
        buyPaid("+200 s", () -> game.stageTime == stageTime + 200000);
        move(GameHarness.RIGHT, 5);
        assertEquals(24, item(5));
        buyPaid("camp fire", () -> game.moon.isVisible());
        // Straight after lighting, timeBonus is between 55000 and 60000, and the ship's speed
        // drops to 1.
        assertTrue(game.timeBonus > 55000 && game.timeBonus <= 60000);
        assertEquals("the ship slows", 1, GameHarness.num(game.player, "speed"));
        closePanel();
        GameHarness.waitUntil("the fire burns down", () -> game.timeBonus < 59000);
        // A value of 40 lets the fire go out within a frame or two. The moon then hides and the
        // speed returns to 4.
        game.timeBonus = 40;
        GameHarness.waitUntil("fire out, ship at speed 4",
                () -> !game.moon.isVisible() && GameHarness.num(game.player, "speed") == 4);
    }
}
