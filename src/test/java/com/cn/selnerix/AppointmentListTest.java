package com.cn.selnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Room bookings: the two list tabs, approval from a row and from the detail, and the detail's sub-lists. */
public class AppointmentListTest extends LabTestCase {

	@Test
	public void tabsListBookingsByStateAndPage() throws Exception {
		// 20 more pending bookings: the first page holds 20 rows, loading more gives the rest.
		for (int i = 0; i < 20; i++) {
			server.insert("appointments", new JSONObject(server.find("appointments", 4).toString()));
		}
		login("teacher", "teacher123");
		RoomApplyFragment area = openAppointments();
		View pending = tab(area, 0);
		assertEquals(20, rows(pending).size());
		assertEquals("申请人:李明 状态:审批中 (A301)计算机基础实验室 开始时间:2025-03-17 结束时间:2025-03-17",
				rowText(rows(pending).get(0)));
		loadMore(pending);
		List<View> all = rows(pending);
		assertEquals(22, all.size());
		assertEquals("申请人:张伟 状态:审批中 (A102)生物化学实验室 开始时间:2025-03-10 结束时间:2025-03-10",
				rowText(all.get(21)));

		clickIn(pending, R.id.btn2);
		assertEquals("申请人:张伟 状态:审批通过 (A101)植物学实验室 开始时间:2025-03-12 结束时间:2025-03-14",
				rowText(rows(pending).get(0)));
		assertEquals(1, rows(pending).size());

		// The list tab: "mine" shows the teacher's own bookings (22), a page at a time.
		area.findViewById(R.id.tab_rb_b).performClick();
		settle();
		View list = tab(area, 1);
		clickIn(list, R.id.btn5);
		assertEquals(20, rows(list).size());
		clickIn(list, R.id.btn4);
		assertEquals("申请人:李明 状态:已撤销 (A401)画室 开始时间:2025-03-20 结束时间:2025-03-21", rowText(rows(list).get(0)));
		assertEquals(1, rows(list).size());
	}

	@Test
	public void rowPopupApprovesOrRejectsWithAnOpinion() {
		login("teacher", "teacher123");
		RoomApplyFragment area = openAppointments();
		View pending = tab(area, 0);
		// Booking 1, the oldest pending one, is the last row.
		Dialog opinion = rowPopup(pending, 1, R.id.move_bm);
		opinion.findViewById(R.id.dialog_positive).performClick();
		assertEquals("请输入审批意见!", toast());
		((TextView) opinion.findViewById(R.id.dialog_edit)).setText("同意，注意安全");
		opinion.findViewById(R.id.dialog_positive).performClick();
		settle();
		settle(); // the tab reloads after the approval
		assertEquals(1, rows(pending).size());
		clickIn(pending, R.id.btn2);
		assertEquals("申请人:张伟 状态:审批通过 (A102)生物化学实验室 开始时间:2025-03-10 结束时间:2025-03-10",
				rowText(rows(pending).get(1)));

		// The other tab rejects the remaining one and says so.
		area.findViewById(R.id.tab_rb_b).performClick();
		settle();
		View list = tab(area, 1);
		opinion = rowPopup(list, 0, R.id.deleteself);
		((TextView) opinion.findViewById(R.id.dialog_edit)).setText("时间冲突");
		opinion.findViewById(R.id.dialog_positive).performClick();
		settle();
		assertEquals("操作成功！", toast());
		assertEquals(0, rows(list).size());

		// The detail shows the new state and the opinion.
		RoomApplyMXActivity detail = openDetail(list, R.id.btn3, 0);
		assertEquals("审批驳回", text(detail, R.id.stateTX));
		detail.findViewById(R.id.StateRL).performClick();
		OpinionsListActivity opinions = Robolectric.buildActivity(OpinionsListActivity.class, nextStarted(detail)).setup().get();
		assertEquals("审批不通过 时间冲突 李明", rowText(rows(opinions.findViewById(R.id.ConListView)).get(0), R.id.state, R.id.opinion, R.id.userName));
	}

