/*
 * Runs the title screens: a five-row scrolling main menu, a music-volume screen and a high-score
 * table, selected by screenState 0, 1 and 2 and drawn in paint. keyPressed maps each key through
 * DeviceProfile, changes the selection, the volume or the screen, and repaints, while a 100 ms
 * timer task started in the constructor keeps running until a game begins. Starting or continuing
 * a game cancels that timer and hands over to a new GameCanvas. onGameOver restarts the timer,
 * checks the time against the five stored in the MARK record store, and routes a qualifying time
 * through NameInputForm to saveHighScore. paint and keyPressed read midlet, so setMidlet must be
 * called first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuCanvas extends Canvas {
    private Image menuImage = null;
    private int textColor = 0;
    /**
     * Starts at 1, so the first screen drawn is the volume screen.
     */
    private int screenState = 1;
    private int selectedIndex = 0;
    /**
     * 0 selects the English item list; any other value selects the Vietnamese one.
     */
    private int menuMode = 1;
    /**
     * Index of the item in the top row. Five rows are shown, so it ranges from 0 to
     * currentItems.length - 5, which is 1 for six items.
     */
    private int scrollOffset = 0;
    private String[] currentItems;
    
    private String[] menuItemsVi = new String[]{
        "VÁN MỚI", "CHƠI TIẾP", "ĐIỂM CAO", "ÂM THANH", "GAME KHÁC", "THOÁT"
    };
    private String[] menuItemsEn = new String[]{
        "NEW GAME", "CONTINUE", "HIGH SCORE", "MUSIC", "MORE GAME", "EXIT"
    };

    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private MaiAnTiem midlet;
    private byte[] textBuffer;
    /**
     * False makes the next paint start the background music if the volume is not zero; paint sets
     * it back to true either way.
     */
    boolean musicStarted = true;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Chooses where the volume screen's exit key leads: the main menu when true, or a new
     * GameCanvas that loads progress when false.
     */
    private boolean fromMainMenu = true;

    /**
     * Slots 0 to 4 hold the table, and slot 5 holds the newest time and name until saveHighScore
     * sorts them in.
     */
    private String[] highScoreNames = new String[] {
        "---","---","---","---","---","---"
    };
    private long[] highScoreTimes = new long[] {
        0,0,0,0,0,0
    };

    public MenuCanvas() {
        setFullScreenMode(true);
        timer = new Timer();
        timerTask = new CanvasRepaintTask(this);
        timer.schedule(timerTask, 0, 100);
    }

    /**
     * A cancelled Timer cannot take new tasks, so a new Timer and task are built; this canvas is
     * then made current again.
     */
    public final void restartTimer() {
        try {
            timer.cancel();
        } catch (Exception e) { }
        timer = new Timer();
        timerTask = new CanvasRefreshTask(this);
        timer.schedule(timerTask, 0, 100);
        midlet.display.setCurrent(this);
    }

    public final void setMidlet(MaiAnTiem midlet) {
        this.midlet = midlet;
    }

    protected final void paint(Graphics graphics) {
        if (!musicStarted) {
        	MidiPlayer player = midlet.soundManager;
        	String musicPath = "/sound/backgr.mid";
        	if (player.volume != 0) {
                player.resourcePath = musicPath;
                player.play();
        	}			
			musicStarted = true;
		}
        
        graphics.setColor(268435455);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        int tableWidth;
        int menuHeight;

        if (screenState == 0) {
        	if (menuImage == null) {
	            menuImage = ResourceLoader.loadImage("/image/menu.png");
	        }
	        
            if (menuImage != null) {
                // The 160-pixel offsets center the image when it is 320 by 320 pixels.
                graphics.drawImage(menuImage, canvasWidth / 2 - 160, canvasHeight / 2 - 160, 0);
            }
            canvasWidth = getWidth();
            // Top of the list: half the height left after five medium-font lines, minus 35.
            menuHeight = (getHeight() - largeFont.getHeight() * 5) / 2 - 35;

            
            if(menuMode == 0){
            	 currentItems = menuItemsEn;
            } else 
               	 currentItems = menuItemsVi;
            
            graphics.setFont(smallFont);
            // Draws items scrollOffset to scrollOffset + 4, 16 pixels apart; the selected item
            // gets color index 1 and the others 3.
            for (int i = scrollOffset; i < scrollOffset + 5; i++) {
                if (selectedIndex == i) {
                    textColor = 1;
                } else {
                    textColor = 3;
                }
                textBuffer = new byte[currentItems[i].length()];
                TextRenderer.encode(currentItems[i], textBuffer);
                TextRenderer.drawText(graphics, textBuffer, 0, currentItems[i].length(), (byte)0, textColor, getWidth() / 2, menuHeight - 6 + (i - scrollOffset << 4));
            }
            Runtime.getRuntime().gc();
        } else if (screenState == 1) {
            int width = getWidth();
            canvasHeight = getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, canvasHeight);
            TextRenderer.draw(graphics, "Âm thanh", 1, 1, 2, width / 2, canvasHeight / 2 - 20);
            graphics.setColor(16777215);
            graphics.fillRect(20, canvasHeight / 2 - 20, width - 40, 5);
            graphics.setColor(16711680);
            // The fill scales with musiclevel over 0..10; at width 240 and level 5 it covers 100
            // of the 200 bar pixels.
            graphics.fillRect(20, canvasHeight / 2 - 20, midlet.musiclevel * (width - 40) / 10, 5);
            graphics.setColor(65280);
            graphics.drawRect(20, canvasHeight / 2 - 20, width - 40, 5);
            TextRenderer.draw(graphics, "Tắt", 1, 1, 4, width / 2, canvasHeight);
            TextRenderer.draw(graphics, "Xong", 2, 1, 0, width, canvasHeight);
		} else {
            tableWidth = getWidth();
            menuHeight = getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, tableWidth, menuHeight);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);
            graphics.setColor(16777215);
            graphics.drawString("Quay lại", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawString("Tên", 5, 5, 0);
            graphics.drawString("Thời gian", getWidth() / 2, 5, 0);
            for (int i = 0; i < 5; i++) {
                graphics.drawString(highScoreNames[i], 5, 5 + font.getHeight() * (i + 1), 0);
                long time = highScoreTimes[i];
                String str = "";
                // Times are in milliseconds and minutes are not zero-padded; 3,725,000 ms gives
                // 3725 s, printed as "1:2:5s".
                long seconds = time / 1000;
                if (seconds >= 3600) {
                    str = new StringBuffer().append(str).append(seconds / 3600).append(":").toString();
                    seconds %= 3600;
                }
                if (seconds >= 60) {
                    str = new StringBuffer().append(str).append(seconds / 60).append(":").toString();
                }
                str = new StringBuffer().append(str).append(seconds % 60).append("s").toString();
                graphics.drawString(str, getWidth() / 2, 5 + font.getHeight() * (i + 1), 0);
            }
        }
        // timer is null only after handleMenuSelect has started or continued a game, so the image
        // reference is dropped then.
        if (timer == null) {
            menuImage = null;
        }
    }

    public final void showSettings() {
        fromMainMenu = false;
        screenState = 1;
        // The music flag is cleared only when sound is on, since paint would not play anything at
        // zero volume.
        if (midlet.soundManager.volume > 0) {
            musicStarted = false;
        }
		
        repaint();
    }

    public final void showMainMenu() {
        fromMainMenu = true;
        screenState = 0;
        if (midlet.soundManager.volume > 0) {
            musicStarted = false;
        }
        repaint();
    }

    protected final void keyPressed(int keyCode) {
    	int key = DeviceProfile.getInstance().translateKey(keyCode);
        // On the score table only key -202 acts, returning to the main menu.
        if (screenState == 2) {
            if (key == -202) {
                screenState = 0;
            }
            return;
        } else if (screenState == 1) {
			
            switch(key) {
                default:
                    break;
                case 223:
                	// Keys 223 and 224 step musiclevel down and up within 0..10, and key 225 sets
                	// it to 0; each change is passed to setVolume at once.
                	midlet.musiclevel = Math.max(midlet.musiclevel - 1, 0);
                    midlet.soundManager.setVolume(midlet.musiclevel);
                    break;
                case 224:
                	midlet.musiclevel = Math.min(midlet.musiclevel + 1, 10);
                    midlet.soundManager.setVolume(midlet.musiclevel);
                    break;
                case -202:
                    // If settings were opened outside the main menu, leaving them builds a new
                    // GameCanvas and calls loadProgress.
                    if (fromMainMenu) {
                        screenState = 0;
                    } else {
                        midlet.canvas = new GameCanvas(midlet);
                        midlet.canvas.loadProgress();
                    }
                    if (midlet.musiclevel > 0) {
                        musicStarted = false;
                    }
                    break;
                case 225:
                	midlet.musiclevel = 0;
                    midlet.soundManager.setVolume(midlet.musiclevel);
                    break;
            }
			
            repaint();
            return;
        }
        switch (key) {
            case -203:
            case 225:
                handleMenuSelect();
                repaint();
                return;
            case 221:
                // Moving up from the first item wraps to the last one and scrolls it onto the
                // bottom row, so scrollOffset becomes 1 for six items.
                if (selectedIndex > 0) {
                    if (scrollOffset == selectedIndex) {
                        scrollOffset--;
                    }
                    selectedIndex--;
                } else {
                    selectedIndex = currentItems.length - 1;
                    scrollOffset = currentItems.length - 5;
                }
                repaint();
                return;
            case 222:
                if (selectedIndex < currentItems.length - 1) {
                    // Moving down from the bottom row scrolls by one, and moving past the last
                    // item wraps to the top with the scroll reset.
                    if (selectedIndex == scrollOffset + 4) {
                        scrollOffset++;
                    }
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
                repaint();
                return;
            // On the main menu these keys only repaint.
            case 223:
                repaint();
                return;
            case 224:
                repaint();
                return;
            case -202:
                repaint();
                return;
            case -201:
                repaint();
                return;
        }
    }

    /**
     * Puts time into slot 5 and loads the stored five names and times into slots 0 to 4. It
     * returns true when any stored time is larger or zero, or when the store cannot be read, as on
     * a first run. A time of 0 skips the read and returns false.
     */
    private boolean isHighScore(long time) {
        boolean isHigh = false;
        highScoreTimes[5] = time;
        try {
            RecordStore rm = RecordStore.openRecordStore("MARK", false);
            ByteArrayInputStream bis = new ByteArrayInputStream(rm.getRecord(1));
            DataInputStream dis = new DataInputStream(bis);
            if (time != 0) {
                for (int i = 0; i < 5; i++) {
                    highScoreNames[i] = dis.readUTF();
                    highScoreTimes[i] = dis.readLong();
                    if (highScoreTimes[i] > time || highScoreTimes[i] == 0) {
                        isHigh = true;
                    }
                }
            }
            rm.closeRecordStore();
        } catch (Exception e) {
            isHigh = true;
        }
        return isHigh;
    }

    public final void onGameOver(long finalTime) {
        // Any failure to restart the timer is ignored, so the score check still runs.
        try {
           restartTimer();
        } catch (Exception e) {}
        if (isHighScore(finalTime)) {
            NameInputForm nameForm = new NameInputForm(this, "Tên bạn:", this);
            midlet.display.setCurrent(nameForm);
        }		
    }

    public final void saveHighScore(String name) {
        highScoreNames[5] = name;
        // One pass from slot 5 upward carries the new entry past each slower or empty slot. Times
        // {10, 20, 0, 0, 0} with 15 in slot 5 end as {10, 15, 20, 0, 0}.
        for (int i = 5; i > 0; i--) {
            if (highScoreTimes[i] < highScoreTimes[i - 1] || highScoreTimes[i - 1] == 0) {
                long tmpTime = highScoreTimes[i];
                highScoreTimes[i] = highScoreTimes[i - 1];
                highScoreTimes[i - 1] = tmpTime;
                String tmpName = highScoreNames[i];
                highScoreNames[i] = highScoreNames[i - 1];
                highScoreNames[i - 1] = tmpName;
            }
        }
        try {
            // Deletes the store first so the fresh list becomes record 1, the record isHighScore
            // reads. The first time there is no store to delete.
            try {
                RecordStore.deleteRecordStore("MARK");
            } catch (Exception e) { }
            RecordStore rm = RecordStore.openRecordStore("MARK", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Writes only slots 0 to 4, each as a name followed by a long time, the order
            // isHighScore reads back.
            for (int i = 0; i < 5; i++) {
                dos.writeUTF(highScoreNames[i]);
                dos.writeLong(highScoreTimes[i]);
            }
            rm.addRecord(bos.toByteArray(), 0, bos.size());
            rm.closeRecordStore();
        } catch (Exception e) { }
        // The menu becomes current again even if saving failed.
        midlet.display.setCurrent(this);
    }

    private void handleMenuSelect() {
        // Drops the menu image before any action; paint reloads it on the next main-menu draw.
        menuImage = null;
        switch (selectedIndex) {
            case 0:
            	musicStarted = true;
                try {
                    // Stops the menu timer and the music before the GameCanvas is built, so the
                    // menu stops refreshing in the background.
                    timer.cancel();
                } catch (Exception e) { }
                timerTask = null;
                timer = null;
                midlet.soundManager.stopPlayback();
                Runtime.getRuntime().gc();
                midlet.canvas = new GameCanvas(midlet);
                midlet.canvas.startThread();
                return;
            case 1:
                try {
                    // Continue does nothing unless a SAVED record store exists, because opening it
                    // with create set to false throws when it is absent.
                    RecordStore.openRecordStore("SAVED", false).closeRecordStore();
                } catch (Exception e) {
                    return;
                }
                try {
                    timer.cancel();
                } catch (Exception e) { }
                timerTask = null;
                timer = null;
                musicStarted = true;
                midlet.soundManager.stopPlayback();
                midlet.canvas = new GameCanvas(midlet);
                midlet.canvas.loadProgress();
                return;
            case 2:
                screenState = 2;
                // Passing -1 only loads the stored table so that screen 2 can show it.
                isHighScore(-1);
                return;
            case 3:
                screenState = 1;
                // Clearing the flag restarts the music on the next paint if the volume allows it.
                musicStarted = false;
                return;
            case 4:
                try {
                    midlet.platformRequest("http://portal.example");
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            case 5:
                midlet.destroyApp(true);
        }
    }
}
