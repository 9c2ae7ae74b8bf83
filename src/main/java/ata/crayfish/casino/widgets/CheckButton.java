/*
 * Compound row made of a checkbox image, a label and an optional numeric value. The checked state
 * is shown by switching the checkbox drawable's level between 0 and 1. The checkbox is visible
 * only while the view is enabled, and setCheckEnabled can show or hide it only on an enabled view.
 * A value of zero hides the value text.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

public class CheckButton extends RelativeLayout {
  private Context context;

  private ImageView checkbox;
  private TextView text;
  private TextView value;

  private boolean checkEnabled = false;

  public CheckButton(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    context = ctx;

    LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context
        .LAYOUT_INFLATER_SERVICE);
    // With a root given and no attach flag, the layout is added as children of this view.
    View view = inflater.inflate(R.layout.widget_checkbutton, this);

    checkbox = (ImageView)view.findViewById(R.id.iv_checkbox);
    text = (TextView)view.findViewById(R.id.tv_text);
    value = (TextView)view.findViewById(R.id.tv_value);
  }

  public void setText(String string) {
    text.setText(string);
  }

  public void setChecked(boolean checked) {
    // Changes the level on the drawable already held by the ImageView, so the layout must supply a
    // drawable that draws differently at levels 0 and 1.
    checkbox.getDrawable().setLevel(checked ? 1 : 0);
  }

  public void setCheckEnabled(boolean enabled) {
    // A disabled view ignores this call, so it cannot bring back the checkbox that
    // setEnabled(false) hid.
    if (!isEnabled()) {
      return;
    }
    checkEnabled = enabled;
    checkbox.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }

  public void setValue(long bet) {
    // Zero hides the value text but still formats and stores it, so a later non-zero value shows
    // up right away.
    value.setVisibility(bet == 0 ? View.GONE : View.VISIBLE);
    text.invalidate();
    value.setText(Utility.formatDecimal(bet, true, 1));
  }

  public void setTextSize(float size) {
    text.setTextSize(size);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Enabling always shows the checkbox again, even if setCheckEnabled(false) hid it before.
    checkbox.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }
}
