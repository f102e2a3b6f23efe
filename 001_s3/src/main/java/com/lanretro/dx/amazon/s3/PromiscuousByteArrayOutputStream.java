package com.lanretro.dx.amazon.s3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A <CODE>ByteArrayOutputStream</CODE> that exposes its internal buffer through
 * <CODE>getInputStream()</CODE> without copying it. Once
 * <CODE>getInputStream()</CODE> has been called, any <CODE>write(...)</CODE>
 * throws an <CODE>IllegalStateException</CODE> until <CODE>reset()</CODE> is called.
 */
class PromiscuousByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Set by getInputStream and cleared only by reset.
     */
    private boolean isLocked = false;

    PromiscuousByteArrayOutputStream(int size) {
	super(size);
    }

    public synchronized void write(int b) {
	if (isLocked)
	    throw new IllegalStateException("Attempt to write while locked");
	super.write(b);
    }

    public synchronized void write(byte[] b, int off, int len) {
	if (isLocked)
	    throw new IllegalStateException("Attempt to write while locked");
	super.write(b, off, len);
    }

    public synchronized void reset() {
	super.reset();
	// Unlocks only after count is back to zero, so new writes start fresh.
	isLocked = false;
    }

    synchronized ByteArrayInputStream getInputStream() {
	isLocked = true;
	// The returned stream reads the live buffer up to the current count without copying, so the
	// lock keeps later writes from changing bytes a reader may still consume.
	return new ByteArrayInputStream(buf, 0, count);
    }

}
