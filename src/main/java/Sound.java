class Sound {
	int trackCount;
	boolean soundOn = true;
	boolean supported = false;

	void loadTrack( final String file_uri ) {}
	void allocate( final int repeat ) {}
	final void addSources( final String file_uris[] ) {
		allocate( file_uris.length );
		for( int i = 0; i < file_uris.length; ++i )
			loadTrack( file_uris[ i ] );
	}
	void play( final int i ) {}
	void stopAll() {}
	void setVolume( final int i ) {}

	/**
	 * Returns the plain silent Sound when the media Player class is missing or the new player
	 * reports not supported.
	 */
	static Sound create() {
		try {
			Class.forName( "javax.microedition.media.Player" );
			SoundPlayer player;
			if( ( player = new SoundPlayer() ).supported )
				return player;
		} catch( ClassNotFoundException e ) {}
		return new Sound();
	}
}
