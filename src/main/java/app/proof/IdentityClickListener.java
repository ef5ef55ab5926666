/*
 * Click handler for the identity screen. Mode 0 validates the entered name and domain, then queues
 * signing and registration on the IO executor. Any other mode queues an identity verification.
 * Both modes toast first and leave the network work to the queued task.
 */
package app.proof;

import android.view.View;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.util.Locale;

public final class IdentityClickListener implements View.OnClickListener {

    public final int mode;
    public final DomainPanel owner;

    public IdentityClickListener(DomainPanel owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0 -> {
                // Registration needs the device ID; without it only an error toast is shown.
                if (owner.deviceId == null) {
                    MainActivity activity = owner.activity;
                    activity.toast(activity.getString(
                            R.string.err_generic, "device key"));
                    return;
                }
                String name = owner.nameInput.getText().toString().trim();
                String dom = owner.domainInput.getText().toString()
                        .trim().toLowerCase(Locale.ROOT)
                        .replaceFirst("^https?://", "");
                int cut = dom.indexOf('/');
                String domain = cut >= 0 ? dom.substring(0, cut) : dom;
                MainActivity activity = owner.activity;
                // Counts code points, not chars, so a single character outside the Basic
                // Multilingual Plane counts as one and fails.
                if (name.codePointCount(0, name.length()) < 2) {
                    activity.toast(activity.getString(R.string.err_identity));
                } else if (domain.isEmpty() || domain.matches("^([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$")) {
                    ApiClient client = activity.store.newApiClient();
                    activity.toast(activity.getString(R.string.sending));
                    MainActivity.IO_EXECUTOR.execute(new SignAndSendTask(owner,
                            name, domain, client, 0));
                } else {
                    activity.toast(activity.getString(R.string.id_bad_domain));
                }
            }
            default -> {
                MainActivity activity = owner.activity;
                ApiClient client = activity.store.newApiClient();
                activity.toast(activity.getString(R.string.id_checking));
                MainActivity.IO_EXECUTOR.execute(new IdentityTask(owner,
                        client, 1));
            }
        }
    }
}
