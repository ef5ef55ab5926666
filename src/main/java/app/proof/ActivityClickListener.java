/*
 * Turns a tap into one of nineteen MainActivity actions, chosen by the action code fixed when the
 * listener is built. Every case uses only the activity, its store and its UI helpers, and returns
 * right after. Case 0 is the only multi-step flow. It pushes a new screen, wires a DeferredAction
 * to the top screen's tap hook, seeds a DomainPanel from the stored "identity" JSON, and then
 * queues an IdentityTask on IO_EXECUTOR to load fresh data. The document pickers (export, import,
 * folder) differ only in intent and request code: 8, 9 and 4.
 */
package app.proof;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ActivityClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Codes 0 to 18 each have their own case. Any other value falls
     * to default, which does the same document pick as case 12.
     */
    public final int action;
    public final MainActivity activity;

    public ActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }


    @Override
    public final void onClick(View view) {
        // Only case 0 assigns this. It stays null when no identity is stored or the stored text
        // fails to parse, and that null is what the panel receives.
        JsonObject trustedIdentity = null;
        switch (action) {
            case 0: {
                DomainPanel panel = new DomainPanel(activity);
                // One-slot array passed so buildScreenHeader can hand back a second result besides
                // the screen view. Slot 0 is read afterwards as the panel's content layout.
                LinearLayout[] panelBodyHolder = new LinearLayout[1];
                LinearLayout screenView = activity.buildScreen(activity.getString(R.string.id_title), panelBodyHolder, null);
                panel.content = panelBodyHolder[0];
                activity.pushScreen(screenView, null);
                // Read after pushScreen. The DeferredAction tap hook is attached only when a top
                // screen exists; a null result silently skips it.
                ItemHolder topScreen = activity.topScreen();
                if (topScreen != null) {
                    topScreen.onTap = new DeferredAction(panel, 0);
                }
                String identityJson = activity.store.prefs.getString("identity", null);
                if (identityJson != null) {
                    // A parse failure is swallowed, so a corrupt stored identity leaves the panel
                    // with a null identity instead of aborting the screen.
                    try {
                        trustedIdentity = ProofUtils.parseJsonObject(identityJson);
                    } catch (Exception ignored) {
                    }
                }
                panel.identity = trustedIdentity;
                // The form is built from stored data before the IdentityTask is queued. The task
                // then runs on IO_EXECUTOR, not inline in this click handler.
                panel.buildForm();
                ApiClient apiClient = activity.store.newApiClient();
                IdentityTask loadTask = new IdentityTask(panel, apiClient, 0);
                MainActivity.IO_EXECUTOR.execute(loadTask);
                return;
            }
            case 1: {
                activity.showLanguageDialog();
                return;
            }
            case 2: {
                // The field is prefilled with the current server URL, with a fixed example address
                // as the other text argument. The same EditText goes to ShareOptionListener mode 2
                // on the save button, which is where the typed address is read back.
                EditText addressInput = activity.createInput(activity.store.getServerUrl(), "https://app.proofnode.example", 17);
                FrameLayout urlContainer = new FrameLayout(activity);
                // Padding is converted through ui.dp, so the field sits 22 dp in from both sides
                // and 8 dp below the dialog message, with no bottom padding.
                urlContainer.setPadding(activity.ui.dp(22.0F), activity.ui.dp(8.0F), activity.ui.dp(22.0F), 0);
                urlContainer.addView(addressInput);
                new AlertDialog.Builder(activity).setTitle(R.string.set_server).setMessage(R.string.set_server_msg).setView(urlContainer).setPositiveButton(R.string.save, new ShareOptionListener(activity, addressInput, 2)).setNegativeButton(R.string.cancel, null).show();
                return;
            }
            case 3: {
                Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                createIntent.addCategory(Intent.CATEGORY_OPENABLE);
                createIntent.setType("application/json");
                // Locale.ROOT keeps the date pattern independent of the device locale. The
                // suggested name is HC-Proof-backup-, then the yyyy-MM-dd date of the tap, then
                // .json.
                createIntent.putExtra(Intent.EXTRA_TITLE, "HC-Proof-backup-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".json");
                // Request code 8 tells this export result apart from the import picker (9) and the
                // folder picker (4) started below.
                activity.startPicker(createIntent, 8);
                return;
            }
            case 4: {
                Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                openIntent.addCategory(Intent.CATEGORY_OPENABLE);
                openIntent.setType("*/*");
                activity.startPicker(openIntent, 9);
                return;
            }
            case 5: {
                // Opens the server's root page in an external handler by appending "/" to the
                // stored server URL. Case 6 does the same with "/privacy".
                activity.openExternalUrl(activity.store.getServerUrl().concat("/"));
                return;
            }
            case 6: {
                activity.openExternalUrl(activity.store.getServerUrl().concat("/privacy"));
                return;
            }
            case 7: {
                activity.showOnboarding(0);
                return;
            }
            case 8: {
                activity.showTab(3);
                return;
            }
            case 9: {
                activity.capturePhoto(false);
                return;
            }
            case 10: {
                activity.capturePhoto(true);
                return;
            }
            case 11: {
                activity.startRecording();
                return;
            }
            case 12: {
                activity.pickDocument(3, true);
                return;
            }
            case 13: {
                // Asks for a whole document tree rather than a single file, under request code 4.
                Intent treeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                activity.startPicker(treeIntent, 4);
                return;
            }
            case 14: {
                activity.showTab(2);
                return;
            }
            case 15: {
                activity.popScreen();
                return;
            }
            case 16: {
                activity.showTab(1);
                return;
            }
            case 17: {
                activity.showLanguageDialog();
                return;
            }
            case 18: {
                // Marks onboarding done. The root layout is then emptied and tabBar dropped before
                // showTab(0), so none of the onboarding views or the old bar reference remain.
                // OptionClickListener's last onboarding page uses the same sequence.
                activity.store.prefs.edit().putBoolean("onboarded", true).apply();
                activity.rootLayout.removeAllViews();
                activity.tabBar = null;
                activity.showTab(0);
                return;
            }
            // Any unlisted code lands here and behaves exactly like case 12.
            default: {
                activity.pickDocument(3, true);
                return;
            }
        }
    }
}
