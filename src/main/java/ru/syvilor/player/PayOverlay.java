/*
 * Builds, in code, a full-screen overlay where a signed-in user picks a subscription plan and a
 * payment method, then gets a QR code and a link to pay from a phone. bind() stores the account
 * status, fills the header, rebuilds the plan buttons and requests an invoice. Each later plan or
 * method click updates selectedPlan or selectedType and requests a fresh invoice through
 * ApiClient.createPayment, whose result fills currentPayUrl, the link text and, through
 * ImageLoader, the QR image. The check button re-reads the account through fetchAccount and
 * reports an unexpired subscription to the Listener. Both network calls do nothing while the
 * stored token is empty.
 */
package ru.syvilor.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Нативный оверлей подписки и оплаты.
 * Оплата — с телефона: QR + ссылка на страницу оплаты. Счёт создаётся при привязке аккаунта;
 * смена плана или способа — пересоздаёт QR.
 */
public final class PayOverlay extends FrameLayout {

    /**
     * Callbacks to the host: onCloseRequested fires from the close button; onPaymentConfirmed
     * fires only after a status check started by the check button returns a status that is not
     * expired.
     */
    public interface Listener {
        void onCloseRequested();
        void onPaymentConfirmed(Models.UserStatus status);
    }

    private final PlayerPrefs prefs;
    private final ApiClient api;
    private final ImageLoader imageLoader;
    private final Listener listener;

    /**
     * Views are created once in buildUi and then only updated; applyPalette uses leftCard being
     * null as its guard against running before the UI exists.
     */
    private LinearLayout leftCard;
    private TextView tvAccountHeader;
    private TextView tvSubStatus;
    private TextView tvDevLimit;
    private TextView btnClose;
    private LinearLayout plansContainer;
    private TextView btnMethodCard;
    private TextView btnMethodWallet;
    private TextView btnGenerate;
    private TextView tvPayError;

    private LinearLayout qrBox;
    private TextView tvQrTitle;
    private ImageView ivQr;
    private TextView btnOpenLink;
    private TextView tvPayUrlText;
    private TextView btnCheckStatus;

    /**
     * Stays null until bind() or a successful status check; applyPalette re-renders the header
     * from it when present.
     */
    private Models.UserStatus currentUser;
    /**
     * Compared against each plan button's tag, which holds that plan's code. If no plan carries
     * this code, no button is highlighted, but invoices are still requested with this value.
     */
    private String selectedPlan = "30d";
    /**
     * "AC" is set by the card button and "PC" by the wallet button; it is sent unchanged to
     * createPayment.
     */
    private String selectedType = "AC";
    /**
     * Empty until an invoice succeeds; while it is empty the open-link button does nothing.
     */
    private String currentPayUrl = "";
    /**
     * Kept in step with the children of plansContainer; used for highlighting and for initial
     * focus.
     */
    private final List<TextView> planButtons = new ArrayList<>();

    public PayOverlay(Context context, PlayerPrefs prefs, ApiClient api,
                      ImageLoader imageLoader, Listener listener) {
        super(context);
        this.prefs = prefs;
        this.api = api;
        this.imageLoader = imageLoader;
        this.listener = listener;
        setBackgroundColor(0xF50F1117);
        // A clickable view consumes the touches it receives, so taps on empty overlay areas do not
        // fall through to the views behind it.
        setClickable(true);
        buildUi(context);
    }

