/*
 * Hosts a full-screen WebView game page and keeps it in step with network connectivity. onCreate
 * posts message 2 to mHandler, which configures the WebView, exposes the activity to page scripts
 * and sets nFlag to 1; a background thread started by checkNetwork then polls connectivity and
 * posts 3 (offline image) or 4 (reload page) whenever the state flips. Image uploads requested by
 * the page go through openFileChooser, a choice dialog, a camera or gallery activity, and finally
 * onActivityResult, which answers the stored callback. onDestroy sets bExit so the polling thread
 * ends.
 */
package com.ixvolia.toygame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;

import jinketang.goodgo.com.R;

public class WebRotateActivity extends Activity {	
	private PowerManager.WakeLock mWakeLock = null;
	ImageView mImgView = null;
	WebView mWebView = null; 
	Context mContext = null;
	MyProgerssDialog m_myProgerssDlg = null;
	/**
	 * Connectivity state shared between the polling thread and the handler: 0 until the WebView is
	 * set up, 1 once set up, 2 after an offline switch, 3 after an online switch; volatile so each
	 * thread sees the other's writes.
	 */
	volatile int nFlag = 0; 
	
	/**
	 * Read by the polling loop on every pass; once true the loop ends and the thread finishes.
	 */
	volatile boolean bExit = false;
	String strUrl = "";
	
	public WebInteraction m_cWebInteraction = null;
	public Utils myUtils = null;
	public boolean bExtractFile = false;
	public String strProjName = "toydoho";
	public String strAssetDir = "res";
	public String strResDir = "";

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
	 * gallery pick from a camera shot.
	 */
	private final static int FILECHOOSER_RESULTCODE_PHOTO = 1;
	private final static int FILECHOOSER_RESULTCODE_CAMERA = 2;

