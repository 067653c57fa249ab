package com.priverix.mobileaccountmanagement.activities;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;

/**
 * Class that posts queries to the back end to retrieve information about cards
 */
public class FetchCardsWorker {

    private AppClientOperation getCardsOperation;

    /**
     * Fetches cards from the backend.
     * @param application Application.
     * @param onCardManagementFetchCardsComplete Needed for success.
     * @param errorHandler Error handler
     */
    public void fetch(Application application, SuccessHandlers.OnCardManagementFetchCardsComplete onCardManagementFetchCardsComplete, AppClientErrorHandler errorHandler){
        // Replaces any earlier operation reference without cancelling it.
        getCardsOperation = MAMClient.instance().fetchCards(application, onCardManagementFetchCardsComplete, errorHandler);
    }

    /**
     * Cancels the current operation.
     */
    public void cancel(){
        // The reference is cleared after cancelling, so a second cancel does nothing.
        if(getCardsOperation != null) {
            getCardsOperation.cancel();
            getCardsOperation = null;
        }
    }




}
