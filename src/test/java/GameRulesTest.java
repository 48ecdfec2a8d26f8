/*
 * Checks scoring, growth, crashes, letter refill, board shape, tile drawing and steering by
 * calling GameScreen.newGame, step and steer directly. Each step's return value is asserted: 0
 * while play goes on, 2 on a crash and 4 when the level is cleared. Letters are written straight
 * into board cells, and balls is raised by hand to match. Mode 1 refills like arcade, while mode 2
 * is the campaign game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules, one step of the snake at a time: a game on the phone's canvas, steered and stepped
 * by the test, with a silent Sound. Unless a test says otherwise it is a campaign game whose
 * letters are all placed, with a spare ball in a corner, so that no random ball gets in the way.
 */
public class GameRulesTest {

    GameScreen game;

    /**
     * placed is set to letterCount, so no new letter is laid after one is eaten.
     */
    void newGame(int mode, int controls) {
        game = new GameScreen(Phone.canvas, controls, new Sound());
        game.newGame(mode, 0);
        game.placed = game.letterCount;
    }

    void lay(String letters) {
        Phone.lay(game, letters);
        // A cell holds a letter as its char code shifted left 8 with 1 in the low byte, the form
        // Phone.lay writes.
        game.board.setCell(1, 1, 'Z' << 8 | 1);
        game.balls++;
    }

    @Before
    public void phone() throws Exception {
        Phone.mainMenu();
        newGame(2, 0);
    }

    void steps(int count) {
        for (int i = 0; i < count; i++) {
            // Every step here must go on, so a crash or a cleared level fails the test at that
            // step.
            assertEquals(0, game.step());
        }
    }

    @Test
    public void lettersLaterInTheAlphabetMakeTheWordAndAnyOtherScoresIt() {
        // A, then the later C, join the word. The first B is not later than C, so AC scores
        // 2·2·100 = 400 and B starts a new word. The second B is not later either, so B scores
        // 100, for 500.
        lay("ACBB");
        steps(2);
        assertEquals("AC", game.snake.getText());
        steps(1);
        assertEquals(400, game.score);
        assertEquals("B", game.snake.getText());
        steps(1);
        assertEquals(500, game.score);
        assertEquals("B", game.snake.getText());
        assertEquals(2, game.bestWordLength);
    }

    @Test
    public void nineLettersScoreAtOnceAndTheSnakeShrinksBack() {
        lay("ABCDEF");
        steps(6);
        // Growth shows a step late: six letters eaten in six steps leave 3 + 5 segments.
        assertEquals(3 + 5, game.snake.size());
        for (int i = 0; i < 3; i++) {
            game.board.setCell(9, 7 + i, ('G' + i) << 8 | 1);
        }
        game.balls += 3;
        game.steer(0x2000);
        steps(3);
        // Nine letters score 9·9·100 = 8100.
        assertEquals(8100, game.score);
        assertEquals(9, game.bestWordLength);
        assertEquals("", game.snake.getText());
        steps(1);
        assertEquals(3, game.snake.size());
    }

    @Test
    public void theSnakeGrowsALetterAndShrinksByTheWordItScores() {
        lay("AB");
        steps(3);
        assertEquals(5, game.snake.size());
        // This A is not later than B, so eating it scores AB. The body then holds the starting 3
        // segments plus the new A.
        game.board.setCell(7, 6, 'A' << 8 | 1);
        game.balls++;
        steps(2);
        assertEquals(400, game.score);
        assertEquals(3 + 1, game.snake.size());
    }

    @Test
    public void crashingIntoAWallOrTheBodyEndsTheGameAndScoresTheWord() {
        lay("");
        // Running straight with no letters, the seventh step hits a wall.
        steps(6);
        assertEquals(2, game.step());
        newGame(2, 0);
        lay("AB");
        steps(3);
        // Down, right, then up turns the head back onto its own body one row above.
        game.steer(0x2000);
        steps(1);
        game.steer(0x200);
        steps(1);
        game.steer(0x80);
        assertEquals(2, game.step());
        // A crash still scores the word held, AB for 400.
        assertEquals(400, game.score);
    }

