import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helpers that run in the MIDlet's class loader: keys pressed on the game
 * canvas as the phone sends them, fight ticks run by hand, waits.
 */
public final class Play
{
	/** Key codes of the phone. */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Where frames are painted; a fight waits for each frame to be painted. */
	private static final Graphics FRAME = Image.createImage(176, 220).getGraphics();

	private Play()
	{
	}

	/** Presses and releases a key on the game canvas. */
	static void key(int code)
	{
		// A press and then a release, as the phone sends them.
		Rocky.g_canvas.keyPressed(code);
		Rocky.g_canvas.keyReleased(code);
	}

	/** Waits for the start to open a menu; returns its screen id. */
	static int screen()
	{
		// Waits up to 10 s.
		for (int i = 0; i < 500 && null == Rocky.g_frontEnd; i++) sleep(20);
		return Rocky.g_frontEnd.screenId;
	}

	/** Moves the focus down n times, then chooses the focused item. */
	static void choose(int downs)
	{
		for (int i = 0; i < downs; i++) key(DOWN);
		key(FIRE);
	}

	/** Runs up to n fight ticks by hand (the fight's own timer removed), painting each
	 *  frame and reading any story; stops when no fight is open. When boxing, the
	 *  player dodges the opponent's wind-ups, uppercuts on a full guard bar, else jabs. */
	static void fight(int n, boolean boxing)
	{
		for (int i = 0; i < n && null != Rocky.g_fightScreen; i++) {
			if (null != Rocky.g_storyScene) {
				readStory();
				continue;
			}
			FightScreen fs = Rocky.g_fightScreen;
			// The timer is removed on every tick, since a survival win opens a new fight screen
			// with its own timer.
			GameCanvas.removeTimer(fs);
			if (boxing) {
				int move = ((Integer)field(fs, "opponentMove")).intValue();
				int guard = ((Byte)field(fs, "playerGuard")).intValue();
				key((0 == move || 3 == move || 6 == move) ? RIGHT : (guard >= 100) ? FIRE : UP);
			}
			// One tick of 125 ms.
			fs.update(125, 125);
			paint();
		}
	}

	/** Reads the open story to its end: fire completes each page, fire again turns it. */
	static void readStory()
	{
		for (int i = 0; i < 1000 && null != Rocky.g_storyScene; i++) {
			// Fire is pressed only at state 3 or above; lower states just wait.
			if (Rocky.g_storyScene.state >= 3) key(FIRE);
			sleep(100);
		}
		// The story's timer tick that closed it goes on to the fight: wait for the tick after it.
		final boolean[] ticked = {false};
		// A probe on the game's timers. Its first tick shows the timer has moved past the tick
		// that closed the story.
		BaseCanvas probe = new BaseCanvas() {
			public void update(int elapsed, int interval)
			{
				ticked[0] = true;
			}
		};
		GameCanvas.addTimer(probe, 0);
		for (int i = 0; i < 500 && !ticked[0]; i++) sleep(10);
		GameCanvas.removeTimer(probe);
	}

	/** Runs the fight's loading by hand until it ends. */
	static void load()
	{
		// At most 100 ticks; a g_loadingStage of -1 ends the loop.
		for (int i = 0; i < 100 && -1 != Rocky.g_loadingStage; i++) {
			GameCanvas.removeTimer(Rocky.g_fightScreen);
			Rocky.g_fightScreen.update(125, 125);
		}
	}

	/** A private field of an object, for checks. */
	static Object field(Object o, String name)
	{
		try {
			Class c = o.getClass();
			// Walks up the superclasses. Past Object, the null class throws and is rethrown
			// unchecked.
			while (true) {
				try {
					java.lang.reflect.Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts of a screen's items, one a line. */
	static String texts(BaseCanvas screen)
	{
		java.util.Vector items = (java.util.Vector)field(screen, "items");
		StringBuffer s = new StringBuffer();
		// An item with no text appends "null".
		for (int i = 0; i < items.size(); i++) s.append(((BaseCanvas)items.elementAt(i)).text).append('\n');
		return s.toString();
	}

	/** Paints a frame of the open screens. */
	static void paint()
	{
		BaseCanvas.paintScene(FRAME);
	}

	/** Waits until the open story reaches the given state. */
	static void storyState(int state)
	{
		// Waits up to 10 s.
		for (int i = 0; i < 500 && Rocky.g_storyScene.state != state; i++) sleep(20);
	}

	/** Sleeps for the given milliseconds. */
	static void sleep(int ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
