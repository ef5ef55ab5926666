/*
 * Tests the identity panel reached from settings: saving a name with or without a domain, refusing
 * bad input locally, and verifying a domain against a local HTTP server. Each test instance starts
 * its own server on a free port. The server answers with whatever text the test puts in
 * `published` for the request path, and with 404 otherwise. wellKnownOrigin points the app at it,
 * and stopSite stops it after each test. openIdentity waits for the panel's deviceId, because the
 * published verification line has to contain it.
 */
package app.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.galmerio.hcproof.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest extends AppHarness {
    /** Serves the domains' well-known files under /domain/.well-known/hcproof.txt. */
    private final Map<String, String> published = new ConcurrentHashMap<>();
    /**
     * Started in a field initializer, so the server is listening before any setup of the harness
     * runs.
     */
    private final HttpServer site = serve();

    private HttpServer serve() {
        try {
            // Port 0 lets the system pick a free port, and backlog 0 takes the default.
            HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // The handler runs on the server's own thread, which is why `published` is a
            // ConcurrentHashMap that the test thread writes to.
            s.createContext("/", ex -> {
                String text = published.get(ex.getRequestURI().getPath());
                byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
                // Length -1 sends a 404 with no body, while a 200 sends the exact byte count;
                // writing the empty array afterwards writes nothing.
                ex.sendResponseHeaders(text == null ? 404 : 200, text == null ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            s.start();
            return s;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    protected String wellKnownOrigin() {
        // %s is left for the app to fill with the domain; the published key
        // "/proof.test/.well-known/hcproof.txt" follows that form.
        return "http://localhost:" + site.getAddress().getPort() + "/%s";
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    private DomainPanel openIdentity() throws Exception {
        start(true);
        click(R.string.tab_settings);
        click(R.string.id_title);
        // The panel is reached through the top screen's tap action, a DeferredAction whose target
        // is the DomainPanel.
        DomainPanel panel = (DomainPanel) ((DeferredAction) activity.topScreen().onTap).target;
        // deviceId is set asynchronously, and the tests need it to build the published line.
        await(() -> panel.deviceId != null);
        return panel;
    }

    private void save(DomainPanel panel, String name, String domain) {
        panel.nameInput.setText(name);
        panel.domainInput.setText(domain);
        click(R.string.id_save);
    }

    @Test
    public void anIdentityIsSavedPendingAndVerifiedOnceTheDomainPublishesTheDevice() throws Exception {
        DomainPanel panel = openIdentity();
        // A domain entered as a URL with scheme, capitals and path is stored as the bare lowercase
        // host "proof.test".
        save(panel, "Ada Muster", "https://Proof.test/about");
        await(() -> shows(R.string.id_pending_t));
        assertEquals("proof.test", panel.identity.getString("domain"));

        click(R.string.id_check);
        // While nothing is published, the server answers 404 and the check ends with the
        // err_domain_check toast.
        await(() -> activity.getString(R.string.err_domain_check).equals(ShadowToast.getTextOfLatestToast()));

        // The published file holds one line, "hcproof-device=<deviceId>" followed by a newline.
        published.put("/proof.test/.well-known/hcproof.txt", "hcproof-device=" + panel.deviceId + "\n");
        click(R.string.id_check);
        await(() -> shows(activity.getString(R.string.id_verified_t, "proof.test")));
        // The verified flag is read back from the persisted "identity" JSON, not only from the
        // panel.
        assertEquals(true, ProofUtils.parseJsonObject(activity.store.prefs.getString("identity", null)).getBoolean("verified"));
    }

    @Test
    public void aNameAloneIsSavedAsASelfDeclaredSigner() throws Exception {
        DomainPanel panel = openIdentity();
        save(panel, "Ada Muster", "");
        await(() -> shows(R.string.signer_self));
        // An empty domain saves the identity without any "domain" key.
        assertNull(panel.identity.getStringOrNull("domain"));
    }

    @Test
    public void aShortNameOrABadDomainIsRefusedBeforeSending() throws Exception {
        DomainPanel panel = openIdentity();
        // Both refusals are checked right after the click without await, so they happen before
        // anything is sent, and "identity" never reaches prefs.
        save(panel, "A", "proof.test");
        assertEquals(activity.getString(R.string.err_identity), ShadowToast.getTextOfLatestToast());

        save(panel, "Ada Muster", "proof_test");
        assertEquals(activity.getString(R.string.id_bad_domain), ShadowToast.getTextOfLatestToast());
        assertNull(activity.store.prefs.getString("identity", null));
    }
}
