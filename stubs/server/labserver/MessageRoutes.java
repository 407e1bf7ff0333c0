/*
 * Part of the lab-server stand-in (see LabServer): the message board (交流园地). Lists of all
 * messages, of those awaiting audit and of the token user's own, newest first and paged; posting,
 * which leaves a message awaiting audit; approve and disapprove; replies, kept on their message.
 * Message state: "0" awaiting audit, "1" approved, "2" disapproved. Students (userType "2") may not
 * audit, so they get neither the awaiting-audit list nor the audit actions.
 */
package labserver;

import labserver.LabServer.Reply;
import labserver.LabServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

final class MessageRoutes {
	static void register(LabServer s) {
		s.route("GET", "/api/messageBoards", req -> list(s, req, m -> true));
		s.route("GET", "/api/messageBoards/unaudited", req -> isStudent(req) ? LabServer.error(403, "无审核权限")
				: list(s, req, m -> "0".equals(m.optString("state"))));
		s.route("GET", "/api/messageBoards/mine", req -> list(s, req,
				m -> req.user.optString("id").equals(m.optJSONObject("createdUser").optString("id"))));
		s.route("POST", "/api/messageBoards", req -> post(s, req));
		s.route("PUT", "/api/messageBoards/{id}/approve", req -> audit(s, req, "1"));
		s.route("PUT", "/api/messageBoards/{id}/disapprove", req -> audit(s, req, "2"));
		s.route("POST", "/api/messageBoards/{id}/reply", req -> reply(s, req));
	}

	private static Reply list(LabServer s, Request req, Predicate<JSONObject> filter) {
		List<JSONObject> rows = s.select("messageBoards", filter);
		Collections.reverse(rows);
		return LabServer.page(req, rows);
	}

	private static Reply post(LabServer s, Request req) throws Exception {
		String topic = req.body.getString("topic").trim();
		String content = req.body.getString("content").trim();
		if (topic.isEmpty() || content.isEmpty()) {
			return LabServer.fail("500010", "非法参数");
		}
		return LabServer.done(s.insert("messageBoards", LabServer.object("topic", topic, "content", content,
				"state", "0", "createdUser", author(req), "replies", new JSONArray())));
	}

	private static Reply audit(LabServer s, Request req, String state) {
		if (isStudent(req)) {
			return LabServer.fail("403", "无审核权限");
		}
		JSONObject message = s.find("messageBoards", req.var("id"));
		if (message == null) {
			return LabServer.fail("500010", "留言不存在");
		}
		LabServer.set(message, "state", state, "auditUser", author(req), "auditTime", LabServer.now());
		return LabServer.done();
	}

	private static Reply reply(LabServer s, Request req) throws Exception {
		JSONObject message = s.find("messageBoards", req.var("id"));
		String content = req.body.getString("content").trim();
		if (message == null || content.isEmpty()) {
			return LabServer.fail("500010", "非法参数");
		}
		message.getJSONArray("replies").put(LabServer.object("content", content, "createdUser", author(req),
				"createdTime", LabServer.now()));
		return LabServer.done();
	}

	private static boolean isStudent(Request req) {
		return "2".equals(req.user.optString("userType"));
	}

	/** The token user as a message shows its author: id and full name. */
	private static JSONObject author(Request req) {
		return LabServer.object("id", req.user.opt("id"), "fullName", req.user.optString("fullName"));
	}
}
