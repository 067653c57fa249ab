/*
 * Declares the SDK's public surface as an abstract class, and instance() hands out the
 * implementation that AppClient.instance() returns. Simple state queries such as isSignedIn,
 * haveValidSession or numberOfSigninAttemptsLeft return their answer directly. Server requests
 * instead take the Application, their inputs, a callback from SuccessHandlers and an
 * AppClientErrorHandler, and return an AppClientOperation that can be cancelled. initClient is the
 * only method here that takes the server URL, the customer and sponsor codes and the certificate
 * resource id. Some requests chain through their types: the TransferBalanceQuoteResponse that
 * getTransferQuote delivers is what transfer takes as its quote.
 */
package com.priverix.macman.sdk;

import android.app.Application;
import android.content.Context;

import com.priverix.macman.sdk.impl.AppClient;
import com.priverix.macman.sdk.model.CardDetails;
import com.priverix.macman.sdk.model.CardParameters;
import com.priverix.macman.sdk.model.Credentials;
import com.priverix.macman.sdk.model.NotificationResources;
import com.priverix.macman.sdk.model.NotificationSettings;
import com.priverix.macman.sdk.model.TopupQuoteRequest;
import com.priverix.macman.sdk.model.TopupRequest;
import com.priverix.macman.sdk.model.TransactionParameters;
import com.priverix.macman.sdk.model.TransferBalanceQuoteRequest;
import com.priverix.macman.sdk.model.TransferBalanceQuoteResponse;

/**
 * The MAMClient class is the main class for interacting with the SDK.
 */
public abstract class MAMClient {

    /**
     * Protected, so code in other packages can only create this class through a subclass; callers
     * get an instance from instance().
     */
    protected MAMClient() {
    }

    /**
     * Returns whatever AppClient.instance() yields, typed as MAMClient, so code written against
     * this type sees only the methods declared here.
     */
    public static MAMClient instance() {
        return AppClient.instance();
    }

    /**
     * The literal duplicates Version.version and nothing links the two, so a version change must
     * edit both places.
     */
    public String version() {
        return "7.4.0";
    }

    /**
     * Returns void and takes no callback, so the caller gets no completion or error signal from
     * it.
     */
    public abstract void terminate();

    public abstract int maxNumberOfAttempts();

    /**
     * The value is in seconds, so five minutes is 300.
     */
    public abstract void setInactivityTimeout(long timeoutInSeconds);

    /**
     * The callback for inactivity can only be registered through initClient's OnInactivityTimeout
     * parameter, because this class has no other setter for it.
     */
    public abstract void resetInactivityTimer();

    /**
     * Unlike the other requests, it takes two no-argument callbacks, OnInactivityTimeout and
     * OnInitComplete. It also ends with an int resource id placed after the error handler, so
     * positional calls must keep that order.
     */
    public abstract AppClientOperation initClient(Application context,
                                                  String appServerURL,
                                                  String userAgentAppName,
                                                  String customerCode,
                                                  String sponsorCode,
                                                  SuccessHandlers.OnInactivityTimeout onInactivityTimeout,
                                                  SuccessHandlers.OnInitComplete onInitComplete,
                                                  AppClientErrorHandler errorHandler,
                                                  int packagedCertificatesResId);

    /**
     * Returns a String directly; initClient is the only method in this class that accepts a server
     * URL.
     */
    public abstract String getAppServerURL();

    /**
     * A synchronous boolean check that is kept separate from isSignedIn; neither needs an
     * Application, unlike isRegistrationAllowed.
     */
    public abstract boolean haveValidSession();

    /**
     * Only the front image takes a passcode and CardParameters; the rear image request takes
     * neither.
     */
    public abstract AppClientOperation getFrontImageOfTheCard(Application context,
                                                              String passcode, CardParameters cardParameters,
                                                              SuccessHandlers.OnGetFrontCardImageComplete onGetFrontCardImageComplete,
                                                              AppClientErrorHandler errorHandler);

    /**
     * Delivers the same CardImage type as the front-image request but through a different handler
     * interface, so one callback object can serve both only if it implements both interfaces.
     */
    public abstract AppClientOperation getRearImageOfTheCard(Application context,
                                                             SuccessHandlers.OnGetRearCardImageComplete onGetRearCardImageComplete,
                                                             AppClientErrorHandler errorHandler);

    /**
     * registerWithCredentials, openAccount and signInWithCredentials share one parameter shape,
     * and all three report success through OnSignIn, whose onSuccess carries no data.
     */
    public abstract AppClientOperation registerWithCredentials(Application context,
                                                               Credentials credentials,
                                                               SuccessHandlers.OnSignIn onRegisterComplete,
                                                               AppClientErrorHandler errorHandler);

    public abstract AppClientOperation openAccount(Application context,
                                                   Credentials credentials,
                                                   SuccessHandlers.OnSignIn onRegisterComplete,
                                                   AppClientErrorHandler errorHandler);

