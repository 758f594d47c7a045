/*
 * Static helpers for files, archives, XML and checksums. Archives are either extracted in-process
 * with progress reported in per-entry shares, or handed to the external unzip tool; permissions
 * are set with the external chmod tool, and both external calls block until the process exits. XML
 * is parsed into a DOM stripped of whitespace-only text and written back indented. Streams and
 * URLs are copied in chunks with per-chunk progress, and MD5 digests are computed or read from
 * checksum listings. The XML transformer and the digest are created on first use and then kept in
 * static fields shared by every later call.
 */
package hcss.common;

import hcss.installer.NullProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/*
 * Utility functions
 */
public final class Util {

    /**
     * Recursively sets mode 0755 on the file or directory tree by running chmod on the canonical
     * path, so chmod must be on the executable path; a null or missing file is ignored, and a
     * non-zero exit or an interrupted wait becomes IllegalStateException.
     */
    public static void chmod(File file) throws IOException {
        if (file == null || !file.exists()) { return; }
        List<String> cmds = new LinkedList<String>();
        cmds.add("chmod");
        cmds.add("-R");
        cmds.add("0755");
        cmds.add(file.getCanonicalPath());
        Process proc = new ProcessBuilder(cmds).start();
        try {
            if (proc.waitFor() != 0) {
                throw new IllegalStateException("could not chmod " + file);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException("interrupted chmod " + file, e);
        }

    }

    /**
     * Extracts every entry whose name lacks META-INF under todir, creating todir first. Progress
     * comes in equal per-entry shares of the archive's byte length rather than per byte: for a
     * 1000-byte file with 3 entries each entry reports 333 and the leftover 1 is reported after
     * the loop, so a completed unpack reports exactly the file length. ZipException is rethrown as
     * IOException and the archive is closed in every case.
     */
    public static void unpack(File file, File todir, ProgressMonitor monitor) throws IOException {
        long size = file.length();
        todir.mkdirs();
        String basePath = todir.getCanonicalPath();
        // The trailing separator makes the prefix test exact, so a sibling directory such as out2
        // is not accepted for a target of out.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        ZipFile zfile = null;
        try {
            zfile = new ZipFile(file);
            // Per-entry share of the file length; an empty archive reports it all at the end.
            long block = zfile.size() == 0 ? 0 : size / zfile.size();
            for (Enumeration<? extends ZipEntry> en = zfile.entries(); en.hasMoreElements(); ) {
                ZipEntry entry = en.nextElement();
                String entryName = entry.getName();

                // skip META-INF stuff
                if (!entryName.contains("META-INF")) {
                    File entryFile = new File(todir, entryName);
                    String entryPath = entryFile.getCanonicalPath();
                    // Canonical paths resolve any .. segments and links in the entry name; an
                    // entry resolving anywhere but todir or below it aborts the whole unpack with
                    // IOException, and entries written before it stay on disk.
                    if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                        throw new IOException("Entry '" + entryName + "' in ZIP file " + file
                            + " lies outside of " + todir);
                    }
                    if (entry.isDirectory()) {
                        entryFile.mkdirs();
                    } else {
                        // Not every archive has an entry for each folder.
                        entryFile.getParentFile().mkdirs();
                        InputStream in = zfile.getInputStream(entry);
                        OutputStream out = new FileOutputStream(entryFile);
                        try {
                            // No per-byte progress here, because the entry's share is reported as
                            // one block after the entry.
                            Util.copy(in, out, NullProgressMonitor.getInstance());
                        } finally {
                            in.close();
                            out.close();
                        }
                    }
                }
                // Reached for skipped META-INF entries too, so their share is still counted.
                size -= block;
                monitor.worked(block);
            }
            monitor.worked(size);
        } catch (ZipException e) {
            throw new IOException("Error in unpacking ZIP file " + file, e);
        } finally {
            if (zfile != null) {
                zfile.close();
            }
        }
    }

