package com.calvinix.compatibility;

import java.util.LinkedList;

/**
 * The app's own blocking deque, for the oldest Android versions, which lack
 * java.util.concurrent.LinkedBlockingDeque. Every method holds the deque's own monitor, which
 * takeFirst gives up while it waits, so callers may also lock the deque around their calls.
 */
public class LinkedBlockingDeque<E> {

	private final LinkedList<E> items = new LinkedList<E>();

	public LinkedBlockingDeque() {
		super();
	}

	/** Puts e at the head. */
	public synchronized void push(E e) {
		items.addFirst(e);
		notifyAll();
	}

	/** Takes the head, waiting until there is one; an interrupt ends the wait. */
	public synchronized E takeFirst() throws InterruptedException {
		while (items.isEmpty())
			wait();
		return items.removeFirst();
	}

	/** Takes the tail; throws NoSuchElementException when empty. */
	public synchronized E removeLast() {
		return items.removeLast();
	}
}
