/*
 * Declares three operations, each of which may throw IOException: return a subprotocol string,
 * initialize a connection descriptor, and save a descriptor's settings.
 */
package com.bravelin.util;

import java.io.IOException;

public interface MDSDatabaseConnectionDescriptorConfigurationProvider {
  public String getSubprotocol() throws IOException;
  public void initializeDescriptor(MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor) throws IOException;
  public void saveDescriptorSettings(MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor) throws IOException;
}
