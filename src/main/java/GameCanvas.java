import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen game canvas. Forwards key and command input as events,
 * runs the 40 ms timer tick, and paints either the loading progress bar
 * or the current scene.
 */
public final class GameCanvas extends Canvas implements CommandListener {

	/** The MIDlet. */
	public Rocky app;

    /**
     * Whether the timer task repaints the canvas on each tick.
     */
    public static boolean repaintEnabled = false;

    /** Timer that drives the periodic tick. */
    private Timer timer;

    /** Game paused flag. */
    private static boolean bPaused = false;
    
    /** Game progress indicator for application startup. */
    public int progress = 0;

    /** Maximum progress value. */
    private int progressMax = 1;

    /** Saved progress for suspend/resume */
    private int progressSave = 0;

    /** Suspend flag */
    private boolean suspended = false;

    /** Lock flag */
    private boolean locked = false;
    
    /** Timer records: count, interval, last fire time and target. */
    private static final int MAX_TIMERS = 8;
    /**
     * Parallel arrays: index i of each describes one timer record. Only the first g_timerCount
     * slots are live, and removeTimer keeps them packed at the front.
     */
    private static int g_timerCount = 0;
    private static int[] g_timerIntervals = new int[MAX_TIMERS];
    private static long[] g_timerMsecs = new long[MAX_TIMERS];
    private static BaseCanvas[] g_timerTargets = new BaseCanvas[MAX_TIMERS];
    /**
     * 
     * constructor initializes all the necessary objects and starts the tick timer.
     * 
     * @param app the main midlet class.
     */
    public GameCanvas(Rocky app) {

        // Full-screen mode is set first, so getWidth()/getHeight() in drawProgressBar give the
        // whole screen.
        this.setFullScreenMode(true);
        this.app = app;
        
        /* Tick the timers every 40 ms and repaint when enabled. */
        timer = new Timer();
        final TimerTask gui_tick = new TimerTask() {
        	public final void run() {
        		// An exception escaping a TimerTask ends the Timer thread, so a failing update()
        		// here would stop every later tick.
        		try {
        			GameCanvas.tickTimers();
        			if (repaintEnabled) repaint();
        		}
        		catch(RuntimeException e) {
        		}
        	}
        };
        // First run after 40 ms, then every 40 ms. Timer.schedule is fixed-delay, so late ticks
        // are not made up.
        timer.schedule(gui_tick, 40, 40);
    }
            
    /** Suspend */
    public final void suspendCanvas() {
    	suspended = true;
    	// Zeroing progress makes paint() show the scene instead of the bar; resumeCanvas restores
    	// the saved value.
    	progressSave = progress;
    	progress = 0;
    }
    
    /** Resume */
    public final void resumeCanvas() {
    	// Restores only after a suspend, so calling resume on its own leaves progress unchanged.
    	if (suspended) {
    		suspended = false;
    		progress = progressSave;
    	}
    }
    
    /** Lock */
    public final void lockCanvas() {
    	locked = true;
    	progress = 0;
    }
    
    /** Start progress */
    public final void startProgress(int size) {
        locked = false;
        suspended = false;
    	// progress starts at 1 so paint() picks the bar at once. size must be non-zero because it
    	// is the divisor in drawProgressBar.
    	progress = 1;
        progressMax = size;
    }

    /** Advance the progress bar */
    public final void advanceProgress() {
    	if (locked || suspended) return;
        progress++;
        // serviceRepaints blocks until this paint is done, so the bar moves during loading work
        // that runs on the calling thread.
        repaint(0, 0, getWidth(), getHeight());
        serviceRepaints();
    }
        
