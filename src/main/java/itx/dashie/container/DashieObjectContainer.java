/*
 * Builds the application's singleton bean container and gives typed access to its beans. On first
 * access it reads bean definitions from a classpath XML resource. It then scans a package for
 * loader-script subclasses, creates each one and registers it. The data-dir methods find a
 * per-user directory, preferring the Documents folder under home, and create it on first use. The
 * path is cached in dataDir, and the temp and files subdirectories are built from it.
 */
package itx.dashie.container;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import itx.core.web.BaseController;
import itx.dashie.conf.DashieConfig;
import itx.dashie.db.service.DataAdapterService;
import itx.dashie.db.service.DataloaderService;
import itx.dashie.db.service.DatasourceService;
import itx.dashie.db.service.PageService;
import itx.dashie.db.service.SshService;
import itx.dashie.db.service.UserService;
import itx.dashie.db.service.WebSessionService;
import itx.dashie.db.service.WebdataService;
import itx.dashie.helper.MyResourceLoader;
import itx.dashie.scripts.BaseLoaderScript;
import itx.dashie.task.TaskContainer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import belnorix.container.ObjectContainer;
import belnorix.container.UrlBean;
import belnorix.db.common.SqlConnection;
import belnorix.db.model.DatabaseModel;
import belnorix.exception.ContainerException;
import belnorix.exception.FileException;
import belnorix.util.AppLogger;

/**
 * app-specific ojbectcontainer-implementation
 * 
 */
public class DashieObjectContainer extends ObjectContainer {

	/**
	 * Absolute data-dir path, null until getDataDir first succeeds; after that it is returned
	 * without touching the file system.
	 */
	protected String dataDir = null;
	/**
	 * Scripts in registration order, filled by initLoaderScripts and addScript; getLoaderScripts
	 * hands out this same list.
	 */
	protected List<BaseLoaderScript> loaderScripts = new ArrayList<>();
	
	/**
	 * Return the path for the data-dir
	 * 
	 * @return
	 */
	public synchronized String getDataDir() throws FileException {
		// The method is synchronized, so two first callers cannot both resolve and create the
		// directory; once cached, the path returns at once.
		if (dataDir != null) return dataDir;
		
		// If user.home is not set, the current working directory stands in as home.
		String userHome = System.getProperty("user.home");
		if (userHome == null) {
			userHome = new File(".").getAbsolutePath();
		}
		// Is there a Documents-folder?
		File f = new File(userHome + "/Documents");
		// Example: home "/home/u" with an existing "/home/u/Documents" gives
		// "/home/u/Documents/dashie"; without Documents it gives "/home/u/dashie".
		if (f.exists()) {
			// Create a directory named "dashie" in the documents folder
			String path = f.getAbsolutePath() + "/dashie";
			f = new File(path);
			// mkdir creates only the last level, which works here because Documents is known to
			// exist; an existing directory is reused.
			if (!f.exists() && !f.mkdir()) {
				throw new FileException("Unable to create data dir");
			}
			dataDir = f.getAbsolutePath();
			return dataDir;
		}
		else {
			// Create a directory in the userhome-directory
			f = new File(userHome + "/dashie");
			// Here the home directory itself is not checked, so mkdir fails and FileException is
			// thrown if home does not exist.
			if (!f.exists() && !f.mkdir()) {
				throw new FileException("Unable to create data dir");
			}
			dataDir = f.getAbsolutePath();
			return dataDir;
		}
	}
	
	/**
	 * Return the path for the temp-dir
	 * 
	 * @return
	 */
	public String getTempDir() throws FileException {
		// getDataDir creates the base directory first, so the single-level mkdir of tmp has its
		// parent; the tmp path is checked again on every call and is not cached.
		String dataDir = this.getDataDir();
		
		File f = new File(dataDir + "/tmp");
		if (!f.exists() && !f.mkdir()) {
			throw new FileException("Unable to create temp-folder (" + dataDir + File.separator + "tmp)");
		}
		return f.getAbsolutePath();
	}

	/**
	 * Return the path for the files-dir
	 * 
	 * @return
	 */
	public String getFilesDir() throws FileException {
		String dataDir = this.getDataDir();
		
		File f = new File(dataDir + "/files");
		if (!f.exists() && !f.mkdir()) {
			throw new FileException("Unable to create files-folder (" + dataDir + File.separator + "files)");
		}
		return f.getAbsolutePath();
	}
	
