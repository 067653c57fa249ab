/*
 * Stand-in for the Urban Airship 2.x push library, which no registry serves (push can't be had
 * here): only the members the SDK calls.
 */
package com.urbanairship;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {

    public String productionAppKey;
    public String productionAppSecret;
    public boolean inProduction;

    /** Reads the options from assets/airshipconfig.properties; missing keys stay unset. */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        AirshipConfigOptions options = new AirshipConfigOptions();
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("airshipconfig.properties")) {
            properties.load(in);
        } catch (Exception e) {
            android.util.Log.w("UrbanAirship", "no airshipconfig.properties", e);
        }
        options.productionAppKey = properties.getProperty("productionAppKey");
        options.productionAppSecret = properties.getProperty("productionAppSecret");
        options.inProduction = Boolean.parseBoolean(properties.getProperty("inProduction"));
        return options;
    }
}
