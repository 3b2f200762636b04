/*
 * Runs the game server as a separate JVM on a free loopback port, using a temporary copy of its
 * data, and sends the app's HTTP through it as a proxy. A daemon thread collects every line the
 * server prints into requests; heard and heardTimes search those lines to check what the app asked
 * for. Before launching the app, a test may write diff.json into the data directory to shape the
 * server's update answer. After each test, noDiff deletes that file and restores the proxy port,
 * which some tests point at other sockets. The tests cover bundle download, update merging, coin
 * balance changes and relaunching while the download thread lives on.
 */
package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.draviria.talkinganimals.constants.CONSTANTS;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the game server stand-in on loopback and points the app's HTTP at it.
 */
public class ServerTest extends AppTestCase {

	/**
	 * Shared by all tests: started once in startServer and destroyed in stopServer.
	 */
	private static Process server;
	private static int port;
	private static File data;
	/**
	 * Filled by the reader thread while test threads read it, so it must be safe to iterate during
	 * writes.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		// Tests write files into the data directory (diff.json, a bunny bundle), so they work on a
		// copy and leave server.dir unchanged.
		data = Files.createTempDirectory("server-data").toFile();
		copy(new File(System.getProperty("server.dir"), "data").toPath(), data.toPath());
		// Binding port 0 makes the OS choose a free port; the socket is closed at once so the
		// server can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Starts the server source file directly with the running JDK's java launcher, passing the
		// port and the data directory.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				new File(System.getProperty("server.dir"), "GameServer.java").getPath(), Integer.toString(port), data.getPath())
				.redirectErrorStream(true).start();
		// Draining the output keeps the server from blocking on a full pipe and records each line
		// it prints.
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
				String line;
				while ((line = out.readLine()) != null) {
					requests.add(line);
				}
			} catch (IOException e) {
				// the server ended
			}
		});
		// A daemon thread does not keep the test JVM alive after the server ends.
		reader.setDaemon(true);
		reader.start();
		// Polls for up to 30 seconds, one connection attempt every 100 ms, until the server
		// accepts connections.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the server did not start: " + requests);
				}
				Thread.sleep(100);
			}
		}
		// Java's URL connections read these properties, so the app's http requests to any host
		// reach the local server as proxy requests.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	@AfterClass
	public static void stopServer() {
		// Cleared so later test classes connect directly again.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.destroy();
	}

	@After
	public void noDiff() {
		// Without a diff the server gives its plain answer, which noDiffChangesNothing relies on.
		new File(data, "diff.json").delete();
		// Some tests point the proxy at a closed or stalling socket; this puts it back on the real
		// server.
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	private void diff(String json) throws IOException {
		// Tests call this before launch() so the app's first update check gets this JSON.
		Files.write(new File(data, "diff.json").toPath(), json.getBytes("UTF-8"));
	}

	private boolean heard(String text) {
		return heardTimes(text) > 0;
	}

	/**
	 * A substring match, so "ucb_id=7" would also count a line that contains "ucb_id=70".
	 */
	private int heardTimes(String text) {
		int times = 0;
		for (String request : requests) {
			if (request.contains(text)) {
				times++;
			}
		}
		return times;
	}

	private void selectPuppyInTheInventory() {
		launchPastTutorial();
		selectPuppy();
	}

	private void selectPuppy() {
		// Marks puppy as purchased so the inventory lists it, then touches the inventory button.
		DataManager.setPurchased(DataManager.getBundleByName("puppy"));
		touch(activity.findViewById(R.id.inventory), MotionEvent.ACTION_UP, 1, 1);
		waitFor("the inventory", () -> top() instanceof Shop);
		ScrollView items = (ScrollView) top().findViewById(R.id.inventory_items);
		waitFor("the rows", () -> items.getChildCount() > 0);
		// Clicks the second row's button; the test then treats the opening of a ShopPreview as the
		// start of the download.
		ShopTest.rows((Shop) top(), R.id.inventory_items).get(1).performClick();
		waitFor("the download", () -> opened.get(opened.size() - 1) instanceof ShopPreview);
	}

	@Test
	public void anOwnedBundleIsDownloadedUnzippedAndSwitchedTo() {
		selectPuppyInTheInventory();
		ImageView background = (ImageView) activity.findViewById(R.id.animation_background);
		// Kept so the switch can be detected later by a change in the drawable's identity.
		android.graphics.drawable.Drawable kittys = background.getDrawable();
		assertEquals("Downloading...", ((android.widget.TextView) opened.get(opened.size() - 1).findViewById(R.id.shop_preview_text)).getText().toString());
		waitFor("the bundle screen", () -> top() == activity && TalkingAnimalsActivity.mDownloadDialog != null
				&& TalkingAnimalsActivity.mDownloadDialog.isShowing());
		assertTrue(ShadowToast.showedToast("Download succeeded"));
		assertTrue(new File(CONSTANTS.EXTERNAL_STORAGE_PATH, "bundles/puppy/puppy.mp4").exists());
		// The downloaded zip is removed once it has been unpacked into bundles/puppy.
		assertFalse(new File(CONSTANTS.EXTERNAL_STORAGE_PATH, "puppy_main_assets.zip").exists());
		assertTrue(DataManager.getBundleByName("puppy").isDownloaded());
		assertEquals("puppy", DataManager.getActiveBundle().getName());
		assertEquals(800, activity.findViewById(R.id.animation_container).getHeight());
		// The background image changes only after the active bundle switches to puppy.
		waitFor("the puppy's background", () -> background.getDrawable() != kittys);
		assertTrue(heard("/events/logevent.php"));
	}

