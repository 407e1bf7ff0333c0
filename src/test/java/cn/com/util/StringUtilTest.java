package cn.com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void signIsUpperCaseMd5OfPairsSortedByKey() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userName", "张三");
		params.put("timestamp", "1700000000000");
		params.put("appType", "2");
		params.put("nonce", "40213");
		String sorted = "appType=2&nonce=40213&timestamp=1700000000000&userName=张三";
		byte[] digest = MessageDigest.getInstance("MD5").digest(sorted.getBytes("UTF-8"));
		String expected = String.format("%032X", new BigInteger(1, digest));
		assertEquals(expected, StringUtil.getSign(StringUtil.getSort(params)));
	}

	@Test
	public void nonceIsDigitsWithoutLeadingZero() {
		// Set-password puts the nonce into its JSON body unquoted.
		for (int i = 0; i < 100; i++) {
			assertTrue(MD5Util.sjs(5).matches("[1-9][0-9]{4}"));
		}
	}
}
