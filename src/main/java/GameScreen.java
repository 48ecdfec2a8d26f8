import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game itself. The snake eats lettered balls on a board, and letters eaten in alphabetical
 * order make a word that rides on its body. startLevel and resumeGame run on the canvas's thread
 * until the game ends: 4 the level is cleared, 1 quit from the in-game menu, 2 crashed or back to
 * the level map.
 */
final class GameScreen {

	AlphaSnakeCanvas canvas;
	Sound sound;
	// The Controls option: 0 the pressed direction is the heading, 1 left and right turn
	int controls;
	// 1 arcade, 2 campaign
	int mode;
	int level;

	TileMap board;
	SpriteSheet snakeSprite;
	TextEffectList effects;
	// The snake's segments, head first, and the word it carries
	TextEditor snake;
	// Move.state values: 0 up, 2 right, 4 down, 6 left
	int heading;
	int nextHeading;

	int score;
	int bestWordLength;
	int letterCount;
	int placed;
	int balls;
	// Frames between two steps of the snake
	int stepFrames;
	int tick;

	GameScreen(AlphaSnakeCanvas canvas, int controls, Sound sound) {
		this.canvas = canvas;
		this.controls = controls;
		this.sound = sound;
		// Three segments and a word of at most nine letters
		snake = new TextEditor(12);
		effects = new TextEffectList(canvas.ballFont);
		snakeSprite = canvas.loadSprite("/snake.png", "/snake.off");
	}

	/**
	 * {letters in the level, speed}, both rising with the level.
	 */
	static byte[] getLevelInfo(int level) {
		return new byte[] {(byte) (15 + level), (byte) (1 + level / 8)};
	}

	// Campaign level L plays board L / 10 + 1; arcade plays board 1 at level 1's speed.
	private void loadBoard(int mode, int level) {
		this.mode = mode;
		this.level = level;
		if (mode != 2) {
			level = 0;
		}
		byte[] info = getLevelInfo(level);
		letterCount = info[0];
		stepFrames = 8 - info[1];
		board = new TileMap("/board" + (level / 10 + 1) + ".map", null, GameScreen2.loadImage("/tiles.png"),
				null, GameScreen2.loadImage("/ball.png"), canvas.ballFont, 16, 16,
				null, 0, 0, 0xFF000000, true);
	}

	final int startLevel(int mode, int level) {
		newGame(mode, level);
		return play();
	}

	final void newGame(int mode, int level) {
		loadBoard(mode, level);
		// Three segments heading right, the head on the start cell
		for (int i = 0; i < 3; i++) {
			snake.addEntry(board.startX - i, board.startY, 2);
		}
		heading = 2;
		nextHeading = 2;
		for (int i = 0; i < 4; i++) {
			addBall();
		}
	}

	/**
	 * Restores the game that saveGame wrote and plays on.
	 */
	final void resumeGame() {
		try {
			RecordStore recordstore = RecordStore.openRecordStore(canvas.gameStoreName, false);
			byte[] recorddata = recordstore.getRecord(1);
			recordstore.closeRecordStore();
			DataInputStream datastream = new DataInputStream(new ByteArrayInputStream(recorddata));
			loadBoard(datastream.readInt(), datastream.readInt());
			score = datastream.readInt();
			bestWordLength = datastream.readInt();
			placed = datastream.readInt();
			String word = datastream.readUTF();
			for (int i = 0; i < word.length(); i++) {
				snake.append(word.charAt(i));
			}
			heading = datastream.readInt();
			nextHeading = heading;
			snake.offset = datastream.readInt();
			for (int i = datastream.readInt(); i > 0; i--) {
				snake.addEntry(datastream.readByte(), datastream.readByte(), datastream.readByte());
			}
			for (int cell; (cell = datastream.readShort()) >= 0; ) {
				setBall(cell % board.mapCols, cell / board.mapCols, datastream.readChar());
			}
		} catch (Exception e) {
			System.out.println("readGameData... " + e);
			return;
		}
		play();
	}

