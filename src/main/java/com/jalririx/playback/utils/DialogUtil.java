/*
 * Builds and shows three kinds of alert dialog: text entry, confirm/cancel and a plain message.
 * The first two report button presses through OnActionInterface, passing the typed text or null.
 * The message dialog has no callback and only dismisses itself.
 */
package com.jalririx.playback.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.jalririx.playback.R;

public class DialogUtil
{
    /**
     * Builds and shows the dialog on the calling thread, unlike messageDialog.
     */
    public static void textInputDialog(final Activity activity, String title, String positiveText, String negativeText, final OnActionInterface inputActionInterface)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.TextInputDialog);
        builder.setTitle(title);

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The text is read when OK is pressed, not when the dialog opens, so it holds
                // everything typed; an untouched field yields an empty string.
                String inputText = input.getText().toString();
                inputActionInterface.onOK(dialogInterface, inputText);
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The dialog is cancelled before the callback runs, so it is already closed even
                // if onCancel throws.
                dialogInterface.cancel();
                inputActionInterface.onCancel();
            }
        });

        builder.show();
    }

    public static void confirmationDialog(final Activity activity, String title, String message, final String okButtonText,
                                          String cancelButtonText, final OnActionInterface dialogAction)
    {
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity,  R.style.MyAlertDialogStyle).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, okButtonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This dialog has no text field, so null is passed as the input text, and
                // implementations must accept null.
                dialogAction.onOK(dialog, null);
            }
        });
        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, cancelButtonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialogAction.onCancel();
            }
        });
        alertDialog.show();
    }

    public static void messageDialog(final Activity activity, final String title, final String message, final String okButtonText)
    {
        // Posting through runOnUiThread lets this be called from a background thread; when the
        // caller is already on the UI thread, the runnable runs at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity, R.style.MyAlertDialogStyle).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, okButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * onOK receives the dialog and the typed text, or null when the dialog has no field; onCancel
     * fires after the dialog has been closed.
     */
    public interface OnActionInterface
    {
        void onOK(DialogInterface dialogInterface, String inputText);

        void onCancel();
    }
}
