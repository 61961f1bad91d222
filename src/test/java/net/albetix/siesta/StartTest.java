/*
 * Checks what launching the main activity shows, depending on the storage permission. With the
 * permission granted, the toolbar and three named tabs are visible and the activity stays open.
 * Without it, the tabs are gone, and a denied permission result makes the activity finish. Each
 * test builds its own Host over an empty temporary music folder.
 */
package net.albetix.siesta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import net.albetix.siesta.stubs.Host;
import net.albetix.siesta.ui.SiestaMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    @Test
    public void startsWithToolbarAndThreeTabsWhenStorageIsGranted() {
        // launch() creates the service and registers it for binding before it builds the activity.
        SiestaMainActivity activity = new Host(music.getRoot()).grantStorage().launch().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(3, tabs.getTabCount());
        assertEquals("Tracks", tabs.getTabAt(0).getText().toString());
        assertEquals("Play lists", tabs.getTabAt(1).getText().toString());
        assertEquals("Folders", tabs.getTabAt(2).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finishesWhenStorageIsRefused() {
        // No grantStorage() here, so the activity starts with its tabs hidden.
        SiestaMainActivity activity = new Host(music.getRoot()).launch().get();
        assertEquals(View.GONE, activity.findViewById(R.id.main_tabs).getVisibility());

        int denied = PackageManager.PERMISSION_DENIED;
        // Every result in the array is DENIED, passed alongside the app's own permission list.
        activity.onRequestPermissionsResult(256, SiestaApp.Companion.getPermissions(), new int[]{denied, denied});

        assertTrue(activity.isFinishing());
    }
}
