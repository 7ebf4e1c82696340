/*
 * Fixed string keys for launch configuration attributes, each under the plugin's lc namespace; the
 * suffix of each constant name records the value type, STRING or BOOLEAN, that the key holds.
 */
package com.ibm.bluez.jcop.eclipse;

/**
 * Launch configuration attribute ids.
 *
 */
public interface IConfigurationConstants {
    String LC_TARGET_ID_STRING                  = "com.ibm.bluez.jcop.eclipse.lc.target.id";
    String LC_TARGET_PROJECT_STRING             = "com.ibm.bluez.jcop.eclipse.lc.shell.project";
    String LC_SHELL_INIT_BOOLEAN                = "com.ibm.bluez.jcop.eclipse.lc.shell.initialize";
    String LC_SHELL_CLEAR_BOOLEAN               = "com.ibm.bluez.jcop.eclipse.lc.shell.clear";
    String LC_SHELL_VERBOSE_BOOLEAN             = "com.ibm.bluez.jcop.eclipse.lc.shell.verbose";
    /**
     * The block size is kept as a string value, not an int.
     */
    String LC_SHELL_BLOCK_SIZE_STRING           = "com.ibm.bluez.jcop.eclipse.lc.shell.blockSize";
    String LC_SHELL_MODE_TRACE_BOOLEAN          = "com.ibm.bluez.jcop.eclipse.lc.shell.mode.trace";
    String LC_SHELL_MODE_ECHO_BOOLEAN           = "com.ibm.bluez.jcop.eclipse.lc.shell.mode.echo";
    String LC_SHELL_MODE_VERBOSE_BOOLEAN        = "com.ibm.bluez.jcop.eclipse.lc.shell.mode.verbose";
    String LC_SHELL_MODE_DEBUG_BOOLEAN          = "com.ibm.bluez.jcop.eclipse.lc.shell.mode.debug";
    String LC_SHELL_MODE_CONTINUOUS_BOOLEAN     = "com.ibm.bluez.jcop.eclipse.lc.shell.mode.continuous";
    /**
     * A prefix rather than a full key: it ends in a dot so that a further segment can be appended
     * to form each command's key.
     */
    String LC_SHELL_COMMANDS_PREFIX             = "com.ibm.bluez.jcop.eclipse.lc.shell.commands.";
}
