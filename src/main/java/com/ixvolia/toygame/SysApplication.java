/*
 * Keeps one lazily made, synchronized list of open activities so they can be finished together.
 * exit finishes and forgets all of them, and exitOthers does the same by calling exit.
 */
package com.ixvolia.toygame;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's open activities, so that they can be finished together.
 */
public class SysApplication
{
	private static SysApplication m_cInstance = null;
	private final List<Activity> m_lActivities = new ArrayList<Activity>();

	public static synchronized SysApplication getInstance()
	{
		if (m_cInstance == null)
			m_cInstance = new SysApplication();
		return m_cInstance;
	}

	public synchronized void addActivity(Activity activity)
	{
		m_lActivities.add(activity);
	}

	// 关闭之前打开的所有Activity
	public synchronized void exitOthers()
	{
		exit();
	}

	public synchronized void exitActivity(Activity activity)
	{
		// Removing before finishing means the list never holds an activity this method has already
		// finished.
		m_lActivities.remove(activity);
		activity.finish();
	}

	// 关闭所有Activity
	public synchronized void exit()
	{
		for (Activity activity : m_lActivities)
			activity.finish();
		m_lActivities.clear();
	}
}