	@Test
	public void withTheServerDownTheDownloadFails() throws Exception {
		// The socket is closed at once, so nothing listens on that port and every connection is
		// refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		}
		selectPuppyInTheInventory();
		waitFor("the failure", () -> ShadowToast.showedToast("Download failed"));
		assertFalse(DataManager.getBundleByName("puppy").isDownloaded());
	}

	@Test
	public void aServerThatStallsMidDownloadFailsIt() throws Exception {
		List<Socket> held = new CopyOnWriteArrayList<Socket>();
		// A fake server: for each connection it sends headers promising 100000 bytes, then only
		// "PK", and never sends more. The download must fail while waiting for the rest. Accepted
		// sockets are kept in held and closed in finally. Closing stalling makes accept throw,
		// which ends the answering thread.
		try (ServerSocket stalling = new ServerSocket(0)) {
			Thread answers = new Thread(() -> {
				try {
					while (true) {
						Socket socket = stalling.accept();
						held.add(socket);
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nPK".getBytes("US-ASCII"));
					}
				} catch (IOException e) {
					// the test is over
				}
			});
			answers.setDaemon(true);
			answers.start();
			System.setProperty("http.proxyPort", Integer.toString(stalling.getLocalPort()));
			selectPuppyInTheInventory();
			waitFor("the failure", () -> ShadowToast.showedToast("Download failed"));
			assertFalse(DataManager.getBundleByName("puppy").isDownloaded());
		} finally {
			for (Socket socket : held) {
				socket.close();
			}
		}
	}

	@Test
	public void anUpdateIsMergedAndQueuesAPreviewDownload() throws Exception {
		JSONObject app = new JSONObject(Utility_read(R.raw.app_data)).getJSONObject("app_data");
		// Round-tripping through toString copies puppy's entry, so the puts that make bunny
		// (display_order 3, asset_version 1) leave the puppy object used below unchanged.
		JSONObject bunny = new JSONObject(app.getJSONArray("bundle_group").getJSONObject(1).toString())
				.put("name", "bunny").put("display_order", 3).put("asset_version", 1);
		new File(data, "bundles/bunny").mkdirs();
		// Gives the server a preview image for bunny, copied from puppy's.
		Files.copy(new File(data, "bundles/puppy/puppy_preview.png").toPath(), new File(data, "bundles/bunny/bunny_preview.png").toPath());
		JSONObject puppy = app.getJSONArray("bundle_group").getJSONObject(1).put("asset_version", 2);
		// The diff raises global_version to 2, adds bunny, raises puppy's asset_version to 2 and
		// sets daily_bonus_value to 30.
		diff("{\"global_version\": 2, \"bundle_group\": [" + bunny + ", " + puppy + "],"
				+ " \"game_param\": [{\"name\": \"daily_bonus_value\", \"value\": 30}]}");
		launch();
		// Both previews must be downloaded and the pending update list must be empty before the
		// merged data is checked.
		waitFor("the previews", () -> new File(CONSTANTS.EXTERNAL_STORAGE_PATH, "bundles/puppy/puppy_preview.png").exists()
				&& new File(CONSTANTS.EXTERNAL_STORAGE_PATH, "bundles/bunny/bunny_preview.png").exists()
				&& DataManager.getUserDataJSONString().contains("\"pending_bundle_updates\":[]"));
		assertNotNull(DataManager.getBundleByName("bunny"));
		assertEquals(30, DataManager.getDailyBonusValue());
		JSONObject saved = savedAppData();
		assertEquals(2, saved.getJSONObject("app_data").getInt("global_version"));
		assertTrue(saved.getJSONObject("app_data").getJSONArray("bundle_group").toString().contains("bunny"));
	}

