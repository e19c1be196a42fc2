// Part of the stand-in for the app's own backend server (which can't be had): what the server
// keeps, in memory only - accounts with their passwords, tokens, numbers, profiles, photos,
// minutes and uploaded phone books; SMS codes it has handed out; uploaded files; and what it is
// told to serve (weather, robot replies, app releases, advertisement packs, goods).
package standin.server;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongPredicate;

public final class Store {
    /** User accounts start here (net/NetContactManage.AccountType); 800800 is a service account. */
    private static final long FIRST_USER_ACCOUNT = 100000;
    private static final long SERVICE_ACCOUNT = 800800;

    static final class Account {
        final long id;
        final boolean temp;
        String password;
        /** True once the user chose the password (setpwd, mdfpwd, reset) rather than the server. */
        boolean passwordSet;
        String token = "";
        String number = "";
        String guid = "";
        String imsi = "";
        String iccid = "";
        String nickname = "";
        String mood = "";
        byte[] smallPhoto;
        byte[] photo;
        byte[] space;
        int textVersion;
        /** -1 (the app's INIT_VERSION) until the account uploads a picture: no photo to fetch. */
        int photoVersion = -1;
        int spaceVersion;
        int minutes;
        LocalDate signinDay;
        final Map<String, String> device = new HashMap<>();
        /** The numbers of the phone book the account uploaded (fm.php, im.php). */
        final LinkedHashSet<String> book = new LinkedHashSet<>();
        int bookVersion;

        Account(long id, boolean temp, String password) {
            this.id = id;
            this.temp = temp;
            this.password = password;
        }
    }

    /** A release of the app: getappver.php and getappinfo.php answer from it. */
    static final class Release {
        final float version;
        final String description;
        final String time;
        final String path;

        Release(float version, String description, String time, String path) {
            this.version = version;
            this.description = description;
            this.time = time;
            this.path = path;
        }
    }

    static final class Weather {
        final String city;
        final String weather;
        final String temp;
        final String low;
        final String high;

        Weather(String city, String weather, String temp, String low, String high) {
            this.city = city;
            this.weather = weather;
            this.temp = temp;
            this.low = low;
            this.high = high;
        }
    }

    /** One entry of getgoodsinfo.php. */
    static final class Goods {
        final int type;
        final String price;
        final String giftPrice;
        final String unitPrice;
        final int minutes;
        final String subject;

        Goods(int type, String price, String giftPrice, String unitPrice, int minutes, String subject) {
            this.type = type;
            this.price = price;
            this.giftPrice = giftPrice;
            this.unitPrice = unitPrice;
            this.minutes = minutes;
            this.subject = subject;
        }
    }

    interface MinutesListener {
        void onMinutesChanged(long account, int minutes);
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> accountByNumber = new HashMap<>();
    private final Map<String, Long> tempAccountByGuid = new HashMap<>();
    private final Map<String, String> codeByNumber = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Weather> weatherByCity = new HashMap<>();
    private final Map<Long, String> cityByAccount = new HashMap<>();
    private final Map<String, String> robotReplies = new LinkedHashMap<>();
    private final List<Goods> goods = new ArrayList<>();
    private long nextAccount = FIRST_USER_ACCOUNT;
    private Release release;
    private float disabledUpTo;
    private int advertisementVersion = -1;
    private String advertisementPath;
    private String[] registerNumbers;
    private int signinMinutes = 10;
    private int newAccountMinutes;
    private MinutesListener minutesListener;
    private LongPredicate online = account -> false;

    // ---- what the app's requests use ----

    /**
     * The app's own rule for a phone number (Utils.getValidPhoneNumber): digits only, and a
     * leading "86" dropped.
     */
    static String normalize(String number) {
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("\\D", "");
        return digits.startsWith("86") ? digits.substring(2) : digits;
    }

    synchronized Account account(long id) {
        return accounts.get(id);
    }

    /** The account whose current token this is, or null. */
    synchronized Account authorize(String account, String token) {
        try {
            Account a = accounts.get(Long.parseLong(account.trim()));
            if (a != null && !a.token.isEmpty() && a.token.equals(token)) {
                return a;
            }
        } catch (RuntimeException e) {
            // not a number: no account
        }
        return null;
    }

    synchronized Account accountByNumber(String number) {
        Long id = accountByNumber.get(normalize(number));
        return id == null ? null : accounts.get(id);
    }

    synchronized Account accountByImsi(String imsi) {
        if (imsi == null || imsi.isEmpty()) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (imsi.equals(a.imsi) && !a.number.isEmpty()) {
                return a;
            }
        }
        return null;
    }

    /** The temporary account of a device, made the first time the device asks. */
    synchronized Account tempAccount(String guid) {
        Long id = tempAccountByGuid.get(guid);
        if (id != null) {
            return accounts.get(id);
        }
        Account a = newAccount(true);
        a.guid = guid;
        tempAccountByGuid.put(guid, a.id);
        return a;
    }

    /** The account of a phone number, made the first time the number registers. */
    synchronized Account numberAccount(String number) {
        String key = normalize(number);
        Long id = accountByNumber.get(key);
        if (id != null) {
            return accounts.get(id);
        }
        Account a = newAccount(false);
        a.number = key;
        accountByNumber.put(key, a.id);
        return a;
    }

    private Account newAccount(boolean temp) {
        while (nextAccount == SERVICE_ACCOUNT || accounts.containsKey(nextAccount)) {
            nextAccount++;
        }
        Account a = new Account(nextAccount++, temp, randomText(8));
        a.minutes = newAccountMinutes;
        accounts.put(a.id, a);
        return a;
    }

