package io.obvitro.synergy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Runs the app as Android and the web page do: launcher intent, bridge calls, services started by the host. */
final class App {
  private App() {}

  /** The outcome that the web page receives for one plugin call. */
  static final class Answer implements PluginCall.Callback {
    Boolean resolved;
    JSObject data;

    @Override
    public void settled(boolean resolved, JSObject data) {
      this.resolved = resolved;
      this.data = data;
    }
  }

  @SuppressWarnings("unchecked")
  static ActivityController<MainActivity> launch() throws ClassNotFoundException {
    final var app = RuntimeEnvironment.getApplication();
    final var launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      .setPackage(app.getPackageName());
    final var activity = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
    final var intent = new Intent(launcher).setClassName(activity.packageName, activity.name);
    return Robolectric.buildActivity((Class<MainActivity>) Class.forName(activity.name), intent).setup();
  }

  static Answer call(MainActivity activity, String plugin, String method, JSObject options) {
    final var answer = new Answer();
    activity.getBridge().callPluginMethod(plugin, method, options, answer);
    return answer;
  }

  /** The host's part of startService: builds the next requested service and runs its start command. */
  static <T extends Service> ServiceController<T> startService(Class<T> type) {
    final var intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }
}
