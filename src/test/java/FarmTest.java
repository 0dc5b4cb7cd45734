import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Stage 4, the watermelon farm, reached as a player does: stage 3's last step done with help on.
 * The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FarmTest {
    private static MaiAnTiem midlet;
    private static GameCanvas g;

    @BeforeClass
    public static void reachTheFarm() throws Exception {
        midlet = GameHarness.start();
        g = GameHarness.continueAt(midlet, 3, 2);
        g.hud.grant(21, 5, true, false); // HP potions: no "buy HP" dialog in the way
        menu(GameHarness.FIRE); // help on
        g.handleAction(6, 30, false, true); // stage 3's last step
        GameHarness.waitUntil("story of stage 4", () -> g.state == 0 && g.stage == 4);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForPlay(midlet);
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    static void frames(int n) {
        int end = g.frameCount + n;
        GameHarness.waitUntil(n + " frames", () -> g.frameCount >= end);
    }

    static void key(int key) {
        GameHarness.press(key);
        frames(3);
    }

    /** Opens the options menu (the world stands still), presses the keys, closes it. */
    static void menu(int... keys) {
        key(GameHarness.SOFT_RIGHT);
        for (int k : keys) key(k);
        key(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("back in play", () -> g.state == 1);
    }

    /** Puts the hero's feet at (x + 21, feet), off the plots, then takes one step. */
    static void stepFrom(int x, int feet, int key) {
        g.player.posY = feet - g.player.height;
        g.player.posX = x;
        frames(2);
        key(key);
    }

    static int tool() {
        return GameHarness.num(g.player, "toolMode");
    }

    static void waitTool(int mode) {
        GameHarness.waitUntil("tool " + mode, () -> tool() == mode && g.player.state == 8);
    }

    /**
     * Steps down onto plot i from above and waits until the hero stands on its centre. Worms the
     * game set on it by chance meanwhile are cleared, so the next key does what the test means.
     */
    static void onPlot(int i) {
        Bubble plot = g.world.bubbles[i];
        stepFrom(plot.getCenterX() - 21, 688, GameHarness.DOWN);
        GameHarness.waitUntil("on plot " + i, () -> g.player.bottom() == plot.getCenterY()
                && g.player.centerX() == plot.getCenterX());
        plot.deactivate();
    }

    static Ally bird() {
        return ((Ally[]) GameHarness.get(g, "birds"))[0];
    }

    /** Ripens plot 0 and sends bird 0 at it, with the hero far off; called with the world still. */
    static void ripePlotAndBird() {
        Bubble plot = g.world.bubbles[0];
        plot.reset();
        plot.stage = 100;
        plot.charge = 0;
        g.player.posY = 620 - g.player.height;
        g.player.posX = 700;
        Ally b = bird();
        b.posX = plot.getCenterX() - b.width / 2 - 40;
        b.posY = plot.getCenterY() - b.height - 40;
        b.state = 0;
        b.leaving = false;
        b.lastIndex = -1;
        b.targetIndex = 0;
        b.timer = -1;
    }

    @Test
    public void a_helpTourPansOverTheFarmBuildings() throws Exception {
        assertEquals(0, g.selectedItem);
        for (int i = 0; i < 5; i++) {
            int tip = 20 + i;
            GameHarness.waitUntil("tip " + tip, () -> GameHarness.num(g, "tipIndex") == tip);
            Trap building = g.crops[i];
            assertEquals(building.sprite.getX() + building.width / 2, g.cameraX + g.screenWidth / 2);
            assertEquals(building.sprite.getY() + building.height / 2, g.cameraY + g.screenHeight / 2);
            key(GameHarness.FIRE);
        }
        assertEquals(-1, g.selectedItem);
        GameHarness.waitUntil("tip closed", () -> GameHarness.num(g, "tipIndex") == -1);
        menu(GameHarness.FIRE); // help off for the rest
    }

    @Test
    public void b_hoeSowWaterPickWormsHarvestAndStore() throws Exception {
        Bubble plot = g.world.bubbles[4];
        stepFrom(549, 676, GameHarness.DOWN); // into the tool shed's zone
        key(GameHarness.FIRE);
        waitTool(0);
        onPlot(4);
        key(GameHarness.FIRE);
        assertEquals(5, g.player.state);
        waitTool(0);
        assertTrue(plot.charge < 100);
        stepFrom(590, 649, GameHarness.UP); // the store
        key(GameHarness.FIRE);
        waitTool(4);
        int seeds = g.hud.getCount(18);
        onPlot(4);
        key(GameHarness.FIRE);
        waitTool(4);
        assertEquals(seeds - 1, g.hud.getCount(18));
        assertTrue(plot.stage >= 0);
        stepFrom(661, 656, GameHarness.DOWN); // the bucket
        key(GameHarness.FIRE);
        waitTool(1);
        stepFrom(1016, 830, GameHarness.RIGHT); // the water wheel
        key(GameHarness.FIRE);
        waitTool(2);
        assertTrue(GameHarness.shown(g, "+5 lít"));
        assertEquals(5, GameHarness.num(g.player, "waterLiters"));
        onPlot(4);
        plot.charge = 100; // dried out
        key(GameHarness.FIRE);
        waitTool(2);
        assertEquals(4, GameHarness.num(g.player, "waterLiters"));
        assertTrue(plot.charge < 100);
        assertTrue(plot.tryActivate()); // worms
        key(GameHarness.FIRE);
        assertEquals(7, g.player.state);
        waitTool(2);
        assertFalse(plot.active);
        stepFrom(661, 656, GameHarness.DOWN); // bucket: put the water back, take it empty
        key(GameHarness.FIRE);
        key(GameHarness.FIRE);
        waitTool(1);
        plot.stage = 100; // ripe
        onPlot(4);
        key(GameHarness.FIRE);
        waitTool(3);
        assertEquals(-1, plot.stage);
        stepFrom(590, 649, GameHarness.UP);
        key(GameHarness.FIRE);
        waitTool(1);
        assertEquals(1, g.hud.getCount(19));
        assertTrue(GameHarness.shown(g, "+1 Dưa hấux10"));
    }

    @Test
    public void ba_hoeingWithNoEnergyLeavesTheHoeReadyForTheNextTry() {
        stepFrom(549, 676, GameHarness.DOWN); // the tool shed
        key(GameHarness.FIRE);
        waitTool(0);
        onPlot(4);
        g.world.bubbles[4].charge = 100;
        Object energy = GameHarness.get(g.player, "energy");
        GameHarness.set(g.player, "energy", (byte) 0);
        key(GameHarness.FIRE);
        GameHarness.waitUntil("no-energy dialog", () -> g.getDialogChoice() == 1);
        GameHarness.answerNo(g);
        waitTool(0);
        GameHarness.set(g.player, "energy", energy);
        key(GameHarness.FIRE);
        assertEquals(5, g.player.state);
        waitTool(0);
    }

    @Test
    public void bb_aDryPlotWithWormsStillDiesWhenItsTimeRunsOut() {
        Bubble plot = g.world.bubbles[3];
        key(GameHarness.SOFT_RIGHT); // the world stands still
        plot.reset();
        plot.stage = 50;
        plot.charge = 100;
        plot.active = true;
        GameHarness.set(plot, "energy", (byte) 50);
        GameHarness.set(plot, "timer", (byte) 1);
        key(GameHarness.SOFT_RIGHT);
        frames(20);
        assertEquals(-1, plot.stage);
    }

    @Test
    public void c_birdLandsOnARipeMelonAndFliesOffWhenTheHeroComes() throws Exception {
        key(GameHarness.SOFT_RIGHT);
        ripePlotAndBird();
        key(GameHarness.SOFT_RIGHT);
        Ally b = bird();
        GameHarness.waitUntil("bird feeding", () -> b.state == 2);
        assertEquals(0, b.lastIndex);
        int left = b.feedTicks;
        frames(6);
        assertTrue(b.feedTicks < left);
        stepFrom(323, 688, GameHarness.UP); // next to plot 0
        GameHarness.waitUntil("bird leaving", () -> b.state == 3);
        assertTrue(b.leaving);
        assertEquals(100, g.world.bubbles[0].stage);
    }

    @Test
    public void d_saveAndContinueRestorePlotsBirdsAndBoughtItems() throws Exception {
        onPlot(5); // the plot for sale
        assertTrue(g.player.isAtFinalPlot());
        key(GameHarness.FIRE); // not paid: no plot
        frames(10);
        assertEquals(6, g.world.bubbleCount);
        Connection.paid = true;
        try {
            key(GameHarness.FIRE);
            GameHarness.waitUntil("plot bought", () -> g.world.bubbleCount == 7);
            key(GameHarness.SOFT_LEFT); // rain scarecrow, second in the panel
            GameHarness.waitUntil("panel open", () -> GameHarness.num(g.hud, "cursor") == 0);
            key(GameHarness.RIGHT);
            key(GameHarness.FIRE);
            GameHarness.waitUntil("scarecrow bought", () -> Bubble.slowMode);
        } finally {
            Connection.paid = false;
        }
        GameHarness.waitUntil("back in play", () -> g.state == 1);
        key(GameHarness.SOFT_RIGHT);
        ripePlotAndBird();
        g.world.bubbles[1].reset();
        g.world.bubbles[1].stage = 40;
        g.world.bubbles[1].active = true;
        g.world.bubbles[2].hide();
        key(GameHarness.SOFT_RIGHT);
        Ally b = bird();
        GameHarness.waitUntil("bird landing", () -> b.state == 1);
        key(GameHarness.SOFT_RIGHT); // the world stands still from here
        String hero = g.player.posX + "," + g.player.posY + "," + tool();
        key(GameHarness.DOWN);
        key(GameHarness.DOWN);
        key(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // MENU CHÍNH saves
        GameHarness.waitUntil("main menu", () -> GameHarness.current() == midlet.sunnetcanvas);
        Ally.active = Bubble.slowMode = false; // as a new run of the phone has them
        GameCanvas old = g;
        GameHarness.press(GameHarness.FIRE); // CHƠI TIẾP
        GameHarness.waitUntil("new game canvas", () -> midlet.canvas != null && midlet.canvas != old);
        g = GameHarness.waitForPlay(midlet);
        assertTrue(g.crops[5].sprite.isVisible());
        assertFalse(g.crops[6].sprite.isVisible());
        assertTrue(Bubble.slowMode);
        assertFalse(Ally.active);
        Bubble[] p = g.world.bubbles;
        assertEquals(7, g.world.bubbleCount);
        assertEquals(100, p[0].stage);
        assertTrue(p[1].active && p[1].stage >= 40);
        assertTrue(p[2].stage == -1 && p[2].charge < 100);
        assertTrue(p[6].stage == -1 && p[6].charge == 100);
        assertEquals(hero, g.player.posX + "," + g.player.posY + "," + tool());
        Ally b2 = bird();
        assertEquals(0, b2.lastIndex);
        GameHarness.waitUntil("bird lands and feeds", () -> b2.state == 2);
    }

    @Test
    public void e_fiveFifteenTwentyFiveFortyMelonsEndTheStage() throws Exception {
        int[] need = {5, 15, 25, 40};
        for (int step = 0; step < 4; step++) {
            assertEquals(step, g.hud.step);
            g.handleAction(19, need[step] - 1 - g.hud.getCount(19), false, true);
            frames(3);
            assertEquals(0, g.transitionTimer);
            g.handleAction(19, 1, false, true);
            if (step < 3) {
                int next = step + 1;
                GameHarness.waitUntil("step " + next, () -> g.hud.step == next && g.transitionTimer == 0);
            }
        }
        GameHarness.waitUntil("stage 5 story", () -> g.stage == 5 && g.state == 0);
    }

    @Test
    public void f_stageFiveTakesOnlyTheFarmItemsStillHeld() {
        // Stage 1's items, as a game played from the start holds them; the rain scarecrow (25) was
        // used before the save, so of the farm's items only seeds (18) and the crow scarecrow (26)
        // are left for stage 5 to take, and the life (23) stays.
        Tile[] held = (Tile[]) GameHarness.get(g.hud, "inventory");
        assertEquals("18 26 ", types(held));
        Tile[] stageOne = {new Tile(g.hud, 21, 5, 0), new Tile(g.hud, 22, 5, 0), new Tile(g.hud, 23, 1, 0)};
        GameHarness.set(g.hud, "inventory", new Tile[]{stageOne[0], stageOne[1], stageOne[2], held[0], held[1]});
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForPlay(midlet);
        assertEquals("21 22 23 19 28 24 ", types((Tile[]) GameHarness.get(g.hud, "inventory")));
    }

    private static String types(Tile[] items) {
        StringBuilder text = new StringBuilder();
        for (Tile item : items) {
            text.append(item.type).append(' ');
        }
        return text.toString();
    }
}
