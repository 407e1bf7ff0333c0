/*
 * Covers the instrument screens reached from home cell 8: paging and keyword search on the list, a
 * lookup by a code that is typed into a dialog or scanned through CaptureActivity, and the detail
 * screen's usage registration and save. Each test logs in, opens the list through openCell, and
 * follows the started intents with open or nextStarted. settle waits for the worker's replies
 * before any assertion. Counts and field values come from the server's seed data.
 */
package com.cn.selnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** 大仪管理: the instrument list, the lookup by code (typed or scanned), the detail and its registration and save. */
public class InstrumentsTest extends LabTestCase {

	@Test
	public void listPagesAndFiltersByNameOrCode() {
		login("student", "student123");
		BigInstrumentListActivity list = (BigInstrumentListActivity) openCell(8, "大仪管理");
		List<View> rows = rows(list);
		// The first page holds 10 rows; loadMore fetches the next page, bringing the total to 12.
		assertEquals(10, rows.size());
		// rowText joins the five fields with spaces, in the order of the ids given.
		assertEquals("电感耦合等离子体质谱仪(NexION 2000) 使用部门：物理学院 仪器编号：DY2021001 仪器分类：质谱仪器 规格：ICP-MS",
				rowText(rows.get(0), R.id.ename, R.id.department, R.id.equipmentNumber, R.id.category, R.id.model));
		loadMore(list.getWindow().getDecorView());
		assertEquals(12, rows(list).size());
		assertEquals("扫描电子显微镜(SU8010)", rowText(rows(list).get(11), R.id.ename));

		// The keyword matches names here and code prefixes in the next line.
		assertEquals("[气相色谱仪(GC-2030), 液相色谱-质谱联用仪(6545 Q-TOF)]", search(list, "色谱").toString());
		assertEquals("[傅里叶红外光谱仪(Nicolet iS50), 原子吸收光谱仪(AA-7000)]", search(list, "DY2019").toString());
	}

	@Test
	public void codeTypedOrScannedOpensTheInstrument() throws Exception {
		login("teacher", "teacher123");
		BigInstrumentListActivity list = (BigInstrumentListActivity) openCell(8, "大仪管理");
		// typeCode uses add-menu item 0; a known code starts the detail screen, which nextStarted
		// then picks up.
		typeCode(list, "DY2016002");
		BigInstrumentInfoActivity info = open(nextStarted(list), BigInstrumentInfoActivity.class);
		assertEquals("核磁共振波谱仪", text(info, R.id.name));
		assertEquals("化学实验室(A201)", text(info, R.id.room));

		// An unknown code starts no screen and only shows the toast.
		typeCode(list, "DY0000000");
		assertEquals("没有查到相关信息", toast());

		// Item 1 starts CaptureActivity, which scan consumes; settle then waits for the lookup
		// that the returned code triggers.
		addMenu(list, 1);
		scan(list, "DY2018001");
		settle();
		assertEquals("激光共聚焦显微镜", text(open(nextStarted(list), BigInstrumentInfoActivity.class), R.id.name));
	}

