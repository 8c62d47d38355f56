/*
 * Drives MainActivity's splash under Robolectric. Each test launches the activity, points its
 * update check at a local HTTP server that serves a temp folder, and checks what follows from the
 * answer: the game starting, a download prompt, archives being unpacked, or a network dialog.
 * Helpers run the main looper until a dialog or a started activity appears. The last tests cover
 * the back key finishing held activities and crashes being passed on to the earlier handler.
 */
package com.ixvolia.toygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jinketang.goodgo.com.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Rule
	public TemporaryFolder m_cTmp = new TemporaryFolder();
	private UpdateServer m_cServer;

	@After
	public void stopServer()
	{
		// Tests that start no server leave this null.
		if (m_cServer != null)
			m_cServer.stop();
	}

	/** Starts MainActivity as the launcher does and waits until it has unpacked its assets. */
	private MainActivity launch() throws Exception
	{
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		// Passing false leaves the main looper paused, so the queued update check has not run when
		// launch returns. checkUpdateAt relies on this to rewrite android_version first.
		Looping.waitFor(() -> a.m_cHandler.hasMessages(MainActivity.MSG_CHECK_FOR_UPDATE), false);
		return a;
	}

	/**
	 * Launches with the update check pointed at a local server of the folder, which answers with
	 * the given text (%1$s: the server's address).
	 */
	private MainActivity checkUpdate(File folder, String strAnswer) throws Exception
	{
		m_cServer = new UpdateServer(folder, 0);
		String strBase = "http://127.0.0.1:" + m_cServer.getPort() + "/";
		Files.write(new File(folder, "check").toPath(), String.format(strAnswer, strBase).getBytes(StandardCharsets.UTF_8));
		return checkUpdateAt(strBase + "check");
	}

	private MainActivity checkUpdateAt(String strUrl) throws Exception
	{
		MainActivity a = launch();
		// This is written after launch but before the main looper runs, so the update check reads
		// this URL from android_version.
		Utils.writeFileByLines(a.m_strResDir + "android_version", strUrl, false);
		return a;
	}

	private static AlertDialog waitForDialog(String strTitle) throws Exception
	{
		// Runs the main looper until the latest dialog is both showing and has the given title, so
		// an older dialog from an earlier step cannot satisfy the wait.
		Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && strTitle.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void clickOk(AlertDialog d)
	{
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted, such as starting or finishing activities, before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent waitForStart(Activity a) throws Exception
	{
		// Peeking leaves the intent in place, so the getNextStartedActivity that follows takes it
		// off.
		Looping.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void launchShowsSplashAndUnpacksAssets() throws Exception
	{
		MainActivity a = launch();
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNotNull(a.findViewById(R.id.progressBar1));
		// The resource folder is a "toygochess" folder beside the app's files folder, and
		// m_strResDir ends with a slash.
		File resDir = new File(a.getFilesDir().getParent(), "toygochess");
		assertEquals(resDir.getPath() + "/", a.m_strResDir);
		for (String strName : new String[] { "date", "temp.dat", "version", "android_version", "schoollogo.png" })
			assertTrue(strName, new File(resDir, strName).isFile());
		// readFileString ends every line it returns with "\n", hence the trailing newline.
		assertEquals("1.0.0\n", Utils.readFileString(a.m_strResDir + "version"));
	}

	@Test
	public void shortAnswerStartsTheGame() throws Exception
	{
		MainActivity a = checkUpdate(m_cTmp.newFolder(), "1.0.0\n");
		Intent intent = waitForStart(a);
		assertEquals(ToyGame.class.getName(), intent.getComponent().getClassName());
		assertEquals("toygochess", intent.getStringExtra("ProjName"));
		assertEquals(a.m_strResDir, intent.getStringExtra("ResDir"));
		assertEquals("res", intent.getStringExtra("AssetDir"));
		// The default given here is false, so the assertion passes only if the flag was sent as
		// true.
		assertTrue(intent.getBooleanExtra("ExtractFile", false));
		ProgressBar bar = a.findViewById(R.id.progressBar1);
		// A full bar shows the splash ran to its end before it started the game.
		assertEquals(bar.getMax(), bar.getProgress());
	}

	@Test
	public void newVersionAnswerAsksForTheDownloadPage() throws Exception
	{
		MainActivity a = checkUpdate(m_cTmp.newFolder(), "http://new\n");
		AlertDialog d = waitForDialog("版本更新");
		assertEquals("您客户端版本过低请重新下载!", shadowOf(d).getMessage().toString());
		clickOk(d);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(a.isFinishing());
		// Null means only the browser intent was started, not the game.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void listedArchivesAreDownloadedAndUnpackedBeforeTheGame() throws Exception
	{
		File folder = m_cTmp.newFolder();
		// The "../outside.txt" entry would land beside the resource folder if it were unpacked
		// under its own name; the last assertion checks that it was not.
		zip(new File(folder, "pack1.zip"), "scene/level1.txt", "../outside.txt");
		zip(new File(folder, "pack2.zip"), "config.txt");
		MainActivity a = checkUpdate(folder, "%1$spack1.zip\n%1$spack2.zip\n");
		Intent intent = waitForStart(a);
		assertEquals(ToyGame.class.getName(), intent.getComponent().getClassName());
		File resDir = new File(a.m_strResDir);
		assertTrue(new File(resDir, "pack1.zip").isFile());
		assertTrue(new File(resDir, "pack2.zip").isFile());
		// Each entry written by zip holds its own name plus "\n", so the content shows which entry
		// landed where.
		assertEquals("scene/level1.txt\n", Utils.readFileString(a.m_strResDir + "scene/level1.txt"));
		assertEquals("config.txt\n", Utils.readFileString(a.m_strResDir + "config.txt"));
		assertFalse(new File(resDir.getParentFile(), "outside.txt").exists());
		ImageView img = a.findViewById(R.id.imageView2);
		// The image has switched to update_jy after archives were downloaded.
		assertEquals(R.drawable.update_jy, shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	private static void zip(File file, String... entries) throws Exception
	{
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file)))
		{
			for (String strEntry : entries)
			{
				zos.putNextEntry(new ZipEntry(strEntry));
				zos.write((strEntry + "\n").getBytes());
				zos.closeEntry();
			}
		}
	}

	@Test
	public void networkFailureAsksToRestart() throws Exception
	{
		// update server unreachable
		UpdateServer closed = new UpdateServer(m_cTmp.newFolder(), 0);
		// Stopping the server at once leaves its port with nothing listening, so connecting to it
		// fails.
		closed.stop();
		MainActivity a = checkUpdateAt("http://127.0.0.1:" + closed.getPort() + "/check");
		AlertDialog d = waitForDialog("网络提示");
		assertEquals("网络异常请重新启动程序!", shadowOf(d).getMessage().toString());
		clickOk(d);
		assertTrue(a.isFinishing());

		// a listed archive that the server does not have
		a = checkUpdate(m_cTmp.newFolder(), "%smissing-archive.zip\n");
		d = waitForDialog("网络提示");
		waitForStart(a);  // the splash runs to its end: an empty download sets no progress maximum
		d.dismiss();

		// the connection drops halfway through an archive, which is then not unpacked
		File archive = new File(m_cTmp.newFolder(), "pack.zip");
		zip(archive, "a.txt", "b.txt", "c.txt");
		// The URL points at the one-shot socket from dropHalfway, not at the update server's
		// folder.
		a = checkUpdate(m_cTmp.newFolder(), dropHalfway(archive) + "\n");
		waitForDialog("网络提示");
		waitForStart(a);
	}

	/** Answers one request with the first half of the file, under the whole file's length, then drops the connection. */
	private static String dropHalfway(File file) throws Exception
	{
		// Port 0 lets the system choose a free port on the loopback interface, read back later by
		// getLocalPort; the backlog is 1.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		byte[] body = Files.readAllBytes(file.toPath());
		new Thread(() -> {
			// Both resources close when the block ends, which drops the connection after half the
			// body has been sent.
			try (ServerSocket s = server; Socket c = s.accept())
			{
				BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
				// Reads request lines up to the blank line that ends the headers; the request
				// itself is ignored.
				while (!r.readLine().isEmpty())
					;
				OutputStream os = c.getOutputStream();
				// Announces the full length but sends only half, so a client that reads up to
				// Content-Length sees the stream end early. For example, a 300-byte archive sends
				// 150 bytes.
				os.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
				os.write(body, 0, body.length / 2);
			} catch (Exception e)
			{
			}
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/" + file.getName();
	}

	@Test
	public void corruptArchiveAsksToRestartInsteadOfStartingTheGame() throws Exception
	{
		File folder = m_cTmp.newFolder();
		// The bytes are not a zip, so unpacking fails after the download itself succeeds.
		Files.write(new File(folder, "pack1.zip").toPath(), "not a zip".getBytes());
		MainActivity a = checkUpdate(folder, "%1$spack1.zip\n");
		waitForDialog("网络提示");
		// Null confirms that this failure keeps the game from starting, unlike the network cases
		// above.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void backKeyFinishesEveryHeldActivity() throws Exception
	{
		Activity earlier = Robolectric.buildActivity(Activity.class).create().get();
		SysApplication.getInstance().addActivity(earlier);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(earlier.isFinishing());  // MainActivity clears the activities before it
		Activity later = Robolectric.buildActivity(Activity.class).create().get();
		// This activity is added after MainActivity, so only the back key can finish it.
		SysApplication.getInstance().addActivity(later);
		assertFalse(a.isFinishing());
		// Finishing 'later' as well shows the key ends every activity still held, not just
		// MainActivity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertTrue(later.isFinishing());
	}

	@Test
	public void crashReachesTheCrashHandlerAndThePreviousHandler() throws Exception
	{
		Thread.UncaughtExceptionHandler cOriginal = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] caught = new Throwable[1];
		// The recording handler is installed first, so MainActivity's crash handler keeps it as
		// the one to pass crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> caught[0] = e);
		try
		{
			// Only create is run; the next assertion shows that the crash handler is installed at
			// that step.
			Robolectric.buildActivity(MainActivity.class).create();
			assertSame(ExceptionCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
			RuntimeException crash = new RuntimeException("crash");
			Thread t = new Thread(() -> { throw crash; });
			t.start();
			// The uncaught handler runs on the dying thread before it ends, so caught[0] is
			// already set once join returns.
			t.join();
			assertSame(crash, caught[0]);
		} finally
		{
			// Restoring the original handler keeps the recording handler from catching crashes in
			// later tests.
			Thread.setDefaultUncaughtExceptionHandler(cOriginal);
		}
	}
}
