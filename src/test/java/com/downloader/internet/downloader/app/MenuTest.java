/*
 * Checks two options menu items: share, which starts a chooser with a send intent carrying the
 * store link and offers each installed app that takes shared text, and help, which shows a titled
 * dialog with an OK button.
 */
package com.downloader.internet.downloader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.SubMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends LauncherTestCase {

    @Test
    public void shareOffersTheStoreLink() throws Exception {
        // The store link is built from the package name, so it follows the installed app's id.
        String link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        // An installed app that takes shared text.
        ComponentName messenger = new ComponentName("org.example.messenger", "org.example.messenger.Share");
        // Registers one activity that accepts ACTION_SEND with text in the default category, so
        // the share provider has an app to list.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(messenger, filter);
        // Rebuilds the menu so the share provider picks up the new app.
        activity.supportInvalidateOptionsMenu();
        idle();
        clickMenu(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the ending is checked, so text may come before the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        // The share action provider lists the apps that take its intent; choosing one sends it.
        SubMenu apps = actionBar().getMenu().findItem(R.id.action_share).getSubMenu();
        // Only the registered app is listed.
        assertEquals(1, apps.size());
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
        Intent provided = shadowOf(activity).getNextStartedActivity();
        // Choosing the entry starts the send intent aimed at that app's component, with the same
        // text.
        assertEquals(messenger, provided.getComponent());
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), provided.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpShowsItsDialog() {
        clickMenu(R.id.action_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.help), shadowOf(help).getTitle());
        assertEquals(activity.getString(R.string.help_description), shadowOf(help).getMessage());
        assertEquals(activity.getString(android.R.string.ok), help.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
