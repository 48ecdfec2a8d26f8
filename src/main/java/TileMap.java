/*
 * Holds a grid of tile numbers and a second layer of cell values loaded from resources, and draws
 * the part seen through a pixel scroll position. The constructor loads the data, then layout sizes
 * the view and, when buffered, fills a wrap-around cache image that is one tile larger each way.
 * setScroll must run before paint, so that scrollCache redraws only the newly exposed rows and
 * columns. Changes made through setTile or setCell reach the cache only through refreshCell or
 * refresh.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMap {

    public static byte EMPTY = 0;
    public static byte WALL = 1;
    public static byte FLOOR = 2;
    public static byte DOOR = 5;

    public static byte START_FLAG = 8;

    public static byte FLAG_MASK = 24;

    /**
     * Column, row and full 16-bit tile value of the start cell. When several cells carry
     * START_FLAG, the last one in row-major order wins.
     */
    public int startX;
    public int startY;
    public int startTile;

    public int tileWidth;
    public int tileHeight;
    public int mapCols;
    public int mapRows;
    /**
     * viewCol and viewRow give the map tile at the view's top-left corner. viewCols and viewRows
     * give how many tiles cover the clip area, rounded up.
     */
    public int viewCol;
    public int viewRow;
    public int viewCols;
    public int viewRows;

    Image tileSheet;
    Image tileSheetAlt;
    Image glyphSheet;
    Image cache = null;
    BitmapFont font;

    int cacheRows;
    int offsetX = 0;        // X offset of map, in pixels
    int offsetY = 0;        // Y offset of map, in pixels
    /**
     * scrollCache compares these with viewCol and viewRow to find which columns and rows must be
     * redrawn.
     */
    int cachedCol = 0;
    int cachedRow = 0;      // upper-left coordinates of cached area
    int cacheCols = 0;      // number of cached tiles on one dimension
    int sheetCols;          // cols in sheet
    int clearColor = 0xff000000;

    private int rotation;

    // Map data, one short per cell
    private int[] tileData;
    /**
     * In a non-layered map, a cell packs the tile number in bits 0-6, a sheet selector in bit 7, a
     * character in bits 8-15, and rotate and reverse flags in bits 16 and 17.
     */
    private int[] cellData;
    /**
     * Holds the high byte of each stored tile value. Only loadMapFile fills it, so getAttr and
     * setAttr rely on the non-layered path.
     */
    private byte[] attrData;

    boolean buffered;       // stores cached map image
    boolean layered;        // loads from cell map file when true

    int clipWidth = 0;
    int clipHeight = 0;

    int scrollX = 0;
    int scrollY = 0;

    public TileMap(String mapFileName, String cellFileName, Image tileSheet, Image tileSheetAlt, Image glyphSheet,
            BitmapFont font, int tileWidth, int tileHeight,
            BinaryResources res, int width, int height,
            int clearColor, boolean buffered) {

        this.buffered = buffered;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileSheet = tileSheet;
        this.tileSheetAlt = tileSheetAlt;
        this.glyphSheet = glyphSheet;
        this.clearColor = clearColor;
        this.font = font;
        this.rotation = 0;

        sheetCols = this.tileSheet.getWidth() / this.tileWidth;

        if (cellFileName == null) {
            layered = false;
            try {
                loadMapFile(mapFileName, res);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            layered = true;
            try {
                // Each call overwrites mapCols and mapRows, so the cell file's header wins. Both
                // files must therefore have the same size for the shared index to line up.
                tileData = loadTileData(mapFileName);
                cellData = loadTileData(cellFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        layout(width, height);
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
        if (this.rotation > 3) {
            this.rotation = 0;
        }
    }

    private int[] loadTileData(String mapFileName) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(mapFileName));

        // Format: unsigned byte column and row counts, then one big-endian unsigned short per cell
        // in row-major order. A map is thus at most 255 by 255 tiles.
        mapCols = in.readUnsignedByte();
        mapRows = in.readUnsignedByte();

        int mapSize = mapCols * mapRows;
        int[] tileData = new int[mapSize];

        for (int i = 0; i < mapSize; i++) {
            int t = in.readUnsignedShort();
            tileData[i] = (t & 0x00ff) | (t & 0xff00);
        }

        in.close();

        return tileData;
    }

    private void loadMapFile(String mapFileName, BinaryResources res) throws IOException {

        DataInputStream in;

        if (res == null) {
            in = new DataInputStream(getClass().getResourceAsStream(mapFileName));
        } else {
            in = new DataInputStream(res.openStream(mapFileName));
        }

        mapCols = in.readUnsignedByte();
        mapRows = in.readUnsignedByte();

        int mapSize = mapCols * mapRows;

        tileData = new int[mapSize];
        cellData = new int[mapSize];
        attrData = new byte[mapSize];

        for (int i = 0; i < mapSize; i++) {
            int t = in.readUnsignedShort();
            tileData[i] = (t & 0x00ff) | (t & 0xff00);
            cellData[i] = 0;
            // The high byte doubles as the attribute byte, so the attribute flags also sit in
            // tileData's upper bits. getTileIndex masks them off.
            attrData[i] = (byte) ((t >> 8) & 0xff);

            if ((attrData[i] & START_FLAG) > 0) {
                // Converts the row-major index to coordinates: with mapCols 20, i = 45 gives
                // column 5, row 2.
                startX = i % mapCols;
                startY = i / mapCols;
                startTile = tileData[i];
            }
        }
        in.close();
    }

    private void layout(int tempWidth, int tempHeight) {

        // A size of zero means the whole map. Otherwise the count is rounded up so a partial edge
        // tile is still covered: a width of 100 with 16-pixel tiles gives 7 columns.
        if (tempWidth == 0) {
            viewCols = mapCols;
            clipWidth = mapCols * tileWidth;
        } else {
            clipWidth = tempWidth;
            if (tempWidth % tileWidth != 0) {
                viewCols = tempWidth / tileWidth + 1;
            } else {
                viewCols = tempWidth / tileWidth;
            }
        }

        if (tempHeight == 0) {
            viewRows = mapRows;
            clipHeight = mapRows * tileHeight;
        } else {
            clipHeight = tempHeight;
            if (tempHeight % tileHeight != 0) {
                viewRows = tempHeight / tileHeight + 1;
            } else {
                viewRows = tempHeight / tileHeight;
            }
        }

        if (buffered) {
            // cacheCols and cacheRows define number of tiles in cached
            // image.  The extra column and row are cached until they are
            // needed.
            cacheCols = viewCols + 1;
            cacheRows = viewRows + 1;
            try {
                // Attempt to create a cache area that is 1 tile wider
                // and 1 tile higher than the visible area.
                cache = Image.createImage(this.cacheCols * this.tileWidth,
                        this.cacheRows * this.tileHeight);
            } catch (IllegalArgumentException e) {
            // Cache could not be created; painting goes on without it.
            }
            refresh();
        }
    }

    public final void setScroll(int scrollX, int scrollY) {

        this.scrollX = scrollX;
        this.scrollY = scrollY;

        // Splits the pixel scroll into a whole-tile index and a pixel remainder: scrollX 37 with
        // 16-pixel tiles gives viewCol 2 and offsetX 5.
        viewCol = scrollX / tileWidth;
        viewRow = scrollY / tileHeight;

        offsetX = scrollX % tileWidth;
        offsetY = scrollY % tileHeight;

        if (buffered) {
            scrollCache();
        }

    }

    public final void paint(Graphics g, int x, int y) {

        if (buffered && cache != null) {
            // Paint the cache
            g.clipRect(x, y, clipWidth, clipHeight);

            // Tile surrounding the main redrawing bit...
            int drawX = x - (viewCol % cacheCols) * tileWidth - offsetX;
            // The view's top-left tile sits at cache slot (viewCol % cacheCols, viewRow %
            // cacheRows), so the cache is shifted to put that slot at the view origin. Three more
            // copies, to the right, below and diagonally, fill in the wrapped part. With cacheCols
            // 8, viewCol 10, 16-pixel tiles and offsetX 5, drawX is x - 37 and the second copy is
            // at x + 91. The narrowed clip stays in effect after return.
            int drawY = y - (viewRow % cacheRows) * tileHeight - offsetY;
            g.drawImage(cache, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(cache, drawX + cacheCols * tileWidth, drawY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(cache, drawX, drawY + cacheRows * tileHeight, Graphics.TOP | Graphics.LEFT);
            g.drawImage(cache, drawX + cacheCols * tileWidth, drawY + cacheRows * tileHeight, Graphics.TOP | Graphics.LEFT);

        }

        // A map that is both layered and buffered has both layers in the cache. Otherwise
        // paintTiles still draws the cell layer, or every layer when the map is unbuffered.
        if (!layered || !buffered) {
            paintTiles(g, x, y);
        }
    }

    // Paint the visible tiles one by one; the background tiles are drawn
    // here only when no cache is used.
    private void paintTiles(Graphics g, int x, int y) {

        int xdraw;
        int ydraw;
        // One extra column and row cover the partial tiles exposed when offsetX or offsetY is
        // non-zero.
        int endCol = viewCol + viewCols + 1;
        int endRow = viewRow + viewRows + 1;
        int cell;
        int cellIndex;
        int cellRotate;
        int cellReverse;

        // Paint tile map without caching...
        ydraw = y - offsetY;
        for (int row = viewRow; row < endRow; row++) {
            xdraw = x - offsetX;
            for (int col = viewCol; col < endCol; col++) {
                // Get cell reference
                cell = getCell(col, row);

                // Paint tile background
                if (!buffered) {
                    // Each tile is clipped to its own cell inside the map area, which replaces the
                    // caller's clip.
                    g.setClip(x, y, clipWidth, clipHeight);
                    g.clipRect(xdraw, ydraw, tileWidth, tileHeight);
                    drawTile(g, xdraw, ydraw, getTileFrame(col, row) & 0x7f);
                }

                // Paint cell if it contains data
                if (layered) {
                    // The cell layer is a tile of the same sheet, as in redrawCache.
                    drawTile(g, xdraw, ydraw, cell);
                } else if (cell != 0) {
                    cellIndex = cell & 0x7f;

                    cellRotate = cell & 0x10000;
                    cellReverse = cell & 0x20000;
                    // With the rotate flag set, tile numbers form aligned blocks of four, and
                    // rotation steps within a block, backwards when the reverse flag is set. For
                    // example, cellIndex 6 with rotation 1 gives 7, or 5 when reversed.
                    if (cellRotate > 0) {
                        int r;
                        if (cellReverse > 0) {
                            r = (cellIndex - 1 + (4 - rotation)) & 0x03;
                        } else {
                            r = (cellIndex - 1 + rotation) & 0x03;
                        }
                        cellIndex = (cellIndex - 1) & 0xfc;
                        cellIndex += r + 1;
                    }

                    // Bit 7 picks the alternate sheet. Otherwise the glyph sheet is drawn, with
                    // the character from bits 8-15 on top.
                    if ((cell & 0x0080) > 0) {
                        drawSheetTile(g, xdraw, ydraw,
                                cellIndex,
                                tileSheetAlt);
                    } else {
                        drawGlyphTile(g, ((char) ((cell >> 8) & 0xff)),
                                xdraw, ydraw,
                                cellIndex,
                                glyphSheet);
                    }
                }
                xdraw += tileWidth;
            }
            ydraw += tileHeight;
        }
    }

    // Repaint specified cached area by filling it with the appropriate
    // tiles.
    private void redrawCache(int startCol, int startRow,
            int cols, int rows, boolean all) {

        int x, y;

        // Set up graphics context for cache
        Graphics g = cache.getGraphics();

        g.setColor(clearColor);

        // A full redraw clears the whole cache. The loop below also clears each cell it redraws,
        // as a partial block may wrap past the cache edge.
        if (all) {
            g.setClip(0, 0, cache.getWidth(), cache.getHeight());
            g.fillRect(0, 0, cache.getWidth(), cache.getHeight());
        }

        // Paint tiles into cache
        int cellIndex;
        for (int r = startRow; r < startRow + rows; r++) {
            // Map rows and columns wrap into the cache by modulo: with cacheCols 8, column 10
            // lands in slot 2. Cells outside the map read as 0 and stay cleared, because drawTile
            // skips tile 0.
            y = (r % cacheRows) * tileHeight;
            for (int c = startCol; c < startCol + cols; c++) {
                x = (c % cacheCols) * tileWidth;
                // drawTile does not clip, so the clip must be set to this cell before part of the
                // sheet is drawn.
                g.setClip(x, y, tileWidth, tileHeight);
                g.fillRect(x, y, tileWidth, tileHeight);

                // Get cell reference
                int t = getTileIndex(c, r);

                cellIndex = getCell(c, r);

                // Paint cell
                drawTile(g, x, y, t);
                drawTile(g, x, y, cellIndex);
            }
        }
    }

    // Scroll cache by the specified number of cols and rows
    private void scrollCache() {
        // Handles column changes first and updates cachedCol before the row pass. A diagonal move
        // therefore redraws a strip of new columns over the new rows, then a strip of new rows
        // across all cached columns. Moves larger than the cache are capped to a redraw of the
        // whole window.
        int cols;
        int rows;
        if ((cols = viewCol - cachedCol) != 0) {
            if (cols < 0) {
                // Scroll cache to left
                if ((cols = -cols) > cacheCols) {
                    cols = cacheCols;
                }
                redrawCache(viewCol, viewRow, cols, cacheRows, false);
            } else if (cols > 0) {
                // Scroll cache to right
                if (cols > cacheCols) {
                    cols = cacheCols;
                    // After a rightward move of n columns, the cache covers viewCol to viewCol +
                    // viewCols, and the n new columns sit at its right end. With viewCols 7, a
                    // move from 10 to 12 redraws columns 18 and 19. Downward moves find their
                    // bottom rows the same way.
                    redrawCache(viewCol + viewCols + 1 - cols,
                            viewRow, cols, cacheRows, true);
                } else {
                    redrawCache(viewCol + viewCols + 1 - cols,
                            viewRow, cols, cacheRows, false);
                }
            }
            cachedCol = viewCol;
        }
        if ((rows = viewRow - cachedRow) != 0) {
            if (rows < 0) {
                // Scroll cache to up
                if ((rows = -rows) > cacheRows) {
                    rows = cacheRows;
                }
                redrawCache(viewCol, viewRow, cacheCols, rows, false);
            } else if (rows > 0) {
                // Scroll cache to down
                if (rows > cacheRows) {
                    rows = cacheRows;
                }
                redrawCache(viewCol, viewRow + viewRows + 1 - rows,
                        cacheCols, rows, false);
            }
            cachedRow = viewRow;
        }
    }

    public final void refresh() {
        // Redraws the whole cached window at the current view and resets the cached origin. Needed
        // after bulk changes to tile or cell data.
        redrawCache(viewCol, viewRow, cacheCols, cacheRows, true);
        cachedCol = viewCol;
        cachedRow = viewRow;
    }

    public final void refreshCell(int c, int r) {
        // Redraws only cells inside the cached window; any other cell is drawn when it scrolls
        // into view.
        if (viewCol <= c && c < viewCol + cacheCols) {
            if (viewRow <= r && r < viewRow + cacheRows) {
                redrawCache(c, r, 1, 1, false);
            }
        }
    }

    public final void setTile(int col, int row, int data) {
        // Only negative coordinates are ignored. col must stay below mapCols, because the index is
        // col + row * mapCols.
        if (col > -1 && row > -1) {
            tileData[col + row * mapCols] = data;
        }
    }

    public final void setAttr(int col, int row, byte data) {
        if (col > -1 && row > -1) {
            attrData[col + row * mapCols] = data;
        }
    }

    public final int getAttr(int col, int row) {
        int index = col + row * mapCols;
        return attrData[index];
    }

    public final char getChar(int col, int row) {
        if (col >= 0 && col < mapCols
                && row >= 0 && row < mapRows) {
            int index = col + row * mapCols;
            return (char) ((cellData[index] >> 8) & 0xff);
        }
        return 0;
    }

    public final int getCell(int col, int row) {
        if (col >= 0 && col < mapCols
                && row >= 0 && row < mapRows) {
            int index = col + row * mapCols;
            return cellData[index];
        }
        return 0;
    }

    private int getTileIndex(int col, int row) {
        if (col >= 0 && col < mapCols
                && row >= 0 && row < mapRows) {
            int index = col + row * mapCols;
            // Returns only the low byte, leaving out the attribute byte: a stored 0x0823 gives
            // tile 35.
            return tileData[index] & 0xff;
        }
        return 0;
    }

    private int getTileFrame(int col, int row) {
        if (col >= 0 && col < mapCols
                && row >= 0 && row < mapRows) {
            int index = col + row * mapCols;
            return tileData[index] & 0xff;
        }
        return 0;
    }

    public final void setCell(int col, int row, int data) {
        if (col > -1 && row > -1) {
            cellData[col + row * mapCols] = data;
        }
    }

    /**
     * Tile numbers are 1-based, with 0 meaning none. The whole sheet is drawn shifted so the
     * wanted tile lands at (x, y), and the caller's clip hides the rest. With 10 sheet columns,
     * tile 13 is row 1, column 2, drawn at x - 2 * tileWidth, y - tileHeight.
     */
    private void drawTile(Graphics g, int x, int y, int tileNum) {
        if (tileNum > 0) {
            tileNum--;
            int row = tileNum / sheetCols;
            int col = tileNum % sheetCols;
            g.drawImage(tileSheet, x - col * tileWidth, y - row * tileHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawGlyphTile(Graphics g, char codePoint, int x, int y, int tileNum, Image sheet) {
        drawSheetTile(g, x, y, tileNum, sheet);
        // The clip set by drawSheetTile still bounds this cell, so the character is clipped to it.
        // The character is centred across the tile and centred vertically by the font height.
        if (codePoint != 0) {
            int fontHeight = font.getHeight();
            font.drawString(g, "" + codePoint, x + (tileWidth >> 1), y + ((tileHeight - fontHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void drawSheetTile(Graphics g, int x, int y, int tileNum, Image sheet) {
        if (tileNum > 0) {
            tileNum--;
            // Unlike drawTile, this method works out the sheet's column count on each call and
            // sets its own clip. rows and cols end up holding pixel offsets.
            int cols = sheet.getWidth() / tileWidth;
            int rows = tileNum / cols * tileHeight;
            cols = tileNum % cols * tileWidth;
            g.setClip(x, y, tileWidth, tileHeight);
            g.drawImage(sheet, x - cols, y - rows, Graphics.TOP | Graphics.LEFT);
        }
    }

}
