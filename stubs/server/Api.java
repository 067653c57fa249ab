// A small working replacement of the card issuer's server, for local runs and tests.
// This file answers the SDK's calls (com.priverix.macman.sdk.impl.AppClient) endpoint by endpoint,
// plus the pages outside the SDK that touch the state: the 3-D Secure ACS page and its post-back,
// and the PIN-reveal form. Every call runs under the Bank's lock (taken by IssuerServer).
package server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Api {
    record Reply(int status, String contentType, byte[] body) {}

    private record Amt(long v, String ccy) {}

    static final Set<String> PUBLIC = Set.of("GET checkForUpgrades", "POST certificateFromCredentials", "GET encryptedMsisdn");
    static final Set<String> PROTECTED = Set.of("GET notificationServiceConfiguration", "POST validatedCertificate",
            "POST changedCertificate", "GET cardholderDetails", "GET accountDetails", "POST certificateFromAccountNumber",
            "GET accountDetailV4", "GET cardPinUri", "PUT stopCard", "PUT resumeCard", "GET balances",
            "GET transactionHistoryV8", "GET fees", "GET cardNicknames", "PUT cardNicknames", "DELETE cardNicknames",
            "GET notificationSettings", "PUT notificationSettings", "POST virtualCard", "POST topupQuote", "POST topup",
            "GET topupStatus", "POST transferQuote", "POST transfer");

    private final Bank bank;
    private final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    Api(Bank bank) { this.bank = bank; }

    // ------------------------------------------------------------------ the SDK's endpoints

    /** Answers /<customer>/<sponsor>/<endpoint>; {@code base} is "http://host:port" as the client sees it. */
    Object handle(String method, String endpoint, Map<String, String> q, Headers h, byte[] raw, String base) {
        String key = method + " " + endpoint;
        if (!PUBLIC.contains(key) && !PROTECTED.contains(key)) {
            boolean known = PUBLIC.stream().anyMatch(k -> k.endsWith(" " + endpoint)) || PROTECTED.stream().anyMatch(k -> k.endsWith(" " + endpoint));
            throw new Bank.Fail(known ? 405 : 404, (known ? "Method not allowed: " : "No such endpoint: ") + key);
        }
        switch (key) {
            case "GET checkForUpgrades":
                return "none".equals(bank.upgradeType) ? m("type", "none", "upgradeUrl", "")
                        : m("type", bank.upgradeType, "upgradeUrl", bank.upgradeUrl.isEmpty() ? base + "/pages/upgrade" : bank.upgradeUrl);
            case "POST certificateFromCredentials":
                return credentials(body(raw));
            case "GET encryptedMsisdn": {
                String msisdn = h.getFirst("X-EE-MSISDN");
                if (msisdn == null || !msisdn.trim().matches("\\+?\\d{6,15}")) throw new Bank.Fail(400, "X-EE-MSISDN must hold a phone number");
                String token = "EM" + bank.randomToken(12);
                bank.msisdns.put(token, msisdn.trim());
                return m("encryptedMsisdn", token);
            }
            default:
        }
        Bank.Certificate cert = authenticate(h);
        Bank.Cardholder ch = bank.cardholders.get(cert.cardholderRef);
        Bank.Account acc = bank.account(cert.accountNo);
        switch (key) {
            case "POST validatedCertificate":
                return m("certificate", cert.id);
            case "POST changedCertificate": {
                String pc = str(body(raw), "newPasscode");
                if (!validPasscode(pc)) throw new Bank.Fail(400, "The new passcode must be 4 digits");
                cert.passcode = pc;
                return m("certificate", cert.id);
            }
            case "POST certificateFromAccountNumber": {
                JsonNode b = body(raw);
                String pc = str(b, "passcode"), accountNo = str(b, "accountNo");
                if (pc != null && !pc.equals(cert.passcode)) wrongPasscode(cert);
                if (accountNo == null || !ch.accountNos.contains(accountNo)) throw new Bank.Fail(400, "No such account for this cardholder: " + accountNo);
                return m("certificate", bank.issueCertificate(ch, accountNo, cert.passcode).id);
            }
            case "GET notificationServiceConfiguration":
                return m("uaApplicationKey", "local-ua-key", "uaApplicationSecret", "local-ua-secret", "uaTag", ch.ref);
            case "GET cardholderDetails":
                return m("cardholderRef", ch.ref, "name", m("forename", ch.forename, "surname", ch.surname));
            case "GET accountDetails": {
                String ref = required(q, "cardholderRef");
                if (!ref.equals(ch.ref)) throw new Bank.Fail(404, "Unknown cardholder " + ref);
                List<Object> accounts = new ArrayList<>();
                for (String no : ch.accountNos) {
                    Bank.Account a = bank.account(no);
                    List<Object> cards = new ArrayList<>();
                    for (Bank.Card c : a.cards) cards.add(m("cardPan", Bank.mask(c.pan), "status", c.status));
                    accounts.add(m("accountInfoExtendedV6", m("productClassLongDesc", a.productName, "accountNo", a.accountNo),
                            "cardInfo", cards, "productBalances", balances(a)));
                }
                return m("accounts", accounts);
            }
            case "GET accountDetailV4": {
                List<Object> cards = new ArrayList<>();
                for (Bank.Card c : acc.cards) cards.add(m("cardSerial", c.serial, "cardPan", Bank.mask(c.pan), "status", c.status));
                return m("accounts", List.of(m("cardInfo", cards)));
            }
            case "GET cardPinUri": {
                Bank.Card c = card(acc, required(q, "cardSerial"));
                if ("B".equals(c.status)) throw new Bank.Fail(400, "The card is blocked");
                Bank.PinToken t = new Bank.PinToken();
                t.serial = c.serial; t.accountNo = acc.accountNo; t.expiry = System.currentTimeMillis() + 5 * 60_000;
                String token = bank.randomToken(16);
                bank.pinTokens.put(token, t);
                return m("uri", bank.pinRevealUri, "token", token, "expiryDate", t.expiry);
            }
            case "PUT stopCard":
            case "PUT resumeCard": {
                Bank.Card c = card(acc, str(body(raw).path("account"), "cardSerial"));
                boolean stop = key.equals("PUT stopCard");
                if (!c.status.equals(stop ? "A" : "B"))
                    throw new Bank.Fail(400, stop ? "Only an active card can be blocked" : "Only a blocked card can be unblocked");
                c.status = stop ? "B" : "A";
                return m();
            }
            case "GET balances":
                return m("accountNo", acc.accountNo, "balances", balances(acc));
            case "GET transactionHistoryV8":
                return m("transactions", history(acc, q));
            case "GET fees": {
                List<Object> l = new ArrayList<>();
                for (Bank.Fee f : bank.fees.values())
                    l.add(m("feeCategory", f.category, "fixedFeeValue", m("amount", BigDecimal.valueOf(f.fixedMinor, 2).toPlainString(),
                            "currencyCode", acc.baseCcy), "percentageFeeValue", f.percent));
                return m("fees", l);
            }
            case "GET cardNicknames": {
                List<Object> l = new ArrayList<>();
                for (Bank.StoredCard s : acc.storedCards)
                    l.add(m("nickname", s.nickname, "panDigits", s.pan.substring(s.pan.length() - 4), "expiryDate", s.expiry,
                            "status", s.status, "cardType", s.cardType));
                return m("storedCards", l);
            }
            case "PUT cardNicknames": {
                JsonNode b = body(raw);
                Bank.StoredCard s = storedCard(acc, str(b, "nickname"));
                String nn = str(b, "newNickname");
                if (nn == null || nn.trim().isEmpty()) throw new Bank.Fail(400, "The new nickname is empty");
                Bank.StoredCard other = acc.storedCard(nn.trim());
                if (other != null && other != s) throw new Bank.Fail(400, "The nickname " + nn.trim() + " is already used", "CWS0211");
                s.nickname = nn.trim();
                return m();
            }
            case "DELETE cardNicknames":
                acc.storedCards.remove(storedCard(acc, required(q, "nickname")));
                return m();
            case "GET notificationSettings": {
                List<Object> l = new ArrayList<>();
                for (Bank.Notif n : acc.notifications.values())
                    l.add(m("code", n.code, "description", n.description, "status", n.status, "thresholdRequired", n.thresholdRequired,
                            "thresholdValue", n.threshold == null ? null : money(n.threshold, acc.baseCcy)));
                return m("notificationSettings", l);
            }
            case "PUT notificationSettings":
                return setNotifications(acc, body(raw));
            case "POST virtualCard":
                return virtualCard(acc, ch, body(raw));
            case "POST topupQuote": {
                JsonNode b = body(raw);
                Amt amt = amt(b.path("loadAmount"), "loadAmount");
                String code = str(b.path("destinationBalance").path("prdBalance"), "balanceCode");
                return quoteJson(bank.quote(acc, null, code, amt.v, amt.ccy, Bank.category(str(b, "paymentCardType"))));
            }
            case "POST topup":
                return topup(acc, body(raw), base);
            case "GET topupStatus": {
                Bank.Payment p = bank.payments.get(required(q, "txnRef"));
                if (p == null || !p.accountNo.equals(acc.accountNo)) throw new Bank.Fail(404, "Unknown transaction " + q.get("txnRef"));
                return payment(p, "", "");
            }
            case "POST transferQuote":
                return quoteJson(transferQuote(acc, body(raw), "transferAmount"));
            case "POST transfer":
                return transfer(acc, body(raw));
            default:
                throw new Bank.Fail(404, "No such endpoint: " + key);
        }
    }

    /** Sign-in (webUsername, webPassword, memorableDate, newPasscode) or, when cardPan/dob/email are present, registration. */
    private Object credentials(JsonNode b) {
        String user = str(b, "webUsername"), pass = str(b, "webPassword"), md = str(b, "memorableDate"), pc = str(b, "newPasscode");
        Bank.Cardholder ch;
        String accountNo;
        if (b.has("cardPan") || b.has("dob") || b.has("email")) {
            for (String f : new String[]{"cardPan", "dob", "email", "webUsername", "webPassword", "memorableDate", "securityQuestion", "securityAnswer"})
                if (str(b, f) == null || str(b, f).trim().isEmpty()) throw new Bank.Fail(400, "Missing " + f, "CWS0402");
            if (!validDate(md, "ddMMyyyy")) throw new Bank.Fail(400, "The memorable date must be ddMMyyyy", "CWS0402");
            if (!str(b, "email").contains("@")) throw new Bank.Fail(400, "The email address is not valid", "CWS0402");
            if (!validPasscode(pc)) throw new Bank.Fail(400, "The passcode must be 4 digits", "CWS0402");
            String pan = str(b, "cardPan").replaceAll("[\\s-]", "");
            ch = null;
            accountNo = null;
            for (Bank.Account a : bank.accounts.values())
                for (Bank.Card c : a.cards)
                    if (c.pan.equals(pan) && bank.cardholders.get(a.cardholderRef).dob.equals(str(b, "dob"))) {
                        ch = bank.cardholders.get(a.cardholderRef);
                        accountNo = a.accountNo;
                    }
            if (ch == null) throw new Bank.Fail(400, "The card number and date of birth do not match our records", "CWS0070");
            if (ch.web != null) throw new Bank.Fail(400, "This cardholder already has a web account", "CWS0081");
            if (bank.byUsername(user.trim()) != null) throw new Bank.Fail(400, "The username already exists", "CWS0210");
            bank.addWebAccount(ch, user.trim(), pass, md, str(b, "securityQuestion"), str(b, "securityAnswer"));
        } else {
            ch = user == null ? null : bank.byUsername(user.trim());
            if (ch == null || !ch.web.password.equals(pass) || !Bank.memorableDateMatches(md, ch.web.memorableDate))
                throw new Bank.Fail(401, "Sign-in failed", "CWS0401");
            if (!validPasscode(pc)) throw new Bank.Fail(400, "The passcode must be 4 digits", "CWS0402");
            accountNo = ch.accountNos.get(0);
        }
        return m("certificate", bank.issueCertificate(ch, accountNo, pc).id, "cardholderRef", ch.ref);
    }

    /** Unknown or revoked certificate: 401. Missing or wrong passcode: 403, and the third in a row revokes it. */
    private Bank.Certificate authenticate(Headers h) {
        String id = h.getFirst("X-PPS-AS-Certificate");
        Bank.Certificate c = id == null ? null : bank.certs.get(id.trim());
        if (c == null || c.revoked) throw new Bank.Fail(401, "Unknown or revoked certificate", "CWS0401");
        if (!c.passcode.equals(h.getFirst("X-PPS-AS-Passcode"))) wrongPasscode(c);
        c.failures = 0;
        return c;
    }

    private static void wrongPasscode(Bank.Certificate c) {
        if (++c.failures >= 3) c.revoked = true;
        throw new Bank.Fail(403, "Wrong passcode", "CWS0403");
    }

    /** MAIN (estimate of all pockets in the base currency) followed by one MAIN_<CCY> per pocket. */
    private List<Object> balances(Bank.Account a) {
        long cleared = 0, available = 0;
        List<Object> l = new ArrayList<>();
        for (Bank.Pocket p : a.pockets.values()) {
            BigDecimal r = bank.rate(p.ccy, a.baseCcy);
            cleared += BigDecimal.valueOf(p.cleared).multiply(r).setScale(0, java.math.RoundingMode.HALF_UP).longValue();
            available += BigDecimal.valueOf(p.available).multiply(r).setScale(0, java.math.RoundingMode.HALF_UP).longValue();
        }
        l.add(balance("MAIN", "A", a.baseCcy, cleared, available, a.maxBalance));
        for (Bank.Pocket p : a.pockets.values()) l.add(balance("MAIN_" + p.ccy, p.status, p.ccy, p.cleared, p.available, a.maxBalance));
        return l;
    }

    private static Map<String, Object> balance(String code, String status, String ccy, long cleared, long available, long max) {
        return m("code", code, "status", status, "currency", ccy, "balance1", money(cleared, ccy), "balance2", money(available, ccy),
                "maxBalance", money(max, ccy));
    }

    private List<Object> history(Bank.Account acc, Map<String, String> q) {
        long from = time(required(q, "dateFrom"));
        long to = q.get("dateTo") == null ? Long.MAX_VALUE : time(q.get("dateTo"));
        int n = integer(q.getOrDefault("numResults", "10"), 1, 500), page = integer(q.getOrDefault("pageOffset", "1"), 1, 100000);
        String code = q.getOrDefault("prdBalanceCode", "MAIN");
        Bank.Pocket only = "MAIN".equals(code) ? null : acc.pocketFor(code);
        if (!"MAIN".equals(code) && only == null) throw new Bank.Fail(400, "Unknown balance " + code);
        List<Bank.Txn> l = new ArrayList<>();
        for (Bank.Txn t : acc.txns) if (t.date >= from && t.date <= to && (only == null || only.ccy.equals(t.ccy))) l.add(t);
        l.sort((x, y) -> Long.compare(y.date, x.date));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * n; i < Math.min(l.size(), page * n); i++) {
            Bank.Txn t = l.get(i);
            List<Object> gl = new ArrayList<>();
            if (t.fee > 0) gl.add(m("GLCode", Bank.glLetter(t.srcCcy) + t.feeGlCode, "amount", String.valueOf(t.fee)));
            out.add(m("type", t.type, "txnDate", t.date, "clearedDate", "C".equals(t.cleared) ? t.date : null, "appliedDate", t.date,
                    "status", t.status, "cleared", t.cleared, "billingValue", money(t.amount, t.ccy), "srcValue", money(t.srcAmount, t.srcCcy),
                    "feeValue", money(t.fee, t.srcCcy), "fxRate", t.fxRate, "txnRef", t.ref, "resultCode", "00", "cardPan", t.cardPan,
                    "cardAcceptor", t.cardAcceptor, "reasonText", t.reasonText, "glItems", gl));
        }
        return out;
    }

    private Object setNotifications(Bank.Account acc, JsonNode b) {
        JsonNode list = b.get("notifications");
        if (list == null || !list.isArray()) throw new Bank.Fail(400, "notifications must be a list");
        for (JsonNode n : list) {                              // check everything before changing anything
            Bank.Notif cur = acc.notifications.get(str(n, "code"));
            if (cur == null) throw new Bank.Fail(400, "Unknown notification " + str(n, "code"));
            if (!"A".equals(str(n, "status")) && !"I".equals(str(n, "status"))) throw new Bank.Fail(400, "status must be A or I");
            if (n.hasNonNull("thresholdValue")) {
                Amt t = amt(n.get("thresholdValue"), "thresholdValue");
                if (t.v < 0 || !t.ccy.equals(acc.baseCcy)) throw new Bank.Fail(400, "The threshold must be a non-negative " + acc.baseCcy + " amount");
            }
        }
        for (JsonNode n : list) {
            Bank.Notif cur = acc.notifications.get(str(n, "code"));
            cur.status = str(n, "status");
            if (cur.thresholdRequired && n.hasNonNull("thresholdValue")) cur.threshold = amt(n.get("thresholdValue"), "thresholdValue").v;
        }
        return m();
    }

    /** {"type":"V"|"R"[, "memorableDate"]} gives the front and a one-time token; {"token"} gives the back. Never 401/403 here. */
    private Object virtualCard(Bank.Account acc, Bank.Cardholder ch, JsonNode b) {
        if (b.has("token")) {
            String token = str(b, "token");
            if (token == null || !acc.accountNo.equals(bank.cardImageTokens.get(token))) throw new Bank.Fail(400, "Invalid or used card token");
            bank.cardImageTokens.remove(token);
            return m("image", Base64.getEncoder().encodeToString(Png.image(340, 214, 0xE0E0E0, 24, 40, 0x202020)));
        }
        String type = str(b, "type");
        if (!"V".equals(type) && !"R".equals(type)) throw new Bank.Fail(400, "type must be V or R");
        String md = str(b, "memorableDate");
        if (md != null && !Bank.memorableDateMatches(md, ch.web == null ? null : ch.web.memorableDate))
            throw new Bank.Fail(400, "The memorable date does not match");
        Bank.Card c = acc.mainCard();
        if (c == null || !"A".equals(c.status)) throw new Bank.Fail(400, "The account has no active card");
        String token = bank.randomToken(16);
        bank.cardImageTokens.put(token, acc.accountNo);
        int colour = "V".equals(type) ? 0x1F4E9C : 0x2E7D32;
        return m("image", Base64.getEncoder().encodeToString(Png.image(340, 214, colour, 150, 8, 0xF2C94C)), "token", token);
    }

    /**
     * Three forms: {amount, fee, cardDetails|nickname} (CardDetailsImpl) and {paymentCard|nickname, loadQuote} (TopupRequest).
     * A card marked for 3-D Secure gets a pending payment and the ACS address; any other card is credited at once.
     */
    private Object topup(Bank.Account acc, JsonNode b, String base) {
        Bank.Payment p = new Bank.Payment();
        JsonNode card = b.hasNonNull("paymentCard") ? b.get("paymentCard") : b.get("cardDetails");
        String nickname = str(b, "nickname"), cardType;
        if (card != null && !card.isNull()) {
            String pan = str(card, "pan") == null ? null : str(card, "pan").replaceAll("[\\s-]", "");
            cardType = str(card, "cardType");
            if (!Bank.luhn(pan)) throw new Bank.Fail(400, "The card number is not valid", "CWS0310");
            if (!Bank.notExpired(str(card, "expiryDate"))) throw new Bank.Fail(400, "The card has expired or its expiry date is not valid", "CWS0311");
            if (str(card, "securityCode") == null || !str(card, "securityCode").matches("\\d{3,4}"))
                throw new Bank.Fail(400, "The security code must be 3 or 4 digits", "CWS0312");
            if (cardType == null || cardType.isEmpty()) throw new Bank.Fail(400, "The card type is missing", "CWS0313");
            String nn = str(card, "nickname");
            if (nn != null && !nn.trim().isEmpty()) {
                if (acc.storedCard(nn.trim()) != null) throw new Bank.Fail(400, "The nickname " + nn.trim() + " is already used", "CWS0211");
                p.toStore = new Bank.StoredCard();
                p.toStore.nickname = nn.trim(); p.toStore.cardType = cardType; p.toStore.pan = pan; p.toStore.expiry = str(card, "expiryDate");
                p.toStore.threeDSecure = Bank.THREE_D_SECURE_PANS.contains(pan);
            }
            p.threeDSecure = Bank.THREE_D_SECURE_PANS.contains(pan);
            p.cardLabel = "card ending " + pan.substring(pan.length() - 4);
        } else if (nickname != null && !nickname.isEmpty()) {
            Bank.StoredCard s = storedCard(acc, nickname);
            if (!"A".equals(s.status) || !Bank.notExpired(s.expiry)) throw new Bank.Fail(400, "The stored card " + nickname + " cannot be used", "CWS0311");
            cardType = s.cardType;
            p.threeDSecure = s.threeDSecure;
            p.cardLabel = "card ending " + s.pan.substring(s.pan.length() - 4);
        } else {
            throw new Bank.Fail(400, "No card given: paymentCard, cardDetails or nickname");
        }
        if (b.hasNonNull("loadQuote")) {
            JsonNode lq = b.get("loadQuote");
            Amt req = amt(lq.path("requestedAmount"), "loadQuote.requestedAmount");
            String accNo = str(lq.path("destinationBalance").path("account"), "accountNo");
            if (accNo != null && !accNo.isEmpty() && !accNo.equals(acc.accountNo)) throw new Bank.Fail(400, "The quote is for another account");
            p.quote = bank.quote(acc, null, str(lq.path("destinationBalance").path("prdBalance"), "balanceCode"), req.v, req.ccy, Bank.category(cardType));
            if (!p.quote.sameAs(echoedQuote(lq))) throw new Bank.Fail(400, "The quote does not match: ask for a new one", "CWS0320");
        } else {
            Amt amt = amt(b.path("amount"), "amount");
            p.quote = bank.quote(acc, null, "MAIN_" + amt.ccy, amt.v, amt.ccy, Bank.category(cardType));
        }
        p.txnRef = bank.nextRef("T");
        p.accountNo = acc.accountNo;
        p.pspTxnId = "PSP" + p.txnRef;
        // The PaReq here is only Base64 of a plain text line giving the reference, total and
        // source currency, unlike 3-D Secure 1.0, where PaReq is a compressed, Base64-encoded XML
        // message; acsPage compares the posted PaReq with this string exactly.
        p.secureCodeMsg = Base64.getEncoder().encodeToString(("PaReq " + p.txnRef + " " + p.quote.total + " " + p.quote.srcCcy).getBytes(StandardCharsets.UTF_8));
        p.status = "P";
        bank.payments.put(p.txnRef, p);
        if (p.threeDSecure) return payment(p, base + "/acs", base + "/acs/return");
        bank.completeTopup(p, true);
        return payment(p, "", "");
    }

    private Bank.Quote transferQuote(Bank.Account acc, JsonNode b, String amountKey) {
        String srcNo = str(b.path("sourceBalance").path("account"), "accountNo"), dstNo = str(b.path("destinationBalance").path("account"), "accountNo");
        for (String no : new String[]{srcNo, dstNo})
            if (no != null && !no.isEmpty() && !no.equals(acc.accountNo)) throw new Bank.Fail(400, "Both balances must belong to account " + acc.accountNo);
        Amt amt = amt(b.path(amountKey), amountKey);
        return bank.quote(acc, str(b.path("sourceBalance").path("prdBalance"), "balanceCode"),
                str(b.path("destinationBalance").path("prdBalance"), "balanceCode"), amt.v, amt.ccy, null);
    }

    private Object transfer(Bank.Account acc, JsonNode b) {
        JsonNode tq = b.get("transferQuote");
        if (tq == null || !tq.isObject()) throw new Bank.Fail(400, "transferQuote is missing");
        Bank.Quote q = transferQuote(acc, tq, "requestedAmount");
        if (!q.sameAs(echoedQuote(tq))) throw new Bank.Fail(400, "The quote does not match: ask for a new one", "CWS0320");
        Bank.Pocket src = acc.pocketFor(q.srcCode), dst = acc.pocketFor(q.dstCode);
        src.available -= q.total; src.cleared -= q.total;
        dst.available += q.dst; dst.cleared += q.dst;
        String ref = bank.nextRef("T"), fx = q.srcCcy.equals(q.dstCcy) ? "" : q.fxRate;
        long now = System.currentTimeMillis();
        bank.txn(acc, ref, "TRD", now, src.ccy, -q.total).reasonText = "Transfer to " + dst.ccy;
        Bank.Txn credit = bank.txn(acc, ref, "TRC", now, dst.ccy, q.dst);
        credit.srcCcy = src.ccy; credit.srcAmount = q.src; credit.fxRate = fx; credit.reasonText = "Transfer from " + src.ccy;
        return m("txnRef", ref, "transactionStatus", "S", "issuerUrl", "", "pspTxnId", "", "secureCodeMsg", "", "callBackUrl", "");
    }

    private Bank.Quote echoedQuote(JsonNode n) {
        Bank.Quote e = new Bank.Quote();
        Amt s = amt(n.path("sourceAmount"), "sourceAmount"), d = amt(n.path("destinationAmount"), "destinationAmount");
        Amt f = amt(n.path("fee"), "fee"), t = amt(n.path("totalAmount"), "totalAmount");
        e.src = s.v; e.srcCcy = s.ccy; e.dst = d.v; e.dstCcy = d.ccy; e.fee = f.v; e.total = t.v;
        e.fxRate = str(n, "fxRate");
        if (e.fxRate == null || !e.fxRate.matches("\\d+(\\.\\d+)?")) throw new Bank.Fail(400, "fxRate is not a number");
        return e;
    }

    private Map<String, Object> quoteJson(Bank.Quote q) {
        return m("sourceAmount", money(q.src, q.srcCcy), "destinationAmount", money(q.dst, q.dstCcy), "requestedAmount", money(q.req, q.reqCcy),
                "fee", money(q.fee, q.srcCcy), "totalAmount", money(q.total, q.srcCcy), "fxRate", q.fxRate,
                "destinationBalance", transferBalance(q.dstCode, q.accountNo),
                "sourceBalance", q.srcCode == null ? null : transferBalance(q.srcCode, q.accountNo));
    }

    private static Map<String, Object> transferBalance(String code, String accountNo) {
        return m("prdBalance", m("balanceCode", code, "maxBalanceAmount", ""),
                "account", m("accountNo", accountNo, "cardPan", "", "cardSerial", "", "extAccountNo", "", "panLastDigits", ""));
    }

    private static Map<String, Object> payment(Bank.Payment p, String issuerUrl, String callBackUrl) {
        return m("txnRef", p.txnRef, "transactionStatus", p.status, "issuerUrl", issuerUrl, "pspTxnId", p.pspTxnId,
                "secureCodeMsg", issuerUrl.isEmpty() ? "" : p.secureCodeMsg, "callBackUrl", callBackUrl);
    }

    // ------------------------------------------------------------------ pages outside the SDK that use the state

    /** The ACS page the app's WebView posts MD/PaReq/TermUrl to: it offers approve or decline, posting PaRes and MD to TermUrl. */
    Reply acsPage(Map<String, String> f) {
        Bank.Payment p = byPsp(f.get("MD"));
        if (p == null) return html(400, "3-D Secure", "<p>Unknown transaction.</p>" + flowEnd("F", "Unknown transaction"));
        if (f.get("PaReq") != null && !f.get("PaReq").equals(p.secureCodeMsg))
            return html(400, "3-D Secure", "<p>The authentication request does not match.</p>" + flowEnd("F", "Bad PaReq"));
        if (!"P".equals(p.status)) return html(200, "3-D Secure", flowEnd(p.status, "Already completed"));
        String term = f.getOrDefault("TermUrl", "");
        // The page asks the cardholder for no password or code and posts PaRes as the bare letter
        // Y or N taken from the pressed button, unlike 3-D Secure 1.0, where the ACS authenticates
        // the cardholder and PaRes is a signed, encoded XML message.
        return html(200, "3-D Secure", "<h1>Card issuer authentication</h1><p>Pay " + BigDecimal.valueOf(p.quote.total, 2) + " "
                + p.quote.srcCcy + " from your " + esc(p.cardLabel) + " (ref " + p.txnRef + ")?</p>"
                + "<form method=\"post\" action=\"" + esc(term.isEmpty() ? "/acs/return" : term) + "\">"
                + "<input type=\"hidden\" name=\"MD\" value=\"" + esc(p.pspTxnId) + "\">"
                + "<button type=\"submit\" id=\"approve\" name=\"PaRes\" value=\"Y\">Approve</button> "
                + "<button type=\"submit\" id=\"decline\" name=\"PaRes\" value=\"N\">Decline</button></form>");
    }

    /** The merchant call-back (TermUrl): completes the payment (PaRes=Y credits the balance) and shows the flowEndPoint element. */
    Reply acsReturn(Map<String, String> f) {
        Bank.Payment p = byPsp(f.get("MD"));
        if (p == null) return html(400, "3-D Secure", flowEnd("F", "Unknown transaction"));
        // Approval is only the literal PaRes value Y, with no signature to check, unlike 3-D
        // Secure 1.0, where the merchant side verifies the signed PaRes before completing the
        // payment.
        bank.completeTopup(p, "Y".equals(f.get("PaRes")));
        return html(200, "3-D Secure", flowEnd(p.status, "S".equals(p.status) ? "Payment approved" : "Payment declined"));
    }

    private Bank.Payment byPsp(String md) {
        for (Bank.Payment p : bank.payments.values()) if (p.pspTxnId.equals(md)) return p;
        return null;
    }

    private static String flowEnd(String status, String text) {
        return "<div id=\"flowEndPoint\" data-status=\"" + status + "\">" + esc(text) + "</div>";
    }

    /** The PIN-reveal form (customerCode, cardSerial, token, cvc2) posted by CardManagementRevealPinStep2Activity. */
    Reply revealPin(Map<String, String> f) {
        Bank.PinToken t = bank.pinTokens.get(f.getOrDefault("token", ""));
        if (t == null || t.expiry < System.currentTimeMillis() || !t.serial.equals(f.get("cardSerial"))) {
            if (t != null && t.expiry < System.currentTimeMillis()) bank.pinTokens.remove(f.get("token"));
            return pinError("INVALID TOKEN");
        }
        Bank.Card c = bank.account(t.accountNo).cardBySerial(t.serial);
        if (c.pinRevealFailures >= 5) { bank.pinTokens.remove(f.get("token")); return pinError("MAX PIN TRIES EXCEEDED"); }
        if (!c.cvc2.equals(f.get("cvc2"))) {
            c.pinRevealFailures++;
            if (c.pinRevealFailures >= 5) { bank.pinTokens.remove(f.get("token")); return pinError("MAX PIN TRIES EXCEEDED"); }
            if (++t.tries >= 3) { bank.pinTokens.remove(f.get("token")); return pinError("MAX TOKEN TRIES EXCEEDED"); }
            return pinError("INVALID CVC2");
        }
        bank.pinTokens.remove(f.get("token"));
        c.pinRevealFailures = 0;
        return json(200, m("PIN", c.pin));
    }

    private Reply pinError(String message) { return json(400, m("errorMessage", message)); }

    // ------------------------------------------------------------------ helpers

    Reply json(int status, Object o) {
        try {
            return new Reply(status, "application/json; charset=UTF-8", mapper.writeValueAsBytes(o));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    Reply error(Bank.Fail f) {
        return json(f.status, m("error", m("chopinMessage", f.getMessage(), "chopinErrorDetail", "HTTP " + f.status + ": " + f.getMessage(),
                "chopinResultCode", f.code)));
    }

    static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Builds a JSON object from key/value pairs, leaving out null values. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> money(long minor, String ccy) { return m("amount", String.valueOf(minor), "currencyCode", ccy); }

    /** The body as a JSON object (sent ISO-8859-1 by the SDK); anything else is a 400. */
    private JsonNode body(byte[] raw) {
        if (raw.length == 0) throw new Bank.Fail(400, "A JSON body is required");
        try {
            JsonNode n = mapper.readTree(new String(raw, StandardCharsets.ISO_8859_1));
            if (n == null || !n.isObject()) throw new Bank.Fail(400, "The body must be a JSON object");
            return n;
        } catch (IOException e) {
            throw new Bank.Fail(400, "Malformed JSON body");
        }
    }

    private static String str(JsonNode n, String field) {
        JsonNode v = n == null ? null : n.get(field);
        return v == null || v.isNull() || v.isContainerNode() ? null : v.asText();
    }

    private static Amt amt(JsonNode n, String what) {
        String amount = str(n, "amount"), ccy = str(n, "currencyCode");
        if (amount == null || !amount.matches("-?\\d{1,15}") || ccy == null || !ccy.matches("[A-Z]{3}"))
            throw new Bank.Fail(400, what + " must be {\"amount\":\"<minor units>\",\"currencyCode\":\"<ISO code>\"}");
        return new Amt(Long.parseLong(amount), ccy);
    }

    private static String required(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new Bank.Fail(400, "Missing query parameter " + name);
        return v;
    }

    private static Bank.Card card(Bank.Account acc, String serial) {
        Bank.Card c = serial == null ? null : acc.cardBySerial(serial);
        if (c == null) throw new Bank.Fail(400, "Unknown card " + serial);
        return c;
    }

    private static Bank.StoredCard storedCard(Bank.Account acc, String nickname) {
        Bank.StoredCard s = nickname == null ? null : acc.storedCard(nickname);
        if (s == null) throw new Bank.Fail(400, "No stored card called " + nickname, "CWS0330");
        return s;
    }

    private static boolean validPasscode(String pc) { return pc != null && pc.matches("\\d{4}"); }

    private static boolean validDate(String s, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setLenient(false);
        try { return s != null && s.length() == pattern.length() && f.parse(s) != null; } catch (ParseException e) { return false; }
    }

    private static long time(String s) {
        for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.ROOT);
            f.setLenient(false);
            try { if (s.length() == p.replace("'", "").length()) return f.parse(s).getTime(); } catch (ParseException ignored) { }
        }
        throw new Bank.Fail(400, "Dates must be yyyy-MM-ddTHH:mm:ss: " + s);
    }

    private static int integer(String s, int min, int max) {
        try {
            int v = Integer.parseInt(s);
            if (v >= min && v <= max) return v;
        } catch (NumberFormatException ignored) { }
        throw new Bank.Fail(400, "Expected a number from " + min + " to " + max + ": " + s);
    }
}
