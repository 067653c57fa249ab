/*
 * Lists the user's accounts and switches the session to the one chosen. onCreate starts a
 * FetchAccountsWorker. Its success handler builds one button per account when there are several,
 * or switches straight away when there is exactly one. A button tap or that direct path calls
 * setupNextAccount, which locks the screen and buttons and asks MAMClient to switch; on success it
 * clears the task stack and opens HomeActivity. onPause cancels both the pending fetch and the
 * pending switch, and onResume restarts a fetch only if the cancelled one never answered. Fetch
 * errors go to onAppClientError, switch errors to handleError.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.impl.model.AccountInfoContainerV6Impl;
import com.priverix.macman.sdk.impl.model.AccountInfoExtendedV6Impl;
import com.priverix.macman.sdk.impl.model.BalanceImpl;
import com.priverix.macman.sdk.impl.model.CardInfoExtendedV2Impl;
import com.priverix.macman.sdk.impl.model.GetAccountDetailResultV6Impl;
import com.priverix.macman.sdk.model.Money;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.Utilities.TaskStackManager;
import com.priverix.mobileaccountmanagement.workers.common.FetchAccountsWorker;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * Implements AppClientErrorHandler so the activity itself is passed as the fetch's error handler.
 */
public class SelectAccountActivity extends MobileAccountManagementActivity
    implements AppClientErrorHandler {

  /**
   * Every account button added to the layout, kept so protectScreenAndShowProgressIndicator can
   * enable or disable them together.
   */
  private List<Button> buttons = new ArrayList<>();
  /**
   * The switch request started by setupNextAccount, held so onPause can cancel it.
   */
  private AppClientOperation switchAccountOp;
  private FetchAccountsWorker fetchAccountsWorker = new FetchAccountsWorker();
  /**
   * The fetch callback created in onCreate, kept so onResume can hand the same handler to a fresh
   * worker.
   */
  private SuccessHandlers.OnFetchAccountsComplete onFetchAccountsComplete;
  /** Set once the fetch has answered, so onResume fetches again only after a cancelled fetch. */
  private boolean accountsAnswered = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.select_account_activity);

    // The assignment inside the call stores the handler before the fetch starts, so it is still
    // there if onPause cancels this fetch.
    fetchAccountsWorker.fetch(getApplication(), onFetchAccountsComplete = new SuccessHandlers.OnFetchAccountsComplete() {
      @Override
      public void onSuccess(GetAccountDetailResultV6Impl response) {
        accountsAnswered = true;
        List<AccountInfoContainerV6Impl> accountInfoContainers = response.getAccounts();
        // With several accounts the user picks one; a single account is selected directly
        if (accountInfoContainers.size() > 1) {
          final LinearLayout layout = (LinearLayout)
              findViewById(R.id.select_account_layout);
          for (int i = 0; i < accountInfoContainers.size(); i++) {
            AccountInfoContainerV6Impl accountInfoContainer = accountInfoContainers.get(i);
            AccountInfoExtendedV6Impl accountInfo = accountInfoContainer.getAccountInfo();
            String cardPan = getCardPan(accountInfoContainer);
            String name = accountInfo != null ? accountInfo.getAccountName() : "";
            final String accountNumber = accountInfo != null ? accountInfo.getAccountNumber() : "";
            // If no balance has code MAIN, an empty BalanceImpl is used instead of null, so
            // generateButton can still call getAvailableToSpend on it.
            BalanceImpl balance = getMainBalance(accountInfoContainer.getProductBalances());
            Button button = generateButton(name, accountNumber, balance, cardPan, layout);
            if (button != null) {
              layout.addView(button);
              buttons.add(button);
            }
          }
        } else if (!accountInfoContainers.isEmpty()) {
          showToast(getString(R.string.one_account_found));
          // This path switches to the only account without asking. Without account info the
          // number is empty, as in the loop.
          AccountInfoExtendedV6Impl accountInfo = accountInfoContainers.get(0).getAccountInfo();
          setupNextAccount(accountInfo != null ? accountInfo.getAccountNumber() : "");
        }
      }

      // Returns the first balance whose code is MAIN; an empty list or no match gives a fresh
      // BalanceImpl. getCode() is dereferenced, so each balance is expected to carry a code.
      private BalanceImpl getMainBalance(List<BalanceImpl> productBalances) {
        BalanceImpl mainBalance = new BalanceImpl();
        for (BalanceImpl balance : productBalances) {
          if (balance.getCode().equals("MAIN")) {
            mainBalance = balance;
            break;
          }
        }
        return mainBalance;
      }

      // Joins the PANs of cards with status A by newlines, e.g. cards 1111 (A), 2222 (B), 3333 (A)
      // give "1111\n3333"; with no such card the result is empty and the button shows a blank
      // middle line.
      private String getCardPan(AccountInfoContainerV6Impl accountInfoContainer) {
        List<CardInfoExtendedV2Impl> cards = accountInfoContainer.getCardInfo();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i< cards.size(); i++) {
          CardInfoExtendedV2Impl card = cards.get(i);
          // Only cards with status "A" are listed
          if (card.getStatus().equals("A")) {
            if (sb.length() > 0) {
              sb.append("\n");
            }
            sb.append(card.getCardPan());
          }
        }
        return sb.toString();
      }
    }, this);
  }

  // ********************************************
  // Activity LifeCycle

  @Override
  protected void onResume() {
    super.onResume();
    // A fetch that onPause cancelled before it answered starts again.
    if (fetchAccountsWorker == null && !accountsAnswered) {
      fetchAccountsWorker = new FetchAccountsWorker();
      fetchAccountsWorker.fetch(getApplication(), onFetchAccountsComplete, this);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    //If we previously started a task to fetch some account info then cancel it...
    if (fetchAccountsWorker != null) {
      // Nulling the worker after cancelling is what tells onResume to fetch again.
      fetchAccountsWorker.cancel();
      fetchAccountsWorker = null;
    }

    if (switchAccountOp != null) {
      switchAccountOp.cancel();
      switchAccountOp = null;
      // Unlocked so the user can pick the account again on return.
      protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), false);
    }
  }

  private void showToast(String text) {
    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
  }

  /**
   * Select Account stuff
   */

  private Button generateButton(String accountName, final String accountNumber, BalanceImpl
      balanceInfo, String cardPan, LinearLayout layout) {
    Button button = (Button) getLayoutInflater().inflate(R.layout.select_account_button,
        layout, false);
    // Three lines: the name or missing-name text, the active card PANs, and the available balance
    // or missing-balance text when money is null.
    button.setText(getNameString(accountName) + "\n"
            + cardPan + "\n"
            + getBalanceString(balanceInfo.getAvailableToSpend())
    );
    // accountNumber is final so each listener captures its own account's number.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setupNextAccount(accountNumber);
      }
    });
    return button;
  }

  private String getBalanceString(Money money) {
    String balanceString;
    if (money != null) {
      balanceString = "" + MoneyUtilities.floatFormattedWithCurrencySymbol(money, getApplicationContext());
    } else {
      balanceString = getString(R.string.select_account_balance_missing);
    }
    return balanceString;
  }

  private String getNameString(String accountName) {
    String nameString;
    if (accountName != null && !accountName.isEmpty()) {
      nameString = accountName;
    } else {
      nameString = getString(R.string.select_account_name_missing);
    }
    return nameString;
  }

  private void setupNextAccount(String accountNumber) {
    // Locking first disables every account button, so a second tap cannot start another switch
    // while this one runs.
    protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), true);

    switchAccountOp = MAMClient.instance().switchAccount(getApplication(), accountNumber,
        new SuccessHandlers.OnSwitchAccountComplete() {
          @Override
          public void onSuccess() {
            showProgressIndicator(false);
            // Clearing the tracked stack and using FLAG_ACTIVITY_CLEAR_TOP put HomeActivity on
            // top, and finish removes this selector from the stack.
            TaskStackManager.instance().clearStack();
            Intent i = new Intent(SelectAccountActivity.this, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
          }
        }, new AppClientErrorHandler() {
          @Override
          public void onAppClientError(AppClientError e) {
            // Unlocking re-enables the buttons so the user can pick again after the error is
            // shown.
            protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), false);
            handleError(e);
          }
        }
    );
  }

  @Override
  public void onAppClientError(AppClientError appClientError) {
    if (appClientError instanceof SystemError) {
      Throwable throwable = ((SystemError) appClientError).getThrowable();
      Crashlytics.logException(throwable);
    } else if (appClientError instanceof ServerError) {
      String serverErrorDetail = ((ServerError) appClientError).getServerErrorDetail();
      Crashlytics.log(serverErrorDetail);
    }
    accountsAnswered = true;
    showProgressIndicator(false);
    showMessageDialog("Hard-coded broken error: " + appClientError.toString(), "Broken in SelectAccountActivity");
  }

  /**
   * Switch failure path. Authentication errors get the attempts-left message, e.g. with 2 attempts
   * left the format is filled with 2; other types keep the generic server message. Whatever the
   * type, zero remaining attempts sends the user to the sign-in screen instead of showing text.
   */
  protected void handleError(AppClientError appClientError) {
    if (appClientError instanceof SystemError) {
      Throwable throwable = ((SystemError) appClientError).getThrowable();
      Crashlytics.logException(throwable);
    } else if (appClientError instanceof ServerError) {
      String serverErrorDetail = ((ServerError) appClientError).getServerErrorDetail();
      Crashlytics.log(serverErrorDetail);
    }
    String errorMessage = getString(R.string.unable_to_complete_server_request);
    if (appClientError.getType() == AppClientError.TYPE.AUTHENTICATION) {
      String format = getString(R.string.select_account_unsuccessful);
      Formatter formatter = new Formatter();
      // The Formatter is closed in finally even if formatting throws.
      try {
        errorMessage = formatter
            .format(format, MAMClient.instance().numberOfSigninAttemptsLeft())
            .toString();
      } finally {
        formatter.close();
      }
    }
    if (MAMClient.instance().numberOfSigninAttemptsLeft() == 0) {
      displaySignInActivityWhenPasscodeIsBlocked();
    } else {
      showError(errorMessage);
    }
  }

  // ********************************************
  // ProgressIndicator & DialogHost

  /**
   * Override on MobileAccountManagementActivity; also enables or disables the account buttons.
   */
  @Override
  protected void protectScreenAndShowProgressIndicator(View v, boolean isLocked) {
    // Buttons are toggled after the base behaviour, enabled exactly when the screen is unlocked.
    super.protectScreenAndShowProgressIndicator(v, isLocked);
    for (Button button: buttons) {
      button.setEnabled(!isLocked);
    }
  }

  /**
   * An empty string hides the error view and any other text shows it; the message is also printed
   * to standard error.
   */
  private void showError(String errorString) {
    System.err.println(errorString);
    TextView errorTextView = (TextView) findViewById(R.id.errorMessage);
    errorTextView.setText(errorString);
    if (errorString.isEmpty()) {
      errorTextView.setVisibility(View.GONE);
    } else {
      errorTextView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Stores the menu in the inherited optionsMenu field and fills it from the
    // progress_with_no_refresh resource; returning true shows it.
    optionsMenu = menu;
    getMenuInflater().inflate(R.menu.progress_with_no_refresh, optionsMenu);
    return true;
  }
}
