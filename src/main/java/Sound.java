class Sound {
	int level;
	boolean enabled = true;
	boolean playing = false;

	void addSource( final String file_uri ) {}
	void setRepeat( final int repeat ) {}
	final void addSources( final String file_uris[] ) {
		setRepeat( file_uris.length );
		for( int i = 0; i < file_uris.length; ++i )
			addSource( file_uris[ i ] );
	}
	void setVolume( final int i ) {}
	void start2() {}
	void seek( final int i ) {}

	/**
	 * Returns the plain silent Sound when the media Player class is missing or the new player
	 * reports not playing.
	 */
	static Sound create() {
		try {
			Class.forName( "javax.microedition.media.Player" );
			SoundPlayer player;
			if( ( player = new SoundPlayer() ).playing )
				return player;
		} catch( ClassNotFoundException e ) {}
		return new Sound();
	}
}
