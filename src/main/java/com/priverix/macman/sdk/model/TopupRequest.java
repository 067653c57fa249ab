/*
 * Request body that submits a top-up with a TopupQuoteResponse. The card is named either as a full
 * PaymentCard or by nickname.
 */
package com.priverix.macman.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

public final class TopupRequest {
	
	private PaymentCard paymentCard;
	private TopupQuoteResponse loadQuote;
	private String nickname;
	
	/**
	 * Each constructor sets one card source and explicitly nulls the other. The setters change
	 * either field independently, so both can end up set or both null.
	 */
	public TopupRequest(PaymentCard paymentCard, TopupQuoteResponse loadQuote) {
		this.paymentCard = paymentCard;
		this.loadQuote = loadQuote;
		this.nickname = null;
	}
	
	public TopupRequest(String nickname, TopupQuoteResponse loadQuote) {
		this.nickname = nickname;
		this.loadQuote = loadQuote;
		this.paymentCard = null;
	}

	public PaymentCard getPaymentCard() {
		return paymentCard;
	}

	public void setPaymentCard(PaymentCard paymentCard) {
		this.paymentCard = paymentCard;
	}

	public TopupQuoteResponse getLoadQuote() {
		return loadQuote;
	}

	public void setLoadQuote(TopupQuoteResponse loadQuote) {
		this.loadQuote = loadQuote;
	}
	
	@JsonIgnore(true)
	@Override
	public String toString() {
		return CustomObjectMapper.toString(this);
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
