/*
 * Unpacks a list of zip archives in the background into one output folder, while a progress bar on
 * the calling MainActivity shows byte progress. doInBackground walks the archive names in order,
 * unzip copies each file entry through a stream that counts written bytes, and onProgressUpdate
 * turns those counts into bar updates. When all archives are done, onPostExecute posts either
 * MSG_START_GAME or MSG_ALRET2 to the activity's handler depending on whether every archive
 * succeeded.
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
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import jinketang.goodgo.com.R;

public class ZipExtractorTask extends AsyncTask<Void, Integer, Long> {
	private final String TAG = "ZipExtractorTask";	
	private final File mOutput;
	private String mOut;
	/**
	 * Bytes written so far for the current archive; reset per archive and raised by
	 * ProgressReportingOutputStream.
	 */
	private int mProgress = 0;
	private boolean mReplaceAll;
	/**
	 * Index of the archive being processed, advanced by doInBackground.
	 */
	private int ntime = 0;
	private String[] mIn;
	private File mInput;	
	private final MainActivity mContext;
	private ImageView  imgStep;
	private ProgressBar proBar;
	
	public ZipExtractorTask(String[] in, String out, Context context,
			boolean replaceAll) {
		mIn = in;
		mOut = out;
		// The output folder is created here, so extraction can write into it right away.
		mInput = new File(mOut + "/" + mIn[ntime]);
		mOutput = new File(out);
		if (!mOutput.exists()) {
			if (!mOutput.mkdirs())
				Log.e(TAG, "Failed to make directories:" + mOutput.getAbsolutePath());
		}
		// The context must be a MainActivity; its views and handler are used for progress and the
		// final message.
		mContext = (MainActivity) context;
		
		imgStep = mContext.findViewById(R.id.imageView2);
		imgStep.setImageDrawable(context.getResources().getDrawable(R.drawable.update_jy));
		
		proBar = mContext.findViewById(R.id.progressBar1);
		proBar.setIndeterminate(false);
		
		mReplaceAll = replaceAll;		
	}

	@Override
	protected Long doInBackground(Void... p) {
		// Starts at 1 and drops to 0 if any archive fails; later archives are still extracted
		// after a failure.
		long result = 1l;
		while (ntime < mIn.length){
			if (mIn[ntime] != null) {
				// Archive paths are formed by plain concatenation with mOut; null names are
				// skipped.
				mInput = new File(mOut + mIn[ntime]);
				mProgress = 0;
				publishProgress(mProgress);
				if (unzip() < 0)
					result = 0l;
			}
			ntime++;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Long result) {	
		if (mContext != null) {			 
				Message msg = new Message();
				// A successful run starts the game; any failed archive sends the alert message
				// instead.
				msg.what = result > 0 ? MainActivity.MSG_START_GAME : MainActivity.MSG_ALRET2;
				mContext.m_cHandler.sendMessage(msg);
		}
		if (isCancelled()) {
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {				
			if (mContext != null) {
				// Two values set the bar's maximum (total uncompressed size); one value sets the
				// current byte count.
				if (progress.length > 1) {
					// 更新总进度
					int max = progress[1];						
					  proBar.setMax(max);
					} else {
						// 更新当前的progress
						proBar.setProgress(progress[0]);
					}
				}						
	}

	private long unzip() {
		long extractedSize = 0L;
		Enumeration<? extends ZipEntry> entries;
		ZipFile zip = null;
		try {
			zip = new ZipFile(mInput);
			long uncompressedSize = getOriginalSize(zip);
			Log.e(TAG, "size="+uncompressedSize);
			 
			// Sets the bar's maximum to the archive's total uncompressed bytes, cast to int.
			publishProgress(0, (int) uncompressedSize);// 获取总长度
			for (entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();

				if (entry.isDirectory()) {
					continue;
				}
				
				File destination = new File(mOutput, entry.getName());
				// Example: output /data/x, entry ../y.txt resolves to /data/y.txt, which lacks the
				// prefix /data/x/, so it is skipped; the added separator also keeps /data/xy from
				// matching.
				if (!isInsideOutput(destination)) {
					Log.e(TAG, "Skipping entry outside output folder: " + entry.getName());
					continue;
				}
				if (!destination.getParentFile().exists()) {
					Log.e(TAG, "make="+destination.getParentFile().getAbsolutePath());
					
					destination.getParentFile().mkdirs();
				}
				
				if (destination.exists() && mContext != null) {
				}
				
				InputStream inStream = zip.getInputStream(entry);
				ProgressReportingOutputStream outStream = new ProgressReportingOutputStream(
						destination);
				// The returned byte count is added to the total; copy also closes outStream.
				extractedSize += copy(inStream, outStream);
				outStream.close();
			}
		} catch (ZipException e) {
			e.printStackTrace();
			// Any zip or I/O error makes the result -1, which doInBackground counts as failure; an
			// archive with no entries returns 0 and counts as success.
			extractedSize = -1;
		} catch (IOException e) {
			e.printStackTrace();
			extractedSize = -1;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return extractedSize;
	}

	private boolean isInsideOutput(File file) throws IOException {
		String base = mOutput.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	private long getOriginalSize(ZipFile file) {
		Enumeration<? extends ZipEntry> entries = file.entries();
		long originalSize = 0l;
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			// Entries report -1 when their size is unknown; they are left out of the total.
			if (entry.getSize() >= 0) {
				originalSize += entry.getSize();
			}
		}
		return originalSize;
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
			// Every write adds to mProgress and publishes it, so the bar tracks cumulative bytes
			// across the whole archive.
			mProgress += byteCount;
			publishProgress(mProgress);
		}
	}

	/**
	 * Copies in 8 KiB chunks and returns the bytes copied; both streams are closed whether or not
	 * an error occurs, and read or write errors are rethrown.
	 */
	private int copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8 * 1024];
		BufferedInputStream in = new BufferedInputStream(input, 8 * 1024);
		BufferedOutputStream out = new BufferedOutputStream(output, 8 * 1024);
		int count = 0, n = 0;
		try {
			while ((n = in.read(buffer, 0, 8 * 1024)) != -1) {
				out.write(buffer, 0, n);
				count += n;
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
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
}