	final void saveGame(DataOutputStream datastream) throws IOException {
		datastream.writeInt(mode);
		datastream.writeInt(level);
		datastream.writeInt(score);
		datastream.writeInt(bestWordLength);
		datastream.writeInt(placed);
		datastream.writeUTF(snake.getText());
		datastream.writeInt(heading);
		datastream.writeInt(snake.offset);
		datastream.writeInt(snake.size());
		for (int i = 0; i < snake.size(); i++) {
			Move segment = snake.entryAt(i);
			datastream.writeByte(segment.x);
			datastream.writeByte(segment.y);
			datastream.writeByte(segment.state);
		}
		// The balls on the board, by cell, ended by -1
		for (int i = 0; i < board.mapCols * board.mapRows; i++) {
			char letter = board.getChar(i % board.mapCols, i / board.mapCols);
			if (letter != 0) {
				datastream.writeShort(i);
				datastream.writeChar(letter);
			}
		}
		datastream.writeShort(-1);
	}

	private int play() {
		// A pause from before the game is dropped.
		canvas.screenState = AlphaSnakeCanvas.STATE_GAME;
		canvas.paused = false;
		canvas.setFrameDelay(true);
		showSoftKeys();
		int result = 0;
		while (result == 0) {
			int keys = canvas.takeKeyPressed();
			if (canvas.screenState != AlphaSnakeCanvas.STATE_GAME) {
				result = menuAction(canvas.menu.handleKey(keys));
			} else if (canvas.paused || (keys & 0x40000) != 0) {
				openMenu();
			} else {
				steer(keys);
				effects.update(75);
				if (++tick >= stepFrames) {
					tick = 0;
					result = step();
				}
			}
			canvas.render();
		}
		return result;
	}

	private void showSoftKeys() {
		canvas.setSoftKeys(null, canvas.stringTable[51]);
	}

	// The in-game menu, with the level map item in the campaign
	private void openMenu() {
		canvas.screenState = AlphaSnakeCanvas.STATE_GAME_MENU;
		canvas.setAction(32, mode == 2 ? 1 : 0);
	}

	private int menuAction(int action) {
		switch (action) {
		case 33: // continue
			canvas.screenState = AlphaSnakeCanvas.STATE_GAME;
			canvas.paused = false;
			showSoftKeys();
			break;
		case 35: // level map
			return 2;
		case 47: // quit question
			canvas.setAction(47, -1);
			break;
		case 34: // quit
			return 1;
		case 32: // back from the quit question
			openMenu();
			break;
		case 20:
			canvas.setSound(0);
			break;
		case 46:
			canvas.setSound(1);
			break;
		case 21:
		case 22:
		case 23:
			canvas.setVolume(action - 21);
			break;
		}
		return 0;
	}

	/**
	 * Controls 0: the direction pressed (arrows or 2/4/6/8) becomes the heading, never straight
	 * back. Controls 1: left and right turn a quarter turn.
	 */
	final void steer(int keys) {
		int dir = -1;
		if (controls == 0) {
			if ((keys & 0x81) != 0) {
				dir = 0;
			} else if ((keys & 0x804) != 0) {
				dir = 2;
			} else if ((keys & 0x2008) != 0) {
				dir = 4;
			} else if ((keys & 0x202) != 0) {
				dir = 6;
			}
			if (dir != -1 && dir != ((heading + 4) & 7)) {
				nextHeading = dir;
			}
		} else if ((keys & 0x202) != 0) {
			nextHeading = (heading + 6) & 7;
		} else if ((keys & 0x804) != 0) {
			nextHeading = (heading + 2) & 7;
		}
	}

