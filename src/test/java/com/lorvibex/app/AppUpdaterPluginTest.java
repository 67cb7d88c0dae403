/*
 * Drives the AppUpdater plugin through MainActivity under Robolectric, against a local HTTPS host
 * that serves a random 300,000-byte archive. One test follows the accepted path from download
 * through the install permission to the installer intent, and the other checks each refusal
 * message. The shadow package manager supplies both the installed app's version and signer and
 * what is read from the downloaded files, and the archive, signed and signedBy helpers build those
 * answers. Calls reach the plugin only through Launch.answer, Launch.call and the error helper.
 */
package com.lorvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Environment;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PortalServer;

/** Job 5: updates downloaded from the update host stand-in, checked and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {
    /**
     * The signer that the installed app and every accepted archive share; refusedUpdates registers
     * a different signature to trip the signer check.
     */
    private static final Signature PMLT = new Signature(new byte[] {1, 2, 3, 4});
    private PortalServer host;
    private byte[] apk;
    private String sha256;

    @Before
    public void serveUpdate() throws Exception {
        Path files = Files.createDirectories(Path.of("target/updates"));
        // The fixed seed 31 gives the same bytes, and so the same SHA-256, on every run.
        apk = new byte[300_000];
        new java.util.Random(31).nextBytes(apk);
        Files.write(files.resolve("PMLT-31.apk"), apk);
        // Lowercase hex; downloadVerifyAndInstall sends it uppercased and still expects
        // verification, so the hash is compared without regard to case.
        sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        // Port 443 with the keystore under target/stubs, serving the directory that the archive
        // was just written to.
        host = new PortalServer(443, Path.of("target/stubs/server.p12"), files, Map.of());
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void downloadVerifyAndInstall() {
        MainActivity activity = Launch.mainActivity().get();
        PackageManager packages = activity.getPackageManager();
        // The device's part: the installed app's version and signer, and what it reads from the archive.
        PackageInfo installed = shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName());
        // Installed version 30, so the served version 31 counts as newer.
        installed.setLongVersionCode(30);
        installed.signingInfo = signedBy(PMLT);
        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Archive info is registered for both the partial and the final file name, so either path
        // reports version 31 from PMLT.
        archive(activity, new File(downloads, "PMLT-update.apk.part"), 31);
        archive(activity, new File(downloads, "PMLT-update.apk"), 31);
        // Collects every downloadProgress event that the plugin emits during the download.
        List<JSObject> progress = Launch.call(activity, "AppUpdater", "addListener", new JSObject().put("eventName", "downloadProgress"));
        JSObject update = new JSObject().put("url", "https://app-host.example/PMLT-31.apk").put("sha256", sha256.toUpperCase());

        JSObject downloaded = Launch.answer(activity, "AppUpdater", "downloadUpdate", update).getJSObject("data");
        assertEquals(true, downloaded.getBool("verified"));
        assertEquals(apk.length, (int) downloaded.getInteger("bytes"));
        // Progress events can arrive after the answer, so the test waits until the last one
        // reports 100 percent.
        Launch.waitFor(() -> !progress.isEmpty() && progress.get(progress.size() - 1).getJSObject("data").getInteger("percent") == 100);
        JSObject ready = Launch.answer(activity, "AppUpdater", "getDownloadedUpdate", new JSObject().put("sha256", sha256)).getJSObject("data");
        assertEquals(true, ready.getBool("ready"));
        // Downloading and checking readiness start no activity; only an install does.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Install permission: refused first, then allowed.
        assertEquals(false, Launch.answer(activity, "AppUpdater", "canInstallPackages", new JSObject()).getJSObject("data").getBool("allowed"));
        // While the package manager refuses installs, installDownloaded fails with this message
        // rather than opening the installer.
        assertEquals("Allow PMLT to install app updates in Android settings",
                Launch.answer(activity, "AppUpdater", "installDownloaded", new JSObject()).getJSObject("error").getString("message"));
        assertTrue(Launch.answer(activity, "AppUpdater", "openInstallPermission", new JSObject()).getBool("success"));
        // The first openInstallPermission opens the unknown-sources settings screen for the app.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(packages).setCanRequestPackageInstalls(true);
        assertEquals(true, Launch.answer(activity, "AppUpdater", "canInstallPackages", new JSObject()).getJSObject("data").getBool("allowed"));
        assertTrue(Launch.answer(activity, "AppUpdater", "openInstallPermission", new JSObject()).getBool("success"));
        // Once installs are allowed, openInstallPermission succeeds without starting any screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Launch.answer(activity, "AppUpdater", "installDownloaded", new JSObject()).getBool("success"));
        assertInstaller(shadowOf(activity).getNextStartedActivity());

        // downloadAndInstall repeats the download and verification in one call and then hands the
        // file to the installer.
        assertEquals(true, Launch.answer(activity, "AppUpdater", "downloadAndInstall", update).getJSObject("data").getBool("verified"));
        assertInstaller(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedUpdates() {
        MainActivity activity = Launch.mainActivity().get();
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        installed.setLongVersionCode(30);
        installed.signingInfo = signedBy(PMLT);
        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String served = "https://app-host.example/PMLT-31.apk";

        // Refused in turn: plain http, a different host, and a non-default port on the right host.
        for (String url : new String[] {"http://app-host.example/PMLT-31.apk", "https://files.example/PMLT-31.apk", "https://app-host.example:8443/PMLT-31.apk"}) {
            assertEquals("A secure HTTPS update URL is required", error(activity, "downloadUpdate", new JSObject().put("url", url).put("sha256", sha256)));
        }
        // A hash that is not 64 hex digits is refused before any download.
        assertEquals("The update integrity code is invalid", error(activity, "downloadUpdate", new JSObject().put("url", served).put("sha256", "abc")));

        // Swaps every occurrence of the first hex digit for another (for example each 'a' becomes
        // 'b'), giving a well-formed hash of the same length that does not match.
        String wrong = sha256.replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a');
        assertEquals("The downloaded update failed its integrity check", error(activity, "downloadUpdate", new JSObject().put("url", served).put("sha256", wrong)));
        // A failed integrity check leaves neither the partial nor the final file behind.
        assertFalse(new File(downloads, "PMLT-update.apk.part").exists());
        assertFalse(new File(downloads, "PMLT-update.apk").exists());

        // Version 30 equals the installed version, so the download is refused as not newer.
        archive(activity, new File(downloads, "PMLT-update.apk.part"), 30);
        assertEquals("This APK is not newer than the installed PMLT app", error(activity, "downloadUpdate", new JSObject().put("url", served).put("sha256", sha256)));
        archive(activity, new File(downloads, "PMLT-update.apk.part"), 31);
        // Right version, but the signer is a single byte 9 instead of PMLT.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(downloads, "PMLT-update.apk.part").getPath(), signed(activity, 31, new Signature(new byte[] {9})));
        assertEquals("This update is not signed by PMLT", error(activity, "downloadUpdate", new JSObject().put("url", served).put("sha256", sha256)));
        // After the refusals nothing is ready, so an install fails and getDownloadedUpdate reports
        // ready false.
        assertEquals("No verified update is ready to install", error(activity, "installDownloaded", new JSObject()));
        assertEquals(false, Launch.answer(activity, "AppUpdater", "getDownloadedUpdate", new JSObject().put("sha256", sha256)).getJSObject("data").getBool("ready"));
    }

    /**
     * Asserts that the plugin answered with a failure and returns its error message.
     */
    static String error(MainActivity activity, String method, JSObject data) {
        JSObject answer = Launch.answer(activity, "AppUpdater", method, data);
        assertFalse(answer.getBool("success"));
        return answer.getJSObject("error").getString("message");
    }

    /**
     * The expected installer intent: a view action with the APK MIME type, the FileProvider
     * content URI of the final download, and a read grant on it.
     */
    static void assertInstaller(Intent installer) {
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.lorvibex.app.fileprovider/downloads/PMLT-update.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Makes the package manager report this file as the app's package at the given version, signed
     * by PMLT.
     */
    static void archive(MainActivity activity, File file, long versionCode) {
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getPath(), signed(activity, versionCode, PMLT));
    }

    static PackageInfo signed(MainActivity activity, long versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(signer);
        return info;
    }

    /**
     * SigningInfo that holds just the given signer.
     */
    static SigningInfo signedBy(Signature signer) {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {signer});
        return signing;
    }
}