	/** The storage goes while the app is away: back in it, the alert's OK finishes the screen. */
	private void finishOnTheStorageAlert() {
		launchPastTutorial();
		// Storage is removed after launch; the pause and resume pair makes the screen check
		// storage again and show the alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		controller.pause();
		controller.resume();
		// The alert's neutral button is its OK, which finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor("the screen to finish", () -> activity.isFinishing());
		closeScreens();
		// Storage is mounted again so the next launch can proceed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void launchToTheButtons() {
		launch();
		waitFor("the buttons", () -> activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
	}

	@Test
	public void startedAgainAfterTheDownloadThreadEndedTheUpdatesPreviewArrives() throws Exception {
		finishOnTheStorageAlert();
		// Each poll advances the clock by 1000 ms until the static download thread left by the
		// finished screen has ended.
		waitFor("the download thread to quit", () -> {
			advance(1000);
			return !TalkingAnimalsActivity.downloadThread.isAlive();
		});
		JSONObject app = new JSONObject(Utility_read(R.raw.app_data)).getJSONObject("app_data");
		// Only puppy's asset_version rises, to 2; with its preview deleted, the relaunched app
		// must start a new download to fetch it.
		diff("{\"global_version\": 2, \"bundle_group\": [" + app.getJSONArray("bundle_group").getJSONObject(1).put("asset_version", 2) + "]}");
		File preview = new File(CONSTANTS.EXTERNAL_STORAGE_PATH, "bundles/puppy/puppy_preview.png");
		preview.delete();
		launchToTheButtons();
		waitFor("the puppy's preview", () -> preview.exists());
	}

	@Test
	public void startedAgainAtOnceTheNewScreenKeepsTheDownloadThread() {
		finishOnTheStorageAlert();
		launchToTheButtons();
		// 15 s after the relaunch, the download thread from the finished screen is still alive,
		// and the puppy download below runs on it.
		advance(15000);
		assertTrue(TalkingAnimalsActivity.downloadThread.isAlive());
		selectPuppy();
		waitFor("the puppy", () -> "puppy".equals(DataManager.getActiveBundle().getName()));
		assertTrue(DataManager.getBundleByName("puppy").isDownloaded());
	}

	@Test
	public void noDiffChangesNothing() throws Exception {
		launch();
		// Waits until the app has either asked for the diff or loaded its app data; the sleep
		// gives any late write time to land.
		waitFor("the update", () -> heard("/ta/diff") || DataManager.getAppResources().get("plan") != null);
		Thread.sleep(500);
		JSONObject saved = savedAppData();
		// With no diff, global_version stays 1 and the balance stays at its starting 100.
		assertEquals(1, saved.getJSONObject("app_data").getInt("global_version"));
		assertEquals(100, DataManager.getCoinBalance());
	}

	@Test
	public void aHigherServerBalanceShowsTheCoinJamAndTellsTheServer() throws Exception {
		// The server's 150 against the local 100 gives a coin jam that reports 150 - 100 = 50
		// earned coins, and the new balance is sent back with ucb_id 7.
		diff("{\"ucb_id\": 7, \"coin_balance\": 150, \"daily_bonus\": 0, \"tapjoy_coins\": 0}");
		launch();
		waitFor("the coin jam", () -> top() instanceof Jam);
		assertEquals(Jam.COIN_JAM, top().getIntent().getStringExtra("type"));
		assertEquals("50", top().getIntent().getStringExtra("earned_coins"));
		assertEquals(150, DataManager.getCoinBalance());
		waitFor("update_coins", () -> heard("/ta/users/update_coins") && heard("ucb_id=7"));
	}

	@Test
	public void tapjoyCoinsAndADailyBonusShowBothJams() throws Exception {
		// A daily bonus of 25 and 20 extra coins give 100 + 25 + 20 = 145, with a jam for each on
		// top of the main screen, three screens in all.
		diff("{\"ucb_id\": 8, \"coin_balance\": 0, \"daily_bonus\": 25, \"tapjoy_coins\": 20}");
		launch();
		waitFor("two jams", () -> screens.size() == 3);
		assertEquals(Jam.DAILY_BONUS, top().getIntent().getStringExtra("type"));
		assertEquals(145, DataManager.getCoinBalance());
		top().finish();
		waitFor("the coin jam", () -> screens.size() == 2);
		assertEquals(Jam.COIN_JAM, top().getIntent().getStringExtra("type"));
		assertEquals("20", top().getIntent().getStringExtra("earned_coins"));
		waitFor("update_coins", () -> heard("ucb_id=8"));
		// Counts the diff requests so far; opening and closing the shop then leads to a later
		// check, which must neither add coins again nor open a jam.
		int checks = heardTimes("/ta/diff");
		top().finish();
		waitFor("the main screen", () -> top() == activity);
		touch(activity.findViewById(R.id.shop), MotionEvent.ACTION_UP, 1, 1);
		waitFor("the shop", () -> top() instanceof Shop);
		top().finish();
		waitFor("a later update check", () -> heardTimes("/ta/diff") > checks);
		Thread.sleep(500);
		assertEquals(145, DataManager.getCoinBalance());
		assertEquals(activity, top());
	}

	/** The app rewrites app_data.json from its own threads, so this reads it once a write has ended. */
	private JSONObject savedAppData() {
		// A one-element array lets the lambda hand back the parsed object; a read during a partial
		// write fails to parse, so waitFor tries again.
		JSONObject[] saved = new JSONObject[1];
		waitFor("a whole app_data.json", () -> {
			try {
				saved[0] = new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "app_data.json").toPath()), "UTF-8"));
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return saved[0];
	}

	/**
	 * Reads a raw resource as text; the app's bundled app_data serves as the base for the diffs
	 * built above.
	 */
	private static String Utility_read(int raw) {
		return com.draviria.talkinganimals.utils.Utility.readTextFile(
				org.robolectric.RuntimeEnvironment.getApplication().getResources().openRawResource(raw));
	}
}
