/*
 * Sends the app's in-process broadcasts and registers receivers for them through
 * LocalBroadcastManager. Each static sender builds an Intent with one fixed action and, for scan,
 * gameFinished, playSound and playVideo, one string extra; IntentFilterBuilder collects the
 * matching actions into one filter for a receiver. Receivers registered with registerLocal are
 * removed through unregister. Delivery is by exact action string, so a sender and a receiver only
 * meet when both go through the constants here.
 */
package com.telmerel.app.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.telmerel.app.services.LocationService;

/**
 * Sends and receives the app's local broadcasts.
 */
public final class IntentManager
{
    /**
     * Taken from LocationService so that the builder's location actions match whatever that
     * service broadcasts under the same constants.
     */
    public static final String ACTION_LOCATION_CHANGED = LocationService.ACTION_LOCATION_CHANGED;
    public static final String ACTION_PROXIMITY_HIT = LocationService.ACTION_PROXIMITY_HIT;

    /**
     * Matched as whole strings, never parsed; changing a value here changes both senders and
     * filters in step.
     */
    private static final String ACTION_BIND = "com.telmerel.intent.action.BIND";
    private static final String ACTION_HIDE_VIEW = "com.telmerel.intent.actionACTION_HIDE_VIEW";
    private static final String ACTION_MINIMIZE_VIEW = "com.telmerel.intent.actionACTION_MINIMIZE_VIEW";
    private static final String ACTION_SCAN = "com.telmerel.intent.action.SCAN";
    private static final String ACTION_GAME_FINISHED = "com.telmerel.intent.actionFINISHED_GAME";
    private static final String ACTION_TIMER = "com.telmerel.intent.action.TIMER";
    private static final String ACTION_PLAY_SOUND = "com.telmerel.intent.action.PLAY_SOUND";
    private static final String ACTION_STOP_SOUND = "com.telmerel.intent.action.STOP_SOUND";
    private static final String ACTION_PLAY_VIDEO = "com.telmerel.intent.actionACTION_PLAY_VIDEO";
    private static final String ACTION_STOP_VIDEO = "com.telmerel.intent.actionACTION_STOP_VIDEO";
    private static final String ACTION_NEW_INVENTORY = "com.telmerel.intent.action.NEW_INVENTORY";
    private static final String ACTION_CURRENT_SLIDE_CHANGED = "com.telmerel.intent.action.CURRENT_SLIDE_CHANGED";
    private static final String ACTION_TOGGLE_CHEAT = "com.telmerel.intent.action.TOGGLE_CHEAT";

    /**
     * Public so receivers can read the payload: EXTRA_SCAN carries scanned text, EXTRA_PLAY_SOUND
     * a sound URL, and EXTRA_DATA both the gameFinished URL and the playVideo URL, so a receiver
     * must check the action before reading it.
     */
    public static final String EXTRA_SCAN = "EXTRA_SCAN";
    public static final String EXTRA_PLAY_SOUND = "EXTRA_PLAY_SOUND";
    public static final String EXTRA_DATA = "EXTRA_DATA";

    public static void bind(Context context)
    {
        send(context, new Intent(ACTION_BIND));
    }

    public static void hideView(Context context)
    {
        send(context, new Intent(ACTION_HIDE_VIEW));
    }

    public static void minimizeView(Context context)
    {
        send(context, new Intent(ACTION_MINIMIZE_VIEW));
    }

    public static void scan(Context context, String data)
    {
        send(context, new Intent(ACTION_SCAN).putExtra(EXTRA_SCAN, data));
    }

    public static void gameFinished(Context context, String url)
    {
        send(context, new Intent(ACTION_GAME_FINISHED).putExtra(EXTRA_DATA, url));
    }

    public static void timer(Context context)
    {
        send(context, new Intent(ACTION_TIMER));
    }

    public static void playSound(Context context, String url)
    {
        send(context, new Intent(ACTION_PLAY_SOUND).putExtra(EXTRA_PLAY_SOUND, url));
    }

