/*
 * Lets the user click up to 20 points onto a canvas, sends their pairwise distance matrix to a
 * card applet, then repeatedly asks the applet for tours, drawing each one and keeping the
 * shortest. The SWT thread builds the controls and handles clicks and buttons. A background
 * SolutionRunner thread sleeps until Solve sets it RUNNING, polls the applet until it reports no
 * more tours, then publishes the best tour and returns to OFF. Both threads share cities,
 * currentN, solution and status: solution's monitor guards solution and status, and the runner's
 * monitor guards its state. dispose stops the runner before closing the terminal and releasing
 * widgets and colors.
 */
package com.ibm.bluez.jcop.eclipse.demopack.internal.demos;

import com.ibm.bluez.jcop.eclipse.demopack.AbstractDemo;
import com.ibm.bluez.jcop.eclipse.demopack.AppletConnection;
import com.ibm.bluez.jcop.eclipse.demopack.DemoException;
import com.ibm.bluez.jcop.eclipse.demopack.internal.DemoPack;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class TSPDemo extends AbstractDemo {
	
	// command definitions
	private static final byte
		CLA_TSP = (byte)0x00,
		INS_DIAG1	    = (byte)0x00,
		INS_DIAG2	    = (byte)0x02,
		INS_RESET	    = (byte)0x10,
		INS_LOAD		= (byte)0x12,
		INS_GETSOLUTION = (byte)0x20;
	/**
	 * The matrix is sent in chunks of at most this many bytes; for example, 20 cities give 400
	 * bytes, sent as 13 full packets and one of 10.
	 */
	private static final int PACKET_SIZE = 30;

	private static final int
		MAX = 20;

	/**
	 * Point objects stay in place across resets and are overwritten, so only the first currentN
	 * entries are meaningful.
	 */
	Point[] cities = new Point[MAX];
	/**
	 * A first entry of -1 means there is no tour to draw; drawMap and the click handler both test
	 * it.
	 */
	int[] solution = new int[MAX];
	private int[] solBuffer = new int[MAX];
	/**
	 * Holds the best tour found by getNext; DONE copies it into solution for the final drawing.
	 */
	private int[] solShortest = new int[MAX];	
	
	String status = "Click on map to create cities...";
	int currentN = 0;
	
    private Composite co;   
    Canvas caMap;
    Button cmdReset;
    private Label lblStatus;
    
    SolutionRunner runner;
    private Thread runnerThread;
    
	private Color colBlack;
	private Color colBlue;
	private Color colRed;
	private Color colWhite;
	
    private AppletConnection jcapp;

    protected void createControls(Composite parent, IProgressMonitor monitor) throws DemoException {
    	
    	solution[0] = -1;
    	
        co = new Composite(parent, SWT.NONE);
        co.setLayoutData(new GridData(GridData.FILL_BOTH));
        co.setLayout(new GridLayout(1, true));
         
        
        caMap = new Canvas(co, SWT.NONE);
        // The runner's constructor reads caMap's display, so the canvas must exist before it.
        runner = new SolutionRunner();
        runnerThread = new Thread(runner);
        runnerThread.start();

        
        caMap.setLayoutData(new GridData(GridData.FILL_BOTH));
    	colBlack = new Color(caMap.getDisplay(), 0,0,0);
    	colBlue = new Color(caMap.getDisplay(), 0,0,255);
    	colRed = new Color(caMap.getDisplay(), 255,0,0);
    	colWhite = new Color(caMap.getDisplay(),255,255,255);
        caMap.setBackground(colWhite);
        caMap.addPaintListener(new PaintListener() {

    		public void paintControl(PaintEvent e) {
    			drawMap(e.gc);					
    		}
        	
        });
        
        Composite co2 = new Composite(co, SWT.NONE);
        co2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        co2.setLayout(new GridLayout(3, false));
        
        final Button cmdSolve = new Button(co2, SWT.NONE);
        cmdReset = new Button(co2, SWT.NONE);
        
        cmdSolve.setText("Solve");
        cmdSolve.setEnabled(false);
        cmdSolve.setLayoutData(new GridData());
        cmdSolve.addSelectionListener(new SelectionAdapter() {

			// Both buttons are disabled so the cities cannot change during a run. The matrix is
			// loaded while holding the runner lock, so the runner cannot start polling before
			// loading ends. On a load failure the state becomes EXIT, which ends the runner
			// thread, while notifyAll wakes it from wait in either case.
			public void widgetSelected(SelectionEvent e) {
				cmdSolve.setEnabled(false);
				cmdReset.setEnabled(false);
				synchronized (runner) {
					runner.shortest = 11111111;
					if (!runner.load(cities, currentN)) {
						runner.state = SolutionRunner.EXIT;
					}else {
						runner.state = SolutionRunner.RUNNING;
					}
					runner.notifyAll();
				}												
			}     		
        });
        
        cmdReset.setText("Reset");
        cmdReset.setLayoutData(new GridData());
        cmdReset.addSelectionListener(new SelectionAdapter() {
			// Setting OFF makes the runner stop polling after its current step and wait again; the
			// status and the -1 marker change under solution's lock so drawMap sees them together.
			public void widgetSelected(SelectionEvent e) {
				synchronized (runner) {
					runner.state = SolutionRunner.OFF;
					currentN = 0;
					synchronized (solution) {
						solution[0] = -1;
						status = "Click on map to create cities...";
					}
					runner.notifyAll();
				}
				cmdSolve.setEnabled(false);
				caMap.redraw();
			}
		});
        
        lblStatus = new Label(co2, SWT.NONE);
        lblStatus.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                 
        caMap.addMouseListener(new MouseAdapter() {

        	public void mouseUp(MouseEvent e) {
    			// Clicks are accepted only while the runner is idle, below MAX and before a tour
    			// exists; anything else beeps.
    			if (runner.state == SolutionRunner.OFF &&
    				currentN < MAX && solution[0] == -1) {            				
    				if (cities[currentN] == null)
    					cities[currentN] = new Point(0,0);
    				cities[currentN].x = e.x;
    				cities[currentN].y = e.y;
    				currentN++;
    				status = currentN + " cities created (Max. " + MAX + ").";
    				// Solve is enabled only from the fifth city on.
    				if (currentN > 4) {
    					cmdSolve.setEnabled(true);
    					status += " Click \"Solve\" to start.";
    				}else {
    					cmdSolve.setEnabled(false);
    				}
    				caMap.redraw();
    			}else
    				caMap.getDisplay().beep();				
			}       	
        });
                 
        jcapp = newAppletConnection(monitor);
        
    }

	public void dispose() {
		Exception ex = null;
		// Makes up to 10 attempts 200 ms apart; the interrupt wakes wait() in run, which returns
		// once it sees EXIT, and the last exception is kept for the log.
		for (int remainingTries = 10 ; runnerThread.isAlive() && remainingTries > 0 ; remainingTries--) {
			try {
				runner.state = SolutionRunner.EXIT;
				runnerThread.interrupt();
				Thread.sleep(200);
			} catch (Exception e) {
				ex = e;
			} 	
		}
		if (runnerThread.isAlive())
			DemoPack.log(new CoreException(DemoPack.newStatus("Could not terminate thread.", ex)));
		// The connection keeps its terminal open until here; the next demo opens its own.
		if (jcapp != null) jcapp.getTerminal().close();
		co.dispose();
		colBlack.dispose();
		colBlue.dispose();
		colRed.dispose();
		colWhite.dispose();
	}
	
	private void drawMap(GC gc) {
		synchronized (solution) {
			lblStatus.setText(status);
			// copy solution array to buffer to avoid synchronization problems
			// in the model
			System.arraycopy(solution, 0, solBuffer, 0, currentN);
		}
		if (currentN > 0) {
			if (solBuffer[0] != -1) {
				gc.setForeground(colBlue);			
				// Starting from the last city makes the first segment close the tour back to its
				// start.
				Point p1 = cities[solBuffer[currentN-1]];
				for (int i = 0 ; i < currentN ; i++) {
					Point p2 = cities[solBuffer[i]];
					gc.drawLine(p1.x, p1.y, p2.x, p2.y);
					p1 = p2;
				}
			}
			
			// The first city gets a red square with a white cross and a label; the others are
			// plain black squares.
			gc.setBackground(colRed);
			gc.fillRectangle(cities[0].x-5, cities[0].y-5, 10, 10);
			gc.setBackground(colWhite);
			gc.fillRectangle(cities[0].x-3, cities[0].y-1, 6,2);
			gc.fillRectangle(cities[0].x-1, cities[0].y-3, 2,6);
			
			gc.setForeground(colBlack);
			gc.drawString("Zurich", cities[0].x+6, cities[0].y-gc.getFontMetrics().getHeight()/2);
			gc.setBackground(colBlack);
			
			for (int i = 1 ; i < currentN ; i++)
				gc.fillRectangle(cities[i].x-3, cities[i].y-3, 6,6);
		}
		
	}
	
    class SolutionRunner implements Runnable {
        
    	private static final int
    		OFF = 0,
    		RUNNING = 1,
    		DONE = 2,
    		EXIT = 99;
    	
    	SolutionRunner() {
        	display = caMap.getDisplay();    		
    	}
    	    	
		int state = OFF;
    	int shortest = 11111111;
    	
		/**
		 * Each step runs while holding the runner monitor, so a button handler's synchronized
		 * block waits until the current card call ends. After wait returns, the switch acts on
		 * whatever state the waking thread set; an interrupt that leaves the state OFF just falls
		 * to default and loops back to wait.
		 */
		public void run() {

			while (true) {
				synchronized (this) {
					if (state == OFF) {
		    			try {											
							wait();
						} catch (InterruptedException e) {
							if (state == EXIT) return;
						}							
					}
				
					try {																		
		    			switch (state) {
		    				
		    			// gets the solution from the card
		    			case RUNNING:
		        			getNext();
		        		break;
		        		
		        		// copies the solution to the model, redraws the graph
		    			case DONE:
		    				// Copying the best tour, not the last one polled, makes the final
		    				// drawing show the shortest.
		    				synchronized (solution) {
		    					status = "Done. Shortest path: " + shortest;
		    					System.arraycopy(solShortest, 0, solution, 0, currentN);
		    				}
		    				display.asyncExec(new Runnable() {
		    					public void run() {
				    				cmdReset.setEnabled(true);
				    				refresher.run();
				    			}
		    				});
		    				// Back to OFF so the next loop waits, and clicks become possible again
		    				// after Reset.
		    				state = OFF;			    				
		    			break;
		        		
		        		// check if the state has been set to EXIT by another thread
		        		// if so, break out of the main while loop
		    			default:
		    				if (state == EXIT) 
		    					return;				    				
						}					
					}finally {
						// Also catches EXIT set inside getNext after a failed send, ending the
						// thread.
						if (state == EXIT) return;
					}
				}
			}
		}
    	
    	private Runnable refresher = new Runnable() {
    		public void run() {
    			// Checked because the queued redraw can run after the canvas was disposed.
    			if (caMap.isDisposed()) return;
	    		caMap.redraw();
    		}    		
    	};
        private Display display;


    	// gets the next solution from the applet
        private void getNext() {
        	byte[] b = null;
        	try {
        		// send the getnext command to the applet
				b = jcapp.send(
            			CLA_TSP, 0, INS_GETSOLUTION, 0, 0, 0, null, 0, 0
            	);
			} catch (final DemoException e) {
				// Queued, not waited for: this thread holds the runner lock the UI may be waiting for.
				display.asyncExec(new Runnable() {
					public void run() {
						openError(e.getMessage(), e.getStatus());
					}
				});
			} 
			// A failed send leaves b null, which ends the runner thread. Any error is shown by the
			// UI thread.
			if (b == null) {
				state = EXIT;
				return;
			}
			// check if no more solutions are available
			if (b[0] == 0) {
				state = DONE;				
			}else {
				// Big-endian unsigned length; for example, bytes 0x01 and 0x2C give 256 + 44 =
				// 300.
				int len = ((b[1]&255) << 8) | (b[2]&255);
				synchronized (solution) {
					for (int i = 0 ; i < currentN ; i++)
						solution[i] = b[i+3];
					// shortest starts at 11111111, so the first tour of a run always becomes the
					// shortest.
					if (len < shortest) {
						shortest = len;
						System.arraycopy(solution, 0, solShortest, 0, currentN);
					}		        						
					status = "Current Length: " + len + " (shortest so far: " +
						shortest + ")";
				}
				display.asyncExec(refresher);
			}
        }        

        /**
         * Passes n with the reset command, then streams the row-major matrix in packets. It is
         * called from the Solve handler on the UI thread, where SWT's syncExec runs the error
         * dialog directly. It returns false on the first failed send.
         */
        final boolean load(Point[] points, int n) {
        	int[] X = new int[n], Y = new int[n];
			int alreadySent, toSendLen;
			for (int i = 0 ; i < n ; i++) {
				X[i] = points[i].x;
				Y[i] = points[i].y;
			}
			try {
	        	jcapp.send(
		    			CLA_TSP, 0, INS_RESET, n, 0, 0, null, 0, 0
		    	);				
	        	byte[] toLoad = compute_matrix(X, Y, n);	
	        	byte[] toSend;	        	
	        	alreadySent = 0;
	        	// The do-while sends at least one packet; five or more cities give at least 25
	        	// bytes.
	        	do {
		        	toSendLen = 
		        		(toLoad.length-alreadySent) > PACKET_SIZE ? 
		        		PACKET_SIZE : (toLoad.length-alreadySent);
		        	toSend = new byte[toSendLen];
		        	
		        	System.arraycopy(toLoad, alreadySent, toSend, 0, toSendLen);
		        	jcapp.send(
			    			CLA_TSP, 0, INS_LOAD, 0, 0, toSend.length, toSend, 
			    			0, 0
			    		);
		        	alreadySent += toSendLen;	        		
	        	}while ((toLoad.length-alreadySent) > 0);					
			} catch (final DemoException e) {
				display.syncExec(new Runnable() {
					public void run() {
						openError(e.getMessage(), e.getStatus());
					}
				});
				return false;
			} 			
			return true;
        }
        
        /**
         * Builds the Euclidean distance between every pair of cities as n*n bytes, row by row.
         * When the longest distance exceeds 255, all distances are scaled down to fit a byte; for
         * example, a maximum of 510 gives scale 0.5, so 300 becomes 150.
         */
        byte[] compute_matrix(int[] X, int[] Y, int n) {
			float m[][]    = new float[n][n];
			byte mb[]   = new byte[n*n];
			float min    = 10000000;
			float max    = 0;
			float scale;
			int k=0;

			// create matrix and get minimum / maximum distance
			for (int i=0; i<n; i++) {
				for (int j=0; j<n; j++) {
					m[i][j]= (float)
						Math.sqrt(
							(X[i]-X[j]) * (X[i]-X[j]) 
						+	(Y[i]-Y[j]) * (Y[i]-Y[j])
						);
					if (m[i][j] < min) min = m[i][j];
					else if (m[i][j] > max) max = m[i][j];
				}
			}

			// compute the scaling factor to keep the largest distance
			// below 255 (one byte)
			scale= max > 255 ? (255 / max) : 1;

			// copy the scaled distances into the byte array
			for (int i=0; i<n; i++)
				for (int j=0; j<n; j++) { 
					// Truncates to an int within 0..255; the byte cast stores values above 127 as
					// negatives, so 200 becomes -56.
					mb[k] = (byte)(((int)(m[i][j] * scale)) & 255);
					// Zero distances, such as the diagonal or two clicks on one spot, are sent as
					// 1.
					if (mb[k] ==0) mb[k] = 1;
					k++;
				}
			return mb;
        }    	
	 }
}
