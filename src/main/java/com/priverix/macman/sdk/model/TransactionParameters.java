/*
 * Holds the query options for a transactions request and renders them with toGetString as a query
 * string. The string carries dateFrom, an optional dateTo, numResults, pageOffset, searchDepth and
 * prdBalanceCode. Each shorter constructor delegates to the six-argument one and fills omitted
 * values from the k-prefixed defaults. The no-arg constructor also uses the current time as
 * fromDate. Setters can change any value before toGetString is called.
 */
package com.priverix.macman.sdk.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Query parameters for a transactions request
 * 	dateFrom=<yyyy-MM-dd>T<HH:mm:ss>
 *  dateTo=<yyyy-MM-dd>T<HH:mm:ss> only if set
 *  numResults default 10
 *  pageOffset default 1
 *  searchDepth default 1
 *  prdBalanceCode default MAIN
 */
public final class TransactionParameters {

	
	public final static int kDefaultNumResults = 10;
	public final static int kDefaultPageOffset = 1;
	public final static int kDefaultSearchDepth = 1;
	public final static String kDefaultBalanceCode = "MAIN";
	
	/**
	 * Both formatters use the JVM default time zone, and Locale.US keeps their output fixed. Each
	 * instance owns its own pair.
	 */
	private final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
	private final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss",Locale.US);

	private Date fromDate;
	private Date toDate;
	private int numResults;
	private int pageOffset;
	private int searchDepth;
	private String prdBalanceCode;
	
	public TransactionParameters() {
		this(new Date(System.currentTimeMillis()),null,kDefaultNumResults,kDefaultPageOffset,kDefaultSearchDepth,kDefaultBalanceCode);
	}
	
	public TransactionParameters(Date fromDate) {
		this(fromDate,null,kDefaultNumResults,kDefaultPageOffset,kDefaultSearchDepth,kDefaultBalanceCode);
	}
	
	public TransactionParameters(Date fromDate, Date toDate) {
		this(fromDate,toDate,kDefaultNumResults,kDefaultPageOffset,kDefaultSearchDepth,kDefaultBalanceCode);
	}
	
	public TransactionParameters(Date fromDate, Date toDate, String balanceCode) {
		this(fromDate,toDate,kDefaultNumResults,kDefaultPageOffset,kDefaultSearchDepth,balanceCode);
	}
	
	/**
	 * No value is checked here: a null balance code or non-positive counts go straight into the
	 * query string.
	 */
	public TransactionParameters(Date fromDate, Date toDate, int numResults, int pageOffset, int searchDepth, String balanceCode) {
		this.setFromDate(fromDate);
		this.setToDate(toDate);
		this.setNumResults(numResults);
		this.setPageOffset(pageOffset);
		this.setSearchDepth(searchDepth);
		this.setBalanceCode(balanceCode);
	}
	
	/**
	 * fromDate is always formatted, so it must be set, while dateTo is added only when toDate is
	 * non-null. With the no-arg constructor the result reads
	 * dateFrom=<date>T<time>&numResults=10&pageOffset=1&searchDepth=1&prdBalanceCode=MAIN. Values
	 * are appended without URL encoding.
	 */
	public String toGetString() {
		StringBuilder builder = new StringBuilder();
		builder.append("dateFrom=").append(this.createDateStringForGet(this.fromDate));
		if (toDate != null) {
			builder.append("&dateTo=").append(this.createDateStringForGet(this.toDate));
		}
		builder.append("&numResults=").append(this.numResults);
		builder.append("&pageOffset=").append(this.pageOffset);
		builder.append("&searchDepth=").append(this.searchDepth);
		builder.append("&prdBalanceCode=").append(this.prdBalanceCode);
		
		return builder.toString();
	}
	

	public void setPageOffset(int pageOffset) {
		this.pageOffset = pageOffset;
	}
	
	public int getPageOffset() {
		return pageOffset;
	}
	

	public void setNumResults(int numResults) {
		this.numResults = numResults; 
	}
	
	/**
	 * Returns numResults, which is set through setNumResults.
	 */
	public int getPageNumResults() {
		return numResults;
	}

	public void setSearchDepth(int searchDepth) {
		this.searchDepth = searchDepth;
	}

	public int getSearchDepth() {
		return this.searchDepth;
	}

	
	public void setBalanceCode(String prdBalanceCode) {
		this.prdBalanceCode = prdBalanceCode;
	}

	public String getBalanceCode() {
		return this.prdBalanceCode;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getFromDate() {
		return this.fromDate;
	}
	
	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public Date getToDate() {
		return this.toDate;
	}

	
	/**
	 * Joins the date output and the 24-hour time output with a literal T, giving yyyy-MM-dd, then
	 * T, then HH:mm:ss.
	 */
	private String createDateStringForGet(Date date) {
		StringBuilder builder = new StringBuilder().append(sdfDate.format(date)).append("T").append(sdfTime.format(date));
		return builder.toString();
	}
	
}
