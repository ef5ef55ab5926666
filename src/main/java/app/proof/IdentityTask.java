/*
 * Runs one of two identity jobs on a worker thread and reports every outcome by posting a runnable
 * to the activity's main handler, never touching views itself. Mode 0 derives an identifier from
 * the device key and fetches the identity stored under it. Any other mode asks the client to
 * verify the session's device ID.
 */
package app.proof;

import ch.galmerio.hcproof.MainActivity;

public final class IdentityTask implements Runnable {

    public final int mode;
    public final DomainPanel owner;
    public final ApiClient client;

    public IdentityTask(DomainPanel owner, ApiClient client, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.client = client;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                /* ----- identity status ----- */

                String id = null;
                try {
                    DeviceKey dk = DeviceKey.getInstance();
                    // Hex SHA-256 of the decoded X and Y coordinates, cut to 32 hex characters;
                    // any failure leaves id null.
                    id = Crypto.toHex(Crypto.sha256Concat(Crypto.base64UrlDecode(dk.publicKeyX), Crypto.base64UrlDecode(dk.publicKeyY))).substring(0, 32);
                } catch (Exception e) { /* ignore */ }
                MainActivity activity = owner.activity;
                // Posted even when id is null, and before any network call.
                activity.mainHandler.post(new UiUpdate(owner, id, 6));
                if (id != null) {
                    JsonObject ident = null;
                    try {
                        try {
                            ident = client.request("GET", "/api/identity/" + id,
                                    null, 20000);
                        } catch (ApiException notFound) {
                            // not_found leaves ident null. Other errors rethrown here reach the
                            // outer catch, so every failure also ends as null.
                            if (!"not_found".equals(notFound.errorCode)) throw notFound;
                        }
                    } catch (Exception e) { /* ignore network errors */ }
                    activity.mainHandler.post(new ResultApplyRunnable(owner, ident, 1));
                }
            }
            default -> {
                MainActivity activity = owner.activity;
                try {
                    JsonObject res = client.verifyIdentity(owner.deviceId);
                    activity.mainHandler.post(new ResultApplyRunnable(owner, res, 0));
                } catch (ApiException apiErr) {
                    // API errors and other exceptions are posted to different runnables with
                    // different modes.
                    activity.mainHandler.post(new UiUpdate(owner, apiErr, 5));
                } catch (Exception e) {
                    activity.mainHandler.post(new ErrorDisplayRunnable(owner, e, 1));
                }
            }
        }
    }
}
