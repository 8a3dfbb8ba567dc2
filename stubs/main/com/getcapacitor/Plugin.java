// Stand-in for Capacitor's Android runtime (see README): the base of a plugin that the bridge loads.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

public class Plugin {
  Bridge bridge;
  private PluginCall resultCall;
  private String resultCallback;

  public Context getContext() {
    return bridge.getActivity();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  protected void notifyListeners(String eventName, JSObject data) {
    bridge.notifyListeners(getClass().getAnnotation(CapacitorPlugin.class).name(), eventName, data);
  }

  /** Starts the activity; its result goes to the @ActivityCallback method of that name. */
  public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    // This stub does no check here. Capacitor rejects the call when no @ActivityCallback method
    // has this name; here such a result is dropped and the call never settles.
    resultCall = call;
    resultCallback = callbackName;
    getActivity().startActivityForResult(intent, bridge.requestCode(this));
  }

  void handleActivityResult(ActivityResult result) {
    for (final var method : getClass().getDeclaredMethods()) {
      if (!method.getName().equals(resultCallback) || !method.isAnnotationPresent(ActivityCallback.class)) {
        continue;
      }
      method.setAccessible(true);
      try {
        method.invoke(this, resultCall, result);
      } catch (final ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }
    resultCall = null;
  }

  protected void handleOnDestroy() {}
}
