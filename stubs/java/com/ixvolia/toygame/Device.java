/*
 * Stand-in for the phone that runs the app, under Robolectric: it starts the update-server
 * stand-in, opens MainActivity as the launcher does, runs the main looper, brings up each
 * activity that the app starts, gives each SurfaceView its surface and prints what each screen
 * shows as it changes. It stops when no activity is left, or after -Dseconds (default 20).
 * -Dupdate.folder names the folder that the update server serves (default stubs/update).
 */
package com.ixvolia.toygame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import jinketang.goodgo.com.R;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Device
{
	private final List<ActivityController<? extends Activity>> m_lScreens = new ArrayList<>();
	private final List<String> m_lShown = new ArrayList<>();
	private long m_nStart;
	private String m_strFiles = "", m_strDialog = "";

	@Test
	public void run() throws Exception
	{
		File folder = new File(System.getProperty("update.folder", "stubs/update"));
		long nEnd = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 20);
		URL cCheck = new URL(new String(Files.readAllBytes(new File("src/main/assets/res/android_version").toPath())).trim());
		UpdateServer server = new UpdateServer(folder, cCheck.getPort());
		m_nStart = System.currentTimeMillis();
		say("update server: serving " + folder + " at " + cCheck);
		try
		{
			launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
			while (!m_lScreens.isEmpty() && System.currentTimeMillis() < nEnd)
			{
				step();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
			}
			say(m_lScreens.isEmpty() ? "no activity left" : "time is up");
		} finally
		{
			while (!m_lScreens.isEmpty())
				close(m_lScreens.size() - 1);
			server.stop();
		}
	}

	private void step() throws Exception
	{
		for (int i = m_lScreens.size() - 1; i >= 0; i--)
		{
			Activity a = m_lScreens.get(i).get();
			Intent next;
			while ((next = shadowOf(a).getNextStartedActivity()) != null)
			{
				ComponentName cn = next.getComponent();
				// Only intents with an explicit component in the app's own package are opened.
				// Other intents, including implicit ones with no component, are printed and
				// dropped rather than resolved as Android would.
				if (cn != null && cn.getPackageName().equals(a.getPackageName()))
					launch(next);
				else
					say("outside the app: " + next.getAction() + " " + next.getData());
			}
			if (a.isFinishing())
				close(i);
		}
		for (int i = 0; i < m_lScreens.size(); i++)
		{
			String strShown = describe(m_lScreens.get(i).get());
			if (!strShown.equals(m_lShown.get(i)))
				say(strShown);
			m_lShown.set(i, strShown);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		String strDialog = d == null || !d.isShowing() ? "" : d instanceof AlertDialog
				? "dialog: " + shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage()
				: "dialog: " + d.getClass().getSimpleName();
		if (!strDialog.equals(m_strDialog) && !strDialog.isEmpty())
			say(strDialog);
		m_strDialog = strDialog;
		TreeSet<String> files = new TreeSet<>();
		list(new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "toygochess"), "", files);
		if (!files.toString().equals(m_strFiles))
			say("app files: " + files);
		m_strFiles = files.toString();
	}

	private void launch(Intent intent) throws Exception
	{
		if (!m_lScreens.isEmpty())
			m_lScreens.get(m_lScreens.size() - 1).pause();
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		say("start " + cls.getSimpleName() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
		// not setup(): its last step runs the main looper, which the loop in run() does step by step
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
		m_lScreens.add(c);
		m_lShown.add("");
		giveSurfaces(c.get().getWindow().getDecorView());
	}

	private void close(int i)
	{
		ActivityController<? extends Activity> c = m_lScreens.remove(i);
		m_lShown.remove(i);
		say("close " + c.get().getClass().getSimpleName());
		if (i == m_lScreens.size())
		{
			c.pause();
			if (i > 0)
				m_lScreens.get(i - 1).resume();
		}
		c.stop().destroy();
	}

	private static void giveSurfaces(View v)
	{
		if (v instanceof SurfaceView)
		{
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
			// Only surfaceCreated is called here, never surfaceChanged or surfaceDestroyed.
			// Android instead follows surfaceCreated with at least one surfaceChanged that gives
			// the format and size, and calls surfaceDestroyed when the surface goes away, so code
			// waiting for a size never gets one in this stub.
			for (SurfaceHolder.Callback cb : holder.getCallbacks())
				cb.surfaceCreated(holder);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				giveSurfaces(((ViewGroup) v).getChildAt(i));
	}

	private static String describe(Activity a)
	{
		String s = a.getClass().getSimpleName();
		if (a instanceof MainActivity)
		{
			ProgressBar bar = a.findViewById(R.id.progressBar1);
			return s + ": splash image " + image(a.findViewById(R.id.imageView2)) + ", progress "
					+ bar.getProgress() + "/" + bar.getMax();
		}
		if (a instanceof ToyGame)
			return s + ": engine " + (((ToyGame) a).wndCreate ? "initialised" : "starting");
		if (a instanceof WebRotateActivity)
		{
			WebView w = a.findViewById(R.id.webView1);
			return s + ": page " + shadowOf(w).getLastLoadedUrl() + (w.getVisibility() == View.VISIBLE ? " shown" : " hidden")
					+ ", image " + image(a.findViewById(R.id.imageView1));
		}
		return s;
	}

	private static String image(ImageView v)
	{
		Drawable d = v.getDrawable();
		if (d == null || v.getVisibility() != View.VISIBLE)
			return "none";
		int id = shadowOf(d).getCreatedFromResId();
		return id > 0 ? v.getResources().getResourceEntryName(id) : "?";
	}

	private static void list(File dir, String prefix, TreeSet<String> files)
	{
		File[] entries = dir.listFiles();
		if (entries != null)
			for (File f : entries)
				if (f.isDirectory())
					list(f, prefix + f.getName() + "/", files);
				else
					files.add(prefix + f.getName());
	}

	private void say(String line)
	{
		System.out.printf("[%5.1fs] %s%n", (System.currentTimeMillis() - m_nStart) / 1000.0, line);
	}
}
