/*
 * Groups the success callbacks that MAMClient's requests accept, one nested interface per kind of
 * result. Each nested interface has exactly one abstract method, so a lambda can implement any of
 * them. Callbacks for actions that return no data declare a no-argument method, and the rest
 * receive the result object. Failures never pass through these types; every MAMClient method that
 * takes one of them also takes an AppClientErrorHandler.
 */
package com.priverix.macman.sdk;

import com.priverix.macman.sdk.impl.model.GetAccountDetailResultV6Impl;
import com.priverix.macman.sdk.model.AccountDetailV4Result;
import com.priverix.macman.sdk.model.BalanceCollection;
import com.priverix.macman.sdk.model.CardHolderPersonalDetails;
import com.priverix.macman.sdk.model.CardImage;
import com.priverix.macman.sdk.model.CardPaymentResult;
import com.priverix.macman.sdk.model.CardPinUri;
import com.priverix.macman.sdk.model.Fees;
import com.priverix.macman.sdk.model.NotificationSettings;
import com.priverix.macman.sdk.model.StoredCardsCollection;
import com.priverix.macman.sdk.model.TopupQuoteResponse;
import com.priverix.macman.sdk.model.TransactionCollection;
import com.priverix.macman.sdk.model.TransferBalanceQuoteResponse;
import com.priverix.macman.sdk.model.UpgradeSetting;

public interface SuccessHandlers {

    /**
     * This is not a completion callback: initClient takes it alongside OnInitComplete, and its
     * method is named for the timeout rather than onSuccess.
     */
    public interface OnInactivityTimeout {
        void onInactivityTimeout();
    }

    public interface OnInitComplete {
        void onSuccess();
    }

    public interface OnGetRearCardImageComplete {
        void onSuccess(CardImage cardImage);
    }

    public interface OnGetFrontCardImageComplete {
        void onSuccess(CardImage cardImage);
    }

    public interface OnTopupComplete {
        void onSuccess(CardPaymentResult cardPaymentResult);
    }

    public interface OnGetTransactionHistory {
        void onSuccess(TransactionCollection transactionCollection);
    }

    public interface OnGetBalance {
        void onSuccess(BalanceCollection balanceCollection);
    }

    public interface OnFetchCardPinUriComplete {
        void onSuccess(CardPinUri cardPinUri);
    }

    public interface OnSetPasscode {
        void onSuccess();
    }

    public interface OnChangePasscode {
        void onSuccess();
    }

    public interface OnCardHolderDetails {
        void onSuccess(CardHolderPersonalDetails cardHolderPersonalDetails);
    }

    public interface OnSignIn {
        void onSuccess();
    }

    public interface OnGetFees {
        void onSuccess(Fees fees);
    }

    /**
     * The only handler whose result type comes from the impl.model package instead of the public
     * model package.
     */
    public interface OnFetchAccountsComplete {
        void onSuccess(GetAccountDetailResultV6Impl getAccountDetailResult);
    }

    public interface OnSwitchAccountComplete {
        void onSuccess();
    }

    public interface OnGetStoredCardsComplete {
        void onSuccess(StoredCardsCollection storedCardsCollection);
    }

    public interface OnDeleteStoredCardComplete {
        void onSuccess();
    }

    public interface OnEditStoredCardNicknameComplete {
        void onSuccess();
    }

    /**
     * Adds nothing of its own, so a transfer yields the same CardPaymentResult as a top-up, and
     * any OnTransferComplete can be passed where an OnTopupComplete is expected.
     */
    public interface OnTransferComplete extends OnTopupComplete {
    }

    public interface OnGetNotificationSettings {
        void onSuccess(NotificationSettings notificationSettings);
    }

    public interface OnSetNotificationSettings {
        void onSuccess();
    }

    public interface OnCheckForUpgradeComplete {
        void onSuccess(UpgradeSetting upgradeSetting);
    }

    /**
     * Receives the encrypted value as a String rather than a model object.
     */
    public interface OnEncryptMsisdn {
        void onSuccess(String encryptedMsisdn);
    }

    public interface OnCardManagementBlockCardComplete {
        void onSuccess();
    }

    public interface OnCardManagementUnblockCardComplete {
        void onSuccess();
    }

    public interface OnGetTopupQuote {
        void onSuccess(TopupQuoteResponse topupQuoteResponse);
    }

    /**
     * Used by MAMClient.fetchCards; its AccountDetailV4Result is a different type from the result
     * of OnFetchAccountsComplete.
     */
    public interface OnCardManagementFetchCardsComplete {
        void onSuccess(AccountDetailV4Result accountDetailV4Result);
    }

    public interface OnGetTransferQuote {
        void onSuccess(TransferBalanceQuoteResponse transferBalanceQuoteResponse);
    }
}
