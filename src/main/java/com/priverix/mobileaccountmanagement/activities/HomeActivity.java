/*
 * Builds the signed-in home screen as action-bar tabs over a pager whose pages are picked from
 * application properties. onCreate builds the page list, hands it to the adapter and pager, and
 * adds only the first tab. The other tabs and swiping are turned on when the nested BalanceManager
 * gets balancesUpdated, and that manager is registered with the multi-currency page. Tab changes
 * move the pager and tell pages through FragmentStateNotifier when they are shown or hidden. The
 * options menu opens other activities or refreshes the current page, and an async card fetch
 * decides whether the reveal-PIN item stays visible.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.model.AccountDetailV4Result;
import com.priverix.macman.sdk.model.BalanceCollection;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.AnalyticsTrackerUtilities;
import com.priverix.mobileaccountmanagement.Utilities.FingerprintPasscodeManager;
import com.priverix.mobileaccountmanagement.adapters.TabPageAdapter;
import com.priverix.mobileaccountmanagement.customcontrols.CustomViewPager;
import com.priverix.mobileaccountmanagement.fragments.FundingFragment;
import com.priverix.mobileaccountmanagement.fragments.MultiCurrencyFragment;
import com.priverix.mobileaccountmanagement.fragments.MultiCurrencyTransactionsFragment;
import com.priverix.mobileaccountmanagement.fragments.SingleCurrencyFragment;
import com.priverix.mobileaccountmanagement.fragments.TransferFragment;
import com.priverix.mobileaccountmanagement.fragments.VirtualCardFragment;
import com.priverix.mobileaccountmanagement.interfaces.BalanceListener;
import com.priverix.mobileaccountmanagement.interfaces.FragmentStateNotifier;

import java.util.ArrayList;

/**
 * The home activity
 */
public class HomeActivity extends MobileAccountManagementActivity {

    /**
     * Static, so it holds the action bar of the most recently created HomeActivity;
     * addHomeFragment and addOtherTabs add tabs through this field.
     */
    public static ActionBar actionBar;

    private TabPageAdapter mPageAdapter;
    public CustomViewPager mViewPager;
    /**
     * Built by actionBarAndTabs and attached to every tab, so it must exist before any tab is
     * added.
     */
    private ActionBar.TabListener tabListener;
    /**
     * Updated on each unselect, so it holds the tab that was left most recently.
     */
    public ActionBar.Tab lastTab;
    /**
     * Pages in tab order: an index here is both the tab position and the pager position, and each
     * element is cast to FragmentStateNotifier.
     */
    private ArrayList<Fragment> fragmentNotifier;
    /**
     * Set only when multi-currency is enabled; otherwise it stays null.
     */
    MultiCurrencyTransactionsFragment multiCurrencyTransactionsFragment;
    BalanceManager balanceManager = new BalanceManager();

    /**
     * Mirrors the last showProgressIndicator state so a re-created options menu can show it again.
     */
    private boolean refreshing = false;
    private FetchCardsWorker fetchCardsWorker = new FetchCardsWorker();

