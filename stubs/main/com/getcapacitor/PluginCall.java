// Stand-in for Capacitor's Android runtime (see README): one call of a plugin method from the web
// page, with the options it sent; settling it hands the outcome back to the page.
package com.getcapacitor;

import android.util.Log;

public class PluginCall {
  /** The web page's side of the call: resolved with its data, or rejected with message and code. */
  public interface Callback {
    void settled(boolean resolved, JSObject data);
  }

  private final JSObject options;
  private final Callback callback;

  PluginCall(JSObject options, Callback callback) {
    this.options = options;
    this.callback = callback;
  }

  public int getInt(String name, int defaultValue) {
    return options.optInt(name, defaultValue);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    return options.optBoolean(name, defaultValue);
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    callback.settled(true, data);
  }

  public void reject(String message) {
    reject(message, (String) null);
  }

  public void reject(String message, String code) {
    // A null code leaves the key out.
    callback.settled(false, new JSObject().put("message", message).put("code", code));
  }

  public void reject(String message, Exception error) {
    Log.e("Capacitor", message, error);
    reject(message);
  }
}
