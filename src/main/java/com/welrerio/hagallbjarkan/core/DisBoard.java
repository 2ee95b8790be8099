/*
 * Dispatches Bluetooth LE scan results to a list of registered handlers, and runs each handler's
 * @PeriodCheck-annotated methods on a shared scheduler of four threads. start creates a
 * DeviceScanner, attaches the observer and schedules the periodic methods. The observer's onScan
 * then offers each record's raw bytes to handlers in insertion order. addHandler and removeHandler
 * keep baseHandlers and scheduledFutures in step, while shutdown stops the scanner, notifies
 * handlers and cancels their tasks. The isStart flag gates both scan dispatch and periodic
 * invocations, so tasks scheduled before start run as no-ops.
 */
package com.welrerio.hagallbjarkan.core;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.util.Consumer;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.scan.DeviceScanner;
import com.welrerio.hagallbjarkan.scan.ScanObserver;
import com.welrerio.hagallbjarkan.utils.LockUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DisBoard {

    private final String TAG = DisBoard.class.getName();

    private DeviceScanner deviceScanner;

    /**
     * Insertion order matters, because onScan stops at the first handler whose onFilter returns
     * true.
     */
    private final LinkedList<BaseHandler> baseHandlers = new LinkedList<>();

    /**
     * Holds the futures of each handler's periodic tasks. addHandler refuses a handler that is
     * still a key here, so removing the key is what lets a handler be scheduled again.
     */
    private final Map<BaseHandler, List<ScheduledFuture<?>>> scheduledFutures = new HashMap<>();

    private final LockUtils lockUtils = new LockUtils();

    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(4);

    /**
     * Set by start and cleared by shutdown. Scan dispatch and periodic invocations both check it
     * inside the lock wrappers, so they stop as soon as shutdown runs.
     */
    private boolean isStart = false;

    /**
     * Receives scanner exceptions. It stays null until the first start, and until then exceptions
     * are only logged.
     */
    private Consumer consumer;

    @Keep
    public DisBoard() {
    }

    /**
     * Cancels any futures already stored for the handler, then schedules one task for each
     * annotated method declared directly on the handler's runtime class. getDeclaredMethods skips
     * inherited methods. Each task starts immediately and reruns after a fixed delay measured from
     * the end of the previous run: with milliseconds = 500, a run taking 100 ms is followed by the
     * next about 600 ms after it began.
     */
    private void startHandlePeriodCheck(BaseHandler baseHandler) {
        List<ScheduledFuture<?>> scheduledFutureList = scheduledFutures.get(baseHandler);
        if (Objects.isNull(scheduledFutureList)) {
            scheduledFutureList = new ArrayList<>();
        } else {
            for (ScheduledFuture<?> scheduledFuture : scheduledFutureList) {
                if (Objects.nonNull(scheduledFuture)) {
                    scheduledFuture.cancel(true);
                }
            }
        }
        Class<? extends BaseHandler> baseHandlerClass = baseHandler.getClass();
        for (Method method : baseHandlerClass.getDeclaredMethods()) {
            PeriodCheck periodCheck = method.getAnnotation(PeriodCheck.class);
            if (Objects.nonNull(periodCheck)) {
                int milliseconds = periodCheck.milliseconds();
                final List<ScheduledFuture<?>> finalScheduledFutureList = scheduledFutureList;
                ScheduledFuture<?> schedule = executorService.scheduleWithFixedDelay(() ->
                        lockUtils.writeLock(() -> {
                            // A task created by addHandler before start still fires at delay 0,
                            // but does nothing because isStart is false.
                            if (isStart) {
                                try {
                                    // The call passes no arguments, so an annotated method that
                                    // takes parameters fails here, and the failure is only logged.
                                    method.invoke(baseHandler, new Object[]{});
                                } catch (Throwable throwable) {
                                    Log.e(TAG, String.valueOf(throwable.getMessage()));
                                }
                            }
                        }), 0, milliseconds, TimeUnit.MILLISECONDS);
                finalScheduledFutureList.add(schedule);
            }
        }
        scheduledFutures.put(baseHandler, scheduledFutureList);
    }

    @Keep
    public void addHandler(BaseHandler... baseHandlerArray) {
        // A handler already in the list (compared with equals) or still holding futures is
        // skipped. So a duplicate in the same call, or a repeat call, does not trigger onAdd or
        // scheduling twice.
        lockUtils.writeLock(() -> {
            for (BaseHandler baseHandlerX : baseHandlerArray) {
                if (!baseHandlers.contains(baseHandlerX) && !scheduledFutures.containsKey(baseHandlerX)) {
                    baseHandlers.add(baseHandlerX);
                    baseHandlerX.onAdd();
                    baseHandlerX.setHandlerStatus(BaseHandler.HandlerStatus.ADD);
                    startHandlePeriodCheck(baseHandlerX);
                }
            }
        });
    }

    @Keep
    public void removeHandler(BaseHandler baseHandler) {
        // Scans the whole list and handles every entry equal to the argument. Its futures are
        // cancelled with interruption, so a periodic call in progress may be interrupted, and the
        // map entry is dropped so the handler can be added again.
        lockUtils.writeLock(() -> {
            Iterator<BaseHandler> iterator = baseHandlers.iterator();
            while (iterator.hasNext()) {
                BaseHandler next = iterator.next();
                if (next.equals(baseHandler)) {
                    iterator.remove();
                    next.onRemove();
                    baseHandler.setHandlerStatus(BaseHandler.HandlerStatus.REMOVE);
                    List<ScheduledFuture<?>> scheduledFutureList = scheduledFutures.get(baseHandler);
                    if (Objects.nonNull(scheduledFutureList)) {
                        for (ScheduledFuture<?> scheduledFuture : scheduledFutureList) {
                            scheduledFuture.cancel(true);
                        }
                        scheduledFutures.remove(baseHandler);
                    }
                }
            }
        });
    }

    @Keep
    public void shutdown(Context context) {
        // Does nothing unless start has created a scanner. isStart is cleared first, so any
        // periodic task that runs afterwards skips its call. Handlers stay in baseHandlers and
        // only lose their futures, so a later start reschedules them.
        lockUtils.writeLock(() -> {
            if (Objects.nonNull(deviceScanner)) {
                isStart = false;
                deviceScanner.removeEvent(observer);
                deviceScanner.shutdown(context);
                Iterator<BaseHandler> iterator = baseHandlers.iterator();
                while (iterator.hasNext()) {
                    BaseHandler baseHandler = iterator.next();
                    baseHandler.onShutdown();
                    baseHandler.setHandlerStatus(BaseHandler.HandlerStatus.SHUTDOWN);
                    List<ScheduledFuture<?>> scheduledFutureList = scheduledFutures.get(baseHandler);
                    if (Objects.nonNull(scheduledFutureList)) {
                        for (ScheduledFuture<?> scheduledFuture : scheduledFutureList) {
                            scheduledFuture.cancel(true);
                        }
                    }
                    scheduledFutures.remove(baseHandler);
                }
            }
        });

    }

    private final ScanObserver observer = new ScanObserver() {
        @Override
        public void onException(Throwable throwable) {
            // Locks on the DisBoard instance rather than using lockUtils, so consumer may be read
            // while start is replacing it.
            synchronized (DisBoard.this) {
                Log.i(TAG, " throwable " + throwable.getMessage());
                if (Objects.nonNull(consumer)) {
                    consumer.accept(throwable);
                }
            }
        }

        @Override
        public void onScan(ScanResult scanResult) {
            // Runs under the read wrapper, so it cannot change which handlers are registered.
            // Results without a ScanRecord are ignored.
            lockUtils.readLock(() -> {
                if (!isStart) {
                    return;
                }
                ScanRecord scanRecord = scanResult.getScanRecord();
                if (Objects.isNull(scanRecord)) {
                    return;
                }
                Iterator<BaseHandler> iterator = baseHandlers.iterator();
                while (iterator.hasNext()) {
                    BaseHandler next = iterator.next();
                    // the first handler that accepts the record consumes it
                    if (next.onFilter(scanRecord.getBytes(), scanResult)) {
                        break;
                    }
                }
            });
        }
    };

    @Keep
    public void start(Context context, Consumer<? super Throwable> consumerX) {
        // A second call while already started returns at once and keeps the earlier consumer and
        // scanner. After shutdown, it builds a fresh DeviceScanner.
        lockUtils.writeLock(() -> {
            if (isStart) {
                return;
            }
            isStart = true;
            consumer = consumerX;
            deviceScanner = new DeviceScanner();
            deviceScanner.addEvent(observer);
            deviceScanner.boot(context);
            Iterator<BaseHandler> iterator = baseHandlers.iterator();
            while (iterator.hasNext()) {
                BaseHandler nextBaseHandler = iterator.next();
                // Applies the same cancel-and-reschedule steps as startHandlePeriodCheck to every
                // registered handler, inline, and resets each status to ADD.
                nextBaseHandler.setHandlerStatus(BaseHandler.HandlerStatus.ADD);
                List<ScheduledFuture<?>> scheduledFutureList = scheduledFutures.get(nextBaseHandler);
                if (Objects.isNull(scheduledFutureList)) {
                    scheduledFutureList = new ArrayList<>();
                } else {
                    for (ScheduledFuture<?> scheduledFuture : scheduledFutureList) {
                        if (Objects.nonNull(scheduledFuture)) {
                            scheduledFuture.cancel(true);
                        }
                    }
                }
                Class<? extends BaseHandler> baseHandlerClass = nextBaseHandler.getClass();
                for (Method method : baseHandlerClass.getDeclaredMethods()) {
                    PeriodCheck periodCheck = method.getAnnotation(PeriodCheck.class);
                    if (Objects.nonNull(periodCheck)) {
                        int milliseconds = periodCheck.milliseconds();
                        final List<ScheduledFuture<?>> finalScheduledFutureList = scheduledFutureList;
                        ScheduledFuture<?> schedule = executorService.scheduleWithFixedDelay(() ->
                                lockUtils.writeLock(() -> {
                                    if (isStart) {
                                        try {
                                            method.invoke(nextBaseHandler, new Object[]{});
                                        } catch (Throwable throwable) {
                                            Log.e(TAG, String.valueOf(throwable.getMessage()));
                                        }
                                    }
                                }), 0, milliseconds, TimeUnit.MILLISECONDS);
                        finalScheduledFutureList.add(schedule);
                    }
                }
                scheduledFutures.put(nextBaseHandler, scheduledFutureList);
            }
        });
    }

    @Keep
    @SuppressWarnings("all")
    public <T extends BaseHandler> T summon(final Class<T> clazz) {
        // Matches the exact runtime class with equals, so an instance of a subclass of clazz is
        // not returned. Returns the first match in insertion order, or null if none matches.
        return lockUtils.readLock(() -> {
            Iterator<BaseHandler> iterator = baseHandlers.iterator();
            while (iterator.hasNext()) {
                BaseHandler next = iterator.next();
                if (Objects.equals(next.getClass(), clazz)) {
                    return (T) next;
                }
            }
            return null;
        });
    }

}
