/*
 * Stand-in for the phone: Robolectric hosts the app, and this class adds the little a phone does that
 * Robolectric leaves out (it runs the main looper in real time, starts the activities and services the
 * app asks for, delivers activity results, and feeds GPS fixes and camera frames). It is also the
 * program's start: it starts the stand-in deals server, then the manifest's launcher activity, and
 * takes commands, one a line, from a script file or standard input (see README.md, Start).
 */
package com.renritec.android.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.renritec.android.stubs.server.StandInServer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceGeocoder.class)
public class Device {

    /** `stubs/device/start [script]`: the script's commands, else standard input. */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("device.script", args[0]);
        }
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static final PrintStream out = System.out;
    private final List<Screen> stack = new ArrayList<Screen>();
    private int startId;
    private long lastTick = System.currentTimeMillis();
    private final java.util.Set<View> surfaced = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<View, Boolean>());
    private String lastToast;
    private Camera.Parameters backCamera;
    private String lastFlash = Camera.Parameters.FLASH_MODE_OFF;
    private boolean covered;

    /** An activity on the back stack, with the request code its starter waits on (-1: none). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    @Test
    public void run() throws Exception {
        StandInServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only camera 0, facing back, is registered, so the app sees a single camera where a phone
        // may also have a front one.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        // a phone with an autofocus camera and a torch
        for (String feature : new String[] {android.content.pm.PackageManager.FEATURE_CAMERA,
                android.content.pm.PackageManager.FEATURE_CAMERA_AUTOFOCUS, android.content.pm.PackageManager.FEATURE_CAMERA_FLASH}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        // the back camera keeps its parameters from one open to the next: they list the torch
        Camera camera = Camera.open(0);
        backCamera = camera.getParameters();
        // Off and torch are the only flash modes listed, whatever the app asks about; a real back
        // camera lists the modes its hardware supports.
        shadowOf(backCamera).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        backCamera.setFlashMode(lastFlash);
        camera.release();
        // the phone plays every sound it is given
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(launch, -1);
        lastTick = System.currentTimeMillis();
        pump(1000);
        printScreen();
        String script = System.getProperty("device.script");
        BufferedReader in = new BufferedReader(script != null ? new FileReader(script) : new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                command(line);
            } catch (Exception e) {
                out.println("! " + e);
            }
            printScreen();
        }
        in.close();
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String name = words[0];
        if (name.equals("screen")) {
            return;
        } else if (name.equals("wait")) {
            pump(Long.parseLong(rest));
            return;
        } else if (name.equals("tap") || name.equals("long")) {
            View view = find(rest);
            click(view, name.equals("long"));
        } else if (name.equals("swipe")) {
            String[] args = rest.split("\\s+");
            swipe(find(args[0]), args[1].equals("left"));
        } else if (name.equals("type")) {
            String[] args = rest.split("\\s+", 2);
            TextView view = (TextView) find(args[0]);
            view.requestFocus();
            view.setText(args.length > 1 ? args[1] : "");
            if (view instanceof EditText) {
                ((EditText) view).setSelection(view.getText().length());
            }
        } else if (name.equals("key")) {
            key(rest);
        } else if (name.equals("menu")) {
            Activity activity = front();
            int id = rest.equals("home") ? android.R.id.home
                    : activity.getResources().getIdentifier(rest, "id", activity.getPackageName());
            if (id == 0) {
                throw new IllegalArgumentException("no menu item " + rest);
            }
            shadowOf(activity).clickMenuItem(id);
        } else if (name.equals("gps")) {
            String[] args = rest.split("\\s+");
            gps(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
        } else if (name.equals("scan")) {
            scan(rest);
        } else if (name.equals("open")) {
            open(rest);
        } else if (name.equals("signin")) {
            SignIn.signIn(front(), rest);
        } else if (name.equals("shot")) {
            shot(rest);
        } else {
            throw new IllegalArgumentException("unknown command " + name);
        }
        pump(700);
    }

    // ---- activities, services and the looper -------------------------------------------------

    private void start(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                out.println("  (intent for another app: " + intent + ")");
                // its screen covers the app's until `key back`
                cover();
                // Nothing of the other app runs: the front activity is only paused and stopped. An
                // intent that no activity resolves lands here too, whereas on a phone
                // startActivity throws ActivityNotFoundException for it.
                covered = !stack.isEmpty();
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent = new Intent(intent).setComponent(component);
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            out.println("  (no activity " + component.getClassName() + ")");
            return;
        }
        cover();
        covered = false;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(new Screen(controller, requestCode));
        controller.setup();
    }

    /** A new screen covers the app's: its front activity pauses and stops, unless finishing or covered already. */
    private void cover() {
        if (!covered && !stack.isEmpty() && !front().isFinishing()) {
            // The order differs from a phone's. There the new activity is created, started and
            // resumed before the covered one stops; here the old one stops before
            // controller.setup() runs in start().
            stack.get(stack.size() - 1).controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        }
    }

    /** Runs the main looper for the given real time, starting what the app asks for on the way. */
    private void pump(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // the looper's clock follows the real one
            long now = System.currentTimeMillis();
            // The main looper's clock advances by the real time since the last tick, at least 1
            // ms, so delayed posts fire near their real delay. For example, a 500 ms postDelayed
            // runs after roughly 25 passes of the 20 ms loop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastTick)));
            lastTick = now;
            runStartedServices();
            followActivities();
            if (!stack.isEmpty()) {
                surfaces(front().getWindow().getDecorView());
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        followActivities();
    }

    private void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
        }
    }

    private void followActivities() {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null;) {
            start(next.intent, next.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.activity().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // Here the finished activity is stopped and destroyed before its result is delivered
            // and before the one below restarts. On a phone the one below gets its result and
            // resumes first.
            screen.controller.pause().stop().destroy();
            if (wasTop && !stack.isEmpty()) {
                Screen top = stack.get(stack.size() - 1);
                if (screen.requestCode >= 0) {
                    ShadowActivity finished = shadowOf(screen.activity());
                    // A result goes only to the screen now on top, and only when the finished one
                    // was on top itself; a finishing screen lower in the stack is just removed.
                    shadowOf(top.activity()).callOnActivityResult(screen.requestCode, finished.getResultCode(), finished.getResultIntent());
                }
                if (!top.activity().isFinishing() && !covered) {
                    top.controller.restart().start().resume();
                }
            }
        }
    }

    /** A shown SurfaceView gets its surface, as the window system gives it on a phone. */
    private void surfaces(View view) {
        // Each SurfaceView gets surfaceCreated and surfaceChanged once, when first shown with a
        // width. surfaceDestroyed is never called, so hiding and showing it again does not repeat
        // them as a phone would.
        if (view instanceof android.view.SurfaceView && view.isShown() && view.getWidth() > 0 && surfaced.add(view)) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = new org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public android.view.Surface getSurface() {
                    return new android.view.Surface();
                }
            };
            for (android.view.SurfaceHolder.Callback callback : new ArrayList<android.view.SurfaceHolder.Callback>(
                    shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                surfaces(group.getChildAt(i));
            }
        }
    }

    private Activity front() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no activity is running");
        }
        return stack.get(stack.size() - 1).activity();
    }

    // ---- what the screen shows ---------------------------------------------------------------

    private View root() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return front().getWindow().getDecorView();
    }

    private static Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private void printScreen() {
        if (stack.isEmpty()) {
            out.println("= (no activity: the app has closed)");
            return;
        }
        Activity activity = front();
        out.println("= " + activity.getClass().getSimpleName() + (covered ? " (behind another app)" : "") + (topDialog() != null ? " + dialog" : ""));
        if (topDialog() != null) {
            print(topDialog().getWindow().getDecorView(), "  [dialog] ");
        }
        print(activity.getWindow().getDecorView(), "  ");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            out.println("  [toast] " + toast);
        }
        lastToast = toast;
        if (!backCamera.getFlashMode().equals(lastFlash)) {
            out.println("  [flash] " + backCamera.getFlashMode());
        }
        lastFlash = backCamera.getFlashMode();
    }

    private void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        boolean framework = id != null && id.startsWith("android:");
        if ((id != null && !framework) || (text != null && text.length() > 0)) {
            StringBuilder line = new StringBuilder(indent);
            line.append(id != null ? id : "-").append(' ').append(view.getClass().getSimpleName());
            if (text != null && text.length() > 0) {
                line.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
            }
            if (view instanceof Checkable) {
                line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
            }
            if (!view.isEnabled()) {
                line.append(" disabled");
            }
            out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            String pkg = view.getResources().getResourcePackageName(id);
            String name = view.getResources().getResourceEntryName(id);
            return pkg.equals("android") ? "android:" + name : name;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A shown view by its id name or its text (the dialog's views first). */
    private View find(String what) {
        View found = find(root(), what);
        if (found == null && topDialog() != null) {
            found = find(front().getWindow().getDecorView(), what);
        }
        if (found == null) {
            throw new IllegalArgumentException("nothing shown is called " + what);
        }
        return found;
    }

    private static View find(View view, String what) {
        if (!view.isShown()) {
            return null;
        }
        if (what.equals(idName(view))
                || (view instanceof TextView && what.equalsIgnoreCase(((TextView) view).getText().toString().trim()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- input -------------------------------------------------------------------------------

    /**
     * A tap (or long press) on the view, or on the clickable parent that holds it. A list row is
     * touched where it is shown, so the list (or a gesture listener on it) sees the finger.
     */
    private void click(View view, boolean longPress) throws Exception {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A list row without its own click handling has the list's item callbacks called
            // directly rather than being sent touch events, unless the list has a touch listener.
            if (v.getParent() instanceof AdapterView && !(v == view && v.isClickable() && !longPress)) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                if (hasTouchListener(list)) {
                    // a gesture listener on the list sees the finger itself
                    touch(v, longPress ? android.view.ViewConfiguration.getLongPressTimeout() + 200 : 50);
                    return;
                }
                int position = list.getPositionForView(v);
                long id = list.getItemIdAtPosition(position);
                if (!longPress) {
                    list.performItemClick(v, position, id);
                } else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, id);
                } else {
                    v.performLongClick();
                }
                return;
            }
            if (longPress ? v.isLongClickable() : v.isClickable()) {
                if (longPress) {
                    v.performLongClick();
                } else {
                    v.performClick();
                }
                return;
            }
        }
        touch(view, longPress ? android.view.ViewConfiguration.getLongPressTimeout() + 200 : 50);
    }

    private static boolean hasTouchListener(View view) throws ReflectiveOperationException {
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(view);
        if (listeners == null) {
            return false;
        }
        Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
        touch.setAccessible(true);
        return touch.get(listeners) != null;
    }

    /** A finger put on the middle of the view and lifted after the given time. */
    private void touch(View view, long holdMillis) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        // One still pointer with no history; the looper runs for the hold time between down and
        // up.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        pump(holdMillis);
        long up = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger drawn across the view, dispatched from the window as a touch screen would. */
    private void swipe(View view, boolean left) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        float from = at[0] + view.getWidth() * (left ? 0.9f : 0.1f);
        float to = at[0] + view.getWidth() * (left ? 0.1f : 0.9f);
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            // The five moves are 20 ms apart by event time but are dispatched at once, with no
            // looper run between them. For example, a 100-wide view at x=0 swiped left gets moves
            // at 74, 58, 42, 26 and 10.
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, to, y, 0));
    }

    private void key(String which) {
        Activity activity = front();
        if (which.equals("enter")) {
            View focus = root().findFocus();
            if (!(focus instanceof TextView)) {
                throw new IllegalStateException("no text field has the focus");
            }
            TextView field = (TextView) focus;
            int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            // Enter never reaches the field as a key event: its editor action is called directly,
            // and DONE is used when the field names no action.
            field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
            return;
        }
        int code = which.equals("back") ? KeyEvent.KEYCODE_BACK : which.equals("search") ? KeyEvent.KEYCODE_SEARCH : -1;
        if (code < 0) {
            throw new IllegalArgumentException("keys: back, search, enter");
        }
        if (covered && code == KeyEvent.KEYCODE_BACK) {
            // Back leaves the other app's screen for the app's
            covered = false;
            stack.get(stack.size() - 1).controller.restart().start().resume();
            return;
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            return;
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A fix from the location providers (GPS and network alike). */
    private static void gps(double lat, double lon) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            // Both providers report the same point with a fixed 10 m accuracy and are enabled on
            // every fix.
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** A camera preview frame (NV21) showing the barcode: EAN-13/UPC-A/EAN-8 by length, else a QR code. */
    private void scan(String digits) throws Exception {
        Camera camera = openCamera();
        if (camera == null) {
            throw new IllegalStateException("no camera is open");
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size != null ? size.width : 640;
        int height = size != null ? size.height : 480;
        BarcodeFormat format = !digits.matches("\\d+") ? BarcodeFormat.QR_CODE
                : digits.length() == 13 ? BarcodeFormat.EAN_13 : digits.length() == 12 ? BarcodeFormat.UPC_A
                : digits.length() == 8 ? BarcodeFormat.EAN_8 : BarcodeFormat.CODE_128;
        BitMatrix matrix = new MultiFormatWriter().encode(digits, format, width, height);
        // NV21 has a full luma plane followed by half as many chroma bytes, all set to 128 so the
        // frame has no colour. For example, 640x480 gives 307200 + 153600 = 460800 bytes. Bars are
        // luma 0x10 and spaces 0xF0, filling the frame with no blur, noise or skew.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = matrix.get(x, y) ? (byte) 0x10 : (byte) 0xF0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // a phone keeps sending frames: the app skips those of the preview's first seconds
        pump(3000);
        if (openCamera() == camera) {
            // Only two frames are sent, not a steady stream; the second is sent only if the same
            // camera is still held after three seconds.
            shadowOf(camera).invokePreviewCallback(frame);
        }
    }

    /** The camera the front screen (or one of its fragments) holds open. */
    private Camera openCamera() throws ReflectiveOperationException {
        List<Object> holders = new ArrayList<Object>();
        Activity activity = front();
        holders.add(activity);
        if (activity instanceof android.support.v4.app.FragmentActivity) {
            collectFragments(((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager(), holders);
        }
        for (Object holder : holders) {
            for (Class<?> c = holder == null ? null : holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getType() == Camera.class && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        Object camera = field.get(holder);
                        if (camera != null) {
                            return (Camera) camera;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** support-v4 r7 has no getFragments(): the manager's active fragments, read from it. */
    private static void collectFragments(android.support.v4.app.FragmentManager manager, List<Object> into)
            throws ReflectiveOperationException {
        Field active = manager.getClass().getDeclaredField("mActive");
        active.setAccessible(true);
        List<?> list = (List<?>) active.get(manager);
        if (list != null) {
            into.addAll(list);
        }
    }

    /** `open <uri> [key=value ...]`: a link from outside; `open launcher key=value ...`: the launcher icon, e.g. from a push notification. */
    private void open(String args) {
        String[] words = args.split("\\s+");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = words[0].equals("launcher") ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(words[0])).addCategory(Intent.CATEGORY_BROWSABLE);
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            intent.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent, -1);
    }

    private void shot(String file) throws Exception {
        View root = root();
        // The screen is drawn at the root's laid-out size, at least 1x1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OutputStream stream = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
        out.println("  (picture written to " + file + ")");
    }
}
