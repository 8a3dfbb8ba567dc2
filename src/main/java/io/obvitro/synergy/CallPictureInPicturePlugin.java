/*
 * Lets the web layer switch automatic picture-in-picture for calls on or off. configure reads an
 * enabled flag, which is false when absent, and hands it to the activity on the UI thread. It
 * resolves with whether the device and the user's setting allow picture-in-picture, and rejects if
 * the activity throws.
 */
package io.obvitro.synergy;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CallPictureInPicture")
public class CallPictureInPicturePlugin extends Plugin {
  @PluginMethod
  public void configure(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        final var activity = (MainActivity) getActivity();
        final var enabled = call.getBoolean("enabled", false);
        final var supported = activity.configureCallPip(enabled);
        call.resolve(new JSObject().put("supported", supported));
      } catch (final RuntimeException error) {
        call.reject("Could not configure the floating call window.", error);
      }
    });
  }
}
