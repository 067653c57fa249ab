package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.priverix.mobileaccountmanagement.activities.LandingScreenActivity;
import com.priverix.mobileaccountmanagement.activities.SplashActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The start: the launcher opens SplashActivity, which talks to the server replacement. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Before
    public void servers() {
        Host.startServers();
    }

    private Activity launchFromLauncher() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(Host.app(), SplashActivity.class);
        return Host.launch(SplashActivity.class, launcher);
    }

    @Test
    public void noUpgradeLeadsToTheLandingScreenWithItsOptions() {
        Activity splash = launchFromLauncher();
        assertTrue(splash.isFinishing());
        Activity landing = Host.follow();
        assertEquals(LandingScreenActivity.class, landing.getClass());
        List<String> texts = Host.texts(landing);
        for (int option : new int[] {R.string.currency_calc, R.string.order_currency, R.string.find_an_atm, R.string.find_a_shop}) {
            assertTrue(texts.contains(landing.getString(option)));
        }
    }
}
