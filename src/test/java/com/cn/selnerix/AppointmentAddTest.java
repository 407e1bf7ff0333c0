/*
 * Drives the room-booking screens as a logged-in user: a booking area is opened from the home
 * grid, openForm taps its add button, and pickDate, check, choose and pickRow work the form's date
 * wheels, bottom sheets and picker lists. Each picker screen is opened from a form row and handed
 * back with returnTo before the form is read. Results are checked on screen, in toasts and in the
 * rows the test server keeps. The test that sends nothing still finds six bookings, so a new
 * booking is stored as booking 7.
 */
package com.cn.selnerix;

import static com.cn.selnerix.AppointmentListTest.openAppointments;
import static com.cn.selnerix.AppointmentListTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Room bookings: the booking form with its pickers, its checks, and booking again from a detail. */
public class AppointmentAddTest extends LabTestCase {

	@Test
	public void filledFormIsSubmittedAsPendingAndListed() {
		login("student", "student123");
		RoomApplyFragment area = openAppointments(this);
		RoomApplyAddActivity form = openForm(area);
		pickDate(form, R.id.startDateRL, 2025, 3, 10);
		pickDate(form, R.id.endDateRL, 2025, 3, 10);
		form.findViewById(R.id.sectionsRL).performClick();
		check("第1节", "第2节");
		// The sheet's ticked labels come back to the form row joined by 、.
		assertEquals("第1节、第2节", text(form, R.id.sectionsTX));

		// A102 is held by a pending booking on that morning; A201 is free.
		RoomSelectListActivity rooms = open(form, R.id.roomRL, RoomSelectListActivity.class);
		settle();
		// A102 must be refused with the toast and leave the picker open, so a clash is reported
		// before any room is taken; A201 then closes the picker with its choice.
		pickRow(rooms, "生物化学实验室(A102)");
		assertEquals("不可预约，此时段已被预约！", toast());
		assertFalse(rooms.isFinishing());
		pickRow(rooms, "化学实验室(A201)");
		returnTo(form, rooms);
		assertEquals("化学实验室(A201)", text(form, R.id.roomTX));

		form.findViewById(R.id.projectTypeRL).performClick();
		choose("课程实验项目");
		Activity projects = open(form, R.id.ProjectRL, ProjectSelectListActivity.class);
		settle();
		pickRow(projects, "酶活性的测定");
		returnTo(form, projects);
		assertEquals("酶活性的测定", text(form, R.id.projecttx));

		Activity members = open(form, R.id.membersRL, MemberSelectAddActivity.class);
		type(members, R.id.nametx, "刘洋");
		type(members, R.id.xuehaotx, "20230002");
		click(members, R.id.add_btn);
		click(members, R.id.title_back);
		returnTo(form, members);
		assertEquals("刘洋", text(form, R.id.membersTX));

		Activity drugs = open(form, R.id.drugsRL, DrugsSelectAddActivity.class);
		type(drugs, R.id.nameET, "乙醇");
		type(drugs, R.id.amountET, "200");
		type(drugs, R.id.unitET, "ml");
		click(drugs, R.id.add_btn);
		click(drugs, R.id.title_back);
		returnTo(form, drugs);
		assertEquals("乙醇", text(form, R.id.drugsTX));

		form.findViewById(R.id.devicesRL).performClick();
		check("紫外分光光度计(UV-1800)[190-1100nm]");
		Activity plan = open(form, R.id.solutionRL, SolutionEditETActivity.class);
		type(plan, R.id.solutionET, "测定酶促反应速率。");
		click(plan, R.id.ok_btn);
		returnTo(form, plan);
		form.findViewById(R.id.assessmentRL).performClick();
		choose("危险，使用涉危化试剂");

		// Submitting sends the whole form; settle waits for the reply before the toast is read.
		click(form, R.id.ok_btn);
		settle();
		assertEquals("申请成功，等待审核！", toast());
		// Returning to the area and settling again lets the pending tab reload, so the new booking
		// is its first row, with the dates set by pickDate(…, 2025, 3, 10) shown as 2025-03-10.
		returnTo(area, form);
		settle();
		View pending = tab(area, 0);
		assertEquals("申请人:张伟 状态:审批中 (A201)化学实验室 开始时间:2025-03-10 结束时间:2025-03-10",
				AppointmentListTest.rowText(rows(pending).get(0)));
		// The stored fields show that the form sends ids, not labels: sections [1,2] for 第1节 and
		// 第2节, device [3] for the checked spectrophotometer, and project 2 for 酶活性的测定. The member
		// and the drug are sent as objects, with the amount 200 as a number.
		JSONObject saved = server.find("appointments", 7);
		assertEquals("[1,2] [3] 2 [{\"fullName\":\"刘洋\",\"studentId\":\"20230002\"}] [{\"name\":\"乙醇\",\"amount\":200,\"unit\":\"ml\"}]",
				saved.opt("sections") + " " + saved.opt("devices") + " " + saved.opt("project") + " " + saved.opt("members") + " " + saved.opt("drugs"));
	}

