/*
 * Checks the ad-free state from three sides. purchaseStaysUnpaid runs the purchase path with no
 * billing available, then hands MyBillingService a purchase notice whose signature does not
 * verify, expecting nothing to be unlocked. adsStayUntilAdFree checks every ad-carrying screen
 * before and after ad-free is set directly. videoAdManagerPerScreen checks the static video ad
 * manager across two main-screen lifetimes and a quit.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.adsdk.sdk.AdManager;

import de.zalsalin.android.tacho.billing.MyBillingSecurity;
import de.zalsalin.android.tacho.billing.MyBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Billing that stays unpaid, and the ads that stay until the test itself sets ad-free. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BillingAdsTest {
	/** The ad-free box finds no billing; a purchase notice with a nonce the app asked for fails its signature. */
	@Test
	public void purchaseStaysUnpaid() {
		SettingsTest t = new SettingsTest();
		t.start();
		SettingsActivity s = t.tab(SettingsActivity.class, "tab1");
		CheckBox adFree = s.findViewById(R.id.settings_adfree);
		adFree.performClick();
		// With no billing service the click shows only this toast and leaves the box unchecked.
		assertEquals("InAppBilling not supported!", ShadowToast.getTextOfLatestToast());
		assertFalse(adFree.isChecked());
		// Requests a purchase directly, bypassing the checkbox.
		s.billingService.purchase(s, null);
		// The nonce is one the app generated, so the signature is the only check left to reject
		// this notice.
		String order = "{\"nonce\":" + MyBillingSecurity.generateNonce()
				+ ",\"orders\":[{\"purchaseState\":0,\"productId\":\"addfree\",\"purchaseTime\":1}]}";
		s.startService(new Intent(MyBillingService.ACTION_PURCHASE_STATE_CHANGED).setClass(s, MyBillingService.class)
				.putExtra(MyBillingService.INAPP_SIGNED_DATA, order).putExtra(MyBillingService.INAPP_SIGNATURE, "c2lnbmVk"));
		t.d.services();
		// Neither flag may change, and no purchase screen may have been opened.
		assertFalse(t.m.isAdFree() || t.m.isAdFreeChecked());
		assertTrue(shadowOf(s).getNextStartedActivity() == null);
	}

	/**
	 * Gathers every screen expected to carry an ad: the settings tabs, the speed-warnings tab and
	 * ten activities.
	 */
	static List<Activity> screens(SettingsTest t) {
		List<Activity> all = new ArrayList<>(Arrays.asList(t.screens()));
		all.add(t.tab(SpeedWarningsActivity.class, "tab3"));
		for (Class<? extends Activity> c : Arrays.asList(AndroidTacho.class, GpsStatus.class, AnchorGuard.class,
				StatisticActivity.class, DailyOdometerListActivity.class, MeasureSpeedActivity.class,
				MeasureDistanceActivity.class, MeasureTimeActivity.class, RecordList.class, HelpActivity.class))
			all.add(t.d.open(c));
		return all;
	}

	static boolean adShown(Activity a) {
		// A screen without an adView counts as showing no ad; isShown also needs every ancestor
		// visible.
		View ad = a.findViewById(R.id.adView);
		return ad != null && ad.isShown();
	}

	@Test
	public void adsStayUntilAdFree() {
		SettingsTest t = new SettingsTest();
		t.start();
		for (Activity a : screens(t))
			assertTrue(a.getLocalClassName(), adShown(a));
		ViewGroup adMob = t.d.open(AndroidTacho.class).findViewById(R.id.adLayoutAdMob);
		// The AdMob container's first child is present but holds no ad views.
		assertEquals(0, ((ViewGroup) adMob.getChildAt(0)).getChildCount());
		// Ad-free is set without billing, and screens(t) opens every screen again so each reads
		// the new state.
		t.m.setAdFree(true);
		for (Activity a : screens(t))
			assertFalse(a.getLocalClassName(), adShown(a));
		CheckBox adFree = t.tab(SettingsActivity.class, "tab1").findViewById(R.id.settings_adfree);
		// Once ad-free, the box is checked and locked, and the layout tab's features section
		// appears.
		assertTrue(adFree.isChecked() && !adFree.isEnabled());
		assertTrue(t.tab(LayoutActivity.class, "tab2").findViewById(R.id.settings_layout_features).isShown());
	}

	/** A main screen made after another was destroyed has a video ad manager of its own; the quit's ad outlives the screen. */
	@Test
	public void videoAdManagerPerScreen() {
		new Device();
		ActivityController<AndroidTacho> c = Robolectric.buildActivity(AndroidTacho.class).setup();
		// adVideoManager is static, so the first screen's reference is kept to compare with the
		// next screen's.
		AdManager first = AndroidTacho.adVideoManager;
		c.pause().stop().destroy();
		c = Robolectric.buildActivity(AndroidTacho.class).setup();
		assertNotSame(first, AndroidTacho.adVideoManager);
		// Quitting starts a video ad lookup that must still finish after the screen is destroyed.
		c.get().quitApp(null);
		c.pause().stop().destroy();
		// Runs the pending work; the logged message proves the lookup completed after destroy.
		Device.idle();
		assertTrue(ShadowLog.getLogsForTag("AndroidTacho").stream().anyMatch(l -> l.msg.equals("No videoAd found!")));
	}
}
