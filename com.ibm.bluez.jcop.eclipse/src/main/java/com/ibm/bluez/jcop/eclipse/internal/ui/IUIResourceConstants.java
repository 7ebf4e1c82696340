/*
 * Holds the resource-bundle keys for the plugin's shared UI text. A caller passes one of these
 * constants to JCPlugin.getString to get the displayed string; CapInfoView does this for its
 * notice and error rows. Each value is a lookup key and not the text itself, so renaming a value
 * breaks every lookup unless the matching bundle entry is renamed along with it.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

/**
 * Resource bundle reference constants for UI.
 */
public interface IUIResourceConstants {

	// common UI components
	public static final String PACKAGE = "ui.common.Package"; //$NON-NLS-1$
	public static final String APPLET = "ui.common.Applet"; //$NON-NLS-1$
	public static final String CLASS = "ui.common.Class"; //$NON-NLS-1$
	public static final String SHAREABLE = "ui.common.Shareable"; //$NON-NLS-1$
	public static final String PACKAGE_AID = "ui.common.PackageAid"; //$NON-NLS-1$
	public static final String APPLET_AID = "ui.common.AppletAid"; //$NON-NLS-1$
	public static final String INSTANCE_AID = "ui.common.InstanceAid"; //$NON-NLS-1$
	public static final String INSTALL_DATA = "ui.common.InstallData"; //$NON-NLS-1$
	public static final String RID_MISMATCH = "ui.common.RidMismatch"; //$NON-NLS-1$
	public static final String IDENTICAL_AIDS = "ui.common.IdenticalAids"; //$NON-NLS-1$
	public static final String GENERATING_CODE = "ui.common.GeneratingCode"; //$NON-NLS-1$
	public static final String QUALIFIED_TYPE = "ui.common.QualifiedType"; //$NON-NLS-1$
	public static final String LOAD = "ui.common.Load"; //$NON-NLS-1$
	public static final String SAVE = "ui.common.Save"; //$NON-NLS-1$
	public static final String JCOP_CONFIG_FILES = "ui.common.JcopConfigFiles"; //$NON-NLS-1$
	public static final String PROJECT = "ui.common.Project"; //$NON-NLS-1$
	public static final String BROWSE = "ui.common.Browse"; //$NON-NLS-1$
	public static final String TERMINATE = "ui.common.Terminate"; //$NON-NLS-1$
	public static final String IGNORE = "ui.common.Ignore"; //$NON-NLS-1$
	public static final String CANCEL = "ui.common.Cancel"; //$NON-NLS-1$
	public static final String PROJECT_NOT_FOUND_1 = "ui.common.ProjectNotFound"; //$NON-NLS-1$
	public static final String RESOURCE_DNE = "ui.common.ResourceDNE"; //$NON-NLS-1$
	public static final String NOT_A_JCOP_PROJECT = "ui.common.notAJCOPProject"; //$NON-NLS-1$
	/**
	 * CapInfoView shows this text as the only row of its tree when the selected package's project
	 * does not have the JCOP nature, before it tries to find any CAP file.
	 */
	public static final String NOT_A_JCOP_RESOURCE = "ui.common.notAJCOPResource"; //$NON-NLS-1$
	public static final String FILE_NAME = "ui.common.fileName"; //$NON-NLS-1$
	public static final String JCP_FILES = "ui.common.JcpFiles"; //$NON-NLS-1$
	public static final String FILE_DNE_1 = "ui.common.fileDNE"; //$NON-NLS-1$
	public static final String ADD = "ui.common.Add"; //$NON-NLS-1$
	public static final String REMOVE = "ui.common.Remove"; //$NON-NLS-1$
	/**
	 * The text is a MessageFormat pattern; CapInfoView fills it with two arguments, the CAP file's
	 * OS path and then the exception message, and shows the result as the only row when the CAP
	 * file cannot be parsed.
	 */
	public static final String ERROR_PROCESSING_2 = "ui.common.ErrorProcessing";	 //$NON-NLS-1$
	public static final String API_NOT_SUPPORTED_3 = "ui.common.apiNotSupported";	 //$NON-NLS-1$
	public static final String ERROR_INSTANTIATION_3 = "ui.common.InstantiationError";	 //$NON-NLS-1$
	/**
	 * CapInfoView substitutes this text as the second argument of the ERROR_PROCESSING_2 pattern
	 * when the exception raised while reading the CAP file has a null message, so the row never
	 * shows "null".
	 */
	public static final String NO_FURTHER_INFO = "ui.common.NoFurtherInfo";	 //$NON-NLS-1$
	public static final String NOT_SET = "ui.common.NotSet";	 //$NON-NLS-1$
	public static final String USE_TARGET_DEFAULT = "ui.common.UseTargetDefault"; //$NON-NLS-1$
	public static final String HEX_INVALID_1 = "ui.common.HexInvalid"; //$NON-NLS-1$
	public static final String HEX_NIBBLE_1 = "ui.common.HexNibble"; //$NON-NLS-1$
	public static final String INVALID_1 = "ui.common.Invalid"; //$NON-NLS-1$
	public static final String AVAILABLE_APIS = "ui.common.AvailableApis"; //$NON-NLS-1$
	public static final String NO_APIS_AVAILABLE = "ui.common.NoApisAvailable"; //$NON-NLS-1$
	public static final String DUP_AID_PKG = "ui.common.DupAidPkg"; //$NON-NLS-1$
	public static final String DUP_AID_APP = "ui.common.DupAidApp"; //$NON-NLS-1$
	public static final String ERROR = "ui.common.Error"; //$NON-NLS-1$
	public static final String UP = "ui.common.Up"; //$NON-NLS-1$
	public static final String DOWN = "ui.common.Down"; //$NON-NLS-1$
	public static final String YES = "ui.common.Yes"; //$NON-NLS-1$
	public static final String NO = "ui.common.No"; //$NON-NLS-1$
}
