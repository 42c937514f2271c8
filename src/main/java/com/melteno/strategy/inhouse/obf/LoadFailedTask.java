package com.melteno.strategy.inhouse.obf;

/**
 * Posted to the main thread: the bid request failed with message.
 */
public class LoadFailedTask implements Runnable {
    private final AdLoadListener listener;
    private final AdLoadListener source;
    private final String message;

    public LoadFailedTask(AdLoadListener listener, AdLoadListener source, String message) {
        this.listener = listener;
        this.source = source;
        this.message = message;
    }

    @Override
    public void run() {
        listener.onAdLoadFailed(source, message);
    }
}
