package cn.com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApiClassTest {
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /echo answers 200 with the request body (or an ok message), /denied 401 with a JSON
		// message, anything else 500 with plain text.
		server.createContext("/", exchange -> {
			Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			String body = in.hasNext() ? in.next() : "{\"message\":\"ok\"}";
			String path = exchange.getRequestURI().getPath();
			int status = path.equals("/echo") ? 200 : path.equals("/denied") ? 401 : 500;
			String reply = status == 200 ? body : status == 401 ? "{\"message\":\"refused\"}" : "oops";
			byte[] out = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void successReplyIsReadableBothWays() throws Exception {
		JSONObject rtn = ApiClass.HttpPostData(base + "/echo", "{\"topic\":\"实验室\"}");
		assertEquals("200", rtn.getString("rtncode"));
		assertEquals("实验室", rtn.getJSONObject("rtndata").getString("topic"));
		assertEquals("实验室", new JSONObject(rtn.getString("rtndata")).getString("topic"));
		assertEquals("ok", new JSONObject(ApiClass.HttpGet(base + "/echo")).getString("message"));
	}

	@Test
	public void failureStatusStillCarriesTheReply() throws Exception {
		JSONObject rtn = ApiClass.HttpDeleteData(base + "/denied", "");
		assertEquals("401", rtn.getString("rtncode"));
		assertEquals("refused", rtn.getJSONObject("rtndata").getString("message"));
		rtn = ApiClass.HttpPutData(base + "/broken", "{}");
		assertEquals("500", rtn.getString("rtncode"));
		assertEquals("oops", rtn.getString("rtndata"));
		assertNull(ApiClass.HttpGet(base + "/denied"));
	}

	@Test
	public void nothingAnsweringGivesNull() {
		server.stop(0);
		assertNull(ApiClass.HttpPostData(base + "/echo", "{}"));
		assertNull(ApiClass.HttpGet(base + "/echo"));
	}
}
