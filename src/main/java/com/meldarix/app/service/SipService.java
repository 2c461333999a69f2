/*
 * Runs a UDP SIP user agent on the jain-sip stack for the stored account. It registers and
 * refreshes the registration, places one outgoing call at a time with an audio offer, and rings
 * incoming calls until they are cancelled. It also answers each digest challenge once and sends
 * and receives MESSAGE requests. Binder calls, the unregister broadcast and the jain-sip callbacks
 * only post tasks to one worker thread, so only that thread touches the fields. The stack starts
 * on the first register, call or message. stop tears it down only after the registrar answers the
 * final REGISTER with Expires 0.
 */
package com.meldarix.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CallLog.Calls;

import com.meldarix.app.api.ISipService;
import com.meldarix.app.api.SipProfile;
import com.meldarix.app.api.SipUri;
import com.meldarix.app.db.CallLogsDBManager;
import com.meldarix.app.db.DBProvider;
import com.meldarix.app.db.IMDatabase;
import com.meldarix.app.ui.HomeSIP;
import com.meldarix.app.ui.Login;
import com.meldarix.app.utils.Log;
import com.meldarix.app.utils.PreferencesProviderWrapper;

import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

/**
 * The SIP user agent (jain-sip, UDP): registers the stored account, places calls and writes the call
 * log when they end, sends and receives instant messages (kept in IMDatabase). All its work runs on
 * one worker thread, the jain-sip events included.
 */
public class SipService extends Service implements SipListener {

    /**
     * Receiving this action unregisters the account; from Android 13 on, the receiver accepts it
     * only from this app.
     */
    public static final String ACTION_OUTGOING_UNREGISTER = "com.meldarix.app.service.ACTION_OUTGOING_UNREGISTER";
    private static final String TAG = "SipService";

    /**
     * Like Runnable but allowed to throw, so tasks can call the stack's checked methods; post logs
     * whatever a task throws.
     */
    private interface Task {
        void run() throws Exception;
    }

    /**
     * The only thread that reads or writes the state below; tasks run one at a time, in the order
     * they are posted.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private PreferencesProviderWrapper prefs;
    private SipStack stack;
    private SipProvider provider;
    private AddressFactory addresses;
    private HeaderFactory headers;
    private MessageFactory messages;
    private SipProfile account;
    private String localIp;
    private int localPort;
    /**
     * The same Call-ID is used for every REGISTER of one stack run, so refreshes and the Expires 0
     * request all update the one registration; startStack draws a new one.
     */
    private CallIdHeader regCallId;
    /**
     * One counter for all requests. It is raised for every new request and again for each
     * authorized retry, so no two requests share a CSeq.
     */
    private long cseq;
    /**
     * The scheduled re-REGISTER. It is cancelled before each new registration and on unregister,
     * so only one refresh chain runs at a time.
     */
    private ScheduledFuture<?> refresh;
    /**
     * Set by stop so that the answer to its unregister stops the stack; stopStack clears it.
     */
    private boolean stopping;
    // the call: its number, start, answer time (0 until answered), dialog, or the incoming INVITE ringing
    private String callNumber;
    private long callStart, callUp;
    private Dialog call;
    private ServerTransaction ringing;

    /**
     * Each method only posts to the worker, so the caller's binder thread returns at once without
     * touching the state.
     */
    private final ISipService.Stub binder = new ISipService.Stub() {
        @Override
        public void makeCallWithOptions(String callee, int accountId, Bundle options) {
            post(() -> call(callee, accountId));
        }

        @Override
        public void setAccountRegistration(int accountId, int renew) {
            // renew 0 unregisters; any other value reads the account again and registers it.
            post(() -> {
                if (renew == 0) unregister();
                else register(accountId);
            });
        }

        @Override
        public void sipStop() {
            post(SipService.this::stop);
        }

        @Override
        public void sendMessage(String message, String callee, int accountId) {
            // stored at once: MessageHistory lists the thread again as soon as this returns
            storeMessage(SipUri.getDisplayedSimpleContact(callee), message, "6");
            post(() -> message(message, callee, accountId));
        }
    };

