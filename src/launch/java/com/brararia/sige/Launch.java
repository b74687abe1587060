/*
 * Drives the app's launch path under Robolectric. It mounts external storage, runs the launcher
 * until it finishes, and prints each regular file left in storage. It then builds the activity the
 * launcher started, registers the download service's binder, runs the expansion helper's setup,
 * and prints the recorded engine calls. The order matters: the file listing expects the launcher's
 * work to be done, and the game intent exists only after the launcher has started it. The binder
 * must also be registered before the helper's setup binds to the service.
 */
package com.brararia.sige;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;

import com.brararia.engine.Engine;
import com.torraren.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the program under Robolectric, doing the Android host's part and no more: storage, the
 * launcher, the game activity that it starts, and the engine's opening call. Run it with
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's shadow makes Environment report external storage as mounted, so storage
		// paths are treated as usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls at most 1000 times with a 10 ms sleep, about ten seconds. Each pass idles the main
		// looper so posted work runs, and the loop stops as soon as the launcher is finishing.
		for (int i = 0; i < 1000 && !launcher.isFinishing(); ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Path storage = Environment.getExternalStorageDirectory().toPath();
		try (java.util.stream.Stream<Path> files = Files.walk(storage)) {
			files.filter(Files::isRegularFile).forEach(file -> System.out.println("unpacked: " + storage.relativize(file)));
		}

		Intent game = shadowOf(launcher).getNextStartedActivity();
		ActivityInfo info = app.getPackageManager().getActivityInfo(game.getComponent(), 0);
		// An activity-alias entry carries its real class in targetActivity, while a plain activity
		// has null there, so its own name is used.
		String target = info.targetActivity != null ? info.targetActivity : info.name;
		Activity activity = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), game).setup().get();
		System.out.println("started: " + game.getComponent().getClassName() + " -> " + activity.getClass().getName());

		CommonDownloaderService service = Robolectric.setupService(CommonDownloaderService.class);
		Intent bind = new Intent(app, CommonDownloaderService.class);
		// Maps the service's component to its binder, so a later bindService for that component is
		// answered with this service.
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
		new APKExpansionHelper(activity).setup();
		// Runs callbacks posted during setup before the engine record is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("engine: " + Engine.calls);
	}
}
