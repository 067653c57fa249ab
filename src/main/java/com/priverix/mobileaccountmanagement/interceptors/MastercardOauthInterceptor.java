/*
 * Signs each outgoing OkHttp request with an OAuth 1.0 RSA-SHA1 Authorization header. intercept
 * hands the request to signRequest, which gathers the oauth parameters, the URL query pairs and
 * the form-body pairs into one sorted map. It then builds the signature base string from the
 * method, the query-free URL and those pairs, signs it with the private key and adds the header.
 * Instances come only from Builder, which needs a consumer key and private key; the random source
 * and clock default to SecureRandom and system time, and can be replaced to make nonce and
 * timestamp predictable.
 */
package com.priverix.mobileaccountmanagement.interceptors;

import com.google.common.escape.Escaper;
import com.google.common.net.PercentEscaper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.ByteString;

public final class MastercardOauthInterceptor implements Interceptor {
    // OAuth 1.0 (RFC 5849 3.6) percent-encodes all but unreserved characters, a space as %20.
    private static final Escaper ESCAPER = new PercentEscaper("-._~", false);

    /**
     * Parameter names used both as keys in the signed parameter map and in the Authorization
     * header.
     */
    private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private static final String OAUTH_NONCE = "oauth_nonce";
    private static final String OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
    private static final String OAUTH_TIMESTAMP = "oauth_timestamp";
    private static final String OAUTH_VERSION = "oauth_version";
    private static final String OAUTH_SIGNATURE = "oauth_signature";

    private static final String OAUTH_VERSION_VALUE = "1.0";
    private static final String OAUTH_SIGNATURE_METHOD_VALUE = "RSA-SHA1";

    private final String consumerKey;
    private final PrivateKey privateKey;
    private final Random random;
    private final Clock clock;

    /**
     * Reached only through Builder.build, which has already rejected a missing consumer key or
     * private key.
     */
    private MastercardOauthInterceptor(String consumerKey, PrivateKey privateKey,
                                      Random random, Clock clock) {
        this.consumerKey = consumerKey;
        this.privateKey = privateKey;
        this.random = random;
        this.clock = clock;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(signRequest(chain.request()));
    }

