/*
 * Provides the base for a full-screen game canvas that runs its own loop thread, turns key events
 * into bit masks, paces frames, and loads images and packed string tables from resources. The
 * constructor makes the canvas current, and startLoop creates the random generator and starts the
 * thread whose run a subclass supplies. render draws one frame through the subclass's drawFrame,
 * flushes it, then waits out the frame delay. Key handlers latch presses into keyPressedBits,
 * which the loop drains with takeKeyPressed; hideNotify and checkShown set paused when the canvas
 * is not visible.
 */
import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class GameScreen2 extends GAMECANVAS implements Runnable {

    TheMidlet midlet;
    Display display;
    Thread thread;
    int screenWidth;
    int screenHeight;
    boolean paused = false;

    String leftSoftLabel;
    String rightSoftLabel;

    /**
     * Soft keys are matched in both signs, so either value of a pair sets the same soft-key bit in
     * mapKey.
     */
    public static final int softLeftKeyCodes[] = {21, -21};
    public static final int softRightKeyCodes[] = {22, -22};

    /**
     * keyState holds the keys currently down, while keyPressedBits latches every key pressed since
     * the last takeKeyPressed, so a press and release that both fall between two frames is still
     * seen.
     */
    private int keyState = 0;
    private int keyPressedBits = 0;

    long frameDelay;
    long frameTime;
    long frameStart;

    private Random random;

    String stringTable[];
    String currentString;

    public GameScreen2(TheMidlet midlet) {
		super(false);
		setFullScreenMode(true);
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
    }

    /**
     * Runs only once, since a second call finds thread set and does nothing; random and the screen
     * size are set before the thread starts, so run can use nextRandom and screenWidth from its
     * first step.
     */
    final void startLoop() {
        if (thread == null) {
			random = new Random();
            updateSize();
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Only sets paused, and nothing in this class clears it, so resuming is left to the subclass.
     */
    protected void hideNotify() {
        paused = true;
    }

    final void checkShown() {
		if ( ! isShown())
			paused = true;
	}
    
    public final void setLabels(String left, String right) {
        leftSoftLabel = left;
        rightSoftLabel = right;
    }

    public static boolean isDebug() {
        return false;
    }

    final void updateSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * The size is re-read every frame, so a change in canvas size takes effect on the next frame,
     * and the clip is reset to the full screen before drawFrame because sprite drawing leaves a
     * narrow clip behind.
     */
    final void render() {
        updateSize();
		checkShown();
        Graphics g = getGraphics();
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g);
        flushGraphics();
        waitFrame();
    }

    abstract void drawFrame(Graphics g);

    /**
     * A press sets both the held bit and the latch; a release clears only the held bit, so the
     * latch keeps the press until the loop takes it.
     */
    private synchronized void setKeyBit(int mask, boolean state) {
        if (state) {
            keyState |= mask;
            keyPressedBits |= mask;
        } else {
            keyState &= ~mask;
        }
    }

    /**
     * The checks run in order (soft keys, then digit, star and hash characters, then game
     * actions), and a later check runs only while mask is still -1, so a digit key the device also
     * reports as a game action sets only its digit bit; unmapped codes change nothing.
     */
    private void mapKey(int keyCode, boolean state) {
        int mask = -1;
        for (int a = 0; a < softLeftKeyCodes.length; a++) {
            if (keyCode == softLeftKeyCodes[a]) {
                mask = 0x20000;
            }
        }
        for (int a = 0; a < softRightKeyCodes.length; a++) {
            if (keyCode == softRightKeyCodes[a]) {
                mask = 0x40000;
            }
        }
        if (mask == -1) {
            switch (keyCode) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // Digit keys map to consecutive bits starting at 0x20
                    mask = 32 << (keyCode - '0');
                    break;
                case '*':
                    mask = 0x10000;
                    break;
                case '#':
                    mask = 0x8000;
                    break;
            }
        }
        if (mask == -1) {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // the empty catch leaves mask at -1, so that key is ignored.
            try {
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        mask = 1;
                        break;
                    case Canvas.LEFT:
                        mask = 2;
                        break;
                    case Canvas.RIGHT:
                        mask = 4;
                        break;
                    case Canvas.DOWN:
                        mask = 8;
                        break;
                    case Canvas.FIRE:
                        mask = 0x10;
                        break;
                }
            } catch (Exception ex) {
            }
        }
        if (mask != -1) {
            setKeyBit(mask, state);
        }
    }

    public void KEYPRESSED(int keyCode) {
		try { Thread.sleep(1); } catch (InterruptedException ie) { }
        mapKey(keyCode, true);
    }

    public void KEYRELEASED(int keyCode) {
        mapKey(keyCode, false);
    }

    /**
     * Reading and clearing happen under one lock, so a press that setKeyBit records in between
     * cannot be lost.
     */
    final synchronized int takeKeyPressed() {
        int kb = keyPressedBits;
        keyPressedBits = 0;
        return kb;
    }

    final void clearKeys() {
        keyState = 0;
        keyPressedBits = 0;
    }

    final int peekKeys() {
        return keyPressedBits;
    }
	
	/**
	 * Clears only the given bits, so a caller can consume some presses and leave the rest for a
	 * later takeKeyPressed.
	 */
	public final synchronized void clearKeyBits(int kb) {
        keyPressedBits &= ~kb;
	}
	
    /**
     * Both timestamps are reset to now, so the first waitFrame after this call waits a full delay
     * counted from here.
     */
    final void setFrameDelay(long delay) {
        frameDelay = delay;
        frameStart = System.currentTimeMillis();
        frameTime = System.currentTimeMillis();
    }

    /**
     * Sleeps in 1 ms steps until frameDelay has passed since frameStart, then restarts the period
     * from that moment. With a 40 ms delay and 15 ms of drawing it sleeps about 25 ms more; if
     * drawing overran the delay the do-while still sleeps once. A delay of zero or less skips
     * waiting.
     */
    private void waitFrame() {
        if (frameDelay > 0) {
	        do {
				try { Thread.sleep(1); } catch (InterruptedException ie) { }
				frameTime = System.currentTimeMillis();
	        } while (frameTime < frameStart + frameDelay);
	        frameStart = frameTime;
		}
    }

    final void vibrate(int duration) {
        display.vibrate(duration);
    }

    /**
     * Negates negative values so callers get a non-negative int, except when nextInt returns
     * Integer.MIN_VALUE, whose negation overflows back to itself.
     */
    final int nextRandom() {
        int r = random.nextInt();
        if (r < 0) {
            return -r;
        }
        return r;
    }

    /**
     * A resource that fails to load with IOException yields a blank 1 by 1 image instead of an
     * exception.
     */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return Image.createImage(1, 1);
        }
    }

    final InputStream getResourceStream(String name) {
        return getClass().getResourceAsStream(name);
    }

    /**
     * skip may move fewer bytes than asked, so it repeats until the whole count is consumed.
     */
    static void skipFully(InputStream is, int bytes) throws IOException {
        while (bytes > 0) {
            bytes -= is.skip(bytes);
        }
    }

    /**
     * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
     */
    static int readShort(InputStream is) throws IOException {
        int val = is.read();
        val += is.read() * 256;
        return val;
    }

    // Returns the first 16-bit value of the file; op 0 loads the strings, op 2 stops after string ntString
    final int readStringTable(String filename, int stringSize, int ntString, int op) {
        // The file starts with a 16-bit value, a string count, stringSize 16-bit units of other
        // data, then a 16-bit offset to the per-string values; each string follows as 16-bit
        // chars. On IOException whatever fileLength was read is returned.
        int fileLength = 0;
        try {
            InputStream is = getClass().getResourceAsStream(filename);
            fileLength = readShort(is);
            // With op 1 only the leading value is read and no strings are touched.
            if (op != 1) {
				int stringCount = readShort(is);
				if (op == 0) {
		            stringTable = new String[stringCount];
		        }
		        // stringSize counts 16-bit units, so doubling it gives the bytes to skip after the
		        // two header values.
		        stringSize = (stringSize * 2);
		        skipFully(is, stringSize);
		        // Leaves the stream at byte offset*2: with stringSize 3 and an offset value of 20,
		        // 6 bytes are skipped first, then 40 - 4 - 6 - 2 = 28, reaching byte 40 after the
		        // 12 bytes already read.
		        stringSize = (readShort(is) * 2) - 4 - stringSize - 2;
		        skipFully(is, stringSize);
		        // One 16-bit value per string precedes the character data; these are read and
		        // discarded.
		        for (int a = 0; a < stringCount; a++) {
		            readShort(is);
		        }
		        for (int a = 0; a < stringCount; a++) {
		            currentString = "";
		            char ch;
		            // Each character is a little-endian 16-bit value and a zero value ends the
		            // string, so characters outside one byte survive.
		            do {
		                if ((ch = (char) readShort(is)) != '\0') {
		                    currentString = currentString + ch;
		                }
		            } while (ch != '\0');
	                // The break comes before the store, so with op 2 the requested string is left
	                // only in currentString and stringTable is not changed.
	                if (op == 2 && a == ntString) {
	                    break;
	                }
		            if (op == 0) {
	                    stringTable[a] = currentString;
		            }
		        }
			}
            is.close();
        } catch (IOException ioe) {
        }
        return fileLength;
    }

    /**
     * Passes op 1, so only the file's leading 16-bit value is returned and no strings are loaded.
     */
    final int loadAllStrings(String filename) {
        return readStringTable(filename, 0, 0, 1);
    }

    /**
     * op 0 fills stringTable with every string after skipping stringSize 16-bit units of header
     * data.
     */
    final int loadStringTable(String filename, int stringSize) {
        return readStringTable(filename, stringSize, 0, 0);
    }

    public abstract void run();
}
