package dk.norlerel.app.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.norlerel.app.MainActivity;
import dk.norlerel.app.MainActivityTest;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Does the launcher's part for one placed widget under Robolectric, and reads what it shows. */
final class WidgetHost {
  static final int WIDGET = 7;

  private final Application app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

  /** The bridge that MainActivity registers on its WebView for the page. */
  static WidgetBridge bridge(MainActivity activity) {
    return (WidgetBridge) shadowOf(MainActivityTest.webView(activity)).getJavascriptInterface("NorleRelWidget");
  }

  /** Places the widget at a height, or resizes it. */
  void place(int heightDp) {
    shadowOf(manager).bindAppWidgetId(WIDGET, new ComponentName(app, CalendarWidgetProvider.class));
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
    manager.updateAppWidgetOptions(WIDGET, options);
    new CalendarWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
  }

  /** Sends the update broadcast and waits for the refresh. */
  void update() throws InterruptedException {
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
      .setClass(app, CalendarWidgetProvider.class)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET}));
    settle();
  }

  /** Delivers the pending broadcasts and waits for the widget's network threads. */
  static void settle() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("norlerel-widget-")) thread.join();
    }
  }

  View view() {
    return shadowOf(manager).getViewFor(WIDGET);
  }

  /** The widget's non-blank texts in order. */
  List<String> texts() {
    List<String> out = new ArrayList<>();
    collect(view(), out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    if (view instanceof TextView && !((TextView) view).getText().toString().isEmpty()) {
      out.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
  }
}
