import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameAssets {

	public static Image[] images = new Image[30];

	/**
	 * Indexed by GameEngine.vars[53]; entries 0 and 1 both select the "en" files.
	 */
	static final private String[] LANGUAGES = { "en", "en", "fr", "de", "it", "es" };

	static final private int[] IMAGES_MULTILANGUAGE = { 8, 29 };

	static public int[][] spriteInfo = null;

	static public short[][][] frameData = null;

	public static int[][][] curvePoints = null;

	static public int[] palette;

	static public String[] gameText = null;
	static public String[][] helpText = null;
	
	static public String[] otherText = null;

	/**
	 * 204 is 12 + 96 * 2. The direct table at offset 12 holds one 2-byte entry for each code from
	 * 32 to 127, and the searched code table follows right after it.
	 */
	static private final int FONT_TABLE_SIZE = 204;
	static private final int FONT_LOOKUP_OFFSET = 12;
	static private final int FONT_FOOTER_LO_OFFSET = 6;
	static private final int FONT_FOOTER_HI_OFFSET = 7;

	// Offsets of the fields within a glyph record
	static private int fieldWidth = 0;
	static private int fieldHeight = 1;
	static private int fieldOffsetX = 2;
	static private int fieldOffsetY = 3;
	static private int fieldSpare = 4;
	static private int fieldBaseline = 5;

	static public short[] fontSprites = null;
	static public byte[][] fontData = null;

	public static int[][][] curveCache = null;
	public static int[][] curveInfo = null;
	public static int curveCount = 0;

	// Free resources allocated to handle strings
	public static void unloadStrings() {
		otherText = null;
		// Precondition: helpText is loaded; when it is null this throws.
		for (int i = 0; i < helpText.length; i++)
			helpText[i] = null;
		helpText = null;
		gameText = null;
		System.gc();
	}

	// For text with embedded strings
	public static void loadStrings(final Class cls) {
		int i;
		InputStream is;
		DataInputStream dis;

		if (otherText == null) {
			otherText = new String[197];
			try {
				is = cls.getResourceAsStream("/othertext_" + LANGUAGES[GameEngine.vars[53]] + ".bin");
				dis = new DataInputStream(is);
				for (i = 0; i < otherText.length; i++)
					otherText[i] = new String(dis.readUTF());
				is.close();
				dis = null;
				is = null;
				System.gc();
			} catch (Exception e) {
				return;
			}
		}

		// Load the Help text **************************************
		if (helpText == null) {
			final int helpCount = 6 + 2;
			helpText = new String[helpCount][];
			try {
				is = cls.getResourceAsStream("/helptext_" + LANGUAGES[GameEngine.vars[53]] + ".bin");
				dis = new DataInputStream(is);
				
				// Entry counts of the 8 help groups, read back to back: 92 strings in all. Its
				// length must equal helpCount.
				final int[] limits = { 9, 24, 15, 8, 14, 3, 12, 7 };
				for (i = 0; i < helpCount; i++) {
					helpText[i] = new String[limits[i]];
					for (int j = 0; j < limits[i]; j++) {
						helpText[i][j] = new String(dis.readUTF());
					}
				}
				
				is.close();
				dis = null;
				is = null;
				System.gc();
			} catch (Exception e) {
				System.out.println("ERROR: GameAssets.loadStrings: Could not read from file " + "helptext_" + LANGUAGES[GameEngine.vars[53]] + ".bin" + " e="
				        + e.toString());
				return;
			}
		}

		// Load the game text **************************************
		if (gameText == null) {
			gameText = new String[37];
			try {
				is = cls.getResourceAsStream("/text_" + LANGUAGES[GameEngine.vars[53]] + ".bin");
				dis = new DataInputStream(is);
				for (i = 0; i < gameText.length; i++) {
					gameText[i] = new String(dis.readUTF());
					
					gameText[i] = GameAssets.replaceAll(gameText[i], otherText[193], otherText[194]);
					
				}
				is.close();
				dis = null;
				is = null;
			} catch (Exception e) {
				return;
			}

		}

	}

	/**
	 * Parses sprite.bin as big-endian sections read in fixed order through one cursor p: sprites,
	 * fonts, frames, curves. A failure in any section returns at once, leaving that table and all
	 * later ones null. loadStrings runs only when every section parses.
	 */
	public GameAssets() {
		InputStream is = null;
		// The whole file must fit in this buffer; bytes past its end are not read.
		byte[] raw = new byte[18356]; // fixed size
		int p = 0, nPoints;

		// Try loading the binary file
		try {
			is = getClass().getResourceAsStream("/sprite.bin");
			GameEngine.readFully(is, raw);
			is.close();
		} catch (Exception e) {
			return;
		}
		is = null;

		// Extract spriteInfo
		try {
			int numSprites = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]);
			/*
			 * spriteInfo[index][0] = imageIndex spriteInfo[index][1] = x
			 * spriteInfo[index][2] = y spriteInfo[index][3] = w
			 * spriteInfo[index][4] = h spriteInfo[index][5] = xOffset
			 * spriteInfo[index][6] = yOffset
			 */spriteInfo = new int[numSprites][7];
			for (int k = 0; k < numSprites; k++) {
				// A sprite record is 16 bytes: image index, 2 unused bytes, then source x, y,
				// width and height as unsigned 16-bit values.
				spriteInfo[k][0] = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]);
				p += 2; // skipped
				spriteInfo[k][1] = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]) << 0;
				spriteInfo[k][2] = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]) << 0;
				spriteInfo[k][3] = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]) << 0;
				spriteInfo[k][4] = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]) << 0;
				// The draw offsets are signed: the short cast turns 0xFFFE into -2.
				spriteInfo[k][5] = (short) ((0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]) << 0);
				spriteInfo[k][6] = (short) ((0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]) << 0);
			}
		} catch (Exception e) {
			return;
		}

		// Extract fonts

		try {
			int numFonts = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]);
			fontData = new byte[numFonts][];
			fontSprites = new short[numFonts];
			for (int k = 0; k < numFonts; k++) {
				// A font record is a 16-bit sprite index for the font sheet, a 16-bit length, then
				// that many bytes of font tables. drawText draws the sheet through
				// spriteInfo[fontSprites[fontId]].
				fontSprites[k] = (short) ((0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]));
				int length = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]);
				fontData[k] = new byte[length];
				System.arraycopy(raw, p, fontData[k], 0, length);
				p += length;
			}
		} catch (Exception e) {
			return;
		}

		// Extract frameData

		try {
			int numFrames = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]);
			frameData = new short[numFrames][][];
			for (int k = 0; k < numFrames; k++) {
				// A frame header is 6 bytes: 2 unused, the point count, and a depth copied into
				// field 4 of every point. Each point follows as 8 bytes of signed x, y, width and
				// height.
				p += 2; // skipped
				nPoints = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]);
				frameData[k] = new short[nPoints][5];
				short depth = (short) ((0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]) << 0);
				for (int l = 0; l < nPoints; l++) {
					frameData[k][l][0] = (short) ((0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]));
					frameData[k][l][1] = (short) ((0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]));
					frameData[k][l][2] = (short) ((0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]));
					frameData[k][l][3] = (short) ((0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]));
					frameData[k][l][4] = depth;
				}
			}
		} catch (Exception e) {
			return;
		}

		// Extract curve data

		try {
			int numCurves = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]);
			curvePoints = new int[numCurves][][];
			curveCache = new int[numCurves][][];
			// These three tables are sized by numCurves. The tessellation cache therefore holds as
			// many results as there are curves, whatever pairs are requested.
			curveInfo = new int[numCurves][3];
			for (int k = 0; k < numCurves; k++) {
				// A curve record is a point count, then 12 bytes per point: three signed 32-bit
				// ints. The third is the flag tessellateCurve copies out.
				nPoints = (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]);
				curvePoints[k] = new int[nPoints][3];
				for (int l = 0; l < nPoints; l++) {
					curvePoints[k][l][0] = (0x00FF & raw[p++]) << 24 | (0x00FF & raw[p++]) << 16 | (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]) << 0;
					curvePoints[k][l][1] = (0x00FF & raw[p++]) << 24 | (0x00FF & raw[p++]) << 16 | (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]) << 0;
					curvePoints[k][l][2] = (0x00FF & raw[p++]) << 24 | (0x00FF & raw[p++]) << 16 | (0x00FF & raw[p++]) << 8 | (0x00FF & raw[p++]) << 0;
				}
			}
		} catch (Exception e) {
			return;
		}

		loadStrings(getClass());

	}

	/**
	 * Width in pixels as drawText advances. Each character adds its glyph width, or the byte-2
	 * default width when the glyph is missing, or four defaults for a tab, plus a 1-pixel gap.
	 * Example: widths 5 and 6 give 5+1+6+1 = 13. Negative ids measure with the system font. On an
	 * exception the width so far is returned.
	 */
	public static int stringWidth(int fontId, String str) {

		int accentOffset[] = { 0 };
		int w = 0;
		try {
			if (str == null)
				return 0;
			if (fontId < 0)
				return getFont(fontId).stringWidth(str);
			char c;
			int pos;
			for (int k = 0; k < str.length(); k++) {
				c = str.charAt(k);
				pos = findGlyph(c, fontData[fontId], accentOffset);
				if (c == '\t')
					w += 4 * (fontData[fontId][2] & 0xFF);
				else
					w += pos > 0 ? fontData[fontId][pos + fieldWidth] : fontData[fontId][2] & 0xFF;
				w++; // add gap between characters
			}
		} catch (Exception e) {
		}
		return w;

	}

	/**
	 * Greedy word wrap. Spaces and tabs become single spaces. A line that grows past width is cut
	 * at its last space, or before its last character when it has none. Returns null for null
	 * input or when more than message.length()/10 + 16 lines result, for example 26 lines for 100
	 * characters.
	 */
	public static final String[] wrapText(int fontId, String message, int width) {
		try {
			// Break on spaces, then check the line length and backtrack if
			// needed
			if (message == null)
				return null;
			char c;
			String s[] = new String[message.length() / 10 + 16];
			String line = new String();
			int idx = 0;
			int lastSpace = 0;
			for (int k = 0; k < message.length(); k++) {
				c = message.charAt(k);
				if (c != ' ' && c != '\t') {
					line += c;
					if (stringWidth(fontId, line) > width) {
						if ( lastSpace == 0 )
							lastSpace = line.length() - 1;
						s[idx++] = line.substring(0, lastSpace);
						if ( line.charAt( lastSpace ) == ' ' )
							line = line.substring(lastSpace + 1);
						else
							line = line.substring(lastSpace);
						lastSpace = 0;
					}
				} else {
					lastSpace = line.length();
					line += ' ';
				}
			}
			
			if (line != null && line.length() > 0)
				s[idx++] = line;

			String[] wrapped = new String[idx];
			for (int k = 0; k < idx; k++)
				wrapped[k] = s[k];

			return wrapped;
		} catch (Exception e) {
			return null; // no space for string data so leave label blank
		}
	}

	public static final Object[] wrapTaggedLine(int fontId, String line, int width) {
		return wrapTaggedText(fontId, new String[] { line }, width);
	}

	/**
	 * Like wrapText, but <BR> ends the line, even an empty one, and <C> sets attribute 1 on the
	 * line being built. Message entries are joined without a break. Width is tested with >= and
	 * only once 10 characters follow the last break. Returns {String[] lines, int[] attributes} of
	 * equal length, or null past 2048 lines or on error.
	 */
	public static final Object[] wrapTaggedText(final int fontId, final String[] message, int width) {
		try {

			// Break on <BR> tags, mark lines with <C>, then check the line
			// length and backtrack if needed
			
			char c;

			String s[] = new String[2048];
			int attribute[] = new int[2048];
			int idx = 0;

			String line = new String();
			int lineLength = 0;
			int lastSpace = 0;

			for (int msgIdx = 0; msgIdx < message.length; msgIdx++) {

				int i = 0;
				int l = message[msgIdx].length();
				
				while (i < l) {
					
					String type;
					c = message[msgIdx].charAt(i);

					if ( c == '<' ) {
						type = null;
						try {
							type = message[msgIdx].substring(i, i + 4);
						} catch (Exception e) {
						}
						if ("<BR>".equals(type)) {
							s[idx++] = line;
							line = new String();	
							lineLength = 0;
							lastSpace = 0;
							
							i += 4;
							continue;
						}
						try {
							type = message[msgIdx].substring(i, i + 3);
						} catch (Exception e) {
						}
						if ("<C>".equals(type)) {
							// idx is where the current line will be stored, so the mark applies to
							// the line containing the tag.
							attribute[idx] = 1;
							i += 3;
							continue;
						}
					} 
					
					if (c == ' ') {
						lastSpace = lineLength;
					} else if (lineLength >= 10) {
						// Check if the new character will fit on the line
						if (stringWidth(fontId, line + c) >= width) {
							if (i == 0 || lastSpace == 0)
								lastSpace = line.length() - 1;
							s[idx++] = line.substring(0, lastSpace);
							if (line.charAt(lastSpace) == ' ')
								line = line.substring(lastSpace + 1);
							else
								line = line.substring(lastSpace);
							lastSpace = 0;
							lineLength = line.length();
						}
					}
					line += c;
					lineLength++;
					i++;

				}

			}

			if (line != null && line.length() > 0)
				s[idx++] = line;

			String[] textWrapped = new String[idx];
			int[] attrWrapped = new int[idx];
			for (int k = 0; k < idx; k++) {
				textWrapped[k] = s[k];
				attrWrapped[k] = attribute[k];
			}

			return new Object[] { textWrapped, attrWrapped };

		} catch (Exception e) {
			return null; // no space for string data so leave label blank
		}
	}

	/**
	 * On an exception, such as a null argument, returns source with the replacements made so far.
	 */
	public static final String replaceAll(String source, String pattern, String replacement) {

		try {

			for (int k = source.indexOf(pattern, 0); k != -1; k = source.indexOf(pattern, k + replacement.length())) {
				source = source.substring(0, k) + replacement + source.substring(k + pattern.length());
			}
		} catch (Exception e) {
		}
		return source;
	}

	/**
	 * The frame getters return -1 when frameData is not loaded or an index is out of range.
	 */
	public static final short getFrameSprite(int frame, int seq) {
		short ret = -1;
		try {
			ret = frameData[frame][seq][0];
		} catch (Exception e) {
		}
		return ret;
	}

	public static final short getFrameDuration(int frame, int seq) {
		short ret = -1;
		try {
			ret = frameData[frame][seq][1];
		} catch (Exception e) {
		}
		return ret;
	}

	public static final short getFrameOffsetX(int frame, int seq) {
		short ret = -1;
		try {
			ret = frameData[frame][seq][2];
		} catch (Exception e) {
		}
		return ret;
	}

	public static final short getFrameOffsetY(int frame, int seq) {
		short ret = -1;
		try {
			ret = frameData[frame][seq][3];
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * -2 is the large system font; -3 and every other id give the small one.
	 */
	public static final Font getFont(int fontId) {

		switch (fontId) {
		case -3:
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		case -2:
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

		default:
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}

	}

	public static final int getSpriteWidth(int i) {
		
		try {
			return spriteInfo[i][3];
		} catch (Exception e) {
			return 0;
		}

	}

	public static final int getSpriteHeight(int i) {
		try {
			return spriteInfo[i][4];
		} catch (Exception e) {
			return 0;
		}
	}

	public static final int getFontHeight(int fontId) {
		try {
			return fontId < 0 ? getFont(fontId).getHeight() : fontData[fontId][10] & 0xFF;
		} catch (Exception e) {
			return 0;
		}
	}

	public static final int getFontLineHeight(int fontId) {
		try {
			return fontId < 0 ? getFont(fontId).getHeight() : fontData[fontId][10] & 0xFF;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns the byte offset of the glyph's 6-byte record in font, or -1 when the font has no
	 * glyph for code. Font tables are little-endian, unlike the big-endian sprite.bin. It also
	 * sets accentOffset[0] to the accent record's offset from the glyph table base, or -6 when the
	 * entry names no accent. When no glyph is found, accentOffset[0] is left unchanged.
	 */
	private static int findGlyph(int code, byte[] font, int[] accentOffset) {

		int pos = -1;
		int entryPos = 0;
		int entrySize = 4;
		int baseId, glyphEntry;

		if (code < 32 || code >= 128) {
			// Search the code table for characters outside the direct range
			entryPos = FONT_TABLE_SIZE;
			// Searched entries are 4 bytes: the 16-bit character code, then the same 16-bit glyph
			// entry the direct table uses. The entry count is in bytes 4 and 5.
			for (int n = 0; n < (font[4] & 0xFF | (font[5] & 0xFF) << 8); n++, entryPos += entrySize) {
				if ((font[entryPos + 0] & 0xFF | (font[entryPos + 1] & 0xFF) << 8) == code) {
					pos = entryPos + 2;
					break;
				}
			}
		} else {
			pos = FONT_LOOKUP_OFFSET + (code - 32) * 2;
			// 0xFFFF marks a code with no glyph.
			if ((font[pos + 0] & 0xFF) == 0xFF && (font[pos + 1] & 0xFF) == 0xFF)
				pos = -1;
		}

		// Look in the table to find accent code
		if (pos > 0) {
			glyphEntry = font[pos + 0] & 0xFF | (font[pos + 1] & 0xFF) << 8;
			baseId = (glyphEntry & 0xFFF);
			// The top 4 bits select the accent, and 0 means none. Example: entry 0x2005 gives base
			// glyph 5 at footer + 30 and accent 2 at offset 6, the second record. Accent 0 gives
			// -6, which drawText treats as no accent.
			accentOffset[0] = (((glyphEntry >> 12) & 0x0F) - 1) * 6; // offset relative to the glyph table base
			pos = (font[FONT_FOOTER_LO_OFFSET] & 0xFF | (font[FONT_FOOTER_HI_OFFSET] & 0xFF) << 8) + baseId * 6;
		}

		return pos;
	}

	/**
	 * Clips to each glyph rectangle and draws the whole font sheet shifted so only that glyph
	 * shows. Anchors affect only the first line: after '\n', x returns to the value passed in, not
	 * the aligned one.
	 */
	public static final void drawText(Graphics g, int fontId, String text, int x, int y, int t) {
		try {
			if (fontId < 0) {
				g.setFont(getFont(fontId));
				g.drawString(text, x, y, t);
				return;
			}
			int h = getFontHeight(fontId);
			int accentOffset[] = { 0 };

			int startX;
			startX = x;

			if ((t & Graphics.HCENTER) != 0)
				x -= stringWidth(fontId, text) / 2;
			else if ((t & Graphics.RIGHT) != 0)
				x -= stringWidth(fontId, text);

			if ((t & Graphics.VCENTER) != 0)
				y -= (h + 1) / 2;
			else if ((t & Graphics.BOTTOM) != 0)
				y -= h;

			int drawX, drawY;

			char c;
			int pos, accentPos;
			for (int k = 0; k < text.length(); k++) {

				c = text.charAt(k);
				if (c == '\n') {
					x = startX;
					y += h + 1;
				} else if (c == '\t') {
					x += 4 * (fontData[fontId][2] & 0xFF);
				} else {
					pos = findGlyph(c, fontData[fontId], accentOffset);
					if (pos > 0) {

						drawX = x;
						// Byte 11 of the font together with the glyph's baseline field puts every
						// glyph on a common baseline.
						drawY = y - fontData[fontId][pos + fieldBaseline] + (fontData[fontId][11] & 0xFF);

						g.setClip(drawX, drawY, fontData[fontId][pos + fieldWidth], fontData[fontId][pos + fieldHeight]);

						g.drawImage(images[GameAssets.spriteInfo[GameAssets.fontSprites[fontId]][ 0 ]], drawX - (fontData[fontId][pos + fieldOffsetX] & 0xFF), drawY
						- (fontData[fontId][pos + fieldOffsetY] & 0xFF), Graphics.TOP | Graphics.LEFT);

						int width = fontData[fontId][pos + fieldWidth] & 0xFF;

						// Look again for it's accent code
						if (accentOffset[0] >= 0) {
							// The accent is centred above the glyph and sits on its top. Width 7
							// gives centre +4, and an accent of width 3 then starts at centre - 2.
							int xCenter = drawX + (width + 1) / 2;

							accentPos = (fontData[fontId][FONT_FOOTER_LO_OFFSET] & 0xFF | (fontData[fontId][FONT_FOOTER_HI_OFFSET] & 0xFF) << 8) + accentOffset[0];

							// Center the accent above the base glyph

							drawX = xCenter - (fontData[fontId][accentPos + fieldWidth] + 1) / 2;
							drawY = drawY - fontData[fontId][accentPos + fieldHeight];
							
							g.setClip(drawX, drawY, fontData[fontId][accentPos + fieldWidth], fontData[fontId][accentPos + fieldHeight]);
							
							g.drawImage(images[GameAssets.spriteInfo[GameAssets.fontSprites[fontId]][ 0 ]], drawX - (fontData[fontId][accentPos + fieldOffsetX] & 0xFF),
							        drawY - (fontData[fontId][accentPos + fieldOffsetY] & 0xFF), Graphics.TOP | Graphics.LEFT);
						}
						x += width;
					} else
						x += fontData[fontId][2] & 0xFF;
				}
				x++; // Allow spaces between characters

			}

			// Restores the 240x320 clip so later drawing is not confined to the last glyph.
			g.setClip(0, 0, 240, 320);

		} catch (Exception e) {
		}

	}

	public static final void drawScrollbar(Graphics g, int x, int y, int h, int value) {
		try {
			int boxX = x - 3;
			if (boxX > 233)
				boxX = 230;

			drawBox(g, 10, boxX, y, 7, h);

			// Draw the tabs
			int tabX = x - 4;
			if (tabX > 240 - getSpriteWidth(21))
				tabX = 240 - getSpriteWidth(21);
			drawSprite(g, 21, tabX, y);
			drawSprite(g, 22, tabX, y + h - 6);

			// Draw the scroll indicator
			h -= 35;
			int indicatorX = x - getSpriteWidth(23) / 2;
			if (indicatorX > 240 - getSpriteWidth(23))
				indicatorX = 240 - getSpriteWidth(23);

			// value is a percentage. The indicator travels h - 35 pixels below a 6-pixel top, so h
			// 135 and value 50 put it at y + 56.
			drawSprite(g, 23, indicatorX, y + 6 + h * value / 100);

		} catch (Exception e) {
		}
	}

	/**
	 * Each type picks colours, and -1 colours are skipped. Light, medium and dark lines run 0, 1
	 * and 2 pixels in from the edge, between the corners. Corner sprites cornerSprite to
	 * cornerSprite + 3 are top-left, top-right, bottom-left and bottom-right. Type 2 and unknown
	 * types draw nothing.
	 */
	public static final void drawBox(final Graphics g, final int type, int x, int y, int w, int h) {
		try {

			int baseColor = -1;
			int lightColor = -1;
			int mediumColor = -1;
			int darkColor = -1;
			int cornerSprite = -1; // first corner sprite, -1 for none
			switch (type) {
			case 0:
			case 1:
				baseColor = 0xFFFFFF;
				lightColor = 0x000000;
				mediumColor = 0x000000;
				darkColor = 0xCACACA;
				cornerSprite = 0; // Draw the rounded corners with sprites
				// Make sure the box is big enough for the corners
				if (w < 2 * getSpriteWidth(cornerSprite))
					w = 2 * getSpriteWidth(cornerSprite);
				if (h < 2 * getSpriteHeight(cornerSprite))
					h = 2 * getSpriteHeight(cornerSprite);
				break;

			case 3:
				baseColor = 0x00CC00;
				break;

			case 4:
				baseColor = 0xFF0000;
				break;

			case 5:
				cornerSprite = 252;
				break;

			case 6:
			case 7:
				baseColor = 0xF0F0F0;
				lightColor = 0xF0F0F0;
				mediumColor = 0xCACACA;
				cornerSprite = 12;
				break;

			case 8:
				baseColor = 0xA9A9A9;
				lightColor = 0x000000;
				mediumColor = 0x000000;
				darkColor = 0xCACACA;
				cornerSprite = 8;
				// Make sure the box is big enough for the corners
				if (w < 2 * getSpriteWidth(cornerSprite))
					w = 2 * getSpriteWidth(cornerSprite);
				if (h < 2 * getSpriteHeight(cornerSprite))
					h = 2 * getSpriteHeight(cornerSprite);
				break;

			case 9:
				baseColor = 0xFFD79F;
				lightColor = 0x000000;
				mediumColor = 0x000000;
				darkColor = 0xCACACA;
				cornerSprite = 4;
				// Make sure the box is big enough for the corners
				if (w < 2 * getSpriteWidth(cornerSprite))
					w = 2 * getSpriteWidth(cornerSprite);
				if (h < 2 * getSpriteHeight(cornerSprite))
					h = 2 * getSpriteHeight(cornerSprite);
				break;

			case 10:
				baseColor = 0x000000;
				lightColor = 0x000000;
				mediumColor = 0xFFFFFF;
				break;

			default:
				return;
			}

			// Without corner sprites the corners are 1 pixel, which the fills and edge lines leave
			// out.
			int spriteW = 1;
			int spriteH = 1;
			if (cornerSprite >= 0) {
				spriteW = spriteInfo[cornerSprite][3];
				spriteH = spriteInfo[cornerSprite][4];
			}

			// Fill base color

			if (baseColor >= 0) {
				g.setColor(baseColor);
				g.fillRect(x + spriteW, y, w - 2 * spriteW, h);
				if (spriteH < h) {
					g.fillRect(x, y + spriteH, spriteW, h - 2 * spriteH);
					g.fillRect((x + w) - spriteW, y + spriteH, spriteW, h - 2 * spriteH);
				}
			}
			// Draw light color
			if (lightColor >= 0) {
				g.setColor(lightColor);
				g.drawLine(x + spriteW, y, x + w - spriteW - 1, y);
				g.drawLine(x + spriteW, y + h - 1, x + w - spriteW - 1, y + h - 1);
				if (spriteH < h) {
					g.drawLine(x, y + spriteH, x, y + h - spriteH - 1);
					g.drawLine(x + w - 1, y + spriteH, x + w - 1, y + h - spriteH - 1);
				}
			}
			// Draw medium color
			if (mediumColor >= 0) {
				g.setColor(mediumColor);
				g.drawLine(x + spriteW, y + 1, x + w - spriteW - 1, y + 1);
				g.drawLine(x + spriteW, y + h - 2, x + w - spriteW - 1, y + h - 2);
				if (spriteH < h) {
					g.drawLine(x + 1, y + spriteH, x + 1, y + h - spriteH - 1);
					g.drawLine((x + w) - 2, y + spriteH, (x + w) - 2, y + h - spriteH - 1);
				}
			}
			// Draw dark color
			if (darkColor >= 0) {
				g.setColor(darkColor);
				g.drawLine(x + spriteW, y + 2, x + w - spriteW - 1, y + 2);
				g.drawLine(x + spriteW, y + h - 3, x + w - spriteW - 1, y + h - 3);
				if (spriteH < h) {
					g.drawLine(x + 2, y + spriteH, x + 2, y + h - spriteH - 1);
					g.drawLine((x + w) - 3, y + spriteH, (x + w) - 3, y + h - spriteH - 1);
				}
			}

			// Draw border with corners with sprites
			if (cornerSprite >= 0) {
				switch (type) {

				// Type 1 also tiles sprite cornerSprite + 4 along the top edge from the right.
				case 1:
					// Draw the top line with sprite
					for (int k = 0; k < w / spriteW; k++)
						drawSprite(g, cornerSprite + 4, (x + w) - spriteW * (k + 1), y);
					break;
				// Type 5 draws a bevelled frame and its own corners, then returns.
				case 5:
					g.setColor(0xF0F0F0);
					g.drawLine(x, y, x + w, y);
					g.drawLine(x, y, x, y + h);

					g.setColor(0xCACACA);
					g.drawLine(x, y + 1, x + w, y + 1);
					g.drawLine(x + 1, y, x + 1, y + h);

					g.setColor(0x4B4B4B);
					g.drawLine(x + w - 1, y, x + w - 1, y + h);
					g.drawLine(x, y + h, x + w, y + h);

					g.setColor(0x7A7A7A);
					g.drawLine(x + w - 2, y, x + w - 2, y + h);
					g.drawLine(x, y + h - 1, x + w, y + h - 1);

					g.setColor(0x000000);
					g.drawRect(x + 2, y + 2, w - 5, h - 4);

					drawSprite(g, cornerSprite + 0, x, y);
					drawSprite(g, cornerSprite + 1, (x + w) - spriteW, y);
					drawSprite(g, cornerSprite + 2, x, (y + h) - spriteH);
					drawSprite(g, cornerSprite + 3, (x + w) - spriteW, (y + h) - spriteH);
					return;
				default:
					break;
				}
				drawSprite(g, cornerSprite + 0, x, y);
				drawSprite(g, cornerSprite + 1, (x + w) - spriteW, y);
				drawSprite(g, cornerSprite + 2, x, (y + h) - spriteH);
				drawSprite(g, cornerSprite + 3, (x + w) - spriteW, (y + h) - spriteH);
			}

		} catch (Exception e) {
		}

	}

	public static final void drawSprite(final Graphics g, int spriteId, int x, int y) {
		try {
			if (spriteId < 0 || spriteId > spriteInfo.length)
				return;
			// Adds the sprite's signed offset, clips to its size, and shifts the sheet by its
			// source x and y so only that region is drawn.
			x += spriteInfo[spriteId][5];
			y += spriteInfo[spriteId][6];

			g.setClip(x, y, spriteInfo[spriteId][3], spriteInfo[spriteId][4]);

			g.drawImage(images[GameAssets.spriteInfo[spriteId ][ 0 ]], x - spriteInfo[spriteId][1], y - spriteInfo[spriteId][2], Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, 240, 320);

		} catch (Exception e) {
		}
	}

	/**
	 * Tessellate the curve specified into short line segments of fixed size,
	 * using 8-bit fixed point arithmetic.
	 * 
	 * @param curve
	 *            index of the curve in the loaded curve data
	 * @param size
	 *            segment size
	 * @param multiplier
	 *            scale applied to the control points
	 * @return id to use to access the specific point X and Y easily
	 */
	public int tessellateCurve(final int curve, final int size, final int multiplier) {

		// Check if we have calculated this before
		for (int i = 0; i < curveCount; i++)
			if (curveInfo[i][0] == curve && curveInfo[i][2] == size)
				return i;

		// Check if we have space
		if (curveCount >= curveCache.length)
			return -1;

		// Reached only when the cache has room and the (curve, size) pair is new. The multiplier
		// is not part of the key.
		try {

			// At most 500 samples fit. More throws, so -1 is returned and nothing is cached.
			int[][] buffer = new int[500][3];
			int samples = 0;

			// Scale the size according to precision
			int s = (size << 8) * 100 / 1000;
			int sBounds = (s * s) >> 8;

			// Each step reads four neighbouring control points and samples the span between the
			// middle two. A curve with fewer than four points never enters the loop and is cached
			// with zero samples.
			for (int cp = 1; cp < curvePoints[curve].length - 2; cp++) {
				int p1x = multiplier * curvePoints[curve][cp - 1][0];
				int p1y = multiplier * curvePoints[curve][cp - 1][1];
				int p2x = multiplier * curvePoints[curve][cp + 0][0];
				int p2y = multiplier * curvePoints[curve][cp + 0][1];
				int p3x = multiplier * curvePoints[curve][cp + 1][0];
				int p3y = multiplier * curvePoints[curve][cp + 1][1];
				int p4x = multiplier * curvePoints[curve][cp + 2][0];
				int p4y = multiplier * curvePoints[curve][cp + 2][1];

				// Add the first point, but flag it as such
				boolean first = true;
				for (int dice = 0; dice < 100; dice++) {
					int t = (dice << 8) / 100;
					int x;
					int y;

					// Catmull-Rom spline between p2 and p3 in 8-bit fixed point. t runs from 0 to
					// 253 for dice 0 to 99, and the final halving is the 1/2 factor of the
					// standard formula. At t = 0 the result is p2.
					x = ((((((-p1x + 3 * p2x - 3 * p3x + p4x) * t) >> 8) * ((t * t) >> 8)) >> 8) + ((((2 * p1x - 5 * p2x + 4 * p3x - p4x) * t) >> 8) * t >> 8)
					        + ((p3x - p1x) * t >> 8) + (p2x * 2)) / 2;
					y = ((((((-p1y + 3 * p2y - 3 * p3y + p4y) * t) >> 8) * ((t * t) >> 8)) >> 8) + ((((2 * p1y - 5 * p2y + 4 * p3y - p4y) * t) >> 8) * t >> 8)
					        + ((p3y - p1y) * t >> 8) + (p2y * 2)) / 2;

					// Extract the x and y and compare to what was stored just
					// before
					if (samples == 0) {
						buffer[samples][0] = x;
						buffer[samples][1] = y;
						buffer[samples][2] = curvePoints[curve][cp][2];
						first = false;
						samples++;
					} else {
						int sx = x - buffer[samples - 1][0];
						int sy = y - buffer[samples - 1][1];
						if (((sx * sx) >> 8) + ((sy * sy) >> 8) >= sBounds) {
							buffer[samples][0] = x;
							buffer[samples][1] = y;
							// The flag of control point cp goes on the first sample kept in its
							// span. That can be later than t = 0 when the early samples lie too
							// close to the previous span's end. All other samples get 0.
							if (first)
								buffer[samples][2] = curvePoints[curve][cp][2];
							else
								buffer[samples][2] = 0;
							first = false;
							samples++;
						}
					}

				}

			}

			// Store the buffer
			curveCache[curveCount] = new int[samples][3];
			for (int q = 0; q < samples; q++)
				System.arraycopy(buffer[q], 0, curveCache[curveCount][q], 0, 3);
			// Row layout is source curve, sample count, size. The returned id indexes both
			// curveInfo and curveCache.
			curveInfo[curveCount][0] = curve;
			curveInfo[curveCount][1] = samples;
			curveInfo[curveCount][2] = size;
			curveCount++;

			return curveCount - 1;

		} catch (Exception e) {
			return -1;
		}
	}

	public int getCurveFlag(final int curveId, final int curveIndex) {
		try {
			return (curveCache[curveId][curveIndex][2]);
		} catch (Exception e) {
			return 0;
		}
	}

	public int getCurveX(final int curveId, final int curveIndex) {
		try {
			return (curveCache[curveId][curveIndex][0]);
		} catch (Exception e) {
			return 0;
		}
	}

	public int getCurveY(final int curveId, final int curveIndex) {
		try {
			return (curveCache[curveId][curveIndex][1]);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Get the number of points in the tessellated curve.
	 * 
	 * @param curveId
	 * @return
	 */
	public int getCurvePointCount(final int curveId) {
		try {
			// Ids not yet produced give 0.
			if (curveId >= curveCount)
				return 0;
			return curveInfo[curveId][1];
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Get the segment size the curve was tessellated with.
	 * 
	 * @param curveId
	 * @return
	 */
	public int getCurveSegmentSize(final int curveId) {
		try {
			if (curveId >= curveCount)
				return 0;
			return curveInfo[curveId][2];
		} catch (Exception e) {
			return 0;
		}
	}

	// Only load the images for the level if not resident
	public void loadImages(final int group) {

		try {
			int groupOffset, groupLength;
			groupOffset = -1;
			groupLength = -1;
			// Groups map to image slots 0-4, 5-9, 10-14 and 15-29. Any other group leaves the
			// length at -1 and loads nothing.
			switch (group) {
			case 0:
				groupOffset = 0;
				groupLength = 5;
				break;
			case 1:
				groupOffset = 5;
				groupLength = 5;
				break;
			case 2:
				groupOffset = 10;
				groupLength = 5;
				break;
			case 3:
				groupOffset = 15;
				groupLength = 15;
				break;
			}

			String suffix;
			for (int k = 0; k < groupLength; k++)
				if (images[k + groupOffset] == null) {
					try {
						suffix = "";
						// Slots listed in IMAGES_MULTILANGUAGE load a per-language file; for the
						// "fr" entry, slot 8 is /8_fr.png.
						for (int l = 0; l < IMAGES_MULTILANGUAGE.length; l++)
							if (IMAGES_MULTILANGUAGE[l] == k + groupOffset)
								suffix = "_" + LANGUAGES[GameEngine.vars[53]];
						images[k + groupOffset] = Image.createImage("/" + (k + groupOffset) + suffix + ".png");
					} catch (Exception e) {
						// A failed image leaves its slot null, so a later call tries it again.
						System.gc();
					}
				}
		} catch (Exception e) {
		}

	}

	/**
	 * Empties the group's image slots, the same ranges loadImages uses, so the next loadImages
	 * call loads them again. Any other group empties nothing.
	 */
	public void unloadImages(final int group) {
		if (group < 0 || group > 3)
			return;
		int groupLength = group == 3 ? 15 : 5;
		for (int k = 0; k < groupLength; k++)
			images[group * 5 + k] = null;
		System.gc();
	}

	public void reserved(int group) {
	}
}
