/*
 * Reads the page's open type, resource folder and URL from the extras of the starting intent;
 * OpenType falls back to 0 when that extra is missing.
 */
package com.ixvolia.toygame;

import android.app.Activity;
import android.content.Intent;

/**
 * What a page is opened with, from the intent that started its activity; the page's script
 * gets it from wst.getWebView().
 */
public class WebInteraction
{
	// 0: 本地登录页面, 1: m_strUrl
	public int m_nOpenType = 0;
	public String m_strResDir = "";
	public String m_strUrl = "";

	public WebInteraction(Activity activity, Intent intent)
	{
		m_nOpenType = intent.getIntExtra("OpenType", 0);
		m_strResDir = intent.getStringExtra("ResDir");
		m_strUrl = intent.getStringExtra("Url");
	}
}
