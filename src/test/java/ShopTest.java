import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The shop played through the MIDlet started headless, against the stand-in stubs/ShopServer
 * started here on a free port. The game finds it through the JAD's Shop-URL, as it always does:
 * the headless start is given a copy of game.jad whose Shop-URL names that port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	private static int port;
	private static Process server;
	private static SnoopyRedBaron midlet;
	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		startServer();
		List<String> jad = new ArrayList<String>();
		for (String line : Files.readAllLines(new File("game.jad").toPath(), StandardCharsets.UTF_8))
			jad.add(line.startsWith("Shop-URL:") ? "Shop-URL: http://localhost:" + port + "/strips" : line);
		File jadFile = File.createTempFile("shop", ".jad");
		jadFile.deleteOnExit();
		Files.write(jadFile.toPath(), jad, StandardCharsets.UTF_8);

		// Ends the tick thread of an engine an earlier test class may have left running.
		GameEngine.exiting = true;
		Thread.sleep(300);
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
				"SnoopyRedBaron", "--propertiesjad", jadFile.getPath() });
		for (int i = 0; i < 100 && engine == null; i++) {
			Thread.sleep(100);
			midlet = (SnoopyRedBaron) MIDletBridge.getCurrentMIDlet();
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameEngine)
				engine = (GameEngine) Display.getDisplay(midlet).getCurrent();
		}
		assertNotNull(engine);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (midlet != null)
			midlet.destroyApp(true);
		if (server != null)
			server.destroyForcibly();
		Thread.sleep(300);
	}

	/** java stubs/ShopServer.java port, as README starts it; returns once it listens. */
	private static void startServer() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/ShopServer.java", Integer.toString(port))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		do
			line = out.readLine();
		while (line != null && !line.startsWith("ShopServer"));
		assertNotNull("stand-in did not start", line);
	}

	private static void press(int keyCode, int ms) throws Exception {
		engine.keyPressed(keyCode);
		Thread.sleep(ms);
		engine.keyReleased(keyCode);
		Thread.sleep(150);
	}

	private static void press(int keyCode) throws Exception {
		press(keyCode, 150);
	}

	/** Waits up to 5 s for the soft-key labels (otherText indices, -1 for none). */
	private static void waitLabels(int left, int right) throws Exception {
		for (int i = 0; i < 50 && !labels(left, right); i++)
			Thread.sleep(100);
		String netState = "netState " + Arrays.toString(midlet.netState);
		assertSame(netState, left < 0 ? null : GameAssets.otherText[left], engine.leftLabel);
		assertSame(netState, right < 0 ? null : GameAssets.otherText[right], engine.rightLabel);
	}

	private static boolean labels(int left, int right) {
		return engine.leftLabel == (left < 0 ? null : GameAssets.otherText[left])
				&& engine.rightLabel == (right < 0 ? null : GameAssets.otherText[right]);
	}

	/** The engine's paint into an image, also saved as /tmp/shop-name.png to look at. */
	private static int[] shot(String name) throws Exception {
		Image image = Image.createImage(240, 320);
		engine.paint(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		BufferedImage png = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		png.setRGB(0, 0, 240, 320, rgb, 0, 240);
		ImageIO.write(png, "png", new File("/tmp/shop-" + name + ".png"));
		return rgb;
	}

	/** From the start to the main menu, then down to its second entry, the shop. */
	private static void openShop() throws Exception {
		int fire = engine.getKeyCode(Canvas.FIRE);
		for (int i = 0; i < 60 && !labels(176, 177); i++)
			press(fire, 300);
		waitLabels(176, 177);
		press(engine.getKeyCode(Canvas.DOWN));
		press(-6);
		waitLabels(176, 177);
	}

	@Test
	public void a_buyAndShowStrips() throws Exception {
		openShop();
		shot("1-shop");
		// Too few coins: dialog 52 says so, OK returns to the shop.
		assertEquals(0, GameEngine.vars[41]);
		press(-6);
		waitLabels(182, -1);
		shot("2-few-coins");
		press(-6);
		waitLabels(176, 177);
		// NUM0 NUM9 NUM9 NUM0 NUM2 is the game's own way to add 1000 coins; twice.
		for (int n = 0; n < 2; n++) {
			press(Canvas.KEY_NUM0);
			press(Canvas.KEY_NUM9);
			press(Canvas.KEY_NUM9);
			press(Canvas.KEY_NUM0);
			press(Canvas.KEY_NUM2);
		}
		assertEquals(2000, GameEngine.vars[41]);
		shot("3-shop-2000");
		// The paid choice: a strip comes, 1000 coins are taken.
		press(-6);
		waitLabels(-1, 177);
		int[] start = shot("4-strip");
		assertEquals(1000, GameEngine.vars[41]);
		assertEquals(0, GameEngine.vars[38]);
		assertEquals(0, GameEngine.vars[39]);
		assertEquals(3, engine.downloadedImages.length);
		// Right scrolls the strip, left scrolls it back to its start.
		press(engine.getKeyCode(Canvas.RIGHT), 1000);
		assertFalse(sameStrip(start, shot("5-scrolled")));
		press(engine.getKeyCode(Canvas.LEFT), 1500);
		assertTrue(sameStrip(start, shot("6-scrolled-back")));
		// Back returns to the shop; the free choice shows the same strip again at no cost.
		press(-7);
		waitLabels(176, 177);
		press(engine.getKeyCode(Canvas.RIGHT));
		shot("7-shop-free");
		press(-6);
		waitLabels(-1, 177);
		shot("8-strip-again");
		assertEquals(1000, GameEngine.vars[41]);
		assertEquals(0, GameEngine.vars[38]);
		assertEquals(3, engine.downloadedImages.length);
		press(-7);
		waitLabels(176, 177);
		// Coins and strip ids were saved.
		GameEngine.vars[41] = GameEngine.vars[38] = GameEngine.vars[39] = 99;
		engine.loadFile("redGMD");
		assertEquals(1000, GameEngine.vars[41]);
		assertEquals(0, GameEngine.vars[38]);
		assertEquals(0, GameEngine.vars[39]);
	}

	/** Whether the strip's rows (y 40..220, above the arrows) look the same in both shots. */
	private static boolean sameStrip(int[] a, int[] b) {
		for (int i = 40 * 240; i < 220 * 240; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	/**
	 * Cancel while the server does not answer (the stand-in paused) returns to the shop; with the
	 * stand-in stopped, dialog 50 offers a retry, which downloads once it runs again.
	 */
	@Test
	public void b_cancelAndFailure() throws Exception {
		waitLabels(176, 177);
		signal("STOP");
		press(-6);
		waitLabels(-1, 185);
		shot("9-connecting");
		press(-7);
		waitLabels(176, 177);
		signal("CONT");
		assertEquals(1000, GameEngine.vars[41]);

		server.destroy();
		server.waitFor();
		press(-6);
		waitLabels(184, 185);
		shot("10-failed");
		startServer();
		press(-6);
		waitLabels(-1, 177);
		shot("11-retried");
		assertEquals(0, GameEngine.vars[41]);
		assertEquals(1, GameEngine.vars[38]);
		assertEquals(1, GameEngine.vars[39]);
	}

	private static void signal(String name) throws Exception {
		new ProcessBuilder("kill", "-" + name, Long.toString(server.pid())).start().waitFor();
	}
}
