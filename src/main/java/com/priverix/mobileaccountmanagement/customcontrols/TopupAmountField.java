/*
 * Numeric top-up amount field that limits decimal places to the selected currency and tells a
 * listener whenever the amount changes. setCurrencyInputFilter looks up the currency's maximum
 * fraction digits and installs a CurrencyInputFilter, which getSubUnitOfSelectedCurrency later
 * reads back. setFieldListener registers this object on the inner EditText as both the
 * editor-action listener and a text watcher, so each text change and editor action calls
 * enteredAmountHasChanged. isValid adds a 20 to 500 range check to the base length check.
 */
package com.priverix.mobileaccountmanagement.customcontrols;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import com.priverix.macman.sdk.impl.model.MoneyImpl;
import com.priverix.mobileaccountmanagement.Utilities.Currencies;
import com.priverix.mobileaccountmanagement.Utilities.CurrencyInputFilter;

public class TopupAmountField extends EditFieldWithPrompt implements TextView.OnEditorActionListener, TextWatcher {

	public interface TopupAmountFieldListener {
		void enteredAmountHasChanged();
	}
	
	private final Context context;
	/**
	 * Must be set through setFieldListener before any callback fires, since the callbacks are only
	 * attached there.
	 */
	private TopupAmountFieldListener listener;

	private static final int MINIMUM_AMOUNT = 20;
	private static final int MAXIMUM_AMOUNT = 500;

	public TopupAmountField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public TopupAmountField(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TopupAmountField(Context context) {
		super(context);
		
		this.context = context;
	}

	@Override
	public boolean isValid() {
		boolean valid = super.isValid(); 
		// Empty text passes here; only non-empty text is range-checked, and text that does not
		// parse as a float, such as ".", fails.
		if (valid && !isEmpty()) {
			try {
				float topUpAmount = Float.parseFloat(this.toString());
				if (topUpAmount < MINIMUM_AMOUNT || topUpAmount > MAXIMUM_AMOUNT) 
					valid = false;
			} catch (NumberFormatException e) {
				valid = false;
			}
		}
		return valid;
	}

	public void setFieldListener(TopupAmountFieldListener listener) {
		this.listener = listener;
		inputField.setOnEditorActionListener(this);
		inputField.addTextChangedListener(this);
	}

	/**
	 * Empty text gives 0. Other text that does not parse as a float makes parseFloat throw a
	 * NumberFormatException.
	 */
	public Float value() {
		if (this.isEmpty()) {
			return Float.valueOf(0);
		}
		return Float.parseFloat(this.toString());
	}

	@Override
	public boolean onEditorAction(TextView v, int id, KeyEvent keyEvent) {
		listener.enteredAmountHasChanged();
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		listener.enteredAmountHasChanged();	
	}	
	
	/**
	 * Pads the entry to the currency's fraction digits. With 2 digits, "25" becomes "25.00" and
	 * "25.5" becomes "25.50"; with 0 digits, "25.5" becomes "25". Setting the text fires
	 * afterTextChanged when a listener is attached.
	 */
	public void addSignificantZeros(String selectedCurrency) {
		MoneyImpl moneyImpl =  new MoneyImpl(0, selectedCurrency); //the value is irrelevant
		int significantZeros = Currencies.getInstance(this.context).getMapper(moneyImpl).maximumFractionDigits();
		
		int count = getCharsCountAfterDot();
		StringBuffer zeros = new StringBuffer();
		String existingDigits = toString();
		
		// Without a dot, getCharsCountAfterDot returns the whole string length, so count is reset
		// to 0 after the dot is added.
		if(!existingDigits.contains(".") && significantZeros > 0 ){
			zeros.append(".");
			count = 0;
		}else{
			if(existingDigits.contains(".") && significantZeros == 0) {
				existingDigits = existingDigits.substring(0, existingDigits.indexOf('.'));
			}
		}
		
		for(int i = count; i < significantZeros; i++) {
			zeros.append("0");
		}
		
		inputField.setText(existingDigits + zeros );
		
	}

	public void clear() {
		inputField.setText("");
		
	}
	
	/**
	 * When there is no dot, indexOf returns -1 and the substring starts at 0, so the full length
	 * is returned; for example, "25" gives 2.
	 */
	private int getCharsCountAfterDot(){
		String amount = toString();
		String decimalPart = amount.substring(amount.indexOf(".")+1, amount.length());
		return decimalPart.length();
	}

	public float getValue() throws NumberFormatException{
		return Float.valueOf(this.toString().equals("")?"0":this.toString());
	}
	
	public void setCurrencyInputFilter(String selectedCurrency){
		MoneyImpl moneyImpl =  new MoneyImpl(0, selectedCurrency);
		int significantDigits = Currencies.getInstance(this.context).getMapper(moneyImpl).maximumFractionDigits();
		setInputFilter(new CurrencyInputFilter(significantDigits));
	}
	
	/**
	 * Reads only the first filter. setInputFilter installs a single filter, so this is the
	 * currency filter when one was installed; otherwise the result is the default of 2.
	 */
	public int getSubUnitOfSelectedCurrency(){
		InputFilter[] inputFilters = getInputFilter();
		if(inputFilters.length >0 && inputFilters[0] instanceof CurrencyInputFilter){
			return ((CurrencyInputFilter)inputFilters[0]).getMaxDecimalPlaces();
		}
		
		return 2; //two decimal places by default
	}
}
