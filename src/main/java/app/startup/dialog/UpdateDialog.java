/*
 * Dialog that keeps a title, body and two click listeners from its constructor and applies them in
 * onCreate to the views of the update_dialog layout. onCreate runs when the dialog is first shown,
 * so values changed in the public fields after that don't reach the views.
 */
package app.startup.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dortavio.jecheondelivery.R;

public class UpdateDialog extends Dialog {
    public Button cancelButton, confirmButton;
    public TextView titleView, bodyView;
    public View.OnClickListener confirmListener,cancelListener;
    public String titleText;
    public String bodyText;

    public UpdateDialog(Context context, View.OnClickListener confirmListener, View.OnClickListener cancelListener, String title, String body) {
        super(context);
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.titleText = title;
        this.bodyText = body;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, or the window throws; dropping the title
        // bar leaves only the layout's own title view.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background removes the default dialog background, so only what the
        // layout draws is visible.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.update_dialog);
        confirmButton = findViewById(R.id.Confirm);
        cancelButton = findViewById(R.id.Cancel);
        titleView = findViewById(R.id.title);
        bodyView = findViewById(R.id.body);

        // Listeners are attached as given and nothing here dismisses the dialog, so a listener
        // must do that itself if needed.
        confirmButton.setOnClickListener(this.confirmListener);
        cancelButton.setOnClickListener(this.cancelListener);
        titleView.setText(this.titleText);
        bodyView.setText(this.bodyText);
    }
}
