/*
 * Checks the More screen by clicking its rows and reading what Robolectric records: the latest
 * dialog and toast, and the next intent the activity started. mailApps registers fake handlers for
 * a message/rfc822 send intent on the shadow package manager, so the feedback chooser sees a
 * chosen list of mail packages. feedbackChooser picks option three and returns the intent it
 * starts. initialPackages lists the packages of that chooser's EXTRA_INITIAL_INTENTS.
 */
package com.pelbevia.gifer.video.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevia.gifer.HomeActivity;
import com.pelbevia.myv2g.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The More screen from home: about, recommend and the three feedback options, then the order in
 * which the feedback chooser offers the mail apps found.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    /**
     * The two package names the chooser lifts ahead of other found apps, GMAIL before EMAIL.
     */
    private static final String GMAIL = "com.google.android.gm";
    private static final String EMAIL = "com.android.email";

    @Test
    public void moreFromHomeShowsAboutRecommendsAndOffersFeedback() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_more).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, started).setup().get();
        assertEquals("2.3.1", ((TextView) more.findViewById(R.id.about_sub_title)).getText().toString());
        assertEquals(View.GONE, more.findViewById(R.id.suggestion_sub_title).getVisibility());

        more.findViewById(R.id.more_about).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about dialog has no option rows, which tells it apart from the feedback dialog that
        // chooseOption uses.
        assertNull(about.findViewById(R.id.dialog_option_one));

        more.findViewById(R.id.more_recommend).performClick();
        Intent share = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("V2G turns videos into GIFs. Get it here: http://app.mi.com/details?id=com.example.gifapp",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Options one and two only show a long toast; chooseOption reopens the dialog each time,
        // so they can be tried in turn.
        chooseOption(more, R.id.dialog_option_one);
        assertEquals("Search for our official account on WeChat and send us your feedback there (WeChat)",
                ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        chooseOption(more, R.id.dialog_option_two);
        assertEquals("Search for our official account on QQ and send us your feedback there (QQ)",
                ShadowToast.getTextOfLatestToast());

        // Traced: the found order is other, EMAIL, GMAIL. The first found, other, becomes the
        // chooser's target. The rest are offered as initial intents with GMAIL ahead of EMAIL,
        // even though EMAIL was found first.
        mailApps(more, "com.other.mail", EMAIL, GMAIL);
        Intent chooser = feedbackChooser(more);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.other.mail", target.getPackage());
        assertArrayEquals(new String[]{"feedback@example.com"}, target.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("V2G23010 Feedback", target.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(List.of(GMAIL, EMAIL), initialPackages(chooser));
    }

    @Test
    public void bothFoundGoFirstGmailAheadOfTheEmailApp() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // Traced: a is the target. Of b, EMAIL, c and GMAIL, the two known ones move ahead with
        // GMAIL first, giving GMAIL, EMAIL, b, c.
        mailApps(more, "a.mail", "b.mail", EMAIL, "c.mail", GMAIL);
        assertEquals(List.of(GMAIL, EMAIL, "b.mail", "c.mail"), initialPackages(feedbackChooser(more)));
    }

    @Test
    public void oneFoundAloneMovesToTheFront() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // A single preferred package still leads. The second mailApps call replaces the list, and
        // com.google.android.email is also moved forward though neither constant names it.
        mailApps(more, "a.mail", "b.mail", GMAIL);
        assertEquals(List.of(GMAIL, "b.mail"), initialPackages(feedbackChooser(more)));
        mailApps(more, "a.mail", "b.mail", "com.google.android.email");
        assertEquals(List.of("com.google.android.email", "b.mail"), initialPackages(feedbackChooser(more)));
    }

    @Test
    public void noneFoundKeepsTheOrderFound() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        mailApps(more, "a.mail", "b.mail", "c.mail");
        Intent chooser = feedbackChooser(more);
        // With nothing to move, the target is the first found and the rest keep their found order.
        assertEquals("a.mail", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        assertEquals(List.of("b.mail", "c.mail"), initialPackages(chooser));
    }

    @Test
    public void noMailAppOffersTheBareMessage() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // No handler is registered, so the target is a bare message/rfc822 intent with no package
        // and no extras, thus no address or subject. There are no initial intents at all, not even
        // an empty array.
        Intent chooser = feedbackChooser(more);
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", target.getType());
        assertNull(target.getPackage());
        assertNull(target.getExtras());
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    /**
     * Reads the latest dialog, so the suggestion click must be what opened it.
     */
    private static void chooseOption(MoreActivity more, int option) {
        more.findViewById(R.id.more_suggestion).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    private static Intent feedbackChooser(MoreActivity more) {
        chooseOption(more, R.id.dialog_option_three);
        // The intent is taken off the activity shadow's queue, so a later call does not see it
        // again.
        return shadowOf(more).getNextStartedActivity();
    }

    /**
     * One ResolveInfo per package, in the order given, each with activity name package + ".Send".
     * The chooser sees these as the apps that can handle the send.
     */
    private static void mailApps(MoreActivity more, String... packages) {
        List<ResolveInfo> infos = new ArrayList<>();
        for (String name : packages) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name;
            info.activityInfo.name = name + ".Send";
            infos.add(info);
        }
        // Keyed by an ACTION_SEND intent of type message/rfc822, which must match the screen's
        // query. A later call for the same intent replaces this list.
        shadowOf(more.getPackageManager()).setResolveInfosForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), infos);
    }

    /**
     * Iterates the extra directly, so a chooser without initial intents throws
     * NullPointerException; the no-mail-app test checks for null instead of calling this.
     */
    private static List<String> initialPackages(Intent chooser) {
        List<String> packages = new ArrayList<>();
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            packages.add(((Intent) p).getPackage());
        }
        return packages;
    }
}
