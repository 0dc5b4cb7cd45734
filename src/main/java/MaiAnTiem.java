/*
 * MIDlet entry point for the game. On start it shows an animation canvas, creates a menu canvas
 * and hands it this MIDlet, and starts a MIDI player. On destroy it saves a game that is still
 * running, drops the game canvas, runs the collector and tells the platform it has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MaiAnTiem extends MIDlet
{
    public static AnimationCanvas sunnetflash;
    public MenuCanvas sunnetcanvas;
    public GameCanvas canvas;
    public Display display;
    public int musiclevel = 5;
    MidiPlayer soundManager;

    public void startApp()
    {
        display = Display.getDisplay(this);
        sunnetflash = new AnimationCanvas(this);
        sunnetcanvas = new MenuCanvas();

        sunnetcanvas.setMidlet(this);
        // The animation canvas is what appears first; the menu canvas is only created and linked
        // to the MIDlet here, not shown.
        display.setCurrent(sunnetflash);

        soundManager = new MidiPlayer(true);
    }

    public void pauseApp()
    {
        Runtime.getRuntime().gc();
    }

    public void destroyApp(boolean unconditional)
    {
        try
        {
            // A save happens only when a game canvas exists and reports running. Any exception
            // from saving is swallowed so that notifyDestroyed is still reached.
            if (canvas != null && canvas.isRunning())
            {
                canvas.saveGame();
            }
        }
        catch (Exception e)
        {
        }

        canvas = null;
        Runtime.getRuntime().gc();
        notifyDestroyed();
    }

    public void dumpMap()
    {
        int[] mapSlice = new int[80 * 88];
        ResourceLoader.readIntList("/file/map_1", mapSlice);
        String result = "";
        int blockIndex = 0;

        for (int i = 0; i < mapSlice.length; i++)
        {
            result += mapSlice[i];

            if (i % 88 == 87 && i > 0)
            {
                result += "\n";
            }
            else
            {
                result += ",";
            }

            if (i % (88 * 10) == (88 * 10) - 1 && i > 0)
            {
                result += "\n\n" + blockIndex + "\n";
                blockIndex++;
            }
        }
    }
}