    /**
     * Scans pages in order and returns the first whose toString contains the transactions tab
     * string; with pages [MultiCurrency, Funding, MultiCurrencyTransactions] that is 2 if that
     * page's text matches, and 0 (the home page) when nothing matches.
     */
    private int getTransactionsHistoryIndex() {
        for(int i=0;i<fragmentNotifier.size();i++) {
            if(fragmentNotifier.get(i).toString().contains(getResources().getString(R.string.transactionsTab))) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent account registration
        MAMClient.instance().setRegistrationAllowed(getApplication(), false);

        this.setContentView(R.layout.home_activity);

        //Add Fragments
        createFragments();

        //Creating TabPage Adapter
        mPageAdapter = new TabPageAdapter(this.getFragmentManager(), fragmentNotifier);

        //Creating Viewpager
        mViewPager = (CustomViewPager) findViewById(R.id.pager);
        // Swiping stays off until addOtherTabs adds the remaining tabs and turns it back on, so
        // the pager cannot show a page that has no tab yet.
        mViewPager.enableSwipe(false);
        //Setting Adapter To ViewPager
        mViewPager.setAdapter(mPageAdapter);

        // Stored in the static field read later by addHomeFragment and addOtherTabs.
        actionBar = this.getActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Must run before addHomeFragment, because the tab it adds needs tabListener.
        this.actionBarAndTabs();

        // Only the first tab is added here; the other tabs are added
        // once the balance collection has been loaded.
        this.addHomeFragment();

        // Logged on every creation of this activity, which is treated as a successful login.
        AnalyticsTrackerUtilities.trackEvent(mFirebaseAnalytics, "Authentication", "Log in", "Success");
    }

    /**
     * Page order is: home (multi- or single-currency), funding, transfer, transactions
     * (multi-currency only), virtual card. For example, with multi-currency, transfer and virtual
     * card on and funding off, the list is [MultiCurrency, Transfer, MultiCurrencyTransactions,
     * VirtualCard].
     */
    private void createFragments() {
        fragmentNotifier = new ArrayList<Fragment>();
        MultiCurrencyFragment multiCurrencyFragment = new MultiCurrencyFragment();
        //Adding Fragments to Fragment Notifier
        if(this.getApplicationProperties().multi_currency_enabled)
            fragmentNotifier.add(multiCurrencyFragment);
        else
            fragmentNotifier.add(new SingleCurrencyFragment());
        if(this.getApplicationProperties().funding_enabled)
            fragmentNotifier.add(new FundingFragment());
        if(this.getApplicationProperties().transfer)
            fragmentNotifier.add(new TransferFragment());
        if(this.getApplicationProperties().multi_currency_enabled) {
            multiCurrencyTransactionsFragment = new MultiCurrencyTransactionsFragment();
            // Lets balance loads on the home page add the remaining tabs, and lets a chosen pocket
            // jump to the transactions page.
            multiCurrencyFragment.setBalanceFragmentListener(balanceManager);
            fragmentNotifier.add(multiCurrencyTransactionsFragment);
        }
        if(this.getApplicationProperties().virtual_card_enabled)
            fragmentNotifier.add(new VirtualCardFragment());
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        // The reveal-PIN item starts visible as inflated, and the async card fetch may hide it
        // later.
        ConfigureRevealPinMenuItem(menu);

        if (!FingerprintPasscodeManager.isFingerprintSupported(this)) {
            menu.findItem(R.id.action_fingerprint_settings).setVisible(false);
        }

        if (this.getApplicationProperties().notifications == null) {
            menu.findItem(R.id.action_notification_settings).setVisible(false);
        }

        super.onCreateOptionsMenu(menu);
        // The menu may be rebuilt during a refresh, so the recorded state is applied again.
        super.showProgressIndicator(refreshing);
        return true;
    }


    /**
     * Hides the reveal-PIN item when the account has no active or inactive cards, or on any fetch
     * error. A SystemError logs its throwable, a ServerError logs its detail, and other error
     * types only hide the item.
     */
    private void ConfigureRevealPinMenuItem(Menu menu) {
        final MenuItem revealPinMenuItem = menu.findItem(R.id.action_reveal_pin);
        // hide the reveal pin menu item if there are no cards or the fetch fails
        fetchCardsWorker.fetch(getApplication(), new SuccessHandlers.OnCardManagementFetchCardsComplete() {
            @Override
            public void onSuccess(AccountDetailV4Result accountDetail) {
                if (CardManagementHelper.getActiveAndInactiveCards(accountDetail).length == 0) {
                    revealPinMenuItem.setVisible(false);
                }
            }
        }, new AppClientErrorHandler() {
            @Override
            public void onAppClientError(AppClientError error) {
                if (error instanceof SystemError) {
                    Crashlytics.logException(((SystemError) error).getThrowable());
                } else if (error instanceof ServerError) {
                    Crashlytics.log((((ServerError) error).getServerErrorDetail()));
                }
                revealPinMenuItem.setVisible(false);
            }
        });
    }

    private void actionBarAndTabs() {

        tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                lastTab = tab;
                // The tab position indexes fragmentNotifier, so every page must implement
                // FragmentStateNotifier or this cast throws.
                FragmentStateNotifier fragmentStateNotifier = (FragmentStateNotifier)fragmentNotifier.get(lastTab.getPosition());
                fragmentStateNotifier.onFragmentHide();
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

                // Keeps the pager on the same page as the selected tab before the page is told it
                // is shown.
                mViewPager.setCurrentItem(tab.getPosition());
                FragmentStateNotifier fragmentStateNotifier = (FragmentStateNotifier)fragmentNotifier.get(tab.getPosition());
                fragmentStateNotifier.onFragmentShow();
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };
    }