    /**
     * Needs both an Application and a Context, returns void and takes no callbacks, so neither
     * completion nor failure is reported to the caller.
     */
    public abstract void resetToFactorySettings(Application app, Context context);

    public abstract boolean isSignedIn();

    /**
     * Pairs with maxNumberOfAttempts; both are plain int reads with no callback.
     */
    public abstract int numberOfSigninAttemptsLeft();

    public abstract AppClientOperation signInWithCredentials(Application context,
                                                             Credentials credentials,
                                                             SuccessHandlers.OnSignIn onSignInComplete,
                                                             AppClientErrorHandler errorHandler);

    /**
     * Takes no inputs beyond the callbacks, so the whole BalanceCollection arrives in a single
     * onSuccess call. getTransactionHistory, by contrast, is shaped by TransactionParameters.
     */
    public abstract AppClientOperation getBalances(Application context,
                                                   SuccessHandlers.OnGetBalance onGetBalanceComplete,
                                                   AppClientErrorHandler errorHandler);

    public abstract AppClientOperation getTransactionHistory(Application context,
                                                             TransactionParameters transactionParameters,
                                                             SuccessHandlers.OnGetTransactionHistory onGetTransactionHistoryComplete,
                                                             AppClientErrorHandler errorHandler);

    /**
     * Picks the card by its serial string and delivers the result as a CardPinUri object rather
     * than a raw string.
     */
    public abstract AppClientOperation fetchCardPinUri(Application context,
                                                       String cardSerial,
                                                       SuccessHandlers.OnFetchCardPinUriComplete onResponse,
                                                       AppClientErrorHandler errorHandler);

    /**
     * Looks up a top-up by its transaction reference and reports through the same OnTopupComplete
     * as the top-up calls, so one handler implementation can serve all of them.
     */
    public abstract AppClientOperation getTopupStatus(Application context,
                                                      String txnRef,
                                                      SuccessHandlers.OnTopupComplete onTopupComplete,
                                                      AppClientErrorHandler errorHandler);

    /**
     * This method and the CardDetails overload of topupByNewCard have identical parameter lists,
     * so only the method name tells the two cases apart.
     */
    public abstract AppClientOperation topupByExistingCard(Application context,
                                                           String passcode,
                                                           CardDetails cardDetails,
                                                           SuccessHandlers.OnTopupComplete onTopupComplete,
                                                           AppClientErrorHandler errorHandler);

    public abstract AppClientOperation topupByNewCard(Application context,
                                                      String passcode,
                                                      CardDetails cardDetails,
                                                      SuccessHandlers.OnTopupComplete onTopupComplete,
                                                      AppClientErrorHandler errorHandler);

    /**
     * The compiler chooses between this overload and the one above by the static type of the third
     * argument: a TopupRequest picks this one, a CardDetails the other. Marking the parameters of
     * an abstract method final does not bind the implementations.
     */
    public abstract AppClientOperation topupByNewCard(Application context,
                                                      final String passcode,
                                                      final TopupRequest topupRequest,
                                                      SuccessHandlers.OnTopupComplete onTopupComplete,
                                                      AppClientErrorHandler errorHandler);

    /**
     * Returns void and takes no callbacks, so it reports neither completion nor errors.
     */
    public abstract void initNotification(final Application context,
                                          final NotificationResources notificationResources);

    public abstract AppClientOperation setPasscode(Application context,
                                                   String passcode,
                                                   SuccessHandlers.OnSetPasscode onSetPasscodeComplete,
                                                   AppClientErrorHandler errorHandler);

    /**
     * Needs the old passcode as well as the new one; like setPasscode, it reports success with no
     * data.
     */
    public abstract AppClientOperation changePasscode(Application context,
                                                      String oldPasscode,
                                                      String newPasscode,
                                                      SuccessHandlers.OnChangePasscode onChangePasscodeComplete,
                                                      AppClientErrorHandler errorHandler);

    public abstract AppClientOperation getCardHolderDetails(Application context,
                                                            SuccessHandlers.OnCardHolderDetails onCardHolderDetailsComplete,
                                                            AppClientErrorHandler errorHandler);

    public abstract AppClientOperation getFees(Application context,
                                               SuccessHandlers.OnGetFees onGetFeesComplete,
                                               AppClientErrorHandler errorHandler);

    /**
     * The handler receives GetAccountDetailResultV6Impl, a class from the impl.model package
     * rather than the public model package used by the other typed results.
     */
    public abstract AppClientOperation fetchAccounts(Application context,
                                                     SuccessHandlers.OnFetchAccountsComplete onFetchAccountsComplete,
                                                     AppClientErrorHandler errorHandler);

    /**
     * Takes the target account as a plain account-number String; success carries no data.
     */
    public abstract AppClientOperation switchAccount(Application context,
                                                     String accountNo,
                                                     SuccessHandlers.OnSwitchAccountComplete onSwitchAccountComplete,
                                                     AppClientErrorHandler errorHandler);

