/*
 * Builds the Jackson mapper the SDK uses for its model types, plus a pretty-printing toString
 * helper. The constructor sets lenient reading rules and binds each model interface to its
 * implementation class, so JSON read into a Balance, Transaction, StoredCard, Notification, Money
 * or GLItem yields the matching Impl object. toString creates a fresh mapper on each call and
 * returns a string even when Jackson fails.
 */
package com.priverix.macman.sdk.impl.util;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.priverix.macman.sdk.impl.model.BalanceImpl;
import com.priverix.macman.sdk.impl.model.GLItemImpl;
import com.priverix.macman.sdk.impl.model.MoneyImpl;
import com.priverix.macman.sdk.impl.model.NotificationImpl;
import com.priverix.macman.sdk.impl.model.StoredCardImpl;
import com.priverix.macman.sdk.impl.model.TransactionImpl;
import com.priverix.macman.sdk.model.Balance;
import com.priverix.macman.sdk.model.GLItem;
import com.priverix.macman.sdk.model.Money;
import com.priverix.macman.sdk.model.Notification;
import com.priverix.macman.sdk.model.StoredCard;
import com.priverix.macman.sdk.model.Transaction;

public class CustomObjectMapper extends ObjectMapper{

    /**
     * ObjectMapper is Serializable, so the subclass sets its own stream version.
     */
    private static final long serialVersionUID = 4309485759181435433L;

    public CustomObjectMapper(){
        // Null fields are left out of written JSON rather than written as null.
        setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // An empty JSON string where an object is expected reads as null instead of failing.
        configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        // Unknown JSON keys are skipped, so extra server fields don't break reading.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule("PolymorphicDeserializerModule");
        // Jackson can't instantiate an interface; these mappings tell it which concrete class to
        // build when a property or target type is one of these interfaces.
        module.addAbstractTypeMapping(Balance.class, BalanceImpl.class);
        module.addAbstractTypeMapping(Transaction.class, TransactionImpl.class);
        module.addAbstractTypeMapping(StoredCard.class, StoredCardImpl.class);
        module.addAbstractTypeMapping(Notification.class, NotificationImpl.class);
        module.addAbstractTypeMapping(Money.class, MoneyImpl.class);
        module.addAbstractTypeMapping(GLItem.class, GLItemImpl.class);
        registerModule(module);
    }

    public static String toString(Object o) {
        String ret;
        try {
            // The line-feed indenters put each array element and each object field on its own
            // indented line.
            DefaultPrettyPrinter prettyPrinter = new DefaultPrettyPrinter();
            prettyPrinter.indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
            prettyPrinter.indentObjectsWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
            ret = new CustomObjectMapper().writer().with(prettyPrinter).writeValueAsString(o);
        } catch (JsonProcessingException e) {
            // The failure is logged to Crashlytics and replaced by fixed text, so callers such as
            // model toString methods still get a string.
            Crashlytics.logException(e);
            ret = "error parsing";
        }

        return ret;
    }

}
