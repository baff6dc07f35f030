/*
 * Checks GamePlus pay and request calls and WaitingDialog under Robolectric against a local
 * StandInServer, reading each callback result as its code and order id. Each test gets a fresh
 * server on a free port, named in Assembly.serverUrl, and a running Activity. Results arrive
 * asynchronously, so the tests poll with await. The values that tests change, the pay task's
 * resultStatus and Assembly.loadWaitTime, are reset in tearDown.
 */
package com.nornetia.gameplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.alipay.sdk.app.PayTask;
import com.nornetia.gameplus.callback.LoginCallback;
import com.nornetia.gameplus.callback.PayCallback;
import com.nornetia.gameplus.config.Assembly;
import com.nornetia.gameplus.impl.WaitingDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GamePlusTest {
	private StandInServer server;
	private Activity activity;
	/** Each report: code, then the map. */
	private final List<Object[]> reports = new ArrayList<Object[]>();
	/**
	 * Both callbacks drop the message and keep code and data, so awaitReport reads pay results and
	 * dialog results the same way.
	 */
	private final PayCallback payCallback = (code, message, data) -> reports.add(new Object[] { code, data });
	private final LoginCallback waitCallback = (code, message, data) -> reports.add(new Object[] { code, data });

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which port() then reads back, so tests never
		// clash over a fixed one.
		server = new StandInServer(0, null, null);
		Assembly.serverUrl = "http://127.0.0.1:" + server.port();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// Puts the shared statics back to their starting values ("6001" is the pay task's initial
		// status) so that a value one test changes cannot leak into the next.
		testOnly(PayTask.class, "resultStatus").set(null, "6001");
		Assembly.loadWaitTime = 150000;
	}

	private static Field testOnly(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Runs up to 250 rounds of 20 ms, about five seconds, idling the main looper each round so
	 * that posted UI work such as dialogs and callbacks gets to run; the final assert turns a
	 * timeout into a test failure.
	 */
	private static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The next report's code and, after a colon, the orderid of its map. */
	private String awaitReport() throws Exception {
		await(() -> reports.size() > 0);
		Object[] report = reports.remove(0);
		return report[0] + ":" + ((Map<?, ?>) report[1]).get("orderid");
	}

	private AlertDialog awaitAlert() throws Exception {
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void unfinishedPayAsksTheUser() throws Exception {
		// With the default pay status the user is asked what to do: the negative button reports
		// -10869609 and the positive one -10869604.
		GamePlus.pay(activity, "G1", "1", "p1", "ext", payCallback);
		awaitAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("-10869609:G1", awaitReport());

		GamePlus.pay(activity, "G2", "1", "p1", "ext", payCallback);
		awaitAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("-10869604:G2", awaitReport());
	}

	@Test
	public void finishedPayIsCheckedWithThePlatform() throws Exception {
		// A fresh server names its orders "P" + (orders.size() + 1). So the first pay becomes P1,
		// which is marked paid here and reported 0. The second becomes P2, which is still unpaid
		// and is reported -10869604.
		testOnly(PayTask.class, "resultStatus").set(null, "9000");
		((Set<String>) testOnly(StandInServer.class, "paid").get(null)).add("P1");
		GamePlus.pay(activity, "G1", "1", "p1", "ext", payCallback);
		assertEquals("0:G1", awaitReport());
		GamePlus.pay(activity, "G2", "1", "p1", "ext", payCallback);
		assertEquals("-10869604:G2", awaitReport());
	}

	@Test
	public void payFailures() throws Exception {
		GamePlus.pay(activity, "", "1", "p1", "ext", payCallback);
		assertEquals("-10869604:", awaitReport());
		// With status "4000" the report's map carries no orderid at all, hence ":null".
		testOnly(PayTask.class, "resultStatus").set(null, "4000");
		GamePlus.pay(activity, "G3", "1", "p1", "ext", payCallback);
		assertEquals("-10869604:null", awaitReport());

		// GamePlus$11 takes the same arguments as pay and is fed events directly. Code -1 reports
		// -10869609, and code 0 with a blank id reports -10869604, both for G4.
		GamePlus$11 event = new GamePlus$11(activity, "G4", "1", "p1", "ext", payCallback);
		event.onEvent(-1, "P9");
		assertEquals("-10869609:G4", awaitReport());
		event.onEvent(0, " ");
		assertEquals("-10869604:G4", awaitReport());
	}

	@Test
	public void requestRelaysReplyAndFailure() throws Exception {
		List<Map<?, ?>> replies = new ArrayList<Map<?, ?>>();
		// The server made no order P7, so it answers status "-1". Once the server is stopped, the
		// request fails and the map passed back has code "-1" and no status.
		GamePlus.request(activity, "/order/status", "order_id=P7", replies::add);
		await(() -> replies.size() == 1);
		assertEquals("-1", replies.get(0).get("status"));
		server.stop();
		GamePlus.request(activity, "/order/status", "order_id=P7", replies::add);
		await(() -> replies.size() == 2);
		assertEquals("-1", replies.get(1).get("code"));
		assertNull(replies.get(1).get("status"));
	}

	@Test
	public void waitingDialogReportsCancelAndTimeout() throws Exception {
		Assembly.loadWaitTime = 300;
		WaitingDialog.showUI(activity, waitCallback);
		await(() -> ShadowDialog.getLatestDialog() instanceof WaitingDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The back key is consumed (true) yet leaves the dialog open.
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(dialog.isShowing());
		dialog.findViewById(activity.getResources().getIdentifier("btn_cancel", "id", activity.getPackageName())).performClick();
		assertEquals("-10869629:null", awaitReport());
		assertFalse(dialog.isShowing());
		// Waiting past the 300 ms wait time, then idling, shows that a cancelled dialog sends no
		// later timeout report.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reports.isEmpty());

		WaitingDialog.showUI(activity, waitCallback);
		// Left alone, the new dialog reports -10869630 when the wait time runs out and then hides.
		await(() -> ShadowDialog.getLatestDialog() != dialog);
		assertEquals("-10869630:null", awaitReport());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
