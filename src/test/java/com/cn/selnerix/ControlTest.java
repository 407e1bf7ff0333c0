package com.cn.selnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import labserver.LabServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.com.listview.XListView;

/**
 * The home grid's 安全巡查, 智能控制, 听课 and 考勤登记 and the room control screen they open,
 * against the stand-in's seed rooms, equipment, inspections, lessons and attendance.
 */
public class ControlTest extends LabTestCase {

	@Test
	public void patrolShowsRoomStatesByFloorInUseAndAbnormal() {
		Activity patrol = openFromHome("admin", "admin123", 2, "安全巡查");
		assertEquals("总数：5", text(patrol, R.id.title_tx));
		assertEquals("植物学实验室(1楼  A101)", rowText(rows(patrol).get(0), R.id.room_name));
		assertEquals("李明", rowText(rows(patrol).get(0), R.id.administrator));
		// The first gateway's power devices 1 (on) and 2 (off); its air conditioner is on, the door closed.
		assertEquals("电源状态:1 2 ", rowText(rows(patrol).get(0), R.id.devicestate));
		assertEquals("ON", rowText(rows(patrol).get(0), R.id.ktstate));
		assertEquals("OFF", rowText(rows(patrol).get(0), R.id.doorstate));

		// Up from all floors to floor 1, then floor 2.
		press(patrol, R.id.PreviousRL);
		assertEquals("A101 A102", codes(patrol));
		press(patrol, R.id.PreviousRL);
		assertEquals("A201 A202", codes(patrol));
		press(patrol, R.id.NextRL);
		assertEquals("A101 A102", codes(patrol));
		// In use: a device on (A101) or a door open (A201); abnormal: the latest inspection found a fault.
		press(patrol, R.id.OpenRL);
		assertEquals("A101 A201", codes(patrol));
		press(patrol, R.id.AbnormalRL);
		assertEquals("A201", codes(patrol));
		// A row drawn pink under 抽查异常 and reused for all rooms is drawn plain again.
		View pink = rows(patrol).get(0);
		press(patrol, R.id.AllRL);
		ListView list = (ListView) patrol.findViewById(R.id.ConListView);
		View reused = list.getAdapter().getView(list.getHeaderViewsCount(), pink, list);
		assertEquals(patrol.getResources().getColor(R.color.row_bg), ((ColorDrawable) reused.getBackground()).getColor());

		// Two loads at once leave no loading dialog up, nor does a failed one.
		patrol.findViewById(R.id.AllRL).performClick();
		press(patrol, R.id.AbnormalRL);
		assertFalse(spinning(patrol));
		server.stop();
		press(patrol, R.id.AllRL);
		assertEquals("读取数据失败！", toast());
		assertFalse(spinning(patrol));
	}

	@Test
	public void patrolRecordsInspectionsAndAFaultMakesTheRoomAbnormal() throws Exception {
		Activity patrol = openFromHome("teacher", "teacher123", 2, "安全巡查");
		Dialog confirm = inspect(patrol, 0);
		((RadioButton) confirm.findViewById(R.id.dialog_disagree)).setChecked(true);
		confirm.findViewById(R.id.dialog_positive).performClick();
		assertEquals("请输入异常情况!", toast());
		((TextView) confirm.findViewById(R.id.dialog_edit)).setText("通风橱漏水");
		confirm.findViewById(R.id.dialog_positive).performClick();
		settle();
		assertEquals("操作成功！", toast());
		JSONObject kept = server.rows("inspections").get(3);
		assertEquals("1 1 通风橱漏水", kept.get("room") + " " + kept.get("state") + " " + kept.get("exceptions"));
		press(patrol, R.id.AbnormalRL);
		assertEquals("A101 A201", codes(patrol));

		// All fine on A201 clears it.
		confirm = inspect(patrol, 1);
		((RadioButton) confirm.findViewById(R.id.dialog_agree)).setChecked(true);
		confirm.findViewById(R.id.dialog_positive).performClick();
		settle();
		assertEquals("操作成功！", toast());
		// Pulling the abnormal list down loads it again.
		refresh(patrol);
		assertEquals("A101", codes(patrol));
	}

