import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen or item of the UI. Open screens are painted in order over the
 * background colour, each item after its parent; events go to the top screen,
 * its focused item first. Also holds the fonts and the string table.
 */
public class BaseCanvas
{
	/** Colour painted behind all screens. */
	public static int g_bkgClr;

	/** The open screens, last on top. */
	public static Vector screens = new Vector();

	/** Font sheets, cell sizes, spacings and widths: small, then large. */
	private static String[] g_fontPaths = new String[2];
	private static int[] g_fontCells = new int[4];
	private static int[] g_fontSpacing = new int[2];
	private static byte[][] g_fontWidths = new byte[2][];
	/** Loaded fonts, one per colour: small, then large. */
	private static Vector[] g_fontCache = {new Vector(), new Vector()};

	/** The parent, told of this item's actions. */
	public BaseCanvas listener;
	/** The item's id. */
	public int itemId;
	/** Bounds on the screen. */
	public int originX;
	public int originY;
	public int width;
	public int height;
	/** 0x0800 large font, 0x2000 focused. */
	public int flags;
	/** Text of a text item. */
	public String text;
	/** Text colour and fill colour (0xFF00FF: none). */
	public int textColor;
	public int fillColor = 0xFF00FF;
	/** Font of the text. */
	public BitmapFont baseFont;
	/** Pairs of start and length, one a line. */
	public int[] lineStarts;
	/** Lines the item shows, and lines its text fills. */
	public int lineCount;
	public int linesFilled;
	/** True when the item can take the focus. */
	public boolean focusable;

	/** The items of this screen, painted after it. */
	private Vector items = new Vector();
	/** Strings of a string table, by id. */
	private Hashtable table;

	/** An empty item; subclasses set their bounds. */
	public BaseCanvas()
	{
	}

