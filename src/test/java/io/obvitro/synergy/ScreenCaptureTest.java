/*
 * Runs ScreenCapture and ScreenCaptureService end to end. Start asks for consent through Android's
 * dialog, answered with a Projection or a refusal, and the host then starts the service. The
 * service sends frames, playback audio and a stopped event to the listeners registered in launch,
 * each kept in its own queue. Audio comes from the playback queue through the ShadowAudioRecord
 * source. Screen colours are drawn with Screen.show and checked by decoding the JPEG frames.
 */
package io.obvitro.synergy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.AudioRecord;

import com.getcapacitor.JSObject;

import device.Projection;
import device.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
  private final Map<String, BlockingQueue<JSObject>> events = new ConcurrentHashMap<>();
  /** The playback that the device plays; an empty array is a failing read. */
  private final BlockingQueue<byte[]> playback = new LinkedBlockingQueue<>();
  private AudioRecord recorder;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void launch() throws Exception {
    controller = App.launch();
    activity = controller.get();
    for (final var event : new String[] {"frame", "audio", "audioUnavailable", "stopped"}) {
      events.put(event, new LinkedBlockingQueue<>());
      activity.getBridge().addListener("ScreenCapture", event, events.get(event)::add);
    }
    // The provider runs when an AudioRecord is built and keeps that record, so a test can later
    // check that it was released.
    ShadowAudioRecord.setSourceProvider(record -> {
      recorder = record;
      return new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
          try {
            // Waits at most 10 ms, so with nothing queued the read gives 0 bytes instead of
            // blocking the capture thread.
            final var pcm = playback.poll(10, TimeUnit.MILLISECONDS);
            if (pcm == null) return 0;
            if (pcm.length == 0) return AudioRecord.ERROR_INVALID_OPERATION;
            System.arraycopy(pcm, 0, buffer, offset, pcm.length);
            return pcm.length;
          } catch (final InterruptedException stopped) {
            Thread.currentThread().interrupt();
            return 0;
          }
        }
      };
    });
  }

  @After
  public void detach() {
    ScreenCaptureService.listener = null;
    CallKeepAliveService.listener = null;
    ShadowAudioRecord.clearSource();
  }

  /** The web page calls start; the user answers Android's consent dialog (null data: refused). */
  private App.Answer start(Projection consented, boolean includeAudio) throws Exception {
    // maxWidth 200 on the 320x470 display yields a 136x200 capture, as the size test traces.
    final var options = new JSObject().put("maxWidth", 200).put("fps", 1).put("quality", 90)
      .put("includeAudio", includeAudio);
    final var answer = App.call(activity, "ScreenCapture", "start", options);
    // The plugin's consent request is the activity started for result; receiveResult comes back to
    // the plugin through the bridge's onActivityResult.
    final var consent = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(
      consent, consented == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
      consented == null ? null : consented.consent()
    );
    return answer;
  }

  private JSObject next(String event) throws InterruptedException {
    return events.get(event).poll(5, TimeUnit.SECONDS);
  }

  /** Lets the capture threads handle what was posted to them. */
  private static void idle() {
    for (final var looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
  }

  private static String nextStoppedService() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName();
  }

  /** The frame's JPEG decodes to 136x200 in the screen's colour. */
  private static void assertFrame(int colour, JSObject frame) throws Exception {
    final var jpeg = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(frame.getString("data"))));
    assertEquals(136, jpeg.getWidth());
    assertEquals(200, jpeg.getHeight());
    // The centre pixel (68, 100) is compared per channel (red, green, blue), each within 12, since
    // JPEG compression shifts colours slightly.
    final var centre = jpeg.getRGB(68, 100);
    for (final var shift : new int[] {16, 8, 0}) {
      assertEquals((colour >> shift) & 0xff, (centre >> shift) & 0xff, 12);
    }
  }

  @Test
  public void refusedConsentRejectsWithoutStartingTheService() throws Exception {
    final var answer = start(null, false);
    // False, not null: a refusal settles the call at once.
    assertFalse(answer.resolved);
    assertEquals("Screen sharing was cancelled.", answer.data.getString("message"));
    assertEquals("NotAllowedError", answer.data.getString("code"));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void captureSizeFitsTheLongerSideNeverScalesUpAndStaysEven() {
    // Robolectric's display is 320x470.
    final var context = RuntimeEnvironment.getApplication();
    // 1000 exceeds both sides, so the full display is kept rather than scaled up; only width and
    // height, the first two entries, are compared.
    assertArrayEquals(new int[] {320, 470}, Arrays.copyOf(ScreenCaptureService.captureSize(context, 1000), 2));
    // The longer side 470 becomes 201 and then the even 200, and 320*201/470, about 136.9, becomes
    // the even 136.
    assertArrayEquals(new int[] {136, 200}, Arrays.copyOf(ScreenCaptureService.captureSize(context, 201), 2));
  }

  @Test
  public void consentedShareSendsScreenFramesNoFasterThanTheFrameRate() throws Exception {
    // The call resolves with the capture size as soon as consent is given, before the service
    // runs.
    final var answer = start(new Projection(false), false);
    assertTrue(answer.resolved);
    assertEquals(136, answer.data.getInt("width"));
    assertEquals(200, answer.data.getInt("height"));
    App.startService(ScreenCaptureService.class);

    Screen.show(Color.RED);
    final var red = next("frame");
    // At 1 fps, a frame within 1000 ms of the last is dropped.
    Screen.show(Color.GREEN);
    // Idling lets the green frame reach the service, where the frame rate drops it; otherwise the
    // empty check could pass before the frame was handled.
    idle();
    assertTrue(events.get("frame").isEmpty());
    assertFrame(Color.RED, red);
    // A full second passes the 1000 ms window, so the blue frame is sent.
    Thread.sleep(1000);
    Screen.show(Color.BLUE);
    assertFrame(Color.BLUE, next("frame"));
  }

  @Test
  public void playbackAudioReachesThePageUntilStopReleasesTheCapture() throws Exception {
    final var projection = new Projection(true);
    start(projection, true);
    final var service = App.startService(ScreenCaptureService.class);
    final var displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    // Sharing adds a virtual display next to the default one; after destroy only the default one
    // remains.
    assertEquals(2, displays.getDisplays().length);
    playback.add(new byte[] {1, 2, 3, 4});
    final var audio = next("audio");
    assertEquals("AQIDBA==", audio.getString("data"));
    assertEquals(48000, audio.getInt("sampleRate"));
    assertEquals(2, audio.getInt("channels"));

    assertTrue(App.call(activity, "ScreenCapture", "stop", new JSObject()).resolved);
    assertEquals(ScreenCaptureService.class.getName(), nextStoppedService());
    // The stopped event, the cleared listener, the removed display, the released recorder and the
    // stopped projection all come from destroy, not from stop.
    service.destroy();
    assertNotNull(next("stopped"));
    assertNull(ScreenCaptureService.listener);
    assertEquals(1, displays.getDisplays().length);
    assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    assertTrue(projection.stopped);
  }

  @Test
  public void audioIsUnavailableOnceWhenRefusedOrAReadFailsWhileFramesGoOn() throws Exception {
    start(new Projection(false), true);
    // Projection(false) forbids audio, so includeAudio true ends in audioUnavailable; destroying
    // the service ends this first share.
    App.startService(ScreenCaptureService.class).destroy();
    assertNotNull(next("audioUnavailable"));

    start(new Projection(true), true);
    App.startService(ScreenCaptureService.class);
    // Two failing reads are queued, but reading ends after the first, so one stays queued and only
    // one audioUnavailable is sent.
    playback.add(new byte[0]);
    playback.add(new byte[0]);
    assertNotNull(next("audioUnavailable"));
    Screen.show(Color.RED);
    assertNotNull(next("frame"));
    assertEquals(1, playback.size());
    assertTrue(events.get("audioUnavailable").isEmpty());
  }

  @Test
  public void stopSharingActionAndTheSystemEndingTheProjectionStopTheShare() throws Exception {
    start(new Projection(false), false);
    final var service = App.startService(ScreenCaptureService.class);
    // Sending the notification's first action queues a start intent whose start command makes the
    // service stop itself.
    final var stop = shadowOf(service.get()).getLastForegroundNotification().actions[0];
    assertEquals("Stop sharing", stop.title);
    stop.actionIntent.send();
    service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    assertNotNull(next("stopped"));

    final var projection = new Projection(false);
    start(projection, false);
    final var ended = App.startService(ScreenCaptureService.class);
    // The system's end arrives through the callback given to Projection.start; idling lets the
    // service handle it on its thread.
    projection.end();
    idle();
    assertTrue(shadowOf(ended.get()).isStoppedBySelf());
    ended.destroy();
    assertNotNull(next("stopped"));
    assertTrue(projection.stopped);
  }

  @Test
  public void destroyingTheActivityStopsAndDetachesBothServices() throws Exception {
    start(new Projection(false), false);
    final var capture = App.startService(ScreenCaptureService.class);
    App.call(activity, "CallKeepAlive", "start", new JSObject());
    App.startService(CallKeepAliveService.class);

    // Destroying the activity asks both services to stop through each plugin's handleOnDestroy and
    // detaches the call keep-alive listener at once; the capture listener goes only when its
    // service is destroyed.
    controller.destroy();
    assertEquals(ScreenCaptureService.class.getName(), nextStoppedService());
    assertEquals(CallKeepAliveService.class.getName(), nextStoppedService());
    assertNull(CallKeepAliveService.listener);
    capture.destroy();
    assertNotNull(next("stopped"));
    assertNull(ScreenCaptureService.listener);
  }
}
