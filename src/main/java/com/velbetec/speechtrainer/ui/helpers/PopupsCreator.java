/*
 * Builds the app's standard toasts, alert popups and spinner dialogs. The showPopup overloads each
 * fill in one default and delegate down to the eight-argument version. The icon comes from the
 * activity intent's KEY_PROGRESS_WINK_NORMAL_ID extra or the launcher icon, the listener defaults
 * to null, and null button texts become the yes and no strings. That version builds a
 * non-cancelable SpAlertDialog, lets the dismiss type choose between an OK button, a timed
 * auto-dismiss, or yes and no buttons, and reports the outcome through OnPopupClosedListener with
 * one of the POPUP_DISMISSED codes.
 */
package com.velbetec.speechtrainer.ui.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.speechtrainer.R;

/**
 * This class is a wrapper to create pop ups for VelbeTec.
 * It let standardize graphics and behaviors for the app.
 */
public class PopupsCreator {

    /**
     * Result codes passed to OnPopupClosedListener, distinct from the POPUP_DISMISS dismiss types
     * below that callers pass in.
     */
    public static final int POPUP_DISMISSED_BY_OK_BUTTON = 0;
    public static final int POPUP_DISMISSED_BY_YES_BUTTON = 1;
    public static final int POPUP_DISMISSED_BY_NO_BUTTON = 2;
    /**
     * Dismiss types for showPopup. The two automatic ones double as the delay in milliseconds
     * handed to Handler.postDelayed, so 1500 closes the popup one and a half seconds after it
     * first gains focus.
     */
    public static final int POPUP_DISMISS_BY_OK_BUTTON = -1;
    public static final int POPUP_DISMISS_BY_YES_NO_BUTTON = -2;
    public static final int POPUP_DISMISS_AUTO_SHORT = 1500;
    public static final int POPUP_DISMISS_AUTO_LONG = 3200;
    private static final String TAG = "SP_ST PpupCrtr";

    public static void showToast(Activity activity, CharSequence title, CharSequence text, boolean shortDuration) {
        // Passes -1 as the image id, which the imageResId > 0 check treats as no image, leaving
        // the layout's own icon untouched.
        showToast(activity, -1, title, text, shortDuration);
    }

