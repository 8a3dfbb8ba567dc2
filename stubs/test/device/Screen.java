// Stand-in for the device's screen as the projection mirrors it into an app's ImageReader:
// Robolectric's legacy graphics give acquired images no planes. Each frame that the screen posts
// to the reader's surface, which the virtual display draws into, gets one plane of the colour
// that the screen shows, at the reader's size, with a row stride wider than the width.
package device;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class Screen extends ShadowImageReader {
  private static volatile int color;
  private static volatile Surface surface;

  /** The screen shows a colour and posts it as a frame. */
  public static void show(int argb) {
    color = argb;
    surface.unlockCanvasAndPost(surface.lockCanvas(null));
  }

  @Override
  @Implementation
  protected Surface nativeGetSurface() {
    return surface = super.nativeGetSurface();
  }

  @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
  public static class Frame extends ShadowSurfaceImage {
    @RealObject private Image image;

    @Implementation
    protected Image.Plane[] getPlanes() {
      // The pixels are laid out as this host's Bitmap reads them back.
      final var padded = Bitmap.createBitmap(image.getWidth() + 16, image.getHeight(), Bitmap.Config.ARGB_8888);
      padded.eraseColor(color);
      final var pixels = ByteBuffer.allocate(padded.getByteCount());
      padded.copyPixelsToBuffer(pixels);
      pixels.rewind();
      return new Image.Plane[] {new Image.Plane() {
        @Override
        public int getRowStride() {
          return padded.getRowBytes();
        }

        @Override
        public int getPixelStride() {
          return 4;
        }

        @Override
        public ByteBuffer getBuffer() {
          return pixels;
        }
      }};
    }
  }
}
