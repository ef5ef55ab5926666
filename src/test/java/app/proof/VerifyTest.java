package app.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ch.galmerio.hcproof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest extends AppHarness {

    @Test
    public void aSealedFileVerifiesExactAndAnUnsealedOneNone() throws Exception {
        start(true);
        Uri sealed = write("a.txt", "alpha");
        seal(sealed);
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(sealed));
        await(() -> shows(R.string.v_exact_t) && shows(R.string.chk_sig_ok) && shows(R.string.chk_msg_ok));

        activity.onBackPressed();
        idle();
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(write("b.txt", "never sealed")));
        await(() -> shows(R.string.v_none_t));
    }

    @Test
    public void aFolderWithOneSealedFileVerifiesSome() throws Exception {
        start(true);
        seal(write("folder/a.txt", "alpha"));
        write("folder/b.txt", "beta");
        activity.onActivityResult(6, Activity.RESULT_OK, new Intent().setData(FolderProvider.tree("folder")));
        await(() -> shows(R.string.fold_some_t));
    }

    @Test
    public void proofLinksOpenTheProofAndOtherTextIsRefused() throws Exception {
        start(true);
        SealRecord r = seal(write("a.txt", "alpha"));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://localhost:" + server.port() + "/v/" + r.hash)));
        idle();
        assertEquals(1, activity.screenStack.size());
        assertTrue(shows(R.string.proof_title));

        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://localhost/v/xyz"));
        idle();
        assertEquals(activity.getString(R.string.err_nothing_to_seal), ShadowToast.getTextOfLatestToast());
    }
}
