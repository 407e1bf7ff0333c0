/*
 * Drives the timetable screens through Robolectric as the teacher, against the seeded rooms and
 * entries. The host activity holds three tab fragments: rooms by day, rooms by week, and the
 * teacher's own week. Its title button opens the list of every entry. Tests tap a row's button,
 * pick up the started intent with nextStarted and open the next screen, then read rows and texts
 * through shared helpers. Refresh is driven by calling each screen's XListView listener directly,
 * with server records changed first so that new replies can be told apart. Failure cases check
 * that the loading dialog closes and the failure toast shows.
 */
package com.cn.selnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import cn.com.listview.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The timetable jobs, from the home grid's 实验课表 cell, against the stand-in's seed timetable. */
public class TimetablesTest extends LabTestCase {

	@Test
	public void dayShowsTheRoomsWithTheEntriesOfThePickedDate() {
		TimeTablesFragmentActivity host = openTimetables();
		View day = host.fragments.get(0).getView();
		// 2026-09-07 is the Monday of teaching week 1, an odd week.
		day.findViewById(R.id.datetx).performClick();
		// The date dialog's three NumberPickers set year, month and day; its positive button
		// applies them before the search.
		View picker = ShadowDialog.getLatestDialog().findViewById(R.id.alert_content);
		((NumberPicker) picker.findViewById(R.id.year)).setValue(2026);
		((NumberPicker) picker.findViewById(R.id.month)).setValue(9);
		((NumberPicker) picker.findViewById(R.id.day)).setValue(7);
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
		day.findViewById(R.id.search_btn).performClick();
		settle();
		// Six rows, one per room, which is the same count the week tab lists with no keyword.
		assertEquals(6, rows(day).size());
		assertEquals("植物学实验室", rowText(rows(day).get(0), R.id.roomname));

		rows(day).get(0).findViewById(R.id.room_loayout_bt).performClick();
		Activity detail = open(nextStarted(host));
		assertEquals("植物学实验室", text(detail, R.id.pub_header_title));
		assertEquals("2026-09-07", text(detail, R.id.datetx));
		// The every-week entry (sections 1, 2) and the odd-week one (3, 4); not the even-week one.
		assertEquals(4, rows(detail.getWindow().getDecorView()).size());
		// Detail rows are one per section, so position 2 is the first section of the second entry.
		assertSection(detail, 0, "第1节", "08:00~08:45", "课程：植物学实验", "教师：李明", "班级：生物2301班");
		assertSection(detail, 2, "第3节", "10:00~10:45", "课程：植物学实验", "教师：李明", "班级：生物2302班");
	}

	@Test
	public void weekFindsARoomByNameAndShowsItsWeekAndADay() throws Exception {
		// Room 3's remark is set before the screen loads, so the search reply carries it.
		server.find("rooms", 3).put("remark", "危化品专用");
		TimeTablesFragmentActivity host = openTimetables();
		click(host, R.id.tab_rb_b);
		settle();
		View week = host.fragments.get(1).getView();
		((TextView) week.findViewById(R.id.keywordtx)).setText("化学");
		week.findViewById(R.id.search_btn).performClick();
		// The rows shown are cleared before the reply comes; a layout pass in between is safe.
		layOut(week);
		settle();
		// Two rooms match the keyword; the second shows its code in brackets after its name, with
		// the remark beside it.
		assertEquals(2, rows(week).size());
		assertEquals("化学实验室(A201) 危化品专用", rowText(rows(week).get(1), R.id.roomname, R.id.remark));

		((TextView) week.findViewById(R.id.keywordtx)).setText("植物");
		week.findViewById(R.id.search_btn).performClick();
		settle();
		rows(week).get(0).findViewById(R.id.room_loayout_bt).performClick();
		Activity weekList = open(nextStarted(host));
		View days = weekList.getWindow().getDecorView();
		// One row per weekday, Monday at 0 through Sunday at 6.
		assertEquals(7, rows(days).size());
		assertEquals("星期日", rowText(rows(days).get(6), R.id.weeknametx));

		rows(days).get(0).findViewById(R.id.room_loayout_bt).performClick();
		Activity detail = open(nextStarted(weekList));
		assertEquals("植物学实验室", text(detail, R.id.pub_header_title));
		assertEquals("星期一", text(detail, R.id.datetx));
		// Every Monday entry of the room, odd and even weeks alike.
		assertEquals(6, rows(detail.getWindow().getDecorView()).size());
		assertSection(detail, 4, "第3节", "10:00~10:45", "课程：微生物学实验", "教师：王建国", "班级：化学2301班");
	}

