import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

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

    private static int screenState() throws Exception {
        Field field = MenuCanvas.class.getDeclaredField("screenState");
        field.setAccessible(true);
        return field.getInt(midlet.sunnetcanvas);
    }

    @Test
    public void splashHandsOverToSoundScreenThenMainMenu() throws Exception {
        assertSame(MaiAnTiem.sunnetflash, GameHarness.current());
        GameHarness.waitUntil("splash gives way to the menu canvas",
                () -> GameHarness.current() == midlet.sunnetcanvas);
        assertEquals(false, MaiAnTiem.sunnetflash.animating);
        assertEquals(1, screenState());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, screenState());
    }
}