    /**
     * Draws progress bar.
     */
    private void drawProgressBar(Graphics g) {
    	if (!locked && !suspended) {
	        int PROG_BAR_THICKNESS = 10;
	        int PROG_BAR_MARGIN = 5;
	        int PROG_BAR_BORDER = 2;
	        
	        // Bar is 10 px tall with its bottom 4 px above the screen edge; for a 208 px screen,
	        // _y = 194.
	        int _y = getHeight() - 4 - PROG_BAR_THICKNESS;
	
	        // clear to prevent render artifacts
	        g.setColor(0x00000000);
	        g.setClip(PROG_BAR_MARGIN, _y, getWidth()-PROG_BAR_MARGIN*2, PROG_BAR_THICKNESS);
	        g.fillRect(PROG_BAR_MARGIN, _y, getWidth()-PROG_BAR_MARGIN*2, PROG_BAR_THICKNESS);
	        
	        // draw white border
	        g.setColor(0x00FFFFFF);
	
	        g.fillRect(PROG_BAR_MARGIN+PROG_BAR_BORDER, _y+PROG_BAR_BORDER,
	        			getWidth()-PROG_BAR_MARGIN*2-PROG_BAR_BORDER*2,
	        			PROG_BAR_THICKNESS-PROG_BAR_BORDER*2);
	
	        // fill progress bar
	        int w = getWidth()-PROG_BAR_BORDER*2-PROG_BAR_MARGIN*2;
	        // Multiplying before dividing keeps precision. For width 176, w = 176-4-10 = 162;
	        // progress 5 of 10 gives n = 81.
	        int n = w * progress / progressMax;
	        // advanceProgress has no upper bound, so progress can pass progressMax; this clamp
	        // keeps the fill inside the border.
	        if (n > w) n = w;
	        g.setColor(0x00FF0000);
	        g.fillRect(PROG_BAR_BORDER+PROG_BAR_MARGIN, _y+PROG_BAR_BORDER, n,
	        			PROG_BAR_THICKNESS-PROG_BAR_BORDER*2);
        }
    }

    /**
     * Main method for painting. Calls either drawProgressBar() (startup) or
     *  BaseCanvas.paintScene() (ingame).
     */
    public final void paint(Graphics g) {
    	// Any positive progress means loading, and the scene is not painted at all.
    	if (progress > 0) {
    		drawProgressBar(g);
    		return;
    	}
    		
    	BaseCanvas.paintScene(g);
    }

	/** Command action handler: BACK posts event 517, OK posts event 518. */
	public final void commandAction(Command c, Displayable s) {
		int action = c.getCommandType();
		if (action == Command.BACK) { 
    		BaseCanvas.postEvent(
					null, 517,
					action, 0);
    	}
    	else if (action == Command.OK) {
    		BaseCanvas.postEvent(
					null, 518,
					action, 0);
    	}
	}

    /**
     * The MIDP input handler for specific key press.
     * 
     * @param keyCode 
     *             the key code corresponding to the pressed key.
     */
    public final void keyPressed(int keyCode) {
	    /** Soft key handlers. */
	    if (keyCode == -21 || keyCode == -6 || keyCode == 21) {    		
    		// These key codes post the same event as the BACK command, so menus see one event for
    		// either input.
    		BaseCanvas.postEvent(
					null, 517, // Soft Key #1 
					Command.BACK, 0);
    	}
	    else if (keyCode == -22 || keyCode == -7 || keyCode == 22) {
		    BaseCanvas.postEvent(
					null, 518, // Soft Key #2
					Command.OK, 0);
		}
	    
	    else { 
    		int gameAction = getGameAction(keyCode);
	        // 0 means the key has no game action; the raw key code is posted instead, so handlers
	        // must accept both forms.
	        if (gameAction == 0) gameAction = keyCode;
    		BaseCanvas.postEvent(
    					null, 513, gameAction, keyCode); // key pressed
    	}
	}

	/**
	 * The MIDP input handler for key released.
	 * 
	 * @param keyCode
	 *            the key code corresponding to the released key.
	 */
    public final void keyReleased(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (gameAction == 0) gameAction = keyCode;
		BaseCanvas.postEvent( null,
							514, gameAction, keyCode); // key released
    }
  
