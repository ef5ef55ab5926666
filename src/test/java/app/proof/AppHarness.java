package app.proof;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.galmerio.hcproof.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        server = new ProofServer(0, "http");
        ProofStore.instance = null;
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("hcproof", 0).edit()
                .putString("server", "http://localhost:" + server.port()).commit();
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
        shadowOf(Looper.getMainLooper()).idle();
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
}
