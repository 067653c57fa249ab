// A small working replacement of the card issuer's server, for local runs and tests.
// This file holds its in-memory state (cardholders, accounts, pockets, cards, stored payment cards,
// certificates, payments) and the money rules (FX rate table, fee rules, maximum balance).
// All methods lock on the Bank; the HTTP layer (IssuerServer/Api) runs every request under that lock.
package server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Bank {

    // ------------------------------------------------------------------ model (public fields; read them through copies)

    /** Base of the model classes: {@link #copy()} gives a shallow snapshot. */
    public static class Data implements Cloneable {
        @SuppressWarnings("unchecked")
        public <T extends Data> T copy() {
            try { return (T) clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
        }
    }

    public static final class Cardholder extends Data {
        public String ref, forename, surname, dob /* yyyy-MM-dd */, email;
        public WebAccount web;                              // null until the cardholder registers
        public final List<String> accountNos = new ArrayList<>();
    }

    public static final class WebAccount extends Data {
        public String username, password, memorableDate /* ddMMyyyy */, securityQuestion, securityAnswer;
    }

    public static final class Account extends Data {
        public String accountNo, productName, baseCcy, cardholderRef;
        public long maxBalance;                             // per pocket, minor units of that pocket
        public final Map<String, Pocket> pockets = new LinkedHashMap<>();   // by currency
        public final List<Card> cards = new ArrayList<>();
        public final List<StoredCard> storedCards = new ArrayList<>();
        public final List<Txn> txns = new ArrayList<>();
        public final Map<String, Notif> notifications = new LinkedHashMap<>();

        public Account pocket(String ccy, long available, long cleared) {
            Pocket p = new Pocket();
            p.ccy = ccy; p.available = available; p.cleared = cleared;
            pockets.put(ccy, p);
            return this;
        }

        public Account card(String serial, String pan, String expiry, String cvc2, String pin, String status) {
            Card c = new Card();
            c.serial = serial; c.pan = pan; c.expiry = expiry; c.cvc2 = cvc2; c.pin = pin; c.status = status;
            cards.add(c);
            return this;
        }

        public Account storedCard(String nickname, String cardType, String pan, String expiry, boolean threeDSecure) {
            StoredCard s = new StoredCard();
            s.nickname = nickname; s.cardType = cardType; s.pan = pan; s.expiry = expiry; s.threeDSecure = threeDSecure;
            storedCards.add(s);
            return this;
        }

        public Account notification(String code, String description, String status, Long threshold) {
            Notif n = new Notif();
            n.code = code; n.description = description; n.status = status;
            n.thresholdRequired = threshold != null; n.threshold = threshold;
            notifications.put(code, n);
            return this;
        }

        public Pocket pocketFor(String balanceCode) {
            if ("MAIN".equals(balanceCode)) return pockets.get(baseCcy);
            if (balanceCode == null || !balanceCode.startsWith("MAIN_")) return null;
            return pockets.get(balanceCode.substring(5));
        }

        public Card cardBySerial(String serial) {
            for (Card c : cards) if (c.serial.equals(serial)) return c;
            return null;
        }

        public StoredCard storedCard(String nickname) {
            for (StoredCard s : storedCards) if (s.nickname.equals(nickname)) return s;
            return null;
        }

        /** The card the account is known by: the first active card, else the first card. */
        public Card mainCard() {
            for (Card c : cards) if ("A".equals(c.status)) return c;
            return cards.isEmpty() ? null : cards.get(0);
        }
    }

    public static final class Pocket extends Data {
        public String ccy, status = "A";
        public long cleared, available;                     // minor units
    }

    public static final class Card extends Data {
        public String serial, pan, expiry /* MMyy */, cvc2, pin, status /* A, B or I */;
        public int pinRevealFailures;
    }

    public static final class StoredCard extends Data {
        public String nickname, cardType, pan, expiry /* MMyy */, status = "A";
        public boolean threeDSecure;
    }

    public static final class Txn extends Data {
        public String ref, type, ccy, srcCcy, fxRate = "", status = "A", cleared = "C";
        public String cardPan = "", cardAcceptor = "", reasonText = "", feeGlCode;
        public long date, amount /* signed, pocket currency */, srcAmount /* signed */, fee /* source currency */;
    }

    public static final class Notif extends Data {
        public String code, description, status;
        public boolean thresholdRequired;
        public Long threshold;                              // minor units of the base currency
    }

    public static final class Certificate extends Data {
        public String id, cardholderRef, accountNo, passcode;
        public int failures;                                // consecutive wrong or missing passcodes
        public boolean revoked;
    }

    public static final class Payment extends Data {
        public String txnRef, accountNo, pspTxnId, secureCodeMsg, cardLabel;
        public String status;                               // P = waiting for 3-D Secure, S = done, F = failed/declined
        public boolean threeDSecure;
        public Quote quote;
        public StoredCard toStore;                          // new card to store once the payment succeeds
    }

    /** A priced conversion: source (funding) amount, destination (pocket) amount, fee and rate. */
    public static final class Quote {
        public String accountNo, srcCode, dstCode, srcCcy, dstCcy, reqCcy, fxRate;
        public long src, dst, req, fee, total;

        boolean sameAs(Quote o) {
            return src == o.src && dst == o.dst && fee == o.fee && total == o.total && srcCcy.equals(o.srcCcy)
                    && dstCcy.equals(o.dstCcy) && new BigDecimal(fxRate).compareTo(new BigDecimal(o.fxRate)) == 0;
        }
    }

    /** Fee rule of a payment-card category: a percentage of the source amount if positive, else the fixed amount. */
    public static final class Fee {
        public final String category;
        public final long fixedMinor;
        public final double percent;
        Fee(String category, long fixedMinor, double percent) { this.category = category; this.fixedMinor = fixedMinor; this.percent = percent; }
    }

    static final class PinToken { String serial, accountNo; long expiry; int tries; }

    /** A refusal: becomes an HTTP status plus the error body {"error":{chopinMessage, chopinErrorDetail, chopinResultCode}}. */
    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;
        public final String code;
        public Fail(int status, String message, String code) { super(message); this.status = status; this.code = code; }
        public Fail(int status, String message) { this(status, message, "CWS0" + status); }
    }

    // ------------------------------------------------------------------ state

    /** Test PANs of new cards whose issuer asks for 3-D Secure. */
    public static final List<String> THREE_D_SECURE_PANS = List.of("4000000000003220");
    public static final List<String> DEBIT_TYPES = List.of("DELTA", "MAESTRO", "ELECTRON", "SOLO", "VISA_ELECTRON");

    final Map<String, Cardholder> cardholders = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Certificate> certs = new LinkedHashMap<>();
    final Map<String, Payment> payments = new LinkedHashMap<>();
    final Map<String, PinToken> pinTokens = new LinkedHashMap<>();
    final Map<String, String> cardImageTokens = new LinkedHashMap<>();   // token -> accountNo
    final Map<String, String> msisdns = new LinkedHashMap<>();           // encrypted token -> msisdn
    final Map<String, BigDecimal> unitsPerGbp = new LinkedHashMap<>();   // FX rate table
    final Map<String, Fee> fees = new LinkedHashMap<>();
    String upgradeType, upgradeUrl, pinRevealUri;
    private long seq;
    private final SecureRandom random = new SecureRandom();

    public Bank() { reset(); }

    /** Forgets everything and loads the seed data again. */
    public synchronized void reset() {
        cardholders.clear(); accounts.clear(); certs.clear(); payments.clear();
        pinTokens.clear(); cardImageTokens.clear(); msisdns.clear(); unitsPerGbp.clear(); fees.clear();
        seq = 1000;
        upgradeType = System.getProperty("issuer.upgrade", "none");
        upgradeUrl = System.getProperty("issuer.upgradeUrl", "");
        pinRevealUri = "/pin/reveal";
        Seed.populate(this);
    }

    // ------------------------------------------------------------------ read access for tests

    public synchronized long available(String accountNo, String ccy) { return pocket(accountNo, ccy).available; }

    public synchronized long cleared(String accountNo, String ccy) { return pocket(accountNo, ccy).cleared; }

    /** Available balance per pocket currency. */
    public synchronized Map<String, Long> balances(String accountNo) {
        Map<String, Long> m = new LinkedHashMap<>();
        for (Pocket p : account(accountNo).pockets.values()) m.put(p.ccy, p.available);
        return m;
    }

    public synchronized String cardStatus(String cardSerial) {
        for (Account a : accounts.values()) { Card c = a.cardBySerial(cardSerial); if (c != null) return c.status; }
        return null;
    }

    public synchronized List<StoredCard> storedCards(String accountNo) { return copies(account(accountNo).storedCards); }

    /** Newest first. */
    public synchronized List<Txn> transactions(String accountNo) {
        List<Txn> l = copies(account(accountNo).txns);
        l.sort((x, y) -> Long.compare(y.date, x.date));
        return l;
    }

    public synchronized List<Notif> notifications(String accountNo) { return copies(new ArrayList<>(account(accountNo).notifications.values())); }

    public synchronized Certificate certificate(String id) { Certificate c = certs.get(id); return c == null ? null : c.copy(); }

    public synchronized List<Certificate> certificates() { return copies(new ArrayList<>(certs.values())); }

    public synchronized Payment payment(String txnRef) { Payment p = payments.get(txnRef); return p == null ? null : p.copy(); }

    public synchronized Cardholder cardholder(String ref) { Cardholder c = cardholders.get(ref); return c == null ? null : c.copy(); }

    public synchronized WebAccount webAccount(String username) {
        Cardholder c = byUsername(username);
        return c == null ? null : c.web.copy();
    }

    public synchronized List<String> accountNumbers() { return new ArrayList<>(accounts.keySet()); }

    /** "none" (default) or "mandatory" (then {@code url}, or an empty url for this server's /pages/upgrade). */
    public synchronized void setUpgrade(String type, String url) { upgradeType = type; upgradeUrl = url == null ? "" : url; }

    public synchronized String upgradeType() { return upgradeType; }

    /**
     * The "uri" /cardPinUri hands out: "/pin/reveal" (a path from the server root, the default) or an absolute
     * URL such as "http://localhost:18089/pin/reveal" (the app then skips its device trust-store set-up).
     */
    public synchronized void setPinRevealUri(String uri) { pinRevealUri = uri; }

    /** Units of {@code ccy} per 1 GBP in the rate table. */
    public synchronized void setRate(String ccy, String unitsPerGbp) { this.unitsPerGbp.put(ccy, new BigDecimal(unitsPerGbp)); }

    public synchronized String fxRate(String from, String to) { return rate(from, to).toPlainString(); }

    private static <T extends Data> List<T> copies(List<T> l) {
        List<T> r = new ArrayList<>();
        for (T t : l) r.add(t.copy());
        return r;
    }

    // ------------------------------------------------------------------ lookups and building blocks (package)

    synchronized Account account(String accountNo) {
        Account a = accounts.get(accountNo);
        if (a == null) throw new Fail(404, "Unknown account " + accountNo);
        return a;
    }

    private Pocket pocket(String accountNo, String ccy) {
        Pocket p = account(accountNo).pockets.get(ccy);
        if (p == null) throw new Fail(404, "No " + ccy + " pocket on " + accountNo);
        return p;
    }

    Cardholder byUsername(String username) {
        for (Cardholder c : cardholders.values())
            if (c.web != null && c.web.username.equalsIgnoreCase(username)) return c;
        return null;
    }

    Cardholder addCardholder(String ref, String forename, String surname, String dob, String email) {
        Cardholder c = new Cardholder();
        c.ref = ref; c.forename = forename; c.surname = surname; c.dob = dob; c.email = email;
        cardholders.put(ref, c);
        return c;
    }

    WebAccount addWebAccount(Cardholder c, String username, String password, String memorableDate, String question, String answer) {
        WebAccount w = new WebAccount();
        w.username = username; w.password = password; w.memorableDate = memorableDate;
        w.securityQuestion = question; w.securityAnswer = answer;
        c.web = w;
        return w;
    }

    Account addAccount(Cardholder c, String accountNo, String productName, String baseCcy) {
        Account a = new Account();
        a.accountNo = accountNo; a.productName = productName; a.baseCcy = baseCcy; a.cardholderRef = c.ref;
        a.maxBalance = 1_000_000;
        accounts.put(accountNo, a);
        c.accountNos.add(accountNo);
        return a;
    }

    void addFee(String category, long fixedMinor, double percent) { fees.put(category, new Fee(category, fixedMinor, percent)); }

    String nextRef(String prefix) { return prefix + (++seq); }

    String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    Certificate issueCertificate(Cardholder c, String accountNo, String passcode) {
        Certificate cert = new Certificate();
        cert.id = "CERT-" + randomToken(20);
        cert.cardholderRef = c.ref; cert.accountNo = accountNo; cert.passcode = passcode;
        certs.put(cert.id, cert);
        return cert;
    }

    // ------------------------------------------------------------------ money rules

    BigDecimal rate(String from, String to) {
        BigDecimal f = unitsPerGbp.get(from), t = unitsPerGbp.get(to);
        if (f == null || t == null) throw new Fail(400, "No exchange rate for " + from + "/" + to);
        if (from.equals(to)) return BigDecimal.ONE;
        return t.divide(f, 4, RoundingMode.HALF_UP);
    }

    static String category(String cardType) {
        String t = cardType == null ? "" : cardType.toUpperCase(Locale.ROOT);
        return t.contains("DEBIT") || DEBIT_TYPES.contains(t) ? "DEBIT" : "CREDIT";
    }

    /** Same rule as the app's TopupFees.calculateFee: percentage (rounded down) if positive, else the fixed fee. */
    long fee(String category, long amount) {
        Fee f = fees.get(category);
        if (f == null) return 0;
        if (f.percent > 0) return BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(f.percent))
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.DOWN).longValueExact();
        return f.fixedMinor;
    }

    /**
     * Prices a conversion from pocket {@code srcCode} (null for a top-up: the account's base currency,
     * paid by card) into pocket {@code dstCode}. The requested amount is in either currency.
     */
    Quote quote(Account a, String srcCode, String dstCode, long amount, String amountCcy, String feeCategory) {
        if (amount <= 0) throw new Fail(400, "The amount must be positive");
        Pocket dstPocket = a.pocketFor(dstCode);
        if (dstPocket == null) throw new Fail(400, "Unknown balance " + dstCode);
        String srcCcy = a.baseCcy;
        if (srcCode != null) {
            Pocket srcPocket = a.pocketFor(srcCode);
            if (srcPocket == null) throw new Fail(400, "Unknown balance " + srcCode);
            if (srcPocket == dstPocket) throw new Fail(400, "Source and destination balances are the same");
            srcCcy = srcPocket.ccy;
        }
        Quote q = new Quote();
        q.accountNo = a.accountNo; q.srcCode = srcCode; q.dstCode = dstCode;
        q.srcCcy = srcCcy; q.dstCcy = dstPocket.ccy; q.req = amount; q.reqCcy = amountCcy;
        BigDecimal r = rate(q.srcCcy, q.dstCcy);
        q.fxRate = r.compareTo(BigDecimal.ONE) == 0 ? "1" : r.toPlainString();
        if (q.dstCcy.equals(amountCcy)) {
            q.dst = amount;
            q.src = BigDecimal.valueOf(amount).divide(r, 0, RoundingMode.HALF_UP).longValueExact();
        } else if (q.srcCcy.equals(amountCcy)) {
            q.src = amount;
            q.dst = BigDecimal.valueOf(amount).multiply(r).setScale(0, RoundingMode.HALF_UP).longValueExact();
        } else {
            throw new Fail(400, "The amount must be in " + q.srcCcy + " or " + q.dstCcy);
        }
        if (q.src <= 0 || q.dst <= 0) throw new Fail(400, "The amount is too small");
        q.fee = feeCategory == null ? 0 : fee(feeCategory, q.src);
        q.total = q.src + q.fee;
        if (srcCode != null && a.pocketFor(srcCode).available < q.total) throw new Fail(400, "Insufficient funds", "CWS0302");
        if (dstPocket.available + q.dst > a.maxBalance) throw new Fail(400, "This would take the balance over its maximum", "CWS0301");
        return q;
    }

    /** Credits a top-up (after 3-D Secure, if any), records the TOP transaction and stores the new card. */
    void completeTopup(Payment p, boolean approved) {
        if (!"P".equals(p.status)) return;
        Account a = account(p.accountNo);
        Pocket dst = a.pocketFor(p.quote.dstCode);
        if (!approved || dst.available + p.quote.dst > a.maxBalance) { p.status = "F"; return; }
        dst.available += p.quote.dst;
        dst.cleared += p.quote.dst;
        Txn t = txn(a, p.txnRef, "TOP", System.currentTimeMillis(), dst.ccy, p.quote.dst);
        t.srcCcy = p.quote.srcCcy; t.srcAmount = p.quote.src; t.fee = p.quote.fee;
        t.fxRate = p.quote.srcCcy.equals(dst.ccy) ? "" : p.quote.fxRate;
        t.feeGlCode = "TPFC";
        t.reasonText = "Top-up from " + p.cardLabel;
        if (p.toStore != null && a.storedCard(p.toStore.nickname) == null) a.storedCards.add(p.toStore);
        p.status = "S";
    }

    Txn txn(Account a, String ref, String type, long date, String ccy, long amount) {
        Txn t = new Txn();
        t.ref = ref; t.type = type; t.date = date; t.ccy = ccy; t.amount = amount;
        t.srcCcy = ccy; t.srcAmount = amount;
        Card c = a.mainCard();
        t.cardPan = c == null ? "" : mask(c.pan);
        a.txns.add(t);
        return t;
    }

    // ------------------------------------------------------------------ small rules shared by the endpoints

    static String mask(String pan) { return pan.substring(0, 4) + "*".repeat(pan.length() - 8) + pan.substring(pan.length() - 4); }

    static boolean luhn(String pan) {
        if (pan == null || !pan.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** True if MMyy is a valid month that has not ended yet. */
    static boolean notExpired(String mmyy) {
        if (mmyy == null || !mmyy.matches("(0[1-9]|1[0-2])\\d\\d")) return false;
        String now = new SimpleDateFormat("yyMM", Locale.ROOT).format(new Date());
        return (mmyy.substring(2) + mmyy.substring(0, 2)).compareTo(now) >= 0;
    }

    /** The client's template-filled date ('*' = not asked) against the stored ddMMyyyy: 8 chars, at least 3 digits, all matching. */
    static boolean memorableDateMatches(String given, String stored) {
        if (given == null || stored == null || given.length() != 8) return false;
        int digits = 0;
        for (int i = 0; i < 8; i++) {
            char ch = given.charAt(i);
            if (ch == '*') continue;
            if (ch != stored.charAt(i)) return false;
            digits++;
        }
        return digits >= 3;
    }

    /** GL item currency letter used by the SDK's GLItemImpl. */
    static String glLetter(String ccy) {
        String codes = "AUD:A BGN:B CAD:C CZK:R DKK:K EGP:Y EUR:E GBP:G HUF:H MXN:M NOK:N NZD:D PLN:P PTS:W RON:L SEK:S THB:T TRY:F USD:U ZAR:Z";
        int i = codes.indexOf(ccy + ":");
        if (i < 0) throw new IllegalArgumentException("No GL letter for " + ccy);
        return codes.substring(i + 4, i + 5);
    }
}
