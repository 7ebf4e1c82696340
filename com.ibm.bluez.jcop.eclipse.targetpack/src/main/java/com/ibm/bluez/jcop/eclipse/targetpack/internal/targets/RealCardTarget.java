/*
 * Lets the user choose and store a physical card reader (terminal), a card type with its card
 * manager settings, and a key set for launch configurations, and resolves those settings for the
 * rest of the tooling. contributeTabs builds three tabs and fills them from cached values,
 * initializeTabsFrom fills them from a configuration, and saveTabsTo writes the widget state back.
 * Dispose listeners copy widget state into cached fields, so tabs that are rebuilt show the last
 * edits. Each getter builds a fresh CardTypeLoader, which matches the stored card type ID against
 * extension-contributed card types and otherwise uses configured custom values or JCOP defaults.
 * check() recomputes two status entries and reports them to the parent dialog.
 */
package com.ibm.bluez.jcop.eclipse.targetpack.internal.targets;

import com.ibm.bluez.jcop.eclipse.AbstractCardTarget;
import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.IParentDialog;
import com.ibm.bluez.jcop.eclipse.IStatusProvider;
import com.ibm.bluez.jcop.eclipse.internal.Configuration;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.Helpers;
import com.ibm.bluez.jcop.eclipse.internal.Helpers.InsertionList;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.TextUtil;
import com.ibm.bluez.jcop.eclipse.internal.XMLConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.launching.UniversalConfigurationAdapter;
import com.ibm.bluez.jcop.eclipse.internal.ui.CascadingEnabler;
import com.ibm.bluez.jcop.eclipse.internal.ui.StatusInfo;
import com.ibm.bluez.jcop.eclipse.internal.ui.TextAID;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.TargetPack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/** Represents a target that interfaces the real thing. */
public class RealCardTarget extends AbstractCardTarget implements IStatusProvider {
	/** This target's unique ID */
	public static final String TARGET_ID = "com.ibm.bluez.jcop.eclipse.targetpack.targets.real";
	
	/**
	 * A bare "PCSC" means the default PCSC reader, while "PCSC|" followed by a reader name selects
	 * a specific reader; saveTabsTo builds this form and initTerm parses it.
	 */
	private static final String TERM_PCSC = "PCSC";
	private static final String TERM_TCL = "tcl:10";
	
	/** Configuration key for terminal name */
	protected static final String CONF_STRING_TERMINAL = "com.ibm.bluez.jcop.eclipse.targetpack.conf.terminal";
	
	/** Configuration key for card type ID */
	protected static final String CONF_STRING_CARDTYPE_ID = "com.ibm.bluez.jcop.eclipse.targetpack.conf.ct_id";
	
	/** Configuration key for custom CM plugin name */
	protected static final String CONF_STRING_CMPLUGIN = "com.ibm.bluez.jcop.eclipse.targetpack.conf.cmplugin";
	
	/** Configuration key for custom CM AID */
	protected static final String CONF_STRING_CMAID = "com.ibm.bluez.jcop.eclipse.targetpack.conf.cmaid";
	
	/** Configuration key for MAC state */
	protected static final String CONF_BOOLEAN_CMSECURED = "com.ibm.bluez.jcop.eclipse.targetpack.conf.cmsecured";
	
	/** Configuration key for the custom key set setting */
	protected static final String CONF_BOOLEAN_KEYSET_CUSTOM = "com.ibm.bluez.jcop.eclipse.targetpack.conf.ks_custom";
	
	/** Configuration key for keyset */
	protected static final String CONF_STRING_KEYSET_KEYS = "com.ibm.bluez.jcop.eclipse.targetpack.conf.ks_keys";
	
	/** Configuration key prefix for the custom key set list */
	protected static final String CONF_KEYSET_PREFIX = CONF_BOOLEAN_KEYSET_CUSTOM + ".";
	
	/** Configuration key for initial update set */
	protected static final String CONF_INTEGER_KEYSET_IUSET = "com.ibm.bluez.jcop.eclipse.targetpack.conf.ks_iuset";
	
	/**
	 * getTerm returns this when the configuration has no terminal attribute or reading it throws.
	 */
	private static final String DEFAULT_TERMINAL = TERM_PCSC;
	
	/**
	 * Preselected before any configuration is read; it is also the starting value of
	 * CardTypeLoader.cardType.
	 */
	private static final String DEFAULT_CARDTYPE = "com.ibm.bluez.jcop.eclipse.targetpack.cardtype.jcop";
	
	/**
	 * Set in contributeTabs; check() reports to it, so widget events that call check() must not
	 * fire before contributeTabs has run.
	 */
	private IParentDialog parentDialog;
	
	public RealCardTarget() {
	}

	/**
	 * A list of PCSC readers.
	 */
	private final String[] PCSC_READERS =
		JCPlugin.getPCSCReaders();

	/**
	 * The three terminal radios are exclusive, and the one selected decides which string
	 * saveTabsTo stores.
	 */
	Button optPCSC;
	Button optTCL;
	Button optCustom;
	/**
	 * Index 0 is a "default reader" entry, so PCSC_READERS[i] sits at combo index i + 1.
	 */
	Combo cmbPCSCReaders;

	/**
	 * Free-text terminal, enabled only while optCustom is selected.
	 */
	Text txtTerminal;
	
