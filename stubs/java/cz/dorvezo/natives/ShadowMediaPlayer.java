// Stands in for the device's audio output: any sound a MediaPlayer is given plays, taken as one second long; nothing is heard.
package cz.dorvezo.natives;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's player only plays sources it was told about; here every source is known.
 */
@Implements(MediaPlayer.class)
public class ShadowMediaPlayer extends org.robolectric.shadows.ShadowMediaPlayer {
    private static final int DURATION_MILLIS = 1000;

    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null)
            addMediaInfo(dataSource, new MediaInfo(DURATION_MILLIS, 0));
        super.doSetDataSource(dataSource);
    }
}
