/*
 * Provides the shared machinery for a full-screen game canvas: bitmap-font text layout and clipped
 * drawing, a vertical menu, a scrollable text page, soft-key buttons, keypad state, sound
 * playback, resource and record storage, and small string and random helpers. Key events set bit
 * masks that update() consumes once per tick, turning them into one action number for onAction,
 * while soft-key presses also go to onSoftKey. The state field selects how keys are read: 1 after
 * setMenu, 2 after setText, 0 after resetState. Resource reads share the reader field, so
 * openResource must precede readBytes, loadImage, readIntArray or loadSounds, and closeResource
 * follows them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply render, onHide, onShow, onAction and onSoftKey; the rest is driven by their
 * calls to update, the setters and the drawing helpers.
 */
public abstract class BaseCanvas extends Canvas implements LookupTables, CommandListener, PlayerListener {

	public Display display;
	public long timestamp;
	/**
	 * Layout, menus and scrolling all measure with this font's height, baseline, spacing and
	 * widths, so it must be set before setMenu, setText or layoutText.
	 */
	public BitmapFont font;

	// menu
	public int state;
	public int menuPosition;
	public String[] items;
	public int maxItemWidth;
	/**
	 * Height of the whole menu block, computed by setMenu.
	 */
	public int totalHeight;
	public int selectedIndex;
	/**
	 * Pixel width of each item, at the same index as items.
	 */
	public int[] itemWidths;

	// text
	public int textX;
	/**
	 * textWidth and textHeight size the visible text window that drawTextBlock uses as its clip.
	 */
	public int textWidth;
	public int textHeight;
	/**
	 * Full height of the laid-out text, copied from ln[1]; scrolling down is allowed while scrollY
	 * + textHeight is below it.
	 */
	public int textTotalHeight;
	private String text;
	/**
	 * Line table from layoutText: [max width, total height], then (width, y, start, length) per
	 * line, ended by -1.
	 */
	private int[] textLayout;
	/**
	 * Pixels the text is scrolled up; it always moves in steps of font.baseline.
	 */
	private int scrollY;
	/**
	 * Milliseconds left before a held up or down key starts repeating; a fresh press sets 500 and
	 * each update subtracts dt.
	 */
	private int keyRepeatDelay;
	/**
	 * Extra pixel shift that update eases back toward 0 by 5 per tick, so a repeat step slides
	 * instead of jumping.
	 */
	private int scrollOffset;

	// input
	private int[] sequenceProgress = new int[1];
	/**
	 * heldKeys holds keys currently down until release, pressedKeys collects presses until
	 * nextPressed drains them, and justPressed holds presses since the last update, which clears
	 * each bit it handles.
	 */
	public int heldKeys;
	public int pressedKeys;
	public int justPressed;
	/**
	 * Maps an icon number to soft-key side 0 or 1, which then indexes softKeyBits.
	 */
	private static final int[] iconSides = {
			0, 0, 1, 1, 0, 1, 1, 1, 0
	};
	/**
	 * The justPressed bits that trigger a button on side 0 and side 1.
	 */
	private static final int[] softKeyBits = {
			32768, 65536
	};
	/**
	 * Button index chosen in update, or -1 when none is waiting.
	 */
	private int pendingButton = -1;
	/**
	 * Bit k set means button k is active.
	 */
	private int activeButtons;

	// sound
	private static final String[] mimeTypes = {
			"audio/midi", "audio/amr", "audio/x-wav"
	};
	public int soundCount;
	public int currentSound = -1;
	public int loops;
	public boolean playing;
	public int volume = 100;
	public boolean vibrationEnabled = true;
	/**
	 * Set to 1 when a sound starts and counted down in update, so playSound ignores further
	 * requests until the next tick.
	 */
	private int playCooldown;
	/**
	 * True after the audio device went away while an endless sound played, so playerUpdate
	 * restarts it when the device returns.
	 */
	private boolean deviceLost;
	public int[] soundTypes;
	public byte[][] soundData;
	/**
	 * One player per sound index, filled by loadSounds and startSound.
	 */
	public Player[] players;
	public Player currentPlayer;

	// resources
	public DataInputStream reader;

	/**
	 * Created on first use by randomInt, seeded from the clock.
	 */
	private static Random random;

