/*
 * Carries one result or one error, with a latch that opens after a single countDown.
 */
package app.core;

import java.util.concurrent.CountDownLatch;

public final class ResultHolder {
    public volatile InputResult result;
    public volatile Throwable error;
    public final CountDownLatch latch = new CountDownLatch(1);
}
