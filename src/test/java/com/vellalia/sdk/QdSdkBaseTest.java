package com.vellalia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;

import com.vellalia.ad.MobAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QdSdkBaseTest {

	private Activity activity;
	private QdSdkBase sdk;

	@Before
	public void setUp() {
		QdSdkBase.instance = null;
		sdk = QdSdkBase.getInstance();
		sdk.init(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk.onCreate(activity);
	}

	@Test
	public void payReportsNoPaymentMethod() {
		List<String> msgs = new ArrayList<>();
		sdk.pay("o1", "p1", "gems", 600, msgs::add);
		assertEquals(Arrays.asList("没有合适的支付方式！"), msgs);
	}

	@Test
	public void exitDialogConfirmExitsAndFinishes() {
		AtomicInteger exits = new AtomicInteger();
		AlertDialog dialog = showExitDialog(exits);
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("提示", shadow.getTitle().toString());
		assertEquals("确定退出吗", shadow.getMessage().toString());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, exits.get());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitDialogCancelOnlyDismisses() {
		AtomicInteger exits = new AtomicInteger();
		AlertDialog dialog = showExitDialog(exits);
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals(0, exits.get());
		assertFalse(activity.isFinishing());
	}

	private AlertDialog showExitDialog(AtomicInteger exits) {
		sdk.onExit(exits::incrementAndGet);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
		return dialog;
	}

	@Test
	public void setMobadHandsOnNulls() {
		List<Object> args = new ArrayList<>();
		MobAd mobad = (first, second) -> args.addAll(Arrays.asList(first, second, "called"));
		sdk.setMobad(mobad);
		assertEquals(Arrays.asList(null, null, "called"), args);
	}

	@Test
	public void initReadsTheChannelParametersAndVersions() throws Exception {
		assertEquals("qihoo", sdk.getQd());
		assertEquals("3", sdk.getVersion());
		assertEquals("1.2.0", sdk.getVersionName());
		assertEquals("100001", QdSdkBase.mJSONObject.getString("appId"));
		assertEquals("qihoo", QdSdkBase.mJSONObject.getString("cid"));
		assertEquals("http://127.0.0.1:8090/deliver", QdSdkBase.mJSONObject.getString("s_url"));
		assertEquals("http://127.0.0.1:8090/budan", QdSdkBase.mJSONObject.getString("b_url"));
	}
}
