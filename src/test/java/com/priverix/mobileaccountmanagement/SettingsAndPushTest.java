/*
 * Exercises notification settings, push delivery, the settings list and the about and customer
 * services dialogs, each after signing alice in through Host. Settings are fetched and saved
 * asynchronously, so await settles the app until a condition holds, and notifications() renders
 * the bank's records for account A10001 as "code status threshold;" entries to compare with the
 * server's state. deliver plays the system's part for push broadcasts, handing them to
 * PushReceiver only while that component is not disabled. Dialogs are found by fragment tag and
 * read through their decor views.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.impl.push.PersistNotificationConfigSettings;
import com.priverix.macman.sdk.impl.push.PushReceiver;
import com.priverix.mobileaccountmanagement.activities.ChangePasscodeActivity;
import com.priverix.mobileaccountmanagement.activities.HomeActivity;
import com.priverix.mobileaccountmanagement.activities.NotificationSettingsActivity;
import com.priverix.mobileaccountmanagement.activities.SettingsActivity;
import com.priverix.mobileaccountmanagement.activities.SplashActivity;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;

import server.Bank;
import server.IssuerServer;

/** Notification settings, push, the settings list, about and customer services. */
@RunWith(AppTestRunner.class)
public class SettingsAndPushTest {

    @Before
    public void servers() {
        Host.startServers();
    }

    /**
     * Opens the screen from home's options menu and waits for the low balance text to fill, the
     * sign that the fetched settings are on screen.
     */
    private static Activity openNotificationSettings() {
        Activity home = Host.signInAlice();
        shadowOf(home).clickMenuItem(R.id.action_notification_settings);
        Activity screen = Host.follow();
        assertEquals(NotificationSettingsActivity.class, screen.getClass());
        await(() -> ((TextView) screen.findViewById(R.id.low_balance_text)).length() > 0);
        return screen;
    }

    private static void await(BooleanSupplier condition) {
        // Fails the test when Host.settle gives up with the condition still false.
        assertTrue(Host.settle(condition, 30000));
    }

    private static String notifications() {
        StringBuilder s = new StringBuilder();
        for (Bank.Notif n : IssuerServer.bank().notifications("A10001")) {
            s.append(n.code).append(' ').append(n.status).append(' ').append(n.threshold).append(';');
        }
        return s.toString();
    }

