/*
 * Drives the message board screens through Robolectric against the test server. Each test logs in,
 * opens the board from the home grid, and reads the three tabs (all, awaiting audit, mine) through
 * their list adapters as "topic|author|state" strings. Tabs other than the first are shown through
 * showTab, which checks the radio button, runs the main looper and settles before reading rows.
 * Paging and refresh are driven by calling a tab fragment's XListView listener directly. Server
 * records are seeded or edited before a screen loads, and are read back after sends, audits and
 * replies.
 */
package com.cn.selnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.listview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The message board (交流园地), reached from the home grid, against the lab-server stand-in. */
public class MessageBoardTest extends LabTestCase {
	/**
	 * Positions of the tabs in board.fragments; the refresh test also uses them to index its sizes
	 * array.
	 */
	private static final int ALL = 0, AWAITING = 1, MINE = 2;

	@Test
	public void tabsListAllAwaitingAndMinePagedAndStudentsSeeNoAwaitingTab() throws Exception {
		// Twenty inserted messages plus the six seeded ones make 26: the first page of 20 is full,
		// and the second page holds the other six.
		for (int i = 1; i <= 20; i++) {
			server.insert("messageBoards", new JSONObject("{\"topic\":\"旧留言" + i + "\",\"content\":\"-\",\"state\":\"1\","
					+ "\"createdUser\":{\"id\":1,\"fullName\":\"王建国\"},\"replies\":[],\"createdTime\":\"2024-08-01 08:00:00\"}"));
		}
		MessageBoardFragmentActivity board = openBoard("teacher", "teacher123");
		// The newest first, a page of 20; pulling up brings the other 6, then the end.
		assertEquals(20, rows(board, ALL).size());
		// The last inserted message heads page one; the seeded messages begin only at index 20, as
		// checked after the next page.
		assertEquals("旧留言20|王建国|已审核", rows(board, ALL).get(0));
		// The tab fragment is itself the list's pull listener, so paging is driven by calling it
		// rather than by a gesture.
		XListView.IXListViewListener all = (XListView.IXListViewListener) board.fragments.get(ALL);
		all.onLoadMore();
		// Advancing the main looper two seconds runs any task posted with a delay up to that,
		// before settle waits on the request.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		settle();
		assertEquals(26, rows(board, ALL).size());
		assertEquals("建议增加显微镜数量|张伟|待审核", rows(board, ALL).get(20));
		all.onLoadMore();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// With all 26 rows shown, the next page request ends in the end-of-data toast.
		assertEquals("数据已全部加载完", toast());

		// The awaiting tab names every author, even the teacher's own message, which the MINE tab
		// shows as 自己 instead.
		assertEquals("[建议增加显微镜数量|张伟|待审核, 期末实验报告提交提醒|李明|待审核]", showTab(board, R.id.tab_ds, AWAITING).toString());
		assertEquals("[期末实验报告提交提醒|自己|待审核, A102 通风橱维修通知|自己|已审核]", showTab(board, R.id.tab_rb_b, MINE).toString());

		// A second login in the same test switches to the student account; students get no
		// awaiting tab, so only MINE is read.
		MessageBoardFragmentActivity studentBoard = openBoard("student", "student123");
		assertEquals(View.GONE, studentBoard.findViewById(R.id.tab_ds).getVisibility());
		assertEquals("[建议增加显微镜数量|自己|待审核, 出售二手教材|自己|, 化学实验室周末开放吗？|自己|已审核]",
				showTab(studentBoard, R.id.tab_rb_b, MINE).toString());
	}

	@Test
	public void sentMessageAwaitsAuditUnderMineAndAwaiting() {
		MessageBoardFragmentActivity board = openBoard("teacher", "teacher123");
		// The add button starts the send screen; nextStarted picks up that intent so the screen
		// can be built from it.
		click(board, R.id.addbtn);
		MessageSendActivity send = Robolectric.buildActivity(MessageSendActivity.class, nextStarted(board)).setup().get();
		// Topic is checked before content, so with both empty only the topic prompt shows.
		click(send, R.id.ok_btn);
		assertEquals("请输入主题！", toast());
		// The surrounding spaces are gone from the listed topic checked below.
		type(send, R.id.topicET, "  实验服借用  ");
		click(send, R.id.ok_btn);
		assertEquals("请输入留言！", toast());
		type(send, R.id.contentET, "周五下午需要十件实验服。");
		click(send, R.id.ok_btn);
		settle();
		// isFinishing is checked only after settle, once the send's reply has been handled.
		assertTrue(send.isFinishing());

		// A new message starts as awaiting audit and heads both tabs.
		assertEquals("实验服借用|自己|待审核", showTab(board, R.id.tab_rb_b, MINE).get(0));
		assertEquals("实验服借用|李明|待审核", showTab(board, R.id.tab_ds, AWAITING).get(0));
	}

