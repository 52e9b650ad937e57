/*
 * Runs scripts in JavaScript, Groovy and Java through Scripting.evalServerScript and checks the
 * evaluated value, the captured standard output and the wording of error messages. eval always
 * binds a to 6 and b to 7 and turns output capture on, so each engine is expected to compute 42
 * from the same bindings. The header and footer test writes temporary Java files, points the
 * global config at them, and empties the files afterwards.
 */
package com.belvenix.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.scripting.ScriptException;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ScriptingTest {

    /**
     * imports is passed through unchanged; the tests use a package list ending in a semicolon, a
     * single class name, a bare package name, or null.
     */
    private static Map eval(String engineName, String script, Object imports) throws Exception {
        DataTypeMap data = new DataTypeMap();
        data.put("engineName", engineName);
        data.put("script", script);
        Map bindings = new HashMap();
        bindings.put("a", 6);
        bindings.put("b", 7);
        data.put("bindings", bindings);
        data.put("imports", imports);
        data.put("captureOutput", Boolean.TRUE);
        // The result map holds evalResult, and with capture turned on it also holds stdout.
        return (Map)Scripting.evalServerScript(data).getData();
    }

    @Test
    public void javaScriptComputesFromBindingsAndCapturesOutput() throws Exception {
        Map result = eval("JavaScript", "print('product'); a * b", null);
        // JavaScript may return the product as any Number type, so it is compared as an int; the
        // Groovy and Java tests expect an Integer.
        assertEquals(42, ((Number)result.get("evalResult")).intValue());
        assertEquals("product\n", result.get("stdout"));
    }

    @Test
    public void javaScriptImportsPackages() throws Exception {
        // The lowercase engine name runs as well, and the imported java.util makes ArrayList
        // usable unqualified.
        Map result = eval("javascript", "var list = new ArrayList(); list.add(a); list.add(b); list.size()",
                          "java.util.*;");
        assertEquals(2, ((Number)result.get("evalResult")).intValue());
    }

    @Test
    public void groovyComputesFromBindingsAndCapturesOutput() throws Exception {
        Map result = eval("groovy", "println 'product'\na * b", null);
        assertEquals(42, result.get("evalResult"));
        assertEquals("product\n", result.get("stdout"));
    }

    @Test
    public void javaComputesFromBindingsAndCapturesOutput() throws Exception {
        // Java scripts read bindings as context attributes and print through the context's writer;
        // the PrintWriter flushes on println, so the line is captured before the script returns.
        Map result = eval("java", "PrintWriter out = new PrintWriter(ctx.getWriter(), true);\n" +
                                  "out.println(\"product\");\n" +
                                  "return (Integer)ctx.getAttribute(\"a\") * (Integer)ctx.getAttribute(\"b\");",
                          "java.io.PrintWriter");
        assertEquals(42, result.get("evalResult"));
        assertEquals("product\n", result.get("stdout"));
    }

    @Test
    public void javaScriptErrorNamesSectionAndLine() throws Exception {
        try {
            // Line and column refer to the script text alone, not to the imports added for it.
            eval("javascript", "var x = a;\nvar y = ;", "java.util");
            fail("the script has a syntax error");
        } catch (ScriptException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("script, line 2, column 8:"));
        }
    }

    @Test
    public void javaScriptErrorInALoadedFileKeepsThatFilesLine() throws Exception {
        try {
            eval("javascript", "var x = undefinedName;", "java.util");
            fail("the script reads an undefined variable");
        } catch (ScriptException e) {
            // The undefined name fails inside a script file loaded by the engine, and the message
            // gives that file's line rather than a line of the user script.
            assertTrue(e.getMessage(), e.getMessage().contains("\nfile 'nashorn:mozilla_compat.js', line "));
        }
    }

    @Test
    public void javaErrorsNameTheirSectionsAndLines() throws Exception {
        File header = File.createTempFile("header", ".java");
        File footer = File.createTempFile("footer", ".java");
        header.deleteOnExit();
        footer.deleteOnExit();
        Files.write(header.toPath(), "int h = ;\n".getBytes());
        Files.write(footer.toPath(), "int f = 1;\nint g = ;\n".getBytes());
        // Header and footer paths come from the global config, so this eval wraps the script with
        // the two erroneous files.
        Base.config.put("script.java.header", header.getPath());
        Base.config.put("script.java.footer", footer.getPath());
        try {
            // Each of the three sections has an error at a different line, and the message must
            // report all three, each with its own numbering.
            eval("java", "int x = a;\nint y = ;\nreturn null;", null);
            fail("the script has syntax errors");
        } catch (ScriptException e) {
            String message = e.getMessage();
            assertTrue(message, message.contains("header file '" + header.getPath() + "', line 1:"));
            assertTrue(message, message.contains("script, line 2:"));
            assertTrue(message, message.contains("footer file '" + footer.getPath() + "', line 2:"));
        } finally {
            // the other tests run with empty header and footer files
            Files.write(header.toPath(), new byte[0]);
            Files.write(footer.toPath(), new byte[0]);
        }
    }

    @Test
    public void javaRuntimeFailureNamesItsLineAndException() throws Exception {
        try {
            // A runtime failure is traced back to the script line where it was thrown, and the
            // message includes the exception class.
            eval("java", "Object o = null;\nreturn o.toString();", null);
            fail("the script throws");
        } catch (ScriptException e) {
            String message = e.getMessage();
            assertTrue(message, message.contains("script, line 2:") && message.contains("java.lang.NullPointerException: "));
        }
    }

    @Test
    public void unknownLanguageIsRefusedAndTheThreeAreListed() throws Exception {
        Map engines = Scripting.getAvailableScriptEngines();
        // Engines are listed by display name; JavaScript appears as ECMAScript.
        assertTrue(engines.toString(), engines.containsValue("ECMAScript") && engines.containsValue("Groovy")
                   && engines.containsValue("Java"));
        try {
            eval("python", "1", null);
            fail("python has no script class");
        } catch (Exception e) {
            assertEquals("Script 'python' is not supported.", e.getMessage());
        }
    }
}
