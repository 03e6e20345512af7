package org.cyberix.softwlc.notification.stub;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stand-in for the SMTP server of the notification gateway: GreenMail on 127.0.0.1 with SMTP and
 * IMAP. Arguments: [smtpPort [imapPort [login password]]], defaults 2525, 2143, ngw@localhost,
 * secret; port 0 takes a free one. Each recipient's mailbox is read over IMAP with the recipient
 * address as login and password. Prints "SMTP <port> IMAP <port>" once ready.
 */
public final class SmtpStub {

    public static void main(String[] args) throws InterruptedException {
        int smtpPort = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
        int imapPort = args.length > 1 ? Integer.parseInt(args[1]) : 2143;
        String login = args.length > 2 ? args[2] : "ngw@localhost";
        String password = args.length > 3 ? args[3] : "secret";

        GreenMail mail = new GreenMail(new ServerSetup[]{
                new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        mail.start();
        mail.setUser(login, login, password);
        System.out.println("SMTP " + mail.getSmtp().getPort() + " IMAP " + mail.getImap().getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(mail::stop));
        Thread.currentThread().join();
    }

    private SmtpStub() {
    }
}
