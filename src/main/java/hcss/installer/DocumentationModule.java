/*
 * Module read from an XML element's track, build, id and size attributes, standing for one
 * documentation package of a project. It has no class-path or environment entries. It exposes at
 * most one install item, of type "doc" in the MAIN dist, and only when the size is positive. The
 * item is created on first request and then reused. It fetches its archive from the repository
 * under projects/<project>/<track>/<build>/<id> and unpacks it into the installation.
 */
package hcss.installer;

import hcss.common.ClassPathEntry;
import hcss.common.InstallItem;
import hcss.common.Installation;
import hcss.common.Module;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

class DocumentationModule implements Module
{
	private final String _track;
	private final String _build;
	private final String _name;
	private final long _size;
	private final Project _project;
	private final Repository _repository;

	private InstallItem _item=null;

	public DocumentationModule(Repository repository, Project project, Element element) throws IOException {
		_track=element.getAttribute("track");
		_build=element.getAttribute("build");
		_name=element.getAttribute("id");

		String size=element.getAttribute("size");
		// A missing attribute reads as the empty string, giving size 0 and no install items. A
		// non-numeric value throws NumberFormatException.
		_size=size.length()>0 ? Long.parseLong(size) : 0;

		_project=project;
		_repository=repository;
	}

	/**
	 * A new empty set on each call, so callers may change it without affecting the module.
	 */
	@Override
	public Set<ClassPathEntry> getClassPath() {
		return new LinkedHashSet<ClassPathEntry>();
	}

	@Override
	public Map<String, String> getEnvironment() {
		return new HashMap<String, String>();
	}

	@Override
	public String getGroup() {
		return "hcss";
	}

	@Override
	public Set<InstallItem> getInstallItems() {
		Set<InstallItem> items=new LinkedHashSet<InstallItem>();
		// Reusing one instance keeps its enabled flag across calls, so a flag set by a filter
		// persists until reset.
		if(_size>0) {
			if(_item==null) _item=makeItem();
			items.add(_item);
		}
		return items;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public Project getProject() {
		return _project;
	}

	@Override
	public String getVersion() {
		return _track+"."+_build;
	}

	@Override
	public void setProject(Project project) {
		// The project is fixed at construction, so any reassignment throws, even one to the same
		// project.
		throw new IllegalStateException("Can not assign a different project '"+project+"' to module '"+this+"' as it already has assigned project '"+_project+"'");
	}

	@Override
	public String toString(){
		return "module{"+getGroup()+","+getName()+","+getVersion()+"}";
	}

	private InstallItem makeItem() {
		// Built once per item; for example, project "core", track "5", build "12" and id "docs"
		// give projects/core/5/12/docs.
		final String path="projects/"+_project.getName()+"/"+_track+"/"+_build+"/"+_name;

		return new InstallItem() {

			// Assigned only here, so reset always restores enabled to true.
			private boolean _default=true;
			private boolean _enable=true;

			@Override
			public Installation.Dist getDist() {
				return Installation.Dist.MAIN;
			}

			@Override
			public boolean getEnabled() {
				return _enable;
			}

			@Override
            public String getId() {
				return _name;
			}

			@Override
			public Module getModule() {
				return DocumentationModule.this;
			}

			@Override
            public long getSize() {
				return _size;
			}

			@Override
            public String getType() {
				return "doc";
			}

			@Override
			public void install(Installation installation) throws IOException{
				// A disabled item installs nothing. Otherwise the repository fetch reports through
				// the installation's progress monitor before the archive is unpacked.
				if(!getEnabled()) return;
				installation.unpack(_repository.getItem(path, installation.getProgressMonitor()),getDist());
			}

			@Override
            public boolean isDownloaded() {
				return _repository.isLocal(path);
			}

			@Override
			public void setEnabled(boolean value) {
				_enable=value;
			}

			@Override
			public long workInvolved() {
				// Counts twice the size as work, so a 10 MB item reports 20 MB of work.
				return _size*2;
			}

			@Override
			public boolean equals(Object object){
				if(object instanceof InstallItem) {
					InstallItem item=(InstallItem) object;
					// Comparing hash codes brings the path into equality, so doc items with the
					// same id from different projects or builds differ unless their hashes happen
					// to match.
					return Util.isEqual(getId(),item.getId()) &&
						Util.isEqual(getType(),item.getType()) &&
						Util.isEqual(getDist(),item.getDist()) &&
						hashCode()==item.hashCode();
				}

				return false;
			}

			@Override
			public int hashCode() {
				return Util.hashCode(getId(),getType(),getDist(),path);
			}

			@Override
			public void reset() {
				_enable=_default;
			}
		};
	}
}