    private void addOtherTabs() {
        // Returns early when every page already has a tab, so repeated balancesUpdated calls add
        // no duplicates; for example, 4 pages and 4 tabs returns at once.
        if(actionBar.getTabCount() == mPageAdapter.getCount()) {
            return;
        }
        // Start at 1 because we have already added the first tab
        for (int i = 1; i < mPageAdapter.getCount(); i++) {
            try {
                // The title id comes from a getTabTitleId method found by reflection on each page;
                // any failure is logged and that tab is skipped.
                final int tabTitleId = (int) fragmentNotifier.get(i).getClass().getMethod("getTabTitleId").invoke(fragmentNotifier.get(i));
                final String tabTitle = this.getString(tabTitleId);
                actionBar.addTab(actionBar.newTab().setText(tabTitle).setTabListener(tabListener));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        mViewPager.enableSwipe(true);
        // A swipe selects the matching tab, and onTabSelected then runs the show and hide
        // notifications.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getActionBar().setSelectedNavigationItem(position);
            }
        });
    }

    private void addHomeFragment() {
        try {
            // Uses the same reflective title lookup for page 0, the only tab added during
            // onCreate.
            final int tabTitleId = (int) fragmentNotifier.get(0).getClass().getMethod("getTabTitleId").invoke(fragmentNotifier.get(0));
            final String tabTitle = this.getString(tabTitleId);
            actionBar.addTab(actionBar.newTab().setText(tabTitle).setTabListener(tabListener));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass sees each item first; this method then always returns false.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                break;
            case R.id.action_atm_finder:
                Intent atmFinderIntent = new Intent(getApplicationContext(), ATMFinderActivity.class);
                startActivity(atmFinderIntent);
                break;
            case R.id.action_shop_finder:
                Intent shopFinderIntent = new Intent(getApplicationContext(), ShopFinderWebActivity.class);
                shopFinderIntent.putExtra(ShopFinderWebActivity.URL, this.getApplicationProperties().shop_finder_url);
                // The title is passed as a string resource id (an int), not as text.
                shopFinderIntent.putExtra(ShopFinderWebActivity.TITLE, R.string.find_a_shop);
                startActivity(shopFinderIntent);
                break;
            case R.id.action_currency_calc:
                launchActivity(FXCalculatorActivity.class, this);
                break;
            case R.id.action_order_currency:
                Intent orderCurrencyIntent = new Intent(getApplicationContext(), OrderCurrencyWebActivity.class);
                orderCurrencyIntent.putExtra(OrderCurrencyWebActivity.URL, this.getApplicationProperties().order_currency_url);
                orderCurrencyIntent.putExtra(ShopFinderWebActivity.TITLE, R.string.order_currency);
                startActivity(orderCurrencyIntent);
                break;
            case R.id.action_notification_settings:
                launchActivity(NotificationSettingsActivity.class, this);
                break;
            case R.id.action_fingerprint_settings:
                launchActivity(FingerprintSettingsActivity.class, this);
                break;
            case R.id.action_change_passcode:
                launchActivity(ChangePasscodeActivity.class, this);
                break;
            case R.id.action_reveal_pin:
                launchActivity(CardManagementRevealPinStep1Activity.class, this);
                break;
            case R.id.action_card_management_block_card:
                launchActivity(CardManagementBlockCardActivity.class, this);
                break;
            case R.id.action_card_management_unblock_card:
                launchActivity(CardManagementUnblockCardActivity.class, this);
                break;

        }
        return false;
    }

    private void launchActivity(final Class<?> activity, Context context) {
        // Starts from the application context and adds no extras.
        final Intent intent = new Intent(context.getApplicationContext(), activity);
        context.startActivity(intent);
    }

    @Override
    public void showProgressIndicator(boolean state) {
        // Recorded so onCreateOptionsMenu can restore the indicator.
        refreshing = state;
        super.showProgressIndicator(state);
    }

    @Override
    protected void refresh() {
        // Without a valid session nothing happens: no superclass refresh and no page refresh.
        if (!MAMClient.instance().haveValidSession()) {
            return;
        }
        super.refresh();
        int currentPosition = mViewPager.getCurrentItem();
        // Only the page currently shown is refreshed.
        FragmentStateNotifier fragmentStateNotifier = (FragmentStateNotifier)mPageAdapter.getItem(currentPosition);
        fragmentStateNotifier.refresh();
    }

    /** Shows the sign in screen when the passcode is blocked. */
    public void handleBlockedPin() {
        super.displaySignInActivityWhenPasscodeIsBlocked();
    }

    /**
     * Holds the latest balance collection and the selected pocket code, which starts as "MAIN",
     * and is shared by the pages that use getBalanceManager.
     */
    public class BalanceManager implements BalanceListener  {
        BalanceCollection balances;
        String selectedValue = "MAIN";

        public BalanceCollection getBalances() {
            return balances;
        }

        public void setBalances(BalanceCollection balances) {
            this.balances = balances;
        }

        public String getSelectedValue() {
            return selectedValue;
        }

        @Override
        public void balancesUpdated(BalanceCollection balances) {
            // Stores the balances first, then adds the tabs that wait on the first balance load.
            this.balances = balances;
            addOtherTabs();
        }

        @Override
        public void setSelectedValue(String pocketCode) {
            selectedValue = pocketCode;
            // The code is stored before the switch so the page shown can read it through
            // getSelectedValue; if no transactions page exists, the pager goes to page 0.
            mViewPager.setCurrentItem(getTransactionsHistoryIndex());
        }
    }

    public BalanceManager getBalanceManager(){
        return balanceManager;
    }

}
