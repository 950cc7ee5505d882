// Stand-in for the Android support library's AlertDialog: a Dialog with title, message, view and buttons.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Lays out, top to bottom: title, message, the custom view, then the negative and positive buttons. */
public class AlertDialog extends Dialog {
  AlertDialog(Builder b) {
    super(b.context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Context c = getContext();
    int pad = (int) (24 * c.getResources().getDisplayMetrics().density);
    LinearLayout content = new LinearLayout(c);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(pad, pad, pad, pad / 3);
    if (b.title != null) {
      TextView title = new TextView(c);
      title.setTextAppearance(c, android.R.style.TextAppearance_Material_Title);
      title.setText(b.title);
      title.setPadding(0, 0, 0, pad / 2);
      content.addView(title);
    }
    if (b.message != null) {
      TextView message = new TextView(c);
      message.setTextAppearance(c, android.R.style.TextAppearance_Material_Subhead);
      message.setText(b.message);
      content.addView(message);
    }
    if (b.view != null) {
      // The weight lets a tall view shrink so the buttons stay on screen.
      content.addView(b.view, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    LinearLayout buttons = new LinearLayout(c);
    buttons.setGravity(Gravity.END);
    addButton(buttons, b.negativeLabel, b.negative, BUTTON_NEGATIVE);
    addButton(buttons, b.positiveLabel, b.positive, BUTTON_POSITIVE);
    content.addView(buttons);
    setContentView(content);
    setOnCancelListener(b.cancelListener);
  }

  private void addButton(LinearLayout row, int label, final OnClickListener listener,
      final int which) {
    // A null listener leaves the button out here, unlike the support library, which still shows a
    // button set with a null listener and just dismisses the dialog when it is clicked.
    if (listener == null) {
      return;
    }
    Button button = new Button(getContext(), null, android.R.attr.buttonBarButtonStyle);
    button.setText(label);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onClick(AlertDialog.this, which);
        dismiss();
      }
    });
    row.addView(button);
  }

  public static class Builder {
    final Context context;
    CharSequence title;
    CharSequence message;
    View view;
    int positiveLabel;
    DialogInterface.OnClickListener positive;
    int negativeLabel;
    DialogInterface.OnClickListener negative;
    DialogInterface.OnCancelListener cancelListener;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setTitle(int titleId) {
      title = context.getText(titleId);
      return this;
    }

    public Builder setMessage(CharSequence message) {
      this.message = message;
      return this;
    }

    public Builder setView(View view) {
      this.view = view;
      return this;
    }

    public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
      cancelListener = listener;
      return this;
    }

    public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
      positiveLabel = textId;
      positive = listener;
      return this;
    }

    public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
      negativeLabel = textId;
      negative = listener;
      return this;
    }

    public AlertDialog create() {
      return new AlertDialog(this);
    }
  }
}