	@Test
	public void missingFieldGivesItsToastAndSendsNothing() {
		login("student", "student123");
		RoomApplyAddActivity form = openForm(openAppointments(this));
		// With nothing filled in, the room is the first thing checked, and the form stays open.
		click(form, R.id.ok_btn);
		settle();
		assertEquals("请选择实验室！", toast());
		assertFalse(form.isFinishing());
		// The count stays at the six bookings there were, so no request was sent.
		assertEquals(6, server.rows("appointments").size());
	}

	@Test
	public void bookingAgainFillsTheFormFromOnesOwnBooking() throws Exception {
		// Section numbers that differ from their ids, as a server may have them.
		server.find("sections", 5).put("section", 15);
		server.find("sections", 6).put("section", 16);
		login("student", "student123");
		View pending = tab(openAppointments(this), 0);
		pending.findViewById(R.id.btn3).performClick();
		settle();
		// After the btn3 filter, the first row is the booking of A201 on 2025-03-11 that the form
		// below is filled from.
		rows(pending).get(0).findViewById(R.id.OrderRL).performClick();
		RoomApplyMXActivity detail = (RoomApplyMXActivity) open(nextStarted((Activity) pending.getContext()));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.title_ok).getVisibility());
		RoomApplyAddActivity form = open(detail, R.id.title_ok, RoomApplyAddActivity.class);
		settle();
		assertEquals("化学实验室(A201)", text(form, R.id.roomTX));
		assertEquals("第5节、第6节", text(form, R.id.sectionsTX));
		assertEquals("溶液的配制与滴定", text(form, R.id.projecttx));

		// Picking the room again checks it for the booking's own dates and sections.
		Activity rooms = open(form, R.id.roomRL, RoomSelectListActivity.class);
		// The room picker gets the booking's start date and section ids as extras, 2025-03-11 and
		// "5,6", so it checks A201 against that time.
		assertEquals("2025-03-11 5,6", rooms.getIntent().getStringExtra("startDate") + " " + rooms.getIntent().getStringExtra("sections"));
		settle();
		pickRow(rooms, "化学实验室(A201)");
		returnTo(form, rooms);
		click(form, R.id.ok_btn);
		settle();
		assertEquals("申请成功，等待审核！", toast());
		JSONObject again = server.find("appointments", 7);
		// The resubmitted booking is stored as booking 7, pending (state 1), with room 3, sections
		// [5,6] and project 3. The devices [5,1] are kept from the old booking.
		assertEquals("3 1 [5,6] 3 [5,1]", again.opt("room") + " " + again.opt("state") + " " + again.opt("sections") + " "
				+ again.opt("project") + " " + again.opt("devices"));
	}

	@Test
	public void bookingAgainWithoutAProjectLeavesItsIdToBeTyped() {
		login("student", "student123");
		// Opened as "readd" with data that has a custom project name but no project id: the name
		// is shown, and the id field stays empty for typing.
		Intent again = new Intent(RuntimeEnvironment.getApplication(), RoomApplyAddActivity.class)
				.putExtra("data", "{\"projectType\":2,\"customProjectName\":\"自选课题\"}").putExtra("type", "readd");
		RoomApplyAddActivity form = open(again, RoomApplyAddActivity.class);
		assertEquals("自选课题", text(form, R.id.customProjectNameET));
		assertEquals("", text(form, R.id.projectET));
	}

	@Test
	public void amountTooLargeForAWholeNumberIsRefused() {
		login("student", "student123");
		Activity drugs = open(openForm(openAppointments(this)), R.id.drugsRL, DrugsSelectAddActivity.class);
		type(drugs, R.id.nameET, "乙醇");
		// Eleven digits are more than an int can hold (2147483647), so the form must refuse with
		// the toast and add no row.
		type(drugs, R.id.amountET, "99999999999");
		type(drugs, R.id.unitET, "ml");
		click(drugs, R.id.add_btn);
		assertEquals("请输入正确的数量！", toast());
		assertEquals(0, rows(drugs).size());
	}

	@Test
	public void projectListLoadsMoreWithoutRepeatingRows() {
		login("student", "student123");
		Activity projects = open(openForm(openAppointments(this)), R.id.ProjectRL, ProjectSelectListActivity.class);
		// The three projects fit one page; loading more adds none of them again and says all data
		// is loaded.
		assertEquals(3, rows(projects).size());
		loadMore(projects.getWindow().getDecorView());
		assertEquals(3, rows(projects).size());
		assertEquals("数据已全部加载完", toast());
	}

	/** With a login that the server no longer knows, each loading dialog goes away and the failure is shown. */
	@Test
	public void listsThatFailToLoadLeaveTheirScreenUsable() {
		login("student", "student123");
		RoomApplyFragment area = openAppointments(this);
		// Replacing tokenId in the default preferences makes later requests carry a login the
		// server does not know.
		PreferenceManager.getDefaultSharedPreferences(area).edit().putString("tokenId", "stale").commit();
		RoomApplyAddActivity form = openForm(area);
		// The form's own load fails: its loading dialog must be gone and the failure toast shown.
		assertFalse(spinning(form));
		assertEquals("读取数据失败！", toast());
		pickDate(form, R.id.startDateRL, 2025, 3, 10);
		pickDate(form, R.id.endDateRL, 2025, 3, 10);
		// Clearing the toasts makes each later toast() read the toast of the screen just opened.
		ShadowToast.reset();
		assertFalse(spinning(open(form, R.id.roomRL, RoomSelectListActivity.class)));
		assertEquals("读取数据失败！", toast());
		ShadowToast.reset();
		assertFalse(spinning(open(form, R.id.ProjectRL, ProjectSelectListActivity.class)));
		assertEquals("读取数据失败！", toast());
	}

	/**
	 * Opens the booking form from the area's add button and waits for its first loads.
	 */
	private RoomApplyAddActivity openForm(RoomApplyFragment area) {
		RoomApplyAddActivity form = open(area, R.id.addbtn, RoomApplyAddActivity.class);
		settle();
		return form;
	}

	/**
	 * Taps the row to open the date dialog, sets its three NumberPicker wheels and confirms; month
	 * is the calendar month, so (2025, 3, 10) shows as 2025-03-10.
	 */
	private static void pickDate(Activity form, int row, int year, int month, int day) {
		click(form, row);
		Dialog wheels = ShadowDialog.getLatestDialog();
		((NumberPicker) wheels.findViewById(R.id.year)).setValue(year);
		((NumberPicker) wheels.findViewById(R.id.month)).setValue(month);
		((NumberPicker) wheels.findViewById(R.id.day)).setValue(day);
		wheels.findViewById(R.id.alert_positive).performClick();
	}

	/** Ticks the sheet's rows of these labels and confirms. */
	private static void check(String... labels) {
		Dialog sheet = ShadowDialog.getLatestDialog();
		for (String label : labels) {
			row(sheet, label).performClick();
		}
		sheet.findViewById(R.id.sheet_ok).performClick();
		// Idling the main looper runs what the confirm posted, so the form row is updated before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void choose(String label) {
		// A single-choice sheet needs no confirm; the tap itself picks the row.
		row(ShadowDialog.getLatestDialog(), label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches the sheet's rows by their whole text.
	 */
	private static View row(Dialog sheet, String label) {
		ViewGroup rows = (ViewGroup) sheet.findViewById(R.id.sheet_rows);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (label.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
				return rows.getChildAt(i);
			}
		}
		// Fails the test, naming the label, when no row matches.
		throw new AssertionError("no row " + label);
	}

	/** Taps the picker's row that shows this name and waits for what it does. */
	private void pickRow(Activity picker, String name) {
		// Only the first matching row is tapped; the project picker also uses the roomname id for
		// its row text.
		for (View row : rows(picker)) {
			if (name.equals(((TextView) row.findViewById(R.id.roomname)).getText().toString())) {
				row.findViewById(R.id.room_loayout_bt).performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}
}
