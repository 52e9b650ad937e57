package com.belvenix.mail;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A mail message whose body is a Velocity template, given inline (<code>messageTemplate</code>)
 * or as a file (<code>templateFile</code>, relative to webRoot unless absolute); when both are
 * given the inline template is used. The sender, recipients and subject may hold references too.
 * All are rendered against the context map by <code>buildMessage</code>.
 * <p>
 * Mail is sent through javax.mail with the settings under <code>mail.system.</code> in
 * server.properties, e.g. <code>mail.system.mail.smtp.host</code> and
 * <code>mail.system.mail.smtp.port</code>.
 */
public class TemplatedMailMessage {

    private static Logger log = new Logger(TemplatedMailMessage.class.getName());

    protected String from;
    protected String replyTo;
    protected String subject;
    /** [address list, Message.RecipientType] pairs, in the order given */
    protected List recipients = new ArrayList();
    protected Map contextMap;
    protected String messageTemplate;
    protected String templateFile;

    protected MimeMessage message;

    public void setFrom(String from) throws Exception {
        this.from = from;
    }

    public void setReplyTo(String replyTo) throws Exception {
        this.replyTo = replyTo;
    }

    /** Adds a comma-separated list of addresses as recipients of the given type. */
    public void addRecipients(String addresses, Message.RecipientType type) throws Exception {
        // Addresses are stored unparsed. They are rendered and parsed in buildMessage, so they may
        // contain template references.
        recipients.add(new Object[] { addresses, type });
    }

    public void setSubject(String subject) throws Exception {
        this.subject = subject;
    }

    public void setContextMap(Map contextMap) {
        this.contextMap = contextMap;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public void setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
    }

    /**
     * Renders the message against the context map, with <code>extraContext</code> added to it;
     * the body is written in <code>encoding</code> (UTF-8 when null).
     */
    public void buildMessage(Map extraContext, String encoding) throws Exception {
        if (encoding == null) encoding = "UTF-8";
        // On a shared key, extraContext wins over contextMap. Neither map is changed.
        Map context = new HashMap();
        if (contextMap != null) context.putAll(contextMap);
        if (extraContext != null) context.putAll(extraContext);

        // The inline template wins when both are set.
        String template = messageTemplate;
        if (template == null && templateFile != null) {
            // The file is read again on every build.
            template = new ISCFile(DataTools.makePathAbsolute(templateFile)).getAsString();
        }
        if (template == null) throw new Exception("No messageTemplate or templateFile given for the mail body");

        Properties props = new Properties();
        // The mail.system settings configure a new Session on every build.
        props.putAll(Config.getGlobal().getSubtree("mail.system"));
        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        if (from != null) msg.setFrom(new InternetAddress(render(from, context)));
        // The reply-to value may list several comma-separated addresses.
        if (replyTo != null) msg.setReplyTo(InternetAddress.parse(render(replyTo, context)));
        for (Iterator i = recipients.iterator(); i.hasNext();) {
            Object[] recipient = (Object[])i.next();
            msg.addRecipients((Message.RecipientType)recipient[1],
                              InternetAddress.parse(render((String)recipient[0], context)));
        }
        if (subject != null) msg.setSubject(render(subject, context), encoding);
        msg.setText(render(template, context), encoding);
        // message is only replaced once every step succeeds, so a failed build leaves the earlier
        // message.
        message = msg;
    }

    /** Sends the message made by buildMessage. */
    public void send() throws Exception {
        // Sends whatever buildMessage last produced; buildMessage must run first.
        log.debug("Sending mail '" + message.getSubject() + "'");
        Transport.send(message);
    }

    private static String render(String template, Map context) throws Exception {
        Object result = Velocity.evaluate(template, context);
        // A null render result becomes the empty string.
        return result == null ? "" : result.toString();
    }
}
