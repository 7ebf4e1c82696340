package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.AbstractCardTarget;
import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.IParentDialog;
import com.ibm.bluez.jcop.eclipse.IStatusProvider;
import com.ibm.bluez.jcop.eclipse.internal.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * The card target of a configuration: a choice among the registered targets (or one fixed
 * target) above the tabs the chosen target contributes. The target id is kept under
 * com.ibm.bluez.jcop.eclipse.lc.target.id; the target's status goes on to the parent dialog.
 */
public class TargetConfiguration extends Composite implements IParentDialog, IStatusProvider {

	private static final String ATTR_TARGET_ID = "com.ibm.bluez.jcop.eclipse.lc.target.id"; //$NON-NLS-1$

	private final IParentDialog dialog;

	private final String fixedId;

	private final ExtensionObjectFactory.LightWeightObject[] targets;

	private Combo cmbTarget;

	private final TabFolder tabs;

	private AbstractCardTarget current;

	private IStatus status;

	private IConfiguration config;

	public TargetConfiguration(Composite parent, int style, IParentDialog dialog) {
		this(parent, style, dialog, null);
	}

	/**
	 * With a target id only that target is offered, without a choice.
	 */
	public TargetConfiguration(Composite parent, int style, IParentDialog dialog, String targetId) {
		super(parent, style);
		this.dialog = dialog;
		fixedId = targetId;
		targets = JCPlugin.getInstance().getTargetFactory().getObjects();
		setLayout(new GridLayout(2, false));
		if (targetId == null) {
			new Label(this, SWT.NONE).setText(JCPlugin.getString("ui.TargetConfiguration.target")); //$NON-NLS-1$
			cmbTarget = new Combo(this, SWT.READ_ONLY);
			cmbTarget.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			for (int i = 0; i < targets.length; i++)
				cmbTarget.add(targets[i].getName());
			cmbTarget.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setTarget(targets[cmbTarget.getSelectionIndex()].getID());
				}
			});
		}
		tabs = new TabFolder(this, SWT.NONE);
		tabs.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH, 2));
		setTarget(targetId != null ? targetId : targets.length > 0 ? targets[0].getID() : null);
	}

	/**
	 * Creates the target and its tabs in place of the former ones. An unknown id is logged and
	 * leaves no target.
	 */
	private void setTarget(String id) {
		TabItem[] items = tabs.getItems();
		for (int i = 0; i < items.length; i++)
			items[i].dispose();
		Control[] controls = tabs.getChildren();
		for (int i = 0; i < controls.length; i++)
			controls[i].dispose();
		current = null;
		status = null;
		if (id != null) {
			try {
				current = (AbstractCardTarget) JCPlugin.getInstance().getTargetFactory().create(id);
			} catch (ClassNotFoundException e) {
				JCPlugin.log(e);
			}
		}
		if (cmbTarget != null) {
			cmbTarget.deselectAll();
			for (int i = 0; i < targets.length; i++)
				if (targets[i].getID().equals(id))
					cmbTarget.select(i);
		}
		if (current != null) {
			current.contributeTabs(tabs, this);
			if (config != null)
				current.initializeTabsFrom(config);
		}
		layout(true, true);
		dialog.updateStatus(this);
	}

	/**
	 * Shows the configuration's target (or the fixed one) with the configuration's settings.
	 */
	public void initialize(IConfiguration configuration) {
		config = configuration;
		String id = fixedId;
		if (id == null) {
			try {
				id = configuration.getAttribute(ATTR_TARGET_ID, (String) null);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}
		}
		if (id != null && (current == null || !id.equals(current.getID())))
			setTarget(id);
		else if (current != null)
			current.initializeTabsFrom(configuration);
	}

	/**
	 * Stores the target id and the target's settings.
	 */
	public void configure(IConfiguration configuration) {
		if (current != null) {
			configuration.setAttribute(ATTR_TARGET_ID, current.getID());
			current.saveTabsTo(configuration);
		}
	}

	public AbstractCardTarget getCurrentTarget() {
		return current;
	}

	public void updateStatus(IStatusProvider provider) {
		if (provider == current) {
			status = provider.getStatus();
			dialog.updateStatus(this);
		}
	}

	public IStatus getStatus() {
		return status;
	}
}