	/** A string table read from the given resource: lines "id=text", "\n" a line break. */
	public BaseCanvas(String rsgPath, String name)
	{
		table = new Hashtable();
		byte[] data = readResource(rsgPath);
		// A resource that cannot be read gives an empty table, so every get then returns "".
		String all = (null != data) ? new String(data) : "";
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) end = all.length();
			String line = all.substring(start, end).trim();
			int eq = line.indexOf('=');
			// Lines are trimmed first, so a CR before the newline is dropped. An '=' at position 0
			// (no id) or a leading '#' skips the line.
			if (eq > 0 && line.charAt(0) != '#') {
				StringBuffer s = new StringBuffer(line.substring(eq + 1));
				// This scans backwards from the second-last char, so i + 1 is always in range and
				// deleting it never shifts a char not yet scanned. For example, the six chars
				// "a\nb" with a backslash become the three chars a, newline, b.
				for (int i = s.length() - 2; i >= 0; i--) {
					if (s.charAt(i) == '\\' && s.charAt(i + 1) == 'n') {
						s.deleteCharAt(i + 1);
						s.setCharAt(i, '\n');
					}
				}
				// An id that is not a number throws out of the constructor. A repeated id keeps
				// the later line.
				table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), s.toString());
			}
			// Past the last line, start exceeds the length and the loop ends, with or without a
			// final newline.
			start = end + 1;
		}
	}

	/** A screen or item with the given bounds. */
	public BaseCanvas(BaseCanvas parent, int x, int y, int anchor, int w, int h, int flags)
	{
		setBounds(parent, x, y, anchor, w, h, flags);
	}

	/** A text item with the given id, colours and text. */
	public BaseCanvas(BaseCanvas parent, int id, int x, int y, int w, int h, int flags,
			int textColour, int fillColour, String text)
	{
		setBounds(parent, x, y, 0, w, h, flags);
		itemId = id;
		textColor = textColour;
		fillColor = fillColour;
		baseFont = loadFont(textColour, 0x0800 == (flags & 0x0800));
		// There is always at least one line, even when h is below the cell height. For example, h
		// 42 with 14-pixel cells gives 3 lines.
		lineCount = Math.max(1, h / baseFont.cellHeight);
		// Each line takes two ints, its start and its length.
		lineStarts = new int[2 * lineCount];
		setText(text);
	}

	/** Sets the bounds (anchor: Graphics.HCENTER, RIGHT, VCENTER, BOTTOM),
	 *  adds the flags and makes this an item of the parent. */
	public final void setBounds(BaseCanvas parent, int x, int y, int anchor, int w, int h, int flags)
	{
		// HCENTER wins over RIGHT, and VCENTER over BOTTOM. For example, x 88, w 150 and HCENTER
		// give originX 13.
		if (0 != (anchor & Graphics.HCENTER)) x -= w / 2;
		else if (0 != (anchor & Graphics.RIGHT)) x -= w;
		if (0 != (anchor & Graphics.VCENTER)) y -= h / 2;
		else if (0 != (anchor & Graphics.BOTTOM)) y -= h;
		originX = x;
		originY = y;
		width = w;
		height = h;
		// Flags are ORed in, so bits set before the call stay.
		this.flags |= flags;
		listener = parent;
		// Every call appends to the parent's items. The parent then paints and closes this item
		// with itself.
		if (null != parent) parent.items.addElement(this);
	}

	/** The string with the given id of a string table ("" when missing). */
	public final String get(int id)
	{
		String s = (String)table.get(new Integer(id));
		return (null != s) ? s : "";
	}

	/** Replaces the text and lays it out again. */
	public void setText(String s)
	{
		text = s;
		// Two pixels of margin each side, matching the x + 2 in paint.
		linesFilled = layoutText(baseFont, text, lineStarts, width - 4, lineCount, false);
	}

	/** Asks for the screen to be painted again. */
	public final void refresh()
	{
		if (null != Rocky.g_canvas) Rocky.g_canvas.repaint();
	}

	/** Lays out and shows the screen. */
	public void init()
	{
		refresh();
	}

	/** Puts the screen on top of the open screens. */
	public void open()
	{
		// Opening a screen that is already open leaves it where it is, not on top.
		if (!screens.contains(this)) screens.addElement(this);
		refresh();
	}

	/** Takes the screen and its items off the screens and their timers. */
	public void close()
	{
		// The loop runs backwards because each child's close removes the child from this vector
		// through its listener.
		for (int i = items.size() - 1; i >= 0; i--) {
			((BaseCanvas)items.elementAt(i)).close();
		}
		screens.removeElement(this);
		if (null != listener) listener.items.removeElement(this);
		GameCanvas.removeTimer(this);
		refresh();
	}

	/** The focused item, or null. */
	public final BaseCanvas focusedItem()
	{
		for (int i = 0; i < items.size(); i++) {
			BaseCanvas item = (BaseCanvas)items.elementAt(i);
			if (0x2000 == (item.flags & 0x2000)) return item;
		}
		return null;
	}

	/** The focusable items, in order. */
	public final Vector focusableItems()
	{
		Vector v = new Vector();
		for (int i = 0; i < items.size(); i++) {
			if (((BaseCanvas)items.elementAt(i)).focusable) v.addElement(items.elementAt(i));
		}
		return v;
	}

	/** Paints the fill and the text lines. */
	public void paint(Graphics g)
	{
		g.setClip(originX, originY, width, height);
		// 0xFF00FF means no fill.
		if (0xFF00FF != fillColor) {
			g.setColor(fillColor);
			g.fillRect(originX, originY, width, height);
		}
		if (null == baseFont || null == text) return;
		// The block is centred on lineCount lines, not on the lines filled, so short texts sit at
		// the top of that block.
		int y = originY + (height - lineCount * baseFont.cellHeight) / 2;
		for (int i = 0; i < linesFilled && i < lineCount; i++) {
			int s = lineStarts[2 * i];
			// Clamped to the text length, so a stale pair never runs past the end.
			int e = Math.min(text.length(), s + lineStarts[2 * i + 1]);
			baseFont.drawText(g, originX + 2, y + i * baseFont.cellHeight, text.substring(s, e), -1, 0);
		}
	}

	/** Handles an event; returns 1 when it was used. Fire on a focusable
	 *  item reports its action (265) to the listener. */
	public int handleKey(int type, int key, int arg)
	{
		// The action reports the item id in the key slot. An item without a listener reports
		// nothing.
		if (513 == type && Canvas.FIRE == key && focusable && null != listener) {
			return listener.handleKey(265, itemId, 0);
		}
		return 0;
	}

	/** Timer tick: elapsed milliseconds and the timer's interval. */
	public void update(int elapsed, int interval)
	{
	}

	/** Pauses or continues the screen. */
	public void setPaused(boolean paused)
	{
	}

	/** True while the screen goes on. */
	public boolean isAlive()
	{
		return true;
	}

	/** Paints this and its items that are not screens themselves. */
	private void paintTree(Graphics g)
	{
		paint(g);
		Object[] list;
		// The items are copied under the vector's lock, so a close during painting cannot disturb
		// the loop.
		synchronized (items) {
			list = new Object[items.size()];
			items.copyInto(list);
		}
		for (int i = 0; i < list.length; i++) {
			// Items that are open screens themselves are painted in their own turn from
			// paintScene, not twice.
			if (!screens.contains(list[i])) ((BaseCanvas)list[i]).paintTree(g);
		}
	}

	/** Paints the background, then the open screens in order. */
	public static void paintScene(Graphics g)
	{
		// The full 176 by 220 canvas, the size of a front-end screen.
		g.setClip(0, 0, 176, 220);
		g.setColor(g_bkgClr);
		g.fillRect(0, 0, 176, 220);
		Object[] list;
		synchronized (screens) {
			list = new Object[screens.size()];
			screens.copyInto(list);
		}
		for (int i = 0; i < list.length; i++) {
			((BaseCanvas)list[i]).paintTree(g);
		}
	}

	/** Sends an event to the target; with none, to the top screen, its focused item first. */
	public static void postEvent(BaseCanvas target, int type, int a, int b)
	{
		if (null == target) {
			synchronized (screens) {
				// With no open screens, the event is dropped.
				if (screens.isEmpty()) return;
				target = (BaseCanvas)screens.lastElement();
			}
			BaseCanvas item = target.focusedItem();
			// A nonzero return from the focused item consumes the event; otherwise the screen gets
			// it too.
			if (null != item && 0 != item.handleKey(type, a, b)) return;
		}
		target.handleKey(type, a, b);
	}

	/** Reads a resource into memory; null when it cannot be read. */
	public static byte[] readResource(String path)
	{
		try {
			InputStream in = path.getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** Sets the small and the large font sheet: path, cell size, spacing, character widths. */
	public static void loadFonts(String smlPath, int smlW, int smlH, int smlSpacing, byte[] smlWidths,
			String lrgPath, int lrgW, int lrgH, int lrgSpacing, byte[] lrgWidths)
	{
		g_fontPaths[0] = smlPath;
		g_fontPaths[1] = lrgPath;
		g_fontCells[0] = smlW;
		g_fontCells[1] = smlH;
		g_fontCells[2] = lrgW;
		g_fontCells[3] = lrgH;
		g_fontSpacing[0] = smlSpacing;
		g_fontSpacing[1] = lrgSpacing;
		g_fontWidths[0] = smlWidths;
		g_fontWidths[1] = lrgWidths;
	}

	/** The small or large font in the given colour, loaded once. */
	public static BitmapFont loadFont(int colour, boolean large)
	{
		int k = large ? 1 : 0;
		for (int i = 0; i < g_fontCache[k].size(); i++) {
			BitmapFont f = (BitmapFont)g_fontCache[k].elementAt(i);
			if (f.matchesColor(colour)) return f;
		}
		// loadFonts must run first. g_fontCells holds width and height pairs: small at 0 and 1,
		// large at 2 and 3.
		BitmapFont f = new BitmapFont(g_fontPaths[k], g_fontCells[2 * k], g_fontCells[2 * k + 1],
				g_fontSpacing[k], g_fontWidths[k], colour);
		g_fontCache[k].addElement(f);
		return f;
	}

	/** Drops the loaded fonts. */
	public static void releaseCaches()
	{
		// Items already holding a font keep it; only later loadFont calls build new ones.
		g_fontCache[0].removeAllElements();
		g_fontCache[1].removeAllElements();
	}

	/**
	 * Breaks text into lines no wider than width, at most maxLines: pairs of
	 * start and length in lineStarts, the rest cleared. A '\n' ends a line;
	 * lines break after a space, or anywhere when charWrap is set.
	 * @return the line count.
	 */
	public static int layoutText(BitmapFont font, String text, int[] lineStarts, int width,
			int maxLines, boolean charWrap)
	{
		int lines = 0;
		int start = 0;
		int len = text.length();
		// Text beyond maxLines is not laid out.
		while (start < len && lines < maxLines) {
			int end = start;
			int w = 0;
			int brk = -1;
			while (end < len && text.charAt(end) != '\n') {
				w += font.charAdvance(text.charAt(end));
				// end > start keeps at least one char on each line, so a char wider than width
				// cannot stall the loop.
				if (w > width && end > start) break;
				if (text.charAt(end) == ' ') brk = end + 1;
				end++;
			}
			// This backs up to after the last space only when the line broke for width. For
			// example, "AB CD" with 6-pixel chars and width 24 breaks at "D", so the lines are "AB
			// " (length 3) and "CD".
			if (end < len && text.charAt(end) != '\n' && !charWrap && brk > start) end = brk;
			lineStarts[2 * lines] = start;
			lineStarts[2 * lines + 1] = end - start;
			lines++;
			start = end;
			// The '\n' belongs to no line. A space at a break stays at the end of the earlier
			// line.
			if (start < len && text.charAt(start) == '\n') start++;
		}
		// Clears pairs left from an earlier, longer layout.
		for (int i = 2 * lines; i < lineStarts.length; i++) lineStarts[i] = 0;
		return lines;
	}
}
