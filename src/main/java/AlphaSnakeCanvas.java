/*
 * Runs the whole game shell on top of GameScreen2. One thread in run() shows the intro screens,
 * then loops: it reads a key, routes it through dispatchInput and repaints through drawFrame.
 * screenState picks what drawFrame paints, and currentAction records which menu action is active.
 * setAction always calls leaveAction first, so the old action's map, images and popup are released
 * before the new action starts. handleGameState calls game.startLevel, folds the result into the
 * per-level arrays and saves them. Settings, highscores and level stats go to one record store
 * record, and game data goes to a second store only while a game object exists.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All UI state lives in fields shared by two paths, both driven by the loop in run(): the input
 * path (dispatchInput, handleMapInput, handleNameInput) and the paint path (drawFrame and its
 * paint helpers).
 */
final class AlphaSnakeCanvas extends GameScreen2 {

	// Screen states
	private static final int STATE_INITIAL_BLACK = 10;
	/**
	 * State codes are only compared for equality, so they just need to be distinct;
	 * STATE_GAME_MENU and STATE_GAME are package-visible while the others stay private.
	 */
	private static final int STATE_FLASH = 7;
	private static final int STATE_SPLASH = 3;
	static final int STATE_GAME_MENU = 13;
	static final int STATE_GAME = 2;
    private static final int STATE_HIGHSCORES = 5;
    private static final int STATE_LEVEL_MAP = 8;
    private static final int STATE_BACKGROUND_ONLY = 11;
    private static final int STATE_NAME_ENTRY = 4;
    private static final int STATE_END = 12;
    
	/**
	 * Created in run() before loadResources, so setSound and setVolume, which use it directly, can
	 * only run after that point.
	 */
	Sound soundManager;
	/**
	 * Order matters: index 8 is the track started through soundManager.play(8) by setSound and
	 * runIntro.
	 */
	String[] soundFiles = {
			"/Blipp1","/Blipp2","/Blipp3",
			"/Blipp4","/Blipp5","/Blipp6","/Blipp7","/Blipp8"
			, "/AlphaSnake" };

	/**
	 * Built in run() once the fonts exist. Nearly every action is forwarded to it through
	 * dispatchCommand, and on the level map its cursor is the selected level index.
	 */
	MenuScreen menu;

	// Sprites
	SpriteSheet arrowSprite;
	SpriteSheet menuItemsSprite;
	SpriteSheet campaignSprite;
	SpriteSheet borderSprite;

	// Fonts
	BitmapFont bigFont,ballFont;

    Image backgroundImage = null;	// Main menu background image
	Image logoImage = null;				// Logo in main menu
    Image oberonImage = null;			// Image used at start of intro
	Image splashImage;				    // Image used while showing splash screen
	Image campaignImage;			    // Background image for level map
    Image endImage=null;                // Image for end game
    
    /**
     * Built by loadCampaign when action 2 starts and dropped by leaveAction; paintLevelMap and
     * paintLevelPopupLayout assume it is loaded.
     */
    TileMap campaignMap;			    // Map of levels

    /**
     * Set only while handleGameState runs; saveProgress treats a non-null game as the sign that
     * the save is resumable.
     */
    GameScreen game;			            // The game itself
    
	// Screen handling
    int screenState = STATE_INITIAL_BLACK;// State which the program will enter first

    /**
     * Set by handleMapInput whenever it handles a key; paintLevelPopupLayout paints the map only
     * while it is true.
     */
    boolean needsRedraw = true;
    /**
     * Frame counter for the splash prompt, wrapped to 0..15 in paintSplash.
     */
    int animFrame = 0;
    /**
     * Loop condition of the main loop in run(); action 28 clears it.
     */
    boolean running = true;
    /**
     * True while action 0 is active; paintBackground draws the logo and drawFrame pushes the menu
     * below it only then.
     */
    boolean showLogo = false;

    /**
     * Cycles 0..4 in paintNameEntry so that the cursor arrows bob up and down.
     */
    int blinkTick = 0;

	/**
	 * alphabet holds the selectable characters, and charIndex points into it for the character at
	 * cursorPos (0..2) of nameBuffer.
	 */
	String alphabet;
	StringBuffer nameBuffer;
	/**
	 * pendingScore is the score inserted when the name is confirmed; highlightTick cycles 0..3 in
	 * paintHighscores.
	 */
	int cursorPos, charIndex, highlightTick, pendingScore;
    /**
     * Parallel arrays of five entries, kept sorted by descending score through insertHighscore.
     */
    String[] highscoreNames = new String[5];
    int[] highscoreScores = new int[5];
    /**
     * Row of the newest highscore entry, which blinks; -1 means no row is highlighted.
     */
    int highlightIndex = -1;

	// Positions of the level nodes on the campaign map
    static final int[][] nodePositions =
    {
        {9, 79},
        {21, 76},
        {32, 73},
        {43, 71},
        {54, 68},
        {62, 63},
        {73, 59},
        {84, 66},
        {92, 72},
        {103, 76},
        {131, 74},
        {141, 70},
        {153, 73},
        {163, 80},
        {175, 84},
        {188, 84},
        {200, 81},
        {210, 74},
        {221, 69},
        {233, 70},
        {259, 83},
        {271, 82},
        {280, 75},
        {286, 67},
        {298, 63},
        {311, 66},
        {321, 71},
        {334, 73},
        {348, 70},
        {361, 68},
        {386, 70},
        {398, 72},
        {410, 76},
        {419, 82},
        {432, 84},
        {443, 80},
        {454, 75},
        {466, 73},
        {477, 77},
        {488, 82},
    };

    // Level stats, one entry per level
	public byte[] levelFlags = new byte[40];
    /**
     * levelFlags packs two facts per level. Bits 0-2 hold a rating: 0 means not reached yet, 1
     * means reached with no stars, and 2..4 give the stars earned. Bit 3 (value 8) marks a best
     * word of length 9. All four arrays are indexed by level 0..39 and saved in that order.
     */
    public int[] levelBestScores = new int[40];
    public byte[] levelBestWordLength = new byte[40];
    public int[] levelBestLength = new int[40];
	/**
	 * Level to play next. It is advanced after a finished level and also follows menu.cursor while
	 * the player browses the map.
	 */
	public int currentLevel = 0;

    /**
     * The first store holds data written by saveGameData; the second holds settings, highscores
     * and level stats.
     */
    String gameStoreName = "AlphaSnakeGame";
    String saveStoreName = "AlphaSnake";

	// CONFIGURATION
	public int volumeLevel = 33;
	/**
	 * volumeLevel starts at 33, but setVolume turns any value outside 0..2 into 0, so after
	 * startup it is an index into volumeSteps. soundOn is 0 or 1.
	 */
	public int soundOn = 0;
	public int vibrateOn = 0;
	/**
	 * Toggled between 0 and 1 by action 44 and passed to each new GameScreen.
	 */
	public int controls = 0;
    /**
     * Set from the saved resumable marker in loadProgress and cleared whenever handleGameState
     * starts a game.
     */
    boolean resumeFlag = false;
    /**
     * Saved and restored with progress; reset to 0xFFFF both on default setup and on action 19.
     */
    public int inputMask = 0xFFFF;

    // Set once the last level has been finished
    public int finalLevelFlag = 0;
    /**
     * finalLevelFlag is persisted. finalLevelReached lasts only until dispatchInput passes it as
     * the parameter of action 40.
     */
    boolean finalLevelReached = false;
    // Player's name, set by the user
    String playerName;

    /**
     * Volumes handed to the sound manager for levels 0, 1 and 2.
     */
    static final int[] volumeSteps = {33, 66, 99};

