/*
 * Abstract base for card targets driven over JDWP: subclasses build their configuration tabs and
 * start the card VM, and this class handles the debugger side. contributeTabs records the parent
 * dialog, lets the subclass add its tabs, then asks the dialog to refresh status from this
 * provider. runLaunch, in debug mode only, picks a free local port, prepares the JDI socket-attach
 * connector for it, has the subclass start the VM on that port and then attaches with retries. It
 * registers the resulting debug target with the plug-in's VM manager. In other modes the VM is
 * simply started with port -1.
 */
package com.ibm.bluez.jcop.eclipse.targetpack;

import com.ibm.bluez.jcop.eclipse.AbstractCardTarget;
import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.IParentDialog;
import com.ibm.bluez.jcop.eclipse.IStatusProvider;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.targetpack.internal.TargetPack;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.swt.widgets.TabFolder;

/**
 * The base class for all targets that are controlled via JDWP
 * (Java Debug Wire Protocol).
 */
public abstract class AbstractJDWPTarget extends AbstractCardTarget
   implements IStatusProvider  
{
   private IParentDialog  parentDialog;
   
   /**
    * The dialog is stored before the subclass builds its tabs, so tab code can already reach it
    * through getParentDialog. Status is refreshed only once all tabs exist.
    */
   public final void contributeTabs(TabFolder parent, IParentDialog wizard)
   {
      parentDialog = wizard;
      contributeTabs(parent);
      parentDialog.updateStatus(this);
   }
   
   protected abstract void contributeTabs(TabFolder parent);
   
   /**
    * Returns null until contributeTabs has run.
    */
   public final IParentDialog getParentDialog()
   {
      return parentDialog;
   }
   
   /**
    * The configuration is ignored; every JDWP target reports "Remote".
    */
   public String getTerminal(IConfiguration configuration)
   {
      return "Remote";
   }
   
   public final void runLaunch(ILaunchConfiguration configuration,
                               String mode, ILaunch launch, 
                               IProgressMonitor monitor)
   throws CoreException
   {
      // These keep their defaults outside debug mode, so startVM then receives port -1 and no
      // attach happens.
      int port = -1;
      AttachingConnector connector = null;
      Map map = null;
      if (mode.equals(ILaunchManager.DEBUG_MODE)) {
         // Searches ports 5000 to 15000 on the local host; -1 means none is free, which aborts the
         // launch before any VM is started.
         port = SocketUtil.findUnusedLocalPort("", 5000, 15000);
         if (port==-1) {
            throw new CoreException(new Status(IStatus.ERROR, getName(), 0, 
               TargetPack.getString("target.noFreeSocketFound"), null)); 
         }
         connector=getConnector();
         if (connector==null) {
            throw new CoreException(new Status(IStatus.ERROR, getName(), 0, 
               TargetPack.getString("target.noConnectorFound"), null)); 
         }
         // specifyArguments fills the port and timeout into this argument map, which attach later
         // reads.
         map=connector.defaultArguments();
         specifyArguments(map, port);
      }
      
      // The VM must be started first, because the debugger attaches to the port that the VM opens.
      IProcess process = startVM(mode, port, launch, configuration, monitor);
      
      if (mode.equals(ILaunchManager.DEBUG_MODE)) {
         // Attach to the VM
         int retry = 5;
         while (retry > 0) {
            try {
               VirtualMachine vm = connector.attach(map);
               // The final two flags let the user terminate the target but not disconnect from it.
               IDebugTarget dt = JDIDebugModel.newDebugTarget(
                  launch, vm, TargetPack.getString("target.name"), process, true, false);
               JCPlugin.getInstance().getVMManager().setVM(vm, dt);
               // Setting retry to 0 ends the loop after a successful attach.
               retry = 0;
            }
            catch(IOException e) {
               if (--retry <= 0) {
                  if (process!=null) process.terminate();
                  throw new CoreException(new Status(IStatus.ERROR, getName(), 0, 
                     TargetPack.getString("target.connectionError"), e)); 
               }
               // The VM opens its port a moment after it is started: wait before trying again.
               try { Thread.sleep(1000); } catch (InterruptedException ie) {}
            }
            catch(IllegalConnectorArgumentsException e) {
               // Bad connector arguments would fail the same way on every attempt, so there is no
               // retry; the started process is terminated so that it is not left running.
               if (process!=null) process.terminate();
               throw new CoreException(new Status(IStatus.ERROR, getName(), 0, 
                  TargetPack.getString("target.connectionError"), e)); 
            }
         }
      }
   }

   /**
    * Start the card.
    * @param mode The launch mode.
    * @param port The JDWP port using which the debugger should attach.
    * @param launch The ILaunch instance.
    * @param config The ILaunchConfiguration instance.
    * @param monitor A progress monitor.
    * @return An IProcess instance.
    * @throws CoreException If an error occurs while starting the VM.
    */
   protected abstract IProcess startVM(String mode, int port, ILaunch launch,
                                   ILaunchConfiguration config, 
                                   IProgressMonitor monitor)
      throws CoreException;
   
   /**
    * Scans the JDI attaching connectors for the standard socket-attach connector by name and
    * returns null if none is registered. runLaunch treats null as a launch error.
    */
   private static AttachingConnector getConnector()
   {
      final List connectors =
         Bootstrap.virtualMachineManager().attachingConnectors();
      for (int i=0; i<connectors.size(); i++) {
         AttachingConnector c = (AttachingConnector)connectors.get(i);
         if ("com.sun.jdi.SocketAttach".equals(c.name())) return c;
      } 
      return null;
   }
   
   /**
    * The "port" argument is cast and set without a null check, so the connector must provide it.
    * "timeout" is optional and, when present, takes the JDT launching preference for connect
    * timeout.
    */
   private static void specifyArguments(Map map, int portNumber)
   {
      Connector.IntegerArgument port =
         (Connector.IntegerArgument)map.get("port");
      port.setValue(portNumber);
        
      Connector.IntegerArgument timeoutArg =
         (Connector.IntegerArgument)map.get("timeout");
      if (timeoutArg != null) {
         final int ntimeout = JavaRuntime.getPreferences().
            getInt(JavaRuntime.PREF_CONNECT_TIMEOUT);
         timeoutArg.setValue(ntimeout);
      }     
   }
   
   /**
    * Subclasses supply the status that contributeTabs hands to the parent dialog through this
    * provider.
    */
   public abstract IStatus getStatus();
}
