/*
 * Robolectric tests of WebRotateActivity. Each test starts the activity through open() with the
 * ResDir, Url and OpenType extras. It then checks what the WebView last loaded, which of the
 * WebView and the image is visible, the dialog, the script bridge, the photo chooser and the back
 * key. open() fills the controller, activity and WebView fields that every check and destroy()
 * read, so each test must call it first. Page finishes and network changes are driven by hand
 * through the shadows of the WebView and the ConnectivityManager.
 */
package com.ixvolia.toygame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import jinketang.goodgo.com.R;

@RunWith(RobolectricTestRunner.class)
public class WebRotateActivityTest
{
	private static final String RES_DIR = "/data/toygochess/";
	private static final String LOGIN = "file://" + RES_DIR + "web/game_login.html";
	private ActivityController<WebRotateActivity> m_cController;
	private WebRotateActivity m_cActivity;
	private WebView m_cWebView;

	/** Opens a page as the game's page request does. */
	private void open(int nOpenType, String strUrl)
	{
		Intent intent = new Intent().putExtra("ResDir", RES_DIR).putExtra("Url", strUrl).putExtra("OpenType", nOpenType);
		m_cController = Robolectric.buildActivity(WebRotateActivity.class, intent).setup();
		m_cActivity = m_cController.get();
		m_cWebView = m_cActivity.findViewById(R.id.webView1);
	}

	@After
	public void destroy()
	{
		// Every test calls open(), so the controller is set here; a test that did not would fail
		// with a NullPointerException at this line.
		m_cController.pause().stop().destroy();  // ends the network watcher
	}

	private String loaded()
	{
		// Null until the activity calls loadUrl; after several loads only the last URL is kept.
		return shadowOf(m_cWebView).getLastLoadedUrl();
	}

	@Test
	public void openTypeZeroLoadsTheLocalLoginPage()
	{
		// Type 0 ignores the empty Url and builds the login page from ResDir; the page stays
		// hidden behind a showing dialog until it finishes.
		open(0, "");
		assertEquals(LOGIN, loaded());
		assertEquals(View.INVISIBLE, m_cWebView.getVisibility());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void openTypeOneLoadsTheUrlOnceTheNetworkIsSeen() throws Exception
	{
		open(1, "http://127.0.0.1/news");
		Looping.until(() -> "http://127.0.0.1/news".equals(loaded()));
	}

	@Test
	public void finishedPageShowsTheWebViewAndHidesTheRest()
	{
		open(0, "");
		// Robolectric's WebView loads nothing, so the test calls the activity's WebViewClient
		// itself to mark the end of the load.
		shadowOf(m_cWebView).getWebViewClient().onPageFinished(m_cWebView, LOGIN);
		assertEquals(View.VISIBLE, m_cWebView.getVisibility());
		assertEquals(View.INVISIBLE, m_cActivity.findViewById(R.id.imageView1).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void lostNetworkShowsTheImageAndItsReturnReloads() throws Exception
	{
		open(0, "");
		ConnectivityManager cm = (ConnectivityManager) m_cActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo cNetwork = cm.getActiveNetworkInfo();
		// Moves the last loaded URL off LOGIN, so a reload of the login page later shows up as a
		// change.
		m_cWebView.loadUrl("about:blank");
		// A null active network reads as no connection to the activity's network watcher.
		shadowOf(cm).setActiveNetworkInfo(null);
		ImageView img = m_cActivity.findViewById(R.id.imageView1);
		Looping.until(() -> img.getDrawable() != null);
		assertEquals(View.INVISIBLE, m_cWebView.getVisibility());
		assertEquals(View.VISIBLE, img.getVisibility());
		assertEquals(R.drawable.toeyicon_e, shadowOf(img.getDrawable()).getCreatedFromResId());
		// While offline the page is not reloaded, and the last URL is still the blank one.
		assertEquals("about:blank", loaded());

		shadowOf(cm).setActiveNetworkInfo(cNetwork);
		Looping.until(() -> LOGIN.equals(loaded()));
	}

	@Test
	public void scriptBridgeHandsOutTheWebInteraction()
	{
		open(1, "http://127.0.0.1/news");
		// The object registered under the name wst is the activity itself. Its getWebView() hands
		// out the same WebInteraction the activity holds, filled from the three extras.
		WebInteraction cInteraction = ((WebRotateActivity) shadowOf(m_cWebView).getJavascriptInterface("wst")).getWebView();
		assertSame(m_cActivity.m_cWebInteraction, cInteraction);
		assertEquals(1, cInteraction.m_nOpenType);
		assertEquals(RES_DIR, cInteraction.m_strResDir);
		assertEquals("http://127.0.0.1/news", cInteraction.m_strUrl);
	}

	/** The device's media scanner: Android hands it a file:// camera output when the target SDK is below 30. */
	public static class MediaScanner extends ContentProvider
	{
		@Override
		public Bundle call(String strMethod, String strArg, Bundle extras)
		{
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void photoChooserHandsThePictureToThePage() throws Exception
	{
		// Registering under MediaStore.AUTHORITY routes the activity's calls to that authority to
		// MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		open(0, "");
		WebChromeClient client = shadowOf(m_cWebView).getWebChromeClient();
		Class<?>[][] forms = { { ValueCallback.class }, { ValueCallback.class, String.class },
				{ ValueCallback.class, String.class, String.class } };
		for (Class<?>[] form : forms)
		{
			// getMethod finds only public overloads; setAccessible lets invoke reach them when the
			// client's class is not public itself.
			Method m = client.getClass().getMethod("openFileChooser", form);
			m.setAccessible(true);
			final Uri[] received = new Uri[1];
			Object[] args = { (ValueCallback<Uri>) v -> received[0] = v, "image/*", "camera" };
			Object[] call = java.util.Arrays.copyOf(args, form.length);

			// 拍照: the camera writes the picture, which goes to the page
			m.invoke(client, call);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertArrayEquals(new CharSequence[] { "拍照", "从相册选择" }, shadowOf(d).getItems());
			shadowOf(d).clickOnItem(0);
			Intent camera = shadowOf(m_cActivity).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			// The result carries no data, yet the page still gets a file URI, so that URI does not
			// come from the result intent.
			shadowOf(m_cActivity).receiveResult(camera, Activity.RESULT_OK, null);
			assertEquals("file", received[0].getScheme());
			assertTrue(received[0].getPath().endsWith("/dohoimage.jpg"));
			// Only the two-argument form is checked for the full path,
			// /data/toygochess/dohoimage.jpg.
			if (form.length == 2)
				assertEquals(RES_DIR + "dohoimage.jpg", received[0].getPath());

			// 从相册选择, cancelled: the page gets nothing
			m.invoke(client, call);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent gallery = shadowOf(m_cActivity).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
			assertEquals("image/*", gallery.getType());
			shadowOf(m_cActivity).receiveResult(gallery, Activity.RESULT_CANCELED, null);
			// received[0] still held the camera URI, so null here shows the callback was called
			// again with null rather than skipped.
			assertNull(received[0]);
		}
	}

	@Test
	public void backKeyClosesThePage()
	{
		open(0, "");
		m_cActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(m_cActivity.isFinishing());
	}
}
