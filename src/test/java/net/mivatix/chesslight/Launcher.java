/*
 * Makes the billing bind intent resolvable and connects it to a GooglePlayStandIn. launch() then
 * starts AppActivity, waits for the store and prints what the managers report. AppActivityTest
 * calls installGooglePlay before starting the activity, so setup finds the service.
 */
package net.mivatix.chesslight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.GooglePlayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts the app under Robolectric, doing the device's part: Google Play's billing service with a hints1 listing.
// Left out of the test run; started by: mvn -q test -Dtest=Launcher
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    // Registers the Google Play stand-in as the device's billing service
    static GooglePlayStandIn installGooglePlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GooglePlayStandIn play = new GooglePlayStandIn(app);
        play.list(StoreManager.SKU_HINTS1, "$0.99");
        // Same action and package as IabHelper.startSetup, so its queryIntentServices check finds
        // this entry.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // bindService for this intent then connects to the play object itself, so its calls run in
        // this process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), play);
        return play;
    }

    @Test
    public void launch() throws Exception {
        installGooglePlay();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // Waits up to 500 rounds of 10 ms, about 5 seconds; the values are printed even if the
        // store never became ready.
        for (int i = 0; i < 500 && !StoreManager.canMakePurchases(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("canMakePurchases: " + StoreManager.canMakePurchases());
        System.out.println("getPurchasePrice(hints1): " + StoreManager.getPurchasePrice(StoreManager.SKU_HINTS1));
        System.out.println("getPurchasedHints: " + StoreManager.getPurchasedHints());
        System.out.println("promoRedeemedHintsCount: " + PromoManager.promoRedeemedHintsCount());
        // Teardown lets the store release its helper and receiver.
        controller.pause().stop().destroy();
    }
}
