/*
 * Bridges Cordova JavaScript calls to the Tracking SDK: startup initializes it with a configured
 * app key and channel, and execute forwards payment and role-creation events.
 */
package lantanix.trackingio;

import com.evrivio.sdanalytics.ACRAApplication;
import com.reyun.tracking.sdk.InitParameters;
import com.reyun.tracking.sdk.Tracking;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingIOCordova extends CordovaPlugin {
	static final String TAG = TrackingIOCordova.class.getSimpleName();
	
	@Override
	protected void pluginInitialize()
	{
		super.pluginInitialize();
		
		// Null when the preference is absent; it is passed on unchanged.
		String appKey = webView.getPreferences().getString("trackingio_app_key", null);
		
		InitParameters params = new InitParameters();
		params.appKey=appKey;
		params.channelId=ACRAApplication.getChannelName(cordova.getContext());
		Tracking.initWithKeyAndChannelId(cordova.getActivity().getApplication(), params);
	}

	@Override
	public boolean execute(final String action, final CordovaArgs args,final CallbackContext callbackContext) throws JSONException 
	{
		boolean ret = false;
		
		switch (action) {
		case "onAppPaySuccess":
			{
				// Both actions read their payload from index 1; index 0 is never read.
				JSONObject purchase = args.getJSONObject(1);
	
				// Without a receipt id nothing is reported and no callback fires, so execute
				// returns false.
				if (purchase.has("af_receipt_id")) 
				{
					String orderId = purchase.getString("af_receipt_id");
					String currencyType = purchase.getString("af_currency");
					double revenue = purchase.getDouble("af_revenue");
					
					// Order and payment get the same id, currency and revenue, narrowed from
					// double to float.
					Tracking.setOrder(orderId, currencyType, (float)revenue);
					Tracking.setPayment(orderId, "" /* 充值方式 */, currencyType, (float)revenue);
					callbackContext.success();
					ret = true;
				}
				
				break;
			}
			
		case "onAppRoleCreate":
			{
				String accountId = args.getString(1);
				
				Tracking.setRegisterWithAccountID(accountId);
				callbackContext.success();
				ret = true;
				
				break;
			}
			
		default:
			break;
		}
		
		// False tells Cordova the action went unhandled, as for any unlisted action name.
		return ret;
	}
}
