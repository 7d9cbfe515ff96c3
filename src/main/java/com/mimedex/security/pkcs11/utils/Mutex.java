/*
 * Reentrant lock on this object's monitor: lock() retries tryGetFlag(), waiting between tries,
 * until the caller owns it; each acquire by the owner raises a count, and unlock() frees ownership
 * and wakes one waiter only when that count reaches zero.
 */
package com.mimedex.security.pkcs11.utils;

import java.io.Serializable;

/**
 * Implementation of the monitor utility for synchronizing threads in the
 * module.
 * 
 */
public class Mutex implements Serializable {

	protected Thread owner = null;

	protected int lockCount = 0;

	public synchronized Thread getFlagOwner() {
		return owner;
	}

	public synchronized void lock() {
		while (!tryGetFlag()) {
			try {
				wait();
			} catch (Exception ex) {
			}
		}
	}

	public synchronized boolean tryGetFlag() {
		if (owner == null) {
			owner = Thread.currentThread();
			lockCount = 1;
			return true;
		}

		if (owner == Thread.currentThread()) {
			lockCount++;
			return true;
		} else {
			return false;
		}
	}

	public synchronized void unlock() {
		// Calls from a thread that does not own the lock change nothing.
		if (getFlagOwner() == Thread.currentThread()) {
			lockCount--;

			if (lockCount == 0) {
				owner = null;
				notify();
			}
		}
	}
}
