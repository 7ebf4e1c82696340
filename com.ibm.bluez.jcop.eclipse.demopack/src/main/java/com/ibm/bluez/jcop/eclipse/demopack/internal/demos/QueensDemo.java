package com.ibm.bluez.jcop.eclipse.demopack.internal.demos;

import com.ibm.bluez.jcop.eclipse.demopack.AbstractDemo;
import com.ibm.bluez.jcop.eclipse.demopack.AppletConnection;
import com.ibm.bluez.jcop.eclipse.demopack.DemoException;
import com.ibm.bluez.jcop.eclipse.demopack.internal.DemoPack;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Eight queens demo.<br>
 * The solutions are computed on the smart card.
 * PC side only communicates (via {@link com.ibm.bluez.jcop.eclipse.demopack.AppletConnection}) with the smart card
 * and displays the solutions.
 */
public class QueensDemo extends AbstractDemo {
	
	/** Size of a board edge = number of queens to place. */
	private static final int N=8;
	
	/** Main container. */
	private Composite co;
	/** Checker board area. */
	private Canvas caBoard;
	/** Status label. */
	private Label lblStatus;
	
	/** Worker fetching the solutions. */ 
	SolutionRunner runner;
	/** Thread running the runner. */
	private Thread runnerThread;
	
	/** Current position of queens. */
	private byte[] solution = new byte[N];
	/** Buffer for queen positions (to be stable during drawing). */
	private byte[] solBuffer = new byte[N];
	/** Time when the first solution was found (for timing measurements). */
	private long startTime = 0;
	/** Best time to find all solutions (for timing measurements). */
	private long best = 10000000;
	
	/** Status message. */
	private String status = "";
	
	/** Gray color for board. */
	private Color colGray;
	/** White color for board. */
	private Color colWhite;
	/** Image for queen on gray field. */
	private Image imgQueen1;
	/** Image for queen on white field. */
	private Image imgQueen2;

	/** Connection to applet on smartcard. */
	private AppletConnection jcapp;

