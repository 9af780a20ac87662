/*
 * jMock Mockery for tests that initializes Application through ERXExtensions once, when the class
 * loads, and uses ClassImposteriser so that concrete classes, not only interfaces, can be mocked.
 */
package com.bravelin.junit;

import com.bravelin.whd.ui.Application;

import er.extensions.ERXExtensions;

import org.jmock.Mockery;
import org.jmock.lib.legacy.ClassImposteriser;

public class WHDMockery extends Mockery {

	static {
        ERXExtensions.initApp(Application.class, new String[0]);
	}
	
	public WHDMockery() {
        setImposteriser(ClassImposteriser.INSTANCE);
	}
	
}
