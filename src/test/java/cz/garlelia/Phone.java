package cz.garlelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import cz.garlelia.stub.GatewayServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Plays the phone's part around the app in tests and in the start: the platform's WorkManager
 * start-up, permission grants, started services and the main thread's queue.
 */
public final class Phone {
    private Phone() { }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the manifest's start-up provider, as the platform does, so WorkManager starts for this
     * test's application (the statics an earlier test's start left behind are cleared first).
     */
    public static void boot() {
        try {
            for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) clear(WorkManagerImpl.class, name);
            clear(AppInitializer.class, "sInstance");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "cz.garlelia.androidx-startup");
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The phone's active network reaches the internet (validated). */
    public static void online() {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, failing after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Handles every started intent service's intents on this thread, as the platform would. */
    public static int runIntentServices() throws Exception {
        int handled = 0;
        Intent intent;
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(type)) continue;
            @SuppressWarnings("unchecked")
            IntentService service = Robolectric.buildService((Class<IntentService>) type, intent).create().get();
            handle.invoke(service, intent);
            handled++;
        }
        return handled;
    }

    /** Starts the gateway server stand-in on a free loopback port with the given config lines. */
    public static GatewayServer server(String... lines) throws Exception {
        File dir = Files.createTempDirectory("gateway").toFile();
        Path config = new File(dir, "gateway.conf").toPath();
        Files.writeString(config, String.join("\n", lines) + "\n");
        Files.createDirectories(dir.toPath().resolve("files"));
        Files.copy(Path.of("stubs/server/files/pic.png"), dir.toPath().resolve("files/pic.png"));
        return GatewayServer.start(config, 0);
    }

    public static String url(GatewayServer server) {
        return "http://127.0.0.1:" + server.port() + "/";
    }
}
