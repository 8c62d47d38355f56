/*
 * Copies bundled app assets into a directory on external storage and provides small file helpers
 * around that copy. unpackOnSdCard drives it: a numeric stamp in a local "date" file, compared
 * with the asset copy, decides whether temp.dat is overwritten, and the local "version" file,
 * compared with the raw version resource, decides whether copyToMyDir walks the whole asset tree.
 * It then may copy the project's .ini file. Progress is reported by posting Messages to the
 * activity's handler with what set to 0, 1 or MSG_CHECK_FOR_UPDATE. The activity flags
 * m_bExtractFile, m_bExtractIniFile and m_bResetFile choose which files are extracted. Static
 * helpers decode GBK text, hash strings with MD5, encode bitmaps as PNG and rewrite line-based
 * files holding comma-separated browser entries or key = value settings.
 */
package com.ixvolia.toygame;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import jinketang.goodgo.com.R;

public class Utils 
{
    /**
     * The owning activity; every non-static method reads its assets, resources, handler and
     * extraction flags through it, so the constructor must receive a non-null activity.
     */
    private MainActivity m_cMainActivity;
	public Utils(MainActivity act) 
    {
        m_cMainActivity=act;
	}
	/**
	 * Returns true only when the storage state string equals MEDIA_MOUNTED; any other state,
	 * mounted read-only included, logs a warning and gives false.
	 */
	public boolean isSdCardAvailable() 
    {
		if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0) 
			return true;
		else {
			Log.e("Warning", "SD卡不存在...");
			return false;
		}
	}
    //解压资源到SD卡
	public void unpackOnSdCard(String strAssetDir, String strResDir) 
    {
        // strResDir is joined to file names by plain concatenation below, so it must end with a
        // separator: "res/" gives "res/date", while "res" would give "resdate".
        File fileDir = new File(strResDir);
        // A plain file at the root path only logs an error; the method carries on, and later
        // copies into that path end up in their own catch blocks.
        if ((fileDir.exists()) && (!fileDir.isDirectory()))
            Log.e("JAVA", "resources file exists and is not a directory on SD Card");
        else if ((!fileDir.exists()) && (fileDir.mkdirs()))
            Log.i("JAVA", "创建根目录："+strResDir);

        //检测日期是否更新
        boolean bIsUpdate2 = IsUpdate2(strAssetDir, strResDir+"date");
        // When the asset stamp is newer, or the local stamp is missing or unreadable, temp.dat is
        // overwritten; otherwise it is copied only if absent. Either way the local date file is
        // rewritten only together with a copy of temp.dat.
        if(bIsUpdate2)
        {
            Log.i("JAVA", "IsUpdate21：");
            IsNotExistAndCopy(strAssetDir, "", strResDir, "temp.dat", true);
        }
        else
        {
            Log.i("JAVA", "IsUpdate22：");
            IsNotExistAndCopy(strAssetDir, "", strResDir, "temp.dat", false);
        }

        //检测是否升级
        boolean bIsUpdate = IsUpdate(strResDir+"version");
        // Message 0 is sent before the bulk copy starts. MSG_CHECK_FOR_UPDATE below is sent on every
        // path, even after copy failures.
        if(bIsUpdate)
        {
            Message msg = new Message();
            msg.what = 0;
            m_cMainActivity.m_cHandler.sendMessage(msg);
            // The empty relative directory makes every destination name relative to strResDir.
            copyToMyDir(strAssetDir, "", strResDir);
        }

        // This ini copy runs on each call, whatever the version check decided, and overwrites an
        // existing file. When m_bExtractFile is set it is skipped, and only copyToMyDir can write
        // the ini, keeping an existing one unless m_bResetFile is set.
        if((!m_cMainActivity.m_bExtractFile) && (m_cMainActivity.m_bExtractIniFile))
        {
            //拷贝配置文件
            String sIniFile = m_cMainActivity.m_strProjName+".ini";
            try
            {
                String strFileName = strAssetDir+"/"+sIniFile;
                InputStream is = m_cMainActivity.getAssets().open(strFileName);
                String strFile = strResDir+sIniFile;
                // Here the whole destination path, strResDir included, is lowercased, while
                // copyToMyDir lowercases only the part below strResRoot.
                strFile = strFile.toLowerCase(Locale.US);
                OutputStream outTemp = new FileOutputStream(strFile);
                byte[] byTemp1 = new byte[4096];

                while(true)
                {
                    int num  = is.read(byTemp1);
                    // End of the asset: only at this point are the output flushed and both streams
                    // closed.
                    if(num <= 0)
                    {
                        outTemp.flush();
                        outTemp.close();
                        is.close();
                        Log.e("JAVA", "拷贝配置文件："+sIniFile);
                        break;
                    }
                    outTemp.write(byTemp1, 0, num);
                }
            }
            catch(Exception ex)
            {
                Log.e("JAVA", "拷贝配置文件失败");
            }
        }

        Message msg2 = new Message();
        msg2.what = MainActivity.MSG_CHECK_FOR_UPDATE;
        m_cMainActivity.m_cHandler.sendMessage(msg2);
	}

    /**
     * Copies asset strAssetDir/strFile to strResRoot plus the lowercased strResDir+strFile when
     * that file is missing or bUpdate is true. It then copies the asset "date" to
     * strResRoot+strResDir+"date", without lowercasing. Errors are only logged and true is
     * returned on every path, so callers cannot tell whether anything was written.
     */
    public boolean IsNotExistAndCopy(String strAssetDir, String strResDir, String strResRoot, String strFile, boolean bUpdate) 
    {
        String strFile2 = strResDir+strFile;
        strFile2 = strFile2.toLowerCase(Locale.US);
        File fileDir = new File(strResRoot+strFile2);
        boolean isExists = fileDir.exists();
		try {
            if ((!isExists) || (bUpdate)) 
            {
                InputStream is = m_cMainActivity.getAssets().open(strAssetDir + "/" + strFile);
                OutputStream os = new FileOutputStream(strResRoot + strFile2);
                byte[] buffer = new byte[4096];
                while (true) 
                {
                    int count = is.read(buffer);
                    if (count <= 0) 
                    {
                        os.flush();
                        os.close();
                        is.close();
                        is = m_cMainActivity.getAssets().open(strAssetDir + "/date");
                        os = new FileOutputStream(strResRoot + strResDir + "date");
                        while (true) 
                        {
                            count = is.read(buffer);
                            if (count <= 0) 
                            {
                                os.flush();
                                os.close();
                                is.close();
                                return true;
                            }
                            os.write(buffer, 0, count);
                        }
                    }
                    os.write(buffer, 0, count);
                }
            }
        } //try
        catch (Exception e1) 
        {
            Log.e("JAVA", "new FileInputStream(" + fileDir + ") error");
        }
        return true;
    }

	/**
	 * Returns false only when the local stamp file and the asset strAssetDir/date both parse as
	 * integers and the local value is not smaller. A missing local file, a directory at that path,
	 * or any read or parse error gives true.
	 */
	public boolean IsUpdate2(String strAssetDir, String strVerFile) 
    {
        File fileDir = new File(strVerFile);
        if (!fileDir.exists() || (fileDir.isDirectory()))
        {
            return true;
        }
		try {
            InputStream iIn = new FileInputStream(fileDir);
            String strVerOld = getString(iIn);
            iIn.close();
			InputStream is = m_cMainActivity.getAssets().open(strAssetDir + "/date");
            String strVer = getString(is);
            is.close();
			// Every non-digit is dropped before parsing, e.g. "a1b2\n" becomes "12". Text with no
			// digits becomes "", and a value above Integer.MAX_VALUE makes parseInt throw; both
			// cases land in the catch and return true.
			Pattern p = Pattern.compile("[^0-9]");
			strVerOld = p.matcher(strVerOld).replaceAll("");
			strVer = p.matcher(strVer).replaceAll("");
			int nVerOld = Integer.parseInt(strVerOld);
			int nVer = Integer.parseInt(strVer);
			Log.e("JAVA", "new FileInputStream(" + nVerOld + ")" + nVer
					+ " error");
			if (nVerOld < nVer) 
            {
				return true;
			}
		} 
        catch (Exception e) 
        {
			Log.e("JAVA", "new FileInputStream(" + fileDir + ") error");
			return true;
		}
		return false;
	}

    /**
     * Compares the full text of the local version file with the raw version resource. Both are
     * decoded by getString, so line-ending differences such as \r\n against \n do not count, but
     * any other difference, extra spaces included, gives true. A missing file or a read error also
     * gives true.
     */
    public boolean IsUpdate(String strVerFile) 
    {
        File fileDir = new File(strVerFile);
        if (!fileDir.exists() || (fileDir.isDirectory()))
            return true;
		try {
            InputStream iIn = new FileInputStream(fileDir);
            String strVerOld = getString(iIn);
            iIn.close();
			InputStream is = m_cMainActivity.getResources().openRawResource(R.raw.version);		//打开raw中的资源文件：version
            String strVer = getString(is);
            is.close();
            return !strVerOld.equals(strVer);
		} catch (Exception e) 
        {
			Log.e("JAVA", "new FileInputStream(" + fileDir + ") error");
		}
		return true;
	}

	/**
	 * Recursively copies the asset directory strAssetDir into strResRoot+strResDir, where
	 * strResDir is the relative path built so far. Each file copied posts a Message with what = 1.
	 * An exception stops only the remaining entries of the current directory: a recursive call
	 * catches its own, so the parent continues with its next entry.
	 */
	public void copyToMyDir(String strAssetDir, String strResDir,
			String strResRoot) 
    {
		try {
            String[] strfileNames = m_cMainActivity.getAssets().list(strAssetDir);
            for (int i = 0; i < strfileNames.length; i++)
            {
                String strNewfile = strAssetDir + "/" + strfileNames[i];
                String[] strNewfileNames = m_cMainActivity.getAssets().list(strNewfile);
                // AssetManager.list returns an empty array for a plain file, so an entry with no
                // children is copied as a file.
                if (strNewfileNames.length <= 0)//解压文件
                {
                    int pos;
                    // Without m_bExtractFile only files whose full asset path contains one of
                    // these markers are copied, e.g. "a/f.ttf" passes the .ttf test while
                    // "a/b.png" reaches continue. The test runs on the whole path, so a directory
                    // name containing "date" or "version" also lets its files through.
                    if (!m_cMainActivity.m_bExtractFile)
                    {
                        pos = strNewfile.lastIndexOf("tempversion");
                        if (-1 == pos)
                        {
                            pos = strNewfile.lastIndexOf("version");
                            if (-1 == pos)
                            {
                                pos = strNewfile.lastIndexOf("date");
                                if (-1 == pos)
                                {
                                    pos = strNewfile.lastIndexOf("resources.cfg");
                                    if (-1 == pos)
                                    {
                                        pos = strNewfile.lastIndexOf("temp.dat");
                                        if (-1 == pos)
                                        {
                                            pos = strNewfile.lastIndexOf(".ttf");
                                            if (-1 == pos)
                                            {
                                                pos = strNewfile.lastIndexOf(".attr");
                                                if (-1 == pos)
                                                {
                                                    pos = strNewfile.lastIndexOf(".txt");
                                                    if (-1 == pos)
                                                    {
                                                        continue;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Once schoollogo.png exists at the destination it is never overwritten, even
                    // when m_bResetFile is set.
                    if (strNewfile.lastIndexOf("schoollogo.png") >= 0)
                    {
                        String strFile1 = strResDir+strfileNames[i];
                        strFile1 = strFile1.toLowerCase(Locale.US);
                        File file1 = new File(strResRoot+strFile1);
                        if(file1.exists())
                        {
                            Log.i("解压", "跳过ini文件："+strNewfile);
                            continue;
                        }
                    }

                    // 跳过配置文件
                    if(strNewfile.lastIndexOf(m_cMainActivity.m_strProjName) >= 0)
                    {
                        // A file whose path contains the project name is kept if it already
                        // exists; with m_bResetFile set it is overwritten like any other file.
                        if(!m_cMainActivity.m_bResetFile)
                        {
                            String strFile1 = strResDir+strfileNames[i];
                            strFile1 = strFile1.toLowerCase(Locale.US);
                            File file1 = new File(strResRoot+strFile1);
                            if(file1.exists())
                            {
                                Log.i("解压", "跳过ini文件："+strNewfile);
                                continue;
                            }
                        }
                    }

                    InputStream is = m_cMainActivity.getAssets().open(strNewfile);
                    String strFile = strResDir + strfileNames[i];
                    strFile = strFile.toLowerCase(Locale.US);
                    // Only the part below strResRoot is lowercased; FileOutputStream truncates an
                    // existing file, so the copy replaces it.
                    OutputStream os = new FileOutputStream(strResRoot + strFile);
                    byte[] buffer = new byte[4096];
                    while (true)
                    {
                        int count = is.read(buffer);
                        if (count <= 0)
                        {
                            os.flush();
                            os.close();
                            is.close();
                            Log.i("JAVA", "拷贝文件："+strNewfile);
                            Message msg1 = new Message();
                            msg1.what = 1;
                            m_cMainActivity.m_cHandler.sendMessage(msg1);
                            break;
                        }
                        os.write(buffer, 0, count);
                    }
                }
                else//解压子目录
                {
                    // The directory name is lowercased to match the lowercased file names written
                    // inside it.
                    String strNewResDir = strResDir + strfileNames[i] + "/";
                    strNewResDir = strNewResDir.toLowerCase(Locale.US);
                    // Subdirectories are entered only when m_bExtractFile is set or the asset path
                    // contains "web"; since the full path is tested, every level below a web
                    // directory is entered too.
                    int pos = strNewfile.indexOf("web");
                    if(m_cMainActivity.m_bExtractFile || (pos!=-1))
                    {
                        File fileDirNew = new File(strResRoot + strNewResDir);

                        if ((!fileDirNew.exists()) && (fileDirNew.mkdirs()))
                            Log.i("JAVA", "创建子目录：" + strNewResDir);
                        copyToMyDir(strNewfile, strNewResDir, strResRoot);
                    }
                }
            }
		} 
        catch (Exception e)
		{
			Log.e("JAVA", "拷贝文件失败");
		}
	}

	/**
	 * Decodes the stream as GBK and puts "\n" after every line, so "a\r\nb" becomes "a\nb\n" and
	 * an empty stream gives "". After an IOException the lines read so far are returned. The
	 * stream is left open for the caller to close.
	 */
	public static String getString(InputStream inputStream)
	{
		InputStreamReader inputStreamReader = null;
		try
		{
			inputStreamReader = new InputStreamReader(inputStream,"gbk");
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		BufferedReader reader = new BufferedReader(inputStreamReader);
		StringBuffer sb = new StringBuffer("");
		String line;
		try 
		{
			while ((line = reader.readLine()) != null) 
			{
				sb.append(line);
				sb.append("\n");
			}
		} 
        catch (IOException e) 
        {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Opens fName in the app's private files directory and returns null when it does not exist;
	 * the caller closes a non-null stream.
	 */
	public static FileInputStream tryToGetLocalFile(Context ctx,String fName){
		FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(fName);
        } 
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        }
		return fis;
		
	}

	//md5校验码
	public static String getMd5Hash(String filePathName) 
    {
        // Digests the bytes of the given string itself, encoded with the platform default charset,
        // not the contents of a file at that path.
        MessageDigest digest;
        String hashtext ;
		try 
        {
			digest = MessageDigest.getInstance("MD5");
			byte[] messageDigest = digest.digest(filePathName.getBytes());
			// Signum 1 reads the digest as unsigned; toString(16) drops leading zeros, so a digest
			// starting with byte 0x0f yields 31 hex digits and the loop pads it back to 32.
			BigInteger digestInt = new BigInteger(1, messageDigest);
			hashtext = digestInt.toString(16);
			// 首位如果为零，补齐32位
			while (hashtext.length() < 32) 
            {
				hashtext = "0" + hashtext;
			}
            return hashtext;
		} catch (NoSuchAlgorithmException e) 
        {
			Log.e("MD5", e.getMessage());
		}
		// Reached only when MD5 is unavailable.
		return null;
	}
	// convert photo to bytearray
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) 
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Compression has already written every byte to output, so the result is complete; after a
        // call with needRecycle true the caller must not use bmp again.
        if (needRecycle) 
            bmp.recycle();
        byte[] result = output.toByteArray();
        try 
        {
            output.close();
        } catch (Exception e) 
        {
            e.printStackTrace();
        }
        return result;
	}

    /**
     * Returns the file as decoded by getString, or "" when it cannot be opened or read, so a
     * missing file and an empty one look the same.
     */
    public static String readFileString(String fileName)
    {
        String strRes = "";
        try
        {
            InputStream iIn = new FileInputStream(fileName);
            strRes = getString(iIn);
            iIn.close();
        }
        catch (Exception e)
        {
            Log.e("JAVA", "new FileInputStream(" + fileName + ") error");
        }

        return strRes;
    }

    /**
     * Reads lines of the form "index,page,class" using FileReader's default charset. The first
     * line with index 0 and a second comma becomes the result, and that line is rewritten with its
     * first "0" turned into "1". The file is rewritten only when such a line is found; otherwise
     * it is left untouched and null is returned.
     */
    public static BrowserData readFileByLines(String fileName)
    {
        BrowserData bData = null;
        int line = 1;
        File file = new File(fileName);  
        BufferedReader reader = null;
        List<String> lStr = new ArrayList<String>();

        try
        {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) 
            {
                int nIndex = tempString.indexOf(",");
                if(nIndex!=-1)
                {
                    String str = tempString.substring(0, nIndex);
                    // E.g. "0,Main,Start" becomes "1,Main,Start", giving sPageName "Main" and
                    // sClassName "Start"; the offsets stay valid because the replacement keeps the
                    // length. A 0 line with no second comma is edited in the list but leaves bData
                    // null, so a later 0 line can still match. A prefix that is not an integer
                    // throws NumberFormatException, which is not caught here.
                    if(bData==null && Integer.valueOf(str) == 0)
                    {
                        tempString = tempString.replaceFirst("0", "1");
                        str = tempString.substring(nIndex+1);
                        nIndex = str.indexOf(",");
                        if(nIndex!=-1)
                        {
                            bData = new BrowserData();
                            bData.sPageName = str.substring(0, nIndex);
                            bData.sClassName = str.substring(nIndex+1);
                            Log.d("读取浏览器信息", tempString);
                        }
                    }
                }
                lStr.add(tempString);
                System.out.println("line " + line + ": " + tempString);  
                line++;
            }
            reader.close();

            // Every line, the edited one included, is written back: the first write truncates and
            // the rest append, each reopening the file. If a write fails, the file keeps only the
            // lines already written, and bData is still returned.
            if(bData!=null)
            {
                line = 1;
                for(int i=0;i<lStr.size();i++)
                {
                    String str = lStr.get(i);
                    if(i==0)
                    {
                        writeFileByLines(fileName, str, false);
                    }
                    else
                    {
                        writeFileByLines(fileName, str, true);
                    }

                    System.out.println("line " + line + ": " + str);
                    line++;
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e1)
                {
                }
            }
        }

        return bData;
    }

    /**
     * True when any line holds an integer 0 before its first comma; lines without a comma are
     * skipped, and a missing file gives false. Each readFileByLines call that finds an entry turns
     * one such 0 into 1, so this turns false once every 0 line has been consumed.
     */
    public static boolean hasBrowserDataByFile(String fileName)
    {
        boolean bRes = false;
        File file = new File(fileName);
        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null)
            {
                int nIndex = tempString.indexOf(",");
                if(nIndex==-1)
                {
                    continue;
                }
                String str = tempString.substring(0, nIndex);
                int index = Integer.valueOf(str);
                if(index == 0)
                {
                    bRes = true;
                    break;
                }
            }
            reader.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e1)
                {
                }
            }
        }

        return bRes;
    }

    /**
     * Every call adds a line separator, so files rewritten line by line always end with one. I/O
     * errors are printed and passed on to the caller.
     */
    public static void writeFileByLines(String fileName, String strLine, boolean append) throws IOException
    {
        BufferedWriter bufWriter=null;
        try
        {
            FileWriter filenew = new FileWriter(fileName, append);//FileWriter(String fileName,boolean append)
                                                            //append为true时为追加模式、为false或缺省时为覆盖模式
            bufWriter = new BufferedWriter(filenew);
            bufWriter.write(strLine);
            bufWriter.newLine();
            bufWriter.close();
            Log.d("写入信息", strLine);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (bufWriter != null)
            {
                try
                {
                    bufWriter.close();
                }
                catch (IOException e1)
                {
                }
            }
        }
    }

    /**
     * Finds the first line containing sKey anywhere and returns the text after the following "="
     * with all whitespace removed, e.g. key "port" on "  port = 80 " gives "80". The match is a
     * substring search, so an earlier "export=1" would give "1". If that first matching line has
     * no "=" after the key, the search stops and "" is returned, as it is for a missing file or
     * key.
     */
    public static String GetKeyValByFile(String fileName,String sKey)
    {
        File file = new File(fileName);  
        BufferedReader reader = null;  
  
        try 
        {  
            reader = new BufferedReader(new FileReader(file));  
            String tempString = null;  
            while ((tempString = reader.readLine()) != null) 
            {
                int nIndex = tempString.indexOf(sKey);
                if(nIndex==-1)
                {
                    continue;
                }
                else
                {
                    String str = tempString.substring(sKey.length() + nIndex);
                    nIndex = str.indexOf("=");
                    if(nIndex!=-1)
                    {
                        str = str.substring(nIndex+1);
                        str = str.replaceAll("\\s|\r|\n", ""); //去除回车空格
                        Log.d("读取配置文件", "文件=" + fileName + ",key=" + sKey + ",val=" +str);
                        reader.close();
                        return str;
                    }
                    break;
                }
            }
            reader.close();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            if (reader != null) 
            {
                try 
                {  
                    reader.close();
                } 
                catch (IOException e1) 
                {
                }  
            }   
        }
        return "";
    }

    /**
     * Replaces every line whose text before its first "=", whitespace removed, equals sKey with
     * "sKey = sVal", keeps all other lines and rewrites the whole file. A key that is not present
     * is not added: the file is rewritten unchanged and true is still returned.
     */
    public static boolean WriteKeyValByFile(String fileName, String sKey, String sVal)
    {
        File file = new File(fileName);
        BufferedReader reader = null;
        int line = 1;
        List<String> lStr = new ArrayList<String>();

        try
        {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;

            while ((tempString = reader.readLine()) != null)
            {
                int nIndex = tempString.indexOf("=");
                if(nIndex!=-1)
                {
                    String strKey = tempString.substring(0, nIndex);
                    strKey = strKey.replaceAll("\\s|\r|\n", "");
                    System.out.println("key="+strKey+","+sKey);
                    if(strKey.equals(sKey))
                    {
                        tempString = strKey+" = "+sVal;
                        System.out.println("key="+strKey+"; Val="+sVal);
                    }
                }
                lStr.add(tempString);
                System.out.println("line " + line + ": " + tempString);
                line++;
            }
            reader.close();
            line = 1;
            // The first line truncates the file and each later one appends, so an empty file gets
            // no writes. A failed write leaves only the lines written so far.
            for(int i=0;i<lStr.size();i++)
            {
                String str = lStr.get(i);
                if(i==0)
                {
                    writeFileByLines(fileName, str, false);
                }
                else
                {
                    writeFileByLines(fileName, str, true);
                }

                System.out.println("line " + line + ": " + str);
                line++;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Returns false for read and write errors.
            return false;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e1)
                {
                }
            }
        }

        return true;
    }
}
