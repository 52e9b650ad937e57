/*
 * STAND-IN: a JSR-223 script engine for the language "java", in place of the outside Java script
 * engine that com.belvenix.scripting.ScriptJava was written for (no served package runs its
 * wrapper). It is registered through META-INF/services/javax.script.ScriptEngineFactory.
 *
 * A script is a Java compilation unit. It is compiled in memory with the JDK's compiler
 * (javax.tools) against the class path and the URLs of the class loader in the context
 * attribute <code>parentLoader</code>; javac's diagnostics (<code>&lt;file&gt;:&lt;line&gt;:
 * error: ...</code>) go to the context's error writer, and a failed compile throws
 * "compilation failed". Then the class with a static <code>main(String[])</code> is loaded
 * under that parent loader, its static <code>setScriptContext(ScriptContext)</code>, if it has
 * one, is called with the context, and <code>main</code> runs; an exception that it throws is
 * written to the error writer as <code>&lt;file&gt;:&lt;line&gt;: &lt;exception&gt;</code>, at
 * the line of the script's innermost frame. Needs a JDK at run time.
 */
package com.belvenix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

public class JavaEngineFactory implements ScriptEngineFactory {

    public String getEngineName() { return "Java compiling script engine (stand-in)"; }

    public String getEngineVersion() { return "1.0"; }

    public List<String> getExtensions() { return Arrays.asList("java"); }

    public List<String> getMimeTypes() { return Arrays.asList("text/x-java-source"); }

    public List<String> getNames() { return Arrays.asList("java", "Java"); }

    public String getLanguageName() { return "Java"; }

    public String getLanguageVersion() { return System.getProperty("java.specification.version"); }

    public Object getParameter(String key) {
        if (ScriptEngine.ENGINE.equals(key)) return getEngineName();
        if (ScriptEngine.ENGINE_VERSION.equals(key)) return getEngineVersion();
        if (ScriptEngine.NAME.equals(key)) return getNames().get(0);
        if (ScriptEngine.LANGUAGE.equals(key)) return getLanguageName();
        if (ScriptEngine.LANGUAGE_VERSION.equals(key)) return getLanguageVersion();
        return null;
    }

    public String getMethodCallSyntax(String obj, String m, String... args) {
        return obj + "." + m + "(" + String.join(", ", args) + ")";
    }

    public String getOutputStatement(String toDisplay) {
        return "System.out.print(" + toDisplay + ")";
    }

    public String getProgram(String... statements) {
        return "class Script {\npublic static void main(String[] args) {\n" +
               String.join(";\n", statements) + ";\n}\n}\n";
    }

    public ScriptEngine getScriptEngine() {
        return new Engine(this);
    }

    static class Engine extends AbstractScriptEngine {

        private ScriptEngineFactory factory;

        Engine(ScriptEngineFactory factory) {
            this.factory = factory;
        }

        public ScriptEngineFactory getFactory() { return factory; }

        public Bindings createBindings() { return new SimpleBindings(); }

        public Object eval(Reader reader, ScriptContext ctx) throws ScriptException {
            StringWriter source = new StringWriter();
            try {
                reader.transferTo(source);
            } catch (Exception e) {
                throw (ScriptException)new ScriptException("unable to read the script").initCause(e);
            }
            return eval(source.toString(), ctx);
        }

        public Object eval(String source, ScriptContext ctx) throws ScriptException {
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            if (javac == null) throw new ScriptException("no Java compiler: the java engine needs a JDK");
            ClassLoader parent = (ClassLoader)ctx.getAttribute("parentLoader");
            if (parent == null) parent = Thread.currentThread().getContextClassLoader();

            String classPath = System.getProperty("java.class.path");
            for (ClassLoader l = parent; l != null; l = l.getParent()) {
                if (!(l instanceof URLClassLoader)) continue;
                for (URL url : ((URLClassLoader)l).getURLs()) {
                    if ("file".equals(url.getProtocol())) classPath += File.pathSeparator + url.getPath();
                }
            }

            // a public class must sit in a file of its name; any other class may
            Matcher m = Pattern.compile("class\\s+(\\w+)").matcher(source);
            String unitName = m.find() ? m.group(1) : "Script";
            JavaFileObject unit = new SimpleJavaFileObject(URI.create("string:///" + unitName + ".java"),
                                                           JavaFileObject.Kind.SOURCE) {
                public CharSequence getCharContent(boolean ignoreEncodingErrors) { return source; }
            };
            Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
            JavaFileManager files = new ForwardingJavaFileManager<JavaFileManager>(
                    javac.getStandardFileManager(null, null, null)) {
                public JavaFileObject getJavaFileForOutput(Location location, String className,
                                                           JavaFileObject.Kind kind, FileObject sibling) {
                    return new SimpleJavaFileObject(URI.create("mem:///" + className + kind.extension), kind) {
                        public OutputStream openOutputStream() {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            classes.put(className, out);
                            return out;
                        }
                    };
                }
            };
            Writer err = ctx.getErrorWriter();
            boolean compiled = javac.getTask(err, files, null, Arrays.asList("-proc:none", "-classpath", classPath),
                                             null, Arrays.asList(unit)).call();
            if (!compiled) throw new ScriptException("compilation failed");

            ClassLoader loader = new ClassLoader(parent) {
                protected Class<?> findClass(String name) throws ClassNotFoundException {
                    ByteArrayOutputStream bytes = classes.get(name);
                    if (bytes == null) throw new ClassNotFoundException(name);
                    return defineClass(name, bytes.toByteArray(), 0, bytes.size());
                }
            };
            for (String className : classes.keySet()) {
                try {
                    Class<?> c = loader.loadClass(className);
                    Method main = findStatic(c, "main", String[].class);
                    if (main == null) continue;
                    Method setScriptContext = findStatic(c, "setScriptContext", ScriptContext.class);
                    if (setScriptContext != null) setScriptContext.invoke(null, ctx);
                    main.invoke(null, (Object)new String[0]);
                    return null;
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // the failure goes to the error writer as javac's diagnostics do, at the line
                    // of the script's own innermost frame
                    String at = unitName + ".java: ";
                    for (StackTraceElement frame : cause.getStackTrace()) {
                        if (!classes.containsKey(frame.getClassName())) continue;
                        at = frame.getFileName() + ":" + frame.getLineNumber() + ": ";
                        break;
                    }
                    new PrintWriter(err, true).println(at + cause);
                    throw (ScriptException)new ScriptException(cause.toString()).initCause(cause);
                } catch (ReflectiveOperationException e) {
                    throw (ScriptException)new ScriptException(e.toString()).initCause(e);
                }
            }
            throw new ScriptException("the script has no class with a static main(String[])");
        }

        private static Method findStatic(Class<?> c, String name, Class<?> parameterType) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())
                        && Arrays.equals(method.getParameterTypes(), new Class<?>[] {parameterType})) {
                    method.setAccessible(true);
                    return method;
                }
            }
            return null;
        }
    }
}