	@Test
	public void agreeAndDisagreeAuditTheMessageAndTakeItOffTheAwaitingTab() {
		// The awaiting tab starts with the two seeded messages that have not been audited.
		MessageBoardFragmentActivity board = openBoard("admin", "admin123");
		showTab(board, R.id.tab_ds, AWAITING);
		String[] choices = { "agree", "disagree" };
		for (String choice : choices) {
			// Row 0 each time: after the first audit that message leaves the tab, so the second
			// pass opens the one that moved up.
			Intent opened = openRow(board, AWAITING, 0);
			MessageMXActivity detail = Robolectric.buildActivity(MessageMXActivity.class, opened).setup().get();
			assertEquals("待审核", text(detail, R.id.state));
			// Pressing the dialog's positive button with neither radio button checked only gives a
			// prompt, so the same dialog takes the second press.
			click(detail, R.id.title_ok);
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(R.id.dialog_positive).performClick();
			assertEquals("请选择审批结果！", toast());
			((RadioButton) dialog.findViewById("agree".equals(choice) ? R.id.dialog_agree : R.id.dialog_disagree)).setChecked(true);
			dialog.findViewById(R.id.dialog_positive).performClick();
			settle();
			assertEquals("操作成功！", toast());
			returnTo(board, detail);
		}
		assertEquals(0, rows(board, AWAITING).size());
		// The first message, record 6, was agreed and stores state "1"; the second, record 5, was
		// disagreed and stores "2".
		assertEquals("1", server.find("messageBoards", 6).optString("state"));
		assertEquals("2", server.find("messageBoards", 5).optString("state"));
		// Reopened, the board lists neither as awaiting audit.
		assertEquals(0, showTab(openBoard("admin", "admin123"), R.id.tab_ds, AWAITING).size());
	}

	@Test
	public void replyFromTheDetailOfMyMessageIsStoredOnIt() throws Exception {
		MessageBoardFragmentActivity board = openBoard("student", "student123");
		showTab(board, R.id.tab_rb_b, MINE);
		// Row 0 of the student's MINE tab is record 6, whose replies array is checked below.
		MessageMXActivity detail = Robolectric.buildActivity(MessageMXActivity.class, openRow(board, MINE, 0)).setup().get();
		click(detail, R.id.reply_btn);
		MessageReplyActivity reply = Robolectric.buildActivity(MessageReplyActivity.class, nextStarted(detail)).setup().get();
		assertEquals("建议增加显微镜数量", text(reply, R.id.topicET));
		// Spaces alone count as empty and give the same prompt as no text.
		type(reply, R.id.contentET, "   ");
		click(reply, R.id.ok_btn);
		assertEquals("请输入回复！", toast());
		type(reply, R.id.contentET, "补充：最好是带摄像头的。");
		click(reply, R.id.ok_btn);
		settle();
		assertTrue(reply.isFinishing());
		JSONObject stored = server.find("messageBoards", 6).getJSONArray("replies").getJSONObject(0);
		assertEquals("补充：最好是带摄像头的。", stored.getString("content"));
		// The reply's author is the logged-in student.
		assertEquals("张伟", stored.getJSONObject("createdUser").getString("fullName"));
	}

	@Test
	public void aFailedLoadClosesEachTabsLoadingDialog() {
		login("teacher", "teacher123");
		// Stopping the server after login makes every board request fail while the session stays
		// logged in.
		server.stop();
		MessageBoardFragmentActivity board = (MessageBoardFragmentActivity) openCell(6, "交流园地");
		assertFalse(spinning(board));
		assertEquals("读取数据失败！", toast());
		// Each tab shown runs its own load, so each must close its own loading dialog after its
		// failure.
		showTab(board, R.id.tab_ds, AWAITING);
		assertFalse(spinning(board));
		showTab(board, R.id.tab_rb_b, MINE);
		assertFalse(spinning(board));
	}

