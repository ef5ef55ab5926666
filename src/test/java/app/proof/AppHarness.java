package app.proof;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import proofstub.AndroidKeyStoreStandIn;
import proofstub.ProofServer;

/** Starts the proof server stand-in and MainActivity pointed at it, as the README's example does. */
public abstract class AppHarness {
    protected ProofServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = newServer(0, 60_000);
        ProofStore.instance = null;
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("hcproof", 0).edit()
                .putString("server", "http://localhost:" + server.port()).commit();
    }

    /** The server stand-in on this port, anchoring what has waited anchorDelayMs when a look-up comes in. */
    protected ProofServer newServer(int port, long anchorDelayMs) throws Exception {
        return new ProofServer(port, wellKnownOrigin(), "casper-test", "https://explorer.test/tx/%s", anchorDelayMs);
    }

    /** Where the server stand-in fetches a domain's well-known file. */
    protected String wellKnownOrigin() {
        return "https://%s";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity start(boolean onboarded) {
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("hcproof", 0).edit().putBoolean("onboarded", onboarded).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        // While the server is online, the settings tab's network dot pulses without end, and
        // Robolectric would run its frames for ever; there frames run only as the clock moves on.
        boolean pulsing = activity != null && activity.networkContainer != null && activity.networkContainer.isAttachedToWindow()
                && activity.store.prefs.getString("stats", "").contains("\"online\":true");
        ShadowChoreographer.setPaused(pulsing);
        if (pulsing) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        else shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work finish and its posts run, until the condition holds (10 s at most). */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached; shown: " + texts(activity.rootLayout));
    }

    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                TextView t = findText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " | ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    protected static EditText findInput(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findInput(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    protected boolean shows(String text) {
        return findText(activity.rootLayout, text) != null;
    }

    protected boolean shows(int res) {
        return shows(activity.getString(res));
    }

    /** Clicks the nearest clickable view around the text shown for res. */
    protected void click(int res) {
        click(activity.getString(res));
    }

    protected void click(String text) {
        View v = findText(activity.rootLayout, text);
        if (v == null) throw new AssertionError("not shown: " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** A file in the cache dir, as a picker hands it over. */
    protected Uri write(String name, String text) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(f);
    }

    /** Seals the file through the document picker's return and closes the seal screen. */
    protected SealRecord seal(Uri uri) throws Exception {
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        click(R.string.seal_now);
        await(() -> !activity.store.copyItems().isEmpty() && "sealed".equals(activity.store.copyItems().get(0).status));
        while (!activity.screenStack.isEmpty()) {
            activity.onBackPressed();
            idle();
        }
        return activity.store.copyItems().get(0);
    }
}
