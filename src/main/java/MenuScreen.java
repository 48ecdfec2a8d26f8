/*
 * Builds, steers and draws the menu screens. dispatchCommand picks a builder by command id. Each
 * builder first sets the soft-key labels and command ids, sometimes switches to titleFont, and
 * returns the MenuItem array that then replaces items with the cursor reset. handleKey moves the
 * cursor or scrolls a text item, and turns fire and soft keys into a command id for the caller, as
 * GameScreen's loop does through menuAction. paint draws the rows in view with bobbing scroll
 * arrows from the canvas's menuItemsSprite. labels is read at fixed indexes for every text.
 */
import javax.microedition.lcdui.Graphics;

final class MenuScreen
{

    /**
     * markerSprite starts null, so paintMarkers draws nothing until it is assigned. items stays
     * null until dispatchCommand runs, yet contentHeight, handleKey and paint all read it.
     */
    MenuScreen(int visibleCount, String texts[], AlphaSnakeCanvas owner, BitmapFont font, int wrapWidth, BitmapFont titleFont)
    {
        caption = null;
        cursor = 0;
        frameTick = 0;
        topIndex = 0;
        scrollPhase = 0;
        this.wrapWidth = wrapWidth;
        defaultFont = font;
        currentFont = font;
        this.titleFont = titleFont;
        canvas = owner;
        labels = texts;
        this.visibleCount = visibleCount;
        markerSprite = null;
    }

    /**
     * Room the list needs: the shown rows (items, capped at visibleCount) times the font height,
     * plus two arrow frame heights when the canvas has menuItemsSprite. With 5 items, visibleCount
     * 4, a 10-pixel font and 6-pixel arrows: 4 * 10 + 12 = 52.
     */
    final int contentHeight()
    {
        int rows = items.length;
        if(visibleCount < rows)
            rows = visibleCount;
        return (canvas.menuItemsSprite == null ? 0 : canvas.menuItemsSprite.getFrameHeight(0) * 2) + currentFont.getHeight() * rows;
    }

    /**
     * Inverse of contentHeight: the arrow room comes off first and the rest is divided by the font
     * height, rounding down. With the same sizes, 52 pixels gives 4 and 51 gives 3.
     */
    final int itemsFitting(int height)
    {
        height -= canvas.menuItemsSprite != null ? canvas.menuItemsSprite.getFrameHeight(0) * 2 : 0;
        return height / currentFont.getHeight();
    }

    /**
     * A null label becomes the empty string, so the drawing code never sees null. An id of 5 makes
     * handleKey answer with the selected item's own id; -1 gives no command.
     */
    private void setSoftKeys(String left, int leftId, String right, int rightId)
    {
        leftCommandId = leftId;
        rightCommandId = rightId;
        if(left != null)
            leftLabel = left;
        else
            leftLabel = "";
        if(right != null)
            rightLabel = right;
        else
            rightLabel = "";
    }

    /**
     * Also puts back defaultFont. The builder has already run when this is called, so a titleFont
     * it set would be lost here; such menus go through setItemsNoFont instead.
     */
    private void setItems(MenuItem menu[], boolean flag, String s)
    {
        items = menu;
        cursor = 0;
        currentFont = defaultFont;
        plainBackground = flag;
        caption = s;
    }

    /**
     * Keeps currentFont as the builder left it, which matters because those builders wrapped their
     * text with titleFont.
     */
    private void setItemsNoFont(MenuItem menu[], boolean flag, String s)
    {
        items = menu;
        cursor = 0;
        plainBackground = flag;
        caption = s;
    }

