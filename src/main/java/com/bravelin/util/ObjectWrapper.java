package com.bravelin.util;

/**
 * Generic object wrapper.  Allows an object to be passed as a non-final parameter to a method or inner class (similar
 * to pass by reference).
 */
public class ObjectWrapper<T> {
  
  /**
   * Accessors are synchronized, so a value set on one thread is visible to a later read on
   * another.
   */
  private T _object;

  /** Constructs an empty object wrapper. */
  public ObjectWrapper() {
    this(null);
  }

  /** Constructs an object wrapper with the object reference <code>object</code>. */
  public ObjectWrapper(T object) {
    _object = object;
  }

  /** Returns a reference to the encapsulated object. */
  public synchronized T object() {
    return _object;
  }

  /** Sets the reference to the encapsulated object. */
  public synchronized void setObject(T object) {
    _object = object;
  }

  /** Returns the string representation of the encapsulated object. */
  public synchronized String toString() {
    // Returns null, not the text "null", when nothing is wrapped.
    return _object == null ? null : _object.toString();
  }

}
