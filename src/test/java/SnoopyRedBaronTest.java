import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet started headless in MicroEmulator, as README's headless command starts it, with keys
 * fed to its canvas. The start runs first, on a fresh record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SnoopyRedBaronTest {

	private static GameEngine engine;

	@BeforeClass
	public static void startHeadless() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
				"SnoopyRedBaron", "--propertiesjad", "game.jad" });
		for (int i = 0; i < 100 && engine == null; i++) {
			Thread.sleep(100);
			engine = (GameEngine) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
	}

	private static void press(int keyCode) throws Exception {
		engine.keyPressed(keyCode);
		Thread.sleep(300);
	}

	/** Fire through splash, language, title and sound question until the main menu's labels show. */
	@Test
	public void a_startReachesMainMenu() throws Exception {
		assertNotNull("no text: resources missing", GameAssets.otherText);
		int fire = engine.getKeyCode(Canvas.FIRE);
		for (int i = 0; i < 60 && !(engine.leftLabel == GameAssets.otherText[176]
				&& engine.rightLabel == GameAssets.otherText[177]); i++) {
			press(fire);
			engine.keyReleased(fire);
		}
		assertEquals(1, GameEngine.vars[53]);
		assertSame(GameAssets.otherText[176], engine.leftLabel);
		assertSame(GameAssets.otherText[177], engine.rightLabel);
	}

	@Test
	public void b_keyBits() throws Exception {
		press(Canvas.KEY_NUM5);
		assertEquals(0x2000, GameEngine.vars[6]);
		engine.keyReleased(Canvas.KEY_NUM5);
		press(-6);
		assertEquals(0x20, GameEngine.vars[6]);
		engine.keyReleased(-6);
		press(-7);
		assertEquals(0x40, GameEngine.vars[6]);
		engine.keyReleased(-7);
	}

	/** '#' toggles vibration and saves "redGMD"; loading it brings the saved value back. */
	@Test
	public void c_settingSavedAndLoaded() throws Exception {
		int before = GameEngine.vars[19];
		// Keys count only once the splash has passed.
		for (int i = 0; i < 30 && GameEngine.vars[19] == before; i++) {
			press(Canvas.KEY_POUND);
			engine.keyReleased(Canvas.KEY_POUND);
		}
		int saved = GameEngine.vars[19];
		assertEquals(1 - before, saved);
		GameEngine.vars[19] = before;
		GameEngine.vars[47] = 3;
		engine.loadFile("redGMD");
		assertEquals(saved, GameEngine.vars[19]);
		// The lesson picked from the list outlives the load, so the list reopens after the lesson.
		assertEquals(3, GameEngine.vars[47]);
		GameEngine.vars[47] = -1;
	}

	@Test
	public void d_soundStopPauseResume() {
		GameEngine.vars[18] = 1;
		engine.playSound(3, true);
		assertEquals(3, GameEngine.vars[29]);
		engine.playSound(-2);
		assertEquals(-1, GameEngine.vars[29]);
		assertEquals(3, GameEngine.vars[30]);
		engine.playSound(-3);
		assertEquals(3, GameEngine.vars[29]);
		assertEquals(-1, GameEngine.vars[30]);
		engine.playSound(-1);
		assertEquals(-1, GameEngine.vars[29]);
	}
}
