/*
 * First registration screen with two choices. No opens RegisterStep1NoCardWebActivity at the
 * configured travel money card URL, and yes moves on to RegisterStep2Activity. Each choice locks
 * the content before starting the next screen. onResume unlocks it, so the buttons work again
 * after the user comes back.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.application.AccountManager;

/**
 * The first register activity which enables the user to specify
 * whether he has a card.
 */
public class RegisterStep1Activity extends MobileAccountManagementActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_step_1_activity);

        findViewById(R.id.register_step_1_no_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), RegisterStep1NoCardWebActivity.class);
                // Passes the URL and a title string resource id as extras to the web screen.
                intent.putExtra("LANDING_SCREEN_WEB_ACTIVITY_URL", ((AccountManager)getApplication()).getApplicationProperties().travel_money_card_url);
                intent.putExtra("LANDING_SCREEN_WEB_ACTIVITY_TITLE", R.string.register_help);
                protectScreenAndShowProgressIndicator(content_layout, true);
                startActivity(intent);
            }
        });

        findViewById(R.id.register_step_1_yes_button).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(RegisterStep1Activity.this, RegisterStep2Activity.class);
                protectScreenAndShowProgressIndicator(content_layout, true);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        protectScreenAndShowProgressIndicator(content_layout, false);
    }


	/**
	 * Overridden empty, so this screen runs no background check.
	 */
	@Override
	protected void doBackgroundCheck() {
	}
}
