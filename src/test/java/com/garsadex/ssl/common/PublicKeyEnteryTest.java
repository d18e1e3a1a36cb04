/*
 * Tests PublicKeyEntery against two key sources: a PKCS12 keystore read from a test resource, and
 * the app's signing certificate from the package manager. In both cases the public key is expected
 * as the uppercase hex of the certificate's encoded public key. The crypt key is expected as the
 * first 16 hex digits of the MD5 of that hex text. The signature-based results are cached in
 * static fields, so setUp clears them by reflection. Without that, the first test to run would
 * decide the answers for all the others.
 */
package com.garsadex.ssl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PublicKeyEnteryTest {

    private String storePath;
    private Certificate certificate;

    @Before
    public void setUp() throws Exception {
        storePath = new File(getClass().getResource("/app.p12").toURI()).getPath();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storePath)) {
            store.load(in, "secret".toCharArray());
        }
        // The expected values come from the same keystore entry the code under test reads, so the
        // test does not depend on fixed key bytes.
        certificate = store.getCertificate("app");
        // The app-signature lookups are cached once per process; each test starts uncached.
        ReflectionHelpers.setStaticField(PublicKeyEntery.class, "sPublicKey", null);
        ReflectionHelpers.setStaticField(PublicKeyEntery.class, "sCryptoKey", null);
    }

    private String expectedHex() {
        return HexFormat.of().withUpperCase().formatHex(certificate.getPublicKey().getEncoded());
    }

    private static String md5Prefix(String text) throws Exception {
        // getBytes uses the default charset, which is harmless here because the input is hex or
        // empty ASCII text. 16 hex digits are the first 8 bytes of the 16-byte digest.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        return HexFormat.of().withUpperCase().formatHex(digest).substring(0, 16);
    }

    @Test
    public void keystoreKeys() throws Exception {
        assertEquals(expectedHex(), PublicKeyEntery.getPublicKey(storePath, "secret", "app"));
        assertEquals(md5Prefix(expectedHex()), PublicKeyEntery.getCryptKey(storePath, "secret", "app"));
    }

    @Test
    public void keystoreMissingOrUnreadable() {
        // A missing file gives an empty string, but a wrong password makes getPublicKey return
        // null while getCryptKey still returns an empty string.
        assertEquals("", PublicKeyEntery.getPublicKey(storePath + ".missing", "secret", "app"));
        assertNull(PublicKeyEntery.getPublicKey(storePath, "wrong", "app"));
        assertEquals("", PublicKeyEntery.getCryptKey(storePath, "wrong", "app"));
    }

    @Test
    public void appSignatureKeys() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Replaces the signatures Robolectric reports for this package with the test certificate,
        // so the lookup yields the known key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(certificate.getEncoded())};

        assertEquals(expectedHex(), PublicKeyEntery.getPublicKey(app));
        assertEquals(md5Prefix(expectedHex()), PublicKeyEntery.getCryptKey(app));

        // Looked up once: a later change of signature is not seen.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        assertEquals(expectedHex(), PublicKeyEntery.getPublicKey(app));
    }

    @Test
    public void appSignatureKeysOnConcurrentFirstUse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(certificate.getEncoded())};
        // The first latch signals that the first thread is inside getPackageManager. The second
        // holds it there, so its lookup stays in progress while the second thread calls in.
        CountDownLatch lookingUp = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Context slowContext = new ContextWrapper(app) {
            @Override
            public PackageManager getPackageManager() {
                lookingUp.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getPackageManager();
            }
        };
        Thread first = new Thread(() -> PublicKeyEntery.getCryptKey(slowContext));
        first.start();
        lookingUp.await();

        String[] seen = new String[2];
        Thread second = new Thread(() -> {
            seen[0] = PublicKeyEntery.getPublicKey(app);
            seen[1] = PublicKeyEntery.getCryptKey(app);
        });
        second.start();
        // The second caller either waits for the first lookup or has already returned.
        while (second.isAlive() && second.getState() != Thread.State.BLOCKED) {
            Thread.sleep(5);
        }
        release.countDown();
        first.join();
        second.join();

        // Whichever way the race went, the second caller must get the full keys, not an empty or
        // partial value from the unfinished lookup.
        assertEquals(expectedHex(), seen[0]);
        assertEquals(md5Prefix(expectedHex()), seen[1]);
    }

    @Test
    public void appSignatureLookupFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};

        // A signature that is not a valid certificate yields an empty public key, and the crypt
        // key is then the MD5 prefix of the empty string.
        assertEquals("", PublicKeyEntery.getPublicKey(app));
        assertEquals(md5Prefix(""), PublicKeyEntery.getCryptKey(app));
    }
}
