/**
 * Keeps parallel label and id arrays with a selected index; kind is 1 for a single entry, 2 for a
 * choice list, and 4 for labels only.
 */
final class MenuItem {
	String[] values;
	int[] ids;
	int index;
	int kind;
	int counter = 0;


	MenuItem( String value, int id ) {
		values = new String[1];
		values[0] = value;
		ids = new int[1];
		ids[0] = id;
		index = 0;
		kind = 1;
	}

	MenuItem( String[] values, int[] ids, int index ) {
		this.values = values;
		this.ids = ids;
		this.index = index;
		kind = 2;
	}

	MenuItem( String[] values ) {
		this.values = values;
		ids = new int[1];
		ids[0] = -1;
		index = 0;
		kind = 4;
		counter = 0;
	}

	final int getId() {
		return ids[ index ];
	}

	final String getText(){
		return values[index];
	}

	/**
	 * The index wraps by ids.length, so a labels-only item (whose ids hold just -1) stays at index
	 * 0.
	 */
	final int next() {
		if( ++index >= ids.length )
			index = 0;
		return ids[ index ];
	}
}
