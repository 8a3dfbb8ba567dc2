/*
 * Hosts the Capacitor web app, registers the three native plugins and manages picture-in-picture
 * for calls. configureCallPip stores whether PiP is wanted and pushes matching params. The
 * activity then enters PiP automatically on Android S and newer, or manually on leaving the app on
 * O through R. Every PiP change fires an event to the page. When PiP ends while still enabled, a
 * return event is queued and sent only once the full window has focus again.
 */
package io.obvitro.synergy;

import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private boolean callPipEnabled;
  private boolean pendingPipReturn;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(ScreenCapturePlugin.class);
    registerPlugin(CallKeepAlivePlugin.class);
    registerPlugin(CallPictureInPicturePlugin.class);
    super.onCreate(savedInstanceState);
  }

  /**
   * Returns false when the OS is older than O, the device lacks the PiP feature, or the user has
   * turned PiP off for the app; in the last case PiP is also forced off.
   */
  public boolean configureCallPip(boolean enabled) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
      || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
      return false;
    }

    final var appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
    final var allowed = appOps.checkOpNoThrow(
      AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
      android.os.Process.myUid(),
      getPackageName()
    );
    if (allowed != AppOpsManager.MODE_ALLOWED) {
      callPipEnabled = false;
      setPictureInPictureParams(callPipParams());
      return false;
    }

    callPipEnabled = enabled;
    setPictureInPictureParams(callPipParams());
    // Turning PiP off while already floating finishes the activity rather than leaving a PiP
    // window open.
    if (!enabled && isInPictureInPictureMode()) finish();
    return true;
  }

  private PictureInPictureParams callPipParams() {
    final var params = new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Auto-enter exists only from Android S; older versions rely on onUserLeaveHint.
      params.setAutoEnterEnabled(callPipEnabled);
    }
    return params.build();
  }

  @Override
  public void onUserLeaveHint() {
    super.onUserLeaveHint();
    if (!callPipEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    // On S and newer, the auto-enter param already handles this, so only O through R enter
    // manually.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      try {
        if (!enterPictureInPictureMode(callPipParams())) {
          Log.w("SynergyCall", "Android declined call picture-in-picture");
        }
      } catch (final RuntimeException error) {
        Log.e("SynergyCall", "Could not enter call picture-in-picture", error);
      }
    }
  }

  @Override
  public void onPictureInPictureModeChanged(boolean inPip, Configuration configuration) {
    super.onPictureInPictureModeChanged(inPip, configuration);
    // A return is pending only when PiP just ended, PiP is still enabled and the activity is not
    // finishing, so closing after finish() sends no return event.
    pendingPipReturn = !inPip && callPipEnabled && !isFinishing();
    if (bridge != null) {
      // The detail carries the new state, e.g. {"detail":{"active":true}} on entering PiP.
      bridge.triggerWindowJSEvent("synergy:call-pip", "{\"detail\":{\"active\":" + inPip + "}}");
    }
    notifyPipReturn();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) notifyPipReturn();
  }

  private void notifyPipReturn() {
    // Needs focus, no PiP and a bridge, so the event goes out from whichever of the two callbacks
    // happens last, and only once per return.
    if (!pendingPipReturn || !hasWindowFocus() || isInPictureInPictureMode() || bridge == null) return;
    pendingPipReturn = false;
    bridge.triggerWindowJSEvent("synergy:call-pip-return");
  }
}
