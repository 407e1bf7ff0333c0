/*
 * Drives the 设备借用 screens opened from home-grid cell 10: the list, the BorrowAXActivity form it
 * starts for a row or a barcode, and the device pickers. Saving, returning or deleting closes a
 * screen and starts the list anew. The saved helper therefore waits, hands the form's result back
 * and opens the newly started list. Row and screen texts are read through rowText with the view
 * ids to join. Failures are made by stopping the test server.
 */
package com.cn.selnerix;

import static com.cn.selnerix.InstrumentsTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 设备借用: the list, a new borrowing from a typed or scanned barcode, edit, return and delete, and a device scanned from the form. */
public class BorrowingTest extends LabTestCase {

	@Test
	public void listPagesAndSearches() throws Exception {
		// Eight copies of borrowing 2 and the four seeded rows make twelve: ten on the first page
		// and two more after loading more.
		for (int i = 0; i < 8; i++) {
			server.insert("deviceBorrowings", new JSONObject(server.find("deviceBorrowings", 2).toString()));
		}
		login("teacher", "teacher123");
		BorrowListActivity list = (BorrowListActivity) openCell(10, "设备借用");
		assertEquals(10, rows(list).size());
		assertEquals("设备：光学显微镜 实验室：植物学实验室 借用人：李明 借用日期：2025-03-04 状态：已归还 归还日期：2025-03-06",
				rowText(rows(list).get(0)));
		loadMore(list.getWindow().getDecorView());
		assertEquals(12, rows(list).size());
		assertEquals("设备：电子天平 实验室：生物化学实验室 借用人：张伟 借用日期：2025-03-03 状态：外借中 归还日期：",
				rowText(rows(list).get(11)));

		// A keyword search replaces the rows with the single match.
		type(list, R.id.keyword, "示波器");
		click(list, R.id.search_btn);
		settle();
		assertEquals("[设备：数字示波器 实验室：物理实验室 借用人：王建国 借用日期：2025-03-07 状态：外借中 归还日期：]", rowTexts(list).toString());
	}

	@Test
	public void barcodeTypedOrScannedStartsABorrowingOnLoan() throws Exception {
		login("student", "student123");
		BorrowListActivity list = (BorrowListActivity) openCell(10, "设备借用");
		// An unknown code gives the not-found toast and opens no form.
		typeCode(list, "SB9999");
		assertEquals("没有查到相关信息", toast());

		// With the add menu's item 1 chosen, scanning SB0002 starts a form filled from the device
		// and from the logged-in user.
		addMenu(list, 1);
		scan(list, "SB0002");
		settle();
		BorrowAXActivity form = open(nextStarted(list), BorrowAXActivity.class);
		assertEquals("离心机 生物化学实验室 SB0002 TDL-5-A 张伟 13800000003", texts(form, R.id.deviceTX, R.id.roomTX,
				R.id.devicecodetx, R.id.devicemodeltx, R.id.borrowerTX, R.id.phoneTX));
		type(form, R.id.reasonTX, "分离细胞");
		click(form, R.id.ok_btn);
		list = saved(list, form);
		// The borrowing date is whatever the form showed, so the row is compared against the
		// form's own date.
		assertEquals("设备：离心机 实验室：生物化学实验室 借用人：张伟 借用日期：" + text(form, R.id.borrowDateTX) + " 状态：外借中 归还日期：",
				rowText(rows(list).get(0)));
	}

