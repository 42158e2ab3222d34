/*
 * Connects RemoteWifiActivity's annotated members to its views. It finds the tbRemoteServer toggle
 * and the buttonBack view under a root view and wires the button to clickBack; unbind reverses
 * this.
 */
package com.weldebex.app.vibroband;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RemoteWifiActivity_ViewBinding implements Unbinder {
  private RemoteWifiActivity target;

  private View buttonBackView;

  @UiThread
  public RemoteWifiActivity_ViewBinding(RemoteWifiActivity target) {
    // With only the activity given, the window's decor view is the root for the lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RemoteWifiActivity_ViewBinding(final RemoteWifiActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout, naming the field or method in
    // the message.
    target.tbServerOn = Utils.findRequiredViewAsType(source, R.id.tbRemoteServer, "field 'tbServerOn'", ToggleButton.class);
    view = Utils.findRequiredView(source, R.id.buttonBack, "method 'clickBack'");
    buttonBackView = view;
    // DebouncingOnClickListener drops a click that follows another too quickly, so a double tap
    // does not run clickBack twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RemoteWifiActivity target = this.target;
    // A second unbind fails because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tbServerOn = null;

    buttonBackView.setOnClickListener(null);
    buttonBackView = null;
  }
}
