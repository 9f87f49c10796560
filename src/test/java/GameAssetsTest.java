import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * GameAssets' text and curve helpers on the tables sprite.bin loads (a small font table where the
 * real fonts have no entry for the case), and GameScreen's title background.
 */
public class GameAssetsTest {

	@Test(timeout = 5000)
	public void replaceAllReplacesEveryMarkerOnce() {
		assertEquals("1.0 v 1.0", GameAssets.replaceAll("SET_VERSION_STRING v SET_VERSION_STRING",
				"SET_VERSION_STRING", "1.0"));
		// A replacement holding the pattern is not searched again.
		assertEquals("a--b--c", GameAssets.replaceAll("a-b-c", "-", "--"));
	}

	@Test
	public void fullCurveCacheStillReturnsCachedPairs() {
		GameAssets assets = new GameAssets();
		GameAssets.curveCount = 0;
		for (int c = 0; c < GameAssets.curveCache.length; c++)
			assertEquals(c, assets.tessellateCurve(c, 10, GameEngine.vars[37]));
		assertEquals(7, assets.tessellateCurve(7, 10, GameEngine.vars[37]));
	}

	/** The real fonts give code 32 no glyph, so this font's direct entry for 32 names glyph 0. */
	@Test
	public void spaceUsesItsDirectEntry() {
		byte[] font = new byte[204 + 6];
		font[2] = 7; // width of codes without a glyph
		font[6] = (byte) 204; // glyph records follow the direct table (no searched entries)
		for (int i = 14; i < 204; i++)
			font[i] = (byte) 0xFF;
		font[204] = 3; // glyph 0: width 3
		byte[][] saved = GameAssets.fontData;
		GameAssets.fontData = new byte[][] { font };
		try {
			assertEquals(3 + 1, GameAssets.stringWidth(0, " "));
		} finally {
			GameAssets.fontData = saved;
		}
	}

	@Test
	public void lineAfterBreakIsNotCutAtSpaceBeforeIt() {
		new GameAssets();
		String[] lines = (String[]) GameAssets.wrapTaggedText(0,
				new String[] { "ab cd<BR>abcdefghijklmnopqrstuvwxyz" }, 100)[0];
		assertEquals("ab cd", lines[0]);
		assertTrue(lines[1], lines[1].startsWith("abcdefghij"));
	}

	/** Sprite 67 stands mirrored to sprite 66 (centred on x 40): centred on x 240 - 40. */
	@Test
	public void titleSpritesAreMirrored() {
		if (DeviceFactory.getDevice() == null)
			DeviceFactory.setDevice(new J2SEDevice());
		GameEngine engine = new GameEngine(null);
		engine.assets = new GameAssets();
		final List drawn = new ArrayList();
		Graphics g = new Graphics() {
			int[] clip = new int[4];

			public void setClip(int x, int y, int w, int h) {
				clip = new int[] { x, y, w, h };
			}

			public void drawImage(Image img, int x, int y, int anchor) {
				drawn.add(clip);
			}

			public void setColor(int c) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}
		};
		new GameScreen(engine, null, 10).paint(g);
		int[] s = GameAssets.spriteInfo[67];
		int[] expected = { 200 - s[3] / 2 + s[5], 293 - s[4] + s[6], s[3], s[4] };
		boolean found = false;
		for (int i = 0; i < drawn.size(); i++)
			found |= Arrays.equals(expected, (int[]) drawn.get(i));
		assertTrue(found);
	}
}
