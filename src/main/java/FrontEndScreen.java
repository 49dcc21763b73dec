import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The front-end menus. Each screen opens itself with its texts and items;
 * Up and Down move the focus, fire or the right soft key chooses, which
 * closes the screen and opens the next.
 */
public final class FrontEndScreen extends BaseCanvas
{
	/** Screen opened after the career-finished screen (20). */
	public static int nextScreenOverride = 0;

	/** Best career stage that unlocks each survival fighter (6..11). */
	private static final int[] UNLOCK = {0, 4, 8, 12, 13, 14};

	/** The screen id. */
	public int screenId;

	/** Top of the next text or item. */
	private int nextY = 8;

	/** Opens the screen with the given id. */
	public FrontEndScreen(int id)
	{
		// A full-screen screen with no parent; it is painted in its turn from paintScene.
		super(null, 0, 0, 0, 176, 220, 0);
		screenId = id;
		BaseCanvas s = Rocky.g_strings;
		switch (id) {
		case 0:
			addText(s.get(600), 1, 0x0800);
			addItem(601, s.get(601));
			addItem(602, s.get(602));
			addItem(603, s.get(603));
			addItem(604, s.get(604));
			break;
		case 1:
			addText(s.get(603), 1, 0x0800);
			// The label shows the current state: 606 while muted, else 605.
			addItem(605, s.get(Rocky.g_pr_sndMuted ? 606 : 605));
			addItem(607, s.get(Rocky.g_pr_musicOn ? 607 : 608));
			addItem(609, s.get(609));
			break;
		case 4:
			addText(s.get(629), 1, 0x0800);
			// Item 630 + i maps in choose to fighter i + 6 (id - 624). For example, 633 gives
			// fighter 9.
			for (int i = 0; i < UNLOCK.length; i++) {
				if (Rocky.g_pr_bestStage >= UNLOCK[i]) addItem(630 + i, s.get(630 + i));
			}
			addItem(609, s.get(609));
			break;
		case 5:
			addText(s.get(610), 4, 0);
			addItem(611, s.get(611));
			break;
		case 6:
			addText(s.get(601), 1, 0x0800);
			// Even stages show text 613. Odd stage n shows 590 + n / 2; for example, stage 3 shows
			// 591.
			addText(s.get((0 == Rocky.g_pr_stage % 2) ? 613 : 590 + Rocky.g_pr_stage / 2), 2, 0);
			addText(s.get(615) + " " + Rocky.g_pr_power + "/" + Rocky.g_maxPower, 1, 0);
			addText(s.get(616) + " " + Rocky.g_pr_health + "/" + Rocky.g_maxHealth, 1, 0);
			addText(s.get(617) + " " + Rocky.g_pr_speed + "/" + Rocky.g_maxSpeed, 1, 0);
			addItem(612, s.get(612));
			addItem(609, s.get(609));
			break;
		case 10:
			addText(s.get(618), 2, 0x0800);
			// Centred on x 88 with width 150, so its left edge is at 13, the same as the texts.
			TextInputField field = new TextInputField(this, 88, nextY + 10, Graphics.HCENTER, 150, 20, 0,
					0xFFFFFF, 0x0000FF, 10);
			field.itemId = 640;
			break;
		case 18:
			addText(s.get(619), 1, 0x0800);
			addText(null != Rocky.g_playerName ? Rocky.g_playerName : "", 1, 0);
			// The run time is held in milliseconds and shown in whole seconds. The best time is
			// already in seconds.
			addText(s.get(620) + " " + Rocky.g_survivalWins + " " + s.get(622) + " " + Rocky.g_survivalTime / 1000
					+ s.get(623), 2, 0);
			addText(s.get(621) + " " + Rocky.g_pr_bestWins + " " + s.get(622) + " " + Rocky.g_pr_bestTime + s.get(623), 2, 0);
			addItem(611, s.get(611));
			break;
		case 19:
		case 25:
			addText(s.get(624), 1, 0x0800);
			addItem(625, s.get(625));
			addItem(626, s.get(626));
			break;
		case 20:
			addText(s.get(627), 2, 0x0800);
			addItem(611, s.get(611));
			break;
		case 26:
			addText(s.get(628), 2, 0);
			for (int i = 0; i < UNLOCK.length; i++) {
				// Only the fighter unlocked exactly at the best stage is named.
				if (Rocky.g_pr_bestStage == UNLOCK[i]) addText(s.get(630 + i), 1, 0x0800);
			}
			addItem(611, s.get(611));
			break;
		default:
			break;
		}
		Vector v = focusableItems();
		// The first focusable item gets the focus. Without one, the right soft key does nothing
		// here.
		if (!v.isEmpty()) ((BaseCanvas)v.elementAt(0)).flags |= 0x2000;
		open();
	}

	/** Adds a text of the given number of lines, in the large font with flag 0x0800. */
	private void addText(String text, int lines, int flags)
	{
		// 19 pixels a line for the large font, 14 for the small, plus 4. For example, 2 large
		// lines give 42, and the next text starts 44 lower.
		int h = lines * ((0x0800 == flags) ? 19 : 14) + 4;
		new BaseCanvas(this, 0, 4, nextY, 168, h, flags, 0x000080, 0xFF00FF, text);
		nextY += h + 2;
	}

