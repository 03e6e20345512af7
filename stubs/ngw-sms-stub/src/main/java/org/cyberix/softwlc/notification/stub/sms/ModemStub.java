package org.cyberix.softwlc.notification.stub.sms;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the GSM modem on the gateway's serial port (serial_port.conf). socat (Debian
 * package socat) joins two pseudo-terminals: {@code <dir>/ngw}, the gateway's device.port, and
 * {@code <dir>/modem}, on which this class answers AT commands as a modem does: AT, AT+CMGF=0|1,
 * and AT+CMGS, which prompts "> " and takes the message up to Ctrl+Z, in text mode (the number
 * as its argument) or in PDU mode (an SMS-SUBMIT PDU with 8-bit or UCS2 user data, its length as
 * the argument), then answers "+CMGS: &lt;ref&gt;" and OK, or "+CMS ERROR: &lt;n&gt;". Argument:
 * &lt;dir&gt;; it prints "MODEM &lt;dir&gt;/ngw".
 */
public final class ModemStub implements Closeable {
    private static final char CTRL_Z = 26;

    private final Process socat;
    private final InputStream in;
    private final OutputStream out;
    private final List<Sms> received = new CopyOnWriteArrayList<>();
    private final StringBuilder buffer = new StringBuilder();
    private int mode;
    private String cmgs;
    private int reference;

    public ModemStub(Path dir) throws IOException, InterruptedException {
        Path modem = dir.resolve("modem");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + modem, "pty,raw,echo=0,link=" + dir.resolve("ngw"))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !(Files.exists(modem) && Files.exists(dir.resolve("ngw"))); i++) {
            Thread.sleep(50);
        }
        in = new FileInputStream(modem.toFile());
        out = new FileOutputStream(modem.toFile());
        Thread reader = new Thread(this::serve, "modem-stub");
        reader.setDaemon(true);
        reader.start();
    }

    public List<Sms> received() {
        return received;
    }

    private void serve() {
        byte[] bytes = new byte[1024];
        try {
            for (int n = in.read(bytes); n > 0; n = in.read(bytes)) {
                // Bytes are kept one char each; text-mode bodies are turned back into UTF-8 below.
                buffer.append(new String(bytes, 0, n, StandardCharsets.ISO_8859_1));
                for (String reply = next(); reply != null; reply = next()) {
                    Thread.sleep(50);
                    out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
        } catch (Exception e) {
            // the pseudo-terminal was closed
        }
    }

    /**
     * Takes one complete command or message body from the buffer and returns the reply, or null
     * while the buffer holds none.
     */
    private String next() {
        int end = buffer.indexOf(cmgs != null ? String.valueOf(CTRL_Z) : "\r");
        if (end < 0) {
            return null;
        }
        String input = buffer.substring(0, end).trim();
        buffer.delete(0, end + 1);
        if (cmgs != null) {
            String argument = cmgs;
            cmgs = null;
            return message(argument, input);
        }
        if (input.equals("AT")) {
            return "\r\nOK\r\n";
        }
        if (input.matches("AT\\+CMGF=[01]")) {
            mode = input.charAt(8) - '0';
            return "\r\nOK\r\n";
        }
        if (input.startsWith("AT+CMGS=")) {
            cmgs = input.substring(8).replace("\"", "");
            return "\r\n> ";
        }
        return "\r\nERROR\r\n";
    }

    private String message(String argument, String body) {
        String phone;
        String text;
        if (mode == 1) {
            phone = argument;
            text = new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        } else {
            try {
                int smscLength = Integer.parseInt(body.substring(0, 2), 16);
                int i = 2 + 2 * smscLength;
                if (Integer.parseInt(argument) != body.length() / 2 - 1 - smscLength) {
                    return "\r\n+CMS ERROR: 304\r\n";
                }
                int first = Integer.parseInt(body.substring(i, i + 2), 16);
                i += 4;
                int digits = Integer.parseInt(body.substring(i, i + 2), 16);
                String type = body.substring(i + 2, i + 4);
                i += 4;
                StringBuilder number = new StringBuilder(type.equals("91") ? "+" : "");
                for (int d = 0; d < digits; d++) {
                    number.append(body.charAt(i + (d ^ 1)));
                }
                phone = number.toString();
                i += digits + digits % 2 + 2;
                int dcs = Integer.parseInt(body.substring(i, i + 2), 16);
                int validity = (first >> 3) & 3;
                i += 2 + (validity == 2 ? 2 : validity != 0 ? 14 : 0);
                int length = Integer.parseInt(body.substring(i, i + 2), 16);
                byte[] data = new byte[length];
                for (int b = 0; b < length; b++) {
                    data[b] = (byte) Integer.parseInt(body.substring(i + 2 + 2 * b, i + 4 + 2 * b), 16);
                }
                if ((dcs & 0x0C) == 0x08) {
                    text = new String(data, StandardCharsets.UTF_16BE);
                } else if ((dcs & 0x0C) == 0x04) {
                    text = new String(data, StandardCharsets.ISO_8859_1);
                } else {
                    return "\r\n+CMS ERROR: 303\r\n";
                }
            } catch (RuntimeException e) {
                return "\r\n+CMS ERROR: 304\r\n";
            }
        }
        received.add(new Sms("modem", phone, text));
        System.out.println("SMS modem " + phone + " " + text);
        return "\r\n+CMGS: " + (++reference % 256) + "\r\n\r\nOK\r\n";
    }

    @Override
    public void close() throws IOException {
        socat.destroy();
        in.close();
        out.close();
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "/tmp/ngw-modem");
        Files.createDirectories(dir);
        new ModemStub(dir);
        System.out.println("MODEM " + dir.resolve("ngw"));
        Thread.currentThread().join();
    }
}
