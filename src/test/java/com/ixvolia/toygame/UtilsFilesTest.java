/*
 * Checks Utils' file helpers against temp files: key = value lookup and rewrite, writing and
 * reading lines, app-private files, MD5 text, PNG encoding, and taking pending page requests from
 * lines like those in browser.txt.
 */
package com.ixvolia.toygame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** Utils' file, key and hash helpers, which the game and its pages call. */
@RunWith(RobolectricTestRunner.class)
public class UtilsFilesTest
{
	@Rule
	public TemporaryFolder m_cTmp = new TemporaryFolder();

	private String file(String... lines) throws Exception
	{
		// Names the file after the number of entries already in the folder, so f0, f1 and so on
		// stay distinct within a test.
		String strFile = m_cTmp.getRoot().getPath() + "/f" + m_cTmp.getRoot().list().length;
		for (int i = 0; i < lines.length; i++)
			Utils.writeFileByLines(strFile, lines[i], i > 0);
		return strFile;
	}

	@Test
	public void getKeyValMatchesAnywhereAndTheFirstMatchingLineDecides() throws Exception
	{
		String strFile = file("# settings", "host.name = a b c", "port", "port2 = 8080", "name = second");
		// "name" is found inside "host.name" and the spaces are dropped from its value, so that
		// earlier line gives "abc" before "name = second" is reached.
		assertEquals("abc", Utils.GetKeyValByFile(strFile, "name"));
		// The bare "port" line matches first and has no "=", so the result is empty even though
		// "port2" comes later.
		assertEquals("", Utils.GetKeyValByFile(strFile, "port"));
		assertEquals("8080", Utils.GetKeyValByFile(strFile, "port2"));
		assertEquals("", Utils.GetKeyValByFile(strFile, "absent"));
		assertEquals("", Utils.GetKeyValByFile(strFile + ".missing", "name"));
	}

	@Test
	public void writeKeyValReplacesEveryMatchingLineAndKeepsTheRest() throws Exception
	{
		String strFile = file("a = 1", " b=2", "# a", "a= 3");
		assertTrue(Utils.WriteKeyValByFile(strFile, "a", "9"));
		// Both "a" lines become "a = 9", while " b=2" and the line "# a" stay as written.
		assertEquals("a = 9\n b=2\n# a\na = 9\n", Utils.readFileString(strFile));
		assertTrue(Utils.WriteKeyValByFile(strFile, "z", "1"));
		// An absent key still returns true and leaves the file unchanged.
		assertEquals("a = 9\n b=2\n# a\na = 9\n", Utils.readFileString(strFile));
		assertFalse(Utils.WriteKeyValByFile(strFile + ".missing", "a", "1"));
	}

	@Test
	public void writtenLinesReadBackAndAMissingFileReadsEmpty() throws Exception
	{
		String strFile = file("x", "y");
		assertEquals("x\ny\n", Utils.readFileString(strFile));
		Utils.writeFileByLines(strFile, "z", false);
		assertEquals("z\n", Utils.readFileString(strFile));
		assertEquals("", Utils.readFileString(strFile + ".missing"));
	}

	@Test
	public void localFileIsOpenedOrNullWhenMissing() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		try (OutputStream os = ctx.openFileOutput("local.txt", Context.MODE_PRIVATE))
		{
			os.write("hi\n".getBytes());
		}
		try (FileInputStream fis = Utils.tryToGetLocalFile(ctx, "local.txt"))
		{
			assertEquals("hi\n", Utils.getString(fis));
		}
		assertNull(Utils.tryToGetLocalFile(ctx, "missing.txt"));
	}

	@Test
	public void md5IsThirtyTwoHexDigitsWithLeadingZeros()
	{
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.getMd5Hash(""));
		// The second hash shows that leading zero digits are kept, which gives 32 characters.
		assertEquals("0000000018e6137ac2caab16074784a6", Utils.getMd5Hash("jk8ssl"));
	}

	@Test
	public void bitmapBecomesPngAndIsRecycledOnlyWhenAsked()
	{
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		byte[] png = Utils.bmpToByteArray(bmp, false);
		// The first four bytes must be the PNG signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		assertFalse(bmp.isRecycled());
		Utils.bmpToByteArray(bmp, true);
		assertTrue(bmp.isRecycled());
	}

	@Test
	public void pageRequestIsTakenOnceWithCommasKeptInTheClassName() throws Exception
	{
		// Each line holds a flag, a page name and a class name; a 0 flag marks a pending request.
		String strFile = file("1,old,a.Old", "0,page,a.b.C,x", "0,next,a.D");
		assertTrue(Utils.hasBrowserDataByFile(strFile));
		BrowserData cData = Utils.readFileByLines(strFile);
		assertEquals("page", cData.sPageName);
		// Only the first two commas split fields, so the class name keeps "a.b.C,x".
		assertEquals("a.b.C,x", cData.sClassName);
		// Taking a request rewrites its flag to 1 and keeps every other line, so "0,page,a.b.C,x"
		// becomes "1,page,a.b.C,x".
		assertEquals("1,old,a.Old\n1,page,a.b.C,x\n0,next,a.D\n", Utils.readFileString(strFile));
		assertEquals("next", Utils.readFileByLines(strFile).sPageName);
		assertFalse(Utils.hasBrowserDataByFile(strFile));
		assertNull(Utils.readFileByLines(strFile));
	}
}
