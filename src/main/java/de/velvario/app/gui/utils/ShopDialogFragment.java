/*
 * Builds a simple info dialog whose title and message come from the fragment arguments set in
 * newInstance. Its one OK button dismisses it, and a touch outside cancels it.
 */
package de.velvario.app.gui.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.velvario.app.R;

public class ShopDialogFragment extends DialogFragment {

    private static final String CONTENT = "de.velvario.app.gui.utils.ShopDialogFragment.CONTENT";
    private static final String TITLE = "de.velvario.app.gui.utils.ShopDialogFragment.TITLE";

    public static ShopDialogFragment newInstance(final String title, final String content) {
        final ShopDialogFragment frag = new ShopDialogFragment();
        final Bundle args = new Bundle();
        args.putString(CONTENT, content);
        args.putString(TITLE, title);
        // Passing the texts as arguments rather than fields lets them survive when the system
        // recreates the fragment, since onCreateDialog reads them back from getArguments.
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final String content = getArguments().getString(CONTENT);
        final String title = getArguments().getString(TITLE);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.btn_info)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // This is the fragment's dismiss, so the fragment is removed along with
                        // its dialog.
                        dismiss();
                    }
                })
                .create();
        // Touching outside the dialog closes it without pressing OK.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
