// Stands in for the device's media player: Robolectric's MediaPlayer shadow, which refuses a sound it was not told of,
// here takes any (a ringtone, a message tone) as a short sound; nothing is heard.
package cz.dorvezo.natives;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Gives every sound without media information a default one, so it prepares and plays.
 */
@Implements(MediaPlayer.class)
public class ShadowTonesMediaPlayer extends ShadowMediaPlayer {
    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null)
            addMediaInfo(dataSource, new MediaInfo());
        super.doSetDataSource(dataSource);
    }
}
