/*
 * Accepts proxy connections on a thread of its own and hands each one, wrapped in a numbered
 * ProxySender, to a pool of fifty worker threads. Each sender is also kept in a set, guarded by
 * locking on the set, so its sockets can be closed later. stopProxy sets the close flag, shuts the
 * pool down, closes every connection and then the server socket, which breaks the blocking accept
 * and ends run.
 */
package com.calvinix.network.proxy;

import com.google.code.microlog4android.Level;
import com.calvinix.NetworkService;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Nasluchuje na porcie Proxy na nowe polaczenia, tworzy osobne watki do obsluhy
 * stworzonych polaczen.
 */
public class ProxyListener extends Thread {

    /**
     * Used as both core and maximum size; with the unbounded queue, connections beyond fifty wait
     * for a free worker.
     */
    private static final int threadPoolSize = 50;
    private static final Class<?> clazz = ProxyListener.class;
    private ThreadPoolExecutor tpe;
    private ServerSocket serverSocket;
    /**
     * Checked only between accepts; a blocked accept ends only when serverSocket is closed.
     */
    private boolean close = false;
    
    /**
     * Senders are only ever removed all at once, in clearAllConnections.
     */
    private HashSet<ProxySender> connectionSet = new HashSet<ProxySender>();

    public ProxyListener() {
	setName("ProxyListener | Thread");
    }
    
    
    public void run() {
	try {
	    Socket socket;
	    // Numbers connections from 1 for the logs and for each sender.
	    int num = 1;
	    serverSocket = new ServerSocket(NetworkService.PROXY_PORT);
	    LoggerWrap.getLogger(clazz).info("Proxy Started on: " + CommonUtils.getLocalIpAddress() + ":" + NetworkService.PROXY_PORT);
	    startTPE(false);
            while(!close){
        	socket = serverSocket.accept();
        	LoggerWrap.getLogger(clazz).info("Incomming connection no " + num);
        	ProxySender sender = new ProxySender(socket, num);
        	synchronized(connectionSet){
        	    connectionSet.add(sender);
        	}
        	tpe.execute(sender);
        	num++;
            }
	} catch (SocketException e){
	    // Closing serverSocket from stopProxy ends accept and lands here.
	    LoggerWrap.getLogger(clazz).info("Server socket closed");
	} catch (Exception e) {
	    LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
	    CommonUtils.logException(LoggerWrap.getLogger(clazz), e,
		    Level.ERROR);
	} finally {
	    // tpe is still null if binding the port failed before startTPE ran.
	    if (tpe != null) {
		tpe.shutdown();
	    }
	}
	LoggerWrap.getLogger(clazz).info("End listener");
    }
    
    
    /**
     * Needs run to have created tpe and serverSocket; before that the resulting exception is only
     * logged.
     */
    public void stopProxy(){
	LoggerWrap.getLogger(clazz).info("Stopping proxy");
	try {
	    close = true;
	    tpe.shutdown(); 
	    clearAllConnections();
	    serverSocket.close();
	} catch (Exception e) {
	    LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
	    CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
	}
    }
    
    /**
     * Failures are ignored per sender, so one failing sender does not stop the rest from being
     * closed. A fresh pool then replaces the old one; during stopProxy, that fresh pool is the one
     * run's finally block shuts down.
     */
    public void clearAllConnections(){
	LoggerWrap.getLogger(clazz).info("Clearing all connections");
	synchronized(connectionSet){
	    for(ProxySender sender : connectionSet){
		try {
		    sender.closeSockets();
		} catch(Exception e){}
	    }
	    connectionSet.clear();
	}
	startTPE(true);
    }
    
    private void startTPE(boolean restart){
	if(restart){ 
	    LoggerWrap.getLogger(clazz).info("Restarting TPE"); 
	    try { tpe.shutdown(); } catch(Exception e) { LoggerWrap.getLogger(clazz).warn("Error restarting TPE: " + e.getMessage()); }
	} else LoggerWrap.getLogger(clazz).info("Starting TPE");
	// The 50000 ms keep-alive applies only to threads above core size, which equals the maximum
	// here, so idle workers are kept.
	tpe= new ThreadPoolExecutor(ProxyListener.threadPoolSize, ProxyListener.threadPoolSize, 50000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }
    
}