	public BaseCanvas(MIDlet midlet) {
		display = Display.getDisplay(midlet);
		// Full screen mode gives render the whole display.
		setFullScreenMode(true);
	}

	public void paint(Graphics g) {
		render(g);
	}

	/**
	 * serviceRepaints waits until the requested paint has run, so the caller continues only after
	 * this frame is drawn.
	 */
	public final void flush() {
		Thread.yield();
		repaint();
		serviceRepaints();
	}

	public abstract void render(Graphics g);

	/**
	 * Clearing input means keys held when the canvas lost or regained the screen don't stay set or
	 * replay as presses.
	 */
	public void hideNotify() {
		clearInput();
		onHide();
	}

	public void showNotify() {
		clearInput();
		onShow();
	}

	public abstract void onHide();

	public abstract void onShow();

	public final void resetState() {
		state = 0;
	}

	/**
	 * Draws every line of a layoutText table, skipping lines not wholly inside the clip.
	 */
	public final void drawText(Graphics g, String text, int[] ln, int x, int y, int flags) {
		drawTextLines(g, text, ln, 0, x, y, flags, false);
	}

	/**
	 * Walks the line table from entry i (0 or less means the first line), placing each line at y
	 * plus its stored offset, aligned by flags around x. With append false only lines wholly
	 * within the clip are drawn; with append true partly visible lines are drawn too. Returns the
	 * table index of the first line reaching past the clip's bottom, usable as i to continue on a
	 * later page, or -1 once the end marker is reached.
	 */
	public final int drawTextLines(Graphics g, String text, int[] ln, int i, int x, int y, int flags, boolean append) {
		// handle clip
		int clipY = g.getClipY();
		int clipH = g.getClipHeight();
		int min = clipY;
		int max = min + clipH;

		// default last line
		int last = -1;

		// draw
		while (i < ln.length) {
			// skip the header (max width, total height)
			if (i <= 0)
				i = 2;

			// get line info
			int ln_w = ln[i++];
			int ln_y = y + ln[i++];
			if (ln_w < 0) {
				// end marker
				break;
			}
			int s = ln[i++];
			int n = ln[i++];

			// check clip
			int line_h = ln_y + font.height;
			// Lines wholly above the clip are skipped but the walk goes on, since later lines may
			// be visible.
			if (line_h < min)
				continue;
			if (!append && ln_y < min)
				continue;
			if (ln_y >= max || (!append && line_h >= max)) {
				// index of the first line that did not fit
				last = i - 4;
				break;
			}

			// apply flags
			int line_x = x;
			// Only flags equal to HCENTER or RIGHT shift the line by half or all of its width; any
			// other value, including combined anchors, draws left-aligned at x.
			if (flags == Graphics.HCENTER)
				line_x -= ln_w >> 1;
			else if (flags == Graphics.RIGHT)
				line_x -= ln_w;

			// draw
			font.drawSubstring(g, text, s, n, line_x, ln_y, Graphics.LEFT | Graphics.TOP);
		}

		return last;
	}

