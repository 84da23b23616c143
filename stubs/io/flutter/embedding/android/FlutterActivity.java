// Stand-in of the Flutter embedding, the host that runs the app's Dart UI and that no reachable
// registry serves: it makes the engine, lets the app configure it, hands the Dart side the initial
// route and switches from the launch theme to the activity's NormalTheme meta-data, as the real
// one does; it draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            int theme = metaData == null ? 0 : metaData.getInt("io.flutter.embedding.android.NormalTheme");
            if (theme != 0) setTheme(theme);
        } catch (PackageManager.NameNotFoundException ignored) {
            // No meta-data: the launch theme stays
        }
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
        String route = getInitialRoute();
        if (route != null) engine.getNavigationChannel().setInitialRoute(route);
    }

    public FlutterEngine getFlutterEngine() {
        return engine;
    }

    /**
     * Empty here, so no plugins get registered; the real FlutterActivity registers the app's
     * generated plugins in this method.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public String getInitialRoute() {
        return getIntent().getStringExtra("route");
    }
}
