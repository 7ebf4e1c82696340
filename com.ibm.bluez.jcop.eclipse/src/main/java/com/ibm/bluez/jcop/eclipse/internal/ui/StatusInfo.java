package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;

/**
 * A changeable status for dialog fields. The message may be null, e.g. an error for an empty
 * field that should only block the page without a message.
 */
public class StatusInfo implements IStatus {

	private int severity;

	private String message;

	public StatusInfo() {
		this(OK, null);
	}

	public StatusInfo(int severity, String message) {
		this.severity = severity;
		this.message = message;
	}

	public void setError(String message) {
		severity = ERROR;
		this.message = message;
	}

	public void setWarning(String message) {
		severity = WARNING;
		this.message = message;
	}

	public void setOK() {
		severity = OK;
		message = null;
	}

	public void setStatus(IStatus status) {
		severity = status.getSeverity();
		message = status.getMessage();
	}

	/**
	 * The first of the most severe statuses; an OK status for none.
	 */
	public static IStatus getMostSevere(IStatus[] status) {
		IStatus max = new StatusInfo();
		for (int i = 0; i < status.length; i++)
			if (status[i].getSeverity() > max.getSeverity())
				max = status[i];
		return max;
	}

	/**
	 * Like getMostSevere, but only among the statuses that have a message.
	 */
	public static IStatus getMostSevereNonNull(IStatus[] status) {
		IStatus max = new StatusInfo();
		for (int i = 0; i < status.length; i++)
			if (status[i].getMessage() != null && (max.getMessage() == null || status[i].getSeverity() > max.getSeverity()))
				max = status[i];
		return max;
	}

	/**
	 * The dialog message type (IMessageProvider) for a severity.
	 */
	public static int severityToType(int severity) {
		switch (severity) {
			case INFO :
				return IMessageProvider.INFORMATION;
			case WARNING :
				return IMessageProvider.WARNING;
			case ERROR :
				return IMessageProvider.ERROR;
			default :
				return IMessageProvider.NONE;
		}
	}

	public IStatus[] getChildren() {
		return new IStatus[0];
	}

	public int getCode() {
		return 0;
	}

	public Throwable getException() {
		return null;
	}

	public String getMessage() {
		return message;
	}

	public String getPlugin() {
		return JCPlugin.getPluginId();
	}

	public int getSeverity() {
		return severity;
	}

	public boolean isMultiStatus() {
		return false;
	}

	public boolean isOK() {
		return severity == OK;
	}

	public boolean matches(int severityMask) {
		return (severity & severityMask) != 0;
	}
}
