/*
 * Full-screen dim overlay that offers in-app or web payment. Every button removes the overlay;
 * close stops there, and the other two save the choice if asked, then pass mode 0 or 1 to the
 * listener.
 */
package com.sylavik.games.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.pay.ClickGuard;
import com.sylavik.games.sdk.pay.PreferenceKeys;
import com.sylavik.games.sdk.util.PayUtils;
import com.sylavik.games.sdk.util.PrefUtils;

/**
 * Asks for in-app (0) or web (1) payment; the choice can be remembered.
 */
public class PaymentModeView extends FrameLayout implements View.OnClickListener {
  public interface Listener {
    void onSelect(int mode);
  }

  public Listener listener;
  public CheckBox rememberBox;

  public PaymentModeView(Activity activity, Listener listener) {
    super(activity);
    this.listener = listener;
    inflate(activity, R.layout.ujoy_view_payment_mode, this);
    setBackgroundResource(R.color.ujoy_color_dim);
    // As a clickable view, the overlay takes the taps, so the views behind it do not get them.
    setClickable(true);
    rememberBox = findViewById(R.id.ujoy_pay_remember);
    findViewById(R.id.ujoy_pay_close).setOnClickListener(this);
    findViewById(R.id.ujoy_pay_inapp).setOnClickListener(this);
    findViewById(R.id.ujoy_pay_web).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (ClickGuard.isFastClick(id)) return;
    // Removal comes before the close check, so close also takes the overlay away, without calling
    // the listener.
    PayUtils.removeView(this);
    if (id == R.id.ujoy_pay_close) return;
    // Any button other than the web button, here the in-app one, maps to 0.
    int mode = id == R.id.ujoy_pay_web ? 1 : 0;
    if (rememberBox.isChecked()) {
      Context context = getContext();
      // Three separate apply calls store the flag, the time in epoch milliseconds and the mode;
      // nothing is written when the box is unchecked.
      PrefUtils.putBoolean(context, PreferenceKeys.PAYMENTS_REMEMBER, true);
      PrefUtils.putLong(context, PreferenceKeys.PAYMENTS_REMEMBER_TIME, System.currentTimeMillis());
      PrefUtils.putInt(context, PreferenceKeys.PAYMENTS_TYPE, mode);
    }
    listener.onSelect(mode);
  }
}
