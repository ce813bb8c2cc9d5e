/*
 * Drives two orders of a logged-in user through the app's api. The first is submitted with too
 * little and then with the exact total, after which aborting it is refused. The second is aborted,
 * after which submitting it is refused. The order history must then hold only the charged order.
 */
package com.selmetec.mookieapp.model.data.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.api.MookieApiException;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.ui.store.StoreTestBase;

import java.util.List;

import org.junit.Test;

/** An order's status on the server: new, charge_fail for a wrong amount, charged, aborted; the history lists the charged. */
public class StoreOrderStatusTest extends StoreTestBase {

    /**
     * If the call returns normally, the test fails. Any exception other than MookieApiException
     * also fails it, and a MookieApiException must carry the invalid-parameter code.
     */
    private static void refused(Callable call) throws Exception {
        try {
            call.run();
            fail();
        } catch (MookieApiException e) {
            assertEquals(MookieApiException.RESULT_ERROR_INVALID_PARAMETER, e.getCode());
        }
    }

    /**
     * Unlike Runnable, this local interface lets the lambdas below throw checked exceptions.
     */
    private interface Callable {
        void run() throws Exception;
    }

    @Test
    public void onlyOpenOrdersAreChargedOrAbortedAndTheHistoryListsTheCharged() throws Exception {
        loginWithDog("Bailey");
        UserProfile profile = MookieApp.model().getUser().getUserProfile();
        StoreOrder paid = newOrder("Liver treats");
        assertEquals(StoreOrder.STATUS_NEW, paid.getStatus());
        // One below the total makes the charge fail while the order stays open, so the exact
        // amount succeeds next.
        assertEquals("CHARGE_FAIL", submit(paid, paid.getCalculatedTotalPriceInUsd() - 1));
        assertTrue(submit(paid, paid.getCalculatedTotalPriceInUsd()).startsWith("CHARGE_OK:"));
        refused(() -> MookieApp.api().storeAbortOrder(profile, String.valueOf(paid.getObjectId())));

        StoreOrder left = newOrder("Reflective collar");
        assertEquals(StoreOrder.STATUS_ABORTED, MookieApp.api().storeAbortOrder(profile, String.valueOf(left.getObjectId())));
        refused(() -> submit(left, left.getCalculatedTotalPriceInUsd()));

        List<StoreOrder> history = MookieApp.api().storeGetOrderHistory(profile, null, 10);
        // The limit of 10 leaves room for both orders, so a size of 1 shows the aborted order is
        // left out.
        assertEquals(1, history.size());
        assertEquals(paid.getObjectId(), history.get(0).getObjectId());
        assertEquals(StoreOrder.STATUS_CHARGED, history.get(0).getStatus());
    }
}
