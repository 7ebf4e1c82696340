package com.ibm.bluez.jcop.eclipse;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IPackageFragment;

/**
 * Allows management of the JCOP specific configuration of an IProject.
 *
 */
public interface IJCOPProject {
	/////////////////////////////////////////////////////////
    // Property keys

	/**
	 * Mapping from IPackageFragments to package AIDs
	 */
	public static final String PACKAGE_AID_MAP              = "com.ibm.bluez.jcop.eclipse.config.packageAidMap"; // IPackageFragment -> String
	public static final String APPLET_AID_MAP               = "com.ibm.bluez.jcop.eclipse.config.appletAidMap";
	public static final String INST_AID_MAP                 = "com.ibm.bluez.jcop.eclipse.config.instAidMap";
	public static final String INST_DATA_MAP                = "com.ibm.bluez.jcop.eclipse.config.instDataMap";
	/**
	 * The version information is stored as an array of two integers. The first entry is the
	 * internal major number of the version, the second entry the internal minor number.
	 */
	public static final String PACKAGE_VERSION_MAP          = "com.ibm.bluez.jcop.eclipse.config.packageVersionMap";
	/**
	 * The method returns a new array on each call, but this constant holds one shared array whose
	 * elements stay mutable.
	 */
	public static final int[]  PACKAGE_VERSION_DEFAULT      = createPackageVersionDefault(); // Value: { 1, 0 }
	/**
	 * Values stored here are PACKAGE_UPLOAD_NO or PACKAGE_UPLOAD_YES.
	 */
	public static final String PACKAGE_UPLOAD_MAP           = "com.ibm.bluez.jcop.eclipse.config.packageUploadMap"; // IPackageFragment -> int
	public static final int    PACKAGE_UPLOAD_NO            = 0;
	public static final int    PACKAGE_UPLOAD_YES           = 1;
	public static final int    PACKAGE_UPLOAD_DEFAULT       = PACKAGE_UPLOAD_YES;
	public static final String PACKAGE_EXPORTMAP_MAP        = "com.ibm.bluez.jcop.eclipse.config.packageExportMap";
	public static final String PACKAGE_APP_EXCLUDE_MAP      = "com.ibm.bluez.jcop.eclipse.config.packageAppExclude";
	public static final String PACKAGE_APP_ORDER_MAP        = "com.ibm.bluez.jcop.eclipse.config.packageAppOrder";
	public static final String SCRIPT_DIR_STRING            = "com.ibm.bluez.jcop.eclipse.config.scriptDir";
	public static final String CARD_API_ID_STRING           = "com.ibm.bluez.jcop.eclipse.config.cardApiId";
	/**
	 * Prefix for custom library attributes; each key is this prefix plus a suffix.
	 */
	public static final String CARD_API_CUSTOM_LIBS_PREFIX  = "com.ibm.bluez.jcop.eclipse.config.cardApi.customLibs.";

	///////////////////////////////////////////////////////
	// API id constants

	public static final String CUSTOM_API_ID                = "com.ibm.bluez.jcop.eclipse.apis.custom";

	///////////////////////////////////////
	// Create methods
	/**
	 * Creates the default package version {1, 0}
	 *@return the 1.0 version information
	 */
	static int[] createPackageVersionDefault() {
		// The first element is the internal major number and the second is the minor number.
		return new int[] {1, 0};
	}

	public IProject getProject();

	/**
	 * @return the scriptDir
	 */
	public String getScriptDir();

	/**
	 * @param scriptDir the scriptDir to set
	 */
	public void setScriptDir(String scriptDir);

	public String getExportMap(IPackageFragment pfv);

	public void setExportMap(IPackageFragment pfv, String exportMapFile);

	/**
	 * @return the sequence of applet names within the package in which they are
	 *         to be installed
	 */
	public String[] getAppOrder(IPackageFragment pfv);

	public void setAppOrder(IPackageFragment pfv, String[] contents);

	public String[] getAppExcludes(IPackageFragment pfv);

	public void setAppExcludes(IPackageFragment pfv, String[] contents);

	/**
	 * @return the apiId
	 */
	public String getApiID();

	/**
	 * @param apiId the apiId to set
	 */
	public void setApiID(String apiId);

	/**
	 * @return the array of custom library identifiers
	 */
	public String[] getCustomLibIds();

	/**
	 * @param names the custom library ids
	 */
	public void setCustomLibIds(String[] names);

	/**
	 * @return one of { PACKAGE_UPLOAD_YES, PACKAGE_UPLOAD_NO }
	 */
	public int getPackageUpload(IPackageFragment pfv);

	/**
	 * @param val one of { PACKAGE_UPLOAD_YES, PACKAGE_UPLOAD_NO }
	 */
	public void setPackageUpload(IPackageFragment pfv, int val);

	/**
	 * @param val one of { PACKAGE_UPLOAD_YES, PACKAGE_UPLOAD_NO }
	 * @return the packages that match with the given filter
	 */
	public IPackageFragment[] getUploadPackages(int val);

	/**
	 * save persists the configuration; saveAndUpdate takes a progress monitor.
	 */
	public void save();

	public void saveAndUpdate(IProgressMonitor monitor);
}
