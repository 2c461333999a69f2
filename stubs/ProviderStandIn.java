// Stand-in for the provider's provisioning and billing web API, which cannot be had:
// serves on loopback from stubs/provider.data.
// Run: java stubs/ProviderStandIn.java [port] [datafile]   (JDK only; state lives in memory)
import com.sun.net.httpserver.*;
import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;

public class ProviderStandIn {
    static final Map<String, String[]> accounts = new LinkedHashMap<>(); // user -> {password, status}
    static final Map<String, String> rates = new LinkedHashMap<>();      // prefix -> rate
    static final Map<String, BigDecimal> balances = new HashMap<>(), vouchers = new HashMap<>();
    static final List<String> smsLog = new ArrayList<>();
    static BigDecimal smsPrice = BigDecimal.ZERO;
    static String apiUser = "", apiSecret = "", sipHost;
    static int port;

    public static void main(String[] a) throws Exception {
        port = a.length > 0 ? Integer.parseInt(a[0]) : 8089;
        for (String line : Files.readAllLines(Paths.get(a.length > 1 ? a[1] : "stubs/provider.data"))) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f[0].equals("account") && f.length > 3) { accounts.put(f[1], new String[]{f[2], f[3]}); balances.put(f[1], BigDecimal.ZERO); }
            else if (f[0].equals("rate") && f.length > 2) rates.put(f[1], f[2]);
            else if (f[0].equals("smsprice") && f.length > 1) smsPrice = new BigDecimal(f[1]);
            else if (f[0].equals("api") && f.length > 2) { apiUser = f[1]; apiSecret = f[2]; }
        }
        String env = System.getenv("SIP_HOST");
        sipHost = System.getProperty("SIP_HOST", env != null && !env.isEmpty() ? env : "127.0.0.1:5060");
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ProviderStandIn::handle); // default executor: one thread, so no locking
        s.start();
        System.out.println("ProviderStandIn on 127.0.0.1:" + port + ", " + accounts.size() + " accounts, " + rates.size() + " rates");
    }

    static void handle(HttpExchange ex) throws IOException {
        int code = 200; String type = "text/plain", body;
        try {
            Map<String, String> f = form(ex);
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host"), base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port : host);
            String u = f.getOrDefault("username", "");
            switch (path) {
                case "/provision": body = provision(f, base); break;
                case "/api": body = api(f.getOrDefault("request", "")); type = "application/json"; break;
                case "/balance": body = login(u, f.get("password")) ? money(balances.get(u)) : "Invalid"; break;
                case "/sms": body = sms(f.getOrDefault("user", ""), f.getOrDefault("to", ""), f.getOrDefault("text", "")); type = "application/json"; break;
                case "/onlinecharge": type = "text/html";
                    body = "<html><head><title>Online charge</title></head><body><h1>Online charge</h1><p>Online payment is not available here; ask for a voucher PIN.</p></body></html>"; break;
                case "/rates": type = "text/html";
                    StringBuilder b = new StringBuilder("<html><head><title>Rates</title></head><body><h1>Rates</h1><table border=\"1\"><tr><th>Prefix</th><th>Rate per minute</th></tr>");
                    rates.forEach((p, r) -> b.append("<tr><td>").append(p).append("</td><td>").append(r).append("</td></tr>"));
                    body = b.append("</table></body></html>").toString(); break;
                case "/admin/balance":
                    if (!accounts.containsKey(u)) { code = 404; body = "Invalid"; break; }
                    if (ex.getRequestMethod().equals("POST")) balances.put(u, new BigDecimal(f.get("amount")));
                    body = money(balances.get(u)); break;
                case "/admin/voucher":
                    vouchers.put(f.get("pin"), new BigDecimal(f.get("amount"))); body = "OK"; break;
                case "/admin/sms": body = String.join("", smsLog); break;
                default: code = 404; body = "Not found";
            }
        } catch (Exception e) { code = 400; type = "text/plain"; body = "Bad request: " + e; }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery(), b = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> m = new HashMap<>();
        for (String part : ((q == null ? "" : q) + "&" + b).split("&")) {
            int i = part.indexOf('=');
            if (i <= 0) continue;
            String k = URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8), v = part.substring(i + 1);
            if (k.equals("to")) v = v.replace("+", "%2B"); // the app puts the dialled number in raw; keep its '+'
            m.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8).trim());
        }
        return m;
    }

    static boolean login(String u, String pw) { String[] a = accounts.get(u); return a != null && a[0].equals(pw); }

    static String money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static String provision(Map<String, String> f, String base) {
        String u = f.getOrDefault("username", "");
        if (!login(u, f.get("password"))) return "status=1\n";
        if (!accounts.get(u)[1].equals("active")) return "status=2\n";
        return "status=5\nregistrarIp=" + sipHost + "\nip=" + sipHost + "\nvpn=off\nsize=20\nnewkey=\nen_pref=0\nprefix=\noldkey=\n"
            + "sprt=2635\nrtrp=4000\nrereg=300\nkeep=5\nbal_url=" + base + "/balance\npin2pin=" + base + "/pin2pin\n"
            + "vRecharge=" + base + "/vrecharge\nonlineCredit=" + base + "/onlinecharge\nemail=support@localhost\n"
            + "ratesWebURL=" + base + "/rates\nFILE_UPLOAD_URL=" + base + "/upload\nsignup_url=" + base + "/signup\n"
            + "api_url=" + base + "/api\napi_usr=" + apiUser + "\napi_pwd=" + apiSecret + "\n"
            + "header=Local test provider\nfooter=Stand-in, not for real calls\n"
            + "smsApi=" + base + "/sms?user=u1s1erzzto=d1n2u3mzztext=smstext\n";
    }

    static String ok(String data) { return "{\"STATUS\":\"success\",\"DATA\":" + data + "}"; }
    static String msg(String status, String m) { return "{\"STATUS\":\"" + status + "\",\"DATA\":{\"MESSAGE\":" + q(m) + "}}"; }

    @SuppressWarnings("unchecked")
    static String api(String request) throws Exception {
        Map<String, Object> r;
        try { js = request; jp = 0; r = (Map<String, Object>) val(); } catch (Exception e) { return msg("error", "Invalid Request"); }
        byte[] h = MessageDigest.getInstance("SHA-1").digest(apiSecret.getBytes(StandardCharsets.ISO_8859_1));
        if (!apiUser.equals(r.get("LOGINUSER")) || !String.format("%040x", new BigInteger(1, h)).equals(r.get("LOGINSECRET")))
            return msg("error", "Invalid Login");
        String act = r.get("SECTION") + "/" + r.get("ACTION");
        if (act.equals("SUBSCRIBER/CONTACTSTATUS")) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object n : (List<Object>) r.get("DATA"))
                if (n != null && accounts.containsKey(n.toString().replaceAll("\\D", ""))) j.add(q(n.toString()));
            return ok(j.toString());
        }
        Map<String, Object> d = r.get("DATA") instanceof Map ? (Map<String, Object>) r.get("DATA") : new HashMap<>();
        String u = String.valueOf(d.get("USERNAME"));
        BigDecimal bal = balances.getOrDefault(u, BigDecimal.ZERO);
        switch (act) {
            case "BALANCE/RATES": {
                if (rates.isEmpty()) return "No Data";
                StringJoiner j = new StringJoiner(",", "[", "]");
                rates.forEach((p, v) -> j.add("{\"prefix\":" + q(p) + ",\"rate\":" + q(v) + "}"));
                return ok("{\"RESULT\":" + j + "}");
            }
            case "BALANCE/CREDITMINS": {
                String num = String.valueOf(d.get("PREFIX")).replaceAll("\\D", ""), best = null;
                for (String p : rates.keySet()) if (num.startsWith(p) && (best == null || p.length() > best.length())) best = p;
                if (best == null || new BigDecimal(rates.get(best)).signum() <= 0) return "Zero mins";
                BigDecimal mins = bal.divide(new BigDecimal(rates.get(best)), 0, RoundingMode.FLOOR);
                if (mins.signum() <= 0) return "Zero mins";
                return ok("{\"RESULT\":{\"mins\":" + q(mins.toPlainString()) + ",\"rate\":" + q(rates.get(best)) + "}}");
            }
            case "BALANCE/VOUCHER": {
                BigDecimal v = vouchers.get(String.valueOf(d.get("VOUCHER")).trim());
                if (!accounts.containsKey(u)) return msg("error", "Invalid account");
                if (v == null) return msg("error", "Invalid Voucher");
                vouchers.remove(String.valueOf(d.get("VOUCHER")).trim());
                balances.put(u, bal.add(v));
                return msg("success", "Recharge successful. Balance is " + money(bal.add(v)));
            }
            case "BALANCE/PIN2PIN": {
                String dst = String.valueOf(d.get("DSTUN")).trim(), am = String.valueOf(d.get("AMOUNT")).trim();
                if (!accounts.containsKey(u) || !accounts.containsKey(dst)) return msg("error", "Invalid account");
                BigDecimal amount;
                try { amount = new BigDecimal(am); } catch (NumberFormatException e) { return msg("error", "Invalid amount"); }
                if (amount.signum() <= 0) return msg("error", "Invalid amount");
                if (amount.compareTo(bal) > 0) return msg("error", "Insufficient balance");
                balances.put(u, bal.subtract(amount));
                balances.put(dst, balances.get(dst).add(amount));
                return msg("success", "Transferred " + am + " to " + dst);
            }
        }
        return msg("error", "Invalid Request");
    }

    static String sms(String user, String to, String text) {
        if (!accounts.containsKey(user)) return "{\"error\":\"Invalid user\"}";
        if (balances.get(user).compareTo(smsPrice) < 0) return "{\"error\":\"Insufficient balance\"}";
        balances.put(user, balances.get(user).subtract(smsPrice));
        smsLog.add(user + "\t" + to + "\t" + text.replaceAll("[\t\r\n]", " ") + "\n");
        return "{\"responsecode\":\"0\"}";
    }

    // Tiny JSON: objects -> Map, arrays -> List, strings -> String, other tokens -> their text (null -> null).
    static String js; static int jp;

    static Object val() {
        ws();
        char c = js.charAt(jp);
        if (c == '{') {
            jp++; Map<String, Object> m = new LinkedHashMap<>(); ws();
            if (js.charAt(jp) == '}') { jp++; return m; }
            do { String k = (String) val(); ws(); if (js.charAt(jp++) != ':') throw new IllegalArgumentException(); m.put(k, val()); ws(); }
            while (js.charAt(jp++) == ',');
            if (js.charAt(jp - 1) != '}') throw new IllegalArgumentException();
            return m;
        }
        if (c == '[') {
            jp++; List<Object> l = new ArrayList<>(); ws();
            if (js.charAt(jp) == ']') { jp++; return l; }
            do { l.add(val()); ws(); } while (js.charAt(jp++) == ',');
            if (js.charAt(jp - 1) != ']') throw new IllegalArgumentException();
            return l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (char d; (d = js.charAt(++jp)) != '"'; b.append(d))
                if (d == '\\') {
                    d = js.charAt(++jp);
                    if (d == 'u') { d = (char) Integer.parseInt(js.substring(jp + 1, jp + 5), 16); jp += 4; }
                    else if ("bfnrt".indexOf(d) >= 0) d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
                }
            jp++;
            return b.toString();
        }
        int st = jp;
        while (jp < js.length() && ",:]} \t\r\n".indexOf(js.charAt(jp)) < 0) jp++;
        if (st == jp) throw new IllegalArgumentException();
        String t = js.substring(st, jp);
        return t.equals("null") ? null : t;
    }

    static void ws() { while (jp < js.length() && Character.isWhitespace(js.charAt(jp))) jp++; }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 32 || c > 126) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        return b.append('"').toString();
    }
}
