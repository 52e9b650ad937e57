package com.example;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import java.util.*;

public class Keeper {
    public DSResponse fetch(DSRequest req) throws Exception {
        DSResponse r = new DSResponse();
        List l = new ArrayList();
        Map m = new HashMap(); m.put("id", 7); m.put("name", "from spring bean"); l.add(m);
        r.setData(l);
        return r;
    }
}