	/**
	 * All three tabs must exist before the init calls, because initTerm and initCardType end in
	 * check(), which reads widgets from both the terminal and card-type tabs. On the first build
	 * the cached values are the field defaults; later they hold what the dispose listeners
	 * recorded.
	 */
	public void contributeTabs(TabFolder parent, IParentDialog wizard) {
		this.parentDialog = wizard;
		createTerminalTab(parent);
		createCardTypeTab(parent);
		createKeySetTab(parent);
		initTerm(cachedTerm);
		initCardType(cachedCardType, cachedCmPlugin, cachedCmAid, cachedCmSecured);
		initKeySet(cachedKScustom, cachedKSkeys, cachedKSiuset);
	}
	
	/**
	 * Clears the terminal caches so that edits left from disposed widgets cannot override the
	 * configuration's terminal inside initTerm. The card-type and key-set overloads called here
	 * read only the configuration, so their caches need no reset.
	 */
	public void initializeTabsFrom(IConfiguration configuration) {
		cachedPCSCTerm = -1;
		cachedTerm = null;
		cachedText = null;
		initTerm(getTerm(configuration));
		initCardType(configuration);
		initKeySet(configuration);
	}
	
	/**
	 * Example: the combo on index 0 gives "PCSC"; the reader "Reader A" gives "PCSC|Reader A"; the
	 * TCL radio gives TERM_TCL; otherwise the raw custom text is stored.
	 */
	public void saveTabsTo(IConfiguration configuration) {
		String term;
		if (optPCSC.getSelection()) {
			if (cmbPCSCReaders.getSelectionIndex() == 0)
				term = TERM_PCSC;
			else term = TERM_PCSC + '|' + cmbPCSCReaders.getText();
		} else
		if (optTCL.getSelection()) term = TERM_TCL;
		else term = txtTerminal.getText();
		setTerm(term, configuration);
		
		saveCardType(configuration);
		saveKeySet(configuration);
	}
	
	/**
	 * Every getter builds a new CardTypeLoader, so each call reads the configuration again and
	 * rescans cardTypes; nothing is kept between calls.
	 */
	public String[] getKeyset(IConfiguration configuration) {
		CardTypeLoader ct = new CardTypeLoader(configuration, cardTypes);
		return ct.keys;
	}

	public int getInitUpdateSet(IConfiguration configuration) {
		CardTypeLoader ct = new CardTypeLoader(configuration, cardTypes);
		return ct.iuset;
	}
	
	public String getCMPlugin(IConfiguration configuration) {
		CardTypeLoader ct = new CardTypeLoader(configuration, cardTypes);
		return ct.cmPlugin;
	}
	
	public String getCMAid(IConfiguration configuration) {
		CardTypeLoader ct = new CardTypeLoader(configuration, cardTypes);
		return ct.cmAid;
	}
	
	public boolean getCMSecured(IConfiguration configuration) {
		CardTypeLoader ct = new CardTypeLoader(configuration, cardTypes);
		return ct.cmSecured;
	}
	
	/**
	 * Depends only on the resolved JCOP home, not on the configuration; null when no home
	 * resolves.
	 */
	public IPath getScriptPath(IConfiguration configuration) {
		IPath path = TargetPack.getResolvedJcopHome();
		if (path == null) return null;
		return path.append("scripts");
	}
	
	/**
	 * The kickoff commands of the matching card type when it defines any, otherwise the JCOP
	 * default script commands.
	 */
	public String[] getDefaultScriptCommands(IConfiguration configuration) {
		CardTypeLoader ct = new CardTypeLoader(configuration, cardTypes);
		return ct.shcmds;
	}

	/** This target is compatible with all APIs. */
	public boolean isCompatible(String apiID) {
		return true;
	}
	