	// Popup stuff
	ScrollList popup = null;
	/**
	 * When true, dispatchInput sends every key to handlePopupKey instead of the current screen.
	 */
	boolean popupBlocking = false;

	// Soft labels saved while a popup is shown
	String savedLeftLabel;
	/**
	 * Captured by showPopup and restored by closePopup.
	 */
	String savedRightLabel;

	// Current menu action
	int currentAction = -1;


	/**
	 * Loads nothing here; resources are loaded in run() once the string table is available.
	 */
	public AlphaSnakeCanvas(TheMidlet midlet) {
        super(midlet);
    }

	/**
	 * Persists settings, highscores and stats, plus game data if a game is still active.
	 */
	final void saveOnExit() {
        saveProgress();
	}

    // Used to load resources after the configuration has been loaded
    private void loadResources() {
		// Try to read prefs, otherwise write a default configuration
		if (!loadProgress()) {
			// loadProgress returns false when there is no record, the version is below 64 or
			// reading fails. Defaults are then set and written at once, so the next start finds a
			// valid record.
			loadDefaultHighscores();
            resetProgress();
            // This needs soundManager, which run() creates before calling this method.
            setSound(0);
            setVolume(0);
            controls = 0;
	        // Reads stringTable, which run() loads before calling this method.
	        playerName = stringTable[2];
            inputMask = 0xFFFF;

            saveProgress();
		}		
				
		// Menu images and sprites load whether or not saved preferences were found.
		loadMenuImages();
		
		arrowSprite = loadSprite("/arrow.png", "/arrow.off");
		menuItemsSprite = loadSprite("/menu_items.png", "/menu_items.off");
		borderSprite = loadSprite("/gui_border_tiles.png", "/gui_border_tiles.off");
		
		BinaryResources fonts = new BinaryResources("/fonts.bin");
		
        // If the big font is missing from the bundle, a different font file is used. If the ball
        // font is missing, ballFont shares the same object as bigFont.
        if (fonts.indexOf("font_big.png") != -1) {
			bigFont = fonts.loadFont("/font_big.fnt", "/font_big.off", "/font_big.png");
		} else {
			bigFont = fonts.loadFont("/font_solo.fnt", "/font_solo.off", "/font_solo.png");
		}

        if (fonts.indexOf("font_ball.png") != -1) {
			ballFont = fonts.loadFont("/font_ball.fnt", "/font_ball.off", "/font_ball.png");
		} else {
			ballFont = bigFont;
		}
	}

	// Attempts to load a sprite. If an exception is thrown, it will be captured and
	// a null value returned
	final SpriteSheet loadSprite(String imagePath, String offsetPath) {
		// Any exception while opening the offsets or building the sheet leaves the result null.
		// loadImage runs before the try, so its own exceptions are not caught here.
		SpriteSheet sprite = null;
		Image image = loadImage(imagePath);
		try {
			InputStream stream = getResourceStream(offsetPath);
			sprite = new SpriteSheet(image, stream);
		} catch (Exception e) {
		}

		return sprite;
	}

	/**
	 * Paired with freeMenuImages around each game, so these images are not held during play.
	 */
	private void loadMenuImages() {
		// Background image
		backgroundImage = loadImage("/meny-pattern.png");
		
		logoImage = loadImage("/logo.png");
		
		// Sprites for campaign level map
		campaignSprite = loadSprite("/campaign_items.png", "/campaign_items.off");
	}

	/**
	 * Dropping the references lets System.gc reclaim them. While backgroundImage is null,
	 * paintBackground falls back to a solid fill.
	 */
	private void freeMenuImages() {
		backgroundImage = null;
		logoImage = null;
		campaignSprite = null;
	}

