/*
 * Runs background radio playback as a media session service: one ExoPlayer is wrapped in a
 * MediaSession whose controllers add items by channel id. onAddMediaItems looks each id up in the
 * catalog on a worker thread and resolves it through RadioStreams into a playable URI with title,
 * artist and artwork. The static running flag is true from the end of onCreate to the start of
 * onDestroy, and other code reads it through isRunning.
 */
package ru.obdarix.obdarix_android;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionError;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioService extends MediaSessionService {
    /**
     * Marked volatile because isRunning may be read from threads other than the one running the
     * service callbacks.
     */
    private static volatile boolean running;
    private ExoPlayer player;
    private MediaSession session;
    /**
     * A single thread, so catalog lookups and network resolution run one at a time in request
     * order.
     */
    private final ExecutorService resolver = Executors.newSingleThreadExecutor();

    static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DefaultMediaNotificationProvider provider = new DefaultMediaNotificationProvider.Builder(this).build();
        provider.setSmallIcon(R.drawable.ic_radio);
        setMediaNotificationProvider(provider);
        player = new ExoPlayer.Builder(this).build();
        // Passing true lets the player handle audio focus itself. The next two lines keep the CPU
        // awake during playback and pause when audio becomes noisy, such as when headphones are
        // unplugged.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
        player.setWakeMode(C.WAKE_MODE_LOCAL);
        player.setHandleAudioBecomingNoisy(true);
        // Tapping the notification opens the radio list. SINGLE_TOP reuses the activity when it is
        // already on top. Request code 0 is no tool alarm's id (those start at 1), so no alarm's
        // PendingIntent for MainActivity replaces this one's route.
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).putExtra("toolRoute", "/live?type=radio").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaSession.Builder(this, player).setSessionActivity(activity).setCallback(new MediaSession.Callback() {
            @Override
            public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession session, MediaSession.ControllerInfo controller, List<MediaItem> items) {
                SettableFuture<List<MediaItem>> result = SettableFuture.create();
                // Stream URLs may need network lookups, so resolve off the main thread
                resolver.execute(() -> {
                    try {
                        List<MediaItem> resolved = new ArrayList<>();
                        List<Channel> channels = Catalog.load(RadioService.this);
                        // Each requested id takes the first supported channel with that id, and
                        // break ends the inner search, so each request adds at most one item.
                        // Unknown or unsupported ids add nothing.
                        for (MediaItem requested : items) for (Channel channel : channels) if (RadioStreams.supported(channel) && channel.id.equals(requested.mediaId)) {
                            // Relative logo paths are turned into absolute https addresses on the
                            // site so the notification can fetch the artwork.
                            resolved.add(new MediaItem.Builder().setMediaId(channel.id).setUri(RadioStreams.resolve(channel))
                                .setMediaMetadata(new MediaMetadata.Builder().setTitle(channel.title)
                                    .setArtist("Sample · " + channel.coverage)
                                    .setArtworkUri(Uri.parse(channel.logo.startsWith("/") ? "https://sample.example" + channel.logo : channel.logo)).build()).build());
                            break;
                        }
                        // One unmatched id fails the whole request. For example, two ids where one
                        // is unknown resolve to one item, 1 != 2, and nothing is added.
                        if (resolved.size() != items.size()) throw new IllegalArgumentException("Unsupported station");
                        result.set(resolved);
                    } catch (Exception error) {
                        result.setException(error);
                        // The error is sent on the main thread, and only when the session that
                        // received the call is still the service's session.
                        new Handler(getMainLooper()).post(() -> {
                            if (RadioService.this.session == session) session.sendError(controller, new SessionError(SessionError.ERROR_UNKNOWN, "Станция временно недоступна. Повторите подключение."));
                        });
                    }
                });
                return result;
            }
        }).build();
        running = true;
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away stops the service only when nothing is set to play, so live
        // playback keeps going in the background.
        if (player == null || !player.getPlayWhenReady()) stopSelf();
    }

    @Override
    public void onDestroy() {
        running = false;
        // shutdownNow interrupts any lookup still running, and the session is released before the
        // player it wraps.
        resolver.shutdownNow();
        if (session != null) session.release();
        if (player != null) player.release();
        super.onDestroy();
    }
}