	/**
	 * The MIDP input handler for key repeat events.  
	 * 
	 * @param keyCode
	 *            the key code corresponding to the repeated key.
	 */
    public final void keyRepeated(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (gameAction == 0) gameAction = keyCode;
		BaseCanvas.postEvent( null,
							515, gameAction, keyCode); // key repeated
    }
    
    /** Exits the game. */
	public final void exitGame() {
		app.exitGame();	
	}
	
    //------------------------------------------------------------------------
    /**
     * Application pause method.
     */
    public static void pauseGame() {
    	
    	// Release the up key (key 2) before pausing
    	BaseCanvas.postEvent(
				null, 514,
				Canvas.UP, Canvas.KEY_NUM2);
    	
        // The paused event below is posted on every call, even when already paused.
        if (bPaused == false) {
            bPaused = true;
        } 
        BaseCanvas.postEvent(null, 274, // app paused
				             0, 0);
    }
    
    /**
     * Application resume method.
     */
    public static void resumeGame() {
    	BaseCanvas.postEvent(null, 275, // app resumed
								0, 0);
        if (bPaused == true) {
            bPaused = false;		
        }
    }
    //------------------------------------------------------------------------
    
    /** Hide (pause) handler. */
    public final void hideNotify() {
    	pauseGame();
    }            

 	/** Show (resume) handler. */
    public final void showNotify() {
 		resumeGame();
    }
            
    //------------------------------------------------------------------------
	// Timer Methods
    //------------------------------------------------------------------------
	/**
	 * Adds a timer to the timers array; ignored when the array is full.
	 * 
	 */
    public static void addTimer(BaseCanvas o, int ival) {

        if ((g_timerCount >= MAX_TIMERS)) {
			return;
        }
        // Last fire time starts at now, so the first update() comes one interval later. A full
        // table drops the request without telling the caller.
        g_timerMsecs[g_timerCount] = System.currentTimeMillis();
        g_timerIntervals[g_timerCount] = ival;
        g_timerTargets[g_timerCount] = o;
        g_timerCount++;        
    }

    /** 
     * Called on each tick of the timer thread.
     * Calls update() on each target whose interval has elapsed
     * since it last fired.
     */
    private static void fireTimers() {
    	if (0 == g_timerCount) return;
    	
    	long now = System.currentTimeMillis();
    	for (int i = 0; i < g_timerCount; i++)  {
    		// Runs on the Timer thread, not the display thread.
    		final long elapsedTime = now - g_timerMsecs[i];
			// Strictly greater: with ival 40 and exact 40 ms ticks, elapsed 40 does not fire and
			// the tick at 80 does.
			if (elapsedTime > g_timerIntervals[i]) {
				g_timerTargets[i].update((int)elapsedTime, g_timerIntervals[i]);
				// Resetting to now, not to the previous fire time plus the interval, drops
				// lateness instead of carrying it over.
				g_timerMsecs[i] = now;
			}
        }
    }


    /** 
     * Remove all the instances of the BaseCanvas o from the 
     * timers array.
     */
    public static void removeTimer(BaseCanvas o) {
        int count = 0;
        for (int i = 0; i < g_timerCount; i++) {
            if (g_timerTargets[i] == o)  {                
                // shift the following records down over this one
            	count = g_timerCount-(i+1);
                // count is 0 for the last live record; decrementing g_timerCount alone drops it.
                if (count > 0) {                	
                	System.arraycopy(g_timerIntervals, i+1, g_timerIntervals, i, count);
                	System.arraycopy(g_timerMsecs, i+1, g_timerMsecs, i, count);
                	System.arraycopy(g_timerTargets, i+1, g_timerTargets, i, count);
                }
                // Steps back so the record just shifted into slot i is also checked, which removes
                // every entry for o.
                i--;
                g_timerCount--;
                continue;
            }
        }
    }
    /** 
     * Called by the timer task on each tick.
     */
	public static void tickTimers() {
		fireTimers();
	}

}