	/**
	 * Upload callback handed over by the WebView; it is set when the chooser opens and cleared
	 * after one answer, so each request gets exactly one reply.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * File the camera is told to write into; the camera result returns this Uri rather than intent
	 * data.
	 */
	private Uri outputFileUri;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("ToyGame", "WebView::onCreate()...");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Registers with the SysApplication instance, which over() and the back key later ask to
        // close this activity.
        SysApplication.getInstance().addActivity(this);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);         
        setContentView(R.layout.web_view);
        
        //根据启动Activity时传递的参数创建网页交互对象
        m_cWebInteraction = new WebInteraction(this, getIntent());	
        // Copied here because the second file-chooser overload builds its camera file path from
        // it.
        strResDir = m_cWebInteraction.m_strResDir;
        
        mImgView = findViewById(R.id.imageView1);
        if (mImgView == null)
        	Log.e("WebView", "获取ImageView对象失败！");
        
        mWebView = findViewById(R.id.webView1);
        if (mWebView == null){
        	Log.e("WebView", "获取WebView对象失败！");
        }else
        	mWebView.setVisibility(View.INVISIBLE);

        // Setup runs later as message 2 on mHandler's thread rather than inline, and only sets
        // nFlag to 1 there.
        Message message = new Message();
        message.what = 2;
        mHandler.sendMessage(message);
        
        mContext = this;
        // Started while nFlag is still 0, so the poller sends nothing until the handler's setup
        // step has run.
        checkNetwork();
        
        // This dialog stays up until onPageFinished hides it.
        m_myProgerssDlg = new MyProgerssDialog(this);
		m_myProgerssDlg.showProgerssDlg();
	}
	         

	/**
	 * 处理接收到图片对话框信息
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A result with no pending callback is ignored; otherwise the callback is answered once
		// and cleared.
		if (requestCode == FILECHOOSER_RESULTCODE_PHOTO) {
			if (null == mUploadMessage) {
				return;
			}
			// A cancelled pick, or one returning no intent, answers null so the page's upload
			// request still completes.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
		if (requestCode == FILECHOOSER_RESULTCODE_CAMERA) {
			if (null == mUploadMessage) {
				return;
			}
			// The camera writes into outputFileUri, so that Uri is returned on success instead of
			// intent data.
			Uri result = resultCode != RESULT_OK ? null : outputFileUri;
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	@Override
	protected void onPause(){
		Log.e("java", "WebAcivity::onPause()");
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		Log.e("java", "WebAcivity::onResume()");  

		super.onResume();  
	}   
	
	@Override
    public void onDestroy() {
		Log.i("java", "WebAcivity::onDestroy()...");
		// Stops the connectivity polling loop; without it the thread would keep running after the
		// activity is gone.
		bExit = true;
		super.onDestroy();
	}
	
	/**
	 * 捕获回退按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   
	{
		boolean bKeyDown = true;
		if (mWebView == null)
			bKeyDown = super.onKeyDown(keyCode, event);  
		else{
			// Back asks SysApplication to exit this activity, and the key is still passed on to
			// the default handling.
			if((keyCode == KeyEvent.KEYCODE_BACK)){  
				SysApplication.getInstance().exitActivity(this);
			}
			bKeyDown = super.onKeyDown(keyCode, event);  
		}
		return bKeyDown;
	}

	public void over() {
		SysApplication.getInstance().exitActivity(this);
	}
	
	/**
	 * Built on the thread that creates the activity, so all view changes from messages 2, 3 and 4
	 * run there even though 3 and 4 are sent from the polling thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				if (mWebView == null) {
					Log.e("WebView", "获取WebView对象失败2！");
				}else{
					
				  	// These openFileChooser methods carry no @Override; the WebView finds them by
				  	// signature, and each stores the callback, then offers camera or gallery.
				  	mWebView.setWebChromeClient(new WebChromeClient() {
					// Android < 3.0

						public void openFileChooser(ValueCallback<Uri> uploadMsg) {
							mUploadMessage = uploadMsg;

					        Log.e("11", "<3.0");
					        CharSequence items[]={"拍照", "从相册选择"};

							AlertDialog.Builder builder = new AlertDialog.Builder(WebRotateActivity.this);
							builder.setTitle("图片选择");
							builder.setItems(items, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	switch(which){
						            case 0: {
					                // 尝试下新的相机
						            	File imageStorageDir = new File(Environment.getExternalStorageDirectory(), "dohoimage.jpg");
					                    // Kept in a field so onActivityResult can return it when
					                    // the camera finishes.
					                    outputFileUri = Uri.fromFile(imageStorageDir);
					                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					                    startActivityForResult(captureIntent, FILECHOOSER_RESULTCODE_CAMERA);
					                } break;
					                case 1: {
					            		Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
						                i.addCategory(Intent.CATEGORY_OPENABLE);
						                i.setType("image/*");
						                startActivityForResult( i, FILECHOOSER_RESULTCODE_PHOTO );
					                }break;
					            }
					            dialog.dismiss();  
					        }});
			                // The dialog cannot be dismissed without a choice, so the stored
			                // callback always leads to an activity result.
			                builder.setCancelable(false);
							builder.create().show();
						}

					// Android > 3.0  
						@SuppressWarnings("unused")
						public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
							mUploadMessage = uploadMsg;

					        Log.e("11", ">3.0");
			                CharSequence items[]={"拍照", "从相册选择"};

							AlertDialog.Builder builder = new AlertDialog.Builder(WebRotateActivity.this);
							builder.setTitle("图片选择");
							builder.setItems(items, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	switch(which){
						            case 0: {
						            	// 尝试下新的相机
						            	File imageStorageDir = new File(strResDir, "dohoimage.jpg");
					                    // Unlike the other two overloads, this one places the
					                    // camera file under strResDir instead of external storage.
					                    outputFileUri = Uri.fromFile(imageStorageDir);
					                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					                    startActivityForResult(captureIntent, FILECHOOSER_RESULTCODE_CAMERA);
					                } break;
					                case 1: {
					            		Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
						                i.addCategory(Intent.CATEGORY_OPENABLE);
						                i.setType("image/*");
						                startActivityForResult( i, FILECHOOSER_RESULTCODE_PHOTO );
					                }break;
					            }
					            dialog.dismiss();  
					        }});
			                builder.setCancelable(false);
							builder.create().show();
						}

					// Android > 4.0
						public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
							mUploadMessage = uploadMsg;

					        Log.e("11", ">4.0");	
			                CharSequence items[]={"拍照", "从相册选择"};

							AlertDialog.Builder builder = new AlertDialog.Builder(WebRotateActivity.this);
							builder.setTitle("图片选择");
							builder.setItems(items, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	switch(which){
						            case 0: {
						            	// 尝试下新的相机
						            	File imageStorageDir = new File(Environment.getExternalStorageDirectory(), "dohoimage.jpg");
					                    outputFileUri = Uri.fromFile(imageStorageDir);
					                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					                    startActivityForResult(captureIntent, FILECHOOSER_RESULTCODE_CAMERA);
					                } break;
					                case 1: {
					            		Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
						                i.addCategory(Intent.CATEGORY_OPENABLE);
						                i.setType("image/*");
						                startActivityForResult( i, FILECHOOSER_RESULTCODE_PHOTO );
					                }break;
					            }
					            dialog.dismiss();  
					        }});
			                builder.setCancelable(false);
							builder.create().show();
						}
					});
				    
					// When a page finishes loading, the WebView replaces the placeholder image and
					// the progress dialog from onCreate is hidden.
					mWebView.setWebViewClient(new WebViewClient(){  
						@Override
						public void onPageFinished(WebView view, String url) {
							Log.e("java", "加载完成...");
							if (mWebView != null)
								mWebView.setVisibility(View.VISIBLE);
							if (mImgView != null)	
								mImgView.setVisibility(View.INVISIBLE);
				            
				            m_myProgerssDlg.hideProgerssDlg();
				        }
					}); 
					
					WebSettings webSettings = mWebView.getSettings();
					
					webSettings.setJavaScriptEnabled(true);   //如果WebView需要执行网页中的JavaScript脚本，必须在getSettings（）.setJavaScriptEnabled(true); 
					webSettings.setSupportZoom(true);         //设置允许缩放
					webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);   //设置不使用缓存
					webSettings.setDomStorageEnabled(true);                //启用DOM存储
					webSettings.setUseWideViewPort(true);                  //支持viewport
					webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					
					// Exposes this activity to page scripts; only methods marked
					// @JavascriptInterface, here getWebView, can be called from them.
					mWebView.addJavascriptInterface(WebRotateActivity.this, "wst");	   //以"wst"为名暴露给JavaScript

					//显示本地webview
					if (m_cWebInteraction.m_nOpenType == 0)
						mWebView.loadUrl("file://" + m_cWebInteraction.m_strResDir + "web/game_login.html");
					// Arms the poller: from state 1, the first check sends 4 if online or 3 if
					// offline.
					nFlag = 1;
				}
				break;
			case 3:
				// Offline: hides the page and shows a placeholder image in its place.
				Log.e("java", "切换：无网络。。。");
				
				if (mWebView != null)
					mWebView.setVisibility(View.INVISIBLE);
				mImgView.setImageResource(R.drawable.toeyicon_e);
				if (mImgView != null)
					mImgView.setVisibility(View.VISIBLE);
				break;
			case 4:
				Log.e("java", "切换：有网络。。。");
								
				// Online: open type 0 reloads the local login page under the resource directory;
				// any other type loads m_strUrl.
				if (m_cWebInteraction.m_nOpenType == 0)
					mWebView.loadUrl("file://" + m_cWebInteraction.m_strResDir + "web/game_login.html");
				else
					mWebView.loadUrl(m_cWebInteraction.m_strUrl);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Chooses an SD card or app-private directory named after strProjName, then unpacks
	 * strAssetDir into it on a new thread; the method returns before unpacking ends.
	 */
	public void ExtractFile(){
	      if (myUtils.isSdCardAvailable()) 
	        	 strResDir = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/" + strProjName + "/";
	      else
	        	 strResDir = getFilesDir().getParent() + "/" + strProjName + "/";
	         
	     // Lower-casing happens after strResDir was built, so the directory keeps the original
	     // case while unpackOnSdCard receives lower-case names.
	     strProjName = strProjName.toLowerCase();
	     strAssetDir = strAssetDir.toLowerCase();

	     Thread thread = new Thread(new Runnable() {  
			@Override
			public void run() {
				myUtils.unpackOnSdCard(strAssetDir, strResDir);
			}  
	       });  
	       //启动线程  
	        thread.start();  
	}
	
	//检测网络
	public void checkNetwork(){
			// Polls until bExit is set, posting a message only when the state changes.
			Thread thread = new Thread(new Runnable() {  
				 @Override
				 public void run(){
					 while(bExit == false){
							// Example: nFlag 1 and offline sets 2 and sends 3; back online, 2
							// becomes 3 and sends 4; further online passes at 3 send nothing.
							if (isNetworkConnected(mContext) == false){
								if (1 == nFlag || 3 == nFlag){
									nFlag = 2;
									
								    Message msg = new Message();
								    msg.what = 3;
								    mHandler.sendMessage(msg);
								}
							}else{
								if (1 == nFlag || 2 == nFlag){
									nFlag = 3;
									
								    Message msg = new Message();
								    msg.what = 4;
								    mHandler.sendMessage(msg);
								}
							}
					 }
				 }
	       });  
	       //启动线程  
	        thread.start();  
			
	}
	 
	/**
	 * Connected means an active network exists and reports itself available; a null context or no
	 * active network gives false.
	 */
	public boolean isNetworkConnected(Context context) {   
		boolean bFlag = false;
		if(context != null) {   
	        ConnectivityManager mConnectivityManager = (ConnectivityManager) context   
	                .getSystemService(Context.CONNECTIVITY_SERVICE);   
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();   
	        if(mNetworkInfo!=null) {   
	        	bFlag =  mNetworkInfo.isAvailable();   
	        } 
	    }
		return bFlag;
	}
	
    @JavascriptInterface
	public WebInteraction getWebView (){
		return m_cWebInteraction;
	}
}
