/*
 * Drives AppActivity under Robolectric and checks the promo-code and store flows through the
 * native callbacks they report. Each test starts from cleared manager statics, captures System.err
 * into mNativeOut, and reads callback names from it in order with awaitNative, idling the main
 * looper so posted work runs. Promo tests run a local PromoServer on the port from the
 * chesslight.promo.url property. Store tests register GooglePlayStandIn through
 * Launcher.installGooglePlay. restart() keeps only what was saved or is held by the billing
 * service.
 */
package net.mivatix.chesslight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.EditText;

import com.android.vending.billing.GooglePlayStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Paths;

import net.mivatix.chesslight.util.IabResult;
import net.mivatix.chesslight.util.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import promoserver.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Read once at class load. The URL must name its port explicitly, since URI.getPort gives -1
     * otherwise.
     */
    private static final int PROMO_PORT = URI.create(System.getProperty("chesslight.promo.url")).getPort();

    private final ByteArrayOutputStream mNativeOut = new ByteArrayOutputStream();
    private PrintStream mStderr;
    /**
     * Offset in mNativeOut just past the last matched callback, so each awaitNative looks only at
     * newer output.
     */
    private int mSeen;
    private ActivityController<AppActivity> mController;
    private HttpServer mServer;
    private GooglePlayStandIn mPlay;

    @Before
    public void setUp() throws Exception {
        newProcess();
        mStderr = System.err;
        System.setErr(new PrintStream(mNativeOut, true));
    }

    @After
    public void tearDown() {
        System.setErr(mStderr);
        if (mServer != null) mServer.stop(0);
    }

    // The managers' statics start empty, as in a new process
    private static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {AppActivity.class, PromoManager.class, StoreManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    // Booleans become false, ints 0 and every other type null. Final statics are
                    // skipped because Field.set cannot change them.
                    f.set(null, f.getType() == boolean.class ? false : f.getType() == int.class ? 0 : null);
                }
            }
        }
    }

    private AppActivity start() {
        mController = Robolectric.buildActivity(AppActivity.class).setup();
        return mController.get();
    }

    private AppActivity restart() throws Exception {
        // The old activity is taken through pause, stop and destroy before statics are cleared, so
        // its own teardown still sees the old state.
        mController.pause().stop().destroy();
        newProcess();
        return start();
    }

    // Runs the main looper until the next native callback, which must be the one named
    private void awaitNative(String name) throws InterruptedException {
        int at;
        // Up to 500 rounds of idling and 10 ms sleeps, about 5 seconds, give worker threads time
        // to post back. For example, with output "nativeOnRedeemSucceeded\n" and mSeen 0, at is 0
        // and mSeen becomes 23.
        for (int i = 0; (at = mNativeOut.toString().indexOf("nativeOn", mSeen)) < 0 && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The first callback after mSeen must be the named one followed by a newline, so an
        // unexpected callback in between fails the test.
        assertTrue("expected " + name + ": " + mNativeOut, at >= 0 && mNativeOut.toString().startsWith(name + "\n", at));
        mSeen = at + name.length();
    }

    private void redeem(String code) {
        PromoManager.promoRedeemCode();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (code == null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            ((EditText) shadowOf(dialog).getView()).setText(code);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    // Starts with Google Play's stand-in as the billing service, and waits for the products
    private AppActivity startWithGooglePlay() throws Exception {
        mPlay = Launcher.installGooglePlay();
        AppActivity activity = start();
        awaitNative("nativeOnProductsFetchedSucceeded");
        return activity;
    }

    // Google Play's buy screen, started by makePurchase, and its answer
    private Intent buy() {
        StoreManager.makePurchase(StoreManager.SKU_HINTS1);
        // The buy screen is not run. The intent that makePurchase started goes straight to
        // GooglePlayStandIn, which answers cancelled unless pay() was called.
        return mPlay.buyScreenResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void startSwitchesToAppThemeAndSetsUpTheManagers() throws Exception {
        AppActivity activity = start();
        // The manifest still names the launcher theme while the running activity reports AppTheme,
        // so the theme is switched at start.
        assertEquals(R.style.AppTheme_Launcher,
                activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme);
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertEquals(activity, AppActivity.getInstance());
        assertTrue(PromoManager.getInstance().mCodes.isEmpty());
        assertNotNull(StoreManager.getInstance().mHelper);
    }

    @Test
    public void redeemsEachCodeOnceAndKeepsTheTotal() throws Exception {
        mServer = PromoServer.start(PROMO_PORT, Paths.get("stubs/promoserver/codes.txt"));
        AppActivity activity = start();
        // Sent with a space inside and in lower case, yet saved as WELCOME10.
        redeem(" welcome 10");
        awaitNative("nativeOnRedeemSucceeded");
        assertEquals(10, PromoManager.promoLastSucceededAmount());
        assertTrue(activity.getSharedPreferences("AppActivity", Context.MODE_PRIVATE)
                .getString("PromoManagerRedeemedCodes", "").contains("WELCOME10"));
        redeem("knight-25");
        awaitNative("nativeOnRedeemSucceeded");
        assertEquals(25, PromoManager.promoLastSucceededAmount());
        // 10 from the first code plus 25 from the second gives 35.
        assertEquals(35, PromoManager.promoRedeemedHintsCount());

        // With the server stopped, the duplicate is still caught, so no request is needed to find
        // it.
        mServer.stop(0);
        redeem("Welcome10");
        awaitNative("nativeOnRedeemDuplicated");

        // The total survives cleared statics, so it is restored from storage.
        restart();
        assertEquals(35, PromoManager.promoRedeemedHintsCount());
    }

    @Test
    public void failedRedeemsGiveTheirErrors() throws Exception {
        mServer = PromoServer.start(PROMO_PORT, Paths.get("stubs/promoserver/codes.txt"));
        start();
        // A malformed code and an unknown one both give error 1. No server gives -2, and an
        // unreadable reply gives -3.
        redeem(" -- ");
        awaitNative("nativeOnRedeemFailed");
        assertEquals(1, PromoManager.promoLastFailedError());
        redeem("NOSUCHCODE");
        awaitNative("nativeOnRedeemFailed");
        assertEquals(1, PromoManager.promoLastFailedError());

        mServer.stop(0);
        redeem("WELCOME10");
        awaitNative("nativeOnRedeemFailed");
        assertEquals(-2, PromoManager.promoLastFailedError());

        // Same port, but the reply is a 200 with the six-byte body "<html>", which maps to -3.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PROMO_PORT), 0);
        mServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        mServer.start();
        redeem("WELCOME10");
        awaitNative("nativeOnRedeemFailed");
        assertEquals(-3, PromoManager.promoLastFailedError());

        redeem(null);
        awaitNative("nativeOnRedeemCancelled");
        assertEquals(0, PromoManager.promoRedeemedHintsCount());
    }

    @Test
    public void storeFetchesTheProductsAndAgainOnPurchasesUpdated() throws Exception {
        startWithGooglePlay();
        assertTrue(StoreManager.canMakePurchases());
        // $0.99 is the price Launcher.installGooglePlay lists for SKU_HINTS1.
        assertEquals("$0.99", StoreManager.getPurchasePrice(StoreManager.SKU_HINTS1));
        // The purchases-updated broadcast leads to a second product fetch.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        awaitNative("nativeOnProductsFetchedSucceeded");
    }

    @Test
    public void withoutBillingServiceNothingIsSold() throws Exception {
        // Without Launcher.installGooglePlay no service answers the bind intent, so setup fails
        // and no price is known.
        start();
        StoreManager.makePurchase(StoreManager.SKU_HINTS1);
        awaitNative("nativeOnPurchaseFailed");
        assertFalse(StoreManager.canMakePurchases());
        assertEquals("", StoreManager.getPurchasePrice(StoreManager.SKU_HINTS1));
    }

    @Test
    public void cancelledBuyAndOtherResults() throws Exception {
        AppActivity activity = startWithGooglePlay();
        Intent answer = buy();
        // A request code other than RC_REQUEST returns false and leaves the waiting flow in place
        // for the next call.
        assertFalse(StoreManager.getInstance().handleActivityResult(1, Activity.RESULT_OK, answer));
        // RESULT_OK with RESPONSE_CODE 1 is still a cancellation.
        activity.onActivityResult(StoreManager.RC_REQUEST, Activity.RESULT_OK, answer);
        awaitNative("nativeOnPurchaseCancelled");
        assertEquals(0, StoreManager.getPurchasedHints());
    }

    @Test
    public void paidBuyFailsTheSignatureCheck() throws Exception {
        AppActivity activity = startWithGooglePlay();
        mPlay.pay(StoreManager.SKU_HINTS1);
        // The purchase is signed with GooglePlayStandIn's own key, so verifyPurchase refuses it.
        activity.onActivityResult(StoreManager.RC_REQUEST, Activity.RESULT_OK, buy());
        awaitNative("nativeOnPurchaseFailed");
        assertEquals(0, StoreManager.getPurchasedHints());

        // Found owned at setup, it is refused again
        restart();
        // mPlay stays registered on the application, so the restarted store queries the same owned
        // purchase.
        awaitNative("nativeOnProductsFetchedSucceeded");
        assertEquals(0, StoreManager.getPurchasedHints());
    }

    @Test
    public void consumedPurchaseAddsAPackToTheOldHints() throws Exception {
        // Two packs saved under the SKU as key. The 40 hints below mean 20 per pack.
        RuntimeEnvironment.getApplication().getSharedPreferences("ChessLight", Context.MODE_PRIVATE)
                .edit().putInt(StoreManager.SKU_HINTS1, 2).commit();
        startWithGooglePlay();
        assertEquals(40, StoreManager.getPurchasedHints());

        // Behind the signature check: the purchase-finished listener gets the paid purchase
        mPlay.pay(StoreManager.SKU_HINTS1);
        // An intent naming only the SKU is enough for buyScreenResult, which returns the data with
        // a new token. The Purchase is built from that data directly.
        Intent paid = mPlay.buyScreenResult(new Intent().putExtra("productId", StoreManager.SKU_HINTS1));
        StoreManager.getInstance().mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"),
                new Purchase(paid.getStringExtra("INAPP_PURCHASE_DATA")));
        awaitNative("nativeOnPurchaseSucceeded");
        // 40 plus one pack of 20 gives 60; the restart below shows the new count was saved.
        assertEquals(60, StoreManager.getPurchasedHints());

        restart();
        assertEquals(60, StoreManager.getPurchasedHints());
    }

    @Test
    public void destroyUnregistersAndReleasesTheHelper() throws Exception {
        startWithGooglePlay();
        mController.pause().stop().destroy();
        // Destroy releases the helper, which unbinds its one billing connection, and unregisters
        // the purchases-updated receiver.
        assertNull(StoreManager.getInstance().mHelper);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
