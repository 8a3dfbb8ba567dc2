/*
 * Owns a media projection granted through the plugin and mirrors the screen into an ImageReader
 * through a virtual display. It turns frames into Base64 JPEG strings for a static listener, at
 * most one per frame interval. It can also record media and game playback as 16-bit stereo PCM on
 * a separate thread. Image handling and the projection's stop callback share one handler thread. A
 * stop from the notification button, from the projection ending or from the plugin ends in
 * onDestroy, which releases audio, display, reader, projection and thread, then tells the
 * listener.
 */
package io.obvitro.synergy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** Owns the MediaProjection and emits bounded-rate JPEG frames to the listener. */
public class ScreenCaptureService extends Service {
  public interface Listener {
    void onFrame(String jpegBase64);

    void onAudioFrame(byte[] pcm, int length, int sampleRate, int channels);

    void onAudioUnavailable();

    void onStopped();
  }

  /**
   * Intent extra keys shared with ScreenCapturePlugin; the option keys fall back to the same
   * defaults the plugin uses.
   */
  static final String EXTRA_RESULT = "result";
  static final String EXTRA_DATA = "data";
  static final String EXTRA_MAX_WIDTH = "maxWidth";
  static final String EXTRA_FPS = "fps";
  static final String EXTRA_QUALITY = "quality";
  static final String EXTRA_AUDIO = "includeAudio";
  /**
   * Action of the notification's Stop sharing button; onStartCommand stops the service when it
   * sees it.
   */
  static final String ACTION_STOP = "io.obvitro.synergy.STOP_SCREEN_SHARE";
  static volatile Listener listener;

  private static final String CHANNEL = "screen_share";
  private static final int AUDIO_SAMPLE_RATE = 48_000;
  private static final int AUDIO_CHANNELS = 2;
  private MediaProjection projection;
  private VirtualDisplay display;
  private ImageReader reader;
  private HandlerThread thread;
  private AudioRecord audioRecord;
  private Thread audioThread;
  private volatile boolean audioRunning;
  /**
   * Time in ms of the last emitted frame, read and written only inside the image callback on the
   * handler thread.
   */
  private long lastFrame;