    /**
     * Builders run before the items are swapped in, so the soft keys they set are in place.
     * Unknown ids leave the items unchanged. variant is passed only to builders that have one.
     */
    final void dispatchCommand(int command, int variant)
    {
        // topIndex is reset only here and not in setItems, so every new menu opens unscrolled at
        // its first entry.
        cursor = 0;
        topIndex = 0;
        switch(command)
        {
        case 0:
            setItems(buildMainMenu(), false, null);
            return;

        case 2:
            setItems(buildLevelMenu(), false, null);
            return;

        case 3:
            setItems(buildOptionsMenu(), false, labels[22]);
            return;

        case 4:
            setItems(buildSettingsMenu(), false, labels[25]);
            return;

        case 6:
            setItems(buildExitMenu(), false, null);
            return;

        case 7:
            setItems(buildRecordsMenu(), false, labels[23]);
            return;

        case 8:
            setItemsNoFont(buildScoreMenu(), true, labels[27]);
            return;

        case 9:
            setItems(buildHighscoresMenu(), true, labels[20]);
            return;

        case 10:
            setItemsNoFont(buildLanguageMenu(), true, labels[30]);
            return;

        case 11:
            setItemsNoFont(buildVersionMenu(), true, labels[31]);
            return;

        case 14:
            setItemsNoFont(buildHelpMenu(), false, labels[41]);
            return;

        case 15:
            setItemsNoFont(buildControlsMenu(variant), false, labels[13]);
            return;

        case 31:
            setItems(buildConfirmMenu(), false, null);
            return;

        case 32:
            setItems(buildGameMenu(variant), true, null);
            return;

        case 36:
            setItems(buildEmptyMenu(), false, labels[20]);
            return;

        case 38:
            setItems(buildLevelInfoMenu(), false, null);
            return;

        case 40:
            setItems(buildResultMenu(variant), false, null);
            return;

        case 41:
            setItemsNoFont(buildEndMenu(), false, null);
            break;

        case 47:
            setItemsNoFont(buildQuitMenu(), true, null);
            return;

        default:
            break;
        }
    }

    final MenuItem currentItem()
    {
        // cursor stays inside items because handleKey wraps it at both ends and every builder
        // returns at least one item.
        return items[cursor];
    }

    /**
     * Returns a command id, or -1 when the key has no command. The codes are GameScreen2 bits: 1/8
     * are up/down, 128/8192 are digits '2'/'8', 16/1024 are fire and '5', 131072/262144 are the
     * soft keys.
     */
    final int handleKey(int key)
    {
        int command = -1;
        MenuItem menuitem = items[cursor];
        switch(key)
        {
        // Up: a kind-4 item scrolls its own lines back one, stopping at 0. Any other item moves
        // the cursor up, wrapping from the first entry to the last.
        case 1:
        case 128:
            if(menuitem.kind == 4)
            {
                menuitem.counter--;
                if(menuitem.counter < 0)
                    menuitem.counter = 0;
            } else
            {
                cursor--;
                if(cursor < 0)
                    cursor = items.length - 1;
            }
            break;

        case 8:
        case 8192:
            if(menuitem.kind == 4)
            {
                // The highest first line a kind-4 item can show is its line count minus
                // visibleCount: 12 lines with visibleCount 5 stop at 7, and text that already fits
                // never scrolls.
                int k = menuitem.values.length - visibleCount;
                if(k > 0)
                {
                    menuitem.counter++;
                    if(menuitem.counter > k)
                        menuitem.counter = k;
                }
            } else
            {
                cursor++;
                if(cursor >= items.length)
                    cursor = 0;
            }
            break;

        // Fire: an item whose kind has bit 2 moves to its next choice before its id is read, so
        // the command is the one for the newly shown choice. On a kind-4 item, fire acts like the
        // left soft key.
        case 16:
        case 1024:
            if((menuitem.kind & 2) > 0)
                menuitem.next();
            if(menuitem.kind == 4)
            {
                if(leftCommandId == 5)
                {
                    if((menuitem.kind & 2) > 0)
                        menuitem.next();
                    command = menuitem.getId();
                } else
                {
                    command = leftCommandId;
                }
            } else
            {
                command = menuitem.getId();
            }
            break;

        case 131072:
            // Left soft key: id 5 defers to the selected item; otherwise it returns the fixed id
            // the builder gave setSoftKeys.
            if(leftCommandId == 5)
            {
                if((menuitem.kind & 2) > 0)
                    menuitem.next();
                command = menuitem.getId();
            } else
            {
                command = leftCommandId;
            }
            break;

        case 262144:
            // The right soft key follows the same rule with rightCommandId.
            if(rightCommandId == 5)
            {
                if((menuitem.kind & 2) > 0)
                    menuitem.next();
                command = menuitem.getId();
            } else
            {
                command = rightCommandId;
            }
            break;
        }
        // Runs after every key, even one that changed nothing, so topIndex follows a cursor that
        // wrapped around.
        clampScroll();
        return command;
    }

