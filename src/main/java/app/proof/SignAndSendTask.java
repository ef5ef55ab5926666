/*
 * Holds untyped arguments whose meaning depends on mode. Mode 0 signs an identity claim with the
 * device key on a worker thread, registers it, and posts the result or the error to the main
 * handler. Any other mode swaps an image into view, and because it touches views it must run on
 * the UI thread.
 */
package app.proof;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import ch.galmerio.hcproof.MainActivity;

public final class SignAndSendTask implements Runnable {

    public final int mode;

    public final Object owner;
    public final Object text;
    public final Object url;
    public final Object target;

    public SignAndSendTask(Object owner, Object text, Object url, Object target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
        this.url = url;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                DomainPanel owner = (DomainPanel) this.owner;
                String name = (String) text;
                String domain = (String) url;
                ApiClient client = (ApiClient) target;
                MainActivity activity = owner.activity;
                try {
                    DeviceKey dk = DeviceKey.getInstance();
                    long ts = System.currentTimeMillis();
                    // The same ts goes into both the signed text and the request, so the signed
                    // string can be rebuilt from the sent fields, for example
                    // hcp1-id|name|example.com|ts.
                    String msg = "hcp1-id|" + name + "|" + domain + "|" + ts;
                    String sig = ProofUtils.signMessage(dk, msg);
                    JsonObject res = client.registerIdentity(ProofUtils.toJwk(dk), name, domain, ts, sig);
                    activity.mainHandler.post(new ResultApplyRunnable(owner, res, 2));
                } catch (Exception e) {
                    activity.mainHandler.post(new ErrorDisplayRunnable(owner, e, 0));
                }
            }
            default -> {
                ((ImageView) owner).setImageBitmap((Bitmap) text);
                ((ImageView) url).setVisibility(View.GONE);
                ImageView warm = (ImageView) target;
                // The third view is optional; null skips showing it.
                if (warm != null) warm.setVisibility(View.VISIBLE);
            }
        }
    }
}
