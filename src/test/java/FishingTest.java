/*
 * Plays stage 2 inside the emulator through GameHarness, pressing keys and reading private fields
 * by reflection to check how the fish, the hero's line, the dialogs, the menus and the quest panel
 * act on each other. All tests share one MIDlet and one game canvas, set up once in startStage2.
 * They run in name order, so each test starts from whatever the one before left. t6 replaces game
 * and hero with the canvas that "continue" loads, and later tests use that one. The helpers find
 * fish by kind, wait for the line to rest, steer a chosen fish onto the falling hook and pick rows
 * of the options menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 2, fishing: the fish (Enemy) joined with GameCanvas and Chaser, played in-process. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FishingTest {
    private static MaiAnTiem midlet;
    private static GameCanvas game;
    /**
     * The canvas's player; it must be read again whenever game is replaced, as t6 does after
     * continuing.
     */
    private static Chaser hero;

    @BeforeClass
    public static void startStage2() throws Exception {
        midlet = GameHarness.start();
        game = GameHarness.continueAt(midlet, 2);
        hero = game.player;
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }



    /**
     * Reads one numeric field by name from every fish, in array order, so that two snapshots taken
     * apart in time can be compared with Arrays.equals.
     */
    static int[] fishValues(String name) {
        return Arrays.stream(game.fishes).mapToInt(f -> GameHarness.num(f, name)).toArray();
    }

    /**
     * Returns the lowest index with that kind; if there is none it throws AssertionError, which
     * fails the test instead of handing back -1.
     */
    static int firstOfKind(int kind) {
        for (int i = 0; i < game.fishes.length; i++) {
            if (game.fishes[i].kind == kind) {
                return i;
            }
        }
        throw new AssertionError("no fish of kind " + kind);
    }

    static void lineAtRest() {
        // The line counts as at rest when nothing is hooked (nearbyIndex -1), jumpState is 0 and
        // the hero's state is 0. hook waits for this so that DOWN starts a fresh drop.
        GameHarness.waitUntil("line at rest", () -> hero.nearbyIndex == -1 && GameHarness.num(hero, "jumpState") == 0
                && hero.state == 0);
    }

    /**
     * Drops the line with DOWN and keeps the given fish across the falling hook, sweeping it so its
     * hit strip crosses the hook point whatever its kind and facing, until it bites.
     */
    static void hook(int index) {
        lineAtRest();
        Enemy fish = game.fishes[index];
        GameHarness.press(GameHarness.DOWN);
        // This is a one-element array so that the lambda can advance the counter between polls.
        int[] sweep = {0};
        GameHarness.waitUntil("fish " + index + " bites", () -> {
            // waitUntil polls every 20 ms, so the fish is moved once per poll until some fish
            // bites.
            if (hero.nearbyIndex != -1) {
                return true;
            }
            int w = fish.sprite.getWidth();
            // The x offset cycles through 0 to w-1 behind drawX, so over w polls every column of
            // the sprite passes drawX. For example, with w = 20 the offsets run 0, 1, …, 19, 0.
            // The sprite's vertical centre is placed 8 pixels below drawY.
            fish.setPosition(hero.drawX - sweep[0]++ % w, hero.drawY + 8 - fish.sprite.getHeight() / 2);
            return false;
        });
        // Fails if another fish swam onto the hook first.
        assertEquals(index, hero.nearbyIndex);
    }

    /** Picks row `row` of the in-game options menu (SOFT_RIGHT, then DOWN until it is selected). */
    static void optionsMenu(int row) {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // Presses DOWN at most four times and stops as soon as selectedIndex equals row. If row is
        // never reached, FIRE still picks whatever is selected.
        for (int i = 0; i < 4 && GameHarness.num(game.menu, "selectedIndex") != row; i++) {
            GameHarness.press(GameHarness.DOWN);
            // Waits for pendingKey to return to 0, so the next read of selectedIndex already
            // reflects this press.
            GameHarness.waitUntil("key taken", () -> GameHarness.num(game.menu, "pendingKey") == 0);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void t1_stagePlays_fishSwimOnlyInPlay_arrowsMove_downDropsLine() {
        assertEquals(2, game.stage);
        // Fish positions are sampled 300 ms apart; at least one must change.
        int[] x0 = fishValues("posX");
        GameHarness.sleep(300);
        assertFalse("fish swim", Arrays.equals(x0, fishValues("posX")));

        int rest = hero.drawY;
        GameHarness.press(GameHarness.DOWN);
        // The first energy spent with no HP potion opens the "buy HP" dialog: the fish stop.
        GameHarness.waitUntil("dialog 6", () -> game.getDialogChoice() == 6);
        // While the dialog is open no fish's tick may advance.
        int[] ticks = fishValues("tick");
        GameHarness.sleep(300);
        assertTrue("no fish update while a dialog is open", Arrays.equals(ticks, fishValues("tick")));
        GameHarness.answerNo(game);
        // After "No" the drop goes on: drawY must get more than 30 pixels below where it rested.
        GameHarness.waitUntil("line goes down", () -> hero.drawY > rest + 30);

        int x = hero.posX;
        GameHarness.hold(GameHarness.RIGHT, 400);
        assertTrue("right moves", hero.posX > x);
        x = hero.posX;
        GameHarness.hold(GameHarness.LEFT, 400);
        assertTrue("left moves", hero.posX < x);
    }

    @Test
    public void t2_hookedFishIsReeledUpAndCounted() {
        // Kind 5 always shows frame 1 of its sheet, where the emulator's pixel-level test threw.
        int index = firstOfKind(5);
        lineAtRest();
        int caught = game.hud.getCount(30);
        hook(index);
        // State 1 is the bitten fish hanging on the line. Then the count of item 30 must grow by
        // exactly one and the line must be free again.
        GameHarness.waitUntil("bitten fish hangs on the hook", () -> GameHarness.num(game.fishes[index], "state") == 1);
        GameHarness.waitUntil("reeled up and counted",
                () -> game.hud.getCount(30) == caught + 1 && hero.nearbyIndex == -1);
        assertEquals("respawned swimming", 0, GameHarness.num(game.fishes[index], "state"));
        assertTrue(GameHarness.shown(game, "+1 "));
    }

    @Test
    public void t3_hookedSharkDragsHeroAndDrainsEnergyUntilAnEdgeBreaksTheHold() {
        int index = firstOfKind(11);
        Enemy shark = game.fishes[index];
        int health = GameHarness.num(hero, "health");
        hook(index);
        GameHarness.waitUntil("hero held by the shark", () -> hero.state == 1);
        // While the shark holds the hero, the anchor sprite is hidden.
        assertFalse(hero.anchor.isVisible());
        // Keep the shark mid-sea for over 100 frames: two energy points drain, the hero follows.
        int energy = GameHarness.num(hero, "energy");
        int frames = game.frameCount + 110;
        // Pins the shark at x = 250 every 15 ms for 110 frames, keeping its own y, so that the
        // hero is pulled toward that point.
        while (game.frameCount < frames) {
            shark.setPosition(250, GameHarness.num(shark, "posY"));
            GameHarness.sleep(15);
        }
        // Allows up to the hero's width plus 20 pixels between the hero and the shark's x.
        assertTrue("hero dragged along", Math.abs(hero.posX - 250) <= hero.width + 20);
        assertTrue("energy drains", GameHarness.num(hero, "energy") < energy);
        // State 4 is the hold breaking; the shark is no longer pinned, so this can take long,
        // hence the 30-second limit.
        GameHarness.waitUntil("hold breaks at an edge", () -> hero.state == 4, 30000);
        assertEquals(-1, hero.nearbyIndex);
        // The hero must end at the left bound, 0, or at the right bound, mapWidth minus the hero's
        // width.
        assertTrue(hero.posX == 0 || hero.posX == game.mapWidth - hero.width);
        assertEquals(health - 4, GameHarness.num(hero, "health"));
        GameHarness.waitUntil("hero recovers", () -> hero.state == 0);
    }

    @Test
    public void t4_reeledBombFishStunsAndHurtsHero() {
        int health = GameHarness.num(hero, "health");
        hook(firstOfKind(12));
        GameHarness.waitUntil("bomb fish lands beside the hero", () -> hero.state == 2);
        GameHarness.waitUntil("its attack stuns", () -> hero.state == 3);
        // The bomb fish costs exactly 11 health, as measured from before the hook.
        assertEquals(health - 11, GameHarness.num(hero, "health"));
        GameHarness.waitUntil("stun wears off", () -> hero.state == 0, 30000);
    }

    @Test
    public void t5_storyFormStopsFishTimerAndBackRestartsIt() {
        // The old Timer is kept so that the test can probe whether it was cancelled.
        Timer before = game.timer;
        optionsMenu(1);
        GameHarness.waitUntil("story form", () -> GameHarness.current() instanceof StoryForm);
        try {
            // Timer.schedule throws IllegalStateException on a cancelled timer, so reaching fail
            // means the fish timer was still live.
            before.schedule(new TimerTask() {
                public void run() {
                }
            }, 1000);
            fail("fish timer still running behind the story form");
        } catch (IllegalStateException expected) {
        }
        // A reader's pause: the old loop ends (its exit cancels game.timer, whichever it is by then).
        GameHarness.waitUntil("old game loop ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getMethodName().equals("run")
                        && e.getClassName().equals("GameCanvas"))));
        Displayable form = GameHarness.current();
        // Fires the form's backCommand through the display, as its soft key would.
        GameHarness.display().commandAction((Command) GameHarness.get(form, "backCommand"), form);
        GameHarness.waitForPlay(midlet);
        // Coming back must create a new Timer; the old one stays cancelled.
        assertNotEquals(before, game.timer);
        int[] ticks = fishValues("tick");
        GameHarness.sleep(300);
        assertFalse("fish swim again", Arrays.equals(ticks, fishValues("tick")));
    }

    @Test
    public void t6_mainMenuSavesAndStopsFishAndContinueRestoresThem() {
        // Row 3 of the options menu leaves for the main menu; the later loop selects index 1 and
        // FIRE continues.
        optionsMenu(3);
        MenuCanvas menu = midlet.sunnetcanvas;
        GameHarness.waitUntil("main menu", () -> GameHarness.current() == menu);
        int[] ticks = fishValues("tick");
        GameHarness.sleep(300);
        assertTrue("fish stop with the game", Arrays.equals(ticks, fishValues("tick")));
        for (int i = 0; i < 4 && GameHarness.num(menu, "selectedIndex") != 1; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        game = GameHarness.waitForPlay(midlet);
        hero = game.player;
        int[] loaded = fishValues("tick");
        for (int i = 0; i < ticks.length; i++) {
            // Each restored tick must lie in the range from the saved value up to 499 above it,
            // allowing for the frames run after loading.
            assertTrue("fish " + i + " restored", loaded[i] >= ticks[i] && loaded[i] < ticks[i] + 500);
        }
    }

    @Test
    public void t7_threeQuestStepsEndTheStage() {
        QuestPanel quests = game.hud;
        assertEquals(0, quests.step);
        // Defeats fish one at a time until six are counted. Because i stays below 6, i % 11 is i
        // itself, so the kinds run from the current count up to 5.
        for (int i = quests.getCount(30); i < 6; i++) {
            game.fishes[firstOfKind(i % 11)].onDefeated();
        }
        for (int step = 1; step <= 2; step++) {
            int next = step;
            GameHarness.waitUntil("step " + step, () -> quests.step == next && game.transitionTimer == 0);
            // Each requirement's row is read as how many to catch (step + 1) and col - 7 as the
            // fish kind to defeat.
            for (GridCell wanted : (GridCell[]) GameHarness.get(quests, "requirements")) {
                assertEquals(step + 1, wanted.row);
                for (int n = 0; n < wanted.row; n++) {
                    game.fishes[firstOfKind(wanted.col - 7)].onDefeated();
                }
            }
        }
        GameHarness.waitUntil("stage 3 story", () -> game.stage == 3 && game.state == 0);
    }
}
