// Stand-in for the system's screen projection (android.media.projection.IMediaProjection) that
// Android's consent dialog hands back: it can end the projection as the system does, and says
// whether playback audio may be captured.
package device;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.RemoteException;

public class Projection extends IMediaProjection.Stub {
  private final boolean audioAllowed;
  private IMediaProjectionCallback callback;
  public boolean stopped;

  public Projection(boolean audioAllowed) {
    this.audioAllowed = audioAllowed;
  }

  /** The data of the consent dialog's RESULT_OK: an Intent that carries this projection. */
  public Intent consent() {
    final var data = new Intent();
    data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", this);
    return data;
  }

  /** The system ends the projection. */
  public void end() throws RemoteException {
    callback.onStop();
  }

  @Override
  public void start(IMediaProjectionCallback callback) {
    this.callback = callback;
  }

  @Override
  public void stop() {
    stopped = true;
  }

  @Override
  public boolean canProjectAudio() {
    return audioAllowed;
  }

  @Override
  public boolean canProjectVideo() {
    return true;
  }

  @Override
  public boolean canProjectSecureVideo() {
    return false;
  }

  @Override
  public int applyVirtualDisplayFlags(int flags) {
    return flags;
  }

  @Override
  public void registerCallback(IMediaProjectionCallback callback) {}

  @Override
  public void unregisterCallback(IMediaProjectionCallback callback) {}

  @Override
  public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
    return null;
  }

  @Override
  public int getTaskId() {
    return -1;
  }

  @Override
  public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {}

  @Override
  public void setTaskId(int taskId) {}

  @Override
  public boolean isValid() {
    return !stopped;
  }

  @Override
  public void notifyVirtualDisplayCreated(int displayId) {}
}
