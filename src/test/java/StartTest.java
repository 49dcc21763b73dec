/*
 * Each test hands a nested Runnable to Midlet.run, which runs it against the started game. Each
 * Runnable drives the front end with Play.screen and Play.key, then checks the static state that
 * Rocky and BaseCanvas share across screens. The scenarios cover the first menu and saved profile,
 * exiting, how key events travel, text wrapping and timer ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start, exit, and the BaseCanvas rules the screens rest on. */
public class StartTest
{
	@Test
	public void startOpensMainMenuAndWritesProfile() throws Exception
	{
		Midlet.run(Start.class);
	}

	public static class Start implements Runnable
	{
		public void run()
		{
			assertEquals(0, Play.screen());
			assertEquals(Rocky.g_frontEnd, BaseCanvas.screens.lastElement());
			assertTrue(Rocky.g_profileLoaded);
			assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("profile"));
		}
	}

	@Test
	public void exitLeavesTheMidlet() throws Exception
	{
		Midlet.run(Exit.class);
	}

	public static class Exit implements Runnable
	{
		public void run()
		{
			Play.screen();
			Play.key(Play.UP);
			Play.key(Play.FIRE);
			// After Up then Fire on the main menu, getCurrentMIDlet returning null shows the
			// MIDlet has ended, not just changed screen.
			assertNull(org.microemu.MIDletBridge.getCurrentMIDlet());
		}
	}

	@Test
	public void eventGoesToFocusedItemThenToItsScreen() throws Exception
	{
		Midlet.run(Events.class);
	}

	public static class Events implements Runnable
	{
		public void run()
		{
			Play.screen();
			FrontEndScreen menu = Rocky.g_frontEnd;
			// Down is not the item's: the screen moves the focus to Survival.
			Play.key(Play.DOWN);
			assertEquals(602, menu.focusedItem().itemId);
			// Fire is the item's: its action reaches the screen, which opens the fighters.
			Play.key(Play.FIRE);
			assertEquals(4, Rocky.g_frontEnd.screenId);
			// The menu is removed from the screen stack, not left beneath the fighters screen.
			assertTrue(!BaseCanvas.screens.contains(menu));
		}
	}

	@Test
	public void textWrapsIntoLinesWithinTheWidth() throws Exception
	{
		Midlet.run(Wrap.class);
	}

	public static class Wrap implements Runnable
	{
		public void run()
		{
			Play.screen();
			BitmapFont font = BaseCanvas.loadFont(0xFFFFFF, false);
			String text = "Apollo Creed picks an unknown for his title fight.\nGo!";
			// Lines come back as pairs of start offset and length, so 16 ints hold the 8 lines
			// allowed below.
			int[] lines = new int[16];
			int count = BaseCanvas.layoutText(font, text, lines, 100, 8, false);
			assertTrue(count > 2);
			StringBuffer all = new StringBuffer();
			for (int i = 0; i < count; i++) {
				int start = lines[2 * i];
				int end = start + lines[2 * i + 1];
				// The bound allows one space's advance beyond 100 because a line keeps its
				// trailing space, as in "Apollo Creed ".
				assertTrue(font.measureRange(text.trim(), start, end) <= 100 + font.charAdvance(' '));
				all.append(text.substring(start, end));
			}
			// Words stay whole; the line break starts a line of its own.
			assertEquals("Apollo Creed ", text.substring(lines[0], lines[0] + lines[1]));
			assertEquals("Go!", text.substring(lines[2 * count - 2], lines[2 * count - 2] + lines[2 * count - 1]));
			// Joining the lines rebuilds the text without its newline, so no character is lost or
			// repeated.
			assertEquals(text.replace("\n", ""), all.toString());
			// At most maxLines are laid out.
			assertEquals(2, BaseCanvas.layoutText(font, text, lines, 100, 2, false));
			// lines[5], the third length from the first call, now reads 0: entries past the
			// laid-out lines are left at 0.
			assertEquals(0, lines[5]);
		}
	}

	@Test
	public void closedScreenGetsNoMoreTicks() throws Exception
	{
		Midlet.run(Ticks.class);
	}

	public static class Ticks implements Runnable
	{
		int ticks;

		public void run()
		{
			Play.screen();
			BaseCanvas screen = new BaseCanvas(null, 0, 0, 0, 176, 220, 0) {
				public void update(int elapsed, int interval)
				{
					ticks++;
				}
			};
			// At 40 ms per tick, the 300 ms sleep leaves room for several updates.
			GameCanvas.addTimer(screen, 40);
			screen.open();
			Play.sleep(300);
			assertTrue(ticks > 0);
			screen.close();
			// The count taken after close must still match 300 ms later, so the timer no longer
			// reaches a closed screen.
			int closed = ticks;
			Play.sleep(300);
			assertEquals(closed, ticks);
			assertTrue(!BaseCanvas.screens.contains(screen));
		}
	}
}
