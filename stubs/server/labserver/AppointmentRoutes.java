/*
 * Part of the lab-server stand-in (see LabServer): lab-room bookings (实验预约). Lists of all
 * bookings and of the token user's own, newest first, filtered by state and paged; one booking
 * with its room, sections, creator, project, devices and opinions written out; the approval, which
 * keeps the opinion and moves a pending booking on; the bookable check of a room for dates and
 * sections; the commit of a new booking. Also the lists only the booking form reads: sections,
 * devices, projects and the rooms to book.
 * Booking state: "1" 审批中, "2" 审批通过, "3" 审批驳回, "4" 已撤销, "5" 已删除. A booking keeps
 * its room, sections, creator, project and devices by id. Pending and approved bookings hold
 * their room on each of their days, for their sections (all day when they have none).
 */
package labserver;

import labserver.LabServer.Reply;
import labserver.LabServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

final class AppointmentRoutes {
	static void register(LabServer s) {
		s.route("GET", "/api/appointments", req -> list(s, req, a -> true));
		s.route("GET", "/api/appointments/mine", req -> list(s, req,
				a -> req.user.optString("id").equals(a.optString("createdUser"))));
		s.route("GET", "/api/appointments/{id}", req -> {
			JSONObject booking = s.find("appointments", req.var("id"));
			return booking == null ? LabServer.error(404, "预约不存在") : LabServer.ok(view(s, booking));
		});
		s.route("PUT", "/api/appointments/{id}/approval", req -> approve(s, req));
		s.route("GET", "/api/appointments/rooms/{id}/checkBookable", req -> LabServer.ok(LabServer.object(
				"bookState", bookState(s, req.var("id"), req.param("startDate"), req.param("endDate"), ids(req.param("sections"))))));
		s.route("POST", "/api/appointments/commit", req -> commit(s, req));
		s.route("GET", "/api/sections", req -> LabServer.page(req, s.rows("sections")));
		s.route("GET", "/api/devices", req -> LabServer.page(req, s.rows("devices")));
		s.route("GET", "/api/projects", req -> LabServer.page(req, s.select("projects",
				p -> contains(p, req.param("codeOrName"), "code", "name"))));
		s.route("GET", "/api/rooms/bookable", req -> LabServer.page(req, s.select("rooms",
				r -> contains(r, req.param("name"), "name"))));
	}

