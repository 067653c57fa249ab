/*
 * Loads a list of currency-to-symbol mappings from a bundled raw JSON resource and keeps them in
 * one shared instance, keyed by currency code. getMapper looks up the entry for the currency of a
 * Money value and builds one when the code is not in the list. Call init or getInstance before
 * using the instance.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.priverix.macman.sdk.model.Money;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.data.CurrencySymbolMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Currencies {

    /**
     * Shared instance, created on the first getInstance call or replaced by each init call.
     */
    private static Currencies currencies;
    private Map<String, CurrencySymbolMapping> currencySymbols;

    private Currencies(Context context) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            TypeFactory typeFactory = objectMapper.getTypeFactory();
            CollectionType javaType =  typeFactory.constructCollectionType(List.class, CurrencySymbolMapping.class);
            // Jackson reads the resource as a JSON array of CurrencySymbolMapping objects; any
            // failure while reading is logged to Crashlytics.
            ArrayList<CurrencySymbolMapping> currencySymbolMappings = objectMapper.readValue(context.getResources().openRawResource(R.raw.ccycode_ccyname), javaType);
            currencySymbols = new HashMap<>();
            for (CurrencySymbolMapping csm : currencySymbolMappings) {
                // If two entries share a currency code, the later one in the file replaces the
                // earlier.
                currencySymbols.put(csm.getCcyCode(), csm);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Always builds a new instance and rereads the resource, even if one already exists.
     */
    public static void init(Context context){
        currencies = new Currencies(context);
    }

    /**
     * The context is only used when no instance exists yet; later calls ignore it.
     */
    public static Currencies getInstance(Context context){
        if (currencies == null) {
            init(context);
        }

        return currencies;
    }

    public CurrencySymbolMapping getMapper(Money money) {
        CurrencySymbolMapping mapper = currencySymbols.get(money.getCurrencyCode());
        if (mapper == null) {
            // For an unknown code the code itself fills all three text fields, e.g. "XYZ" gives
            // ("XYZ", "XYZ", "XYZ", 0.01f).
            mapper = new CurrencySymbolMapping(money.getCurrencyCode(), money.getCurrencyCode(), money.getCurrencyCode(), 0.01f);
        }
        return mapper;
    }

    public Map<String, CurrencySymbolMapping> getLoadedSymbols() {
        return currencySymbols;
    }
}
