/*
 * Wraps either a launch configuration or a plugin IConfiguration and forwards each typed get and
 * set to whichever one the constructor received. Map attributes are converted at the boundary: an
 * IStringMap default is unwrapped with getMap, and the result is wrapped in a new StringMap.
 * Writes to a launch configuration take effect only when it is a working copy; otherwise they are
 * dropped without error.
 */
package com.ibm.bluez.jcop.eclipse.internal.launching;

import com.ibm.bluez.jcop.eclipse.IConfiguration;
import com.ibm.bluez.jcop.eclipse.IStringMap;
import com.ibm.bluez.jcop.eclipse.internal.StringMap;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Allows your classes to work with both launch configurations and persistent
 * property containers.
 */
public class UniversalConfigurationAdapter 
			implements IConfiguration
{
	private ILaunchConfiguration			lConfig;
	private IConfiguration					iConfig;
	/**
	 * Chooses the delegate; only the field set by the chosen constructor is non-null.
	 */
	private boolean							isLC;
	
	public UniversalConfigurationAdapter(ILaunchConfiguration config) 
	{
		lConfig = config;
		isLC = true;
	}
	
	public UniversalConfigurationAdapter(IConfiguration config)
	{
		iConfig = config;
		isLC = false;
	}	

	public int getAttribute(String attributeName, int defaultValue) throws CoreException 
	{
		if (isLC) {		
			return lConfig.getAttribute(attributeName, defaultValue);
		}
		else {
			return iConfig.getAttribute(attributeName, defaultValue);
		}
	}	

	public String getAttribute(String attributeName, String defaultValue) throws CoreException 
	{
		if (isLC) {		
			return lConfig.getAttribute(attributeName, defaultValue);
		}
		else {
			return iConfig.getAttribute(attributeName, defaultValue);
		}
	}

	public boolean getAttribute(String attributeName, boolean defaultValue) throws CoreException 
	{
		if (isLC) {		
			return lConfig.getAttribute(attributeName, defaultValue);
		}
		else {
			return iConfig.getAttribute(attributeName, defaultValue);			
		}
	}
	
	public IStringMap getAttribute(String attributeName, IStringMap defaultValue) throws CoreException
	{
		if (isLC) {
			Map map;
			
			// A null default is passed on as a null map, and whatever map comes back is still
			// wrapped in a new StringMap.
			if (defaultValue == null) {
				map = null;			}
			else {
				map = defaultValue.getMap();
			}
							
			return new StringMap(lConfig.getAttribute(attributeName, map));
		}
		else {
			return iConfig.getAttribute(attributeName, defaultValue);
		}
	}

	public void setAttribute(String attributeName, int value) 
	{
		if (isLC) {	
			// A launch configuration that is not a working copy cannot be modified, so the value
			// is ignored.
			if (lConfig.isWorkingCopy()) {
				((ILaunchConfigurationWorkingCopy) lConfig).setAttribute(attributeName, value);
			}
		}
		else {
			iConfig.setAttribute(attributeName, value);
		}
	}
	
	public void setAttribute(String attributeName, String value) 
	{
		if (isLC) {		
			if (lConfig.isWorkingCopy()) {			
				((ILaunchConfigurationWorkingCopy) lConfig).setAttribute(attributeName, value);
			}
		}
		else {
			iConfig.setAttribute(attributeName, value);
		}		
	}

	public void setAttribute(String attributeName, IStringMap value)
	{
		if (isLC) {
			// The launch configuration stores plain maps, so the IStringMap is unwrapped with
			// getMap before writing.
			if (lConfig.isWorkingCopy()) {
				((ILaunchConfigurationWorkingCopy) lConfig).setAttribute(attributeName, value.getMap());
			}
		}
		else {
			iConfig.setAttribute(attributeName, value);
		}
	}

	public void setAttribute(String attributeName, boolean value) 
	{
		if (isLC) {		
			if (lConfig.isWorkingCopy()) {			
				((ILaunchConfigurationWorkingCopy) lConfig).setAttribute(attributeName, value);
			}
		}
		else {
			iConfig.setAttribute(attributeName, value);
		}			
	}		
}
