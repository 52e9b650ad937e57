/*
 * Presents a servlet request's attributes as a Map: get reads one attribute from the request on
 * each call, while entrySet builds a copy of them all.
 */
package com.belvenix.velocity;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The attributes of a servlet request seen as a Map, so templates can read
 * <code>$servletRequest.name</code>.
 */
public class ServletRequestAttributeMapFacade extends AbstractMap {

    protected HttpServletRequest request;

    public ServletRequestAttributeMapFacade(HttpServletRequest request) {
        this.request = request;
    }

    public Object get(Object key) {
        // A null key gives null; any other key is looked up by its toString form.
        return key == null ? null : request.getAttribute(key.toString());
    }

    public Set entrySet() {
        // Entries are copied, so changes to the returned set leave the request's attributes
        // unchanged.
        Map copy = new HashMap();
        for (Enumeration e = request.getAttributeNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            copy.put(name, request.getAttribute(name));
        }
        return copy.entrySet();
    }
}
