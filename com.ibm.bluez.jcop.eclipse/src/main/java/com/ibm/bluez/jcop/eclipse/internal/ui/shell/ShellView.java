/*
 * Runs a command shell inside an Eclipse view, with a read-only output area above a single-line
 * command field. Typed or externally requested commands go through int_execute into cmdQueue,
 * which is guarded by this view's monitor. A background Executor thread takes them one at a time,
 * echoes each with the prompt, runs it through JCShell.lineInput and updates the prompt label.
 * Shell output returns through ShellWriter, which splits it into lines and posts Appender
 * runnables to the UI thread. The command field stays disabled while commands are pending and is
 * re-enabled by finishCmd once the queue drains; dispose stops the thread with a non-string
 * sentinel.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.shell;

import com.ibm.bluez.jcop.eclipse.internal.IMiniSaveParticipant;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.TextUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.ColorManager;
import com.ibm.jc.tools.JCShell;
import com.ibm.jc.tools.JCShell.ShellListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.FindReplaceAction;

public class ShellView extends ViewPart implements IFindReplaceTarget {

  	public static final String VIEW_ID = "com.ibm.bluez.jcop.eclipse.views.shell";
  	
	private static final String PREFERENCE_FONT= "org.eclipse.jface.textfont";
	/**
	 * Carriage-return key code, which is what SWT reports for the Enter key.
	 */
	private static final int KEYCODE_ENTER = 13;
	
	StyledText txtShell;
	Text txtCmdLine;
	
	private Composite comParent;
	private Label lblPrompt;
	private Display display;
    private ColorManager cman;
    private Color fg;
    private IMiniSaveParticipant saveParticipant;
    /**
     * Filled on the UI thread by addNew and drained by the Executor thread through getNext, both
     * synchronized on this view; it holds String commands until dispose appends a Boolean
     * sentinel.
     */
    private ArrayList cmdQueue = new ArrayList(3);
    /**
     * The file name is resolved under the plugin's state location by CommandHistory.getFile.
     */
    private CommandHistory history = new CommandHistory(".jcsh_history");
    private Executor jce;
    private Font fFont;
    
	/**
	 * The participant writes the history on each workspace save as well as on dispose; dispose
	 * also unregisters it.
	 */
	public ShellView() {
        saveParticipant = new IMiniSaveParticipant() {
            public void saving(ISaveContext context) throws CoreException {
                history.commitToFile();
            }
        };
        JCPlugin.getInstance().getMiniSaveParticipantManager().addMiniSaveParticipant(saveParticipant);
	}

	public void createPartControl(Composite parent) {
 		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 1;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		parent.setLayout(gl);
		
  		comParent = parent;
   		// Read-only, so text only arrives through jcappend; it spans both grid columns above the
   		// prompt label and the command field.
   		txtShell = new StyledText(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
   		GridData gd = new GridData();
  		gd.grabExcessVerticalSpace = true;
  		gd.grabExcessHorizontalSpace = true;
  		gd.horizontalAlignment = GridData.FILL;
  		gd.verticalAlignment = GridData.FILL;
  		gd.horizontalSpan = 2;
  		txtShell.setLayoutData(gd);
  		
  		lblPrompt = new Label(parent, SWT.NONE);
  		lblPrompt.setText(JCShell.getPrompt());
		txtCmdLine = new Text(parent, SWT.FILL);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		txtCmdLine.setLayoutData(gd);
		// Kept in a field because worker threads use it for syncExec and asyncExec to reach the UI
		// thread.
		display = getViewSite().getShell().getDisplay();
		
		cman = new ColorManager(display);
		// Blue is the base colour, and jcappend adds a style range only for text in another
		// colour.
		fg = cman.getColor(0, 0, 255);
		txtShell.setForeground(fg);
		initFont(display);

		lblPrompt.setBackground(txtCmdLine.getBackground());
		
		// Enter is acted on when the key is released, while the arrow keys are handled on press.
		txtCmdLine.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {
				switch (e.keyCode) {
					case KEYCODE_ENTER:
						executeCmdLine();
						break;
				}
			}
			public void keyPressed(KeyEvent e) {
				String cmd = null;
				switch (e.keyCode) {
					case SWT.ARROW_UP:
						// prevCmd and nextCmd store the field's current text in the slot being
						// left, so edits survive navigation; a null result leaves the field
						// unchanged.
						cmd = history.prevCmd(txtCmdLine.getText());
						break;
					case SWT.ARROW_DOWN:
						cmd = history.nextCmd(txtCmdLine.getText());
						break;
					default:
						return;
				}
				if (cmd != null) {
					txtCmdLine.setText(cmd);
					txtCmdLine.setSelection(cmd.length());
				}
				if (SWT.getPlatform().equals("gtk")) {
					txtCmdLine.setFocus();
				}
			}
		});
		
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager man = bars.getToolBarManager();
		man.add(new UploadPkgsAction(this));
		man.add(new InstallAction(this));
		man.add(new Separator());
		man.add(new DeletePkgsAction(this));
		man.add(new DeleteAppletsAction(this));
		man.add(new Separator());
		man.add(new LoadKeysAction(this));
		man.add(new AuthenticateAction(this));
		man.add(new CardInfoAction(this));
		man.add(new Separator());
		man.add(new ClearAction(this));
		// Copy takes from the output area and paste goes into the command line, because the output
		// cannot be edited.
		bars.setGlobalActionHandler("copy", new Action() {
				public void run() {
					txtShell.copy();
				}
			});
		bars.setGlobalActionHandler("paste", new Action() {
				public void run() {
					txtCmdLine.paste();
				}
			});
		bars.setGlobalActionHandler("find", new FindReplaceAction(JCPlugin.getInstance().getResBundle(), null, this));
		getViewSite().getActionBars().updateActionBars();
	
		// If setup fails, the error is only logged and no Executor thread is started.
		try {
			setup();
		} catch (CoreException e) {
			JCPlugin.log(e);
		}
	}
	
	private void setup() throws CoreException {
		try {
			// All shell output is routed through a ShellWriter into this view.
			JCShell.initialize(new String[] {}, new PrintWriter(new ShellWriter(this)));
		} catch (Exception e) {
			throw new CoreException(new Status(Status.ERROR, JCPlugin.getPluginId(), 0, "Error initializing the JCOP Shell!", e));
		}
		// Event type 1 hides this view; syncExec runs the hide on the UI thread and blocks the
		// caller until it is done.
		JCShell.setShellListener(new ShellListener() {
			public void handleEvent(int type, Object message) {
				switch (type) {
				case 1:
					display.syncExec(new Runnable() {
							public void run() {
								getViewSite().getPage().hideView(ShellView.this);
							}
						});
					break;
				}
			}
		});
		try {
			JCShell.setClassLoader(new ShellPluginLoader());
		} catch (ClassNotFoundException e) {
			throw new CoreException(new Status(Status.ERROR, JCPlugin.getPluginId(), 0, "Error initializing the JCOP Shell!", e));
		}
		// The Executor shares cmdQueue with this view and is started last, after the shell has
		// been initialized.
		jce = new Executor(this, cmdQueue);
		jce.start();
	}

	protected void _clear() {
		txtShell.setText("");
	}

	/**
	 * May be called from any thread; syncExec blocks until the output area has been emptied on the
	 * UI thread.
	 */
	public void clear() {
		display.syncExec(new Runnable() {
				public void run() {
					_clear();
				}
			});
	}

	/**
	 * The field is cleared at once, but it stays disabled until finishCmd sees an empty queue.
	 */
	private void executeCmdLine() {
		int_execute(txtCmdLine.getText(), true);
		txtCmdLine.setText("");
	}

	/**
	 * Posts to the UI thread so int_execute always runs there, where it touches the command field
	 * and history; it does nothing once the view is disposed.
	 */
	public void execute(String cmd, boolean addToHistory) {
		if (txtCmdLine.isDisposed()) {
			return;
		}
		display.asyncExec(new ExternalExecutor(cmd, addToHistory));	
	}
	
	public void execute(String[] cmds) {
		if (txtCmdLine.isDisposed()) {
			return;
		}
		display.asyncExec(new ExternalExecutor(cmds));	
	}
	
	/**
	 * A "!prefix" line runs the newest history entry starting with that prefix. For example, "!up"
	 * with "upload a.cap" in the history runs "upload a.cap" and records it, but the "!up" line
	 * itself is not recorded. An unmatched prefix prints a red error instead. Any other line is
	 * optionally recorded, then the field is disabled and the command queued.
	 */
	protected void int_execute(String cmd, boolean addToHistory) {
		if (cmd.equals("")) {
			return;
		}
		if (cmd.charAt(0) == '!') {
			String bang = history.getBang(cmd.substring(1));
			if (bang != null) {
				int_execute(bang, true);
			} else {
				jcappend("jcsh: " + cmd + ": event not found!\n", 255, 0, 0);
			}
			return;
		}
		if (addToHistory) {
			history.newCmd(cmd);
		}
		txtCmdLine.setEnabled(false);
		addNew(new String[] { cmd }, cmdQueue);
	}
	
	/**
	 * Batches go straight to the queue and are never recorded in the history.
	 */
	protected void int_execute(String[] cmds) {
		txtCmdLine.setEnabled(false);
		addNew(cmds, cmdQueue);
	}
	
	protected void jcappend(String text, int r, int g, int b) {
		jcappend(text, r, g, b, false);
	}
	
	/**
	 * start is taken before the append so the style range covers exactly the new text. Output in
	 * blue (0,0,255) matches fg and gets no range, while the black command echo (0,0,0) and red
	 * errors do. The caret moves to the end and showSelection scrolls it into view; redraw forces
	 * an immediate repaint.
	 */
	private void jcappend(String text, int r, int g, int b, boolean redraw) {
		int start = txtShell.getCharCount();
		int length = text.length();
		
		txtShell.append(text);
		if ((fg.getRed() != r) || (fg.getGreen() != g) || (fg.getBlue() != b)) {
			txtShell.setStyleRange(new StyleRange(start, length, cman.getColor(r, g, b), null));
		}
		txtShell.setCaretOffset(start+length);
		txtShell.showSelection();
		if (redraw) {
			txtShell.redraw();
			display.update();
		}
	}
	
	public void setFocus() {
		txtCmdLine.setFocus();
	}

 	/**
 	 * Uses the text-font preference when it is set explicitly and its default otherwise. The Font
 	 * built here is owned by the view, and the previous one is disposed only after the new one is
 	 * applied. The JFaceResources fallback is shared, so fFont is left alone in that case.
 	 */
 	private void initFont(Device device) {
  		IPreferenceStore store= JFacePreferences.getPreferenceStore();
  		if (store != null) {
  			FontData data= null;
  			if (store.contains(PREFERENCE_FONT) && !store.isDefault(PREFERENCE_FONT)) {
   				data= PreferenceConverter.getFontData(store, PREFERENCE_FONT);
  			} else {
  	  			data= PreferenceConverter.getDefaultFontData(store, PREFERENCE_FONT);
  			}
  			if (data != null) {
  				Font font= new Font(device, data);
  				setFont(font);
  				if (fFont != null) {
  					fFont.dispose();
  				}
  				fFont= font;
  				return;
  			}
  		}
  		setFont(JFaceResources.getTextFont());  		
  	}
  	
  	/**
  	 * Blocks the Executor until an item exists. wait releases the monitor so addNew can proceed,
  	 * any exception just re-checks the loop, and items come out in FIFO order.
  	 */
  	private final synchronized Object getNext(ArrayList queue) {
  		while (queue.size() <= 0) {
  			try {
  				wait();
  			} catch (Exception e) {}
  		}
  		
  		return queue.remove(0);
  	}
	
	/**
	 * notifyAll wakes an Executor that is waiting in getNext.
	 */
	private final synchronized void addNew(String[] cmds, ArrayList queue) {
		for (int i = 0; i < cmds.length; i++) {
			queue.add(cmds[i]);
		}
		notifyAll();
	}
	
	/**
	 * Called by the Executor after each command, so a multi-command batch keeps the field disabled
	 * until its last command has run; syncExec makes the thread wait for the re-enable.
	 */
	private final void finishCmd(ArrayList queue) {
		// txtCmdLine might have been disposed on JCShell.exit()...
		if ((queue.size() == 0) && !txtCmdLine.isDisposed()) {
			display.syncExec(new Runnable() {
				public void run() {
					txtCmdLine.setEnabled(true);
					txtCmdLine.setFocus();
				}
			});
		}
	}

	private void setFont(Font font) {
  		txtShell.setFont(font);
  		lblPrompt.setFont(font);
  		txtCmdLine.setFont(font);
  	}
	
	/**
	 * The listener is cleared first so the shell cannot send a hide request to a disposed view.
	 * The history is then saved, and the sentinel is queued behind any pending commands.
	 */
	public void dispose() {
		JCShell.setShellListener(null);
		super.dispose();
		if (fFont != null) {
			fFont.dispose();
			fFont = null;
		}
		cman.dispose();
		history.commitToFile();
		JCPlugin.getInstance().getMiniSaveParticipantManager().removeMiniSaveParticipant(saveParticipant);
		synchronized (this) { // after the queued commands, a non-command ends the worker thread
			cmdQueue.add(Boolean.FALSE);
			notifyAll();
		}
	}
	
	/**
	 * cmds always ends with the slot for the line being edited, and idx is the slot currently
	 * shown; it starts as [""] with idx 0.
	 */
	private static class CommandHistory {
		private int idx;
		private ArrayList cmds = new ArrayList(10);
		private String outFile;
		
		public CommandHistory(String outFile) {
			cmds.add("");	// init
			idx = 0;
			this.outFile = outFile;
			initFromFile();
		}
		
		/**
		 * At the last slot with empty text, returns null. With non-empty text there, it first
		 * appends a fresh "" so the typed text is kept when stored into the slot being left.
		 */
		public synchronized String nextCmd(String currentCmd) {
			if (idx == cmds.size() - 1) {
				if ("".equals(currentCmd)) {
					return null;
				}
				cmds.add("");
			}
			cmds.set(idx, currentCmd);
			return (String) cmds.get(++idx);
		}
				
		/**
		 * Returns null at the oldest slot; otherwise it stores the current text and steps back
		 * one.
		 */
		public synchronized String prevCmd(String currentCmd) {
			if (idx == 0)
				return null;
			else {
				cmds.set(idx, currentCmd);
				return (String) cmds.get(--idx);
			}
		}
		
		/**
		 * Jumps to the last slot and lets nextCmd fill it. For example, ["a",""] with newCmd("b")
		 * stores "b" at index 1, appends "", and leaves idx at 2, giving ["a","b",""]. Duplicates
		 * are stored again.
		 */
		public synchronized String newCmd(String currentCmd) {
			idx = cmds.size() - 1;
			return nextCmd(currentCmd);
		}
		
		/**
		 * Scans from newest to oldest over a snapshot; an empty prefix matches the trailing empty
		 * slot, so a lone "!" runs nothing.
		 */
		public String getBang(String prefix) {
			Object[] entries = cmds.toArray();
			String entry;
			for (int i = 0; i < entries.length; i++) {
				entry = (String) entries[entries.length - i - 1];
				if (entry.length() >= prefix.length() &&
						prefix.equals(entry.substring(0, prefix.length())))
					return entry;
			}
			return null;
		}
		
		/**
		 * Replays each non-empty line through newCmd in file order, so the last line in the file
		 * becomes the newest entry.
		 */
		public synchronized void initFromFile() {
			File file = getFile(false);
			if (!file.exists()) {
				return;
			}
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line = "";
				while ((line = reader.readLine()) != null) {
					if (!"".equals(line)) {
						newCmd(line);
					}
				}
				reader.close();
			} catch (FileNotFoundException e) {
				JCPlugin.log(e);
			} catch (IOException e) {
				JCPlugin.log(e);
			}
		}
		
		public void commitToFile() {
			File file = getFile(true);
			try {
				FileOutputStream out = new FileOutputStream(file);
				// Writes the last 100 entries, meaning the newest ones. The trailing empty entry
				// produces a blank line that initFromFile skips.
				write(100, out);
				out.close();
			} catch (IOException e) {
				JCPlugin.log(e);
			}
		}
		
		/**
		 * The file is created only when create is true, which is the writing path.
		 */
		private File getFile(boolean create) {
			IPath pluginPath = JCPlugin.getInstance().getStateLocation();
			File file = pluginPath.append(outFile).toFile();
			if (create && !file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					JCPlugin.log(e);
				}
			}
			return file;
		}
		
		/**
		 * Writes at most maxDepth of the newest entries; with 150 entries and maxDepth 100,
		 * indices 50 to 149 are written. getBytes uses the platform's default encoding.
		 */
		private synchronized void write(int maxDepth, OutputStream out) {
			String[] entries = new String[cmds.size()];
			cmds.toArray(entries);
			try {
				for (int i = Math.max(0, entries.length - maxDepth); i < entries.length; i++) {
					out.write(entries[i].getBytes());
					out.write('\n');
				}
				out.flush();
			} catch (IOException e) {
				JCPlugin.log(e);
			}
		}
	}
	
	/**
	 * Collects characters until a newline and then posts the whole line to the UI thread in blue.
	 * flush also posts a partial line, adding a newline and forcing a redraw.
	 */
	static class ShellWriter extends Writer {
		StringBuffer line;
		final ShellView shellView;
		ShellWriter(ShellView shellView) {
			super();
			this.shellView = shellView;
			line = new StringBuffer();
		}
		ShellWriter(ShellView shellView, Object lock) {
			super(lock);
			this.shellView = shellView;
			line = new StringBuffer();
		}
		public void close() {}
		public void flush() {
			if (line.length() > 0) {
				if (line.charAt(line.length() - 1) != '\n') {
					line.append('\n');
				}
				if (!shellView.txtShell.isDisposed()) {
					shellView.display.asyncExec(shellView.new Appender(line.toString(), 0, 0, 255, true));
				}
				line.setLength(0);
			}
		}
		public void write(int c) {
			char[] ca = new char[1];
			ca[0] = (char) c;
			write(ca, 0, 1);
		}
		public void write(char[] cbuf, int off, int len) {		
			for (int i = off; i < off + len; i++) {
				line.append(cbuf[i]);
 				if (cbuf[i] == '\n') {
					if (!shellView.txtShell.isDisposed()) {
						shellView.display.asyncExec(shellView.new Appender(line.toString(), 0, 0, 255, false));
					}
					line.setLength(0);
				}
			}
		}
	}
	
	/**
	 * Runs on the UI thread; the parent is laid out again because the prompt's width may change.
	 */
	private class PromptSetter implements Runnable {
		private String s;
		
		PromptSetter(String newPrompt) {
			s = newPrompt;
		}
		
		public void run() {
			lblPrompt.setText(s);
			comParent.layout();
		}
	}
	/**
	 * The array constructor leaves addToHistory false, so a one-element array still takes the
	 * single-command path, with "!" expansion but without being recorded.
	 */
	private class ExternalExecutor implements Runnable {
		private String[] cmds;
		private boolean addToHistory;
		
		ExternalExecutor(String cmd, boolean addToHistory) {
			cmds = new String[] { cmd };
			this.addToHistory = addToHistory;
		}
		ExternalExecutor(String[] cmds) {
			this.cmds = cmds;
		}
		
		public void run() {
			if (cmds.length == 1) {
				int_execute(cmds[0], addToHistory);
			} else {
				int_execute(cmds);
			}
		}
	}
	private class Appender implements Runnable {
		private String s;
		private int r;
		private int g;
		private int b;
		private boolean redraw;
		
		Appender(String ns, int nr, int ng, int nb, boolean nredraw) {
			s = ns;
			r = nr;
			g = ng;
			b = nb;
			redraw = nredraw;
		}
		public void run() {
			jcappend(s, r, g, b, redraw);
		}
	}
    /**
     * The prompt is read once at construction and compared after every command, so the label is
     * touched only when the shell changes it.
     */
    private static class Executor extends Thread {
        private ArrayList q;
        private String prompt;
		final ShellView shellView;
        
        Executor(ShellView shellView, ArrayList queue) {
			this.shellView = shellView;
            prompt = JCShell.getPrompt();
            q = queue;
        }
        
        public void run() {
            String cmd = null;
            while (true) {
                try {
                    cmd = (String) shellView.getNext(q);
                } catch (ClassCastException e) {
                    // a non-command (queued by dispose) shuts the thread down
                    return;
                }
                // Have to check if txtShell was already disposed.
                if (!shellView.txtShell.isDisposed()) {
                    // The command is echoed in black behind the current prompt before it runs.
                    shellView.display.asyncExec(shellView.new Appender(prompt + ' ' + cmd + '\n', 0, 0, 0, false));
                }
                try {
                    JCShell.lineInput(cmd);
                } catch (Throwable e) {
                    JCPlugin.log(new CoreException(new Status(Status.WARNING, JCPlugin.getPluginId(), 0, "Exception caught from JCShell", e)));
                }
                String newPrompt = JCShell.getPrompt();
                if (!newPrompt.equals(prompt)) {
                    prompt = newPrompt;
                    if (!shellView.lblPrompt.isDisposed()) {
                        shellView.display.syncExec(shellView.new PromptSetter(prompt));
                    }
                }
                shellView.finishCmd(q);
            }
        }
    }
  	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.IFindReplaceTarget#canPerformFind()
	 */
	public boolean canPerformFind() {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.IFindReplaceTarget#findAndSelect(int, java.lang.String, boolean, boolean, boolean)
	 */
	public int findAndSelect(int offset, String findString,
			boolean searchForward, boolean caseSensitive, boolean wholeWord) {
		// TextUtil.find returns a match index or -1, and a match selects findString's length from
		// that index.
		int idx = TextUtil.find(txtShell.getText(), offset, findString, searchForward, caseSensitive, wholeWord);
		if (idx != -1) {
			txtShell.setSelection(idx, idx+findString.length());
			txtShell.showSelection();
		}
		return idx;		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.IFindReplaceTarget#getSelection()
	 */
	public Point getSelection() {
		return txtShell.getSelectionRange();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.IFindReplaceTarget#getSelectionText()
	 */
	public String getSelectionText() {
		return txtShell.getSelectionText();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.IFindReplaceTarget#isEditable()
	 */
	public boolean isEditable() {
		// The output area is read-only, so find/replace can search but never replace.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.IFindReplaceTarget#replaceSelection(java.lang.String)
	 */
	public void replaceSelection(String text) {
		// Not allowed
	}
}
