/*
 * Part of the lab-server stand-in (see LabServer): accounts. Login with its sign check and token,
 * register, the user list, the profile and the signed change-password.
 * Users: userType "0" registered user, "1" staff, "2" student; state "0" awaiting review,
 * "1" normal, "2" disabled, "3" deleted. Passwords are kept as the upper-case MD5 the app sends.
 */
package labserver;

import labserver.LabServer.Reply;
import labserver.LabServer.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class AccountRoutes {
	private static final String[] PROFILE_FIELDS = { "fullName", "gender", "birthday", "phone", "email", "cardNumber" };

	static void register(LabServer s) {
		s.open("POST", "/api/login", req -> login(s, req));
		s.open("POST", "/api/register", req -> register(s, req));
		s.route("GET", "/api/users", req -> users(s, req));
		s.route("PUT", "/api/users/{id}/profile", req -> profile(s, req));
		// The app signs this call and sends no token.
		s.open("PUT", "/api/users/{id}/changePassword", req -> changePassword(s, req));
	}

	private static Reply login(LabServer s, Request req) throws Exception {
		String userName = req.body.getString("userName");
		String password = req.body.getString("password");
		String signCode = signCode(req.body);
		if (signCode != null) {
			// The app reads only the HTTP status of a refused login: one other than 200 and 401
			// tells the user to contact the administrator.
			return LabServer.json(400, LabServer.object("message", "签名验证失败", "resultCode", signCode));
		}
		List<JSONObject> found = s.select("users", u -> userName.equals(u.optString("userName")));
		JSONObject user = found.isEmpty() ? null : found.get(0);
		if (user == null || !password.equals(user.optString("password"))) {
			return LabServer.error(401, "用户名或密码错误");
		}
		if (!"1".equals(user.optString("state"))) {
			return LabServer.error(403, "0".equals(user.optString("state")) ? "用户未审核" : "用户已停用");
		}
		user.put("loginTimes", user.optInt("loginTimes") + 1);
		return LabServer.ok(LabServer.object("user", view(user), "tokenId", s.issueToken(user)));
	}

	private static Reply register(LabServer s, Request req) throws Exception {
		String userName = req.body.getString("userName").trim();
		String password = req.body.getString("password");
		if (userName.isEmpty() || password.isEmpty()) {
			return LabServer.fail("500010", "非法参数");
		}
		if (!s.select("users", u -> userName.equals(u.optString("userName"))).isEmpty()) {
			return LabServer.fail("500012", "用户已存在");
		}
		JSONObject user = new JSONObject().put("userName", userName).put("password", password)
				.put("fullName", req.body.optString("fullName")).put("gender", req.body.opt("gender"))
				.put("birthday", req.body.optString("birthday")).put("email", req.body.optString("email"))
				.put("phone", "").put("cardNumber", "").put("userType", "0").put("state", "0").put("loginTimes", 0);
		s.insert("users", user);
		return LabServer.done();
	}

	private static Reply users(LabServer s, Request req) throws Exception {
		List<JSONObject> users = new ArrayList<JSONObject>();
		for (JSONObject u : s.rows("users")) {
			users.add(view(u));
		}
		return LabServer.page(req, users);
	}

	private static Reply profile(LabServer s, Request req) throws Exception {
		JSONObject user = s.find("users", req.var("id"));
		if (user == null) {
			return LabServer.error(404, "用户不存在");
		}
		for (String field : PROFILE_FIELDS) {
			if (req.body.has(field)) {
				user.put(field, req.body.get(field));
			}
		}
		return LabServer.ok(view(user));
	}

	private static Reply changePassword(LabServer s, Request req) throws Exception {
		JSONObject user = s.find("users", req.var("id"));
		String oldPassword = req.body.getString("oldPassword");
		String newPassword = req.body.getString("newPassword");
		if (user == null || newPassword.isEmpty()) {
			return LabServer.fail("500010", "非法参数");
		}
		String signCode = signCode(req.body);
		if (signCode != null) {
			return LabServer.fail(signCode, "500005".equals(signCode) ? "签名错误" : "签名验证失败");
		}
		if (!oldPassword.equals(user.optString("password"))) {
			return LabServer.fail("500004", "旧密码错误");
		}
		user.put("password", newPassword);
		return LabServer.done();
	}

	/** A user as the app reads it: the record without its password. */
	static JSONObject view(JSONObject user) throws JSONException {
		JSONObject copy = new JSONObject(user.toString());
		copy.remove("password");
		return copy;
	}

	/**
	 * Checks the body's sign: the upper-case MD5 hex of its other fields as key=value pairs, sorted
	 * by key and joined by "&"; numbers (timestamp, nonce) count as their decimal digits.
	 * Gives null when it matches, "500005" when there is no sign, "500006" when it differs.
	 */
	private static String signCode(JSONObject body) throws Exception {
		if (!body.has("sign")) {
			return "500005";
		}
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (!"sign".equals(key)) {
				sorted.put(key, body.getString(key));
			}
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
		return String.format("%032X", new BigInteger(1, md5)).equals(body.getString("sign")) ? null : "500006";
	}
}
