/*
 * Starts and restarts the MIDlet through Phone and walks the menus with key presses. It checks the
 * canvas's currentAction, screenState and sound fields, and the menu text that Phone.text gathers.
 * Phone.choose picks entries by command id. Progress, controls and best scores are set on the
 * canvas, then read back after Phone.restart to show they survive a new start on the same
 * in-memory record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The start, the menus, exit and progress kept across starts.
 */
public class MenuTest {

    @Test
    public void startShowsPublisherSoundQuestionSplashThenMainMenu() throws Exception {
        AlphaSnakeCanvas canvas = Phone.restart();
        // The splash is reached only once oberonImage is loaded as well as screenState 7.
        Phone.await(() -> canvas.screenState == 7 && canvas.oberonImage != null);
        Phone.await(() -> canvas.currentAction == 31);
        assertTrue(Phone.text().contains("Play with sound?"));
        // SOFT_LEFT answers Yes, where Phone.toMainMenu answers No, so sound is switched on in the
        // canvas and its sound manager.
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(() -> canvas.screenState == 3);
        assertEquals(1, canvas.soundOn);
        assertTrue(canvas.soundManager.soundOn);
        Phone.press('5');
        Phone.await(Phone::atMainMenu);
        assertEquals(1, canvas.menu.currentItem().getId());
        assertEquals("Arcade", canvas.menu.currentItem().getText());
    }

    /** A font's image may be the archive's first entry. */
    @Test
    public void fontLoadsWhenItsImageIsTheFirstArchiveEntry() throws Exception {
        Phone.mainMenu();
        BitmapFont font = new BinaryResources("/entry0.bin").loadFont("/font_big.fnt", "/font_big.off",
            "/font_big.png");
        // A new mutable image is white, so any other pixel after drawing H shows that the font
        // drew.
        Image image = Image.createImage(20, 20);
        font.drawString(image.getGraphics(), "H", 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[400];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        boolean drawn = false;
        for (int i = 0; i < rgb.length; i++) {
            drawn |= (rgb[i] & 0xffffff) != 0xffffff;
        }
        assertTrue(drawn);
    }

    @Test
    public void optionsSwitchSoundVolumeHelpAndControls() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        Phone.choose(3);
        int sound = canvas.soundOn;
        int volume = canvas.volumeLevel;
        // '5' on the first options entry toggles sound.
        Phone.press('5');
        assertEquals(1 - sound, canvas.soundOn);
        assertEquals(canvas.soundOn == 1, canvas.soundManager.soundOn);
        // '8' then '5' cycles volume. A second '85' opens the help text.
        Phone.press("85");
        assertEquals((volume + 1) % 3, canvas.volumeLevel);
        Phone.press("85");
        assertTrue(Phone.text().contains("Steer the snake"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(3, canvas.currentAction);
        int controls = canvas.controls;
        // Entry 15 asks before switching controls. SOFT_LEFT confirms, and the text then describes
        // the new scheme.
        Phone.choose(15);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1 - controls, canvas.controls);
        assertTrue(Phone.text().contains(controls == 0 ? "quarter" : "heads"));
        // The value reaches the game.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(1);
        Phone.await(() -> canvas.game != null);
        assertEquals(1 - controls, canvas.game.controls);
        // No key steers the arcade game, so the test waits for it to end before the next test
        // starts.
        Phone.await(() -> canvas.game == null);
    }

    @Test
    public void recordsShowCampaignStatisticsAndHighscores() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        // Entry 7 opens the records, 8 the campaign statistics and 9 the highscores.
        Phone.choose(7);
        Phone.choose(8);
        int[] stats = canvas.getStats();
        assertTrue(Phone.text().contains("Best score: " + stats[0]));
        assertTrue(Phone.text().contains("Longest snake: " + stats[5]));
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(7);
        Phone.choose(9);
        assertEquals(5, canvas.screenState);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.atMainMenu());
    }

    @Test
    public void settingsShowLanguageAndTheJadVersion() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        // Entry 4 opens settings, 10 the language and 11 the version from the jad that Phone
        // loads.
        Phone.choose(4);
        Phone.choose(10);
        assertTrue(Phone.text().contains("English"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(11);
        assertTrue(Phone.text().contains("Version 1.0.0"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.atMainMenu());
    }

    @Test
    public void exitAsksThenSavesAndDestroysTheMidlet() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        canvas.levelBestScores[3] = 777;
        // The first SOFT_RIGHT asks to quit, and the second declines.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.text().contains("quit"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.atMainMenu());
        Phone.press(Phone.SOFT_RIGHT);
        // KEYPRESSED is called directly because Phone.press waits for a new frame, which a
        // destroyed MIDlet never draws.
        canvas.KEYPRESSED(Phone.SOFT_LEFT);
        Phone.await(() -> Phone.midlet.engine == null && !canvas.running);
        // The best score saved on exit is read back from the same in-memory record store.
        Phone.restart();
        assertEquals(777, Phone.toMainMenu().levelBestScores[3]);
    }

    @Test
    public void progressLastsFromOneStartToTheNext() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        // No exit is made here: restart calls destroyApp, and the flags and controls must still be
        // kept.
        canvas.levelFlags[5] = 3;
        Phone.choose(3);
        Phone.choose(15);
        Phone.press(Phone.SOFT_LEFT);
        int controls = canvas.controls;
        Phone.restart();
        Phone.toMainMenu();
        assertEquals(controls, Phone.canvas.controls);
        assertEquals(3, Phone.canvas.levelFlags[5]);
        // No game was running, so none is restored.
        assertNull(Phone.canvas.game);
    }
}
