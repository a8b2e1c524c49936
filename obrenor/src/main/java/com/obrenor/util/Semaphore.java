/*
 * Read-write gate on one monitor. readers counts current holders of the read signal and writing
 * marks the exclusive holder. Every release wakes all waiters so each rechecks its own condition.
 * Each waitReadSemaphore needs one releaseReadSemaphore and each lock needs one unlock, or waiters
 * block forever.
 */
package com.obrenor.util;

/**
 * 读写信号灯：多个读者可以同时持有读信号，写者独占。
 */
public class Semaphore {

    private int readers = 0;

    private boolean writing = false;

    /**
     * 等待并取得读信号。
     */
    public synchronized void waitReadSemaphore() throws InterruptedException {
        // A loop rather than an if, because notifyAll wakes every waiter and the condition may
        // already be false again.
        while (writing) {
            wait();
        }
        readers++;
    }

    /**
     * 释放读信号。
     */
    public synchronized void releaseReadSemaphore() {
        readers--;
        notifyAll();
    }

    /**
     * 等待所有读者和写者退出后独占。
     */
    public synchronized void lock() throws InterruptedException {
        while (writing || readers > 0) {
            wait();
        }
        writing = true;
    }

    /**
     * 释放独占。
     */
    public synchronized void unlock() {
        writing = false;
        notifyAll();
    }
}
