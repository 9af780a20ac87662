package com.bravelin.util;

import com.brimemex.appserver.WOComponent;

/**
 * Represents a component that is able to reset its state back to its freshly-allocated
 * state, so that it can be reused.
 */
public interface ResettableComponent {

	/**
	 * Resets this component back to the state it was created with and returns it.
	 * 
	 * @return the reset component
	 */
	public WOComponent resetComponent();
}
