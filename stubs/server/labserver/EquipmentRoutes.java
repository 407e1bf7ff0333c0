/*
 * Part of the lab-server stand-in (see LabServer): large instruments (大仪管理) and device
 * borrowing (设备借用). Large instruments: the list, newest first, filtered by name or
 * equipment number and paged; one by id or by its equipment number; create, update, and the usage
 * registration, which adds the hours under their type and the training counts to the totals.
 * Devices: the lookup by barcode (a device's "code"), with its room. Borrowings: the list, newest
 * first, searched by borrower, device or room and paged; one by id; create (on loan), edit,
 * return, edit of the return, delete.
 * Borrowing state: "0" 外借中 (on loan), "1" 已归还 (returned). Instruments keep their room and
 * creator by id, borrowings their room, device and creator.
 */
package labserver;

import labserver.LabServer.Reply;
import labserver.LabServer.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class EquipmentRoutes {
	/** The instrument fields that create and update take from the body. */
	private static final String[] EQUIPMENT_FIELDS = { "name", "department", "equipmentNumber", "category", "model",
			"specification", "price", "room", "responsible", "phone", "projectsTeaching", "projectsResearch",
			"projectsSocialService", "samples", "awardsNational", "awardsProvince", "patentsStudent", "patentsTeacher",
			"papersSie", "papersCoreJournal" };
	/** The totals that a usage registration adds to. */
	private static final String[] REGISTER_FIELDS = { "hoursTeaching", "hoursResearch", "hoursSocialService",
			"hoursOther", "trainingStudents", "trainingTeachers", "trainingOthers" };
	private static final String[] BORROWING_FIELDS = { "room", "device", "borrower", "phone", "borrowDate", "reason", "attachment" };

	static void register(LabServer s) {
		s.route("GET", "/api/largeEquipments", req -> {
			String name = req.param("name"), code = req.param("code");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject e : s.select("largeEquipments", r -> name == null && code == null
					|| name != null && r.optString("name").contains(name)
					|| code != null && r.optString("equipmentNumber").contains(code))) {
				rows.add(equipment(s, e));
			}
			Collections.reverse(rows);
			return LabServer.page(req, rows);
		});
		s.route("GET", "/api/largeEquipments/number", req -> {
			List<JSONObject> found = s.select("largeEquipments",
					e -> e.optString("equipmentNumber").equals(req.param("equipmentNumber")));
			return found.isEmpty() ? LabServer.fail("404", "没有查到相关信息") : LabServer.ok(equipment(s, found.get(0)));
		});
		s.route("GET", "/api/largeEquipments/{id}", req -> {
			JSONObject e = s.find("largeEquipments", req.var("id"));
			return e == null ? LabServer.error(404, "大仪不存在") : LabServer.ok(equipment(s, e));
		});
		s.route("POST", "/api/largeEquipments", req -> LabServer.ok(equipment(s, s.insert("largeEquipments",
				copy(req.body, new JSONObject().put("createdUser", req.user.get("id")), EQUIPMENT_FIELDS)))));
		s.route("PUT", "/api/largeEquipments/{id}", req -> {
			JSONObject e = s.find("largeEquipments", req.var("id"));
			return e == null ? LabServer.error(404, "大仪不存在") : LabServer.ok(equipment(s, copy(req.body, e, EQUIPMENT_FIELDS)));
		});
		s.route("PUT", "/api/largeEquipments/{id}/register", req -> registerUse(s, req));
		s.route("GET", "/api/devices/barcode", req -> {
			List<JSONObject> found = s.select("devices", d -> d.optString("code").equals(req.param("code")));
			return found.isEmpty() ? LabServer.fail("404", "没有查到相关信息") : LabServer.ok(found.get(0));
		});
		s.route("GET", "/api/deviceBorrowings", req -> {
			String keyword = req.param("keyword");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject b : s.rows("deviceBorrowings")) {
				JSONObject v = borrowing(s, b);
				JSONObject device = v.getJSONObject("device"), room = v.getJSONObject("room");
				if (keyword == null || (v.optString("borrower") + "\n" + device.optString("name") + "\n" + device.optString("code")
						+ "\n" + room.optString("name") + "\n" + room.optString("code")).contains(keyword)) {
					rows.add(v);
				}
			}
			Collections.reverse(rows);
			return LabServer.page(req, rows);
		});
		s.route("GET", "/api/deviceBorrowings/{id}", req -> {
			JSONObject b = s.find("deviceBorrowings", req.var("id"));
			return b == null ? LabServer.error(404, "借用记录不存在") : LabServer.ok(borrowing(s, b));
		});
		s.route("POST", "/api/deviceBorrowings", req -> known(s, req.body) ? LabServer.done(borrowing(s, s.insert("deviceBorrowings",
				copy(req.body, LabServer.object("state", "0", "dateOfReturn", "", "remark", "", "createdUser", req.user.get("id")),
						BORROWING_FIELDS)))) : LabServer.fail("500010", "非法参数"));
		s.route("PUT", "/api/deviceBorrowings/{id}", req -> {
			JSONObject b = s.find("deviceBorrowings", req.var("id"));
			if (b == null) {
				return LabServer.error(404, "借用记录不存在");
			}
			return known(s, req.body) ? LabServer.done(borrowing(s, copy(req.body, b, BORROWING_FIELDS))) : LabServer.fail("500010", "非法参数");
		});
		// The first return (POST) marks an on-loan borrowing returned; PUT edits a return's date and remark.
		s.route("POST", "/api/deviceBorrowings/{id}/return", req -> giveBack(s, req, "0"));
		s.route("PUT", "/api/deviceBorrowings/{id}/return", req -> giveBack(s, req, "1"));
		s.route("DELETE", "/api/deviceBorrowings/{id}", req -> s.delete("deviceBorrowings", req.var("id"))
				? LabServer.done() : LabServer.error(404, "借用记录不存在"));
	}

	/** Adds the hours of one type and the training counts given (numbers or number strings) to the totals. */
	private static Reply registerUse(LabServer s, Request req) throws JSONException {
		JSONObject e = s.find("largeEquipments", req.var("id"));
		if (e == null) {
			return LabServer.error(404, "大仪不存在");
		}
		for (String field : REGISTER_FIELDS) {
			if (req.body.has(field)) {
				double sum = e.optDouble(field, 0) + Double.parseDouble(req.body.getString(field));
				e.put(field, sum == Math.rint(sum) ? (Object) (long) sum : (Object) sum);
			}
		}
		return LabServer.done(equipment(s, e));
	}

	/** Returns an on-loan borrowing (state "0") or edits the return of a returned one (state "1"). */
	private static Reply giveBack(LabServer s, Request req, String state) throws JSONException {
		JSONObject b = s.find("deviceBorrowings", req.var("id"));
		if (b == null || !state.equals(b.optString("state"))) {
			return LabServer.fail("500010", "0".equals(state) ? "该设备已归还" : "该设备尚未归还");
		}
		b.put("state", "1").put("dateOfReturn", req.body.getString("dateOfReturn")).put("remark", req.body.getString("remark"));
		return LabServer.done(borrowing(s, b));
	}

	/** True when the body names a known room and device. */
	private static boolean known(LabServer s, JSONObject body) throws JSONException {
		return s.find("rooms", body.get("room")) != null && s.find("devices", body.get("device")) != null;
	}

	/** Copies the given fields that the body holds into the record and gives the record back. */
	private static JSONObject copy(JSONObject body, JSONObject record, String... fields) throws JSONException {
		for (String field : fields) {
			if (body.has(field)) {
				record.put(field, body.get(field));
			}
		}
		return record;
	}

	/** An instrument as the app reads it: room and creator written out. */
	private static JSONObject equipment(LabServer s, JSONObject e) throws JSONException {
		JSONObject v = new JSONObject(e.toString());
		JSONObject room = s.find("rooms", e.opt("room"));
		if (room != null) {
			v.put("room", room);
		} else {
			v.remove("room");
		}
		v.put("createdUser", creator(s, e));
		return v;
	}

	/** A borrowing as the app reads it: room, device and creator written out. */
	private static JSONObject borrowing(LabServer s, JSONObject b) throws JSONException {
		JSONObject v = new JSONObject(b.toString());
		JSONObject room = s.find("rooms", b.get("room")), device = s.find("devices", b.get("device"));
		v.put("room", LabServer.object("id", room.get("id"), "name", room.optString("name"), "code", room.optString("code")));
		v.put("device", LabServer.object("id", device.get("id"), "code", device.optString("code"),
				"name", device.optString("name"), "model", device.optString("model")));
		v.put("createdUser", creator(s, b));
		return v;
	}

	private static JSONObject creator(LabServer s, JSONObject record) {
		JSONObject user = s.find("users", record.opt("createdUser"));
		return user == null ? new JSONObject() : LabServer.object("id", user.opt("id"), "fullName", user.optString("fullName"));
	}
}
