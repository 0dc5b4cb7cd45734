import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Represents the tiled background.
 *
 */
public final class TileMap
{
    /**
     * Number of map parts loaded so far.
     */
    private static byte loadedMapCount = 0;

    /**
     * Horizontal position of map, in tiles.
     */
    private byte scrollTileX;

    /**
     * Vertical position of map, in tiles.
     */
    private byte scrollTileY;

    /**
     * Holds all tiles in a two-dimensional array.
     */
    public TiledLayer tiledLayer;

    /**
     * Holds map data.
     */
    private byte[][] mapData;

    /**
     * Amount of map tiles needed to cover entire screen, horizontally. Equals
     * to (screen width / tile size) + 2.
     */
    private byte viewTilesX;

    /**
     * Amount of map tiles needed to cover entire screen, vertically. Equals to
     * (screen height / tile size) + 2.
     */
    private byte viewTilesY;

    /**
     * Height of each horizontal position in a ground level.
     */
    private int[] groundHeights =
    {
        26, 27, 27, 27, 27, 28, 28, 28, 29, 29, 30, 30, 30, 30, 30, 30, 30, 30,
        29, 29, 29, 29, 30, 30, 30, 30, 29, 28, 29, 29, 29, 29, 29, 28, 29, 29,
        29, 29, 29, 28, 27, 27, 27, 27, 28, 28, 28, 28, 27, 27, 26, 26, 26, 27,
        27, 27, 28, 28, 29, 29, 29, 29, 29, 29
    };

    /**
     * Constructs a new instance using the given settings.
     */
    public TileMap(GameCanvas scene)
    {
        // The two extra tiles cover partly visible tiles at both edges. Example: a 176 px view
        // gives 176 / 16 + 2 = 13.
        viewTilesX = (byte)((scene.screenWidth / 16) + 2);
        viewTilesY = (byte)((scene.screenHeight / 16) + 2);
        // -1 never equals a clamped position, so the first scrollTo always fills the layer.
        scrollTileX = scrollTileY = -1;
        // The part counter is static. Resetting it makes a new map start again at map_1.
        loadedMapCount = 0;
    }

    /**
     * Loads next map from file and then loads actual image and creates a tiled
     * layer.
     */
    public final void loadNextMap()
    {
        // Called once per part. map_1 to map_7 fill a 62 x 88 table, which is allocated on the
        // first call. Each part is read with its zero-based index.
        loadedMapCount++;

        if (loadedMapCount == 1)
        {
            mapData = new byte[62][];

            for (int i = 0; i < 62; i++)
            {
                mapData[i] = new byte[88];
            }
        }

        ResourceLoader.readByteTable("/file/map_" + loadedMapCount, mapData, loadedMapCount - 1);

        // The layer exists only after the seventh part, so scrollTo and collideChaser need all
        // seven parts loaded.
        if (loadedMapCount == 7)
        {
            Image image = ResourceLoader.loadImage("/image/map.png");
            tiledLayer = new TiledLayer(viewTilesX, viewTilesY, image, 16, 16);
        }
    }

    /**
     * Sets the scroll position set at given coordinates.
     */
    public final void scrollTo(int x, int y)
    {
        // Convert pixels to tiles, these will be the new scroll coords

        int tileX = x / 16;
        // Division truncates toward zero, so -15..-1 also map to tile 0.
        int tileY = y / 16;

        // Check new scroll coordinates so we won't exceed map bounds

        if (tileX > 88 - viewTilesX)
        {
            // Clamped so the viewTilesX x viewTilesY window stays inside the 88 x 62 table.
            tileX = 88 - viewTilesX;
        }
        else if (tileX < 0)
        {
            tileX = 0;
        }

        if (tileY > 62 - viewTilesY)
        {
            tileY = 62 - viewTilesY;
        }
        else if (tileY < 0)
        {
            tileY = 0;
        }

        // Check if scroll position changed

        if (tileX == scrollTileX && tileY == scrollTileY)
        {
            // An unchanged position skips rewriting every cell.
            return;
        }

        // Update tiles variables

        scrollTileX = (byte)tileX;
        scrollTileY = (byte)tileY;

        // Clear old cells and load new ones

        for (int row = 0; row < viewTilesY; row++)
        {
            for (int col = 0; col < viewTilesX; col++)
            {
                // The layer holds only the visible window. Cell (col, row) shows map tile (col +
                // scrollTileX, row + scrollTileY).
                tiledLayer.setCell(col, row, mapData[row + scrollTileY][col + scrollTileX]);
            }
        }

        // Placed at the window's top-left corner in map pixels (tiles * 16).
        tiledLayer.setPosition(scrollTileX << 4, scrollTileY << 4);
    }

