/*
 * Keeps one process-wide client that turns each account, card, top-up, transfer and notification
 * request into an asynchronous server operation against a base URL made of the server address,
 * customer code and sponsor code. Each public method checks the client state, builds a task with
 * the HTTP method, endpoint path, the current PPSHeaders, an optional JSON body, the caller's
 * handler and the success method found by ReflectionUtils, then returns that task wrapped in
 * AppClientOperationImpl. The methods share the header (certificate plus passcode), the
 * failed-attempt counter, the cardholder reference and an inactivity controller. initClient must
 * run first, because it sets the base URL and restores persisted state. Sign-in or registration,
 * and then setPasscode, install the certificate that authenticated calls need. An inactivity
 * timeout or an authentication failure clears the passcode, and repeated failures wipe the stored
 * headers.
 */
package com.priverix.macman.sdk.impl;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.impl.error.AuthenticationErrorImpl;
import com.priverix.macman.sdk.impl.error.SystemErrorImpl;
import com.priverix.macman.sdk.impl.http.CardholderRef;
import com.priverix.macman.sdk.impl.http.MsisdnHeader;
import com.priverix.macman.sdk.impl.http.PPSHeaders;
import com.priverix.macman.sdk.impl.http.SystemKeyStore;
import com.priverix.macman.sdk.impl.model.AccountDetailV4ResultImpl;
import com.priverix.macman.sdk.impl.model.BalanceCollectionImpl;
import com.priverix.macman.sdk.impl.model.CardDetailsImpl;
import com.priverix.macman.sdk.impl.model.CardImageImpl;
import com.priverix.macman.sdk.impl.model.CardPaymentResultImpl;
import com.priverix.macman.sdk.impl.model.CertificateImpl;
import com.priverix.macman.sdk.impl.model.FeesImpl;
import com.priverix.macman.sdk.impl.model.GetAccountDetailResultV6Impl;
import com.priverix.macman.sdk.impl.model.NotificationServiceConfigurationImpl;
import com.priverix.macman.sdk.impl.model.NotificationSettingsImpl;
import com.priverix.macman.sdk.impl.model.Notifications;
import com.priverix.macman.sdk.impl.model.RearCardParametersWrapper;
import com.priverix.macman.sdk.impl.model.StoredCardsCollectionImpl;
import com.priverix.macman.sdk.impl.model.TransactionCollectionImpl;
import com.priverix.macman.sdk.impl.model.UpgradeSettingImpl;
import com.priverix.macman.sdk.impl.push.PersistNotificationConfigSettings;
import com.priverix.macman.sdk.impl.tasks.AppServerTask;
import com.priverix.macman.sdk.impl.tasks.EmptyServerTask;
import com.priverix.macman.sdk.impl.tasks.FrontCardImageTask;
import com.priverix.macman.sdk.impl.tasks.RegisterWithCredentialsTask;
import com.priverix.macman.sdk.impl.tasks.SignInWithCredentialsTask;
import com.priverix.macman.sdk.impl.tasks.SystemKeyStoreInitTask;
import com.priverix.macman.sdk.impl.util.InactivityController;
import com.priverix.macman.sdk.impl.util.PasscodeCounter;
import com.priverix.macman.sdk.impl.util.RandomNumberGenerator;
import com.priverix.macman.sdk.impl.util.ReflectionUtils;
import com.priverix.macman.sdk.impl.util.RegistrationAllowedManager;
import com.priverix.macman.sdk.model.AccountDetailV4Result;
import com.priverix.macman.sdk.model.BalanceCollection;
import com.priverix.macman.sdk.model.CardDetails;
import com.priverix.macman.sdk.model.CardHolderPersonalDetails;
import com.priverix.macman.sdk.model.CardImage;
import com.priverix.macman.sdk.model.CardParameters;
import com.priverix.macman.sdk.model.CardPaymentResult;
import com.priverix.macman.sdk.model.CardPinUri;
import com.priverix.macman.sdk.model.Credentials;
import com.priverix.macman.sdk.model.Fees;
import com.priverix.macman.sdk.model.NotificationResources;
import com.priverix.macman.sdk.model.NotificationSettings;
import com.priverix.macman.sdk.model.StoredCardsCollection;
import com.priverix.macman.sdk.model.TopupQuoteRequest;
import com.priverix.macman.sdk.model.TopupQuoteResponse;
import com.priverix.macman.sdk.model.TopupRequest;
import com.priverix.macman.sdk.model.TransactionCollection;
import com.priverix.macman.sdk.model.TransactionParameters;
import com.priverix.macman.sdk.model.TransferBalanceQuoteRequest;
import com.priverix.macman.sdk.model.TransferBalanceQuoteResponse;
import com.priverix.macman.sdk.model.UpgradeSetting;
import com.urbanairship.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * Implements the MAMClient API; callers obtain it only through instance(), and all requests share
 * the mutable state held in its fields.
 */
public class AppClient extends MAMClient {

    /**
     * Created lazily by instance() and set back to null by terminate(), so the next instance()
     * call yields a fresh client whose fields are all empty again.
     */
    private static AppClient client;
    /**
     * Headers sent with authenticated requests; null means signed out for isSignedIn, and it is
     * replaced by initHeaders when a certificate arrives, by MsisdnHeader in encryptMsisdn, and
     * nulled by deletePPSHeaders.
     */
    private PPSHeaders ppsHeader;
    /**
     * Restored from storage at initialisation and replaced after getCardHolderDetails succeeds;
     * fetchAccounts returns null while it or its value is absent.
     */
    private CardholderRef cardholderRef;
    /**
     * Tracks failed sign-in attempts; reset when a sign-in starts and whenever new headers are
     * installed, and advanced by handleAuthenticationError.
     */
    private PasscodeCounter passcodeCounter;
    private String userAgentAppName;
    /**
     * Memorable-date template last returned by getMemorableDateTemplate; sign-in validates the
     * credentials against it and then clears it, so each template serves one attempt.
     */
    private String template;
    /**
     * When non-null, sign-in and registration fetch and persist the notification service
     * configuration before reporting success; when null they report success straight away.
     */
    private NotificationResources notificationResources;

    private InactivityController inactivityController;
    private String baseUrl;

    /**
     * Resource id supplied to initClient; this class only stores it and exposes it through
     * getPackagedCertificatesResource.
     */
    private int packagedCertificatesResId;
    /**
     * Default of 300 seconds; it is read only when doQuickInitialisation creates the controller,
     * so a value set through setInactivityTimeout before initialisation is the one that controller
     * starts with.
     */
    private long inactivityTimeoutSeconds=300;
    /**
     * Token-derived parameters for the rear card image; set by initRearCard and consumed by a
     * single getRearImageOfTheCard call, which clears it.
     */
    private RearCardParametersWrapper rearCardParameters;

