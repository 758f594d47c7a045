/*
 * Gives installer custom code typed access to named installer variables through the VariableAccess
 * passed in at construction. Each variable has a private bare-name constant. Its getter wraps the
 * name as $name$ and hands it to substitute, while setters and setVariable hand the same wrapped
 * form to VariableAccess.setVariable. The *VariableName methods return the bare names, and
 * getVariable and isVariableDefined cover names that have no constant here. Nothing is cached, so
 * each getter asks the installer again; static font and color constants for enabled and disabled
 * display are kept alongside.
 */
package alvolio.ia.installer.customcode;

import com.zerog.ia.api.pub.VariableAccess;

import java.awt.Color;
import java.awt.Font;

/*
 * A collection of variable definitions that can be used in HCSS. All variables defined here should be kept in sync with the actual
 * InstallAnywhere variable definitions.
 */
public class InstallerVariables {
	// ############################## Instance variables ##############################
	private VariableAccess va;

	
	// ############################## Other static variables ##############################
	public static final Font STANDARD_FONT = new Font("SansSerif", Font.PLAIN, 12);
	/**
	 * These two pairs are plain AWT colors; only the values live here, and callers decide which
	 * parts of a component they paint.
	 */
	public static final Color DISABLED_BACKGROUND_COLOR = Color.LIGHT_GRAY;
	public static final Color DISABLED_FOREGROUND_COLOR = Color.GRAY;
	public static final Color ENABLED_BACKGROUND_COLOR = Color.WHITE;
	public static final Color ENABLED_FOREGROUND_COLOR = Color.BLACK;


	// ############################## Static private methods ##############################
	private static String wrapIAVariable(String variable) {
		// Produces the $name$ form used for every read and write in this class, e.g.
		// USER_INSTALL_DIR becomes $USER_INSTALL_DIR$. Names are wrapped exactly once, so passing
		// an already wrapped name would give $$USER_INSTALL_DIR$$.
		return "$" + variable + "$";
	}


	// ############################## Constructors ##############################	
	public InstallerVariables(VariableAccess va) {
		// Every accessor goes through this reference; a null here is not rejected and surfaces as
		// a NullPointerException on the first get or set.
		this.va = va;
	}

	
	// ############################## Variable getters and setters ##############################
	// The *VariableName() methods return the name of the variable that should be used with the setter/VariableAccess.setVariable(name) method.
	
	private static final String USER_INSTALL_DIR = "USER_INSTALL_DIR";
	/**
	 * Variables with only a getter, like this one, can still be written through setVariable with
	 * the bare name.
	 */
	public String getUserInstallDir() {
		return va.substitute(wrapIAVariable(USER_INSTALL_DIR));
	}
	
	private static final String TRACK_NR = "TRACK_NR";
	public String getTrackNr() {
		return va.substitute(wrapIAVariable(TRACK_NR));
	}	
	
	private static final String BUILD_NR = "BUILD_NR";
	public String getBuildNr() {
		return va.substitute(wrapIAVariable(BUILD_NR));
	}
	
	private static final String CHOSEN_INSTALL_FEATURE_LIST = "CHOSEN_INSTALL_FEATURE_LIST";	
	public String getChosenInstallFeatureList() {
		return va.substitute(wrapIAVariable(CHOSEN_INSTALL_FEATURE_LIST));
	}
	
	private static final String HIPE_VERSION = "HIPE_VERSION";
	public String getHipeVersion() {
		return va.substitute(wrapIAVariable(HIPE_VERSION));
	}

	private static final String USER_RELEASE_BUILD_NR_NO_SPACE = "USER_RELEASE_BUILD_NR_NO_SPACE";
	public String getUserReleaseBuildNrNoSpace() {
		return va.substitute(wrapIAVariable(USER_RELEASE_BUILD_NR_NO_SPACE));
	}
	
	
	/**
	 * Each variable from here on that has a setter also has a name accessor; dotted lower-case
	 * names are wrapped the same way, giving $var.database.devel$.
	 */
	private static final String DATABASE_DEVEL = "var.database.devel";
	public String getDatabaseDevel() {
		return va.substitute(wrapIAVariable(DATABASE_DEVEL));
	}
	/**
	 * Returns the result of VariableAccess.setVariable unchanged; the value is passed on as an
	 * Object, not converted to text first.
	 */
	public Object setDatabaseDevel(Object value){
		return setVariable(DATABASE_DEVEL, value);
	}
	public String getDatabaseDevelVariableName() {
		return DATABASE_DEVEL;
	}
	
	private static final String DATABASE_SERVER = "var.database.server";
	public String getDatabaseServer() {
		return va.substitute(wrapIAVariable(DATABASE_SERVER));
	}	
	public Object setDatabaseServer(Object value){
		return setVariable(DATABASE_SERVER, value);
	}
	public String getDatabaseServerVariableName() {
		return DATABASE_SERVER;
	}
	
	private static final String DATABASE_NAME = "var.database.name";
	public String getDatabaseName() {
		return va.substitute(wrapIAVariable(DATABASE_NAME));
	}
	public Object setDatabaseName(Object value){
		return setVariable(DATABASE_NAME, value);
	}
	public String getDatabaseNameVariableName() {
		return DATABASE_NAME;
	}

