package com.cn.selnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.brivolia.leigo.splash.GuideActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The start, as the launcher runs it: the guide with its ad pages, the loading screen, the login screen. */
public class AppStartTest extends LabTestCase {

	/** The ad server's host reaches the stand-in through the JVM's proxy setting. */
	@Before
	public void proxyToTheStandIn() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void guideShowsTheAdPagesThenGoesOnByItselfToTheLoginScreen() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		settle();
		// Two ads, three pages each, one dot a page.
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(6, ((LinearLayout) guide.findViewById(R.id.ll)).getChildCount());
		// The second ad's image is on the first of its own pages.
		View secondAd = (View) pager.getAdapter().instantiateItem(pager, 3);
		waitFor(() -> ((ImageView) secondAd.findViewById(R.id.iv_guide)).getDrawable() != null);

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

	@Test
	public void guideLeftWithBackOpensNothingLater() {
		ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class).setup();
		settle();
		guide.get().onBackPressed();
		guide.pause().stop().destroy();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(nextStarted(guide.get()));
	}
}
