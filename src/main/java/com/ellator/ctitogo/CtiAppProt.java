/*
 * Runs a line-based, HTTP-like CTI protocol over one socket's streams, in both directions.
 * ReadSocket reads request lines and hands each to ProcessCommand. That method sorts the line as a
 * GET or POST command or as an "HTTP/1.1 200 OK" answer, decodes the query and headers into
 * per-request fields, reads the body and checks the login. It then passes the command on to
 * CtiService through posted messages or its managers and writes a JSON reply. In the other
 * direction, SendActionUrl and WriteSocket send "POST /cti?..." requests on their own threads, and
 * SendPing polls resultStr, which ProcessCommand fills on the reading thread when an answer
 * arrives. Init must run before any reading or writing.
 */
package com.ellator.ctitogo;

import android.os.Message;
import android.util.Log;

import com.ellator.ctitogo.ui.main.CallItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CtiAppProt {
    public static final String APP_PROT_VERSION = "1.0.0.0";
    /**
     * The two flags are separate bits of protFlags, set with |= and tested with &, so both can be
     * set at once (value 3).
     */
    public static final int CAPF_CONNECTION_CLOSE = 1;
    public static final int CAPF_LOGIN_OK = 2;
    public static final int CTI_CMD_ANSWER = 1007;
    public static final int CTI_CMD_DEV_GET_INFO = 1011;
    public static final int CTI_CMD_DIAL = 1004;
    public static final int CTI_CMD_DIAL_PREPARE = 1005;
    public static final int CTI_CMD_DROP = 1006;
    /**
     * Shares the value 1001 with CTI_CMD_LOGIN.
     */
    public static final int CTI_CMD_FIRST = 1001;
    public static final int CTI_CMD_JOUR_GET_DATA = 1010;
    public static final int CTI_CMD_JOUR_GET_INFO = 1009;
    public static final int CTI_CMD_LOGIN = 1001;
    public static final int CTI_CMD_NULL = -1;
    public static final int CTI_CMD_PING = 1008;
    public static final int CTI_CMD_SET_ACTION_URLS = 1002;
    public static final int CTI_CMD_STOP_ACTION_URLS = 1003;
    public static final int CTI_CMD_UNDEF = 0;
    /**
     * Event ids sit in the 2000 range, apart from command ids 1001 to 1011, and GetCmdID and
     * GetCmdStr map them like commands.
     */
    public static final int CTI_EVN_APP_STATE = 2002;
    public static final int CTI_EVN_CALL_STATE = 2001;
    public static final String UPN_CALLID = "callid";
    public static final String UPN_CMD = "cmd";
    public static final String UPN_DURATION = "duration";
    public static final String UPN_INFO = "info";
    public static final String UPN_IP = "ip";
    public static final String UPN_NAME = "name";
    public static final String UPN_NUMBER = "number";
    public static final String UPN_OUTBOUND = "outbound";
    public static final String UPN_PASSWORD = "pwd";
    public static final String UPN_PORT = "port";
    public static final String UPN_RESULT = "result";
    public static final String UPN_SID = "sid";
    public static final String UPN_USERNAME = "username";
    /**
     * Indexes into the String[] pairs in upList. Each pair comes from splitting "name=value" on
     * '=', so it can have more than two entries.
     */
    public static final int UP_NAME = 0;
    public static final int UP_VALUE = 1;
    /**
     * GetUrlType returns these values, and ProcessCommand drops any line whose type is 0 or less.
     */
    public static final int URL_TYPE_ANSWER = 1;
    public static final int URL_TYPE_GET = 2;
    public static final int URL_TYPE_POST = 3;
    public static final int URL_TYPE_UNDEF = 0;
    /**
     * Written by ProcessCommand on the reading thread and by each thread that WriteSocket starts.
     */
    public BufferedWriter bufWriter = null;
    /**
     * Filled from the headers of the current request and cleared by Reset. contLen sets how many
     * chars ReadContentStr reads.
     */
    public String contType = null;
    public int contLen = 0;
    public int urlType = 0;
    public int cmdID = 0;
    /**
     * Reset leaves this field alone, so its flags last for the life of this object.
     */
    public int protFlags = 0;
    public String upPassword = null;
    public String upUsername = null;
    public String upSID = null;
    /**
     * Holds the query pairs that are not username, cmd/event, pwd or sid, in arrival order.
     */
    public ArrayList<String[]> upList = new ArrayList<>();
    /**
     * Volatile because the reading thread writes it in ProcessCommand while WaitForResult polls it
     * on the sending thread.
     */
    public volatile String resultStr = null;
    public CtiService ctiService = null;
    public BufferedReader bufReader = null;

    /**
     * If ISO-8859-1 were unsupported, bufReader would stay null, and then ReadSocket returns 0 at
     * once.
     */
    public void Init(CtiService serv, InputStream inStream, OutputStream outStream) {
        this.ctiService = serv;
        try {
            // ISO-8859-1 maps every byte to exactly one char, so reading contLen chars in
            // ReadContentStr consumes exactly Content-Length bytes. ReadContentStr then decodes
            // the body's bytes as UTF-8.
            this.bufReader = new BufferedReader(new InputStreamReader(inStream, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            Log.v("#CtiSrv", "InputStreamReader -> UnsupportedEncodingException");
            e.printStackTrace();
        }
        this.bufWriter = new BufferedWriter(new OutputStreamWriter(outStream));
    }

    /**
     * Example: params "cmd=ping" with no content gives "POST /cti?cmd=ping\r\n\r\n".
     */
    public String BuildActionUrl(String params, String contentStr, String contType) {
        String urlStr = String.format("POST /cti?%s\r\n", params);
        return BuildHttpHeader(urlStr, contentStr, contType);
    }

    /**
     * Example: content {"result":"OK"} (15 UTF-8 bytes) gives urlStr + "Content-Type:
     * application/json\r\nContent-Length: 15\r\n\r\n" + content. Content-Length counts UTF-8
     * bytes, not chars.
     */
    public String BuildHttpHeader(String urlStr, String contentStr, String contType) {
        if (urlStr == null) {
            urlStr = "";
        }
        byte[] buffer = null;
        if (contentStr != null) {
            buffer = contentStr.getBytes(StandardCharsets.UTF_8);
        }
        int contLen = buffer != null ? buffer.length : 0;
        // Covers null and empty content alike: only the blank line that ends the header is added.
        if (contLen <= 0) {
            return urlStr + "\r\n";
        }
        String finalStr = urlStr + String.format("Content-Type: %s\r\n", contType != null ? contType : "application/json");
        finalStr += String.format("Content-Length: %d\r\n", contLen);
        return finalStr + "\r\n" + contentStr;
    }

    /**
     * Clears only per-request state; protFlags and resultStr survive, so login state and a pending
     * answer carry over to the next request.
     */
    public void Reset() {
        this.contType = null;
        this.contLen = 0;
        this.urlType = URL_TYPE_UNDEF;
        this.cmdID = CTI_CMD_UNDEF;
        this.upPassword = null;
        this.upUsername = null;
        this.upSID = null;
        this.upList.clear();
    }

    /**
     * Inverse of GetCmdStr for every name listed.
     */
    public static int GetCmdID(String cmdStr) {
        if (cmdStr == null) {
            return CTI_CMD_NULL;
        }
        // Values of both "cmd" and "event" pass through here, so event names map to the CTI_EVN_
        // ids. Unknown names give CTI_CMD_UNDEF.
        switch (cmdStr) {
            case "setActionUrls":
                return CTI_CMD_SET_ACTION_URLS;
            case "answer":
                return CTI_CMD_ANSWER;
            case "dialPrepare":
                return CTI_CMD_DIAL_PREPARE;
            case "callState":
                return CTI_EVN_CALL_STATE;
            case "stopActionUrls":
                return CTI_CMD_STOP_ACTION_URLS;
            case "jourGetData":
                return CTI_CMD_JOUR_GET_DATA;
            case "jourGetInfo":
                return CTI_CMD_JOUR_GET_INFO;
            case "dial":
                return CTI_CMD_DIAL;
            case "drop":
                return CTI_CMD_DROP;
            case "ping":
                return CTI_CMD_PING;
            case "login":
                return CTI_CMD_LOGIN;
            case "devGetInfo":
                return CTI_CMD_DEV_GET_INFO;
            case "appState":
                return CTI_EVN_APP_STATE;
            default:
                return CTI_CMD_UNDEF;
        }
    }

    /**
     * Prefix match only; "GET /cti" without '?' and any status line other than 200 OK give
     * URL_TYPE_UNDEF.
     */
    public static int GetUrlType(String cmdStr) {
        if (cmdStr == null) {
            return URL_TYPE_UNDEF;
        }
        if (cmdStr.startsWith("GET /cti?")) {
            return URL_TYPE_GET;
        }
        if (cmdStr.startsWith("POST /cti?")) {
            return URL_TYPE_POST;
        }
        if (cmdStr.startsWith("HTTP/1.1 200 OK")) {
            return URL_TYPE_ANSWER;
        }
        return URL_TYPE_UNDEF;
    }

    /**
     * Returns the value of the first pair with that name, so later duplicates are ignored; null
     * when absent.
     */
    public String GetUrlParamVal(String name) {
        if (this.upList == null) {
            return null;
        }
        for (String[] urlParam : this.upList) {
            if (urlParam[UP_NAME].equals(name)) {
                return urlParam[UP_VALUE];
            }
        }
        return null;
    }

    /**
     * A missing name gives 0, and a present value is converted by AppUtil.StrToLong with 0 as its
     * default.
     */
    public long GetUrlParamLong(String name) {
        if (this.upList == null) {
            return 0L;
        }
        for (String[] urlParam : this.upList) {
            if (urlParam[UP_NAME].equals(name)) {
                return AppUtil.StrToLong(urlParam[UP_VALUE], 0);
            }
        }
        return 0L;
    }

    /**
     * Needs ": " (colon then space): "Content-Length: 42" gives "42", while "Content-Length:42"
     * gives null. lineStr must not be null.
     */
    public static String GetHttpParamStr(String lineStr) {
        int pos1 = lineStr.indexOf(": ");
        if (pos1 < 0) {
            return null;
        }
        return lineStr.substring(pos1 + 2);
    }

    public static int GetHttpParamInt(String lineStr, int defVal) {
        return AppUtil.StrToInt(GetHttpParamStr(lineStr), defVal);
    }

    /**
     * Example: "GET /cti?cmd=ping&sid=x HTTP/1.1" gives arr[1] "/cti?cmd=ping&sid=x" and returns
     * "cmd=ping&sid=x". No '?', two '?', or a double space after the method all give null.
     */
    public String GetUrlParams(String lineStr) {
        String[] arr = lineStr.split("[ ]");
        if (arr.length < 2) {
            return null;
        }
        String[] arr2 = arr[1].split("[?]");
        if (arr2.length == 2) {
            return arr2[1];
        }
        return null;
    }

    /**
     * Prefixes are case-sensitive, and other headers are ignored. A Content-Length that fails to
     * parse becomes 0, so no body is read.
     */
    public void DecodeHeaderParams(String lineStr) {
        if (lineStr.startsWith("Content-Type:")) {
            this.contType = GetHttpParamStr(lineStr);
        }
        if (lineStr.startsWith("Content-Length:")) {
            this.contLen = GetHttpParamInt(lineStr, 0);
        }
    }

    /**
     * Returns the number of '&' pieces, not the number accepted. Example:
     * "cmd=dial&number=123&x&foo=" returns 4, sets cmdID to 1004 and adds only [number,123]; "x"
     * and "foo=" have no value after splitting and are dropped. A string of only '&' returns 0.
     */
    public int DecodeUrlParams(String paramsStr) {
        if (paramsStr == null || paramsStr.isEmpty()) {
            return 0;
        }
        // the parameters carry the login password, so only their size is logged
        Log.d("#CtiSrv", "DecodeUrlParams paramStr length=" + paramsStr.length());
        String[] arr = paramsStr.split("[&]");
        for (int i = 0; i < arr.length; i++) {
            // A piece without '=', or with a malformed percent escape, is dropped. A literal '='
            // inside a value must be percent-encoded, or only the text up to the next '=' is kept:
            // "a=b=c" yields "b".
            String[] upP = arr[i].split("[=]");
            if (upP.length >= 2) {
                try {
                    upP[UP_VALUE] = URLDecoder.decode(upP[UP_VALUE], "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    continue;
                }
                switch (upP[UP_NAME]) {
                    case UPN_USERNAME:
                        this.upUsername = upP[UP_VALUE];
                        continue;
                    case UPN_CMD:
                    case "event":
                        this.cmdID = GetCmdID(upP[UP_VALUE]);
                        continue;
                    case UPN_PASSWORD:
                        this.upPassword = upP[UP_VALUE];
                        continue;
                    case UPN_SID:
                        this.upSID = upP[UP_VALUE];
                        continue;
                    default:
                        this.upList.add(upP);
                        continue;
                }
            }
        }
        // upList never holds pwd or sid, so these values are kept out of the log.
        for (String[] upP : this.upList) {
            Log.d("#CtiSrv", "UrlParam Name=" + upP[UP_NAME] + "; Value=" + upP[UP_VALUE]);
        }
        return arr.length;
    }

    public String CheckProtVersion(String verStr) {
        return null;
    }

    /**
     * Returns an error text or null. A present SID is the only thing checked against
     * CtiService.sessionID, and password and username are then ignored. Without one, the password
     * is checked before the username, and both must equal the service's values.
     */
    public String CheckLogin() {
        String sid = this.upSID;
        if (sid != null) {
            if (!sid.equals(CtiService.sessionID)) {
                return "SID Error";
            }
            return null;
        }
        String pwd = this.upPassword;
        if (pwd == null || !pwd.equals(this.ctiService.serverPassword)) {
            return "Passord Error";
        }
        String user = this.upUsername;
        if (user == null || !user.equals(this.ctiService.serverUsername)) {
            return "Username Error";
        }
        return null;
    }

    /**
     * With a reader present, a contLen of zero or less returns null. read may return fewer chars
     * than asked, so the loop keeps reading up to contLen in chunks of at most 8192. It stops
     * early at end of stream and returns what it got, or null if nothing.
     */
    public String ReadContentStr() throws IOException {
        if (this.contLen <= 0 && this.bufReader != null) {
            return null;
        }
        char[] cbuf = new char[Math.min(this.contLen, 8192)];
        StringBuilder sb = new StringBuilder();
        int remaining = this.contLen;
        while (remaining > 0) {
            int n = this.bufReader.read(cbuf, 0, Math.min(remaining, cbuf.length));
            if (n <= 0) {
                break;
            }
            sb.append(cbuf, 0, n);
            remaining -= n;
        }
        if (sb.length() == 0) {
            return null;
        }
        return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    // busy-waits until an answer has been stored in resultStr or the timeout elapses
    public String WaitForResult(long tmout) {
        String res;
        // Time is in milliseconds. Because of the do-while, a tmout of zero or less still checks
        // once.
        long timeStart = System.currentTimeMillis();
        do {
            res = this.resultStr;
            if (res != null) {
                break;
            }
        } while (System.currentTimeMillis() - timeStart < tmout);
        // Reads the field again, so an answer stored just after the loop ends is still returned.
        return this.resultStr;
    }

    /**
     * Returns 0 for an ignored or bad line or a read error, -1 when the connection must close, and
     * 1 otherwise. ReadSocket keeps reading while the result is 0 or more.
     */
    public int ProcessCommand(String cmdStr) {
        // Clears the previous request's fields first, so none of its values carry over.
        Reset();
        if (cmdStr == null || cmdStr.isEmpty()) {
            return 0;
        }
        int type = GetUrlType(cmdStr);
        this.urlType = type;
        if (type <= 0) {
            return 0;
        }
        // Answer lines carry no query, so only commands decode parameters.
        if (type != URL_TYPE_ANSWER) {
            String urlParamStr = GetUrlParams(cmdStr);
            if (urlParamStr == null) {
                return 0;
            }
            if (DecodeUrlParams(urlParamStr) < 1) {
                return 0;
            }
        }
        // Reads header lines up to the blank line. readLine strips the line ending, so "\r\n"
        // arrives as an empty string, and end of stream also ends the loop.
        while (true) {
            try {
                if (this.bufReader == null) {
                    break;
                }
                String lineStr = this.bufReader.readLine();
                Log.v("#CtiSrv", "ProcessCommand lineStr=" + lineStr);
                if (lineStr == null || lineStr.isEmpty()) {
                    break;
                }
                DecodeHeaderParams(lineStr);
            } catch (IOException e) {
                Log.d("#CtiSrv", "ProcessCommand readLine Exception2");
                return 0;
            }
        }
        Log.d("#CtiSrv", "ProcessCommand readLine End");
        try {
            String contStr = ReadContentStr();
            Log.v("#CtiSrv", "ProcessCommand contStr=" + contStr);
            // An answer's body goes to resultStr for WaitForResult, and no reply is written for
            // it.
            if (this.urlType == URL_TYPE_ANSWER) {
                this.resultStr = contStr;
            } else {
                JSONObject repJson = new JSONObject();
                // CAPF_LOGIN_OK persists across requests because Reset leaves protFlags alone.
                // Once one request passes CheckLogin, later requests on this connection skip the
                // check.
                if ((this.protFlags & CAPF_LOGIN_OK) == 0) {
                    String loginRes = CheckLogin();
                    if (loginRes != null) {
                        // CAPF_CONNECTION_CLOSE makes ProcessCommand return -1 after the error
                        // reply is written, which ends the ReadSocket loop.
                        this.protFlags |= CAPF_CONNECTION_CLOSE;
                        repJson.put(UPN_RESULT, "Error");
                        repJson.put(UPN_INFO, loginRes);
                    } else {
                        this.protFlags |= CAPF_LOGIN_OK;
                    }
                }
                if ((this.protFlags & CAPF_LOGIN_OK) != 0) {
                    // Turns dial into dialPrepare when that preference is false; with no stored
                    // value the default true keeps dial.
                    if (this.cmdID == CTI_CMD_DIAL && !this.ctiService.prefs.getBoolean("pref_key_call_direct_dial", true)) {
                        this.cmdID = CTI_CMD_DIAL_PREPARE;
                    }
                    int cmd = this.cmdID;
                    // Reached only after a login has passed. A request that fails CheckLogin gets
                    // the error reply without its command being run.
                    if (cmd == CTI_CMD_UNDEF) {
                        repJson.put(UPN_RESULT, "Error");
                        repJson.put(UPN_INFO, "Command unknown");
                    } else if (cmd == CTI_CMD_LOGIN) {
                        String protVer = GetUrlParamVal("protVersion");
                        CheckProtVersion(protVer);
                        repJson.put(UPN_RESULT, "OK");
                        repJson.put("protVersion", APP_PROT_VERSION);
                    } else {
                        // Other ids, such as setActionUrls, stopActionUrls and the event ids, fall
                        // to default, and the reply body is then "{}".
                        switch (cmd) {
                            case CTI_CMD_DIAL:
                                CallItem dialItem = new CallItem();
                                // The same id goes into the posted item and into the reply, so the
                                // caller can name this call in a later drop or answer.
                                dialItem.callID = String.valueOf(AppUtil.GetCurrTime());
                                dialItem.number = GetUrlParamVal(UPN_NUMBER);
                                dialItem.name = GetUrlParamVal(UPN_NAME);
                                // The JSON body is applied after the number and name from the
                                // query.
                                dialItem.InitByJsonStr(contStr);
                                // The arguments are what=MSG_CTI_URL_CMD, arg1=the command id and
                                // obj=the item. The reply says OK as soon as the message is
                                // posted, without waiting for the service to handle it.
                                this.ctiService.PostMessage(Message.obtain(null, CtiService.MSG_CTI_URL_CMD, this.cmdID, 0, dialItem));
                                repJson.put(UPN_RESULT, "OK");
                                repJson.put(UPN_CALLID, dialItem.callID);
                                break;
                            case CTI_CMD_DIAL_PREPARE:
                                CallItem prepareItem = new CallItem();
                                prepareItem.number = GetUrlParamVal(UPN_NUMBER);
                                prepareItem.name = GetUrlParamVal(UPN_NAME);
                                prepareItem.InitByJsonStr(contStr);
                                this.ctiService.PostMessage(Message.obtain(null, CtiService.MSG_CTI_URL_CMD, this.cmdID, 0, prepareItem));
                                repJson.put(UPN_RESULT, "OK");
                                break;
                            case CTI_CMD_DROP:
                            case CTI_CMD_ANSWER:
                                String callID = GetUrlParamVal(UPN_CALLID);
                                CallItem callItem = this.ctiService.callMgr.GetCallBycallID(callID);
                                this.ctiService.PostMessage(Message.obtain(null, CtiService.MSG_CTI_URL_CMD, this.cmdID, 0, callItem));
                                repJson.put(UPN_RESULT, "OK");
                                break;
                            case CTI_CMD_JOUR_GET_INFO:
                                String reqID = GetUrlParamVal("reqID");
                                long offline = GetUrlParamLong("offline");
                                // from and to are multiplied by 1000, so from=5 becomes 5000.
                                // Missing parameters become 0, and the second argument is false
                                // here but true for jourGetData.
                                this.ctiService.jourMgr.GetJourInfoThr(reqID, false, offline != 0, GetUrlParamLong("from") * 1000, GetUrlParamLong("to") * 1000, (int) GetUrlParamLong("count"));
                                repJson.put(UPN_RESULT, "OK");
                                break;
                            case CTI_CMD_JOUR_GET_DATA:
                                String dataReqID = GetUrlParamVal("reqID");
                                long dataOffline = GetUrlParamLong("offline");
                                this.ctiService.jourMgr.GetJourInfoThr(dataReqID, true, dataOffline != 0, GetUrlParamLong("from") * 1000, GetUrlParamLong("to") * 1000, (int) GetUrlParamLong("count"));
                                repJson.put(UPN_RESULT, "OK");
                                break;
                            case CTI_CMD_PING:
                                repJson.put(UPN_RESULT, "OK");
                                repJson.put(UPN_INFO, "Pong");
                                break;
                            case CTI_CMD_DEV_GET_INFO:
                                JSONObject devInfoJson = this.ctiService.callMgr.GetDevInfoJSON();
                                repJson.put(UPN_RESULT, "OK");
                                repJson.put("devInfo", devInfoJson);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The status line is always 200 OK; success or failure is carried in the JSON
                // "result" field.
                String repStr = BuildHttpHeader("HTTP/1.1 200 OK\r\n", repJson.toString(), null);
                if (this.bufWriter != null) {
                    this.bufWriter.write(repStr);
                    this.bufWriter.flush();
                    Log.d("#CtiSrv", "WriteResult >" + repStr + "<");
                }
            }
        } catch (IOException e2) {
            Log.d("#CtiSrv", "ProcessCommand readLine Exception3");
            return 0;
        } catch (JSONException e3) {
        }
        if ((this.protFlags & CAPF_CONNECTION_CLOSE) != 0) {
            return -1;
        }
        return 1;
    }

    /**
     * Blocks in readLine for each request line and throws its IOException. Returns -1 at end of
     * stream or after a failed login, and 0 only if bufReader is null.
     */
    public int ReadSocket() throws IOException {
        int res = 0;
        do {
            if (this.bufReader == null) {
                return res;
            }
            String readStr = this.bufReader.readLine();
            if (readStr == null) {
                return -1;
            }
            // the query part may carry the login password and is not logged
            int queryPos = readStr.indexOf('?');
            Log.v("#CtiSrv", "ReadCmd=" + (queryPos < 0 ? readStr : readStr.substring(0, queryPos)));
            res = ProcessCommand(readStr);
        } while (res >= 0);
        return res;
    }

    public void SendActionUrl(String params, String contentStr, String contType) {
        String urlStr = BuildActionUrl(params, contentStr, contType);
        WriteSocket(urlStr);
    }

    /**
     * Returns before the text is written: each call starts a new thread, and a write failure there
     * is only logged.
     */
    public void WriteSocket(String writeStr) {
        if (this.bufWriter == null) {
            Log.v("#CtiSrv", "WriteSocket bufWriter == null");
            return;
        }
        Log.v("#CtiSrv", "WriteSocket >" + writeStr + "<");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CtiAppProt.this.bufWriter.write(writeStr);
                    CtiAppProt.this.bufWriter.flush();
                } catch (IOException e) {
                    Log.v("#CtiSrv", "WriteSocket IOException");
                }
            }
        }).start();
    }

    /**
     * Clears resultStr first so an earlier answer is not taken for this one. It succeeds only if
     * the peer answers with a body containing "Pong", the same text ProcessCommand puts in its own
     * ping reply. The answer is stored only by ProcessCommand, so ReadSocket must be running on
     * another thread or the wait times out.
     */
    public boolean SendPing(int serverWaitTime) {
        this.resultStr = null;
        SendActionUrl(UPN_CMD + '=' + GetCmdStr(CTI_CMD_PING), null, null);
        String resStr = WaitForResult(serverWaitTime);
        // Keeps the answer (or null after a timeout) in the field after the wait.
        this.resultStr = resStr;
        Log.v("#CtiSrv", "SendPing Wait -> resultStr=" + resStr);
        return resStr != null && resStr.contains("Pong");
    }

    /**
     * Waits at most 1000 ms for the ping answer.
     */
    public boolean CheckConnection() {
        return SendPing(1000);
    }

    /**
     * Inverse of GetCmdID; unknown ids give null.
     */
    public static String GetCmdStr(int cmdID) {
        switch (cmdID) {
            case CTI_CMD_LOGIN:
                return "login";
            case CTI_CMD_SET_ACTION_URLS:
                return "setActionUrls";
            case CTI_CMD_STOP_ACTION_URLS:
                return "stopActionUrls";
            case CTI_CMD_DIAL:
                return "dial";
            case CTI_CMD_DIAL_PREPARE:
                return "dialPrepare";
            case CTI_CMD_DROP:
                return "drop";
            case CTI_CMD_ANSWER:
                return "answer";
            case CTI_CMD_PING:
                return "ping";
            case CTI_CMD_JOUR_GET_INFO:
                return "jourGetInfo";
            case CTI_CMD_JOUR_GET_DATA:
                return "jourGetData";
            case CTI_CMD_DEV_GET_INFO:
                return "devGetInfo";
            case CTI_EVN_CALL_STATE:
                return "callState";
            case CTI_EVN_APP_STATE:
                return "appState";
            default:
                return null;
        }
    }
}
