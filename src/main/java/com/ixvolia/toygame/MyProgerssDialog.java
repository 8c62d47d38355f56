/*
 * Wraps one spinner ProgressDialog that the user cannot cancel. showProgerssDlg and
 * hideProgerssDlg show and dismiss that same dialog, so each show needs a matching hide to take it
 * away.
 */
package com.ixvolia.toygame;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading dialog shown while a page loads.
 */
public class MyProgerssDialog
{
	private final ProgressDialog m_cDialog;

	public MyProgerssDialog(Context context)
	{
		m_cDialog = new ProgressDialog(context);
		m_cDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_cDialog.setMessage("正在加载...");
		m_cDialog.setCancelable(false);
	}

	public void showProgerssDlg()
	{
		m_cDialog.show();
	}

	public void hideProgerssDlg()
	{
		m_cDialog.dismiss();
	}
}