	@Test
	public void twoVerdictsInARowEachReachTheirOwnBooking() throws Exception {
		login("teacher", "teacher123");
		RoomApplyFragment area = openAppointments();
		// Booking 4 is the first pending row, booking 1 the second: both verdicts go before either reply is in.
		verdict(tab(area, 0), 0, R.id.move_bm);
		verdict(tab(area, 0), 1, R.id.deleteself);
		settle();
		assertEquals("2", server.find("appointments", 4).optString("state"));
		assertEquals("3", server.find("appointments", 1).optString("state"));
		assertEquals(0, rows(tab(area, 0)).size());

		// The list tab, with two new pending bookings (8 listed above 7).
		for (int i = 0; i < 2; i++) {
			server.insert("appointments", new JSONObject(server.find("appointments", 1).toString()).put("state", "1"));
		}
		area.findViewById(R.id.tab_rb_b).performClick();
		settle();
		View list = tab(area, 1);
		verdict(list, 0, R.id.deleteself);
		verdict(list, 1, R.id.move_bm);
		settle();
		assertEquals("3", server.find("appointments", 8).optString("state"));
		assertEquals("2", server.find("appointments", 7).optString("state"));
		assertEquals(0, rows(list).size());
	}

	@Test
	public void aFilterPickedWhileAPageIsLoadingShowsOnlyItsOwnRows() {
		login("teacher", "teacher123");
		RoomApplyFragment area = openAppointments();
		area.findViewById(R.id.tab_rb_b).performClick();
		settle();
		for (View tab : new View[] {tab(area, 0), tab(area, 1)}) {
			tab.findViewById(R.id.btn2).performClick();
			clickIn(tab, R.id.btn3);
			assertEquals(1, rows(tab).size());
			assertEquals("申请人:张伟 状态:审批驳回 (A201)化学实验室 开始时间:2025-03-11 结束时间:2025-03-11", rowText(rows(tab).get(0)));
		}
	}

	@Test
	public void aFailedReadSaysSoAndClosesTheLoadingDialog() {
		login("teacher", "teacher123");
		RoomApplyFragment area = openAppointments();
		View pending = tab(area, 0);
		rows(pending).get(0).findViewById(R.id.OrderRL).performClick();
		Intent booking4 = nextStarted(area);
		// Pending booking 4 has lost its sections: the server refuses the pending list and the booking.
		server.find("appointments", 4).remove("sections");
		clickIn(pending, R.id.btn1);
		assertEquals("读取数据失败！", toast());
		assertFalse(spinning(area));
		ShadowToast.reset();
		RoomApplyMXActivity detail = (RoomApplyMXActivity) open(booking4);
		assertEquals("读取数据失败！", toast());
		assertFalse(spinning(detail));

		// The list tab, opened after the login has gone stale, gets no reply at all.
		PreferenceManager.getDefaultSharedPreferences(area).edit().putString("tokenId", "stale").commit();
		area.findViewById(R.id.tab_rb_b).performClick();
		settle();
		assertFalse(spinning(area));
	}

	@Test
	public void detailRowsOpenTheBookingsOwnItems() {
		login("student", "student123");
		RoomApplyFragment area = openAppointments();
		RoomApplyMXActivity detail = openDetail(tab(area, 0), R.id.btn3, 0);
		assertEquals("化学实验室(A201)", text(detail, R.id.roomTX));
		assertEquals("第5节、第6节", text(detail, R.id.sectionsTX));
		assertEquals("溶液的配制与滴定", text(detail, R.id.customProjectNameTX));
		assertEquals("审批驳回", text(detail, R.id.stateTX));

		Activity plan = open(detail, R.id.solutionRL, SolutionEditETActivity.class);
		assertEquals("配制氢氧化钠标准溶液并标定其浓度。", text(plan, R.id.solutionET));
		assertEquals(View.GONE, plan.findViewById(R.id.ok_btn).getVisibility());
		assertEquals("陈静 20230003", firstRow(open(detail, R.id.GMRL, GroupMemberListActivity.class), R.id.fullName, R.id.studentId));
		assertEquals("5  第5节 开始时间:14:00 结束时间:14:45",
				firstRow(open(detail, R.id.sectionsRL, JCListActivity.class), R.id.jcname, R.id.startTime, R.id.endTime));
		assertEquals("氢氧化钠 50g", firstRow(open(detail, R.id.YPSJRL, DRListActivity.class), R.id.nametx, R.id.amountunit));
		// Devices in the booked room, and those brought from other rooms.
		assertEquals("恒温水浴锅(HH-4)", firstRow(open(detail, R.id.XYSBRL, IEListActivity.class), R.id.ename));
		assertEquals("电子天平(BSA124S)", firstRow(open(detail, R.id.JYSBRL, IEListActivity.class), R.id.ename));
		assertEquals("审批不通过 试剂用量过大，请调整后重新申请 王建国",
				firstRow(open(detail, R.id.StateRL, OpinionsListActivity.class), R.id.state, R.id.opinion, R.id.userName));
	}

