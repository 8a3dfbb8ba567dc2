/*
 * Drives CallKeepAlive from the page through CallKeepAliveService. The start call stays open until
 * the host runs the service's start command. The service then runs in the foreground as a
 * microphone service, with a notification that reopens MainActivity, and it holds one wake lock
 * until it is destroyed. When startForeground throws, the call is rejected instead and the service
 * stops itself without a wake lock. The static listener is cleared after each test because it
 * outlives each test's activity.
 */
package io.obvitro.synergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallKeepAliveTest {
  @After
  public void detach() {
    CallKeepAliveService.listener = null;
  }

  @Test
  public void startHoldsTheMicrophoneInTheForegroundUntilStop() throws Exception {
    final var app = shadowOf(RuntimeEnvironment.getApplication());
    final var activity = App.launch().get();
    final var start = App.call(activity, "CallKeepAlive", "start", new JSObject());
    // Null, not false: the call is still open because no service has run yet.
    assertNull(start.resolved);

    final var service = App.startService(CallKeepAliveService.class);
    assertTrue(start.resolved);
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.get().getForegroundServiceType());
    final var notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("active_call", notification.getChannelId());
    assertEquals("Synergy call in progress", notification.extras.getString(Notification.EXTRA_TITLE));
    notification.contentIntent.send();
    assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    final var wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wakeLock.isHeld());
    assertEquals("Synergy:ActiveCall", shadowOf(wakeLock).getTag());

    // A second start runs the start command again and keeps the one wake lock.
    App.call(activity, "CallKeepAlive", "start", new JSObject());
    // startId 2 marks a second start of the same service instance, driven by the intent that the
    // second call queued.
    service.withIntent(app.getNextStartedService()).startCommand(0, 2);
    assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock());

    assertTrue(App.call(activity, "CallKeepAlive", "stop", new JSObject()).resolved);
    assertEquals(CallKeepAliveService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    // Stop only asks the host to stop the service; the wake lock is released when the service is
    // destroyed.
    service.destroy();
    assertFalse(wakeLock.isHeld());
  }

  @Test
  public void failedForegroundStartRejectsTheCallWithoutWakeLock() throws Exception {
    final var activity = App.launch().get();
    final var start = App.call(activity, "CallKeepAlive", "start", new JSObject());
    final var intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    final var service = Robolectric.buildService(CallKeepAliveService.class, intent).create();
    // Android signals a forbidden foreground start with an IllegalStateException, so throwing one
    // here makes the start command meet that failure.
    shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
    service.startCommand(0, 1);

    assertFalse(start.resolved);
    assertEquals("Android could not keep the microphone active in the background.", start.data.getString("message"));
    assertNull(ShadowPowerManager.getLatestWakeLock());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }
}
