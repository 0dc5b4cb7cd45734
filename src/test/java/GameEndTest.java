/*
 * Plays out stage 5 until the end text, enters a name in the name form and checks that it reaches
 * the MARK record store and the menu's high-score screen. It then leaves the MIDlet through the
 * main menu. The two tests share one MIDlet and run in name order: s2 begins on the main menu
 * where s1 leaves it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The end of the last stage, the high-score table, leaving the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEndTest {
    private static MaiAnTiem midlet;

    @BeforeClass
    public static void startGame() {
        midlet = GameHarness.start();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }


    /** Runs the only command of the current form, as its soft key does on the phone. */
    static void runCommand() throws Exception {
        // getCommands is called by reflection with setAccessible, and the first entry of the
        // Vector it returns is run.
        Displayable form = GameHarness.current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        GameHarness.display().commandAction((Command) ((Vector<?>) commands.invoke(form)).get(0), form);
        // The barrier lets the command's work on the display thread finish before the caller
        // checks the next screen.
        GameHarness.barrier();
    }

    @Test
    public void s1_lastStageEndsInNameFormAndHighScoreTable() throws Exception {
        GameCanvas game = GameHarness.continueAt(midlet, 5);
        // Stage 5's quest code: each step ends when hud.tick() reaches its target (8, 10, 12).
        for (int target : new int[] {8, 10, 12}) {
            // Before ticking each step, waits until the game is in play with no transition
            // running.
            GameHarness.waitUntil("step in play", () -> game.state == 1 && game.transitionTimer == 0);
            for (int i = 0; i < target; i++) {
                game.hud.tick();
            }
        }
        GameHarness.waitUntil("end text", () -> game.stage == 6 && game.state == 0 && game.transitionTimer == 0);
        // Presses FIRE up to ten times, 100 ms apart, paging through the end text until the name
        // form is current.
        for (int page = 0; page < 10 && !(GameHarness.current() instanceof NameInputForm); page++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.sleep(100);
        }
        Form form = (Form) GameHarness.current();
        assertTrue(form instanceof NameInputForm);
        ((TextField) form.get(0)).setString("Tiem");
        runCommand(); // "Xong"
        assertSame(midlet.sunnetcanvas, GameHarness.current());
        RecordStore marks = RecordStore.openRecordStore("MARK", false);
        // Record 1 of MARK must begin with the name, read back as modified UTF-8 with readUTF.
        assertEquals("Tiem", new DataInputStream(new ByteArrayInputStream(marks.getRecord(1))).readUTF());
        marks.closeRecordStore();

        ((String[]) GameHarness.get(midlet.sunnetcanvas, "highScoreNames"))[0] = "---"; // the table reads MARK
        GameHarness.press(GameHarness.DOWN); // CHƠI TIẾP -> ĐIỂM CAO
        GameHarness.press(GameHarness.FIRE);
        // screenState 2 is the high-score table; SOFT_RIGHT then returns it to 0.
        assertEquals(2, GameHarness.get(midlet.sunnetcanvas, "screenState"));
        assertEquals("Tiem", ((String[]) GameHarness.get(midlet.sunnetcanvas, "highScoreNames"))[0]);
        // The first entry must also carry a time above 0.
        assertTrue(((long[]) GameHarness.get(midlet.sunnetcanvas, "highScoreTimes"))[0] > 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameHarness.get(midlet.sunnetcanvas, "screenState"));
    }

    @Test
    public void s2_moreGamesEndsTheMidlet() throws Exception {
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN); // GAME KHÁC
        GameHarness.display().keyPressed(GameHarness.FIRE); // no barrier: the display goes away
        GameHarness.waitUntil("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
