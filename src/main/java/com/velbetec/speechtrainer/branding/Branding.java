package com.velbetec.speechtrainer.branding;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velbetec.common.BuyResultListener;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.main.MainManagersCommandsProvider;
import com.velbetec.speechtrainer.ui.unitflow.ListeningUnitFlowStrategy;
import com.velbetec.speechtrainer.ui.unitflow.SpeakingUnitFlowStrategy;
import com.velbetec.speechtrainer.ui.unitflow.UnitFlowStrategyFactory;
import com.velbetec.speechtrainer.ui.unitflow.WelcomeUnitFlowStrategy;
import com.velbetec.speechtrainer.unit.ListeningUnit;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.WelcomeUnit;
import com.velbetec.speechtrainer.unit.builders.AlgorithmsFactory;
import com.velbetec.speechtrainer.unit.builders.BuilderAlgorithm;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides branding-related needs.
 * Acts as a strategy for UI flows and provide branding-specific presentation capabilities.  
 *
 */
public abstract class Branding {

	
	/**
	 * @return Get resource id of main splash screen background 
	 */
	public abstract int getSplashScreenBackgroundResourceId();

	/**
	 * Override this to customize branding-specific units data.
	 * Typically, to customize {@code backgroundImage} or {@code backgroundColor}.
	 * @param units units metadata
	 */
	public void customizeUnitsMetadataList(ArrayList<UnitMetadata> units)
	{
		// By default, Do nothing
	}
	
	/**
	 * Override this to setup branding-specific commands for the main menu.
	 * @return Returns the commands provider object
	 */
	public MainManagersCommandsProvider getMainMenuCommands()
	{
		// Default returns a new provider on every call.
		return new MainManagersCommandsProvider();
	}
	
	/**
	 * Override this to customize the purchase plans available at a certain context.
	 * By default, behaves in 'Unit' context
	 * @param appContext application context
	 * @param lmsSessionId STService session id
	 * @param billerId biller id
	 * @param context context to the purchased plan
	 * @return Array of available purchase options
	 * @throws IOException communication to the LMS service failed
	 * @throws FailedLmsServiceCallException the STService returned an error code
	 */
	public PurchasePlan[] getPurchasePlans(Context appContext, String lmsSessionId, String billerId, long context) throws IOException, XmlPullParserException, FailedLmsServiceCallException
	{
		// The default ignores appContext; only the context value selects which plans the service
		// returns.
		return Purchase.getPurchasePlans(lmsSessionId, billerId, context);
	}

	/**
	 * Override this to provide the possibility to perform purchase in a certain context.
	 * @param appContext application context
	 * @param lmsSessionId STService session id
	 * @param billerId biller id
	 * @return Array of available purchase options
	 * @throws IOException communication to the LMS service failed
	 * @throws FailedLmsServiceCallException the STService returned an error code
	 */
	public PurchasePlan[] getPurchasePlans(Context appContext, String lmsSessionId, String billerId, Map<String, String> args) throws IOException, XmlPullParserException, FailedLmsServiceCallException
	{
		// The default ignores appContext and passes args through as given.
		return Purchase.getPurchasePlans(lmsSessionId, billerId, args);
	}
	
	/**
	 * Get buy buttons for a purchase plan.
	 * To be displayed to the user when a plan is selected/highlighted 
	 * @param plan The selected plan
	 * @param activity Current activity
	 * @return List of buy buttons
	 */
	public List<View> getBuyOptions(PurchasePlan plan, Activity activity,
			BuyResultListener buyResultListener) {

		// Stays empty when no billing provider or button is available, so callers must handle an
		// empty list.
		ArrayList<View> buyButtons = new ArrayList<View>(); 
		
		Context appContext = activity.getApplicationContext();
		
		ViewGroup.LayoutParams buyButtonLayoutParams = createdSuggestedLayoutParamsForBuyMethodView(appContext);

		// User data comes from the application-wide LMS connector, not from the activity.
		UserDataManager ud = TrainerApplication.getLmsConnector().getUserData();
	
		// The provider is looked up by the id held in string resources; null means none is
		// registered for that id.
		BillingServiceProvider billingServiceProvider = BillingServiceProvider.get(activity.getString(R.string.billing_service_id));
		if(billingServiceProvider != null)
		{
			// The button is tied to the current LMS session and username; a provider may return
			// null, in which case nothing is added.
			View bsButton = billingServiceProvider.createPurchaseButton(activity, plan, buyResultListener, ud.getCurrentLmsSessionId(), ud.getUsername(), buyButtonLayoutParams);
			if(bsButton != null)
				buyButtons.add(bsButton);			
		}
		
		return buyButtons;
	}
	
	/**
	 * Override this to set a non-default button text for
	 * the purchase buttons
	 */
	public String buyButtonTextForPlan(PurchasePlan purchasePlan) {
		// Price and currency are joined with no separator, e.g. 9.99 and "USD" give "9.99USD".
		return purchasePlan.PlanPrice + purchasePlan.PlanPriceCurrency;
	}

	/**
	 * Get Layout params for purchase options
	 */
	private ViewGroup.LayoutParams createdSuggestedLayoutParamsForBuyMethodView(Context appContext) {
		// Buttons take the full width of the parent and only the height their content needs.
		LinearLayout.LayoutParams llBuy = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		int margin = appContext.getResources().getDimensionPixelSize(R.dimen.buy_method_button_margin);
		// Vertical margins are a quarter of the horizontal ones, with integer division: 16px gives
		// 16 left and right, 4 top and bottom; 10px gives 2.
		llBuy.setMargins(margin, margin/4, margin, margin/4);
		
		return llBuy;
	}

	/**
	 * Register unit builders, to be used while loading learning units
	 */
	public void registerUnitBuilders()
	{
		// Register currently supported unit types
		AlgorithmsFactory.registerAlgorithm("Speaking", new AlgorithmsFactory.BuilderAlgorithmCreator() {
            @Override
            public BuilderAlgorithm createAlgorithm(UnitMetadata metadata) {
                // A fresh builder is created from the given metadata each time a unit of this type
                // loads.
                return SpeakingUnit.getSpeakingUnitBuilder(metadata);
            }
        });

		AlgorithmsFactory.registerAlgorithm("Listening", new AlgorithmsFactory.BuilderAlgorithmCreator() {
            @Override
            public BuilderAlgorithm createAlgorithm(UnitMetadata metadata) {
                return ListeningUnit.getListeningUnitBuilder(metadata);
            }
        });

		AlgorithmsFactory.registerAlgorithm("Welcome", new AlgorithmsFactory.BuilderAlgorithmCreator() {
            @Override
            public BuilderAlgorithm createAlgorithm(UnitMetadata metadata) {
                return WelcomeUnit.getWelcomeUnitBuilder(metadata);
            }
        });
		
		// Setup Default UnitFlow strategies
		UnitFlowStrategyFactory.applyFlowStrategy("Listening", new ListeningUnitFlowStrategy());
		// The same three type keys are used here as for the builders above, so every registered
		// unit type also has a flow strategy.
		UnitFlowStrategyFactory.applyFlowStrategy("Speaking", new SpeakingUnitFlowStrategy());
		UnitFlowStrategyFactory.applyFlowStrategy("Welcome", new WelcomeUnitFlowStrategy());
	}
	
	/**
	 * Override to get unitTypes 
	 * @return Array of registered unit types
	 */
	public String[] getUnitTypes()
	{
		// Reflects whatever AlgorithmsFactory holds, so it only includes the default types after
		// registerUnitBuilders has run.
		return AlgorithmsFactory.getUnitTypes();
	}

}
