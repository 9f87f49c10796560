import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the engine on GameScreen, quits, and is the client of the strip shop (JAD
 * property Shop-URL) and the extra link (JAD property Extra-URL).
 */
public class SnoopyRedBaron extends MIDlet {

	private GameEngine engine;

	/**
	 * [1] status of the current request: 1 running, 3 done, 4 failed, 5 stopped after the cancel
	 * asked in [10]; [2] id of the current request; [8] start time (set by GameScreen).
	 */
	public int[] netState = new int[11];
	/**
	 * Serial number of the request whose reply is awaited, and of the request the held reply
	 * belongs to.
	 */
	public int currentRequest;
	public int completedRequest;
	private byte[] reply;
	private HttpConnection connection;

	/**
	 * Builds the engine once, loads the settings, the assets and image group 0 (fonts and window
	 * sprites), shows the canvas and starts GameScreen at level 0.
	 */
	protected void startApp() {
		if (engine != null)
			return;
		engine = new GameEngine(this);
		engine.loadFile("redGMD");
		engine.assets = new GameAssets();
		engine.assets.loadImages(0);
		engine.hasShop = getAppProperty("Shop-URL") != null;
		engine.hasExtraLink = getAppProperty("Extra-URL") != null;
		Display.getDisplay(this).setCurrent(engine);
		engine.startScene(0, 0);
	}

	protected void pauseApp() {
	}

	/**
	 * Releases the screen, stops the tick thread and ends the MIDlet.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			engine.screen.release();
		} catch (Exception e) {
		}
		GameEngine.exiting = true;
		notifyDestroyed();
	}

	/**
	 * HTTP GET of Shop-URL?request=id&p0=..&p1=.. on its own thread. Request 10 opens the session
	 * and its body is not read; any other reply body is held for fetchResult.
	 */
	public synchronized void sendRequest(int id, String[] params) {
		String url = getAppProperty("Shop-URL") + "?request=" + id;
		if (params != null)
			for (int i = 0; i < params.length; i++)
				url += "&p" + i + "=" + params[i];
		final int serial = ++currentRequest;
		final String address = url;
		final boolean readBody = id != 10;
		netState[1] = 1;
		netState[2] = id;
		new Thread() {
			public void run() {
				fetch(serial, address, readBody);
			}
		}.start();
		new Thread() {
			public void run() {
				watchCancel(serial);
			}
		}.start();
	}

	/**
	 * A cancel asked through netState[10] stops the request at once (status 5), also while fetch
	 * still waits on the network: the connection is closed, and fetch's late end changes nothing
	 * once GameScreen has dropped the request.
	 */
	private void watchCancel(int serial) {
		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			synchronized (this) {
				if (serial != currentRequest || netState[1] != 1)
					return;
				if (netState[10] != 0) {
					netState[1] = 5;
					try {
						connection.close();
					} catch (Exception e) {
					}
					connection = null;
					return;
				}
			}
		}
	}

	/**
	 * The worker of sendRequest. Only the request still current sets netState and keeps its reply.
	 */
	private void fetch(int serial, String url, boolean readBody) {
		HttpConnection c = null;
		InputStream in = null;
		byte[] data = null;
		boolean ok = false;
		try {
			c = (HttpConnection) Connector.open(url);
			synchronized (this) {
				if (serial == currentRequest)
					connection = c;
			}
			c.setRequestMethod(HttpConnection.GET);
			if (c.getResponseCode() == HttpConnection.HTTP_OK) {
				if (readBody) {
					in = c.openInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int n;
					while (netState[10] == 0 && (n = in.read(buffer)) != -1)
						out.write(buffer, 0, n);
					data = out.toByteArray();
				}
				ok = true;
			}
		} catch (Exception e) {
		}
		try {
			in.close();
		} catch (Exception e) {
		}
		try {
			c.close();
		} catch (Exception e) {
		}
		synchronized (this) {
			if (serial != currentRequest)
				return;
			connection = null;
			if (netState[10] != 0) {
				netState[1] = 5;
			} else if (ok) {
				reply = data;
				completedRequest = serial;
				netState[1] = 3;
			} else
				netState[1] = 4;
		}
	}

	/**
	 * Hands over the held reply bytes (null for request 10) and lets them go.
	 */
	public synchronized Object fetchResult() {
		Object result = reply;
		reply = null;
		return result;
	}

	/**
	 * Drops the current request: a reply still coming is no longer current, so it is dropped.
	 */
	public synchronized void cancelRequest() {
		currentRequest++;
		reply = null;
		netState[1] = 0;
		try {
			connection.close();
		} catch (Exception e) {
		}
		connection = null;
	}

	/**
	 * Cancels as cancelRequest does; with clearState every netState slot also returns to 0, a
	 * cancel still asked included.
	 */
	public synchronized void resetConnection(boolean clearState) {
		cancelRequest();
		if (clearState)
			for (int i = 0; i < netState.length; i++)
				netState[i] = 0;
	}

	/**
	 * Opens GameScreen's dialog 58, which asks before following the extra link.
	 */
	public void openExtraItem() {
		((GameScreen) engine.screen).changeState(58, false);
	}

	/**
	 * Yes of dialog 58: asks the device to open Extra-URL, then returns to the main menu, as No
	 * does.
	 */
	public void confirmExtraItem() {
		try {
			platformRequest(getAppProperty("Extra-URL"));
		} catch (Exception e) {
		}
		((GameScreen) engine.screen).changeState(30, true);
	}
}