	/** Adds a menu item with the given id. */
	private void addItem(int id, String text)
	{
		BaseCanvas item = new BaseCanvas(this, id, 28, nextY, 120, 20, 0, 0xFFFFFF, 0xFF00FF, text);
		item.focusable = true;
		nextY += 24;
	}

	/** Draws a two-pixel frame inside the given rectangle. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int colour)
	{
		g.setColor(colour);
		// drawRect covers w + 1 pixels, so w - 1 keeps the frame inside.
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** Paints the panels of the items; their texts follow. */
	public void paint(Graphics g)
	{
		// The clip is reset because the previous screen's items left their own clip set.
		g.setClip(0, 0, 176, 220);
		Vector v = focusableItems();
		for (int i = 0; i < v.size(); i++) {
			Rocky.drawPanel(g, (BaseCanvas)v.elementAt(i));
		}
	}

	/** Up and Down move the focus; the right soft key or an item's action chooses. */
	public int handleKey(int type, int key, int arg)
	{
		if (513 == type && (Canvas.UP == key || Canvas.DOWN == key)) {
			Vector v = focusableItems();
			int i = v.indexOf(focusedItem());
			// With no focus, the key is used but nothing moves.
			if (i < 0) return 1;
			((BaseCanvas)v.elementAt(i)).flags &= ~0x2000;
			// Adding size - 1 steps back with wraparound. For example, from item 0 of 3, Up gives
			// item 2.
			i = (i + ((Canvas.UP == key) ? v.size() - 1 : 1)) % v.size();
			((BaseCanvas)v.elementAt(i)).flags |= 0x2000;
			refresh();
			return 1;
		}
		if (518 == type && null != focusedItem()) {
			return handleKey(265, focusedItem().itemId, 0);
		}
		if (265 == type) {
			return choose(key);
		}
		return 0;
	}

	/** Carries out the action of the item with the given id. */
	private int choose(int id)
	{
		int next;
		switch (id) {
		case 601:
			next = 6;
			break;
		case 602:
			next = 4;
			break;
		case 603:
			next = 1;
			break;
		case 604:
			Rocky.g_app.exitGame();
			return 1;
		case 605:
			Rocky.g_pr_sndMuted = !Rocky.g_pr_sndMuted;
			Rocky.setSoundEnabled(!Rocky.g_pr_sndMuted);
			// The focused item is the one whose action arrived, so its label changes.
			focusedItem().setText(Rocky.g_strings.get(Rocky.g_pr_sndMuted ? 606 : 605));
			refresh();
			return 1;
		case 607:
			// Both the saved flag and the flag in use change.
			Rocky.g_musicOn = Rocky.g_pr_musicOn = !Rocky.g_pr_musicOn;
			focusedItem().setText(Rocky.g_strings.get(Rocky.g_pr_musicOn ? 607 : 608));
			refresh();
			return 1;
		case 609:
			// Only the options screen saves on Back; the other Back items do not.
			if (1 == screenId) Rocky.writeProfile();
			next = 0;
			break;
		case 611:
			next = (20 == screenId) ? nextScreenOverride : (26 == screenId) ? 6 : 0;
			break;
		case 612:
			close();
			startFight((0 == Rocky.g_pr_stage % 2) ? 1 : 0);
			return 1;
		case 625:
			close();
			Rocky.g_frontEnd = null;
			Rocky.g_fightScreen.setPaused(false);
			return 1;
		case 626:
			// isAlive is read before the fight is released and dropped.
			next = Rocky.g_fightScreen.isAlive() ? 6 : (null != Rocky.g_playerName) ? 18 : 10;
			Rocky.g_fightScreen.releaseAll();
			Rocky.g_fightScreen.close();
			Rocky.g_fightScreen = null;
			break;
		case 640:
			// On screen 10 the name field is taken to hold the focus.
			Rocky.g_playerName = ((TextInputField)focusedItem()).getText();
			Rocky.writeProfile();
			next = 18;
			break;
		default:
			// A survival fighter: the run starts afresh at full health.
			Rocky.g_survivalFighter = id - 624;
			Rocky.g_survivalWins = 0;
			Rocky.g_survivalTime = 0;
			// Health starts at 100 plus the survival health bonus.
			Rocky.g_carriedHealth = 100 + Rocky.g_survivalHealth;
			close();
			startFight(2);
			return 1;
		}
		close();
		// The new screen opens itself in its constructor.
		Rocky.g_frontEnd = new FrontEndScreen(next);
		return 1;
	}

	/** Opens a fight as FightScreen.endRound opens the next survival fight. */
	private static void startFight(int mode)
	{
		Rocky.g_frontEnd = null;
		// Progress is shown before the fight is built.
		Rocky.g_canvas.startProgress(20);
		Rocky.g_fightScreen = new FightScreen(mode);
		Rocky.g_fightScreen.setupFight(Rocky.g_difficulty);
		Rocky.g_fightScreen.resetFight();
		Rocky.g_fightScreen.open();
	}
}
