/*
 * Checks the Utils rules the splash's unpacking rests on: when the stored date and version count
 * as outdated, which assets copyToMyDir copies, which existing files it keeps, and how getString
 * decodes text. The MainActivity is only built, not created, and its fields are set directly to
 * steer Utils.
 */
package com.ixvolia.toygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;

/** The rules of Utils that the splash's unpacking rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsSplashRulesTest
{
	@Rule
	public TemporaryFolder m_cTmp = new TemporaryFolder();
	private MainActivity m_cActivity;
	private Utils m_cUtils;
	private String m_strResDir;

	@Before
	public void setUp() throws Exception
	{
		m_cActivity = Robolectric.buildActivity(MainActivity.class).get();
		m_cUtils = new Utils(m_cActivity);
		// Paths are built by appending names to this folder, so it ends with a slash.
		m_strResDir = m_cTmp.getRoot().getPath() + "/";
	}

	private void write(String strName, String strText) throws Exception
	{
		Utils.writeFileByLines(m_strResDir + strName, strText, false);
	}

	@Test
	public void isUpdate2ComparesTheDateAsANumber() throws Exception
	{
		String strDate = m_strResDir + "date";  // the asset date is 20260801
		assertTrue("missing", m_cUtils.IsUpdate2("res", strDate));
		write("date", "20260731");
		assertTrue("lower", m_cUtils.IsUpdate2("res", strDate));
		write("date", "2026-08-01");
		// The dashed form counts as equal to the asset's value, so no update is needed.
		assertFalse("equal", m_cUtils.IsUpdate2("res", strDate));
		write("date", "20260802");
		assertFalse("higher", m_cUtils.IsUpdate2("res", strDate));
		write("date", "none");
		// A file that cannot be read as a number counts as outdated.
		assertTrue("unparsable", m_cUtils.IsUpdate2("res", strDate));
	}

	@Test
	public void isUpdateTakesAnyDifferenceFromTheRawVersion() throws Exception
	{
		String strVersion = m_strResDir + "version";  // raw/version is 1.0.0
		assertTrue("missing", m_cUtils.IsUpdate(strVersion));
		write("version", "1.0.0");
		// Any difference, older or not, counts as an update; only an exact match does not.
		assertFalse("same", m_cUtils.IsUpdate(strVersion));
		write("version", "0.9.0");
		assertTrue("older", m_cUtils.IsUpdate(strVersion));
	}

	@Test
	public void withoutFullExtractionOnlyTheListedNamesAreCopied() throws Exception
	{
		m_cActivity.m_bExtractFile = false;
		m_cUtils.copyToMyDir("res", "", m_strResDir);
		for (String strName : new String[] { "android_version", "date", "temp.dat", "version" })
			assertTrue(strName, new File(m_strResDir + strName).isFile());
		// schoollogo.png is among the assets but not among the listed names, so it stays absent.
		assertFalse(new File(m_strResDir + "schoollogo.png").exists());
	}

	@Test
	public void anExistingProjectFileAndSchoolLogoAreKept() throws Exception
	{
		m_cActivity.m_strProjName = "temp";  // the project-name rule then holds for temp.dat
		write("temp.dat", "mine");
		write("schoollogo.png", "mine");
		// With m_strProjName set to "temp", temp.dat counts as the project file and an existing
		// copy is left alone, while date is still replaced.
		m_cUtils.copyToMyDir("res", "", m_strResDir);
		assertEquals("mine\n", Utils.readFileString(m_strResDir + "temp.dat"));
		assertEquals("20260801\n", Utils.readFileString(m_strResDir + "date"));

		m_cActivity.m_bResetFile = true;
		m_cUtils.copyToMyDir("res", "", m_strResDir);
		// m_bResetFile makes the project file be copied over anyway, but schoollogo.png is kept
		// even then.
		assertEquals("0\n", Utils.readFileString(m_strResDir + "temp.dat"));
		assertEquals("mine\n", Utils.readFileString(m_strResDir + "schoollogo.png"));
	}

	@Test
	public void getStringDecodesGbkAndEndsEveryLine() throws Exception
	{
		byte[] gbk = "版本\r\n1.0".getBytes("GBK");
		// The bytes are decoded as GBK, "\r\n" becomes "\n", and the last line gains one.
		assertEquals("版本\n1.0\n", Utils.getString(new ByteArrayInputStream(gbk)));
		// Empty input gives an empty string, with no newline added.
		assertEquals("", Utils.getString(new ByteArrayInputStream(new byte[0])));
	}
}
