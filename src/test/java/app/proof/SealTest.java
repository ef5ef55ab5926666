/*
 * Tests sealing files that arrive through the picker (request code 3) or through share intents,
 * and cancelling while sealing. Each delivery opens one seal screen for any number of files, and
 * seal_now seals them all. The tests count records with status "sealed".
 */
package app.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SealTest extends AppHarness {

    /**
     * Counts only records with status "sealed"; local or other statuses are left out.
     */
    private int sealed() {
        int n = 0;
        for (SealRecord r : activity.store.copyItems()) if ("sealed".equals(r.status)) n++;
        return n;
    }

    @Test
    public void pickedFilesAreSealedEachAndAnEmptyPickIsRefused() throws Exception {
        start(true);
        // A result with neither data nor clip data opens no screen.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(0, activity.screenStack.size());

        // Two files come in one ClipData with an empty label, and a single screen opens for both.
        ClipData clip = ClipData.newRawUri("", write("a.txt", "alpha"));
        clip.addItem(new ClipData.Item(write("b.txt", "beta")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        activity.onActivityResult(3, Activity.RESULT_OK, picked);
        idle();
        assertEquals(1, activity.screenStack.size());
        // The label is entered with surrounding spaces and a line break, and each record stores it
        // as "Contract draft".
        findInput(activity.rootLayout).setText("  Contract\ndraft ");
        click(R.string.seal_now);
        await(() -> shows(R.string.seal_done_t));
        assertEquals(2, sealed());
        for (SealRecord r : activity.store.copyItems()) assertEquals("Contract draft", r.label);
    }

    @Test
    public void aCancelConfirmedWhileSealingLeavesNoProof() throws Exception {
        start(true);
        // A task waiting on the latch holds ANCHOR_EXECUTOR, so the cancel is confirmed while
        // sealing is held up.
        CountDownLatch hold = new CountDownLatch(1);
        MainActivity.ANCHOR_EXECUTOR.execute(() -> {
            try { hold.await(); } catch (InterruptedException ignored) { }
        });
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(write("a.txt", "alpha")));
        idle();
        click(R.string.seal_now);
        click(R.string.seal_cancel);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        hold.countDown();
        // Waiting on an empty task's future lets the executor get past the released task; idle
        // then runs whatever it posted to the main thread before the store is checked.
        MainActivity.ANCHOR_EXECUTOR.submit(() -> { }).get();
        idle();
        assertTrue(activity.store.copyItems().isEmpty());
    }

    @Test
    public void sharedFilesAreSealed() throws Exception {
        start(true);
        // A single file is shared with ACTION_SEND through onNewIntent; after sealing, the proof
        // screen shows.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, write("one.txt", "one"));
        activity.onNewIntent(send);
        idle();
        click(R.string.seal_now);
        await(() -> sealed() == 1 && shows(R.string.proof_title));

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(write("two.txt", "two"));
        uris.add(write("three.txt", "three"));
        // Two more files come with ACTION_SEND_MULTIPLE, so three records are sealed in the end
        // and the done screen shows.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        idle();
        click(R.string.seal_now);
        await(() -> sealed() == 3 && shows(R.string.seal_done_t));
    }
}
