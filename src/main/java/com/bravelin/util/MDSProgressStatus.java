/*
 * Tracks the progress of a long task as a status text, a current count, a stop count and an
 * exception slot, held in public fields that callers set directly or through the setters.
 * currentPercentage derives a whole percent from the two counts, and toString adds them only when
 * a stop count is set.
 */
package com.bravelin.util;

public class MDSProgressStatus {

    public MDSProgressStatus() {}
    
    public MDSProgressStatus( String status, int cur, int stop ) {
        statusStr = status;
        currentCount = cur;
        stopCount = stop;
    }
    
    public String statusStr = "";
    public int stopCount = 0;
    public int currentCount = 0;
    public Exception exception = null;
    
    public void setStatus( String status, int currentCount, int stopCount ) {
        statusStr = status;
        this.currentCount = currentCount;
        this.stopCount = stopCount;
    }
    
    /**
     * Resets both counts to zero, so toString then shows only the text.
     */
    public void setStatus( String status ) {
        setStatus( status, 0, 0 );
    }
    
    public void setStatusCurrentCount( int currentCount ) {
        this.currentCount = currentCount;
    }

    public void incrementCount() {
        currentCount++;
    }
    
    public void setStatusString( String statusStr ) {
        this.statusStr = statusStr;
    }
    
    public String statusString() { return statusStr; }
    
    public void setStatusStopCount( int stopCount ) {
        this.stopCount = stopCount;
    }
    
    public int currentPercentage() {
        
        int percent = 0;
        
        // A zero stop count means no known total, so 0 is returned instead of dividing by zero.
        if( stopCount != 0 ) {
            // Multiplying before the integer division keeps precision: 7 of 9 gives 700/9 = 77.
            percent = ( 100*currentCount )/stopCount;
        }
        
        return percent;
    }
    
    public String toString() {
        return statusStr + 
            (( stopCount == 0 ) ? "" : " ("
             + currentCount + "/" + stopCount + " " + currentPercentage() + "%)");
    }
}