    final void clampScroll()
    {
        int i;
        // Keeps cursor inside the window topIndex to topIndex + visibleCount - 1 by moving the
        // window as little as possible. With visibleCount 4 and topIndex 0, a cursor wrapped to
        // entry 39 of the level menu sets topIndex to 36; wrapping back to 0 sets it to 0.
        if((i = cursor) < topIndex)
            topIndex = i;
        else
        if(i >= topIndex + visibleCount)
            topIndex = (i - visibleCount) + 1;
    }

    final void paint(int x, int y, Graphics g)
    {
        paintList(x, y, g, true);
    }

    /**
     * i is the centre x and j the y. With flag the shown rows are centred on j; without it they
     * start at j.
     */
    private void paintList(int i, int j, Graphics g, boolean flag)
    {
        // frameTick cycles 0 to 4, and (frameTick >> 1) & 1 then gives 0, 0, 1, 1, 0, the
        // one-pixel bob of the scroll arrows.
        if(++frameTick > 4)
            frameTick = 0;
        int k = items.length;
        int i1 = currentFont.getHeight();
        int l;
        if(visibleCount > k)
            l = items.length * i1;
        else
            l = visibleCount * i1;
        int k1;
        if(flag)
            k1 = j - l / 2;
        else
            k1 = j;
        int j1;
        if((j1 = topIndex + visibleCount) > k)
            j1 = k;
        // Arrow frame 0 goes above the list when entries are hidden above it, and frame 1 goes
        // below when entries remain past j1.
        if(topIndex > 0 && canvas.menuItemsSprite != null)
            canvas.menuItemsSprite.draw(g, i, (k1 - (frameTick >> 1 & 1)) - 7, 0, Graphics.HCENTER);
        int l1 = topIndex;
        do
        {
            if(l1 >= j1)
                break;
            MenuItem menuitem;
            // A kind-4 item draws its own lines centred on j and does not advance k1. An entry
            // with null text takes no row, though the centring height l counts it all the same.
            if((menuitem = items[l1]).kind == 4)
                paintSubItems(g, menuitem, i, j, currentFont);
            else
            {
                String s;
                if((s = menuitem.values[menuitem.index]) != null)
                {
                    int textWidth = currentFont.stringWidth(s) + 4;
                    int j2 = currentFont.getHeight() + 1;
                    // Markers go only beside the entry under the cursor; textWidth adds 4 pixels
                    // so they sit clear of the text.
                    if(l1 == cursor)
                        paintMarkers(g, textWidth, j2, i, k1);
                    currentFont.drawString(g, s, i, k1, Graphics.TOP | Graphics.HCENTER);
                    k1 += i1;
                }
            }
            l1++;
        } while(true);
        if(j1 < k && canvas.menuItemsSprite != null)
            canvas.menuItemsSprite.draw(g, i, k1 + (frameTick >> 1 & 1) + 2, 1, Graphics.HCENTER);
    }