	public void runLaunch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		// remove the launch; nothing else is run
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
	}
	
	//  -------------------------------------- Get & Set

	public String getTerminal(IConfiguration configuration) {
		return getTerm(configuration);
	}
	
	/**
	 * The default is used both when the attribute is missing and when reading throws; the
	 * exception is logged, not propagated.
	 */
	private String getTerm(IConfiguration configuration) {
		String term = DEFAULT_TERMINAL;
		try {
			term = configuration.getAttribute(CONF_STRING_TERMINAL, term);
		} catch (CoreException e) {
			TargetPack.log(e);
		}
		return term;
	}

	private void setTerm(String term, IConfiguration configuration) {
		configuration.setAttribute(CONF_STRING_TERMINAL, term);
	}

	//------------------------------------------ Terminal
	
	/** Cached terminal string and custom terminal text, filled in when the widgets are disposed. */
	private String cachedTerm = null, cachedText = null;
	/** Caches the last selected PCSC reader:
	 * -1: not present, 0: Default, >0: Item in list */
	private int cachedPCSCTerm = -1;
	
	/**
	 * Two-column grid: each radio spans both columns, and an empty 20-pixel label indents the
	 * combo and the text field under their radios.
	 */
	private void createTerminalTab(TabFolder parent) {
		TabItem ti = new TabItem(parent, SWT.NONE);
		ti.setText(TargetPack.getString("tabs.terminal.name"));
		
		Composite co = new Composite(parent, SWT.NONE);
		GridLayout ly = new GridLayout(2, false);
		co.setLayout(ly);
		
		// PCSC
		optPCSC = new Button(co, SWT.RADIO);
		optPCSC.setText(TargetPack.getString("tabs.terminal.term.pcsc"));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 2;
		optPCSC.setLayoutData(gd);
		
		// SWT radios fire widgetSelected on deselection too, so the combo's enabled state follows
		// the radio and check() runs only when PCSC becomes selected.
		optPCSC.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				cmbPCSCReaders.setEnabled(optPCSC.getSelection());
				if (optPCSC.getSelection()) check();
			}
		});
		
		gd = new GridData();
		gd.widthHint = 20;
		(new Label(co, SWT.NONE)).setLayoutData(gd);
		
		cmbPCSCReaders = new Combo(co, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		cmbPCSCReaders.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbPCSCReaders.add(TargetPack.getString("tabs.terminal.term.pcsc.default"));
		for (int i = 0; i < PCSC_READERS.length; i++)
			cmbPCSCReaders.add(PCSC_READERS[i]);
		
		// Records the PCSC choice into cachedTerm only while the combo is enabled, that is, while
		// PCSC is chosen; the reader index is cached in every case so initTerm can restore it.
		cmbPCSCReaders.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (cmbPCSCReaders.getEnabled()) {
					if (cmbPCSCReaders.getSelectionIndex() == 0)
						cachedTerm = TERM_PCSC;
					else cachedTerm = TERM_PCSC + '|' + cmbPCSCReaders.getText();
				}
				cachedPCSCTerm = cmbPCSCReaders.getSelectionIndex();
			}
		});
		
		cmbPCSCReaders.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				check();
			}
		});
		
		// TCL
		optTCL = new Button(co, SWT.RADIO);
		optTCL.setText(TargetPack.getString("tabs.terminal.term.tcl"));
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 2;
		optTCL.setLayoutData(gd);
		
		// Of the three terminal dispose listeners, only the one whose choice is active writes
		// cachedTerm, so they do not overwrite each other.
		optTCL.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (optTCL.getSelection()) cachedTerm = TERM_TCL;
			}
		});
		
		optTCL.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (optTCL.getSelection()) check();
			}
		});
		
		// Custom
		optCustom = new Button(co, SWT.RADIO);
		optCustom.setText(TargetPack.getString("tabs.terminal.term.custom"));
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 2;
		optCustom.setLayoutData(gd);
		
		// Runs check() on deselection as well, so leaving the custom choice clears an error about
		// empty or whitespace text.
		optCustom.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				txtTerminal.setEnabled(optCustom.getSelection());
				check();
			}
		});
		
		gd = new GridData();
		gd.widthHint = 20;
		(new Label(co, SWT.NONE)).setLayoutData(gd);
		
		txtTerminal = new Text(co, SWT.BORDER | SWT.SINGLE);
		txtTerminal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The text is cached even while disabled, so typed custom text survives radio switches and
		// rebuilds; it becomes cachedTerm only when the custom choice is active.
		txtTerminal.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				cachedText = txtTerminal.getText();
				if (txtTerminal.getEnabled()) cachedTerm = cachedText;
			}
		});
		
		// SWT also fires modify events for setText, so initTerm's programmatic updates trigger
		// check() too.
		txtTerminal.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {check();}
		});
		
		ti.setControl(co);
	}
	
	//------------------------------------------- Card Types
	
	ExtensionObjectFactory.LightWeightObject[] cardTypes = new ExtensionObjectFactory(EXPOINT_CARD_TYPE, EXPOINT_CARD_TYPE_KEY, null).getObjects();
	
	/**
	 * Panel that holds the custom CM widgets; its enabled state is always the opposite of
	 * cmbCardType's.
	 */
	CascadingEnabler co2;

	Button optPreconf, optCustomCard;
	
	/**
	 * Shared by both card-type radios; initCardType also calls it with a null event to bring
	 * enabled states in line with the radios.
	 */
	private SelectionListener sliCardType;
	
	Combo cmbCardType;
	Combo cmbCmPlugin;
	TextAID txtCmAid;
	Button chkCmSecured;
	
	/**
	 * The card type cache starts at the default ID; its dispose listener stores null when the
	 * custom choice was active, and initCardType then picks the custom branch.
	 */
	private String
		cachedCardType = DEFAULT_CARDTYPE, cachedCmPlugin, cachedCmAid;
	private boolean cachedCmSecured;
	
	/**
	 * Attribute and child element names read from the card-type extension elements.
	 */
	private static final String
		EXPOINT_CARD_TYPE = "com.ibm.bluez.jcop.eclipse.targetpack.realcardTypes",
		EXPOINT_CARD_TYPE_KEY = "cardtype",
		EXPOINT_CARD_TYPE_CM_PLUGIN_KEY = "cm_plugin",
		EXPOINT_CARD_TYPE_CM_AID_KEY = "cm_aid",
		EXPOINT_CARD_TYPE_CM_SECURED_KEY = "cm_secured",
		EXPOINT_CARD_TYPE_KEYSET_KEY = "keyset",
		EXPOINT_CARD_TYPE_KEY_KEY = "key",
		EXPOINT_CARD_TYPE_IUSET_KEY = "iuset",
		EXPOINT_CARD_TYPE_KICKOFF_KEY = "kickoff",
		EXPOINT_CARD_TYPE_JCSHCMD_KEY = "jcsh_cmd",
		EXPOINT_CARD_TYPE_JCSHCMD_SEQ_KEY = "seq"
		;
	
	private void createCardTypeTab(TabFolder parent) {
		TabItem ti = new TabItem(parent, SWT.NONE);
		ti.setText(TargetPack.getString("tabs.cardtype.name"));
		
		Composite co = new Composite(parent, SWT.NONE);
			GridLayout ly = new GridLayout(2, false);
			co.setLayout(ly);
			
			// Preconfigured
			optPreconf = new Button(co, SWT.RADIO);
			optPreconf.setText(TargetPack.getString("tabs.cardtype.preconf"));
			optPreconf.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 2));
			
			UIUtil.createIndent(co);
			
			// Combo item i corresponds to cardTypes[i]; the selection index is used directly as an
			// array index elsewhere.
			cmbCardType = new Combo(co, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
			cmbCardType.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 1));
			for (int i = 0; i < cardTypes.length; i++) {
				cmbCardType.add(cardTypes[i].getName(), i);
			}
			
			// Copies the chosen type's CM plugin, AID and secured flag into the custom fields, so
			// switching to custom starts from those values; Boolean.valueOf yields false when the
			// attribute is absent.
			final SelectionListener sli = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					int i = cmbCardType.getSelectionIndex();
					cmbCmPlugin.setText(cardTypes[i].getElement().getAttribute(EXPOINT_CARD_TYPE_CM_PLUGIN_KEY));
					txtCmAid.setUnformattedText(cardTypes[i].getElement().getAttribute(EXPOINT_CARD_TYPE_CM_AID_KEY));
					chkCmSecured.setSelection(Boolean.valueOf(cardTypes[i].getElement().getAttribute(EXPOINT_CARD_TYPE_CM_SECURED_KEY)).booleanValue());
					check();
				}
			};
			
			cmbCardType.addSelectionListener(sli);
			
			// Caches the selected type's ID while the combo is enabled, or null when the custom
			// choice is active.
			cmbCardType.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					cachedCardType = cmbCardType.isEnabled() ? cardTypes[cmbCardType.getSelectionIndex()].getID() : null;
				}
			});
			
			// Custom card
			optCustomCard = new Button(co, SWT.RADIO);
			optCustomCard.setText(TargetPack.getString("tabs.cardtype.custom"));
			optCustomCard.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 2));
			
			UIUtil.createIndent(co);
			
			co2 = new CascadingEnabler(co, SWT.NONE);
			co2.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 1));
			co2.setLayout(UIUtil.gridLayout(1, 0, 0));
			
			// Re-runs sli whenever the preconfigured choice is active, so the custom fields always
			// mirror the selected type before the user switches to custom.
			sliCardType = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					cmbCardType.setEnabled(!optCustomCard.getSelection());
					co2.setEnabled(optCustomCard.getSelection());
					if (cmbCardType.isEnabled()) sli.widgetSelected(e);
					check();
				}
			};
			optPreconf.addSelectionListener(sliCardType);
			optCustomCard.addSelectionListener(sliCardType);			
			
			Label lbl = new Label(co2, SWT.NONE);
			lbl.setText(TargetPack.getString("tabs.cardtype.custom.cmaid"));
			lbl.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 1));
			txtCmAid = new TextAID(co2);
			txtCmAid.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 1));
			
			txtCmAid.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {check();}
			});
			
			// The AID text is cached when the underlying text widget is disposed, and restored
			// through initCardType on the next build.
			txtCmAid.addTextDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					cachedCmAid = txtCmAid.getText();
				}
			});
			
			lbl = new Label(co2, SWT.NONE);
			lbl.setText(TargetPack.getString("tabs.cardtype.custom.cmplugin"));
			lbl.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 1));
			cmbCmPlugin = new Combo(co2, SWT.BORDER | SWT.DROP_DOWN);
			cmbCmPlugin.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 1));
			// The plugin combo stays editable, and it offers each distinct plugin name once: three
			// card types sharing one plugin yield a single entry.
			for (int i = 0; i < cardTypes.length; i++) {
				String cm = cardTypes[i].getElement().getAttribute(EXPOINT_CARD_TYPE_CM_PLUGIN_KEY);
				if (cmbCmPlugin.indexOf(cm) == -1) cmbCmPlugin.add(cm);
			}
			
			cmbCmPlugin.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {check();}
			});
			
			cmbCmPlugin.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					cachedCmPlugin = cmbCmPlugin.getText();
				}
			});
			
			chkCmSecured = new Button(co2, SWT.CHECK);
			chkCmSecured.setText(TargetPack.getString("tabs.cardtype.custom.cmsecured"));
			chkCmSecured.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 1));
			
			chkCmSecured.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					check();
				}
			});
			
			chkCmSecured.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					cachedCmSecured = chkCmSecured.getSelection();
				}
			});
			
			// With no card types, the placeholder keeps index 0 present for select(0), and the
			// disabled radio leaves only the custom choice.
			if (cardTypes.length == 0) {
				cmbCardType.add(TargetPack.getString("tabs.cardtype.preconf.none"));
				optPreconf.setEnabled(false);
			}
			
		cmbCardType.select(0);
			
		ti.setControl(co);
	}

	/**
	 * @param configuration the configuration to store into
	 */
	private void saveCardType(IConfiguration configuration) {
		// Preconfigured stores the selected type's ID, and custom stores an empty string, which
		// initCardType treats as the custom choice. The CM fields are written in both cases;
		// CardTypeLoader reads them only when no card type ID matches.
		configuration.setAttribute(CONF_STRING_CARDTYPE_ID, optPreconf.getSelection() ? cardTypes[cmbCardType.getSelectionIndex()].getID() : "");
		configuration.setAttribute(CONF_STRING_CMAID, txtCmAid.getText());
		configuration.setAttribute(CONF_STRING_CMPLUGIN, cmbCmPlugin.getText());
		configuration.setAttribute(CONF_BOOLEAN_CMSECURED, chkCmSecured.getSelection());
	}

	/**
	 * @param configuration the configuration to load from.
	 */
	private void initCardType(IConfiguration configuration) {
		// The loader has already chosen CM values from the matching type or from the custom
		// attributes, so the UI is filled from its result.
		CardTypeLoader ct = new CardTypeLoader(configuration, cardTypes);
		initCardType(ct.cardType, ct.cmPlugin, ct.cmAid, ct.cmSecured);
	}
	
	/**
	 * The custom branch is taken when there are no card types or the ID is null or empty;
	 * otherwise the preconfigured radio is set and the combo is moved to the type with that ID.
	 */
	private void initCardType(String cardType, String cmPlugin, String cmAid, boolean cmSecured) {
		if (cardTypes.length == 0 || cardType == null || "".equals(cardType)) {
			optPreconf.setSelection(false);
			optCustomCard.setSelection(true);
			cmbCmPlugin.setText(cmPlugin == null ? "" : cmPlugin);
			txtCmAid.setUnformattedText(cmAid == null ? "" : cmAid);
			chkCmSecured.setSelection(cmSecured);
		} else {
			optPreconf.setSelection(true);
			optCustomCard.setSelection(false);
			boolean found = false;
			for (int i = 0; i < cardTypes.length; i ++) {
				if (cardType.equals(cardTypes[i].getID())) {
					cmbCardType.select(i);
					found = true;
					break;
				}
				if (!found) cmbCardType.select(0);
			}
		}
		// The listener ignores the event, so null is accepted; it syncs enabled states, refreshes
		// the CM fields for a preconfigured type and runs check().
		sliCardType.widgetSelected(null);
	}

	/**
	 * @param term the terminal description string to initialize from
	 */
	private void initTerm(String term) {
		// Null, as the cached terminal is on the first build, means the default PCSC reader.
		if (term == null) term = TERM_PCSC;
		if (TERM_PCSC.equals(term)) {
			optPCSC.setSelection(true);
			cmbPCSCReaders.select(0);
			optTCL.setSelection(false);
			optCustom.setSelection(false);
		} else {
			int idx;
			// Example: "PCSC|Reader A" with "Reader A" at PCSC_READERS[2] selects combo index 3; a
			// reader no longer listed fails find() and ends in the custom branch with the whole
			// string as text.
			if (term.length() > (TERM_PCSC.length() + 1) &&
					term.substring(0, TERM_PCSC.length() + 1).equals(TERM_PCSC + "|") &&
					(idx = find(PCSC_READERS, term.substring(TERM_PCSC.length() + 1))) != -1) {
				optPCSC.setSelection(true);
				optTCL.setSelection(false);
				optCustom.setSelection(false);
				cmbPCSCReaders.select(idx + 1);
			} else if (TERM_TCL.equals(term)) {
				optPCSC.setSelection(false);
				cmbPCSCReaders.select(0);
				optTCL.setSelection(true);
				optCustom.setSelection(false);
			} else {
				optPCSC.setSelection(false);
				cmbPCSCReaders.select(0);
				optTCL.setSelection(false);
				optCustom.setSelection(true);
				txtTerminal.setText(term);
			}
		}
		// Cached UI state from a previous build overrides what was just set; initializeTabsFrom
		// clears these caches so the configuration wins there.
		if (cachedText != null)
			txtTerminal.setText(cachedText);
		if (cachedPCSCTerm != -1)
			cmbPCSCReaders.select(cachedPCSCTerm);
		// Enabled states are set only after the radio selection is settled, so they match the
		// branch taken above.
		cmbPCSCReaders.setEnabled(optPCSC.getSelection());
		txtTerminal.setEnabled(optCustom.getSelection());
		check();
	}

	/**
	 * Exact, case-sensitive linear search; -1 when the key is absent.
	 */
	private static int find(String[] arr, String key) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equals(key)) return i;
		}
		return -1;
	}

	//------------------------------------------- Status
		
	final void check() {
		// update status for this tab
		if (optCustom.getSelection()) {
			// A custom terminal must be non-empty and contain no whitespace; "my term" is rejected
			// while the other two choices are always OK.
			if ("".equals(txtTerminal.getText()))
				termStatus.setError(TargetPack.getString("tabs.terminal.error.noTerm"));
			else if (TextUtil.containsWhitespace(txtTerminal.getText()))
				termStatus.setError(TargetPack.getString("tabs.terminal.error.wsTerm"));
			else
				termStatus.setOK();
		} else termStatus.setOK();
		
		// Only the low 8 bits of the TextAID status are compared with STATUS_OK, so higher bits do
		// not affect the result.
		if ((txtCmAid.getStatus() & 0xff) != IAID.STATUS_OK) 
			cmaidStatus.setError(txtCmAid.getErrorMessage());
		else cmaidStatus.setOK();
		
		// Passes this target as the status provider; getStatus() then combines both entries.
		parentDialog.updateStatus(this);
	}
	
	private StatusInfo termStatus = new StatusInfo();
	private StatusInfo cmaidStatus = new StatusInfo();
	/**
	 * Holds the same StatusInfo objects that check() mutates, so the array never needs rebuilding.
	 */
	private IStatus[] ourStati = new IStatus[] {termStatus, cmaidStatus};
	
	/**
	 * Returns the more severe of the terminal and CM AID statuses.
	 */
	public IStatus getStatus() {
		return StatusInfo.getMostSevere(ourStati);
	}
	
	//--------------------------------------- Key Set
	
	private Button optDefaultKeys;
	/**
	 * Selecting this radio enables the key set panel through sliKeyset.
	 */
	Button optCustomKeys;
	private SelectionListener sliKeyset;
	
	Text txtKeyset;
	Text txtIUSet;
	
	//---------------------------------------
	
	public Map getShellEnvironment(IConfiguration configuration) {
		// Copies the superclass map into a new HashMap before adding keys. Example: plugin "p" and
		// AID "a" give CM_OPTS " -c p -a a".
		HashMap map = new HashMap(super.getShellEnvironment(configuration));
		CardTypeLoader ct = new CardTypeLoader(configuration, cardTypes);
		map.put("CM_OPTS",
			" -c " + ct.cmPlugin
			+ " -a " + ct.cmAid);
		// "mac" when the card manager is secured, otherwise an empty string.
		map.put("EA_OPTS", ct.cmSecured ? "mac" : "");
		return map;
	}
	
	private static class CardTypeLoader {
	
		/**
		 * Every field starts at its default and is overwritten only by what the constructor finds.
		 */
		private String cardType = DEFAULT_CARDTYPE;

		private String
			cmPlugin = null, cmAid = null;
			
		private boolean cmSecured = false;
		
		private String[]
			keys = AbstractJCOP.JCOP_DEFAULT_KEYSET,
			shcmds = AbstractJCOP.JCOP_DEFAULT_SCRIPTCMDS;

		private int iuset = AbstractJCOP.JCOP_DEFAULT_IUSET;
		
		/**
		 * Order: the custom keys flag decides whether keys and IU set come from the configuration;
		 * then a stored card type ID that matches an extension supplies the CM values, its first
		 * key set (unless custom) and its kickoff commands, and the constructor returns. Only when
		 * no type matches are the custom CM attributes read.
		 */
		CardTypeLoader(IConfiguration configuration, ExtensionObjectFactory.LightWeightObject[] cardTypes) {
			
			boolean customKeys = false;
			try {
				customKeys = configuration.getAttribute(CONF_BOOLEAN_KEYSET_CUSTOM, customKeys);
			} catch (CoreException e) {
				TargetPack.log(e);
			}
			
			if (customKeys) {
				keys = Configuration.configToCmds(configuration, CONF_KEYSET_PREFIX);
				try {
					iuset = configuration.getAttribute(CONF_INTEGER_KEYSET_IUSET, iuset);
				} catch (CoreException e) {
					TargetPack.log(e);
				}
			}
			
			try {
				cardType = configuration.getAttribute(CONF_STRING_CARDTYPE_ID, cardType);
			} catch (CoreException e) {
				TargetPack.log(e);
			}
			
			for (int i = 0; i < cardTypes.length; i++) {
				if (cardTypes[i].getID().equals(cardType)) {
					IConfigurationElement emt = cardTypes[i].getElement();
					cmPlugin = emt.getAttribute(EXPOINT_CARD_TYPE_CM_PLUGIN_KEY);
					cmAid = emt.getAttribute(EXPOINT_CARD_TYPE_CM_AID_KEY);
					cmSecured = Boolean.valueOf(emt.getAttribute(EXPOINT_CARD_TYPE_CM_SECURED_KEY)).booleanValue();
					if (!customKeys) {
						IConfigurationElement[] keyset = emt.getChildren(EXPOINT_CARD_TYPE_KEYSET_KEY);
						// Only the first keyset child is used; a non-numeric iuset attribute is
						// logged and the previous iuset is kept.
						if (keyset.length > 0) {
							try {
								iuset = Integer.parseInt(keyset[0].getAttribute(EXPOINT_CARD_TYPE_IUSET_KEY));
							} catch (NumberFormatException e) {
								TargetPack.log(e);
							}
							keyset = keyset[0].getChildren(EXPOINT_CARD_TYPE_KEY_KEY);
							keys = new String[keyset.length];
							for (int j = 0; j < keyset.length; j++)
								keys[j] = keyset[j].getValue();
						}
					}
					// A command whose seq lies in [0, n) is inserted at that position, and any
					// other is appended; with n = 3, seq "5" or "abc" (parsed as -1) is appended.
					IConfigurationElement[] kickoffs = emt.getChildren(EXPOINT_CARD_TYPE_KICKOFF_KEY);
					if (kickoffs.length > 0) {
						kickoffs = kickoffs[0].getChildren(EXPOINT_CARD_TYPE_JCSHCMD_KEY);
						int n = kickoffs.length;
						InsertionList il = new InsertionList(kickoffs.length);
						for (int j = 0; j < kickoffs.length; j++) {
							int seq = -1;
							try {
								seq = Integer.parseInt(kickoffs[j].getAttribute(EXPOINT_CARD_TYPE_JCSHCMD_SEQ_KEY));
							} catch (NumberFormatException e) {
								TargetPack.log(e);
							}
							if (seq < 0 || seq >= n) {
								il.append(kickoffs[j].getValue());
							} else {
								il.insert(seq, kickoffs[j].getValue());
							}
						}
						// shcmds is replaced only when a kickoff element exists; otherwise the
						// JCOP default script commands remain.
						shcmds = new String[il.size()];
						il.toArray(shcmds);
					}
					// a preconfigured card type ignores the custom CM settings
					return;
				}
			}
			
			// Reached only when no card type ID matched.
			try {
				cmPlugin = configuration.getAttribute(CONF_STRING_CMPLUGIN, cmPlugin);
			} catch (CoreException e) {
				TargetPack.log(e);
			}
			try {
				cmAid = configuration.getAttribute(CONF_STRING_CMAID, cmAid);
			} catch (CoreException e) {
				TargetPack.log(e);
			}
			try {
				cmSecured = configuration.getAttribute(CONF_BOOLEAN_CMSECURED, cmSecured);
			} catch (CoreException e) {
				TargetPack.log(e);
			}
		}
	}
	
	/** Cached boolean for whether to use the custom key set. */
	private boolean cachedKScustom = false;
	/** Cached string for keyset. */
	private String cachedKSkeys;
	/** Cached string for iuset. */
	private String cachedKSiuset;
	
	/**
	 * Three-column grid inside the cascading panel: the key text spans two columns and four rows,
	 * the buttons fill the third column, and the IU set label and text follow.
	 */
	private void createKeySetTab(TabFolder parent) {
		TabItem ti = new TabItem(parent, SWT.NONE);
		ti.setText(TargetPack.getString("tabs.keyset.name"));
		Composite co = new Composite(parent, SWT.NULL);
		
		co.setLayout(new GridLayout(1, false));
		
		ModifyListener ml = new ModifyListener() {
			public void modifyText(ModifyEvent e) {check();}
		};
	
		optDefaultKeys = new Button(co, SWT.RADIO);
		optDefaultKeys.setText(JCPlugin.getString("ui.common.UseTargetDefault"));
		
		optCustomKeys = new Button(co, SWT.RADIO);
		optCustomKeys.setText(TargetPack.getString("tabs.keyset.useCustom"));
		
		// Caches whether the custom key set radio is selected, for restoring on the next build.
		optCustomKeys.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				cachedKScustom = optCustomKeys.getSelection();
			}
		});
		
		final CascadingEnabler cce;
		(cce = new CascadingEnabler(co, SWT.NULL)).
			setLayoutData(new GridData(GridData.FILL_BOTH));
		cce.setLayout(new GridLayout(3, false));
		
		sliKeyset = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				cce.setEnabled(optCustomKeys.getSelection());
				check();
			}
		};
		
		// Registered only on the default radio, but SWT radios fire on deselection too, so
		// choosing custom keys also runs it.
		optDefaultKeys.addSelectionListener(sliKeyset);
			
			// Key set
			txtKeyset = new Text(cce, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.verticalSpan = 4;
			gd.horizontalSpan = 2;
			txtKeyset.setLayoutData(gd);
			txtKeyset.setFont(JFaceResources.getTextFont());
			
			txtKeyset.addModifyListener(ml);
			txtKeyset.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					cachedKSkeys = txtKeyset.getText();
				}
			});
			
			// Buttons
			Button cmdDefaults = new Button(cce, SWT.NONE);
			cmdDefaults.setText(TargetPack.getString("tabs.keyset.defaults"));
			cmdDefaults.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL));
			cmdDefaults.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent ev) {
					int iuset = AbstractJCOP.JCOP_DEFAULT_IUSET;
					String[] keys = AbstractJCOP.JCOP_DEFAULT_KEYSET;
					// For a preconfigured type, the extension's first key set replaces the JCOP
					// defaults, as the loader takes it. With the custom card choice, the JCOP
					// defaults are shown.
					if (optPreconf.getSelection()) {
						IConfigurationElement emt = cardTypes[cmbCardType.getSelectionIndex()].getElement();
						IConfigurationElement[] keyset = emt.getChildren(EXPOINT_CARD_TYPE_KEYSET_KEY);
						if (keyset.length > 0) {
							try {
								iuset = Integer.parseInt(keyset[0].getAttribute(EXPOINT_CARD_TYPE_IUSET_KEY));
							} catch (NumberFormatException e) {
								TargetPack.log(e);
							}
							keyset = keyset[0].getChildren(EXPOINT_CARD_TYPE_KEY_KEY);
							keys = new String[keyset.length];
							for (int j = 0; j < keyset.length; j++)
								keys[j] = keyset[j].getValue();
						}
					}
					// Joined with the widget's own line delimiter, the same one saveKeySet splits
					// on.
					txtKeyset.setText(Helpers.join(keys, txtKeyset.getLineDelimiter()));
					txtIUSet.setText(Integer.toString(iuset));
				}
			});
			
			UIUtil.createVerticalSpacer(cce, 1);
		
			final Button cmdSave = new Button(cce, SWT.NONE);
			cmdSave.setText(JCPlugin.getString("ui.common.Save"));
			cmdSave.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL));
			cmdSave.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					FileDialog d = new FileDialog(cmdSave.getShell(), SWT.SAVE);
					d.setFilterExtensions(new String[] {"*.xml"});
					d.setFilterNames(new String[] {JCPlugin.getString("ui.common.JcopConfigFiles")});
					String outFile = d.open();
					if (outFile == null) return;
					// ".xml" is appended only when the name contains no dot at all: "keys" becomes
					// "keys.xml", while "my.keys" stays as is.
					if (outFile.indexOf('.') == -1) outFile = outFile + ".xml";
					File file = new File(outFile);
					XMLConfiguration pc = new XMLConfiguration(file);
					UniversalConfigurationAdapter uca = new UniversalConfigurationAdapter(pc);
					// Writes the current key set choice through the adapter; commit() then writes
					// the XML file.
					saveKeySet(uca);
					pc.commit();
				}
			});
			
			final Button cmdLoad = new Button(cce, SWT.NONE);
			cmdLoad.setText(JCPlugin.getString("ui.common.Load"));
			cmdLoad.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL));
			cmdLoad.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					FileDialog d = new FileDialog(cmdLoad.getShell(), SWT.OPEN);
					d.setFilterExtensions(new String[] {"*.xml"});
					d.setFilterNames(new String[] {JCPlugin.getString("ui.common.JcopConfigFiles")});
					String inFile = d.open();
					if (inFile == null) return;
					File file = new File(inFile);
					XMLConfiguration pc = new XMLConfiguration(file);
					UniversalConfigurationAdapter uca = new UniversalConfigurationAdapter(pc);
					// Sets the radios from the file; the key text and IU set change only if the
					// file marks the key set as custom.
					initKeySet(uca);
				}
			});
					 
		Label lbl = new Label(cce, SWT.NONE);
		lbl.setText(TargetPack.getString("tabs.keyset.initUpdate"));
		
		txtIUSet = new Text(cce, SWT.SINGLE | SWT.BORDER);
		txtIUSet.addModifyListener(ml);
		txtIUSet.setLayoutData(UIUtil.gridDataWidth(0, 1, 40));	
		txtIUSet.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				cachedKSiuset = txtIUSet.getText();
			}
		});
		
		ti.setControl(co);
	}

	/**
	 * Initializes the keyset tab UI from a configuration node.
	 * @param config the node to read from.
	 */	
	final void initKeySet(IConfiguration config) {
		KeySetLoader kl = new KeySetLoader(config);
		// Keys are joined with the widget's line delimiter so that saveKeySet's split gives the
		// same list back.
		initKeySet(kl.custom, Helpers.join(kl.keys, txtKeyset.getLineDelimiter()), Integer.toString(kl.iuset));
	}

	/**
	 * The text fields are overwritten only for custom, so choosing defaults keeps earlier custom
	 * text, visible but disabled; sliKeyset then syncs the panel and runs check().
	 */
	private void initKeySet(boolean custom, String keys, String iuset) {
		optDefaultKeys.setSelection(!custom);
		optCustomKeys.setSelection(custom);
		if (custom) {
			txtKeyset.setText(keys);
			txtIUSet.setText(iuset);
		}
		sliKeyset.widgetSelected(null);
	}
		
	/**
	 * Saves the keyset setting to a configuration node.
	 * @param config the node to write to.
	 */
	final void saveKeySet(IConfiguration config) {
		// Text that doesn't parse, such as "" or "x", saves the JCOP default IU set without any
		// message.
		int iuset = AbstractJCOP.JCOP_DEFAULT_IUSET;
		try {
			iuset = Integer.parseInt(txtIUSet.getText());
		} catch (NumberFormatException e) {
		}
		// String.split drops trailing empty strings, so blank lines at the end of the key text are
		// not saved.
		KeySetLoader.saveKeySet(optCustomKeys.getSelection(), txtKeyset.getText().split(txtKeyset.getLineDelimiter()), iuset, config);
	}
	
	/** Service class for load/save the key set setting into/from a configuration */
	private static class KeySetLoader {
		
		/**
		 * The custom flag is read first; keys and IU set are read only when it is set, and
		 * otherwise the defaults remain.
		 */
		public KeySetLoader(IConfiguration config) {
			try {
				custom = config.getAttribute(RealCardTarget.CONF_BOOLEAN_KEYSET_CUSTOM, custom);
			} catch (CoreException e) {
				TargetPack.log(e);
			}
			
			if (custom) {
				keys = Configuration.configToCmds(config, RealCardTarget.CONF_KEYSET_PREFIX);
				try {
					iuset = config.getAttribute(RealCardTarget.CONF_INTEGER_KEYSET_IUSET, iuset);
				} catch (CoreException e) {
					TargetPack.log(e);
				}
			}
		}
		
		/** Whether to use custom (configured) keys. */
		public boolean custom = false;
		/** The key set. */
		public String[] keys = AbstractJCOP.JCOP_DEFAULT_KEYSET;
		/** The initial update set. */
		public int iuset = AbstractJCOP.JCOP_DEFAULT_IUSET;


		/** Helper. 
		 * @param custom whether to use the custom key set
		 * @param keys the key set
		 * @param iuset the initial update set
		 * @param config the node to save to.
		 */
		public static void saveKeySet(boolean custom, String[] keys, int iuset, IConfiguration config) {
			// The flag is always written, but this method writes keys and IU set only for custom
			// and doesn't clear them otherwise.
			config.setAttribute(RealCardTarget.CONF_BOOLEAN_KEYSET_CUSTOM, custom);
			if (custom) {
				Configuration.cmdsToConfig(keys, config, RealCardTarget.CONF_KEYSET_PREFIX);
				config.setAttribute(RealCardTarget.CONF_INTEGER_KEYSET_IUSET, iuset);
			}
		}
	}
	
}
