/*
 * Bridges a JavaScript call to Android UPI apps: launch reads a "uri" option, rejects it unless
 * UpiUriValidator accepts it, then opens a system chooser to view that URI.
 */
package com.lorvibex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "UpiPayment")
public class UpiPaymentPlugin extends Plugin {

  @PluginMethod
  public void launch(PluginCall call) {
    String uri = call.getString("uri");
    if (!UpiUriValidator.isAllowed(uri)) {
      call.reject("A valid UPI payment URI is required");
      return;
    }

    Intent intent = Intent.createChooser(
      new Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
      "Pay with UPI"
    );
    try {
      getActivity().startActivity(intent);
      // "launched" only means the chooser started; the payment outcome is not reported back.
      call.resolve(resultWithStatus("launched"));
    } catch (ActivityNotFoundException | SecurityException exception) {
      // A missing handler or a refused start resolves rather than rejects, so callers branch on
      // status alone.
      call.resolve(resultWithStatus("unavailable"));
    }
  }

  private JSObject resultWithStatus(String status) {
    JSObject result = new JSObject();
    result.put("status", status);
    return result;
  }
}
