/*
 * Draws text with a bitmap font. encode turns a String into glyph indexes by looking each
 * character up in the metrics. wrapText writes line breaks into that encoding, and drawText,
 * drawString and drawLine draw cut-outs of the one image. setup must be given the metrics before
 * any measuring or drawing, because every width and the line height come from them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font: its glyphs stand side by side in one image, placed by a table of metrics.
 */
public class SpriteFont {

	// Encoded text holds a glyph index a character, and this for a line break.
	private static final byte NEWLINE = -1;
	// The glyph of ' '; characters without a glyph get it too.
	private static final byte SPACE = 0;

	private Image image;

	// From offset: the line height, the number of glyphs, then the character, x and width of each.
	private short[] metrics;
	private int offset;

	public SpriteFont(String path) {
		try {
			image = Image.createImage(path + ".png");
		} catch (Exception e) {
			System.out.println("Failed to load " + path + ".png");
		}
	}

	public void setup(short[] data, int offset) {
		metrics = data;
		this.offset = offset;
	}

	public int getLineHeight() {
		return metrics[offset];
	}

	// Index into metrics of the glyph's character, followed by its x and width.
	private int glyphAt(byte glyph) {
		// Three shorts per glyph after the two header shorts: glyph 4 at offset 10 starts at 24.
		// The & 0xff reads the byte as 0 to 255.
		return offset + 2 + 3 * (glyph & 0xff);
	}

	private int glyphWidth(byte glyph) {
		return metrics[glyphAt(glyph) + 2];
	}

	public byte[] encode(String text) {
		byte[] encoded = new byte[text.length()];
		for (int i = 0; i < encoded.length; ++i) {
			char c = text.charAt(i);
			encoded[i] = NEWLINE;
			if (c != '\n') {
				// Searches from the last glyph down to 1; a character matching none ends on glyph
				// 0.
				int glyph = metrics[offset + 1] - 1;
				while (glyph > SPACE && metrics[glyphAt((byte) glyph)] != c) {
					--glyph;
				}
				encoded[i] = (byte) glyph;
			}
		}
		return encoded;
	}

	/**
	 * Breaks the text in place at spaces so that no line is wider than width, where its words
	 * allow, and returns the number of lines.
	 */
	public int wrapText(byte[] text, int width) {
		int lines = 1;
		int lineWidth = 0;
		int space = -1;
		for (int i = 0; i < text.length; ++i) {
			if (text[i] != NEWLINE) {
				if (text[i] == SPACE) {
					space = i;
				}
				lineWidth += glyphWidth(text[i]);
				if (lineWidth <= width || space < 0) {
					continue;
				}
				// Breaks at the last space and goes on after it.
				text[space] = NEWLINE;
				i = space;
			}
			// Reached for a break already in the text and after an inserted one; either way a new
			// line starts.
			++lines;
			lineWidth = 0;
			space = -1;
		}
		return lines;
	}

	/**
	 * Draws the lines of text from y down, moved up by offset pixels; lines outside y to y + h
	 * are left out.
	 */
	public void drawText(Graphics g, byte[] text, int x, int y, int w, int h,
			int offset, int anchor) {
		int top = y - offset;
		int start = 0;
		// Runs one past the end, so the last line, which has no break after it, is drawn too.
		for (int i = 0; i <= text.length; ++i) {
			if (i == text.length || text[i] == NEWLINE) {
				// Only lines overlapping y to y + h are drawn. With a line height of 10, a line
				// whose top is y − 10 is skipped.
				if (top + getLineHeight() > y && top < y + h) {
					drawLine(g, text, start, i, x, top, anchor);
				}
				top += getLineHeight();
				start = i + 1;
			}
		}
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		byte[] encoded = encode(text);
		// drawLine places text from its top, so a BOTTOM anchor first moves y up one line height.
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= getLineHeight();
		}
		drawLine(g, encoded, 0, encoded.length, x, y, anchor);
	}

	public void drawTextResource(Graphics g, int textId, int x, int y, int w,
			int anchor) {
		byte[] text = encode(GameCanvas.getText(textId));
		int height = wrapText(text, w) * getLineHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			// Centred on y by half the wrapped height: 3 lines of 12 px move it up 18.
			y -= height >> 1;
		}
		drawText(g, text, x, y, w, height, 0, anchor);
	}

	private void drawLine(Graphics g, byte[] text, int start, int end, int x,
			int y, int anchor) {
		int lineWidth = 0;
		for (int i = start; i < end; ++i) {
			lineWidth += glyphWidth(text[i]);
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			// HCENTER moves x left by half the line width and RIGHT by all of it; other anchors
			// leave x as it is.
			x -= lineWidth >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= lineWidth;
		}
		for (int i = start; i < end; ++i) {
			int glyph = glyphAt(text[i]);
			g.drawRegion(image, metrics[glyph + 1], 0, metrics[glyph + 2],
					getLineHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP
							| Graphics.LEFT);
			x += metrics[glyph + 2];
		}
	}
}
