/*
 * Launcher activity that prepares game resources, checks for updates, downloads and unzips new
 * files, and then starts ToyGame. onCreate unpacks bundled assets into a per-project directory on
 * a background thread. The main-thread handler acts as the state machine. It reads the update
 * address from the android_version file and runs checkForUpdate on a worker thread. An empty reply
 * starts the game, a URL list goes to DownLoaderTask, whose result goes to ZipExtractorTask, and a
 * reinstall marker or any network failure shows a dialog.
 */
package com.ixvolia.toygame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import jinketang.goodgo.com.R;

public class MainActivity extends Activity
{
	private ZipExtractorTask m_cZip;
	private DownLoaderTask m_cLoad;
	private Utils m_cMyUtils = null;

	/**
	 * Passed to ToyGame as the "ExtractFile" extra when the game starts.
	 */
	public boolean m_bExtractFile = true;
	public boolean m_bExtractIniFile = false;
	public boolean m_bResetFile = false;
	public String m_strProjName = "toygochess";
	public String m_strAssetDir = "res";
	public String m_strResDir = "";
	private PowerManager.WakeLock m_cWakeLock = null;

	private ImageView m_cImgView = null;
	private LinearLayout m_cLLy = null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e("ToyGame", "MainAcivity::onCreate()...");
		ExceptionCrashHandler.getInstance().init(this);