    private static View cancelButton(Activity screen) {
        // Searches only direct children of content_layout, matching the localised cancel text, and
        // throws when none matches.
        ViewGroup content = screen.findViewById(R.id.content_layout);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(screen.getString(R.string.cancel_button))) {
                return child;
            }
        }
        throw new AssertionError("no Cancel button");
    }

    private static View dialog(Activity activity, String tag) {
        // Expects the fragment to be shown already; the decor view gives the dialog's whole view
        // tree to Host.texts and findViewById.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    @Test
    public void notificationSettingsAreShownChangedAndSavedOnTheServer() {
        Activity screen = openNotificationSettings();
        Switch topUp = screen.findViewById(R.id.top_up_switch);
        Switch lowBalance = screen.findViewById(R.id.low_balance_switch);
        // The server starts with top up off and low balance on at 5000 minor units, shown as
        // £50.00.
        assertFalse(topUp.isChecked());
        assertTrue(lowBalance.isChecked());
        assertTrue(Host.texts(screen).contains("You will be notified when your balance falls below £50.00."));

        topUp.performClick();
        Host.type(screen.findViewById(R.id.amount_threshold), "12");
        Host.tap(screen.findViewById(R.id.continue_button));
        await(() -> screen.getFragmentManager().findFragmentByTag("message_dialog") != null);
        View saved = dialog(screen, "message_dialog");
        assertTrue(Host.texts(saved).contains(screen.getString(R.string.notifications_sucessfully_updated)));
        assertEquals("LOWBAL A 1200;TOPUP A null;", notifications());

        Host.tap(saved.findViewById(R.id.continue_button));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void turningThePhoneRefetchesTheSettings() {
        openNotificationSettings();
        // recreate rebuilds the screen as turning the phone does; the new instance must fetch the
        // settings again before its text fills.
        Activity turned = Host.launched.recreate().get();
        await(() -> ((TextView) turned.findViewById(R.id.low_balance_text)).length() > 0);
        assertTrue(((Switch) turned.findViewById(R.id.low_balance_switch)).isChecked());
    }

    @Test
    public void aRefusedThresholdShowsTheServersMessageAndCancelKeepsTheSettings() {
        Activity screen = openNotificationSettings();
        ((Switch) screen.findViewById(R.id.top_up_switch)).performClick();
        // Whole pounds are expected: 12.5 goes out as "12.500" minor units, which the server refuses.
        Host.type(screen.findViewById(R.id.amount_threshold), "12.5");
        Host.tap(screen.findViewById(R.id.continue_button));
        TextView error = screen.findViewById(R.id.errorMessage);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString(), error.getText().toString().startsWith("thresholdValue must be"));
        assertFalse(screen.isFinishing());

        Host.tap(cancelButton(screen));
        assertTrue(screen.isFinishing());
        // Cancel closes the screen and the server keeps its starting settings.
        assertEquals("LOWBAL A 5000;TOPUP I null;", notifications());
    }

    /** The host's part: the system hands a broadcast for the receiver to it while it is enabled. */
    private static void deliver(Application app, Intent broadcast) {
        assertEquals(PushReceiver.class.getName(), broadcast.getComponent().getClassName());
        if (app.getPackageManager().getComponentEnabledSetting(broadcast.getComponent()) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            new PushReceiver().onReceive(app, broadcast);
        }
        // Settles so work the receiver started, such as posting a notification, is done before the
        // test checks.
        Host.settle();
    }

    @Test
    public void signInRegistersForPushWhichShowsANotificationThatOpensTheAppUntilFactoryReset() {
        Application app = Host.app();
        ComponentName receiver = new ComponentName(app, PushReceiver.class);
        Host.signInAlice();
        // Sign-in enables the receiver component and stores a tag equal to alice's cardholder
        // reference CH1001.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        assertEquals("CH1001", PersistNotificationConfigSettings.restoreNotificationSettings(app).getuaTag());

        Intent push = new Intent(PushManager.ACTION_PUSH_RECEIVED).setComponent(receiver)
                .putExtra(PushManager.EXTRA_SUBJECT, "Low balance").putExtra(PushManager.EXTRA_ALERT, "Your balance is below £50.00");
        deliver(app, push);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The notification's content view, once inflated, shows the subject then the alert.
        assertEquals(List.of("Low balance", "Your balance is below £50.00"), Host.texts(shown.contentView.apply(app, null)));
        assertEquals(R.drawable.notification_status_bar_icon, shown.getSmallIcon().getResId());

        // Drains the activities sign-in started, so the next started activity read below can only
        // be the one the notification opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens sign-in started
        }
        // Tapping the notification sends a broadcast back to PushReceiver, which then starts the
        // splash screen.
        assertTrue(shadowOf(shown.contentIntent).isBroadcast());
        deliver(app, shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Factory reset disables the receiver and deletes the stored push settings, so the same
        // push delivered again is dropped; cancelAll first clears the earlier notification so an
        // empty list proves nothing new was posted.
        MAMClient.instance().resetToFactorySettings(app, app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        assertNull(PersistNotificationConfigSettings.restoreNotificationSettings(app));
        manager.cancelAll();
        deliver(app, push);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void theSettingsListOpensChangePasscode() {
        Host.signInAlice();
        Activity settings = Host.launch(SettingsActivity.class);
        ListView list = settings.findViewById(R.id.settingsList);
        List<String> rows = new ArrayList<>();
        // Builds each row view from the adapter and collects its texts, giving every option the
        // list shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.addAll(Host.texts(list.getAdapter().getView(i, null, list)));
        }
        // SettingsActivity leaves the notifications option out of the list.
        assertEquals(List.of("Change passcode"), rows);
        shadowOf(list).clickFirstItemContainingText("Change passcode");
        assertEquals(ChangePasscodeActivity.class, Host.follow().getClass());
    }

    @Test
    public void aboutShowsTheVersionAndCustomerServicesTheNumberAndEmail() {
        Activity home = Host.signInAlice();
        assertEquals(HomeActivity.class, home.getClass());
        // The RoboMenu is built only to read the About item's title; the clicks below go through
        // the activity's own menu.
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        Host.settle();
        assertEquals("About Travel Money", menu.findItem(R.id.action_about).getTitle().toString());

        shadowOf(home).clickMenuItem(R.id.action_about);
        Host.settle();
        // The about dialog shows its title, the app's version and the SDK version MAMClient
        // reports.
        assertEquals(List.of("About", "7.4.0", MAMClient.instance().version()), Host.texts(dialog(home, "about")));

        shadowOf(home).clickMenuItem(R.id.action_customer_services);
        Host.settle();
        assertEquals(List.of("Customer services", "01632 960000", "customer.services@example.com"),
                Host.texts(dialog(home, "customer services")));
    }
}
