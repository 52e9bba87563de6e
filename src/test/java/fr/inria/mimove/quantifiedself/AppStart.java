/*
 * Runs the app's start through Host.start with native graphics and walks Main's window view tree,
 * printing the visible texts. It then renders the root view into a PNG file. main runs the class
 * through JUnitCore so it works as a command-line program, exiting 0 on success and 1 otherwise.
 */
package fr.inria.mimove.quantifiedself;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, as the host does it: Splash from the launcher, then Main.
 * Prints the texts on screen and writes target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Main main = Host.start().get();
		View root = main.getWindow().getDecorView().getRootView();
		print(root);
		// The bitmap takes the root view's laid-out size; under the NATIVE graphics mode, drawing
		// through the Canvas renders real pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree; only non-empty TextViews print, in
		// depth-first order.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
