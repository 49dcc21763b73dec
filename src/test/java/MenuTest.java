/*
 * The tests drive the front-end screens with the phone's key codes through Play.key and
 * Play.choose. Each choose moves the focus down a number of times from the screen's first
 * focusable item, then presses fire. The assertions read the open screen's id, the statics it
 * changes, and its item texts joined by Play.texts, one per line. Where settings or a name are
 * stored, the test clears them and reads the profile again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The front-end screens, reached and used with keys as the phone sends them. */
public class MenuTest
{
	@Test
	public void optionsSwitchSoundAndMusicAndKeepThem() throws Exception
	{
		Midlet.run(Options.class);
	}

	public static class Options implements Runnable
	{
		public void run()
		{
			Play.screen();
			// Item 603 is third on the main menu and opens the options screen.
			Play.choose(2);
			assertEquals(1, Rocky.g_frontEnd.screenId);
			// Focus starts on the sound item (605), so fire alone toggles it.
			Play.key(Play.FIRE);
			assertTrue(Rocky.g_pr_sndMuted);
			assertEquals(0, Rocky.g_enableSound);
			// The options screen stays open after a toggle, so one Down from sound reaches the
			// music item.
			Play.choose(1);
			assertFalse(Rocky.g_pr_musicOn);
			assertFalse(Rocky.g_musicOn);
			assertTrue(Play.texts(Rocky.g_frontEnd).indexOf("Sound: off\nMusic: off") >= 0);
			// One more Down reaches Back (609), which writes the profile on screen 1 and returns
			// to screen 0.
			Play.choose(1);
			assertEquals(0, Rocky.g_frontEnd.screenId);
			Rocky.g_pr_sndMuted = false;
			Rocky.g_pr_musicOn = true;
			assertTrue(Rocky.g_app.readProfile());
			assertTrue(Rocky.g_pr_sndMuted);
			assertFalse(Rocky.g_pr_musicOn);
		}
	}

	@Test
	public void careerStartsTrainingOnEvenStageAndFightOnOdd() throws Exception
	{
		Midlet.run(Career.class);
	}

	public static class Career implements Runnable
	{
		public void run()
		{
			Play.screen();
			// With stage 3 (odd), screen 6 shows string 590 + 3 / 2 = 591 and its first item
			// starts fight mode 0.
			Rocky.g_pr_stage = 3;
			Play.choose(0);
			assertEquals(6, Rocky.g_frontEnd.screenId);
			assertTrue(Play.texts(Rocky.g_frontEnd).indexOf("Fight 2: Apollo Creed again") >= 0);
			Play.choose(0);
			assertNull(Rocky.g_frontEnd);
			assertTrue(Rocky.g_fightScreen.isAlive());
			assertTrue(Rocky.g_canvas.progress > 0);
			Play.load();
			assertEquals(14 + 1, Rocky.g_storyScene.level);
			Play.readStory();

			// Quit through the pause menu, back to the career screen, then to a training.
			Play.key(Play.SOFT_LEFT);
			// On the pause screen, Down then fire chooses Quit (626). Because the career fight is
			// still alive, it returns to screen 6.
			Play.choose(1);
			assertEquals(6, Rocky.g_frontEnd.screenId);
			assertNull(Rocky.g_fightScreen);
			Rocky.g_pr_stage = 2;
			// Down to Back, then fire returns to the main menu. The next choose reopens screen 6,
			// now with stage 2 (even), so it shows string 613.
			Play.choose(1);
			Play.choose(0);
			assertTrue(Play.texts(Rocky.g_frontEnd).indexOf("Next: training") >= 0);
			Play.choose(0);
			Play.load();
			assertEquals(2, Rocky.g_storyScene.level);
		}
	}

	@Test
	public void survivalOffersOnlyUnlockedFighters() throws Exception
	{
		Midlet.run(Fighters.class);
	}

	public static class Fighters implements Runnable
	{
		public void run()
		{
			Play.screen();
			int[] best = {0, 3, 4, 8, 12, 13, 14};
			int[] offered = {1, 1, 2, 3, 4, 5, 6};
			for (int i = 0; i < best.length; i++) {
				// A fighter is offered when the best stage reaches its unlock value (0, 4, 8, 12,
				// 13, 14). For example, best 3 passes only 0, and best 8 passes 0, 4 and 8.
				Rocky.g_pr_bestStage = (byte)best[i];
				FrontEndScreen screen = new FrontEndScreen(4);
				// The fighters, then Back.
				assertEquals(offered[i] + 1, screen.focusableItems().size());
				screen.close();
			}
		}
	}

	@Test
	public void survivalFighterStartsAFreshRun() throws Exception
	{
		Midlet.run(Survival.class);
	}

	public static class Survival implements Runnable
	{
		public void run()
		{
			Play.screen();
			// Stage 14 unlocks all six fighters.
			Rocky.g_pr_bestStage = 14;
			Rocky.g_survivalWins = 5;
			Rocky.g_survivalTime = 9000;
			Play.choose(1);
			assertEquals(4, Rocky.g_frontEnd.screenId);
			// Three Downs reach the fourth fighter, id 633, which gives fighter 633 - 624 = 9. The
			// run's old wins and time are reset.
			Play.choose(3);
			assertEquals(9, Rocky.g_survivalFighter);
			assertEquals(0, Rocky.g_survivalWins);
			assertEquals(0, Rocky.g_survivalTime);
			assertEquals(100 + Rocky.g_survivalHealth, Rocky.g_carriedHealth);
			assertFalse(Rocky.g_fightScreen.isAlive());
			Play.load();
			assertNull(Rocky.g_storyScene);
		}
	}

	@Test
	public void nameEntryTypesWithMultiTapAndRefusesAnEmptyName() throws Exception
	{
		Midlet.run(Name.class);
	}