	/**
	 * Creates the controls of this demo and starts the worker thread.
	 * @param monitor To report progress.
	 * @see AbstractDemo#createControls(Composite, IProgressMonitor)
	 */
	@Override
	public void createControls(Composite parent, IProgressMonitor monitor) throws DemoException {
		// mark solution as invalid (= not initialized yet) 
		solution[0]= -1;
		
		// --- Layout ---
		co= new Composite(parent,SWT.NONE);
		co.setLayoutData(new GridData(GridData.FILL_BOTH));
		co.setLayout(new GridLayout(1,true));
		
		// canvas with board
		caBoard= new Canvas(co,SWT.NONE);
		
		// Set-up worker threads
		runner= new SolutionRunner();
		runnerThread= new Thread(runner);
		runnerThread.start();
		
		// --- Graphics Resources ---
		// Colors
		caBoard.setLayoutData(new GridData(GridData.FILL_BOTH));
		colGray= new Color(caBoard.getDisplay(),128,128,128);
		colWhite= new Color(caBoard.getDisplay(),255,255,255);
		// Images
		imgQueen1= DemoPack.getImageDescriptor("images", "queen1.gif").createImage();
		imgQueen2= DemoPack.getImageDescriptor("images", "queen2.gif").createImage();
		
		caBoard.addPaintListener(new PaintListener() {
			public void paintControl(final PaintEvent e) {
				drawCheckers(e.gc);
			}
		});
		
		/** Composite to hold buttons etc. */
		final Composite co2= new Composite(co,SWT.NONE);
		co2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		co2.setLayout(new GridLayout(3,false));

		final Button cmdNext= new Button(co2,SWT.NONE);
		cmdNext.setText("Next");
		cmdNext.setLayoutData(new GridData());
		cmdNext.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				synchronized (runner) { 
					runner.state= SolutionRunner.NEXT;
					runner.notifyAll();
				}
			}
		});
		
		final Button cmdAll= new Button(co2,SWT.NONE);
		cmdAll.setText("All");
		cmdAll.setLayoutData(new GridData());
		cmdAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				synchronized (runner) {
					// Toggles between ALL and OFF. Next is disabled while ALL runs, because a NEXT
					// request would be overwritten anyway.
					runner.state= runner.state==SolutionRunner.ALL ? SolutionRunner.OFF : SolutionRunner.ALL;
					cmdAll.setText(runner.state==SolutionRunner.ALL?"Stop":"All");
					co2.layout();
					cmdNext.setEnabled(runner.state!=SolutionRunner.ALL);
					// Wecke Runner, falls schlafend
					runner.notifyAll();
				}
			}
		});
		
		lblStatus= new Label(co2,SWT.NONE);
		lblStatus.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		jcapp= newAppletConnection(monitor);
		// With no connection the buttons are disabled, so the worker stays in wait() and never
		// calls jcapp.
		if (jcapp==null) {
			cmdAll.setEnabled(false);
			cmdNext.setEnabled(false);
		}
	}

	/** Draws the checker board with current queen positions. */
	private void drawCheckers(final GC gc) {
		Rectangle bounds= caBoard.getBounds();
		int w= Math.min(bounds.height,bounds.width);
		int ox= (bounds.width-w)/2;
		int oy= (bounds.height-w)/2;
		// Cell size is taken from the shorter edge, and the board is centred. For example, a
		// 500x300 canvas gives w=37 with ox=100 and oy=0. The leftover pixels from the division
		// stay unused.
		w/=N;
		
		gc.setBackground(colGray);
		gc.fillRectangle(ox,oy,w*N,w*N);

		gc.setBackground(colWhite);
		for (int y= 0; y<N; y++) {
			for (int x= (y%2); x<N; x+=2) {
				gc.fillRectangle(ox+w*x,oy+w*y,w,w);
			}
		}
		// Copies the positions under the same lock the worker uses while writing them. The loop
		// below then never draws a half-updated board.
		synchronized (solution) {
			System.arraycopy(solution,0,solBuffer,0,solution.length);
			lblStatus.setText(status);
		}
		// createControls sets the first entry to -1, so an empty board is drawn until the card
		// returns a first solution.
		if (solBuffer[0]==-1) return; // no solution yet
		
		for (int y= 0; y<N; y++) {
			// choose appropriate image
			Image img= (y+solBuffer[y])%2==0 ? imgQueen2 : imgQueen1;
			gc.drawImage(img,0,0,img.getBounds().width,img.getBounds().height,
					ox+w*solBuffer[y],oy+w*y,w,w);
		}
	}
	
	/** Class for the worker thread that fetches new solutions from the card and updates the display. */
	class SolutionRunner implements Runnable {
		private static final int OFF= 0;
		private static final int NEXT= 1;
		private static final int ALL= 2;
		private static final int EXIT=99;
		/** Current mode of the runner. */
		int state= OFF;
		/** Thread process executing all state changes and computations. */
		public void run() {
			while (true) {
				synchronized (this) {
					// Waits only while OFF. In ALL mode the loop keeps calling getNext() with the
					// monitor held, so button handlers block until a card exchange finishes.
					if (state==OFF) try {
						wait();
					} catch (final InterruptedException e) {
						// An interrupt from dispose() sets EXIT first. Any other interrupt drops
						// through and acts on the current state.
						if (state==EXIT) return;
					}
					switch (state) {
						case EXIT: return;
						case NEXT:
							// Resets to OFF before falling through to the ALL case, so one press
							// of Next fetches exactly one solution. This works only because there
							// is no break here.
							state= OFF; // to execute only one single step
						case ALL:
							getNext();
					}
				}
			}
		}
		
		/** Find and display new position. */
		private void getNext() {
			final Runnable refresher= new Runnable() {
				public void run() {
					// The runnable may run after dispose(), so a disposed canvas must not be
					// redrawn.
					if (caBoard.isDisposed()) return;
						caBoard.redraw();
				}
			};
			
			final Display display=caBoard.getDisplay();
			byte[] b= null;
			try {
				// Asks the card for the next solution and expects at least 9 bytes: 0..7 hold the
				// queen column for each row, byte 8 holds the solution number, where 0 means no
				// new solution.
				b= jcapp.send(0,0,176,0,0,0,null,0,9);
			} catch (final DemoException e) {
				// Queued, not waited for: this thread holds the runner lock the UI may be waiting for.
				display.asyncExec(new Runnable() {
					public void run() {
						openError(e.getMessage(),e.getStatus());
					}
				});
			}
			if (b==null) {
				// A failed or empty exchange ends the worker for good, since run() returns on
				// EXIT. The buttons then have no effect until the demo is created again.
				state= EXIT;
				return; // no answer from the card
			}
			
			if (b[8]!=0) {
				// found new solution
				// handle timing
				int answer=b[8];
				// Solution #1 starts the clock, so the elapsed time runs from the first solution
				// found.
				if (answer==1) {
					startTime= System.currentTimeMillis();  
				}
				long t=System.currentTimeMillis()-startTime;
				// Elapsed times over 1000 s restart the clock instead of being reported.
				if (t>1000000) {
					// Safety first
					t=0;
					startTime= System.currentTimeMillis();
				}
				// Solution 92 is the last one for N=8. Only a full run through all 92 updates the
				// best time.
				if (answer==92) {
					// got last solution
					if (best>t) best= t;
				}

				// get new solution (lock is necessary as best/status/solution all should be synchronized)
				synchronized (solution) {
					status= "Solution #" +
					(answer<10?"0":"") + answer +
					"; time " +
					t/1000 +
					" sec. (" +
					(best>100000?"------)":best+" ms)");
					
					// Only the first N bytes are board data. Byte 8 is the counter and is not
					// copied.
					System.arraycopy(b,0,solution,0,N);
						// Der eigene Thread holt sich eine Kopie der Daten
						// Synchronisation ist allen Beteiligten wichtig!
				}
				// tell other thread to update display
				display.asyncExec(refresher);
			}
		}
	}
	
	/**
	 * Stops the worker threads and releases the graphic resources held by this demo.
	 * @see com.ibm.bluez.jcop.eclipse.demopack.AbstractDemo#dispose()
	 */
	@Override
	public void dispose() {
		// stop the procedure
		int remainingTries=10;
		Exception ex= null;
		// Sets EXIT and interrupts the worker up to 10 times, 200 ms apart. A card exchange in
		// progress cannot be interrupted this way.
		while (runnerThread.isAlive() && remainingTries>0) {
			// try to stop solution
			try {
				runner.state= SolutionRunner.EXIT;
				runnerThread.interrupt();
				Thread.sleep(200); // go out of run queue
			} catch (final Exception e) {
				ex= e;
			}
			remainingTries--;
		}
		if (runnerThread.isAlive()) {
			// could not terminate thread
			DemoPack.log(new CoreException(DemoPack.newStatus("Could not terminate thread.",ex)));
		}
		// The connection keeps its terminal open until here; the next demo opens its own.
		if (jcapp!=null) jcapp.getTerminal().close();
		// release widgets
		co.dispose();
		// release resources 
		colGray.dispose();
		colWhite.dispose();
		imgQueen1.dispose();
		imgQueen2.dispose();
	}
}