	@Test
	public void detailRegistersUseAndSavesByPutOrPost() throws Exception {
		login("admin", "admin123");
		BigInstrumentListActivity list = (BigInstrumentListActivity) openCell(8, "大仪管理");
		BigInstrumentInfoActivity info = openRow(list, 0);
		assertEquals("电感耦合等离子体质谱仪", text(info, R.id.name));
		assertEquals("680", text(info, R.id.hoursResearch));
		assertFalse(info.findViewById(R.id.name).isFocusable());

		// A usage registration: 2 hours of research with 4 students.
		info.findViewById(R.id.typeRL).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.sheet_rows)).getChildAt(1).performClick();
		assertEquals("科研", text(info, R.id.typeTX));
		type(info, R.id.hoursNumber, "2");
		type(info, R.id.trainingStudentsAdd, "4");
		click(info, R.id.title_ok);
		settle();
		assertEquals("登记成功！", toast());
		assertTrue(info.isFinishing());
		// Reopening the row reloads it from the server, so 680 plus the 2 registered hours showing
		// as 682 proves the registration was stored.
		info = openRow(list, 0);
		assertEquals("682", text(info, R.id.hoursResearch));
		assertEquals("80", text(info, R.id.trainingStudents));

		// Saving a record opened from the list updates it (PUT); one opened by its code is saved anew (POST).
		click(info, R.id.ok_btn);
		settle();
		assertTrue(info.isFinishing());
		// Saving a record opened from the list leaves a single match for its code, because the
		// record is updated in place.
		assertEquals(1, search(list, "DY2021001").size());
		typeCode(list, "DY2021001");
		info = open(nextStarted(list), BigInstrumentInfoActivity.class);
		click(info, R.id.ok_btn);
		settle();
		assertTrue(info.isFinishing());
		// The save of the code-opened copy adds a second record with the same code, so the search
		// now shows two titles.
		assertEquals("[电感耦合等离子体质谱仪(NexION 2000), 电感耦合等离子体质谱仪(NexION 2000)]", search(list, "DY2021001").toString());
	}

	@Test
	public void failedLoadsCloseTheLoadingDialog() {
		login("teacher", "teacher123");
		BigInstrumentListActivity list = (BigInstrumentListActivity) openCell(8, "大仪管理");
		// The server stops after the list has loaded, so both the detail load and the later search
		// fail; each must close its loading dialog.
		server.stop();
		BigInstrumentInfoActivity info = openRow(list, 0);
		assertEquals("读取数据失败！", toast());
		assertFalse(spinning(info));
		search(list, "色谱");
		assertFalse(spinning(list));
	}

	private BigInstrumentInfoActivity openRow(BigInstrumentListActivity list, int row) {
		rows(list).get(row).findViewById(R.id.room_loayout_bt).performClick();
		return open(nextStarted(list), BigInstrumentInfoActivity.class);
	}

	/** Searches the list for the keyword and gives the rows' titles. */
	private List<String> search(BigInstrumentListActivity list, String keyword) {
		// Only each row's ename text is collected, so the results compare as the names with their
		// models.
		type(list, R.id.keyword, keyword);
		click(list, R.id.search_btn);
		settle();
		List<String> titles = new ArrayList<String>();
		for (View row : rows(list)) {
			titles.add(rowText(row, R.id.ename));
		}
		return titles;
	}

	/**
	 * Shows the scanner that the screen started a camera frame of the code as a QR code, drawn
	 * with zxing into the luminance plane of an NV21 frame of the camera's preview size, and hands
	 * the scanner's result back to the screen.
	 */
	static void scan(Activity from, String code) throws Exception {
		// This must run right after the screen started CaptureActivity, because it takes the next
		// started intent.
		Intent started = nextStarted(from);
		assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
		Camera.Size size = capture.camera.getParameters().getPreviewSize();
		// The side of the QR code is half the preview height, so it fits inside the frame with
		// margins in both directions.
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
		// An NV21 frame holds width×height luminance bytes followed by half that many chroma
		// bytes; for a 640×480 preview that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// A white frame leaves only the dark modules to form the pattern.
		Arrays.fill(frame, (byte) 255);
		int left = (size.width - qr.getWidth()) / 2, top = (size.height - qr.getHeight()) / 2;
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				if (qr.get(x, y)) {
					// The luminance plane is row-major: the pixel at row top+y and column left+x
					// sits at (top+y)·width + left + x.
					frame[(top + y) * size.width + left + x] = 0;
				}
			}
		}
		// Feeding the frame through the camera's preview callback runs the scanner, which must
		// finish with the code in "codedContent".
		shadowOf(capture.camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		assertEquals(code, shadowOf(capture).getResultIntent().getStringExtra("codedContent"));
		// Delivers the scanner's result to the starting screen along with the intent that launched
		// the scanner, as returnTo does for other screens.
		shadowOf(from).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}
}
