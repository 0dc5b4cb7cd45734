/*
 * Slide-up menu of four rows drawn as a tiled layer with text labels on top. setKey stores one
 * key, and each paintMenu call handles that key (move the selection, toggle help, show the story,
 * or save and pass control to the game), clears it, then moves the menu 10 pixels toward its goal
 * and draws it. show must be called before the menu can rise, and paintMenu returns true once the
 * menu sits fully below the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

// Menu tùy chọn trượt lên từ cạnh dưới màn hình trong trò chơi
public final class OptionsMenu {
	/**
	 * Selected row, kept in 0 to 3 by wraparound in paintMenu.
	 */
	private byte selectedIndex;
	private int menuY;
	private int menuX, menuTargetY;
	private boolean actionPending = false, showing = false;
    public String labels[] = {
        "BẬT TRỢ GIÚP", "CỐT TRUYỆN", "ÂM THANH", "MENU CHÍNH"
    };
    private TiledLayer menuLayer;
    private int pendingKey;
	private GameCanvas game;
	public boolean helpOn = false;
	
	public OptionsMenu(GameCanvas game) {
		this.game = game;
		// One column of four 83 by 20 tiles, where tile 1 marks the selected row and tile 2 marks
		// the others.
		menuLayer = new TiledLayer(1, 4,
				ResourceLoader.loadImage("/image/t12.png"), 83, 20);
		final int [][] cell = { {1}, {1}, {1}, {1} };
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 1; j++)
				menuLayer.setCell(j, i, cell[i][j]);
		updateCursor();
	}
	
	/**
	 * Only the last key set before a paintMenu call is handled, and paintMenu resets it to 0
	 * afterwards.
	 */
	public final void setKey(int key) {
		pendingKey = key;
	}
	
	public final void show() {
		showing = true;
		menuX = game.screenWidth - menuLayer.getWidth();
		menuY = game.screenHeight;
		// The goal leaves a 40-pixel gap above the bottom edge, so a screen 320 high and a layer
		// 80 high give 200.
		menuTargetY = game.screenHeight - (10<<2) - menuLayer.getHeight();
	}
	
	private void updateCursor() {
		for (int i = 0; i < 4; i++)
			if (i == selectedIndex)
				menuLayer.setCell(0, i, 1);
			else
				menuLayer.setCell(0, i, 2);
	}
	
	public final boolean paintMenu(Graphics g) {
		// Xu ly phim
		if (pendingKey == -202) {
			showing = false;
			actionPending = false;
		} else
		if (pendingKey == 221 || pendingKey == 202) {
			// Moving up from row 0 wraps to row 3.
			if (selectedIndex == 0)
				selectedIndex = 3;
			else
				selectedIndex--;
			updateCursor();
		} else
		if (pendingKey == 222 || pendingKey == 208) {
			// Moving down wraps by modulo, so row 3 becomes (3+1)%4 = 0.
			selectedIndex = (byte) ((selectedIndex +1)%4);
			updateCursor();
		} else
		if (pendingKey == 225 || pendingKey == 205) {
			actionPending = !actionPending;
			switch (selectedIndex) {
			case 0: // Bat/Tat Tro Giup
				// labels[0] is rewritten so the next draw shows the opposite action.
				helpOn = !helpOn;
				if (helpOn)
					labels[0] = "TẮT TRỢ GIÚP";
				else
					labels[0] = "BẬT TRỢ GIÚP";
				actionPending = false;
				break;
			case 1: // Cot Truyen
				game.showDialogText(selectedIndex, "CỐT TRUYỆN");
				actionPending = false;
				break;
			case 2: // Am Thanh
				game.saveGame();
				actionPending = false;
				game.handleMenuAction(2);
				break;
			case 3: // Menu Chinh
				game.saveGame();
				actionPending = false;
				game.state = 1;
				game.handleMenuAction(1);
				break;
			}
		}
		
		// Ve
		pendingKey = 0;
		// Each call moves 10 pixels and is clamped, so going from 320 to a goal of 200 takes 12
		// calls.
		if (showing)
			menuY = Math.max(menuY - 10, menuTargetY);
		else
			menuY = Math.min(menuY + 10, game.screenHeight);
		menuLayer.setPosition(menuX, menuY);
		menuLayer.paint(g);
		for (int i = 0; i < 4; i++)
			TextRenderer.draw(g, labels[i], 1,
					0, 3,
					menuX + 41, menuY + i*20 + 2);
		
		// True only when the menu has fully slid off the bottom.
		return (menuY==game.screenHeight);
	}
}