    public Request signRequest(Request request) throws IOException {
        final String authorization;
        // 32 random bytes encode to 44 base64 characters; stripping non-word characters removes
        // '+', '/' and '=', so the nonce is alphanumeric and needs no escaping.
        final byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        String nonceString = ByteString.of(nonce).base64()
                .replaceAll("\\W", "");
        String timestamp = clock.seconds();
        String encodedConsumerKey = ESCAPER.escape(consumerKey);

        // TreeMap keeps keys in sorted order, which the base string relies on; a repeated key
        // keeps only its last value, so a query name repeated or shared with a body key is
        // overwritten.
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put(OAUTH_CONSUMER_KEY, encodedConsumerKey);
        params.put(OAUTH_NONCE, nonceString);
        params.put(OAUTH_TIMESTAMP, timestamp);
        params.put(OAUTH_SIGNATURE_METHOD, OAUTH_SIGNATURE_METHOD_VALUE);
        params.put(OAUTH_VERSION, OAUTH_VERSION_VALUE);

        HttpUrl httpUrl = request.url();
        for (int i = 0; i < httpUrl.querySize(); i++) {
            params.put(ESCAPER.escape(httpUrl.queryParameterName(i)),
                    ESCAPER.escape(httpUrl.queryParameterValue(i)));
        }

        RequestBody requestBody = request.body();

        // The body is read as form data, "a=1&b=2" giving a→1 and b→2, with values kept as they
        // appear in the body rather than escaped again; a remaining segment with no '=' throws
        // IllegalStateException.
        if (requestBody != null) {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            while (!buffer.exhausted()) {
                long keyIndex = buffer.indexOf((byte) '=');
                if (keyIndex == -1) {
                    throw new IllegalStateException("Key with no value: " + buffer.readUtf8());
                }
                String key = buffer.readUtf8(keyIndex);
                buffer.skip(1); // Equals.

                long valueIndex = buffer.indexOf((byte) '&');
                // The last pair has no trailing '&', so the rest of the buffer is its value.
                String value = valueIndex == -1 ? buffer.readUtf8() : buffer.readUtf8(valueIndex);
                if (valueIndex != -1) {
                    buffer.skip(1); // Ampersand.
                }

                params.put(key, value);
            }
        }

        Buffer buffer = new Buffer();

        // Base string is METHOD&escaped-url&escaped-params, each part percent-encoded so its own
        // '&' and '=' cannot be mistaken for separators.
        buffer.writeUtf8(request.method());
        buffer.writeByte('&');

        // The query is removed here because its pairs are already in params and must not appear
        // twice.
        buffer.writeUtf8(ESCAPER.escape(request.url().newBuilder().query(null).build().toString()));
        buffer.writeByte('&');

        boolean first = true;
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        Map.Entry<String, String> entry;
        // Keys and values are escaped once more here, so an already-encoded space goes from %20 to
        // %2520, as OAuth's double encoding expects.
        while (iterator.hasNext()) {
            if (!first) {
                buffer.writeUtf8(ESCAPER.escape("&"));
            } else {
                first = false;
            }
            entry = iterator.next();
            buffer.writeUtf8(ESCAPER.escape(entry.getKey()));
            buffer.writeUtf8(ESCAPER.escape("="));
            buffer.writeUtf8(ESCAPER.escape(entry.getValue()));
        }

        // The checked signing exceptions are rethrown as unchecked IllegalStateException, since
        // intercept may only throw IOException.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(privateKey);
            sig.update(buffer.readByteArray());
            byte[] signature = sig.sign();
            String base64Signature = ByteString.of(signature).base64();

            // The base64 signature is escaped because it can contain '+', '/' and '='; the other
            // values are already escaped or alphanumeric.
            authorization = OAUTH_CONSUMER_KEY + "=\"" + encodedConsumerKey + "\", " +
                    OAUTH_NONCE + "=\"" + nonceString + "\", " +
                    OAUTH_SIGNATURE + "=\"" + ESCAPER.escape(base64Signature) + "\", " +
                    OAUTH_SIGNATURE_METHOD + "=\"" + OAUTH_SIGNATURE_METHOD_VALUE + "\", " +
                    OAUTH_TIMESTAMP + "=\"" + timestamp + "\", " +
                    OAUTH_VERSION + "=\"" + OAUTH_VERSION_VALUE + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        } catch (SignatureException e) {
            throw new IllegalStateException(e);
        }

        // addHeader appends, so an Authorization header already on the request stays alongside
        // this one.
        return request.newBuilder()
                .addHeader("Authorization", "OAuth" + " " + authorization)
                .build();
    }

    /** Supplies the current time in seconds since the epoch; replace it to control the timestamp. */
    static class Clock {

        public String seconds() {
            // Integer division drops the milliseconds, so 1500 ms gives "1".
            return Long.toString(System.currentTimeMillis() / 1000);
        }
    }

    public static final class Builder {
        private String consumerKey;
        private PrivateKey privateKey;
        /**
         * Defaults used unless random() or clock() replaces them; each setter rejects null.
         */
        private Random random = new SecureRandom();
        private Clock clock = new Clock();

        public Builder consumerKey(String consumerKey) {
            if (consumerKey == null) throw new NullPointerException("consumerKey = null");
            this.consumerKey = consumerKey;
            return this;
        }

        public Builder privateKey(PrivateKey privateKey) {
            if (privateKey == null) throw new NullPointerException("privateKey == null");
            this.privateKey = privateKey;
            return this;
        }

        public Builder random(Random random) {
            if (random == null) throw new NullPointerException("random == null");
            this.random = random;
            return this;
        }

        public Builder clock(Clock clock) {
            if (clock == null) throw new NullPointerException("clock == null");
            this.clock = clock;
            return this;
        }

        /**
         * Consumer key and private key have no defaults, so build fails with IllegalStateException
         * until both are set.
         */
        public MastercardOauthInterceptor build() {
            if (consumerKey == null) throw new IllegalStateException("consumerKey not set");
            if (privateKey == null) throw new IllegalStateException("privateKey not set");
            return new MastercardOauthInterceptor(consumerKey, privateKey, random, clock);
        }
    }
}