    private final BroadcastReceiver unregisterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            post(SipService.this::unregister);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferencesProviderWrapper(this);
        // Starts from "Not Registered" so a status left by an earlier run is not shown before the
        // first answer arrives.
        setRegistered(false);
        IntentFilter filter = new IntentFilter(ACTION_OUTGOING_UNREGISTER);
        // From Android 13, a receiver registered at runtime states whether other apps may send to
        // it; RECEIVER_NOT_EXPORTED limits it to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(unregisterReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(unregisterReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(unregisterReceiver);
        // Posted, so stop runs after any tasks already queued.
        post(this::stop);
        super.onDestroy();
    }

    private void post(Task task) {
        post(task, 0);
    }

    private ScheduledFuture<?> post(Task task, long delaySeconds) {
        // An exception ends only that task: it is logged under TAG and the worker goes on with the
        // next one. The delay is in seconds.
        return worker.schedule(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    private void register(int accountId) throws Exception {
        // Reads the account afresh each time, so changes saved to the accounts table take effect
        // on the next register.
        account = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
        // An id with no row gives a blank profile with id -1; then nothing is sent and the status
        // stays as it was.
        if (account.id == -1) return;
        startStack();
        // Cancels any pending refresh so that a new register does not leave two refresh chains
        // running.
        if (refresh != null) refresh.cancel(false);
        send(registerRequest(account.reg_timeout));
    }

    private Request registerRequest(int expires) throws Exception {
        Request r = request(Request.REGISTER, addresses.createURI("sip:" + strip(account.reg_uri)), me(), regCallId);
        r.addHeader(headers.createExpiresHeader(expires));
        return r;
    }

    private void unregister() throws Exception {
        if (refresh != null) refresh.cancel(false);
        setRegistered(false);
        // With no provider the stack never started, so only the status changes. An Expires 0
        // answer stops the stack only when stopping is set.
        if (provider != null) send(registerRequest(0));
    }

    /** Quit: hangs up, unregisters, and stops the stack once the registrar has answered. */
    private void stop() throws Exception {
        // provider stays null until startStack runs, so quitting before any register, call or
        // message does nothing.
        if (provider == null) return;
        if (call != null) {
            // Sends a BYE in the call's dialog; the log row is written now, without waiting for
            // the BYE's answer.
            call.sendRequest(provider.getNewClientTransaction(call.createRequest(Request.BYE)));
            endCall(Calls.OUTGOING_TYPE);
        }
        // Set before the unregister is sent, so its answer, handled later on this same thread,
        // finds it set.
        stopping = true;
        unregister();
    }

    private void call(String number, int accountId) throws Exception {
        // callNumber is non-null from the moment a call is dialed or starts ringing until endCall,
        // so a second call in that time is dropped without notice.
        if (callNumber != null) return;
        account = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
        startStack();
        URI uri = addresses.createURI("sip:" + number + "@" + domain());
        Request invite = request(Request.INVITE, uri, addresses.createAddress(uri), provider.getNewCallId());
        // The SDP offer: audio on the account's rtp_port, with payload types 0 (PCMU) and 8 (PCMA)
        // at 8000 Hz, reachable at localIp.
        String sdp = "v=0\r\no=" + account.username + " 1 1 IN IP4 " + localIp + "\r\ns=-\r\nc=IN IP4 " + localIp
                + "\r\nt=0 0\r\nm=audio " + account.rtp_port + " RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n";
        invite.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
        // Set before sending, so answered treats the INVITE's answer as this call's. callStart
        // counts from dialing; callUp stays 0 until a 2xx arrives.
        callNumber = number;
        callStart = System.currentTimeMillis();
        send(invite);
    }

    /** A SIP MESSAGE (text/plain) to "sip:number@domain", through the registrar like a call. */
    private void message(String text, String callee, int accountId) throws Exception {
        account = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
        startStack();
        // callee is used exactly as given, so it must be a full SIP URI. The fresh Call-ID makes
        // each message a single transaction outside any dialog.
        URI uri = addresses.createURI(callee);
        Request m = request(Request.MESSAGE, uri, addresses.createAddress(uri), provider.getNewCallId());
        m.setContent(text, headers.createContentTypeHeader("text", "plain"));
        send(m);
    }

    /** An incoming message: stored, announced to the message screens, and notified. */
    private void received(Request req) {
        SipURI from = (SipURI) ((FromHeader) req.getHeader(FromHeader.NAME)).getAddress().getURI();
        // The body is decoded as UTF-8 whatever charset the Content-Type names; a request with no
        // body stores "".
        String text = req.getRawContent() == null ? "" : new String(req.getRawContent(), StandardCharsets.UTF_8);
        storeMessage(from.getUser(), text, "1");
        // MessageHistory refreshes when "sender" without "sip:" is its number
        String sender = "sip:" + from.getUser();
        sendBroadcast(new Intent("com.telvalin.mosippro.APP_Message_update").putExtra("sender", sender));
        sendBroadcast(new Intent("com.telvalin.mosippro.APP_MessageHistory_update").putExtra("sender", sender));
        // Passes the full "sip:user@host" so that a viewed thread "sip:user" matches it by prefix
        // in SipNotifications.
        new SipNotifications(this).showNotificationForMessage("sip:" + from.getUser() + "@" + from.getHost(),
                from.getUser(), text);
    }

    /** A row of IMDatabase: number is the address's user part, type "1" incoming or "6" outgoing. */
    private void storeMessage(String number, String text, String type) {
        // Opens and closes a helper for each row, so it works from both the binder thread and the
        // worker.
        IMDatabase db = new IMDatabase(this);
        db.addRow(number, System.currentTimeMillis(), text, type);
        db.close();
    }

    private Request request(String method, URI uri, Address to, CallIdHeader callId) throws Exception {
        // The Via has no branch, so the stack generates one when the client transaction is
        // created.
        ViaHeader via = headers.createViaHeader(localIp, localPort, "udp", null);
        // Each request gets a fresh From tag from nanoTime and no To tag, so it starts outside any
        // dialog.
        Request r = messages.createRequest(uri, method, callId, headers.createCSeqHeader(++cseq, method),
                headers.createFromHeader(me(), Long.toHexString(System.nanoTime())), headers.createToHeader(to, null),
                Collections.singletonList(via), headers.createMaxForwardsHeader(70));
        r.addHeader(contact());
        // sent through the proxy when there is one, else through the registrar
        String hop = account.proxies != null ? account.proxies[0] : account.reg_uri;
        r.addHeader(headers.createRouteHeader(addresses.createAddress("sip:" + strip(hop) + ";lr")));
        return r;
    }

    private Address me() throws Exception {
        return addresses.createAddress("sip:" + account.username + "@" + domain());
    }

    private ContactHeader contact() throws Exception {
        // The address where this device listens, so the registrar and peers send their requests
        // here.
        return headers.createContactHeader(addresses.createAddress("sip:" + account.username + "@" + localIp + ":" + localPort));
    }

    /**
     * Each request gets its own client transaction; its answers come back through processResponse
     * or processTimeout.
     */
    private void send(Request r) throws Exception {
        provider.getNewClientTransaction(r).sendRequest();
    }

    private static String strip(String uri) {
        return uri.trim().replaceFirst("^sip:", "");
    }

    private String domain() {
        return strip(account.reg_uri).split(":")[0];
    }

    private void startStack() throws Exception {
        // One stack per run: later register, call and message tasks reuse it until stopStack
        // clears it.
        if (stack != null) return;
        // a free local port, on the address that reaches the registrar (127.0.0.1 for loopback)
        String[] hostPort = strip(account.reg_uri).split(":");
        // Connecting a UDP socket sends nothing. It only makes the system choose the local address
        // on the route to the registrar and a free port, which then go to the listening point. A
        // reg_uri without a port uses 5060.
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(new InetSocketAddress(hostPort[0],
                    hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : ListeningPoint.PORT_5060));
            localIp = s.getLocalAddress().getHostAddress();
            localPort = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "meldarix");
        stack = new SipStackImpl(p);
        addresses = new AddressFactoryImpl();
        headers = new HeaderFactoryImpl();
        messages = new MessageFactoryImpl();
        provider = stack.createSipProvider(stack.createListeningPoint(localIp, localPort, "udp"));
        // Every request, response and timeout on this listening point arrives at the process
        // methods below.
        provider.addSipListener(this);
        regCallId = provider.getNewCallId();
    }

    private void stopStack() {
        if (refresh != null) refresh.cancel(false);
        // Nulling stack and provider makes the next register, call or message build a new stack
        // with a new Call-ID.
        stack.stop();
        stack = null;
        provider = null;
        stopping = false;
    }

    /** A final answer to one of our requests; res is null when the request timed out. */
    private void answered(Request req, Response res, Dialog dialog) throws Exception {
        // A timeout is handled as a 408 answer, so a REGISTER that gets no reply marks the account
        // not registered.
        int code = res == null ? Response.REQUEST_TIMEOUT : res.getStatusCode();
        // A 401 or 407 is answered only once. The retry carries an Authorization or
        // Proxy-Authorization header, so a second challenge falls through to the branches below as
        // a failure.
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                && req.getHeader(AuthorizationHeader.NAME) == null
                && req.getHeader(ProxyAuthorizationHeader.NAME) == null) {
            send(authorize(req, res));
        } else if (req.getMethod().equals(Request.REGISTER)) {
            int expires = ((ExpiresHeader) req.getHeader(ExpiresHeader.NAME)).getExpires();
            if (expires > 0) {
                setRegistered(code == Response.OK);
                if (code == Response.OK) {
                    // Re-registers at nine tenths of the Expires this request asked for, not any
                    // value the registrar returned: 3600 seconds gives 3240. The long multiply
                    // keeps large values from overflowing an int.
                    refresh = post(() -> send(registerRequest(expires)), expires * 9L / 10);
                }
            } else if (stopping) {
                // Only the unregister sent by stop ends the stack; any other Expires 0 answer
                // leaves it running.
                stopStack();
            }
        } else if (req.getMethod().equals(Request.INVITE) && callNumber != null) {
            // Only reached while callNumber is set, so an INVITE answer that arrives after endCall
            // is ignored. A 2xx to an INVITE is acknowledged through the dialog, using the CSeq
            // number of the answered INVITE.
            if (code < 300) {
                call = dialog;
                call.sendAck(call.createAck(((CSeqHeader) res.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                callUp = System.currentTimeMillis();
                setInCall(true);
            } else {
                // A failed or timed-out call is logged as outgoing with duration 0, since callUp
                // is still 0.
                endCall(Calls.OUTGOING_TYPE);
            }
        }
    }

    /** The request again, with the digest answer to the challenge in res. */
    private Request authorize(Request req, Response res) throws Exception {
        // A 407 carries its challenge in Proxy-Authenticate and is answered with
        // Proxy-Authorization. Both are read through the WWW-Authenticate and Authorization
        // interfaces, which the proxy headers extend in JAIN SIP.
        boolean proxy = res.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
        WWWAuthenticateHeader c = (WWWAuthenticateHeader) res.getHeader(
                proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        // The clone gets the next CSeq and loses its branch, so the stack treats it as a new
        // transaction with a new branch.
        Request r = (Request) req.clone();
        ((ViaHeader) r.getHeader(ViaHeader.NAME)).removeParameter("branch");
        ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).setSeqNumber(++cseq);
        AuthorizationHeader a = proxy ? headers.createProxyAuthorizationHeader("Digest")
                : headers.createAuthorizationHeader("Digest");
        a.setUsername(account.username);
        a.setRealm(c.getRealm());
        a.setNonce(c.getNonce());
        a.setURI(r.getRequestURI());
        a.setAlgorithm("MD5");
        if (c.getOpaque() != null) a.setOpaque(c.getOpaque());
        // Follows the RFC 2617 digest layout. HA1 is built from the username, the realm and the
        // account's data column in the password position; HA2 from the method and request URI.
        // Each is hashed with Login.encryptString.
        String ha1 = Login.encryptString(account.username + ":" + c.getRealm() + ":" + account.data);
        String ha2 = Login.encryptString(r.getMethod() + ":" + r.getRequestURI());
        // Without qop the response hashes HA1:nonce:HA2. With qop the request offers "auth", a
        // fresh cnonce and a nonce count fixed at 00000001, since each challenge is answered only
        // once.
        if (c.getQop() == null) {
            a.setResponse(Login.encryptString(ha1 + ":" + c.getNonce() + ":" + ha2));
        } else {
            String cnonce = Long.toHexString(System.nanoTime());
            a.setQop("auth");
            a.setNonceCount(1);
            a.setCNonce(cnonce);
            a.setResponse(Login.encryptString(ha1 + ":" + c.getNonce() + ":00000001:" + cnonce + ":auth:" + ha2));
        }
        r.addHeader(a);
        return r;
    }

    private void request(RequestEvent e) throws Exception {
        Request req = e.getRequest();
        // SIP sends no response to an ACK, so there is nothing to do.
        if (req.getMethod().equals(Request.ACK)) return;
        // The stack may deliver a request without a server transaction; one is created so that
        // every response goes through a transaction.
        ServerTransaction t = e.getServerTransaction() != null ? e.getServerTransaction()
                : provider.getNewServerTransaction(req);
        if (req.getMethod().equals(Request.INVITE)) {
            if (callNumber != null) {
                // Any INVITE that arrives while callNumber is set gets 486 Busy Here.
                t.sendResponse(messages.createResponse(Response.BUSY_HERE, req));
                return;
            }
            // no in-call screen: an incoming call rings until the caller gives up
            Response ring = messages.createResponse(Response.RINGING, req);
            ((ToHeader) ring.getHeader(ToHeader.NAME)).setTag(Long.toHexString(System.nanoTime()));
            // The 180 carries a To tag and this device's Contact, so the caller can address the
            // call that is ringing here.
            ring.addHeader(contact());
            t.sendResponse(ring);
            // Kept so that a later CANCEL can close this INVITE with 487.
            ringing = t;
            callNumber = ((SipURI) ((FromHeader) req.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
            callStart = System.currentTimeMillis();
        } else if (req.getMethod().equals(Request.CANCEL)) {
            // The CANCEL itself gets 200, and the INVITE it cancels gets 487 Request Terminated.
            // The call is logged as missed with duration 0; with nothing ringing, only the 200 is
            // sent.
            t.sendResponse(messages.createResponse(Response.OK, req));
            if (ringing != null) {
                ringing.sendResponse(messages.createResponse(Response.REQUEST_TERMINATED, ringing.getRequest()));
                ringing = null;
                endCall(Calls.MISSED_TYPE);
            }
        } else {
            t.sendResponse(messages.createResponse(Response.OK, req));
            // call is only ever set by an answered outgoing INVITE, so a BYE logs it as an
            // outgoing call. Other requests, such as OPTIONS, just get 200.
            if (req.getMethod().equals(Request.BYE) && call != null) endCall(Calls.OUTGOING_TYPE);
            if (req.getMethod().equals(Request.MESSAGE)) received(req);
        }
    }

    private void endCall(int type) throws Exception {
        // Whole seconds from the answer, rounded down, or 0 when the call was never answered;
        // ending 65.4 s after the answer gives 65. callStart becomes the row's time.
        long duration = callUp == 0 ? 0 : (System.currentTimeMillis() - callUp) / 1000;
        CallLogsDBManager log = new CallLogsDBManager(this);
        log.open();
        log.addRow(callNumber, callStart, duration, type);
        log.close();
        setInCall(false);
        prefs.setPreferenceBooleanValue("call_ended", true);
        prefs.setPreferenceStringValue("LastCall", callNumber);
        // Clearing these frees the service for the next call. They are reset last because the log
        // row and the preferences above still read callNumber.
        callNumber = null;
        callUp = 0;
        call = null;
    }

    /** Dialerpage, Exit_app1 and Settings read the first byte of abc.txt: 1 while a call is up. */
    private void setInCall(boolean up) throws Exception {
        // MODE_PRIVATE replaces the file's contents, so it holds just this one byte.
        try (FileOutputStream out = openFileOutput("abc.txt", MODE_PRIVATE)) {
            out.write(up ? 1 : 0);
        }
        HomeSIP.call_conn_status = up;
    }

    private void setRegistered(boolean registered) {
        prefs.setPreferenceStringValue("reg_status", registered ? "Registered" : "Not Registered");
    }

    @Override
    public void processRequest(RequestEvent e) {
        // Called on the stack's own thread; the work is posted so it runs on the worker with the
        // rest of the state.
        post(() -> request(e));
    }

    @Override
    public void processResponse(ResponseEvent e) {
        ClientTransaction t = e.getClientTransaction();
        // Provisional 1xx answers are ignored; only final answers that belong to one of this
        // service's client transactions are handled.
        if (t != null && e.getResponse().getStatusCode() >= 200) post(() -> answered(t.getRequest(), e.getResponse(), e.getDialog()));
    }

    @Override
    public void processTimeout(TimeoutEvent e) {
        // Only client transactions reach answered on timeout; a server transaction that times out
        // is ignored.
        if (e.getClientTransaction() != null) post(() -> answered(e.getClientTransaction().getRequest(), null, null));
    }

    @Override
    public void processIOException(IOExceptionEvent e) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent e) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent e) {
    }
}
