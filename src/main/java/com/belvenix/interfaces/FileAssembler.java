package com.belvenix.interfaces;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The {@link IAssembly} the program ships (<code>interface.IAssembly</code> in
 * server.properties).  A config file registers request URIs, each with the webRoot files whose
 * contents, in order, make it:
 * <pre>
 * &lt;fileAssembly&gt;
 *     &lt;file uri="/isomorphic/assembled/app.js"&gt;
 *         &lt;part&gt;/js/first.js&lt;/part&gt;
 *         &lt;part&gt;/js/second.js&lt;/part&gt;
 *     &lt;/file&gt;
 * &lt;/fileAssembly&gt;
 * </pre>
 * The assembled file is written under the servlet context's temp directory and reused while
 * neither a part nor the config file has changed.
 */
public class FileAssembler implements IAssembly {

    private static Logger log = new Logger(FileAssembler.class.getName());

    // the config files added so far; every use loads a new FileAssembler, so they are shared
    private static Set configFiles = Collections.synchronizedSet(new LinkedHashSet());

    public void addConfigFile(String configFile) throws Exception {
        configFiles.add(configFile);
    }

    public String assembleFile(String requestURI) throws Exception {
        // toArray takes a snapshot under the set's lock, so a config file added during the loop
        // cannot disturb iteration.
        Object[] registered = configFiles.toArray();
        for (int i = 0; i < registered.length; i++) {
            File configFile = new File((String)registered[i]);
            List parts = getParts(configFile, requestURI);
            if (parts != null) return assemble(requestURI, parts, configFile.lastModified());
        }
        return null;
    }

    // the parts registered for requestURI in configFile, or null when it is not registered there
    private List getParts(File configFile, String requestURI) throws Exception {
        // The config file is parsed again on every call, so edits take effect without a restart.
        NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile)
                                               .getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element)files.item(i);
            if (!requestURI.equals(file.getAttribute("uri"))) continue;
            List parts = new ArrayList();
            NodeList partElements = file.getElementsByTagName("part");
            for (int j = 0; j < partElements.getLength(); j++) {
                parts.add(partElements.item(j).getTextContent().trim());
            }
            return parts;
        }
        return null;
    }

    private String assemble(String requestURI, List parts, long configModified) throws Exception {
        String webRoot = Config.getGlobal().getPath("webRoot");
        File assembled = new File(getOutputDir(), requestURI);
        List partFiles = new ArrayList();
        long newest = configModified;
        for (int i = 0; i < parts.size(); i++) {
            // Plain string concatenation: the part "/js/a.js" is read at webRoot + "/js/a.js".
            File part = new File(webRoot + parts.get(i));
            // A missing part throws, so no partial file is ever written.
            if (!part.isFile()) throw new Exception("Part " + parts.get(i) + " of " + requestURI + " not found");
            newest = Math.max(newest, part.lastModified());
            partFiles.add(part);
        }
        // The file is reused only when strictly newer than the config file and every part; an
        // equal timestamp rebuilds it.
        if (assembled.exists() && assembled.lastModified() > newest) return assembled.getPath();

        log.debug("Assembling " + requestURI + " from " + parts);
        assembled.getParentFile().mkdirs();
        // The temp file sits in the target directory, so the atomic move stays on one file system
        // and readers never see a half-written file.
        File temp = File.createTempFile("assembly", null, assembled.getParentFile());
        OutputStream out = new FileOutputStream(temp);
        try {
            for (int i = 0; i < partFiles.size(); i++) Files.copy(((File)partFiles.get(i)).toPath(), out);
        } finally {
            out.close();
        }
        Files.move(temp.toPath(), assembled.toPath(), StandardCopyOption.REPLACE_EXISTING,
                   StandardCopyOption.ATOMIC_MOVE);
        return assembled.getPath();
    }

    private File getOutputDir() {
        File dir = null;
        ServletContext servletContext = ISCFile.servletContext;
        // ServletContext.TEMPDIR is the temp directory the servlet container provides;
        // java.io.tmpdir is the fallback.
        if (servletContext != null) dir = (File)servletContext.getAttribute(ServletContext.TEMPDIR);
        if (dir == null) dir = new File(System.getProperty("java.io.tmpdir"));
        return new File(dir, "assembled");
    }
}
