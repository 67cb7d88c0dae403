package com.lorvibex.app;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/**
 * One prepared ebook in app-private storage: its signed lease (title, first and last page, expiry)
 * and its page images. Every read checks the lease's signature against
 * BuildConfig.EBOOK_LEASE_PUBLIC_KEY and its expiry, so nothing is readable once either fails.
 */
final class EbookVault {
    private final File directory;

    private EbookVault(File directory) {
        this.directory = directory;
    }

    static EbookVault get(Context context) {
        return new EbookVault(new File(context.getApplicationContext().getFilesDir(), "ebook-vault"));
    }

    /** The lease as {title, start, end, expires}; throws when it is missing, unsigned or expired. */
    JSONObject manifest() throws Exception {
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(new File(directory, "lease.json").toPath()), StandardCharsets.UTF_8));
        return validLease(stored.getString("lease"), stored.getString("signature"));
    }

    /** The stored image of page n; throws outside the lease's start..end. */
    byte[] page(int n) throws Exception {
        return Files.readAllBytes(pageFile(n).toPath());
    }

    /** Keeps a lease after its signature verifies, replacing the ebook held before. */
    void keepLease(String lease, String signature) throws Exception {
        validLease(lease, signature);
        purge();
        if (!directory.mkdirs()) throw new IllegalStateException("Offline storage is unavailable");
        JSONObject stored = new JSONObject().put("lease", lease).put("signature", signature);
        Files.write(new File(directory, "lease.json").toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the image of page n under the current lease. */
    void keepPage(int n, byte[] image) throws Exception {
        Files.write(pageFile(n).toPath(), image);
    }

    /** Where page n is kept, once the lease is valid and holds it. */
    private File pageFile(int n) throws Exception {
        JSONObject manifest = manifest();
        if (n < manifest.getInt("start") || n > manifest.getInt("end")) throw new IndexOutOfBoundsException("Page " + n + " is not in the offline lease");
        return new File(directory, "page-" + n);
    }

    /** Deletes the lease and every page. */
    void purge() {
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) file.delete();
        directory.delete();
    }

    /** The lease's manifest; throws unless its signature verifies and it has not expired. */
    private static JSONObject validLease(String lease, String signature) throws Exception {
        if (!verifies(lease, signature)) throw new SecurityException("The offline lease could not be verified");
        JSONObject manifest = new JSONObject(lease);
        if (manifest.getLong("expires") <= System.currentTimeMillis()) throw new SecurityException("The offline lease has expired");
        return manifest;
    }

    /** An ECDSA (SHA-256) signature over the lease text; with no key nothing verifies. */
    private static boolean verifies(String lease, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(BuildConfig.EBOOK_LEASE_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(lease.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ignored) {
            return false;
        }
    }
}