	public static class Name implements Runnable
	{
		public void run()
		{
			Play.screen();
			Rocky.g_frontEnd.close();
			Rocky.g_frontEnd = new FrontEndScreen(10);
			TextInputField field = (TextInputField)Rocky.g_frontEnd.focusedItem();
			// Fire with no name: nothing is taken.
			Play.key(Play.FIRE);
			Play.key(Play.SOFT_RIGHT);
			assertEquals(10, Rocky.g_frontEnd.screenId);
			assertNull(Rocky.g_playerName);
			// 2 2 gives B, 6 then starts M; a second on, M is kept and the left soft key deletes it.
			Play.key('2');
			Play.key('2');
			Play.key('6');
			assertEquals("BM", field.getText());
			Play.sleep(1300);
			Play.key(Play.SOFT_LEFT);
			assertEquals("B", field.getText());
			// Four presses of 7 replace the letter in place each time, adding a single S.
			Play.key('7');
			Play.key('7');
			Play.key('7');
			Play.key('7');
			assertEquals("BS", field.getText());
			Play.key(Play.FIRE);
			assertEquals("BS", Rocky.g_playerName);
			assertEquals(18, Rocky.g_frontEnd.screenId);
			Rocky.g_playerName = null;
			Rocky.g_app.readProfile();
			assertEquals("BS", Rocky.g_playerName);
		}
	}

	@Test
	public void resultsShowTheRunAndTheBest() throws Exception
	{
		Midlet.run(Results.class);
	}

	public static class Results implements Runnable
	{
		public void run()
		{
			Play.screen();
			Rocky.g_frontEnd.close();
			Rocky.g_playerName = "ADRIAN";
			Rocky.g_survivalWins = 3;
			// The run time is shown in whole seconds (61500 / 1000 = 61); the best time is already
			// stored in seconds.
			Rocky.g_survivalTime = 61500;
			Rocky.g_pr_bestWins = 7;
			Rocky.g_pr_bestTime = 140;
			Rocky.g_frontEnd = new FrontEndScreen(18);
			String texts = Play.texts(Rocky.g_frontEnd);
			assertTrue(texts, texts.indexOf("ADRIAN\nThis run: 3 wins, 61s\nBest: 7 wins, 140s") >= 0);
			// Item 611 on screen 18 returns to the main menu.
			Play.key(Play.FIRE);
			assertEquals(0, Rocky.g_frontEnd.screenId);
		}
	}

	@Test
	public void pauseContinuesOrQuitsTheFight() throws Exception
	{
		Midlet.run(Pause.class);
	}

	public static class Pause implements Runnable
	{
		public void run()
		{
			Play.screen();
			// The left soft key while a career fight loads leaves it for the career screen.
			Play.choose(0);
			Play.choose(0);
			Play.key(Play.SOFT_LEFT);
			assertNull(Rocky.g_fightScreen);
			assertEquals(0, Rocky.g_canvas.progress);
			assertEquals(6, Rocky.g_frontEnd.screenId);
			// Back to the main menu, then the fighter list, then the first fighter: a survival
			// fight.
			Play.choose(1);
			Play.choose(1);
			Play.choose(0);
			FightScreen fight = Rocky.g_fightScreen;
			// With the fight's own timer removed, the test decides when each tick runs.
			GameCanvas.removeTimer(fight);
			// The phone hides the game while it loads: pause screen 25, the progress bar hidden.
			fight.update(125, 125);
			Rocky.g_app.pauseApp();
			assertEquals(25, Rocky.g_frontEnd.screenId);
			assertEquals(0, Rocky.g_canvas.progress);
			// Fire chooses Continue (625), which closes the pause screen and unpauses the fight.
			Play.key(Play.FIRE);
			assertNull(Rocky.g_frontEnd);
			assertTrue(Rocky.g_canvas.progress > 0);
			Play.load();
			// In the fight: the left soft key pauses; Continue lets it go on.
			Play.key(Play.SOFT_LEFT);
			assertEquals(19, Rocky.g_frontEnd.screenId);
			assertEquals(Boolean.TRUE, Play.field(fight, "paused"));
			Play.key(Play.FIRE);
			assertEquals(Boolean.FALSE, Play.field(fight, "paused"));
			// Quit a survival fight: no name yet, so the name entry.
			Play.key(Play.SOFT_LEFT);
			// Quit returns to screen 6 only while the fight is alive. Here the fight is not, so
			// the missing name selects screen 10.
			Play.choose(1);
			assertNull(Rocky.g_fightScreen);
			assertFalse(BaseCanvas.screens.contains(fight));
			assertEquals(10, Rocky.g_frontEnd.screenId);
		}
	}

	@Test
	public void careerFinishedAndNewFighterScreensLeadOn() throws Exception
	{
		Midlet.run(LeadOn.class);
	}

	public static class LeadOn implements Runnable
	{
		public void run()
		{
			Play.screen();
			Rocky.g_frontEnd.close();
			Rocky.g_frontEnd = new FrontEndScreen(20);
			// The override is read only when 611 is chosen, so setting it after the screen opens
			// still takes effect.
			FrontEndScreen.nextScreenOverride = 4;
			Play.key(Play.FIRE);
			assertEquals(4, Rocky.g_frontEnd.screenId);
			Rocky.g_frontEnd.close();
			// Best stage 8 equals the third unlock value, so screen 26 names fighter 632.
			Rocky.g_pr_bestStage = 8;
			Rocky.g_frontEnd = new FrontEndScreen(26);
			assertTrue(Play.texts(Rocky.g_frontEnd).indexOf("Clubber Lang") >= 0);
			Play.key(Play.FIRE);
			assertEquals(6, Rocky.g_frontEnd.screenId);
		}
	}
}
