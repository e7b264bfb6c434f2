/*
 * Robolectric checks of the guide and the screens it links to. Each guide button starts its
 * screen, and the store button tries a market page and a web page, toasting when neither resolves.
 * The doc screen shows the command reference, and the up arrow finishes each screen. The banner
 * follows the activity lifecycle only when a network is active.
 */
package command.terminal.elm327.oht.elmterminalcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    @Test
    public void guideButtonsOpenTheirScreens() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        int[] buttons = {R.id.btnHowConnect, R.id.btnELMDoc, R.id.btnContactMe};
        List<Class<? extends Activity>> screens = Arrays.asList(HowConnectActivity.class, ELMDocActivity.class, HelpActivity.class);
        for (int i = 0; i < buttons.length; i++) {
            Class<? extends Activity> screen = screens.get(i);
            guide.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(guide).getNextStartedActivity();
            assertEquals(screen.getName(), intent.getComponent().getClassName());
            // Also builds each target from the started intent, showing that it creates without
            // error.
            assertNotNull(Robolectric.buildActivity(screen, intent).setup().get().getWindow().getDecorView());
        }
    }

    @Test
    public void storeButtonFallsBackFromMarketToWebToToast() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        // With activity checking on, an intent that no installed activity handles cannot start, so
        // the first click finds neither page, toasts and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        guide.storeButton.performClick();
        assertEquals("Could not open Play Store, please install the Play Store.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(guide).getNextStartedActivity());

        // Only the web page resolves at first, so it is opened when the market page cannot be;
        // once the market page also resolves it is the one opened, so the market is tried first.
        String[] pages = {"https://play.google.com/store/apps/developer?id=Sample+Dev+Studio", "market://developer?id=Sample+Dev+Studio"};
        for (String page : pages) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "store";
            info.activityInfo.name = "store.Page";
            shadowOf(guide.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), info);
            guide.storeButton.performClick();
            assertEquals(page, shadowOf(guide).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void docScreenShowsTheCommandReference() {
        ELMDocActivity doc = Robolectric.setupActivity(ELMDocActivity.class);
        String text = ((TextView) doc.findViewById(R.id.txtDoc)).getText().toString();
        assertEquals(doc.getString(R.string.str_elm_doc), text);
        assertTrue(text.contains("ATZ"));
    }

    @Test
    public void upArrowClosesEachScreen() {
        for (Class<? extends Activity> screen : Arrays.asList(GuideActivity.class, HowConnectActivity.class, ELMDocActivity.class)) {
            Activity activity = Robolectric.setupActivity(screen);
            // android.R.id.home is the toolbar's up arrow; each screen finishes on it.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(screen.getName(), activity.isFinishing());
        }
    }

    @Test
    public void adFollowsTheScreenOnlyWhenANetworkIsUp() {
        ActivityController<ELMDocActivity> doc = Robolectric.buildActivity(ELMDocActivity.class).setup();
        // The screen forwards its resume, pause and destroy to the banner, and the stub AdView
        // keeps only the last call, so state shows the latest one.
        assertEquals("resumed", doc.get().adView.state);
        doc.pause();
        assertEquals("paused", doc.get().adView.state);
        doc.stop().destroy();
        assertEquals("destroyed", doc.get().adView.state);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the guide keeps no banner, so adView stays null through a full
        // lifecycle without failing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().pause().stop().destroy().get();
        assertNull(guide.adView);
    }
}