	@Test
	public void controlScreenListsEveryGatewayAndSwitchesDevicesAndDoors() {
		Activity patrol = openFromHome("teacher", "teacher123", 2, "安全巡查");
		rows(patrol).get(1).findViewById(R.id.OrderRL).performClick();
		Intent intent = nextStarted(patrol);
		server.insert("acTerminals", LabServer.object("roomId", 2, "name", "A102侧门门禁", "ip", "192.0.2.113", "port", 4370,
				"doors", new JSONArray().put(LabServer.object("id", 7, "name", "侧门", "sequence", 1, "state", "0"))));
		Activity control = open(intent);
		assertEquals("名称：生物化学实验室(A102)", text(control, R.id.roomname));
		assertEquals("楼层：1", text(control, R.id.floor));
		assertEquals(View.VISIBLE, control.findViewById(R.id.ktws).getVisibility());
		ListView gateways = (ListView) control.findViewById(R.id.ConListView);
		assertEquals(2, gateways.getAdapter().getCount());
		assertEquals("网关ID:3", ((TextView) item(gateways, 1).findViewById(R.id.gwid)).getText().toString());
		// Each gateway and each terminal shows its own switches only.
		assertEquals("插座", ((TextView) item(devices(control, 1), 0).findViewById(R.id.devicename)).getText().toString());
		assertEquals(1, devices(control, 0).getAdapter().getCount());
		assertEquals(2, doors(control).getAdapter().getCount());
		GridView sideDoors = (GridView) item((ListView) control.findViewById(R.id.actListView), 1).findViewById(R.id.gridview);
		assertEquals("侧门", ((TextView) item(sideDoors, 0).findViewById(R.id.doorname)).getText().toString());
		assertEquals(1, sideDoors.getAdapter().getCount());
		GridView cameras = (GridView) control.findViewById(R.id.cctvgrid);
		assertEquals("A102摄像头", ((TextView) item(cameras, 0).findViewById(R.id.camname)).getText().toString());

		assertEquals(0, deviceSwitch(control, 0).getDrawable().getLevel());
		deviceSwitch(control, 0).performClick();
		settle();
		assertEquals(1, deviceSwitch(control, 0).getDrawable().getLevel());
		assertEquals(0, doorSwitch(control, 1).getDrawable().getLevel());
		doorSwitch(control, 1).performClick();
		settle();
		assertEquals(1, doorSwitch(control, 1).getDrawable().getLevel());

		// The next load shows both switched on; a second tap switches the device off again.
		Activity again = open(intent);
		assertEquals(1, doorSwitch(again, 1).getDrawable().getLevel());
		deviceSwitch(again, 0).performClick();
		settle();
		assertEquals(0, deviceSwitch(open(intent), 0).getDrawable().getLevel());

		// A room without gateways (A202) lists none and still shows its door and camera.
		Activity noGateway = open(new Intent(patrol, VideoInfoActivity.class).putExtra("roomId", "4"));
		assertEquals(0, ((ListView) noGateway.findViewById(R.id.ConListView)).getAdapter().getCount());
		assertEquals("前门", ((TextView) item(doors(noGateway), 0).findViewById(R.id.doorname)).getText().toString());
	}

	@Test
	public void controlScreenReportsAFailedLoadOrSwitchAndLeavesNoLoadingDialog() throws Exception {
		Activity patrol = openFromHome("teacher", "teacher123", 2, "安全巡查");
		rows(patrol).get(1).findViewById(R.id.OrderRL).performClick();
		Intent intent = nextStarted(patrol);
		// A gateway without its IP stops the reading of the reply.
		server.find("gateways", 3).remove("ip");
		Activity broken = open(intent);
		assertEquals("读取数据失败！", toast());
		assertFalse(spinning(broken));
		server.find("gateways", 3).put("ip", "192.0.2.13");

		Activity control = open(intent);
		server.stop();
		deviceSwitch(control, 0).performClick();
		settle();
		assertEquals("操作失败！", toast());
		assertFalse(spinning(control));
		doorSwitch(control, 0).performClick();
		settle();
		assertFalse(spinning(control));
		// No reply at all.
		assertFalse(spinning(open(intent)));
	}

