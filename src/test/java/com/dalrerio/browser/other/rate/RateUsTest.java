/*
 * Drives the rate-us flow under Robolectric. prompt() starts MainActivity and fetches the fragment
 * tagged "rate_us". Tests then click its stars or close button and step the paused main looper
 * with idle, so posted work and the prompt's animation advance. RateUsActivity is built either
 * from the intent the prompt started or on its own, and its stars are counted by the drawable
 * resource each was created from. Preferences, ShadowLog and ShadowToast are read back to check
 * side effects.
 */
package com.dalrerio.browser.other.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrerio.browser.MainActivity;
import com.dalrerio.browser.R;
import com.dalrerio.browser.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The rate-us prompt as the launcher shows it, and the feedback screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class RateUsTest {
    /**
     * Tests read this key with default true, so an unset key counts as true; they expect false
     * after a star is clicked and true after closing.
     */
    private static final String GUIDE = "key_is_show_star_us_dialog_guide";
    /**
     * Star ids in display order; fullStars checks all five.
     */
    private static final int[] STARS = {R.id.img_star1, R.id.img_star2, R.id.img_star3, R.id.img_star4, R.id.img_star5};

    private MainActivity launcher;

    /** The prompt animates forever: frames then run only as the clock is moved. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /**
     * Each call sets up a fresh MainActivity and replaces launcher, and it returns null when that
     * launcher adds no prompt.
     */
    private RateUsDialog prompt() {
        launcher = Robolectric.setupActivity(MainActivity.class);
        return (RateUsDialog) launcher.getSupportFragmentManager().findFragmentByTag("rate_us");
    }

    /** Moves the clock frame by frame, past the given time. */
    private static void idle(long millis) {
        // The loop runs while time <= millis, so idle(0) still advances one 16 ms frame and
        // idle(1000) advances 63 frames, or 1008 ms.
        for (long time = 0; time <= millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static int fullStars(RateUsActivity screen) {
        int full = 0;
        for (int id : STARS) {
            ImageView star = screen.findViewById(id);
            // A star counts only if its drawable was created from ic_rate_star_full_big.
            if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_rate_star_full_big) full++;
        }
        return full;
    }

    private static String text(RateUsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only the action and the market URI are compared; other intent fields are not checked.
     */
    private static void assertOpensStoreListing(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.dalrerio.web.browser.internet.privacy.browser.pro",
                intent.getDataString());
    }

    @Test
    public void starTwoOpensFeedbackScreenWhichStoresTrimmedText() {
        RateUsDialog dialog = prompt();
        dialog.getView().findViewById(R.id.img_star2).performClick();
        // One frame lets work the click posted to the main looper finish before the checks below.
        idle(0);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // The chosen count reaches the feedback screen as the key_rate_us_star extra, read here
        // with a default of 0.
        assertEquals(2, started.getIntExtra("key_rate_us_star", 0));
        assertFalse(dialog.isAdded());
        assertFalse(Preferences.getBoolean(GUIDE, true));
        // The exact number of AnalyzeUtil entries is not pinned; two or more pass.
        assertTrue(ShadowLog.getLogsForTag("AnalyzeUtil").size() >= 2);
        // A fresh launcher after a star was chosen must add no prompt.
        assertNull(prompt());

        // Built from the started intent, the screen gets the two-star extra, so it opens with two
        // full stars and the dislike text.
        RateUsActivity screen = Robolectric.buildActivity(RateUsActivity.class, started).setup().get();
        assertEquals(screen.getString(R.string.rate_us_string), screen.getSupportActionBar().getTitle());
        assertEquals(2, fullStars(screen));
        assertEquals(screen.getString(R.string.rate_dislike), text(screen, R.id.tv_desc));
        // A click re-renders the row, so star four gives four full stars and the like text.
        screen.findViewById(R.id.img_star4).performClick();
        assertEquals(4, fullStars(screen));
        assertEquals(screen.getString(R.string.rate_like), text(screen, R.id.tv_desc));

        EditText input = screen.findViewById(R.id.et_input);
        // Whitespace-only input counts as empty, so a toast appears and the screen stays open.
        input.setText("   ");
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals(screen.getString(R.string.feedback_input_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        input.setText("  Nice app ");
        screen.findViewById(R.id.btn_submit).performClick();
        // "  Nice app " is saved trimmed to "Nice app" under key_rate_us_content, and the submit
        // then finishes the screen.
        assertEquals("Nice app", PreferenceManager.getDefaultSharedPreferences(screen)
                .getString("key_rate_us_content", null));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void starFiveOpensStoreListingThenToasts() {
        // Five stars open the store listing at once, before any frame runs.
        prompt().getView().findViewById(R.id.img_star5).performClick();
        assertOpensStoreListing(shadowOf(launcher).getNextStartedActivity());
        // The hint toast is delayed; the idle below runs 1008 ms of frames, after which it has
        // been shown.
        assertNull(ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertEquals(launcher.getString(R.string.slide_up_and_leave_your_comments), ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.getBoolean(GUIDE, true));
    }

    @Test
    public void closeDismissesAndTellsListenerButKeepsGuide() {
        RateUsDialog dialog = prompt();
        // An array holds the flag so the lambda can set it.
        boolean[] told = {false};
        dialog.setDismissListener(() -> told[0] = true);
        // Star two is fetched before closing so its alpha can still be read once the dialog is
        // gone.
        View star2 = dialog.getView().findViewById(R.id.img_star2);
        dialog.getView().findViewById(R.id.img_close).performClick();
        idle(0);
        assertTrue(told[0]);
        assertFalse(dialog.isAdded());
        assertTrue(Preferences.getBoolean(GUIDE, true));
        idle(800);
        // Even after the close, 800 ms more of frames bring the star's fade to alpha 0.
        assertEquals(0f, star2.getAlpha(), 0f);
    }

    @Test
    public void animationMovesTheHandOverStarFiveAndStopsWhenDismissedWhileStarsFade() {
        RateUsDialog dialog = prompt();
        View root = dialog.getView();
        View hand = root.findViewById(R.id.img_hand);
        // After two seconds the hand rests over star five while the stars are mid-fade.
        idle(2000);
        View row = root.findViewById(R.id.ll_star);
        // The hand's x translation must equal the row's right edge minus half of star five's
        // width, within half a pixel.
        assertEquals(row.getRight() - root.findViewById(R.id.img_star5).getWidth() / 2, hand.getTranslationX(), 0.5f);
        assertEquals(1f, hand.getAlpha(), 0.01f);
        View star2 = root.findViewById(R.id.img_star2);
        assertTrue(star2.getAlpha() > 0f && star2.getAlpha() < 1f);
        dialog.dismiss();
        // After dismiss, 800 ms of frames take star two to alpha 0.
        idle(800);
        assertEquals(0f, star2.getAlpha(), 0f);
    }

    @Test
    public void feedbackScreenDefaultsToThreeStarsAndUpCloses() {
        // Started with no star extra, the screen falls back to three full stars and the neither
        // text.
        RateUsActivity screen = Robolectric.setupActivity(RateUsActivity.class);
        assertEquals(3, fullStars(screen));
        assertEquals(screen.getString(R.string.rate_neither), text(screen, R.id.tv_desc));
        screen.findViewById(R.id.img_star5).performClick();
        assertEquals(5, fullStars(screen));
        // Five stars on this screen also open the store listing.
        assertOpensStoreListing(shadowOf(screen).getNextStartedActivity());
        // Up in the action bar finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
