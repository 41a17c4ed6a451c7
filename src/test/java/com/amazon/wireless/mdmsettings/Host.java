package com.amazon.wireless.mdmsettings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.RIL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's part, as the device does it: the boot, the modem's radio and the broadcasts, each
 * followed by pumping the main looper until the service's handler thread has nothing left to do.
 */
final class Host {
    static RIL ril() {
        return PhoneFactory.getDefaultPhone().getActivePhone().mCi;
    }

    /**
     * As the phone process: BOOT_COMPLETED to the receivers of the manifest, then the service that
     * they started is created.
     */
    static void boot() {
        ShadowProcess.setUid(1001);
        final Intent started = sendBoot();
        Robolectric.buildService(MdmSettingsService.class, started).create().startCommand(0, 1);
        settle();
    }

    /**
     * Returns the intent of the service that the receivers started, or null.
     */
    static Intent sendBoot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * An integer item of the modem stand-in, as it stores what it is given.
     */
    static int item(final byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt();
    }

    static void radio(final boolean on) {
        ril().setRadioPower(on, null);
        settle();
    }

    static void broadcast(final Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        settle();
    }

    static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pumps the main looper until a probe on the handler thread finds its queue empty while the
     * main looper has had nothing more to run since the probe was posted.
     */
    static void settle() {
        final Looper mainLooper = Looper.getMainLooper();
        final Looper looper = handlerLooper();
        boolean idle;
        do {
            while (!shadowOf(mainLooper).isIdle()) {
                pump();
            }
            boolean mainRan = false;
            final AtomicReference<Boolean> probe = new AtomicReference<>();
            new Handler(looper).post(() -> probe.set(Looper.myQueue().isIdle()));
            while (probe.get() == null) {
                if (!looper.getThread().isAlive()) {
                    throw new AssertionError("The service's handler thread has died");
                }
                mainRan |= !shadowOf(mainLooper).isIdle();
                pump();
            }
            idle = probe.get() && !mainRan && shadowOf(mainLooper).isIdle();
        } while (!idle);
    }

    /**
     * The service's log, a line a message.
     */
    static String log() {
        final StringBuilder sb = new StringBuilder();
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            sb.append(item.tag).append(": ").append(item.msg).append('\n');
        }
        return sb.toString();
    }

    private static Looper handlerLooper() {
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MdmSettingsHandlerThread")) {
                return ((HandlerThread) thread).getLooper();
            }
        }
        throw new AssertionError("The service's handler thread is not running");
    }
}