	@Test
	public void myTimetableShowsTheTeachersOwnWeek() {
		TimeTablesFragmentActivity host = openTimetables();
		click(host, R.id.tab_rb_c);
		settle();
		View mine = host.fragments.get(2).getView();
		// Seven weekday rows, with row 2 for Wednesday; the refresh test shows that a day keeps
		// its row even with no sections left.
		assertEquals(7, rows(mine).size());

		rows(mine).get(2).findViewById(R.id.room_loayout_bt).performClick();
		Activity detail = open(nextStarted(host));
		assertEquals("我的课表", text(detail, R.id.pub_header_title));
		assertEquals("星期三", text(detail, R.id.datetx));
		assertEquals(2, rows(detail.getWindow().getDecorView()).size());
		assertSection(detail, 1, "第6节", "14:55~15:40", "课程：生物化学实验", "教师：李明", "班级：生物2301班");
	}

	@Test
	public void allEntriesListOpensAnEntrysDetail() {
		TimeTablesFragmentActivity host = openTimetables();
		click(host, R.id.title_ok);
		Activity list = open(nextStarted(host));
		assertEquals("智慧实验室管理平台", text(list, R.id.pub_header_title));
		View entries = list.getWindow().getDecorView();
		// Row 1 is room A101's odd-week entry for 生物2302班, the one the day detail showed at
		// sections 3 and 4.
		assertEquals(7, rows(entries).size());
		assertEquals("植物学实验室(A101)", rowText(rows(entries).get(1), R.id.roomnametx));
		assertEquals("任课老师：李明", rowText(rows(entries).get(1), R.id.teacher));

		rows(entries).get(1).findViewById(R.id.con_loayout_bt).performClick();
		Activity info = open(nextStarted(list));
		assertEquals("植物学实验室(A101)", text(info, R.id.room));
		assertEquals("2026-2027学年(第1学期)", text(info, R.id.term));
		assertEquals("生物2302班", text(info, R.id.classification));
		assertEquals("3,4", text(info, R.id.sections));
		assertEquals("单周", text(info, R.id.evenOdd));
		assertEquals("1", text(info, R.id.week));
	}

	@Test
	public void pullingToRefreshListsEachScreenAgain() throws Exception {
		TimeTablesFragmentActivity host = openTimetables();
		click(host, R.id.tab_rb_b);
		// All three tabs are loaded, and the list and a week screen opened, before the server
		// changes, so every screen holds the old data.
		click(host, R.id.tab_rb_c);
		settle();
		Activity list = open(host, R.id.title_ok, TimeTablesListActivity.class);
		// Row 0 of the unfiltered week tab is room 1, the room renamed below.
		rows(host.fragments.get(1).getView()).get(0).findViewById(R.id.room_loayout_bt).performClick();
		Activity weekList = open(nextStarted(host), TimeTablesWeekListActivity.class);
		// A101 renamed; its even-week Monday entry and the teacher's Wednesday entry gone.
		server.find("rooms", 1).put("name", "植物学实验室一");
		server.delete("timeTables", 3);
		server.delete("timeTables", 4);
		// All five refreshes are issued before the looper runs, so their requests overlap and each
		// screen must take only its own reply.
		for (Object screen : new Object[] { host.fragments.get(0), host.fragments.get(1), host.fragments.get(2), list, weekList }) {
			((XListView.IXListViewListener) screen).onRefresh();
		}
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		settle();
		// Rooms stay at six and show the new name; the entry list drops from seven to five, the
		// teacher's Wednesday from two sections to none, and room 1's Monday from six to four.
		assertEquals(6, rows(host.fragments.get(0).getView()).size());
		assertEquals("植物学实验室一", rowText(rows(host.fragments.get(0).getView()).get(0), R.id.roomname));
		assertEquals(6, rows(host.fragments.get(1).getView()).size());
		assertEquals("植物学实验室一(A101)", rowText(rows(host.fragments.get(1).getView()).get(0), R.id.roomname));
		assertEquals(5, rows(list).size());
		assertEquals(0, sectionsOf(host, rows(host.fragments.get(2).getView()).get(2)));
		assertEquals(4, sectionsOf(weekList, rows(weekList).get(0)));
	}

