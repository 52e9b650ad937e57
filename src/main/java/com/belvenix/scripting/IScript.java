package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;

import java.util.Map;

/**
 * <code>IScript</code> runs a server script in one language.
 */
public interface IScript {

    /**
     * @return a Map with the script's result under "evalResult" and, when output is captured,
     *         its output under "stdout" and "stderr"
     */
    public Map eval(DataTypeMap data) throws Exception;
}
