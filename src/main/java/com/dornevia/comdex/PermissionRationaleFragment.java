package com.dornevia.comdex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Explains why a permission or setting is needed before it is asked for. The message is the given
 * text; the positive button answers onRequestPermission and the negative one
 * onCancelRequestPermission, both with the given request code.
 */
public class PermissionRationaleFragment extends DialogFragment {

    private static final String ARG_TEXT_RES_ID = "text_res_id";
    private static final String ARG_REQUEST_CODE = "request_code";

    private PermissionDialogListener listener;

    public interface PermissionDialogListener {
        void onRequestPermission(int requestCode);

        void onCancelRequestPermission(int requestCode);
    }

    public static PermissionRationaleFragment getInstance(int textResId, int requestCode) {
        PermissionRationaleFragment fragment = new PermissionRationaleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT_RES_ID, textResId);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PermissionDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int requestCode = getArguments().getInt(ARG_REQUEST_CODE);
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(ARG_TEXT_RES_ID))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onRequestPermission(requestCode);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancelRequestPermission(requestCode);
                        }
                    }
                })
                .create();
    }
}