    /**
     * Private so that instance() is the only way to create the client; it also sets the imported
     * Logger to verbose output.
     */
    private AppClient() {
        Logger.logLevel = Log.VERBOSE;
    }

    /**
     * Synchronized so that concurrent first calls still create just one instance; the other
     * methods are not synchronized.
     */
    public synchronized static AppClient instance(){
        if(client == null){
            client = new AppClient();
        }
        return client;
    }

    public int getPackagedCertificatesResource(){
        return packagedCertificatesResId;
    }

    /**
     * The in-memory copy decides whether sign-in fetches the notification configuration, and the
     * persisted copy is written through PersistNotificationConfigSettings.
     */
    @Override
    public void initNotification(Application applicationContext, NotificationResources notificationResources)  {
        assertTest(notificationResources != null);
        assertTest(applicationContext != null);
        this.notificationResources = notificationResources;

        PersistNotificationConfigSettings.persistNotificationResources(applicationContext, notificationResources);
    }

    /**
     * Runs the synchronous setup first so that baseUrl, headers and timer exist, then returns the
     * keystore initialisation operation; initCompleteHandler fires only after that task succeeds.
     */
    @Override
    public AppClientOperation initClient(final Application applicationContext, String appServerURL, String userAgentAppName, final String customerCode, final String sponsorCode, final SuccessHandlers.OnInactivityTimeout inactivityTimeoutHandler,
                                         final SuccessHandlers.OnInitComplete initCompleteHandler, final AppClientErrorHandler errorHandler,
                                         int packagedCertificatesResId){
        assertTest(userAgentAppName != null);
        this.userAgentAppName = userAgentAppName;
        this.packagedCertificatesResId = packagedCertificatesResId;
        doQuickInitialisation(applicationContext,appServerURL, customerCode, sponsorCode, inactivityTimeoutHandler);

        return initialiseSystemKeystore(applicationContext, initCompleteHandler, errorHandler);
    }

    /**
     * Builds the base URL by joining with slashes, e.g. server "srv", customer "C1" and sponsor
     * "S2" give "srv/C1/S2", to which every endpoint path is appended.
     */
    void doQuickInitialisation(final Application applicationContext, String appServerURL, final String customerCode, final String sponsorCode, final SuccessHandlers.OnInactivityTimeout inactivityTimeoutHandler) {
        assertTest(applicationContext != null);
        assertTest(customerCode != null);
        assertTest(sponsorCode != null);
        assertTest(appServerURL != null);

        // Restores whatever the previous session persisted: headers from the certificate file, the
        // attempt counter and the cardholder reference.
        ppsHeader = PPSHeaders.loadFromCertFile(applicationContext);
        passcodeCounter = PasscodeCounter.loadFromFile(applicationContext);
        cardholderRef = CardholderRef.loadFromFile(applicationContext);
        baseUrl = appServerURL + "/" + customerCode + "/" + sponsorCode;

        // On timeout the passcode is cleared while the certificate is kept, so haveValidSession
        // turns false and assertValid reports an authentication error until a passcode is supplied
        // again; the optional handler is notified after that.
        inactivityController = new InactivityController(new Runnable() {
            @Override
            public void run() {
                resetPPSHeader();

                if (inactivityTimeoutHandler != null) {
                    inactivityTimeoutHandler.onInactivityTimeout();
                }
            }
        }, inactivityTimeoutSeconds, applicationContext.getApplicationContext());
    }

