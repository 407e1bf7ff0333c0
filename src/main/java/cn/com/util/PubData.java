/*
 * Keeps the logged-in user's fields as process-wide static values. Each setter replaces one field
 * on its own, and only id and pwd have getters.
 */
package cn.com.util;

/** The logged-in user's data for this process; set on worker threads, read on any thread. */
public class PubData {
	/**
	 * volatile makes each write visible to later reads on other threads. Each field is written
	 * separately, though, so a reader that comes in between setter calls can see new values next
	 * to old ones.
	 */
	private static volatile String id;
	private static volatile String tokenId;
	private static volatile String md5pwd;
	private static volatile String userName;
	private static volatile String pwd;
	private static volatile String userType;

	public static String getId() {
		return id;
	}

	public static void setId(String id) {
		PubData.id = id;
	}

	public static void setTokenId(String tokenId) {
		PubData.tokenId = tokenId;
	}

	public static void setMd5pwd(String md5pwd) {
		PubData.md5pwd = md5pwd;
	}

	public static void setUserName(String userName) {
		PubData.userName = userName;
	}

	public static String getPwd() {
		return pwd;
	}

	public static void setPwd(String pwd) {
		PubData.pwd = pwd;
	}

	public static void setUserType(String userType) {
		PubData.userType = userType;
	}
}
