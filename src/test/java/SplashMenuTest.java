/*
 * Checks that the splash screen's fade draws its rings and then gives the display to the menu
 * canvas, where the right soft key moves the screen state from 1 to 0. One MIDlet is started
 * before the class's tests and stopped after them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SplashMenuTest {
    private static MaiAnTiem midlet;

    @BeforeClass
    public static void startGame() {
        midlet = GameHarness.start();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void splashHandsOverToSoundScreenThenMainMenu() throws Exception {
        assertSame(MaiAnTiem.sunnetflash, GameHarness.current());
        GameHarness.waitUntil("the fade draws its inner ring too", () -> {
            int[] sizes = MaiAnTiem.sunnetflash.ringSizes;
            // The inner ring counts only once it is drawn, at 30 less than the outer ring, so an
            // outer ring of 90 needs an inner one of 60.
            return MaiAnTiem.sunnetflash.ringStep == 0 && sizes[1] > 0 && sizes[1] == sizes[0] - 30;
        });
        GameHarness.waitUntil("splash gives way to the menu canvas",
                () -> GameHarness.current() == midlet.sunnetcanvas);
        // The splash's animation must have stopped once the menu has the display.
        assertEquals(false, MaiAnTiem.sunnetflash.animating);
        assertEquals(1, GameHarness.num(midlet.sunnetcanvas, "screenState"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameHarness.num(midlet.sunnetcanvas, "screenState"));
    }
}
