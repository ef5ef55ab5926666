/*
 * Checks the first start and the recovery of a damaged index. Onboarding runs through three pages
 * before the tab bar appears, and back presses close an overlay screen first and then return to
 * the first tab. An index file that cannot be parsed is kept byte for byte as
 * proofs.json.unreadable once the next proof is saved.
 */
package app.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.galmerio.hcproof.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void onboardingLeadsToTheTabsAndOverlaysCloseOnBack() {
        start(false);
        assertTrue(shows(R.string.ob1_t));
        // No tab bar exists while onboarding is shown.
        assertNull(activity.tabBar);
        click(R.string.ob_next);
        assertTrue(shows(R.string.ob2_t));
        click(R.string.ob_next);
        assertTrue(shows(R.string.ob3_t));
        click(R.string.ob_start);
        assertNotNull(activity.tabBar);
        assertTrue(activity.store.prefs.getBoolean("onboarded", false));

        click(R.string.tab_settings);
        // Settings is tab index 3.
        assertEquals(3, activity.currentTab);
        click(R.string.id_title);
        assertEquals(1, activity.screenStack.size());
        // The first back press closes the identity screen; the second leaves the settings tab for
        // tab 0.
        activity.onBackPressed();
        assertEquals(0, activity.screenStack.size());
        activity.onBackPressed();
        assertEquals(0, activity.currentTab);
    }

    @Test
    public void aLibraryThatCannotBeReadIsKeptWhenTheNextProofIsSaved() throws Exception {
        File index = new File(RuntimeEnvironment.getApplication().getFilesDir(), "proofs.json");
        // A JSON text cut off inside the first item's hash.
        String damaged = "{\"v\":1,\"items\":[{\"hash\":\"";
        Files.write(index.toPath(), damaged.getBytes(StandardCharsets.UTF_8));
        start(true);
        seal(write("a.txt", "alpha"));
        // The damaged text is kept unchanged beside the index once the new proof is saved.
        assertEquals(damaged, new String(Files.readAllBytes(new File(index + ".unreadable").toPath()), StandardCharsets.UTF_8));
    }
}