    /**
     * The edit and delete calls below address a stored card by a nickname String rather than by an
     * object from this collection.
     */
    public abstract AppClientOperation getStoredCards(Application context,
                                                      SuccessHandlers.OnGetStoredCardsComplete onGetStoredCardsComplete,
                                                      AppClientErrorHandler errorHandler);

    /**
     * The first String is the current nickname and the second is the replacement. Both are plain
     * Strings, so swapping them still compiles.
     */
    public abstract AppClientOperation editStoredCardNickname(Application context,
                                                              String nickname,
                                                              String newNickname,
                                                              SuccessHandlers.OnEditStoredCardNicknameComplete onEditStoredCardNicknameComplete,
                                                              AppClientErrorHandler errorHandler);

    public abstract AppClientOperation deleteStoredCard(Application context,
                                                        String nickname,
                                                        SuccessHandlers.OnDeleteStoredCardComplete onDeleteStoredCardComplete,
                                                        AppClientErrorHandler errorHandler);

    /**
     * Get and set use the same NotificationSettings type, so a fetched object can be passed back
     * to setNotificationSettings.
     */
    public abstract AppClientOperation getNotificationSettings(Application context,
                                                               SuccessHandlers.OnGetNotificationSettings onGetNotificationSettingsComplete,
                                                               AppClientErrorHandler errorHandler);

    public abstract AppClientOperation setNotificationSettings(Application context,
                                                               NotificationSettings notificationSettings,
                                                               SuccessHandlers.OnSetNotificationSettings onSetNotificationSettingsComplete,
                                                               AppClientErrorHandler errorHandler);

    public abstract AppClientOperation checkForUpgrades(Application context,
                                                        SuccessHandlers.OnCheckForUpgradeComplete onCheckForUpgradeComplete,
                                                        AppClientErrorHandler errorHandler);

    /**
     * The encrypted result comes back as a plain String through OnEncryptMsisdn.
     */
    public abstract AppClientOperation encryptMsisdn(Application context,
                                                     String msisdn,
                                                     SuccessHandlers.OnEncryptMsisdn onEncryptMsisdn,
                                                     AppClientErrorHandler errorHandler);

    /**
     * Together with setRegistrationAllowed, this reads and writes the registration flag
     * synchronously; both need the Application but take no callback.
     */
    public abstract boolean isRegistrationAllowed(Application context);

    /**
     * Determines the format for the Memorable Date.
     *
     * @return a format for the Memorable Date
     */
    public abstract String getMemorableDateTemplate();

    public abstract void setRegistrationAllowed(Application context, boolean value);

    /**
     * Here the card is named by a JSON payload carrying its serial, whereas the stored-card calls
     * take a nickname.
     */
    public abstract AppClientOperation blockCard(Application context,
                                                 String cardPayload,
                                                 SuccessHandlers.OnCardManagementBlockCardComplete onCompletionHandler,
                                                 AppClientErrorHandler errorHandler);

    /**
     * Has the same parameter shape as blockCard but its own no-data success interface.
     */
    public abstract AppClientOperation unblockCard(Application context,
                                                   String cardPayload,
                                                   SuccessHandlers.OnCardManagementUnblockCardComplete onCompletionHandler,
                                                   AppClientErrorHandler errorHandler);

    /**
     * The quote request and response are separate model types, and no other method in this class
     * takes a TopupQuoteResponse, unlike the transfer quote.
     */
    public abstract AppClientOperation getTopupQuote(Application context,
                                                     final TopupQuoteRequest topupQuoteRequest,
                                                     SuccessHandlers.OnGetTopupQuote onGetTopupQuoteComplete,
                                                     AppClientErrorHandler errorHandler);

    /**
     * Reports an AccountDetailV4Result, a different type from the one fetchAccounts delivers.
     */
    public abstract AppClientOperation fetchCards(Application context,
                                                  SuccessHandlers.OnCardManagementFetchCardsComplete onResponse,
                                                  AppClientErrorHandler errorHandler);

    /**
     * The first step of a transfer: the TransferBalanceQuoteResponse delivered here is the type
     * that transfer takes as its quote argument.
     */
    public abstract AppClientOperation getTransferQuote(Application context,
                                                        TransferBalanceQuoteRequest request,
                                                        SuccessHandlers.OnGetTransferQuote onGetTransferQuoteComplete,
                                                        AppClientErrorHandler errorHandler);

    /**
     * Consumes a quote from getTransferQuote plus the passcode. Because OnTransferComplete extends
     * OnTopupComplete, success arrives as a CardPaymentResult, just as for a top-up.
     */
    public abstract AppClientOperation transfer(Application context,
                                                String passcode,
                                                TransferBalanceQuoteResponse quote,
                                                SuccessHandlers.OnTransferComplete onTransferComplete,
                                                AppClientErrorHandler errorHandler);

}
