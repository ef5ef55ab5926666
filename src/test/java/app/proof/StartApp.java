package app.proof;

import ch.galmerio.hcproof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start example: does the host's part (the proof server stand-in, the app's server
 * setting pointed at it, MainActivity started under Robolectric, with native graphics so that
 * certificates and cards are drawn) and reports the first screen.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

    @Test
    public void run() {
        start(false);
        System.out.println("MainActivity started against http://localhost:" + server.port()
                + "; onboarding shown: " + shows(R.string.ob1_t));
    }
}
