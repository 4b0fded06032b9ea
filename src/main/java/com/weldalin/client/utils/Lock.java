package com.weldalin.client.utils;

/**
 * One-shot handoff: lock() blocks until unlock() has been called, then uses up that signal.
 */
public class Lock implements Constants {
   private boolean valueSet = false; 
   private String action = null;

   public Lock(String action) {
	   this.action = action;
   }
   
   public synchronized void lock() {
	   Log.d("lock " + action + ", valueSet : " + valueSet);
	   
      // Waits until the flag is set, so a waiter woken without a signal waits again. An interrupt
      // ends it early, and the flag is still cleared.
      try {
        while (! valueSet)
        	wait();
      } catch (InterruptedException e) {
      	Log.d("InterruptedException caught");
      }
      valueSet = false;
      notify();
   }
   
   public synchronized void unlock() {
	   Log.d("unlock " + action + ", valueSet : " + valueSet);
	   
	   valueSet = true;
      notify();
   }
   
   public boolean isLocked() {
	   return (! valueSet);
   }
}
