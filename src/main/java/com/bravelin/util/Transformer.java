package com.bravelin.util;

/**
 * A transformer object accepts an object of one type and transforms
 * it into a second type. 
 */
public interface Transformer<InputType, OutputType> {
    /**
     * Maps one input value to one output value of the second type.
     */
    public OutputType transform(InputType input);
}