    /**
     * Extracts through the external unzip tool with todir as working directory; -q silences output
     * and -o overwrites existing files without asking. Afterwards only a top-level META-INF
     * directory is deleted, whereas unpack skips META-INF entries at any depth. Failures surface
     * as IllegalStateException rather than IOException.
     */
    public static void unpackOld(File file, File todir) throws IOException {
        List<String> cmds = new LinkedList<String>();
        cmds.add("unzip");
        cmds.add("-qo");
        cmds.add(file.getCanonicalPath());
        ProcessBuilder builder = new ProcessBuilder(cmds);
        builder.directory(todir);
        Process proc = builder.start();
        try {
            if (proc.waitFor() != 0) {
                throw new IllegalStateException("could not unzip " + file);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException("interrupted unzip " + file, e);
        }
        File metainf = new File(todir, "META-INF");
        if (metainf.exists()) { Util.remove(metainf); }
    }

    /**
     * Deletes depth-first: children go before their directory because File.delete fails on a
     * non-empty directory. A missing file is a no-op; a file that cannot be deleted stops the walk
     * with IllegalStateException, leaving the rest in place.
     */
    public static void remove(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] cs = file.listFiles();
                for (File c : cs) { remove(c); }
            }
            if (!file.delete()) {
                throw new IllegalStateException("could not delete: " + file);
            }
        }
    }

    public static Document loadXml(File file) throws IOException {
        // The stream opened here is closed by the stream overload.
        return loadXml(new FileInputStream(file));
    }

    /**
     * Parses the stream, closing it whether or not parsing succeeds, and wraps parser errors in
     * IOException. The tree then loses its whitespace-only text nodes through cleanXml, and
     * normalize merges any adjacent text nodes left, so callers see element children without
     * indentation text between them.
     */
    public static Document loadXml(InputStream di) throws IOException {
        Document rv;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            rv = db.parse(di);
        } catch (SAXException sax) {
            throw new IOException(sax);
        } catch (ParserConfigurationException pce) {
            throw new IOException(pce);
        } finally {
            di.close();
        }
        cleanXml(rv);
        rv.normalize();
        return rv;
    }

    /**
     * Removes each text node that is empty or only whitespace anywhere in the subtree; comments,
     * CDATA and other node types are kept. Such a text node passed in directly must have a parent.
     */
    public static void cleanXml(Node node) {
        if (node.getNodeType() == Node.TEXT_NODE && node.getTextContent().trim().length() == 0) {
            node.getParentNode().removeChild(node);
        } else {
            Node c = node.getFirstChild();
            while (c != null) {
                Node t = c;
                // The next sibling is fetched before recursing because the call may detach t,
                // after which its sibling link no longer leads to the rest of the list.
                c = c.getNextSibling();
                cleanXml(t);
            }
        }
    }

    /**
     * Built on the first saveXml call and reused for every later save.
     */
    private static Transformer TRANSFORMER = null;

    /**
     * Writes the document to the file as indented UTF-8 XML, replacing any existing content;
     * transform failures become IOException prefixed with the file's canonical path.
     */
    public static void saveXml(Document xml, File file) throws IOException {
        xml.setXmlStandalone(true);

        // cache the transformer
        if (TRANSFORMER == null) {
            TransformerFactory tf = TransformerFactory.newInstance();
            // Set on the factory before the transformer is created so the four-space indent
            // applies to it; a factory that does not recognise this attribute throws
            // IllegalArgumentException.
            tf.setAttribute("indent-number", 4);
            try {
                TRANSFORMER = tf.newTransformer();
                TRANSFORMER.setOutputProperty(OutputKeys.METHOD, "xml");
                TRANSFORMER.setOutputProperty(OutputKeys.INDENT, "yes");
                TRANSFORMER.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            } catch (TransformerConfigurationException e) {
                throw new IllegalStateException("Could not initialize XML writer", e);
            }
        }

        DOMSource dom = new DOMSource(xml);
        StreamResult result = new StreamResult(file);
        try {
            TRANSFORMER.transform(dom, result);
        } catch (TransformerException e) {
            throw new IOException(file.getCanonicalPath() + ":" + e.getMessage(), e);
        }

    }

    /**
     * Returns only direct child elements in document order, skipping text, comments and other
     * nodes; the new list is empty when there are none.
     */
    public static List<Element> elements(Node parent) {
        List<Element> es = new LinkedList<Element>();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) { es.add((Element) c); }
        }
        return es;
    }

    /**
     * Downloads the URL into dest. Any failure while connecting or opening the input, whatever its
     * type, is reported as ItemNotFoundException; failures opening or writing the output become
     * IOException. Both streams are closed before the length check so dest.length counts
     * everything written: a reported length of 5000 with 4096 bytes received raises IOException,
     * while a length of -1 skips the check.
     */
    public static void copy(URL src, File dest, ProgressMonitor monitor) throws ItemNotFoundException, IOException {
        InputStream in = null;
        long length = -1;
        try {
            URLConnection urlc = src.openConnection();
            length = urlc.getContentLength();
            in = urlc.getInputStream();
        } catch (Exception e) {
            throw new ItemNotFoundException("Input stream to file '" + src + "' could not be opened", e);
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
        } catch (Exception e) {
            // The input is already open at this point, so it is closed before throwing.
            in.close();
            throw new IOException("Output stream to file '" + src + "' could not be opened", e);
        }
        try {
            Util.copy(in, out, monitor);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            in.close();
            out.close();
        }
        // a negative length means the server did not report one
        if (length >= 0 && length != dest.length()) {
            throw new IOException("File corrupted '" + dest + "'! Expected " + length
                + ", but received " + dest.length()
                + " bytes. Suspect packet loss in your connection?");
        }
    }

    /**
     * Copies until end of stream in 128 KiB chunks, reporting each chunk's byte count to the
     * monitor; neither stream is closed, so the caller keeps ownership of both.
     */
    public static void copy(InputStream src, OutputStream dest, ProgressMonitor monitor) throws IOException {
        byte[] buf = new byte[128 * 1024];
        int len = 0;
        while ((len = src.read(buf)) != -1) {
            dest.write(buf, 0, len);
            monitor.worked(len);
        }
    }

    /**
     * Created on the first md5sum call and reset before each use, so one instance serves every
     * file.
     */
    private static MessageDigest DIGEST = null;

    /**
     * Returns the MD5 of the file's bytes as 32 lowercase hex characters, reading in 100 KiB
     * chunks.
     */
    public static String md5sum(File file) throws IOException {
        if (DIGEST == null) {
            try {
                DIGEST = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("MD% algorithm is not implemented?", e);
            }
        }
        InputStream in = new FileInputStream(file);
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[1024 * 100];
        DIGEST.reset();
        int read = 0;
        while (true) {
            read = in.read(buf, 0, buf.length);
            if (read == -1) { break; }
            DIGEST.update(buf, 0, read);
        }
        in.close();
        for (byte b : DIGEST.digest()) {
            // Masking maps the signed byte onto 0 to 255, so -1 gives ff rather than a
            // sign-extended value; single-digit results are zero-padded, so 10 becomes 0a.
            String h = Integer.toHexString(b & 0xFF);
            if (h.length() < 2) { sb.append('0'); }
            sb.append(h);
        }
        return sb.toString();
    }

    private static Pattern SPLITTER  = Pattern.compile("\\s+");
    
    /**
     * Reads a checksum listing with one entry per line, checksum first, and stores each line as
     * name mapped to checksum. The split limit of 2 keeps whitespace inside the name: the line
     * "abc  lib/my file.jar" gives key "lib/my file.jar" and value "abc". A repeated name
     * overwrites the earlier entry.
     */
    public static void md5sums(File file, Map<String, String> map) throws IOException {
        LineNumberReader reader = new LineNumberReader(new FileReader(file));
        String line = reader.readLine();
        while (line != null) {
            String[] parts = SPLITTER.split(line, 2);
            map.put(parts[1], parts[0]);
            line = reader.readLine();
        }
        reader.close();
    }

    @Deprecated
    public static String urlDecode(String url) {
        // The single-argument URLDecoder.decode decodes with the platform default charset.
        return URLDecoder.decode(url);
    }

    /**
     * Equals ignoring nulls
     * @param o1
     * @param o2,
     * @return true only if both are null, or object o1 is equal to o2
     */
    public static boolean isEqual(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * HashCode, ignoring nulls
     * @param obj
     * @return hashCode of object, or 0 if null
     */
    public static int hashCode(Object obj) {
        return obj == null ? 0 : obj.hashCode();
    }

    /**
     * Folds element hashes with factor 31 starting from 13, with nulls counting as 0: two nulls
     * give (13*31)*31 = 12493, and a null array gives 13. A call with a single argument binds to
     * the one-object overload instead of this one.
     */
    public static int hashCode(Object... objs) {
        int hash = 13;
        if (objs != null) {
            for (Object obj : objs) {
                hash = 31 * hash + hashCode(obj);
            }
        }
        return hash;
    }
}
