/*
 * Checks that MainActivity shows one home tab per metadata module, in metadata order, each
 * labelled with that module's Name.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;

import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.your.story.feed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsATabForEachModule() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // Fixing the count first stops the comparisons below from passing when both sides are
        // empty.
        assertEquals(6, appContext.metadata.MetadataModules.size());
        assertEquals(appContext.metadata.MetadataModules.size(), tabs.getTabCount());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Compared by index, so the order must match as well as the names.
            assertEquals(appContext.metadata.MetadataModules.get(i).Name, tabs.getTabAt(i).getText().toString());
        }
    }
}