	// splits the text into lines; fills ln with max width, total height,
	// then (width, y, start, length) per line, terminated by -1
	public final int[] layoutText(String s, int maxWidth, int[] ln) {
		// ln needs 3 + 4 × line count entries. Widths add font.spacing between characters and
		// font.spaceWidth per inner space; a line is cut at the last space before the character
		// that passes maxWidth, or inside the word when the line has no space. Line y values step
		// by font.baseline, and the total height is the last line's y plus font.height.
		int pos = 2;
		char[] chars = s.toCharArray();
		boolean lineDone = false;
		boolean finished = false;
		boolean newLine = false;
		int lineStart = 0;
		int nextStart = 0;
		int wordEnd = 0;
		int lastChar = 0;
		int lineWidth = 0;
		int width = 0;
		int maxLineWidth = 0;
		int textH = 0;
		int lineY = 0;
		int index = 0;
		// A small state machine: lineDone stores a line, newLine rewinds index to the next line's
		// start so its characters are measured afresh, and finished writes the header and
		// terminator.
		while (true) {
			if (lineDone) {
				// store the finished line
				lineDone = false;
				// No break point on this line, so it ends just before the overflowing character at
				// index, and the next line starts there.
				if (wordEnd <= lineStart) {
					// no word break on this line: cut inside the word
					wordEnd = index - 1;
					nextStart = index;
				}
				ln[pos++] = lineWidth;
				ln[pos++] = lineY;
				ln[pos++] = lineStart;
				ln[pos++] = 1 + wordEnd - lineStart;
				lineStart = nextStart;
				if (lineWidth > maxLineWidth)
					maxLineWidth = lineWidth;
				// Lines advance by font.baseline, but the height adds font.height so the last line
				// is counted in full.
				textH = lineY + font.height;
				lineY += font.baseline;
				newLine = true;
				continue;
			}
			if (newLine) {
				newLine = false;
				index = lineStart;
				width = 0;
				lineWidth = 0;
			}
			if (finished) {
				ln[0] = maxLineWidth;
				ln[1] = textH;
				ln[pos] = -1;
				return ln;
			}
			char c = chars[index];
			if (lineStart != index)
				width += font.spacing;
			// A '<' first ends any pending line; on the next pass at the same index the tag up to
			// '>' is skipped, and a tag whose next three letters are "brk" also leaves one blank
			// line by advancing lineY.
			if (c == '<') {
				// tag: ends the current line
				if (lineStart < index) {
					lineDone = true;
					nextStart = index;
					wordEnd = lastChar;
					lineWidth = width;
					continue;
				}
				if (new String(chars, index + 1, 3).equals("brk"))
					lineY += font.baseline;
				for (; chars[index] != '>'; index++)
					;
				lineStart = index + 1;
			} else if (c == ' ') {
				// The first space after a word records where the word ends and the line width up
				// to it, minus the spacing added before the space.
				if (wordEnd != lastChar) {
					wordEnd = lastChar;
					lineWidth = width - font.spacing;
				}
				if (lineStart == index) {
					// skip leading spaces
					lineStart++;
					wordEnd = lineStart;
				} else
					width += font.spaceWidth;
			} else {
				lastChar = index;
				int w = font.charWidth(c);
				if ((width += w) > maxWidth) {
					// line is full
					lineDone = true;
					// Example: in "ab cd", if 'c' overflows, wordEnd is 1, so "ab" is stored as
					// start 0, length 2; the next line begins at the space (index 2), which the
					// leading-space rule skips, leaving "cd" at y = font.baseline.
					nextStart = wordEnd + 1;
					// Without a break point the stored width leaves out the overflowing character.
					if (wordEnd <= lineStart)
						lineWidth = width - w;
					continue;
				}
			}
			index++;
			// Reaching the end stores the last line, then the next pass writes the header.
			if (index >= chars.length) {
				lineDone = true;
				finished = true;
				wordEnd = lastChar;
				lineWidth = width;
			}
		}
	}

	/**
	 * Measures each item, keeps the widest, selects the first item and switches update to menu
	 * handling.
	 */
	public final void setMenu(int position, String[] nitems) {
		menuPosition = position;
		items = nitems;
		itemWidths = new int[nitems.length];
		maxItemWidth = 0;
		for (int i = nitems.length; --i >= 0; ) {
			int w = font.stringWidth(nitems[i]);
			if (w > maxItemWidth)
				maxItemWidth = w;
			itemWidths[i] = w;
		}
		// Items stack with a 1 pixel gap, as in drawItems: 3 items with font height 10 give 3 × 10
		// + 2 = 32.
		totalHeight = nitems.length * font.height + (nitems.length - 1) * 1;
		selectedIndex = 0;
		state = 1;
	}

	/**
	 * x is the horizontal centre of every item.
	 */
	public final void drawItems(Graphics g, int x, int y) {
		for (int i = 0; i < items.length; i++) {
			font.drawString(g, items[i], x, y, Graphics.HCENTER | Graphics.TOP);
			y += 1 + font.height;
		}
	}

	/**
	 * Compares with != so only the very same String object matches; searching stops at index 1,
	 * leaving 0 when nothing matched.
	 */
	public final void selectItem(String s) {
		selectedIndex = items.length;
		while (--selectedIndex > 0 && s != items[selectedIndex]);
	}

