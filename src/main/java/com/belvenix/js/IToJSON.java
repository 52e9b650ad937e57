package com.belvenix.js;

import java.io.IOException;
import java.io.Writer;

/**
 * An object that writes its own JS / JSON form; {@link JSTranslater} hands it the writer
 * instead of serialising it as a bean.
 */
public interface IToJSON {

    /**
     * Writes this object's JS or JSON text to out; it may call back into jsTrans to write nested
     * values in the same mode.
     */
    public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException;
}
