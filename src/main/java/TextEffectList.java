/*
 * Keeps a list of ScrollingText effects that share one font. update advances each effect and drops
 * those whose time has run out, and paint draws the rest with a scroll offset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class TextEffectList {

    Vector items = new Vector(6);
    BitmapFont font;

    public TextEffectList(BitmapFont inFont) {
        font = inFont;
    }

    public final void clear() {
        items.removeAllElements();
    }

    public final void add(ScrollingText inText) {
        items.addElement(inText);
    }

    private int count() {
        return items.size();
    }

    public final void update(long delta) {
        ScrollingText text;
        // count() is re-read on each pass because removals shrink the list.
        for (int i = 0; i < count(); i++) {
            text = (ScrollingText) items.elementAt(i);
            if (!text.advance(delta)) {
                // The next effect moves into place i, which is read again.
                items.removeElementAt(i--);
            }
        }
    }

    public final void paint(Graphics g, int scrollX, int scrollY) {
        ScrollingText text;
        for (int i = 0; i < count(); i++) {
            text = (ScrollingText) items.elementAt(i);
            text.drawLines(g, font, scrollX, scrollY);
        }
    }
}
