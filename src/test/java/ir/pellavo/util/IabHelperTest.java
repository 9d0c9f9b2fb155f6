/*
 * Robolectric test of PurchaseHandler on a device with no store app. Connecting and buying both
 * report failure into the same results list, in call order, and the purchase callback gets no
 * purchase. Both callbacks must have run by the time the assertions are reached, since nothing
 * waits for them. The last step checks that the helper leaves a store answer nobody asked for to
 * the activity.
 */
package ir.pellavo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import ir.pellavo.model.store.PurchaseItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IabHelperTest {

    @Test
    public void withoutTheStoreBillingIsUnavailableAndNothingIsBought() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<IabResult> results = new ArrayList<>();
        List<Purchase> purchases = new ArrayList<>();
        PurchaseHandler handler = new PurchaseHandler();

        handler.connectToIab(activity, results::add);
        // The purchase callback feeds the shared list too, so its result becomes the second entry,
        // after the connection result.
        handler.purchasedItem(activity, new PurchaseItem(PurchaseItem.PurchaseType.specialPackage, 1000, 100,
                PurchaseHandler.SPECIAL_ONE_MONTH_PACKAGE), (result, purchase) -> {
            results.add(result);
            purchases.add(purchase);
        }, "");

        // Exactly two entries, one from connecting and one from the purchase, so neither callback
        // fired twice or was skipped.
        assertEquals(2, results.size());
        assertFalse(results.get(0).isSuccess());
        // The first entry is the connection result, and its exact message is compared.
        assertEquals("Billing service unavailable on device.", results.get(0).getMessage());
        assertFalse(results.get(1).isSuccess());
        // The purchase callback got null for the purchase along with its failed result.
        assertNull(purchases.get(0));

        // A store answer that no buy asked for is not taken: the activity handles it itself.
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"special_package_one_month_sku\",\"purchaseToken\":\"t\"}");
        assertFalse(handler.getHelper().handleActivityResult(PurchaseHandler.BAZZAR_REQUEST_CODE, Activity.RESULT_OK, answer));
    }
}
