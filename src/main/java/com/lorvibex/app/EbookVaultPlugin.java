package com.lorvibex.app;

import android.content.Context;
import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the web layer prepare an ebook for offline reading: a signed lease first, then its page
 * images (base64), kept in EbookVault for OfflineReaderActivity.
 */
@CapacitorPlugin(name = "EbookVault")
public class EbookVaultPlugin extends Plugin {
    @PluginMethod
    public void keepLease(PluginCall call) {
        try {
            EbookVault.get(getContext()).keepLease(call.getString("lease", ""), call.getString("signature", ""));
            call.resolve();
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void keepPage(PluginCall call) {
        try {
            EbookVault.get(getContext()).keepPage(call.getInt("page", -1), Base64.decode(call.getString("data", ""), Base64.DEFAULT));
            call.resolve();
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    /** Deletes everything the vault holds; MainActivity calls this when the login page is reached. */
    public static void purge(Context context) {
        EbookVault.get(context).purge();
    }
}