	@Test
	public void smartControlSearchesRoomsByNameOrCodeAndOpensTheControlScreen() throws Exception {
		Activity rooms = openFromHome("admin", "admin123", 3, "智能控制");
		assertEquals(5, rows(rooms).size());
		type(rooms, R.id.keyword, "A30");
		press(rooms, R.id.search_btn);
		assertEquals(1, rows(rooms).size());
		assertEquals("计算机基础实验室(A301)", rowText(rows(rooms).get(0), R.id.roomname));
		assertEquals("负责人：李明", rowText(rows(rooms).get(0), R.id.managers));
		assertEquals("所属：计算机基础实验室", rowText(rows(rooms).get(0), R.id.grouptx));
		assertEquals("机房内禁止饮食", rowText(rows(rooms).get(0), R.id.remark));
		type(rooms, R.id.keyword, "化学");
		press(rooms, R.id.search_btn);
		assertEquals("生物化学实验室(A102)", rowText(rows(rooms).get(0), R.id.roomname));
		assertEquals("化学实验室(A201)", rowText(rows(rooms).get(1), R.id.roomname));

		rows(rooms).get(1).findViewById(R.id.room_loayout_bt).performClick();
		Activity control = open(nextStarted(rooms));
		assertEquals("名称：化学实验室(A201)", text(control, R.id.roomname));

		// Pulling down searches again.
		server.find("rooms", 3).put("remark", "通风橱维修中");
		refresh(rooms);
		assertEquals("通风橱维修中", rowText(rows(rooms).get(1), R.id.remark));
		rooms.findViewById(R.id.search_btn).performClick();
		press(rooms, R.id.search_btn);
		assertFalse(spinning(rooms));
		server.stop();
		press(rooms, R.id.search_btn);
		assertEquals("读取数据失败！", toast());
		assertFalse(spinning(rooms));
	}

	@Test
	public void inClassListsTheRoomsInClassByFloorAndOpensTheControlScreen() throws Exception {
		Activity inClass = openFromHome("teacher", "teacher123", 4, "听课");
		// A201's lesson is not in session.
		assertEquals(2, rows(inClass).size());
		assertEquals("计算机基础实验室(3楼  A301)", rowText(rows(inClass).get(1), R.id.room_name));
		assertEquals("任课老师：李明", rowText(rows(inClass).get(1), R.id.teacher));
		assertEquals("计算机基础实验室  （计算机）", rowText(rows(inClass).get(1), R.id.group_type));
		assertEquals("班级：生物2302班", rowText(rows(inClass).get(1), R.id.classification));
		assertEquals("课程：程序设计实验", rowText(rows(inClass).get(1), R.id.course));
		press(inClass, R.id.PreviousRL);
		assertEquals(1, rows(inClass).size());

		rows(inClass).get(0).findViewById(R.id.OrderRL).performClick();
		Activity control = open(nextStarted(inClass));
		assertEquals("名称：植物学实验室(A101)", text(control, R.id.roomname));

		// Pulling down loads the floor again: A101's lesson has ended.
		server.find("lessons", 1).put("inSession", "0");
		refresh(inClass);
		assertEquals(0, rows(inClass).size());
		inClass.findViewById(R.id.AllRL).performClick();
		press(inClass, R.id.AbnormalRL);
		assertFalse(spinning(inClass));
		server.stop();
		press(inClass, R.id.AllRL);
		assertEquals("读取数据失败！", toast());
		assertFalse(spinning(inClass));
	}