    /**
     * Returns the tile index in given point.
     */
    public final int getTileAt(int x, int y)
    {
        int result = 0;

        try
        {
            // Points past the table, or below -15 on either axis, return -1.
            result = mapData[y / 16][x / 16];
        }
        catch (Exception e)
        {
            result = -1;
        }

        return result;
    }

    /**
     * Checks if a point is standing on ground.
     */
    public final boolean isOnGround(int x, int y)
    {
        try
        {
            // Ground is any tile row at or below the height listed for the column. Example: x 40
            // is column 2 with height 27, so y 432 (row 27) is ground. Columns past 63 (x of 1024
            // or more) give false.
            int groundLevel = groundHeights[x / 16];
            return y / 16 >= groundLevel;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Checks the Chaser against the tiles around it, nudging it where needed.
     */
    public final int collideChaser(Chaser chaser)
    {
        // All rows and columns are relative to the scroll window, because tiledLayer holds only
        // the visible cells.
        int topRow = chaser.anchor.getY() / 16 - scrollTileY;

        int bottomRow = (chaser.anchor.getY() + chaser.anchor.getHeight()) / 16 - scrollTileY;

        int leftCol = chaser.anchor.getX() / 16 - scrollTileX;

        int rightCol = (chaser.anchor.getX() + chaser.anchor.getWidth()) / 16 - scrollTileX;

        int centerCol = chaser.getTargetCenterX() / 16 - scrollTileX;

        int footRow = chaser.getTargetCenterY() / 16 - scrollTileY;

        // Check tiles according to the chaser's direction

        switch (chaser.direction)
        {
        case 0:
            // move up
            int upCenterTop = 0, upLeftFoot = 0, upRightFoot = 0;

            // A cell outside the layer throws, and this is reported as 1.
            try
            {
                upLeftFoot = tiledLayer.getCell(leftCol, footRow);
                upCenterTop = tiledLayer.getCell(centerCol, topRow);
                upRightFoot = tiledLayer.getCell(rightCol, footRow);

                if (upLeftFoot == 63 && upRightFoot == 63)
                {
                    return 1;
                }
            }
            catch (Exception e)
            {
                return 1;
            }

            if (upCenterTop == 64 || upLeftFoot == 64 || upLeftFoot == 50 || upLeftFoot == 36
                    || upRightFoot == 64 || upRightFoot == 50 || upRightFoot == 36)
            {
                return 1;
            }
            else if (upLeftFoot != 0 && upCenterTop != 0 && upRightFoot != 0)
            {
                // check general collision (walls)

                try
                {
                    if (upLeftFoot == 56 || upCenterTop == 56 || upCenterTop == 63)
                    {
                        // move right
                        chaser.posX += 5;
                        return -1; // bi chang tuong
                    }
                    else if (upRightFoot == 55 || upCenterTop == 55 || upCenterTop == 63)
                    {
                        // move left
                        chaser.posX -= 5;
                        return -1;
                    }
                    else if (upCenterTop == 28 && (upLeftFoot == 63 || upLeftFoot == 35 || upLeftFoot == 16))
                    {
                        // move right

                        chaser.posX += 2;
                        return -1;
                    }
                    else if (upCenterTop == 28 && (upRightFoot == 63 || upRightFoot == 15 || upRightFoot == 7))
                    {
                        // move left

                        chaser.posX -= 2;
                        return -1;
                    }
                }
                catch (Exception e)
                {
                    return 1;
                }
            }
            else
            {
                return 1;
            }

            // Breaking out of the switch reaches the ladder check below. Every early return skips
            // that check and leaves spriteIndex unchanged.
            break;

        case 1:
            int downRightBottom = 0, downCenterBottom = 0, downLeftBottom = 0;

            try
            {
                downLeftBottom = tiledLayer.getCell(leftCol, bottomRow);
                downCenterBottom = tiledLayer.getCell(centerCol, bottomRow);
                downRightBottom = tiledLayer.getCell(rightCol, bottomRow);
            }
            catch (Exception e)
            {
                return 1;
            }

            if (downLeftBottom == 0 || downCenterBottom == 0 || downRightBottom == 0)
            {
                return 1;
            }
            else if (downRightBottom == 36 || downCenterBottom == 36 || downLeftBottom == 36 || downCenterBottom == 35)
            {
                return 0;
            }
            else if (downCenterBottom == 28 && (downLeftBottom == 63 || downLeftBottom == 35 || downLeftBottom == 16))
            {
                // move right

                chaser.posX += 2;
                return -1;
            }
            else if (downCenterBottom == 28 && (downRightBottom == 63 || downRightBottom == 15 || downRightBottom == 7))
            {
                // move left

                chaser.posX -= 2;
                return -1;
            }

            break;

        case 2:
            int leftBottom = 0, leftFoot = 0, leftTop = 0;

            try
            {
                leftTop = tiledLayer.getCell(leftCol, topRow);
                leftFoot = tiledLayer.getCell(leftCol, footRow);
                leftBottom = tiledLayer.getCell(leftCol, bottomRow);

                if (leftFoot == 36 || leftBottom == 36 || leftTop == 36)
                {
                    return 0;
                }
                else if (leftFoot == 56 && leftTop == 63 || leftFoot == 64 && leftTop == 50)
                {
                    // move down
                    chaser.posY += 5;
                    return -1;
                }
                else if (leftTop == 64)
                {
                    // move down

                    chaser.posY += 2;
                    return -1;
                }
                else if (leftFoot == 63 || leftFoot == 35 || leftFoot == 0)
                {
                    return 1;
                }
                else if (tiledLayer.getCell(rightCol, footRow) == 7)
                {
                    return 0;
                }
            }
            catch (Exception e)
            {
                return 1;
            }

            break;

        case 3:
            int rightBottom = 0, rightFoot = 0, rightTop = 0;

            try
            {
                rightTop = tiledLayer.getCell(rightCol, topRow);
                rightFoot = tiledLayer.getCell(rightCol, footRow);
                rightBottom = tiledLayer.getCell(rightCol, bottomRow);
            }
            catch (Exception e)
            {
                return 1;
            }

            if (rightTop == 63 && rightFoot != 55)
            {
                return 1;
            }
            else if (rightFoot == 36 || rightBottom == 36 || rightTop == 36)
            {
                return 0;
            }

            try
            {
                if (rightFoot == 55 && rightTop == 63        // di qua duoc
                    || rightFoot == 64 && rightTop == 50)    // di xuyen qua duoc
                {
                    // move down

                    chaser.posY += 5;
                    return -1;
                }
                else if (rightTop == 64)
                {
                    // move down

                    chaser.posY += 2;
                    return -1;
                }
                else if (rightFoot == 63 || rightFoot == 7 || rightFoot == 0)
                {
                    return 1;
                }
                else if (tiledLayer.getCell(leftCol, footRow) == 35)
                {
                    return 0;
                }
            }
            catch (Exception e)
            {
                return 1;
            }

            break;
        }

        // Tile under the chaser's feet

        int footTile;

        try
        {
            // A point outside the layer counts as tile 0, which sets spriteIndex to 0.
            footTile = tiledLayer.getCell(chaser.getTargetCenterX() / 16 - scrollTileX, chaser.getTargetCenterY() / 16 - scrollTileY);
        }
        catch (Exception e)
        {
            footTile = 0;
        }

        if (footTile == 45 || footTile == 46 || footTile == 47 || footTile == 59 || footTile == 60 || footTile == 61)
        {
            // player is on ladder now

            chaser.spriteIndex = 1;
        }
        else
        {
            // player is no more on ladder

            chaser.spriteIndex = 0;
        }

        return -1;
    }

    /**
     * Identifies tile under an actor.
     */
    public final int classifyTile(Actor actor)
    {
        byte tile;

        try
        {
            tile = mapData[actor.centerY() / 16][actor.centerX() / 16];
        }
        catch (Exception e)
        {
            // A point outside the map becomes -2, which falls through to 0.
            tile = -2;
        }

        if (tile == 0)
        {
            // An empty tile gives -1. The set returning 1 below is the same set collideChaser uses
            // for spriteIndex.
            return -1;
        }
        else if (tile == 45 || tile == 46 || tile == 47 || tile == 59 || tile == 60 || tile == 61)
        {
            return 1; // thang leo
        }
        else if (tile == 31 || tile == 36 || tile == 37 || tile == 38 || tile == 39 || tile == 48
                 || tile == 50 || tile == 51 || tile == 52 || tile == 53 || tile == 62
                 || tile == 63 || tile == 64)
        {
            return 2; // tuong
        }

        return 0; // khong tinh
    }
}
