package net.pelrinia.walkmanlyricsextension;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        assertNotNull(Robolectric.buildActivity(SearchDummyActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class).setup().get());
    }
}
