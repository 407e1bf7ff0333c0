package cn.com.rmi;

public class Constants {
	/**
	 * "http://" plus the server address typed at login, without a trailing slash. LoginActivity
	 * sets it after a successful login; every caller appends "/api/...".
	 */
	public static String DEFAULT_SERVER_ADDR;

	/**
	 * Result codes that close each activity in the stack in turn (BaseActivity.onActivityResult).
	 * They differ from every other result code in use (0 to 5 and 100).
	 */
	public static final int CODE_EXIT_APP = 1001;
	public static final int CODE_EXIT_RESTART = 1002;
}
