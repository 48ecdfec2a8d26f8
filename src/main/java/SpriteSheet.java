/*
 * Holds one image with many frames and, per frame, an offset, a pivot and a size, all read as
 * little-endian 16-bit values: frame count, sheet width and height, then six values per frame.
 * draw clips to the frame's rectangle and draws the whole image shifted by the pivot so only that
 * frame shows. Anchoring uses the sheet-wide width and height, not the frame's own size.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

    Image image;
    short width;
    short height;

    short frameCount;
    short offsetX[];
    short offsetY[];
    short pivotX[];
    short pivotY[];
    short frameWidth[];
    short frameHeight[];

    /**
     * An index at or beyond frameCount returns 0 instead of failing.
     */
    public final int getFrameHeight(int index) {
        return index >= frameCount ? 0 : frameHeight[index];
    }

    /**
     * No range check here, so index must be below frameCount.
     */
    public final int getFrameWidth(int index) {
        return frameWidth[index];
    }

    SpriteSheet(Image image, InputStream is) throws Exception {
        this.image = image;
        frameCount = (short) readShort(is);
        width = (short) readShort(is);
        height = (short) readShort(is);
        
		offsetX = new short[frameCount];
		offsetY = new short[frameCount];
		pivotX = new short[frameCount];
		pivotY = new short[frameCount];
		frameWidth = new short[frameCount];
		frameHeight = new short[frameCount];
        for (int i = 0; i < frameCount; i++) {
            offsetX[i] = (short) readShort(is);
            offsetY[i] = (short) readShort(is);
            pivotX[i] = (short) readShort(is);
            pivotY[i] = (short) readShort(is);
            frameWidth[i] = (short) readShort(is);
            frameHeight[i] = (short) readShort(is);
        }
    }

    final void draw(Graphics g, int x, int y, int frame, int anchor) {
        x += offsetX[frame];
        y += offsetY[frame];

        // Anchor shifts use the sheet size: with width 16, RIGHT moves x left by 16 and HCENTER by
        // 8.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }

        // The clip stays set to this frame after return, so callers that draw more must set their
        // own clip again.
        g.setClip(x, y, frameWidth[frame], frameHeight[frame]);
        // Placing the image at the position minus the pivot puts the image pixel at (pivotX,
        // pivotY) at the clipped frame's top-left corner.
        int px = x - pivotX[frame];
        int py = y - pivotY[frame];
        g.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Values from 32768 upward turn negative when callers cast them to short.
     */
    private static int readShort(InputStream is) throws IOException {
        int i0 = is.read();
        int i1 = is.read();
        return i0 + i1 * 256;
    }
}
