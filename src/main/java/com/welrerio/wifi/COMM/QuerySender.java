/*
 * Queues command packages and sends one per timer tick through the subclass's
 * TimeToSendCommandPackageBase. StartSendQuery creates the queue and a fixed-rate Timer, by
 * default 80 ms and four entries. New packages go to the front, and each tick sends and removes
 * the one at the end. stop() cancels the timer and discards the queue, and packages added after
 * that are ignored until StartSendQuery runs again.
 */
package com.welrerio.wifi.COMM;

import com.welrerio.wifi.COMM.Protocol.CommandPackage;

import app.user.Logger2;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class QuerySender {

    public static int SendData_DelayTime = 80;

    Timer _timer;
    private Object lock = new Object();
    public ArrayList<CommandPackage> _queryDataArrayList;
    int _queryMaxCount = 4;

    static void tick(QuerySender sender) {
        sender.sendNextQuery();
    }

    // Sends and removes the oldest queued package
    private void sendNextQuery() {
        synchronized (this.lock) {
            if (_queryDataArrayList != null) {
                int removeAtIndex = _queryDataArrayList.size() - 1;

                if (removeAtIndex >= 0) {
                    CommandPackage data = _queryDataArrayList.get(removeAtIndex);
                    try {
                        // A failing send is swallowed and the package is still removed, so it is
                        // not sent again.
                        this.TimeToSendCommandPackageBase(data);
                    } catch (Exception ignored) { }

                    _queryDataArrayList.remove(removeAtIndex);
                }

            }
        }

    }

    /**
     * Restarts the timer with a new period, with the first tick at once, and keeps the queued
     * packages.
     */
    public void ChangedDelayTime(int delayTime) {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }

        _timer = new Timer();
        _timer.schedule(new TimerTask() {

            @Override
            public void run() {

                tick(QuerySender.this);

            }
        }, 0, delayTime);

    }

    public void StartSendQuery() {
        StartSendQuery(SendData_DelayTime, 4);
    }

    public void StartSendQuery(int delayTime, int maxCount) {

        _queryMaxCount = maxCount;

        _timer = new Timer();

        _queryDataArrayList = new ArrayList<CommandPackage>();


        _timer.schedule(new TimerTask() {

            @Override
            public void run() {

                tick(QuerySender.this);

            }
        }, 0, delayTime);

    }

    public void addCommandPackageToQuery(CommandPackage data) {
        synchronized (this.lock) {

            if (_queryDataArrayList != null) {

                // A full queue is emptied rather than trimmed: with a maximum of 4 and four
                // waiting, adding a fifth leaves only the new one.
                if (_queryDataArrayList.size() >= _queryMaxCount) {
                    _queryDataArrayList.clear();
                }

                _queryDataArrayList.add(0, data);

            }

        }
    }

    public void stop() {

        stopQueryTimer();
        Logger2.debug("stopSendQuery");
    }

    private void stopQueryTimer() {
        Logger2.debug("warit in stopSendQuery");
        // Taking the lock waits for any send in progress before the timer and queue are dropped.
        synchronized (this.lock) {
            Logger2.debug("in stopSendQuery");

            if (_timer != null) {
                _timer.cancel();
                _timer = null;
            }

            if (_queryDataArrayList != null) {

                _queryDataArrayList.clear();

                _queryDataArrayList = null;
            }
            Logger2.debug("out stopSendQuery");
        }
    }

    public abstract void TimeToSendCommandPackageBase(CommandPackage data);

}
