/*
 * Draws and measures text using glyphs from a SpriteSheet. The constructor parses a glyph table
 * from a stream into an open-addressing hash that maps characters to glyph indices, plus per-glyph
 * advance and draw-offset arrays. drawRange and measureRange both look up each character with
 * findIndex and apply the same advance rules, so the anchor arithmetic in drawRange matches the
 * width that measureRange reports. When nativeFont is set, both use the platform Font instead.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class BitmapFont {

    private SpriteSheet glyphs;
    private char[] charMap;
    private int hashMask;
    private char defaultGlyph;
    private short lineHeight;
    private short descent;
    private short[] advances;
    private short spaceWidth;
    private short charSpacing;
    private short[] offsets;
    private Font nativeFont;
    private int fontColor;

    public BitmapFont(InputStream in, SpriteSheet shapes) throws IOException {
        nativeFont = null;

        glyphs = shapes;
        // Two marker bytes come first. The flag word must have bit 0 set and no bit above bit 4.
        // Every later number is a little-endian 16-bit value read by readChar.
        if ((in.read() == 0xf0) && (in.read() == '\'')) {
            char flags = readChar(in);
            if (((flags & 1) == 0) || ((flags & ~0x1f) != 0)) {
                throw new IOException("Font charset file is unsupported");
            }
            char charCount = readChar(in);
            allocateTable(charCount);
            for (int i = 0; i != charCount; i++) {
                putEntry(readChar(in), (char) i);
            }
            defaultGlyph = readChar(in);
            lineHeight = (flags & 4) != 0 ? (short) readChar(in) : shapes.height;
            descent = (flags & 8) != 0 ? (short) readChar(in) : shapes.height;
            charSpacing = (flags & 16) != 0 ? (short) readChar(in) : 1;
            if ((flags & 2) != 0) {
                offsets = new short[charCount];
                advances = new short[charCount];
                for (int i = 0; i != charCount; i++) {
                    offsets[i] = (short) readChar(in);
                    // Advances are stored without the spacing, and drawing adds it back. A glyph
                    // whose stored advance is not positive counts as blank and moves the pen by
                    // spaceWidth instead.
                    advances[i] = (short) (readChar(in) - charSpacing);
                }
            } else {
                advances = shapes.frameWidth;
                offsets = shapes.offsetX;
            }
            spaceWidth = (short) readChar(in);
        } else {
            throw new IOException("Not a font charset file.");
        }
    }

    public BitmapFont() {

    }

    // Draw string.
    private void drawRange(Graphics g, String s, int ofs, int len, int x, int y, int anchor) {
        if (this.nativeFont != null) {
            Font font = g.getFont();
            int color = g.getColor();
            g.setFont(this.nativeFont);
            g.setColor(this.fontColor);
            g.drawSubstring(s, ofs, len, x, y, anchor);
            g.setFont(font);
            g.setColor(color);
            return;
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureRange(s, ofs, len) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureRange(s, ofs, len);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= descent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        // With advance 5 and charSpacing 1, the pen moves 6 pixels. The glyph's offset shifts it
        // left of the pen.
        for (int end = ofs + len; ofs != end; ofs++) {
            int index = findIndex(s.charAt(ofs));
            short advance;
            if ((advance = advances[index]) > 0) {
                glyphs.draw(g, x - offsets[index], y, index, 0);
                x += advance + charSpacing;
            } else {
                x += spaceWidth;
            }
        }

    }

    public final void drawString(Graphics g, String s, int x, int y, int a) {
        drawRange(g, s, 0, s.length(), x, y, a);
    }

    private int measureRange(String s, int ofs, int len) {
        int width = 0;
        if (this.nativeFont != null) {
            width = this.nativeFont.substringWidth(s, ofs, len);
            return width;
        }

        for (int end = ofs + len; ofs != end; ofs++) {
            int index = findIndex(s.charAt(ofs));
            short advance;
            if ((advance = advances[index]) > 0) {
                width += advance + charSpacing;
            } else {
                width += spaceWidth;
            }
        }
        return width;
    }

    public final int stringWidth(String s) {
        return measureRange(s, 0, s.length());
    }

    public final int getHeight() {
        return (this.nativeFont != null) ? this.nativeFont.getHeight() : this.lineHeight;
    }

    /**
     * Makes the table a power of two of more than four times charCount, stored as (character,
     * index) pairs. hashMask is even, so it only lands on the start of a pair. For example, 100
     * characters need 7 bits, giving 512 chars or 256 pairs. The free pairs this leaves keep the
     * probe loops finite.
     */
    private void allocateTable(int charCount) {
        int shiftCount;
        for (shiftCount = 0; charCount != 0; shiftCount++) {
            charCount = charCount >> 1;
        }
        int size = 1 << (shiftCount + 2);
        charMap = new char[size];
        hashMask = size - 2;
    }

    /**
     * Multiplies the character, then probes pairs two chars apart, starting from the masked
     * product. The mask also clears the sign left by overflow. A zero slot means the character is
     * absent, and the default glyph index is returned, so character 0 always maps there.
     */
    private int findIndex(char ch) {
        int i = ch * 160481219;
        char entry;
        do {
            i = i + 2 & hashMask;
        } while ((entry = charMap[i]) != ch && entry != 0);
        if (entry == 0) {
            return defaultGlyph;
        }
        return charMap[i + 1];
    }

    /**
     * Takes the first free pair on the same probe path that findIndex follows. A repeated
     * character gets a second slot that lookups never reach.
     */
    private void putEntry(char ch, char index) {
        int k = ch * 160481219;
        do {
            k = k + 2 & hashMask;
        } while (charMap[k] != 0);
        charMap[k] = ch;
        charMap[k + 1] = index;
    }

    /**
     * Reads the low byte first: bytes 0x34 then 0x12 give 0x1234.
     */
    private static char readChar(InputStream in) throws IOException {
        return (char) (in.read() | in.read() << 8);
    }
}
