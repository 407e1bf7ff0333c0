/*
 * Exercises the home screen reached after a login, using the helpers of LabTestCase: each test
 * logs in against a freshly seeded server, builds HomeActivity, then taps grid cells or header
 * menu items and checks which screen's intent was started, which toast appeared, and what the
 * server or the preferences now hold. Cell and menu indices are positional, so reordering the
 * app's grid or popup menu breaks these tests. The failure cases stop the server first, then check
 * both the error toast and that the screen's loading dialog was closed.
 */
package com.cn.selnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home screen after a login: its grid, its menu (change password, user list) and my info. */
public class HomeTest extends LabTestCase {

	/**
	 * The login has to come before the build so that HomeActivity starts as that user; a second
	 * call within one test switches user.
	 */
	private HomeActivity home(String user, String password) {
		login(user, password);
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * A null intent, meaning no screen was started, throws here, so only call this where a screen
	 * is expected.
	 */
	private static String started(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** Taps the item of the header's menu. */
	private static Intent menu(HomeActivity home, int index) {
		// The button has to show the popup before tapPopupItem reads the latest popup window; the
		// tests use index 0 for the password change and 1 for the user list.
		click(home, R.id.menubtn);
		tapPopupItem(index);
		return nextStarted(home);
	}

	@Test
	public void eachGridCellOpensItsScreen() {
		HomeActivity home = home("teacher", "teacher123");
		// This array is parallel to labels by index; the null at 5 marks the one cell expected to
		// start no screen.
		Class<?>[] screens = { RoomApplyFragment.class, TimeTablesFragmentActivity.class, SPNewListActivity.class,
				RoomListActivity.class, InClassListActivity.class, null, MessageBoardFragmentActivity.class,
				CheckWorkListActivity.class, BigInstrumentListActivity.class, BaseWebActivity.class,
				BorrowListActivity.class, MyInfoActivity.class };
		String[] labels = { "实验预约", "实验课表", "安全巡查", "智能控制", "听课", "数据中心", "交流园地", "考勤登记", "大仪管理",
				"我要报修", "设备借用", "个人中心" };
		for (int i = 0; i < screens.length; i++) {
			Intent intent = tapCell(home, i, labels[i]);
			if (screens[i] == null) {
				assertNull(intent);
			} else {
				assertEquals(labels[i], screens[i].getName(), started(intent));
			}
		}
	}

	@Test
	public void repairOpensItsPageAndStudentsAreRefused() {
		HomeActivity home = home("admin", "admin123");
		// Cell 9 passes its page in the "url" extra; building BaseWebActivity from that same
		// intent checks that the web view loads it.
		Intent repair = tapCell(home, 9, "我要报修");
		assertEquals("https://app.shb.ltd/p/102703", repair.getStringExtra("url"));
		BaseWebActivity web = Robolectric.buildActivity(BaseWebActivity.class, repair).setup().get();
		assertEquals("https://app.shb.ltd/p/102703",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		home = home("student", "student123");
		// For the student, cells 2, 3 and 9 start nothing and show the permission toast, while
		// cell 11 still opens.
		for (String[] cell : new String[][] { { "2", "安全巡查" }, { "3", "智能控制" }, { "9", "我要报修" } }) {
			assertNull(tapCell(home, Integer.parseInt(cell[0]), cell[1]));
			assertEquals("对不起！无此权限！", toast());
		}
		assertEquals(MyInfoActivity.class.getName(), started(tapCell(home, 11, "个人中心")));
	}

	@Test
	public void myInfoSavesTheChangeAndTheHeaderShowsTheNewName() throws Exception {
		HomeActivity home = home("student", "student123");
		// The home screen built before the edit must show the new name after the save, so the
		// change reaches the live activity.
		MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class, tapCell(home, 11, "个人中心")).setup().get();
		assertEquals("student", text(info, R.id.userNameTX));
		type(info, R.id.fullNameET, "张伟伟");
		type(info, R.id.phoneET, "13900000003");
		click(info, R.id.ok_btn);
		settle();
		assertEquals("修改信息成功！", toast());
		assertEquals("张伟伟", text(home, R.id.fullname));
		assertEquals("13900000003", pref("phone"));
		// Id 3 is the student's row in the seed data; the third user-list row shows the same user.
		assertEquals("张伟伟", server.find("users", 3).getString("fullName"));
		assertEquals("13900000003", server.find("users", 3).getString("phone"));
	}

	/**
	 * The new password goes into both fields so they match; the screen is returned so callers can
	 * check its dialog.
	 */
	private SetPasswordActivity changePassword(HomeActivity home, String old, String fresh) {
		SetPasswordActivity screen = Robolectric.buildActivity(SetPasswordActivity.class, menu(home, 0)).setup().get();
		type(screen, R.id.oldpassword, old);
		type(screen, R.id.newpassword1, fresh);
		type(screen, R.id.newpassword2, fresh);
		click(screen, R.id.ok_btn);
		settle();
		return screen;
	}

	@Test
	public void changedPasswordLogsIn() {
		changePassword(home("teacher", "teacher123"), "teacher123", "newpass1");
		assertEquals("修改信息成功！", toast());
		// login asserts that the home screen starts, so this fails unless the server stored the
		// new password.
		login("teacher", "newpass1");
	}

	@Test
	public void passwordChangedElsewhereIsRefusedAsAWrongOldPassword() throws Exception {
		HomeActivity home = home("teacher", "teacher123");
		// Another device changed it meanwhile: the server no longer holds the password of this login.
		server.find("users", 2).put("password", "0");
		changePassword(home, "teacher123", "newpass1");
		assertEquals("旧密码错误！", toast());
	}

	@Test
	public void passwordNotTakenClosesTheLoadingDialog() {
		// "short" has five characters, below the six the toast names; the rejection must still
		// dismiss the loading dialog.
		SetPasswordActivity screen = changePassword(home("teacher", "teacher123"), "teacher123", "short");
		assertEquals("密码不能小于6位！", toast());
		assertFalse(spinning(screen));
	}

	@Test
	public void passwordChangeWithoutReplySaysSoAndClosesTheLoadingDialog() {
		HomeActivity home = home("teacher", "teacher123");
		// The server stops after the home screen is built, so only the change request goes
		// unanswered.
		server.stop();
		SetPasswordActivity screen = changePassword(home, "teacher123", "newpass1");
		assertEquals("操作失败！", toast());
		assertFalse(spinning(screen));
	}

	@Test
	public void homeGridLeavesNoThreadRunning() {
		home("teacher", "teacher123");
		// Polls for up to 10 s and fails if a thread whose class name ends in
		// CommonActivity$AdLoader is still alive.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getName().endsWith("CommonActivity$AdLoader")));
	}

	@Test
	public void userListWithoutReplySaysSoAndClosesTheLoadingDialog() {
		// The intent is taken while the server runs; the list's load only happens when open builds
		// the screen.
		Intent intent = menu(home("admin", "admin123"), 1);
		server.stop();
		UserListActivity list = open(intent, UserListActivity.class);
		assertEquals("读取数据失败！", toast());
		assertFalse(spinning(list));
	}

	@Test
	public void userListShowsEachUsersStateAndType() {
		UserListActivity list = Robolectric.buildActivity(UserListActivity.class, menu(home("admin", "admin123"), 1))
				.setup().get();
		settle();
		// This list has the id XListView, so the view is passed to rows(View) directly, which
		// skips the ConListView lookup.
		List<View> rows = rows(list.findViewById(R.id.XListView));
		// rows leaves out the list's header and footer, so the count equals the four seeded users.
		assertEquals(4, rows.size());
		String[][] shown = { { "用户名：admin(王建国)", "状态：正常", "用户类型：注册用户" },
				{ "用户名：teacher(李明)", "状态：正常", "用户类型：教职工" }, { "用户名：student(张伟)", "状态：正常", "用户类型：学生" },
				{ "用户名：newuser(赵敏)", "状态：未审核", "用户类型：注册用户" } };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i][0], rowText(rows.get(i), R.id.userNameTX));
			assertEquals(shown[i][1], rowText(rows.get(i), R.id.statetx));
			assertEquals(shown[i][2], rowText(rows.get(i), R.id.userTypetx));
		}
	}
}
