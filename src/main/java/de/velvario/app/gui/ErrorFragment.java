/*
 * Shows an error message in an alert dialog that closes on an outside touch. createInstance stores
 * the message in the fragment arguments, and onCreateDialog reads it back, using a fixed text when
 * none is present.
 */
package de.velvario.app.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorFragment extends DialogFragment {

    public static ErrorFragment createInstance(String message) {
        // Passing the text through the arguments Bundle keeps it when the system recreates the
        // fragment.
        Bundle args = new Bundle();
        args.putString("error", message);
        ErrorFragment frag = new ErrorFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("error");
        if(message == null) message = "Unbekannter Fehler";

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }




}
