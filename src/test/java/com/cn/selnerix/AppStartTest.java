package com.cn.selnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import cn.brivolia.leigo.splash.GuideActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The start, as the launcher runs it: the guide with its ad pages, the loading screen, the login screen. */
public class AppStartTest extends LabTestCase {

	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void guideShowsTheAdPagesThenGoesOnByItselfToTheLoginScreen() {
		// The ad server's host reaches the stand-in through the JVM's proxy setting.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		settle();
		// Two ads, three pages each, one dot a page.
		assertEquals(6, ((ViewPager) guide.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(6, ((LinearLayout) guide.findViewById(R.id.ll)).getChildCount());

		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Intent loading = nextStarted(guide);
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		LoadingActivity loadingActivity = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent login = nextStarted(loadingActivity);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertNotNull(loginActivity.findViewById(R.id.login_submit_btn));
	}
}
