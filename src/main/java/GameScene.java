/*
 * Owns the bubble grid, background tiled layers and actors, and rebuilds one LayerManager from
 * them each frame before painting. rebuildLayers occasionally activates a random bubble, sorts the
 * visible actors by their bottom edge, then clears the manager and refills it. Bubbles and back
 * layers go at the bottom and actors are inserted above them. paint then draws that stack through
 * a camera-sized view window. initBubbles must run before addBubble or addBubblesUpTo, since both
 * extend its array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScene {
	private byte elementCount;
	private byte layerCount;
	private GameCanvas game;
	private LayerManager layers;
	private Offset[] drawOrder;
	private Actor[] elements;
	private int visibleCount;
	private TiledLayer[] backLayers;
	public Bubble[] bubbles;
	public byte bubbleCount;
	/**
	 * Grows 10% per bubble with integer truncation: 50 becomes 55, 60, 66, 72, 79 and 86 after the
	 * first six.
	 */
	private int price;
	
	public GameScene(GameCanvas canvas) {
		elementCount = 0;
		layerCount = 0;
		bubbleCount = 0;
		layers = new LayerManager();
		game = canvas;
	}
	
	/**
	 * Counts from 6, the size set by initBubbles. addBubble stops the growth at 30.
	 */
	public final void addBubblesUpTo(int count) {
		for(int j = 6; j < count; j++)
            addBubble();

	}
	
	public final void initBubbles() {
		price = 50;
		bubbles = new Bubble[6];
        bubbleCount = 6;
        for(int i = 0; i < bubbleCount; i++) {
            // Six bubbles per row, 32 pixels apart: i = 7 gives x = 32 + 328 = 360 and y = 32 +
            // 690 = 722.
            bubbles[i] = new Bubble(game, (i % 6 << 5) + 328, (i / 6 << 5) + 690);
            price = (price * 11) / 10;
        }
    
	}
	 
	public final boolean addBubble() {
        if(bubbleCount == 30)
            return false;
        bubbleCount++;
        Bubble oldBubbles[] = bubbles;
        bubbles = new Bubble[bubbleCount];
        for(int i = 0; i < bubbleCount - 1; i++)
            bubbles[i] = oldBubbles[i];

        price = (price * 11) / 10;
        // The new bubble copies its sprites from the previous last bubble.
        bubbles[bubbleCount - 1] = new Bubble(bubbles[bubbleCount - 2], ((bubbleCount - 1) % 6 << 5) + 328, ((bubbleCount - 1) / 6 << 5) + 690);
        return true;
    }


	public final void addBackLayer(TiledLayer tiledlayer) {
		layerCount++;
		if(layerCount > 1) {
			TiledLayer oldLayers[] = backLayers;
			backLayers = new TiledLayer[layerCount];
			for(int i = 0; i < layerCount - 1; i++)
				backLayers[i] = oldLayers[i];

		} else {
			backLayers = new TiledLayer[1];
		}
		backLayers[layerCount - 1] = tiledlayer;
	}


	public final void addElement(Actor actor) {
		elementCount++;
		if(elementCount > 1) {
			Actor oldElements[] = elements;
			elements = new Actor[elementCount];
			for(int i = 0; i < elementCount - 1; i++) {
				elements[i] = oldElements[i];
			}

		} else {
			elements = new Actor[1];
		}
		elements[elementCount - 1] = actor;
			
	}

	public final void rebuildLayers() {
		// Every 100th frame, a roll of 0 to 49 activates a bubble only if it is below bubbleCount
		// - 1, so more bubbles make activation likelier.
		if(game.frameCount % 100 == 0) {
			int i = game.random.nextInt(50);
			if(i < bubbleCount - 1 && bubbles[i].tryActivate())
				game.showTip(16);
		}
		visibleCount = 0;
		drawOrder = new Offset[elementCount];
		for(int i = 0; i < elementCount; i++)
			if(elements[i].inView(game)) {
				if(drawOrder[visibleCount] == null) {
					drawOrder[visibleCount] = new Offset(this);
				}
				// offsetX holds the sort key (the actor's bottom) and offsetY the actor's index in
				// elements.
				drawOrder[visibleCount].offsetX = elements[i].bottom();
				drawOrder[visibleCount].offsetY = i;
				visibleCount++;
			}
	
			// Exchange sort, ascending by bottom edge.
			if(visibleCount > 1) {
				for(int i = 0; i < visibleCount - 1; i++) {
					for(int j = i + 1; j < visibleCount; j++)
						if(drawOrder[i].offsetX > drawOrder[j].offsetX) {
							Offset offset = drawOrder[i];
							drawOrder[i] = drawOrder[j];
							drawOrder[j] = offset;
						}
				}
			}
			// Empties the manager by removing the top layer repeatedly.
			int size = layers.getSize();
			for(int k = 0; k < size; k++) {
				layers.remove(layers.getLayerAt(0));
			}
	
			if(bubbles != null) {
				for(int l = 0; l < bubbleCount; l++) {
				// Bubbles update on every second frame but are re-added every frame.
				if(game.frameCount % 2 == 0)
					bubbles[l].update();
				bubbles[l].appendSprites(layers);
				}

			}
			for(int i = 0; i < layerCount; i++) {
				layers.append(backLayers[i]);
			}
	
			// Each insert at index 0 goes above the previous ones, so actors with lower bottoms
			// draw on top.
			for(int i = 0; i < visibleCount; i++)
				if(!(elements[drawOrder[i].offsetY] instanceof Trap)) {
					if(game.stage >= 4 && (elements[drawOrder[i].offsetY] instanceof Chaser)) {
						Chaser chaser = (Chaser) elements[drawOrder[i].offsetY];
						chaser.addToLayers(layers);
					} else {
						layers.insert(elements[drawOrder[i].offsetY].sprite, 0);
					} 
					// Index size minus layerCount is just above the back layers and below the
					// bubbles.
					layers.insert(elements[drawOrder[i].offsetY].anchor, layers.getSize() - layerCount);
				} else {
					Trap trap = (Trap) elements[drawOrder[i].offsetY];
	
					// Type 4 traps add two extra sprites first, so the trap's own sprite ends up
					// above them.
					if(trap.type == 4) {
						layers.insert(trap.waveSprite, 0);
						layers.insert(trap.cycleSprite, 0);
					}
					layers.insert(trap.sprite, 0);
				} 
		
		}


	public final void paint(Graphics g) {
		layers.setViewWindow(game.cameraX, game.cameraY, game.screenWidth, game.screenHeight);
		layers.paint(g, 0, 0);
		if(game.stage == 4 && game.player.isAtFinalPlot()) {
			String s = String.valueOf("Gi\341 " + 1000 + "\u0111");
			TextRenderer.draw(g, s, 1, 1, 0, game.player.centerX() - game.cameraX, game.player.posY - game.cameraY);
		}

	}
	
}
