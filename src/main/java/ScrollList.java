/*
 * Draws a boxed list of strings with an optional centred title, a tiled or plain border, scroll
 * arrows and up to two corner icons. The caller sets the position, size and content, then calls
 * paint each frame. paint fits as many items as the box height allows, clamps scrollOffset to the
 * last full page, and decides from it whether to show the up and down arrows. Tiles come from
 * SpriteSheet, whose draw narrows the clip, so paint resets the clip after each border or arrow
 * draw.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollList {

    int tileSize;
    int x;
    int y;
    int width;
    int height;
    int pageSize;

    int scrollOffset;

    SpriteSheet borderTiles;
    SpriteSheet iconTiles;
    SpriteSheet arrowTiles;

    BitmapFont titleFont;
    BitmapFont itemFont;
    
    String items[];
    String title;

    int iconIndex;
    int secondIconIndex;

    int topArrowFrame;
    int bottomArrowFrame;

    /**
     * Frame indices into borderTiles, one row per border band; rows 1 and 2 alternate down the
     * sides. Columns 0 and 3 are the left and right ends, 1 and 2 alternate as fill, and column 4
     * is an optional extra tile past the right end, with -1 meaning draw nothing.
     */
    private static final byte[][] borderTileMap = {
        {
            0, 2, 1, 3, 4
        }, {
            15, 14, 14, 16, 19
        }, {
            17, 14, 14, 18, 19
        }, {
            5, 7, 6, 8, 9
        }, {
            10, 11, 11, 13, -1
        }
    };

    public ScrollList(SpriteSheet borderTiles, String items[], BitmapFont titleFont,
            BitmapFont itemFont, String title, int x, int y, int width, int height,
            int pageSize) {
        this.borderTiles = borderTiles;
        if (this.borderTiles != null) {
            // The width of frame 0 sets the border step; with no border tiles it is 0, and paint
            // then takes the plain rectangle path, so drawBorder never divides by it.
            tileSize = borderTiles.getFrameWidth(0);
        } else {
            tileSize = 0;
        }
		this.titleFont = titleFont;
		this.itemFont = itemFont;
		this.items = items;
        this.title = title;

        setBounds(x, y, width, height);
        this.pageSize = pageSize;
        scrollOffset = 0;
        setIcons(null, -1, -1);
        setArrows(null, -1, -1);
    }

    public final void setArrows(SpriteSheet tiles, int tF, int bF) {
        arrowTiles = tiles;
        topArrowFrame = tF;
        bottomArrowFrame = bF;
    }

    public final void setIcons(SpriteSheet tiles, int icon1, int icon2) {
        iconIndex = icon1;
        secondIconIndex = icon2;
        iconTiles = tiles;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        measureHeight();
    }

    /**
     * Returns the content height: with a title font 10 high and 4 items of height 8 this gives 11
     * + 33 = 44.
     */
    public final int measureHeight() {
        int h = 0;
        if (title != null) {
            h += 1 + titleFont.getHeight();
        }
        if (items != null) {
            h += (items.length * itemFont.getHeight()) + 1;
        }
        return h;
    }

    /**
     * The top row sits one tile above y and the bottom row at y + height, so the frame lies
     * outside the box; side tiles are drawn one tile left of x and at x + width.
     */
    private void drawBorder(Graphics g) {
        int _x = x;
        int _y = y;
        int _w = width;
        int _h = height;
        drawBorderRow(g, _x, _y - tileSize, _w, 0);
        // Rounds up so a partial tile still gets drawn: a height of 50 with 16-pixel tiles gives 4
        // rows, covering 64 pixels.
        int numRows = _h / tileSize;
        if (_h % tileSize > 0) {
			++numRows;
		}
        int posX = _x;
		int posY = 0;
		int rowType = 0;
        // Left and right edges alternate between two tile rows
        for (int a = 0; a < numRows; a++) {
            rowType = 1 + (a % 2);
            borderTiles.draw(g, posX - tileSize, _y + posY, borderTileMap[rowType][0], Graphics.LEFT);
            borderTiles.draw(g, posX + (_w), _y + posY, borderTileMap[rowType][3], Graphics.LEFT);
            posY += tileSize;
        }
        drawBorderRow(g, _x, _y + _h, _w, 3);
    }

    private void drawBorderRow(Graphics g, int _x, int _y, int _w, int type) {
        int posX = 0;
        int rowType = type;
        // A width of 100 with 16-pixel tiles gives 7 fill tiles, so the last one runs past the
        // right end.
        int numTiles = _w / tileSize;
        if (_w % tileSize > 0) {
			++numTiles;
		}
        byte myTile;
        
        myTile = borderTileMap[rowType][0];
		borderTiles.draw(g, _x - tileSize, _y, myTile, Graphics.LEFT);
		
        for (int a = 0; a < numTiles; a++) {
			// Fill alternates between columns 1 and 2, so even positions use one tile and odd
			// positions the other.
			if ((myTile = borderTileMap[rowType][1 + (a % 2)]) > -1) {
				borderTiles.draw(g, _x + posX, _y, myTile, Graphics.LEFT);
			}
			posX += tileSize;
        }
        myTile = borderTileMap[rowType][3];
        borderTiles.draw(g, _x + _w, _y, myTile, Graphics.LEFT);
        if ((myTile = borderTileMap[rowType][4]) != -1) {
			borderTiles.draw(g, _x + _w + tileSize, _y, myTile, Graphics.LEFT);
		}
    }

    public final void paint(Graphics g) {
        if (itemFont != null) {
            int ntx = x + (width / 2);
            int nty = y + 1;
    
            if (borderTiles != null) {
                drawBorder(g);
                // drawBorder leaves the clip on the last tile drawn, so it is widened to the box
                // before filling; the extra pixel lets the right and bottom edges of the outline
                // show.
                g.setClip(x, y, width + 1, height + 1);
                g.setColor(0xFF6B3A7B);
                g.fillRect(x, y, width, height);
            } else {
                g.setClip(x, y, width + 1, height + 1);
                g.setColor(0xFF6B3A7B);
                g.fillRect(x, y, width, height);
                g.setColor(0xFF8B5A9B);
                g.drawRect(x, y, width, height);
			}
			if (title != null) {
				titleFont.drawString(g, title, ntx, nty, Graphics.TOP | Graphics.HCENTER);
				nty += titleFont.getHeight();
            }
            if (items != null) {
                int fh = itemFont.getHeight();
		        // Rows left below the title: height 60 with a 12-high title (nty - y = 13) and
		        // 10-high items fits 4 rows.
		        int maxItems = ((height - (nty - y)) / fh);
		        int len = items.length;
		        if (maxItems > (len)) {
					maxItems = (len);
				}
                // Keeps the last page full: 10 items showing 4 rows allow an offset of at most 6.
                if (scrollOffset > (len - maxItems)) {
					scrollOffset = (len - maxItems);
				}
                // The up arrow shows only when items are hidden above, placed at the right edge
                // just under the title.
                if (scrollOffset > 0 && arrowTiles != null) {
                    arrowTiles.draw(g, x + width, nty, topArrowFrame, Graphics.RIGHT | Graphics.TOP);
                    g.setClip(x, y, width + 1, height + 1);
                }
		        for (int a = scrollOffset; a < (scrollOffset + maxItems); a++) {
		            // A null entry still takes its row, so later items keep their positions.
		            if (items[a] != null) {
						itemFont.drawString(g, items[a], ntx, nty, Graphics.TOP | Graphics.HCENTER);
					}
					nty += fh;
		        }
                // The down arrow shows only when items remain below the last visible row.
                if (scrollOffset + maxItems < len && arrowTiles != null) {
                    arrowTiles.draw(g, x + width, y + height - 1, bottomArrowFrame, Graphics.RIGHT | Graphics.BOTTOM);
                    g.setClip(x, y, width + 1, height + 1);
                }
            }
		    if (iconTiles != null) {
                if (iconIndex != -1) {
                    iconTiles.draw(g, x + 2, y + 2, iconIndex, Graphics.TOP | Graphics.LEFT);
                }
                if (secondIconIndex != -1) {
					// The second icon moves right by the first icon's width plus 2 when the first
					// is shown, otherwise it takes the first slot.
					int offset = 0;
	                if (iconIndex != -1) {
						offset = 2 + iconTiles.getFrameWidth(iconIndex);
					}
                    iconTiles.draw(g, x + 2 + offset, y + 2, secondIconIndex, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
