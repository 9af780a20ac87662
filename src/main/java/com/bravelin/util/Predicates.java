package com.bravelin.util;

import com.google.common.base.Predicate;

/**
 * Predicate static factory methods
 */
public class Predicates {

  /**
   * Provides a Predicate that tests if a String input is equal to the target (ignore case).
   * @param target String to test against
   * @return Predicate
   */
  public static Predicate<String> equalToIgnoreCase(String target) {
    if(target == null) {
      // A null target yields a predicate that matches only null input.
      return com.google.common.base.Predicates.isNull();
    }
    return new IsEqualIgnoreCasePredicate(target);
  }
  
  private static class IsEqualIgnoreCasePredicate implements Predicate<String> {
    private final String _target;
    
    public IsEqualIgnoreCasePredicate(String target) {
      _target = target;
    }
    @Override
    public boolean apply(String target) {
      // Null input gives false, since equalsIgnoreCase returns false for null.
      return _target.equalsIgnoreCase(target);
    }
  }
}