	/**
	 * Lays ntext out into ln at width w and sizes the window to lineCount lines: 4 lines with
	 * baseline 12 and height 14 give 3 × 12 + 14 = 50. Scrolling restarts at the top and update
	 * switches to text handling.
	 */
	public final void setText(int x, String ntext, int[] ln, int w, int lineCount) {
		textX = x;
		text = ntext;
		textLayout = layoutText(ntext, w, ln);
		textWidth = w;
		textHeight = (lineCount - 1) * font.baseline + font.height;
		scrollY = 0;
		textTotalHeight = ln[1];
		scrollOffset = 0;
		state = 2;
	}

	/**
	 * Replaces the clip with the visible window and draws with append true so lines cut by its
	 * edges still show, shifted up by scrollY and down by scrollOffset.
	 */
	public final void drawTextBlock(Graphics g, int x, int y, int flags) {
		// set clip
		g.setClip(x, y, textWidth, textHeight);

		// apply flags
		if (flags == Graphics.HCENTER)
			x += textWidth >> 1;
		else if (flags == Graphics.RIGHT)
			x += textWidth;

		// draw
		drawTextLines(g, text, textLayout, 0, x, y + scrollOffset - scrollY, flags, true);
	}

	public final int scrollFlags() {
		// bit 1: can scroll up, bit 2: can scroll down
		int ret = 0;
		// Example: textHeight 50 and total 80 give 2 at scrollY 0, and 1 at scrollY 36 since 36 +
		// 50 reaches 80.
		if (scrollY > 0)
			ret = 1;

		if (scrollY + textHeight < textTotalHeight)
			ret |= 2;

		return ret;
	}

