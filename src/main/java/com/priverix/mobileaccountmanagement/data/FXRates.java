/*
 * Parses a rates JSON response into a map from currency long name to rate, plus a reverse map from
 * long name back to currency code, and records the response timestamp. The response must hold a
 * rates object keyed by code and a prodCurrencies object whose FX member maps codes to long names.
 * Only codes present in both end up in the rate map, with GBP always added under a fixed name.
 */
package com.priverix.mobileaccountmanagement.data;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FXRates 
{
	public static final String EXCHANGE_RATES_MAP = "rates";
	public static final String CURRENCY_LONG_NAMES_OBJ = "prodCurrencies";
	public static final String CURRENCY_LONG_NAMES_MAP = "FX";
	
	private long timeStamp;
    /**
     * A TreeMap, so the rates are returned ordered alphabetically by long name.
     */
    private TreeMap<String, String> exchangeRates= new TreeMap<>();
    private Map<String, String> longNameAndShortNameMap= new HashMap<>();
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public FXRates(final String jsonResponse, final ObjectMapper theMapper)
    {
    	try 
		{ 
    		JsonNode rootNode= theMapper.readTree(jsonResponse);
    		
    		Map<String, Object> rates= theMapper.convertValue(rootNode.get(EXCHANGE_RATES_MAP), Map.class);
    		
    		Map<String, Object> longNamesMap= theMapper.convertValue(rootNode.get(CURRENCY_LONG_NAMES_OBJ), Map.class);
    		Map<String, String> longNames= (Map<String, String>) longNamesMap.get(CURRENCY_LONG_NAMES_MAP);
    		
    		for(String key : rates.keySet())
    		{
    			if(longNames.containsKey(key))
    			{
    				// rate values are stored as parsed, without conversion
    				((Map) exchangeRates).put(longNames.get(key), rates.get(key));
    			}
    		}
    		timeStamp= theMapper.convertValue(rootNode.get("timeStamp"), Long.class);
    		
    		// Inverts the code-to-name map; if two codes share a long name, the one met later in
    		// iteration wins.
    		for(String key : longNames.keySet())
    		{
    			longNameAndShortNameMap.put(longNames.get(key), key);
    		}
    		
    		((Map) exchangeRates).put("United Kingdom Pound", rates.get("GBP"));
			// GBP is added under a fixed long name whether or not the FX map lists it. If rates
			// has no GBP entry, its rate is stored as null.
			longNameAndShortNameMap.put("United Kingdom Pound", "GBP");
    	} 
    	catch (IOException e)
		{
			// If readTree fails, both maps stay empty and the timestamp stays 0.
			Crashlytics.logException(e);
			e.printStackTrace();
		}
    }
    
    public Map<String, String> getExchangeRates()
    {
    	return exchangeRates;
    }
    
    public long getTimeStamp()
    {
    	return timeStamp;
    }

	public String getShortName(String currencyName)
	{
		return longNameAndShortNameMap.get(currencyName);
	}
}
