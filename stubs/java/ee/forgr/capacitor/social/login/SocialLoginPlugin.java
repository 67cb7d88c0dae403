// Stand-in for the SocialLogin Capacitor plugin (the npm plugin can't be built here): it takes the
// Google authorization results that MainActivity hands it and passes them to its listeners.
package ee.forgr.capacitor.social.login;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {
    public void handleGoogleLoginIntent(int requestCode, Intent data) {
        JSObject result = new JSObject();
        result.put("requestCode", requestCode);
        result.put("data", data == null ? null : data.toUri(0));
        notifyListeners("googleLoginResult", result, true);
    }
}
