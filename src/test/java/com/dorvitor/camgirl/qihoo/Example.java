/*
 * Drives the SDK the way a game would. It installs a channel whose pay only records each order and
 * pays two orders. It then asks getBuDanList which orders need making up, reports each one back
 * with onDeliverComplete, and waits until a delivery reply has been logged for every one of them.
 * Both answers arrive asynchronously, so each step is followed by LoopbackServer.waitFor, which
 * runs the main looper.
 */
package com.dorvitor.camgirl.qihoo;

import android.app.Activity;

import com.vellalia.callback.LcaoPayCallback;
import com.vellalia.sdk.QdSdkBase;
import com.vellalia.utils.LoopbackServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Plays the game's part against the running order-server stand-in (stubs/OrderServer.java, README).
// Not part of the plain test run: mvn -B -q test -Dtest=Example
@RunWith(RobolectricTestRunner.class)
public class Example {

	// A channel records each order with markOrder before it takes the payment.
	static class DemoChannel extends QdSdkBase {
		@Override
		public void pay(String orderId, String payCode, String productName, int price, LcaoPayCallback callback) {
			// price and callback are ignored, so the null callbacks passed below never get used.
			markOrder(orderId, payCode, productName);
		}
	}

	@Test
	public void makeUpAndDeliver() throws Exception {
		// Installed as the shared instance before getInstance is asked for it.
		QdSdkBase.instance = new DemoChannel();
		QdSdkBase sdk = QdSdkBase.getInstance();
		sdk.init(RuntimeEnvironment.getApplication());
		sdk.onCreate(Robolectric.buildActivity(Activity.class).setup().get());
		sdk.pay("o1", "p1", "gems", 600, null);
		sdk.pay("o2", "p2", "coins", 100, null);

		List<ArrayList<JSONObject>> answers = new CopyOnWriteArrayList<>();
		sdk.getBuDanList(answers::add);
		LoopbackServer.waitFor(() -> !answers.isEmpty());
		ArrayList<JSONObject> orders = answers.get(0);
		System.out.println("to make up: " + orders);
		// A null list is the answer when nothing needs making up, so there is nothing to deliver.
		if (orders == null) {
			return;
		}
		for (JSONObject order : orders) {
			sdk.onDeliverComplete(order.getString("orderId"));
		}
		// onDeliverComplete logs the server's reply: wait for each before the run ends.
		LoopbackServer.waitFor(() -> deliveryReplies().size() == orders.size());
		System.out.println("delivered: " + deliveryReplies());
	}

	private static List<String> deliveryReplies() {
		// Re-read on every poll; the count reaches orders.size() once a matching line has been
		// logged under tag "qd" for each delivered order.
		return ShadowLog.getLogsForTag("qd").stream().map(log -> log.msg)
				.filter(msg -> msg.startsWith("ondeliver on")).collect(Collectors.toList());
	}
}
