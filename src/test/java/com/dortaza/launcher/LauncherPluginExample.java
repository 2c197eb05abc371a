/*
 * The host's part of a start: Android starts LauncherPlugin (here under Robolectric), with the data
 * URI in -Duri when one is given, and the game's scripts then call its methods by name, as listed in
 * -Dcalls: "method arg arg;method;newIntent URI". A String[] parameter takes its argument split at
 * ",". "newIntent URI" delivers a new intent to the running activity. Run it with
 * mvn -B test -Dtest=LauncherPluginExample -Duri=... -Dcalls=...
 */
package com.dortaza.launcher;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherPluginExample {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Intent lIntent = new Intent(Intent.ACTION_MAIN);
		if (System.getProperty("uri") != null) {
			lIntent.setData(Uri.parse(System.getProperty("uri")));
		}
		ActivityController<LauncherPlugin> lController = Robolectric.buildActivity(LauncherPlugin.class, lIntent).setup();

		for (String lCall : System.getProperty("calls", "").split(";")) {
			String[] lWords = lCall.trim().split(" +");
			String[] lArguments = Arrays.copyOfRange(lWords, 1, lWords.length);
			if (lWords[0].equals("newIntent")) {
				lController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(lArguments[0])));
				continue;
			}
			for (Method lMethod : LauncherPlugin.class.getMethods()) {
				if (lMethod.getName().equals(lWords[0]) && lMethod.getParameterCount() == lArguments.length) {
					Object[] lValues = new Object[lArguments.length];
					for (int i = 0; i < lArguments.length; i++) {
						lValues[i] = (lMethod.getParameterTypes()[i] == String[].class) ? lArguments[i].split(",") : lArguments[i];
					}
					System.out.println(lWords[0] + "(" + String.join(" ", lArguments) + ") -> " + lMethod.invoke(lController.get(), lValues));
				}
			}
		}
	}
}