	/**
	 * Get singleton instance
	 */
	public static DashieObjectContainer getInstance() {
		// ObjectContainer.instance is the shared static slot; creation and setup happen only while
		// it is null.
		if (ObjectContainer.instance == null) {
			// Create and init a new bean-container
			DashieObjectContainer container = new DashieObjectContainer();
			// The instance is stored before the XML is parsed, so any getInstance call made during
			// parsing returns this same container instead of building another.
			ObjectContainer.instance = container;
			
			// Read the bean-configuration from the classpath
			MyResourceLoader resourceLoader = new MyResourceLoader();
			try {
				InputStream fs = resourceLoader.getResource("/itx/dashie/conf/beans.xml");
				instance.parseXml(fs);
				fs.close();
			}
			catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			
			// Loader scripts are discovered only once, when the container is first created.
			container.initLoaderScripts();
		}
		return ((DashieObjectContainer)ObjectContainer.instance);
	}
	
	/**
	 * Auto-discover loader-scripts
	 */
	protected void initLoaderScripts() {
		// The scan is limited to the itx.dashie.scripts package and its subpackages.
		ScanResult scanResult = new ClassGraph()
				.acceptPackages("itx.dashie.scripts")
				.enableClassInfo()
				.scan();
		
		ClassInfoList subclasses = scanResult.getSubclasses("itx.dashie.scripts.BaseLoaderScript");
		for (ClassInfo classInfo: subclasses) {
			try {
				AppLogger.log("Found script: " + classInfo.getName());
				Class<?> useClass = Class.forName(classInfo.getName());
				// Each script needs a public no-argument constructor; a class that fails to load
				// or build is printed and skipped, and the others still register.
				BaseLoaderScript script = (BaseLoaderScript)useClass.getConstructor().newInstance();
				this.addScript(script);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		scanResult.close();
	}
	
	/**
	 * Get the dashie database-model
	 */
	public DatabaseModel getDmDashie() throws ContainerException {
		// This and the typed getters below look up a fixed bean id and cast it, so the id must be
		// declared in beans.xml with a matching type.
		return (DatabaseModel)getBean("dmDashie");
	}
	
	/**
	 * Get the appConfig-bean
	 */
	public DashieConfig getAppConfig() throws ContainerException {
		return (DashieConfig)getBean("appConfig");
	}
	
	/**
	 * Control to see if urlname is registered
	 * 
	 * @param u
	 * @return
	 */
	public UrlBean lookupUrl(String u) {
		// Matching is a linear scan using exact string equality; a null or unknown name, or an
		// empty map, gives null.
		for (String key : urls.keySet()) {
			if (key.equals(u)) {
				return urls.get(key);
			}
		}
		return null;
	}

	/**
	 * Return a controller-bean
	 * 
	 * @param ref
	 * @return
	 * @throws ContainerException
	 */
	public BaseController getController(String ref) throws ContainerException {
		// A bean that exists but is not a BaseController gives null rather than an exception.
		Object o = this.getBean(ref);
		if (o != null) {
			if (o instanceof BaseController) {
				return (BaseController)o;
			}
		}
		return null;
	}

	public SqlConnection getSqlConnection() throws ContainerException {
		return (SqlConnection)getBean("sqlConnection");
	}
	
	public UserService getUserService() throws ContainerException {
		return (UserService)getBean("userService");
	}
	
	public DatasourceService getDatasourceService() throws ContainerException {
		return (DatasourceService)getBean("datasourceService");
	}
	
	public DataloaderService getDataloaderService() throws ContainerException {
		return (DataloaderService)getBean("dataloaderService");
	}
	
	public SshService getSshService() throws ContainerException {
		return (SshService)getBean("sshService");
	}
	
	public WebdataService getWebdataService() throws ContainerException {
		return (WebdataService)getBean("webdataService");
	}
	
	public WebSessionService getWebSessionService() throws ContainerException {
		return (WebSessionService)getBean("webSessionService");
	}
	
	public TaskContainer getTaskContainer() throws ContainerException {
		return (TaskContainer)getBean("taskContainer");
	}
	
	public DataAdapterService getDataAdapterService() throws ContainerException {
		return (DataAdapterService)getBean("dataAdapterService");
	}
	
	public PageService getPageService() throws ContainerException {
		return (PageService)getBean("pageService");
	}
	
	/**
	 * Register loaderscript
	 * @param s
	 */
	public void addScript(BaseLoaderScript s) {
		// There is no duplicate check, so adding the same script twice lists it twice.
		this.loaderScripts.add(s);
	}
	
	/**
	 * Get loaderScripts
	 * @return
	 */
	public List<BaseLoaderScript> getLoaderScripts() {
		// The live list is returned, so changes made by callers change the container's scripts.
		return this.loaderScripts;
	}
	
}
