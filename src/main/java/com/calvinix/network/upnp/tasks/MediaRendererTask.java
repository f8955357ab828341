/*
 * Base thread for one renderer command: subclasses send a request in run, then call finish or
 * failed from their completion methods, and the outcome is read through didFinish and didFail.
 */
package com.calvinix.network.upnp.tasks;

public class MediaRendererTask extends Thread {
    protected boolean failed;
    protected boolean finished;
    protected long timeout;
    
    public MediaRendererTask() {
    	timeout = 150000L;
    	failed = false;
        finished = false;

		this.setName("MediaRendererTask | Task");
    }
    
    public void finish() { 
        finished = true;
    }
    public boolean didFinish() {
        return finished;
    }
    
    public String toString() {
    	return "Generic"; 
    }

    public boolean didFail() {
    	return failed;
    }
    
    public void failed() {
    	failed = true;
    }

	public long getTimeout() {
		return timeout;
	}
}
