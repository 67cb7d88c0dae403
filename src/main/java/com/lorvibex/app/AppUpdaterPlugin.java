/*
 * Provides Capacitor plugin methods that download an APK over HTTPS on one background thread and
 * check it against a caller-supplied SHA-256 digest. They also compare its package name, version
 * code and signing certificates with the installed app, then open the system installer through a
 * FileProvider URI. The absolute path of a finished download is kept in private shared
 * preferences, so getDownloadedUpdate and installDownloaded can reuse it later, and both recheck
 * the file first. Data is written to a ".part" file and renamed into place only after every check
 * passes; the downloading flag allows one download at a time.
 */
package com.lorvibex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Downloads and installs signed PMLT APK updates on Android. */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
    /**
     * Package-private rather than private, unlike the key below.
     */
    static final String PREFS = "pmlt_app_updater";
    private static final String COMPLETED_APK_PATH = "completed_apk_path";
    /**
     * 250 MiB, i.e. 262,144,000 bytes, applied both to the declared Content-Length and to the
     * running byte count.
     */
    private static final long MAX_APK_BYTES = 250L * 1024 * 1024;
    /**
     * A single worker thread, so download tasks run one after another away from the calling
     * thread; it is shut down in handleOnDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Taken with compareAndSet in download and cleared in the task's finally block, so a second
     * request is rejected rather than queued.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    @PluginMethod
    public void canInstallPackages(PluginCall call) {
        JSObject result = new JSObject();
        // Below API 26 there is no per-app install permission to query, so the answer is always
        // true there.
        result.put("allowed", Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls());
        call.resolve(result);
    }

    @PluginMethod
    public void openInstallPermission(PluginCall call) {
        // Opens the settings screen only when the permission is missing; the call resolves either
        // way and does not report what the user chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void getDownloadedUpdate(PluginCall call) {
        String fileName = safeFileName(call.getString("fileName", "PMLT-update.apk"));
        // Lowercased so an uppercase hex digest still matches the lowercase output of hex().
        String expected = call.getString("sha256", "").trim().toLowerCase(Locale.ROOT);
        JSObject result = new JSObject();
        result.put("ready", false);
        // Anything other than exactly 64 hex characters resolves ready false instead of rejecting.
        if (!expected.matches("[0-9a-f]{64}")) {
            call.resolve(result);
            return;
        }
        String stored = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(COMPLETED_APK_PATH, null);
        if (stored == null) {
            call.resolve(result);
            return;
        }
        try {
            File apk = new File(stored);
            // A file whose name or digest no longer matches the request is deleted and the stored
            // path forgotten, so it is not reported ready for a different release.
            if (!apk.isFile() || !fileName.equals(apk.getName()) || !expected.equals(sha256(apk))) {
                clearCompletedUpdate(apk);
                call.resolve(result);
                return;
            }
            // Throws on a package-name, version or signer mismatch; the catch below then discards
            // the file too.
            verifyPackageAndSignature(apk);
            result.put("ready", true);
            result.put("bytes", apk.length());
            call.resolve(result);
        } catch (Exception ignored) {
            clearCompletedUpdate(new File(stored));
            call.resolve(result);
        }
    }

    @PluginMethod
    public void downloadUpdate(PluginCall call) {
        download(call, false);
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        download(call, true);
    }

    /**
     * Shared by both entry points; launchInstaller decides whether the installer opens right after
     * verification. URL, digest and busy checks run on the calling thread before anything is
     * queued, and the flag is taken last so an early rejection never leaves it set.
     */
    private void download(PluginCall call, boolean launchInstaller) {
        String rawUrl = call.getString("url");
        String fileName = safeFileName(call.getString("fileName", "PMLT-update.apk"));
        String expectedSha = call.getString("sha256", "").trim().toLowerCase(Locale.ROOT);
        if (!isTrustedUpdateUrl(rawUrl)) { call.reject("A secure HTTPS update URL is required"); return; }
        if (!expectedSha.matches("[0-9a-f]{64}")) { call.reject("The update integrity code is invalid"); return; }
        if (!downloading.compareAndSet(false, true)) { call.reject("An app update is already downloading"); return; }

        executor.execute(() -> {
            File partFile = null;
            HttpURLConnection connection = null;
            try {
                // App-specific external storage, which can be null when that storage is not
                // available.
                File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (directory == null) throw new IllegalStateException("Android download storage is unavailable");
                File destination = new File(directory, fileName);
                partFile = new File(directory, fileName + ".part");
                // Any earlier file with the same name is removed first; if it cannot be deleted
                // the download aborts.
                deleteIfPresent(destination);
                deleteIfPresent(partFile);

                connection = (HttpURLConnection) new URL(rawUrl).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                // Redirects are followed, so the final URL is checked again once the response code
                // has been read.
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) throw new IllegalStateException("Update server returned " + status);
                if (!isTrustedUpdateUrl(connection.getURL().toString())) throw new SecurityException("The update server redirected to an untrusted location");
                // This is -1 when the server sends no length; then only the running count limits
                // size and progress reports percent -1.
                long expectedBytes = connection.getContentLengthLong();
                if (expectedBytes > MAX_APK_BYTES) throw new IllegalStateException("The app update is unexpectedly large");

                byte[] buffer = new byte[64 * 1024];
                long downloaded = 0, lastProgress = 0;
                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(partFile)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        downloaded += read;
                        if (downloaded > MAX_APK_BYTES) throw new IllegalStateException("The app update is unexpectedly large");
                        long now = System.currentTimeMillis();
                        // At most one event per 150 ms, plus one when the count reaches the
                        // declared length; lastProgress starts at 0, so the first chunk always
                        // emits.
                        if (now - lastProgress >= 150 || (expectedBytes > 0 && downloaded >= expectedBytes)) {
                            emitProgress(downloaded, expectedBytes);
                            lastProgress = now;
                        }
                    }
                    // Forces the bytes to disk before the file is hashed and renamed.
                    output.getFD().sync();
                }

                // The destination name receives the file only after both the digest and the
                // package checks pass.
                if (!expectedSha.equals(sha256(partFile))) throw new SecurityException("The downloaded update failed its integrity check");
                verifyPackageAndSignature(partFile);
                if (!partFile.renameTo(destination)) throw new IllegalStateException("The verified update could not be saved");
                // The stored path lets getDownloadedUpdate and installDownloaded find this file
                // later without another download.
                getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(COMPLETED_APK_PATH, destination.getAbsolutePath()).apply();
                emitProgress(destination.length(), destination.length());
                if (launchInstaller) openInstaller(destination);
                JSObject result = new JSObject();
                result.put("verified", true);
                result.put("bytes", destination.length());
                call.resolve(result);
            } catch (Exception error) {
                // Any failure, including size and host checks, deletes the partial file; the
                // destination was already removed at the start.
                if (partFile != null) partFile.delete();
                call.reject(error.getMessage() == null ? "Unable to install the app update" : error.getMessage(), error);
            } finally {
                if (connection != null) connection.disconnect();
                // Cleared in finally so a failed task still frees the flag for the next download.
                downloading.set(false);
            }
        });
    }

    @PluginMethod
    public void installDownloaded(PluginCall call) {
        // Same permission rule as canInstallPackages, but here a missing permission rejects
        // instead of opening settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
            call.reject("Allow PMLT to install app updates in Android settings");
            return;
        }
        String stored = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(COMPLETED_APK_PATH, null);
        if (stored == null) {
            call.reject("No verified update is ready to install");
            return;
        }
        try {
            File apk = new File(stored);
            if (!apk.isFile()) throw new IllegalStateException("The verified update file is no longer available");
            // Checked again because the file or the installed app may have changed since the
            // download; an APK no longer newer than the installed version now fails.
            verifyPackageAndSignature(apk);
            openInstaller(apk);
            call.resolve();
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    private void emitProgress(long downloaded, long total) {
        JSObject payload = new JSObject();
        payload.put("bytesDownloaded", downloaded);
        payload.put("totalBytes", total);
        // Clamped to 100 and -1 when total is zero or unknown; for example 50 of 200 bytes gives
        // 5000 / 200 = 25.
        payload.put("percent", total > 0 ? Math.min(100, (int) ((downloaded * 100) / total)) : -1);
        // Listeners are notified on the UI thread because this runs on the executor thread.
        getActivity().runOnUiThread(() -> notifyListeners("downloadProgress", payload));
    }

    private void verifyPackageAndSignature(File apk) throws Exception {
        PackageManager packages = getContext().getPackageManager();
        // API 28 and later use the signing-certificate flag, older releases the legacy signatures
        // field, matching the branches in signerDigests.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(getContext().getPackageName(), flags);
        if (downloaded == null || !getContext().getPackageName().equals(downloaded.packageName)) {
            throw new SecurityException("This update is not a valid PMLT package");
        }
        // Equal version codes are rejected too, so reinstalling the current version is refused.
        if (versionCode(downloaded) <= versionCode(installed)) {
            throw new SecurityException("This APK is not newer than the installed PMLT app");
        }
        // At least one certificate digest must appear in both the archive and the installed app;
        // retainAll changes only the fresh set built for the download.
        Set<String> downloadedSigners = signerDigests(downloaded);
        downloadedSigners.retainAll(signerDigests(installed));
        if (downloadedSigners.isEmpty()) throw new SecurityException("This update is not signed by PMLT");
    }

    private Set<String> signerDigests(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Missing signing info gives an empty set, which leaves the intersection empty and
            // fails verification.
            if (info.signingInfo == null) return new HashSet<>();
            // With several signers the current content signers are used; with one signer the
            // certificate history is used, which can include earlier rotated certificates.
            signatures = info.signingInfo.hasMultipleSigners() ? info.signingInfo.getApkContentsSigners() : info.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = info.signatures;
        }
        Set<String> digests = new HashSet<>();
        if (signatures != null) for (Signature signature : signatures) {
            // Each certificate becomes a lowercase hex SHA-256 of its encoded bytes, so the sets
            // compare by value.
            digests.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return digests;
    }

    private void openInstaller(File apk) {
        // The authority is the package name plus ".fileprovider"; if no matching provider is
        // declared for the app, getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(intent);
    }

    private static long versionCode(PackageInfo info) {
        // Below API 28 the int versionCode is widened to long.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static boolean isTrustedUpdateUrl(String value) {
        if (value == null) return false;
        try {
            URL url = new URL(value);
            String host = url.getHost().toLowerCase(Locale.ROOT);
            // The leading dot in the suffix means only subdomains match, not the bare suffix
            // domain itself.
            boolean trustedHost = "app-host.example".equals(host) || "www.app-host.example".equals(host) || host.endsWith(".supabase.co");
            return "https".equalsIgnoreCase(url.getProtocol()) && trustedHost &&
                    (url.getPort() == -1 || url.getPort() == 443) && url.getUserInfo() == null;
        } catch (Exception ignored) { return false; }
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        // Reads in 64 KiB chunks, so the whole APK is never held in memory.
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Formatter adds 256 to negative byte values, so each byte yields exactly two digits; -1
        // becomes "ff".
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value));
        return builder.toString();
    }

    private static void deleteIfPresent(File file) {
        // A missing file is fine; an existing file that cannot be deleted throws.
        if (file.exists() && !file.delete()) throw new IllegalStateException("The previous update file could not be replaced");
    }

    private void clearCompletedUpdate(File apk) {
        // Deletes the file if present and always forgets the stored path.
        if (apk != null && apk.isFile()) apk.delete();
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(COMPLETED_APK_PATH).apply();
    }

    private static String safeFileName(String value) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes a hyphen;
        // "my update" becomes "my-update", then "my-update.apk" below.
        String safe = value.replaceAll("[^A-Za-z0-9._-]", "-");
        // The suffix test ignores case, so "A.APK" is kept unchanged.
        return safe.toLowerCase(Locale.ROOT).endsWith(".apk") ? safe : safe + ".apk";
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts the worker and drops any queued tasks.
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