    // Animated markers on both sides of the selected entry
    private void paintMarkers(Graphics g, int textWidth, int rowHeight, int x, int y)
    {
        if(markerSprite != null)
        {
            // scrollPhase counts up and drops to 0 on reaching frameCount, and each frame shows
            // for two phases. With 6 frames, phases 1, 2, 3, 4, 5, 0 give frames 0, 1, 1, 2, 2, 0.
            if(++scrollPhase >= markerSprite.frameCount)
                scrollPhase = markerSprite.frameCount - scrollPhase;
            int frame = scrollPhase >> 1;
            x++;
            // Centres the marker vertically in the row, whose height is the font height plus 1.
            y += (rowHeight - markerSprite.getFrameHeight(frame)) / 2;
            markerSprite.draw(g, x - textWidth / 2, y, frame, Graphics.RIGHT);
            // The right marker uses the mirror frame counted from the end (5 for 0 with 6 frames),
            // so the two sides animate in step.
            markerSprite.draw(g, x + textWidth / 2, y, (markerSprite.frameCount - frame) - 1, Graphics.LEFT);
        }
    }

    private void paintSubItems(Graphics g, MenuItem menuitem, int i, int j, BitmapFont font)
    {
        int h = font.getHeight();
        String lines[];
        int count = (lines = menuitem.values).length;
        int end;
        if((end = menuitem.counter + visibleCount) > count)
            end = count;
        int y = j - ((end - menuitem.counter) * h) / 2;
        if(menuitem.counter > 0)
            canvas.menuItemsSprite.draw(g, i, (y - (frameTick >> 1 & 1)) - 8, 0, Graphics.HCENTER);
        for(int line = menuitem.counter; line < end; line++)
        {
            if(lines[line] != null)
                font.drawString(g, lines[line], i, y, Graphics.TOP | Graphics.HCENTER);
            y += h;
        }

        if(end < count)
            canvas.menuItemsSprite.draw(g, i, y + (frameTick >> 1 & 1) + 2, 1, Graphics.HCENTER);
    }

    private MenuItem[] buildMainMenu()
    {
        // Right soft key 6 opens the exit menu through dispatchCommand. The resume entry, id 45,
        // leads the list only when canvas.resumeFlag is set. The ids 2, 3, 7 and 4 of the other
        // entries reopen submenus here.
        setSoftKeys(labels[53], 5, labels[52], 6);
        if(canvas.resumeFlag)
            return (new MenuItem[] {
                new MenuItem(labels[45], 45), new MenuItem(labels[20], 1), new MenuItem(labels[27], 2), new MenuItem(labels[22], 3), new MenuItem(labels[23], 7), new MenuItem(labels[25], 4)
            });
        else
            return (new MenuItem[] {
                new MenuItem(labels[20], 1), new MenuItem(labels[27], 2), new MenuItem(labels[22], 3), new MenuItem(labels[23], 7), new MenuItem(labels[25], 4)
            });
    }

    private MenuItem[] buildOptionsMenu()
    {
        setSoftKeys(labels[53], 5, labels[50], 0);
        String s1[] = {
            labels[33], labels[34]
        };
        int v1[] = {
            20, 46
        };
        String s2[] = {
            labels[35], labels[36], labels[37]
        };
        int v2[] = {
            21, 22, 23
        };
        String s3[] = {
            labels[39], labels[40]
        };
        int v3[] = {
            25, 24
        };
        // The two choice items start on the canvas's current sound and volume settings. Their ids,
        // 20/46 and 21 to 23, are the ones GameScreen's menuAction turns into setSound and
        // setVolume.
        int sound = canvas.soundOn;
        int volume = canvas.volumeLevel;
        MenuItem menu[] = new MenuItem[4];
        System.out.println("nr items = " + menu.length);
        System.out.println("iSoundValue=" + sound);
        menu[0] = new MenuItem(s1, v1, sound);
        System.out.println("iSoundVolume=" + volume);
        menu[1] = new MenuItem(s2, v2, volume);
        menu[2] = new MenuItem(labels[41], 14);
        menu[3] = new MenuItem(labels[13], 15);
        return menu;
    }

    private MenuItem[] buildHelpMenu()
    {
        // The font is switched before wrapText so that lines are broken by the width of the font
        // they are drawn in; the other text builders do the same.
        currentFont = titleFont;
        setSoftKeys(labels[43], 19, labels[44], 3);
        String help = labels[80];
        String wrap[] = AlphaSnakeCanvas.wrapText(currentFont, help, wrapWidth);
        return (new MenuItem[] {
            new MenuItem(wrap)
        });
    }

