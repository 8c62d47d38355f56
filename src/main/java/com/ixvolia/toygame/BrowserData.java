/*
 * Carries one page request: the page to open and the activity class to open it in.
 */
package com.ixvolia.toygame;

/**
 * A page request of the game, read from its browser.txt by Utils.readFileByLines.
 */
public class BrowserData
{
	public String sPageName = "";
	public String sClassName = "";
}
