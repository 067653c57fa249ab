/*
 * Sits between a card-payment call and the caller's handlers. If the payment result has no issuer
 * URL, it chains a top-up status request; otherwise it passes the result to the caller for the 3DS
 * step. Errors go straight to the caller's error handler. set must be called before onSuccess,
 * because the chained request's operation is stored in that wrapper so cancelling the wrapper also
 * cancels it.
 */
package com.priverix.macman.sdk.impl;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.model.CardPaymentResult;

class TopupOrTransferComplete<T extends SuccessHandlers.OnTopupComplete> implements SuccessHandlers.OnTopupComplete, AppClientErrorHandler {
	private AppClientOperationWrapper appClientOperationWrapper;
	private final T successHandler;
	private final Application application;
	private AppClient appClient;
	private final AppClientErrorHandler errorHandler;

	TopupOrTransferComplete(Application application, AppClient appClient, T successHandler, AppClientErrorHandler errorHandler){
		this.application = application;
		this.appClient = appClient;
		this.successHandler = successHandler;
		this.errorHandler = errorHandler;
	}

	@Override
	public void onSuccess(CardPaymentResult cardPaymentResult) {
		// A null URL and an empty URL both count as no 3DS.
		if(cardPaymentResult.getIssuerUrl()==null || cardPaymentResult.getIssuerUrl().length()==0){ // means no 3ds
			// normal flow, make another api call to get the top up status
			appClientOperationWrapper.realOp = appClient.getTopupStatus(application, cardPaymentResult.getTxnRef(), successHandler, errorHandler);
		} else {
			successHandler.onSuccess(cardPaymentResult); // user does the 3ds part
		}
	}

	@Override
	public void onAppClientError(AppClientError error) {
		errorHandler.onAppClientError(error);
	}

	public void set(AppClientOperationWrapper appClientOperationWrapper) {
		this.appClientOperationWrapper = appClientOperationWrapper; 
	}




}
