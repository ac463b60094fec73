/*
 * A static log of timestamped lines, capped in length, that any thread can append to through
 * addMessage. The list change and the adapter refresh are posted to the main looper, and an open
 * activity shows the same list through the shared adapter. onCreate binds the adapter and
 * onDestroy drops it, so lines added while no screen is open are kept and appear the next time it
 * opens.
 */
package com.alvatia.infocare;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;

import java.util.Date;
import java.util.LinkedList;

/**
 * Shows the recent status messages of the tracking and address services, newest last.
 */
public class StatusActivity extends ListActivity {

    /**
     * With 20 lines stored, adding a 21st drops the oldest.
     */
    private static final int LIMIT = 20;
    // Touched on the main thread only
    private static final LinkedList<String> messages = new LinkedList<>();
    private static ArrayAdapter<String> adapter;

    public static void addMessage(String message) {
        // The time is taken on the caller's thread when the call is made, not when the post runs.
        final String line = DateFormat.format("HH:mm:ss", new Date()) + " - " + message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                messages.add(line);
                if (messages.size() > LIMIT) {
                    messages.removeFirst();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messages);
        setListAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Dropped so later messages stop refreshing the adapter of a destroyed screen and the
        // screen can be released.
        adapter = null;
        super.onDestroy();
    }
}
