package com.belvenix.scripting;

/**
 * One error of a script: the section of the assembled script it fell in (importDirectives,
 * header file, wrapperStart, script, wrapperEnd, footer file), its line within that section and,
 * when known, its line in the script's source file. -1 stands for an unknown number.
 */
public class ScriptExceptionItem {

    protected String section;
    protected int line;
    protected int sourceLine;
    protected int column;
    protected String message;
    protected String stderr;

    /**
     * A column of -1 is left out of the text, as is a sourceLine of -1.
     */
    public ScriptExceptionItem(String section, int line, int sourceLine, String message) {
        this(section, line, sourceLine, -1, message, null);
    }

    public ScriptExceptionItem(String section, int line, int sourceLine, int column, String message) {
        this(section, line, sourceLine, column, message, null);
    }

    public ScriptExceptionItem(String section, int line, int sourceLine, int column,
                               String message, String stderr) {
        this.section = section;
        this.line = line;
        this.sourceLine = sourceLine;
        this.column = column;
        this.message = message;
        this.stderr = stderr;
    }

    public String toString() {
        return section + ", line " + line +
               (sourceLine > 0 ? " (line " + sourceLine + " of the source)" : "") +
               (column >= 0 ? ", column " + column : "") + ": " + message +
               (stderr == null || stderr.equals("") ? "" : "\nstderr: " + stderr);
    }
}
