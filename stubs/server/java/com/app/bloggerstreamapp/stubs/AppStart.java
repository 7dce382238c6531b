// The README's start: runs the app under Robolectric (the Android host here) against the stand-in server with the
// data of stubs/data, starts the launcher activity from its launcher intent and prints what its first screen shows.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.app.bloggerstreamapp.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the activity that the launcher intent names, as the launcher does. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> main = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(main, intent).setup().get();
    }

    /** Runs the main looper (and lets network replies in) until the condition holds, for at most 10 s. */
    public static boolean settle(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The visible texts of a view tree, one line per list row. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append("  ");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                sb.append(texts(g.getChildAt(i)));
                if (g instanceof RecyclerView) sb.append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Path.of("stubs/data").toAbsolutePath());
        try {
            Activity activity = launch();
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            settle(() -> texts(list).contains(" - ")); // the live score
            System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
            System.out.println(texts(activity.getWindow().getDecorView()));
        } finally {
            server.stop();
        }
    }
}
