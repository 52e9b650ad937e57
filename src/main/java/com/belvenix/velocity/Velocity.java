package com.belvenix.velocity;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Velocity template evaluation for the framework: operation binding criteria and values,
 * <code>requires</code> expressions, DMI method arguments and mail templates.
 */
public class Velocity {

    private static Logger log = new Logger(Velocity.class.getName());

    /**
     * Set only after init succeeds, so an init that throws leaves it null and the next getEngine
     * call tries again.
     */
    private static VelocityEngine engine;

    /** A template that is one reference, e.g. <code>$userId</code> or <code>${dsRequest.criteria}</code>. */
    private static final Pattern SINGLE_REFERENCE = Pattern.compile(
        "\\$!?(\\{[A-Za-z_][\\w.\\-]*\\}|[A-Za-z_][\\w\\-]*(\\.[A-Za-z_]\\w*(\\([^()]*\\))?)*)");

    /** The one engine of the framework, initialized on first use. */
    public static synchronized VelocityEngine getEngine() throws Exception {
        if (engine == null) {
            Properties props = new Properties();
            props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.JdkLogChute");
            VelocityEngine newEngine = new VelocityEngine();
            newEngine.init(props);
            engine = newEngine;
        }
        return engine;
    }

    /**
     * Evaluates a template against the context. A template that is a single reference answers the
     * referenced object itself (null when it is unset), so that e.g. <code>$currentDate</code>
     * gives a Date; any other template answers the rendered String.
     */
    public static Object evaluate(String template, Map context) throws Exception {
        // The caller's map is copied so that a #set in the template never writes into it.
        VelocityContext vContext = new VelocityContext(context == null ? new HashMap() : new HashMap(context));
        String trimmed = template.trim();
        // A lone reference is read back through #set, so the object itself comes back rather than
        // its toString().
        if (SINGLE_REFERENCE.matcher(trimmed).matches()) {
            getEngine().evaluate(vContext, new StringWriter(), "Velocity.evaluate",
                                 "#set($__velocityResult = " + trimmed.replaceFirst("^\\$!", "\\$") + ")");
            return vContext.get("__velocityResult");
        }
        StringWriter out = new StringWriter();
        // The untrimmed template is rendered, so surrounding whitespace stays in the output.
        getEngine().evaluate(vContext, out, "Velocity.evaluate", template);
        return out.toString();
    }

    /**
     * Evaluates a Velocity expression such as <code>$userId == "admin"</code>. Answers the Boolean
     * result, or null when the result is neither a Boolean nor "true"/"false", or the expression
     * fails; <code>name</code> and <code>ds</code> identify the expression in the log.
     */
    public static Boolean evaluateBooleanExpression(String expression, Map context, String name,
                                                    DataSource ds) throws Exception
    {
        VelocityContext vContext = new VelocityContext(context == null ? new HashMap() : new HashMap(context));
        String where = name + (ds == null ? "" : " of DataSource '" + ds.getName() + "'");
        try {
            // Wrapping the expression in #set reads its value instead of its rendered text; a
            // parse or evaluation error is logged and answers null.
            getEngine().evaluate(vContext, new StringWriter(), where,
                                 "#set($__velocityResult = " + expression + ")");
        } catch (Exception e) {
            log.warn("Unable to evaluate the expression " + where + ": " + expression, e);
            return null;
        }
        Object result = vContext.get("__velocityResult");
        if (result instanceof Boolean) return (Boolean)result;
        // Also accepts a String "true" or "false", e.g. from a quoted literal.
        if ("true".equals(result) || "false".equals(result)) return Boolean.valueOf((String)result);
        log.debug("Expression " + where + " gave no boolean: " + expression + " -> " + result);
        return null;
    }

    /**
     * The context every template of a DSRequest sees: the RPCManager's template context
     * (<code>servletRequest</code>, <code>session</code>, <code>currentDate</code>,
     * <code>transactionDate</code>...), then <code>dsRequest</code>, <code>criteria</code>,
     * <code>values</code>, <code>oldValues</code>, <code>userId</code>, <code>rpcManager</code>,
     * and last the DSRequest's own template context.
     */
    public static Map getStandardContextMap(DSRequest dsRequest) throws Exception {
        Map context = new HashMap();
        RPCManager rpc = dsRequest.getRPCManager();
        // The RPCManager's entries go in first, so every later put overrides them.
        if (rpc != null) context.putAll(rpc.getTemplateContext());

        HttpServletRequest request = dsRequest.getHttpServletRequest();
        if (request != null) {
            // Only filled when the RPCManager's context has no servletRequest of its own.
            if (context.get("servletRequest") == null) {
                context.put("servletRequest", new ServletRequestAttributeMapFacade(request));
            }
            // getSession(false) never creates a session; without one there is no "session" entry.
            HttpSession session = request.getSession(false);
            if (context.get("session") == null && session != null) {
                context.put("session", new SessionAttributeMapFacade(session));
            }
        }

        context.put("dsRequest", dsRequest);
        context.put("criteria", dsRequest.getCriteria());
        context.put("values", dsRequest.getValues());
        context.put("oldValues", dsRequest.getOldValues());
        context.put("userId", dsRequest.getUserId());
        context.put("rpcManager", rpc);

        // Last, so a DSRequest's own entry replaces any standard one, dsRequest and userId
        // included.
        context.putAll(dsRequest.getTemplateContext());
        return context;
    }
}
