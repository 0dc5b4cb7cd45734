/*
 * Starts the real MIDlet in MicroEmulator with a no-UI display component, a J2SE input method, a
 * font manager and a device display, all handed out by one hand-built EmulatorContext. Tests then
 * drive the game through the current MIDlet's DisplayAccess. Each key press is followed by
 * barrier, which waits for the display thread's serial queue, while waitUntil polls conditions
 * that the game's own threads make true. continueAt seeds the save record stores before using the
 * menu keys. Field access by name reaches private state, and stop disposes the emulator so the
 * next test class can start a fresh one.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the real MaiAnTiem MIDlet inside MicroEmulator with no window, at 240x320, and presses
 * the phone's keys as a player would. One start per test class.
 */
final class GameHarness {
    /**
     * Key codes handed straight to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameHarness() {
    }

    static MaiAnTiem start() {
        final DisplayComponent component = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        // A one-element array, so the anonymous context can return the display that is built after
        // it and needs it.
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return MaiAnTiem.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        Common common = new Common(context);
        // Arguments: record stores held in memory, the system class loader, a resizable 240x320
        // device and the MIDlet class to run.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "MaiAnTiem")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Start-up counts as done only once the current MIDlet is MaiAnTiem and its menu canvas
        // exists.
        waitUntil("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof MaiAnTiem
                && ((MaiAnTiem) MIDletBridge.getCurrentMIDlet()).sunnetcanvas != null);
        return (MaiAnTiem) MIDletBridge.getCurrentMIDlet();
    }

    static GameCanvas continueAt(MaiAnTiem midlet, int stage) throws Exception {
        return continueAt(midlet, stage, 0);
    }

    /**
     * Plays from the menu into the given stage and quest step: writes them into MAT_STAGE with the
     * SAVED marker, as saveGame would, and picks "CHƠI TIẾP" (continue). Returns the game canvas
     * once the stage is loaded and in play.
     */
    static GameCanvas continueAt(MaiAnTiem midlet, int stage, int step) throws Exception {
        RecordStore store = RecordStore.openRecordStore("MAT_STAGE", true);
        byte[] record = {(byte) stage, (byte) step};
        // The first run adds record 1; later runs overwrite it, so the record is always the two
        // bytes stage and step.
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, 2);
        } else {
            store.setRecord(1, record, 0, 2);
        }
        store.closeRecordStore();
        // The SAVED store is only created and closed; its contents are never written.
        RecordStore.openRecordStore("SAVED", true).closeRecordStore();
        waitUntil("menu shown", () -> current() == midlet.sunnetcanvas);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        return waitForPlay(midlet);
    }

    /** Waits until a game canvas has finished loading its stage and is in play. */
    static GameCanvas waitForPlay(MaiAnTiem midlet) {
        // Loading a stage can be slow, so this wait allows 30 seconds instead of the default 20.
        waitUntil("stage loaded and in play", () -> midlet.canvas != null && midlet.canvas.state == 1
                && midlet.canvas.transitionTimer == 0 && current() == midlet.canvas, 30000);
        return midlet.canvas;
    }

    static void stop() {
        Common.dispose();
        MIDletBridge.clear();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Runs the barrier first, so that a screen change queued by earlier calls is already current.
     */
    static Displayable current() {
        barrier();
        return display().getCurrent();
    }

    /** Waits until the display thread has run what was queued before. */
    static void barrier() {
        Display display = display().getDisplay();
        // Two rounds: the second marker also waits for anything the first round's queued work put
        // on the queue.
        for (int i = 0; i < 2; i++) {
            final Object lock = new Object();
            final boolean[] done = {false};
            display.callSerially(() -> {
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            });
            synchronized (lock) {
                long end = System.currentTimeMillis() + 5000;
                // Each round gives up silently after 5 seconds, so barrier bounds the wait but
                // never fails.
                while (!done[0] && System.currentTimeMillis() < end) {
                    try {
                        lock.wait(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Press and release go out back to back; a held key needs hold instead.
     */
    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        barrier();
    }

    /** Presses a key and keeps it down for the given time, as a held arrow. */
    static void hold(int key, long millis) {
        // The barrier after the press makes the game see the key down before the sleep starts
        // counting.
        display().keyPressed(key);
        barrier();
        sleep(millis);
        display().keyReleased(key);
        barrier();
    }

    /** Reads a field by name, private ones too, declared in the object's class or a superclass. */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object owner, String name) {
        // Going through Number lets byte, short, int and long fields all be read as int.
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // Walks up from the object's runtime class, so a field in a subclass hides one with the
        // same name above it. The search throws at the top of the hierarchy.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Answers "Không" to an open yes/no dialog (RIGHT, then FIRE once the choice has moved). */
    static void answerNo(GameCanvas game) {
        press(RIGHT);
        // Waits for yesSelected to turn false, so FIRE answers "No" and not "Yes".
        waitUntil("no selected", () -> !(Boolean) get(game, "yesSelected"));
        press(FIRE);
        waitUntil("dialog closed", () -> game.getDialogChoice() == -1);
    }

    /** Whether a floating message is queued or on screen. */
    static boolean shown(GameCanvas game, String text) {
        // The text must match exactly, in either array.
        return Arrays.asList((String[]) get(game, "floatTexts")).contains(text)
                || Arrays.asList((String[]) get(game, "messageQueue")).contains(text);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // Waits 20 seconds by default.
        waitUntil(what, condition, 20000);
    }

    static void waitUntil(String what, BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        // The condition is checked at least once and then every 20 ms; past the deadline an
        // AssertionError names what was awaited.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            sleep(20);
        }
    }
}
