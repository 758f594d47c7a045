/*
 * Keeps a local file cache of repository items and fills it from remote base URLs listed in
 * repository.xml. An item is a slash-separated relative path, such as
 * "modules/<group>/<id>/<version>/bundle.xml"; getItem returns its local file and downloads it
 * when it is missing or a refresh is forced. Each URL is tried in order until one delivers the
 * item, through a temporary part file that is then renamed into place. Module and project objects
 * are cached per item path, so each descriptor is parsed at most once per repository instance. The
 * sync methods re-download the index and module descriptors with force.
 */
package hcss.installer;

import hcss.common.ItemNotFoundException;
import hcss.common.Module;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class RepositoryImpl implements Repository {

    /**
     * Name of the config file in the local directory, and of the classpath resource copied there
     * when it is missing.
     */
    private final String         REPOSITORY_CONFIG = "repository.xml";

    private       File           _local;
    private       File           _modules;
    private       File           _projects;
    /**
     * Base URLs in the order they appear in the config; the first one that delivers an item wins.
     */
    private List<URL>            _repositories = new LinkedList<URL>();
    private Map<String,Module>   _moduleMap;
    private Map<String,Project>   _projectMap;
    private ProgressMonitor      _monitor;
    /**
     * Not-found errors gathered during one getItem call; cleared at the start of each download so
     * the final error reports only that call's misses.
     */
    private ArrayList<ItemNotFoundException> _itemNotFoundExceptionList 
                                    = new ArrayList<ItemNotFoundException>();
    
    /**
     * The path comes from the argument, then the HCSS_REPOSITORY environment variable, then the
     * hcss.repository system property, and otherwise a repository folder under ".hcss.d" in the
     * user's home.
     */
    public RepositoryImpl(String path) throws IOException {

        final char  separatorChar = File.separatorChar;

        if (path == null) {
            path = System.getenv("HCSS_REPOSITORY");
        }
        
        if (path == null) {
            path = System.getProperty("hcss.repository");
        }

        if (path == null) {
            path = 
                System.getProperty("user.home") +
                separatorChar   + ".hcss.d" +
                separatorChar   + "repository";
        }

        _local = new File(path);
        _local.mkdirs();

        File rfile = new File(_local, REPOSITORY_CONFIG);
        if (!rfile.exists()) {
            FileOutputStream output = new FileOutputStream(rfile);
            try {
                Util.copy(getClass().getResourceAsStream(REPOSITORY_CONFIG), 
                          output,
                          NullProgressMonitor.getInstance());
            } catch (IOException e) {
                // A partly written config would be read by later runs.
                output.close();
                rfile.delete();
                throw e;
            }
            output.close();
        }

        // Reads the URL list before any item can be requested; a url attribute that is not a valid
        // URL makes the constructor throw.
        init(rfile);

        _moduleMap = new HashMap<String,Module>();
        _projectMap = new HashMap<String,Project>();
        
        // Make sure these exist
        _modules   = new File(_local, "modules"); _modules.mkdirs();
        _projects  = new File(_local, "projects"); _projects.mkdirs();
        
        _monitor   = NullProgressMonitor.getInstance();
    }

    public File   getItem(String item) throws IOException {

        return getItem(item, _monitor);
    }

    public File   getItem(String item, ProgressMonitor monitor) throws IOException {
        return getItem(item, monitor, false);
    }

    /**
     * With force true the item is downloaded again even when a local copy exists; the sync methods
     * use this to refresh files.
     */
    private File getItem(String item, ProgressMonitor monitor, boolean force) throws ItemNotFoundException, IOException {

        File file = localFile(item);

        if (!file.exists() || force) {
            monitor.setLabel("Download " + item);
            _itemNotFoundExceptionList.clear();

            for (URL url : _repositories) {
                try {
                    // A false result means this URL lacks the item, so the next URL is tried. Any
                    // other IOException ends the loop at once, and the remaining URLs are not
                    // tried.
                    if (download(url, item, file, monitor)) {
                        return file;
                    }
                } catch (IOException e) {

                    throw new IOException("Problem downloading file '" + item + "' from '" + url + "' to '" + file + "'", e);
                }
            }
            
            //Throw exception signalling that the item was not available in the
            //repositories

            ItemNotFoundException itemNotFoundException = new ItemNotFoundException("Could not find '" + item + "' in any repository");

            // The stack traces of every per-URL miss are joined into the thrown exception; for
            // example, two URLs that both lack the item give one trace holding both.
            ArrayList<StackTraceElement> stackTraceElementList = new ArrayList<StackTraceElement>();
            for (ItemNotFoundException exception : _itemNotFoundExceptionList) {
                Collections.addAll(stackTraceElementList, exception.getStackTrace());
            }

            StackTraceElement[] stackTraceElements = new StackTraceElement[stackTraceElementList.size()];
            stackTraceElementList.toArray(stackTraceElements);
            itemNotFoundException.setStackTrace(stackTraceElements);
            throw itemNotFoundException;
        } else {
            // A cached hit reports the file's length as work, so progress advances as far as a
            // download would have moved it.
            monitor.setLabel("Download " + item + " (cached)");
            monitor.worked(file.length());
            return file;
        }
    }

    /**
     * Resolves the item under the local root and rejects it when its canonical path leaves that
     * root. The separator added to the base stops a sibling folder from passing: with root
     * /r/repo, the item "../repo2/x" resolves to /r/repo2/x, which starts with "/r/repo" but not
     * "/r/repo/".
     */
    private File localFile(String item) throws IOException {
        File file = new File(_local, item);
        String base = _local.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = file.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Item '" + item + "' lies outside the repository '" + _local + "'");
        }
        return file;
    }

    public File getProjectsDir() {
        return _projects;
    }
    
    public File getModulesDir() {
        return _modules;
    }
    
    /**
     * For example id "p", track "t" and build "7" give "projects/p/t/7/project.xml"; the first
     * part is the name of the local projects directory.
     */
    public String project2item(String id, String track, String build) {

        return
            _projects.getName()  + "/" +
            id       + "/" +
            track    + "/" +
            build    + "/" +
            "project.xml";
    }

    public Project getProject(String id, String track, String build)
        throws IOException {

        String item = project2item(id, track, build);
        
        // The first request for an item reads and parses it; later ones return the same
        // ProjectImpl without reading the file again.
        if (!_projectMap.containsKey(item)) {
          _projectMap.put(item,
              new ProjectImpl(this, getItem(item)));              
        }
        
        return _projectMap.get(item);
    }

    public Module getModule(String id, String group, String version) 
        throws IOException {
        
        // For example group "g", id "m" and version "1" give "modules/g/m/1/bundle.xml", which
        // matches the prefix ModuleImpl builds from that descriptor.
        String item =
            _modules.getName()     + "/" +
            group               + "/" +
            id                  + "/" +
            version             + "/" +
            "bundle.xml";
        
        if (!_moduleMap.containsKey(item)) {
          _moduleMap.put(item, 
              new ModuleImpl(this, getItem(item)));
        }
        
        return _moduleMap.get(item);
    }

    private void init(File file) throws IOException {

        for (Element elm : Util.elements(Util.loadXml(file).getDocumentElement()
                )) {
            if ("repository".equals(elm.getNodeName())) {
                _repositories.add(new URL(elm.getAttribute("url")));
            }
        }
    }

    /**
     * Copies into a temporary ".part" file beside the target and renames it only after the copy
     * completes, so a failed transfer never leaves a partial file at the item's path.
     * ItemNotFoundException from the copy is recorded and returns false; every other exception is
     * wrapped in an IOException.
     */
    private boolean download(URL base, String item, File local, ProgressMonitor monitor)  throws IOException {

        File out = null;
        try {
            File dir   = local.getParentFile();
            dir.mkdirs();
            out        = File.createTempFile(local.getName(), ".part", dir);
            URL  url  = new URL(base.toString() + "/" + item);

            Util.copy(url, out, monitor);
            
            // The old copy is deleted first because File.renameTo may fail when the target already
            // exists on some platforms.
            if (local.exists() && !local.delete()) {
                throw new IOException("Could not replace file:" + local);
            }

            if (!out.renameTo(local)) {
                throw new IOException("Could not complete download:" + local);
            }
            
            return true;
        }
        catch(ItemNotFoundException infex) {
            _itemNotFoundExceptionList.add(infex);            
            return false;
        }
        catch(Exception ex) {
            throw new IOException(ex);
        }
        finally {
            // Once renamed, the part file is gone and this does nothing.
            if (out != null) {
                out.delete();
            }
        }
    }

    /**
     * Check if item exists in local repository
     * @param item - item to check for
     * @return - true if it exists in local repo otherwise false
     */
    public boolean isLocal(String item) {
        
      // Checks only whether the file exists locally; nothing is downloaded.
      return new File(_local, item).exists();
    }

    public void setProgressMonitor(ProgressMonitor monitor) {
        // A null monitor is replaced with NullProgressMonitor, so getItem can always call it.
        _monitor = monitor;
        if (_monitor == null) {
            _monitor = NullProgressMonitor.getInstance();
        }
    }

    public void sync() {
        syncInstaller();
    }

    public void syncInstaller() {
        try {
            // Forces a fresh copy of the index item; a failure is printed to standard error and
            // not thrown.
            getItem(".index/latest", _monitor, true);
        }
        catch(IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Walks a local directory tree and force-downloads every bundle.xml found. path is the
     * repository-relative form of file, as in syncModules(getModulesDir(), "modules"); each
     * failure is printed and the walk goes on.
     */
    public void syncModules(File file, String path) {

        for (File child : file.listFiles()) {
            if (child.isDirectory()) {
                syncModules(child, path + "/" + child.getName());
            }
            else if (child.getName().equals("bundle.xml")) {

                String item = path + "/" + child.getName();
            
                try {
                    getItem(item, _monitor, true);
                }
                catch(IOException ex) {
                    System.out.println(item + " not available!");
                    ex.printStackTrace(System.err);
                }
            }
        }
    }
}