    synchronized String newToken(Account a) {
        a.token = randomText(24);
        return a.token;
    }

    /** Hands out a new six-digit code for a number, replacing the one before. */
    synchronized String issueCode(String number) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codeByNumber.put(normalize(number), code);
        return code;
    }

    /** True when the code is the one handed out for the number; a code is good for one use. */
    synchronized boolean useCode(String number, String code) {
        String key = normalize(number);
        String issued = codeByNumber.get(key);
        if (issued != null && issued.equals(code)) {
            codeByNumber.remove(key);
            return true;
        }
        return false;
    }

    synchronized void setPassword(Account a, String password) {
        a.password = password;
        a.passwordSet = true;
    }

    synchronized void addMinutes(Account a, int delta) {
        a.minutes += delta;
        if (minutesListener != null) {
            minutesListener.onMinutesChanged(a.id, a.minutes);
        }
    }

    synchronized byte[] file(String path) {
        return files.get(path);
    }

    synchronized Weather weather(long account, String city) {
        String name = city == null || city.isEmpty() ? cityByAccount.get(account) : city;
        return name == null ? null : weatherByCity.get(name);
    }

    /** The taught reply whose keyword the text holds (first taught wins), or null. */
    synchronized String robotReply(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> entry : robotReplies.entrySet()) {
            if (lower.contains(entry.getKey().toLowerCase(Locale.ROOT))) {
                return entry.getValue();
            }
        }
        return null;
    }

    synchronized Release release() {
        return release;
    }

    synchronized float disabledUpTo() {
        return disabledUpTo;
    }

    synchronized int advertisementVersion() {
        return advertisementVersion;
    }

    synchronized String advertisementPath() {
        return advertisementPath;
    }

    synchronized String[] registerNumbers() {
        return registerNumbers;
    }

    synchronized String countryCode() {
        return "86";
    }

    synchronized int signinMinutes() {
        return signinMinutes;
    }

    synchronized List<Goods> goods() {
        return new ArrayList<>(goods);
    }

    boolean isOnline(long account) {
        return online.test(account);
    }

    void setMinutesListener(MinutesListener listener) {
        this.minutesListener = listener;
    }

    void setOnline(LongPredicate online) {
        this.online = online;
    }

    private String randomText(int length) {
        final String letters = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(letters.charAt(random.nextInt(letters.length())));
        }
        return sb.toString();
    }

    // ---- what the start or a test tells the server, and reads back ----

    /** The account registered for a number, or -1. */
    public synchronized long accountOf(String number) {
        Long id = accountByNumber.get(normalize(number));
        return id == null ? -1 : id;
    }

    /** The SMS code last handed out for a number and not yet used, or null. */
    public synchronized String codeFor(String number) {
        return codeByNumber.get(normalize(number));
    }

    public synchronized int minutesOf(long account) {
        Account a = accounts.get(account);
        return a == null ? -1 : a.minutes;
    }

    /** Minutes a new account starts with. */
    public synchronized void setNewAccountMinutes(int minutes) {
        newAccountMinutes = minutes;
    }

    /** Minutes one daily sign-in adds. */
    public synchronized void setSigninMinutes(int minutes) {
        signinMinutes = minutes;
    }

    public synchronized void setWeather(String city, String weather, String temp, String low, String high) {
        weatherByCity.put(city, new Weather(city, weather, temp, low, high));
    }

    /** The city whose weather answers a request that names only the account. */
    public synchronized void setAccountCity(long account, String city) {
        cityByAccount.put(account, city);
    }

    /** The robot answers a text holding the keyword (case ignored) with this reply. */
    public synchronized void teachRobot(String keyword, String reply) {
        robotReplies.put(keyword, reply);
    }

    /** Publishes an app release; its package is served at /apk/eCall.apk. */
    public synchronized void publishApp(float version, String description, byte[] apk) {
        String path = "/apk/eCall.apk";
        files.put(path, apk);
        release = new Release(version, description, LocalDate.now().toString(), path);
    }

    /** App versions up to this one are told to stop (getapplver.php); the app heeds values above 1.0. */
    public synchronized void disableVersionsUpTo(float version) {
        disabledUpTo = version;
    }

    /** Publishes an advertisement pack (a zip); getadver.php reports its version. */
    public synchronized void publishAdvertisement(int version, byte[] zip) {
        advertisementPath = "/adv/ad_" + version + ".zip";
        files.put(advertisementPath, zip);
        advertisementVersion = version;
    }

    /** The numbers that take register SMS for the three carriers (getmcnum.php). */
    public synchronized void setRegisterNumbers(String chinaMobile, String chinaUnicom, String chinaTelecom) {
        registerNumbers = new String[] {chinaMobile, chinaUnicom, chinaTelecom};
    }

    public synchronized void addGoods(int type, String price, String giftPrice, String unitPrice, int minutes, String subject) {
        goods.add(new Goods(type, price, giftPrice, unitPrice, minutes, subject));
    }

    /** Serves a file at a path of the server's HTTP port (e.g. a typeface under /apk/Typeface/). */
    public synchronized void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    /** The nickname and mood an account set, or null for an unknown account. */
    public synchronized String[] profileOf(long account) {
        Account a = accounts.get(account);
        return a == null ? null : new String[] {a.nickname, a.mood};
    }

    /** The (big) head picture an account set, or null. */
    public synchronized byte[] photoOf(long account) {
        Account a = accounts.get(account);
        return a == null ? null : a.photo;
    }

    /** The numbers an account uploaded from its phone book. */
    public synchronized List<String> bookOf(long account) {
        Account a = accounts.get(account);
        return a == null ? new ArrayList<>() : new ArrayList<>(a.book);
    }
}
