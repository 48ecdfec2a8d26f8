import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet suite in-process in MicroEmulator's Headless phone, with record stores in
 * memory, and drives it through the canvas's KEYPRESSED and KEYRELEASED as the phone's keys do.
 */
final class Phone {

    static final int SOFT_LEFT = -21;
    static final int SOFT_RIGHT = -22;

    static ExtendTorpedoMidlet midlet;
    static AlphaSnakeCanvas canvas;

    interface Condition {
        boolean holds();
    }

    /**
     * Closes the running MIDlet as the phone does (destroyApp) and starts a new one on the same
     * record stores; the first call starts the phone.
     */
    static AlphaSnakeCanvas restart() throws Exception {
        Object previous = midlet;
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/jad/game.jad", "ExtendTorpedoMidlet"});
        } else {
            if (midlet.engine != null) {
                midlet.destroyApp(true);
            }
            Method instance = Common.class.getDeclaredMethod("getInstance");
            instance.setAccessible(true);
            ((Common) instance.invoke(null)).initMIDlet(true);
        }
        await(() -> MIDletBridge.getCurrentMIDlet() != previous
            && MIDletBridge.getCurrentMIDlet() instanceof ExtendTorpedoMidlet);
        midlet = (ExtendTorpedoMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.engine;
        return canvas;
    }

    /** The main menu of a running phone; a test that ended elsewhere leaves it to be restarted. */
    static AlphaSnakeCanvas mainMenu() throws Exception {
        if (canvas == null || midlet.engine == null || !atMainMenu()) {
            restart();
            toMainMenu();
        }
        return canvas;
    }

    /** From a start: answers the sound question with No and passes the splash screen. */
    static AlphaSnakeCanvas toMainMenu() throws Exception {
        await(() -> canvas.currentAction == 31);
        press(SOFT_RIGHT);
        await(() -> canvas.screenState == 3);
        press('5');
        await(() -> atMainMenu());
        return canvas;
    }

    /** The soft labels are set last, once the main menu is built. */
    static boolean atMainMenu() {
        return canvas.currentAction == 0 && canvas.screenState == 13 && canvas.popup == null
            && "Exit".equals(canvas.rightSoftLabel);
    }

    /** One key, pressed and released; returns when the canvas has taken it and drawn a frame. */
    static void press(int keyCode) throws Exception {
        canvas.KEYPRESSED(keyCode);
        canvas.KEYRELEASED(keyCode);
        await(() -> canvas.peekKeys() == 0);
        long frame = canvas.frameStart;
        await(() -> canvas.frameStart != frame);
    }

    static void press(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Moves down the current menu to the entry with the command id and selects it. */
    static void choose(int id) throws Exception {
        for (int i = 0; canvas.menu.currentItem().getId() != id; i++) {
            if (i > canvas.menu.items.length) {
                throw new AssertionError("no menu entry " + id);
            }
            press('8');
        }
        press('5');
    }

    static String text() {
        StringBuffer text = new StringBuffer();
        MenuItem[] items = canvas.menu.items;
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < items[i].values.length; j++) {
                text.append(items[i].values[j]).append(' ');
            }
        }
        return text.toString();
    }

    /**
     * Clears the board's balls and lays the letters in a row to the right of the snake's head, as
     * its only balls.
     */
    static void lay(GameScreen game, String letters) {
        for (int i = 0; i < game.board.mapCols * game.board.mapRows; i++) {
            game.board.setCell(i % game.board.mapCols, i / game.board.mapCols, 0);
        }
        Move head = game.snake.first();
        for (int i = 0; i < letters.length(); i++) {
            game.board.setCell(head.x + 1 + i, head.y, letters.charAt(i) << 8 | 1);
        }
        game.balls = letters.length();
    }

    /** The game's loop runs once its soft label is up. */
    static GameScreen playing() throws Exception {
        await(() -> canvas.game != null && canvas.screenState == 2 && "Menu".equals(canvas.rightSoftLabel));
        return canvas.game;
    }

    static void inGameMenu() throws Exception {
        await(() -> canvas.screenState == 13 && canvas.currentAction == 32
            && "Back".equals(canvas.rightSoftLabel));
    }

    /** A game stood still in its in-game menu, opened by the right soft key. */
    static GameScreen pausedGame() throws Exception {
        playing();
        press(SOFT_RIGHT);
        inGameMenu();
        return canvas.game;
    }

    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }
}
