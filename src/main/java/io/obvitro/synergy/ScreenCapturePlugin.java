/*
 * Bridges screen sharing to the web layer. start asks the user for capture consent. onConsent then
 * launches the capture service with the consent result and the caller's options, and resolves at
 * once with the expected frame size. The plugin registers as the service's listener and forwards
 * frames, PCM audio chunks, audio failure and stop as the events frame, audio, audioUnavailable
 * and stopped. stop and plugin destruction both stop the service.
 */
package io.obvitro.synergy;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScreenCapture")
public class ScreenCapturePlugin extends Plugin implements ScreenCaptureService.Listener {
  @PluginMethod
  public void start(PluginCall call) {
    final var manager =
      (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    // Let Android show its own screen capture consent dialog.
    startActivityForResult(call, manager.createScreenCaptureIntent(), "onConsent");
  }

  @ActivityCallback
  private void onConsent(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // A cancelled dialog or a missing consent intent both count as refusal and reject with the
    // NotAllowedError code.
    if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
      call.reject("Screen sharing was cancelled.", "NotAllowedError");
      return;
    }

    // Defaults when the caller omits options: maxWidth 1280, fps 12, quality 55, no audio.
    final int maxWidth = call.getInt("maxWidth", 1280);
    // Set before the service starts so its first callbacks already find a listener.
    ScreenCaptureService.listener = this;

    final var service = new Intent(getContext(), ScreenCaptureService.class)
      .putExtra(ScreenCaptureService.EXTRA_RESULT, result.getResultCode())
      .putExtra(ScreenCaptureService.EXTRA_DATA, result.getData())
      .putExtra(ScreenCaptureService.EXTRA_MAX_WIDTH, maxWidth)
      .putExtra(ScreenCaptureService.EXTRA_FPS, call.getInt("fps", 12))
      .putExtra(ScreenCaptureService.EXTRA_QUALITY, call.getInt("quality", 55))
      .putExtra(ScreenCaptureService.EXTRA_AUDIO, call.getBoolean("includeAudio", false));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getContext().startForegroundService(service);
    } else {
      getContext().startService(service);
    }

    // Uses the same function as the service, so the resolved size matches the frames; e.g. a
    // 1080x2400 display with maxWidth 1280 resolves to 576x1280.
    final var size = ScreenCaptureService.captureSize(getContext(), maxWidth);
    call.resolve(new JSObject().put("width", size[0]).put("height", size[1]));
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getContext().stopService(new Intent(getContext(), ScreenCaptureService.class));
    call.resolve();
  }

  @PluginMethod
  public void audioCaptureSupported(PluginCall call) {
    call.resolve(
      new JSObject().put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    );
  }

  @Override
  public void onFrame(String jpegBase64) {
    notifyListeners("frame", new JSObject().put("data", jpegBase64));
  }

  @Override
  public void onAudioFrame(byte[] pcm, int length, int sampleRate, int channels) {
    // Only the first length bytes are encoded, because the service reuses a larger array for every
    // read.
    notifyListeners("audio", new JSObject()
      .put("data", Base64.encodeToString(pcm, 0, length, Base64.NO_WRAP))
      .put("sampleRate", sampleRate)
      .put("channels", channels));
  }

  @Override
  public void onAudioUnavailable() {
    notifyListeners("audioUnavailable", new JSObject());
  }

  @Override
  public void onStopped() {
    // Cleared so only a new consent re-registers a listener for the next service.
    ScreenCaptureService.listener = null;
    notifyListeners("stopped", new JSObject());
  }

  @Override
  protected void handleOnDestroy() {
    getContext().stopService(new Intent(getContext(), ScreenCaptureService.class));
  }
}
