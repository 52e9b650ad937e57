package com.belvenix.js;

import java.io.IOException;
import java.io.Writer;

/**
 * A JS expression (e.g. a <code>ref</code> to a client-side object) that is written into JS
 * output as is, unquoted; in strict JSON mode it is written as a string.
 */
public class JSExpression implements IToJSON {

    protected String expression;

    public JSExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Bare JS is not valid JSON, so in strict mode the expression text is written as a quoted,
     * escaped string instead.
     */
    public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException {
        if (jsTrans.getStrictJSONMode()) {
            jsTrans.toJS(expression, out);
        } else {
            out.write(expression);
        }
    }

    public String toString() {
        return expression;
    }
}