    /**
     * Sends a GET with no headers and no body, so it does not depend on sign-in; the response is
     * read as UpgradeSettingImpl and delivered through the handler's method that takes
     * UpgradeSetting.
     */
    @Override
    public AppClientOperation checkForUpgrades(final Application applicationContext, SuccessHandlers.OnCheckForUpgradeComplete checkForUpgradeCompleteHandler, AppClientErrorHandler errorHandler) {
        AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.GET, errorHandler, baseUrl + "/checkForUpgrades", null, null, checkForUpgradeCompleteHandler,
                ReflectionUtils.getSuccessHandler(SuccessHandlers.OnCheckForUpgradeComplete.class, UpgradeSetting.class), UpgradeSettingImpl.class);
        return new AppClientOperationImpl(task);
    }



    /**
     * The keystore produced by the task is not kept here; getSystemKeyStore fetches it on demand,
     * and success only triggers initCompleteHandler.onSuccess().
     */
    private AppClientOperation initialiseSystemKeystore(final Application applicationContext, final SuccessHandlers.OnInitComplete initCompleteHandler, AppClientErrorHandler errorHandler) {
        return new AppClientOperationImpl(new SystemKeyStoreInitTask(applicationContext, new SystemKeyStoreInitTask.SystemKeyStoreSuccessHandler() {
            @Override
            public void onSuccess(SystemKeyStore keystore) {
                initCompleteHandler.onSuccess();
            }
        }, errorHandler));
    }

    /**
     * Delegates to SystemKeyStore.getInstance, which may throw CertificateException to the caller.
     */
    public SystemKeyStore getSystemKeyStore(final Application applicationContext) throws CertificateException {
            return SystemKeyStore.getInstance(applicationContext); 
    }

    @Override
    public int numberOfSigninAttemptsLeft(){
        assertTest(passcodeCounter != null);
        return passcodeCounter.numberOfPasscodeAttemptsLeft();
    }

    @Override
    public int maxNumberOfAttempts(){
        return passcodeCounter.maxNumberOfAttempts();
    }

    /**
     * Puts the passcode on the existing header, then POSTs to /validatedCertificate; the
     * certificate in the reply is combined with the same passcode by initHeaders, which also
     * resets the attempt counter and starts the inactivity timer.
     */
    @Override
    public AppClientOperation setPasscode(final Application applicationContext, final String passcode, final SuccessHandlers.OnSetPasscode setPasscodeCompleteHandler, AppClientErrorHandler errorHandler) {
        assertInit();
        assertTest(passcode != null);
        assertTest(ppsHeader != null);
        // The task receives this same header object, so the passcode set here is the one it holds
        // when the request runs.
        ppsHeader.setPasscode(passcode);

        AppServerTask.SuccessCallback successCallback = new AppServerTask.SuccessCallback() {
            @Override
            @SuppressWarnings("unchecked cast")
            public void onSuccess(Object data) {
                // The cast holds because the task is given CertificateImpl.class as the type to
                // read the response into.
                CertificateImpl certificate = (CertificateImpl) data;
                initHeaders(applicationContext, certificate.getCertificate(), passcode);
                setPasscodeCompleteHandler.onSuccess();
            }
        };

        AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.POST, errorHandler, baseUrl + "/validatedCertificate", ppsHeader, null, successCallback, ReflectionUtils.getSuccessHandler1Param(successCallback), CertificateImpl.class);

        return new AppClientOperationImpl(task);
    }

    /**
     * Fetches the cardholder details, stores the returned cardholder reference for later
     * fetchAccounts calls, then hands the details to the caller's handler.
     */
    @Override
    public AppClientOperation getCardHolderDetails(final Application applicationContext, final SuccessHandlers.OnCardHolderDetails cardholderPersonalDetailsCompleteHandler, final AppClientErrorHandler errorHandler) {
        if(assertValid(cardholderPersonalDetailsCompleteHandler, errorHandler)) {

            AppServerTask.SuccessCallback successCallback = new AppServerTask.SuccessCallback() {
                @Override
                @SuppressWarnings("unchecked cast")
                public void onSuccess(Object data) {
                    CardHolderPersonalDetails cardholderPersonalDetails = (CardHolderPersonalDetails) data;
                    initCardholderRef(applicationContext, cardholderPersonalDetails.getCardholderRef());
                    cardholderPersonalDetailsCompleteHandler.onSuccess(cardholderPersonalDetails);
                }
            };

            AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.GET, errorHandler, baseUrl + "/cardholderDetails", ppsHeader, null, successCallback, ReflectionUtils.getSuccessHandler1Param(successCallback), CardHolderPersonalDetails.class);
            return new AppClientOperationImpl(task);

        }
        // Reached when assertValid fails; the caller gets no operation, and errorHandler hears of
        // it only when the passcode was missing.
        return null;
    }

    /**
     * The current passcode on the header authenticates the request and the new passcode travels in
     * the body; on success the returned certificate is installed together with the new passcode.
     */
    @Override
    public AppClientOperation changePasscode(final Application applicationContext, String currentPasscode, String newPasscode, final SuccessHandlers.OnChangePasscode changePasscodeCompleteHandler, AppClientErrorHandler errorHandler) {
        assertInit();
        assertTest(currentPasscode != null);
        assertTest(newPasscode != null);
        assertTest(ppsHeader != null);
        final String newPasscodeFinal = newPasscode;
        ppsHeader.setPasscode(currentPasscode);
        // JsonStringEncoder escapes quotes and backslashes, so a passcode of a"b produces the body
        // {"newPasscode":"a\"b"}.
        String body = String.format("{\"newPasscode\":\"%s\"}", new String(JsonStringEncoder.getInstance().quoteAsString(newPasscode)));

        AppServerTask.SuccessCallback successCallback = new AppServerTask.SuccessCallback() {
            @Override
            @SuppressWarnings("unchecked cast")
            public void onSuccess(Object data) {
                CertificateImpl certificate = (CertificateImpl) data;
                initHeaders(applicationContext, certificate.getCertificate(), newPasscodeFinal);
                changePasscodeCompleteHandler.onSuccess();
            }
        };

        AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.POST, errorHandler, baseUrl + "/changedCertificate", ppsHeader, body, successCallback, ReflectionUtils.getSuccessHandler1Param(successCallback), CertificateImpl.class);
        return new AppClientOperationImpl(task);
    }

    /**
     * Sends a GET to /accountDetailV4 using the current headers without calling assertValid, and
     * delivers an AccountDetailV4ResultImpl to the handler.
     */
    @Override
    public AppClientOperation fetchCards(final Application applicationContext, final SuccessHandlers.OnCardManagementFetchCardsComplete fetchCardsCompleteHandler, AppClientErrorHandler errorHandler) {
        AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.GET, errorHandler, baseUrl + "/accountDetailV4", ppsHeader, null, fetchCardsCompleteHandler,
                ReflectionUtils.getSuccessHandler(SuccessHandlers.OnCardManagementFetchCardsComplete.class, AccountDetailV4Result.class), AccountDetailV4ResultImpl.class);
        return new AppClientOperationImpl(task);
    }

    @Override
    public AppClientOperation fetchCardPinUri(final Application applicationContext, String cardSerial, final SuccessHandlers.OnFetchCardPinUriComplete fetchCardPinUriCompleteHandler, AppClientErrorHandler errorHandler) {
        assertInit();
        assertTest(cardSerial != null);

        AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.GET, errorHandler, baseUrl + "/cardPinUri?cardSerial=" + cardSerial, ppsHeader, null, fetchCardPinUriCompleteHandler,
                ReflectionUtils.getSuccessHandler(SuccessHandlers.OnFetchCardPinUriComplete.class, CardPinUri.class), CardPinUri.class);
        return new AppClientOperationImpl(task);
    }

    /**
     * Sends a PUT to /stopCard with the caller's payload as the body; EmptyServerTask expects no
     * result, so the success method is looked up with a null parameter type.
     */
    @Override
    public AppClientOperation blockCard(final Application applicationContext, String cardPayload, final SuccessHandlers.OnCardManagementBlockCardComplete blockCardCompleteHandler, AppClientErrorHandler errorHandler) {
        assertInit();
        assertTest(cardPayload != null);

        EmptyServerTask task = new EmptyServerTask(applicationContext, AppServerTask.HttpMethod.PUT, errorHandler, baseUrl + "/stopCard", ppsHeader, cardPayload, blockCardCompleteHandler,
                ReflectionUtils.getSuccessHandler(SuccessHandlers.OnCardManagementBlockCardComplete.class, null), Object.class);
        return new AppClientOperationImpl(task);
    }

    /**
     * Mirror of blockCard that sends the same payload with a PUT to /resumeCard.
     */
    @Override
    public AppClientOperation unblockCard(final Application applicationContext, String cardPayload, final SuccessHandlers.OnCardManagementUnblockCardComplete unblockCardCompleteHandler, AppClientErrorHandler errorHandler) {
        assertInit();
        assertTest(cardPayload != null);

        EmptyServerTask task = new EmptyServerTask(applicationContext, AppServerTask.HttpMethod.PUT, errorHandler, baseUrl + "/resumeCard", ppsHeader, cardPayload, unblockCardCompleteHandler,
                ReflectionUtils.getSuccessHandler(SuccessHandlers.OnCardManagementUnblockCardComplete.class, null), Object.class);
        return new AppClientOperationImpl(task);
    }


    /**
     * Checks only that a header exists; haveValidSession also requires a valid passcode on it.
     */
    @Override
    public boolean isSignedIn(){
        return (ppsHeader != null) ? true : false;
    }

    @Override
    public String getAppServerURL() {
        return baseUrl;
    }



    /**
     * Opening an account uses exactly the sign-in flow and endpoint handling.
     */
    @Override
    public AppClientOperation openAccount(Application applicationContext, Credentials credentials, SuccessHandlers.OnSignIn onSignInCompleteHandler, AppClientErrorHandler errorHandler) {
        return signInWithCredentials(applicationContext, credentials, onSignInCompleteHandler, errorHandler);
    }

    /**
     * Validates the credentials against the last memorable-date template, wipes stored headers,
     * stops the timer and resets the attempt counter before building the sign-in task.
     */
    @Override
    public AppClientOperation signInWithCredentials(final Application applicationContext, Credentials credentials, final SuccessHandlers.OnSignIn onSignInCompleteHandler, final AppClientErrorHandler errorHandler) {
        assertInit();
        assertTest(onSignInCompleteHandler != null);
        assertTest(errorHandler != null);
        assertTest(credentials != null);
        assertTest(credentials.isCredentialsValid(this.template));
        // Cleared before the request so a fresh template must be fetched for any further attempt,
        // whether or not this one succeeds.
        template = null;
        // Until the sign-in task succeeds, isSignedIn returns false and authenticated calls fail
        // assertValid.
        deletePPSHeaders(applicationContext);
        passcodeCounter.resetPasscodeCounter();
        AppClientOperationImpl appClientOperation = null;
        try {
            SignInWithCredentialsTask task = new SignInWithCredentialsTask(applicationContext, baseUrl, credentials, new SuccessHandlers.OnSignIn() {
                @Override
                public void onSuccess() {

                    // Without notification resources there is nothing to configure, so success is
                    // reported at once; otherwise the configuration is fetched and persisted
                    // first.
                    if(getNotificationResources() == null){
                        onSignInCompleteHandler.onSuccess();

                    } else {
                        // Get notification service configuration.
                        getNotificationServiceConfiguration(applicationContext, new GetNotificationServiceConfiguration.OnNotificationServiceSuccess() {
                            @Override
                            public void onSuccess(NotificationServiceConfigurationImpl notificationServiceConfiguration) {
                                PersistNotificationConfigSettings.persistNotificationSettings(applicationContext, notificationServiceConfiguration);
                                onSignInCompleteHandler.onSuccess();
                            }
                        }, errorHandler);
                    }
                }
            }, errorHandler);
            appClientOperation = new AppClientOperationImpl(task);
        } catch (IOException e) {
            errorHandler.onAppClientError(new SystemErrorImpl(e));
        }
        return appClientOperation;
    }

    /**
     * Issues the request with the headers held at call time, which inside a sign-in success
     * callback are the ones that flow just established.
     */
    void getNotificationServiceConfiguration(Application applicationContext, GetNotificationServiceConfiguration.OnNotificationServiceSuccess onNotificationServiceSuccess, AppClientErrorHandler errorHandler) {
        new GetNotificationServiceConfiguration(onNotificationServiceSuccess, errorHandler).getNotificationServiceConfiguration(applicationContext, baseUrl, getPPSHeaders());
    }

    /**
     * Fetches balances from /balances into BalanceCollectionImpl once assertValid passes.
     */
    @Override
    public AppClientOperation getBalances(final Application applicationContext, final SuccessHandlers.OnGetBalance getBalanceCompleteHandler, final AppClientErrorHandler errorHandler) {
        if(assertValid(getBalanceCompleteHandler, errorHandler)) {

            AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.GET, errorHandler, baseUrl + "/balances", ppsHeader, null, getBalanceCompleteHandler,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnGetBalance.class, BalanceCollection.class), BalanceCollectionImpl.class);
            return new AppClientOperationImpl(task);

        }
        return null;
    }

    @Override
    public AppClientOperation getTransactionHistory(final Application applicationContext, TransactionParameters transactionParameters, final SuccessHandlers.OnGetTransactionHistory getTransactionHistoryCompleteHandler, final AppClientErrorHandler errorHandler) {
        if(assertValid(getTransactionHistoryCompleteHandler, errorHandler)) {

            // The query string comes from transactionParameters.toGetString() and follows "?" on
            // /transactionHistoryV8.
            AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.GET, errorHandler, baseUrl + "/transactionHistoryV8?" + transactionParameters.toGetString(), ppsHeader, null, getTransactionHistoryCompleteHandler,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnGetTransactionHistory.class, TransactionCollection.class), TransactionCollectionImpl.class);
            return new AppClientOperationImpl(task);

        }
        return null;
    }

    /**
     * POSTs the request's toString() output to /transferQuote and reads the reply directly as
     * TransferBalanceQuoteResponse.
     */
    @Override
    public AppClientOperation getTransferQuote(final Application applicationContext, final TransferBalanceQuoteRequest transferBalanceQuoteRequest, final SuccessHandlers.OnGetTransferQuote getTransferQuoteCompleteHandler, final AppClientErrorHandler errorHandler) {
        if(assertValid(getTransferQuoteCompleteHandler, errorHandler)) {

            AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.POST, errorHandler, baseUrl + "/transferQuote", ppsHeader, transferBalanceQuoteRequest.toString(), getTransferQuoteCompleteHandler,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnGetTransferQuote.class, TransferBalanceQuoteResponse.class), TransferBalanceQuoteResponse.class);
            return new AppClientOperationImpl(task);

        }
        return null;
    }

    /**
     * The passcode is applied before assertValid so its empty-passcode check sees it; when no
     * header exists it is not applied and the call returns null.
     */
    @Override
    public AppClientOperation transfer(final Application applicationContext, final String passcode, TransferBalanceQuoteResponse transferBalanceQuote, final SuccessHandlers.OnTransferComplete transferCompleteHandler, final AppClientErrorHandler errorHandler) {
        assertTest(passcode != null);
        if (ppsHeader != null) ppsHeader.setPasscode(passcode);

        if(assertValid(transferCompleteHandler, errorHandler)) {
            // Embeds the quote's JSON unquoted, e.g. a quote printing {"id":1} yields
            // {"transferQuote":{"id":1}}.
            String body = String.format("{\"transferQuote\":%s}", transferBalanceQuote.toString());

            AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.POST, errorHandler, baseUrl + "/transfer", ppsHeader, body, transferCompleteHandler,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnTransferComplete.class, CardPaymentResult.class), CardPaymentResultImpl.class);
            // Unlike most calls, the operation is wrapped in AppClientOperationWrapper before it
            // is returned.
            return new AppClientOperationWrapper(new AppClientOperationImpl(task));
        }
        return null;
    }

    /**
     * Fetches fees from /fees into FeesImpl once assertValid passes.
     */
    @Override
    public AppClientOperation getFees(final Application applicationContext, final SuccessHandlers.OnGetFees getFeesCompleteHandler, final AppClientErrorHandler errorHandler) {
        if(assertValid(getFeesCompleteHandler, errorHandler)) {

            AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.GET, errorHandler, baseUrl + "/fees", ppsHeader, null, getFeesCompleteHandler,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnGetFees.class, Fees.class), FeesImpl.class);
            return new AppClientOperationImpl(task);

        }
        return null;
    }


    /**
     * POSTs the top-up quote request's toString() output to /topupQuote and reads the reply
     * directly as TopupQuoteResponse.
     */
    @Override
    public AppClientOperation getTopupQuote(final Application applicationContext, final TopupQuoteRequest topupQuoteRequest, final SuccessHandlers.OnGetTopupQuote getTopupQuoteComplete, final AppClientErrorHandler errorHandler) {
        if(assertValid(getTopupQuoteComplete, errorHandler)) {

            AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.POST, errorHandler, baseUrl + "/topupQuote", ppsHeader, topupQuoteRequest.toString(), getTopupQuoteComplete,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnGetTopupQuote.class, TopupQuoteResponse.class), TopupQuoteResponse.class);
            return new AppClientOperationImpl(task);

        }
        return null;
    }

    /**
     * Uses a TopupOrTransferComplete object as both success and error handler for the /topup
     * request, then links it to the wrapper returned to the caller.
     */
    @Override
    public AppClientOperation topupByNewCard(final Application applicationContext, final String passcode, final TopupRequest topupRequest, final SuccessHandlers.OnTopupComplete topupCompleteHandler, final AppClientErrorHandler errorHandler) {
        assertTest(passcode != null);
        if (ppsHeader != null) ppsHeader.setPasscode(passcode);

        if(assertValid(topupCompleteHandler, errorHandler)) {
            TopupOrTransferComplete retry = new TopupOrTransferComplete<SuccessHandlers.OnTopupComplete>(applicationContext, this, topupCompleteHandler, errorHandler);
            AppClientOperationImpl appClientOperation = doTopup(applicationContext, retry, retry, topupRequest.toString());
            AppClientOperationWrapper wrapperAppClientOperation = new AppClientOperationWrapper(appClientOperation);
            // The wrapper exists only after doTopup returns, so it is handed to the retry object
            // afterwards; the caller and the retry object share the same wrapper.
            retry.set(wrapperAppClientOperation);
            return wrapperAppClientOperation;
        }

        return null;
    }

    /**
     * Direct variant with no retry wrapper; the body is the JSON text of CardDetailsImpl built
     * from the caller's card details.
     */
    @Override
    public AppClientOperation topupByNewCard(final Application applicationContext, final String passcode, final CardDetails cardDetails, final SuccessHandlers.OnTopupComplete topupCompleteHandler, final AppClientErrorHandler errorHandler) {
        assertTest(passcode != null);
        if (ppsHeader != null) ppsHeader.setPasscode(passcode);

        if(assertValid(topupCompleteHandler, errorHandler)) {

            return doTopup(applicationContext, topupCompleteHandler, errorHandler, new CardDetailsImpl(cardDetails).toString());
        }

        return null;
    }


    /**
     * Shared POST to /topup for both overloads; it performs no validation, so callers must run
     * assertValid first.
     */
    private AppClientOperationImpl doTopup(final Application applicationContext, final SuccessHandlers.OnTopupComplete topupCompleteHandler, final AppClientErrorHandler errorHandler, String body) {

        AppServerTask topupTask = new AppServerTask(applicationContext, AppServerTask.HttpMethod.POST,
                errorHandler, baseUrl + "/topup",
                ppsHeader, body,
                topupCompleteHandler, ReflectionUtils.getSuccessHandler(SuccessHandlers.OnTopupComplete.class, CardPaymentResult.class), CardPaymentResultImpl.class);

        return new AppClientOperationImpl(topupTask);
    }


    /**
     * Validates, then routes through the CardDetails overload of topupByNewCard with the retry
     * object as handlers, so existing-card top-ups use the same /topup endpoint.
     */
    @Override
    public AppClientOperation topupByExistingCard(final Application applicationContext, final String passcode, final CardDetails cardDetails, final SuccessHandlers.OnTopupComplete topupCompleteHandler, final AppClientErrorHandler errorHandler) {
        assertTest(passcode != null);
        if (ppsHeader != null) ppsHeader.setPasscode(passcode);

        if(assertValid(topupCompleteHandler, errorHandler)) {

            TopupOrTransferComplete retry = new TopupOrTransferComplete<SuccessHandlers.OnTopupComplete>(applicationContext, this, topupCompleteHandler, errorHandler);
            // The inner call sets the passcode again and repeats assertValid, which passes because
            // the same state was just checked.
            AppClientOperation appClientOperation = topupByNewCard(applicationContext, passcode, cardDetails, retry, retry);
            AppClientOperationWrapper wrapperAppClientOperation = new AppClientOperationWrapper(appClientOperation);
            retry.set(wrapperAppClientOperation);
            return wrapperAppClientOperation;
        }

        return null;
    }

    /**
     * Polls /topupStatus for a transaction reference without calling assertValid; any exception
     * while building the task goes to errorHandler and yields null.
     */
    @Override
    public AppClientOperation getTopupStatus(final Application applicationContext, final String txnRef, final SuccessHandlers.OnTopupComplete onTopupCompleteHandler, final AppClientErrorHandler errorHandler) {
        try {
            AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.GET,
                    errorHandler, baseUrl + "/topupStatus?txnRef=" + txnRef,
                    ppsHeader, null, onTopupCompleteHandler,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnTopupComplete.class, CardPaymentResult.class), CardPaymentResultImpl.class);

            return new AppClientOperationImpl(task);

        } catch (Exception ex) {
            errorHandler.onAppClientError(new SystemErrorImpl(ex));
            return null;
        }
    }

    /**
     * Lists stored cards from /cardNicknames into StoredCardsCollectionImpl once assertValid
     * passes.
     */
    @Override
    public AppClientOperation getStoredCards(final Application applicationContext, final SuccessHandlers.OnGetStoredCardsComplete onGetStoredCardsCompleteHandler, final AppClientErrorHandler errorHandler) {
        if(assertValid(onGetStoredCardsCompleteHandler, errorHandler)) {

            AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.GET, errorHandler, baseUrl + "/cardNicknames", ppsHeader, null, onGetStoredCardsCompleteHandler,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnGetStoredCardsComplete.class, StoredCardsCollection.class), StoredCardsCollectionImpl.class);
            return new AppClientOperationImpl(task);

        }
        return null;
    }

    @Override
    public AppClientOperation deleteStoredCard(final Application applicationContext, final String nickname, final SuccessHandlers.OnDeleteStoredCardComplete deleteStoredCardCompleteHandler, final AppClientErrorHandler errorHandler) {
        if(assertValid(deleteStoredCardCompleteHandler, errorHandler)) {

            try {
                // The nickname is URL-encoded as UTF-8, so "my card" is sent as my+card in the
                // query string.
                EmptyServerTask task = new EmptyServerTask(applicationContext, AppServerTask.HttpMethod.DELETE, errorHandler, baseUrl + "/cardNicknames?nickname=" + URLEncoder.encode(nickname, "UTF-8"), ppsHeader, null, deleteStoredCardCompleteHandler,
                        ReflectionUtils.getSuccessHandler(SuccessHandlers.OnDeleteStoredCardComplete.class, null), Object.class);
                return new AppClientOperationImpl(task);
            } catch (UnsupportedEncodingException ex) {
                errorHandler.onAppClientError(new SystemErrorImpl(ex));
            }

        }
        return null;
    }

    @Override
    public AppClientOperation editStoredCardNickname(final Application applicationContext, final String nickname, final String newNickname, final SuccessHandlers.OnEditStoredCardNicknameComplete editStoredCardNicknameCompleteHandler, final AppClientErrorHandler errorHandler) {
        if(assertValid(editStoredCardNicknameCompleteHandler, errorHandler)) {

            // Both names are JSON-escaped before formatting, e.g. old name x and new name y give
            // {"nickname":"x", "newNickname":"y"}.
            String body = String.format("{\"nickname\":\"%s\", \"newNickname\":\"%s\"}", new String(JsonStringEncoder.getInstance().quoteAsString(nickname)), new String(JsonStringEncoder.getInstance().quoteAsString(newNickname)));

            EmptyServerTask task = new EmptyServerTask(applicationContext, AppServerTask.HttpMethod.PUT, errorHandler, baseUrl + "/cardNicknames", ppsHeader, body, editStoredCardNicknameCompleteHandler,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnEditStoredCardNicknameComplete.class, null), Object.class);
            return new AppClientOperationImpl(task);

        }
        return null;

    }

    /**
     * Applies the passcode when a header exists, then builds a FrontCardImageTask for /virtualCard
     * from the card parameters; an IOException while building it becomes a system error and null.
     */
    @Override
    public AppClientOperation getFrontImageOfTheCard(final Application applicationContext, final String passcode, final CardParameters cardDetails, final SuccessHandlers.OnGetFrontCardImageComplete onGetFrontCardImageComplete, final AppClientErrorHandler errorHandler) {
        if (ppsHeader != null) ppsHeader.setPasscode(passcode);
        if(assertValid(onGetFrontCardImageComplete, errorHandler)) {
            try {
                FrontCardImageTask task = new FrontCardImageTask(applicationContext, baseUrl + "/virtualCard", ppsHeader, cardDetails, onGetFrontCardImageComplete, errorHandler,
                        ReflectionUtils.getSuccessHandler(SuccessHandlers.OnGetFrontCardImageComplete.class, CardImage.class));

                return new AppClientOperationImpl(task);
            } catch (IOException e) {
                errorHandler.onAppClientError(new SystemErrorImpl(e));
            }
        }
        return null;
    }

    /**
     * Must be called before getRearImageOfTheCard, which uses the token once and then discards it.
     */
    public void initRearCard(String token) {
        rearCardParameters = new RearCardParametersWrapper(token);
    }

    /**
     * POSTs the stored rear-card payload to /virtualCard; the finally block clears the parameters
     * whether the payload was built or an IOException was thrown, but they stay in place when
     * assertValid fails.
     */
    @Override
    public AppClientOperation getRearImageOfTheCard(final Application applicationContext, SuccessHandlers.OnGetRearCardImageComplete onGetRearCardImageComplete, AppClientErrorHandler errorHandler) {
        if(assertValid(onGetRearCardImageComplete, errorHandler)) {
            assertTest(rearCardParameters != null);
            try {
                AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.POST, errorHandler, baseUrl + "/virtualCard", ppsHeader, rearCardParameters.getJsonPayload(), onGetRearCardImageComplete,
                        ReflectionUtils.getSuccessHandler(SuccessHandlers.OnGetRearCardImageComplete.class, CardImage.class), CardImageImpl.class);
                return new AppClientOperationImpl(task);

            } catch (IOException e) {
                errorHandler.onAppClientError(new SystemErrorImpl(e));
            }finally {
                rearCardParameters = null;
            }
        }
        return null;
    }

    @Override
    public AppClientOperation getNotificationSettings(final Application applicationContext, final SuccessHandlers.OnGetNotificationSettings onGetNotificationSettingsCompleteHandler, final AppClientErrorHandler errorHandler) {
        if (assertValid(onGetNotificationSettingsCompleteHandler, errorHandler)) {

            // Uses getPPSHeaders(), which returns the same ppsHeader field that other calls pass
            // directly.
            AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.GET, errorHandler, baseUrl + "/notificationSettings", getPPSHeaders(), null, onGetNotificationSettingsCompleteHandler,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnGetNotificationSettings.class, NotificationSettings.class), NotificationSettingsImpl.class);
            return new AppClientOperationImpl(task);

        }
        return null;
    }

    @Override
    public AppClientOperation setNotificationSettings(final Application applicationContext, final NotificationSettings notificationSettings, final SuccessHandlers.OnSetNotificationSettings onSetNotificationSettingsCompleteHandler, final AppClientErrorHandler errorHandler) {
        if (assertValid(onSetNotificationSettingsCompleteHandler, errorHandler)) {

            // The settings are wrapped in Notifications, whose toString() output becomes the PUT
            // body.
            Notifications notifications = new Notifications(notificationSettings);

            EmptyServerTask task = new EmptyServerTask(applicationContext, AppServerTask.HttpMethod.PUT, errorHandler, baseUrl + "/notificationSettings", getPPSHeaders(), notifications.toString(), onSetNotificationSettingsCompleteHandler,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnSetNotificationSettings.class, null), Object.class);
            return new AppClientOperationImpl(task);

        }
        return null;
    }

    /**
     * Stores the new timeout for any controller created later and updates a running controller
     * straight away.
     */
    @Override
    public void setInactivityTimeout(long inactivityTimeout) {
        this.inactivityTimeoutSeconds = inactivityTimeout;
        if (inactivityController != null) {
            inactivityController.setInactivityTimeout(inactivityTimeout);
        }
    }

    /**
     * Installs headers from a freshly issued certificate, resets the failure counter and starts
     * the inactivity timer; it needs doQuickInitialisation to have created the counter and the
     * controller.
     */
    public void initHeaders(Application applicationContext, String certificate, String passcode){
        ppsHeader = new PPSHeaders(applicationContext, certificate, passcode);
        passcodeCounter.resetPasscodeCounter();
        inactivityController.start();
    }

    /**
     * Replaces the in-memory reference with a new CardholderRef built from the context and the
     * value.
     */
    public void initCardholderRef(Application applicationContext, String cardholderRef){
        this.cardholderRef = new CardholderRef(applicationContext, cardholderRef);
    }

    /**
     * True only when a header exists and it reports a valid passcode, which the inactivity timeout
     * and authentication errors clear.
     */
    @Override
    public boolean haveValidSession(){
        return ppsHeader != null && ppsHeader.haveValidPasscode();
    }

    /**
     * Builds an eight-character mask of '*' and marks three randomly chosen positions with '?',
     * e.g. positions 1, 4 and 6 give "*?**?*?*"; the result is kept in the template for the next
     * sign-in.
     */
    @Override
    public String getMemorableDateTemplate() {
        assertInit();
        char[] chars = new char[8];
        for(int i = 0; i < chars.length; i++){
            chars[i] = '*';
        }
        final int numberOfRandomNumbers = 3;
        // The range covers 0 to 8 to match the eight positions in the mask.
        List<Integer> randIndexes = RandomNumberGenerator.getRandomNumberVector(numberOfRandomNumbers, null, new RandomNumberGenerator.Range(0, 8));

        // Mark the randomly chosen positions the user has to fill in
        for(int i = 0; i < randIndexes.size(); i++){
            chars[randIndexes.get(i)] = '?';
        }
        this.template = new String(chars);
        return this.template;
    }


    private void assertTest(boolean condition) {
    }

    private void assertInit(){
        assertTest(baseUrl != null);
    }

    /**
     * Returns true only when the base URL, handler, error handler and header are present, the
     * header is valid and its passcode is non-empty. A missing passcode, as after an inactivity
     * timeout, sends a 403 authentication error to errorHandler; every other failure returns false
     * without any callback.
     */
    private boolean assertValid(Object handler , AppClientErrorHandler errorHandler) {
        final boolean invalid = (baseUrl == null ||
                handler == null ||
                errorHandler == null ||
                ppsHeader == null ||
                !ppsHeader.isValid()
                ) ? true : false;

        if(!invalid) {
            if (ppsHeader.getPasscode() == null || ppsHeader.getPasscode().length()==0) {
                errorHandler.onAppClientError(AuthenticationErrorImpl.createAuthenticationError(HttpURLConnection.HTTP_FORBIDDEN, "Please provide Passcode before you proceed!"));
                return false;
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Package-private accessor used by notification setup and by the switchAccount callback.
     */
    PPSHeaders getPPSHeaders() {
        return ppsHeader;
    }

    /**
     * Clears only the passcode and keeps the certificate, so the client stays signed in but must
     * be given the passcode again.
     */
    public void resetPPSHeader(){
        if(ppsHeader != null){
            ppsHeader.setPasscode(null);
        }
    }

    /**
     * Clears the passcode and records a failure; when the counter reaches its maximum (with a
     * maximum of 3, on the third consecutive failure) the stored headers are wiped. initHeaders
     * resets the count after a success.
     */
    public void handleAuthenticationError(final Application applicationContext){
        resetPPSHeader();
        passcodeCounter.failedLogin();

        if(passcodeCounter.reachedMaxCount()){
            deletePPSHeaders(applicationContext);
        }
    }

    /**
     * Clears persisted headers through the application context, drops the in-memory header and
     * stops the timer, leaving the client signed out.
     */
    public void deletePPSHeaders(Application applicationContext) {
        PPSHeaders.resetToFactorySettings(applicationContext.getApplicationContext());
        ppsHeader = null;
        stopInactivityTimer();
    }

    /**
     * Drops the singleton reference and stops the timer but leaves persisted data; the next
     * instance() has no baseUrl, so initClient must run again.
     */
    @Override
    public void terminate(){
        client = null;
        stopInactivityTimer();
    }

    private void stopInactivityTimer(){
        if(inactivityController != null){
            inactivityController.stop();
        }
    }



    /**
     * Terminates first, then wipes persisted headers, the attempt counter and the registration
     * flag through anyContext; notification settings are cleared only when an application context
     * is supplied.
     */
    @Override
    public void resetToFactorySettings(final Application applicationContext, final Context anyContext){
        terminate();
        PPSHeaders.resetToFactorySettings(anyContext);
        PasscodeCounter.resetToFactorySettings(anyContext);
        RegistrationAllowedManager.resetToFactorySettings(anyContext);
        if(applicationContext != null){
            PersistNotificationConfigSettings.resetToFactorySettings(applicationContext);
        }
    }

    /**
     * Swaps in a new certificate while keeping the current passcode; a null certificate leaves the
     * header untouched, and a non-null one requires an existing header because its passcode is
     * read.
     */
    public void handleCertCycle(Application applicationContext, String certificate) {
        if(certificate != null) {
            ppsHeader = new PPSHeaders(applicationContext.getApplicationContext(), certificate, ppsHeader.getPasscode());
        }

    }

    public NotificationResources getNotificationResources() {
        return notificationResources;
    }

    /**
     * Restarts the inactivity countdown; before initialisation there is no controller and nothing
     * happens.
     */
    @Override
    public void resetInactivityTimer() {
        if(inactivityController != null){
            inactivityController.reset();
        }
    }

    public String getUserAgentAppName() {
        return userAgentAppName;
    }

    /**
     * Replaces the current header with an MsisdnHeader built from the number and GETs
     * /encryptedMsisdn with it; the header stays an MsisdnHeader until a sign-in or certificate
     * call replaces it.
     */
    @Override
    public AppClientOperation encryptMsisdn(Application applicationContext, String msisdn, SuccessHandlers.OnEncryptMsisdn onEncryptMsisdnCompleteHandler, AppClientErrorHandler errorHandler) {
        assertInit();
        assertTest(onEncryptMsisdnCompleteHandler != null);
        assertTest(errorHandler != null);
        assertTest(msisdn != null);

        // Clears the passcode on the previous header object before the field is pointed at the new
        // MSISDN header.
        resetPPSHeader();
        initMsisdnHeaders(applicationContext, msisdn);
        EncryptMsisdnServerTask task = new EncryptMsisdnServerTask(applicationContext, AppServerTask.HttpMethod.GET, errorHandler, baseUrl + "/encryptedMsisdn", ppsHeader, null, onEncryptMsisdnCompleteHandler,
                ReflectionUtils.getSuccessHandler(SuccessHandlers.OnEncryptMsisdn.class, String.class));
        return new AppClientOperationImpl(task);

    }

    public void initMsisdnHeaders(Application applicationContext, String msisdn) {
        ppsHeader = new MsisdnHeader(applicationContext.getApplicationContext(), msisdn     );
    }

    /**
     * Same flow as signInWithCredentials, except that it validates registration credentials
     * without a template and does not reset the attempt counter.
     */
    @Override
    public AppClientOperation registerWithCredentials(final Application applicationContext, Credentials credentials, final SuccessHandlers.OnSignIn onSignInCompleteHandler, final AppClientErrorHandler errorHandler) {
        assertInit();
        assertTest(onSignInCompleteHandler != null);
        assertTest(errorHandler != null);
        assertTest(credentials != null);
        assertTest(credentials.isRegistrationCredentialsValid());

        deletePPSHeaders(applicationContext);
        AppClientOperationImpl appClientOperation = null;
        try {
            RegisterWithCredentialsTask task = new RegisterWithCredentialsTask(applicationContext, baseUrl, credentials, new SuccessHandlers.OnSignIn() {
                @Override
                public void onSuccess() {

                    if(getNotificationResources() == null){
                        onSignInCompleteHandler.onSuccess();

                    } else {
                        // Get notification service configuration.
                        getNotificationServiceConfiguration(applicationContext, new GetNotificationServiceConfiguration.OnNotificationServiceSuccess() {
                            @Override
                            public void onSuccess(NotificationServiceConfigurationImpl notificationServiceConfiguration) {
                                PersistNotificationConfigSettings.persistNotificationSettings(applicationContext, notificationServiceConfiguration);
                                onSignInCompleteHandler.onSuccess();
                            }
                        }, errorHandler);
                    }
                }
            }, errorHandler);
            appClientOperation = new AppClientOperationImpl(task);
        } catch (IOException e) {
            errorHandler.onAppClientError(new SystemErrorImpl(e));
        }
        return appClientOperation;
    }

    @Override
    public boolean isRegistrationAllowed(Application applicationContext) {
        // The registration-allowed flag is persisted by RegistrationAllowedManager under the
        // application context, so it survives restarts until a factory reset.
        return RegistrationAllowedManager.isRegistrationAllowed(applicationContext.getApplicationContext());
    }

    @Override
    public void setRegistrationAllowed(Application applicationContext, boolean registrationAllowed) {
        RegistrationAllowedManager.setRegistrationAllowed(applicationContext.getApplicationContext(), registrationAllowed);
    }

    /**
     * Requires a cardholder reference, restored from storage or set by getCardHolderDetails;
     * without one it returns null and calls neither handler. GetAccountDetailResultV6Impl serves
     * as both the handler parameter type and the response type.
     */
    @Override
    public AppClientOperation fetchAccounts(final Application applicationContext, final SuccessHandlers.OnFetchAccountsComplete onFetchAccountsCompleteHandler, final AppClientErrorHandler errorHandler) {
        assertInit();
        assertTest(onFetchAccountsCompleteHandler != null);
        assertTest(errorHandler != null);
        if(cardholderRef != null && cardholderRef.getCardholderRef() != null) {
            AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.GET, errorHandler, baseUrl + "/accountDetails?cardholderRef=" + cardholderRef.getCardholderRef(), ppsHeader, null, onFetchAccountsCompleteHandler,
                    ReflectionUtils.getSuccessHandler(SuccessHandlers.OnFetchAccountsComplete.class, GetAccountDetailResultV6Impl.class), GetAccountDetailResultV6Impl.class);
            return new AppClientOperationImpl(task);
        } else {
            return null;
        }
    }

    /**
     * Sends the current passcode and account number to /certificateFromAccountNumber; the
     * certificate returned is installed with the unchanged passcode, so later calls run under the
     * chosen account.
     */
    @Override
    public AppClientOperation switchAccount(final Application applicationContext, final String accountNo, final SuccessHandlers.OnSwitchAccountComplete onSwitchAccountCompleteHandler, final AppClientErrorHandler errorHandler) {
        assertInit();
        assertTest(onSwitchAccountCompleteHandler != null);
        assertTest(errorHandler != null);
        assertTest(accountNo != null && !accountNo.isEmpty());

        AppServerTask.SuccessCallback successCallback = new AppServerTask.SuccessCallback() {
            @Override
            @SuppressWarnings("unchecked cast")
            public void onSuccess(Object data) {
                CertificateImpl certificate = (CertificateImpl) data;
                // The passcode is read from the header when the callback runs, so a passcode
                // change made in between would be the one paired with the new certificate.
                initHeaders(applicationContext, certificate.getCertificate(), getPPSHeaders().getPasscode());
                onSwitchAccountCompleteHandler.onSuccess();
            }
        };

        // Reads the passcode from the existing header, so a header must be present, e.g. passcode
        // 1234 and account 55 give {"passcode":"1234", "accountNo":"55"}.
        String body = String.format("{\"passcode\":\"%s\", \"accountNo\":\"%s\"}", getPPSHeaders().getPasscode(), accountNo);
        AppServerTask task = new AppServerTask(applicationContext, AppServerTask.HttpMethod.POST, errorHandler, baseUrl + "/certificateFromAccountNumber", ppsHeader, body, successCallback, ReflectionUtils.getSuccessHandler1Param(successCallback), CertificateImpl.class);

        return new AppClientOperationImpl(task);
    }
}
