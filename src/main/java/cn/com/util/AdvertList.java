package cn.com.util;

public class AdvertList {
	private final String url;

	public AdvertList(String url) {
		this.url = url;
	}

	/**
	 * Fetches the URL and returns its JSON array text: [{"img":..,"url":..}, ...]. When the fetch
	 * fails it returns "[]", so GuideActivity still builds its pages with a placeholder entry.
	 */
	public String getJsonArray() {
		String body = ApiClass.HttpGet(url);
		return body == null ? "[]" : body;
	}
}
