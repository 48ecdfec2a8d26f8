/*
 * Full-screen GameCanvas base that runs one game thread, turns raw key codes into bit flags, paces
 * frames and loads images and string tables from resources. Key events set bits in heldKeys and
 * pressedKeys. The subclass's run loop reads them with takePressedKeys or peekPressedKeys and
 * calls repaintFrame, which draws through drawFrame, flushes and then sleeps until the frame delay
 * from startFrameTimer has passed. startThread must be called after construction; it fills random
 * and the canvas size before the thread starts.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Another build's copy of the canvas base (GameScreen2 under other names, over GameCanvas and
 * other soft key codes), kept aside; nothing uses it.
 */
abstract class GameScreen1 extends GameCanvas
    implements Runnable {

    public GameScreen1(TheMidlet midlet)
    {
        // Passing false leaves key events unsuppressed, so keyPressed and keyReleased receive
        // them.
        super(false);
        paused = false;
        heldKeys = 0;
        pressedKeys = 0;
        setFullScreenMode(true);
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        // The canvas makes itself the current screen as soon as it is built.
        display.setCurrent(this);
    }

    final void startThread()
    {
        // The null check makes repeated calls start only one thread.
        if(thread == null)
        {
            random = new Random();
            updateSize();
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void hideNotify()
    {
        paused = true;
    }

    final void refreshIfHidden()
    {
        if(!isShown())
            paused = true;
    }

    public final void setTexts(String text1, String text2)
    {
        titleText = text1;
        footerText = text2;
    }

    public static boolean isTouchEnabled()
    {
        return false;
    }

    final void updateSize()
    {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    final void repaintFrame()
    {
        refreshIfHidden();
        Graphics graphics = getGraphics();
        // Resets the clip to the whole canvas so drawFrame can paint every pixel whatever clip the
        // last frame left.
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        drawFrame(graphics);
        this.flushGraphics();
        waitFrame();
    }

    abstract void drawFrame(Graphics graphics);

    private synchronized void setKeyState(int key_state, boolean is_pressed)
    {
        if(is_pressed)
        {
            // A press sets both sets of bits; a release clears only the held bit, so a tap shorter
            // than a frame still stays in pressedKeys until taken or cleared.
            heldKeys |= key_state;
            pressedKeys |= key_state;
        } else
        {
            heldKeys &= ~key_state;
        }
    }

    private void onKey(int keyCode, boolean isPressed)
    {
        // Soft key codes are checked first, then '*', '#' and the digits, then game actions. A
        // digit therefore never becomes a direction bit: '2' gives 32 << 2 = 128, not UP's 1.
        int gameKey = -1;
        for(int i = 0; i < leftKeyCodes.length; i++)
            if(keyCode == leftKeyCodes[i])
                gameKey = 0x20000;

        for(int i = 0; i < rightKeyCodes.length; i++)
            if(keyCode == rightKeyCodes[i])
                gameKey = 0x40000;

        if(gameKey == -1)
        {
            switch(keyCode)
            {
            default:
                break;

            case '*':
                gameKey = 0x10000;
                break;

            case '#':
                gameKey = 0x8000;
                break;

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
                // '0' gives 32 and '9' gives 32 << 9 = 0x4000, just below '#' at 0x8000, so no two
                // keys share a bit.
                gameKey = 32 << keyCode - '0';
                break;
            }
        }
        if(gameKey == -1)
            try
            {
                // getGameAction may throw for codes it does not know; the empty catch leaves such
                // keys unmapped.
                switch(getGameAction(keyCode))
                {
                case UP:
                    gameKey = 1;
                    break;

                case DOWN:
                    gameKey = 8;
                    break;

                case RIGHT:
                    gameKey = 4;
                    break;

                case LEFT:
                    gameKey = 2;
                    break;

                case FIRE:
                    gameKey = 16;
                    break;
                }
            }
            catch(Exception exception) { }
        if(gameKey != -1)
            setKeyState(gameKey, isPressed);
    }

    public void keyPressed(int i)
    {
        try
        {
            Thread.sleep(1L);
        }
        catch(InterruptedException exception) { }
        onKey(i, true);
    }

    public void keyReleased(int i)
    {
        onKey(i, false);
    }

    final synchronized int takePressedKeys()
    {
        // Synchronized with setKeyState so that a press arriving between the read and the reset is
        // not lost.
        int i = pressedKeys;
        pressedKeys = 0;
        return i;
    }

    final void resetKeys()
    {
        heldKeys = 0;
        pressedKeys = 0;
    }

    final int peekPressedKeys()
    {
        return pressedKeys;
    }

    public final synchronized void clearPressed(int i)
    {
        pressedKeys &= ~i;
    }

    final void startFrameTimer(long l)
    {
        frameDelayMs = l;
        frameStart = System.currentTimeMillis();
        frameNow = System.currentTimeMillis();
    }

    private void waitFrame()
    {
        // The wait is busy-polled in 1 ms sleeps. For example, with a delay of 50 and frameStart
        // 1000, it loops until the clock reads at least 1050. That time becomes the next
        // frameStart, so the drawing time counts toward the next frame's delay.
        if(frameDelayMs > 0L)
        {
            do
            {
                try
                {
                    Thread.sleep(1L);
                }
                catch(InterruptedException exception) { }
                frameNow = System.currentTimeMillis();
            } while(frameNow < frameStart + frameDelayMs);
            frameStart = frameNow;
        }
    }

    public abstract void run();

    final void vibrate(int i)
    {
        display.vibrate(i);
    }

    final int randomNonNegative()
    {
        int i;
        if((i = random.nextInt()) >= 0) return i;
        else return -i;
    }

    static Image loadImage(String s)
    {
        Image image;
        try
        {
            image = Image.createImage(s);
        }
        catch(IOException ex)
        {
            // A missing or unreadable image gives a blank 1x1 image instead of an exception.
            image = Image.createImage(1, 1);
        }
        return image;
    }

    final InputStream getResource(String s)
    {
        return getClass().getResourceAsStream(s);
    }

    static void skipFully(InputStream is, int i)
        throws IOException
    {
        // InputStream.skip may skip fewer bytes than asked, so it loops until the full count is
        // gone.
        for(; i > 0; i -= (int)is.skip(i));
    }

    static int readUShort(InputStream is)
        throws IOException
    {
        int i = is.read();
        int j = is.read();
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return i + j * 256;
    }

    final int loadStrings(String path, int off, int index, int mode)
    {
        int last_id = 0;
        try
        {
            InputStream strm = getClass().getResourceAsStream(path);
            // The first value in the file is returned in every mode. Mode 1 stops here, mode 0
            // fills strings, and mode 2 leaves entry index in lastString.
            last_id = readUShort(strm);
            if(mode != 1)
            {
                int i = readUShort(strm);
                if(mode == 0)
                    strings = new String[i];
                skipFully(strm, off * 2);
                // The entry at off holds a byte offset in 16-bit units. By now 6 + off*2 bytes
                // have been read, so this skip lands on byte value*2. With off 3 and value 20, 12
                // bytes are read and 28 skipped, landing on byte 40.
                int j = readUShort(strm) * 2 - 4 - off * 2 - 2;
                skipFully(strm, j);
                // The i values read here are discarded before the text begins.
                for(int i1 = 0; i1 < i; i1++)
                    readUShort(strm);

                for(int l1 = 0; l1 < i; l1++)
                {
                    lastString = "";
                    char ch;
                    do
                    {
                        // Each string is stored as 16-bit characters ending in a zero character.
                        ch = (char)readUShort(strm);
                        if(ch != 0)
                            lastString += ch;
                    } while(ch != 0);
                    if(mode == 2 && l1 == index)
                        break;
                    if(mode == 0)
                        strings[l1] = lastString;
                }

            }
            strm.close();
        }
        catch(IOException exc) { }
        return last_id;
    }

    final int loadAllStrings(String path)
    {
        return loadStrings(path, 0, 0, 1);
    }

    final int loadStringsFrom(String path, int off)
    {
        return loadStrings(path, off, 0, 0);
    }

    TheMidlet midlet;
    Display display;
    Thread thread;
    int canvasWidth;
    int canvasHeight;
    boolean paused;
    String titleText;
    String footerText;
    /**
     * Compared with raw key codes; 0xffffff36 is the int -202, and 0xffffff35 in rightKeyCodes is
     * -203.
     */
    public static final int leftKeyCodes[] = {
        6, -6, 0xca, 0xffffff36
    };
    public static final int rightKeyCodes[] = {
        7, -7, 0xcb, 0xffffff35
    };
    private int heldKeys;
    private int pressedKeys;
    long frameDelayMs;
    long frameNow;
    long frameStart;
    private Random random;
    String strings[];
    String lastString;
}
