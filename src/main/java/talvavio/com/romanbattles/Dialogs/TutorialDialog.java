/*
 * Builds a themed alert dialog that shows the tutorial title and text, with one OK button whose
 * null listener just lets the dialog close.
 */
package talvavio.com.romanbattles.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import talvavio.com.romanbattles.R;

/**
 * How the game is played, in a scrolling text.
 */
public class TutorialDialog extends DialogFragment {

    /**
     * A plain factory: the fragment takes no arguments, so no bundle is set.
     */
    public static TutorialDialog newInstance() {
        return new TutorialDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
                .setTitle(R.string.tutorial_title)
                .setMessage(R.string.tutorial_text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
