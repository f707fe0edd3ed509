/*
 * Builds unique paths on external storage for incoming and outgoing SMS images and audio, and
 * makes keys for media PDU bodies. Each file is named with a hyphen-free random UUID and placed
 * under nested directories made from that UUID's letters.
 */
package com.jalviro.data;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

public class SmsMediaFile 
{
	private static long initId = 0;
	private static Random random = null;
	
	public static boolean canCreateMediaFile()
	{
		return true;
	}
	
	/**
	 * Each ASCII letter becomes one directory level and digits are skipped, so "3a9Fc" gives
	 * "a/F/c/"; empty or null input gives "".
	 */
	private static String pathByName(String name)
	{
		if(TextUtils.isEmpty(name))
			return "";
		
		StringBuilder sb = new StringBuilder("");
		for(int index = 0; index < name.length(); ++index)
		{
			char c = name.charAt(index);
			if(c >= 0 && c <= 0 || 
					c >= 'a' && c <= 'z' ||
					c >= 'A' && c <= 'Z')
			{
				sb.append(c);
				sb.append('/');
			}
		}
			
		return sb.toString();
	}
	
	/**
	 * Joins the five groups of the UUID string into 32 hex digits, so only a to f reach
	 * pathByName.
	 */
	private static String getUUID()
	{
	    UUID uuid=UUID.randomUUID();
	    String str = uuid.toString();

	    StringBuilder uniqueId = new StringBuilder(str.substring(0, 8))
	    	.append(str.substring(9, 13))
	    	.append(str.substring(14, 18))
	    	.append(str.substring(19, 23))
	    	.append(str.substring(24));

	    return uniqueId.toString();
	}

	/**
	 * Builds root/jalviro/sms/<number>/<ext>/<type>/<letter dirs>/<uuid>. Only the directories are
	 * created, not the file.
	 */
	private static String createFile(String number, String ext, String type)
	{
		String root = Environment.getExternalStorageDirectory().getPath();
		
		StringBuilder sb = new StringBuilder(root)
			.append("/jalviro/sms/")
			.append(number)
			.append('/')
			.append(ext)
			.append('/')
			.append(type)
			.append('/');
		
		String file = getUUID();
		String path = pathByName(file);
		String dirName = sb.append(path).toString();
		
		File dir = new File(dirName);
		dir.mkdirs();
		
		return sb.append(file).toString();
	}
	
	public static String createInImageFile(String number)
	{
		return createFile(number, "image", "in");
	}
	
	public static String createInAudioFile(String number)
	{
		return createFile(number, "audio", "in");
	}
	
	public static String createOutImageFile(String number)
	{
		return createFile(number, "image", "out");
	}
	
	public static String createOutAudioFile(String number)
	{
		return createFile(number, "audio", "out");
	}
	
	/**
	 * Synchronized because the counter and Random are shared static state. The first call seeds
	 * both from the current time and later calls add one. The suffix nextInt() % 100 lies in
	 * -99..99, so a counter of 1000 and a draw giving -42 yield "1000-42".
	 */
	public static synchronized void createMediaPduKey(G4PduBody body)
	{
		StringBuffer sb = new StringBuffer();

		if(initId == 0)
		{
			initId = new Date().getTime();
			random = new Random(initId);
		}
		else
		{
			initId++;
		}
		
		sb.append(initId);
		sb.append(random.nextInt() % 100);
		
		body.key = sb.toString();
	}
	
	public static void deleteFile(String filePath) 
	{
		try
		{
			Log.i("CALL", "delete file:" + filePath);
			File file = new File(filePath);
			// deleteOnExit only marks the file for deletion when the VM terminates; it is not
			// removed here.
			file.deleteOnExit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
