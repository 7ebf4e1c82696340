/*
 * Builds a drop-down menu of applet actions from two sources: packages listed in JCShell
 * variables, and applet types found in workspace Java packages. Subclasses supply checkEnabled,
 * which can replace the whole menu with one disabled entry, and getAction, which turns one
 * applet's package, applet and instance AIDs, install data and caption into an action. Each menu
 * level with more than one applet or package adds a collection action labelled doAllStr that runs
 * the actions of that level in turn. getDefaultAction gathers every shell applet into one such
 * collection.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.IAID;
import com.ibm.bluez.jcop.eclipse.internal.AID;
import com.ibm.bluez.jcop.eclipse.internal.JCImages;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.building.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DisabledAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownAction;
import com.ibm.jc.tools.JCShell;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Menu;

public abstract class AppletsMenuAction extends DynamicDropDownAction {
	
	private ShellView fShellView;
	/**
	 * Label of the "do all" collection at every menu level, read by the nested package actions
	 * too.
	 */
	private String doAllStr;

	public AppletsMenuAction(ShellView shellView,String doAllStr,String toolTipText,ImageDescriptor descriptor) {
		super();
		this.fShellView=shellView;
		this.doAllStr=doAllStr;
		setImageDescriptor(descriptor);
		setToolTipText(toolTipText);
	}
	
	/**
	 * Factory for one applet entry; the returned object is both put in a menu and added to
	 * collections, so one action can run from several places.
	 */
	protected abstract IAction getAction(ShellView sv,String pkgAid,String appAid,String instAid,String installData, String caption);
	
	/**
	 * Returns null when the menu may be built, or a message that becomes its only, disabled entry.
	 */
	protected abstract String checkEnabled(); 

	protected void populateMenu(Menu menu) {
		String disMsg;
		
		if((disMsg=checkEnabled())!=null){
			UIUtil.addActionToMenu(menu, new DisabledAction(disMsg));
			return;
		}
		
		int pkgCount;
		try{
			// A value that does not parse as an int, null included, counts as zero packages.
			pkgCount=Integer.parseInt(JCShell.getVariable("PKG_COUNT"));
		}
		catch(NumberFormatException nfe){
			pkgCount=0;
		}
		
		if(pkgCount!=0){
			//We will have a "do All" collection action,
			//if more then one package
			ICollectionAction	cAll=new CollectionAction(doAllStr);

			for(int i=0; i<pkgCount; i++){
				//create a package action; its applets go into the "do All" collection now
				ShellPackageAction pkgAction=new ShellPackageAction(this,i,cAll);
				pkgAction.populateMenu(null);
				UIUtil.addActionToMenu(menu, pkgAction);
				
			}
			// With PKG_COUNT 1 the menu holds one submenu and no collection; with 3 it holds three
			// submenus, a separator and the collection.
			if(pkgCount>1){
				UIUtil.addSeparatorToMenu(menu);
				UIUtil.addActionToMenu(menu, cAll);
			}
		}
		else{
			UIUtil.addActionToMenu(menu, new DisabledAction(JCPlugin.getString("ui.shell.actions.noPackages")));
		}
		UIUtil.addSeparatorToMenu(menu);
		// Below the shell packages comes a project submenu; each package fragment it offers
		// becomes a ResPackageAction tied to this action's view and factory.
		UIUtil.addActionToMenu(menu,new ProjectsAction(){
			protected IAction getAction(IProject prj) {
				return new ProjectAction(prj){
					protected IAction getAction(IPackageFragment p) {
						return new ResPackageAction(AppletsMenuAction.this,p);
					}				
				};
			}
		});
	}
	
	/**
	 * Submenu for shell package idx; populating it without a menu feeds the shared collection ca.
	 */
	private static class ShellPackageAction extends DynamicDropDownAction{
		
		private int idx;
		/**
		 * Collection shared by all packages, filled only when populateMenu gets a null menu.
		 */
		private ICollectionAction ca;

		final AppletsMenuAction owner;

		public ShellPackageAction(AppletsMenuAction owner,int idx,ICollectionAction ca) {
			super();
			this.owner=owner;
			this.idx=idx;
			this.ca=ca;
			setText(JCShell.getVariable("PKG_"+idx+"_FQN"));
			setImageDescriptor(JCImages.getImageDescriptor("java_pkg.gif"));
		}

		protected void populateMenu(Menu m) {
			int appCount;
			try{
				appCount=Integer.parseInt(JCShell.getVariable("PKG_"+idx+"_APP_COUNT"));
			}
			catch(NumberFormatException nfe){
				appCount=0;
			}			
			if(appCount!=0){	
				ICollectionAction	cAll=new CollectionAction(owner.doAllStr);
				for(int i=0; i<appCount; i++){
					// Each applet's data is read from shell variables keyed by package and applet
					// index, such as PKG_0_APP_1_INST_AID for the second applet of the first
					// package.
					IAction appAction=owner.getAction(owner.fShellView,
							JCShell.getVariable("PKG_"+idx+"_AID"),
							JCShell.getVariable("PKG_"+idx+"_APP_"+i+"_AID"),
							JCShell.getVariable("PKG_"+idx+"_APP_"+i+"_INST_AID"),
							JCShell.getVariable("PKG_"+idx+"_APP_"+i+"_INST_DATA"),
							JCShell.getVariable("PKG_"+idx+"_APP_"+i+"_NAME")
							);
					if(m!=null)
					 UIUtil.addActionToMenu(m, appAction);
					// The outer collection is filled once, without a menu; opening the submenu
					// fills only this package's own collection.
					if(m==null)
					 ca.add(appAction);
					cAll.add(appAction);
				}
				// The package-level collection is shown only for two or more applets and only when
				// a real menu is being filled.
				if(appCount>1&&m!=null){
					UIUtil.addSeparatorToMenu(m);
					UIUtil.addActionToMenu(m, cAll);
				}
			}
			else{
				if(m!=null)
				 UIUtil.addActionToMenu(m, new DisabledAction(JCPlugin.getString("ui.shell.actions.noApplets")));
			}
		}
		
	}
	
	/**
	 * Submenu for one workspace package fragment, whose AIDs come from the plugin's AID manager
	 * instead of shell variables.
	 */
	private static class ResPackageAction extends DynamicDropDownAction{

		private IPackageFragment fragment;
		private IProject prj;
		private JCPlugin.AidManager man;

		final AppletsMenuAction owner;
		
		public ResPackageAction(AppletsMenuAction dropDownAction,IPackageFragment fragment){
			super();
			this.owner=dropDownAction;
			this.fragment=fragment;
			setText(fragment.getElementName());
			setImageDescriptor(JCImages.getImageDescriptor("java_pkg.gif"));
			man=JCPlugin.getInstance().getAidManager();
			prj=fragment.getJavaProject().getProject();			
		}
		
		protected void populateMenu(Menu m) {
			IType[] apps=BuilderUtil.getAllAppletTypes(fragment, new NullProgressMonitor());
			if(apps.length!=0){
				ICollectionAction	cAll=new CollectionAction(owner.doAllStr);
				for(int i=0; i<apps.length; i++){
					String appName=apps[i].getFullyQualifiedName();
					IAID pkgAid=man.getPackageAID(fragment),
						 appAid=man.getAppletAID(prj, appName);
					// An AID the manager does not know is passed as the literal string "[]".
					String pkgAidStr=pkgAid==null?"[]":pkgAid.toString(IAID.FORMAT_HEX_AA),
						   appAidStr=appAid==null?"[]":appAid.toString(IAID.FORMAT_HEX_AA),
						   instAidStr=man.getInstanceAID(prj, appName);
					// With no instance AID configured, the applet AID is used as the instance AID.
					if (instAidStr==null||"".equals(instAidStr)) instAidStr=appAidStr;
					else{
						try{
							// A configured instance AID is re-parsed so it reaches getAction in
							// the same hex format as the other AIDs; if it does not parse, the
							// error is logged and the applet AID is used.
							instAidStr=new AID(instAidStr).toString(IAID.FORMAT_HEX_AA);
						}
						catch(NumberFormatException nfe){
							JCPlugin.log(nfe);
							instAidStr=appAidStr;
						}
					}
					IAction appAction=owner.getAction(owner.fShellView, pkgAidStr,appAidStr,instAidStr,man.getInstallData(prj,appName), apps[i].getElementName());							
					UIUtil.addActionToMenu(m, appAction);
					cAll.add(appAction);
				}
				if(apps.length>1){
					UIUtil.addSeparatorToMenu(m);
					UIUtil.addActionToMenu(m, cAll);
				}
			}
			else
			 UIUtil.addActionToMenu(m, new DisabledAction(JCPlugin.getString("ui.shell.actions.noApplets")));
		}
		
	}

	/**
	 * Returns one collection of every applet of every shell package, filled through
	 * ShellPackageAction with a null menu, or null when PKG_COUNT is zero or unparsable;
	 * checkEnabled and workspace packages play no part here.
	 */
	protected IAction getDefaultAction() {
		int pkgCount;
		try{
			pkgCount=Integer.parseInt(JCShell.getVariable("PKG_COUNT"));
		}
		catch(NumberFormatException nfe){
			pkgCount=0;
		}
		
		if(pkgCount!=0){
			ICollectionAction	cAll=new CollectionAction(doAllStr);

			for(int i=0; i<pkgCount; i++){
				//Collector is embeded
				new ShellPackageAction(this,i,cAll).populateMenu(null);
			}
			return cAll;
		} else return null;
		
	}

}