	@Test
	public void attendanceShowsItsRecordsPagesToTheEndAndSearches() {
		Activity attendance = openFromHome("teacher", "teacher123", 7, "考勤登记");
		assertEquals(10, rows(attendance).size());
		assertEquals("张伟 部门：生命科学学院 编号：20230001 实验室：植物学实验室(A101) 打卡时间：2024-10-08 08:00:00",
				rowText(rows(attendance).get(0), R.id.ename, R.id.department, R.id.equipmentNumber, R.id.category, R.id.model));
		// The 12 records come as a full page and then a short one.
		loadMore(attendance.getWindow().getDecorView());
		assertEquals(12, rows(attendance).size());
		loadMore(attendance.getWindow().getDecorView());
		assertEquals("数据已全部加载完", toast());
		// Pulling down starts again at the first page.
		refresh(attendance);
		assertEquals(10, rows(attendance).size());

		type(attendance, R.id.keyword, "20230002");
		press(attendance, R.id.search_btn);
		assertEquals(4, rows(attendance).size());
		assertEquals("刘洋 打卡时间：2024-10-11 08:01:00", rowText(rows(attendance).get(3), R.id.ename, R.id.model));
		attendance.findViewById(R.id.search_btn).performClick();
		press(attendance, R.id.search_btn);
		assertFalse(spinning(attendance));
		server.stop();
		press(attendance, R.id.search_btn);
		assertEquals("读取数据失败！", toast());
		assertFalse(spinning(attendance));
	}

	@Test
	public void abnormalFragmentLeftWithinTwoSecondsOfAPullDoesNotCrash() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SPAbnormalListActivity abnormal = new SPAbnormalListActivity();
		FragmentManager fragments = host.getSupportFragmentManager();
		fragments.beginTransaction().add(android.R.id.content, abnormal).commit();
		fragments.executePendingTransactions();
		abnormal.onLoadMore();
		fragments.beginTransaction().remove(abnormal).commit();
		fragments.executePendingTransactions();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	/** Logs in, taps the home grid's cell and opens the screen it starts, with its first data. */
	private Activity openFromHome(String user, String password, int cell, String label) {
		login(user, password);
		return openCell(cell, label);
	}

	private void press(Activity activity, int id) {
		click(activity, id);
		settle();
	}

	/** Pulls the screen's list down and waits for what it loads. */
	private void refresh(Activity screen) {
		((XListView.IXListViewListener) screen).onRefresh();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		settle();
	}

	/** Taps the row's safety confirmation and gives its dialog. */
	private static Dialog inspect(Activity patrol, int position) {
		rows(patrol).get(position).findViewById(R.id.dmbutton).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static View item(AdapterView<?> view, int position) {
		return view.getAdapter().getView(position, null, view);
	}

	/** The room codes of the patrol list's rows, in order. */
	private static String codes(Activity patrol) {
		StringBuilder codes = new StringBuilder();
		List<View> rows = rows(patrol);
		for (int i = 0; i < rows.size(); i++) {
			String name = rowText(rows.get(i), R.id.room_name);
			codes.append(i == 0 ? "" : " ").append(name.substring(name.lastIndexOf(' ') + 1, name.length() - 1));
		}
		return codes.toString();
	}

	/** The device grid of the gateway at the position. */
	private static GridView devices(Activity control, int gateway) {
		return (GridView) item((ListView) control.findViewById(R.id.ConListView), gateway).findViewById(R.id.gridview);
	}

	/** The switch of the device at the position in the first gateway's grid. */
	private static ImageView deviceSwitch(Activity control, int position) {
		return (ImageView) item(devices(control, 0), position).findViewById(R.id.devicesw);
	}

	private static GridView doors(Activity control) {
		return (GridView) item((ListView) control.findViewById(R.id.actListView), 0).findViewById(R.id.gridview);
	}

	private static ImageView doorSwitch(Activity control, int position) {
		return (ImageView) item(doors(control), position).findViewById(R.id.doorsw);
	}
}
