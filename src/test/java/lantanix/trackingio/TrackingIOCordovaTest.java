/*
 * Tests check the TrackingIOCordova plugin by reading the lines logged under the tag "Tracking",
 * which Robolectric's ShadowLog captures. App.start logs the init line first, so it sits at index
 * 0, and a call that sends nothing leaves exactly one line.
 */
package lantanix.trackingio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrivio.lobby.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingIOCordovaTest {
    /**
     * Collects, in logging order, the message of every log call made so far with the tag
     * "Tracking".
     */
    private static List<String> sent() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracking"))
            lines.add(item.msg);
        return lines;
    }

    @Test
    public void startInitialisesTrackingWithTheConfiguredKey() {
        App.start();
        assertEquals("init appKey=YOUR_TRACKINGIO_APP_KEY channel= com.evrivio.lobby", sent().get(0));
    }

    @Test
    public void paySuccessSendsOrderAndPayment() throws Exception {
        App app = App.start();
        App.Callback cb = app.exec("TrackingIOCordova", "onAppPaySuccess",
                "[null, {\"af_receipt_id\": \"r1\", \"af_currency\": \"USD\", \"af_revenue\": 4.99}]");
        // The call must be taken as handled, and both the order line and the payment line must
        // carry the receipt, currency and revenue from the second argument.
        assertTrue(cb.handled);
        assertTrue(sent().contains("order appKey=YOUR_TRACKINGIO_APP_KEY channel= r1 USD 4.99"));
        assertTrue(sent().contains("payment appKey=YOUR_TRACKINGIO_APP_KEY channel= r1  USD 4.99"));
    }

    @Test
    public void purchaseWithoutReceiptIsIgnored() throws Exception {
        App app = App.start();
        // Without af_receipt_id the call is not handled and nothing is sent, so the log still
        // holds only the init line.
        assertFalse(app.exec("TrackingIOCordova", "onAppPaySuccess", "[null, {\"af_currency\": \"USD\", \"af_revenue\": 1}]").handled);
        assertEquals(1, sent().size());
    }

    @Test
    public void roleCreateSendsRegistration() throws Exception {
        App app = App.start();
        // The register line must carry the account id that was passed as the second argument.
        assertTrue(app.exec("TrackingIOCordova", "onAppRoleCreate", "[null, \"acc9\"]").handled);
        assertTrue(sent().contains("register appKey=YOUR_TRACKINGIO_APP_KEY channel= acc9"));
    }
}
