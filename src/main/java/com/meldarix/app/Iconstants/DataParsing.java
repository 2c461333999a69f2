/*
 * Posts the credentials, plus the device details held in Splash's static fields, to the
 * provisioning link. It then copies each key=value line of the answer into the public static
 * String field of the same name, where the rest of the app reads it. setBalance posts only the
 * credentials to a second link and turns a numeric answer into a broadcast. Both calls block until
 * ServiceHandler returns.
 */
package com.meldarix.app.Iconstants;

import android.content.Context;
import android.content.Intent;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.meldarix.app.ServiceHandler;
import com.meldarix.app.ui.Splash;
import com.meldarix.app.ui.contacts.MainWindowContacts;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The provider's provisioning answer and the balance link: one HTTP request carrying the
 * credentials and the device fields that Splash gathers, answered with one key=value a line.
 */
public class DataParsing {

    /**
     * Written only by setOPXMLData through reflection. For example, an answer line "balance=3.20"
     * sets balance to "3.20". Each field starts as the empty string and keeps its old value when
     * an answer leaves its key out.
     */
    public static String balance = "", registrarIp = "", size = "", vpn = "", newkey = "",
            en_pref = "", prefix = "", oldkey = "", sprt = "", rtrp = "", rereg = "", keep = "",
            ip = "", bal_url = "", pin2pin = "", vRecharge = "", onlineCredit = "", email = "",
            ratesWebURL = "", FILE_UPLOAD_URL = "", signup_url = "", api_url = "", api_usr = "",
            api_pwd = "", header = "", footer = "", smsApi = "", chat_page_user = "";

    /** Returns 5 when provisioned, 2 for an inactive account, 3 when the server can't be reached, 1 when refused. */
    public static int setOPXMLData(String link, String brandpin, String username, String password) {
        // The "" + prefix turns a null argument into the text "null" rather than a null form
        // value.
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("brandpin", "" + brandpin));
        form.add(new BasicNameValuePair("username", "" + username));
        form.add(new BasicNameValuePair("password", "" + password));
        form.add(new BasicNameValuePair("imei", Splash.imei));
        form.add(new BasicNameValuePair("version", Splash.versionNum));
        form.add(new BasicNameValuePair("osversion", Splash.osversionNum));
        form.add(new BasicNameValuePair("country", Splash.country));
        form.add(new BasicNameValuePair("isp", Splash.isp));
        String answer = new ServiceHandler().makeServiceCall(link, ServiceHandler.POST, form);
        // A null answer means ServiceHandler caught an IOException; it is reported as 3 and no
        // field is touched.
        if (answer == null) return 3;
        // Stays 1 when the answer has no status line, so a reply with only settings still counts
        // as refused.
        int status = 1;
        for (String line : answer.split("\n")) {
            int eq = line.indexOf('=');
            // Lines without '=' are skipped. Splitting at the first '=' keeps any later '=' inside
            // the value, so "api_url=a?b=c" gives "a?b=c".
            if (eq < 0) continue;
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            if (key.equals("status")) {
                status = Integer.parseInt(value);
                continue;
            }
            try {
                // getField finds only public fields. A key naming none of them throws
                // NoSuchFieldException and is ignored below.
                Field field = DataParsing.class.getField(key);
                field.set(null, value);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // a field this app does not use
            }
        }
        return status;
    }

    /** Reads the balance link; sends APP_balance_update, or APP_balance_update_zero when nothing is left. */
    public static void setBalance(String link, String httpLink, String displayName, String username,
                                  String password, Context ctx) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("username", username));
        form.add(new BasicNameValuePair("password", password));
        String answer = new ServiceHandler().makeServiceCall(link, ServiceHandler.POST, form);
        double amount;
        try {
            // A null answer or non-numeric text ends the method with nothing stored or sent. trim
            // on null throws NullPointerException, which is caught as a RuntimeException along
            // with NumberFormatException.
            amount = Double.parseDouble(answer.trim());
        } catch (RuntimeException e) {
            return;
        }
        // Stored only once it parses, and as the trimmed text, so "12.50\n" is kept as "12.50".
        balance = answer.trim();
        // A positive amount sends APP_balance_update; 0 or a negative amount sends the _zero
        // action.
        ctx.sendBroadcast(new Intent(amount > 0 ? "com.telvalin.mosipplus.APP_balance_update"
                : "com.telvalin.mosipplus.APP_balance_update_zero"));
    }

    /** The screens' own SHA-1 (lowercase hex), for the API's LOGINSECRET. */
    public static String encrypt_SHA1(String msg) {
        // Delegates to MainWindowContacts, so both give the same digest for the same text.
        return MainWindowContacts.encrypt_SHA1(msg);
    }
}
