/*
 * Robolectric tests of QdSdkBase against a LoopbackServer on port 8090, the port the test qd.json
 * URLs use. They cover pay with no channel, the two exit dialog buttons, setMobad, what init
 * reads, the budan query and the delivery post. setUp clears static state and starts the server
 * before init. Replies arrive asynchronously and are waited for through the budan helper or
 * LoopbackServer.waitFor.
 */
package com.vellalia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;

import com.vellalia.ad.MobAd;
import com.vellalia.utils.LoopbackServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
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
	private LoopbackServer server;

	// QdSdkBase keeps its instance, order store and URLs in static fields: each test starts anew.
	@Before
	public void setUp() throws Exception {
		QdSdkBase.instance = null;
		for (String url : new String[] {"s_url", "b_url"}) {
			// The fields are looked up by name, so renaming them in QdSdkBase makes every test
			// fail here with NoSuchFieldException.
			Field field = QdSdkBase.class.getDeclaredField(url);
			field.setAccessible(true);
			field.set(null, null);
		}
		// The port is fixed because the asserted URLs name 8090; if another process holds it, the
		// constructor throws and every test fails.
		server = new LoopbackServer(8090);
		sdk = QdSdkBase.getInstance();
		sdk.init(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The exit dialog tests check that the dialog is built on this activity.
		sdk.onCreate(activity);
	}

	@After
	public void tearDown() {
		server.stop();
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

	/**
	 * onExit is followed by an idle because the dialog only shows once the main looper runs; the
	 * dialog's context wraps the activity, so the check unwraps it with getBaseContext.
	 */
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
		// The "called" marker shows one call happened, with the two nulls in order.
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

	@Test
	public void getBuDanListHandsBackTheRecordsTheServerNames() throws Exception {
		sdk.markOrder("o1", "p1", "gems");
		sdk.markOrder("o2", "p2", "coins");
		server.reply = "\"o2\",\"o9\"";
		ArrayList<JSONObject> list = budan();
		assertEquals(Arrays.asList("/budan"), server.paths);
		Map<String, String> form = server.forms.get(0);
		assertEquals("100001", form.get("appId"));
		assertEquals("qihoo", form.get("qd"));
		assertEquals(Set.of("o1", "o2"), Set.of(form.get("ids").split(",")));
		assertEquals(1, list.size());
		assertEquals("{\"orderId\":\"o2\",\"payCode\":\"p2\",\"productName\":\"coins\"}", list.get(0).toString());
	}

	@Test
	public void onDeliverCompletePostsAndForgetsTheOrder() throws Exception {
		sdk.markOrder("o1", "p1", "gems");
		sdk.markOrder("o2", "p2", "coins");
		sdk.onDeliverComplete("o1");
		LoopbackServer.waitFor(() -> !server.forms.isEmpty());
		assertEquals("/deliver", server.paths.get(0));
		assertEquals(Map.of("appId", "100001", "qd", "qihoo", "orderId", "o1"), server.forms.get(0));
		server.reply = "\"o1\",\"o2\"";
		ArrayList<JSONObject> list = budan();
		assertEquals("o2", server.forms.get(1).get("ids"));
		assertEquals(1, list.size());
		assertEquals("o2", list.get(0).getString("orderId"));
	}

	@Test
	public void budanAndDeliveryMistakesAnswerNullAndSendNothing() throws Exception {
		List<ArrayList<JSONObject>> nothingRecorded = new ArrayList<>();
		sdk.getBuDanList(nothingRecorded::add);
		assertEquals(Collections.singletonList(null), nothingRecorded);
		sdk.markOrder("o1", "p1", "gems");
		sdk.onDeliverComplete("unknown");
		server.reply = "";
		assertNull(budan());
		assertEquals(Arrays.asList("/budan"), server.paths);
	}

	@Test
	public void emptySUrlStillAsksTheOrderServer() throws Exception {
		QdSdkBase.mJSONObject.put("s_url", "");
		sdk.markOrder("o1", "p1", "gems");
		sdk.onDeliverComplete("unknown");
		server.reply = "\"o1\"";
		assertEquals("o1", budan().get(0).getString("orderId"));
	}

	/**
	 * Collects the first answer of getBuDanList, which may be null.
	 */
	private ArrayList<JSONObject> budan() throws InterruptedException {
		List<ArrayList<JSONObject>> answers = new CopyOnWriteArrayList<>();
		sdk.getBuDanList(answers::add);
		LoopbackServer.waitFor(() -> !answers.isEmpty());
		return answers.get(0);
	}
}
