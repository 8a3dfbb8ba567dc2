/*
 * Exposes start and stop calls to the web layer that run or halt a foreground service keeping an
 * active call going in the background. start stores the call and registers itself as the service's
 * static listener before launching the service. The call is settled later by onStarted or
 * onStartFailed from the service, or rejected at once if launching throws.
 */
package io.obvitro.synergy;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CallKeepAlive")
public class CallKeepAlivePlugin extends Plugin implements CallKeepAliveService.Listener {
  private PluginCall pendingStart;

  @PluginMethod
  public void start(PluginCall call) {
    // Kept so the service can resolve or reject it once the service has actually entered the
    // foreground or failed to.
    pendingStart = call;
    CallKeepAliveService.listener = this;
    try {
      final var service = new Intent(getContext(), CallKeepAliveService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getContext().startForegroundService(service);
      } else {
        getContext().startService(service);
      }
    } catch (final RuntimeException error) {
      // Both hooks are cleared so a later service callback cannot settle a call that is already
      // rejected.
      pendingStart = null;
      CallKeepAliveService.listener = null;
      call.reject("Android could not keep the call active in the background.", error);
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getContext().stopService(new Intent(getContext(), CallKeepAliveService.class));
    call.resolve();
  }

  @Override
  public void onStarted() {
    if (pendingStart != null) pendingStart.resolve();
    // Cleared after settling, so a repeated onStarted from a second start of the running service
    // does nothing.
    pendingStart = null;
  }

  @Override
  public void onStartFailed(String message) {
    if (pendingStart != null) pendingStart.reject(message);
    pendingStart = null;
  }

  @Override
  protected void handleOnDestroy() {
    pendingStart = null;
    CallKeepAliveService.listener = null;
    getContext().stopService(new Intent(getContext(), CallKeepAliveService.class));
  }
}
