/*
 * Starts a GreenMail SMTP server on a free port before each test, points the global config's SMTP
 * port at it, and restores the previous value afterwards. Each test posts one mailOrders operation
 * to IDACall and asserts status 0. It then reads GreenMail's received messages to check the
 * subject, sender, recipients and body rendered from the binding's mail definition. Fetches go to
 * MailOrdersDMI, which answers orders 1 and 2, or only the one whose id the criteria name.
 */
package com.belvenix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.EmbeddedWebApp.Response;
import com.belvenix.base.Config;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.URLEncoder;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Mail definitions on the operationBindings of the test DataSource mailOrders, sent to GreenMail. */
public class MailOrdersTest {

    private static final String PORT = "mail.system.mail.smtp.port";

    private GreenMail greenMail;
    private String savedPort;

    @Before
    public void startMailServer() {
        // Port 0 lets the system pick a free port. The actual port is read back after start.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        // Saved before being overwritten, so stopMailServer can put the previous value back.
        savedPort = Config.getGlobal().getString(PORT);
        // Set only after start, because the chosen port is not known until then.
        Config.getGlobal().put(PORT, String.valueOf(greenMail.getSmtp().getPort()));
    }

    @After
    public void stopMailServer() {
        // Restores the config first, so it is reset even though the server is stopped afterwards.
        Config.getGlobal().put(PORT, savedPort);
        greenMail.stop();
    }

    /** Posts one operation of mailOrders to IDACall; <code>data</code> is its values or criteria. */
    private static void call(String operationType, String operationId, String data) throws Exception {
        String transaction = "{\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\"," +
            "\"operation\":\"" + operationId + "\",\"operationConfig\":{\"dataSource\":\"mailOrders\"," +
            "\"operationType\":\"" + operationType + "\"}," + data + "}]}";
        Response response = EmbeddedWebApp.post("/isomorphic/IDACall?isc_rpc=1&isc_xhr=1",
            "_transaction=" + URLEncoder.encode(transaction, "UTF-8"),
            "Content-Type", "application/x-www-form-urlencoded");
        // Checks the raw text for status 0, with the whole response as the failure message.
        assertTrue(response.text(), response.text().contains("\"status\":0"));
    }

    @Test
    public void addSendsMessageRenderedFromRecord() throws Exception {
        call("add", "mailOrders_add", "\"values\":{\"id\":7,\"customer\":\"Ann\",\"email\":\"ann@example.com\"}");

        // Waits for three deliveries: one for the To address and one for each of the two Cc
        // addresses.
        assertTrue(greenMail.waitForIncomingEmail(5000, 3));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("Order 7 received", message.getSubject());
        assertEquals("shop@example.com", message.getFrom()[0].toString());
        assertEquals("ann@example.com", message.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals(2, message.getRecipients(Message.RecipientType.CC).length);
        assertEquals("Dear Ann, order 7 is on its way.", GreenMailUtil.getBody(message).trim());
    }

    @Test
    public void addRendersBodyFromTemplateFile() throws Exception {
        // This binding reads its body template from a file, and the values fill it in as "Invoice
        // for Bob: order 8.".
        call("add", "mailOrders_fromFile", "\"values\":{\"id\":8,\"customer\":\"Bob\",\"email\":\"bob@example.com\"}");

        // Only one recipient, so a single delivery is awaited.
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("Invoice 8", message.getSubject());
        assertEquals("Invoice for Bob: order 8.", GreenMailUtil.getBody(message).trim());
    }

    @Test
    public void listWithMultipleFalseSendsOnlyFirstRecordAndMessageTemplateWins() throws Exception {
        // Empty criteria make MailOrdersDMI answer both orders, yet only customer 1 gets mail.
        call("fetch", "mailOrders_fetch", "\"criteria\":{}");

        MimeMessage[] messages = greenMail.getReceivedMessages();
        assertEquals(1, messages.length);
        assertEquals("customer1@example.com", messages[0].getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Report for Customer 1", messages[0].getSubject());
        assertEquals("First order: 1", GreenMailUtil.getBody(messages[0]).trim());
    }

    @Test
    public void multipleFalseOnNoRowsSendsNothing() throws Exception {
        // Id 3 matches neither order 1 nor 2, so the fetch answers no rows.
        call("fetch", "mailOrders_fetch", "\"criteria\":{\"id\":3}");

        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
