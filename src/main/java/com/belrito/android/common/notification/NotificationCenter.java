/*
 * Does two jobs. It fans app events out to registered listeners: messages, chat messages,
 * voicemail, missed calls and their read states. It also posts and cancels system notifications.
 * Each fire method wraps one listener call in a consumer and hands it to fire, which posts it to
 * the main looper. Listeners therefore always run on the main thread, after the firing call has
 * returned, whatever thread fired. All notifications share one channel, and tapping one opens
 * MainActivity with the intent given to post.
 */
package com.belrito.android.common.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatTarget;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public class NotificationCenter {
    public interface Listener {
        void onMessageArrived();

        void onChatMessageReceived(ChatTarget chatTarget);

        void onMessageRead();

        void onVoicemailArrived(int count);

        void onVoicemailRead();

        void onMissedCall();

        void onMissedCallRead();
    }

    /** Ids of the Android notifications: one for messages, one for guests, one per call from CALL on. */
    public static final int MESSAGE = 1, GUESTS = 2, CALL = 100;
    /**
     * Id of the single notification channel that post creates and posts to.
     */
    private static final String CHANNEL = "events";

    /**
     * Copy-on-write set: a listener is held once however often it is added. Adding or removing
     * during a dispatch does not disturb the loop, which iterates a snapshot.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Bound to the main looper, so every dispatch runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void add(Listener listener) {
        listeners.add(listener);
    }

    public void remove(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Posts even when already on the main thread, so a listener never runs inside the fire call
     * itself. The set is read only when the runnable runs, so a listener removed before then is
     * skipped.
     */
    private void fire(final Consumer<Listener> event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    event.accept(listener);
                }
            }
        });
    }

    /**
     * Every fire method has this form. Arguments such as chatTarget or count are captured as
     * finals and passed unchanged to every listener.
     */
    public void fireMessageArrived() {
        fire(new Consumer<Listener>() {
            @Override
            public void accept(Listener listener) {
                listener.onMessageArrived();
            }
        });
    }

    public void fireChatMessageReceived(final ChatTarget chatTarget) {
        fire(new Consumer<Listener>() {
            @Override
            public void accept(Listener listener) {
                listener.onChatMessageReceived(chatTarget);
            }
        });
    }

    public void fireMessageRead() {
        fire(new Consumer<Listener>() {
            @Override
            public void accept(Listener listener) {
                listener.onMessageRead();
            }
        });
    }

    /**
     * count reaches listeners as given; no range is checked here.
     */
    public void fireVoicemailArrived(final int count) {
        fire(new Consumer<Listener>() {
            @Override
            public void accept(Listener listener) {
                listener.onVoicemailArrived(count);
            }
        });
    }

    public void fireVoicemailRead() {
        fire(new Consumer<Listener>() {
            @Override
            public void accept(Listener listener) {
                listener.onVoicemailRead();
            }
        });
    }

    public void fireMissedCall() {
        fire(new Consumer<Listener>() {
            @Override
            public void accept(Listener listener) {
                listener.onMissedCall();
            }
        });
    }

    public void fireMissedCallRead() {
        fire(new Consumer<Listener>() {
            @Override
            public void accept(Listener listener) {
                listener.onMissedCallRead();
            }
        });
    }

    /** Posts an Android notification whose tap hands the intent to MainActivity. */
    public void post(int id, CharSequence title, CharSequence text, Intent intent) {
        // Uses the application context, so posting needs no activity.
        Context context = ClientCommonApplication.getInstance();
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // The channel is created on every post so it exists before notify. Creating it again with
        // the same id does not add a second channel, and on Android versions without channels the
        // compat call does nothing.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.app_name)).build());
        // The id doubles as the request code, so each notification id gets its own pending intent.
        // FLAG_UPDATE_CURRENT lets a repost with the same id replace the extras. setClass changes
        // the passed intent itself, so its action and extras reach MainActivity.
        PendingIntent tap = PendingIntent.getActivity(context, id, intent.setClass(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Notifying with an id already shown replaces that notification rather than adding one;
        // auto-cancel removes it once tapped. For example, ChatService posts GUESTS on each guest
        // change and so updates one notification.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title).setContentText(text).setContentIntent(tap).setAutoCancel(true).build());
    }

    /**
     * Removes the notification posted under this id, as ChatService does for GUESTS once no guest
     * is pending.
     */
    public void cancel(int id) {
        NotificationManagerCompat.from(ClientCommonApplication.getInstance()).cancel(id);
    }
}
