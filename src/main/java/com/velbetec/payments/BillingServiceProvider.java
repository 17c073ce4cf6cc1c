package com.velbetec.payments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.velbetec.common.BuyResultListener;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.PurchasePlan;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract payment handlers.
 * This class loads the biller implementation for each of the billing options defined in
 * {@link R.array#billing_service_mapping}.
 */
public abstract class BillingServiceProvider {
	/**
	 * Android logging tag
	 */
	private static final String TAG = "BillingServiceProvider";

	/**
	 * Mapping from billing service ID, String, to provider object.
	 */
	private static Map<String, BillingServiceProvider> mIdToProvider;
	
    /**
     * Load all supported billing service provider.
     * Call this method before {@link #get(String)}.
     * 
     * @param ctx Context in which to load and initialize the billing service providers.
     * This method does not hold on to this context beyond the scope of this method.
     */
    public static void initialize(Context ctx) {
    	// Each call builds a new map, so calling this again reloads every provider and drops the
    	// ones loaded before. A TreeMap keeps IDs sorted and rejects null keys.
    	mIdToProvider = new TreeMap<String, BillingServiceProvider>();
    	Resources res = ctx.getResources();
    	TypedArray map = res.obtainTypedArray(R.array.billing_service_mapping);
    	for (int i=0; i < map.length(); ++i) {
    		// Each entry must be a pair of ID and class name. An entry with fewer than two items
    		// throws an exception that is not caught here, and that ends the whole loop.
    		CharSequence[] entry = map.getTextArray(i);
    		
    		try {
            	String className = entry[1].toString();
                SpLog.i(TAG, "loading billing service class: %s", className);
            	Class<?> providerClass = Class.forName(className);
            	
                // All providers share one getter name, so every provider class must declare a
                // public static no-argument method with that name.
                String methodName = res.getString(R.string.billing_instance_getter);
                SpLog.d(TAG, "Retrieving biller instance getter: %s", methodName);
                Method getter = providerClass.getMethod(methodName);
                // The static getter is invoked with no target object. If it returns an object of
                // another type, the resulting ClassCastException is not caught. If it returns
                // null, null is stored, so get() returns null for that ID.
                BillingServiceProvider provider = (BillingServiceProvider)getter.invoke(null);
            	// When two entries share an ID, the later one replaces the earlier one.
            	mIdToProvider.put(entry[0].toString(), provider);
            } catch (ClassNotFoundException e) {
            	SpLog.e(TAG, "Couldn't find biller class for ID '%s' referenced in payments.xml. Won't be able to use this biller ID. %s",
            		entry[0], e.getMessage());
            } catch (IllegalAccessException e) {
            	SpLog.exception(TAG, e);
            } catch (InvocationTargetException e) {
            	SpLog.exception(TAG, e);
            } catch (NoSuchMethodException e) {
				SpLog.exception(TAG, e);
			}    		
    	}
    }
    
    /**
     * Retrieve the concrete class implementing the provider with the given billing service ID.
     * 
     * @param billingServiceId The ID of the billing service to get.
     * @return The concrete class of the {@link BillingServiceProvider} that was mapped to the ID
     * in the payments.xml configuration resource, or null if it was not bound.
     * @throws NullPointerException if called before {@link BillingServiceProvider#initialize(Context)}.
     */
    public static BillingServiceProvider get(String billingServiceId) {
    	return mIdToProvider.get(billingServiceId);
    }
	
	/**
	 * Initialize the payment provider.
	 * Quick operations like getting the user ID can be done here to
	 * be ready for the purchase operation.
	 * 
	 * @param ctx the context to initialize with.
	 * @return true if the initialization procedure did not fail and the provider is ready.
	 */
	public boolean initProvider(Context ctx) {
		// By default a provider reports that it is not ready. Subclasses that need setup override
		// this.
		return false;
	}
	
	/**
	 * Wait for initialization to complete.
	 * 
	 * @throws SocketTimeoutException upon initialization timeouts.
	 */
	public void waitInitialize() throws SocketTimeoutException {
		// NOP
	}
	
	/**
	 * Get the unique user ID belonging to an account.
	 * @return The user ID as a string, or null if user ID is not known with this provider.
	 */
	public String getUserId() {
		return null;
	}

	/**
	 * Construct a button to purchase a plan.
	 * @param activity the activity where the button will be placed.
	 * @param purchasePlan Current purchase plan to buy.
	 * @param listener The method to call upon purchase completion.
	 * @param lmsSessionId the current LMS session ID.
	 * @param userName the current user name.
	 * @param layout optional button layout parameters for the returned buy button.
	 * @return the button to be placed inside the UI.
	 */
	public abstract View createPurchaseButton(Activity activity,
			PurchasePlan purchasePlan,
			BuyResultListener listener,
			String lmsSessionId,
			String userName,
			ViewGroup.LayoutParams layout);
	
	/**
	 * Returns whether to use sandbox or live when buying.
	 * A sandbox purchase will not charge money while a live purchase will.
	 * @param appContext The application context
	 * @return true if currently configured for use with sandbox.
	 */
	protected static boolean getUseSandboxPreferenceValue(Context appContext) {
		String USE_SANDBOX_KEY = appContext.getResources().getString(R.string.sandbox_use_key);
		boolean USE_SANDBOX_DEFAULT = appContext.getResources().getBoolean(R.bool.sandbox_use_default);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		// The stored preference wins when it exists. The resource default applies only when the
		// key has never been set.
		boolean useSandbox = sp.getBoolean(USE_SANDBOX_KEY, USE_SANDBOX_DEFAULT);
		return useSandbox;	
	}
}