    @Test
    public void eatenLettersAreReplacedUntilTheLevelsLettersAreOutThenItIsCleared() {
        newGame(1, 0);
        assertEquals(4, game.balls);
        Phone.lay(game, "A");
        game.balls = 4;
        // In arcade an eaten letter is replaced at once, so balls stays at 4.
        steps(1);
        assertEquals(4, game.balls);
        game = new GameScreen(Phone.canvas, 0, new Sound());
        game.newGame(2, 0);
        // A campaign game lays 4 letters at the start and counts them in placed. Each replacement
        // raises placed, here to 5.
        assertEquals(4, game.placed);
        Phone.lay(game, "AB");
        steps(1);
        assertEquals(2, game.balls);
        assertEquals(5, game.placed);
        // Once placed reaches letterCount nothing is replaced, so eating the last ball clears the
        // level and scores A plus B.
        game.placed = game.letterCount;
        Phone.lay(game, "B");
        assertEquals(4, game.step());
        assertEquals(400, game.score);
    }

    static int floor(TileMap board, int x, int y) {
        return (board.getAttr(x, y) & 7) == TileMap.FLOOR ? 1 : 0;
    }

    /** A letter in a cell with one way in and none out can't be eaten without crashing. */
    @Test
    public void everyFloorCellOfEachBoardHasTwoWaysOut() {
        for (int level = 0; level < 40; level += 10) {
            game.newGame(2, level);
            TileMap board = game.board;
            for (int y = 0; y < board.mapRows; y++) {
                for (int x = 0; x < board.mapCols; x++) {
                    if (floor(board, x, y) == 1) {
                        int ways = floor(board, x + 1, y) + floor(board, x - 1, y)
                            + floor(board, x, y + 1) + floor(board, x, y - 1);
                        assertTrue("board" + (level / 10 + 1) + " cell " + x + "," + y, ways >= 2);
                    }
                }
            }
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, so the mask drops alpha for the comparisons.
        return rgb[0] & 0xffffff;
    }

    /** Without a cache each tile is drawn in its own cell, and a layered map draws too. */
    @Test
    public void mapsPaintEachTileInItsCellWithOrWithoutACache() {
        TileMap board = new TileMap("/board1.map", null, GameScreen2.loadImage("/tiles.png"), null,
            GameScreen2.loadImage("/ball.png"), Phone.canvas.ballFont, 16, 16, null, 0, 0, 0xFF000000, false);
        board.setCell(2, 1, 'A' << 8 | 1);
        // A new mutable image is white, so the 16-pixel margin left of the map stays 0xffffff. The
        // probes read cells (0,0) and (3,1).
        Image image = Image.createImage(16 + board.mapCols * 16, board.mapRows * 16);
        board.paint(image.getGraphics(), 16, 0);
        assertEquals(0xffffff, pixel(image, 8, 8));
        assertEquals(0x8a5a2a, pixel(image, 16 + 8, 8));
        assertEquals(0x303848, pixel(image, 16 + 3 * 16 + 8, 16 + 8));

        Image sheet = GameScreen2.loadImage("/campaign.png");
        TileMap map = new TileMap("/campaign.map", "/campaign2.map", sheet, null, null, null, 16, 16,
            null, 64, 0, 0xFF000000, false);
        image = Image.createImage(64, map.mapRows * 16);
        map.paint(image.getGraphics(), 0, 0);
        // The probes read cells (0,0) and (1,4).
        assertEquals(0x2f6f2f, pixel(image, 8, 8));
        assertEquals(0xc8a060, pixel(image, 16 + 8, 4 * 16 + 8));

        // Scrolling three columns redraws cache cells that wrap past the cache's edge; column 35
        // lies past the map and stays the clear colour.
        map = new TileMap("/campaign.map", "/campaign2.map", sheet, null, null, null, 16, 16,
            null, 64, 0, 0xFF000000, true);
        map.setScroll(28 * 16, 0);
        map.setScroll(31 * 16 + 8, 0);
        map.paint(image.getGraphics(), 0, 0);
        // Pixel 4 shows column (31·16 + 8 + 4) / 16 = 31, and pixel 60 falls at 564, in column 35.
        assertEquals(0x2f6f2f, pixel(image, 4, 8));
        assertEquals(0, pixel(image, 60, 8));
    }

    @Test
    public void controlsSteerByDirectionOrTurnByAQuarter() {
        // 0x80, 0x200, 0x800 and 0x2000 are the bits GameScreen1.onKey gives keys '2', '4', '6'
        // and '8'. With controls 0, each sets its heading outright.
        game.steer(0x200);
        assertEquals(2, game.nextHeading);
        game.steer(0x80);
        assertEquals(0, game.nextHeading);
        game.steer(0x2000);
        assertEquals(4, game.nextHeading);
        newGame(2, 1);
        // With controls 1 a key turns a quarter from the current heading 2, which no step has
        // changed, so both turns start from 2 and give 0 and then 4.
        game.steer(0x200);
        assertEquals(0, game.nextHeading);
        game.steer(0x800);
        assertEquals(4, game.nextHeading);
    }
}
