/*
 * Loads a bitmap font from a resource stream and uses it to measure and draw text. The stream
 * holds header metrics, a string of mapped characters, a probe mask, per-character atlas
 * coordinates and metrics, and a length-prefixed PNG atlas. Measurement and drawing find each
 * character with a wrapping linear probe over the character map, and use the shared width for
 * unmapped characters. Each glyph is drawn by clipping to its rectangle and shifting the whole
 * atlas so that only that glyph shows. setHighlight recomputes width, and a nonzero style makes
 * highlighted characters take that width.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	public int spacing, spaceWidth, baseline;
	public int defaultWidth, width, height;
	private char[] charMap;
	private short hashMask;
	private int charCount;
	private short[] srcX, srcY;
	private byte[] advances, glyphHeights, yOffsets;
	private Image atlas;
	public int style = 0;
	public char[] highlightChars = null;

	public BitmapFont(String resourcePath) {
		try {
			// Any exception while reading is printed and swallowed, so fields after the failing
			// read keep their default values.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));

			// Header
			in.readByte();
			spacing = in.readByte();
			spaceWidth = in.readByte();
			baseline = in.readByte();
			defaultWidth = in.readByte();
			height = in.readByte();
			width = defaultWidth;

			// Character map
			charMap = in.readUTF().toCharArray();
			// Combined with the character code to give the first probe slot in findIndex.
			hashMask = in.readShort();
			charCount = charMap.length;

			// Per-character data
			srcX = new short[charCount];
			srcY = new short[charCount];
			advances = new byte[charCount];
			glyphHeights = new byte[charCount];
			yOffsets = new byte[charCount];

			for (int i = 0; i < charCount; i++) {
				srcX[i] = in.readShort();
				srcY[i] = in.readShort();
				advances[i] = in.readByte();
				glyphHeights[i] = in.readByte();
				yOffsets[i] = in.readByte();
			}

			// Glyph atlas image
			short pngLength = in.readShort();
			byte[] pngData = new byte[pngLength];
			in.readFully(pngData);
			atlas = Image.createImage(pngData, 0, pngData.length);

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ==================== Measurement Methods ====================

	public final int stringWidth(String text) {
		return charsWidth(text.toCharArray(), 0, text.length());
	}

	public final int charsWidth(char[] chars, int offset, int length) {
		int totalWidth = 0;
		// Spacing goes only between characters. For example, widths 4, 5 and 4 with spacing 1 give
		// 4+1+5+1+4 = 15. A null array counts width for each position.
		for (int i = length; --i >= 0; offset++) {
			totalWidth += (chars != null) ? charWidth(chars[offset]) : width;
			if (i != 0) totalWidth += spacing;
		}
		return totalWidth;
	}

	public final int charWidth(char ch) {
		if (ch == ' ') return spaceWidth;

		int idx = findIndex(ch);
		int charWidth = (idx < 0) ? width : advances[idx];

		// Check highlight
		boolean isHighlighted = (style != 0);
		if (isHighlighted && highlightChars != null) {
			isHighlighted = isHighlightChar(ch);
		}
		if (isHighlighted) charWidth = width;

		return charWidth;
	}

	private int findIndex(int ch) {
		// Probing starts at ch & hashMask, wraps to 0 past the end, and gives up after charCount+1
		// comparisons. For example, 'A' (65) with mask 63 starts at slot 1.
		int idx = ch & hashMask;
		int attempts = charCount;

		while (true) {
			if (idx >= charCount) idx = 0;
			if (charMap[idx] == ch) return idx;
			if (attempts-- == 0) return -1;
			idx++;
		}
	}

	// ==================== Drawing Methods ====================

	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawAligned(g, text.toCharArray(), x, y, anchor);
	}

	public final void drawInt(Graphics g, int num, int x, int y, int anchor) {
		drawAligned(g, Integer.toString(num).toCharArray(), x, y, anchor);
	}

	public final void drawSubstring(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
		drawAligned(g, text.substring(offset, offset + length).toCharArray(), x, y, anchor);
	}

	private void drawAligned(Graphics g, char[] chars, int x, int y, int anchor) {
		// Handle alignment
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) > 0) {
			int totalWidth = charsWidth(chars, 0, chars.length);

			// Horizontal
			if ((anchor & Graphics.RIGHT) > 0) x -= totalWidth;
			else if ((anchor & Graphics.HCENTER) > 0) x -= totalWidth / 2;

			// Vertical
			if ((anchor & Graphics.BOTTOM) > 0) y -= height;
			else if ((anchor & Graphics.VCENTER) > 0) y -= height / 2;
		}

		drawCharsAt(g, chars, x, y);
	}

	private void drawCharsAt(Graphics g, char[] chars, int startX, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// A zero-sized clip shows nothing, so no glyph is drawn.
		if (clipW == 0 || clipH == 0) return;

		g.setClip(clipX, clipY, clipW, clipH);

		for (char ch : chars) {
			startX = drawChar(g, ch, startX, y);
			// drawChar narrows the clip with clipRect. Without this reset, each later glyph would
			// be clipped to the overlap with earlier glyph rectangles.
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	public final int drawChar(Graphics g, char ch, int x, int y) {
		int charAdvance;

		if (ch == ' ') {
			charAdvance = spaceWidth;
		} else {
			int idx = findIndex(ch);
			if (idx < 0) {
				charAdvance = width;
			} else {
				int glyphWidth = advances[idx];

				// Check highlight
				boolean isHighlighted = (style != 0);
				if (isHighlighted && highlightChars != null) {
					isHighlighted = isHighlightChar(ch);
				}

				// Get glyph data
				int glyphHeight = glyphHeights[idx];
				int glyphX = srcX[idx];
				int glyphY = srcY[idx];

				// Apply vertical offset; the returned position still starts from x
				int drawX = x;
				int drawY = y + yOffsets[idx];

				// Handle highlight offset
				if (isHighlighted) {
					int offset = width - glyphWidth;
					switch (style) {
					// This parses as (1 + offset) >> 1, which rounds toward the right. For
					// example, width 8 and glyph width 5 give offset 3 and a shift of 2. Style 3
					// right-aligns the glyph within width.
					case 2: drawX += 1 + offset >> 1; break;
					case 3: drawX += offset; break;
					}
				}

				// Draw
				g.clipRect(drawX, drawY, glyphWidth, glyphHeight);
				// Shifting the atlas by the glyph's source position puts that glyph at drawX,
				// drawY, inside the clip just set.
				g.drawImage(atlas, drawX - glyphX, drawY - glyphY, Graphics.TOP | Graphics.LEFT);

				charAdvance = isHighlighted ? width : glyphWidth;
			}
		}

		// Unlike charsWidth, spacing is added after every character, including the last.
		return x + charAdvance + spacing;
	}

	// ==================== Utility Methods ====================

	private boolean isHighlightChar(char ch) {
		for (int i = highlightChars.length; --i >= 0;) {
			if (highlightChars[i] == ch) return true;
		}
		return false;
	}

	public final void setHighlight(char[] chars) {
		highlightChars = chars;

		if (chars == null) {
			width = defaultWidth;
		} else {
			// width becomes the largest advance among highlight characters found in the map. It
			// stays 0 if none are mapped.
			width = 0;
			for (int i = 0; i < highlightChars.length; i++) {
				int idx = findIndex(chars[i]);
				if (idx >= 0) {
					int charWidth = advances[idx];
					if (charWidth > width) width = charWidth;
				}
			}
		}
	}
}
