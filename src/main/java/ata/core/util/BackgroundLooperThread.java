/*
 * Thread that runs its own Looper so that work can be posted to it through a Handler. Callers
 * start it and then call awaitStart before getHandler, which returns null until run has created
 * the Handler.
 */
package ata.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class BackgroundLooperThread extends Thread {

    protected Handler mHandler;

    private CountDownLatch startLatch = new CountDownLatch(1);

    public BackgroundLooperThread() {
        super();
    }

    public BackgroundLooperThread(String tag) {
        super(tag);
    }

    public void awaitStart() throws InterruptedException {
        startLatch.await();
    }

    public void run() {
        Looper.prepare();
        mHandler = new Handler();
        startLatch.countDown();
        Looper.loop();
    }

    public Handler getHandler() {
        return mHandler;
    }
}
