/*
 * Tests the proof list and detail screens: opening a sealed proof, its QR dialog, sharing its PDF
 * certificate, the preview of a sealed PDF, anchoring through the refresh loop with leaf and
 * Merkle checks, versions chained by prevHash, and sending proofs that stayed local. Tests that
 * need another server behaviour stop the harness's server and create a new one on the same port
 * with newServer, so the address the app already holds still reaches it. PdfDocument and
 * PdfRenderer are replaced by the classes named in @Config.
 */
package app.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.galmerio.hcproof.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.InflaterInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import proofstub.PdfDocumentStandIn;
import proofstub.PdfRendererStandIn;
import proofstub.ProofServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfDocumentStandIn.class, PdfRendererStandIn.class, PdfRendererStandIn.PageStandIn.class})
public class ProofsTest extends AppHarness {

    // Goes to the proofs tab, taps the entry with that name and expects exactly one screen on the
    // stack.
    private void openFromList(String name) {
        click(R.string.tab_proofs);
        click(name);
        assertEquals(1, activity.screenStack.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aProofOpensFromTheListWithItsQrCodeAndACertificateToShare() throws Exception {
        start(true);
        seal(write("a.txt", "alpha"));
        openFromList("a.txt");

        // The QR dialog is recognised by its title and then dismissed, so the next latest dialog
        // can be told apart from it.
        click(R.string.act_qr);
        AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.scan_to_verify), shadowOf(qr).getTitle().toString());
        qr.dismiss();

        click(R.string.act_certificate);
        // The certificate dialog may come later, so the test waits until the latest dialog is no
        // longer the QR one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != qr);
        // Item 1 leads to a share chooser that wraps the send intent in EXTRA_INTENT, and that
        // intent carries the PDF uri in EXTRA_STREAM.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri pdf = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(pdf)) {
            byte[] bytes = in.readAllBytes();
            // ISO-8859-1 maps each byte to one char, so offsets found in text are also offsets
            // into bytes.
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            assertTrue(text.startsWith("%PDF"));
            // The page image (595 x 842) has the title and the rows written in its upper left part.
            int start = text.indexOf("stream\n", text.indexOf("/Subtype /Image")) + 7;
            // The inflated data is raw RGB at 3 bytes per pixel with rows 595 pixels wide.
            byte[] rgb = new InflaterInputStream(new ByteArrayInputStream(bytes, start, text.indexOf("\nendstream", start) - start)).readAllBytes();
            int ink = 0;
            // Counts pixels in the top-left 400 x 600 area whose red byte is not 0xFF; pixel (x 0,
            // y 1) is at index (1*595+0)*3 = 1785.
            for (int y = 0; y < 600; y++) for (int x = 0; x < 400; x++) if (rgb[(y * 595 + x) * 3] != (byte) 0xFF) ink++;
            assertTrue(ink > 1000);
        }
    }

    // Walks the view tree depth first and stops at the first ImageView holding a BitmapDrawable.
    private static boolean showsPicture(View v) {
        if (v instanceof ImageView) return ((ImageView) v).getDrawable() instanceof BitmapDrawable;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (showsPicture(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    @Test
    public void aSealedPdfShowsAPreview() throws Exception {
        start(true);
        // A minimal one-page PDF with a 200 x 300 MediaBox is enough for the preview to appear.
        seal(write("doc.pdf", "%PDF-1.4\n1 0 obj\n<< /Type /Page /MediaBox [0 0 200 300] >>\nendobj\n%%EOF\n"));
        openFromList("doc.pdf");
        await(() -> showsPicture(activity.rootLayout));
    }

    @Test
    public void aRefreshAnchorsASealedProofAndItsLeafAndMerkleChecksPass() throws Exception {
        int port = server.port();
        server.stop();
        server = newServer(port, 500);
        start(true);
        Uri file = write("a.txt", "alpha");
        SealRecord r = seal(file);
        // 600 ms of wall-clock time pass, more than the 500 given to newServer, before the looper
        // is driven.
        Thread.sleep(600);
        // The refresh loop polls every 4 s while proofs are pending, but it may still be on the
        // 15 s wait it took while nothing was stored yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The record is looked up by hash until its status is "anchored".
        await(() -> "anchored".equals(activity.store.findById(r.hash).status));

        openFromList("a.txt");
        await(() -> shows(R.string.chk_leaf_ok) && shows(R.string.chk_merkle_ok) && shows(R.string.act_open_tx));
        // The proof screen's timeline shows block "1".
        assertTrue(shows(activity.getString(R.string.tl_block, "1")));
        activity.popAllScreens();
        assertTrue(shows(activity.getString(R.string.proofs_count, "1", "1")));

        // Request code 5 with the original file opens the verification, which must report an exact
        // match and both checks.
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(file));
        await(() -> shows(R.string.v_exact_t) && shows(R.string.chk_leaf_ok) && shows(R.string.chk_merkle_ok));
    }

    @Test
    public void aNewVersionIsSealedOnTopAndTheOlderOneShowsIt() throws Exception {
        start(true);
        seal(write("a.txt", "alpha"));
        openFromList("a.txt");
        click(R.string.act_new_version);
        // Request code 10 picks the new version's file; after sealing, the newest record is at
        // index 0 and its prevHash is the older record's hash.
        activity.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(write("a2.txt", "alpha 2")));
        idle();
        click(R.string.seal_now);
        await(() -> activity.store.copyItems().size() == 2 && "sealed".equals(activity.store.copyItems().get(0).status));
        assertEquals(activity.store.copyItems().get(1).hash, activity.store.copyItems().get(0).prevHash);

        activity.popAllScreens();
        activity.showTab(0);
        openFromList("a.txt");
        // The older proof names its newer version, "2".
        await(() -> shows(R.string.ver_newer_t) && shows(activity.getString(R.string.ver_title, "2")));

        // The server is replaced again on the same port.
        int port = server.port();
        server.stop();
        server = newServer(port, 60_000); // a server that holds none of the earlier versions
        activity.popAllScreens();
        openFromList("a2.txt");
        click(R.string.act_new_version);
        activity.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(write("a3.txt", "alpha 3")));
        idle();
        click(R.string.seal_now);
        // Sealing a third version on top of a2 then ends in err_prev.
        await(() -> shows(R.string.err_prev));
    }

    // Returns the first record with that name, or null once it has been removed.
    private SealRecord named(String name) {
        for (SealRecord r : activity.store.copyItems()) if (name.equals(r.name)) return r;
        return null;
    }

    @Test
    public void unsentProofsAreSentOnRequestAndOneTheServerRefusesIsForgotten() throws Exception {
        start(true);
        int port = server.port();
        // With the server down, both picks (request code 3) seal locally, and the send-now action
        // stays offered.
        server.stop();
        for (String name : new String[]{"a.txt", "b.txt"}) {
            activity.popAllScreens();
            activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(write(name, name)));
            idle();
            click(R.string.seal_now);
            await(() -> named(name) != null && shows(R.string.act_send_now));
        }
        assertEquals("local", named("a.txt").status);
        named("b.txt").capturedAt += 1000; // no longer the signed time, so the server refuses the signature

        server = newServer(port, 60_000);
        click(R.string.act_send_now);
        // 600 ms of looper time are run before waiting on the statuses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        await(() -> "sealed".equals(named("a.txt").status) && "rejected".equals(named("b.txt").status));

        activity.popAllScreens();
        activity.showTab(0);
        openFromList("b.txt");
        // Removing the rejected proof after confirming deletes its record and closes every screen.
        click(R.string.act_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(named("b.txt"));
        assertTrue(activity.screenStack.isEmpty());
    }
}
