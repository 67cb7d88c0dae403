/*
 * Lets the web layer switch the host activity's immersive classroom mode on or off; the flag
 * defaults to false.
 */
package com.lorvibex.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Toggles immersive fullscreen mode for the classroom display.
 */
@CapacitorPlugin(name = "ClassroomDisplay")
public class ClassroomDisplayPlugin extends Plugin {
    @PluginMethod
    public void setImmersive(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // The mode change and the resolve both run on the UI thread, so the call resolves only
        // after setClassroomImmersive returns.
        getActivity().runOnUiThread(() -> {
            ((MainActivity) getActivity()).setClassroomImmersive(enabled);
            call.resolve();
        });
    }
}
