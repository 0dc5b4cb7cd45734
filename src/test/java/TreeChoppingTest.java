import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 3: chopping trees for wood. The tests share one game and run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TreeChoppingTest {
    private static MaiAnTiem midlet;
    private static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = GameHarness.start();
        game = GameHarness.continueAt(midlet, 3);
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }



    private static int energy() {
        return (Byte) GameHarness.get(game.player, "energy");
    }

    private static int wood() {
        return game.hud.getCount(6);
    }

    /** Walks up until the hero stands at a tree it can chop. */
    private static Cannon walkUpToTree() {
        GameHarness.display().keyPressed(GameHarness.UP);
        GameHarness.waitUntil("at a grown tree", () -> game.player.targetIndex != -1);
        GameHarness.display().keyReleased(GameHarness.UP);
        GameHarness.barrier();
        return game.trees[game.player.targetIndex];
    }

    /** Answers an open yes/no dialog with "Không" and waits until it has slid away. */
    private static void answerNo(int choice) {
        GameHarness.waitUntil("dialog " + choice, () -> game.getDialogChoice() == choice);
        GameHarness.answerNo(game);
    }

    /** Paints the screen as the phone shows it and counts the pixels of one colour in a box. */
    private static int pixels(int rgb, int x, int y, int w, int h) {
        Image screen = Image.createImage(240, 320);
        GameHarness.display().paint(screen.getGraphics());
        int[] argb = new int[w * h];
        screen.getRGB(argb, 0, w, x, y, w, h);
        return (int) Arrays.stream(argb).filter(p -> (p & 0xFFFFFF) == rgb).count();
    }

    private static final int CHAT = 0x99FF66, THOI = 0x99FFFF;

    /** True when the label over the buttons reads in this colour only: "Chặt" green, "Thôi" cyan. */
    private static boolean label(int rgb) {
        return pixels(rgb, 60, 260, 120, 22) > 0 && pixels(rgb ^ CHAT ^ THOI, 60, 260, 120, 22) == 0;
    }

    /** True when the red bar over the tree is as long as the chops left say. */
    private static boolean bar(Cannon tree, int chopsLeft) {
        int red = pixels(0xFF0000, tree.centerX() - game.cameraX - 25, tree.posY - game.cameraY + 2, 50, 1);
        return Math.abs(red - chopsLeft * 50 / tree.cooldownMax) <= 1;
    }

    /** Presses Return and waits for the game loop to put the hero in the given state. */
    private static void fire(int state) {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("hero state " + state, () -> game.player.state == state, 2000);
    }

    @Test
    public void a_returnChopsAGrownTreeUntilItFallsAndGrantsWood() {
        Cannon tree = walkUpToTree();
        assertEquals(21, game.player.targetIndex);
        assertTrue(tree.isCharged());
        assertEquals(tree.cooldownMax, tree.getCooldown());
        GameHarness.waitUntil("Chặt, full bar", () -> label(CHAT) && bar(tree, tree.cooldownMax));
        int energyBefore = energy();

        fire(2);
        GameHarness.waitUntil("Thôi", () -> label(THOI));
        GameHarness.waitUntil("a chop", () -> tree.getCooldown() < tree.cooldownMax);
        // The first energy point spent shows the one-time "buy HP" offer (no HP potions held).
        answerNo(6);

        fire(0); // Return again stops
        int left = tree.getCooldown();
        GameHarness.sleep(600);
        assertEquals(left, tree.getCooldown());
        GameHarness.waitUntil("Chặt, shorter bar", () -> label(CHAT) && bar(tree, left));

        fire(2);
        GameHarness.waitUntil("tree felled, chopping over", () -> wood() == 5 && game.player.state == 0);
        assertEquals(-1, game.player.targetIndex);
        assertFalse(tree.isCharged());
        assertEquals(tree.cooldownMax, tree.getCooldown());
        assertEquals("felled frame", 0, tree.sprite.getFrame());
        assertEquals("one energy per even chop of 13", energyBefore - 6, energy());
        GameHarness.waitUntil("+5 floats up",
                () -> Arrays.asList((String[]) GameHarness.get(game, "floatTexts")).contains("+5 "));
    }

    @Test
    public void b_felledTreeCannotBeChoppedUntilTheGameLoopRegrowsIt() throws Exception {
        Cannon tree = game.trees[21];
        GameHarness.hold(GameHarness.UP, 300); // blocked by the stump, which is no target
        assertEquals(-1, game.player.targetIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.sleep(300);
        assertEquals(0, game.player.state);

        GameHarness.set(tree, "charge", 480);
        GameHarness.waitUntil("regrown", tree::isCharged);
        assertEquals("grown frame", 2, tree.sprite.getFrame());
        assertEquals(tree, walkUpToTree());
    }

    @Test
    public void c_choppingWithoutEnergyStopsAndOnlyAPaidMpPurchaseRefills() throws Exception {
        Cannon tree = game.trees[21];
        GameHarness.set(game.player, "energy", (byte) 1);
        GameHarness.set(game.player, "tickCounter", 0); // no free point (one per 300 frames) during the test
        fire(2);
        // Chops at 13 (free) and 12 (the last point) and 11; at 10 the point is missing.
        GameHarness.waitUntil("out of energy", () -> game.getDialogChoice() == 1);
        assertEquals(0, game.player.state);
        assertEquals(10, tree.getCooldown());
        answerNo(1);
        GameHarness.press(GameHarness.FIRE); // starting again with no energy is refused
        GameHarness.waitUntil("refused", () -> game.getDialogChoice() == 1 && game.player.state == 0);

        GameHarness.press(GameHarness.FIRE); // "Có", but the SMS is not paid
        GameHarness.waitUntil("dialog closed", () -> game.getDialogChoice() == -1);
        GameHarness.sleep(500);
        assertEquals(0, energy());
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitUntil("refused again", () -> game.getDialogChoice() == 1);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitUntil("MP bought and drunk", () -> energy() == 10);
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
        fire(2);
        GameHarness.waitUntil("chopping goes on", () -> tree.getCooldown() < 10);
    }

    /** Fells tree i with the chops Chaser makes, as Cannon's own count says. */
    private static void fell(int i) {
        int chops = 1;
        while (!game.trees[i].tickCooldown()) {
            chops++;
        }
        assertEquals(game.trees[i].cooldownMax, chops);
    }

    private static void awaitStep(int step) {
        GameHarness.waitUntil("step " + step, () -> game.hud.step == step && game.transitionTimer == 0);
    }

    @Test
    public void d_tenTwentyThirtyWoodEndTheStage() {
        awaitStep(1); // tree 21 felled: 10 wood
        assertEquals("the step took the whole slot", 0, wood());
        fell(1); // kind 2: 3 wood
        fell(2); // kind 3: 1 wood
        fell(0); // kind 1: 5 wood
        fell(5);
        assertEquals(10, wood());
        fell(3);
        fell(4);
        assertEquals("18 of 20: no transition yet", 0, game.transitionTimer);
        fell(6);
        awaitStep(2);
        for (int i = 0; i < 6; i++) {
            assertEquals("below 30: no transition yet", 0, game.transitionTimer);
            fell(9 + 3 * i);
        }
        GameHarness.waitUntil("stage 4 story", () -> game.stage == 4 && game.state == 0);
    }
}