    public static void stopSound(Context context)
    {
        send(context, new Intent(ACTION_STOP_SOUND));
    }

    public static void playVideo(Context context, String url)
    {
        send(context, new Intent(ACTION_PLAY_VIDEO).putExtra(EXTRA_DATA, url));
    }

    public static void stopVideo(Context context)
    {
        send(context, new Intent(ACTION_STOP_VIDEO));
    }

    public static void newInventory(Context context)
    {
        send(context, new Intent(ACTION_NEW_INVENTORY));
    }

    public static void currentSlideChanged(Context context)
    {
        send(context, new Intent(ACTION_CURRENT_SLIDE_CHANGED));
    }

    public static void toggleCheat(Context context)
    {
        send(context, new Intent(ACTION_TOGGLE_CHEAT));
    }

    /**
     * LocalBroadcastManager drops every filter registered for this receiver, so one call undoes
     * all registerLocal calls made for it.
     */
    public static void unregister(Context context, BroadcastReceiver receiver)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * LocalBroadcastManager.sendBroadcast queues the intent for the main thread, so receivers run
     * after the caller's current main-thread work, not inside this call.
     */
    private static void send(Context context, Intent intent)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Collects actions into one filter and registers a receiver for them on the local broadcast
     * manager.
     */
    public static class IntentFilterBuilder
    {
        /**
         * Kept only to find the LocalBroadcastManager when registering.
         */
        private final Context context;
        /**
         * One filter gathers every action added through the on methods; a receiver registered with
         * it gets all of them and tells them apart by getAction.
         */
        private final IntentFilter filter = new IntentFilter();

        public IntentFilterBuilder(Context context)
        {
            this.context = context;
        }

        /**
         * Private so only the actions defined above can be added; returns this for chaining, e.g.
         * new IntentFilterBuilder(context).onScan().onTimer().registerLocal(receiver).
         */
        private IntentFilterBuilder on(String action)
        {
            filter.addAction(action);
            return this;
        }

        public IntentFilterBuilder onBind()
        {
            return on(ACTION_BIND);
        }

        public IntentFilterBuilder onHideView()
        {
            return on(ACTION_HIDE_VIEW);
        }

        public IntentFilterBuilder onMinimizeView()
        {
            return on(ACTION_MINIMIZE_VIEW);
        }

        public IntentFilterBuilder onScan()
        {
            return on(ACTION_SCAN);
        }

        public IntentFilterBuilder onGameFinished()
        {
            return on(ACTION_GAME_FINISHED);
        }

        public IntentFilterBuilder onTimer()
        {
            return on(ACTION_TIMER);
        }

        public IntentFilterBuilder onPlaySound()
        {
            return on(ACTION_PLAY_SOUND);
        }

        public IntentFilterBuilder onStopSound()
        {
            return on(ACTION_STOP_SOUND);
        }

        public IntentFilterBuilder onPlayVideo()
        {
            return on(ACTION_PLAY_VIDEO);
        }

        public IntentFilterBuilder onStopVideo()
        {
            return on(ACTION_STOP_VIDEO);
        }

        public IntentFilterBuilder onNewInventory()
        {
            return on(ACTION_NEW_INVENTORY);
        }

        public IntentFilterBuilder onCurrentSlideChanged()
        {
            return on(ACTION_CURRENT_SLIDE_CHANGED);
        }

        public IntentFilterBuilder onToggleCheat()
        {
            return on(ACTION_TOGGLE_CHEAT);
        }

        public IntentFilterBuilder onLocationChanged()
        {
            return on(ACTION_LOCATION_CHANGED);
        }

        public IntentFilterBuilder onProximityHit()
        {
            return on(ACTION_PROXIMITY_HIT);
        }

        /**
         * Call after adding all actions; the receiver stays registered until unregister is called
         * with it.
         */
        public void registerLocal(BroadcastReceiver receiver)
        {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
    }
}