	@Test
	public void detailApprovalClosesItAndTheListDropsTheRow() {
		login("admin", "admin123");
		RoomApplyFragment area = openAppointments();
		View pending = tab(area, 0);
		rows(pending).get(1).findViewById(R.id.OrderRL).performClick();
		RoomApplyMXActivity detail = (RoomApplyMXActivity) open(nextStarted(area));
		assertEquals("审批中", text(detail, R.id.stateTX));
		detail.findViewById(R.id.ok_btn).performClick();
		Dialog opinion = ShadowDialog.getLatestDialog();
		((TextView) opinion.findViewById(R.id.dialog_edit)).setText("同意");
		opinion.findViewById(R.id.dialog_positive).performClick();
		assertEquals("请选择审批结果！", toast());
		opinion.findViewById(R.id.dialog_agree).performClick();
		opinion.findViewById(R.id.dialog_positive).performClick();
		settle();
		returnTo(area, detail);
		List<View> left = rows(pending);
		assertEquals(1, left.size());
		assertEquals("申请人:李明 状态:审批中 (A301)计算机基础实验室 开始时间:2025-03-17 结束时间:2025-03-17", rowText(left.get(0)));
		assertEquals("2", server.find("appointments", 1).optString("state"));
	}

	/** The home grid's 实验预约 cell, as the logged-in user taps it. */
	static RoomApplyFragment openAppointments(LabTestCase test) {
		return (RoomApplyFragment) test.openCell(0, "实验预约");
	}

	private RoomApplyFragment openAppointments() {
		return openAppointments(this);
	}

	/** The root view of the n-th tab's fragment. */
	static View tab(RoomApplyFragment area, int n) {
		return ((ViewGroup) area.findViewById(R.id.tab_content)).getChildAt(n);
	}

	private void clickIn(View root, int id) {
		root.findViewById(id).performClick();
		settle();
	}

	/** Taps the row's approval button and the popup item, and gives the opinion dialog. */
	private Dialog rowPopup(View tab, int row, int item) {
		rows(tab).get(row).findViewById(R.id.dmbutton).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Gives the row's booking a verdict from its popup, with an opinion, and does not wait for the reply. */
	private void verdict(View tab, int row, int item) {
		Dialog opinion = rowPopup(tab, row, item);
		((TextView) opinion.findViewById(R.id.dialog_edit)).setText("意见");
		opinion.findViewById(R.id.dialog_positive).performClick();
	}

	/** Picks the filter, taps the row and opens the detail it starts. */
	private RoomApplyMXActivity openDetail(View tab, int filter, int row) {
		clickIn(tab, filter);
		rows(tab).get(row).findViewById(R.id.OrderRL).performClick();
		return (RoomApplyMXActivity) open(nextStarted((Activity) tab.getContext()));
	}

	private static String firstRow(Activity list, int... ids) {
		return rowText(rows(list).get(0), ids);
	}

	static String rowText(View row) {
		return rowText(row, R.id.fullNameTX, R.id.statetx, R.id.roomnametx, R.id.startDateTX, R.id.endDateTX);
	}
}
