/*
 * Part of the lab-server stand-in (see LabServer): room control, safety inspections, classes in
 * session and attendance.
 * A room's equipment lies in its own collections, each record naming its roomId: "gateways" (each
 * with its "devices": category "1" power, "2" air conditioner; state "1" on, "0" off),
 * "acTerminals" (each with its "doors": state "1" open, "0" closed) and "cctvs".
 * Rules: a room "has devices" when it has a gateway, access terminal or camera; it is "in use" when
 * one of its devices is on or one of its doors is open; it is "unusual" when its latest inspection
 * (state "1") found a fault. A room is "in class" while one of its "lessons" (a class being held:
 * room, course, teacher and classification by id) has inSession "1": the stand-in keeps this as a
 * flag, not from the clock, so what it lists never hangs on the time of day.
 */
package labserver;

import labserver.LabServer.Reply;
import labserver.LabServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class RoomRoutes {
	static void register(LabServer s) {
		s.route("GET", "/api/rooms/devices", req -> LabServer.page(req, rooms(s, r -> hasDevices(s, r)
				&& onFloor(req, r) && matches(req, r))));
		s.route("GET", "/api/rooms/inUse", req -> LabServer.page(req, rooms(s, r -> inUse(s, r))));
		s.route("GET", "/api/rooms/unusual", req -> LabServer.page(req, rooms(s, r -> unusual(s, r))));
		s.route("GET", "/api/rooms/inClass", req -> inClass(s, req));
		s.route("GET", "/api/rooms/{id}/devices", req -> {
			JSONObject room = s.find("rooms", req.var("id"));
			return room == null ? LabServer.error(404, "房间不存在") : LabServer.ok(withDevices(s, room));
		});
		s.route("POST", "/api/inspections", req -> inspect(s, req));
		for (String action : new String[] { "open", "close" }) {
			String state = "open".equals(action) ? "1" : "0";
			s.route("PUT", "/api/gateways/devices/{id}/" + action, req -> turn(s, "gateways", "devices", req.var("id"), state));
			s.route("PUT", "/api/acTerminals/doors/{id}/" + action, req -> turn(s, "acTerminals", "doors", req.var("id"), state));
		}
		s.route("GET", "/api/attendances", req -> LabServer.page(req, s.select("attendances", a -> matches(req, a))));
	}

	/** The rooms that pass the filter, each with its equipment. */
	private static List<JSONObject> rooms(LabServer s, Predicate<JSONObject> filter) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject room : s.select("rooms", filter)) {
			rows.add(withDevices(s, room));
		}
		return rows;
	}

	/** A copy of the room with its gateways (and devices), access terminals (and doors) and cameras. */
	private static JSONObject withDevices(LabServer s, JSONObject room) throws JSONException {
		JSONObject row = new JSONObject(room.toString());
		for (String table : new String[] { "gateways", "acTerminals", "cctvs" }) {
			row.put(table, new JSONArray(of(s, table, room)));
		}
		return row;
	}

	private static List<JSONObject> of(LabServer s, String table, JSONObject room) {
		return s.select(table, r -> room.optString("id").equals(r.optString("roomId")));
	}

	private static boolean hasDevices(LabServer s, JSONObject room) {
		return !of(s, "gateways", room).isEmpty() || !of(s, "acTerminals", room).isEmpty() || !of(s, "cctvs", room).isEmpty();
	}

	private static boolean inUse(LabServer s, JSONObject room) {
		for (String[] parts : new String[][] { { "gateways", "devices" }, { "acTerminals", "doors" } }) {
			for (JSONObject holder : of(s, parts[0], room)) {
				JSONArray items = holder.optJSONArray(parts[1]);
				for (int i = 0; items != null && i < items.length(); i++) {
					if ("1".equals(items.optJSONObject(i).optString("state"))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean unusual(LabServer s, JSONObject room) {
		List<JSONObject> found = s.select("inspections", i -> room.optString("id").equals(i.optString("room")));
		JSONObject latest = null;
		for (JSONObject inspection : found) {
			if (latest == null || inspection.optLong("id") > latest.optLong("id")) {
				latest = inspection;
			}
		}
		return latest != null && "1".equals(latest.optString("state"));
	}

	/** No floor parameter (or 0) keeps every floor. */
	private static boolean onFloor(Request req, JSONObject room) {
		int floor = req.intParam("floor", 0);
		return floor == 0 || floor == room.optInt("floor");
	}

	/** The app sends one keyword as both name and code: a record matches on either; none keeps all. */
	private static boolean matches(Request req, JSONObject record) {
		String name = req.param("name");
		String code = req.param("code");
		return name == null && code == null || name != null && record.optString("name").contains(name)
				|| code != null && record.optString("code").contains(code);
	}

	/** The rooms of the lessons in session, one row per lesson, with its teacher, course and class. */
	private static Reply inClass(LabServer s, Request req) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject lesson : s.select("lessons", l -> "1".equals(l.optString("inSession")))) {
			JSONObject room = s.find("rooms", lesson.opt("roomId"));
			if (room != null && onFloor(req, room)) {
				JSONObject row = new JSONObject(room.toString());
				// This list reads the administrator as a user object, not as the name.
				List<JSONObject> admins = s.select("users", u -> room.optString("administrator").equals(u.optString("fullName")));
				row.remove("administrator");
				if (!admins.isEmpty()) {
					row.put("administrator", LabServer.object("id", admins.get(0).opt("id"), "fullName", admins.get(0).optString("fullName")));
				}
				JSONObject teacher = s.find("users", lesson.opt("teacherId"));
				rows.add(LabServer.set(row, "teacher", teacher == null ? null : AccountRoutes.view(teacher),
						"course", s.find("courses", lesson.opt("courseId")), "classification", s.find("classifications", lesson.opt("classificationId"))));
			}
		}
		return LabServer.page(req, rows);
	}

	/** Keeps an inspection: state 0 all fine, 1 a fault described in exceptions. */
	private static Reply inspect(LabServer s, Request req) throws JSONException {
		String state = req.body.getString("state");
		if (s.find("rooms", req.body.getString("room")) == null || !("0".equals(state) || "1".equals(state))) {
			return LabServer.fail("500010", "非法参数");
		}
		s.insert("inspections", LabServer.object("room", req.body.get("room"), "state", state,
				"exceptions", req.body.optString("exceptions"), "user", req.user.opt("id")));
		return LabServer.done();
	}

	/** Switches a gateway's device or a terminal's door, found by its id within its holders. */
	private static Reply turn(LabServer s, String table, String items, String id, String state) throws JSONException {
		for (JSONObject holder : s.rows(table)) {
			JSONArray list = holder.optJSONArray(items);
			for (int i = 0; list != null && i < list.length(); i++) {
				if (id.equals(list.getJSONObject(i).optString("id"))) {
					list.getJSONObject(i).put("state", state);
					return LabServer.done();
				}
			}
		}
		return LabServer.fail("500010", "设备不存在");
	}
}
