/*
 * Dialog fragment that asks for one line of text. The title, hint and starting value arrive as
 * arguments from Factory.newInstance. The OK button's click is handled in onShow, so a click runs
 * submit instead of closing the dialog. Blank input shows an error under the field and keeps the
 * dialog open. Non-blank input is trimmed, handed to the TextInputListener, and then the dialog is
 * dismissed. Typing clears the error again. The order is fixed by the lifecycle: onAttach creates
 * the builder, onCreate reads the arguments, onCreateDialog builds the dialog and onShow finds the
 * views.
 */
package net.albetix.siesta.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import net.albetix.siesta.R;
import net.albetix.siesta.ui.base.BaseActivityFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class TextInputDialog extends BaseActivityFragment implements DialogInterface.OnShowListener {
    public final static Factory factory = new Factory();
    private final Function1<View, Unit> submitClickHandler = new SubmitClickListener();
    /**
     * Any edit removes an empty-input error shown earlier.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mWrapperText.setErrorEnabled(false);
            mWrapperText.setError(null);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {

        }
    };
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private TextInputListener listener;
    private String title;
    private String placeholder;
    private String initialValue;
    private EditText mInputText;
    private TextInputLayout mWrapperText;

    /**
     * For example, "  rock  " is sent as "rock", while "   " trims to length 0 and shows the
     * error. A null listener still dismisses on valid input. This needs the view fields that
     * onShow sets.
     */
    private void submit() {
        Editable editable = mInputText.getText();
        String input = editable != null ? editable.toString() : null;
        if (input != null) {
            input = StringsKt.trim(input).toString();
            if (input.length() > 0) {
                if (listener != null) {
                    listener.onSubmit(input);
                }
                dialog.dismiss();
            } else {
                mWrapperText.setErrorEnabled(true);
                mWrapperText.setError(getString(R.string.error_empty_text_input));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener lives only in this field and not in the arguments, so a recreated dialog
        // has none until setListener is called again.
        listener = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        super.onAttach(context);
        // The builder uses the attach context and is consumed later in onCreateDialog.
        dialogBuilder = new AlertDialog.Builder(context);
    }

    public void setListener(TextInputListener listener) {
        this.listener = listener;
    }

    /**
     * Throws NullPointerException when there are no arguments. A missing title or placeholder
     * becomes an empty string, and a missing initial value stays null.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            Intrinsics.throwNpe();
        }
        title = args.getString("title", "");
        placeholder = args.getString("placeholder", "");
        initialValue = args.getString("initial_value", null);
    }

    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialogBuilder.setTitle(title);
        dialogBuilder.setView(R.layout.dialog_text_input);
        // No listener is passed here because a builder-set button listener makes AlertDialog
        // dismiss after every click. That would close the dialog even on blank input. The real
        // handler is attached in onShow instead.
        dialogBuilder.setPositiveButton(R.string.button_ok, null);
        dialogBuilder.setNegativeButton(R.string.button_cancel, null);
        this.dialog = dialogBuilder.create();
        // Outside taps do not close the dialog, while Cancel and Back still do.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setOnShowListener(this);
        return this.dialog;
    }

    /**
     * Buttons and content views exist only once the dialog is shown, which is why they are looked
     * up here. A missing view throws NullPointerException. Setting the text after adding the
     * watcher fires it once, which clears any error.
     */
    @Override
    public void onShow(@Nullable DialogInterface dialog) {
        Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setOnClickListener(new ViewClickAdapter(submitClickHandler));
        }
        this.mInputText = this.dialog.findViewById(R.id.input_text);
        if (this.mInputText == null) {
            Intrinsics.throwNpe();
        }
        this.mWrapperText = this.dialog.findViewById(R.id.wrapper_text);
        if (this.mWrapperText == null) {
            Intrinsics.throwNpe();
        }
        this.mWrapperText.setHint(placeholder);
        mInputText.addTextChangedListener(textWatcher);
        mInputText.setText(initialValue != null ? initialValue : "");
    }

    public interface TextInputListener {
        void onSubmit(String str);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * The title and placeholder must be non-null. The initial value may be null, which leaves
         * the field empty.
         */
        public TextInputDialog newInstance(String title, String placeholder, String initialValue) {
            Intrinsics.checkParameterIsNotNull(title, "title");
            Intrinsics.checkParameterIsNotNull(placeholder, "placeholder");
            TextInputDialog dialog = new TextInputDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("placeholder", placeholder);
            args.putString("initial_value", initialValue);
            dialog.setArguments(args);
            return dialog;
        }
    }

    /**
     * Adapts a view click to submit and ignores which view was clicked.
     */
    private final class SubmitClickListener extends Lambda implements Function1 {
        SubmitClickListener() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            invoke((View) obj);
            return Unit.INSTANCE;
        }

        public final void invoke(View it) {
            Intrinsics.checkParameterIsNotNull(it, "<anonymous parameter 0>");
            submit();
        }
    }
}
