/*
 * MakeResources: the build's resource generator. It writes every resource the game opens (the
 * .bin tables, the texts, the images, the font sheets and the sounds) from the readable files in
 * src/gen. Nothing binary is committed. Maven runs it at generate-resources:
 *
 *     java -Djava.awt.headless=true src/gen/MakeResources.java src/gen target/classes
 *
 * (args: the src/gen folder, the output folder). The layout and the table format, in short:
 *
 * - tables/<name>.bin.txt -> <out>/<name>.bin. In a table, '#' starts a comment (outside a
 *   string); tokens are separated by white space; u8 / u16 / u32 set the width of the numbers
 *   that follow (big-endian; negative numbers are two's complement; hex as 0x1F); "text" is written
 *   with DataOutputStream.writeUTF (inside quotes \" \\ and \n are escapes); :name defines a label
 *   at the current output offset, @name is that offset as a number and @a-@b the difference of two
 *   labels (forward references are fine; labels are per output file); include file.txt inserts
 *   another table from tables/.
 * - text/<lang>/{text,othertext,helptext}.txt -> <out>/<name>_<lang>.bin: one string a line
 *   (UTF-8, an empty line is an empty string, a literal \n becomes a newline), written with
 *   writeUTF. A count other than 37 / 197 / 92, or a character the fonts lack, gives a warning.
 *
 * Extra directives of this generator, usable in any table:
 *
 * - repeat <n> <tokens...> end
 *     writes the enclosed tokens n times (for runs of identical rows; no labels inside).
 * - font <sprite> <image> <plain|bold> <size> <rgb>
 *     writes one font record of sprite.bin: u16 sprite (the sprite drawText draws the sheet
 *     through, so it must lie on <image>), u16 length, then the font table (little-endian, as
 *     GameAssets.findGlyph reads it). Glyphs for ASCII 33..126 and EXTRA are rendered from DejaVu Sans (Java's
 *     SansSerif here) at <size> px in colour <rgb>, antialiased, each cropped to its ink height
 *     and its advance width less the 1-pixel gap drawText adds, and packed in rows onto the
 *     256x256 font sheet /<image>.png; several fonts may share one sheet. Font table: byte 2 the
 *     space width (used for codes without a glyph), bytes 4-5 the count of searched codes, 6-7
 *     the offset of the glyph records, 9 the width of 'w', 10 the line height, 11 the baseline;
 *     12..203 one entry per code 32..127 (0xFFFF none; 32 and 127 have none), then the searched
 *     entries (code, entry) for the EXTRA characters, then 6-byte glyph records (width, height, x, y,
 *     0, baseline). Accented letters are glyphs of their own, so no entry uses the accent bits.
 *
 * tables/images.txt (not a table; same comments and tokens) lists the other images and sounds:
 *
 * - image <n> <rgb> [lang]
 *     /<n>.png, a flat placeholder of that colour (no drawing), sized to cover every sprite of
 *     sprite.bin on image <n> (at least 8x8); with "lang" also /<n>_<l>.png for l in en fr de it
 *     es. Font sheets are not listed here.
 * - sound <id> <id> ...
 *     /snd<id>.wav for each id: 0.1 s of silence, 8 kHz 8-bit mono PCM.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class MakeResources {

	static final String[] LANGS = { "en", "fr", "de", "it", "es" };
	static final String[] TEXTS = { "text", "othertext", "helptext" };
	static final int[] TEXT_COUNTS = { 37, 197, 92 };

	/** Characters every font covers: ASCII 33..126 (the direct table), then the searched ones. */
	static final String EXTRA = "àáâäæçèéêëìíîïñòóôöùúûüÿœß"
			+ "ÀÁÂÄÆÇÈÉÊËÌÍÎÏÑÒÓÔÖÙÚÛÜŒ" + "¡¿«»°’…–";
	static String chars;

	static Path tables;
	static Map<Integer, Sheet> sheets = new TreeMap<>();

	public static void main(String[] args) throws Exception {
		Path gen = Paths.get(args[0]);
		Path out = Paths.get(args[1]);
		tables = gen.resolve("tables");
		Files.createDirectories(out);
		StringBuilder sb = new StringBuilder();
		for (char c = 33; c < 127; c++)
			sb.append(c);
		chars = sb.append(EXTRA).toString();

		List<Path> files = new ArrayList<>();
		try (var s = Files.list(tables)) {
			s.filter(p -> p.getFileName().toString().endsWith(".bin.txt")).sorted().forEach(files::add);
		}
		for (Path p : files) {
			String name = p.getFileName().toString();
			byte[] data = new Table().assemble(p);
			Files.write(out.resolve(name.substring(0, name.length() - 4)), data);
		}
		for (Map.Entry<Integer, Sheet> e : sheets.entrySet())
			ImageIO.write(e.getValue().image, "png", out.resolve(e.getKey() + ".png").toFile());
		images(out);
		texts(gen.resolve("text"), out);
	}

	// ---- tokens ----

	static class Tok {
		String s;
		boolean str;
		String where;

		Tok(String s, boolean str, String where) {
			this.s = s;
			this.str = str;
			this.where = where;
		}
	}

	static List<Tok> tokenize(Path file) throws IOException {
		List<Tok> list = new ArrayList<>();
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n);
			String where = file.getFileName() + ":" + (n + 1);
			int i = 0;
			while (i < line.length()) {
				char c = line.charAt(i);
				if (Character.isWhitespace(c) || c == '\uFEFF') {
					i++;
				} else if (c == '#') {
					break;
				} else if (c == '"') {
					StringBuilder sb = new StringBuilder();
					i++;
					while (true) {
						if (i >= line.length())
							throw new IllegalArgumentException(where + ": unterminated string");
						c = line.charAt(i++);
						if (c == '"')
							break;
						if (c == '\\' && i < line.length()) {
							c = line.charAt(i++);
							if (c == 'n')
								c = '\n';
						}
						sb.append(c);
					}
					list.add(new Tok(sb.toString(), true, where));
				} else {
					int j = i;
					while (j < line.length() && !Character.isWhitespace(line.charAt(j)) && line.charAt(j) != '#')
						j++;
					list.add(new Tok(line.substring(i, j), false, where));
					i = j;
				}
			}
		}
		return list;
	}

	static long num(Tok t) {
		try {
			return Long.decode(t.s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(t.where + ": not a number: " + t.s);
		}
	}

	// ---- tables ----

	static class Table {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int width = 0;
		Map<String, Integer> labels = new HashMap<>();
		List<Object[]> fixups = new ArrayList<>(); // { position, width, token }

		byte[] assemble(Path file) throws IOException {
			run(tokenize(file));
			byte[] data = buf.toByteArray();
			for (Object[] f : fixups) {
				Tok t = (Tok) f[2];
				String[] parts = t.s.split("-@", 2);
				int v = label(t, parts[0].substring(1));
				if (parts.length > 1)
					v -= label(t, parts[1]);
				put(data, (Integer) f[0], (Integer) f[1], v, t);
			}
			return data;
		}

		int label(Tok t, String name) {
			Integer v = labels.get(name);
			if (v == null)
				throw new IllegalArgumentException(t.where + ": unknown label " + name);
			return v;
		}

		void run(List<Tok> toks) throws IOException {
			for (int i = 0; i < toks.size(); i++) {
				Tok t = toks.get(i);
				String s = t.s;
				if (t.str) {
					DataOutputStream d = new DataOutputStream(buf);
					d.writeUTF(s);
				} else if (s.equals("u8") || s.equals("u16") || s.equals("u32")) {
					width = s.equals("u8") ? 1 : s.equals("u16") ? 2 : 4;
				} else if (s.equals("include")) {
					run(tokenize(tables.resolve(toks.get(++i).s)));
				} else if (s.equals("repeat")) {
					int n = (int) num(toks.get(++i));
					int depth = 0, start = ++i;
					for (; i < toks.size(); i++) {
						String w = toks.get(i).str ? "" : toks.get(i).s;
						if (w.equals("repeat"))
							depth++;
						else if (w.equals("end") && depth-- == 0)
							break;
					}
					if (i >= toks.size())
						throw new IllegalArgumentException(t.where + ": repeat without end");
					for (int k = 0; k < n; k++)
						run(toks.subList(start, i));
				} else if (s.equals("font")) {
					int sprite = (int) num(toks.get(++i));
					int image = (int) num(toks.get(++i));
					boolean bold = toks.get(++i).s.equals("bold");
					int size = (int) num(toks.get(++i));
					int rgb = (int) num(toks.get(++i));
					byte[] table = font(image, bold, size, rgb, t.where);
					buf.write(sprite >> 8);
					buf.write(sprite);
					buf.write(table.length >> 8);
					buf.write(table.length);
					buf.write(table);
				} else if (s.startsWith(":")) {
					if (labels.put(s.substring(1), buf.size()) != null)
						throw new IllegalArgumentException(t.where + ": label defined twice: " + s);
				} else {
					if (width == 0)
						throw new IllegalArgumentException(t.where + ": number before u8/u16/u32: " + s);
					byte[] b = new byte[width];
					if (s.startsWith("@"))
						fixups.add(new Object[] { buf.size(), width, t });
					else
						put(b, 0, width, num(t), t);
					buf.write(b);
				}
			}
		}

		static void put(byte[] b, int pos, int width, long v, Tok t) {
			if (v < -(1L << (8 * width - 1)) || v >= (1L << (8 * width)))
				throw new IllegalArgumentException(t.where + ": " + t.s + " does not fit in u" + 8 * width);
			for (int k = 0; k < width; k++)
				b[pos + k] = (byte) (v >> (8 * (width - 1 - k)));
		}
	}

	// ---- fonts ----

	static class Sheet {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		int x, y, rowHeight;
	}

	static byte[] font(int image, boolean bold, int size, int rgb, String where) {
		Sheet sheet = sheets.computeIfAbsent(image, k -> new Sheet());
		Font f = new Font("DejaVu Sans", bold ? Font.BOLD : Font.PLAIN, size);
		if (!f.getFamily().startsWith("DejaVu"))
			System.err.println("MakeResources: warning: DejaVu Sans not found, using " + f.getFamily());
		int n = chars.length();
		int[][] glyph = new int[n][]; // width, height, x, y, baseline
		int s = 4 * size, ox = size, base = 3 * size;
		BufferedImage scratch = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scratch.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(f);
		g.setColor(new Color(rgb));
		FontMetrics fm = g.getFontMetrics();
		for (int k = 0; k < n; k++) {
			char c = chars.charAt(k);
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, s, s);
			g.setComposite(AlphaComposite.SrcOver);
			g.drawString(String.valueOf(c), ox, base);
			int minX = s, minY = s, maxX = -1, maxY = -1;
			for (int y = 0; y < s; y++)
				for (int x = 0; x < s; x++)
					if ((scratch.getRGB(x, y) >>> 24) != 0) {
						minX = Math.min(minX, x);
						maxX = Math.max(maxX, x);
						minY = Math.min(minY, y);
						maxY = Math.max(maxY, y);
					}
			if (maxX < 0)
				throw new IllegalStateException(where + ": no glyph for " + c);
			int x0 = Math.min(ox, minX);
			int w = Math.max(ox + fm.charWidth(c) - 1, maxX + 1) - x0;
			int h = maxY + 1 - minY;
			if (sheet.x + w > 256) {
				sheet.x = 0;
				sheet.y += sheet.rowHeight;
				sheet.rowHeight = 0;
			}
			if (sheet.y + h > 256)
				throw new IllegalStateException(where + ": font sheet " + image + " is full");
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					sheet.image.setRGB(sheet.x + x, sheet.y + y, scratch.getRGB(x0 + x, minY + y));
			glyph[k] = new int[] { w, h, sheet.x, sheet.y, base - minY };
			sheet.x += w;
			sheet.rowHeight = Math.max(sheet.rowHeight, h);
		}
		g.dispose();
		// Line height and baseline come from the ASCII glyphs; accented capitals reach above.
		int ascent = 0, descent = 0;
		for (int k = 0; k < 94; k++) {
			ascent = Math.max(ascent, glyph[k][4]);
			descent = Math.max(descent, glyph[k][1] - glyph[k][4]);
		}
		int searched = n - 94;
		int footer = 204 + 4 * searched;
		byte[] t = new byte[footer + 6 * n];
		t[2] = (byte) fm.charWidth(' ');
		le(t, 4, searched);
		le(t, 6, footer);
		t[9] = (byte) glyph['w' - 33][0];
		t[10] = (byte) (ascent + descent);
		t[11] = (byte) ascent;
		for (int code = 32; code < 128; code++)
			le(t, 12 + (code - 32) * 2, code == 32 || code == 127 ? 0xFFFF : code - 33);
		for (int k = 94; k < n; k++) {
			le(t, 204 + 4 * (k - 94), chars.charAt(k));
			le(t, 206 + 4 * (k - 94), k);
		}
		for (int k = 0; k < n; k++) {
			int p = footer + 6 * k;
			t[p] = (byte) glyph[k][0];
			t[p + 1] = (byte) glyph[k][1];
			t[p + 2] = (byte) glyph[k][2];
			t[p + 3] = (byte) glyph[k][3];
			t[p + 5] = (byte) glyph[k][4];
		}
		// Start the next font on the sheet on a fresh row.
		sheet.x = 0;
		sheet.y += sheet.rowHeight;
		sheet.rowHeight = 0;
		return t;
	}

	static void le(byte[] b, int p, int v) {
		b[p] = (byte) v;
		b[p + 1] = (byte) (v >> 8);
	}

	// ---- images and sounds ----

	static void images(Path out) throws IOException {
		// Sprite rows of sprite.bin: u16 count, then 16 bytes each (image, 0, x, y, w, h, dx, dy).
		byte[] sp = Files.readAllBytes(out.resolve("sprite.bin"));
		Map<Integer, int[]> size = new HashMap<>();
		int count = u16(sp, 0);
		for (int k = 0; k < count; k++) {
			int p = 2 + 16 * k;
			int[] wh = size.computeIfAbsent(u16(sp, p), i -> new int[] { 8, 8 });
			wh[0] = Math.max(wh[0], u16(sp, p + 4) + u16(sp, p + 8));
			wh[1] = Math.max(wh[1], u16(sp, p + 6) + u16(sp, p + 10));
		}
		List<Tok> toks = tokenize(tables.resolve("images.txt"));
		Set<Integer> written = new HashSet<>(sheets.keySet());
		for (int i = 0; i < toks.size(); i++) {
			Tok t = toks.get(i);
			if (t.s.equals("image")) {
				int n = (int) num(toks.get(++i));
				int rgb = (int) num(toks.get(++i));
				boolean lang = i + 1 < toks.size() && toks.get(i + 1).s.equals("lang");
				if (lang)
					i++;
				if (sheets.containsKey(n))
					throw new IllegalArgumentException(t.where + ": image " + n + " is a font sheet");
				int[] wh = size.getOrDefault(n, new int[] { 8, 8 });
				BufferedImage img = new BufferedImage(wh[0], wh[1], BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(rgb));
				g.fillRect(0, 0, wh[0], wh[1]);
				g.dispose();
				ImageIO.write(img, "png", out.resolve(n + ".png").toFile());
				written.add(n);
				for (int l = 0; lang && l < LANGS.length; l++)
					ImageIO.write(img, "png", out.resolve(n + "_" + LANGS[l] + ".png").toFile());
			} else if (t.s.equals("sound")) {
				while (i + 1 < toks.size() && Character.isDigit(toks.get(i + 1).s.charAt(0)))
					Files.write(out.resolve("snd" + num(toks.get(++i)) + ".wav"), silence());
			} else {
				throw new IllegalArgumentException(t.where + ": unknown word " + t.s);
			}
		}
		for (int n = 0; n < 30; n++)
			if (!written.contains(n))
				System.err.println("MakeResources: warning: no image " + n + " (GameAssets.loadImages reads 0..29)");
	}

	static int u16(byte[] b, int p) {
		return (b[p] & 0xFF) << 8 | (b[p + 1] & 0xFF);
	}

	static byte[] silence() throws IOException {
		int samples = 800;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write("RIFF".getBytes(StandardCharsets.US_ASCII));
		le32(b, 36 + samples);
		b.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le32(b, 16);
		le32(b, 1 | 1 << 16); // PCM, mono
		le32(b, 8000); // sample rate
		le32(b, 8000); // byte rate
		le32(b, 1 | 8 << 16); // block align 1, 8 bits
		b.write("data".getBytes(StandardCharsets.US_ASCII));
		le32(b, samples);
		for (int k = 0; k < samples; k++)
			b.write(0x80);
		return b.toByteArray();
	}

	static void le32(ByteArrayOutputStream b, int v) {
		for (int k = 0; k < 4; k++)
			b.write(v >> (8 * k));
	}

	// ---- texts ----

	static void texts(Path dir, Path out) throws IOException {
		for (String lang : LANGS)
			for (int k = 0; k < TEXTS.length; k++) {
				Path in = dir.resolve(lang).resolve(TEXTS[k] + ".txt");
				if (!Files.exists(in)) {
					System.err.println("MakeResources: warning: missing " + in);
					continue;
				}
				String all = new String(Files.readAllBytes(in), StandardCharsets.UTF_8);
				if (all.startsWith("\uFEFF"))
					all = all.substring(1);
				List<String> lines = new ArrayList<>(List.of(all.split("\n", -1)));
				if (lines.get(lines.size() - 1).isEmpty())
					lines.remove(lines.size() - 1);
				if (lines.size() != TEXT_COUNTS[k])
					System.err.println("MakeResources: warning: " + in + " has " + lines.size() + " lines, the game reads "
							+ TEXT_COUNTS[k]);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(b);
				for (int n = 0; n < lines.size(); n++) {
					String s = lines.get(n);
					if (s.endsWith("\r"))
						s = s.substring(0, s.length() - 1);
					s = s.replace("\\n", "\n");
					for (char c : s.toCharArray())
						if (c > ' ' && chars.indexOf(c) < 0)
							System.err.println("MakeResources: warning: " + in + ":" + (n + 1) + ": no glyph for '" + c + "'");
					d.writeUTF(s);
				}
				Files.write(out.resolve(TEXTS[k] + "_" + lang + ".bin"), b.toByteArray());
			}
	}
}
