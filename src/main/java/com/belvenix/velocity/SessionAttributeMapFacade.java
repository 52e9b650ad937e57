/*
 * Presents an HTTP session's attributes as a Map: get reads one attribute from the session on each
 * call, while entrySet copies them all.
 */
package com.belvenix.velocity;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * The attributes of an HTTP session seen as a Map, so templates can read
 * <code>$session.name</code>.
 */
public class SessionAttributeMapFacade extends AbstractMap {

    protected HttpSession session;

    public SessionAttributeMapFacade(HttpSession session) {
        this.session = session;
    }

    public Object get(Object key) {
        // A null key gives null; other keys are looked up by their toString form.
        return key == null ? null : session.getAttribute(key.toString());
    }

    public Set entrySet() {
        // A fresh copy is built on each call, so iteration reflects the session's attributes at
        // that moment.
        Map copy = new HashMap();
        for (Enumeration e = session.getAttributeNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            copy.put(name, session.getAttribute(name));
        }
        return copy.entrySet();
    }
}
