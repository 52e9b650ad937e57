package com.belvenix.base;

import java.util.Map;

/**
 * <code>IScriptSource</code> is the file a server script was declared in (a DataSource or an
 * application file), so that a script error can be reported against that file.
 */
public interface IScriptSource {

    /**
     * @return the number of lines in the source file before the script's text, or -1 if the
     *         script cannot be found there
     */
    public int getScriptSourceOffset(Map scriptSourceContext) throws Exception;

    /** @return a readable name of the script's source, used in error messages */
    public String getScriptSourceName(Map scriptSourceContext) throws Exception;
}
