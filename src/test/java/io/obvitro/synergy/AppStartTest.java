/*
 * Launches the app through its launcher intent as Android would, then checks that the resumed
 * activity's bridge holds the three plugins under their page names and answers a real call.
 */
package io.obvitro.synergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launcherStartsTheBridgeWithThreePlugins() throws Exception {
    final var activity = App.launch().get();
    final var plugins = new TreeMap<String, String>();
    for (final var name : new String[] {"ScreenCapture", "CallKeepAlive", "CallPictureInPicture"}) {
      plugins.put(name, activity.getBridge().getPlugin(name).getClass().getSimpleName());
    }
    System.out.println(activity.getLocalClassName() + " resumed: " + activity.isResumed() + ", with plugins " + plugins);
    assertTrue(activity.isResumed());
    assertEquals(Map.of(
      "ScreenCapture", "ScreenCapturePlugin",
      "CallKeepAlive", "CallKeepAlivePlugin",
      "CallPictureInPicture", "CallPictureInPicturePlugin"
    ), plugins);

    // Empty options suffice here; a method the plugin lacks would come back rejected with code
    // UNIMPLEMENTED rather than throw.
    final var answer = App.call(activity, "ScreenCapture", "audioCaptureSupported", new JSObject());
    assertTrue(answer.resolved);
    assertTrue(answer.data.getBoolean("supported"));
  }
}