	/**
	 * Runs one tick with dt milliseconds elapsed: soft keys, then the key sequence, fresh presses,
	 * held-key repeat and scroll easing. Each step may overwrite the action chosen before it, so
	 * only the last reaches onAction. Actions: 0 and 1 menu selection moved, 2 item chosen (param
	 * its index), 3 menu soft key, 4 and 5 text scrolled up or down, 6 text soft key, 7 key
	 * sequence completed (param its index).
	 */
	public final void update(int dt) {
		// timers
		if (playCooldown > 0)
			--playCooldown;
		if (keyRepeatDelay >= 0)
			keyRepeatDelay -= dt;

		// resulting action and its parameter
		int action = -1;
		int param = 0;

		// find the first active button whose soft key was pressed
		int bit = 1;
		// bit covers 31 positions, stopping once the shift turns it negative; each active button
		// triggers on the soft key of its icon's side, and the lowest matching index wins.
		for (int k = 0; bit >= 0; bit <<= 1, ++k) {
			if ((activeButtons & bit) <= 0)
				continue;
			if ((justPressed & softKeyBits[iconSides[LookupTables.buttonIcons[k]]]) > 0) {
				pendingButton = k;
				break;
			}
		}

		// handle the pressed button
		if (pendingButton >= 0) {
			bit = 1 << pendingButton;
			// In a menu button 0 chooses the selected item and buttons 2 or 3 give action 3; in
			// text mode buttons 2 or 3 give action 6.
			if (state == 1) {
				// menu
				if ((bit & 1) > 0) {
					action = 2;
					param = selectedIndex;
				} else if ((bit & (4 | 8)) > 0)
					action = 3;
			} else if (state == 2) {
				if ((bit & (4 | 8)) > 0)
					action = 6;
			}
			// Emptying justPressed keeps the soft-key press from also being read as keypad input
			// below.
			justPressed = 0;
			onSoftKey(pendingButton);
			pendingButton = -1;
		}

		// track progress through the key sequences
		for (int k = 1; --k >= 0; ) {
			// This loop runs for k = 0 only, matching the single entry of sequenceProgress.
			int[] frames = LookupTables.keySequences[k];

			// compare the input with the next key of the sequence
			int j = sequenceProgress[k];
			// Example: for a sequence {A, B}, pressing A then B in later ticks gives action 7,
			// while A then any other key resets progress to 0.
			if ((justPressed & frames[j]) > 0) {
				++j;
				if (j == frames.length) {
					// sequence completed
					action = 7;
					param = k;

					sequenceProgress[k] = 0;
				} else {
					// next key of the sequence
					++sequenceProgress[k];
				}
			} else {
				// any other key restarts the sequence
				if (justPressed != 0)
					sequenceProgress[k] = 0;
			}
		}

		// read keypad
		for (bit = 1; bit > 0; bit <<= 1) {
			// Each handled bit is cleared below, so a press acts in only one update.
			if ((justPressed & bit) == 0)
				continue;

			// Menu selection wraps: moving up from item 0 goes to the last item, and down from the
			// last goes to 0.
			if ((bit & 1024) > 0) {
				// A fresh up press in text mode scrolls one baseline at once, without easing, only
				// while no slide is running, and arms the 500 ms repeat delay.
				if (state == 1) {
					// menu
					--selectedIndex;
					action = 0;
					if (selectedIndex < 0)
						selectedIndex = items.length - 1;
				} else if (state == 2 && ((scrollFlags() & 1) > 0 && scrollOffset == 0)) {
					// scroll up
					scrollY -= font.baseline;
					keyRepeatDelay = 500;
					action = 4;
				}
			} else if ((bit & 2048) > 0) {
				if (state == 1) {
					// menu
					++selectedIndex;
					action = 1;
					if (selectedIndex >= items.length)
						selectedIndex = 0;
				} else if (state == 2) {
					// scroll down
					if ((scrollFlags() & 2) > 0) {
						// A fresh down press moves only when no slide is running, yet action 5 is
						// reported whenever more text lies below.
						if (scrollOffset == 0) {
							scrollY += font.baseline;
							keyRepeatDelay = 500;
						}
						action = 5;
					}
				}
			} else if ((bit & 16384) > 0) {
				if (state == 1) {
					action = 2;
					param = selectedIndex;
				}
			}
			justPressed &= ~bit;
		}

		// key repeat
		for (bit = 1; bit > 0; bit <<= 1) {
			// After the delay, each tick with up or down held moves scrollY and scrollOffset by
			// one baseline, so the drawn position y + scrollOffset - scrollY stays put and then
			// slides as easing returns scrollOffset to 0. With baseline 12 the offset becomes 12,
			// eases to 7 in the same tick, then 2, when the ±5 limit lets another step start.
			if ((heldKeys & bit) == 0)
				continue;
			if (state == 2) {
				// up
				if ((bit & 1024) > 0) {
					if (keyRepeatDelay <= 0 && (scrollFlags() & 1) > 0 && scrollOffset >= -5) {
						scrollY -= font.baseline;
						scrollOffset -= font.baseline;
					}
				}
				if ((bit & 2048) > 0) {
					// down
					if (keyRepeatDelay <= 0 && (scrollFlags() & 2) > 0 && scrollOffset <= 5) {
						scrollY += font.baseline;
						scrollOffset += font.baseline;
					}
				}
			}
		}

		// text scroll animation: ease the offset back to zero
		if (scrollOffset > 0) {
			// Every tick of the slide reports action 5 or 4.
			scrollOffset -= 5;
			if (scrollOffset < 0)
				scrollOffset = 0;
			action = 5;
		}
		if (scrollOffset < 0) {
			scrollOffset += 5;
			if (scrollOffset > 0)
				scrollOffset = 0;
			action = 4;
		}

		// act
		if (action >= 0)
			onAction(action, param);
	}

	public abstract void onAction(int action, int param);

	// @override
	public void keyPressed(int key) {
		// map the key code to a button bit
		int b = keyToButton(key);

		// A press is recorded as held until release, pending for nextPressed, and fresh for
		// update.
		heldKeys |= b;
		pressedKeys |= b;
		justPressed |= b;
	}

	// @override
	public void keyReleased(int key) {
		int b = keyToButton(key);
		heldKeys &= ~b;
	}

	/**
	 * Scans the 17-entry code table from the top without stopping, so the lowest matching index
	 * supplies the bit; unknown codes give 0.
	 */
	private static int keyToButton(int key) {
		int b = 0;
		int i = 17;
		while (--i >= 0) {
			if (key == LookupTables.keyCodes[i]) {
				b = LookupTables.keyBits[i];

			}
		}
		return b;
	}

	/**
	 * Returns and clears the lowest set bit of pressedKeys, or 0 when none: with 0b1010 it returns
	 * 2 and leaves 8.
	 */
	public final int nextPressed() {
		int b = 0;

		int i = 1;

		while (pressedKeys != 0) {
			if ((pressedKeys & i) > 0) {
				b = i;
				pressedKeys &= ~i;
				break;
			}
			i <<= 1;
		}

		return b;
	}