	@Test
	public void aMessageWithoutItsAuthorsNameIsListedWithTheRestOfThePage() throws Exception {
		// Record 6 keeps its author object but loses fullName; its row must still be built with an
		// empty author column, and the other five kept.
		server.find("messageBoards", 6).getJSONObject("createdUser").remove("fullName");
		MessageBoardFragmentActivity board = openBoard("admin", "admin123");
		assertEquals(6, rows(board, ALL).size());
		assertEquals("[建议增加显微镜数量||待审核, 期末实验报告提交提醒|李明|待审核]", showTab(board, R.id.tab_ds, AWAITING).toString());
		assertFalse(spinning(board));
	}

	@Test
	public void pullingDownRefetchesEachTabFromTheFirstPage() throws Exception {
		MessageBoardFragmentActivity board = openBoard("teacher", "teacher123");
		showTab(board, R.id.tab_ds, AWAITING);
		showTab(board, R.id.tab_rb_b, MINE);
		// Row counts per tab before the insert, indexed by ALL, AWAITING and MINE.
		int[] sizes = { rows(board, ALL).size(), rows(board, AWAITING).size(), rows(board, MINE).size() };
		// The inserted message is awaiting audit and by user 2; it also shows up under the
		// teacher's MINE tab, so user 2 is the teacher's own account.
		server.insert("messageBoards", new JSONObject("{\"topic\":\"新留言\",\"content\":\"-\",\"state\":\"0\","
				+ "\"createdUser\":{\"id\":2,\"fullName\":\"李明\"},\"replies\":[],\"createdTime\":\"2024-09-12 08:00:00\"}"));
		// Each refresh starts again from page one, so the inserted message appears at row 0 and
		// each tab grows by exactly one.
		for (int tab = ALL; tab <= MINE; tab++) {
			((XListView.IXListViewListener) board.fragments.get(tab)).onRefresh();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			settle();
			assertEquals(sizes[tab] + 1, rows(board, tab).size());
			assertTrue(rows(board, tab).get(0).startsWith("新留言|"));
		}
		// Pulled down and up at once, both loads close their dialogs.
		XListView.IXListViewListener mine = (XListView.IXListViewListener) board.fragments.get(MINE);
		// Refresh and load-more are issued back to back before any reply, so two loads overlap on
		// the same tab.
		mine.onRefresh();
		mine.onLoadMore();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		settle();
		assertFalse(spinning(board));
	}

	/** Logs in, then taps 交流园地 on the home grid and opens the board with its first tab loaded. */
	private MessageBoardFragmentActivity openBoard(String user, String password) {
		login(user, password);
		return (MessageBoardFragmentActivity) openCell(6, "交流园地");
	}

	/** Checks the tab's button and gives its rows once loaded. */
	private List<String> showTab(MessageBoardFragmentActivity board, int button, int tab) {
		((RadioButton) board.findViewById(button)).setChecked(true);
		// Idling the main looper lets the tab switch finish before settle waits on that tab's
		// load.
		shadowOf(Looper.getMainLooper()).idle();
		settle();
		return rows(board, tab);
	}

	private static ListAdapter adapter(MessageBoardFragmentActivity board, int tab) {
		XListView list = (XListView) board.fragments.get(tab).getView().findViewById(R.id.ConListView);
		// Unwrapping the HeaderViewListAdapter makes counts and positions cover only the data
		// rows, not the header or footer views.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The tab's rows as "topic|author|state". */
	private static List<String> rows(MessageBoardFragmentActivity board, int tab) {
		ListAdapter adapter = adapter(board, tab);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built anew through getView with no recycled view, so the text is what
			// the adapter binds for that position.
			View row = adapter.getView(i, null, null);
			rows.add(((TextView) row.findViewById(R.id.topic)).getText() + "|" + ((TextView) row.findViewById(R.id.createUser)).getText()
					+ "|" + ((TextView) row.findViewById(R.id.state)).getText());
		}
		return rows;
	}

	/** Taps the tab's row and gives the detail screen's intent. */
	private static Intent openRow(MessageBoardFragmentActivity board, int tab, int row) {
		// The row is freshly built and not attached, so its click listener must come from getView;
		// clicking it still starts the detail screen.
		adapter(board, tab).getView(row, null, null).findViewById(R.id.con_loayout_bt).performClick();
		return shadowOf(board).getNextStartedActivity();
	}
}
