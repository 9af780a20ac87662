/* Stand-in for WebObjects' EOControl EOQualifierEvaluation (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

/** Something that can decide in memory whether an object matches it. */
public interface EOQualifierEvaluation {
	public boolean evaluateWithObject(Object object);
}
