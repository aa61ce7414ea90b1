/*
 * Stands in for the phone that hosts the app: Robolectric is the device, and this class plays the
 * system's part around it. It starts the portal stand-in, registers the phone's APN and media
 * providers and a device id, starts AlleTo and MainActivity, then builds every activity the app starts (with its
 * intent), pauses the one below, delivers setResult back to the caller when an activity finishes,
 * answers ACTION_IMAGE_CAPTURE with a plain placeholder JPEG written to EXTRA_OUTPUT, and prints the
 * intents meant for other apps (SMS, ACTION_VIEW ...).
 *
 * It reads commands on standard input and prints the top window (popup, dialog or activity) after
 * each one: every shown view with its id name, text or hint, checked or selected state, and the
 * items of lists, grids and spinners.
 *   click ID | long ID | type ID TEXT | item ID N | longitem ID N | key NAME | tap X Y
 *   wait [SECONDS] | shot FILE.png | quit
 * IDs are names from R.id, or android:id/NAME (dialog buttons: android:id/button1, button2);
 * "type focus TEXT" types into the focused view (a page's field). Key names are KeyEvent's
 * (back, menu, dpad_center, dpad_up, dpad_down, dpad_left, dpad_right, enter ...).
 * The phone's external storage is ./sdcard, where the app's own relative "sdcard/..." paths land.
 * stubs/phone runs it: java ... org.junit.runner.JUnitCore phone.Phone. Tests drive it the same way:
 * boot(), then send(command), which returns what the phone printed.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.alleto.MainActivity;
import com.alleto.MzBrowserView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	/** One running activity, with who started it and for which request. */
	static class Screen {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent intent;
		int requestCode;
	}

	private final ArrayList<Screen> mStack = new ArrayList<Screen>();
	private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();
	private PrintStream mOut = System.out;
	private int mToasts = 0;

	@Test
	public void run() throws Exception {
		boot();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = in.readLine(); line != null && !line.trim().equals("quit") && !mStack.isEmpty(); line = in.readLine())
			if (line.trim().length() != 0)
				send(line);
	}

	/** Starts the portal stand-in, the phone's parts and the app, and prints the first screen. */
	public String boot() throws Exception {
		PortalServer.start();
		Robolectric.setupContentProvider(ApnProvider.class, ApnProvider.AUTHORITY);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
		File storage = new File("sdcard").getAbsoluteFile();
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		start(new Intent(app, MainActivity.class), null, -1);
		settle(1);
		return print();
	}

	/** Carries out one command line and returns what was printed for it. */
	public String send(String line) throws Exception {
		mOut.println("> " + line);
		try {
			command(line.trim().split("\\s+", 3));
		} catch (Exception e) {
			mOut.println("! " + e);
		}
		settle(0.3);
		return print();
	}

	/** Prints into what boot and send return instead of standard output. */
	public Phone quiet() {
		mOut = new PrintStream(mPrinted, true);
		return this;
	}

	/** The activity on top. */
	public Activity top() {
		return mStack.get(mStack.size() - 1).controller.get();
	}

	private void command(String[] c) throws Exception {
		String op = c[0];
		if (op.equals("wait")) {
			settle(c.length > 1 ? Double.parseDouble(c[1]) : 2);
		} else if (op.equals("key")) {
			key(KeyEvent.class.getField("KEYCODE_" + c[1].toUpperCase()).getInt(null));
		} else if (op.equals("tap")) {
			View page = find(top().getWindow().getDecorView(), MzBrowserView.class);
			long t = SystemClock.uptimeMillis();
			float x = Float.parseFloat(c[1]), y = Float.parseFloat(c[2]);
			// The touch goes straight to the page view, in its own coordinates, and passes over
			// any popup or dialog; on a device it would be routed through the window to the view
			// under the point.
			page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		} else if (op.equals("shot")) {
			shot(c[1]);
		} else {
			View v = op.equals("type") && c[1].equals("focus") ? window().findFocus() : byId(c[1]);
			// "type" sets the whole text at once, so the field gets no key or input-method events
			// as it would from typing on a device.
			if (op.equals("click"))
				v.performClick();
			else if (op.equals("long"))
				v.performLongClick();
			else if (op.equals("type"))
				((EditText) v).setText(c.length > 2 ? c[2] : "");
			else if (op.equals("item") || op.equals("longitem"))
				item((AdapterView<?>) v, Integer.parseInt(c[2]), op.equals("longitem"));
			else
				mOut.println("! unknown command " + op);
		}
	}

	private void item(AdapterView<?> list, int position, boolean longPress) {
		if (list instanceof Spinner) {
			// The spinner takes the position directly, and its dropdown never opens as it would on
			// a tap.
			list.setSelection(position);
			return;
		}
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null)
			row = list.getAdapter().getView(position, null, list);
		long id = list.getAdapter().getItemId(position);
		if (longPress)
			list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
		else
			list.performItemClick(row, position, id);
	}

	private void key(int code) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
		PopupWindow popup = popup();
		Dialog dialog = dialog();
		if (popup != null) {
			View focus = popup.getContentView().findFocus();
			View target = focus != null ? focus : popup.getContentView();
			// Any key the popup's view leaves unhandled, on down or on up, dismisses the popup
			// here; Android's popup window dismisses itself on the back key.
			if (!target.dispatchKeyEvent(down) | !target.dispatchKeyEvent(up))
				popup.dismiss();
		} else if (dialog != null) {
			dialog.dispatchKeyEvent(down);
			dialog.dispatchKeyEvent(up);
		} else {
			top().dispatchKeyEvent(down);
			top().dispatchKeyEvent(up);
		}
	}

	/** Idles the main looper while worker threads answer, and plays the system's part. */
	private void settle(double seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idle();
			while (system())
				shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(40);
		} while (System.currentTimeMillis() < end);
	}

	/** Starts what was asked for, and closes finished activities. Returns true when anything changed. */
	private boolean system() throws Exception {
		boolean changed = false;
		IntentForResult asked;
		while (!mStack.isEmpty() && (asked = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			changed = true;
			Intent intent = asked.intent;
			Activity caller = top();
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(caller.getPackageName())) {
				start(intent, caller, asked.requestCode);
			} else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
				Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				// No camera app runs: one flat-colour 640x480 JPEG is written to EXTRA_OUTPUT, and
				// the caller gets RESULT_OK at once with an empty intent.
				Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
				photo.eraseColor(Color.rgb(70, 130, 180));
				OutputStream os = caller.getContentResolver().openOutputStream(out);
				photo.compress(Bitmap.CompressFormat.JPEG, 85, os);
				os.close();
				mOut.println("= camera: took a photo into " + out);
				shadowOf(caller).internalCallDispatchActivityResult(null, asked.requestCode, Activity.RESULT_OK, new Intent());
			} else {
				// Intents for other apps are only printed, so nothing starts and the caller never
				// receives a result for them.
				mOut.println("= intent for another app: " + intent + " extras " + intent.getExtras());
			}
		}
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Screen s = mStack.get(i);
			if (!s.controller.get().isFinishing())
				continue;
			changed = true;
			mStack.remove(i);
			Activity a = s.controller.get();
			// The finished activity is stopped and destroyed before the one below resumes; Android
			// resumes the one below first and destroys the finished one after.
			s.controller.pause().stop().destroy();
			if (s.caller != null && s.requestCode >= 0 && !s.caller.isFinishing())
				shadowOf(s.caller).internalCallDispatchActivityResult(null, s.requestCode,
						shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			if (i == mStack.size() && !mStack.isEmpty())
				mStack.get(i - 1).controller.resume();
		}
		return changed;
	}

	private void start(Intent intent, Activity caller, int requestCode) throws Exception {
		if (!mStack.isEmpty())
			mStack.get(mStack.size() - 1).controller.pause();
		Screen s = new Screen();
		s.caller = caller;
		s.intent = intent;
		s.requestCode = requestCode;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		mStack.add(s);
		s.controller = Robolectric.buildActivity(cls, intent).setup();
		mOut.println("= started " + cls.getSimpleName());
	}

	private PopupWindow popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() ? p : null;
	}

	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The root view of the top window. */
	private View window() {
		if (popup() != null)
			return popup().getContentView();
		if (dialog() != null)
			return dialog().getWindow().getDecorView();
		return top().getWindow().getDecorView();
	}

	private View byId(String name) {
		int id = name.startsWith("android:id/")
				? RuntimeEnvironment.getApplication().getResources().getIdentifier(name.substring(11), "id", "android")
				: RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.alleto");
		View v = id == 0 ? null : window().findViewById(id);
		if (v == null)
			throw new IllegalArgumentException("no view " + name + " in the top window");
		return v;
	}

	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	private String print() {
		if (ShadowToast.shownToastCount() > mToasts) {
			mToasts = ShadowToast.shownToastCount();
			mOut.println("= toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (mStack.isEmpty()) {
			mOut.println("[home screen: the app has no screen left]");
			return "";
		}
		String kind = popup() != null ? "popup" : dialog() != null ? "dialog" : "activity";
		mOut.println("[" + top().getClass().getSimpleName() + " " + kind + "]");
		dump(window(), "  ");
		mOut.flush();
		String printed = new String(mPrinted.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
		mPrinted.reset();
		return printed;
	}

	private void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		StringBuilder sb = new StringBuilder();
		if (v.getId() > 0) {
			try {
				String pkg = v.getResources().getResourcePackageName(v.getId());
				String name = v.getResources().getResourceEntryName(v.getId());
				sb.append(pkg.equals("android") ? "android:id/" + name : name);
			} catch (Exception e) {
				// an id made in code has no name
			}
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (text != null && text.length() > 0)
				sb.append(" \"").append(text).append('"');
		}
		if (v instanceof Checkable && ((Checkable) v).isChecked())
			sb.append(" [checked]");
		if (v.isSelected())
			sb.append(" [selected]");
		if (v instanceof MzBrowserView)
			sb.append(" (page ").append(((MzBrowserView) v).view().document() == null ? "-"
					: ((MzBrowserView) v).view().document().title()).append(')');
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			Adapter adapter = list.getAdapter();
			if (list instanceof Spinner)
				sb.append(" selected=").append(list.getSelectedItemPosition());
			mOut.println(indent + v.getClass().getSimpleName() + " " + sb.toString().trim());
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
				mOut.println(indent + "  " + i + ": " + texts(adapter.getView(i, null, list)).trim());
			return;
		}
		if (sb.length() > 0)
			mOut.println(indent + v.getClass().getSimpleName() + " " + sb.toString().trim());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent + (sb.length() > 0 ? "  " : ""));
	}

	private static String texts(View v) {
		if (v.getVisibility() == View.GONE)
			return "";
		if (v instanceof TextView)
			return " " + ((TextView) v).getText() + (v instanceof Checkable && ((Checkable) v).isChecked() ? " [checked]" : "");
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private void shot(String file) throws Exception {
		View root = window();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File f = new File(file);
		OutputStream os = new FileOutputStream(f);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		mOut.println("= shot " + f.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
