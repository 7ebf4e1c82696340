/*
 * A license wizard made of two pages: a welcome page, then a selection page whose four radio
 * buttons each choose a node. Each node builds one of four nested verification wizards only when
 * it is first needed: a tools folder, a CD drive, a smart card or an entered code. Each nested
 * wizard checks its own kind of evidence in performFinish, and every successful check calls
 * dropToken. dropToken stores a fixed token, resets the stored challenge number, saves the
 * preferences and shows a success message. The tools and CD checks compare the stored CRC of a
 * jar's manifest entry against CRC_BATIC, the card check authenticates to a card over PC/SC, and
 * the code check compares 26 entered characters with an HMAC-MD5 of a persisted challenge.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.internal.ui.ImageManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;
import com.ibm.jc.OPKey;
import com.ibm.util.Hex;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.update.configuration.IVolume;
import org.eclipse.update.configuration.LocalSystemInfo;

/**
 * License wizard.
 */
final class LicenseWizard extends Wizard {

	// accepted CRCs of the manifest inside the tools jar
	private static final long[] CRC_BATIC = new long[] { 3265352531l, 2499962580l, 318961526l, 705851043l, 2878336536l };
	
	/**
	 * Selection page for licensing options
	 */
	static class SelectionPage extends WizardSelectionPage {
		/**
		 * Built once in the constructor; the radio listeners hand one of them to setSelectedNode,
		 * which decides which nested wizard Next opens.
		 */
		IWizardNode toolsNode, cdNode, cardNode, codeNode;
		private ImageManager imgMan;
		/**
		 * Static cache shared by every SelectionPage instance; each entry is resolved by name on
		 * first construction and reused afterwards.
		 */
		static Class toolsWizardClass, cdWizardClass, cardWizardClass, codeWizardClass;
		
		/**
		 * Constructor for SelectionPage.
		 * 
		 * @param pageName
		 */
		public SelectionPage(String pageName) {
			super(pageName);
			// Copies the statics into locals, so each static is written only after its lookup
			// succeeds and a failed lookup leaves it null for the next attempt.
			Class toolsClazz=toolsWizardClass, cdClazz=cdWizardClass, 
						cardClazz=cardWizardClass, codeClazz=codeWizardClass;
			if (toolsClazz==null) {
				try {
					// The binary name with the $ separator must match the nested class exactly,
					// because the compiler does not check this string; a lookup failure is
					// rethrown as NoClassDefFoundError.
					toolsClazz = Class.forName("com.ibm.bluez.jcop.eclipse.internal.LicenseWizard$ToolsVerifyWizard");
				} catch(ClassNotFoundException e1) {
					throw new NoClassDefFoundError(e1.getMessage());
				}
				toolsWizardClass = toolsClazz;
			}
			// The node keeps only the class; the wizard instance is created later, in
			// Node.getWizard.
			toolsNode = new Node(toolsClazz);

			if (cdClazz==null) {
				try {
					cdClazz = Class.forName("com.ibm.bluez.jcop.eclipse.internal.LicenseWizard$CDVerifyWizard");
				} catch(ClassNotFoundException e1) {
					throw new NoClassDefFoundError(e1.getMessage());
				}
				cdWizardClass = cdClazz;
			}
			cdNode = new Node(cdClazz);

			if (cardClazz==null) {
				try {
					cardClazz = Class.forName("com.ibm.bluez.jcop.eclipse.internal.LicenseWizard$CardVerifyWizard");
				} catch(ClassNotFoundException e1) {
					throw new NoClassDefFoundError(e1.getMessage());
				}
				cardWizardClass = cardClazz;
			}
			cardNode = new Node(cardClazz);

			if (codeClazz==null) {
				try {
					codeClazz = Class.forName("com.ibm.bluez.jcop.eclipse.internal.LicenseWizard$CodeVerifyWizard");
				} catch(ClassNotFoundException e1) {
					throw new NoClassDefFoundError(e1.getMessage());
				}
				codeWizardClass = codeClazz;
			}
			codeNode = new Node(codeClazz);
			
			setTitle(JCPlugin.getString("wizards.license.selection.title"));
		}

