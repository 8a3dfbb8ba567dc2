// Stand-in for the system's audio-policy registration that playback capture goes through, which
// Robolectric lacks: the policy is registered, so that AudioRecord is built for playback capture.
// Android's own AudioPlaybackCaptureConfiguration refuses a projection that may not capture audio;
// the PCM comes from Robolectric's ShadowAudioRecord source.
package device;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class PlaybackCapture extends ShadowAudioManager {
  @Implementation
  protected static int registerAudioPolicyStatic(AudioPolicy policy) {
    policy.setRegistration("playback-capture");
    return AudioManager.SUCCESS;
  }
}
