/**
 * One segment of the snake: its cell and its sprite state (0/2/4/6 straight up, right, down,
 * left; the other values are the corners TextEditor.move sets).
 */
final class Move {
	int x;
	int y;
	int state;

	Move( int x, int y, int state ) {
		this.x = x;
		this.y = y;
		this.state = state;
	}
}
