/*
 * Plays the part of the Android system for tests that run the whole app. launch starts the
 * launcher activity, and pump keeps idling the main looper and delivering each recorded service
 * start until none is left. Plain services are created once per component and kept in services, so
 * later starts reach the same instance and bindService gets its binder; IntentServices are built
 * fresh for each intent. close is needed at the end to destroy what launch and pump made. The
 * static listen and await helpers are also used by the other tests on their own.
 */
package com.mitalin.ayat.al_kursi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part that Robolectric leaves out (it records startService and bindService, runs no
 * service): a started service is created once and gets each intent through onStartCommand, an
 * IntentService handles each as its worker would, a binding gets the started service's binder.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One running instance per component, made on its first start.
     */
    private final Map<ComponentName, Service> services = new HashMap<>();
    /**
     * Bind intents registered with the shadow, compared as FilterComparison so extras are ignored;
     * pump skips starts equal to one of them.
     */
    private final Set<Intent.FilterComparison> bindings = new HashSet<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Start id counter shared by all services; the first start of any service gets 1.
     */
    private int startId;

    /** Starts the manifest's launcher activity; services started in onCreate run before onStart binds. */
    ActivityController<?> launch() throws Exception {
        // The manifest's launcher intent; its component names the activity class to build.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        activities.add(controller);
        pump();
        controller.start().postCreate(null).resume().visible();
        pump();
        return controller;
    }

    /** Ends what launch and pump made, so none of their receivers outlives the test. */
    void close() {
        activities.forEach(ActivityController::destroy);
        // Plain services get onDestroy directly, since they were made with buildService and are
        // kept only here.
        services.values().forEach(Service::onDestroy);
        activities.clear();
        services.clear();
    }

    /** Delivers each start asked for, idling the main looper, until no more come. */
    void pump() throws Exception {
        for (;;) {
            // Idles first, so starts posted to the main looper are recorded before the next one is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // bindService records its intent as a start too.
            if (!bindings.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        }
    }

    private void deliver(Intent intent) throws Exception {
        ComponentName name = intent.getComponent();
        Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
        // An IntentService is built, handled and destroyed for every intent, as its worker ends
        // after each one.
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            return;
        }
        Service service = services.get(name);
        // The first start of a component creates it and registers its binder for an intent holding
        // just the component.
        if (service == null) {
            service = Robolectric.buildService(type, intent).create().get();
            services.put(name, service);
            Intent bind = new Intent().setComponent(name);
            bindings.add(new Intent.FilterComparison(bind));
            // Any bindService naming this component then connects to this service's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Hands on each local broadcast of prefix + one of the space-separated names; the app's carry CATEGORY_DEFAULT. */
    static void listen(Context context, String prefix, String names, Consumer<Intent> heard) {
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter holds each of its categories, so without
        // this the app's broadcasts would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : names.split(" ")) {
            filter.addAction(prefix + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.accept(intent);
            }
        }, filter);
    }

    /** Idles the main looper until done holds, for work on other threads; fails after 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // done is checked before any sleep, so a condition already met returns at once; 1000 tries
        // of 10 ms give the 10 s limit.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            // Runs callbacks other threads posted, such as broadcasts, between checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