	/** The bookings that pass the filter and the state asked for, newest first. */
	private static Reply list(LabServer s, Request req, Predicate<JSONObject> filter) throws JSONException {
		String state = req.param("state");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject booking : s.select("appointments", filter)) {
			if (state == null || state.equals(booking.optString("state"))) {
				rows.add(view(s, booking));
			}
		}
		Collections.reverse(rows);
		return LabServer.page(req, rows);
	}

	/** Verdict 0 approves (state "2"), 1 rejects (state "3"); only a pending booking, and not by a student. */
	private static Reply approve(LabServer s, Request req) throws Exception {
		JSONObject booking = s.find("appointments", req.var("id"));
		int verdict = req.body.getInt("state");
		String opinion = req.body.getString("opinion").trim();
		if ("2".equals(req.user.optString("userType"))) {
			return LabServer.fail("403", "无审批权限");
		}
		if (booking == null || !"1".equals(booking.optString("state")) || verdict < 0 || verdict > 1 || opinion.isEmpty()) {
			return LabServer.fail("500010", "该预约不在审批中");
		}
		booking.getJSONArray("opinions").put(LabServer.object("state", verdict, "opinion", opinion,
				"createdUser", req.user.opt("id"), "createdTime", LabServer.now()));
		booking.put("state", verdict == 0 ? "2" : "3");
		return LabServer.done();
	}

	/**
	 * "1" when the room is not open for booking, "2" when a pending or approved booking of it
	 * shares a day and a section with the dates and sections asked for (no sections: all day),
	 * else "0".
	 */
	static String bookState(LabServer s, Object roomId, String startDate, String endDate, Set<String> sections) {
		JSONObject room = s.find("rooms", roomId);
		if (room == null || !"1".equals(room.optString("bookable"))) {
			return "1";
		}
		for (JSONObject held : s.select("appointments", a -> String.valueOf(roomId).equals(a.optString("room"))
				&& ("1".equals(a.optString("state")) || "2".equals(a.optString("state"))))) {
			Set<String> heldSections = ids(held.optJSONArray("sections"));
			boolean shareSection = sections.isEmpty() || heldSections.isEmpty() || !Collections.disjoint(heldSections, sections);
			if (shareSection && held.optString("startDate").compareTo(endDate) <= 0
					&& startDate.compareTo(held.optString("endDate")) <= 0) {
				return "2";
			}
		}
		return "0";
	}

	/** Stores the form's booking as pending, when its room is free for its dates and sections. */
	private static Reply commit(LabServer s, Request req) throws Exception {
		JSONObject b = req.body;
		String startDate = b.getString("startDate");
		String endDate = b.getString("endDate");
		JSONArray sections = b.getJSONArray("sections");
		if (startDate.isEmpty() || endDate.isEmpty() || s.find("rooms", b.get("room")) == null) {
			return LabServer.fail("500010", "非法参数");
		}
		String bookState = bookState(s, b.get("room"), startDate, endDate, ids(sections));
		if (!"0".equals(bookState)) {
			return LabServer.fail("500010", "1".equals(bookState) ? "此实验室不对外开放" : "此时段已被预约");
		}
		JSONArray devices = new JSONArray();
		for (int i = 0; i < b.getJSONArray("devices").length(); i++) {
			devices.put(b.getJSONArray("devices").getJSONObject(i).get("id"));
		}
		s.insert("appointments", LabServer.object("room", b.get("room"), "startDate", startDate, "endDate", endDate,
				"sections", sections, "createdUser", req.user.opt("id"), "cardNumber", b.get("cardNumber"),
				"phone", b.getString("phone"), "email", b.optString("email"), "projectType", b.get("projectType"),
				"project", b.get("projectId"), "customProjectName", b.optString("customProjectName"),
				"solution", b.getString("solution"), "assessment", b.get("assessment"), "members", b.getJSONArray("members"),
				"drugs", b.getJSONArray("drugs"), "devices", devices, "opinions", new JSONArray(), "state", "1"));
		return LabServer.done();
	}

	/** A booking as the app reads it: room, sections, creator, project, devices and opinions written out. */
	private static JSONObject view(LabServer s, JSONObject booking) throws JSONException {
		JSONObject v = new JSONObject(booking.toString());
		v.put("room", s.find("rooms", booking.get("room")));
		v.put("createdUser", AccountRoutes.view(s.find("users", booking.get("createdUser"))));
		JSONObject project = s.find("projects", booking.get("project"));
		v.put("project", project != null ? project : LabServer.object("id", booking.get("project")));
		v.put("sections", records(s, "sections", booking.getJSONArray("sections")));
		v.put("devices", records(s, "devices", booking.getJSONArray("devices")));
		JSONArray opinions = v.getJSONArray("opinions");
		for (int i = 0; i < opinions.length(); i++) {
			JSONObject user = s.find("users", opinions.getJSONObject(i).get("createdUser"));
			opinions.getJSONObject(i).put("createdUser", LabServer.object("id", user.opt("id"), "fullName", user.optString("fullName")));
		}
		return v;
	}

	private static JSONArray records(LabServer s, String name, JSONArray ids) throws JSONException {
		JSONArray found = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			found.put(s.find(name, ids.get(i)));
		}
		return found;
	}

	/** The ids of a comma list ("1,2"), none when null or empty. */
	private static Set<String> ids(String list) {
		Set<String> ids = new HashSet<String>(Arrays.asList(list == null ? new String[0] : list.split(",")));
		ids.remove("");
		return ids;
	}

	private static Set<String> ids(JSONArray list) {
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < list.length(); i++) {
			ids.add(list.optString(i));
		}
		return ids;
	}

	/** True when no keyword is given or one of the record's fields holds it. */
	private static boolean contains(JSONObject record, String keyword, String... fields) {
		for (String field : fields) {
			if (keyword == null || record.optString(field).contains(keyword)) {
				return true;
			}
		}
		return false;
	}
}
