/*
 * Handles dialog button taps. mode picks both the action and the type that target is cast to. Mode
 * 0 treats target as MainActivity and which as an index into LANGUAGE_CODES; any other mode treats
 * it as a SealController.
 */
package app.proof;

import android.content.DialogInterface;

import ch.galmerio.hcproof.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public DialogClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) target;
                dialog.dismiss();
                ProofStore proofStore = mainActivity.store;
                // which is used directly as an index, so the dialog's choice order must match
                // LANGUAGE_CODES; the second item stores LANGUAGE_CODES[1].
                String selectedLanguageCode = MainActivity.LANGUAGE_CODES[which];
                // commit writes synchronously, so the chosen language is saved before recreate
                // rebuilds the activity.
                proofStore.prefs.edit().putString("lang", selectedLanguageCode).commit();
                mainActivity.recreate();
                return;
            }
            default: {
                SealController controller = (SealController) target;
                // started is set before popTo returns the UI to the seal action.
                controller.started.set(true);
                controller.activity.popTo(controller.sealAction);
                return;
            }
        }
    }
}
