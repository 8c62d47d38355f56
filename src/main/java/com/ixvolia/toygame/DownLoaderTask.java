/*
 * Downloads a newline-separated list of URLs one after another into a local directory, then hands
 * the downloaded file names to MainActivity for unzipping. The constructor splits the list and
 * binds the progress bar and step image. doInBackground walks the entries by index and calls
 * download, which streams each file through ProgressReportingOutputStream so every written chunk
 * is published to onProgressUpdate. onPostExecute posts MSG_UNZIP_FILE with the name array, where
 * a null entry marks a URL that failed to parse or download.
 */
package com.ixvolia.toygame;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import jinketang.goodgo.com.R;

public class DownLoaderTask extends AsyncTask<Void, Integer, Long> {
	
	private final String TAG = "DownLoaderTask";
	private String  		mUrls[];
	private String 			mFileName[];
	private MainActivity 	mContext;
	private ImageView 		imgStep;
	private ProgressBar	 	proBar;
	private URL		 		mUrl;
	private String			mOut;
	private File			mFile;
	/**
	 * Index of the entry being processed. It is shared by the constructor, the loop and download's
	 * error path, which uses it to clear the matching name; -1 makes doInBackground skip the loop
	 * entirely.
	 */
	private int 			ntime = 0;
	/**
	 * Running byte count for the current file; doInBackground resets it per file and the output
	 * stream adds to it.
	 */
	private int 			mProgress = 0;
	
	public DownLoaderTask(String urlList, String out, Context ctx){
		// The limit of 20 caps the array, and trailing empty strings are kept, so "a\nb\n" gives
		// ["a","b",""].
		mUrls = urlList.split("\n",20);
		for(String s:mUrls){
			System.out.print(s+",");
			Log.d(TAG,s);
		}
		if((mUrls.length == 10) &&  (mUrls[9].indexOf("\n")>=0)){
			((MainActivity)ctx).alert();
			ntime = -1;
		}
		else{
		Log.d(TAG,"downloadsize:"+mUrls.length);
		mFileName = new String[mUrls.length];
		 Log.d(TAG,"downloadsize:"+mFileName.length);
		mContext  = (MainActivity) ctx;
		imgStep   = mContext.findViewById(R.id.imageView2);
		imgStep.setImageDrawable(ctx.getResources().getDrawable(R.drawable.update_xz));
		proBar    = mContext.findViewById(R.id.progressBar1);
	try {
		// Only the first entry is parsed here; doInBackground parses every entry again, including
		// this one.
		mUrl = new URL(mUrls[ntime]);
		String name	  = new File(mUrl.getFile()).getName();
		mFileName[ntime] = name;
		mOut          = out;
		mFile		  = new File(mOut, name);
		Log.d(TAG, "out="+ out + ", name="+ name + ",mUrl.getFile()="+mUrl.getFile());
	} catch (MalformedURLException e) {
		e.printStackTrace();
	}
		}
}

	@Override
	protected void onPreExecute() {
	}
	@Override
	protected Long doInBackground(Void... params) {
		Log.d(TAG, "doInBackground");
		long total = 0;
		// Entries run one at a time in order. One that fails URL parsing, such as the empty entry
		// a trailing newline leaves, is caught below and keeps a null name, and the loop goes on.
		while(ntime>=0 &&  ntime<mUrls.length){
			if(mUrls[ntime]!=null){
				try {
					mUrl = new URL(mUrls[ntime]);
					String name	  = new File(mUrl.getFile()).getName();
					mFileName[ntime] = name;
					mFile		  = new File(mOut, name);
					Log.d(TAG, "out="+ mOut + ", name="+ name + ",mUrl.getFile()="+mUrl.getFile());
					mProgress = 0;
					// A single value resets the bar to zero before each file starts.
					publishProgress(mProgress);
					download();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			ntime++;
		}
		return total;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mContext != null) {
	           // Two values mean (0, content length) from download and reconfigure the bar; one
	           // value is a byte count to show.
	           if (values.length > 1) {
	                int contentLength = values[1];
	                // -1 means the server gave no length, so the bar cannot show a fraction.
	                if (contentLength == -1) {
	                	proBar.setIndeterminate(true);
	                } else {
	                	proBar.setMax(contentLength);
	                	proBar.setProgress(0);
	                }
	            } else {
	            	proBar.setProgress(values[0]);
	            }
	        }		
	}

	@Override
	protected void onPostExecute(Long result)  {
		if (mContext != null) {
			// Files skipped because they already exist keep their names, so they are still passed
			// on for extraction.
			Message msg = new Message();
			msg.what = MainActivity.MSG_UNZIP_FILE;
			msg.obj = mFileName;
			mContext.m_cHandler.sendMessage(msg);
		}

		if (this.isCancelled()) {

		}
	}

	
	private long download() {
		Log.d(TAG, "download"+ mUrl.toString());
		int cnt = 0;
		try {
			URLConnection conn = mUrl.openConnection();
			final int length = conn.getContentLength();
			// compare file size
			if (mFile.exists() && (length == mFile.length())) {				
				Log.d(TAG, "file " + mFile.getName() + " already exits!!");
				return 0;
			}
			InputStream input = conn.getInputStream();
			mOutputStream = new ProgressReportingOutputStream(mFile);
			// Sets the bar's maximum before any bytes are written.
			publishProgress(0, length);
			cnt = copy(input, mOutputStream);
			// With length -1 any byte count is accepted; otherwise a short or long copy is treated
			// as a failure.
			if (cnt != length  && length != -1) {
				Log.e(TAG,
						"Download incomplete bytesCopied=" + cnt + ", length"
								+ length);
				throw new IOException("Download incomplete");
			}
			mOutputStream.close();
			
		} catch (IOException e) {
			// Clearing the name keeps the extractor from using this entry, and MSG_ALRET2 shows
			// the network dialog.
			mFileName[ntime] = null;
			Message msg = new Message();
			msg.what = MainActivity.MSG_ALRET2;
			mContext.m_cHandler.sendMessage(msg);
			e.printStackTrace();
		}
		return cnt;
	}

	private final class ProgressReportingOutputStream extends
			FileOutputStream {

		public ProgressReportingOutputStream(File file)
				throws FileNotFoundException {
			super(file);
		}

		@Override
		public void write(byte[] buffer, int byteOffset, int byteCount)
				throws IOException {
			super.write(buffer, byteOffset, byteCount);
			// Runs on the worker thread, so each chunk's running total reaches the UI only through
			// publishProgress.
			mProgress += byteCount;
			publishProgress(mProgress);
		}
	}
	private int copy(InputStream input, OutputStream output) throws IOException {
		// Reads up to 8 KB at a time until end of stream and returns the total bytes copied. A
		// read error is rethrown after both streams are closed.
		byte[] buffer = new byte[8 * 1024];
		BufferedInputStream in = new BufferedInputStream(input,
				8 * 1024);
		BufferedOutputStream out = new BufferedOutputStream(output,
				8 * 1024);
		int count = 0, n = 0;
		try {
			while ((n = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, n);
				count += n;
			}
			out.flush();

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// Closing the buffered wrapper also closes the wrapped file stream.
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return count;
	}
	private ProgressReportingOutputStream mOutputStream;

}
