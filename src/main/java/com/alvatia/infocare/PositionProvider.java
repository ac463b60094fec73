/*
 * Base for location sources: a subclass implements startUpdates and stopUpdates and reports
 * through the listener it got at construction, which it keeps for its whole lifetime.
 */
package com.alvatia.infocare;

import android.content.Context;

/**
 * Delivers the device's positions to a PositionListener between startUpdates() and stopUpdates().
 */
public abstract class PositionProvider {

    public interface PositionListener {
        void onPositionUpdate(Position position);

        /**
         * GooglePositionProvider reports failed update requests here instead of throwing.
         */
        void onPositionError(Throwable error);
    }

    protected final Context context;
    protected final PositionListener listener;

    public PositionProvider(Context context, PositionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract void startUpdates();

    public abstract void stopUpdates();
}