	private static final String REPOSITORY_CACHE_DIR = "ia_installer.cacheDir";
	public String getRepositoryCacheDir() {
		return va.substitute(wrapIAVariable(REPOSITORY_CACHE_DIR));
	}
	public Object setRepositoryCacheDir(Object value){
		return setVariable(REPOSITORY_CACHE_DIR, value);
	}
	public String getRepositoryCacheDirVariableName() {
		return REPOSITORY_CACHE_DIR;
	}

	private static final String JAVA_VM_MEMORY_MAX = "java.vm.memory.max";
	public String getJavaVmMemoryMax() {
		return va.substitute(wrapIAVariable(JAVA_VM_MEMORY_MAX));
	}	
	public Object setJavaVmMemoryMax(Object value){
		return setVariable(JAVA_VM_MEMORY_MAX, value);
	}
	public String getJavaVmMemoryMaxVariableName() {
		return JAVA_VM_MEMORY_MAX;
	}
	
	private static final String JAVA_VM_VERSION = "JAVA_VM_VERSION";
	public String getJavaVmVersion() {
		return va.substitute(wrapIAVariable(JAVA_VM_VERSION));
	}


	private static final String PROXY_HOST = "proxyHost";
	public String getProxyHost(){
		return va.substitute(wrapIAVariable(PROXY_HOST));
	}
	public Object setProxyHost(Object value){
		return setVariable(PROXY_HOST, value);
	}
	public String getProxyHostVariableName() {
		return PROXY_HOST;
	}
	
	private static final String PROXY_USER = "proxyUser";
	public String getProxyUser() {
		return va.substitute(wrapIAVariable(PROXY_USER));
	}
	public Object setProxyUser(Object value){
		return setVariable(PROXY_USER, value);
	}
	public String getProxyUserVariableName() {
		return PROXY_USER;
	}
	
	private static final String PROXY_PORT = "proxyPort";
	public String getProxyPort() {
		return va.substitute(wrapIAVariable(PROXY_PORT));
	}
	public Object setProxyPort(Object value){
		return setVariable(PROXY_PORT, value);
	}
	public String getProxyPortVariableName() {
		return PROXY_PORT;
	}
	
	private final static String PROXY_PASSWORD = "proxyPassword";
	public String getProxyPassword() {
		return va.substitute(wrapIAVariable(PROXY_PASSWORD));
	}
	public Object setProxyPassword(Object value){
		return setVariable(PROXY_PASSWORD, value);
	}
	public String getProxyPasswordVariableName() {
		return PROXY_PASSWORD;
	}
	
	private final static String INSTALL_SOURCE = "installSource";
	public String getInstallSource() {
		return va.substitute(wrapIAVariable(INSTALL_SOURCE));
	}
	public Object setInstallSource(Object value){
		return setVariable(INSTALL_SOURCE, value);
	}
	public String getInstallSourceVariableName() {
		return INSTALL_SOURCE;
	}



	private final static String SPIRE_COMPONENT_LOCATIONS = "SPIRE_COMPONENT_LOCATIONS";
	public String getSpireComponentLocations() {
		return va.substitute(wrapIAVariable(SPIRE_COMPONENT_LOCATIONS));
	}
	
	private final static String PACS_COMPONENT_LOCATIONS = "PACS_COMPONENT_LOCATIONS";
	public String getPacsComponentLocations() {
		return va.substitute(wrapIAVariable(PACS_COMPONENT_LOCATIONS));
	}
	
	private final static String HIFI_COMPONENT_LOCATIONS = "HIFI_COMPONENT_LOCATIONS";
	public String getHifiComponentLocations() {
		return va.substitute(wrapIAVariable(HIFI_COMPONENT_LOCATIONS));
	}
	
	private final static String COMMON_COMPONENT_LOCATIONS = "COMMON_COMPONENT_LOCATIONS";
	public String getCommonComponentLocations() {
		return va.substitute(wrapIAVariable(COMMON_COMPONENT_LOCATIONS));
	}
	
	
	private final static String USER_HOME = "USER_HOME";
	private final static String PATH_SEPARATOR = "/";
	/**
	 * Puts $USER_HOME$, the wrapped PATH_SEPARATOR and .hcss into one string and resolves it with
	 * a single substitute call, so the separator is treated as an installer variable reference,
	 * not a literal. If USER_HOME resolves to /home/u and $/$ to /, the result is /home/u/.hcss.
	 */
	public String getUserHomeHcss() {
		return va.substitute(wrapIAVariable(USER_HOME) + wrapIAVariable(PATH_SEPARATOR) + ".hcss");
	}
	
	

	// ############################## Generic getters and setters ##############################
	public Object setVariable(String variableName, Object value){
		// Expects the bare name and wraps it itself; all typed setters route through here.
		return va.setVariable(wrapIAVariable(variableName), value);
	}
	
	public boolean isVariableDefined(String variableName){
		// A variable counts as defined only when its resolved value is non-null, non-empty and not
		// the text NULL in any letter case: a resolved value of NULL or null gives false, while a
		// single space gives true. substitute is called up to three times on the same wrapped
		// name.
		String wrappedName = wrapIAVariable(variableName);
		return ((va.substitute(wrappedName) != null) && !(va.substitute(wrappedName).equals(""))
				&& !(va.substitute(wrappedName).equalsIgnoreCase("NULL")));
	}

	public String getVariable(String variableName){
		// Returns substitute's result as is, without the empty or NULL checks that
		// isVariableDefined applies, so callers must handle those values themselves.
		return va.substitute(wrapIAVariable(variableName));
	}
	
}
