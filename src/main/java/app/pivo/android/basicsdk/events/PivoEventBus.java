/*
 * A static map of numbered channels, each an RxJava PublishSubject created the first time publish
 * or subscribe names it, so either call may come first. A PublishSubject delivers only events
 * posted after a subscriber joins, which is why Harness subscribes before PivoSdk.init.
 */
package app.pivo.android.basicsdk.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Hands each event to the app's subscribers of its channel: 0 connection complete, 1 connection
 * failure, 2 scanning, 3 remote control, 4 name, 5 battery and command answers, 6 MAC address,
 * 7 bypass.
 */
public class PivoEventBus {

    private static final Map<Integer, Subject<Object, Object>> channels = new ConcurrentHashMap<>();

    private static Subject<Object, Object> channel(int channel) {
        // computeIfAbsent makes racing first uses share one subject, and toSerialized makes onNext
        // calls from different threads reach subscribers one at a time.
        return channels.computeIfAbsent(channel, key -> PublishSubject.create().toSerialized());
    }

    public static void publish(int channel, Object event) {
        channel(channel).onNext(event);
    }

    public static Subscription subscribe(int channel, Action1<Object> onEvent) {
        return channel(channel).subscribe(onEvent);
    }
}