    private MenuItem[] buildQuitMenu()
    {
        currentFont = titleFont;
        // Left soft key 34 is the quit that GameScreen answers with result 1; right key 32 makes
        // it rebuild the in-game menu.
        setSoftKeys(labels[43], 34, labels[44], 32);
        String about = labels[42];
        String wrap[] = AlphaSnakeCanvas.wrapText(currentFont, about, wrapWidth);
        return (new MenuItem[] {
            new MenuItem(wrap)
        });
    }

    private MenuItem[] buildRecordsMenu()
    {
        setSoftKeys(labels[53], 5, labels[50], 0);
        return (new MenuItem[] {
            new MenuItem(labels[27], 8), new MenuItem(labels[20], 9)
        });
    }

    private MenuItem[] buildScoreMenu()
    {
        setSoftKeys(labels[54], 0, null, -1);
        currentFont = titleFont;
        // The six numbers from getStats fill the placeholders of labels[49] in order before the
        // text is wrapped.
        int s[] = canvas.getStats();
        String values[] = {
            "" + s[0], "" + s[1], "" + s[2], "" + s[3], "" + s[4], "" + s[5]
        };
        String score = AlphaSnakeCanvas.fillPlaceholders(labels[49], values);
        String wrap[] = AlphaSnakeCanvas.wrapText(currentFont, score, wrapWidth);
        return (new MenuItem[] {
            new MenuItem(wrap)
        });
    }

    private MenuItem[] buildHighscoresMenu()
    {
        setSoftKeys(labels[54], 0, null, -1);
        return (new MenuItem[] {
            new MenuItem(new String[] {
                labels[20]
            })
        });
    }

    private MenuItem[] buildSettingsMenu()
    {
        setSoftKeys(labels[53], 5, labels[50], 0);
        return (new MenuItem[] {
            new MenuItem(labels[30], 10), new MenuItem(labels[31], 11)
        });
    }

    private MenuItem[] buildLanguageMenu()
    {
        currentFont = titleFont;
        setSoftKeys(null, -1, labels[50], 4);
        String lang = labels[57];
        String wrap[] = AlphaSnakeCanvas.wrapText(currentFont, lang, wrapWidth);
        return (new MenuItem[] {
            new MenuItem(wrap)
        });
    }

    private MenuItem[] buildVersionMenu()
    {
        currentFont = titleFont;
        setSoftKeys(null, -1, labels[50], 4);
        // The canvas's midlet gives the property. The fixed text is used when the MIDlet-Version
        // property is absent.
        String ver = canvas.midlet.getAppProperty("MIDlet-Version");
        if(ver == null)
            ver = "0.0.65";
        String verText = AlphaSnakeCanvas.fillPlaceholder(labels[58], ver);
        String wrap[] = AlphaSnakeCanvas.wrapText(currentFont, verText, wrapWidth);
        return (new MenuItem[] {
            new MenuItem(wrap)
        });
    }

    private MenuItem[] buildExitMenu()
    {
        // Left soft key 28 confirms; right key 0 returns to the main menu.
        setSoftKeys(labels[43], 28, labels[44], 0);
        return (new MenuItem[] {
            new MenuItem(labels[42], -1)
        });
    }

    private MenuItem[] buildConfirmMenu()
    {
        setSoftKeys(labels[43], 29, labels[44], 30);
        return (new MenuItem[] {
            new MenuItem(labels[90], -1)
        });
    }

