/*
 * Plays one stage 5 game through JUnit tests that run in name order, each starting from where the
 * one before stopped: buying and dropping melons onto the crossing ship, the clock's extra-time
 * offer and the life it costs at zero, the camp fire slowing the ship, the later quest steps with
 * their whirlpools, a save and reload with a melon in flight, and the ending. The static midlet
 * and game are shared by every test. game is reassigned in e_ once the reload builds a new canvas,
 * and the helpers read the field each time. Each purchase sets Connection.paid around a single
 * answer and resets it in a finally block, so later steps see it false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.game.Sprite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/** Stage 5: melons out to sea, the clock, the camp fire, and the end. The tests run in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MelonSeaTest {
    /**
     * Set once in startGame and never reassigned, unlike game.
     */
    private static MaiAnTiem midlet;
    /**
     * The canvas in play. e_ replaces it after the reload, so every helper reads this field rather
     * than keeping its own copy.
     */
    private static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = GameHarness.start();
        // Every later assertion assumes play begins directly in stage 5.
        game = GameHarness.continueAt(midlet, 5);
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }



    private static int progress() {
        // Reads the hud's progress field through GameHarness.get, which returns an Integer here.
        return (Integer) GameHarness.get(game.hud, "progress");
    }

    private static int melonIndex() {
        // Returns the index of the first visible sprite in fireballSprites, which this stage uses
        // as melons, or -1 when none is visible.
        Sprite[] melons = game.player.fireballSprites;
        for (int i = 0; i < melons.length; i++) {
            if (melons[i].isVisible()) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the heroine sways over a wanted x and can drop, then drops one melon with Down. */
    private static Sprite dropAt(IntPredicate wanted) {
        // All three conditions must hold at the same moment: state 1, a negative waitTimer, and a
        // posX that wanted accepts. Down is pressed only then, so the drop happens over the chosen
        // x.
        GameHarness.waitUntil("heroine over the wanted x", () -> game.player.state == 1
                && (Integer) GameHarness.get(game.player, "waitTimer") < 0 && wanted.test(game.player.posX));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitUntil("a melon falls", () -> melonIndex() != -1);
        // The sprite is looked up only after a melon has become visible, so it is the one that
        // just fell.
        return game.player.fireballSprites[melonIndex()];
    }

    /** Presses a key and waits until the game loop has moved the given cursor to the given row. */
    private static void pressUntil(int key, Object owner, String cursor, int row) {
        GameHarness.press(key);
        // The key is handled on a later frame, so the wait is on the cursor field itself; reading
        // it right after the press could still show the old row.
        GameHarness.waitUntil(cursor + " " + row, () -> (Byte) GameHarness.get(owner, cursor) == row);
    }

    /**
     * Answers the open yes/no dialog. When yes is false, Right moves to the second option before
     * Fire. Connection.paid decides whether a purchase behind the dialog is granted, and it goes
     * back to false even if the wait fails.
     */
    private static void answer(boolean yes, boolean paid) {
        Connection.paid = paid;
        try {
            if (!yes) {
                GameHarness.press(GameHarness.RIGHT);
            }
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitUntil("dialog closed", () -> game.getDialogChoice() == -1);
            // The pause after the dialog closes gives the game time to apply the answer before the
            // caller checks any counts.
            GameHarness.sleep(300);
        } finally {
            Connection.paid = false;
        }
    }

    private static void finishStep() {
        // Ticks the hud once for each unit still missing. For example, progress 1 with target 8
        // gives 7 ticks, which finishes the current step without dropping any melons.
        for (int i = progress(), target = (Integer) GameHarness.get(game.hud, "target"); i < target; i++) {
            game.hud.tick();
        }
    }

    @Test
    public void a_melonDroppedPastTheRocksReachesTheShipAndCounts() {
        int x = game.player.posX;
        int shipX = game.player.bossSprite.getX();
        // The game loop is known to be running once both the heroine and the ship have left their
        // first positions.
        GameHarness.waitUntil("heroine sways, ship crosses",
                () -> game.player.posX != x && game.player.bossSprite.getX() != shipX);
        // Item 19 starts at 0, so the first Down opens buy dialog 4 instead of dropping anything.
        assertEquals(0, game.hud.getCount(19));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitUntil("none left: the buy dialog", () -> game.getDialogChoice() == 4);
        answer(true, false);
        assertEquals("unpaid: no melons", 0, game.hud.getCount(19));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitUntil("the buy dialog again", () -> game.getDialogChoice() == 4);
        answer(true, true);
        // An unpaid yes leaves the count at 0. A paid yes raises it to 10, and the drop below
        // brings it to 9.
        assertEquals(10, game.hud.getCount(19));

        // Dropped over the rock at x 94 of the first row, it is pushed aside on its way down.
        Sprite melon = dropAt(at -> at >= 62 && at <= 72);
        int dropX = melon.getX();
        assertEquals(9, game.hud.getCount(19));
        // The wait also ends at progress 1, because a ship already under the melon catches it
        // before y 250.
        GameHarness.waitUntil("melon near the ship's keel", () -> melon.getY() >= 250 || progress() == 1);
        assertNotEquals("pushed by the rock", dropX, melon.getX());
        // The ship is steered under the melon, unless it happened to be there already.
        Sprite ship = game.player.bossSprite;
        // Only the ship's reference x is moved, to the melon's; its y stays, so the catch no
        // longer depends on the ship's own crossing.
        ship.setRefPixelPosition(melon.getRefPixelX(), ship.getRefPixelY());
        GameHarness.waitUntil("+1 floats", () -> Arrays.asList((String[]) GameHarness.get(game, "floatTexts")).contains("+1"));
        assertEquals(1, progress());
        // After the first catch, this step's target reads 8.
        assertEquals(8, GameHarness.get(game.hud, "target"));
        assertFalse(melon.isVisible());
    }

    @Test
    public void b_clockOffersTimeTenSecondsBeforeTheEndAndCostsALifeAtZero() throws Exception {
        // stageTime minus 10400 leaves about 10.4 s on the clock, so dialog 2, the offer of more
        // time, opens.
        GameHarness.set(game, "timeElapsed", (long) game.stageTime - 10400);
        GameHarness.waitUntil("thêm 60s dialog", () -> game.getDialogChoice() == 2);
        answer(true, false);
        assertEquals("unpaid: no time added", 200000, game.stageTime);
        GameHarness.set(game, "timeElapsed", (long) game.stageTime - 10400);
        GameHarness.waitUntil("thêm 60s dialog", () -> game.getDialogChoice() == 2);
        answer(true, true);
        // Unpaid, stageTime stays at 200000. Paid, 200000 is added, giving 400000.
        assertEquals(400000, game.stageTime);

        byte lives = (Byte) GameHarness.get(game.player, "lives");
        // With 400 ms left the clock runs out. That costs one life, restarts timeElapsed near 0
        // and sets stageTime back to 200000, even though it had been 400000.
        GameHarness.set(game, "timeElapsed", (long) game.stageTime - 400);
        GameHarness.waitUntil("a life lost", () -> (Byte) GameHarness.get(game.player, "lives") == lives - 1);
        assertTrue("clock restarts", (Long) GameHarness.get(game, "timeElapsed") < 2000);
        assertEquals(200000, game.stageTime);
        assertEquals(1, game.state);
        // The loss is followed by dialog 6, which is declined with the second option.
        GameHarness.waitUntil("no-potion dialog", () -> game.getDialogChoice() == 6);
        answer(false, false);
    }

    @Test
    public void c_campFireSlowsTheShipUntilItGoesOut() throws Exception {
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("panel open", () -> (Byte) GameHarness.get(game.hud, "cursor") == 0);
        // Moves the panel cursor right from cell 0 to cell 2 before buying there with paid set.
        for (int cell = 1; cell <= 2; cell++) {
            pressUntil(GameHarness.RIGHT, game.hud, "cursor", cell);
        }
        Connection.paid = true;
        try {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitUntil("camp fire lit", () -> game.timeBonus > 0);
        } finally {
            Connection.paid = false;
        }
        assertTrue(game.moon.isVisible());
        // The magnitude of bossDirection is the ship's step: 1 while the fire burns and 4 once it
        // is out. Math.abs drops the sign.
        assertEquals(1, Math.abs((Byte) GameHarness.get(game.player, "bossDirection")));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil("back in play", () -> game.state == 1);
        // A small value makes the fire reach 0 soon, keeping the wait short.
        game.timeBonus = 200;
        GameHarness.waitUntil("fire out", () -> game.timeBonus == 0);
        assertFalse(game.moon.isVisible());
        assertEquals(4, Math.abs((Byte) GameHarness.get(game.player, "bossDirection")));
    }

    @Test
    public void d_secondStepAsksTenAndItsWhirlpoolSwallowsAMelon() {
        finishStep();
        GameHarness.waitForPlay(midlet);
        assertEquals(1, game.hud.step);
        assertEquals(10, GameHarness.get(game.hud, "target"));
        // Step 1 has 3 whirl sprites; f_ expects 4 at step 2.
        assertEquals(3, ((Sprite[]) GameHarness.get(game.player, "whirlSprites")).length);
        assertEquals(400000, game.stageTime);

        // Dropped straight over the whirlpool at x 54 or 214, clear of the rocks.
        Sprite melon = dropAt(x -> x >= 26 && x <= 30 || x >= 186);
        byte[] phase = (byte[]) GameHarness.get(game.player, "bulletPhase");
        // index is captured once, so the waits follow this melon's slot in bulletPhase.
        int index = melonIndex();
        GameHarness.waitUntil("whirlpool takes it", () -> phase[index] > 0);
        GameHarness.waitUntil("swallowed", () -> !melon.isVisible());
        // A swallowed melon leaves progress at 0.
        assertEquals(0, progress());
    }

    @Test
    public void e_saveAndReloadKeepTheStepAndTheMelonInFlight() {
        // One tick sets progress to 1, which the reload must keep.
        game.hud.tick();
        // Any x will do; the melon only needs to be falling when the save is made.
        Sprite melon = dropAt(x -> true);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("options menu", () -> game.state == 3);
        // Down twice moves the options cursor to row 2. Fire then saves and shows sunnetcanvas.
        for (int row = 1; row <= 2; row++) {
            pressUntil(GameHarness.DOWN, game.menu, "selectedIndex", row);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("saved, settings shown", () -> GameHarness.current() == midlet.sunnetcanvas);
        // Recorded before the reload, to compare against the new canvas.
        int melonX = melon.getX();
        int melons = game.hud.getCount(19);
        GameCanvas old = game;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // A different canvas in state 1 shows that the save was loaded into a fresh game.
        GameHarness.waitUntil("reloaded", () -> midlet.canvas != old && midlet.canvas.state == 1);
        game = midlet.canvas;
        assertEquals(5, game.stage);
        assertEquals(1, game.hud.step);
        assertEquals(1, progress());
        assertEquals(melons, game.hud.getCount(19));
        assertEquals(3, ((Sprite[]) GameHarness.get(game.player, "whirlSprites")).length);
        int index = melonIndex();
        assertTrue("melon still in flight", index != -1);
        // The reloaded melon keeps the x it had when the game was saved.
        assertEquals(melonX, game.player.fireballSprites[index].getX());
    }

    @Test
    public void f_thirdStepAsksTwelveThenTheEndStoryLeadsToTheNameForm() {
        GameHarness.waitForPlay(midlet);
        finishStep();
        GameHarness.waitForPlay(midlet);
        assertEquals(2, game.hud.step);
        assertEquals(12, GameHarness.get(game.hud, "target"));
        assertEquals(4, ((Sprite[]) GameHarness.get(game.player, "whirlSprites")).length);
        finishStep();
        // The end story is up once state is 0 and the transition has run out; the stage then reads
        // 6.
        GameHarness.waitUntil("end story", () -> game.state == 0 && game.transitionTimer == 0);
        assertEquals(6, game.stage);
        // Pages through the end story with up to six Fire presses, stopping early once
        // midlet.canvas has been cleared.
        for (int page = 0; page < 6 && midlet.canvas != null; page++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.sleep(100);
        }
        GameHarness.waitUntil("game over", () -> midlet.canvas == null);
        // Once the game is over, the name form is the current screen.
        assertSame(NameInputForm.class, GameHarness.current().getClass());
    }
}
