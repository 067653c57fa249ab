/*
 * Feeds an expandable list of account transactions. Each filtered transaction is one group row
 * (date, amount, currency, first description part, status label) with exactly one child row
 * holding the rest of the description, the reference and the raw type code. Pages arrive through
 * addTransactions, which replaces the collection on page 1 and appends otherwise, then refreshes
 * the list. When the last row is bound and the loaded count is a multiple of the page size, the
 * callback is asked for the next page. Both row kinds share a coloured strip looked up in a
 * type-code map built at construction; tapping it opens a colour legend dialog.
 */
package com.priverix.mobileaccountmanagement.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.macman.sdk.model.Money;
import com.priverix.macman.sdk.model.Transaction;
import com.priverix.macman.sdk.model.TransactionCollection;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;
import com.priverix.mobileaccountmanagement.application.AccountManager;
import com.priverix.mobileaccountmanagement.fragments.ColourStripCodeDialog;
import com.priverix.mobileaccountmanagement.interfaces.TransactionHistoryCallback;

import java.math.RoundingMode;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;

public class TransactionHistoryAdapter extends BaseExpandableListAdapter {

    /**
     * Value of getCleared() that hides the status label; any other value shows it.
     */
    private static final String CLEARED = "C";

	private MobileAccountManagementActivity homeActivity;
	
	/**
	 * Null until the first addTransactions call; getGroupCount returns 0 while it is null, so no
	 * rows are requested before data arrives.
	 */
	private TransactionCollection _transactions;
    
    /**
     * Page size, read through numberTransactionsPerPage by haveAFullPage.
     */
    static final int NUMBER_OF_TRANSACTIONS = 20;
    
    
    /**
     * Filled once in the constructor; a type code absent from it gets the default strip colour and
     * no label.
     */
    LinkedHashMap<String, TransactionsTypeRessources> transactionsTypeMap;
    
    /**
     * Pairs a display label with a colour resource id; toString returns the label so it can be
     * appended straight into a description.
     */
    public class TransactionsTypeRessources {
    	String type;
    	int colorId;
    	public TransactionsTypeRessources(String type, int colorId) {
			super();
			this.type = type;
			this.colorId = colorId;
		}
    	
    	@Override
    	public String toString() {
			return type;
    	}

		public int getColorId() {
			return colorId;
		}
    }
    
    /**
     * Builds the map from transaction type codes to their display label and strip colour.
     */
   private LinkedHashMap<String, TransactionsTypeRessources> populateTransactionsTypeHashMap()
   {
         // Anonymous subclass whose instance initializer fills the map; several codes share one
         // entry's label and colour, e.g. RED, RED_R and RED_REV all use the redemption colour.
         return new LinkedHashMap<String,TransactionsTypeRessources>() {
			private static final long serialVersionUID = 4891742639138346522L;
		{
             put("BAL", new TransactionsTypeRessources(homeActivity.getString(R.string.balance_enquiry), R.color.transactions_type_default));
             put("RED", new TransactionsTypeRessources(homeActivity.getString(R.string.redemption), R.color.transactions_type_redemption));
             put("RED_R", new TransactionsTypeRessources(homeActivity.getString(R.string.redemtion_reversal), R.color.transactions_type_redemption));
             put("RED_REV", new TransactionsTypeRessources(homeActivity.getString(R.string.redemtion_reversal), R.color.transactions_type_redemption));
             put("REF", new TransactionsTypeRessources(homeActivity.getString(R.string.refund), R.color.transactions_type_refund));
             put("REF_R", new TransactionsTypeRessources(homeActivity.getString(R.string.refund_reversal), R.color.transactions_type_refund));
             put("REF_REV", new TransactionsTypeRessources(homeActivity.getString(R.string.refund_reversal), R.color.transactions_type_refund));
             put("ACT", new TransactionsTypeRessources(homeActivity.getString(R.string.activation), R.color.transactions_type_default));
             put("TOP", new TransactionsTypeRessources(homeActivity.getString(R.string.topup), R.color.transactions_type_top_up));
             put("TOP_R", new TransactionsTypeRessources(homeActivity.getString(R.string.topup_reversal), R.color.transactions_type_top_up));
             put("TOP_REV", new TransactionsTypeRessources(homeActivity.getString(R.string.topup_reversal), R.color.transactions_type_top_up));
             put("RED_VOU", new TransactionsTypeRessources(homeActivity.getString(R.string.voucher_redemption), R.color.transactions_type_redemption));
             put("TRF", new TransactionsTypeRessources(homeActivity.getString(R.string.transfer), R.color.transactions_type_transfer));
             put("TRD", new TransactionsTypeRessources(homeActivity.getString(R.string.transfer_debit), R.color.transactions_type_transfer));
             put("TRD_R", new TransactionsTypeRessources(homeActivity.getString(R.string.transfer_debit_reversal), R.color.transactions_type_transfer));
             put("TRD_REV", new TransactionsTypeRessources(homeActivity.getString(R.string.transfer_debit_reversal), R.color.transactions_type_transfer));
             put("TRC", new TransactionsTypeRessources(homeActivity.getString(R.string.transfer_credit), R.color.transactions_type_transfer));
             put("TRC_R", new TransactionsTypeRessources(homeActivity.getString(R.string.transfer_credit_reversal), R.color.transactions_type_transfer));
             put("TRC_REV", new TransactionsTypeRessources(homeActivity.getString(R.string.transfer_credit_reversal), R.color.transactions_type_transfer));
         }};
   	}
   