  /** Scales the real display down so its longer side fits maxWidth, never upscaling; sizes are even. */
  static int[] captureSize(Context context, int maxWidth) {
    final var metrics = new DisplayMetrics();
    final var windows = (WindowManager) context.getSystemService(WINDOW_SERVICE);
    windows.getDefaultDisplay().getRealMetrics(metrics);
    // The & ~1 below clears the low bit. E.g. 1080x2400 with maxWidth 1280 gives scale 0.533 and
    // 576x1280, while 720x1280 gives scale 1 and stays the same. The third element is the density,
    // used for the virtual display.
    final var scale = Math.min(1f, maxWidth / (float) Math.max(metrics.widthPixels, metrics.heightPixels));
    return new int[] {
      Math.round(metrics.widthPixels * scale) & ~1,
      Math.round(metrics.heightPixels * scale) & ~1,
      metrics.densityDpi
    };
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or the notification's stop action ends the service without capturing.
    if (intent == null || ACTION_STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // The service enters the foreground with the media-projection type before the projection is
    // obtained below, which newer Android versions require.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(42, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    } else {
      startForeground(42, notification());
    }

    final var data = (Intent) intent.getParcelableExtra(EXTRA_DATA);
    final var manager =
      (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    // A missing consent intent, or a result the manager does not accept, leaves projection null
    // and ends the service.
    projection = data == null
      ? null
      : manager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT, 0), data);
    if (projection == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // One handler thread carries the projection callback, image callbacks and display events,
    // keeping JPEG encoding off the main thread.
    thread = new HandlerThread("synergy-screen");
    thread.start();
    final var handler = new Handler(thread.getLooper());
    // When the projection ends from outside, stopping the service leads to the cleanup in
    // onDestroy.
    projection.registerCallback(new MediaProjection.Callback() {
      @Override
      public void onStop() {
        stopSelf();
      }
    }, handler);

    final var size = captureSize(this, intent.getIntExtra(EXTRA_MAX_WIDTH, 1280));
    // Interval in ms, e.g. 12 fps gives 1000/12 = 83; an fps of 0 or less is treated as 1, giving
    // 1000.
    final var frameInterval = 1000 / Math.max(1, intent.getIntExtra(EXTRA_FPS, 12));
    final var quality = intent.getIntExtra(EXTRA_QUALITY, 55);

    // The RGBA_8888 byte order matches the ARGB_8888 bitmap copy below; a queue of 2 images lets
    // one be held while the next arrives.
    reader = ImageReader.newInstance(size[0], size[1], PixelFormat.RGBA_8888, 2);
    reader.setOnImageAvailableListener(source -> {
      // Frames arriving sooner than the frame interval are dropped.
      try (final var image = source.acquireLatestImage()) {
        final var now = System.currentTimeMillis();
        final var current = listener;
        // The latest image is acquired even for dropped frames, so the queue drains and the try
        // block closes it.
        if (image == null || current == null || now - lastFrame < frameInterval) return;
        lastFrame = now;

        final var plane = image.getPlanes()[0];
        final var buffer = plane.getBuffer();
        // Rows can be padded past the width; e.g. a rowStride of 4352 with pixelStride 4 gives a
        // 1088-pixel bitmap for a 1080-wide image, which is then cropped.
        final var paddedWidth = plane.getRowStride() / plane.getPixelStride();
        final var wide = Bitmap.createBitmap(
          paddedWidth, image.getHeight(), Bitmap.Config.ARGB_8888
        );
        wide.copyPixelsFromBuffer(buffer);
        final var frame = paddedWidth == image.getWidth()
          ? wide
          : Bitmap.createBitmap(wide, 0, 0, image.getWidth(), image.getHeight());
        final var jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        // The crop is recycled only when it is a separate bitmap; wide is always recycled once
        // compressed.
        if (frame != wide) frame.recycle();
        wide.recycle();
        current.onFrame(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
      } catch (final RuntimeException ignored) {
        // A frame that cannot be read or encoded is skipped.
      }
    }, handler);

    // AUTO_MIRROR mirrors the default display into the reader's surface at the computed size and
    // density.
    display = projection.createVirtualDisplay(
      "synergy-screen",
      size[0],
      size[1],
      size[2],
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
      reader.getSurface(),
      null,
      handler
    );

    if (intent.getBooleanExtra(EXTRA_AUDIO, false)) {
      // Before Q the && short-circuits, so no capture is attempted and audio is reported as
      // unavailable.
      final var started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && startAudioCapture();
      // Video keeps running when playback capture cannot start.
      if (!started) {
        final var current = listener;
        if (current != null) current.onAudioUnavailable();
      }
    }
    return START_NOT_STICKY;
  }

  private boolean startAudioCapture() {
    try {
      // Only playback tagged as media or game is captured.
      final var config = new AudioPlaybackCaptureConfiguration.Builder(projection)
        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
        .addMatchingUsage(AudioAttributes.USAGE_GAME)
        .build();
      final var format = new AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(AUDIO_SAMPLE_RATE)
        .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
        .build();
      // A negative error code from this call loses to 38400 in the max below: 48000 × 2 channels ×
      // 2 bytes ÷ 5.
      final var minimum = AudioRecord.getMinBufferSize(
        AUDIO_SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_STEREO,
        AudioFormat.ENCODING_PCM_16BIT
      );

      // At least 200 ms of 16-bit stereo audio.
      final var bufferSize = Math.max(minimum, AUDIO_SAMPLE_RATE * AUDIO_CHANNELS * 2 / 5);
      audioRecord = new AudioRecord.Builder()
        .setAudioFormat(format)
        .setAudioPlaybackCaptureConfig(config)
        .setBufferSizeInBytes(bufferSize)
        .build();
      // A recorder that failed to initialize is released here, and the caller then reports audio
      // as unavailable.
      if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
        audioRecord.release();
        audioRecord = null;
        return false;
      }

      audioRecord.startRecording();
      // A local copy lets the thread keep using this recorder after onDestroy clears the field.
      final var source = audioRecord;
      audioRunning = true;
      audioThread = new Thread(() -> {
        // 3840 bytes is 960 stereo 16-bit frames, or 20 ms at 48 kHz.
        final var buffer = new byte[3840];
        while (audioRunning && !Thread.currentThread().isInterrupted()) {
          // A negative result is an error code: the listener is told audio is unavailable and the
          // thread exits. A result of zero just loops.
          final var read = source.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
          final var current = listener;
          if (read > 0 && current != null) {
            // The same array is passed every time and overwritten by the next read, so the
            // listener must use it before returning.
            current.onAudioFrame(buffer, read, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
          } else if (read < 0) {
            if (current != null) current.onAudioUnavailable();
            break;
          }
        }
      }, "synergy-screen-audio");
      audioThread.start();
      return true;
    } catch (final IllegalArgumentException | SecurityException | IllegalStateException error) {
      if (audioRecord != null) {
        try {
          audioRecord.release();
        } catch (final IllegalStateException ignored) {
          // The playback capture object is already in a terminal state.
        }
      }
      audioRecord = null;
      return false;
    }
  }

  @Override
  public void onDestroy() {
    // Clearing the flag first makes the audio loop exit after its current read instead of starting
    // another.
    audioRunning = false;
    if (audioRecord != null) {
      try {
        audioRecord.stop();
      } catch (final IllegalStateException ignored) {
        // A stopped or failed playback recorder still needs native release below.
      }
      audioRecord.release();
      audioRecord = null;
    }
    if (audioThread != null) {
      audioThread.interrupt();
      audioThread = null;
    }
    // The display is released before its target reader closes and the projection stops after both.
    // quitSafely lets callbacks already due run before the thread ends.
    if (display != null) display.release();
    if (reader != null) reader.close();
    if (projection != null) projection.stop();
    if (thread != null) thread.quitSafely();
    // onStopped is sent on every destroy, including one after a failed start.
    final var current = listener;
    if (current != null) current.onStopped();
    super.onDestroy();
  }

  private Notification notification() {
    final var manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(
        new NotificationChannel(CHANNEL, "Screen sharing", NotificationManager.IMPORTANCE_LOW)
      );
    }
    // The button sends ACTION_STOP back to this service, which onStartCommand answers by stopping.
    final var stop = PendingIntent.getService(
      this,
      0,
      new Intent(this, ScreenCaptureService.class).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE
    );
    final var builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, CHANNEL)
      : new Notification.Builder(this);
    return builder
      .setContentTitle("Synergy is sharing your screen")
      .setContentText("Everyone in the call can see your screen.")
      .setSmallIcon(R.drawable.ic_stat_synergy)
      .setOngoing(true)
      .addAction(new Notification.Action.Builder(null, "Stop sharing", stop).build())
      .build();
  }
}
