/*
 * Builds two dialogs in the app's dialog theme: a message with a single positive button, and a
 * prompt whose typed text is handed to a callback when OK is pressed.
 */
package talvavio.com.romanbattles;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import talvavio.com.romanbattles.model.GeneralCallback;

public class UiHelper {

    static public void showMessageDialogWithCallbackWithPOSCallback(Context context, boolean isCancelable, String msg, String positiveButtonText, DialogInterface.OnClickListener positiveButtonOnClickListener) {
        // A null listener is replaced by a no-op one, so the button only closes the dialog.
        if (positiveButtonOnClickListener==null){
            positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            };
        }
        new AlertDialog.Builder(context, R.style.MyDialogTheme)
                .setMessage(msg)
                .setCancelable(isCancelable)
                .setPositiveButton(positiveButtonText, positiveButtonOnClickListener).show();
    }

    static  public void showMessageWithName(Context context, String message,final GeneralCallback<String> callback){
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MyDialogTheme);
        builder.setTitle(message);

        // Set up the input
        final EditText input = new EditText(context);
        // Colors the typed text with the primary color so it stays readable on the themed dialog
        // background.
        input.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback gets the raw text, which may be empty, and it must be non-null
                // because it is called without a check. It is never called on Cancel.
                callback.onResponse(input.getText().toString());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

}
