/*
 * Builds an SWT panel where the user picks either one installed card API or a hand-checked set of
 * custom libraries, then applies that choice to a JCOP project. The constructor fills two tables
 * from the plugin's API and library factories, and each table row lines up by index with the
 * lwAPIs or lwLibs array. initialize must run before configure. It loads the project's current
 * library ids into oldLibIds, and configure compares the checked libraries against them to
 * deconfigure removed ones and configure added ones. Selecting an API row checks exactly the
 * libraries that API lists.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.AbstractCardLibrary;
import com.ibm.bluez.jcop.eclipse.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.IParentDialog;
import com.ibm.bluez.jcop.eclipse.IStatusProvider;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class APIConfiguration extends Composite
implements IStatusProvider
{
	/**
	 * Receives status updates through setErrorMessage, and getStatus hands the stored message and
	 * type back to it.
	 */
	private IParentDialog dialog = null;
	private Button optUseApi;
	Button optCustom;
	private Table lstAPIs;
	private Table lstLibs;
	/**
	 * Row i of lstAPIs shows lwAPIs[i] and row i of lstLibs shows lwLibs[i]; every index lookup
	 * between a table and its array depends on this.
	 */
	private ExtensionObjectFactory.LightWeightObject [] lwAPIs;
	private ExtensionObjectFactory.LightWeightObject [] lwLibs;
	private ImageManager imgMan;
	
	// for generating status messages
	private String fMessage= null;
	private int fMessageType= IStatus.OK;
	/**
	 * Holds the library ids the project had when initialize ran, the baseline that configure
	 * compares against; initialize always leaves it non-null.
	 */
	private String oldApiId = null;
	private String [] oldLibIds = null;
	/**
	 * Holds the API row that was selected before switching to custom mode, so it can be restored
	 * on switching back; it is -1 until the first switch.
	 */
	private int selIndex = -1;


	public APIConfiguration(Composite parent, int style, IParentDialog pdialog)
	{
		super(parent, style);
		dialog = pdialog;

		GridLayout ly = new GridLayout(1, true);
		setLayout(ly);
        		
		// The two tables are filled from these arrays only here in the constructor.
		lwAPIs = JCPlugin.getInstance().getApiFactory().getObjects();
		lwLibs = JCPlugin.getInstance().getLibraryFactory().getObjects();

		imgMan = new ImageManager(getDisplay());

        optUseApi = new Button(this, SWT.RADIO);
        optUseApi.setText("Use API:");
        
        lstAPIs = new Table(this, SWT.BORDER | SWT.SINGLE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 100;
        lstAPIs.setLayoutData(gd);
        
        optCustom = new Button(this, SWT.RADIO);
        optCustom.setText("Use custom libraries:");
        
		// CHECK gives each library row a checkbox, and configure reads only the checked state, so
		// the highlighted selection plays no part.
		lstLibs = new Table(this, SWT.CHECK | SWT.BORDER | SWT.MULTI | SWT.HIDE_SELECTION);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 100;
        lstLibs.setLayoutData(gd);
        
        // initialize lists
        // APIs
		for (int i = 0; i < lwAPIs.length; i++)
		{
			ExtensionObjectFactory.LightWeightObject lwo = lwAPIs[i];
			TableItem item = new TableItem(lstAPIs, SWT.NONE, i);
			item.setText(lwo.getName());
			item.setImage(getImage(lwo, null));
		}

		// Libs
		for (int i = 0; i < lwLibs.length; i++)
		{
			ExtensionObjectFactory.LightWeightObject lwo = lwLibs[i];
			TableItem item = new TableItem(lstLibs, SWT.NONE, i);
			item.setText(lwo.getName());
			// Libraries without an icon attribute fall back to the plugin's java_library.gif,
			// while APIs get no default image.
			item.setImage(getImage(lwo, "java_library.gif"));
		}

		// With lwAPIs empty, the placeholder row sits at index 0, so the API radio is disabled to
		// keep that row from being used as an API.
		if (lwAPIs.length == 0)
		{
			// No native APIs available. Disable Button
			TableItem item = new TableItem(lstAPIs, SWT.NONE);
			item.setText(JCPlugin.getString("ui.common.NoApisAvailable"));
			optUseApi.setEnabled(false);
		}

		optUseApi.addSelectionListener(new SelectionAdapter() {
			// Fires for both select and deselect of the radio button, the deselect before optCustom
			// is selected; this button's own state decides which list becomes active.
			public void widgetSelected(SelectionEvent e) { activateUseCustom(!optUseApi.getSelection()); }
		});

		lstAPIs.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { apiSelected();	}
		});
	}
	
	/**
	 * Going to custom mode saves and clears the API selection. Going back restores the saved row,
	 * or row 0 if none was saved, and reruns apiSelected, which overwrites the library checkboxes
	 * with that API's own libraries.
	 */
	final void activateUseCustom(boolean useCustom)
	{
		lstAPIs.setEnabled(!useCustom);
		lstLibs.setEnabled(useCustom);
		if (useCustom)
		{
			// remember the API selection so it can be restored later
			selIndex = lstAPIs.getSelectionIndex();
			lstAPIs.deselectAll();
		}
		else
		{
			if (selIndex < 0) selIndex = 0;
			lstAPIs.select(selIndex);
			apiSelected();
		}
	}

	/**
	 * Sets both radio buttons directly, since setting a selection from code fires no selection
	 * listener. It selects row idx without touching selIndex.
	 */
	private void initUseCustom(boolean useCustom, int idx)
	{
		optUseApi.setSelection(!useCustom);
		optCustom.setSelection(useCustom);
		lstAPIs.setEnabled(!useCustom);
		lstLibs.setEnabled(useCustom);
		if (!useCustom)
		{
			lstAPIs.select(idx);
			apiSelected();
		}
	}

	/**
	 * Expects an API row to be selected, because the selection index goes straight into lwAPIs.
	 * Example: if the API lists "a" and "c" and lwLibs holds a, b, c, then rows 0 and 2 end up
	 * checked, and listed ids with no matching library are skipped.
	 */
	final void apiSelected()
	{
		// check only the Libs, which are connected to the selected API
		for (int i = 0; i < lwLibs.length; i++) lstLibs.getItem(i).setChecked(false);
		String[] libs = BuilderUtil.getLibIds(lwAPIs[lstAPIs.getSelectionIndex()]);
		for (int i = 0; i < libs.length; i++)
		{
			for (int j = 0; j < lwLibs.length; j++)
			{
				if (lwLibs[j].getID().equals(libs[i]))
				{
					lstLibs.getItem(j).setChecked(true);
					break;
				}
			}
		}
	}

	/**
	 * Resolves the extension's icon attribute relative to the root of its contributing bundle. A
	 * malformed URL is logged and treated as no icon, so the result is the default image or null.
	 */
	private Image getImage(ExtensionObjectFactory.LightWeightObject obj, String defaultId)
	{
		String icon = obj.getElement().getAttribute("icon");
		URL url = null;
		try
		{
			if (icon != null)
			{
				url = new URL(Platform.getBundle(obj.getElement().getContributor().getName()).getEntry("/"), icon);
			}
		}
		catch (MalformedURLException e)
		{
			JCPlugin.log(e);
		}
		if (url != null)
		{
			return imgMan.getImage(url);
		}
		else if (defaultId != null)
		{
			return imgMan.getJCImage(defaultId);
		}
		else
			return null;
	}


	/**
	 * @param jcp
	 */
	public void initialize(IJCOPProject jcp)
	{
		// load data.
		oldApiId = null;
		// A null project starts in API mode on row 0, or in custom mode if no API exists, and
		// oldLibIds ends up empty.
		if (jcp != null)
		{
			oldApiId = jcp.getApiID();
			
			// This id marks a project that uses custom libraries, and configure writes the same id
			// when custom mode is chosen.
			if ("com.ibm.bluez.jcop.eclipse.apis.custom".equals(oldApiId))
			{
				initUseCustom(true, 0);
				oldLibIds = jcp.getCustomLibIds();
	
				// uncheck all
				for (int i = 0; i < lwLibs.length; i++) lstLibs.getItem(i).setChecked(false);
	
				// and check those who are in oldLibs
				for (int i = 0; i < oldLibIds.length; i++)
				{
					// Null entries are skipped, and stored ids that match no installed library are
					// left unchecked.
					if (oldLibIds[i] != null)
					{
						for (int j = 0; j < lwLibs.length; j++)
						{
							if (lwLibs[j].getID().equals(oldLibIds[i]))
							{
								lstLibs.getItem(j).setChecked(true);
								break;
							}
						}
					}
				}
			}
			else
			{
				int idx = -1;
				for (int i = 0; i < lwAPIs.length; i++)
				{
					if (lwAPIs[i].getID().equals(oldApiId))
					{
						idx = i;
						oldLibIds = BuilderUtil.getLibIds(lwAPIs[i]);
						break;
					}
				}
				// An unknown stored API id falls back to the first API, and oldLibIds stays unset
				// until the null check below. With no API installed, custom mode is preselected.
				initUseCustom(lwAPIs.length == 0, (idx == -1) ? 0 : idx);
			}
		}
		else
		{
			initUseCustom(lwAPIs.length == 0, 0);
		}
		// Guarantees that configure can loop over oldLibIds even when no stored API id matched.
		if (oldLibIds == null) oldLibIds = new String[0];
	}

	public void configure(IJCOPProject jcp, IProgressMonitor monitor)
	throws CoreException
	{
        IWorkspace ws = jcp.getProject().getWorkspace();
  		boolean wasAutoBuilding = ws.isAutoBuilding();
  		// Autobuild stays off while libraries are reconfigured, and the finally block restores the
  		// earlier setting even if a library call throws.
  		BuilderUtil.setAutobuild(ws, false);
  		try {
          	// The map is keyed by library id, so once ids already in oldLibIds are removed it
          	// holds only libraries to add. Example: with old {a,b} and checked {b,c}, a is
          	// deconfigured, b is kept and c is configured.
          	Map map = new HashMap();
  			for (int i = 0; i < lwLibs.length; i++)
  			{
  				// if the checkbox of the plugin is checked, put into map to add
  				if (lstLibs.getItem(i).getChecked())
  				{
  					map.put(lwLibs[i].getID(), lwLibs[i]);
  				}
  			}
  			// The ids are taken before the loop below shrinks the map, so all checked ids are kept
  			// for storing as custom libraries.
  			String[] newLibIds = new String[map.size()];
  			map.keySet().toArray(newLibIds);
  			for (int i = 0; i < oldLibIds.length; i++)
  			{
  				String lib = oldLibIds[i];
  				if (map.containsKey(lib))
  				{
  					// is in 'old' and in 'map': keep it
  					// so remove it from map, it's already in the project
  					map.remove(lib);
  				}
  				else
  				{
  					// is in 'old', but not in 'map': remove
  					AbstractCardLibrary heavyLib;
  					try {
  						// A library whose class cannot be loaded is skipped instead of being
  						// deconfigured.
  						heavyLib = (AbstractCardLibrary) JCPlugin.getInstance().getLibraryFactory().create(lib);
  					}
  					catch (ClassNotFoundException e)
  					{
  						heavyLib = null;
  					}
  					if (heavyLib != null) heavyLib.prjDeconfigure(jcp.getProject(), monitor);
  				}
  			}
  			// add the new ones
  			Iterator it = map.values().iterator();
  			while (it.hasNext())
  			{
  				ExtensionObjectFactory.LightWeightObject lwo =
  					(ExtensionObjectFactory.LightWeightObject) it.next();
  				AbstractCardLibrary heavyLib = (AbstractCardLibrary) lwo.create();
  				if (heavyLib != null) heavyLib.prjConfigure(jcp.getProject(), monitor);
  			}
  			// In API mode only the API id is stored, and the custom library list is written only
  			// in custom mode.
  			if (optUseApi.getSelection())
  			{
  			    jcp.setApiID(lwAPIs[lstAPIs.getSelectionIndex()].getID());
  			}
  			else
  			{
  			    jcp.setApiID("com.ibm.bluez.jcop.eclipse.apis.custom");
  			    jcp.setCustomLibIds(newLibIds);
  			}
  		}
  		finally {
  			try {
  				BuilderUtil.setAutobuild(ws, wasAutoBuilding);
  			} catch (CoreException e)
  			{
  				JCPlugin.log(e);
  			}
  		}
	}

	/**
	 * Stores the message and type, then asks the owning dialog to read them again through
	 * getStatus.
	 */
	private void setErrorMessage(String message, int type)
	{
		fMessage= message;
		fMessageType= type;
		dialog.updateStatus(this);
	}

	/* (non-Javadoc)
	 * @see com.ibm.bluez.jcop.eclipse.IStatusProvider#getStatus()
	 */
	public IStatus getStatus()
	{
		return new StatusInfo(fMessageType, fMessage);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	public void dispose()
	{
		// The tables showing imgMan's images are disposed with this widget first, and imgMan is
		// disposed after them.
		super.dispose();
		imgMan.dispose();
	}

}
