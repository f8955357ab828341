package com.calvinix.compatibility;

/**
 * The app's own name for the blocking deque, so callers need not import java.util.concurrent
 * directly (the platform class is missing on the oldest Android versions).
 */
public class LinkedBlockingDeque<E> extends java.util.concurrent.LinkedBlockingDeque<E> {

	private static final long serialVersionUID = 1L;

	public LinkedBlockingDeque() {
		super();
	}
}
