/*
 * Part of the lab-server stand-in (see LabServer): timetables and the room directory.
 * A timetable entry ("timeTables") holds the ids of its term, room, course, teacher (a user),
 * classification (a class, with the ids of its students) and sections, its weekday "week"
 * ("1" Monday ... "7" Sunday), its teaching weeks startWeek..endWeek and evenOdd ("0" every week,
 * "1" odd weeks, "2" even weeks). Replies give the entry with those records in place of the ids.
 * Teaching week 1 of a term is the week of its "firstWeek" date (a Monday, in labdata.json).
 */
package labserver;

import labserver.LabServer.Reply;
import labserver.LabServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

final class TimetableRoutes {
	static void register(LabServer s) {
		s.route("GET", "/api/rooms", req -> LabServer.page(req,
				s.select("rooms", r -> req.param("name") == null || r.optString("name").contains(req.param("name")))));
		s.route("GET", "/api/timeTables", req -> LabServer.page(req, entries(s, e -> true)));
		s.route("GET", "/api/timeTables/{id}", req -> {
			JSONObject entry = s.find("timeTables", req.var("id"));
			return entry == null ? LabServer.error(404, "课表不存在") : LabServer.ok(expand(s, entry));
		});
		s.route("GET", "/api/timeTables/rooms/day", req -> day(s, req));
		s.route("GET", "/api/timeTables/rooms/{id}/week", req -> LabServer.ok(new JSONArray(
				entries(s, e -> req.var("id").equals(e.optString("roomId"))))));
		s.route("GET", "/api/timeTables/week/mine", req -> LabServer.ok(new JSONArray(
				entries(s, e -> mine(s, req.user, e)))));
	}

	/** The rooms, paged, each with its entries that take place on the date (today when none is given). */
	private static Reply day(LabServer s, Request req) throws Exception {
		LocalDate date = req.param("date") == null ? LocalDate.now() : LocalDate.parse(req.param("date"));
		List<JSONObject> rooms = new ArrayList<JSONObject>();
		for (JSONObject room : s.rows("rooms")) {
			rooms.add(new JSONObject(room.toString()).put("timeTables", new JSONArray(
					entries(s, e -> room.optString("id").equals(e.optString("roomId")) && fallsOn(s, e, date)))));
		}
		return LabServer.page(req, rooms);
	}

	/**
	 * Whether the entry takes place on the date: the date's weekday is the entry's, and the date's
	 * teaching week lies in startWeek..endWeek and is odd or even as evenOdd asks.
	 */
	static boolean fallsOn(LabServer s, JSONObject entry, LocalDate date) {
		LocalDate firstWeek = LocalDate.parse(s.find("terms", entry.opt("termId")).optString("firstWeek"));
		long week = Math.floorDiv(ChronoUnit.DAYS.between(firstWeek, date), 7) + 1;
		int evenOdd = entry.optInt("evenOdd");
		return date.getDayOfWeek().getValue() == entry.optInt("week")
				&& week >= entry.optInt("startWeek") && week <= entry.optInt("endWeek")
				&& (evenOdd == 0 || week % 2 == evenOdd % 2);
	}

	/** The user's own entries: those the user teaches and those of the user's classes. */
	private static boolean mine(LabServer s, JSONObject user, JSONObject entry) {
		JSONObject classification = s.find("classifications", entry.opt("classificationId"));
		JSONArray students = classification == null ? new JSONArray() : classification.optJSONArray("studentIds");
		for (int i = 0; i < students.length(); i++) {
			if (user.optString("id").equals(students.optString(i))) {
				return true;
			}
		}
		return user.optString("id").equals(entry.optString("teacherId"));
	}

	/** The entries that pass the filter, expanded, by weekday and then first section. */
	private static List<JSONObject> entries(LabServer s, Predicate<JSONObject> filter) throws JSONException {
		List<JSONObject> found = s.select("timeTables", filter);
		found.sort(Comparator.comparingInt((JSONObject e) -> e.optInt("week"))
				.thenComparingInt(e -> e.optJSONArray("sectionIds").optInt(0)));
		List<JSONObject> expanded = new ArrayList<JSONObject>();
		for (JSONObject e : found) {
			expanded.add(expand(s, e));
		}
		return expanded;
	}

	/** The entry as the app reads it: its term, room, course, teacher, class, sections and creator in place of their ids. */
	private static JSONObject expand(LabServer s, JSONObject entry) throws JSONException {
		JSONObject e = new JSONObject(entry.toString());
		JSONArray sections = new JSONArray();
		for (int i = 0; i < entry.getJSONArray("sectionIds").length(); i++) {
			sections.put(s.find("sections", entry.getJSONArray("sectionIds").get(i)));
		}
		for (String key : new String[] { "termId", "roomId", "courseId", "teacherId", "classificationId", "sectionIds", "createdUserId" }) {
			e.remove(key);
		}
		JSONObject teacher = s.find("users", entry.opt("teacherId"));
		JSONObject createdUser = s.find("users", entry.opt("createdUserId"));
		return LabServer.set(e, "term", s.find("terms", entry.opt("termId")), "room", s.find("rooms", entry.opt("roomId")),
				"course", s.find("courses", entry.opt("courseId")), "teacher", teacher == null ? null : AccountRoutes.view(teacher),
				"classification", s.find("classifications", entry.opt("classificationId")), "sections", sections,
				"createdUser", createdUser == null ? null : AccountRoutes.view(createdUser));
	}
}
