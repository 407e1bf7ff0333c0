package com.cn.ad;

/** One banner ad. */
public class Advertising {
	/** The image: a drawable resource id written as a decimal string. */
	final String image;

	/** The link and title are empty at the only caller, and nothing shows them. */
	public Advertising(String image, String link, String title) {
		this.image = image;
	}
}
