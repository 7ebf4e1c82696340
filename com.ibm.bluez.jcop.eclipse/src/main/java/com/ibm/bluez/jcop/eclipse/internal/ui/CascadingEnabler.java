package com.ibm.bluez.jcop.eclipse.internal.ui;

import java.util.HashMap;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A Composite-derivative class that has a setEnabled() method that will enable or
 * disable all children upon invocation.
 */
public class CascadingEnabler extends Composite {
	private HashMap cachedState = new HashMap();
	
	public CascadingEnabler( Composite parent, int style ) {
		super( parent, style );
	}

	/**
	 * Disabling always disables all children, remembering the state each
	 * child had.  Enabling will only enable a widget if it was enabled when
	 * the disable took place.
	 * 
	 * The effect is that disabling is cascading, and enabling restores the UI
	 * back to the state it was in before.
	 * 
	 * If a Composite includes the DoNotCascade marker, its children are
	 * not visited (it is expected to update its own children).
	 */
	public void setEnabled( boolean enabled ) {
		// Skipping a repeat call matters: a second disable would overwrite the saved states with
		// all false.
		if ( getEnabled() == enabled )
			return;
		super.setEnabled( enabled );
		if ( enabled )
			enable( getChildren() );
		else
			disable( getChildren() );
	}
	
	/**
	 * Enabling will occur ONLY for controls that previously were enabled.
	 */
	private void enable( Control[] children ) {
		for( int i = 0; i < children.length; i++ ) {
			// Children with no saved state, such as those added while disabled, stay disabled.
			children[ i ].setEnabled( getCached( children[ i ] ) );
			if ( children[ i ] instanceof Composite
					&& !( children[ i ] instanceof DoNotCascade ) ) {
				enable( ( ( Composite ) children[ i ] ).getChildren() );
			}
		}
	}
	
	/**
	 * Disabling will always occur immediately.
	 */
	private void disable( Control[] children ) {
		for( int i = 0; i < children.length; i++ ) {
			// The state is saved before disabling, so enable() restores what the user saw.
			setCached( children[ i ] );
			children[ i ].setEnabled( false );
			if ( children[ i ] instanceof Composite
					&& !( children[ i ] instanceof DoNotCascade ) ) {
				disable( ( ( Composite ) children[ i ] ).getChildren() );
			}
		}
	}
	
	private boolean getCached( Control c ) {
		Boolean b = ( Boolean ) cachedState.get( c );
		if ( b == null )
			return false;
		else
			return b.booleanValue();
	}
	
	private void setCached( Control c ) {
		cachedState.put( c, c.getEnabled() ? Boolean.TRUE : Boolean.FALSE );
	}

	/**
	 * Marker for composites that manage their own children's enabled state; the composite itself
	 * is still toggled.
	 */
	public interface DoNotCascade {
	}
}
