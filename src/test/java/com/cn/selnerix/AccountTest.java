/*
 * Runs the login, saved-server, registration and user-agreement flows under Robolectric, using the
 * server object, address and helpers inherited from LabTestCase. Saved servers are shared between
 * LoginActivity and ServerIpListActivity through default preferences, so one test can fill them
 * through a login and then delete them in the manager screen.
 */
package com.cn.selnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.util.Utility;

/** The login screen's jobs: log in, saved servers, register, the user agreement. */
public class AccountTest extends LabTestCase {

	/**
	 * Each call builds a new LoginActivity taken through create, start and resume by setup().
	 */
	private LoginActivity loginScreen() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@Test
	public void loginOpensHomeWithTheFullName() {
		login("teacher", "teacher123");
		assertEquals("登录成功", toast());
		// HomeActivity reads "fullName" from default preferences, so the name shown proves the
		// login stored it.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals("李明", text(home, R.id.fullname));
	}

	@Test
	public void loginRefusesAWrongPasswordAndEmptyFields() {
		tryLogin(address, "teacher", "wrong");
		assertTrue(ShadowToast.showedToast("登录失败！用户名或密码错误！"));
		// The empty address is reported before the user name check, so this message comes out even
		// though the password is valid.
		tryLogin("", "teacher", "teacher123");
		assertEquals("请输入服务器地址", toast());
		tryLogin(address, "", "teacher123");
		assertEquals("请输入登录用户名", toast());
	}

	@Test
	public void savedServerFillsTheFieldsAndCanBeDeleted() {
		login("student", "student123");
		LoginActivity login = loginScreen();
		// All three fields are cleared so that choosing the saved row has to refill each one.
		type(login, R.id.editText_IP, "");
		type(login, R.id.editText_User, "");
		type(login, R.id.editText_Password, "");
		click(login, R.id.selectip);
		LinearLayout rows = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.sheet_rows);
		// Exactly one row, from the single login at the top of the test.
		assertEquals(1, rows.getChildCount());
		rows.getChildAt(0).performClick();
		assertEquals(address, text(login, R.id.editText_IP));
		assertEquals("student", text(login, R.id.editText_User));
		assertEquals("student123", text(login, R.id.editText_Password));

		click(login, R.id.selectip);
		ShadowDialog.getLatestDialog().findViewById(R.id.sheet_ok).performClick();
		// The sheet's OK button starts ServerIpListActivity, and nextStarted supplies that intent
		// to build the screen.
		ServerIpListActivity manage = Robolectric.buildActivity(ServerIpListActivity.class, nextStarted(login))
				.setup().get();
		ListView list = (ListView) manage.findViewById(R.id.iplist);
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.untx);
		assertEquals("用户名：student", row.getText().toString());
		// Tapping row 0 and confirming removes the only saved entry from both preference lists.
		list.performItemClick(null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, list.getAdapter().getCount());
		// Deleting the last entry leaves "ips" as an empty string rather than removing the key.
		assertEquals("", pref("ips"));
		click(login, R.id.selectip);
		// With no saved servers, selectip shows this toast instead of opening the sheet.
		assertEquals("还没有服务器地址数据，请先输入！", toast());
	}

	private RegisterActivity registerScreen() {
		LoginActivity login = loginScreen();
		type(login, R.id.editText_IP, address);
		click(login, R.id.registertx);
		return Robolectric.buildActivity(RegisterActivity.class, nextStarted(login)).setup().get();
	}

	private void register(RegisterActivity register, String user) {
		type(register, R.id.userNameET, user);
		type(register, R.id.passwordET, "secret1");
		type(register, R.id.fullNameET, "陈静");
		type(register, R.id.emailET, "chen@lab.example");
		click(register, R.id.radioFemale);
		click(register, R.id.ok_btn);
	}

	@Test
	public void registerAddsAnUnauditedUserAndRefusesATakenName() throws Exception {
		RegisterActivity register = registerScreen();
		register(register, "chenjing");
		settle();
		assertEquals("注册成功，等待审核！", toast());
		assertTrue(register.isFinishing());
		List<JSONObject> added = server.select("users", u -> "chenjing".equals(u.optString("userName")));
		assertEquals("陈静", added.get(0).getString("fullName"));
		// Checks the female choice as gender 0 and the new account's state as "0", the state for
		// an account awaiting review.
		assertEquals(0, added.get(0).getInt("gender"));
		assertEquals("0", added.get(0).getString("state"));

		register = registerScreen();
		register(register, "teacher");
		settle();
		// Registering under the existing user name "teacher" must be refused with this toast.
		assertEquals("注册失败，用户已存在！", toast());
	}

	@Test
	public void registerWaitsForTheServerOffTheMainThread() throws Exception {
		RegisterActivity register = registerScreen();
		CountDownLatch workerBusy = new CountDownLatch(1);
		// This task blocks the single worker thread until the latch opens. Utility runs queued
		// tasks one at a time in order, so a registration queued behind it cannot reach the server
		// yet, and the check below proves the click did not call the server on the main thread.
		Utility.queueExecute(() -> {
			workerBusy.await();
			return true;
		});
		register(register, "chenjing");
		boolean addedBeforeTheWorkerRan = !server.select("users", u -> "chenjing".equals(u.optString("userName"))).isEmpty();
		// The latch is released before asserting, so a failure here never leaves the worker
		// blocked for later tests.
		workerBusy.countDown();
		assertFalse(addedBeforeTheWorkerRan);
		settle();
		assertEquals("注册成功，等待审核！", toast());
	}

	@Test
	public void errorWithoutMessageWaitsBehindTheAlertOnScreen() {
		LoginActivity login = loginScreen();
		login.showAlert("Error", "请稍候");
		// The error alert for a message-less exception must not replace the one on screen. After
		// the first alert is confirmed and settled, the latest alert shows an empty message.
		login.showAlertInHandler(new Exception());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void userAgreementOpensFromTheLoginScreen() {
		LoginActivity login = loginScreen();
		click(login, R.id.showua);
		UAActivity ua = Robolectric.buildActivity(UAActivity.class, nextStarted(login)).setup().get();
		assertEquals("用户协议", text(ua, R.id.pub_header_title));
		// The page under the header: a ScrollView holding the agreement's text.
		ViewGroup page = (ViewGroup) ((ViewGroup) ua.findViewById(android.R.id.content)).getChildAt(0);
		// Child 1 of the page is the ScrollView, and child 0 of that is the agreement text.
		TextView body = (TextView) ((ViewGroup) page.getChildAt(1)).getChildAt(0);
		assertTrue(body.getText().toString().startsWith("智慧实验室管理平台用户协议"));
	}
}
