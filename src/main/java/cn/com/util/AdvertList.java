package cn.com.util;

public class AdvertList {
	private final String url;

	public AdvertList(String url) {
		this.url = url;
	}

	/**
	 * Fetches the URL and returns its JSON array text: [{"img":..,"url":..}, ...], or null when the
	 * fetch fails (GuideActivity then builds no pages and its timer goes on).
	 */
	public String getJsonArray() {
		return ApiClass.HttpGet(url);
	}
}
