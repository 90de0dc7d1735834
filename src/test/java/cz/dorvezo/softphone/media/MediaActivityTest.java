package cz.dorvezo.softphone.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.navigation.Navigation;

import cz.dorvezo.gui.softphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
    @Test
    public void documentsPickerOpensOnceStorageMayBeRead() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class,
                MediaActivity.getDocumentsIntent(RuntimeEnvironment.getApplication(), "Documents")).setup().get();
        assertEquals(R.id.documents_fragment,
                Navigation.findNavController(activity, R.id.fragment_container).getCurrentDestination().getId());
    }
}