	/**
	 * One step of the snake: it moves, eats or crashes. Returns 0 while the game goes on, 2 on a
	 * crash and 4 when the campaign level's letters are all eaten.
	 */
	final int step() {
		heading = nextHeading;
		Move head = snake.first();
		int x = head.x + (heading == 2 ? 1 : (heading == 6 ? -1 : 0));
		int y = head.y + (heading == 4 ? 1 : (heading == 0 ? -1 : 0));
		// The tail moves on unless the snake is growing.
		int body = snake.size() - (snake.offset > 0 ? 0 : 1);
		if ((board.getAttr(x, y) & 7) == TileMap.WALL || onSnake(x, y, body)) {
			canvas.vibrateIfEnabled();
			scoreWord();
			return 2;
		}
		snake.move(heading);
		char letter = board.getChar(x, y);
		if (letter != 0) {
			board.setCell(x, y, 0);
			balls--;
			String word = snake.getText();
			// A letter that does not come later in the alphabet ends the word so far.
			if (word.length() > 0 && letter <= word.charAt(word.length() - 1)) {
				scoreWord();
			}
			snake.append(letter);
			snake.grow(1);
			sound.play(Math.min(snake.length(), 8) - 1);
			if (snake.length() == 9) {
				scoreWord();
			}
			addBall();
			if (balls == 0) {
				scoreWord();
				return 4;
			}
		}
		return 0;
	}

	// A word of n letters scores 100 * n * n, and the snake shrinks back by n.
	private void scoreWord() {
		int n = snake.length();
		if (n > 0) {
			int points = 100 * n * n;
			score += points;
			if (n > bestWordLength) {
				bestWordLength = n;
			}
			snake.clear();
			snake.adjustOffset(n);
			Move head = snake.first();
			effects.add(new ScrollingText(1000, head.x * 16 + 8, head.y * 16, 0, -24, "+" + points));
		}
	}

	private boolean onSnake(int x, int y, int segments) {
		for (int i = 0; i < segments; i++) {
			Move segment = snake.entryAt(i);
			if (segment.x == x && segment.y == y) {
				return true;
			}
		}
		return false;
	}

	// A random letter on a random free floor cell, until the campaign level's letters are placed
	private void addBall() {
		int free = freeCells(-1);
		if (free > 0 && (mode != 2 || placed < letterCount)) {
			int cell = freeCells(canvas.nextRandom() % free);
			setBall(cell % board.mapCols, cell / board.mapCols, (char) ('A' + canvas.nextRandom() % 26));
			placed++;
		}
	}

	/**
	 * Counts the floor cells free of balls and of the snake; with pick 0 or more, answers the
	 * index of free cell number pick instead.
	 */
	private int freeCells(int pick) {
		int count = 0;
		for (int i = 0; i < board.mapCols * board.mapRows; i++) {
			int x = i % board.mapCols;
			int y = i / board.mapCols;
			if ((board.getAttr(x, y) & 7) == TileMap.FLOOR && board.getCell(x, y) == 0
					&& !onSnake(x, y, snake.size()) && count++ == pick) {
				return i;
			}
		}
		return count;
	}

	// A ball is tile 1 of the glyph sheet with its letter in the cell's high byte.
	private void setBall(int x, int y, char letter) {
		board.setCell(x, y, letter << 8 | 1);
		balls++;
	}

	final void paint(Graphics g) {
		int width = canvas.screenWidth;
		BitmapFont font = canvas.ballFont;
		int boardX = (width - board.mapCols * 16) >> 1;
		int boardY = font.getHeight() + 2;
		g.setColor(0x000000);
		g.fillRect(0, 0, width, canvas.screenHeight);
		font.drawString(g, AlphaSnakeCanvas.fillPlaceholder(canvas.stringTable[65], "" + score), 2, 1,
				Graphics.TOP | Graphics.LEFT);
		String word = snake.getText();
		font.drawString(g, word, width - 2, 1, Graphics.TOP | Graphics.RIGHT);
		// Glyphs leave the clip on their frame.
		g.setClip(0, 0, width, canvas.screenHeight);
		board.paint(g, boardX, boardY);
		for (int i = snake.size() - 1; i >= 0; i--) {
			Move segment = snake.entryAt(i);
			int x = boardX + segment.x * 16;
			int y = boardY + segment.y * 16;
			snakeSprite.draw(g, x, y, segment.state, 0);
			// The word's letters ride on the segments behind the head.
			if (i > 0 && i <= word.length()) {
				font.drawString(g, word.substring(i - 1, i), x + 8, y + ((16 - font.getHeight()) >> 1),
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		effects.paint(g, -boardX, -boardY);
	}
}
