/*
 * Derives hex strings from certificate public keys, either from a PKCS12 keystore file opened with
 * a password and alias, or from the first signing certificate of the running app package.
 * getFormattedText turns the encoded key bytes into uppercase hex. Each getCryptKey variant hashes
 * that hex text with MD5 and keeps its first 16 characters. The app-package results are computed
 * once per process under a class lock and held in two volatile static fields, and the crypt key is
 * built on the cached public key. The file-based variants keep no state and recompute on every
 * call.
 */
package com.garsadex.ssl.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garsadex.bugreport.logger.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class PublicKeyEntery {

	private static final String TAG = "PublicKeyEntery";

	private static volatile String sPublicKey;
	private static volatile String sCryptoKey;

	/**
	 * Returns the uppercase hex of the encoded public key stored under certAlias. Any failure is
	 * printed and becomes null, including a wrong password, a corrupt file, or an alias with no
	 * certificate (getCertificate then gives null and the next call throws). The finally block
	 * closes the stream on both paths.
	 */
	private static String getPublicKey(File filePath, String pkcs12Password, String certAlias){
        FileInputStream fis = null;
        try {
            KeyStore ks = null;
            try {
                // Loads the file as a PKCS12 keystore, so the password must match that store.
                ks = KeyStore.getInstance("PKCS12");
                fis = new FileInputStream(filePath);
                ks.load(fis, pkcs12Password.toCharArray());
                Certificate cert = ks.getCertificate(certAlias);
                byte[] publicKey = cert.getPublicKey().getEncoded();

                return getFormattedText(publicKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

	/**
	 * Writes two uppercase hex digits per byte, high nibble first, so the result is twice the
	 * input length and an empty array gives an empty string. The 0x0f mask undoes sign extension:
	 * byte 0xA5 is -91, -91 >> 4 is -6, and -6 & 0x0f is 10, giving 'A' and then '5'.
	 */
	private static String getFormattedText(byte[] bytes) {
		final char[] HEX_DIGITS =
				{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		int len = bytes.length;
		StringBuilder buf = new StringBuilder(len * 2);
		for (int j = 0; j < len; j++) {
			buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
			buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
		}
		return buf.toString();
	}

	/**
	 * A missing file gives "" rather than null. A present but unreadable keystore gives null from
	 * the overload, and "" from getCryptKey.
	 */
	public static String getPublicKey(String certPath, String pkcs12Password, String certAlias){
        File filePath = new File(certPath);
        if (!filePath.exists()) {
        	System.err.println(certPath);
        	return "";
        }
        return getPublicKey(filePath, pkcs12Password, certAlias);
    }

	public static String getCryptKey(String certPath, String pkcs12Password, String certAlias) {
        String cryptokey = "";
		try {
			String pubkey = getPublicKey(certPath, pkcs12Password, certAlias);
			// An unreadable keystore gives no public key, and then no crypt key.
			if (pubkey == null) return cryptokey;
			// A missing file passes the null check with an empty string, so it is still digested
			// here.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(pubkey.getBytes());
			byte[] digest = md5.digest();
			// The MD5 digest is 16 bytes, or 32 hex digits, and only the first 16 digits are kept,
			// which come from the first 8 digest bytes.
			cryptokey = getFormattedText(digest).substring(0,16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return cryptokey;
	}

    @SuppressLint("PackageManagerGetSignatures")
	public static String getPublicKey(Context appContext) {
        if (sPublicKey == null) {
            synchronized (PublicKeyEntery.class) {
                if (sPublicKey == null) {
                    // A failure is cached as "" and is never retried. The field is set only after
                    // the lookup, so other threads wait for it rather than reading a placeholder.
                    String publicKey = "";
                    try {
                        PackageManager pm = appContext.getPackageManager();
                        // Only the first signing certificate is decoded, and its public key is
                        // hex-encoded the same way as on the keystore path.
                        PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
                        byte[] signature = pi.signatures[0].toByteArray();
                        InputStream inputStream = new ByteArrayInputStream(signature);
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        Certificate cert = certificateFactory.generateCertificate(inputStream);
                        publicKey = getFormattedText(cert.getPublicKey().getEncoded());
                    } catch (Exception e) {
                        Log.error(TAG, "getPublicKey failed", e);
                    }
                    sPublicKey = publicKey;
                }
            }
        }
        return sPublicKey;
    }

    public static String getCryptKey(Context appContext) {
        if (sCryptoKey == null) {
            synchronized (PublicKeyEntery.class) {
                if (sCryptoKey == null) {
                    // A failed digest is cached as "" and is never retried. The field is set only
                    // after computing, as with the public key.
                    String cryptoKey = "";
                    try {
                        // Uses the cached public key, so a failed lookup there is digested here
                        // rather than retried; the digest and the 16-character cut match the
                        // file-based getCryptKey.
                        String pubkey = getPublicKey(appContext);
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        md5.update(pubkey.getBytes());
                        byte[] digest = md5.digest();
                        cryptoKey = getFormattedText(digest).substring(0, 16);
                    } catch (NoSuchAlgorithmException e) {
                        Log.error(TAG, "getCryptKey failed", e);
                    }
                    sCryptoKey = cryptoKey;
                }
            }
        }
        return sCryptoKey;
    }

}
