/*
 * Measures elapsed wall-clock milliseconds since construction or the last restart.
 */
package com.bravelin.util;

import java.util.Date;

public class MDSTimer {
  private long _startTime;
  private long _timeLapse;
  
  public MDSTimer() {
    _startTime = new Date().getTime();
    _timeLapse = 0;
  }
  
  public long restart() {
    long time = new Date().getTime() - _startTime;
    _startTime = new Date().getTime();
    return time;
  }
  
  public long stop() {
    // A zero start time marks a stopped timer, so repeated stop calls return the first measured
    // lapse.
    if (_startTime != 0) {
	_timeLapse = new Date().getTime() - _startTime;
	_startTime = 0;
    }
    return _timeLapse;
  }  
}
