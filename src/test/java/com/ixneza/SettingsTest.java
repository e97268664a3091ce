/*
 * Robolectric test that a colour profile chosen in settings themes the next main screen. It opens
 * settings from the main menu and picks the third profile in the first preference's dialog. It
 * then resolves colorPrimary on a fresh MainActivity.
 */
package com.ixneza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TestSupport {

    @Test
    public void theChosenColourProfileThemesTheNextScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(main).getNextStartedActivity();

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ListView list = activity.getListView();
        // The list has no child views until it is measured and laid out, and 480x800 is enough
        // room for the first preference.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        // The third entry, index 2, stores "3"; "1" is only the fallback passed to getString.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("pref_color_profile", "1"));

        TypedValue colorPrimary = new TypedValue();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        next.getTheme().resolveAttribute(R.attr.colorPrimary, colorPrimary, true);
        // Profile "3" makes green_light the primary colour of screens started afterwards.
        assertEquals(next.getResources().getColor(R.color.green_light), colorPrimary.data);
    }
}
