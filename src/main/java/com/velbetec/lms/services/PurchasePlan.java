/*
 * Immutable, serializable value for one purchasable plan from the plan list: ids, name, exact
 * decimal price, currency and description.
 */
package com.velbetec.lms.services;

import java.io.Serializable;
import java.math.BigDecimal;

public class PurchasePlan implements Serializable {        
    private static final long serialVersionUID = 7603621209298169058L;
    public final long PlanId;
    public final String BillerPlanId;
    public final String PlanName;
    public final BigDecimal PlanPrice;
    public final String PlanPriceCurrency;
    public final String PlanDescription;
    
    /**
     * The currencySymbol argument is stored as PlanPriceCurrency.
     */
    public PurchasePlan(long id, String billerPlanId, String name, BigDecimal price, String currencySymbol, String description) {
        PlanId = id;
        BillerPlanId = billerPlanId;
        PlanName = name;
        PlanPrice = price;
        PlanPriceCurrency = currencySymbol;
        PlanDescription = description;
    }    
    @Override
    public String toString() {
        // Shows the id, biller id, name, and price with currency; the description is left out.
        return String.format("Plan ID %d, Biller Plan ID %s, Name %s, price %s %s", PlanId, BillerPlanId, PlanName, PlanPrice, PlanPriceCurrency);
    }
}
