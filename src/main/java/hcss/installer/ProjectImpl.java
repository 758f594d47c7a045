/*
 * Parses a project descriptor XML; its root element's track, build and id attributes are read once
 * in the constructor. readDocument then walks the root's children, resolving modules and libraries
 * through the repository, adding a DocumentationModule for each documentation element, resolving
 * included projects and reading the Java version. getModules and getProjects return copies of the
 * collected sets, and getAllModules merges this project's modules with those of every included
 * project, recursively.
 */
package hcss.installer;

import hcss.common.Module;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Util;
import hcss.common.Version;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectImpl implements Project {

    private final Document     _document;
    private final Repository   _repository;
    private final String       _track;
    private final String       _build;
    private final String       _name;
    private       Set<Module>  _modules;
    private       Set<Project> _projects;
    private       Version      _java;

    public ProjectImpl(Repository repository, File file)
            throws IOException {
        _repository  = repository;
        _document    = Util.loadXml(file);
        Element rootElement = _document.getDocumentElement();
        _track               = rootElement.getAttribute("track");
        _build               = rootElement.getAttribute("build");
        _name                = rootElement.getAttribute("id");
        // Reset before readDocument, which the constructor calls, so after construction both sets
        // are filled and the null checks in getModules and getProjects do not read the document
        // again.
        _modules             = null;
        _java                = null;
        readDocument();
    }

    public String getTrack() {
        return _track;
    }

    public String getName() {
        return _name;
    }
    
    public String getBuild() {
        return _build;
    }
    
    public Version getJavaVersion() {
        return _java;
    }
    
    /**
     * Returns Set of Module objects, including those of included projects
     */
    public Set<Module> getAllModules() throws IOException {
        // getModules returns a new set, so adding included modules here leaves _modules unchanged.
        // A module reached through several includes appears once, because the repository returns
        // the same cached object for the same descriptor.
        Set<Module> modules = getModules();
        for (Project project : getProjects()) {
            modules.addAll(project.getAllModules());
        }
        return modules;
    }

    /**
     * Returns an XML document representing this project
     */
    public Document getBundle() {
        return _document;
    }

    /**
     * Get the set of modules (maybe submodules) for this project
     */
    public Set<Module> getModules() throws IOException {
        if (_modules == null) readDocument();
        return new LinkedHashSet<Module>(_modules);
    }
    
    /** 
     * Get the set of sub-projects for this project
     */
    public Set<Project> getProjects() throws IOException {
        if (_projects == null) readDocument();
        return new LinkedHashSet<Project>(_projects);
    }

    /** 
     * Constructs the information about the project from the DOM document
     */
    private void readDocument() throws IOException {
        // Both sets are replaced with empty ones before the walk, so a repeated call rebuilds them
        // rather than adding to them.
        _modules = new LinkedHashSet<Module>();
        _projects = new LinkedHashSet<Project>();

        for (Element child : Util.elements(_document.getDocumentElement())) {
            final String childName = child.getNodeName();

            if (childName.equals("modules")) {
                readModules(child);
            } else if (childName.equals("documentation")) {
                readDocumentation(child);
            } else if (childName.equals("includes")) {
                readIncludes(child);
            } else if (childName.equals("jdk")) {
                    // With several jdk elements the last one read wins.
                    _java = Version.parse(child.getAttribute("version"));
            }
        }
        // Without a jdk element the Java version defaults to 1.5.0.
        if (_java == null) {
            _java = new Version(1, 5, 0);
        }
    }

    private void readDocumentation(Element docElement) throws IOException {
        DocumentationModule module = new DocumentationModule(_repository, this, docElement);
        _modules.add(module);
    }

    private void readIncludes(Element element) throws IOException {
        for (Element child : Util.elements(element)) {
            final String childName = child.getNodeName();

            if (childName.equals("project")) {
                final String     id      = child.getAttribute("id");
                final String     track   = child.getAttribute("track");
                final String     build   = child.getAttribute("build");

                // The repository caches projects by id, track and build, so the same include in
                // two projects yields one shared object.
                Project          project = _repository.getProject(id, track, build);

                _projects.add(project);
            }
        }
    }


    private void readModules(Element element) throws IOException {
        for (Element child : Util.elements(element)) {
            final String childName = child.getNodeName();

            if (childName.equals("module") || childName.equals("library")) {
                final String     id      = child.getAttribute("id");
                final String     group   = child.getAttribute("group");
                final String     version = child.getAttribute("version");
                // The repository returns one cached module per id, group and version, and
                // setProject throws once a project is assigned. A module listed by two different
                // projects therefore makes reading the second project fail with
                // IllegalStateException.
                Module           module  = _repository.getModule(id, group, version);
                module.setProject(this);
                _modules.add(module);
            }
        }
    }
}
