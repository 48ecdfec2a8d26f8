import java.util.Vector;

final class TextEditor {

	Vector items;
	StringBuffer text;
	public int offset = 0;
	private int maxLength;


	public TextEditor( int maxLength ) {
		items = new Vector( 6 );
		text = new StringBuffer( 10 );
		this.maxLength = maxLength;
	}

	public final void addEntry( int x, int y, int state ) {
		items.addElement( new Move( x, y, state ) );
	}

	public final Move first() {
		return (Move) items.elementAt( 0 );
	}

	public final Move last() {
		return (Move) items.elementAt( size() - 1);
	}

	public final int size(){
		return items.size();
	}

	public final Move entryAt( int index ) {
		return (Move) items.elementAt( index );
	}

	public final void move( int dir ) {
		Move current = first();
		int x = current.x;
		int y = current.y;
		switch( dir ) {
		case 0:
			y--;
			if( current.state == 2 )
				current.state = 8;
			else if( current.state == 6 )
				current.state = 11;
			break;
		case 4:
			y++;
			if( current.state == 2 )
				current.state = 9;
			else if( current.state == 6 )
				current.state = 10;
			break;
		case 2:
			x++;
			if( current.state == 4 )
				current.state = 3;
			else if( current.state == 0 )
				current.state = 1;
			break;
		case 6:
			x--;
			if( current.state == 4 )
				current.state = 5;
			else if( current.state == 0 )
				current.state = 7;
			break;
		}
		items.insertElementAt( new Move( x, y, dir ), 0 );
		if( offset < 1 ) {
			do {
				items.removeElementAt( items.size() - 1);
				offset++;
			} while( offset < 1 );
			offset = 0;
		} else {
			offset--;
		}
	}

	public final void grow( int amount ) {
		if( size() < maxLength )
			offset += amount;
	}

	public final void append( char ch ) {
		text.append( ch );
	}

	public final String getText() {
		return text.toString();
	}

	public final int length() {
		return text.length();
	}

	public final void clear() {
		text = new StringBuffer( 10 );
	}

	public final char deleteLast() {
		int len = length();
		char ch = '\u0000';
		if( len > 0 ){
			ch = getText().charAt( len - 1 );
			text.deleteCharAt( len - 1 );
		}
		return ch;
	}

	public final void adjustOffset( int delta ) {
		int minimum = 3 + length();
		int room;
		if( ( room = offset + size() - delta ) < minimum )
			delta -= minimum - room;
		offset -= delta;
	}
}