    /**
     * Paints according to screenState, then overlays the popup in every state except STATE_GAME,
     * and finally draws the soft key labels unless debug mode is on.
     */
    final void drawFrame(Graphics graphics) {
    	switch (screenState) {
	    	case STATE_GAME_MENU:
	    		// The menu can ask for a plain dark fill instead of the tiled background.
	    		if (menu.plainBackground) {
			    	graphics.setColor(0x333333);
			    	graphics.fillRect(0, 0, screenWidth, screenHeight);
	    		} else {
		    		paintBackground(graphics);
	    		}

		    	graphics.setClip(0,0,screenWidth,screenHeight);

		    	final int menuHeight = menu.contentHeight();
		    	
		    	// The menu is centred vertically, then pushed below the logo if they would
		    	// overlap. Example: screenHeight 208 and menuHeight 100 give menuY 54; with a 60
		    	// px logo it becomes 68.
		    	int menuY = (screenHeight-menuHeight) >> 1;
		    	
		    	if (showLogo && logoImage != null) {
		    		if (menuY < logoImage.getHeight()+8) {
		    			menuY = logoImage.getHeight()+8;
		    		}
		    	}

		    	// menu.paint takes the menu's centre point, so half the height is added back to
		    	// the top edge.
		    	menu.paint(screenWidth >> 1, menuY + (menuHeight / 2), graphics);

		    	if (menu.caption != null) {
		    		bigFont.drawString(graphics, menu.caption, screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
		    	}

		    	break;
		    	
	    	case STATE_GAME:
	    		game.paint(graphics);
	    		break;
	
	    	case STATE_INITIAL_BLACK:
	    		paintBlack(graphics);
	    		break;
	
	    	case STATE_HIGHSCORES:
	    		paintHighscores(graphics);
	    		break;

	    	case STATE_FLASH:
	    		paintFlash(graphics);
	    		break;

	    	case STATE_SPLASH:
	    		paintSplash(graphics);
	    		break;

	    	case STATE_LEVEL_MAP:
	    		paintLevelPopupLayout(graphics);
	    		break;
                        
            case STATE_NAME_ENTRY:
                paintNameEntry(graphics);
                break;

            case STATE_BACKGROUND_ONLY:
                paintBackgroundOnly(graphics);
                break;
                
            case STATE_END:
                paintEnd(graphics);
                break;
    	}
    	
        // Draw the popup:
        if (screenState == STATE_LEVEL_MAP) {
            paintPopup(graphics);
        } else if (screenState != STATE_GAME) {
            paintPopup(graphics);
        }
        
        // A garbage collection is requested after every frame.
        System.gc();

        // Soft key labels are drawn last, over everything else, with the clip reset to the full
        // screen.
        if (!GameScreen2.isDebug()) {
            graphics.setClip(0, 0, screenWidth, screenHeight);            
            paintSoftKeyLabels(graphics);
        }
    }

    /**
     * Centres the menu in the room left under the end image. Example: screenHeight 208, image 100
     * px and font 12 px leave 208-(0+100+12+10)=86, so the menu top is 3+100+43=146.
     */
    private void paintEnd(Graphics graphics) {
        paintBackground(graphics);

        graphics.setClip(0,0,screenWidth,screenHeight);

        // measure the endImage image height + the menu height + the font height.
        // then position the menu with enough room for the image...
        int endImageHeight = 0;
        int menuHeight = 0;

        if (endImage != null) {
        	endImageHeight = endImage.getHeight();
        }

        if (endImage != null) {
        	graphics.drawImage(endImage,screenWidth>>1,3,Graphics.TOP|Graphics.HCENTER);
        }

        int menuTopY = 3+ endImageHeight;

        int menuBottomRoom = screenHeight - ( menuHeight + endImageHeight + ballFont.getHeight() + 5*2);

        menuTopY = menuTopY + menuBottomRoom/2;

        menu.paint(screenWidth >> 1, menuTopY, graphics);
    }

    /**
     * Used only for the first frame, before any resource is loaded.
     */
    private void paintBlack(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * White screen with the first intro image centred, if it loaded.
     */
    private void paintFlash(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        if (oberonImage != null) {
            graphics.drawImage(oberonImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

	// Splash image with a blinking prompt below it
    private void paintSplash(Graphics graphics) {
    	// (animFrame>>2)&1 toggles every four frames. animFrame wraps at 16, so the prompt shows
    	// on frames 4..7 and 12..15.
    	graphics.setColor(0x000000);
    	graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (splashImage != null) {
			graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		if (((animFrame >> 2) & 0x01) > 0) {
			ballFont.drawString(graphics, stringTable[79], screenWidth >> 1, screenHeight - ballFont.getHeight() - 3, Graphics.HCENTER | Graphics.TOP);
		}
		
		animFrame++;
		animFrame &= 0x0F;
    }

	// THE main thread
    // This thread checks screenstate and keys pressed, updating the screen
    public final void run() {
		// Holds the last key read while the first intro image is up; 0 means no key.
		int keyPressed = 0;

    	// false selects the 50 ms frame delay.
    	setFrameDelay(false);
        
    	screenState = STATE_INITIAL_BLACK;
    	
    	// Draw only once
    	render();

		// Load the Oberon screen
		oberonImage = loadImage("/oberon.png");
    	
    	// Show the Oberon screen for two seconds
    	long splashTimeout = System.currentTimeMillis() + 2000L;

		screenState = STATE_FLASH;

		// Render once more, then load language
		render();

		// Strings must be in place before loadResources, which reads stringTable for default
		// names.
		loadAllStrings("/lang.bin");
		
        // Load language table
		loadStringTable("/lang.bin", 0);

		// The sound manager must exist before loadResources, which may call setSound and
		// setVolume.
		soundManager = Sound.create();
		soundManager.addSources(soundFiles);

		// Now we can load resources from prefs since language is ready
		loadResources();
		setVolume(volumeLevel);

		// Wait two seconds, or until user presses a key
		while(System.currentTimeMillis() < splashTimeout && keyPressed == 0) {
			keyPressed=takeKeyPressed();
			render();
		}

		// We no longer need the Oberon image
		oberonImage = null;

		// The menu needs the fonts and sprites loaded above, so it is created only after
		// loadResources.
		menu = new MenuScreen(5, stringTable, this, bigFont, screenWidth-10, ballFont);
		menu.markerSprite = arrowSprite;

		// The height left for menu items reserves two arrow frame heights and one big-font line.
		// Example: screen 208, frame 8 and font 14 give 178.
		int availableHeight = screenHeight - menuItemsSprite.getFrameHeight(0)*2 - bigFont.getHeight();
		menu.visibleCount = menu.itemsFitting(availableHeight);

        // The fixed order is start menu, then splash, then main menu; each of the first two blocks
        // until a key arrives.
        runIntro();
        
        showSplash();
        
        setAction(0, -1); 
    
    	// An exception thrown by any action ends the loop, and the midlet exits.
    	try {
			while (running) {
			    int key = takeKeyPressed();
                this.dispatchInput(key);
				this.render();
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	super.midlet.exit();
    }

	/**
	 * Mode 2 plays currentLevel and records stats, mode 1 plays a game whose score may enter the
	 * highscores, and mode 3 calls resumeGame. Returns 1 only when mode 2 reports result 1,
	 * otherwise -1.
	 */
	private int handleGameState(int mode) {
		// Starting any game clears the resume marker loaded from the save.
		resumeFlag = false;

		game = new GameScreen(this, controls, soundManager);
		screenState = STATE_GAME;
        if (mode == 2) {
			int result = game.startLevel(mode, currentLevel);
            System.out.println("RETURNSTATE = "+ result);
			// Result 4 means the level was finished; only this case updates stats, builds the
			// result popup and unlocks the next level.
			if (result == 4) { // level finished
				
				int level = currentLevel;
				// Update level statistics
				if (game.score>levelBestScores[level]) {
					levelBestScores[level] = game.score;
				}
				if (game.snake.size()>levelBestLength[level]) {
					levelBestLength[level] = game.snake.size();
				}
				int earnedStars = 0;
				int starIcon = -1;
				int perfectIcon = -1;
               boolean perfect = false;

                // A best word length of exactly 9 sets the perfect bit permanently and adds icon
                // 11 to the popup.
                if (game.bestWordLength==9) {
                    levelFlags[level] |= 8;
                    perfect = true;
                    perfectIcon=11;
                }
                if (game.bestWordLength>levelBestWordLength[level]) {
                    levelBestWordLength[level] = (byte)game.bestWordLength;
                }
                // Ratings only go up. The low three bits are replaced only when the new star count
                // beats the stored one, and bit 3 is kept. Example: stored 0x0A (perfect, 2 stars)
                // and score 3200 give (0x0A&8)|3 = 0x0B. Below 1500 nothing changes and no star
                // icon is shown.
                int oldStars = levelFlags[level] & 0x07;
				// These thresholds (9000, 3000, 1500) must match the figures shown in
				// buildLevelInfoPopup.
				if (game.score>=9000) {
					if (oldStars < 4) {
                        levelFlags[level] = (byte)((levelFlags[level] & 8) | 4);
					}
					earnedStars = 4;
					starIcon = 4;
				} else if (game.score>=3000) {
					if (oldStars < 3) {
                        levelFlags[level] = (byte)((levelFlags[level] & 8) | 3);
					}
					earnedStars = 3;
					starIcon = 3;
				} else if (game.score>=1500) {
					if (oldStars < 2) {
                        levelFlags[level] = (byte)((levelFlags[level] & 8) | 2);
					}
					earnedStars = 2;
					starIcon = 2;
				}
				
				// Levels are shown to the player numbered from 1.
				ScrollList resultPopup = buildResultPopup(level+1, game.score, earnedStars, game.bestWordLength, perfect);
				resultPopup.setIcons(campaignSprite, starIcon, perfectIcon);
				// Non-blocking, so dispatchInput's case 39 finds this popup afterwards and shows
				// it under action 40.
				showPopup(resultPopup, false);
				finalLevelReached = false;
				
				// Finishing index 39 sets the persisted final flag and the one-shot flag used by
				// action 40.
				if (currentLevel == (levelFlags.length-1)) {
					finalLevelFlag = 1;
					finalLevelReached = true;
				}
				
				// The next level is unlocked with rating 1 only if it had rating 0; its perfect
				// bit is kept.
				if (currentLevel < (levelFlags.length-1)) {
					currentLevel++;
					if ((levelFlags[currentLevel] & 0x07)==0) {
                        levelFlags[currentLevel] = (byte)((levelFlags[currentLevel] & 8) | 1);
					}
				}
                // game is still set here, so saveProgress marks the save resumable and also calls
                // saveGameData.
                saveProgress();

			}
			else if (result == 1) { // game quit
                System.out.println("RETURNSTATE = RETURNSTATE_GAME_QUIT");
				// On quit the game is dropped and the method returns early with 1, skipping the
				// common cleanup below.
				game=null;
				System.gc();
				setFrameDelay(false);
				return 1;
			}
            
		}
		else if (mode == 1) {
			// Any result other than 1 counts as a finished game whose score is checked against the
			// table.
			if (game.startLevel(mode, currentLevel) != 1) {
				// Was the score good enough for highscores?
				if (isHighscore(game.score)) {
					// Name entry starts before action 36 switches the screen, so alphabet and
					// nameBuffer are ready for the first paint.
					startNameEntry(game.score);
					setAction(36, -1);
				} else {
					highlightIndex = -1;
					setAction(0, -1);
				}
			} else {
				setAction(0, -1);
			}
			
		} else if (mode == 3) {
			// game is cleared before saveProgress, so the save is marked not resumable.
			game.resumeGame();
			game = null;
            saveProgress();
            setAction(0, -1);
		}
    
		game=null;
    
		System.gc();
    
		setFrameDelay(false);
		return -1;
	}
    
	/**
	 * Chooses a 75 ms delay when slow and 50 ms otherwise.
	 */
	final void setFrameDelay(boolean slow) {
		if (slow) {
			setFrameDelay(75L);
		} else {
			setFrameDelay(50L);
		}
    
	}

	/**
	 * Tiles from the top-left corner. A 40x40 tile on a 176x208 screen is drawn in 5 columns and 6
	 * rows, with the last ones partly off screen.
	 */
	final void paintBackground(Graphics graphics) {
		if (backgroundImage != null) {
			final int w = backgroundImage.getWidth();
			final int h = backgroundImage.getHeight();

			for (int y = 0; y < screenHeight; y += h) {
				for (int x = 0; x < screenWidth; x += w) {
					graphics.drawImage(backgroundImage, x, y, Graphics.LEFT | Graphics.TOP);
				}
			}
    	} else {
            graphics.setColor(0x54C360);
    		graphics.fillRect(0, 0, screenWidth, screenHeight);
    	}
		if (showLogo && logoImage != null) {
			graphics.drawImage(logoImage, screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
		}
    }
    
    /**
     * Editing starts from the last used player name. setCharAt and charAt at positions 0..2 in
     * handleNameInput need this name to be at least three characters long.
     */
    private void startNameEntry(int score) {
        nameBuffer = new StringBuffer(playerName);
        // The selectable characters come from the string table, and charIndex starts at 0.
        alphabet = this.stringTable[1];
        cursorPos = 0;
        charIndex = 0;
        highlightTick = 0;
        pendingScore = score;
    }
    
    private void paintNameEntry(Graphics graphics) {
        int rowHeight = bigFont.getHeight()+5;
        int boxWidth = 16;
        int startX = (screenWidth >> 1) - boxWidth;

        paintBackground(graphics);
        
        // Three text rows plus 16 px are centred. textY then skips the score label row, the score
        // row and a blank row to reach the name.
        int screenMiddleY = (screenHeight-boxWidth-3*rowHeight)>>1;       
        
        String scoreLabel = stringTable[8];
        int textY = screenMiddleY;
        bigFont.drawString(graphics, scoreLabel, screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
        
        textY += rowHeight;
        bigFont.drawString(graphics, ""+pendingScore, screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);

        textY += 2*rowHeight;

        blinkTick++;

        if (blinkTick > 4) {
            blinkTick = 0;
        }
        // The arrow gap is rowHeight/2 plus 0 or 1. blinkTick 0..4 gives (t/2)&1 = 0,0,1,1,0.
        int offset = blinkTick / 2 & 1;
        offset += rowHeight/2;
        // Frame 0 is drawn above the selected slot and frame 1 below it. Slots are 16 px apart and
        // startX is centre minus 16, so the three slots sit at -16, 0 and +16.
        menuItemsSprite.draw(graphics, startX + 16*cursorPos, (textY + 1) - offset - menuItemsSprite.getFrameHeight(0), 0, Graphics.HCENTER);
        menuItemsSprite.draw(graphics, startX + 16*cursorPos, (textY + 1) + offset, 1, Graphics.HCENTER);


        graphics.setColor(0x333333);
        // Exactly three slots are drawn, padded with spaces if the name is shorter.
        for (int i=0; i<3; i++) {
            char charToDraw;
            if (i < nameBuffer.length()) {
                charToDraw= nameBuffer.charAt(i);
            } else {
                charToDraw= ' ';
            }
            bigFont.drawString(graphics, ""+charToDraw, startX + 16*i, textY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /**
     * Because the table is sorted descending, beating any entry means beating the lowest. An equal
     * score does not qualify.
     */
    private boolean isHighscore(int score) {
        boolean newHighScore = false;
        
        for (int i = 0; i < 5; i++) {
            int existingScore = highscoreScores[i];
            if (score > existingScore) {
                newHighScore = true;
                break;
            }  
        }
        
        return newHighScore;
    }
    
    /**
     * Builds new arrays: old entries are copied in order, and the new one goes before the first
     * strictly lower score, pushing the old fifth entry off. Example: 1000,750,500,100,10 with 600
     * gives 1000,750,600,500,100 and highlightIndex 2.
     */
    private boolean insertHighscore(int score,String name) {
        String [] newNames = new String [5];
        int newScores[] = new int [5];
        int nameIndex = 0;
        boolean newHighScore = false;
        
        for (int i = 0; i < 5; i++) {
            int oldScore = highscoreScores[i];
            if ((score > oldScore) && (!newHighScore)) {
                newNames[i] = name; //Set the new name...
                newScores[i] = score;
                newHighScore = true;
                highlightIndex = i;
            } else {
                newNames[i] = highscoreNames[nameIndex];
                newScores[i] = highscoreScores[nameIndex];
                nameIndex++;
            }
        }
        
        highscoreNames = newNames;
        highscoreScores = newScores;
        
        //Update the player name, and write preferences again if a new highscore was achieved
        if (newHighScore) {
            playerName = name;
            saveProgress();
        }
        
        return newHighScore;
    }
    
    private void loadDefaultHighscores() {
        // Default names come from the string table, and the default scores descend so the table
        // starts sorted.
        highscoreNames[0]=stringTable[3];
        highscoreNames[1]=stringTable[4];
        highscoreNames[2]=stringTable[5];
        highscoreNames[3]=stringTable[6];
        highscoreNames[4]=stringTable[7];
        
        highscoreScores[0]=1000;
        highscoreScores[1]=750;
        highscoreScores[2]=500;
        highscoreScores[3]=100;
        highscoreScores[4]=10;
        
    }
    
    private void paintHighscores(Graphics graphics) {
        paintBackground(graphics);

        if (menu.caption != null) {
            bigFont.drawString(graphics, menu.caption, screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
        }

        int rowHeight = bigFont.getHeight();
        // Five rows are centred vertically; each row has its name left-aligned and its score
        // right-aligned.
        int textY = (screenHeight-5*rowHeight) >> 1;
        for (int i=0; i<5; i++) {
            // The new entry blinks
            if ((highlightIndex != i) || (highlightTick!=1)) {
                bigFont.drawString(graphics, highscoreNames[i], 10, textY+3, Graphics.LEFT|Graphics.TOP);
                bigFont.drawString(graphics, ""+highscoreScores[i], screenWidth-10, textY+3, Graphics.RIGHT|Graphics.TOP);
            }
            textY += rowHeight;
        }

        highlightTick++;

        if (highlightTick>3) {
            highlightTick = 0;
        }
        
    }
    
    
    //Popup
    // ==========================================================================================================================
    // Level information box
    private ScrollList buildLevelPopup() {
        // On the map, menu.cursor is the level index, and the popup title is the text of the
        // selected item.
        int level = menu.cursor;
        String caption = menu.currentItem().getText();
        
        String content[];

        // A level that has not been reached shows a single line; otherwise it shows best score and
        // best word length.
        if ((levelFlags[level] & 0x07) == 0) {
            content = new String[] {
                stringTable[84]
            };
        } else {
            content = new String[] {
                fillPlaceholder(stringTable[68], ""+ levelBestScores[level]),
                fillPlaceholder(stringTable[66], ""+ levelBestWordLength[level])
            };
        }

        int maxWidth = screenWidth-20;
        // Height fits one title line in the big font and two body lines in the ball font.
        int maxHeight = 1 + bigFont.getHeight() + 2*ballFont.getHeight();
        ScrollList levelPopup = new ScrollList(borderSprite, content, bigFont,
                ballFont, caption,
               (screenWidth-maxWidth)>>1,0,maxWidth,
                maxHeight, 3);

        int iconIndex1 = -1;
        int iconIndex2 = -1;
        
        // Rating 0 shows icon 0, ratings 2..4 show their own icons, and rating 1 shows none; the
        // perfect bit adds icon 11.
        switch (levelFlags[level] & 0x07) {
            case 0:
                iconIndex1=0;
                break;
            case 1:
                iconIndex1=-1;
                break;
            case 2:
                iconIndex1=2;
                break;
            case 3:
                iconIndex1=3;
                break;
            case 4:
                iconIndex1=4;
                break;
        }
        if ((levelFlags[level] & 8) > 0) {
            iconIndex2 = 11;
        }
        levelPopup.setIcons(campaignSprite, iconIndex1, iconIndex2);
        
        // The map is 16 px per tile row; before the map is loaded, the menu height is used
        // instead.
        int mapHeight;
        if (this.campaignMap != null) {
            mapHeight = this.campaignMap.mapRows * 16;
        } else {
            mapHeight = menu.contentHeight();
        }
        
        // Map, popup and 6 px of spacing are centred above a label strip of big-font height plus
        // 2, and the popup goes right under the map. Example: 208-16-(96+40+6)=50, so top is 25
        // and the popup y is 121.
        int top = (screenHeight - (bigFont.getHeight()+2) - (mapHeight + maxHeight + 3 * 2)) >> 1;
        int y = top + mapHeight;

        levelPopup.setBounds(levelPopup.x, y, levelPopup.width, levelPopup.height);
        return levelPopup;
    }
    
    private void paintLevelPopupLayout(Graphics graphics) {
        if (needsRedraw) {
            int popupHeight;
            if (popup != null) {
                popupHeight = popup.height;
            } else {
                popupHeight = 0;
            }

            int mapHeight = campaignMap.mapRows * 16;
            // Map and popup are centred in the screen height minus 20. The popup is then moved 10
            // px below the map on each paint, which needs the popup that action 2 shows.
            int mapY = ((screenHeight - 20) - (mapHeight + popupHeight + (3 * 2))) >> 1;
            paintLevelMap(graphics, mapY);
            popup.y = mapY + mapHeight + 3*2 + 4;

            needsRedraw = true;
        }
    }

    private void paintLevelMap(Graphics graphics, int mapY) {
        int level;
        int firstLevel;
        
        level = menu.cursor;
        // Levels come in groups of ten, and only the group holding the cursor is drawn.
        firstLevel = (level/10);
        
        final int xCenter = screenWidth>>1;
        final int nodeX = nodePositions[level][0];
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int mapWidth = campaignMap.tileWidth * campaignMap.mapCols;
        int xOfNode = nodeX;
        
        // The view scrolls to keep the selected node centred, clamped to the map ends. Example
        // with a 176-wide screen (centre 88) and a 512-wide map: node x 9 becomes 80 (scroll -8),
        // and node x 488 is capped at 432 (scroll 344).
        if (xOfNode < xCenter-8) {
            xOfNode = (xCenter - 8);
        }

        if (xOfNode > (mapWidth-xCenter+8)) {
            xOfNode = (mapWidth-xCenter+8);
        }

        this.campaignMap.setScroll(xOfNode-xCenter,0);
        this.campaignMap.paint(graphics, 0, mapY);

        //Draw the nodes of the current group of ten levels
        for (int i=firstLevel*10; (i<(firstLevel*10+10))&&(i<nodePositions.length); i++) {
            // Node x positions are in map coordinates, so the scroll offset is subtracted; y is
            // relative to the map top.
            int nodex = nodePositions[i][0] - (xOfNode-xCenter);
            int nodey = nodePositions[i][1];
            int nodeNum=0;

            // Frame 5 marks the selected node, 7 an unreached level and 6 any other level; frame
            // 10 is drawn just above the selected node.
            if (i==level) {
                nodeNum = 5;
            } else if ((this.levelFlags[i]&0x07)==0) {
                nodeNum=7;
            } else {
                nodeNum=6;
            }
            campaignSprite.draw(graphics, nodex,mapY+nodey,nodeNum,Graphics.LEFT);
            if (i == level) {
                campaignSprite.draw(graphics, nodex+4,mapY+nodey-2,10,Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
    
    // ============================================================================================================
    private ScrollList buildResultPopup(int levelNum,int score, int stars, int longestWord, boolean perfect) {

        // The star line stays empty below two stars; a perfect line is added on its own line.
        String starstring="";

        switch (stars) {
            case 2:
                starstring=stringTable[86];
                break;
            case 3:
                starstring=stringTable[87];
                break;
            case 4:
                starstring=stringTable[88];
                break;

        }
        if (perfect) {
            if (starstring != "") {
                starstring = starstring+"\n";
            }
            starstring = starstring+stringTable[89];
        }

        // The body is a header, score, longest word, the star text, and one more line when star
        // text exists.
        String stuff=stringTable[78]+"\n";
        stuff=stuff+fillPlaceholder(stringTable[65],""+score)+"\n";
        stuff=stuff+fillPlaceholder(stringTable[66],""+longestWord)+"\n";
        stuff=stuff+starstring+"\n";

        if (starstring!="") {
            stuff=stuff+stringTable[71];
        }        
       // Lines are wrapped to the popup width before the list is built.
       String[] content = wrapText(ballFont, stuff, screenWidth-20);
        
       int maxWidth = screenWidth - 20;
        ScrollList resultPopup = new ScrollList(borderSprite, content, bigFont,
                ballFont, fillPlaceholder(stringTable[82], "" + levelNum),
               (screenWidth-maxWidth)>>1,(screenHeight-50)>>1,maxWidth,
               50, 3);
        
        int bottomSpace = 10;
        
        // Height is measured after the list has its content, then the box is centred above a 10 px
        // bottom margin.
        int height = resultPopup.measureHeight() + 3;
        
        resultPopup.setBounds((screenWidth - maxWidth) >> 1, (screenHeight - bottomSpace - height) >> 1, maxWidth, height);
        
        return resultPopup;
        
     
    }
    
    private void paintBackgroundOnly(Graphics graphics) {
        paintBackground(graphics);
    }

	// Loads the level map; it is unloaded again when leaving the map
	private void loadCampaign() {
		// Map tiles are 16x16, which matches the mapRows*16 height used by the map layout code.
		campaignImage = loadImage("/campaign.png");

		campaignMap = new TileMap("/campaign.map","/campaign2.map", campaignImage,
                null,null,null,
                16, 16,
                null, screenWidth,
                0, 0xFF000000, true);
	}
    
    private ScrollList buildLevelInfoPopup() {
        // Only the first two bytes of the level info are shown.
        byte[] data = GameScreen.getLevelInfo(currentLevel);  
        
        // Five values fill the %0U..%4U placeholders. The three thresholds must stay equal to the
        // star limits in handleGameState.
        String[] content = {
            ""+data[0],
            ""+data[1],
            "9000",
            "3000",
            "1500"
        };
        
        int maxWidth = screenWidth-20;


        String concatLabels = fillPlaceholders(stringTable[83], content);
        
        String[] lines = wrapText(ballFont, concatLabels, maxWidth-10);
        
        ScrollList infoPopup = new ScrollList(borderSprite, lines, bigFont,
                ballFont, null,
               (screenWidth-maxWidth)/2,(screenHeight-50)/2,maxWidth,
               50, 3);
        
        int bottomSpace = 10;
        
        int height = infoPopup.measureHeight() + 3;
        
        infoPopup.setBounds((screenWidth - maxWidth) >> 1, (screenHeight - bottomSpace - height) >> 1, maxWidth, height);
        
        return infoPopup;
    }

	// Soft key labels along the bottom of the screen
    private void paintSoftKeyLabels(Graphics graphics) {
        // ballFont is null until loadResources runs, so the earliest frames draw no labels.
        if (ballFont != null) {
            String lsk = leftSoftLabel;
            String rsk = rightSoftLabel;

            if (lsk != null) {
                ballFont.drawString(graphics, lsk, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            }            
            if (rsk != null) {
                ballFont.drawString(graphics, rsk, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
    private void resetProgress() {

		// Only level 0 starts reached; all stats are zeroed.
		levelFlags[0] = 1;
        levelBestScores[0] = 0;
        levelBestWordLength[0] = 0;
        levelBestLength[0]= 0;

		for(int i = 1; i < levelFlags.length; ++i) {
			levelFlags[i] = 0;
			levelBestScores[i] = 0;
			levelBestWordLength[i] = 0;
            levelBestLength[i]=0;
		}
	}
    final int[] getStats() {

		// Slots: 0 best score, 1 levels with rating 4, 2 and 4 the level count, 3 perfect levels,
		// 5 the largest levelBestLength (filled from the snake's size in handleGameState).
		int[] out = new int[6];
        out[0]=0;
        out[1]=0;
        out[2]=levelFlags.length;
        out[3]=0;
        out[4]=levelFlags.length;
        out[5]=0;

		// Calculate statistics
		for(int i = 0; i < levelFlags.length; ++i) {
			// Highest all-time score value
			if (out[0] < levelBestScores[i]) {
				out[0] = levelBestScores[i];
			}
			// How many levels have the top rating
			if ((levelFlags[i] & 7) == 4) {
				out[1]++;
			}
            // Perfect count: How many levels have a perfect word
            if ((levelFlags[i] & 8) == 8) {
                out[3]++;
            }
            // Longest word
            if (out[5]<levelBestLength[i]) {
                out[5]=levelBestLength[i];
            }
		}
		return out;
    }
        
	// User prefs are saved here
	private void saveProgress() {
        // Writes one record whose layout loadProgress reads back field for field.
        boolean resumable=false;

        try {
            RecordStore recordstore = RecordStore.openRecordStore(saveStoreName, true);
            
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream(1024);
            DataOutputStream datastream = new DataOutputStream(bytestream);
            
            // Format version 64 comes first, and loadProgress rejects anything lower. Every later
            // field is read back in exactly this order, so both methods must change together.
            datastream.writeInt(64);
            datastream.writeInt(soundOn);
            datastream.writeInt(volumeLevel);
            datastream.writeInt(vibrateOn);
            datastream.writeInt(controls);
            datastream.writeInt(currentLevel);
            datastream.writeInt(finalLevelFlag);


            for(int i=0; i<5; i++) {
				datastream.writeInt(highscoreScores[i]);
				datastream.writeUTF(highscoreNames[i]);
            }

			datastream.writeUTF(playerName);

            // Forty entries of byte, int, byte, int, which is 10 bytes per level.
            for(int j = 0; j < 40; ++j) {
                datastream.writeByte(levelFlags[j]);
                datastream.writeInt(levelBestScores[j]);
                datastream.writeByte(levelBestWordLength[j]);
                datastream.writeInt(levelBestLength[j]);
            }

            datastream.writeInt(inputMask);

            //Should the game be flagged as "resumable"?
            if (game != null) {
                resumable=true;
            } else {
                resumable=false;
            }

            if (resumable) {
                datastream.writeInt(1);
            } else {
                datastream.writeInt(0);
            }

            datastream.flush();
            datastream.close();

            byte[] recorddata = bytestream.toByteArray();

            // On a new store setRecord on id 1 fails, so the record is added instead; as the first
            // record it gets id 1.
            try {
                recordstore.setRecord(1, recorddata, 0, recorddata.length);
            }
            catch(Exception e) {
                recordstore.addRecord(recorddata, 0, recorddata.length);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception e) {
            System.out.println("CB:writeRecord:"+e);
		}

		// Save game data, one record only

        if (resumable) {
            saveGameData();
        }
    }
    private boolean loadProgress() {
        boolean loaded = false;
        RecordStore recordstore;

        try {
            recordstore = RecordStore.openRecordStore(saveStoreName, false);

            // An empty store counts as not loaded, so defaults are written.
            if (recordstore.getNumRecords() > 0) {
                byte[] recorddata = recordstore.getRecord(1);
                DataInputStream datastream = new DataInputStream(new ByteArrayInputStream(recorddata, 0, recorddata.length));
                
                int version = datastream.readInt();

                // An older format is rejected as a whole, and the caller resets everything to
                // defaults.
                if (version < 64) {
                    recordstore.closeRecordStore();
                    return false;
                }

                this.soundOn = datastream.readInt();
                this.volumeLevel = datastream.readInt();
                this.vibrateOn = datastream.readInt();
                this.controls = datastream.readInt();
                this.currentLevel = datastream.readInt();
                this.finalLevelFlag = datastream.readInt();

                for(int i = 0; i < 5; ++i) {
                    this.highscoreScores[i] = datastream.readInt();
                    this.highscoreNames[i] = datastream.readUTF();
                }

                this.playerName = datastream.readUTF();

                for(int i = 0; i < 40; ++i ) {
                    this.levelFlags[i] = datastream.readByte();
                    this.levelBestScores[i] = datastream.readInt();
                    this.levelBestWordLength[i] = datastream.readByte();
                    this.levelBestLength[i] = datastream.readInt();
                }

                this.inputMask = datastream.readInt();
                int resumable = datastream.readInt();

                // Only the exact value 1 marks a resumable game.
                if (resumable == 1) {
                    this.resumeFlag = true;
                } else {
                    this.resumeFlag = false;
                }
                loaded = true;
            }
            recordstore.closeRecordStore();
        }
        catch (Exception e) {
            // A missing store makes openRecordStore throw, which lands here and returns false.
            System.out.println("ReadException..." + e);
        }
        return loaded;
    }

    /**
     * game must be non-null; saveProgress calls this only when it is.
     */
    private void saveGameData() {
       RecordStore recordstore;

        try {
            recordstore = RecordStore.openRecordStore(gameStoreName, true);
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream(1024);
            DataOutputStream datastream = new DataOutputStream(bytestream);
            game.saveGame(datastream);
            datastream.flush();
            datastream.close();
            byte[] recorddata = bytestream.toByteArray();

            try {
                recordstore.setRecord(1, recorddata, 0, recorddata.length);
            } catch (Exception e) {
                recordstore.addRecord(recorddata, 0, recorddata.length);
            }

            recordstore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("writeGameData... "+e);
        }
    }

	final void vibrateIfEnabled() {
		if (vibrateOn == 1) {
            // Vibrates for 250 ms, only when the vibrate setting is on.
            vibrate(250);
		}
	}
    
	final void setSound(int on) {
		if (on == 0) {
			// Turning sound off also stops anything already playing.
			soundManager.soundOn = false;
			soundManager.stopAll();
		} else {
			soundManager.soundOn = true;
			// soundOn is read before it is updated, so track 8, the theme tune, starts only when
			// sound goes from off to on.
			if (this.soundOn == 0) {
				soundManager.play(8);
			}
		}
    	soundOn = on;
    }

	final void setVolume(int level) {
		// Anything outside 0..2 becomes 0; for example, the initial 33 maps to step 33.
		if (level > 2||level<0) {
			level = 0;
		}
		System.out.println("updateVolume(" + level + ")");
		volumeLevel = level;
		soundManager.setVolume(volumeSteps[volumeLevel]);
    }

	final void showPopup(ScrollList newPopup, boolean blocking) {
        // The labels present now are saved, but they are not changed here; closePopup restores
        // them.
        popup = newPopup;
        popupBlocking = blocking;
        
        savedLeftLabel = this.leftSoftLabel;
        savedRightLabel = this.rightSoftLabel;
    }

    /**
     * Reuses the shown popup object and keeps its position and size, so the map layout stays put
     * as the selection moves. Scrolling goes back to the top.
     */
    private void copyPopupContent(ScrollList newPopup) {
        popup.items = newPopup.items;
        popup.title = newPopup.title;
        popup.pageSize = newPopup.pageSize;
        popup.scrollOffset = 0;
        popup.iconIndex = newPopup.iconIndex;
        popup.secondIconIndex = newPopup.secondIconIndex;
        popup.iconTiles = newPopup.iconTiles;
    }

    final void setSoftKeys(String left, String right) {
        applySoftKeys(left, right);
    }

    final void closePopup() {

        // Clears the popup, then restores the labels saved by showPopup.
        popupBlocking = false;
        popup = null;

        applySoftKeys(savedLeftLabel, savedRightLabel);
        savedLeftLabel = null;
        savedRightLabel = null;
  
    }

    final void paintPopup(Graphics graphics) {
        if (popup != null) {
            popup.paint(graphics);
        }
    }

    /**
     * Returns 1 only when the popup was closed. Scrolling is bounded below at 0 here.
     */
    final int handlePopupKey(int key) {
        int retval=0;

        if ((key & 0x20410) > 0) { // close
            closePopup();
            retval = 1;
        } else if ((key & 0x81) > 0) { // scroll up
            popup.scrollOffset--;

            if (popup.scrollOffset < 0) {
                popup.scrollOffset = 0;
            }
        } else if ((key & 0x2008) > 0) { // scroll down
            popup.scrollOffset++;
        }

        return retval;
    }
    
	final void setAction(int action, int param) {
		// The previous action is torn down first, which may close a popup or free the map.
		leaveAction();
		currentAction = action;
        
		switch (action) {
		case 0: // main menu
	    	screenState = STATE_GAME_MENU;
	    	showLogo = true;
    		menu.dispatchCommand(action,param);
			break;
		case 1:
			// Dispose of menu images to make room for the game
			freeMenuImages();
			System.gc();
            // handleGameState calls setAction itself for the next screen, so currentAction already
            // holds that later action when this case continues.
            handleGameState(1);
			loadMenuImages();
    		menu.dispatchCommand(action, param);
			break;
		case 2: // level map
			loadCampaign();	
	    	screenState = STATE_LEVEL_MAP;
    		menu.dispatchCommand(action,param);
			// menu.cursor is assigned after menu.dispatchCommand, so this value is the one in place
			// when the popup is built.
			if (param == -1) {
				menu.cursor = currentLevel;
			} else {
				menu.cursor = param;						
			}
			showPopup(buildLevelPopup(), false);
			// After the cursor jumps to a level, the menu's scroll is brought back into range.
			menu.clampScroll();
			break;
		case 9: // highscores
	    	screenState = STATE_HIGHSCORES;
    		menu.dispatchCommand(action,param);
			break;
		case 15:
			// The controls value replaces the parameter.
			menu.dispatchCommand(action, controls);
			break;
        case 28: // exit
            running = false;
            super.midlet.exit();
            break;
		case 36: // name entry
			screenState = STATE_NAME_ENTRY;
			menu.dispatchCommand(action,param);
			break;
		case 38: // level info
			showPopup(buildLevelInfoPopup(), false);
			menu.dispatchCommand(action,param);
			break;
		// Shows the result popup over the menu; param is 1 after the last level was finished.
		case 40:
			screenState = STATE_GAME_MENU;
			menu.dispatchCommand(action,param);
			break;
        case 41: // end picture
        	// The image is freed again in leaveAction when action 41 ends.
        	endImage = loadImage("/Endpicture.png");
        	screenState = STATE_END;
        	menu.dispatchCommand(action,controls);
        	break;
		case 44:
			// The toggled value is saved with the next saveProgress.
			if (controls == 0) {
				controls = 1;
			} else {
				controls = 0;
			}
			// The new controls value is passed on under action 15.
			menu.dispatchCommand(15, controls);
            break;
        case 45:
			freeMenuImages();
			System.gc();
			// Like case 1, handleGameState(3) switches to action 0 before returning here.
			handleGameState(3);
			loadMenuImages();
    		menu.dispatchCommand(action, param);
    		break;
		default:
    		menu.dispatchCommand(action,param);
			break;
		}

		// Every action ends by showing the menu's soft labels.
		applySoftKeys(menu.leftLabel, menu.rightLabel);
	}

	/**
	 * Empty labels become a single space before they are passed to setLabels.
	 */
	final void applySoftKeys(String left, String right) {
		if (left == null) {
			left = " ";
		}
		if (right == null) {
			right = " ";
		}

		setLabels(left, right);
	}

    private void dispatchInput(int key) {
        int action;

        //Handle popups
        if ((popup != null) && popupBlocking) {
            handlePopupKey(key);
            action = -1;
        } else if (currentAction == 2) {
            action = handleMapInput(key);
        } else if (currentAction == 36) {
            action = handleNameInput(key);
        } else {
            action = menu.handleKey(key);
        }

     //Handle actions
        switch (action) {
            case -1:
                return;
            // setAction(2) builds the level popup again once leaveAction has run.
            case 2:
                showPopup(buildLevelPopup(), false);
                this.setAction(2, currentLevel);
                return;
            case 9:
                setAction(9, -1);
                return;
            case 19:
            	// Action 19 runs action 3 and resets the input mask.
            	setAction(3, -1);
                inputMask = 0xFFFF;
                return;
            case 20:
                setSound(0);
                return;
            case 21:
				setVolume(0);
				return;
            case 22:
                setVolume(1);
                return;
            case 23:
                setVolume(2);
                return;
            case 24:
                vibrateOn = 1;
                return;
            case 25:
                vibrateOn = 0;
                return;
            case 37:
            	// Level info opens only for a level with any flag set; otherwise nothing happens.
            	if (levelFlags[currentLevel] != 0) {
            		setAction(38, currentLevel+1);
            		return;
            	}
                break;
            case 39: {
                closePopup();
        	    freeMenuImages();
	            // The popup is closed and the menu images freed before the level starts; they are
	            // reloaded once it returns.
	            int returnState = handleGameState(2);
		        loadMenuImages();
		        
                // A popup here exists only if the finished level produced the result popup.
                // Action 40 shows it, and leaving 40 closes it.
                if (popup != null) {
                	// The popup was built while the menu images were freed; its icons are here now.
                	popup.iconTiles = campaignSprite;
                	int finalFlag = (finalLevelReached) ? 1 : 0;
                    setAction(40, finalFlag);
                    finalLevelReached = false;
                    break;
                }
                // A quit goes to the main menu; otherwise the map opens at the new currentLevel.
                if (returnState == 1) {
                    setAction(0, -1);
                    break;
                }
                setAction(2, currentLevel);
                return;
            }
            case 46:
                setSound(1);
                return;

            default: // All other actions
        	    // Any other action is set up with the menu state as its base.
        	    screenState=STATE_GAME_MENU;
                setAction(action, -1);
               break;
        }
    }

    private void leaveAction() {
        // Cases that return skip nothing further; 2, 9, 15 and 41 all put screenState back to the
        // menu.
        switch (currentAction) {
            case 0:
                showLogo = false;
                break;
            case 2:
		    	screenState = STATE_GAME_MENU;
                // The map and its image are dropped so they can be freed, and the level popup is
                // closed.
                campaignMap = null;
                this.campaignImage = null;
                closePopup();
                return;
            case 9:
		    	screenState = STATE_GAME_MENU;
                highlightIndex = -1;
                return;
            case 15:
		    	screenState = STATE_GAME_MENU;
                return;
            case 40:
                closePopup();
                return;              	
            case 41:
		    	endImage = null;
		    	screenState = STATE_GAME_MENU;
            	return;

            default:
                // No action required :)
                break;
        }
    }

    // Shows the start menu (action 31) and handles it until an item is chosen
    private void runIntro() {
		// Any item choice ends the loop, since only -1 repeats it; 29 and 30 also set the sound
		// before the loop ends.
		screenState = STATE_GAME_MENU;
		setAction(31, -1);
		int key;
		do {
			key = menu.handleKey(takeKeyPressed());
			switch (key) {
				case 29:
					setSound(1);
					break;
				case 30:
					setSound(0);
					break;
			}
	    	this.render();
		} while (key == -1);

		applySoftKeys(null, null);
		// The labels are cleared, then the theme track is requested.
		soundManager.play(8);
    }

    // Shows the splash image until a key is pressed
    private void showSplash() {
		// The image is loaded only now and released right after the first key.
		splashImage = loadImage("/splash.png");

		screenState = STATE_SPLASH;

		while (takeKeyPressed() == 0) {
			render();
		}

		// Dispose of the splash image to reclaim memory
		splashImage = null;
    }

	/**
	 * Movement keys become the menu's codes 8 and 1. currentLevel then follows the cursor, and the
	 * popup content is refreshed in place. Other recognised bits go to menu.handleKey, whose
	 * result becomes the action.
	 */
	private int handleMapInput(int key) {
		int retval = -1;
		boolean handled= true;
		if ((key & 0x804) > 0) { // move selection one way
			this.menu.handleKey(8);
			currentLevel=menu.cursor;
			copyPopupContent(buildLevelPopup());
		} else if ((key & 0x202) > 0) { // move selection the other way
			this.menu.handleKey(1);
			currentLevel=menu.cursor;
			copyPopupContent(buildLevelPopup());
		} else if ((key & 0x60410) > 0) { // let the menu handle it
			retval = menu.handleKey(key);
		} else {
			handled = false;
        }

        if (handled) {
        	needsRedraw = true;
        }

        return retval;
    }

	private int handleNameInput(int key) {
        int action = -1;

        // Codes must match exactly, and each case accepts two codes. cursorPos wraps within 0..2,
        // and charIndex wraps over the alphabet.
        switch (key) {
            case 1:
            case 128: {
                charIndex++;
                if (charIndex >= alphabet.length()) {
                    charIndex=0;
                }
                
                nameBuffer.setCharAt(cursorPos, alphabet.charAt(charIndex));
                break;
            }
            case 2:
            case 512: {
                cursorPos--;
                if (cursorPos < 0) {
                    cursorPos = 3-1;
                }
                char currentChar = nameBuffer.charAt(cursorPos);
                // indexOf returns -1 for a character not in alphabet. Stepping up then gives 0,
                // and stepping down gives -2, which wraps to the last character.
                charIndex = alphabet.indexOf(currentChar);
                break;
            }
            case 4:
            case 2048: {
                cursorPos++;
                if (cursorPos > 3-1) {
                    cursorPos=0;
                }
                char currentChar = nameBuffer.charAt(cursorPos);
                charIndex = alphabet.indexOf(currentChar);
                break;
            }
            case 8:
            case 8192: {
                charIndex--;
                if (charIndex < 0) {
                    charIndex=alphabet.length()-1;
                }
                
                nameBuffer.setCharAt(cursorPos, alphabet.charAt(charIndex));
                break;
            }
            case 16:
            case 1024:
            case 131072: {
                // Reached only after isHighscore passed; action 9 then shows the table with the
                // new row blinking.
                insertHighscore(pendingScore,nameBuffer.toString());
                action=9;
                break;
            }
            default:
            	break;
        }

        return action;
    }

	// Inserts any given string of text into the values of the string table
	public static String fillPlaceholder(String text, String value) {
		// A null value returns the text unchanged.
		String result = text;
		if (value != null) {
			result = replaceAll(text, "%U", value);
		}

		return result;
	}

	// Inserts any given strings of text into the values of the string table
	public static String fillPlaceholders(String text, String[] values) {
		String result = text;
		if (values != null) {
			// A single value fills %U; otherwise value i fills %iU, for example %0U and %1U.
			if (values.length == 1) {
				result = replaceAll(result, "%U", values[0]);
			} else {
				for(int i = 0; i < values.length; ++i) {
					result = replaceAll(result, "%" + i + "U", values[i]);
				}
			}
		}

		return result;
	}

	/**
	 * Rescans from the start after each replacement, so the replacement must not contain the
	 * pattern. Example: "a%Ub%U" with "1" gives "a1b1".
	 */
	private static String replaceAll(String text, String pattern, String replacement) {
		int index;
		do {
			index = text.indexOf(pattern);
			if (index >= 0) {
				text = text.substring(0, index) + replacement + text.substring(index + pattern.length());
			}
		} while(index >= 0);

		return text;
	}

	// Splits text into lines that fit the given width, breaking after separators
	public static String[] wrapText(BitmapFont font, String text, int maxWidth) {
		// pos always trails end by one, so c is the last character of text[lineStart,end), and
		// breakPos holds the latest separator. On overflow the line ends after that separator if
		// the prefix fits, otherwise at pos. A newline ends a line that includes the newline
		// itself. Text of length 0 or 1 is returned as one line.
		Vector lines = new Vector();
		int pos = 0;
		int end = 1;
		int lineStart = 0;
		int breakPos = 0;
		int length = text.length();
		if (1 >= length) {
			lines.addElement(text);
		}

		for (; end < length; end++) {
			char c = text.charAt(pos);
			int flush = 0;
			if (font.stringWidth(text.substring(lineStart, end)) > maxWidth) {
				if (breakPos == lineStart) {
					breakPos = pos;
				} else if (font.stringWidth(text.substring(lineStart, breakPos + 1)) > maxWidth) {
					breakPos = pos;
				} else {
					pos = breakPos;
					end = breakPos + 1;
				}

				flush = 1;
			} else if (end == length - 1) {
				// When end reaches length-1, the rest of the text up to its final character is
				// flushed as the last line.
				breakPos = end;
				flush = 1;
			} else if (c != ' ' && c != '-' && c != ',' && c != ':' && c != ';' && c != '.' && c != '?' && c != '!' && c != '@') {
				if (c == '\n') {
					breakPos = pos;
					flush = 1;
				}
			} else {
				breakPos = pos;
			}

			if (flush != 0) {
				lines.addElement(text.substring(lineStart, breakPos + 1));
				lineStart = end;
				breakPos = end;
			}
			pos++;
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
