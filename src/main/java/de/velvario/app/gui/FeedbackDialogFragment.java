/*
 * Shows a feedback dialog whose items come from the feedback_options array. The first item starts
 * the rating intent built by FeedbackIntentCreator and then reports that intent as used; any other
 * item cancels the dialog. The creator and its intent are built once each time the dialog is
 * created, and the click handler uses those same objects.
 */
package de.velvario.app.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.velvario.app.R;
import de.velvario.app.gui.utils.FeedbackIntentCreator;
import de.velvario.app.gui.utils.SettingsUtils;

public class FeedbackDialogFragment extends DialogFragment{


    public static FeedbackDialogFragment newInstance() {
        return new FeedbackDialogFragment();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Given the app's preferences file name; the same instance later receives
        // signalIntentUsed, so the launch and its bookkeeping stay paired.
        final FeedbackIntentCreator feedbackIntentCreator = new FeedbackIntentCreator(getActivity(), SettingsUtils.PREFERENCES_FILE_NAME);
        final Intent ratingIntent = feedbackIntentCreator.createRatingIntent();
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.activity_feedback_title))
                .setItems(R.array.feedback_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case 0:
                                getActivity().startActivity(ratingIntent);
                                // Called only after startActivity returns, so a launch that throws
                                // is not recorded as used.
                                feedbackIntentCreator.signalIntentUsed();
                                break;
                            case 1:
                                dialog.cancel();
                                break;
                            default:
                                dialog.cancel();
                        }
                    }
                });

        return dialogBuilder.create();

    }
}
