/*
 * Shows modal numeric-code dialogs. askCode runs one entry, optionally checked against a stored
 * hash, while askNewCode chains two entries and reports a code only when they are equal. Both
 * build on type, which creates an input with an error line beneath it and validates on OK or an
 * Enter-type key. A bad entry keeps the dialog open and shows an error. Leaving the dialog reports
 * back: the code on success, or null on Cancel, Back or a touch outside.
 */
package ru.syvilor.player;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Dialogs for entering and creating a PIN code. */
public final class PinDialogs {

    /**
     * Only static helpers; no instances.
     */
    private PinDialogs() {}

    /** Asks for a code and, when a stored hash is given, verifies the entry against it. */
    public static void askCode(Context ctx, String title, String storedHash,
            @NonNull Result result) {
        // With a null hash, only the ParentalControl.isValid format check decides. Result and
        // Typed have the same shape, so the method reference forwards the outcome unchanged.
        type(ctx, title, null, storedHash, result::onDone);
    }

    /**
     * Receives the accepted code. It receives null when the user cancels or, for askNewCode, when
     * the two entries differ.
     */
    public interface Result { void onDone(@Nullable String code); }

    /** Enter a new code twice; delivers the code only when both entries match. */
    public static void askNewCode(Context ctx, String title, @NonNull Result result) {
        // The second dialog opens only from inside the first one's callback, after the first has
        // been dismissed, so the prompts appear one after another. Neither step passes a hash, so
        // any code that passes the format check is accepted at each step.
        type(ctx, title, "Придумайте код из 4-8 цифр", null, first -> {
            if (first == null) {
                result.onDone(null);
                return;
            }
            type(ctx, title, "Повторите код ещё раз", null, second -> {
                if (second == null) {
                    result.onDone(null);
                } else if (second.equals(first)) {
                    result.onDone(first);
                } else {
                    // A mismatch ends the flow with null instead of restarting it; the caller
                    // decides whether to ask again.
                    Toast.makeText(ctx, "Коды не совпадают, попробуйте ещё раз",
                            Toast.LENGTH_SHORT).show();
                    result.onDone(null);
                }
            });
        });
    }

    /**
     * Internal callback for a single dialog; null means it was cancelled.
     */
    private interface Typed { void onTyped(@Nullable String code); }

    private static void type(Context ctx, String title, @Nullable String message,
            @Nullable String storedHash, @NonNull Typed done) {
        PlayerPrefs prefs = new PlayerPrefs(ctx);
        EditText input = new EditText(ctx);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setTextColor(UiTheme.TEXT_PRIMARY);
        input.setHintTextColor(UiTheme.TEXT_MUTED);
        input.setTextSize(18);
        input.setGravity(Gravity.CENTER);
        input.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 12),
                UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 12));
        input.setBackground(UiTheme.roundRect(UiTheme.BG_VOID, UiTheme.BORDER_SUBTLE,
                UiTheme.dp(ctx, 1), UiTheme.dp(ctx, 8)));
        UiTheme.styleInput(input, prefs);
        TextView tvError = new TextView(ctx);
        tvError.setTextColor(0xFFFF4D4D);
        tvError.setTextSize(13);
        tvError.setPadding(UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 8), 0, 0);
        tvError.setVisibility(View.GONE);
        // Any edit hides the error that reject showed, so the message disappears as soon as the
        // user types again.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                tvError.setVisibility(View.GONE);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // One-element arrays give the lambdas below a final reference to the dialog and to the
        // confirm action. The dialog is created further down, before it can be shown or confirmed.
        AlertDialog[] dialogHolder = new AlertDialog[1];
        final Runnable[] confirmHolder = new Runnable[1];
        confirmHolder[0] = () -> {
            // The format is checked before the hash, so a malformed entry never reaches verify.
            // Dismiss comes before the callback, so a follow-up dialog such as the one in
            // askNewCode opens after this one has closed.
            String code = input.getText().toString().trim();
            if (!ParentalControl.isValid(code)) {
                reject(input, tvError, "Введите код из 4-8 цифр");
                return;
            }
            if (storedHash != null && !ParentalControl.verify(storedHash, code)) {
                reject(input, tvError, "Неверный код");
                return;
            }
            dialogHolder[0].dismiss();
            done.onTyped(code);
        };

        // The top padding shrinks when a message is shown above the input.
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        int edge = UiTheme.dp(ctx, 20);
        body.setPadding(edge, message == null ? edge : UiTheme.dp(ctx, 4),
                edge, edge);
        body.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        body.addView(tvError, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The positive button gets a null listener here and its real one in the show listener. A
        // builder listener would dismiss the dialog even when the code is rejected.
        AlertDialog.Builder builder = UiTheme.dialogBuilder(ctx, prefs)
                .setTitle(title)
                .setView(body)
                .setPositiveButton("OK", null)
                .setNegativeButton("Отмена", (d, w) -> done.onTyped(null));
        if (message != null) {
            builder.setMessage(message);
        }
        dialogHolder[0] = builder.create();
        // Dismissing without confirming (Back or touch outside) cancels.
        dialogHolder[0].setOnCancelListener(d -> done.onTyped(null));

        // getButton works only after show, hence the OnShowListener. The replacement listener
        // keeps the dialog open until confirm calls dismiss.
        dialogHolder[0].setOnShowListener(d -> dialogHolder[0].getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> confirmHolder[0].run()));
        input.setOnKeyListener((view, keyCode, event) -> {
            // Only key-up confirms, so one press of Enter or the D-pad centre runs confirm once
            // rather than on both down and up. Returning true consumes the key.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                confirmHolder[0].run();
                return true;
            }
            return false;
        });
        dialogHolder[0].show();
        input.requestFocus();
        // Show the soft keyboard once the input is attached.
        input.post(() -> {
            InputMethodManager imm = (InputMethodManager)
                    ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private static void reject(EditText input, TextView tvError, String message) {
        // Clearing the text fires onTextChanged, which hides the error. The error must therefore
        // be made visible after setText, not before.
        input.setText("");
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
    }
}
