/*
 * Drives the whole MIDlet through Phone with key presses and checks the canvas's fields:
 * currentAction and screenState after each key, the popup's items and icon, the level tables and
 * the highscore arrays. Tests set progress fields on the canvas directly before opening a screen.
 * Phone.pausedGame stops a game in its in-game menu, and Phone.lay puts letters ahead of the head.
 * SOFT_RIGHT then resumes play, and the snake eats the letters and runs on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Arcade, the campaign map and its levels, the in-game menu and a game continued after a
 * restart.
 */
public class GamePlayTest {

    @Test
    public void arcadeCrashWithAQualifyingScoreGoesToNameEntryAndHighscores() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        Phone.choose(1);
        GameScreen game = Phone.pausedGame();
        // Four letters in alphabetical order make one word, and the scores asserted in
        // GameRulesTest fit 100 times the length squared, so ABCD alone gives 1600.
        Phone.lay(game, "ABCD");
        Phone.press(Phone.SOFT_RIGHT);
        // Nothing steers the snake after the letters, so it runs on until it crashes.
        Phone.await(() -> canvas.currentAction == 36);
        // Random letters laid after each one eaten may add to the word.
        assertTrue(canvas.pendingScore >= 1600);
        Phone.press('5');
        assertEquals(9, canvas.currentAction);
        assertEquals(5, canvas.screenState);
        assertEquals(canvas.pendingScore, canvas.highscoreScores[canvas.highlightIndex]);
        assertEquals(canvas.playerName, canvas.highscoreNames[canvas.highlightIndex]);
    }

    @Test
    public void arcadeCrashWithALowScoreGoesToTheMainMenu() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        Phone.choose(1);
        // With no letters on the board the snake scores nothing before it crashes, so no highscore
        // entry is offered.
        Phone.lay(Phone.pausedGame(), "");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> canvas.game == null);
        Phone.await(Phone::atMainMenu);
    }

    @Test
    public void levelMapMovesBetweenLevelsAndShowsInfoOnlyForUnlockedOnes() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        // Level 0 is made current and level 1 locked, so the map opens on a playable level beside
        // a locked one.
        canvas.currentLevel = 0;
        canvas.levelFlags[1] = 0;
        Phone.choose(2);
        assertEquals(2, canvas.currentAction);
        assertEquals(0, canvas.menu.cursor);
        // '6' and '4' move the map cursor one level right or left, and currentLevel and the popup
        // follow each move.
        Phone.press('6');
        assertEquals(1, canvas.currentLevel);
        assertEquals("This level is locked.", canvas.popup.items[0]);
        assertEquals(0, canvas.popup.iconIndex);
        // Fire on a locked level leaves the map open instead of showing its info.
        Phone.press('5');
        assertEquals(2, canvas.currentAction);
        Phone.press('4');
        assertEquals(0, canvas.currentLevel);
        assertTrue(canvas.popup.items[0].startsWith("Best score:"));
        Phone.press('5');
        assertEquals(38, canvas.currentAction);
        assertTrue(String.join(" ", canvas.popup.items).contains("Letters: 15"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, canvas.currentAction);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.atMainMenu());
        // A menu built after the map scrolled far down shows its rows from the first.
        MenuScreen menu = new MenuScreen(5, canvas.stringTable, canvas, canvas.bigFont, 100, canvas.ballFont);
        menu.dispatchCommand(2, -1);
        menu.cursor = 30;
        menu.clampScroll();
        menu.dispatchCommand(0, -1);
        assertEquals(0, menu.topIndex);
    }

    /** From the level map: fire shows the level's info, fire again plays it. */
    static GameScreen playLevel(AlphaSnakeCanvas canvas, int level) throws Exception {
        // The map's cursor starts on currentLevel, as the check of menu.cursor after a cleared
        // level shows.
        canvas.currentLevel = level;
        Phone.choose(2);
        Phone.press('5');
        Phone.press('5');
        return Phone.pausedGame();
    }

    @Test
    public void clearedLevelEarnsStarsUnlocksTheNextAndShowsTheResult() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        // Level 0 is playable, level 1 is locked and level 0's best is zero, so clearing it must
        // raise the best and unlock the next level.
        canvas.levelFlags[0] = 1;
        canvas.levelFlags[1] = 0;
        canvas.levelBestScores[0] = 0;
        GameScreen game = playLevel(canvas, 0);
        Phone.lay(game, "ABCD");
        // With every level letter marked as placed, no letter replaces an eaten one, and eating
        // the last letter clears the level.
        game.placed = game.letterCount;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> canvas.currentAction == 40);
        assertEquals(2, canvas.levelFlags[0]);
        assertEquals(1, canvas.levelFlags[1]);
        assertEquals(1600, canvas.levelBestScores[0]);
        assertEquals(4, canvas.levelBestWordLength[0]);
        assertEquals(1, canvas.currentLevel);
        assertTrue(String.join(" ", canvas.popup.items).contains("Two stars!"));
        assertEquals(2, canvas.popup.iconIndex);
        assertNotNull(canvas.popup.iconTiles);
        // Leaving the result returns to the map on the next level.
        Phone.press('5');
        assertEquals(2, canvas.currentAction);
        assertEquals(1, canvas.menu.cursor);
    }

    @Test
    public void lastLevelLeadsToTheEndScreenAndKeepsAHigherRating() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        // Level 39 starts with rating bits 4 and 8 set, and a two-letter word of 400 clears it
        // without lowering them.
        canvas.levelFlags[39] = 4 | 8;
        GameScreen game = playLevel(canvas, 39);
        Phone.lay(game, "AB");
        game.placed = game.letterCount;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> canvas.currentAction == 40);
        assertEquals(4 | 8, canvas.levelFlags[39]);
        // No level follows 39, so currentLevel stays and finalLevelFlag is set instead.
        assertEquals(1, canvas.finalLevelFlag);
        assertEquals(39, canvas.currentLevel);
        Phone.press('5');
        assertEquals(41, canvas.currentAction);
        assertEquals(12, canvas.screenState);
        Phone.press('5');
        assertTrue(Phone.atMainMenu());
    }

    @Test
    public void levelMapFromTheGameMenuGoesBackToTheMap() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        canvas.levelFlags[0] = 1;
        playLevel(canvas, 0);
        // Entry 35 is offered only in a campaign game's menu, as the arcade test checks. Choosing
        // it ends the game and reopens the map with level 0's popup.
        Phone.choose(35);
        Phone.await(() -> canvas.game == null && canvas.currentAction == 2 && canvas.popup != null);
        assertEquals(0, canvas.menu.cursor);
    }

    @Test
    public void gameMenuOpensOnPauseContinuesSetsSoundAndQuitsAfterTheQuestion() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        Phone.choose(1);
        Phone.playing();
        // pauseApp opens the in-game menu by itself, without a key.
        Phone.midlet.pauseApp();
        Phone.inGameMenu();
        assertFalse(Phone.text().contains("Level map"));
        int sound = canvas.soundOn;
        int volume = canvas.volumeLevel;
        // The sound entry has id 20 while sound is off and 46 while it is on.
        Phone.choose(sound == 0 ? 20 : 46);
        assertEquals(1 - sound, canvas.soundOn);
        // '8' moves to volume and '5' steps it, wrapping from 2 to 0.
        Phone.press("85");
        assertEquals((volume + 1) % 3, canvas.volumeLevel);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, canvas.screenState);
        assertFalse(canvas.paused);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(47);
        assertTrue(Phone.text().contains("quit"));
        // The question is drawn in the font it was wrapped with.
        assertSame(canvas.menu.titleFont, canvas.menu.currentFont);
        // SOFT_RIGHT declines the question and keeps the game. SOFT_LEFT later accepts it.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(32, canvas.currentAction);
        assertNotNull(canvas.game);
        Phone.choose(47);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(() -> canvas.game == null);
        Phone.await(Phone::atMainMenu);
    }

    @Test
    public void gameRunningWhenTheMidletIsDestroyedContinuesAfterARestart() throws Exception {
        AlphaSnakeCanvas canvas = Phone.mainMenu();
        Phone.choose(1);
        Phone.lay(Phone.pausedGame(), "ABC");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> canvas.game.snake.length() == 3);
        GameScreen game = Phone.pausedGame();
        Move head = game.snake.first();
        int size = game.snake.size();
        // restart calls destroyApp while a game runs, and the game is kept for the next start.
        Phone.restart();
        Phone.toMainMenu();
        // The first main menu entry becomes 45, which continues the kept game.
        assertEquals(45, Phone.canvas.menu.currentItem().getId());
        Phone.press('5');
        GameScreen resumed = Phone.playing();
        assertEquals("ABC", resumed.snake.getText());
        assertEquals(game.score, resumed.score);
        assertEquals(size, resumed.snake.size());
        assertEquals(head.x, resumed.snake.first().x);
        assertEquals(head.y, resumed.snake.first().y);
        assertEquals(game.heading, resumed.heading);
        assertEquals(game.balls, resumed.balls);
        Phone.press(Phone.SOFT_RIGHT);
        // Quitting the continued game discards it, so the main menu leads with entry 1 again.
        Phone.choose(47);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(Phone::atMainMenu);
        assertEquals(1, Phone.canvas.menu.currentItem().getId());
    }
}
