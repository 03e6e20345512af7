/*
 * HTTP client for the smsc.ru API. sendSms and getBalance build a query string for sendCommand,
 * which adds the login, the URL-encoded password and the charset, requests the named script,
 * retries on an empty answer and splits the text reply on commas. readUrlContent performs each
 * request and switches from GET to POST for long URLs. It returns an empty string on any I/O
 * failure, which is what triggers the retries. The four connection settings are fixed at
 * construction and shared by all calls.
 */
package org.cyberix.softwlc.notification.service.sms.http.smsc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import lombok.extern.slf4j.Slf4j;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;

@Slf4j
public class Smsc {

    private final String login;
    private final String password;
    private final String charset;
    private final String protocol;

    /**
     * Applied to every connection: 10 seconds to connect, 30 seconds to read.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    public Smsc(String login, String password, String charset, String protocol) {
        this.login = login;
        this.password = password;
        this.charset = charset;
        this.protocol = protocol;
    }

    /**
     * format – тип сообщения:
     * 0 – обычное
     * 1 – флэш-сообщение
     * 2 – wap-push
     * 3 – hlr-запрос
     * 4 – bin
     * 5 – bin-hex
     * 6 – ping-sms
     */
    public String[] sendSms(String phones, String message, boolean useTranslit, String time, long id, int format, String sender, String query) throws NgwException {
        // Indexed by format, so format must lie in 0..6; zero or a negative value adds no flag,
        // and format 1, for example, appends "&flash=1".
        String[] formats = {"", "flash=1", "push=1", "hlr=1", "bin=1", "bin=2", "ping=1"};
        try {
            String translit = useTranslit ? "1" : "0";
            // Phones, text, sender and time are URL-encoded in the configured charset, but query
            // is appended verbatim; sender, time and query are added only when non-empty.
            String arg = "cost=3&phones=" + URLEncoder.encode(phones, charset) + "&mes=" +
                    URLEncoder.encode(message, charset) + "&translit=" + translit + "&id=" + id + (format > 0 ? "&" + formats[format] : "") +
                    (sender.isEmpty() ? "" : "&sender=" + URLEncoder.encode(sender, charset)) +
                    (time.isEmpty() ? "" : "&time=" + URLEncoder.encode(time, charset)) +
                    (query.isEmpty() ? "" : "&" + query);
            log.debug("Arg string: {}", arg);
            return sendCommand("send", arg);
        } catch (UnsupportedEncodingException e) {

            String errText = "Error with sms text encoding";
            log.error(errText);
            throw new NgwException(StatusCode.FAILED, e, errText);
        }
    }

    public String getBalance() throws NgwException {
        String[] reply;
        try {
            reply = sendCommand("balance", "");
        } catch (NgwException e) {
            log.error("Can't get balance", e);
            throw new NgwException(StatusCode.SYSTEM_ERROR, e, "Failed to get balance. ");
        }
        // A two-field reply yields an empty balance; any other reply returns its first field.
        return reply.length == 2 ? "" : reply[0];
    }

    private String[] sendCommand(String cmd, String arg) throws NgwException {
        // Only the exact string "https" selects TLS; any other value, including "HTTPS", uses
        // plain http.
        boolean secured = protocol.equals("https");
        String ret;
        try {
            String encodedPassword = URLEncoder.encode(password, charset);
            // charset is inserted as is, while login and password are encoded with it; an empty
            // arg leaves the URL ending in "&".
            String url = (secured ? "https" : "http") + "://smsc.ru/sys/" + cmd + ".php?login=" +
                    URLEncoder.encode(login, charset) + "&psw=" +
                    encodedPassword + "&fmt=1" + "&charset=" + charset + "&" + arg;
            // the password is masked so that it does not end up in the log
            log.debug("url {}", url.replace("&psw=" + encodedPassword, "&psw=***"));

            // up to three attempts, the last one through the backup host
            int i = 0;
            // Because readUrlContent turns an I/O error into "", a failed request counts as an
            // empty answer; attempts are two seconds apart and stop at the first non-empty reply.
            do {
                if (i > 0)
                    Thread.sleep(2000);
                if (i == 2) {
                    url = url.replace("://smsc.ru/", "://www2.smsc.ru/");
                    log.debug("url {}", url.replace("&psw=" + encodedPassword, "&psw=***"));
                }
                ret = readUrlContent(url);
            } while (ret.isEmpty() && ++i < 3);
        } catch (UnsupportedEncodingException e) {
            String errText = "Error with sms text encoding";
            log.error(errText);
            throw new NgwException(StatusCode.FAILED, e, errText);
        } catch (InterruptedException e) {

            String errText = "Sending was interrupted.";
            log.error(errText);
            throw new NgwException(StatusCode.SYSTEM_ERROR, e, errText);//TODO: возможно надо поменять статус ошибки
        }
        // After three empty answers ret is "", and split returns a single empty element.
        return ret.split(",");
    }

    private static URLConnection openConnection(String url) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        return conn;
    }

    private String readUrlContent(String url) {
        String realUrl = url;
        String line = "";
        // URLs longer than 2000 characters go as POST: the text after the first '?' becomes the
        // body, written in the configured charset, since setDoOutput makes the connection send a
        // request body.
        boolean isPost = url.length() > 2000;
        InputStream is = null;

        try {
            if (isPost) {
                String[] param = url.split("\\?", 2);
                realUrl = param[0];
                URLConnection conn = openConnection(realUrl);
                conn.setDoOutput(true);
                OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream(), charset);
                os.write(param[1]);
                os.flush();
                os.close();
                is = conn.getInputStream();
            } else {
                is = openConnection(realUrl).getInputStream();
            }

            try (InputStreamReader reader = new InputStreamReader(is, charset)) {
                int ch;
                StringBuilder buf = new StringBuilder();
                while ((ch = reader.read()) != -1)
                    buf.append((char) ch);
                line = buf.toString();
            }
        } catch (IOException e) {
            // The error is logged and not rethrown, so line stays "" and sendCommand retries.
            log.error("error", e);
        } finally {

            try {
                if (is != null) is.close();
            } catch (IOException e) {
                log.error("error", e);
            }
        }
        return line;
    }


}
