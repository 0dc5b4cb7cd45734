import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 1 on the land map. The tests share one MIDlet and run in name order: d ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageOneTest {
    private static MaiAnTiem midlet;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = GameHarness.start();
        newGame();
    }

    @AfterClass
    public static void stopGame() {
        org.microemu.cldc.sms.Connection.paid = false;
        GameHarness.stop();
    }





    /** Menu "VÁN MỚI", skip the story, say no to the help offer. */
    private static GameCanvas newGame() throws Exception {
        GameHarness.waitUntil("menu", () -> GameHarness.current() == midlet.sunnetcanvas);
        if ((Integer) GameHarness.get(midlet.sunnetcanvas, "screenState") == 1) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("story", () -> midlet.canvas != null && midlet.canvas.hud != null
                && midlet.canvas.state == 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameCanvas g = GameHarness.waitForPlay(midlet);
        GameHarness.waitUntil("help offer", () -> g.getDialogChoice() == 7);
        choose(g, false);
        return g;
    }

    /** Answers the open yes/no dialog, one key per frame, and waits until it has slid out. */
    private static void choose(GameCanvas g, boolean yes) {
        GameHarness.press(yes ? GameHarness.LEFT : GameHarness.RIGHT);
        GameHarness.waitUntil("key taken", () -> (Integer) GameHarness.get(g, "lastKey") == 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("dialog closed", () -> g.getDialogChoice() == -1);
    }

    /** Puts the hero somewhere and lets frames pass, so the view and tile window follow him. */
    private static void place(GameCanvas g, int x, int y) {
        g.player.posX = x;
        g.player.posY = y;
        int frame = g.frameCount;
        GameHarness.waitUntil("frames", () -> g.frameCount > frame + 3);
    }

    /** Puts a monkey between the first two tree rows, above the ground line, the hero dx away. */
    private static void meet(GameCanvas g, Player2 monkey, int x, int dx) {
        monkey.posX = x;
        monkey.posY = 160;
        place(g, x + dx, 148);
    }

    /** Lets an unhurt monkey reach the hero, at 1 HP above the ground line, until a life is lost. */
    private static void loseALife(GameCanvas g, int livesBefore) throws Exception {
        GameHarness.set(g.player, "lives", (byte) livesBefore);
        GameHarness.set(g.player, "health", (byte) 1);
        meet(g, g.animals[GameHarness.num(g.animals[0], "state") < 2 ? 0 : 1], 600, 20);
        GameHarness.waitUntil("life lost", () -> GameHarness.num(g.player, "lives") < livesBefore);
    }

    @Test
    public void a_heroMovesOneWayAFrameAndStopsAtSeaAndMapEdge() {
        GameCanvas g = midlet.canvas;
        Chaser p = g.player;
        // Up and right held together: only up is taken.
        place(g, 600, 700);
        GameHarness.display().keyPressed(GameHarness.UP);
        GameHarness.display().keyPressed(GameHarness.RIGHT);
        GameHarness.sleep(300);
        GameHarness.display().keyReleased(GameHarness.RIGHT);
        GameHarness.display().keyReleased(GameHarness.UP);
        GameHarness.barrier();
        assertEquals(600, p.posX);
        assertTrue(p.posY < 700);
        // Rows 30-31 are water (tile 0) from column 62 (x 992): the probe's right edge stops there.
        place(g, 945, 450);
        GameHarness.hold(GameHarness.RIGHT, 800);
        assertEquals(960, p.posX);
        // East land: the map's right edge.
        place(g, 1345, 700);
        GameHarness.hold(GameHarness.RIGHT, 800);
        assertEquals(g.mapWidth - p.width, p.posX);
        assertEquals(g.mapWidth - g.screenWidth, g.cameraX);
    }

    @Test
    public void b_monkeyChasesOnlyAboveTheGroundLineAndHitsTheHero() throws Exception {
        GameCanvas g = midlet.canvas;
        Player2 monkey = g.animals[0];
        assertEquals(true, GameHarness.get(monkey, "active"));
        // The hero on the ground, the monkey in view just above the ground line: no chase.
        place(g, 300, 470);
        monkey.posX = 300;
        monkey.posY = 380;
        GameHarness.sleep(600);
        assertTrue(monkey.inView(g));
        assertEquals((byte) 0, GameHarness.get(monkey, "state"));
        assertEquals(20, GameHarness.num(g.player, "health"));
        // Off the ground: the monkey chases and hits; the HP bar's end cap empties.
        meet(g, monkey, 420, 20);
        GameHarness.waitUntil("hit", () -> GameHarness.num(g.player, "health") < 20);
        TiledLayer bar = (TiledLayer) GameHarness.get(g.player, "topLayer");
        assertEquals(9, bar.getCell(19, 0));
        place(g, 344, 623);
    }

    @Test
    public void bb_monkeyTurnsToALevelHeroAndWandersUpOnlyToTheWater() {
        GameCanvas g = midlet.canvas;
        Player2 monkey = g.animals[0];
        // With the world still, the hero stands 60 px left of the chasing monkey, centres level.
        meet(g, monkey, 420, -60);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("options menu", () -> g.state != 1);
        monkey.posX = 420;
        monkey.posY = 160;
        monkey.updateSprites();
        g.player.posY += monkey.centerY() - g.player.centerY();
        g.player.updateSprites();
        assertEquals(monkey.centerY(), g.player.centerY());
        GameHarness.set(monkey, "state", (byte) 1);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        int frame = g.frameCount;
        GameHarness.waitUntil("frames", () -> g.frameCount > frame + 4);
        assertEquals(2, GameHarness.num(monkey, "direction"));
        assertEquals(160, monkey.posY);
        assertTrue(monkey.posX < 420);
        // Wandering up, 3 px short of the water (rows 0-11 from column 54): the step is undone.
        place(g, 344, 623);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("options menu", () -> g.state != 1);
        monkey.posX = 900;
        monkey.posY = 202 - monkey.height;
        GameHarness.set(monkey, "savedY", 0); // as a monkey that never chased has it
        GameHarness.set(monkey, "state", (byte) 0);
        GameHarness.set(monkey, "direction", (byte) 0);
        GameHarness.set(monkey, "idleWait", (byte) 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        int frame2 = g.frameCount;
        GameHarness.waitUntil("frames", () -> g.frameCount > frame2 + 4);
        assertTrue(monkey.posY > 190 - monkey.height);
    }

    @Test
    public void c_stoneKillsMonkeyAndEmptyBagOffersStonesForPay() throws Exception {
        GameCanvas g = midlet.canvas;
        Chaser p = g.player;
        meet(g, g.animals[0], 420, -60);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.sleep(120);
        int stones = g.hud.getCount(20);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("monkey hit", () -> GameHarness.num(g.animals[0], "state") >= 2 || GameHarness.num(g.animals[1], "state") >= 2);
        assertEquals(stones - 1, g.hud.getCount(20));
        // Out of stones: Return opens the buy dialog and throws nothing.
        place(g, 344, 623);
        GameHarness.waitUntil("stone landed", () -> !p.projectile.isActive());
        g.hud.consume(20, g.hud.getCount(20), false);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("buy dialog", () -> g.getDialogChoice() == 0);
        assertFalse(p.projectile.isActive());
        choose(g, true);
        GameHarness.sleep(400);
        assertEquals(0, g.hud.getCount(20));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("buy dialog", () -> g.getDialogChoice() == 0);
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            choose(g, true);
            GameHarness.waitUntil("stones bought", () -> g.hud.getCount(20) == 10);
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
    }

    @Test
    public void d_livesRunOutToThuaCuocThenReturnGoesToTheMenu() throws Exception {
        GameCanvas g = midlet.canvas;
        g.hud.consume(21, 0, true);
        g.player.warned = true;
        // Down to the last life: the offer of a life opens; declined, the last life is played.
        loseALife(g, 2);
        GameHarness.waitUntil("life offer", () -> g.getDialogChoice() == 3);
        choose(g, false);
        assertEquals(1, GameHarness.num(g.player, "lives"));
        loseALife(g, 1);
        assertEquals(4, g.state);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("back to the menu", () -> GameHarness.current() == midlet.sunnetcanvas);
        assertEquals(null, midlet.canvas);
    }

    @Test
    public void e_newGamePlaysStageOneToItsEnd() throws Exception {
        GameCanvas g = newGame();
        Chaser p = g.player;
        int x = p.posX;
        GameHarness.hold(GameHarness.RIGHT, 400);
        assertTrue(p.posX > x);
        assertEquals(p.centerX() - g.screenWidth / 2, g.cameraX);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("stone thrown", () -> p.projectile.isActive());
        assertEquals(1, g.hud.getCount(20));
        assertEquals("[true, true, false, false]", awake(g));
        // A fruit the quest does not ask for is taken but not counted.
        GridCell[] asked = (GridCell[]) GameHarness.get(g.hud, "requirements");
        Mole other = null;
        for (Mole m : (Mole[]) GameHarness.get(g, "fruits")) {
            int slot = GameHarness.num(m, "slot");
            if (slot != asked[0].col && slot != asked[1].col && slot != asked[2].col) {
                other = m;
            }
        }
        Mole unasked = other;
        int slot = GameHarness.num(unasked, "slot");
        place(g, unasked.posX - 11, unasked.posY - 17);
        GameHarness.waitUntil("fruit touched", () -> GameHarness.num(unasked, "hitTimer") != -1);
        assertEquals(0, g.hud.getCount(slot));
        collect(g, 0);
        assertTrue(Arrays.asList((String[]) GameHarness.get(g, "floatTexts")).contains("+1 "));
        GameHarness.waitUntil("step 2", () -> g.hud.step == 1);
        assertEquals("[true, true, true, true]", awake(g));
        GameHarness.waitForPlay(midlet);
        collect(g, 1);
        GameHarness.waitUntil("stage 1 ends", () -> g.stage == 2, 10000);
        assertEquals(0, g.state);
    }

    private static String awake(GameCanvas g) {
        Object[] flags = new Object[4];
        for (int i = 0; i < 4; i++) {
            flags[i] = GameHarness.get(g.animals[i], "active");
        }
        return Arrays.toString(flags);
    }

    /** Walks the hero onto each fruit the quest step still asks for until the step is met. */
    private static void collect(GameCanvas g, int step) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (g.hud.step == step && g.stage == 1 && g.transitionTimer == 0) {
            assertTrue("quest step " + step + " not met in time", System.currentTimeMillis() < end);
            GridCell[] asked = (GridCell[]) GameHarness.get(g.hud, "requirements");
            for (Mole m : (Mole[]) GameHarness.get(g, "fruits")) {
                for (GridCell cell : asked) {
                    if (cell.col == GameHarness.num(m, "slot") && g.hud.getCount(cell.col) < cell.row
                            && GameHarness.num(m, "hitTimer") == -1) {
                        place(g, m.posX - 11, m.posY - 17);
                    }
                }
            }
            GameHarness.sleep(60);
        }
    }
}
