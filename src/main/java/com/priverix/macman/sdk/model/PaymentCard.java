/*
 * Builds a card payload from CardDetails in the constructor and exposes it only through toString,
 * which delegates to CustomObjectMapper. There are no getters or setters, so the values are fixed
 * once constructed. Fields annotated with JsonProperty keep their names, and NON_NULL drops any
 * field left null.
 */
package com.priverix.macman.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An immutable class to hold the information needed
 * to use a customers card.
 */


@JsonInclude(JsonInclude.Include.NON_NULL)
public final class PaymentCard {
	
	@JsonProperty("cardType") private String cardType;
	@JsonProperty("pan") private String pan;
	@JsonProperty("firstName") private String firstName;
	@JsonProperty("lastName") private String lastName;
	@JsonProperty("issueNo") private String issueNo;
	@JsonProperty("securityCode") private String securityCode;
	@JsonProperty("startDate") private String startDate;
	@JsonProperty("expiryDate") private String expiryDate;
	@JsonProperty("nickname") private String nickname;
	
	/**
	 * Each CardDetails value is copied directly, so details must be non-null because every getter
	 * is called on it.
	 */
	public PaymentCard(CardDetails details) {
		
		this.cardType = details.getCardType();
		this.pan = details.getPan();
		this.firstName = details.getFirstName();
		this.lastName = details.getLastName();
		this.issueNo = details.getIssueNumber();
		this.securityCode = details.getSecurityCode();

		// Each date becomes four characters in the MMyy pattern: a two-digit month followed by a
		// two-digit year. A null date leaves its field null, and NON_NULL then omits it. A new
		// formatter is made per call, so no SimpleDateFormat instance is shared.
		Date startDate = details.getStartDate();
		Date expiryDate = details.getExpiryDate();
		if (startDate != null) {
			this.startDate = new SimpleDateFormat("MMyy", Locale.US).format(startDate);
		}
		if (expiryDate != null) {
			this.expiryDate = new SimpleDateFormat("MMyy", Locale.US).format(expiryDate);
		}
		
		this.nickname = details.getNickname();
	}
	
	@JsonIgnore(true)
	@Override
	public String toString() {
		return CustomObjectMapper.toString(this);
	}
	
}
