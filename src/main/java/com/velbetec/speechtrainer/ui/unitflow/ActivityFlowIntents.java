package com.velbetec.speechtrainer.ui.unitflow;

import android.content.Context;
import android.content.Intent;

/**
 * Helpers for chaining the activities of a unit flow. The intents of the flow
 * are created up front and linked to each other through intent extras.
 */
public class ActivityFlowIntents{

    public static final String KEY_FLOW_NEXT = "FLOW_NEXT";
    public static final String KEY_FLOW_ASSESS = "FLOW_ASSESS";
    public static final String KEY_CANCEL_RESULT_CODE = "CANCEL_RESULT_CODE";
 
    /**
     * Create the intent with the extra and with the cancel result code extra.
     * The result code extra key is KEY_CANCEL_RESULT_CODE
     * 
     * @param unitId
     *            The passed on unit Id for operation
     * @param ctx
     *            The context from which to initiate the intent
     * @param cls
     *            The class of the intent to be created.
     * @param cancelResultCode
     *            The intent result code of the operation
     * @return an intent for the class with the Extra and the cancelResultCode
     */
    public static Intent createIntent(final long unitId, final Context ctx, final Class<?> cls, final int cancelResultCode) {
        Intent intent = new Intent(ctx, cls);
        intent.putExtra("KEY_UNIT_ID", unitId);
        intent.putExtra(KEY_CANCEL_RESULT_CODE, cancelResultCode);
        return intent;

    }

    /**
     * Sets the "next" activity. Note that there is only one next activity which
     * means that there can only be one path at any point.
     * 
     * @param from
     *            The parent activity
     * @param next
     *            The next activity
     */
    public static void setNext(final Intent from, final Intent next)
    {
        from.putExtra(KEY_FLOW_NEXT, next);
    }

    /**
     * Sets the assessment activity of the parent activity.
     * 
     * @param from
     *            The parent activity
     * @param assessment
     *            The assessment activity of the unit
     */
    public static void setAssessment(final Intent from, final Intent assessment){
        from.putExtra(KEY_FLOW_ASSESS, assessment);
    }

}