    private MenuItem[] buildGameMenu(int i)
    {
        setSoftKeys(labels[53], 5, labels[50], 33);
        // Four entries, or five with the level map item (id 35) when i is 1, which GameScreen's
        // openMenu passes in the campaign. Right soft key 33 is the continue command.
        int j = 3;
        if(i == 1)
            j++;
        j++;
        int sound = canvas.soundOn;
        int volume = canvas.volumeLevel;
        String s3[] = {
            labels[33], labels[34]
        };
        int l2[] = {
            20, 46
        };
        String s4[] = {
            labels[35], labels[36], labels[37]
        };
        int j3[] = {
            21, 22, 23
        };
        MenuItem menu[] = new MenuItem[j];
        int k = 0;
        menu[k++] = new MenuItem(labels[45], 33);
        if(i == 1)
            menu[k++] = new MenuItem(labels[28], 35);
        menu[k++] = new MenuItem(labels[46], 47);
        menu[k++] = new MenuItem(s3, l2, sound);
        menu[k++] = new MenuItem(s4, j3, volume);
        return menu;
    }

    private MenuItem[] buildEmptyMenu()
    {
        // A single entry with null text, which paintList skips, so the list itself draws nothing.
        setSoftKeys(labels[53], 29, null, -1);
        return (new MenuItem[] {
            new MenuItem(null, -1)
        });
    }

    private MenuItem[] buildLevelMenu()
    {
        setSoftKeys(labels[53], 5, labels[50], 0);
        // All forty entries share id 37, so only cursor tells the levels apart. labels[82] gets
        // the level number counted from 1.
        MenuItem menu[] = new MenuItem[40];
        for(int i = 0; i < 40; i++)
        {
            String s = AlphaSnakeCanvas.fillPlaceholder(labels[82], "" + (i + 1));
            menu[i] = new MenuItem(s, 37);
        }

        return menu;
    }

    private MenuItem[] buildLevelInfoMenu()
    {
        // The left soft key and fire on the item both give 39; the right key goes back to the
        // level list.
        setSoftKeys(labels[53], 39, labels[50], 2);
        return (new MenuItem[] {
            new MenuItem(null, 39)
        });
    }

    private MenuItem[] buildResultMenu(int i)
    {
        int j;
        // Variant 1 leads on to the end text (command 41); any other value goes back to the level
        // list (command 2).
        if(i == 1)
        {
            setSoftKeys(labels[54], 41, null, -1);
            j = 41;
        } else
        {
            setSoftKeys(labels[54], 2, null, -1);
            j = 2;
        }
        return (new MenuItem[] {
            new MenuItem(null, j)
        });
    }

    private MenuItem[] buildControlsMenu(int v)
    {
        currentFont = titleFont;
        String s[];
        // Both variants set the same soft keys; only the text, labels[16] or labels[17], differs.
        if(v == 0)
        {
            setSoftKeys(labels[55], 44, labels[56], 3);
            String string1 = labels[16];
            s = AlphaSnakeCanvas.wrapText(currentFont, string1, wrapWidth);
        } else
        {
            setSoftKeys(labels[55], 44, labels[56], 3);
            String string2 = labels[17];
            s = AlphaSnakeCanvas.wrapText(currentFont, string2, wrapWidth);
        }
        return (new MenuItem[] {
            new MenuItem(s)
        });
    }

    private MenuItem[] buildEndMenu()
    {
        currentFont = titleFont;
        setSoftKeys(labels[54], 0, null, -1);
        String msg2 = labels[12];
        String wrap[] = AlphaSnakeCanvas.wrapText(currentFont, msg2, wrapWidth);
        return (new MenuItem[] {
            new MenuItem(wrap)
        });
    }

    MenuItem items[];
    String labels[];
    String caption;
    /**
     * Index into items of the selected entry.
     */
    int cursor;
    /**
     * Arrow bob counter, 0 to 4, advanced on each paintList.
     */
    int frameTick;
    int visibleCount;
    /**
     * First entry in view.
     */
    int topIndex;
    int wrapWidth;
    boolean plainBackground;
    AlphaSnakeCanvas canvas;
    /**
     * Marker animation phase; see paintMarkers.
     */
    int scrollPhase;
    BitmapFont defaultFont;
    BitmapFont currentFont;
    BitmapFont titleFont;
    SpriteSheet markerSprite;
    String leftLabel;
    String rightLabel;
    /**
     * 5 means the selected item's own id; -1 means no command.
     */
    int leftCommandId;
    int rightCommandId;
}
