import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** The music and the effects through the host's player, one at a time. */
public class SoundTest
{
	@Test
	public void musicPlaysAndAnEffectWaitsUntilItHasClosed() throws Exception
	{
		Midlet.run(Queue.class);
	}

	public static class Queue implements Runnable
	{
		public void run()
		{
			Play.screen();
			// Switched off in the options: nothing plays.
			Play.choose(2);
			Play.key(Play.FIRE);
			Rocky.playSound(0, true);
			assertFalse(Rocky.g_soundPlaying);
			Play.key(Play.FIRE);
			// On: the music plays.
			Rocky.playSound(0, true);
			assertTrue(Rocky.g_soundPlaying);
			Player music = (Player)Play.field(Rocky.g_app, "g_soundPlayer");
			assertEquals(Player.STARTED, music.getState());
			// The bell closes the music and waits for it to report closed.
			byte[][] loaded = (byte[][])Play.field(Rocky.g_app, "g_soundData");
			Rocky.playSound(1, false);
			assertEquals(Player.CLOSED, music.getState());
			assertTrue(Rocky.g_soundPlaying);
			assertNull(loaded[1]);
			// MicroEmulator's MIDI player does not report CLOSED; a phone's does, as here.
			Rocky.g_app.playerUpdate(music, PlayerListener.CLOSED, null);
			for (int i = 0; i < 100 && Rocky.g_soundPlaying; i++) Play.sleep(20);
			// The bell was started; the host has no AMR player, which the game survives.
			assertNotNull(loaded[1]);
			assertFalse(Rocky.g_soundPlaying);
		}
	}
}
