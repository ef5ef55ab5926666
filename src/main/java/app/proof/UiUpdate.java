/*
 * Carries one of eleven steps selected by kind, mostly in pairs: a step doing blocking work posts
 * another UiUpdate with its result to the main handler. Kinds 0, 4, 9 and the default load a
 * bitmap, fetch a proof and its versions, poll status, or request stats. Kinds 1, 2, 3 and 8 apply
 * those results to the proof panel or the activity, and kinds 5 to 7 update the domain panel or
 * remove an overlay view. Failures in the fetching kinds are swallowed and passed on as null or
 * false.
 */
package app.proof;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.FrameLayout;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

public final class UiUpdate implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public UiUpdate(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ProofDetailPanel owner = (ProofDetailPanel) first;
                Uri uri = (Uri) second;
                // Kind 1 applies this bitmap only when it is non-null and the panel still has an
                // icon view.
                Bitmap bitmap = ProofUtils.loadThumbnail(owner.activity, uri, owner.record.mime, owner.record.name, 1200);
                owner.activity.mainHandler.post(new UiUpdate(owner, bitmap, 1));
                return;
            }
            case 1: {
                ProofDetailPanel owner = (ProofDetailPanel) first;
                Bitmap bitmap = (Bitmap) second;
                if (bitmap != null) {
                    if (owner.icon != null) owner.icon.setImageBitmap(bitmap);
                }
                return;
            }
            case 2: {
                ProofDetailPanel owner = (ProofDetailPanel) first;
                JsonObject json = (JsonObject) second;
                // Captured before any change, so the branches below know whether the panel was
                // opened for a locally stored record.
                boolean hadProof = owner.hasRecord;
                MainActivity activity = owner.activity;
                if (json != null) {
                    owner.proofBundle = json;
                    // Without a stored record, the record is filled from the server JSON, and size
                    // becomes -1 when the JSON has no numeric size.
                    if (!hadProof) {
                        owner.record.applyJson(json, null);
                        owner.record.mime = json.getStringOrNull("mime");
                        owner.record.size = json.get("size") instanceof Number ? json.getLong("size", 0L) : -1L;
                    } else {
                        // With a stored record, the store's refreshed copy replaces the panel's
                        // one whenever the store still holds it.
                        owner.record = activity.store.findById(owner.proofKey) != null ? activity.store.findById(owner.proofKey) : owner.record;
                    }
                } else if (!hadProof) {
                    // A failed fetch marks the panel as timed out only for a proof not stored
                    // locally; a stored record just renders what it has.
                    owner.timedOut = true;
                }
                owner.renderDetails();
                // A remote proof that is still pending is rechecked after 5 s, but only while the
                // panel's screen is on the stack.
                if (!hadProof && json != null && owner.record.isPending() && activity.screenStack.contains(owner.screen)) {
                    activity.mainHandler.postDelayed(new DelayedRefresh(owner, 0), 5000L);
                }
                if (owner.autoExport && owner.proofBundle != null) {
                    // Cleared before exporting, so a requested export happens once even when later
                    // fetches arrive.
                    owner.autoExport = false;
                    owner.exportCertificate();
                }
                return;
            }
            case 3: {
                ProofDetailPanel owner = (ProofDetailPanel) first;
                owner.versions = (JsonArray) second;
                // Clearing loaded here does not cause refetching, because versions is now non-null
                // and that alone blocks another request in kind 4.
                owner.loaded = false;
                owner.renderVersions();
                return;
            }
            case 4: {
                ProofDetailPanel owner = (ProofDetailPanel) first;
                ApiClient api = (ApiClient) second;
                String key = owner.proofKey;
                MainActivity activity = owner.activity;
                JsonObject json = null;
                try {
                    // A stored record is refreshed through refreshStatus and a remote one is fetched
                    // by key. Any exception leaves json null, which kind 2 treats as a failed
                    // fetch.
                    json = owner.hasRecord ? activity.uploader.refreshStatus(owner.record) : api.getProof(key);
                } catch (Exception ignored) {
                }
                activity.mainHandler.post(new UiUpdate(owner, json, 2));
                if (json != null && owner.versions == null && !owner.loaded) {
                    // Set before the request so overlapping runs do not fetch versions twice. It
                    // is reset on failure so a later run can retry.
                    owner.loaded = true;
                    try {
                        JsonArray versions = api.getVersions(key);
                        activity.mainHandler.post(new UiUpdate(owner, versions, 3));
                    } catch (Exception ignored) {
                        owner.loaded = false;
                    }
                }
                return;
            }
            case 5: {
                DomainPanel owner = (DomainPanel) first;
                MainActivity activity = owner.activity;
                // On a failed domain check, the saved identity is marked unverified and the badge
                // rebuilt before the message is shown.
                if (owner.identity != null) {
                    owner.identity.put("verified", Boolean.FALSE);
                    activity.store.saveIdentity(ProofUtils.toJson(owner.identity, false));
                    owner.buildBadge();
                }
                ApiException error = (ApiException) second;
                // The "domain_check" error code gets its own message; every other code uses the
                // general error text.
                activity.toast("domain_check".equals(error.errorCode) ? activity.getString(R.string.err_domain_check) : activity.errorMessage(error));
                return;
            }
            case 6: {
                DomainPanel owner = (DomainPanel) first;
                owner.deviceId = (String) second;
                owner.buildForm();
                return;
            }
            case 7:
                ((MainActivity) first).rootLayout.removeView((FrameLayout) second);
                return;
            case 8: {
                MainActivity owner = (MainActivity) first;
                JsonObject stats = (JsonObject) second;
                // A null stats object stores null, which clears the cached stats before the
                // network view refreshes.
                owner.store.prefs.edit().putString("stats", stats == null ? null : ProofUtils.toJson(stats, false)).apply();
                owner.refreshNetwork();
                return;
            }
            case 9: {
                String version = (String) second;
                MainActivity owner = (MainActivity) first;
                boolean available = false;
                try {
                    // Any polling exception counts as no update available.
                    available = owner.uploader.syncPending(version);
                } catch (Exception ignored) {
                }
                owner.mainHandler.post(new RefreshRunnable(owner, available));
                return;
            }
            default: {
                ApiClient api = (ApiClient) second;
                MainActivity owner = (MainActivity) first;
                JsonObject stats = null;
                try {
                    stats = api.request("GET", "/api/stats", null, 15000);
                } catch (Exception ignored) {
                }
                // A failed request posts null, which kind 8 turns into cleared stats.
                owner.mainHandler.post(new UiUpdate(owner, stats, 8));
            }
        }
    }
}
