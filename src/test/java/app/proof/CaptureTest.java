/*
 * Drives the photo, video and audio capture flows of the activity under Robolectric, with
 * MediaProvider registered in place of MediaStore. Each test writes bytes to the capture's output
 * uri itself, as the camera or recorder would. It then returns the result through onActivityResult
 * or the stop control and waits until the store's first item reaches "sealed" with the expected
 * mime type. A cancelled video or a too short recording must leave no screen open, and the
 * cancelled video must also leave no media file behind.
 */
package app.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import ch.galmerio.hcproof.R;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends AppHarness {

    /**
     * Writes the text's bytes in the platform charset through the activity's resolver, so the
     * capture has content before its result arrives; try-with-resources closes the stream before
     * anything reads the file.
     */
    private void fill(Uri uri, String text) throws Exception {
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(text.getBytes());
        }
    }

    /**
     * Only item 0 is checked, and in these tests it is the single capture that gets sealed; the
     * mime check runs once the status is "sealed".
     */
    private void awaitSealed(String mime) throws InterruptedException {
        await(() -> !activity.store.copyItems().isEmpty() && "sealed".equals(activity.store.copyItems().get(0).status));
        assertEquals(mime, activity.store.copyItems().get(0).mime);
    }

    @Test
    public void aPhotoIsSealedOnReturnAndACancelledVideoIsDropped() throws Exception {
        // Registered before start so that the output entry the capture inserts gets a file under
        // the cache dir.
        MediaProvider.register();
        start(true);
        click(R.string.src_video);
        // The output uri comes from the intent the activity started for a result, and names the
        // MediaStore entry the camera would fill.
        Uri video = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        fill(video, "frames");
        // Request code 2 comes back cancelled: no screen may open, and the file of entry 1 (the
        // first id MediaProvider hands out) must have been deleted although it was written to.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, activity.screenStack.size());
        assertFalse(new java.io.File(activity.getCacheDir(), "media-1").exists());

        click(R.string.src_photo);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        fill(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "pixels");
        // Request code 1 succeeds with a null data intent, so the photo can only be read from the
        // output uri.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        awaitSealed("image/jpeg");
    }

    /**
     * The stop control is found by content description, not by visible text; the first match is
     * clicked and the main looper is idled so the stop handling runs.
     */
    private void stop() {
        ArrayList<View> found = new ArrayList<>();
        activity.rootLayout.findViewsWithText(found, activity.getString(R.string.rec_stop), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
    }

    @Test
    public void aRecordingIsSealedWhenStoppedAndATooShortOneIsNot() throws Exception {
        MediaProvider.register();
        // RECORD_AUDIO is granted up front, so the audio click opens the recording screen
        // directly, which the stack size of 1 confirms.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start(true);
        click(R.string.src_audio);
        assertEquals(1, activity.screenStack.size());
        // Stopping at once gives the rec_too_short toast and closes the screen without a proof.
        stop();
        assertEquals(activity.getString(R.string.rec_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.screenStack.size());

        click(R.string.src_audio);
        fill(activity.recorderController.outputUri, "sound");
        // The recording gets content first and 2 s of looper time, which is long enough to be
        // sealed when stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        stop();
        awaitSealed("audio/mp4");
    }
}
