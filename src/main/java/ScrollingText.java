/*
 * Moves a block of text lines in a straight line, from a start point by a fixed delta, over a set
 * duration. advance accumulates time, and drawLines stacks the lines downward, each centred on the
 * current x.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollingText {

    long elapsed;
    long duration;
    int startX;
    int startY;
    int deltaX;
    int deltaY;
    int curX;
    int curY;
    String[] lines;

    public ScrollingText(long inDuration, int inOriginX, int inOriginY, int inDeltaX, int inDeltaY, String[] inText) {
        duration = inDuration;
        startX = inOriginX;
        curX = startX;
        startY = inOriginY;
        curY = startY;
        deltaX = inDeltaX;
        deltaY = inDeltaY;
        lines = inText;
        elapsed = 0;
    }

    public ScrollingText(long inDuration, int inOriginX, int inOriginY, int inDeltaX, int inDeltaY, String inText) {
        duration = inDuration;
        startX = inOriginX;
        curX = startX;
        startY = inOriginY;
        curY = startY;
        deltaX = inDeltaX;
        deltaY = inDeltaY;
        lines = new String[1];
        lines[0] = inText;
        elapsed = 0;
    }


    private void updatePosition() {
        // Interpolates linearly: deltaY -40 over duration 1000 at elapsed 250 gives startY - 10.
        // The long product avoids int overflow. Duration must be positive, because zero causes a
        // division by zero.
        curX = (int) (startX + (deltaX * elapsed / duration));
        curY = (int) (startY + (deltaY * elapsed / duration));
    }

    public final boolean advance(long delta) {
        boolean active = true;
        elapsed += delta;
        // Clamps to the end point and returns false once elapsed time passes the duration.
        if (elapsed > duration) {
            active = false;
            elapsed = duration;
        }

        updatePosition();
        return active;
    }

    public final void drawLines(Graphics g, BitmapFont font, int scrollX, int scrollY) {

        int yPos;

        int textHeight = font.getHeight();

        yPos = curY - scrollY;
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], curX - scrollX, yPos, Graphics.TOP | Graphics.HCENTER);
            yPos += textHeight;
        }
    }
}
