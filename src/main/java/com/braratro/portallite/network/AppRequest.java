/*
 * Callback contract for request and login events; BaseTask calls onRequestCompleted on the main
 * thread, and VolleyErrorListener calls onRequestFailed.
 */
package com.braratro.portallite.network;

public interface AppRequest 
{
   public <T> void onRequestCompleted(BaseTask<T> task);
   public <T> void onRequestStarted(BaseTask<T> task);
   public <T> void onRequestFailed(BaseTask<T> task);
   public void onLoginCompleted();
   public void onLoginStarted();
   public void onLoginFailed();
   public void onMinimumAppVersion();
   public void onServerDown();
}