    private void buildUi(Context context) {
        int p = UiTheme.dp(context, 20f);

        ScrollView scroll = new ScrollView(context);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        scroll.setFillViewport(true);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The scroll view fills the overlay and, with
        // fillViewport, stretches short content to its height.
        addView(scroll, new LayoutParams(-1, -1));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(p, UiTheme.dp(context, 16f), p, UiTheme.dp(context, 16f));
        scroll.addView(root, new LayoutParams(-1, -2));

        // Header row
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(-1, -2);
        hLp.bottomMargin = UiTheme.dp(context, 12f);
        root.addView(header, hLp);

        LinearLayout headerText = new LinearLayout(context);
        headerText.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all space left over after the close
        // button's natural width.
        header.addView(headerText, new LinearLayout.LayoutParams(0, -2, 1f));

        tvAccountHeader = new TextView(context);
        tvAccountHeader.setText("Подписка и оплата SyviLor");
        tvAccountHeader.setTextColor(0xFFF4F5F8);
        tvAccountHeader.setTextSize(20f);
        tvAccountHeader.setTypeface(Typeface.DEFAULT_BOLD);
        headerText.addView(tvAccountHeader);

        tvSubStatus = new TextView(context);
        tvSubStatus.setText("Загрузка статуса…");
        tvSubStatus.setTextColor(UiTheme.accentGlow(prefs));
        tvSubStatus.setTextSize(13.5f);
        headerText.addView(tvSubStatus);

        tvDevLimit = new TextView(context);
        tvDevLimit.setTextColor(0xFFC2C7D2);
        tvDevLimit.setTextSize(12f);
        headerText.addView(tvDevLimit);

        btnClose = new TextView(context);
        btnClose.setText("✕ Закрыть");
        btnClose.setTextSize(13.5f);
        btnClose.setPadding(UiTheme.dp(context, 14f), UiTheme.dp(context, 9f),
                UiTheme.dp(context, 14f), UiTheme.dp(context, 9f));
        UiTheme.styleButton(btnClose, context, prefs, false, 8f);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { listener.onCloseRequested(); }
        });
        header.addView(btnClose);

        // Body: left plans + right QR
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.HORIZONTAL);
        // Baseline alignment is turned off so the two cards are laid out top-aligned rather than
        // shifted to line up their first text lines.
        body.setBaselineAligned(false);
        root.addView(body, new LinearLayout.LayoutParams(-1, -2));

        leftCard = new LinearLayout(context);
        leftCard.setOrientation(LinearLayout.VERTICAL);
        leftCard.setPadding(UiTheme.dp(context, 16f), UiTheme.dp(context, 14f),
                UiTheme.dp(context, 16f), UiTheme.dp(context, 14f));
        leftCard.setBackground(UiTheme.roundRect(0xFF1C2029,
                UiTheme.borderSoft(prefs), UiTheme.dp(context, 1f), UiTheme.dp(context, 12f)));
        // Weights 1.05 and 1 (for qrBox) split the row's free width: 1.05 / 2.05 gives the plan
        // card about 51% and the QR card about 49%.
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, -2, 1.05f);
        leftLp.rightMargin = UiTheme.dp(context, 12f);
        body.addView(leftCard, leftLp);

        TextView planLabel = new TextView(context);
        planLabel.setText("Выберите период (5 устройств, архив за 3 суток):");
        planLabel.setTextColor(0xFFF4F5F8);
        planLabel.setTextSize(14f);
        planLabel.setTypeface(Typeface.DEFAULT_BOLD);
        planLabel.setPadding(0, 0, 0, UiTheme.dp(context, 8f));
        leftCard.addView(planLabel);

        plansContainer = new LinearLayout(context);
        plansContainer.setOrientation(LinearLayout.VERTICAL);
        leftCard.addView(plansContainer);

        TextView methodLabel = new TextView(context);
        methodLabel.setText("Способ оплаты (ЮMoney):");
        methodLabel.setTextColor(0xFFC2C7D2);
        methodLabel.setTextSize(12.5f);
        methodLabel.setPadding(0, UiTheme.dp(context, 10f), 0, UiTheme.dp(context, 6f));
        leftCard.addView(methodLabel);

        LinearLayout methodsRow = new LinearLayout(context);
        methodsRow.setOrientation(LinearLayout.HORIZONTAL);
        leftCard.addView(methodsRow);

        btnMethodCard = new TextView(context);
        btnMethodCard.setText("💳 Карта РФ");
        btnMethodCard.setGravity(Gravity.CENTER);
        btnMethodCard.setTextSize(12.5f);
        btnMethodCard.setPadding(UiTheme.dp(context, 8f), UiTheme.dp(context, 8f),
                UiTheme.dp(context, 8f), UiTheme.dp(context, 8f));
        LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(0, -2, 1f);
        mLp.rightMargin = UiTheme.dp(context, 6f);
        methodsRow.addView(btnMethodCard, mLp);

        btnMethodWallet = new TextView(context);
        btnMethodWallet.setText("🟣 ЮMoney");
        btnMethodWallet.setGravity(Gravity.CENTER);
        btnMethodWallet.setTextSize(12.5f);
        btnMethodWallet.setPadding(UiTheme.dp(context, 8f), UiTheme.dp(context, 8f),
                UiTheme.dp(context, 8f), UiTheme.dp(context, 8f));
        methodsRow.addView(btnMethodWallet, new LinearLayout.LayoutParams(0, -2, 1f));

        // A method click restyles both method buttons and immediately requests a new invoice, so
        // the QR always matches the visible choice without pressing the generate button.
        btnMethodCard.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectedType = "AC";
                updateMethodButtons();
                generateInvoice();
            }
        });
        btnMethodWallet.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectedType = "PC";
                updateMethodButtons();
                generateInvoice();
            }
        });

        // Re-requests an invoice with the current plan and method, for example after an earlier
        // failure.
        btnGenerate = new TextView(context);
        btnGenerate.setText("Сформировать QR и ссылку оплаты");
        btnGenerate.setGravity(Gravity.CENTER);
        btnGenerate.setTextSize(14f);
        btnGenerate.setTypeface(Typeface.DEFAULT_BOLD);
        btnGenerate.setPadding(UiTheme.dp(context, 12f), UiTheme.dp(context, 11f),
                UiTheme.dp(context, 12f), UiTheme.dp(context, 11f));
        UiTheme.styleButton(btnGenerate, context, prefs, true, 10f);
        LinearLayout.LayoutParams genLp = new LinearLayout.LayoutParams(-1, -2);
        genLp.topMargin = UiTheme.dp(context, 12f);
        leftCard.addView(btnGenerate, genLp);
        btnGenerate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { generateInvoice(); }
        });

        tvPayError = new TextView(context);
        tvPayError.setTextColor(0xFFFF4D4D);
        tvPayError.setTextSize(12.5f);
        // Hidden until a request fails; it is shared by invoice errors and status-check errors.
        tvPayError.setVisibility(GONE);
        tvPayError.setPadding(0, UiTheme.dp(context, 8f), 0, 0);
        leftCard.addView(tvPayError);

        qrBox = new LinearLayout(context);
        qrBox.setOrientation(LinearLayout.VERTICAL);
        qrBox.setGravity(Gravity.CENTER_HORIZONTAL);
        qrBox.setPadding(UiTheme.dp(context, 16f), UiTheme.dp(context, 14f),
                UiTheme.dp(context, 16f), UiTheme.dp(context, 14f));
        qrBox.setBackground(UiTheme.roundRect(0xFF1C2029, 0xFF515969,
                UiTheme.dp(context, 1f), UiTheme.dp(context, 12f)));
        body.addView(qrBox, new LinearLayout.LayoutParams(0, -2, 1f));

        tvQrTitle = new TextView(context);
        tvQrTitle.setText("QR-код для оплаты (с телефона)");
        tvQrTitle.setTextColor(0xFFF4F5F8);
        tvQrTitle.setTextSize(14f);
        tvQrTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvQrTitle.setGravity(Gravity.CENTER);
        qrBox.addView(tvQrTitle);

        ivQr = new ImageView(context);
        ivQr.setBackgroundColor(0xFFFFFFFF);
        // A square 170dp box; the 6dp padding over the white background leaves a white margin
        // around the loaded QR image.
        int qrSize = UiTheme.dp(context, 170f);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(qrSize, qrSize);
        ivLp.topMargin = UiTheme.dp(context, 10f);
        ivLp.bottomMargin = UiTheme.dp(context, 10f);
        ivQr.setPadding(UiTheme.dp(context, 6f), UiTheme.dp(context, 6f),
                UiTheme.dp(context, 6f), UiTheme.dp(context, 6f));
        qrBox.addView(ivQr, ivLp);

        TextView qrHint = new TextView(context);
        qrHint.setText("Наведите камеру телефона на QR-код, если смотрите на ТВ. "
                + "На телефоне нажмите кнопку ниже:");
        qrHint.setTextColor(0xFFC2C7D2);
        qrHint.setTextSize(11.5f);
        qrHint.setGravity(Gravity.CENTER);
        qrBox.addView(qrHint);

        btnOpenLink = new TextView(context);
        btnOpenLink.setText("\uD83C\uDF10 Перейти на страницу оплаты");
        btnOpenLink.setGravity(Gravity.CENTER);
        btnOpenLink.setTextSize(13.5f);
        btnOpenLink.setTypeface(Typeface.DEFAULT_BOLD);
        btnOpenLink.setPadding(UiTheme.dp(context, 12f), UiTheme.dp(context, 10f),
                UiTheme.dp(context, 12f), UiTheme.dp(context, 10f));
        UiTheme.styleButton(btnOpenLink, context, prefs, true, 8f);
        LinearLayout.LayoutParams openLp = new LinearLayout.LayoutParams(-1, -2);
        openLp.topMargin = UiTheme.dp(context, 8f);
        qrBox.addView(btnOpenLink, openLp);
        // Opens the payment page through an ACTION_VIEW intent. NEW_TASK is added because
        // getContext() need not be an Activity. Any failure, such as no app able to open the link,
        // is swallowed and the tap has no effect.
        btnOpenLink.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (currentPayUrl.isEmpty()) return;
                try {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse(currentPayUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (Exception ignored) {}
            }
        });

        tvPayUrlText = new TextView(context);
        tvPayUrlText.setTextColor(UiTheme.accent(prefs));
        tvPayUrlText.setTextSize(10.5f);
        tvPayUrlText.setGravity(Gravity.CENTER);
        // Long payment links are cut to two lines; the full link stays in currentPayUrl for the
        // button.
        tvPayUrlText.setMaxLines(2);
        tvPayUrlText.setPadding(0, UiTheme.dp(context, 6f), 0, UiTheme.dp(context, 8f));
        qrBox.addView(tvPayUrlText);

        btnCheckStatus = new TextView(context);
        btnCheckStatus.setText("\uD83D\uDD04 Проверить оплату и обновить");
        btnCheckStatus.setGravity(Gravity.CENTER);
        btnCheckStatus.setTextSize(12.5f);
        btnCheckStatus.setPadding(UiTheme.dp(context, 10f), UiTheme.dp(context, 9f),
                UiTheme.dp(context, 10f), UiTheme.dp(context, 9f));
        UiTheme.styleButton(btnCheckStatus, context, prefs, false, 8f);
        qrBox.addView(btnCheckStatus, new LinearLayout.LayoutParams(-1, -2));
        btnCheckStatus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { refreshAccountStatus(true); }
        });

        // Styles the method buttons once so the default "AC" shows as selected. Plan buttons do
        // not exist yet; bind() creates them.
        updateMethodButtons();
    }

    /**
     * Re-applies the theme-dependent colors set at build time: the plan card border, the link
     * accent and the status color.
     */
    public void applyPalette() {
        if (leftCard == null) return;
        Context context = getContext();
        leftCard.setBackground(UiTheme.roundRect(0xFF1C2029,
                UiTheme.borderSoft(prefs), UiTheme.dp(context, 1f), UiTheme.dp(context, 12f)));
        tvPayUrlText.setTextColor(UiTheme.accent(prefs));
        // With a user, renderUserStatus picks red or the accent glow by expiry; without one, only
        // the accent glow is re-applied to the placeholder text.
        if (currentUser != null) renderUserStatus(currentUser);
        else tvSubStatus.setTextColor(UiTheme.accentGlow(prefs));
    }

    /**
     * The order matters: plan buttons are rebuilt before the invoice is requested, so the
     * highlight and the invoice both use the same selectedPlan. selectedPlan and selectedType are
     * not reset here and carry over between binds.
     */
    public void bind(Models.UserStatus user) {
        this.currentUser = user;
        renderUserStatus(user);
        rebuildPlanButtons(user);
        generateInvoice();
    }

    private void renderUserStatus(Models.UserStatus user) {
        // A null status leaves the previous header texts as they were.
        if (user == null) return;
        tvAccountHeader.setText("Аккаунт: " + user.username + " (" + user.roleLabel + ")");
        // isExpired chooses between the red expired line and the active line in the accent glow
        // color; expiresLabel is shown in both.
        if (user.isExpired) {
            tvSubStatus.setText("⛔ Подписка истекла (" + user.expiresLabel + ")");
            tvSubStatus.setTextColor(0xFFFF4D4D);
        } else {
            tvSubStatus.setText("✅ Подписка активна: " + user.expiresLabel);
            tvSubStatus.setTextColor(UiTheme.accentGlow(prefs));
        }
        tvDevLimit.setText("Активных устройств: " + user.activeDevices
                + " · Лимит: " + user.maxConnectionsLabel);
    }

    /**
     * The container and the list are cleared together so they never hold different buttons. A null
     * status or null plan list leaves no plan buttons, and focusInitial then falls back to the
     * close button.
     */
    private void rebuildPlanButtons(Models.UserStatus user) {
        plansContainer.removeAllViews();
        planButtons.clear();
        if (user == null || user.plans == null) return;
        Context context = getContext();
        for (final Models.PlanItem p : user.plans) {
            TextView btn = new TextView(context);
            // The tag holds the plan code so updatePlanSelection can match buttons against
            // selectedPlan without a separate map.
            btn.setTag(p.code);
            // Label example: title "Month" with amountRub 299 gives "Month  ·  299 ₽".
            btn.setText(p.title + "  ·  " + p.amountRub + " ₽");
            btn.setTextSize(13.5f);
            btn.setTypeface(Typeface.DEFAULT_BOLD);
            btn.setPadding(UiTheme.dp(context, 12f), UiTheme.dp(context, 9f),
                    UiTheme.dp(context, 12f), UiTheme.dp(context, 9f));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = UiTheme.dp(context, 6f);
            // Each listener captures its own final plan item, so a click selects that plan's code,
            // re-highlights all buttons and requests a new invoice.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    selectedPlan = p.code;
                    updatePlanSelection();
                    generateInvoice();
                }
            });
            plansContainer.addView(btn, lp);
            planButtons.add(btn);
        }
        // The UI scale setting is applied after all buttons are added, so the newly built buttons
        // take the current scale.
        UiScale.apply(plansContainer, prefs.getUiScaleId());
        updatePlanSelection();
    }

    private void updatePlanSelection() {
        Context context = getContext();
        for (TextView btn : planButtons) {
            // getTag() returns an Object; String.equals is true only when the tag is a String
            // equal to selectedPlan.
            boolean sel = selectedPlan.equals(btn.getTag());
            UiTheme.styleButton(btn, context, prefs, sel, 8f);
        }
    }

    private void updateMethodButtons() {
        Context context = getContext();
        UiTheme.styleButton(btnMethodCard, context, prefs, "AC".equals(selectedType), 8f);
        UiTheme.styleButton(btnMethodWallet, context, prefs, "PC".equals(selectedType), 8f);
    }

    /**
     * Requests an invoice for the current plan and method. With no token it returns before
     * touching the UI.
     */
    private void generateInvoice() {
        String token = prefs.getToken();
        if (token.isEmpty()) return;
        // Clears the previous error and shows a progress title while the request runs.
        tvPayError.setVisibility(GONE);
        tvQrTitle.setText("Генерация счёта…");
        api.createPayment(token, selectedPlan, selectedType, new ApiClient.Callback<Models.PaymentInvoice>() {
            @Override public void onSuccess(Models.PaymentInvoice invoice) {
                currentPayUrl = invoice.payUrl;
                tvQrTitle.setText("Счёт на " + invoice.amountRub + " ₽ (" + invoice.planTitle + ")");
                tvPayUrlText.setText(invoice.payUrl);
                // The QR image is loaded only when a QR address is present; otherwise the image
                // already in ivQr stays.
                if (invoice.qrUrl != null && !invoice.qrUrl.isEmpty()) {
                    imageLoader.load(invoice.qrUrl, ivQr, false);
                }
            }
            // On failure the title returns to its neutral text and the server message is shown.
            // currentPayUrl keeps its previous value, so the open-link button may still open an
            // earlier invoice.
            @Override public void onError(String message, int code) {
                tvQrTitle.setText("QR-код оплаты");
                tvPayError.setText(message);
                tvPayError.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Re-reads the account to see whether payment went through. notifyIfActive decides whether an
     * unexpired result is passed to the Listener; the check button passes true.
     */
    private void refreshAccountStatus(final boolean notifyIfActive) {
        String token = prefs.getToken();
        if (token.isEmpty()) return;
        // The button text doubles as a progress indicator and is restored on both success and
        // failure.
        btnCheckStatus.setText("Проверяем…");
        api.fetchAccount(token, new ApiClient.Callback<Models.UserStatus>() {
            @Override public void onSuccess(Models.UserStatus user) {
                btnCheckStatus.setText("\uD83D\uDD04 Проверить оплату и обновить");
                // Only the header is refreshed; the plan buttons built by bind() are left as they
                // are.
                currentUser = user;
                renderUserStatus(user);
                if (notifyIfActive && !user.isExpired) {
                    listener.onPaymentConfirmed(user);
                }
            }
            @Override public void onError(String message, int code) {
                btnCheckStatus.setText("\uD83D\uDD04 Проверить оплату и обновить");
                tvPayError.setText(message);
                tvPayError.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Gives focus to the first plan button for key or remote navigation, or to the close button
     * when there are no plans.
     */
    public void focusInitial() {
        if (!planButtons.isEmpty()) planButtons.get(0).requestFocus();
        else btnClose.requestFocus();
    }
}