    private TransactionHistoryCallback _listener;


    public TransactionHistoryAdapter(MobileAccountManagementActivity activity, TransactionHistoryCallback listener)
    {
        homeActivity = activity;
        
    	// Must come after homeActivity is assigned, because building the map calls
    	// homeActivity.getString.
    	transactionsTypeMap = populateTransactionsTypeHashMap();
        
        _listener = listener;
    }
    
    /**
     * True when the loaded count is an exact multiple of 20: 40 gives 40 % 20 == 0, so more may
     * exist; 37 means the last page came back short.
     */
    private boolean haveAFullPage() {
    	return ((_transactions.numberOfTransactions() % numberTransactionsPerPage()) == 0);
    }
    
    /**
     * Replaces the collection when none exists yet or the callback reports page 1, so reloading
     * from the start discards old rows; on any later page the new transactions are appended to the
     * existing collection.
     */
    public void addTransactions(TransactionCollection transactions) {
    	if (_transactions != null && _listener.currentPage() != 1) {
    		_transactions.append(transactions);
    	} else {
    		_transactions = transactions;
    	}
    	notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // childPosition is ignored because each group has a single child; the child is the same
        // transaction as its group.
        return _transactions.getFilteredTransactions().get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Expanded View
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        Transaction transactionDetail = (Transaction) getChild(groupPosition, childPosition);
        // Reuses a recycled view and inflates the detail layout only when none is given.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) homeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.transaction_detail, null);
        }
        
        colourStripSetup(convertView, transactionDetail.getType());
        
        TextView transactionTextView = (TextView) convertView.findViewById(R.id.transaction_text);
        
        String transactionText = getTransactionDescription(transactionDetail);
        // The child shows only what follows the first comma, since the group row already shows the
        // part before it: "Shop, FX ..., Fees ..." becomes "FX ..., Fees ...". With no comma there
        // is nothing extra and the text view is hidden.
        int commaCount = StringUtils.countMatches(transactionText, ",");
		if (commaCount > 0) {
        	transactionText = transactionText.replaceFirst("^(.+?)"+",", "").trim();
        	transactionTextView.setVisibility(View.VISIBLE);
        } else {
        	transactionText = "";
        	transactionTextView.setVisibility(View.GONE);
        }
        transactionTextView.setText(transactionText);
        
        TextView transactionRefView = (TextView) convertView.findViewById(R.id.transaction_ref);
        // Shows the raw type code rather than the mapped label.
        transactionRefView.setText(homeActivity.getString(R.string.ref_text) + " " + transactionDetail.getTxnRef());
        
