// Stand-in for the app's backend: the in-memory store, loaded from seed.json, and the logic of every
// REST endpoint the app calls (shared/inventory/api.md). Each endpoint returns the JSON object it answers.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class Backend {

    /** A request the server refuses: answered with HTTP {@code http} and {"status":status,"message":...}. */
    static class Refused extends RuntimeException {
        final int http, status;

        Refused(int status, String message) {
            this(200, status, message);
        }

        Refused(int http, int status, String message) {
            super(message);
            this.http = http;
            this.status = status;
        }
    }

    static final List<String> PRE_LOGIN = Arrays.asList("sendOtpSms", "patientSelfExists", "patientSelfRegister",
            "patientSelfExistingRegister", "login");
    static final String WIRE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    static final SecureRandom RANDOM = new SecureRandom();

    JsonObject db;
    final Map<String, String> tokens = new HashMap<>();      // session token -> account phone
    final Map<String, String[]> otps = new HashMap<>();      // phone -> {code, sms token}
    final Map<String, String> sms = new HashMap<>();         // phone -> last SMS text
    final Map<String, JsonObject> orders = new HashMap<>();  // payment order id -> order
    final Map<String, PrivateKey> orderKeys = new HashMap<>();
    final Set<String> promoRegistrations = new HashSet<>(); // promotion id + " " + patient id
    String paymentBase;                                      // where the payment pages are served
    long loadTime;
    int nextId;

    // ---- store -------------------------------------------------------------------------------

    synchronized void load() {
        db = JsonParser.parseReader(new InputStreamReader(Backend.class.getResourceAsStream("/seed.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        resolveDates(db);
        tokens.clear();
        otps.clear();
        sms.clear();
        orders.clear();
        orderKeys.clear();
        promoRegistrations.clear();
        nextId = 8000;
        loadTime = System.currentTimeMillis();
        for (JsonElement p : db.getAsJsonArray("patients")) {
            JsonArray favs = new JsonArray();
            for (JsonElement id : p.getAsJsonObject().getAsJsonArray("favoriteDoctors")) favs.add(doctor(id.getAsString()).deepCopy());
            p.getAsJsonObject().add("favoriteDoctors", favs);
        }
        for (JsonElement a : db.getAsJsonArray("appointments")) fillAppointment(a.getAsJsonObject());
        for (JsonElement c : db.getAsJsonArray("chats")) fillChat(c.getAsJsonObject());
    }

    /** Replaces every "@<days>d[ HH:mm]" string with that date relative to today, in the wire format. */
    static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (String k : new ArrayList<>(e.getAsJsonObject().keySet()))
                e.getAsJsonObject().add(k, resolveDates(e.getAsJsonObject().get(k)));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = Pattern.compile("@(-?\\d+)d(?: (\\d\\d):(\\d\\d))?").matcher(e.getAsString());
            if (m.matches()) {
                Calendar c = dayStart(new Date());
                c.add(Calendar.DATE, Integer.parseInt(m.group(1)));
                if (m.group(2) != null) {
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
                    c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
                }
                return new JsonPrimitive(wire(c.getTime()));
            }
        }
        return e;
    }

    static String wire(Date d) {
        return new SimpleDateFormat(WIRE).format(d);
    }

    static Date date(String s) {
        try {
            return new SimpleDateFormat(WIRE).parse(s);
        } catch (ParseException | NullPointerException e) {
            throw new Refused(400, "Invalid date: " + s);
        }
    }

    static Calendar dayStart(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static String need(String value, String what) {
        if (value == null || value.trim().isEmpty()) throw new Refused(400, what + " is required");
        return value.trim();
    }

    static String password(String value, String what) {
        String p = need(value, what);
        if (p.length() < 4) throw new Refused(400, "Password must have at least 4 characters");
        return p;
    }

    String newId(String prefix) {
        return prefix + (++nextId);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    JsonObject find(String table, String key, String value) {
        for (JsonElement e : db.getAsJsonArray(table))
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    List<JsonObject> all(String table, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(table))
            if (value == null || value.equals(str(e.getAsJsonObject(), key))) out.add(e.getAsJsonObject());
        return out;
    }

    JsonObject account(String phone) {
        return find("accounts", "phone", phone);
    }

    JsonObject doctor(String id) {
        JsonObject d = find("doctors", "id", id);
        if (d == null) throw new Refused(404, "Unknown doctor " + id);
        return d;
    }

    JsonObject hospital(JsonObject doctor, String hospId) {
        for (JsonElement h : doctor.getAsJsonArray("hospitals"))
            if (h.getAsJsonObject().get("id").getAsString().equals(hospId)) return h.getAsJsonObject();
        throw new Refused(404, "Unknown hospital " + hospId);
    }

    /** A patient of the account; refused when it is not one of the account's members. */
    JsonObject patient(String account, String patId) {
        JsonObject p = find("patients", "id", patId);
        if (p == null || !account.equals(str(p, "userAccountId"))) throw new Refused(404, "Unknown patient " + patId);
        return p;
    }

    JsonObject patientResponse(String account) {
        JsonArray pats = new JsonArray();
        for (JsonObject p : all("patients", "userAccountId", account)) pats.add(p);
        JsonObject data = new JsonObject();
        data.add("data", pats);
        data.addProperty("credit", num(account(account), "credit"));
        JsonObject r = ok();
        r.add("data", data);
        r.addProperty("syncTime", String.valueOf(System.currentTimeMillis()));
        return r;
    }

    static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("status", 200);
        return r;
    }

    void addCredit(JsonObject account, double amount, String remarks) {
        account.addProperty("credit", num(account, "credit") + amount);
        JsonObject t = new JsonObject();
        t.addProperty("amount", Math.abs(amount));
        t.addProperty("isCredit", amount > 0);
        t.addProperty("remarks", remarks);
        t.addProperty("logTime", wire(new Date()));
        account.getAsJsonArray("txns").add(t);
    }

    // ---- dispatch ----------------------------------------------------------------------------

    /** Answers endpoint {@code name} of the REST API; every endpoint but the pre-login ones needs a token. */
    synchronized JsonObject call(String name, Map<String, String> q, JsonObject b, String token) {
        String acc = tokens.get(token);
        if (!PRE_LOGIN.contains(name) && acc == null) throw new Refused(401, 401, "Session expired, please login");
        switch (name) {
            case "sendOtpSms": return sendOtpSms(q.get("phone"));
            case "patientSelfExists": return patientSelfExists(q);
            case "patientSelfRegister": return register(q, b, true);
            case "patientSelfExistingRegister": return register(q, b, false);
            case "login": return login(b);
            case "patientSelf": return patientResponse(acc);
            case "patientSelfAddNew": return addPatient(acc, b);
            case "patientUnLink": return unlinkPatient(acc, b);
            case "patientSave": return savePatient(acc, b);
            case "promoGetList": return promotions();
            case "promoRegisterEvent": return registerPromotion(acc, b);
            case "changePassword": return changePassword(acc, b);
            case "patientAccountMigrate": return migrate(acc, q.get("newAccount"));
            case "setFcmId": account(acc).addProperty("fcmId", need(str(b, "fcmId"), "fcmId")); return ok();
            case "patientSelfCredit": return credit(acc);
            case "pointsTransaction": return transactions(acc);
            case "patientSelfTransferCredit": return transfer(acc, b);
            case "getRSAKey": return rsaKey(acc, b);
            case "patientSelfSearchDoctor": return doctors(q.get("lastSyncTime"));
            case "doctorFreeAppointment": return freeAppointments(q);
            case "patientSelfRegisterSlot": return book(acc, b);
            case "patientSelfCancelSlot": return cancel(acc, b);
            case "patientAppointmentForPatApp": return appointments(acc, Arrays.asList(q.get("patId")), q.get("lastSyncTime"));
            case "patientAppointmentMulti": return appointments(acc, strings(b.getAsJsonArray("patIds")), str(b, "lastSyncTime"));
            case "patientSelfAppointmentsStatus": return appointmentsStatus(acc, b);
            case "patientLabTestForPatApp": return labTests(acc, q.get("patId"));
            case "chatPatMessageList": return chatList(acc);
            case "chatMessage": return chatMessages(acc, q.get("chatId"));
            case "chatCreateSession": return createChat(acc, b);
            case "deleteMessage": return deleteMessage(acc, q.get("chatId"), q.get("msgId"));
            case "s3access": return s3access(acc);
            default: throw new Refused(404, 404, "No such endpoint: " + name);
        }
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    // ---- account, OTP, login -----------------------------------------------------------------

    JsonObject sendOtpSms(String phone) {
        if (phone == null || !phone.matches("\\d{10}")) throw new Refused(400, "Invalid phone number");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        String smsToken = randomHex(16);
        otps.put(phone, new String[]{code, smsToken});
        String text = "Your verification code is " + code;
        sms.put(phone, text);
        System.out.println("SMS to " + phone + ": " + text);
        JsonObject r = ok();
        r.addProperty("token", smsToken);
        return r;
    }

    void checkOtp(Map<String, String> q) {
        String[] otp = otps.get(q.get("phone"));
        if (otp == null || !otp[1].equals(q.get("token"))) throw new Refused(400, "Verification expired, please request a new code");
        if (!otp[0].equals(q.get("code"))) throw new Refused(400, "Wrong verification code");
    }

    JsonObject patientSelfExists(Map<String, String> q) {
        checkOtp(q);
        JsonObject r = ok();
        r.addProperty("patientExist", account(q.get("phone")) != null);
        return r;
    }

    /** Sign-up of a new account with its first patient, or a new password for an existing account. */
    JsonObject register(Map<String, String> q, JsonObject b, boolean isNew) {
        checkOtp(q);
        String phone = q.get("phone");
        String password = password(str(b, "password"), "Password");
        JsonObject acc = account(phone);
        if (isNew) {
            if (acc != null) throw new Refused(409, "An account with this phone already exists");
            b.addProperty("userAccountId", phone);
            b.addProperty("phone", phone);
            newPatient(b);
            acc = new JsonObject();
            acc.addProperty("phone", phone);
            acc.addProperty("encpassword", randomHex(12));
            acc.addProperty("credit", 0);
            acc.addProperty("fcmId", "");
            acc.add("txns", new JsonArray());
            db.getAsJsonArray("accounts").add(acc);
        } else if (acc == null) {
            throw new Refused(404, "No account with this phone");
        }
        acc.addProperty("password", password);
        otps.remove(phone);
        return patientResponse(phone);
    }

    JsonObject login(JsonObject b) {
        JsonObject acc = account(str(b, "user"));
        if (acc == null) throw new Refused(404, "This phone is not registered");
        if (!str(acc, "password").equals(str(b, "password"))) throw new Refused(400, "Wrong password");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(acc, "phone"));
        JsonObject r = patientResponse(str(acc, "phone"));
        r.remove("syncTime");
        r.addProperty("token", token);
        r.addProperty("encpassword", str(acc, "encpassword"));
        r.addProperty("patAppURL", "");
        return r;
    }

    JsonObject changePassword(String acc, JsonObject b) {
        JsonObject a = account(acc);
        if (!str(a, "password").equals(str(b, "password"))) throw new Refused(400, "Current password is wrong");
        a.addProperty("password", password(str(b, "newPassword"), "New password"));
        return ok();
    }

    /** Moves the account to a new phone; the user then sets a password through the OTP path. */
    JsonObject migrate(String acc, String newPhone) {
        if (newPhone == null || !newPhone.matches("\\d{10}")) throw new Refused(400, "Invalid new phone number");
        if (account(newPhone) != null) throw new Refused(409, "The new phone already has an account");
        account(acc).addProperty("phone", newPhone);
        for (JsonObject p : all("patients", "userAccountId", acc)) {
            p.addProperty("userAccountId", newPhone);
            if (acc.equals(str(p, "phone"))) p.addProperty("phone", newPhone);
        }
        for (JsonObject c : all("chats", "patPhone", acc)) c.addProperty("patPhone", newPhone);
        tokens.values().removeIf(acc::equals);
        return ok();
    }

    // ---- family members and promotions --------------------------------------------------------

    static final String[] PATIENT_FIELDS = {"name", "phone", "address", "place", "pincode", "state", "location", "accountId", "gender", "dob"};

    JsonObject newPatient(JsonObject b) {
        need(str(b, "name"), "Name");
        date(need(str(b, "dob"), "Date of birth"));
        if (!"M".equals(str(b, "gender")) && !"F".equals(str(b, "gender"))) throw new Refused(400, "Gender is required");
        JsonObject p = new JsonObject();
        p.addProperty("id", newId("P"));
        for (String f : PATIENT_FIELDS) p.addProperty(f, str(b, f) == null ? "" : str(b, f));
        p.addProperty("userAccountId", str(b, "userAccountId"));
        p.add("favoriteDoctors", new JsonArray());
        db.getAsJsonArray("patients").add(p);
        return p;
    }

    JsonObject addPatient(String acc, JsonObject b) {
        b.addProperty("userAccountId", acc);
        if (str(b, "phone") == null || str(b, "phone").isEmpty()) b.addProperty("phone", acc);
        newPatient(b);
        return patientResponse(acc);
    }

    JsonObject unlinkPatient(String acc, JsonObject b) {
        JsonObject p = patient(acc, str(b, "id"));
        if (all("patients", "userAccountId", acc).size() < 2) throw new Refused(400, "The last member of an account cannot be removed");
        db.getAsJsonArray("patients").remove(p);
        JsonObject r = patientResponse(acc);
        r.remove("syncTime");
        return r;
    }

    JsonObject savePatient(String acc, JsonObject b) {
        JsonObject p = patient(acc, str(b, "id"));
        date(str(b, "dob"));
        for (String f : new String[]{"phone", "address", "place", "pincode", "state", "location", "accountId", "dob"})
            if (str(b, f) != null) p.addProperty(f, str(b, f));
        JsonObject r = ok();
        r.add("data", p);
        return r;
    }

    JsonObject promotions() {
        JsonArray list = new JsonArray();
        for (JsonObject p : all("promotions", null, null))
            if (str(p, "eventDate") == null || date(str(p, "eventDate")).getTime() > System.currentTimeMillis()) list.add(p);
        JsonObject r = ok();
        r.add("data", list);
        r.addProperty("syncTime", String.valueOf(System.currentTimeMillis()));
        return r;
    }

    JsonObject registerPromotion(String acc, JsonObject b) {
        JsonObject promo = find("promotions", "_id", str(b, "_id"));
        if (promo == null) throw new Refused(404, "Unknown promotion");
        String patId = patient(acc, str(b, "patId")).get("id").getAsString();
        if (!promoRegistrations.add(str(promo, "_id") + " " + patId)) throw new Refused(409, "Already registered");
        return ok();
    }

    // ---- credit, transactions, payment --------------------------------------------------------

    JsonObject credit(String acc) {
        JsonObject r = ok();
        r.addProperty("credit", num(account(acc), "credit"));
        return r;
    }

    JsonObject transactions(String acc) {
        JsonObject r = ok();
        r.add("data", account(acc).getAsJsonArray("txns"));
        return r;
    }

    JsonObject transfer(String acc, JsonObject b) {
        JsonObject from = account(acc);
        JsonObject to = account(str(b, "toPhone"));
        double amount = num(b, "amount");
        if (to == null) throw new Refused(404, "The beneficiary phone has no account");
        if (to == from) throw new Refused(400, "Cannot transfer to the same account");
        if (amount <= 0) throw new Refused(400, "Invalid amount");
        if (amount > num(from, "credit")) throw new Refused(402, "Insufficient balance");
        String remarks = str(b, "remarks") == null ? "Transfer" : str(b, "remarks");
        addCredit(from, -amount, remarks);
        addCredit(to, amount, remarks);
        return credit(acc);
    }

    /** A gateway order with its own RSA key pair; the payment pages (StubServer) use the private key. */
    JsonObject rsaKey(String acc, JsonObject b) {
        String orderId = need(str(b, "userId"), "Order id");
        if (num(b, "amountReq") <= 0) throw new Refused(400, "Invalid amount");
        if (orders.containsKey(orderId)) throw new Refused(409, "Order id already used");
        KeyPair keys;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            keys = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JsonObject order = new JsonObject();
        order.addProperty("orderId", orderId);
        order.addProperty("account", acc);
        order.addProperty("amount", num(b, "amountReq"));
        order.addProperty("orderStatus", "Initiated");
        orders.put(orderId, order);
        orderKeys.put(orderId, keys.getPrivate());
        JsonObject d = new JsonObject();
        d.addProperty("rsaKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        d.addProperty("transUrl", paymentBase + "/ccavenue/transaction");
        d.addProperty("redirectUrl", paymentBase + "/ccavenue/response");
        JsonObject r = ok();
        r.add("data", d);
        return r;
    }

    /**
     * The gateway's answer to a payment request: it never pays. "Aborted" for a valid request (enc_val is
     * "amount=<a>&currency=INR" encrypted with the order's RSA key, RSA/ECB/PKCS1Padding, Base64), else "Failure".
     */
    synchronized String pay(String orderId, String encVal) {
        JsonObject order = orders.get(orderId);
        if (order == null) return "Failure";
        String status = "Failure";
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, orderKeys.get(orderId));
            String plain = new String(c.doFinal(Base64.getMimeDecoder().decode(encVal)), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("(?:^|&)amount=([0-9.]+)").matcher(plain);
            if (m.find() && Double.parseDouble(m.group(1)) == num(order, "amount")) status = "Aborted";
        } catch (Exception e) {
            System.err.println("payment " + orderId + ": bad enc_val: " + e);
        }
        order.addProperty("orderStatus", status);
        return status;
    }

    synchronized String orderStatus(String orderId) {
        JsonObject order = orders.get(orderId);
        return order == null ? "Failure" : str(order, "orderStatus");
    }

    // ---- doctors, slots, appointments ---------------------------------------------------------

    JsonObject doctors(String lastSyncTime) {
        boolean changed = lastSyncTime == null || Long.parseLong(lastSyncTime) < loadTime;
        JsonObject r = ok();
        r.add("data", changed ? db.getAsJsonArray("doctors") : new JsonArray());
        r.addProperty("syncTime", String.valueOf(System.currentTimeMillis()));
        return r;
    }

    static String slotId(String timeRangeId, Date day, int num) {
        return timeRangeId + "-" + new SimpleDateFormat("yyyyMMdd").format(day) + "-" + num;
    }

    static Date at(Calendar day, String hhmm) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3)));
        return c.getTime();
    }

    /** The live appointment holding a slot, or null when the slot is free. */
    JsonObject holder(String slotId) {
        for (JsonObject a : all("appointments", "appointmentId", slotId))
            if (!"cancelled".equals(str(a, "status"))) return a;
        return null;
    }

    /** The doctor, hospital and day fields that a session and an appointment both carry. */
    static void describe(JsonObject o, JsonObject doc, JsonObject hosp, Calendar day) {
        o.addProperty("docId", str(doc, "id"));
        o.addProperty("docName", str(doc, "name"));
        o.addProperty("docSpeciality", str(doc, "speciality"));
        o.addProperty("hospId", str(hosp, "id"));
        o.addProperty("hospName", str(hosp, "name"));
        o.addProperty("hospPlace", str(hosp, "place"));
        o.addProperty("year", day.get(Calendar.YEAR));
        o.addProperty("month", day.get(Calendar.MONTH));
        o.addProperty("day", day.get(Calendar.DAY_OF_MONTH));
    }

    /** A doctor's session (DoctorAppointment) on one day, with its slots. */
    JsonObject session(JsonObject s, Calendar day, String forPatId) {
        JsonObject doc = doctor(str(s, "docId"));
        JsonObject hosp = hospital(doc, str(s, "hospId"));
        Date from = at(day, str(s, "from")), to = at(day, str(s, "to"));
        JsonObject d = new JsonObject();
        describe(d, doc, hosp, day);
        for (String f : new String[]{"timeRangeId", "appoType", "remarks", "message"}) d.addProperty(f, str(s, f));
        for (String f : new String[]{"consFees", "bookFees", "cutoffMin"}) d.add(f, s.get(f));
        d.addProperty("appoDate", wire(day.getTime()));
        d.addProperty("timeFrom", wire(from));
        d.addProperty("timeTo", wire(to));
        d.addProperty("lastUpdated", wire(new Date()));
        d.addProperty("isDeleted", false);
        d.addProperty("isNonSlot", false);
        JsonArray slots = new JsonArray();
        int num = 1;
        for (long t = from.getTime(); t < to.getTime(); t += num(s, "slotMinutes") * 60000L, num++) {
            JsonObject slot = new JsonObject();
            String id = slotId(str(s, "timeRangeId"), day.getTime(), num);
            JsonObject appo = holder(id);
            slot.addProperty("_id", id);
            slot.addProperty("slotNum", num);
            slot.addProperty("scheduledTime", wire(new Date(t)));
            boolean closed = System.currentTimeMillis() > t - (long) num(s, "cutoffMin") * 60000L;
            slot.addProperty("status", appo != null ? str(appo, "status") : closed ? "closed" : "available");
            if (appo != null && str(appo, "patId").equals(forPatId)) {
                JsonObject p = find("patients", "id", forPatId);
                slot.addProperty("patId", forPatId);
                slot.addProperty("patName", p == null ? "" : str(p, "name"));
            }
            slots.add(slot);
        }
        d.addProperty("totalSlots", slots.size());
        d.add("slots", slots);
        return d;
    }

    JsonObject freeAppointments(Map<String, String> q) {
        String docId = doctor(q.get("id")).get("id").getAsString();
        Calendar day = dayStart(date(q.get("fromDate")));
        Calendar today = dayStart(new Date());
        if (day.before(today)) day = today;
        Date to = date(q.get("toDate"));
        JsonArray list = new JsonArray();
        for (int n = 0; !day.getTime().after(to) && n < 31; n++, day.add(Calendar.DATE, 1))
            for (JsonObject s : all("sessions", "docId", docId)) list.add(session(s, day, null));
        JsonObject r = ok();
        r.add("data", list);
        r.addProperty("bookFees", list.size() > 0 ? num(list.get(0).getAsJsonObject(), "bookFees") : 0);
        return r;
    }

    /** Completes an appointment from its session, doctor and slot time (seed and bookings alike). */
    void fillAppointment(JsonObject a) {
        JsonObject s = find("sessions", "timeRangeId", str(a, "timeRangeId"));
        JsonObject doc = doctor(str(s, "docId"));
        JsonObject hosp = hospital(doc, str(s, "hospId"));
        Date time = date(str(a, "appointmentTime"));
        Calendar day = dayStart(time);
        describe(a, doc, hosp, day);
        a.addProperty("location", str(hosp, "place"));
        a.addProperty("consultDay", wire(day.getTime()));
        a.addProperty("appointmentId", slotId(str(s, "timeRangeId"), time, a.get("appointmentSlotNum").getAsInt()));
        a.addProperty("isDeleted", false);
        a.addProperty("needsSync", false);
        a.addProperty("isHidden", false);
        if (!a.has("lastUpdated")) a.addProperty("lastUpdated", wire(new Date()));
    }

    JsonObject book(String acc, JsonObject b) {
        JsonObject pat = patient(acc, str(b, "patId"));
        String slotId = need(str(b, "slotId"), "Slot");
        String[] parts = slotId.split("-");
        JsonObject s = parts.length == 3 ? find("sessions", "timeRangeId", parts[0]) : null;
        if (s == null) throw new Refused(404, "Unknown slot");
        Calendar day;
        try {
            day = dayStart(new SimpleDateFormat("yyyyMMdd").parse(parts[1]));
        } catch (ParseException e) {
            throw new Refused(404, "Unknown slot");
        }
        int num = Integer.parseInt(parts[2]);
        Date time = new Date(at(day, str(s, "from")).getTime() + (num - 1) * (long) num(s, "slotMinutes") * 60000L);
        if (num < 1 || !time.before(at(day, str(s, "to")))) throw new Refused(404, "Unknown slot");
        if (System.currentTimeMillis() > time.getTime() - (long) num(s, "cutoffMin") * 60000L)
            throw new Refused(410, "Booking for this slot is closed");
        if (holder(slotId) != null) throw new Refused(409, "This slot is already taken");
        JsonObject account = account(acc);
        double total = num(s, "consFees") + num(s, "bookFees");
        if (num(account, "credit") < total) throw new Refused(402, "Insufficient balance, please recharge");
        JsonObject a = new JsonObject();
        a.addProperty("Id", newId("A"));
        a.addProperty("patId", str(pat, "id"));
        a.addProperty("timeRangeId", str(s, "timeRangeId"));
        a.addProperty("appointmentTime", wire(time));
        a.addProperty("appointmentSlotNum", num);
        a.addProperty("status", "booked");
        a.addProperty("consFeesApp", num(s, "consFees"));
        a.addProperty("bookedOn", wire(new Date()));
        a.addProperty("docNotes", str(b, "patNotes") == null ? "" : str(b, "patNotes"));
        a.add("docObservations", new JsonArray());
        a.add("drugPrescriptions", new JsonArray());
        fillAppointment(a);
        db.getAsJsonArray("appointments").add(a);
        addCredit(account, -total, "Booking " + str(a, "docName") + " on " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(time));
        boolean fav = false;
        for (JsonElement d : pat.getAsJsonArray("favoriteDoctors")) fav |= str(d.getAsJsonObject(), "id").equals(str(a, "docId"));
        if (!fav) pat.getAsJsonArray("favoriteDoctors").add(doctor(str(a, "docId")).deepCopy());
        JsonObject r = credit(acc);
        r.add("appo", a);
        r.add("pat", pat);
        return r;
    }

    /** Cancels a booked appointment: the slot is freed and the consult fee refunded (the booking fee is not). */
    JsonObject cancel(String acc, JsonObject b) {
        JsonObject a = holder(str(b, "slotId"));
        if (a == null || !str(a, "patId").equals(str(b, "patId"))) throw new Refused(404, "No such appointment");
        patient(acc, str(a, "patId"));
        if (!"booked".equals(str(a, "status"))) throw new Refused(400, "Only a booked appointment can be cancelled");
        if (date(str(a, "appointmentTime")).getTime() < System.currentTimeMillis())
            throw new Refused(410, "The appointment time is past");
        a.addProperty("status", "cancelled");
        a.addProperty("lastUpdated", wire(new Date()));
        addCredit(account(acc), num(a, "consFeesApp"), "Refund for cancelled booking " + str(a, "docName"));
        return credit(acc);
    }

    /** The account's appointments of the given patients changed since lastSyncTime (all when absent). */
    JsonObject appointments(String acc, List<String> patIds, String lastSyncTime) {
        long since = lastSyncTime == null ? 0 : Long.parseLong(lastSyncTime);
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (String patId : patIds) {
            patient(acc, patId);
            for (JsonObject a : all("appointments", "patId", patId))
                if (date(str(a, "lastUpdated")).getTime() >= since) list.add(a);
        }
        JsonObject r = ok();
        r.add("data", list);
        r.addProperty("syncTime", String.valueOf(now));
        return r;
    }

    JsonObject appointmentsStatus(String acc, JsonObject b) {
        patient(acc, str(b, "patId"));
        JsonObject s = find("sessions", "timeRangeId", str(b, "timeRangeId"));
        if (s == null) throw new Refused(404, "Unknown session");
        JsonObject r = ok();
        r.add("data", session(s, dayStart(date(str(b, "dayTime"))), str(b, "patId")));
        return r;
    }

    JsonObject labTests(String acc, String patId) {
        patient(acc, patId);
        JsonArray list = new JsonArray();
        for (JsonObject l : all("labTests", "patId", patId)) list.add(l);
        JsonObject r = ok();
        r.add("data", list);
        return r;
    }

    // ---- chat ---------------------------------------------------------------------------------

    void fillChat(JsonObject c) {
        JsonObject p = find("patients", "id", str(c, "patId"));
        JsonObject doc = doctor(str(c, "docId"));
        c.addProperty("patName", str(p, "name"));
        c.addProperty("patPhone", str(p, "phone"));
        c.addProperty("docName", str(doc, "name"));
        c.addProperty("docSpeciality", str(doc, "speciality"));
        c.addProperty("hospName", str(doc.getAsJsonArray("hospitals").get(0).getAsJsonObject(), "name"));
    }

    JsonObject chat(String acc, String chatId) {
        JsonObject c = find("chats", "chatId", chatId);
        if (c == null) throw new Refused(404, "Unknown chat");
        patient(acc, str(c, "patId"));
        return c;
    }

    JsonObject chatList(String acc) {
        JsonArray list = new JsonArray();
        for (JsonObject p : all("patients", "userAccountId", acc))
            for (JsonObject c : all("chats", "patId", str(p, "id"))) list.add(c);
        JsonObject r = ok();
        r.add("data", list);
        return r;
    }

    JsonObject chatMessages(String acc, String chatId) {
        JsonObject c = chat(acc, chatId);
        c.addProperty("readByPatient", true);
        JsonObject r = ok();
        r.add("data", c);
        return r;
    }

    JsonObject createChat(String acc, JsonObject b) {
        JsonObject p = patient(acc, str(b, "patId"));
        JsonObject doc = doctor(str(b, "docId"));
        JsonObject c = null;
        for (JsonObject o : all("chats", "patId", str(p, "id")))
            if (str(o, "docId").equals(str(doc, "id")) && "on".equals(str(o, "status"))) c = o;
        if (c == null) {
            c = new JsonObject();
            c.addProperty("chatId", newId("C"));
            c.addProperty("patId", str(p, "id"));
            c.addProperty("docId", str(doc, "id"));
            c.addProperty("appoDate", str(b, "slotDate") == null ? wire(new Date()) : wire(date(str(b, "slotDate"))));
            c.addProperty("status", "on");
            c.addProperty("readByPatient", true);
            c.add("chat", new JsonArray());
            fillChat(c);
            db.getAsJsonArray("chats").add(c);
        }
        JsonObject r = ok();
        r.add("data", c);
        return r;
    }

    JsonObject deleteMessage(String acc, String chatId, String msgId) {
        JsonObject c = chat(acc, chatId);
        for (JsonElement m : c.getAsJsonArray("chat")) {
            JsonObject msg = m.getAsJsonObject();
            if (!str(msg, "_id").equals(msgId)) continue;
            if (!str(msg, "user").equals(str(c, "patId"))) throw new Refused(400, "Only your own messages can be deleted");
            msg.addProperty("message", "MESSAGE_DELETED_BY_USER");
            msg.addProperty("updateTime", wire(new Date()));
            JsonObject r = ok();
            r.add("data", c);
            return r;
        }
        throw new Refused(404, "Unknown message");
    }

    /** Stores a message relayed by the chat server; null when the chat is unknown or closed. */
    synchronized JsonObject storeMessage(String chatId, String user, String text, boolean othersPresent) {
        JsonObject c = find("chats", "chatId", chatId);
        if (c == null || !"on".equals(str(c, "status")) || text == null) return null;
        JsonObject m = new JsonObject();
        m.addProperty("_id", newId("M"));
        m.addProperty("user", user);
        m.addProperty("message", text);
        m.addProperty("read", othersPresent);
        m.addProperty("updateTime", wire(new Date()));
        c.getAsJsonArray("chat").add(m);
        if (!user.equals(str(c, "patId"))) c.addProperty("readByPatient", othersPresent);
        return m;
    }

    /** Someone joined a chat room: the messages the others wrote are now read. */
    synchronized void joined(String chatId, String user) {
        JsonObject c = find("chats", "chatId", chatId);
        if (c == null) return;
        for (JsonElement m : c.getAsJsonArray("chat"))
            if (!user.equals(str(m.getAsJsonObject(), "user"))) m.getAsJsonObject().addProperty("read", true);
        if (user.equals(str(c, "patId"))) c.addProperty("readByPatient", true);
    }

    // ---- documents ----------------------------------------------------------------------------

    /**
     * The S3 key and secret, each encrypted with the account's encpassword as "salt:iv:data" (each part Base64): data is
     * AES/CBC/PKCS5Padding of the UTF-8 text with a 128-bit key from PBKDF2WithHmacSHA1(encpassword, salt, 1000 iterations).
     */
    JsonObject s3access(String acc) {
        String pass = str(account(acc), "encpassword");
        JsonObject s3 = db.getAsJsonObject("s3");
        JsonObject d = new JsonObject();
        d.addProperty("key", encrypt(str(s3, "accessKey"), pass));
        d.addProperty("secret", encrypt(str(s3, "secretKey"), pass));
        JsonObject r = ok();
        r.add("data", d);
        return r;
    }

    static String encrypt(String text, String password) {
        try {
            byte[] salt = new byte[16], iv = new byte[16];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 128)).getEncoded();
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            Base64.Encoder b64 = Base64.getEncoder();
            return b64.encodeToString(salt) + ":" + b64.encodeToString(iv) + ":"
                    + b64.encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
