/*
 * Tests the settings screen: a server address is normalised on save, a chosen language rebuilds
 * the screens, and a backup is written and then read back into an emptied store. Each test starts
 * the activity and reaches the setting by clicking its label, then answers the dialog or returns a
 * file through onActivityResult. Results are checked in the store, the shown text or the latest
 * toast.
 */
package app.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ch.galmerio.hcproof.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHarness {

    @Test
    public void aServerAddressWithoutSchemeIsSavedAsHttps() {
        start(true);
        click(R.string.tab_settings);
        click(R.string.set_server);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Surrounding spaces are trimmed and a missing scheme becomes https; the settings row
        // shows the address without it.
        findInput(dialog.getWindow().getDecorView()).setText(" proof.example:8443 ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://proof.example:8443", activity.store.getServerUrl());
        assertTrue(shows("proof.example:8443"));
    }

    @Test
    public void aChosenLanguageRebuildsTheScreensInIt() {
        server.stop();
        start(true);
        click(R.string.tab_settings);
        click(R.string.set_language);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        // The reference is taken again from the controller, since the language change may replace
        // the activity instance.
        activity = controller.get();
        // Item 2 of the language list is stored as "de".
        assertEquals("de", activity.store.prefs.getString("lang", ""));
        assertTrue(shows("Einstellungen"));
        assertTrue(shows("Versiegle deine Dateien"));
    }

    @Test
    public void aBackupRestoresAForgottenProofAndOtherFilesAreRefused() throws Exception {
        start(true);
        SealRecord r = seal(write("a.txt", "alpha"));
        // The backup goes to a file uri in the cache dir; request code 8 writes it and reports one
        // proof.
        Uri backup = Uri.fromFile(new File(activity.getCacheDir(), "backup.json"));
        activity.onActivityResult(8, Activity.RESULT_OK, new Intent().setData(backup));
        await(() -> activity.getString(R.string.backup_saved, "1").equals(ShadowToast.getTextOfLatestToast()));

        // The activity is destroyed, everything under filesDir is deleted with children before
        // parents (reverse path order), and ProofStore.instance is cleared, so the next start
        // begins with an empty store.
        controller.pause().stop().destroy();
        try (Stream<Path> files = Files.walk(activity.getFilesDir().toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        ProofStore.instance = null;
        start(true);
        assertNull(activity.store.findById(r.hash));
        // A directory named proofs.json.tmp makes the import (request code 9) fail with err_backup
        // and leaves the proof absent.
        File blocked = new File(activity.getFilesDir(), "proofs.json.tmp");
        assertTrue(blocked.mkdirs());
        activity.onActivityResult(9, Activity.RESULT_OK, new Intent().setData(backup));
        await(() -> activity.getString(R.string.err_backup).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.store.findById(r.hash));
        assertTrue(blocked.delete());
        // Once that directory is gone, the same backup imports one proof, and it comes back as
        // "sealed".
        activity.onActivityResult(9, Activity.RESULT_OK, new Intent().setData(backup));
        await(() -> activity.getString(R.string.backup_imported, "1").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("sealed", activity.store.findById(r.hash).status);

        // A JSON file with an empty items list is refused as a backup.
        activity.onActivityResult(9, Activity.RESULT_OK, new Intent().setData(write("notes.json", "{\"items\":[]}")));
        await(() -> activity.getString(R.string.err_backup).equals(ShadowToast.getTextOfLatestToast()));
    }
}