        TextView transactionTypeView = (TextView) convertView.findViewById(R.id.transaction_type);
        transactionTypeView.setText(homeActivity.getString(R.string.type_text) + " " + transactionDetail.getType());
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
    	// Each transaction has a single detail row
        return 1;
    }

    /**
     * Summary View
     */
    @Override
    public Object getGroup(int groupPosition)
    {
        return _transactions.getFilteredTransactions().get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
    	if((_transactions == null))
    	{
    	return 0;
    	}
    	else
    	{
    		return _transactions.getFilteredTransactions().size();
    	}
    }

    @Override
    public long getGroupId(int groupPosition)
    {
    	// Position doubles as the id, which is why hasStableIds returns false.
    	return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View view = convertView;

        if (convertView == null)
        {
            view = View.inflate(homeActivity, R.layout.transaction_view, null);
        }
        
        TextView dateTextView = (TextView) view.findViewById(R.id.date_textview);
        TextView amountTextView = (TextView) view.findViewById(R.id.amount_textview);
        TextView detailTextView = (TextView) view.findViewById(R.id.detail_textview);
        TextView detailStatusView = (TextView) view.findViewById(R.id.detail_status);
        TextView currencyCodeView = (TextView) view.findViewById(R.id.currency_code);
        
        Transaction transaction = _transactions.getFilteredTransactions().get(groupPosition);
        Money money = transaction.getBillingValue();

        String transactionCurrencyCode = money.getCurrencyCode();
        currencyCodeView.setText(transactionCurrencyCode);

        // Formats the transaction date as two-digit day, abbreviated month and two-digit year.
        CharSequence date = DateFormat.format("dd MMM yy", transaction.getTxnDate());
        dateTextView.setText(date);
        amountTextView.setText(MoneyUtilities.floatFormattedWithCurrencySymbol(money, homeActivity));
        
        colourStripSetup(view, transaction.getType());
        
        // getCleared() must return a value here; "C" hides the status label and anything else
        // shows it.
        if (transaction.getCleared().equals(CLEARED)) {
        	detailStatusView.setVisibility(View.GONE);
        } else {
        	detailStatusView.setVisibility(View.VISIBLE);
        }
        
        // getTransactionDescription strips leading and trailing commas, so the text is never only
        // commas and split always yields at least one element, making details[0] safe even for an
        // empty description.
        String[] details = getTransactionDescription(transaction).split(",");
        
        detailTextView.setText(details[0]);

        // Reaching the last row of a full page requests the next page
        if((_listener != null) && (groupPosition == _transactions.getFilteredTransactions().size() - 1)) {
        	// Compares the whole collection's count, not the filtered size used for the last-row
        	// test, against the page size.
        	if (haveAFullPage()) {
        		_listener.getNextPage();
        	}
        }
        
        View divider = view.findViewById(R.id.groupDivider);
        // The divider shows under collapsed rows and hides when expanded, so the child row sits
        // directly under its group.
        if(!isExpanded)
        {
            divider.setVisibility(View.VISIBLE);
        }
        else
        {
            divider.setVisibility(View.GONE);
        }

        return view;
    }

	/**
	 * Picks one base text in priority order: card acceptor if non-empty, else the mapped type
	 * label, else the reason text, else nothing. With an empty acceptor and type "TOP" the base is
	 * the top-up label.
	 */
	private String getTransactionDescription(Transaction transaction) {
		String transactionType = transaction.getType();
        StringBuffer details = new StringBuffer();
        if (transaction.getCardAcceptor().length() > 0) {
        	details.append(transaction.getCardAcceptor());
        } else if (transactionsTypeMap.containsKey(transactionType)) {
			details.append(transactionsTypeMap.get(transactionType).toString());
		} else if (transaction.getReasonText().length() > 0) {
			details.append(transaction.getReasonText());

		}
        
        // FX and fee text is added only when multi-currency is enabled; each starts a new
        // comma-separated part (its label begins with a comma).
        if(((AccountManager) homeActivity.getApplication()).getApplicationProperties().multi_currency_enabled) {
        	details.append(fxRateInfo(transaction));
        	details.append(feeInfo(transaction));
        }
        // Removes commas at both ends, e.g. the leading one left when the base is empty and an FX
        // part follows.
        return StringUtils.strip(details.toString(), ",");
	}

	/**
	 * Lists non-zero fees after a single label, joined by the plus symbol: fees A, "0", B give
	 * "<fees label> A + B". Only an amount string exactly equal to "0" is skipped; no fees give an
	 * empty string.
	 */
	private String feeInfo(Transaction transaction) {
		StringBuffer details = new StringBuffer();

		for (Money fee : transaction.getFees()) {
			if (fee.getAmount().equals("0")) {
				continue;
			} else if (details.length() == 0) {
				details.append(homeActivity.getString(R.string.transactions_fees) + " ");
			} else {
				details.append(" " + homeActivity.getString(R.string.plus_symbol) + " ");
			}
			details.append(MoneyUtilities.floatFormattedWithCurrencySymbol(fee, homeActivity));
		}
		return details.toString();
	}

	/**
	 * Returns an empty string when the rate is null or empty; otherwise label, source value, the
	 * at-symbol and the rate rounded half-even to 4 places, so "1.234567" becomes 1.2346.
	 */
	private String fxRateInfo(Transaction transaction) {
		StringBuffer details = new StringBuffer();
		
		String fxRate = transaction.getFxRate();
		if (fxRate != null && fxRate.length() > 0) {
			details.append(
						homeActivity.getString(R.string.transactions_fxrate) + " " +
						MoneyUtilities.floatFormattedWithCurrencySymbol(transaction.getSrcValue(), homeActivity) +
						homeActivity.getString(R.string.at_symbol) +
						MoneyUtilities.round(fxRate, 4, RoundingMode.HALF_EVEN)
					);
		}
		return details.toString();
	}
    
    /**
     * Empties the list returned by getTransactions but keeps the collection object, so a later
     * non-first-page addTransactions appends to it.
     */
    public void clear()
    {
         if (_transactions != null){
         	_transactions.getTransactions().clear();
         }

        notifyDataSetChanged();
    }


    
    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }


    public int numberTransactionsPerPage(){
        return NUMBER_OF_TRANSACTIONS;
    }
    
    /**
     * A null or unmapped type falls back to the default strip colour.
     */
    private void colourStripSetup(View view, String transactionType) {
    	
    	TransactionsTypeRessources transactionsTypeRessources = transactionsTypeMap.get(transactionType);
    	
		LinearLayout colouredStrip = (LinearLayout) view.findViewById(R.id.coloured_strip_view);
		colouredStrip.setBackgroundColor(transactionsTypeRessources == null ?
				homeActivity.getResources().getColor(R.color.transactions_type_default) :
					homeActivity.getResources().getColor(transactionsTypeRessources.getColorId()));
		
		LinearLayout totalColouredStrip = (LinearLayout) view.findViewById(R.id.total_coloured_strip_view);
		// A new click listener is set on each bind and replaces the previous one; tapping shows
		// the colour legend dialog under the tag "colourCode".
		totalColouredStrip.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
            	new ColourStripCodeDialog().show(homeActivity.getFragmentManager().beginTransaction(), "colourCode");
            }
        });
	}

}