		// clear other Activity
		SysApplication.getInstance().exitOthers();
		SysApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去掉状态条
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 屏幕点亮一直使其点亮,
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.main);

		m_cMyUtils = new Utils(this);
		// Extraction runs asynchronously, so onCreate returns before any files are unpacked.
		ExtractFile();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		Log.i("java", "MainAcivity::onDestroy()...");
		super.onDestroy();

		if (m_cImgView != null)
		{
			// 回收背景图片
			BitmapDrawable bitmapDraw = (BitmapDrawable) m_cImgView.getDrawable();
			if (bitmapDraw.getBitmap().isRecycled() == false)
			{
				Log.e("java", "回收图片...");
				bitmapDraw.getBitmap().recycle();
				System.gc();
			}
			if (m_cLLy != null)
			{
				m_cLLy.removeView(m_cImgView);
			}
		}
	}

	/**
	 * Back closes the whole application through SysApplication and consumes the key; all other
	 * keys get default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			SysApplication.getInstance().exit();
		} else
		{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public void ExtractFile()
	{

		// Built before the name is lowercased, so the directory keeps the name's original case,
		// giving "<parent of files dir>/toygochess/".
		m_strResDir = getFilesDir().getParent() + "/" + m_strProjName + "/";
		m_strProjName = m_strProjName.toLowerCase(Locale.US);
		m_strAssetDir = m_strAssetDir.toLowerCase(Locale.US);
		Thread ExtractThread = new Thread(new Runnable()
		{
			public void run()
			{
				// Runs off the UI thread so copying assets does not block startup.
				m_cMyUtils.unpackOnSdCard(m_strAssetDir, m_strResDir);
			}
		});
		ExtractThread.start();
	}

	public static final int MSG_CHECK_FOR_UPDATE = 2;
	public static final int MSG_UNZIP_FILE = 3;
	public static final int MSG_START_GAME = 4;
	public static final int MSG_DOWNLOAD_FILE = 5;
	public static final int MSG_ALRET = 10;
	public static final int MSG_ALRET2 = 11;
	/**
	 * Created during construction on the main thread, so it is bound to the main looper. Messages
	 * posted by worker threads and the download task are therefore handled where views and dialogs
	 * can be touched.
	 */
	public Handler m_cHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_CHECK_FOR_UPDATE:
			{
				try
				{
					// A missing version file is only logged, and no update check or game start
					// follows from this message.
					InputStream inputStream = new FileInputStream(m_strResDir + "/android_version");
					Log.e("ToyGame", m_strResDir + "/android_version");
					String strUpdateUrl = Utils.getString(inputStream);
					checkForUpdate(strUpdateUrl);

				} catch (FileNotFoundException e)
				{
					Log.e("ToyGame", "FileNotFoundException");
					e.printStackTrace();
				}
				break;
			}
			case MSG_DOWNLOAD_FILE:
			{
				// msg.obj is the newline-joined URL list built by checkForUpdate.
				m_cLoad = new DownLoaderTask((String) msg.obj, m_strResDir, MainActivity.this);
				m_cLoad.execute();
				break;
			}
			case MSG_UNZIP_FILE:
			{
				// msg.obj is DownLoaderTask's name array, which may contain null entries.
				m_cZip = new ZipExtractorTask((String[]) msg.obj, m_strResDir, MainActivity.this, true);
				m_cZip.execute();
				break;
			}
			case MSG_START_GAME:
			{
				// Fills the bar to show completion, then passes the resource settings to ToyGame
				// as intent extras.
				ProgressBar ppb1 = findViewById(R.id.progressBar1);
				ppb1.setMax(100);
				ppb1.setProgress(100);

				Intent new_intent = new Intent();
				new_intent.setClass(MainActivity.this, ToyGame.class);
				new_intent.putExtra("ProjName", m_strProjName);
				new_intent.putExtra("ResDir", m_strResDir);
				new_intent.putExtra("AssetDir", m_strAssetDir);
				new_intent.putExtra("ExtractFile", m_bExtractFile);
				startActivity(new_intent);
				break;
			}
			case MSG_ALRET:
			{
				alert();
				break;
			}
			case MSG_ALRET2:
			{
			   alert2();
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Asks the user to reinstall. Confirming opens the download page in a browser through a VIEW
	 * intent and closes this activity.
	 */
	public void alert()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
		// 设置标题
		ad.setTitle("版本更新");
		// 设置内容
		ad.setMessage("您客户端版本过低请重新下载!");
		// 设置确定按钮，并给按钮设置一个点击侦听，注意这个OnClickListener使用的是DialogInterface类@里的
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener()// 为确认按钮添加事件,执行退出应用操作
		{
			public void onClick(DialogInterface dialog, int i)
			{
				Intent intent = new Intent();
				Uri uri = Uri.parse("http://www.download-site.example/index.php?m=product&a=product_6");
				intent.setData(uri);
				intent.setAction("android.intent.action.VIEW");
				startActivity(intent);
				MainActivity.this.finish();
			}
		});
		AlertDialog a = ad.create();
		a.show();// 显示对话框
	}
	
	/**
	 * Network-failure dialog; confirming only finishes this activity.
	 */
	public void alert2()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
		// 设置标题
		ad.setTitle("网络提示");
		// 设置内容
		ad.setMessage("网络异常请重新启动程序!");
		// 设置确定按钮，并给按钮设置一个点击侦听，注意这个OnClickListener使用的是DialogInterface类@里的
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener()// 为确认按钮添加事件,执行退出应用操作
		{
			public void onClick(DialogInterface dialog, int i)
			{	
				MainActivity.this.finish();
			}
		});
		AlertDialog a = ad.create();
		a.show();// 显示对话框
	}

	/**
	 * Fetches the update list over GET on a new thread and reports the outcome back through
	 * m_cHandler.
	 */
	public void checkForUpdate(final String strUrl)
	{
		// 创建一个线程
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String result = "";
				String line = "";
				try
				{
					// 创建一个URl对象
					URL getUrl = new URL(strUrl);
					// 通过这个URL对象链接网络得到一个HttpURLConnection对象// 这里以get方式请求数据
					HttpURLConnection conn = (HttpURLConnection) getUrl.openConnection();
					// Only the connect timeout is set, so a stalled read can wait indefinitely.
					conn.setConnectTimeout(30000);
					conn.setRequestMethod("GET");
					// 使用输入流来接收服务器传过来的数据
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					// 循环读取服务器返回的数据
					while ((line = reader.readLine()) != null)
					{
						// A marker line, with or without one leading space, means this client must
						// be reinstalled, and reading stops at once.
						if (line.equals("http://new") || line.equals(" http://new"))
						{	
							Message msg = new Message();
							msg.what = MainActivity.MSG_ALRET;
							m_cHandler.sendMessage(msg);
							reader.close();
							conn.disconnect();
							return;
						} else
						{
							// Every line gets a trailing newline, which is the separator
							// DownLoaderTask splits on.
							result = result + line + "\n";
						}
					}
					// 释放资源
					reader.close();
					conn.disconnect();
					// Under 10 characters counts as "no update". An empty reply gives "" and
					// starts the game, while one 20-character URL line gives 21 characters and
					// triggers a download.
					if (result.length() < 10)
					{
						Message msg = new Message();
						msg.what = MainActivity.MSG_START_GAME;
						m_cHandler.sendMessage(msg);
					} else
					{
						Message msg = new Message();
						msg.what = MainActivity.MSG_DOWNLOAD_FILE;
						msg.obj = result;
						m_cHandler.sendMessage(msg);
					}
				} catch (Exception e)
				{	
					Message msg = new Message();
					msg.what = MainActivity.MSG_ALRET2;
					m_cHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		});

		// 记得把线程启动起来，启动起来后会马上执行线程run方法
		thread.start();
	}

}