	/**
	 * Also drops any button waiting in pendingButton.
	 */
	public final void clearInput() {
		justPressed = pressedKeys = heldKeys = 0;
		pendingButton = -1;
	}

	/**
	 * Makes the active set exactly the non-negative indices in sn: active buttons among bits 0 to
	 * 30 not listed are deactivated, then each listed index is activated; negative entries are
	 * ignored.
	 */
	public final void setButtons(int[] sn) {
		// deactivate
		int bit = 1;
		int k = 0;
		while (bit >= 0) {
			if ((activeButtons & bit) > 0) {
				int j = 0;
				for (int i = sn.length; --i >= 0; )
					if (sn[i] == k) {
						j = 1;
						break;
					}
				if (j == 0)
					deactivateButton(k);
			}
			bit <<= 1;
			++k;
		}

		// activate
		for (int i = sn.length; --i >= 0; ) {
			k = sn[i];
			if (k >= 0)
				activateButton(k);
		}
	}

	public final void activateButton(int i) {
		activeButtons |= (1 << i);
	}

	public final void deactivateButton(int i) {
		activeButtons &= ~(1 << i);
	}

	// @override
	public void commandAction(Command c, Displayable d) {
	}

	/**
	 * Returns the lowest active button whose icon lies on side bb, or -1.
	 */
	public final int findButton(int bb) {
		// first active button of the given side
		int r = -1;
		int bit = 1;
		int k = 0;
		while (bit >= 0) {
			if ((activeButtons & bit) > 0 && bb == iconSides[LookupTables.buttonIcons[k]]) {
				r = k;
				break;
			}
			bit <<= 1;
			++k;
		}
		return r;
	}

	public abstract void onSoftKey(int b);