	@Test
	public void aTabsViewMadeAgainListsItsRowsOnce() {
		TimeTablesFragmentActivity host = openTimetables();
		click(host, R.id.tab_rb_b);
		click(host, R.id.tab_rb_c);
		settle();
		for (Fragment tab : host.fragments) {
			// Detaching and attaching each tab destroys and recreates its view, so the
			// view-building path runs a second time.
			host.getSupportFragmentManager().beginTransaction().detach(tab).attach(tab).commit();
		}
		settle();
		// The counts match the first load, so no rows were added twice; the teacher's Wednesday
		// still has its two sections.
		assertEquals(6, rows(host.fragments.get(0).getView()).size());
		assertEquals(6, rows(host.fragments.get(1).getView()).size());
		View mine = host.fragments.get(2).getView();
		assertEquals(7, rows(mine).size());
		assertEquals(2, sectionsOf(host, rows(mine).get(2)));
	}

	@Test
	public void leavingDuringARefreshDoesNotCrash() {
		login("teacher", "teacher123");
		ActivityController<TimeTablesFragmentActivity> timetables = Robolectric.buildActivity(TimeTablesFragmentActivity.class).setup();
		click(timetables.get(), R.id.tab_rb_c);
		settle();
		((TimeTablesMyActivity) timetables.get().fragments.get(2)).onRefresh();
		timetables.destroy();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	@Test
	public void aFailedLoadClosesTheSpinnerAndSaysSo() {
		login("teacher", "teacher123");
		// An entry whose room lacks its code, then a stale login that fails every request.
		server.find("rooms", 1).remove("code");
		Intent entry = new Intent(RuntimeEnvironment.getApplication(), TimeTablesInfoActivity.class).putExtra("tid", "1").putExtra("type", "xg");
		// With the room's code removed, the info load must still end in the failure toast with the
		// dialog closed.
		assertFailed(open(entry, TimeTablesInfoActivity.class));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("tokenId", "stale").commit();
		assertFailed(open(entry, TimeTablesInfoActivity.class));
		// From here every screen fails on the token: the host and each tab as it is shown, the
		// entry list, and a room's week screen.
		TimeTablesFragmentActivity host = open(new Intent(RuntimeEnvironment.getApplication(), TimeTablesFragmentActivity.class), TimeTablesFragmentActivity.class);
		assertFailed(host);
		click(host, R.id.tab_rb_b);
		settle();
		assertFailed(host);
		click(host, R.id.tab_rb_c);
		settle();
		assertFailed(host);
		assertFailed(open(host, R.id.title_ok, TimeTablesListActivity.class));
		Intent room = new Intent(RuntimeEnvironment.getApplication(), TimeTablesWeekListActivity.class).putExtra("roomid", "1").putExtra("roomname", "植物学实验室");
		assertFailed(open(room, TimeTablesWeekListActivity.class));
	}

	/** Logs the teacher in and opens 实验课表 from the home grid. */
	private TimeTablesFragmentActivity openTimetables() {
		login("teacher", "teacher123");
		TimeTablesFragmentActivity host = (TimeTablesFragmentActivity) openCell(1, "实验课表");
		settle();
		return host;
	}

	/** The loading dialog is gone and the failure was told. */
	private static void assertFailed(Activity screen) {
		assertFalse(spinning(screen));
		assertEquals("读取数据失败！", toast());
		// Clearing the toasts shown so far keeps the next check from passing on an earlier
		// failure.
		ShadowToast.reset();
	}

	/** Taps the weekday row and gives the number of sections the day's detail lists. */
	private int sectionsOf(Activity from, View weekday) {
		weekday.findViewById(R.id.room_loayout_bt).performClick();
		Activity detail = open(nextStarted(from), TimeTablesDayMXListActivity.class);
		return rows(detail).size();
	}

	/** A touch after key input: the list lays its rows out again at once, unmeasured. */
	private static void layOut(View root) {
		AbsListView list = (AbsListView) root.findViewById(R.id.ConListView);
		list.onTouchModeChanged(true);
	}

	/**
	 * Checks a detail row's five texts in this order: section name, time, course, teacher, class;
	 * position counts section rows from the top.
	 */
	private static void assertSection(Activity detail, int position, String... texts) {
		View root = detail.getWindow().getDecorView();
		int[] ids = { R.id.SectionNameTX, R.id.setime, R.id.coursetx, R.id.teachertx, R.id.classificationtx };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(texts[i], rowText(rows(root).get(position), ids[i]));
		}
	}
}
