/*
 * Runs the "more" screen, which offers sharing the app, sending feedback and showing an about
 * dialog. onCreate inflates the layout, places a fixed plain-text clip on the clipboard, fills two
 * subtitles and wires the toolbar. onSuggestion sends feedback by email directly on the Google
 * channel; on other channels it first shows an option dialog, where only option 3 reaches the
 * email path. sendFeedbackEmail builds one prefilled SEND intent per installed mail handler and
 * opens them in a chooser, with the preferred mail packages placed first.
 */
package com.pelbevia.gifer.video.more;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevia.gifer.dialog.DialogHelper;
import com.pelbevia.gifer.util.CommonUtils;
import com.pelbevia.gifer.util.PropertyUtils;
import com.pelbevia.gifer.util.ToolbarUtils;
import com.pelbevia.myv2g.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MoreActivity extends AppCompatActivity {
    private ClipboardManager clipboardManager;
    private ClipData feedbackClip;
    private TextView suggestionSubTitle;
    private TextView aboutSubTitle;

    /**
     * The navigation icon calls onBackPressed, so it closes the screen the same way the system
     * back key does.
     */
    private void setupToolbar() {
        Toolbar toolBar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolBar);
        ToolbarUtils.setUp(toolBar);
        if (toolBar != null) {
            toolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Finds mail-capable apps by querying handlers for the message/rfc822 type, but builds each
     * app's own intent as text/plain with an explicit package, so every chooser entry opens one
     * known app.
     */
    private void sendFeedbackEmail() {
        Resources resources = getResources();
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("message/rfc822");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        // With no handler found, the bare query intent is wrapped in a chooser and started without
        // a recipient, subject or body.
        if (resolveInfos.isEmpty()) {
            intent = Intent.createChooser(intent, resources.getString(R.string.setting_about_email_dialog));
        } else {
            Iterator<ResolveInfo> iterator;
            List<Intent> emailIntents = new ArrayList<>();
            for (iterator = resolveInfos.iterator(); iterator.hasNext(); ) {
                Intent emailIntent = new Intent("android.intent.action.SEND");
                emailIntent.setType("text/plain");
                ResolveInfo resolveInfo = iterator.next();
                emailIntent.setPackage(resolveInfo.activityInfo.packageName);
                emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{resources.getString(R.string.setting_about_email_value)});
                emailIntent.putExtra("android.intent.extra.SUBJECT", resources.getString(R.string.app_name) + "23010 Feedback");
                // The publisher line takes the first slash-separated part of the build
                // fingerprint, so "brand/product/device" gives "brand"; a missing property gives
                // "unknown".
                emailIntent.putExtra("android.intent.extra.TEXT", "\n\n --------\n" + resources.getString(R.string.setting_about_email_tip) + "\n\n" + resources.getString(R.string.setting_about_email_publisher) + " " + PropertyUtils.getProperty("ro.build.fingerprint", "unknown").split("/")[0] + "\n" + resources.getString(R.string.setting_about_email_type) + " " + Build.MODEL + "\n" + resources.getString(R.string.setting_about_email_version) + " " + Build.VERSION.RELEASE + "\n");
                emailIntents.add(emailIntent);
            }
            // The first resolved app becomes the chooser's own target, and only the rest are
            // reordered below; if that first app is a preferred one, it stays the target.
            intent = emailIntents.remove(0);
            Intent emailAppIntent = null;
            Intent gmailIntent = null;
            // Each pass keeps the earlier pick unless the current package matches, so when several
            // packages match, the last one in the list wins.
            for (Intent i : emailIntents) {
                Intent nextEmailApp;
                Intent nextGmail;
                if (i.getPackage().contains("com.google.android.email") || i.getPackage().contains("com.android.email")) {
                    nextEmailApp = i;
                } else {
                    nextEmailApp = emailAppIntent;
                }
                if (i.getPackage().contains("com.google.android.gm")) {
                    nextGmail = i;
                } else {
                    nextGmail = gmailIntent;
                }
                emailAppIntent = nextEmailApp;
                gmailIntent = nextGmail;
            }
            // Move Gmail and the email app to the front of the chooser, Gmail first
            if (gmailIntent == null || emailAppIntent == null) {
                // When exactly one preferred package was found, it is moved to index 0.
                if (!(gmailIntent == null && emailAppIntent == null)) {
                    Intent target = gmailIntent != null ? gmailIntent : emailAppIntent;
                    emailIntents.remove(target);
                    emailIntents.add(0, target);
                }
            } else {
                // Both are removed before being re-added at index 0 in reverse order. For example,
                // [A, gm, email] becomes [gm, email, A].
                emailIntents.remove(gmailIntent);
                emailIntents.remove(emailAppIntent);
                emailIntents.add(0, emailAppIntent);
                emailIntents.add(0, gmailIntent);
            }
            intent = Intent.createChooser(intent, resources.getString(R.string.setting_about_email_dialog));
            if (intent == null) {
                return;
            }
            // EXTRA_INITIAL_INTENTS makes the chooser list these intents ahead of the apps that
            // resolve the target intent.
            intent.putExtra("android.intent.extra.INITIAL_INTENTS", emailIntents.toArray(new Parcelable[0]));
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The public method with a single View parameter matches the signature that android:onClick in
     * a layout requires; the same holds for onRecommend and onSuggestion.
     */
    public void onAbout(View view) {
        DialogHelper.showAboutDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        // Each time the screen is created, the fixed clip replaces whatever the clipboard held.
        this.clipboardManager = (ClipboardManager) getSystemService("clipboard");
        this.feedbackClip = ClipData.newPlainText("V2G_FEEDBACK", "1234567890");
        this.clipboardManager.setPrimaryClip(this.feedbackClip);

        this.suggestionSubTitle = (TextView) findViewById(R.id.suggestion_sub_title);
        // The subtitle only shows on the Google channel.
        this.suggestionSubTitle.setVisibility(CommonUtils.isGoogleChannel() ? View.VISIBLE : View.GONE);
        this.aboutSubTitle = (TextView) findViewById(R.id.about_sub_title);
        // The about subtitle always shows this literal text.
        this.aboutSubTitle.setText("2.3.1");

        setupToolbar();
    }

    public void onRecommend(View view) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.setType("text/plain");
        // The share text fills the share_content format with the app name and the store URL from
        // CommonUtils.
        intent.putExtra("android.intent.extra.TEXT", getString(R.string.share_content, getString(R.string.app_name), CommonUtils.getStoreUrl()));
        // The flag starts the receiving activity in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CommonUtils.startActivitySafely(this, intent);
    }

    public void onSuggestion(View view) {
        if (CommonUtils.isGoogleChannel()) {
            sendFeedbackEmail();
        } else {
            DialogHelper.showOptionDialog(this, R.string.option_feedback_title, new DialogHelper.OptionListener() {
                @Override
                public void onOptionSelected(int option) {
                    String message;
                    switch (option) {
                        case 1:
                            // The format receives the same name twice, once for each placeholder
                            // in option_feedback_toast.
                            message = String.format(MoreActivity.this.getString(R.string.option_feedback_toast), MoreActivity.this.getString(R.string.wechat), MoreActivity.this.getString(R.string.wechat));
                            Toast.makeText(MoreActivity.this, message, Toast.LENGTH_LONG).show();
                            return;
                        case 2:
                            message = String.format(MoreActivity.this.getString(R.string.option_feedback_toast), MoreActivity.this.getString(R.string.qq), MoreActivity.this.getString(R.string.qq));
                            Toast.makeText(MoreActivity.this, message, Toast.LENGTH_LONG).show();
                            return;
                        case 3:
                            // Only this option leads on to the email chooser; any option value
                            // other than 1, 2 or 3 does nothing.
                            MoreActivity.this.sendFeedbackEmail();
                            return;
                        default:
                            return;
                    }
                }
            });
        }
    }
}