		/**
		 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
		 */
		public void createControl(Composite parent) {
			// imgMan is set only here, so dispose relies on createControl having run first.
			imgMan = new ImageManager(parent.getDisplay());
			// create the composite to hold the widgets
			Composite co = new Composite(parent, SWT.NONE);
			// Two columns: each row is an image radio button followed by its text label.
			co.setLayout(new GridLayout(2, false));
			
			// Tools
			Button opt = new Button(co, SWT.RADIO);
			opt.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
			// No button starts selected, so the page has no selected node until the user clicks
			// one.
			opt.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setSelectedNode(toolsNode);
				}
			});
			opt.setImage(imgMan.getJCImage("lic_jctools22.gif"));
			Label lbl = new Label(co, SWT.NULL);
			lbl.setText(JCPlugin.getString("wizards.license.selection.tools"));
			lbl.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
			// CD
			opt = new Button(co, SWT.RADIO);
			opt.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
			opt.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setSelectedNode(cdNode);
				}
			});
			opt.setImage(imgMan.getJCImage("lic_cd.gif"));
			lbl = new Label(co, SWT.NULL);
			lbl.setText(JCPlugin.getString("wizards.license.selection.cd"));
			lbl.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
			// Card
			opt = new Button(co, SWT.RADIO);
			opt.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
			opt.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setSelectedNode(cardNode);
				}
			});
			opt.setImage(imgMan.getJCImage("lic_card.gif"));
			lbl = new Label(co, SWT.NULL);
			lbl.setText(JCPlugin.getString("wizards.license.selection.card"));
			lbl.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
			// Code
			opt = new Button(co, SWT.RADIO);
			opt.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
			opt.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setSelectedNode(codeNode);
				}
			});
			opt.setImage(imgMan.getJCImage("lic_code.gif"));
			lbl = new Label(co, SWT.NULL);
			lbl.setText(JCPlugin.getString("wizards.license.selection.code"));
			lbl.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
			
			// We're done creating the page, so set it.
			setControl(co);
		}
		
		public void dispose() {
			super.dispose();
			// Disposes the images after the page's own widgets have been released by
			// super.dispose.
			imgMan.dispose();
		}
	}
	
	/**
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
		// Nothing is recorded here; verification and token storage happen only inside the nested
		// wizards.
		return true;
	}
	
	/**
	 * Resolved once from the plugin string table when the class loads; every nested wizard uses it
	 * as its window title and its dialog title.
	 */
	static final String WINDOW_TITLE = JCPlugin.getString("wizards.license.title");
	
	/**
	 * Pixel width hint that makes wrapped labels break lines instead of widening the dialog.
	 */
	private static final int MAX_WIDTH_HINT = 300;
	
	/**
	 * Preference key under which dropToken writes the token value.
	 */
	static final String TOKEN_KEY = "com.ibm.bluez.jcop.eclipse.token";//$NON-NLS-1$

   /**
	 * Wizard Node
	 */
	private static class Node implements IWizardNode {

		/**
		 * Created lazily by getWizard and cleared again by dispose.
		 */
		private IWizard wizard;
		private Class wizardClazz;
		/**
		 * Constructor for Node.
		 */
		public Node(Class wizardClazz) {
			super();
			this.wizardClazz = wizardClazz;
		}

		/**
		 * @see org.eclipse.jface.wizard.IWizardNode#dispose()
		 */
		public void dispose() {
			// The null check lets dispose run before any wizard exists or run more than once.
			if (wizard != null) {
				wizard.dispose();
				wizard = null;
			}
		}

		/**
		 * @see org.eclipse.jface.wizard.IWizardNode#getExtent()
		 */
		public Point getExtent() {
			// Reports no preferred size of its own for the nested wizard.
			return new Point(-1, -1);
		}

		/**
		 * @see org.eclipse.jface.wizard.IWizardNode#getWizard()
		 */
		public IWizard getWizard() {
			// Reflection needs a no-argument constructor; if instantiation fails, the exception is
			// logged, null is returned and the next call tries again.
			if (wizard == null) {
				try {
					wizard = (IWizard) wizardClazz.newInstance();
				} catch (InstantiationException e) {
					JCPlugin.log(e);
				} catch (IllegalAccessException e) {
					JCPlugin.log(e);
				}
			}
			return wizard;
		}

		/**
		 * @see org.eclipse.jface.wizard.IWizardNode#isContentCreated()
		 */
		public boolean isContentCreated() {
			// True only while no wizard instance is held; it becomes false once getWizard has
			// created one.
			if (wizard == null)
				return true;
			else
				return false;
		}

	}

	/**
	 * First page of the wizard, present options on verify license
	 */
	private static class WelcomePage extends WizardPage {
		public WelcomePage(String pageName) {
			super(pageName, JCPlugin.getString("wizards.license.welcome.title"), null);
		}

		public void createControl(Composite parent) {
			// create the composite to hold the widgets
			Composite co = new Composite(parent, SWT.NONE);
			co.setLayout(new GridLayout(1, true));
			Label lbl = new Label(co, SWT.WRAP);
			GridData gd = new GridData(GridData.FILL_BOTH);
			// Together with SWT.WRAP on the label, this width hint makes the text wrap at 300
			// pixels.
			gd.widthHint = MAX_WIDTH_HINT;
			lbl.setLayoutData(gd);
			lbl.setText(JCPlugin.getString("wizards.license.welcome.label"));
				
			// We're done creating the page, so set it.
			setControl(co);
		}
	}

	/**
	 * Tools verification wizard
	 */
	static class ToolsVerifyWizard extends Wizard {
		private ToolsPage toolsPage;
		
		/**
		 * Constructor for ToolsVerifyWizard.
		 */
		public ToolsVerifyWizard() {
			super();
			// The wizard has a single page, so Finish is enabled as soon as that page reports
			// complete.
			toolsPage = new ToolsPage("tools.page1");
			setWindowTitle(WINDOW_TITLE);
			addPage(toolsPage);
		}

		public boolean performFinish() {
			// Builds folder/bin/jcop2.jar; for example, a chosen folder /opt/tools gives
			// /opt/tools/bin/jcop2.jar.
			IPath jcopJar = toolsPage.path
					.append("bin")
					.append("jcop2")
					.addFileExtension("jar");
			try {				
				JarFile jar = new JarFile(jcopJar.toFile());
				// getEntry returns null when the entry is absent, and the resulting exception on
				// the next line falls into the catch. getCrc reads the CRC recorded for the entry
				// in the archive.
				ZipEntry je = jar.getEntry("META-INF/MANIFEST.MF");
				long crc = je.getCrc();
				// Any one of the five accepted values passes; on a match the token is stored and
				// returning true closes the wizard.
				for (int i=0; i<CRC_BATIC.length; i++)
					if (crc == CRC_BATIC[i]) {
						dropToken(getShell());
						return true;
					}
			} catch (Throwable e) {
				// a missing or unreadable jar counts as a failed check
			}
			// Reached on a CRC mismatch or on any exception; returning false keeps the wizard open
			// so another folder can be tried.
			MessageDialog.openError(getShell(), WINDOW_TITLE, JCPlugin.getString("wizards.license.tools.error"));
			return false;
		}

		/**
		 * Tools verification page
		 */
		static class ToolsPage extends WizardPage {
			public ToolsPage(String pageName) {
				super(pageName);
				setTitle(JCPlugin.getString("wizards.license.tools.page1.title"));
			}

			/**
			 * Starts empty and changes only when the text field holds a syntactically valid path.
			 */
			IPath path = new Path("");

			public void createControl(final Composite parent) {
				// create the composite to hold the widgets
				Composite co = new Composite(parent, SWT.NONE);
				co.setLayout(new GridLayout(2, false));
				Label lbl = new Label(co, SWT.NULL);
				lbl.setText(JCPlugin.getString("wizards.license.tools.page1.label"));
				GridData gd = new GridData();
				gd.horizontalSpan = 2;
				lbl.setLayoutData(gd);
				final Text txtPath = new Text(co, SWT.SINGLE | SWT.BORDER);
				txtPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				txtPath.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent ev) {
						try {
							String s = txtPath.getText();
							// Empty text is rejected before the validity test.
							if ("".equals(s))
								setPageComplete(false);
							else if (path.isValidPath(s)) {
								path = new Path(s);
								setPageComplete(true);
							} else
								setPageComplete(false);
						} catch(Exception e) {
							// Any exception while parsing leaves the page incomplete rather than
							// propagating.
							setPageComplete(false);
						}
					}
				});
				Button cmdBrowse = new Button(co, SWT.NULL);
				cmdBrowse.setText(JCPlugin.getString("ui.common.Browse"));
				cmdBrowse.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						DirectoryDialog dialog = new DirectoryDialog(parent.getShell());
						dialog.setMessage(JCPlugin.getString("wizards.license.tools.page1.title"));
						// The dialog returns null on cancel. Setting the text fires the modify
						// listener, which updates path and page completeness.
						String s = dialog.open();
						if (s != null) {
							txtPath.setText(s);
						}
					}
				});
				
				// initiate the page completeness
				setPageComplete(false);

				// We're done creating the page, so set it.
				setControl(co);
			}
		}
	}

	/**
	 * CD Verification wizard
	 */
	static class CDVerifyWizard extends Wizard {
		private CDPage cdPage;
		
		/**
		 * Constructor for CDVerifyWizard.
		 */
		public CDVerifyWizard() {
			super();
			cdPage = new CDPage("cd.page1");
			setWindowTitle(WINDOW_TITLE);
			addPage(cdPage);
		}

		/**
		 * @see org.eclipse.jface.wizard.IWizard#performFinish()
		 */
		public boolean performFinish() {
			try {
				CDChecker cc = new CDChecker();
				// The checker needs the drive path before run is called; it reads nothing from the
				// page itself.
				cc.cdPath = cdPage.path;
				ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
				// Runs the checker on the UI thread (fork false) and shows a cancel button
				// (cancelable true).
				pmd.run(false, true, cc);
				// success is set only on a CRC match. A mismatch and an InvocationTargetException
				// both reach the error dialog, while InterruptedException returns false without
				// one.
				if (cc.success) {
					dropToken(getShell());
					return true;
				}
			} catch (InvocationTargetException e) {	
			} catch (InterruptedException e) {
				return false;
			}
			MessageDialog.openError(getShell(), WINDOW_TITLE, JCPlugin.getString("wizards.license.cd.error"));
			return false;
		}
		
		private static class CDChecker implements IRunnableWithProgress {
			/**
			 * Written by run and read by performFinish after run has returned.
			 */
			public boolean success = false;
			public IPath cdPath;
			/**
			 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
			 */
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					monitor.beginTask(JCPlugin.getString("wizards.license.cd.verifying"), 1);
					// Builds drive/JCOPTools22/bin/jcop2.jar; for example, a drive at E:\ gives
					// E:\JCOPTools22\bin\jcop2.jar.
					IPath jcopJar = cdPath
							.append("JCOPTools22")
							.append("bin")
							.append("jcop2")
							.addFileExtension("jar");
					try {				
						JarFile jar = new JarFile(jcopJar.toFile());
						ZipEntry je = jar.getEntry("META-INF/MANIFEST.MF");
						long crc = je.getCrc();
						for (int i=0; i<CRC_BATIC.length; i++)
							if (crc == CRC_BATIC[i]) {
								success = true;
						  		return;
							  }
					} catch (Throwable e) {
						// Wrapping the failure lets performFinish treat any error as a failed
						// check; a CRC mismatch just returns with success still false.
						throw new InvocationTargetException(e);
					}
				} finally {
					// monitor.done runs on every exit, including the early return on a match.
					monitor.done();
				}
			}

		}
		
		/**
		 * Page 1 of CD Verification wizard
		 */
		static class CDPage extends WizardPage {
			/**
			 * Set from the first CD drive when the page is built and from every combo selection
			 * afterwards; it stays null only when no drive exists, and then the page never
			 * completes.
			 */
			IPath path;
			
			public CDPage(String pageName) {
				super(pageName);
				setTitle(JCPlugin.getString("wizards.license.cd.page1.title"));
			}

			/**
			 * @see org.eclipse.jface.wizard.WizardPage#createControl(Composite)
			 */
			public void createControl(Composite parent) {
				// create the composite to hold the widgets
				Composite co = new Composite(parent, SWT.NONE);
				co.setLayout(new GridLayout(1, false));
				ArrayList tmplist = new ArrayList(1);
				// A null result is treated the same as an empty list of volumes.
				IVolume[] vols = LocalSystemInfo.getVolumes();
				if (vols == null) vols = new IVolume[0];
				// keep only CD-ROM drives (volume type 4)
				for (int i=0; i<vols.length; i++)
					if (vols[i].getType() == 4)
						tmplist.add(vols[i]);
				// Copied into a final array so the selection listener can index it directly.
				final IVolume cdroms[] = new IVolume[tmplist.size()];
				tmplist.toArray(cdroms);
				
				// With no CD drive the page shows an error and cannot complete, so Finish stays
				// disabled.
				if (cdroms.length == 0) {
					setErrorMessage(JCPlugin.getString("wizards.license.cd.errorCdrom"));
					// initiate the page completeness
					setPageComplete(false);
				} else {				
					Label lbl = new Label(co, SWT.WRAP);
					lbl.setText(JCPlugin.getString("wizards.license.cd.page1.label"));
					GridData gd = new GridData();
					gd.horizontalSpan = 2;
					lbl.setLayoutData(gd);
					
					final Combo cmbCdroms = new Combo(co, SWT.DROP_DOWN | SWT.READ_ONLY);
					cmbCdroms.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));			
					for (int i=0; i<cdroms.length; i++)
						cmbCdroms.add(volToString(cdroms[i]), i);
					cmbCdroms.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							path = new Path(cdroms[cmbCdroms.getSelectionIndex()].getFile().getPath());
						}
					});
					// Combo.select fires no selection event, so the next line sets path
					// explicitly.
					cmbCdroms.select(0);
					path = new Path(cdroms[0].getFile().getPath());
					// initiate the page completeness
					setPageComplete(true);
				}

				// We're done creating the page, so set it.
				setControl(co);
			}
			
			/**
			 * Builds the combo text from the volume label and path; for example, a volume with no
			 * label at E:\ gives "CD-ROM (E:\)".
			 */
			private static String volToString(IVolume vol) {
				String label = vol.getLabel();
				File file = vol.getFile();
				if (label == null)
					label = "CD-ROM";
				return new StringBuffer(label)
					.append(" (").append(file.getPath()).append(")").toString();
			}
		}
	}

	/**
	 * Card verification wizard
	 */
	private static class CardVerifyWizard extends Wizard {
		/**
		 * 16-byte key parsed from hex; it is loaded into three key slots when the ATR carries the
		 * sim marker.
		 */
		private final static byte SIM_KEY[] = Hex.toByteArray("0123456789ABCDEF0123456789ABCDEF");
		/**
		 * 16-byte key parsed from hex; it is loaded into three key slots for every other
		 * recognized card.
		 */
		private final static byte CM_KEY[] = Hex.toByteArray("404142434445464748494a4b4c4d4e4f");
		private CardPage cardPage;
		
		/**
		 * Constructor for CardVerifyWizard.
		 */
		public CardVerifyWizard() {
			super();
			cardPage = new CardPage("card.page1");
			setWindowTitle(WINDOW_TITLE);
			addPage(cardPage);
		}

		/**
		 * @see org.eclipse.jface.wizard.IWizard#performFinish()
		 */
		public boolean performFinish() {
			IStatus status = null;
			String msg = null;
			try {
				CardChecker cc = new CardChecker();
				// The reader name is the combo text; when no reader exists, the page is
				// incomplete, so Finish does not reach this line.
				cc.reader = cardPage.cmbReaders.getText();
				ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
				pmd.run(false, true, cc);
				if (cc.success) {
					dropToken(getShell());
					return true;
				}
				msg = JCPlugin.getString("wizards.license.card.error");
				// The reason is shown in hex; for example, reason 3 gives "Code: 0x3", and
				// 0x20000|0x1234 gives "Code: 0x21234".
				status = new Status(IStatus.ERROR, JCPlugin.getPluginId(), 0, "Code: 0x"+Integer.toHexString(cc.reason), null);
			} catch (InvocationTargetException e) {
				// The wrapped exception from the checker, such as a reader that failed to open,
				// supplies the detail message.
				Throwable t = e.getTargetException();
				msg = JCPlugin.getString("wizards.license.card.errorCard");
				String m = t.getMessage();
				if (m == null) m = JCPlugin.getString("ui.common.NoFurtherInfo");
				status = new Status(IStatus.ERROR, JCPlugin.getPluginId(), 0, m, t);
			} catch (InterruptedException e) {
				return false;
			}
			ErrorDialog.openError(getShell(), WINDOW_TITLE, msg, status);
			return false;
		}
		
		private static class CardChecker implements IRunnableWithProgress {
			public boolean success = false;
			public int reason = 0; /* 0-init, 1-unknown card, 3-no CM, 4-key verification failed, 0x2xxxx-unexpected OS info */
			public String reader;
			/**
			 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
			 */
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				JCTerminal term = null;
				try {
					monitor.beginTask(JCPlugin.getString("wizards.license.card.verifycard"), 3);
					monitor.subTask(JCPlugin.getString("wizards.license.card.opening"));
					// Opens the named reader through the PC/SC terminal type.
					term = JCTerminal.getInstance("PCSC", reader);
					term.open();
					// state bit 4: card present
					if ((term.getState() & 4) == 0)
						throw new Exception();
					// Progress advances by one step after each of three stages: opening the
					// reader, reading the ATR and authenticating.
					monitor.worked(1);
					monitor.subTask(JCPlugin.getString("wizards.license.card.waiting"));
					JCard card = new JCard(term, null, 0);
					byte file[];
					boolean sim = false;
					boolean recognized = false;
					// look for the JCOP signature in the ATR
					int i;
					file = card.getATR().getBytes();
					// Tests every 4-byte window, and the bound length-4 keeps i+3 in range; an ATR
					// shorter than 4 bytes skips the loop and stays unrecognized.
					for (i=0; i<=(file.length-4); i++)
						if (file[i]=='J' && file[i+1]=='C' && file[i+2]=='O' && file[i+3]=='P') {
							recognized = true;
							// The sim marker sits two bytes after the signature; for example, a
							// signature at index 5 needs length at least 14 and checks bytes 11 to
							// 13.
							if (file.length>=(i+9) && file[i+6]=='s' && file[i+7]=='i' && file[i+8]=='m')
								sim = true;
							break;
						}
					monitor.worked(1);
					// An unrecognized card ends with reason 1 instead of an exception, so
					// performFinish shows the code-bearing error.
					if (!recognized) {
						success = false;
						reason = 1;
						return;
					}
					monitor.subTask(JCPlugin.getString("wizards.license.card.verifying"));
					CardManager cm;
					try {
						// Any failure to create or select the card manager is reported as reason
						// 3.
						cm = new CardManager(card, CardManager.daid);
						cm.select();
					} catch(Exception cme) {
						success = false;
						reason = 3;
						return;
					}
					try {
						// Both branches load key slots 1 to 3 with one key; they differ only in
						// the first OPKey argument and in the key bytes.
						if (sim) {
							cm.setKey(new OPKey(1, 1, 129, SIM_KEY));
							cm.setKey(new OPKey(1, 2, 129, SIM_KEY));
							cm.setKey(new OPKey(1, 3, 129, SIM_KEY));
						} else {
							cm.setKey(new OPKey(255, 1, 129, CM_KEY));
							cm.setKey(new OPKey(255, 2, 129, CM_KEY));
							cm.setKey(new OPKey(255, 3, 129, CM_KEY));
						}						
						// initializeUpdate must come before externalAuthenticate, since together
						// they open the authenticated session that getOSInfo then runs in.
						cm.initializeUpdate(0, 0, 0);
						cm.externalAuthenticate(0);						
						// The first word of the OS info must equal 0x4051; any other value is
						// folded into reason under the 0x20000 flag.
						if (cm.getOSInfo()[0] != 0x4051) {
							success = false;
							reason = 0x20000|cm.getOSInfo()[0];
							return;
						}						
						success = true;
					} catch (Exception e) {
						success = false;
						reason = 4;
					}
				} catch (Throwable e) {
					throw new InvocationTargetException(e);
				} finally {
					// The terminal is closed on every path, and close errors are ignored so they
					// cannot replace the result already set.
					if (term != null) try { term.close(); } catch(Exception e) {}
					monitor.done();
				}
			}

		}
		
		/**
		 * Page 1 of Card Verification wizard
		 */
		private static class CardPage extends WizardPage {
			private IPath path;
			private Combo cmbReaders;
			public CardPage(String pageName) {
				super(pageName);
				setTitle(JCPlugin.getString("wizards.license.card.page1.title"));
			}
			/**
			 * @see org.eclipse.jface.wizard.WizardPage#createControl(Composite)
			 */
			public void createControl(Composite parent) {
				// create the composite to hold the widgets
				Composite co = new Composite(parent, SWT.NULL);
				co.setLayout(new GridLayout(1, false));
				Label lbl = new Label(co, SWT.WRAP);
				lbl.setLayoutData(UIUtil.gridDataWidth(GridData.FILL_HORIZONTAL, 1, MAX_WIDTH_HINT));
				lbl.setText(JCPlugin.getString("wizards.license.card.page1.label"));
				cmbReaders = new Combo(co, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
				cmbReaders.setLayoutData(UIUtil.gridDataWidth(GridData.HORIZONTAL_ALIGN_FILL, 1, MAX_WIDTH_HINT));
				// Each reader name is added in the order the plugin returns it.
				String readers[] = JCPlugin.getPCSCReaders();
				if (readers.length>0)
					for (int i=0; i<readers.length; i++)
						cmbReaders.add(readers[i]);
				else {
					cmbReaders.add(JCPlugin.getString("wizards.license.card.page1.noreader"));
					// The placeholder entry is disabled, and the page is marked incomplete so
					// Finish cannot start a check.
					cmbReaders.setEnabled(false);
					
					setErrorMessage(JCPlugin.getString("wizards.license.card.page1.error"));
					setPageComplete(false);
				}
				// Selects the first entry, so the combo text is a real reader name whenever any
				// reader exists.
				cmbReaders.select(0);
				setControl(co);
			}
		}
	}

	/**
	 * Code verification wizard
	 */
	static class CodeVerifyWizard extends Wizard {
		private CodePage codePage;
		/**
		 * Persisted under CHNO_KEY, so the same challenge is shown every time the wizard opens
		 * until dropToken resets it.
		 */
		private String challenge;
		
		/**
		 * Constructor for CodeVerifyWizard.
		 */
		public CodeVerifyWizard() {
			super();
			codePage = new CodePage("code.page1");
			// The preference lookup yields an empty string when nothing is stored, so both null
			// and empty lead to a new challenge.
			challenge = JCPlugin.getInstance().getPluginPreferences().getString(CHNO_KEY);
			if (challenge == null || "".equals(challenge)) {
				challenge = genCh();
				JCPlugin.getInstance().getPluginPreferences().setValue(CHNO_KEY, challenge);
				// Saved at once, so closing the wizard without success keeps the same challenge
				// for the next attempt.
				JCPlugin.getInstance().savePluginPreferences();
			}
			setWindowTitle(WINDOW_TITLE);
			// Must be set before the page's createControl runs, which writes it into the read-only
			// field.
			codePage.challenge = challenge;
			addPage(codePage);
		}
		
		/**
		 * The same literal is reset by dropToken after any successful verification.
		 */
		private final static String CHNO_KEY = "com.ibm.bluez.jcop.eclipse.chno";
		
		/**
		 * Generate the random challenge number
		 */
		private String genCh() {
			// Produces three digits, a dash, three digits, a dash and four digits, for example
			// 482-019-3375, from a generator seeded with the current time.
			String s = "";
			Random rnd = new Random(System.currentTimeMillis());
			for (int i=0; i<3; i++)
				s += Integer.toString(rnd.nextInt(10));
			s += "-";
			for (int i=0; i<3; i++)
				s += Integer.toString(rnd.nextInt(10));
			s += "-";
			for (int i=0; i<4; i++)
				s += Integer.toString(rnd.nextInt(10));
			return s;
		}

		/**
		 * @see org.eclipse.jface.wizard.IWizard#performFinish()
		 */
		public boolean performFinish() {
			// pick up the code
			String cs = codePage.txtCode[0].getText();
			// Six fields hold 1 + 5×5 = 26 characters, which is exactly what the decoder reads;
			// Finish is enabled only when check sees every field full.
			for (int i=1; i<codePage.txtCode.length; i++)
				cs += codePage.txtCode[i].getText();
			// convert to bytes
			byte cbs[] = cs.toUpperCase().getBytes();
			// convert to bitstream
			boolean bits[] = new boolean[26*5];
			// Each of the 26 characters becomes a 5-bit value, which gives 130 bits.
			for (int i=0; i<26; i++) {
				// convert a digit into the number
				int t = cbs[i] & 0x00FF;
				// Digits map to 0 to 9 and letters to 10 upward; for example, 'K' (75) becomes 75
				// − 55 = 20.
				if (t < 'A')
					t -= '0';
				else
					t -= 'A' - 10;
				// Keeps only the low 5 bits, so values past 31 wrap; for example, 'W' gives 32,
				// which becomes 0.
				t &= 0x0000001F;
				// promote 5 bits
				bits[i*5+0+(4-0)] = (t&(1<<0)) != 0;
				bits[i*5+0+(4-1)] = (t&(1<<1)) != 0;
				bits[i*5+0+(4-2)] = (t&(1<<2)) != 0;
				bits[i*5+0+(4-3)] = (t&(1<<3)) != 0;
				bits[i*5+0+(4-4)] = (t&(1<<4)) != 0;
			}
			// convert to the bytes
			byte[] buf = new byte[16];
			// The first 128 bits are packed into 16 bytes with the earliest bit as the high bit;
			// the last 2 of the 130 bits are unused.
			for (int i=0; i<16; i++) {
				buf[i] = 0;
				// bits[i*8+7] sets 0x01 and bits[i*8] sets 0x80, so bits are read in order from
				// the high bit down to the low bit.
				if (bits[i*8+0+(7-0)])
					buf[i] |= (0x01);
				if (bits[i*8+0+(7-1)])
					buf[i] |= (0x02);
				if (bits[i*8+0+(7-2)])
					buf[i] |= (0x04);
				if (bits[i*8+0+(7-3)])
					buf[i] |= (0x08);
				if (bits[i*8+0+(7-4)])
					buf[i] |= (0x10);
				if (bits[i*8+0+(7-5)])
					buf[i] |= (0x20);
				if (bits[i*8+0+(7-6)])
					buf[i] |= (0x40);
				if (bits[i*8+0+(7-7)])
					buf[i] |= (0x80);
			}
			try {
				// HMAC key (placeholder)
				byte[] bbb = new byte[64];
				// An HmacMD5 key made from the 64-byte array above; the MAC result is 16 bytes,
				// the same length as buf.
				SecretKey sk = new SecretKeySpec(bbb, "HmacMD5");				
				Mac mac = Mac.getInstance("HmacMD5");
				mac.init(sk);
				// The MAC covers the challenge's bytes in the default charset, which are just
				// digits and dashes.
				byte[] b = mac.doFinal(challenge.getBytes());
	  			// Compares all 16 MAC bytes with the decoded code; the first mismatch throws, and
	  			// the catch below reports it.
	  			for (int i=0; i<b.length; i++)
	  				if (buf[i] != b[i])
	  					throw new Exception(JCPlugin.getString("wizards.license.code.errorInvalid"));
			} catch (Throwable e) {
	  			String msg = JCPlugin.getString("wizards.license.code.error");
	 			String m;
	 			// A NoClassDefFoundError has its message placed into a localized template; other
	 			// errors show their own message.
	 			if (e instanceof NoClassDefFoundError)
	  				m = MessageFormat.format(JCPlugin.getString("wizards.license.code.errorNoClass"), new String[] { e.getMessage() });
	  			else
	  				m = e.getMessage();
	  			if (m == null) m = JCPlugin.getString("ui.common.NoFurtherInfo");
	  			IStatus status = new Status(IStatus.ERROR, JCPlugin.getPluginId(), 0, m, e);
	  			ErrorDialog.openError(getShell(), WINDOW_TITLE, msg, status);
	  			// Returning false keeps the wizard open so the code can be corrected.
	  			return false;
			}
			// Reached only when all 16 bytes match.
			dropToken(getShell());
			return true;
		}

		/**
		 * Code entry page
		 */
		static class CodePage extends WizardPage {
			private String challenge;
			/**
			 * Package-visible so performFinish can read the six fields directly.
			 */
			Text[] txtCode;
			
			public CodePage(String pageName) {
				super(pageName);
				setTitle(JCPlugin.getString("wizards.license.code.page1.title"));
			}

			/**
			 * @see org.eclipse.jface.wizard.WizardPage#createControl(Composite)
			 */
			public void createControl(Composite parent) {
				// create the composite to hold the widgets
				Composite co = new Composite(parent, SWT.NULL);
				co.setLayout(new GridLayout(1, false));
				// Label
				Label lbl = new Label(co, SWT.WRAP);
				GridData gd = new GridData(GridData.FILL_BOTH);
				gd.widthHint = MAX_WIDTH_HINT;
				lbl.setLayoutData(gd);
				lbl.setText(JCPlugin.getString("wizards.license.code.page1.label"));
				// Spacer
				UIUtil.createVerticalSpacer(co, 1);
				// Challenge number
				lbl = new Label(co, SWT.NULL);
				lbl.setText(JCPlugin.getString("wizards.license.code.page1.chno"));
				// Read-only and NO_FOCUS, so the challenge is shown but cannot be changed.
				Text txt = new Text(co, SWT.SINGLE | SWT.READ_ONLY | SWT.NO_FOCUS);
				txt.setText(challenge);
				txt.setFont(JFaceResources.getHeaderFont());
				txt.setBackground(lbl.getBackground());
				// Spacer
				UIUtil.createVerticalSpacer(co, 1);
				// Code
				lbl = new Label(co, SWT.NULL);
				lbl.setText(JCPlugin.getString("wizards.license.code.page1.code"));
				Composite c2 = new Composite(co, SWT.NULL);
				c2.setLayout(new RowLayout(SWT.HORIZONTAL));
				// Recomputes completeness, then moves focus to the next field once the edited
				// field reaches its limit; the last field does not advance.
				ModifyListener ml = new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						check();
						for (int i=0; i<txtCode.length; i++)
							if (e.widget == txtCode[i])
								if (txtCode[i].getText().length() == txtCode[i].getTextLimit())
									if (i!=(txtCode.length-1))
										txtCode[i+1].setFocus();
					}
				};
				// Selects all text on focus so typing replaces it, and upper-cases on focus loss;
				// performFinish upper-cases again in any case.
				FocusListener fl = new FocusListener() {
					public void focusGained(FocusEvent e) {
						if (e.widget instanceof Text)
							((Text)e.widget).setSelection(0, ((Text)e.widget).getText().length());
					}
					public void focusLost(FocusEvent e) {
						if (e.widget instanceof Text) {
							String t1 = ((Text)e.widget).getText();
							String t2 = t1.toUpperCase();
							if (!t1.equals(t2))
								((Text)e.widget).setText(t2);
						}
					}					
				};
				// A 1-character field, then five 5-character fields separated by dash labels, 26
				// characters in total.
				txtCode = new Text[6];
				for (int i=0; i<txtCode.length; i++) { 
					if (i!=0)
						new Label(c2, SWT.NULL).setText("-");
					txtCode[i] = new Text(c2, SWT.SINGLE | SWT.BORDER);
					txtCode[i].setTextLimit((i==0) ? 1 : 5);
					// Row widths in pixels: 10 for the single-character field and 50 for the
					// others, with default height.
					txtCode[i].setLayoutData(new RowData((i==0) ? 10 : 50, -1));
					txtCode[i].addModifyListener(ml);
					txtCode[i].addFocusListener(fl);
				}
				// Check for completeness
				check();
				// We're done creating the page, so set it.
				setControl(co);
			}
			
			/**
			 * The page is complete only when every field holds exactly its limit of characters;
			 * the characters themselves are checked only in performFinish.
			 */
			final void check() {
				for (int i=0; i<txtCode.length; i++)
					if (txtCode[i].getText().length() != txtCode[i].getTextLimit()) {
						setPageComplete(false);
						return;
					}
				setPageComplete(true);
			}			
		}
	}

	/**
	 * Constructor for LicenseWizard.
	 */
	public LicenseWizard() {
		super();
		setWindowTitle(WINDOW_TITLE);
		// Add pages
		addPage(new WelcomePage("page1"));
		// The selection page comes second; the nested wizard chosen there is reached through its
		// node.
		addPage(new SelectionPage("page2"));
	}

	
	/**
	 * Stores the license token, clears the challenge number and reports success.
	 */
	private static void dropToken(Shell shell) {
		// Writes the same fixed literal token for every kind of verification.
		JCPlugin.getInstance().getPluginPreferences().setValue(TOKEN_KEY, "23cb832f9bc9c8bffe21d53e8f02e5bc");		
		// This literal equals CHNO_KEY, so the next code verification generates a fresh challenge.
		JCPlugin.getInstance().getPluginPreferences().setToDefault("com.ibm.bluez.jcop.eclipse.chno");
		// Both preference changes are saved before the success message appears.
		JCPlugin.getInstance().savePluginPreferences();
		MessageDialog.openInformation(shell, WINDOW_TITLE, JCPlugin.getString("wizards.license.success"));
	}
}