	/**
	 * Reads count length-prefixed sound blobs from reader into slots from index on, keeping
	 * types[k] as each slot's index into mimeTypes, and makes a listening player for each. The
	 * arrays are sized from types.length only when still null. If a player cannot be created,
	 * soundCount becomes 0, so playSound and startSound then ignore every index.
	 */
	public final void loadSounds(int[] types, int index, int count) throws IOException {
		soundCount = types.length;

		// melodies
		if (players == null)
			players = new Player[soundCount];

		if (soundTypes == null)
			soundTypes = new int[soundCount];
		if (soundData == null)
			soundData = new byte[soundCount][];

		int k = index;
		while (--count >= 0) {
			soundTypes[k] = types[k];
			soundData[k] = readBytes();

			// create a player for this sound
			Player player;
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(soundData[k]), mimeTypes[soundTypes[k]]);
				player.addPlayerListener(this);
				players[k] = player;
			} catch (MediaException e) {
				// no player support: disable sounds
				soundCount = 0;
				return;
			}
			++k;
		}
	}

	/**
	 * Ignores requests until the next update after a start, and leaves an endless sound alone when
	 * asked to loop the same index endlessly again; startSound prepares the player, then
	 * resumeSound starts it.
	 */
	public final void playSound(int index, int loops) {
		if (playCooldown > 0)
			return;

		if (playing && loops <= 0 && currentSound == index && this.loops <= 0)
			return;

		if (index < 0 || index >= soundCount)
			return;

		startSound(index, loops);
		if (currentPlayer == null)
			return;
		resumeSound();
		playCooldown = 1;
	}

	/**
	 * Prepares the player for index up to prefetched, with loop count and volume, without starting
	 * it; a loops value of 0 becomes -1, which the player treats as endless. The same index
	 * already prefetched is reused; the same index in another state is stopped and prepared again;
	 * another index releases the old player first and takes the cached one or creates one. Media
	 * errors are swallowed.
	 */
	public final void startSound(int index, int loops) {
		if (soundData == null)
			return;
		if (index < 0 || index >= soundCount)
			return;

		// 0 means loop forever
		if (loops == 0)
			--loops;

		boolean clip = false;
		if (currentPlayer != null && index == currentSound && currentPlayer.getState() == Player.PREFETCHED) {
			// already prepared
			clip = true;
		}

		try {
			if (clip)
				return;
			if (currentPlayer != null && currentSound == index)
				stopSound();
			else {
				// on resource change
				releaseSound();
				if (players[index] == null) {
					currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), mimeTypes[soundTypes[index]]);
					currentPlayer.addPlayerListener(this);
				} else
					currentPlayer = players[index];
			}
			if (currentPlayer == null)
				return;
			players[index] = currentPlayer;

			currentSound = index;
			if (currentPlayer.getState() == Player.UNREALIZED)
				currentPlayer.realize();
			if (currentPlayer.getState() == Player.REALIZED)
				currentPlayer.prefetch();
			currentPlayer.setLoopCount(loops);
			// Volume 100 leaves the player's level unchanged; 1 to 99 goes to the first
			// VolumeControl found.
			if (volume > 0 && volume < 100) {
				VolumeControl volumeControl = null;
				Control[] controls = currentPlayer.getControls();
				int i = controls.length;
				while (--i >= 0) {
					if (controls[i] instanceof VolumeControl) {
						volumeControl = (VolumeControl) controls[i];
						break;
					}
				}
				if (volumeControl != null)
					volumeControl.setLevel(volume);
			}

			this.loops = loops;
		} catch (IOException e) {
		} catch (IllegalStateException e) {
		} catch (MediaException e) {
		}
	}

	/**
	 * Never starts while volume is 0; a missing or unprepared player is prepared again from
	 * currentSound and loops first, and playing is set only after start succeeds.
	 */
	public final void resumeSound() {
		if (volume == 0)
			return;
		if (currentPlayer == null)
			startSound(currentSound, loops);
		if (currentPlayer == null || currentPlayer.getState() == Player.STARTED)
			return;

		if (currentPlayer.getState() != Player.PREFETCHED)
			startSound(currentSound, loops);

		try {
			currentPlayer.start();
			playing = true;
		} catch (IllegalStateException e) {
		} catch (MediaException e) {
		}
	}

	/**
	 * Stops and deallocates the current player; it is closed only when no cache entry refers to
	 * its index.
	 */
	public final void releaseSound() {
		if (currentPlayer == null)
			return;

		// players kept in the cache are not closed
		boolean freePlayer = players[currentSound] == null;

		stopSound();
		try {
			currentPlayer.deallocate();
			if (freePlayer)
				currentPlayer.close();
		} catch (IllegalStateException e) {
		}
		currentPlayer = null;
	}

	public final void stopSound() {
		if (currentPlayer == null)
			return;
		try {
			playing = false;
			currentPlayer.stop();
		} catch (IllegalStateException e) {
		} catch (MediaException e) {
		}
	}

	// @override
	public void playerUpdate(Player player, String event, Object obj) {
		// Device loss is remembered only while an endless sound plays; when the device returns
		// that sound is released and started again, and other events are ignored.
		if (event == PlayerListener.DEVICE_UNAVAILABLE && !deviceLost) {
			// only a looping sound that is playing is remembered
			if (!playing || loops > 0)
				return;

			deviceLost = true;
		} else {
			if (event == PlayerListener.DEVICE_AVAILABLE && deviceLost) {
				// restart the lost sound
				releaseSound();
				resumeSound();
				deviceLost = false;
			} else
				return;
		}
	}

	/**
	 * Display.vibrate rejects a negative duration with IllegalArgumentException, which is ignored
	 * here.
	 */
	public final void vibrate(int dt) {
		if (vibrationEnabled) {
			try {
				display.vibrate(dt);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * Opens a classpath resource as the shared reader for the read methods below.
	 */
	public final DataInputStream openResource(String id) {
		InputStream is = getClass().getResourceAsStream(id);
		reader = new DataInputStream(is);
		return reader;
	}

	/**
	 * Closes and drops the shared reader, then requests a garbage collection.
	 */
	public final void closeResource() {
		try {
			reader.close();
		} catch (IOException e) {
		}
		reader = null;
		collectGarbage();
	}

	/**
	 * Reads an int length and that many bytes from reader and decodes them as an image.
	 */
	public final Image loadImage() throws IOException {
		byte[] bytes = readBytes();
		return Image.createImage(bytes, 0, bytes.length);
	}

	/**
	 * Reads a separate resource holding an int count and that many UTF strings, without using
	 * reader; returns null when the resource is missing.
	 */
	public String[] readStrings(String id) throws IOException {
		// read string array from resource

		DataInputStream dis;
		String[] text = null;
		InputStream is = getClass().getResourceAsStream(id);
		if (is != null) {
			dis = new DataInputStream(is);
			int n = dis.readInt();
			text = new String[n];
			for (int i = 0; i < n; ++i)
				text[i] = dis.readUTF();
			dis.close();
		}
		return text;
	}

	/**
	 * An int count followed by that many ints.
	 */
	public final int[] readIntArray() throws IOException {
		int[] s = new int[reader.readInt()];
		for (int i = 0; i < s.length; ++i)
			s[i] = reader.readInt();
		return s;
	}

	public final byte[] readBytes() throws IOException {
		byte[] bytes = new byte[reader.readInt()];
		readFully(bytes);
		return bytes;
	}

	public final void readFully(byte[] bytes) throws IOException {
		reader.readFully(bytes);
	}

	/**
	 * Replaces each match[i] with the decimal text of value[i], from the last pair to the first.
	 */
	public static String replaceAll(String s, String[] match, int[] value) {
		int i = match.length;
		while (--i >= 0)
			s = replaceInt(s, match[i], value[i]);
		return s;
	}

	public static String replaceInt(String s, String match, int value) {
		return replace(s, match, Integer.toString(value));
	}

	/**
	 * Rebuilds the string once per occurrence, each time replacing the first remaining match:
	 * replace("a%nb%n", "%n", "7") gives "a7b7".
	 */
	public static String replace(String s, String match, String value) {
		// find index
		int i;
		while ((i = s.indexOf(match)) >= 0) {
			StringBuffer b = new StringBuffer();
			b.append(s.substring(0, i));

			// append new text
			b.append(value);

			b.append(s.substring(i + match.length()));
			s = b.toString();
		}

		return s;
	}

	/**
	 * Reads slot i from the record store "RS", creating the store if absent; record ids start at
	 * 1, so slot i is record i + 1. Returns null when the slot is absent or any step fails, and
	 * closes the store either way.
	 */
	public static byte[] loadRecord(int i) {
		byte[] res = null;
		RecordStore rs = null;
		String id = "RS";

		try {
			// open or create
			rs = RecordStore.openRecordStore(id, true);

			// read if exists
			if (rs.getNumRecords() > i)
				res = rs.getRecord(i + 1);
		} catch (Exception e) {
		}

		// close
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}

		// free memory
		collectGarbage();

		return res;
	}

	/**
	 * Overwrites record i + 1 when it exists, otherwise appends a record if the store reports
	 * enough space; any exception just leaves the result false.
	 */
	public static boolean saveRecord(int i, byte[] res) {
		boolean success = false;
		RecordStore rs = null;
		String id = "RS";

		try {
			// open or create
			rs = RecordStore.openRecordStore(id, true);

			// write
			if (rs.getNumRecords() > i) {
				rs.setRecord(i + 1, res, 0, res.length);
				success = true;
			}

			// add if space available
			if (!success && rs.getSizeAvailable() >= res.length) {
				rs.addRecord(res, 0, res.length);
				success = true;
			}
		} catch (Exception e) {
		}

		// close
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}

		// free memory
		collectGarbage();

		return success;
	}


	/**
	 * Example: nextInt -17 with limit 5 becomes 17, and 17 % 5 gives 2.
	 */
	public static int randomInt(int limit) {
		if (random == null)
			random = new Random(System.currentTimeMillis());

		// a zero limit yields 0
		if (limit == 0)
			return 0;

		int i = random.nextInt();
		if (i < 0)
			i = -i;
		return i % limit;
	}

	/**
	 * Performs count swaps of two random positions over the whole array, skipping draws where both
	 * positions are equal.
	 */
	public static void shuffle(int[] s, int count) {
		int limit = s.length;
		while (--count >= 0) {
			int i = randomInt(limit);
			int j = randomInt(limit);
			if (i != j) {
				int tmp = s[i];
				s[i] = s[j];
				s[j] = tmp;
			}
		}
	}

	public static void collectGarbage() {
		System.gc();
	}

}