    public static void showToast(Activity activity, int imageResId, CharSequence title, CharSequence text,
                                 boolean shortDuration) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,
                null);

        TextView titleView = (TextView) layout.findViewById(R.id.custom_toast_title);
        titleView.setText(title);

        TextView textView = (TextView) layout.findViewById(R.id.custom_toast_text);
        textView.setText(text);


        if (imageResId > 0) {
            ImageView imageView = (ImageView) layout.findViewById(R.id.custom_toast_icon);
            imageView.setImageResource(imageResId);
        }

        // The toast is built on the application context while its layout comes from the activity's
        // inflater; it is centered vertically with no offset.
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public static void showPopup(Activity activity, CharSequence title, CharSequence text,
                                 int dismissType) {
        // Uses the intent extra as the icon when present, otherwise the launcher icon; the same
        // lookup appears in the listener overload and in createSpinnerDialog.
        int icon = activity.getIntent().getIntExtra("KEY_PROGRESS_WINK_NORMAL_ID", R.drawable.icon_launcher);
        showPopup(activity, icon, title, text, dismissType);
    }

    public static void showPopup(Activity activity, int icon, CharSequence title, CharSequence text,
                                 int dismissType) {
        showPopup(activity, icon, title, text, dismissType, null);
    }

    public static void showPopup(Activity activity, CharSequence title, CharSequence text,
                                 int dismissType, OnPopupClosedListener listener) {
        int icon = activity.getIntent().getIntExtra("KEY_PROGRESS_WINK_NORMAL_ID", R.drawable.icon_launcher);
        showPopup(activity, icon, title, text, dismissType, listener);
    }

    /**
     * Shows a popup. Will ignore if the activity was killed in the meantime.
     *
     * @param title               The title of the dialog
     * @param text                The text to show
     * @param dismissType         Int. -1 for "Ok" button. 1500 or 3200 for automatic dismiss. Otherwise "Yes" and
     *                            "No" buttons.
     */
    public static void showPopup(Activity activity, final int icon, CharSequence title, CharSequence text,
                                 final int dismissType,
                                 final OnPopupClosedListener onPopupClosedListener) {
        showPopup(activity, icon, title, text, dismissType, onPopupClosedListener, null, null);

    }

    public static void showPopup(final Activity activity, final int icon, CharSequence title, CharSequence text,
                                 final int dismissType,
                                 final OnPopupClosedListener onPopupClosedListener, final CharSequence okText,
                                 final CharSequence dissmisText) {

        // Null texts fall back to the yes and no strings; they are used only by the yes/no branch,
        // so they have no effect on OK or auto-dismiss popups.
        final CharSequence yesText = okText == null ? activity.getText(R.string.yes) : okText;
        final CharSequence noText = dissmisText == null ? activity.getText(R.string.no) : dissmisText;

        try {

            final SpAlertDialog dialog = new SpAlertDialog(activity);
            // Not cancelable, so the back key cannot close the popup without one of the paths
            // below calling the listener; callers that block until onPopupClosed rely on that.
            dialog.setCancelable(false);
            dialog.setIcon(icon);
            dialog.setTitle(title);
            dialog.setMessage(text);
            // Buttons or auto dismiss, by the dismiss type.
            switch (dismissType) {
                case POPUP_DISMISS_BY_OK_BUTTON:
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface clickedDialog, int which) {
                            clickedDialog.dismiss();
                            if (onPopupClosedListener != null) {
                                onPopupClosedListener.onPopupClosed(POPUP_DISMISSED_BY_OK_BUTTON);
                            }
                        }
                    });
                    dialog.show();
                    break;
                case POPUP_DISMISS_AUTO_SHORT:
                case POPUP_DISMISS_AUTO_LONG:
                    // The timer starts from the first window focus rather than from show, so the
                    // popup stays up for the full delay once it is actually visible.
                    dialog.setOnMyGotFocusListener(new SpAlertDialog.GotFocusListener() {

                        @Override
                        public void onShown() {
                            final Runnable dismmiser = new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    if (onPopupClosedListener != null) {
                                        // Auto-dismiss, whether by timer or by tap, reports
                                        // POPUP_DISMISSED_BY_YES_BUTTON.
                                        onPopupClosedListener.onPopupClosed(POPUP_DISMISSED_BY_YES_BUTTON);
                                    }
                                }
                            };
                            final Handler dismissingHandler = new Handler(activity.getMainLooper());

                            dismissingHandler.postDelayed(dismmiser, dismissType);
                            // A tap anywhere on the dialog cancels the pending timer before
                            // running the dismisser directly, so the listener fires once rather
                            // than again when the delay ends.
                            dialog.getWindow().getDecorView().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissingHandler.removeCallbacks(dismmiser);
                                    dismmiser.run();
                                }
                            });
                        }
                    });
                    dialog.show();
                    break;

                case POPUP_DISMISS_BY_YES_NO_BUTTON:
                // Any dismiss type other than -1, 1500 and 3200, including 0 or other negatives,
                // gets yes and no buttons.
                default:

                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, yesText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface clickedDialog, int which) {
                            clickedDialog.dismiss();
                            if (onPopupClosedListener != null) {
                                onPopupClosedListener.onPopupClosed(POPUP_DISMISSED_BY_YES_BUTTON);
                            }
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, noText, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface clickedDialog, int which) {
                            clickedDialog.dismiss();
                            if (onPopupClosedListener != null) {
                                onPopupClosedListener.onPopupClosed(POPUP_DISMISSED_BY_NO_BUTTON);
                            }
                        }
                    });
                    dialog.show();
                    break;
            }
        } catch (WindowManager.BadTokenException e) {
            // The listener still receives POPUP_DISMISSED_BY_NO_BUTTON, so a caller waiting for
            // onPopupClosed is released even though nothing was shown.
            SpLog.w(TAG, "Caught a BadTokenException. Probably because the screen has died. Discarding.");
            if (onPopupClosedListener != null) {
                onPopupClosedListener.onPopupClosed(POPUP_DISMISSED_BY_NO_BUTTON);
            }
        }
    }

    /**
     * Creates a spinner dialog.
     */
    public static ProgressDialog createSpinnerDialog(Activity activity, CharSequence title, CharSequence text) {
        // Hands dialog construction to SpinnerDialogCreator, using the same intent-extra icon
        // lookup as showPopup.
        int icon = activity.getIntent().getIntExtra("KEY_PROGRESS_WINK_NORMAL_ID", R.drawable.icon_launcher);
        return SpinnerDialogCreator.createSpinnerDialog(icon, activity, title, text);
    }

    /**
     * Implemented by callers that need to learn when and how a popup closed;
     * LmsServerMessagesListener uses it to release a waiting thread.
     */
    public static interface OnPopupClosedListener {
        /**
         * Called when the popup is closed. You can check which button was pushed to close the popup.
         *
         * @param dismissedWhichButton Which button did user push to close the popup. Options include (not inclusive):
         *                             {@link PopupsCreator#POPUP_DISMISSED_BY_OK_BUTTON},
         *                             {@link PopupsCreator#POPUP_DISMISSED_BY_YES_BUTTON}, {@link PopupsCreator
         *                             #POPUP_DISMISSED_BY_NO_BUTTON}.
         */
        public void onPopupClosed(int dismissedWhichButton);
    }
}
