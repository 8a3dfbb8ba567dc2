/*
 * Checks CallPictureInPicture against the system's picture-in-picture state. Configure reports
 * support only when the device has the feature and the app op allows it, and it hands auto-enter
 * params to the system. Switching it off while floating finishes the activity, and mode changes
 * reach the page as window events. PictureInPictureSystem keeps the params the activity last
 * handed over, and the WebView shadow keeps the last script it evaluated.
 */
package io.obvitro.synergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Process;

import com.getcapacitor.JSObject;

import device.PictureInPictureSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallPictureInPictureTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void launch() throws Exception {
    controller = App.launch();
    activity = controller.get();
  }

  private boolean configure(boolean enabled) throws Exception {
    final var options = new JSObject().put("enabled", enabled);
    // A rejection's data has no supported key, so getBoolean would throw here rather than give
    // false.
    return App.call(activity, "CallPictureInPicture", "configure", options).data.getBoolean("supported");
  }

  private void setFeature(boolean present) {
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, present);
  }

  private String lastScript() {
    return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
  }

  @Test
  public void configureSetsAutoEnterOnADeviceWithPictureInPicture() throws Exception {
    setFeature(true);
    assertTrue(configure(true));
    assertTrue(PictureInPictureSystem.params.isAutoEnterEnabled());
  }

  @Test
  public void configureIsUnsupportedWithoutTheFeatureOrWhenSwitchedOffForTheApp() throws Exception {
    // The feature has not been set yet, so the first configure reports unsupported.
    assertFalse(configure(true));

    setFeature(true);
    assertTrue(configure(true));
    final var appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
    // MODE_IGNORED is how the app sees the user switching picture-in-picture off for it.
    shadowOf(appOps).setMode(
      AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED
    );
    assertFalse(configure(true));
    // Unsupported also hands the system params with auto-enter off, not just a false answer.
    assertFalse(PictureInPictureSystem.params.isAutoEnterEnabled());
  }

  @Test
  public void disablingWhileFloatingFinishesTheActivity() throws Exception {
    setFeature(true);
    configure(true);
    activity.enterPictureInPictureMode(PictureInPictureSystem.params);
    configure(false);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void modeChangesReachThePageAndAReturnOnceTheWindowHasFocus() throws Exception {
    setFeature(true);
    configure(true);
    activity.onPictureInPictureModeChanged(true, new Configuration());
    assertEquals(
      "window.dispatchEvent(new CustomEvent(\"synergy:call-pip\", {\"detail\":{\"active\":true}}))", lastScript()
    );

    activity.onPictureInPictureModeChanged(false, new Configuration());
    assertTrue(lastScript().contains("\"synergy:call-pip\", {\"detail\":{\"active\":false}}"));
    controller.windowFocusChanged(true);
    assertTrue(lastScript().contains("\"synergy:call-pip-return\""));

    // An empty script marks the point after the return event; since that event is sent once,
    // losing and regaining focus must leave the marker as the last script.
    activity.getBridge().getWebView().evaluateJavascript("", null);
    controller.windowFocusChanged(false).windowFocusChanged(true);
    assertEquals("", lastScript());
  }
}
