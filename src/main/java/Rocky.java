import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/** The Rocky MIDlet. */
public class Rocky extends MIDlet 
	implements javax.microedition.media.PlayerListener
{
	/** Sound enabled flag (1 = on, 0 = off). */
	public static byte g_enableSound       = 1;

	/** Sound player instance */
	private static javax.microedition.media.Player g_soundPlayer;
	/** Paths of the sound resource files (loaded on demand). */
	private static String[] g_soundPaths;
	/** MIME types of the sound resource files. */
	private static String[] g_soundMimeTypes;
	/** Loaded sound data, indexed by sound id. */
	private static byte[][] g_soundData;
	/** True while a sound player is active. */
	public static boolean g_soundPlaying = false;
	/** "Sound is looping" flag: true while a looping sound is playing. */
	private static boolean g_soundLooping = false;
	/** "Stop-squelch" flag: true while a stop has been requested
	 *  and the player has not closed yet. */
	private static boolean g_stopRequested = false;
	/** Restart-ready flag: true when a new sound is queued to play
	 *  after the current one closes. */
	private static boolean g_restartPending = false;
	/** Sound id of the queued sound. */
	private static int g_pendingSoundId = 0;
	/** Loop flag of the queued sound. */
	private static boolean g_pendingSoundLoop = false;
	
	/** The display */
	public static Display g_display;

	/** The game canvas */
	public static GameCanvas g_canvas;

	/** The app instance */
	public static Rocky g_app;
	
	/** A random number generator */
	public static java.util.Random g_random;
	
	/** Contents and directory of the palette pak file. */
    private static byte[] g_pakData;
    /**
     * Pak directory in parallel arrays: entry i is named g_pakNames[i] and spans g_pakSizes[i]
     * bytes from g_pakOffsets[i].
     */
    private static int g_pakCount;
    private static String[] g_pakNames;
    private static int[] g_pakOffsets;
    private static int[] g_pakSizes;
	
    /** CRC32 table */
    private static boolean g_crcInitialized = false;
    /**
     * Built on first use by crc32().
     */
    private static int[] g_crcTable = new int[256];
    
    
    //----------------------------------------------------------------
	/** The main FightScreen instance */
	public static FightScreen g_fightScreen;
	
	/** The StoryScene instance */
	public static StoryScene g_storyScene;
	
	/** Stage of the fight screen's loading (-1: none). */
	public static int g_loadingStage;
	public static int g_plrLevelMax;
	
	/** Fights won in the current survival run. */
	public static int g_survivalWins;
	
	public static String g_profileId;
	/** Player name, stored in the profile. */
	public static String g_playerName;
	public static String g_gameVersion;
	public static boolean g_profileLoaded;
	
	/** Strings instance */
	public static BaseCanvas g_strings;
	
	/** Front-end menu screen instance */
	public static FrontEndScreen g_frontEnd;
	
	public static int g_aiMode;
	public static int g_keyMapFormat;
	public static int g_fightOutcome;
	public static int g_plrDamageType;
    
	public static byte g_difficulty;
	
	/** Initialization flag */
	public static boolean g_loaded = false;

	/** Shared images. */
	public static Image g_imgLogo;
	public static Image g_imgBeeHive;
	public static Image g_imgFontSmall;
	public static Image g_imgFontLarge;
	public static Image g_imgRPG;
	public static Image g_imgBgLeft;
	public static Image g_imgBgRight;
	public static Image g_imgItemA;
	public static Image g_imgItemB;
	public static Image g_imgBgDetail;
	
	/** Current music setting (copied from the profile on load). */
	public static boolean g_musicOn;
	
	/** Profile settings. */
	public static boolean g_pr_musicOn;
	public static boolean g_pr_sndMuted;
	public static boolean g_pr_vibrate;
	public static boolean g_pr_autoSave;
	public static boolean g_pr_hasSave;
		
	/**
	 * Three record slots each; writeProfile and readProfile always move exactly three of each
	 * array.
	 */
	public static int g_pr_recScore[] = new int[3];
    public static int g_pr_recTime[] = new int[3];
    public static int g_pr_recKills[] = new int[3];
    public static int g_pr_recLevel[] = new int[3];
    
	public static byte g_maxSpeed;
	public static byte g_maxHealth;
	public static byte g_maxPower;
		
	public static byte g_pr_health;
	public static byte g_pr_speed;
			
	public static byte g_pr_power;
	
	public static byte g_survivalPower;
	public static byte g_survivalHealth;
	
	public static byte g_survivalSpeed;
	
	public static byte g_pr_bestWins;
	
	public static int g_roundGoal;
	public static int g_roundGoal2;
	
	public static byte g_pr_stage;
	public static byte g_pr_bestStage;
	public static int g_survivalTime;
	
	public static byte g_lastOpponent;
	public static byte g_powerUps;
	
	public static int g_pr_bestTime;
	
	public static int g_chapterNum;
	
	/** True once the story music has been started. */
	public static boolean g_storyMusicStarted;
	/** The player's survival fighter (6..11). */
	public static int g_survivalFighter;
	/** Health carried from one survival fight to the next. */
	public static int g_carriedHealth;
	
	/** Character widths of the small font. */
	private static byte[] mi_smlCharWd = {2, 6, 10, 8, 9, 8, 3, 7, 7, 3, 3, 4, 5, 2, 4, 5, 3, 5, 5, 7, 6, 6, 6, 6, 6, 2, 3, 6, 6,
			6, 5, 11, 10, 5, 7, 7, 5, 5, 7, 7, 2, 5, 7, 5, 10, 7, 7, 7, 8, 7, 6, 7, 7, 10, 12, 9, 6, 5, 5, 5, 4, 5, 5,
			5, 5, 5, 2, 3, 5, 2, 7, 5, 5, 5, 5, 5, 4, 4, 7, 7, 7, 7, 7, 6};
	/** Character widths of the large font. */
	private static byte[] mi_lrgCharWd = {5, 10, 13, 10, 13, 0, 6, 12, 8, 6, 6, 8, 9, 5, 8, 12, 8, 10, 10, 10, 10, 10, 10, 10, 10,
			5, 6, 10, 10, 10, 10, 16, 13, 10, 10, 12, 10, 9, 12, 10, 5, 9, 12, 10, 13, 10, 12, 12, 12, 10, 10, 11, 10,
			13, 16, 13, 13, 9, 10, 10, 9, 10, 10, 7, 10, 10, 5, 6, 9, 5, 13, 10, 10, 10, 10, 8, 9, 7, 11, 10, 13, 9, 9,
			9};
	
	/** Sound resource files and their MIME types. */
	private static final String[] SOUND_FILES = {"/intro.mid", "/bell.amr", "/block.amr", "/jab.amr", "/body.amr", "/ko.amr"};
	/**
	 * Indexed in step with SOUND_FILES; initSound is given 6, the length of both arrays.
	 */
	private static final String[] SOUND_TYPES = {"audio/midi", "audio/AMR", "audio/AMR", "audio/AMR", "audio/AMR", "audio/AMR"};
	
	//----------------------------------------------------------------
	
	/** Turns sound on or off; turning it off stops the current sound. */
	public static void setSoundEnabled(boolean enabled)
	{
		if (!enabled) stopSound();
		g_enableSound = enabled ? (byte)1 : (byte)0;
	}
	
	/** Init sound data resources */
	private static void initSound(int numSounds,
					String[] soundPaths, String[] mimeTypes) 
	{
		g_soundPaths = soundPaths;
		g_soundMimeTypes = mimeTypes;
		g_soundData      = new byte[numSounds][];
	}
	
	/** Closes the current sound player, if any. */
	public static void stopSound() {
        // Leaves g_soundPlayer set. The CLOSED event later clears it and g_soundPlaying, and then
        // starts any queued sound.
        if (g_soundPlayer != null) g_soundPlayer.close();
    }
	
	/** Close the sound-player instance */
	private static void closePlayer() {
		if (g_soundPlayer != null) {
			g_soundPlayer.close();
			g_soundPlayer = null;
		}
	}
	
	/** Read the given sound resource file into the sound data (if not done yet).
	 *		@param soundId -- the sound index. */
	private static void loadSound(int soundId) {
		// Each sound's bytes are read once and kept for later plays.
		if (g_soundData[soundId] == null)
			g_soundData[soundId] = BaseCanvas.readResource(g_soundPaths[soundId]);
	}
	
	/** Plays a sound if sound is enabled. */
	public static void playSound(int soundId, boolean isLoop) {
		if (g_enableSound == 0) return;
		startSound(soundId, isLoop);
	}
	
	/** Common helper to start the selected or queued sound. */
	private static void startSound(int soundId, boolean isLoop) {
		// A new request while playing closes the current player and queues itself. Only the latest
		// request is kept, because later ones overwrite the queued id.
		if (g_soundPlaying) {
			// Close the current playback if needed
			if (g_stopRequested == false) {
				// g_stopRequested keeps repeated requests from closing the same player again
				// before CLOSED arrives.
				g_stopRequested = true;
				stopSound();
			}
			// Queue for when the current playback has stopped
			g_restartPending = true;
			g_pendingSoundId = soundId;
			g_pendingSoundLoop = isLoop;
			return;
		}

		try {
			loadSound(soundId);
			java.io.ByteArrayInputStream bais =
					new java.io.ByteArrayInputStream(g_soundData[soundId]);
			java.io.DataInputStream dis =
					new java.io.DataInputStream(bais);
			g_soundPlayer =
					Manager.createPlayer(dis, g_soundMimeTypes[soundId]);
			// Routes player events to playerUpdate on this MIDlet.
			g_soundPlayer.addPlayerListener(g_app);
			g_soundPlayer.realize();

			if (isLoop) {
				g_soundLooping = true;
				// A loop count of -1 repeats without end, so END_OF_MEDIA never closes a looping
				// sound.
				g_soundPlayer.setLoopCount(-1);
				g_soundPlayer.start();
			} 
			else {
				g_soundLooping = false;
				g_soundPlayer.setLoopCount(1);
				g_soundPlayer.start();
			}
			// Set only once start() has returned. On any exception closePlayer drops the player,
			// and the flag stays false.
			g_soundPlaying = true;
		}
		catch (Exception ex) {
			closePlayer();
		}
	}
	    
    public void playerUpdate(final javax.microedition.media.Player player, 
    		final String eventName, final Object s) 
    {
        Display display = Display.getDisplay(this);
        // Player events arrive on a player thread; callSerially moves handling onto the display
        // thread, where sound state is also changed.
        display.callSerially(new Runnable() { 
        	public final void run() {onPlayerEvent(player, eventName, s);}}
        );
    }
    
    /**
     * Sound player event handler 
     */
    private static void dispatchPlayerEvent(
    		javax.microedition.media.Player player, String eventName) 
    {
    	// Compared by reference against the PlayerListener constants.
    	if (eventName == javax.microedition.media.PlayerListener.END_OF_MEDIA) {
            if (g_soundLooping == false) {
            	// Closing a finished one-shot sound leads to CLOSED, which frees the player slot.
            	player.close();
            }
    	}
    	else if (eventName == javax.microedition.media.PlayerListener.CLOSED) {
    		g_soundPlayer = null;
    		g_soundPlaying = false;
    		if (g_stopRequested) g_stopRequested = false;
    		// Start the sound queued while the previous one was closing
    		if (g_restartPending) {
    			g_restartPending = false;
    			// Runs from inside the CLOSED event; g_soundPlaying is already false, so the
    			// queued sound starts instead of being queued again.
    			startSound(g_pendingSoundId, g_pendingSoundLoop);
    		}
    	}
    }
	
	
	//----------------------------------------------------------------
	//----------------------------------------------------------------
	//               MIDlet life-cycle methods
	//----------------------------------------------------------------
	//----------------------------------------------------------------
	
	/** Called when the MIDlet is started. */
	public void startApp()
		throws MIDletStateChangeException
	{
		// A non-null display means startApp already ran once; a later call only resumes from
		// pause.
		if (null != g_display) {
			GameCanvas.resumeGame();
			return;
		}

		g_app = this;
		g_display = Display.getDisplay(this);

		/*
		 * Instantiate the Game Canvas.
		 */
		g_canvas = new GameCanvas(this);

		/*
		 * Instantiate the random number class only once.
		 */
		g_random = new java.util.Random();
		// The canvas is made current before initGame so loading can paint.
		g_display.setCurrent(g_canvas);
		
		BaseCanvas.g_bkgClr = 0xC6FFFF;
		
		initGame();
	}
	

	/** Called by the Java application manager to inform
	 * the MIDlet it is about to go away.
	 * 
	 * @param unconditional is true if a release of MIDlet resources is to
	 *        be done even if errors occur during the operation.
	 */
	public void destroyApp(boolean unconditional) {
		
		/* Invoke the system-specific GC. */
		requestGc();
    }
	
	/** Called by the Java application manager to inform the MIDlet
	 * that it should go into the Paused state.
	 */
	public void pauseApp() {
		
		GameCanvas.pauseGame();
	}
	
	/** Exits the game. */
	public final void exitGame() {
		destroyApp(false);
		notifyDestroyed();
	}
	
	/**
     * Load an image with a given name
     * @param imageName the name of the image to be loaded
     * @return  the loaded image, or null on failure
     */
    public static Image loadImage(String imageName) {
        try {
        	// Names are given without the leading slash; resources are looked up from the jar
        	// root.
        	return Image.createImage("/" + imageName);
        } catch (Exception e) {
        	return null;
        }
    }
    
    /** 
     * Returns a pseudo-random value between low and high, both inclusive.
     * 
     * @param 	low  the low bound
     * @param 	high the high bound
     * @return 	the next pseudo-random value
     */
    public static int randomInt(int low, int high) {
    	// Masking clears the sign bit so % stays non-negative. randomInt(6, 11) gives value % 6 +
    	// 6, which is 6..11; high must be at least low.
    	return (g_random.nextInt() & 0x7FFFFFFF) % ((high - low) + 1) + low;
    }

	/** Loads a palette entry of the palette pak file into the specified buffer. */
	public static void loadPalette(String paletteName, byte[] pal)
	{
		java.io.DataInputStream inputStream;
		// Declared outside the loop so the catch block resumes at the entry that failed.
		int i = 0;
		
		try {
			/*
			 * Open the requested palette file
			 */
			inputStream = Rocky.openPakEntry(paletteName);

			/*
			 * Read palette
			 */
			for (; i < 256; i++) {
				// Each 4-byte slot is a palette index followed by three color bytes; slot i gets
				// index i.
				pal[i*4] = (byte)i;
				inputStream.read(pal, i*4+1, 3);
			}
		} 
		catch (java.io.IOException ioErr) {
			/* Clear the entries that were not read. */
			for (; i < 256; i++) {
				pal[i*4] = (byte)i;
				pal[i*4+1] = 0;
				pal[i*4+2] = 0;
				pal[i*4+3] = 0;
			}
		}
	}

	/** Loads a PNG image with its palette replaced by the named palette entry.
	 */
	public static Image loadPaletteImage(final String picName, final String MukName)
	{
		Image img = null;
		try {
			byte[] pal = new byte[256 * 4];
			// The leading "/" is the one character openPakEntry strips.
			Rocky.loadPalette("/" + MukName, pal);
			img = loadPatchedImage("/" + picName, pal, 256);
			return img;
			
		} catch (Exception e) {}
		
		return img;
	}
	
	/**
	 * Opens the specified entry of the palette pak file.
	 * 
	 * @param pakName
	 *            the entry name, preceded by one character that is skipped.
	 * @return a new DataInputStream over the entry, or null if it is not found.
	 */
	public static java.io.DataInputStream openPakEntry(String pakName) {

		/*
		 * If the PAK contents have not already been loaded into the static
		 * buffer, then do so now.
		 */
		if (null == g_pakData) {
			int dirOffset, i;

			g_pakData = BaseCanvas.readResource("/rockpal.muk");

			/*
			 * Parse PAK directory
			 */
			dirOffset = 0;
			// Layout: a little-endian count, then 24-byte entries, each a 16-byte name, a 4-byte
			// offset and a 4-byte size.
			g_pakCount = readInt32LE(g_pakData, dirOffset);
			g_pakNames = new String[g_pakCount];
			g_pakOffsets = new int[g_pakCount];
			g_pakSizes = new int[g_pakCount];

			dirOffset = 4;
			i = 0;
			// do-while: the first entry is parsed before the count is checked.
			do {
				g_pakNames[i] = readCString(g_pakData, dirOffset, 16);
				g_pakOffsets[i] = readInt32LE(g_pakData, dirOffset + 16);
				g_pakSizes[i] = readInt32LE(g_pakData, dirOffset + 20);
				dirOffset += 24;
				i++;
			} while (i < g_pakCount);
		}

		/*
		 * If the PAK contents could not be loaded, then return null.
		 */
		if (null == g_pakData) return null;

		/*
		 * Find the named "file" in the PAK directory.
		 */
		pakName = pakName.substring(1);
		for (int i = 0; i < g_pakCount; i++) {
			// Exact, case-sensitive name match; the first match wins.
			if (0 == g_pakNames[i].compareTo(pakName)) {
				// Create the input stream
				java.io.ByteArrayInputStream bais =
					new java.io.ByteArrayInputStream(g_pakData,
					g_pakOffsets[i], g_pakSizes[i]);

				// The stream is bounded to the entry's own bytes within the shared buffer.
				return new java.io.DataInputStream(bais);
			}
		}

		return null;
	}
	
	/**
	 * Reads a string in ASCIIZ format from the specified byte buffer.
	 * 
	 * @param buffer
	 *            the buffer to read the string from.
	 * @param offset
	 *            the offset within the buffer of the start of the string.
	 * @param maxLen
	 *            the maximum size of the string in bytes, including terminator.
	 * @return a String corresponding to the 1-byte encoded string in the given
	 *         buffer.
	 */
	public static String readCString(byte[] buffer, int offset, int maxLen) {
		int len;

		/* Determine the string length (by looking for the null terminator). */
		for (len = 0; len < maxLen; len++) {
			// With no terminator within maxLen bytes, the string is cut at maxLen. The bytes are
			// decoded with the platform default encoding.
			if (0 == buffer[offset + len]) break;
		}

		/* Convert the string to a Java String object. */
		return new String(buffer, offset, len);
	}


	/**
	 * Reads a 32-bit little-endian value from the specified byte buffer.
	 * 
	 * @param buffer
	 *            the buffer to read the value from.
	 * @param offset
	 *            the offset within the buffer of the start of the value.
	 * @return the 32-bit signed value from the buffer.
	 */
	public static int readInt32LE(byte[] buffer, int offset) {
		// Bytes are signed, so each shifted value is masked to drop sign extension. The bytes FF
		// FF FF FF give -1 and 10 00 00 00 give 16.
		int value = (buffer[offset + 3] << 24) & 0xFF000000 |
					(buffer[offset + 2] << 16) & 0x00FF0000 |
					(buffer[offset + 1] <<  8) & 0x0000FF00 |
					(buffer[offset + 0] <<  0) & 0x000000FF;

		return value;
	}
	
	/**
	 * Create an Image instance, optionally 'patching' replacement palette data
	 * into the PNG file as a palette chunk (PLTE).
	 * 
	 * @param imagePath
	 *            the path to the PNG file to be loaded.
	 * @param paletteData
	 *            a byte buffer containing paletteCount slots of pre-formatted
	 *            palette data, or null.
	 * @param paletteCount
	 *            the number of slots (each 4 bytes) to be loaded from
	 *            paletteData.
	 * 
	 * @return a new Image corresponding of the specified PNG file and overlaid
	 *         according to the paletteData.
	 */
	public static Image loadPatchedImage(String imagePath, byte[] paletteData, int paletteCount) {
		byte[] pngData = null;
		int pngLen = 0;
		int pngPltOfs = 0;
		int pngPltLen = 0;

		try {
			java.io.InputStream inpStream = imagePath.getClass()
					.getResourceAsStream(imagePath);
			java.io.DataInputStream inputStream =
					new java.io.DataInputStream(inpStream);
			int chunkLen, chunkType;

			/*
			 * Skip PNG header and parse chunk headers while searching for palette
			 * chunk.
			 */
			pngLen += 8;
			// Skips the 8-byte PNG signature.
			inpStream.skip(8);
			do {
				chunkLen = inputStream.readInt();
				chunkType = inputStream.readInt();
				// Each PNG chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so
				// a chunk takes chunkLen + 12 bytes.
				if (0x504C5445 == chunkType) {
					// Start of the palette data: the chunk start plus the length and type fields.
					pngPltOfs = pngLen + 8;
					pngPltLen = chunkLen;
				}
				pngLen += chunkLen + 12;
				inpStream.skip(chunkLen + 4);
			} while (0x49454E44 != chunkType);
			inputStream.close();

			/*
			 * Read the PNG file into memory.
			 */
			pngData = new byte[pngLen];
			// The first stream is consumed by the scan, so the resource is reopened to read it
			// whole.
			inpStream = imagePath.getClass().getResourceAsStream(imagePath);
			inputStream = new java.io.DataInputStream(inpStream);
			inputStream.readFully(pngData, 0, pngLen);
			inputStream.close();
		} catch (java.io.IOException e) {
		} catch (Exception e) {
		}

		/*
		 * Overlay incoming palette data onto the palette chunk.
		 */
		if (0 != pngPltOfs) {
			if (null != paletteData) {
				int palIdx, palOfs, palIdx2, pngOfs;

				for (palIdx = 0; palIdx < paletteCount; palIdx++) {
					palOfs = 4 * palIdx;

					/* Determine the PNG palette index from the PAK entry. */
					if ((palIdx2 = (paletteData[palOfs] & 0xFF) * 3) + 3 > pngPltLen) break;

					/* Merge into the PNG palette data. */
					pngOfs = pngPltOfs + palIdx2;
					// Slot bytes 1..3 carry the color; byte 0 was the index.
					pngData[pngOfs + 0] = paletteData[palOfs + 0 + 1];
					pngData[pngOfs + 1] = paletteData[palOfs + 1 + 1];
					pngData[pngOfs + 2] = paletteData[palOfs + 2 + 1];
				}
			}

			/*
			 * Update the PNG palette CRC.
			 */
			int palCrc;

			// The chunk CRC covers the type field and the data, so it starts 4 bytes before
			// pngPltOfs. It is stored big-endian right after the data.
			palCrc = crc32(pngData, pngPltOfs - 4, pngPltLen + 4);
			pngData[pngPltOfs + pngPltLen + 0] = (byte)((palCrc >> 24) & 0xFF);
			pngData[pngPltOfs + pngPltLen + 1] = (byte)((palCrc >> 16) & 0xFF);
			pngData[pngPltOfs + pngPltLen + 2] = (byte)((palCrc >>  8) & 0xFF);
			pngData[pngPltOfs + pngPltLen + 3] = (byte)((palCrc >>  0) & 0xFF);
		}

		// If reading failed, pngData is null and createImage throws; loadPaletteImage catches this
		// and returns null.
		return Image.createImage(pngData, 0, pngLen);
	}
	
	/**
     * Builds the table of CRC-32's of all single-byte values.
     */
    private static void gen_crc_table() {
        // Reflected CRC-32 polynomial, the one PNG uses. crc32 of the ASCII bytes "123456789"
        // gives 0xCBF43926.
        int CRC_POLY = 0xedb88320;
        int n, k, c;

        for (n = 0; n < 256; n++) {
            c = n;
            for (k = 0; k < 8; k++)
                if ((c & 1) == 1) c = CRC_POLY ^ (c >>> 1);
                else c >>>= 1;
            g_crcTable[n] = c;
        }
        g_crcInitialized = true;
    }

    /**
     * Computes the CRC-32 checksum of a range of bytes.
     * @param  inbuf Array of bytes to checksum.
     * @param  begin Starting offset.
     * @param  length Number of bytes.
     * @return crc_result.
     */
    private static int crc32(byte[] inbuf, int begin, int length) {
        if (!g_crcInitialized) gen_crc_table();

        // The register starts at all ones and is inverted at the end, as standard CRC-32 requires.
        int crc = -1;
        int n, end = begin + length;
        for (n = begin; n < end; n++)
            crc = g_crcTable[(crc ^ inbuf[n]) & 0xff] ^ (crc >>> 8);
        return crc ^ 0xffffffff;
    }
		
	/* Performs one time initialization of the basic game engine. */
	private void initGame() 
	{	   		
		// Initialize fonts
		BaseCanvas.loadFonts("/smlFont.png", 13, 14, 1, mi_smlCharWd, 
				"/lrgFont.png", 17, 19, 0, mi_lrgCharWd);
				
		// Initialize audio resources
		initSound(6, SOUND_FILES, SOUND_TYPES);
		
		/* Rocky background colors */
		BaseCanvas.g_bkgClr = 0xC6FFFF;
		
		// Strings are loaded before the profile because both front-end branches below depend on
		// them.
		g_strings = new BaseCanvas("/Rocky.rsg", "RockyStrings");
		
		/* Load application configuration and profile data */
		if (readProfile() == false) 
		{
			/* Profile storage unavailable */
			g_frontEnd = new FrontEndScreen(5);
			// Without profile storage, the save data is neither read nor reset.
			return;
		}
		g_profileLoaded = true;
		// Applied after readProfile so the stored mute setting takes effect.
		setSoundEnabled(!g_pr_sndMuted);
		
		// Falls back to defaults when the profile records no save or the save record cannot be
		// read.
		if (!g_pr_hasSave || readSave()==false) resetSaveData();
		
		/* Landing main menu screen */
		g_loadingStage = -1;
		g_maxPower = g_maxHealth = g_maxSpeed = 10;
		g_plrLevelMax = 4;		
		
		g_frontEnd = new FrontEndScreen(0);
	}
	
	/** Request GC */
	private static void requestGc() {
		System.gc();
	}
	
	/** Reset profile 
	 * @return boolean. */
	public static boolean resetProfile() 
	{
		g_musicOn = g_pr_musicOn = true;
		g_pr_sndMuted = g_pr_vibrate = false;
		g_pr_autoSave = true;
		g_pr_hasSave = false;
		for (int i = 0; i < 3; i++) {
			g_pr_recScore[i] = g_pr_recTime[i] = g_pr_recKills[i] = g_pr_recLevel[i] = 0;
		}
		g_pr_power = g_pr_speed = g_pr_health = 0;
		
		return true; 
	}
	
	/** Set up default save data record */
	public static void resetSaveData() 
	{
		g_pr_hasSave = false;
		g_pr_stage = g_pr_bestWins = 0;
		g_survivalTime = g_roundGoal = g_roundGoal2 = 0;
		g_powerUps = 0;
		g_pr_bestTime = 0;
	}
	
	//------------------------------------------------------------------------

	/** Writes the profile record store.
	 * @return boolean. */
	public static boolean writeProfile() {
		try {
			// The field order here must match readProfile exactly. 97 is only the initial buffer
			// size.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(97);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(g_pr_musicOn);
			dos.writeBoolean(g_pr_sndMuted);
			dos.writeBoolean(g_pr_vibrate);
			dos.writeBoolean(g_pr_autoSave);
			dos.writeBoolean(g_pr_hasSave);
			for (int i = 0; i < 3; i++) {
				dos.writeInt(g_pr_recScore[i]);
				dos.writeInt(g_pr_recTime[i]);
				dos.writeInt(g_pr_recKills[i]);
				dos.writeInt(g_pr_recLevel[i]);
			}
			// g_pr_hasSave is written a second time; readProfile reads both copies and keeps the
			// second.
			dos.writeBoolean(g_pr_hasSave);
			// A null name is stored as ""; readProfile turns "" back into null.
			dos.writeUTF(null != g_playerName ? g_playerName : "");
			RecordStore store = RecordStore.openRecordStore("profile", true);
			// A new store's first record gets id 1, which setRecord and getRecord use afterwards.
			if (0 == store.getNumRecords()) {
				store.addRecord(baos.toByteArray(), 0, baos.size());
			} else {
				store.setRecord(1, baos.toByteArray(), 0, baos.size());
			}
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Reads the profile record store; on failure, writes the defaults.
	 * @return boolean. */
	public final boolean readProfile() {
		try {
			// Defaults go in first, so an empty store leaves default values.
			resetProfile();
			// Without create, a missing store throws. The catch then writes the defaults, so false
			// means only that writing failed.
			RecordStore store = RecordStore.openRecordStore("profile", false);
			if (0 != store.getNumRecords()) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				g_pr_musicOn = dis.readBoolean();
				g_musicOn = g_pr_musicOn;
				g_pr_sndMuted = dis.readBoolean();
				g_pr_vibrate = dis.readBoolean();
				g_pr_autoSave = dis.readBoolean();
				g_pr_hasSave = dis.readBoolean();
				for (int i = 0; i < 3; i++) {
					g_pr_recScore[i] = dis.readInt();
					g_pr_recTime[i] = dis.readInt();
					g_pr_recKills[i] = dis.readInt();
					g_pr_recLevel[i] = dis.readInt();
				}
				g_pr_hasSave = dis.readBoolean();
				g_playerName = dis.readUTF();
				if (g_playerName.compareTo("") == 0) {
					g_playerName = null;
				}
				dis.close();
			}
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return writeProfile();
		}
	}

	/** Write save data 
	 * @return boolean. */
	public static boolean writeSave() {		
		try {
			// The field order here must match readSave exactly.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(27);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(g_pr_stage);
			dos.writeByte(g_pr_power);
			dos.writeByte(g_pr_speed);
			dos.writeByte(g_pr_health);
			dos.writeByte(g_pr_bestWins);
			dos.writeByte(g_powerUps);
			dos.writeInt(g_pr_bestTime);
			dos.writeInt(g_roundGoal);
			dos.writeInt(g_roundGoal2);
			dos.writeByte(g_pr_bestStage);
			dos.writeInt(g_survivalTime);
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (0 == store.getNumRecords()) {
				store.addRecord(baos.toByteArray(), 0, baos.size());
			} else {
				store.setRecord(1, baos.toByteArray(), 0, baos.size());
			}
			store.closeRecordStore();
			// This flag is stored in the profile record, not the save, so it reaches storage only
			// with the next writeProfile.
			g_pr_hasSave = true;
			return true;
		} catch (Exception e) {
			g_pr_hasSave = false;
			return false;
		}
	}

	/** Load game save data. 
	 @return boolean. */
	public static boolean readSave() {
		// An existing but empty store returns false, like a missing one.
		boolean status = false;
		try {
			RecordStore store = RecordStore.openRecordStore("save", false);
			if (0 != store.getNumRecords()) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				g_pr_stage = dis.readByte();
				g_pr_power = dis.readByte();
				g_pr_speed = dis.readByte();
				g_pr_health = dis.readByte();
				g_pr_bestWins = dis.readByte();
				g_powerUps = dis.readByte();
				g_pr_bestTime = dis.readInt();
				g_roundGoal = dis.readInt();
				g_roundGoal2 = dis.readInt();
				g_pr_bestStage = dis.readByte();
				g_survivalTime = dis.readInt();
				status = true;
				dis.close();
			}
			store.closeRecordStore();
			return status;
		} catch (Exception e) {
			return false;
		}
	}

	/** Fills the item's bounds in blue; with flag 0x2000 set, also draws
	 *  FrontEndScreen's frame in white. Always returns false. */
	public static boolean drawPanel(Graphics g, BaseCanvas item) {
		g.setColor(0x0000FF);
		g.fillRect(item.originX, item.originY, item.width, item.height);
		// The frame is drawn only when bit 0x2000 of flags is set.
		if (0x2000 == (item.flags & 0x2000)) {
			FrontEndScreen.drawFrame(g, item.originX, item.originY, item.width, item.height, 0xFFFFFF);
		}
		return false;
	}

	/** Handles a player event on the display thread. */
	public static void onPlayerEvent(Player player, String eventName, Object data) {
		dispatchPlayerEvent(player, eventName);
	}
}