	@Test
	public void borrowingIsEditedReturnedAndDeleted() throws Exception {
		login("admin", "admin123");
		BorrowListActivity list = (BorrowListActivity) openCell(10, "设备借用");
		// Borrowing 3 (数字示波器, on loan) is the second row.
		BorrowAXActivity form = openRow(list, 1);
		// While the device is on loan, the form's title button reads 归还.
		assertEquals("数字示波器 物理实验室 外借中 归还", texts(form, R.id.deviceTX, R.id.roomTX, R.id.stateTX, R.id.title_ok));
		type(form, R.id.phoneTX, "13911112222");
		click(form, R.id.ok_btn);
		list = saved(list, form);

		form = openRow(list, 1);
		assertEquals("13911112222", text(form, R.id.phoneTX));
		// The title button opens the return dialog; its date and remark end up on the row and in
		// the reopened form.
		click(form, R.id.title_ok);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.dialog_return_date)).setText("2025-03-09");
		((TextView) dialog.findViewById(R.id.dialog_edit)).setText("完好");
		dialog.findViewById(R.id.dialog_positive).performClick();
		list = saved(list, form);
		assertEquals("设备：数字示波器 实验室：物理实验室 借用人：王建国 借用日期：2025-03-07 状态：已归还 归还日期：2025-03-09",
				rowText(rows(list).get(1)));
		form = openRow(list, 1);
		// Once the device is returned, the same button reads 归还信息.
		assertEquals("已归还 2025-03-09 完好 王建国 归还信息", texts(form, R.id.stateTX, R.id.dateOfReturnTX, R.id.remarkTX,
				R.id.createdUserTX, R.id.title_ok));

		// The long press is consumed: lifting the finger does not open the borrowing too.
		assertTrue(rows(list).get(1).findViewById(R.id.room_loayout_bt).performLongClick());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		settle();
		assertEquals("删除成功！", toast());
		// After the delete the list starts itself again, and the reopened list holds three of the
		// four seeded rows.
		list = (BorrowListActivity) open(nextStarted(list));
		assertEquals(3, rows(list).size());
		assertFalse(rowTexts(list).toString(), rowTexts(list).toString().contains("数字示波器"));
	}

	@Test
	public void deviceRowScansAndPicksAnotherDevice() throws Exception {
		login("teacher", "teacher123");
		BorrowListActivity list = (BorrowListActivity) openCell(10, "设备借用");
		typeCode(list, "SB0001");
		BorrowAXActivity form = open(nextStarted(list), BorrowAXActivity.class);
		assertEquals("电子天平", text(form, R.id.deviceTX));

		click(form, R.id.deviceRL);
		scan(form, "SB0005");
		settle();
		Intent started = nextStarted(form);
		BorrowDeviceSelectNewActivity picker = Robolectric.buildActivity(BorrowDeviceSelectNewActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("恒温水浴锅 SB0005 化学实验室(A201)", texts(picker, R.id.name, R.id.code, R.id.room));
		click(picker, R.id.title_ok);
		// The picker runs apart from the form, so its result code and intent are handed to the
		// form by hand.
		shadowOf(form).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("恒温水浴锅 化学实验室(A201)", texts(form, R.id.deviceTX, R.id.roomTX));
		click(form, R.id.ok_btn);
		list = saved(list, form);
		assertEquals("设备：恒温水浴锅 实验室：化学实验室 借用人：李明", rowText(rows(list).get(0), R.id.devicename, R.id.roomname, R.id.borrower));
	}

	@Test
	public void failedSearchEmptiesTheListAndClosesTheLoadingDialog() {
		login("teacher", "teacher123");
		BorrowListActivity list = (BorrowListActivity) openCell(10, "设备借用");
		// Stopping the server makes the search fail.
		server.stop();
		click(list, R.id.search_btn);
		settle();
		assertEquals("读取数据失败！", toast());
		assertFalse(spinning(list));
		// The rows on screen go with the data: none is left to tap.
		ListView shown = (ListView) list.findViewById(R.id.ConListView);
		for (int i = 0; i < shown.getChildCount(); i++) {
			assertNull(shown.getChildAt(i).findViewById(R.id.devicename));
		}
	}

	@Test
	public void formFailuresCloseTheLoadingDialog() throws Exception {
		login("teacher", "teacher123");
		BorrowListActivity list = (BorrowListActivity) openCell(10, "设备借用");
		typeCode(list, "SB0001");
		BorrowAXActivity form = open(nextStarted(list), BorrowAXActivity.class);
		click(form, R.id.deviceRL);
		// Scanning an unknown code from the form gives the not-found toast and must close the
		// loading dialog.
		scan(form, "SB9999");
		settle();
		assertEquals("没有查到相关信息", toast());
		assertFalse(spinning(form));

		// With the server stopped, saving gives 操作失败！ and opening a row gives 读取数据失败！, and neither
		// may leave a loading dialog up.
		server.stop();
		click(form, R.id.ok_btn);
		settle();
		assertEquals("操作失败！", toast());
		assertFalse(spinning(form));
		form = openRow(list, 0);
		assertEquals("读取数据失败！", toast());
		assertFalse(spinning(form));
	}

	@Test
	public void deviceSelectSavesANameWithAQuote() throws Exception {
		login("admin", "admin123");
		// The device's name carries an escaped double quote, 12" 晶圆探针台; the saved row must hold it
		// unchanged, with samples 5.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BorrowDeviceSelectActivity.class).putExtra("eid", "")
				.putExtra("type", "showdata").putExtra("showdata", "{\"id\":13,\"name\":\"12\\\" 晶圆探针台\",\"samples\":5}");
		BorrowDeviceSelectActivity select = Robolectric.buildActivity(BorrowDeviceSelectActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		click(select, R.id.ok_btn);
		settle();
		assertTrue(select.isFinishing());
		JSONObject saved = server.find("largeEquipments", 13);
		assertEquals("12\" 晶圆探针台", saved.getString("name"));
		assertEquals(5, saved.getInt("samples"));
	}

	/**
	 * Taps the row's button and opens the BorrowAXActivity it starts.
	 */
	private BorrowAXActivity openRow(BorrowListActivity list, int row) {
		rows(list).get(row).findViewById(R.id.room_loayout_bt).performClick();
		return open(nextStarted(list), BorrowAXActivity.class);
	}

	/** Waits for the form's sending to close it, and gives the list that reloads itself on its result. */
	private BorrowListActivity saved(BorrowListActivity list, BorrowAXActivity form) {
		settle();
		returnTo(list, form);
		return (BorrowListActivity) open(nextStarted(list));
	}

	private static String texts(Activity screen, int... ids) {
		// Reading from the content root lets one rowText call join texts from across the whole
		// screen.
		return rowText(screen.findViewById(android.R.id.content), ids);
	}

	private static String rowText(View row) {
		// The six ids give the row string in the order the assertions expect: device, room,
		// borrower, borrow date, state, return date.
		return rowText(row, R.id.devicename, R.id.roomname, R.id.borrower, R.id.borrowdate, R.id.state, R.id.dateofreturn);
	}

	private static List<String> rowTexts(BorrowListActivity list) {
		// Collects each row's text so that a whole page can be compared as one list string.
		List<String> texts = new ArrayList<String>();
		for (View row : rows(list)) {
			texts.add(rowText(row));
		}
		return texts;
	}
}
