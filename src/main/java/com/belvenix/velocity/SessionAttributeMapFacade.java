package com.belvenix.velocity;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * The attributes of an HTTP session seen as a Map, so templates can read
 * <code>$session.name</code>; puts and removes go to the session.
 */
public class SessionAttributeMapFacade extends AbstractMap {

    protected HttpSession session;

    public SessionAttributeMapFacade(HttpSession session) {
        this.session = session;
    }

    public Object get(Object key) {
        return key == null ? null : session.getAttribute(key.toString());
    }

    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    public Object put(Object key, Object value) {
        Object old = get(key);
        session.setAttribute(key.toString(), value);
        return old;
    }

    public Object remove(Object key) {
        Object old = get(key);
        if (key != null) session.removeAttribute(key.toString());
        return old;
    }

    public Set entrySet() {
        Map copy = new HashMap();
        for (Enumeration e = session.getAttributeNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            copy.put(name, session.getAttribute(name));
        }
        return copy.entrySet();
    }
}
