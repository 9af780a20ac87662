package com.bravelin.whd;

import com.bravelin.junit.WHDMockery;
import com.bravelin.whd.ui.ComponentInstanceDescriptor;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.appserver.ERXWOContext;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for the GenericMessage class.
 */
public class GenericMessageTest {
    /** JMock context for creating mock objects. */
    private WHDMockery context = new WHDMockery();

    /** Common model object for the tests in this test class. */
    private GenericMessage genericMessage;

    /**
     * Create the genericMessage object.
     */
    @Before
    public void setUp() {
        // A fresh message per test means no cached body component carries over from one test to
        // the next.
        WOContext woContext = ERXWOContext.newContext();
        genericMessage = new GenericMessage(woContext);
    }

    /**
     * Test defaults.
     */
    @Test
    public void testMessageBodyComponentDefaults() {
        Assert.assertTrue("bodyComponentDescriptor should be null by default.",
                genericMessage.bodyComponentDescriptor == null);
        Assert.assertTrue("_messageBodyComponent should be null by default.",
                genericMessage._messageBodyComponent == null);
        // With a null descriptor the call must return null and leave nothing cached.
        Assert.assertTrue(
                "If bodyComponentDescriptor is null then messageBodyComponent() should also return null.",
                genericMessage.messageBodyComponent() == null);
    }

    /**
     * Test messageBodyComponent().
     */
    @Test
    public void testMessageBodyComponent() {
        // Create a couple of dummy objects to use for bindings:
        NSMutableDictionary<String, Object> dummyBindings = new NSMutableDictionary<String, Object>();
        // Distinct anonymous objects make the identity checks below fail on any equal but
        // different instance.
        final Object dummyBinding1 = new Object() { };
        dummyBindings.takeValueForKey(dummyBinding1, "dummyBinding1");
        final Object dummyBinding2 = new Object() { };
        dummyBindings.takeValueForKey(dummyBinding2, "dummyBinding2");
        // Set up bodyComponentDescriptor:
        genericMessage.bodyComponentDescriptor = new ComponentInstanceDescriptor(DummyComponent.class, dummyBindings);
        
        // Now verify that messageBodyComponent() uses bodyComponentDescriptor properly:
        WOComponent messageBodyComponent = genericMessage.messageBodyComponent();
        
        // Check that we got the right class.
        Assert.assertEquals(messageBodyComponent.getClass(), DummyComponent.class);
        
        // Check that the constructor got the right bindings:
        Object binding1 = messageBodyComponent.valueForBinding("dummyBinding1");
        // Identity, not equality: the component must receive the very object placed in the
        // bindings dictionary.
        Assert.assertTrue(dummyBinding1 == binding1);

        Object binding2 = messageBodyComponent.valueForBinding("dummyBinding2");
        Assert.assertTrue(dummyBinding2 == binding2);
    }

    /**
     * This class is declared public in order to be accessible via
     * reflection in the test method.
     */
    public static class DummyComponent extends WOComponent {
        public DummyComponent(WOContext context) {
            super(context);
        }
    }
}
