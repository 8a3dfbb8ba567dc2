// Stand-in for Capacitor's Android runtime (see README): loads the plugins under their names,
// carries the web page's calls and event listeners to them, and dispatches window events in the
// page. The web page is not in this repo: its calls and listeners come with callbacks of the caller.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Bridge {
  private final Activity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

  Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    for (final var pluginClass : pluginClasses) {
      try {
        final var plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (final ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  public WebView getWebView() {
    return webView;
  }

  public Plugin getPlugin(String pluginName) {
    return plugins.get(pluginName);
  }

  /** The web page calls a @PluginMethod by plugin and method name; the callback gets the outcome. */
  public void callPluginMethod(String pluginName, String methodName, JSObject options, PluginCall.Callback callback) {
    final var call = new PluginCall(options, callback);
    final var plugin = plugins.get(pluginName);
    for (final var method : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
        try {
          method.invoke(plugin, call);
        } catch (final ReflectiveOperationException error) {
          throw new IllegalStateException(error);
        }
        return;
      }
    }
    call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
  }

  /** The web page listens to a plugin's event. */
  public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
    listeners.computeIfAbsent(pluginName + "." + eventName, key -> new CopyOnWriteArrayList<>()).add(listener);
  }

  void notifyListeners(String pluginName, String eventName, JSObject data) {
    for (final var listener : listeners.getOrDefault(pluginName + "." + eventName, Collections.emptyList())) {
      listener.accept(data);
    }
  }

  public void triggerWindowJSEvent(String eventName) {
    triggerWindowJSEvent(eventName, "{}");
  }

  public void triggerWindowJSEvent(String eventName, String data) {
    webView.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName) + ", " + data + "))", null
    );
  }

  int requestCode(Plugin plugin) {
    return new ArrayList<>(plugins.values()).indexOf(plugin);
  }

  void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode >= 0 && requestCode < plugins.size()) {
      new ArrayList<>(plugins.values()).get(requestCode).handleActivityResult(new ActivityResult(resultCode, data));
    }
  }

  void onDestroy() {
    for (final var plugin : plugins.values()) plugin.handleOnDestroy();
  }
}
