/*
 * Maps a phone number to a location and carrier label. initialize first makes sure two data files
 * exist under the app's data directory, extracting them from a bundled zip resource when either is
 * absent or its MD5 digest does not match. It then reads their headers into loc_count, loc_length
 * and offsetMap. parseLocation cuts a prefix from the number and names the carrier from fixed
 * segment lists. It then looks up a 2-byte area code in jalviro_xs through offsetMap and reads
 * that code's fixed-width name record from jalviro_loc.
 */
package com.jalviro.data;

import android.content.res.Resources;

import com.jalviro.R;
import com.jalviro.phone.PhoneService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UserLocationManager {
	/**
	 * Lazily created single instance handed out by sharedManager.
	 */
	private static UserLocationManager manager = null;

	/**
	 * Record count from the jalviro_loc header; stays -1 until readLocParas succeeds, and
	 * parseLocation treats -1 as no location data.
	 */
	private int loc_count = -1;

	/**
	 * Byte width of each name record in jalviro_loc.
	 */
	private int loc_length = 0;

	private String filesPath = "";

	/**
	 * Maps a mobile segment, or an area code without its leading 0, to the byte offset of its
	 * entries in jalviro_xs.
	 */
	private Map<String, Integer> offsetMap;

	private UserLocationManager() {
		/* Init data */
		clearParas();
	}

	private void readParas() {
		readLocParas();
		readXsParas();
	}

	/**
	 * Existing files are kept only when both exist and both digests match; otherwise every zip
	 * entry is written out again over them. IO failures are swallowed, leaving whatever files are
	 * already present.
	 */
	public void unzipFile() {
		filesPath = PhoneService.getPhoneService().getApplicationInfo().dataDir + "/locdata";
		try {
			File fpath = new File(filesPath);
			if (!fpath.exists()) {
				fpath.mkdir();
			}
			String strPathLoc = filesPath + "/jalviro_loc";
			String strPathXs = filesPath + "/jalviro_xs";
			File f1 = new File(strPathLoc);
			File f2 = new File(strPathXs);
			if (f2.exists() && f1.exists()) {
				boolean exitsFile = true;
				String strFile = MD5Util.getFileMD5String(f1);
				if (!strFile.equals("0d71400d0419f0db66ee4ccceaddb76d")) {
					exitsFile = false;
				}
				strFile = MD5Util.getFileMD5String(f2);
				if (!strFile.equals("9ce2fff0ec59da2213a3fb0e41bc125e")) {
					exitsFile = false;
				}
				if (exitsFile == true) {
					return; /* no need to unpack again */
				}
			}
			try {
				Resources res = PhoneService.getPhoneService().getResources();
				InputStream is = res.openRawResource(R.raw.jalviro_loc);
				ZipInputStream zipin = new ZipInputStream(is);
				ZipEntry ze = null;
				while ((ze = zipin.getNextEntry()) != null) {
					File f = new File(filesPath + "/" + ze.getName());
					if (ze.isDirectory()) {
						f.mkdirs();
					} else {
						new File(f.getParent()).mkdirs();
						FileOutputStream fw = new FileOutputStream(f);
						byte[] bytes = new byte[1024];
						int c;
						while ((c = zipin.read(bytes, 0, 1024)) > 0) {
							fw.write(bytes, 0, c);
						}
						fw.close();
					}
					zipin.closeEntry();
					System.out.println("正在解压" + f.getPath());
				}
				zipin.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads two bytes as a big-endian unsigned 16-bit value, e.g. {0x01, 0x2C} gives 1*256+44=300;
	 * any other array length gives -1.
	 */
	private int getInt(byte[] bytes) {
		if (bytes.length != 2) {
			return -1;
		}
		short tmp1 = (short) (bytes[0] & 0xff);
		short tmp2 = (short) (bytes[1] & 0xff);
		return tmp1 * 256 + tmp2;
	}

	private int getAreaCodeByOffset(int offset) {
		try {
			RandomAccessFile ff = new RandomAccessFile(filesPath + "/"
					+ "jalviro_xs", "r");
			ff.seek(offset);
			byte[] bytes = new byte[2];
			ff.read(bytes);
			ff.close();
			return getInt(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Codes are 1-based and records follow a 4-byte header, so code 3 with loc_length 20 starts at
	 * 2*20+4=44. The name ends at the first zero byte or the record width and is decoded with the
	 * platform default charset.
	 */
	private String getLocNameByAreaCode(int code) {
		try {
			if (code - 1 >= loc_count || code - 1 < 0) {
				return "未知地区";
			}
			int offset = (code - 1) * loc_length + 4;
			RandomAccessFile ff = new RandomAccessFile(filesPath + "/"
					+ "jalviro_loc", "r");
			if (offset >= ff.length()) {
				ff.close();
				return "未知地区";
			}
			ff.seek(offset);
			byte[] bytes = new byte[loc_length];
			ff.read(bytes);
			ff.close();
			int i = 0;
			for (i = 0; i < loc_length; i++) {
				if (bytes[i] == 0)
					break;
			}
			return new String(bytes, 0, i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "未知地区";
	}

	/**
	 * The header holds two 16-bit values: the record count, then the record width.
	 */
	private void readLocParas() {
		try {
			RandomAccessFile ff = new RandomAccessFile(filesPath + "/"
					+ "jalviro_loc", "r");
			byte[] bytes = new byte[2];
			ff.read(bytes);
			loc_count = getInt(bytes);
			ff.read(bytes);
			loc_length = getInt(bytes);
			ff.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file starts with a 2-byte descriptor length, then descriptor text shaped as
	 * "m1|m2|...||c1|c2|..." listing mobile segments, then area codes.
	 */
	private void readXsParas() {
		try {
			RandomAccessFile ff = new RandomAccessFile(filesPath + "/"
					+ "jalviro_xs", "r");
			byte[] bytes = new byte[2];
			ff.read(bytes);
			int xs_length = getInt(bytes);
			// Entry tables start right after the 2-byte length and the descriptor.
			int xs_mobile_offset = xs_length + 2;

			bytes = new byte[xs_length];
			ff.read(bytes);
			String descridata = new String(bytes);

			String[] src = descridata.split("\\|\\|");

			String mobile[] = src[0].split("\\|");
			String code[] = src[1].split("\\|");

			offsetMap = new HashMap<String, Integer>();

			int index = 0;
			for (String string : mobile) {
				// Each mobile segment owns 10000 two-byte entries, one per value of the next four
				// digits; with xs_length 100, segment 0 starts at 102 and segment 1 at 20102.
				offsetMap.put(string, index * 2 * 10000 + xs_mobile_offset);
				index++;
			}

			// Area-code entries, 2 bytes each, follow all mobile blocks: with three segments the
			// first code sits at 102+60000=60102 and the second at 60104.
			int n = xs_mobile_offset + index * 2 * 10000;
			index = 0;
			for (String string : code) {
				offsetMap.put(string, index * 2 + n);
				index++;
			}
			ff.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearParas() {

	}

	/**
	 * Must run before parseLocation can give location names; until then loc_count is -1 and only a
	 * carrier label comes back.
	 */
	public void initialize() {
		unzipFile();
		readParas();
	}

	public void clear() {
		clearParas();
	}

	/**
	 * Synchronized so that concurrent first calls still create one instance.
	 */
	public static synchronized UserLocationManager sharedManager() {
		if (manager == null) {
			manager = new UserLocationManager();
		}
		return manager;
	}

	public String parseLocation(String mobile) {
		String prefix = getPrefix(mobile);
		if(prefix == null || prefix.length() == 0) {
			return "未知地区";
		}
		String netStr = getNetworkProviderName(prefix);
		// Without loaded data, the answer is the carrier label plus "号码", or the unknown-area
		// label when the carrier is unknown.
		if (loc_count == -1) {
			/* No data */
			if(netStr.equals("未知运营商")) {
				netStr = "未知地区";
			} else {
				netStr = netStr + "号码";
			}
			return netStr;
		} else {
			// Key choice: landline "010" becomes "10", and mobile "1381234" becomes "138".
			char firstChar = prefix.charAt(0);
			String key;
			if (firstChar == '0') {
				/* area code without the leading 0 */
				key = prefix.substring(1);
			} else if (firstChar == '1') {
				/* mobile number segment */
				key = prefix.substring(0, 3);
			} else {
				return "本地号码";
			}

			/* get offset value */
			Integer offset = offsetMap.get(key);

			if (offset == null) {
				/* the number is not in database */
				return "未知地区";
			}
			// Only 7-character mobile prefixes reach this step; digits four to seven select the
			// entry within the segment's block, so "1381234" adds 1234*2=2468. Landline prefixes
			// are 3 or 4 characters and use their single entry.
			if (prefix.length() == 7) {
				int offsetEx = Integer.parseInt(prefix.substring(3, 7));
				offset += offsetEx * 2;
			}
			int areaCode = getAreaCodeByOffset(offset);
			String locName = getLocNameByAreaCode(areaCode);
			// The location name is joined with the carrier label unless it already contains that
			// label.
			if (!locName.equals("未知号码")) {
				if (locName.indexOf(netStr) == -1) {
					netStr = locName + " " + netStr;
				} else {
					netStr = locName;
				}
			}
			return netStr;
		}
	}
	
	private boolean isInList(String string, String[] strList) {
		boolean isInList = false;
		for (String string2 : strList) {
			if(string.equals(string2)) {
				isInList = true;
				break;
			}
		}
		return isInList;
	}

	/**
	 * "010…" gives "010", "0571…" gives "0571", a 3-character number with any other second digit
	 * is returned whole, and shorter landline input gives "". Other numbers need at least 7
	 * characters and give their first 7.
	 */
	private String getPrefix(String mobile) {
		String prefix = "";
		if (mobile != null && mobile.length() != 0) {
			
			if (mobile.charAt(0) == '0') {
				/* it's a 固话号码 */
				if (mobile.length() > 2) {
					char secondBit = mobile.charAt(1);
					if (secondBit == '1' || secondBit == '2') {
						prefix = mobile.substring(0, 3);
					} else if (mobile.length() > 3) {
						prefix = mobile.substring(0, 4);
					} else {
						prefix = mobile;
					}
				}
			} else if (mobile.length() > 6){
				prefix = mobile.substring(0, 7);
			}
		}
		return prefix;
	}

	/* 运营商归属 */
	private String getNetworkProviderName(String prefix) {
		// A prefix of 3 or more characters that starts with 0 gets the landline label; one that
		// starts with 1 is matched by its first three digits against three fixed segment lists.
		// Anything else keeps the unknown-carrier label.
		String networkName = "未知运营商";

		/* 只处理3位以上的号码 */
		if (prefix != null && prefix.length() > 2) {

			char indexChar = prefix.charAt(0);

			/* 开头是0的是固话号码 */
			if (indexChar == '0') {
				networkName = "固话";

			} else if (indexChar == '1') {

				/* 按号段判断手机号码的运营商 */
				String[] strChinaM = { "139", "138", "137", "136", "135",
						"134", "159", "158", "152", "151", "150", "157",
						"188", "187", "182", "183", "184", "147" };

				String prefix3 = prefix.substring(0, 3);

				String[] strChinaUnicom = { "130", "131", "132", "155",
						"156", "186", "185" };

				String[] strTELECOM = { "133", "153", "189", "180" };

				if (isInList(prefix3, strChinaM)) {
					networkName = "移动";
				} else if (isInList(prefix3, strChinaUnicom)) {
					networkName = "联通";
				} else if (isInList(prefix3, strTELECOM)) {
					networkName = "电信";
				}
			}
		}

		return networkName;
	}
}
