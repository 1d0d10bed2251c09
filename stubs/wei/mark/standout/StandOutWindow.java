// Stand-in for the StandOut library's StandOutWindow: a service that shows floating windows over other apps.
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Windows are shown and closed through intents that start the service. While a window is shown,
 * the service runs in the foreground with a persistent notification.
 */
public abstract class StandOutWindow extends Service {
	private static final String ACTION_SHOW = "SHOW";
	private static final String ACTION_CLOSE = "CLOSE";
	private static final String ACTION_CLOSE_ALL = "CLOSE_ALL";
	private static final String EXTRA_ID = "id";
	private static final String CHANNEL = "standout";

	private final Map<Integer, Window> windows = new HashMap<Integer, Window>();

	/**
	 * Only two of StandOut's flags exist here; the others, such as system window decorations, are
	 * absent, so the frame draws no title bar.
	 */
	public static class StandOutFlags {
		public static final int FLAG_BODY_MOVE_ENABLE = 1;
		public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 2;
	}

	/**
	 * x or y Integer.MIN_VALUE centres the window on the screen in that direction.
	 */
	public static class LayoutParams extends WindowManager.LayoutParams {
		public LayoutParams(int id, int w, int h, int x, int y) {
			super(w, h, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
					FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
			this.x = x;
			this.y = y;
			gravity = Gravity.TOP | Gravity.LEFT;
		}
	}

	/**
	 * The window's frame; its content is what createAndAttachView puts in it. Touches go to
	 * onTouchBody and, with FLAG_BODY_MOVE_ENABLE, drag the window.
	 */
	public class Window extends FrameLayout {
		private final int id;
		private float downX, downY;
		private int startX, startY;

		Window(int id) {
			super(StandOutWindow.this);
			this.id = id;
		}

		@Override
		public StandOutWindow.LayoutParams getLayoutParams() {
			return (StandOutWindow.LayoutParams) super.getLayoutParams();
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			StandOutWindow.LayoutParams params = getLayoutParams();
			if ((getFlags(id) & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0 && params != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getRawX();
					downY = event.getRawY();
					startX = params.x;
					startY = params.y;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					params.x = startX + (int) (event.getRawX() - downX);
					params.y = startY + (int) (event.getRawY() - downY);
					windowManager().updateViewLayout(this, params);
				}
			}
			onTouchBody(id, this, this, event);
			super.dispatchTouchEvent(event);
			return true;
		}
	}

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id));
	}

	public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
		context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
	}

	public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
		return new Intent(context, cls).setAction(ACTION_CLOSE).putExtra(EXTRA_ID, id);
	}

	protected abstract String getAppName();

	protected abstract int getAppIcon();

	protected abstract void createAndAttachView(int id, FrameLayout frame);

	protected abstract LayoutParams getParams(int id, Window window);

	protected abstract String getPersistentNotificationTitle(int id);

	protected abstract String getPersistentNotificationMessage(int id);

	protected abstract Intent getPersistentNotificationIntent(int id);

	protected int getFlags(int id) {
		return 0;
	}

	/**
	 * Returning true keeps the window from being shown.
	 */
	protected boolean onShow(int id, Window window) {
		return false;
	}

	/**
	 * Returning true keeps the window open.
	 */
	protected boolean onClose(int id, Window window) {
		return false;
	}

	protected boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		int id = intent == null ? 0 : intent.getIntExtra(EXTRA_ID, 0);
		if (ACTION_SHOW.equals(action))
			show(id);
		else if (ACTION_CLOSE.equals(action))
			close(id);
		else if (ACTION_CLOSE_ALL.equals(action))
			closeAll();
		if (windows.isEmpty())
			stopSelf(startId);
		return START_NOT_STICKY;
	}

	private WindowManager windowManager() {
		return (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	private void show(int id) {
		if (windows.containsKey(id))
			return;
		Window window = new Window(id);
		LayoutParams params = getParams(id, window);
		createAndAttachView(id, window);
		if ((getFlags(id) & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0)
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (params.x == Integer.MIN_VALUE)
			params.x = (dm.widthPixels - params.width) / 2;
		if (params.y == Integer.MIN_VALUE)
			params.y = (dm.heightPixels - params.height) / 2;
		if (onShow(id, window))
			return;
		windowManager().addView(window, params);
		windows.put(id, window);

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, getAppName(), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(getAppIcon())
				.setContentTitle(getPersistentNotificationTitle(id))
				.setContentText(getPersistentNotificationMessage(id))
				.setContentIntent(PendingIntent.getService(this, id, getPersistentNotificationIntent(id),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true);
		startForeground(getClass().hashCode(), builder.build());
	}

	private void close(int id) {
		Window window = windows.get(id);
		if (window == null || onClose(id, window))
			return;
		windows.remove(id);
		windowManager().removeView(window);
		if (windows.isEmpty()) {
			stopForeground(true);
			stopSelf();
		}
	}

	public void closeAll() {
		for (int id : new ArrayList<Integer>(windows.keySet()))
			close(id);
	}
}
