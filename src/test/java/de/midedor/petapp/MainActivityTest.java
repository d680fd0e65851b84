/*
 * Robolectric tests of how MainActivity starts and how it checks updates. A supported WebView
 * version string produces a main WebView that loads the bundled index.html and registers every
 * bridge in StartApp.BRIDGES. The save bridge answers untrusted_document until
 * StartApp.pageStarted runs. A too-old or missing version produces no main WebView, only a warning
 * view. The last test signs the install through TestHost and checks tester-live identity and the
 * manifest's signer rule.
 */
package de.midedor.petapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheMainPageWithItsBridgesTrustedOnceThePageStarts() {
        MainActivity activity = StartApp.launch("120.0.6099.43").get();
        WebView webView = StartApp.mainWebView(activity);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        ProfileStoreBridge007 save = (ProfileStoreBridge007)
            shadowOf(webView).getJavascriptInterface("PetSaveBridge007");
        for (String name : StartApp.BRIDGES) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
        // Before the page has started, the save bridge refuses reads with untrusted_document; only
        // pageStarted makes the same bridge answer ok.
        assertTrue(save.read().contains("untrusted_document"));
        StartApp.pageStarted(webView);
        assertTrue(save.read().contains("\"ok\":true"));
        ContactFormBridge contact = (ContactFormBridge)
            shadowOf(webView).getJavascriptInterface("PetContactForm");
        // Once trusted, the contact bridge issues a non-empty request id; ContactAndStatusTest
        // expects "" from an untrusted page.
        assertFalse(contact.newRequestId().isEmpty());
    }

    @Test
    public void oldOrMissingWebViewShowsTheWarningAndRegistersNothing() {
        // One case is an old WebView version string and the other is no version at all; both
        // expect the same warning path.
        for (String version : new String[] {"110.0.5481.153", null}) {
            MainActivity activity = StartApp.launch(version).get();
            assertNull(StartApp.mainWebView(activity));
            assertTrue(shadowOf(activity).getContentView().toString().contains("ScrollView"));
            // Finishing the activity keeps the first launch from staying open while the loop
            // launches again.
            activity.finish();
        }
    }

    @Test
    public void updateIdentityAndManifestRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Before signInstall nothing is signed, so identity must not verify.
        assertFalse(MainActivity.testerLiveIdentityVerified(app));
        TestHost.signInstall(app, TestHost.CERTIFICATE);
        assertTrue(MainActivity.testerLiveIdentityVerified(app));
        String signer = TestHost.sha256(TestHost.CERTIFICATE);
        // A manifest that is not newer than the install (versionCode 1) passes validation.
        MainActivity.validateManifestForInstalledTesterLive(app,
            MainActivity.parseUpdateManifest(TestHost.manifest(1, new byte[65536], signer)));
        try {
            // versionCode 2 is newer than the install, and its signer hash is of a single zero
            // byte rather than the certificate, so validation throws with code apk_signer.
            MainActivity.validateManifestForInstalledTesterLive(app, MainActivity
                .parseUpdateManifest(TestHost.manifest(2, new byte[65536], TestHost.sha256(new byte[1]))));
            fail();
        } catch (MainActivity.UpdateException expected) {
            assertEquals("apk_signer", expected.code);
        }
        // Signing again with the extra byte array after the certificate must make identity
        // verification fail.
        TestHost.signInstall(app, TestHost.CERTIFICATE, new byte[] {0x30, 0x00});
        assertFalse(MainActivity.testerLiveIdentityVerified(app));
    }
}
