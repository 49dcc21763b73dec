import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Rocky afresh in MicroEmulator's headless launcher and runs test code
 * in the MIDlet's class loader, where the game's statics live; then exits it.
 */
public final class Midlet
{
	private Midlet()
	{
	}

	/** Runs the given Runnable, loaded by the MIDlet's class loader, on a fresh start. */
	public static void run(Class<? extends Runnable> code) throws Exception
	{
		Object old = MIDletBridge.getCurrentMIDlet();
		// The in-memory record store means each run starts with no saved data.
		Headless.main(new String[] {"--rms", "memory", "Rocky"});
		Object midlet = old;
		// Waits up to 10 s (500 × 20 ms) for a MIDlet that is not the previous one.
		for (int i = 0; i < 500 && (null == midlet || old == midlet); i++) {
			Thread.sleep(20);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		try {
			ClassLoader loader = midlet.getClass().getClassLoader();
			((Runnable)loader.loadClass(code.getName()).getDeclaredConstructor().newInstance()).run();
		} finally {
			// Exits only if the MIDlet is still running.
			if (null != MIDletBridge.getCurrentMIDlet()) midlet.getClass().getMethod("exitGame").invoke(midlet);
		}
	}
}
