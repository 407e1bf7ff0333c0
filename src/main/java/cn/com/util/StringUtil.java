package cn.com.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class StringUtil {
	/** Lab group codes "1" to "12", as InClassListActivity names them. */
	private static final String[] GROUP_NAMES = { "植物学实验室", "植物生理实验室", "生物化学实验室",
			"遗传学基础实验室", "物理实验室", "化学实验室", "计算机基础实验室", "计算机制图室", "多媒体制图室",
			"管理训练与语言实验室", "数学实验室", "画室" };
	/** Platform codes "1" to "4"; callers put "平台：" before the name, so it has no brackets. */
	private static final String[] PLATFORM_NAMES = { "植物生物学", "理化", "计算机", "画室综合" };

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** The parameters as k=v pairs sorted by key and joined by "&". */
	public static String getSort(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/** The sign of a getSort string: its upper-case MD5 hex. */
	public static String getSign(String sorted) {
		return getMD5(sorted).toUpperCase();
	}

	/** Lower-case MD5 hex, the same as MD5Util.MD5. */
	public static String getMD5(String s) {
		return MD5Util.MD5(s);
	}

	/** Today as yyyy-MM-dd. */
	public static String getNowStrD() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** The items joined by the separator; an empty array gives "". */
	public static String join(String[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	public static String getGroupName(String code) {
		return name(GROUP_NAMES, code);
	}

	public static String getPlatformName(String code) {
		return name(PLATFORM_NAMES, code);
	}

	/** names[i] stands for the code i + 1; an unknown code is given back unchanged. */
	private static String name(String[] names, String code) {
		for (int i = 0; i < names.length; i++) {
			if (String.valueOf(i + 1).equals(code)) {
				return names[i];
			}
		}
		return code;
	}
}
