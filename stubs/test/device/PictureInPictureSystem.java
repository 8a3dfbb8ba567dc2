// Stand-in for the system's side of picture-in-picture, which Robolectric does not keep: holds the
// params that an activity last handed to the system.
package device;

import android.app.PictureInPictureParams;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class PictureInPictureSystem {
  public static PictureInPictureParams params;

  @Implementation
  protected void setPictureInPictureParams(IBinder token, PictureInPictureParams params) {
    PictureInPictureSystem.params = params;
  }

  @Resetter
  public static void reset() {
    params = null;
  }
}
