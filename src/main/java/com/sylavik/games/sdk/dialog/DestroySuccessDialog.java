/*
 * Shows a message view with one or two buttons, where either button clears the processing flag,
 * removes the view and then tells the callback which button was pressed.
 */
package com.sylavik.games.sdk.dialog;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.util.PayUtils;

/** A full-screen message with a confirm button, and a cancel button when buttons is 2. */
public class DestroySuccessDialog extends FrameLayout {
  public interface DialogCallback {
    void onConfirm();

    void onCancel();
  }

  public DestroySuccessDialog(Context ctx, int buttons, String message, DialogCallback cb) {
    super(ctx);
    inflate(ctx, R.layout.ujoy_dialog_destroy_success, this);
    ((TextView) findViewById(R.id.ujoy_notice_content)).setText(message);
    // One listener serves both buttons. The flag is cleared and the view removed before the
    // callback runs, so the callback can show another view. The right button means confirm and any
    // other id means cancel.
    OnClickListener close = v -> {
      AppContext.setProcessing(false);
      PayUtils.removeView(this);
      if (v.getId() == R.id.ujoy_btn_right) cb.onConfirm();
      else cb.onCancel();
    };
    findViewById(R.id.ujoy_btn_right).setOnClickListener(close);
    findViewById(R.id.ujoy_btn_left).setOnClickListener(close);
    // Any buttons value other than 2 hides the left button and leaves confirm as the only choice.
    findViewById(R.id.ujoy_btn_left).setVisibility(buttons == 2 ? VISIBLE : GONE);
  }
}
