/*
 * Shows a full-screen sign-in screen that offers two ways to authenticate and reports the result
 * through a Listener. One way is device pairing: startPolling asks the server for a screen code,
 * shows it, and then polls it on a main-thread Handler until it is paired or expires. The other
 * way is manual: the right card submits a user code or a login and password through ApiClient.
 * Both paths save the token and username to PlayerPrefs before calling onAuthenticated, and a
 * manual success also stops the pairing poll. The pollingActive flag, shared between the poll
 * chain and every callback, decides whether any further request is scheduled.
 */
package ru.syvilor.player;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Every view field is created once in buildUi from the constructor, so the methods below can rely
 * on them being set.
 */
public final class AuthOverlay extends FrameLayout {
    /**
     * onAuthenticated is always called after the token, and the username when a user is present,
     * have been written to prefs; onConnectOwnPlaylist fires straight from the button with no
     * state change here.
     */
    public interface Listener {
        void onAuthenticated(String token, Models.UserStatus user);
        void onConnectOwnPlaylist();
    }

    private final PlayerPrefs prefs;
    private final ApiClient api;
    private final Listener listener;
    /**
     * All poll and retry delays are posted here on the main looper, so removeCallbacks(pollTask)
     * can cancel a pending poll before it runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private EditText etUserCode;
    private EditText etLogin;
    private EditText etPassword;
    private EditText etServer;
    private LinearLayout codePane;
    private LinearLayout loginPane;
    private TextView tabCodeBtn;
    private TextView tabLoginBtn;
    private TextView btnSubmit;
    private TextView btnNewTvCode;
    private TextView tvPairCode;
    private TextView tvPairHint;
    private TextView tvError;
    private LinearLayout serverBox;
    private TextView serverToggle;
    private LinearLayout leftCard;
    private TextView headerTag;
    private TextView leftEyebrow;
    private TextView btnOwnPlaylist;
    /**
     * Chooses which ApiClient call submitAuth makes; only switchTab changes it.
     */
    private boolean loginMode = false;
    /**
     * Stays empty until the first code request succeeds, and pollTask does nothing while it is
     * empty.
     */
    private String currentTvCode = "";
    /**
     * Every reschedule checks this flag, so clearing it makes in-flight poll responses end the
     * chain instead of posting again.
     */
    private boolean pollingActive = false;
    /** The pairing instructions, shown again whenever a new code arrives. */
    private static final String PAIR_HINT = "1. Откройте @example_tv_bot в Telegram и отправьте эти 6 цифр прямо в чат.\n2. Или введите код в кабинете player.example/account.\nПлеер войдёт автоматически.";

    public AuthOverlay(Context context, PlayerPrefs prefs, ApiClient api, Listener listener) {
        super(context);
        this.prefs = prefs;
        this.api = api;
        this.listener = listener;
        setBackgroundColor(UiTheme.BG_VOID);
        buildUi(context);
    }

    /**
     * Builds the whole view tree in one pass: a header, two side-by-side cards, the own-playlist
     * button and a hint. The last call puts the tabs into their initial code-mode state.
     */
    private void buildUi(Context context) {
        int pad = UiTheme.dp(context, 24);
        ScrollView scroll = new ScrollView(context);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setFillViewport(true);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, UiTheme.dp(context, 18), pad, UiTheme.dp(context, 18));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // fillViewport stretches this column to at least the screen height, which lets the
        // weighted spacer below push the playlist button to the bottom on tall screens.
        scroll.addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hp.bottomMargin = UiTheme.dp(context, 14);
        root.addView(header, hp);

        TextView brand = new TextView(context);
        brand.setText("SyviLor Player");
        brand.setTextColor(UiTheme.TEXT_PRIMARY);
        brand.setTextSize(24);
        brand.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(brand);

        headerTag = new TextView(context);
        headerTag.setText("  ·  player.example  ·  Авторизация");
        headerTag.setTextColor(UiTheme.accent(prefs));
        headerTag.setTextSize(14);
        headerTag.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(headerTag);

        LinearLayout columns = new LinearLayout(context);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        columns.setBaselineAligned(false);
        root.addView(columns, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 takes up any leftover vertical space and adds none when the
        // content already overflows.
        root.addView(new View(context), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        btnOwnPlaylist = new TextView(context);
        btnOwnPlaylist.setText("Подключить свой плейлист");
        btnOwnPlaylist.setTextSize(13);
        btnOwnPlaylist.setGravity(Gravity.CENTER);
        btnOwnPlaylist.setPadding(UiTheme.dp(context, 16), UiTheme.dp(context, 9), UiTheme.dp(context, 16), UiTheme.dp(context, 9));
        UiTheme.styleButton(btnOwnPlaylist, context, prefs, false, 8);
        // Polling is not stopped here; the listener must call stopPolling if it leaves this
        // screen.
        btnOwnPlaylist.setOnClickListener(v -> listener.onConnectOwnPlaylist());
        root.addView(btnOwnPlaylist, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView bonusHint = new TextView(context);
        bonusHint.setText("Приложение бесплатно: подключите свой плейлист или войдите с кодом syvilor");
        bonusHint.setTextColor(UiTheme.TEXT_MUTED);
        bonusHint.setTextSize(11.5f);
        bonusHint.setGravity(Gravity.CENTER);
        bonusHint.setPadding(0, UiTheme.dp(context, 7), 0, UiTheme.dp(context, 2));
        root.addView(bonusHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Левая карточка — пейр-код
        leftCard = new LinearLayout(context);
        leftCard.setOrientation(LinearLayout.VERTICAL);
        leftCard.setPadding(UiTheme.dp(context, 18), UiTheme.dp(context, 16), UiTheme.dp(context, 18), UiTheme.dp(context, 16));
        leftCard.setBackground(UiTheme.roundRect(UiTheme.BG_CARD, UiTheme.borderSoft(prefs), UiTheme.dp(context, 1.5f), UiTheme.dp(context, 12)));
        // Zero width with weights 1 and 1.1 splits the row roughly 48/52: with 1000 px left after
        // the margin, the left card gets about 476 px and the right about 524 px.
        LinearLayout.LayoutParams lcp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lcp.rightMargin = UiTheme.dp(context, 12);
        columns.addView(leftCard, lcp);

        leftEyebrow = new TextView(context);
        leftEyebrow.setText("Быстрый вход с телефона или телевизора");
        leftEyebrow.setTextColor(UiTheme.accent(prefs));
        leftEyebrow.setTextSize(11);
        leftEyebrow.setTypeface(Typeface.DEFAULT_BOLD);
        leftCard.addView(leftEyebrow);

        TextView hTitle = new TextView(context);
        hTitle.setText("Подключите экран по коду");
        hTitle.setTextColor(UiTheme.TEXT_PRIMARY);
        hTitle.setTextSize(17);
        hTitle.setTypeface(Typeface.DEFAULT_BOLD);
        hTitle.setPadding(0, UiTheme.dp(context, 4), 0, UiTheme.dp(context, 8));
        leftCard.addView(hTitle);

        tvPairCode = new TextView(context);
        // Placeholder that requestNewTvCode also restores while a new code is pending.
        tvPairCode.setText("··· ···");
        tvPairCode.setTextColor(UiTheme.accentGlow(prefs));
        tvPairCode.setTextSize(34);
        tvPairCode.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tvPairCode.setGravity(Gravity.CENTER);
        tvPairCode.setPadding(UiTheme.dp(context, 10), UiTheme.dp(context, 12), UiTheme.dp(context, 10), UiTheme.dp(context, 12));
        tvPairCode.setBackground(UiTheme.roundRect(UiTheme.BG_VOID, UiTheme.borderSoft(prefs), UiTheme.dp(context, 1), UiTheme.dp(context, 10)));
        leftCard.addView(tvPairCode, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tvPairHint = new TextView(context);
        tvPairHint.setText(PAIR_HINT);
        tvPairHint.setTextColor(UiTheme.TEXT_SECONDARY);
        tvPairHint.setTextSize(12.5f);
        tvPairHint.setPadding(0, UiTheme.dp(context, 10), 0, UiTheme.dp(context, 12));
        leftCard.addView(tvPairHint);

        btnNewTvCode = new TextView(context);
        btnNewTvCode.setText("🔄 Обновить код экрана");
        btnNewTvCode.setTextSize(13);
        btnNewTvCode.setGravity(Gravity.CENTER);
        btnNewTvCode.setPadding(UiTheme.dp(context, 12), UiTheme.dp(context, 9), UiTheme.dp(context, 12), UiTheme.dp(context, 9));
        UiTheme.styleButton(btnNewTvCode, context, prefs, false, 8);
        // Gets a fresh code, but polling resumes only if startPolling has already set
        // pollingActive.
        btnNewTvCode.setOnClickListener(v -> requestNewTvCode());
        leftCard.addView(btnNewTvCode);

        // Правая карточка — вход по коду или по логину и паролю
        LinearLayout rightCard = new LinearLayout(context);
        rightCard.setOrientation(LinearLayout.VERTICAL);
        rightCard.setPadding(UiTheme.dp(context, 18), UiTheme.dp(context, 16), UiTheme.dp(context, 18), UiTheme.dp(context, 16));
        rightCard.setBackground(UiTheme.roundRect(UiTheme.BG_CARD, UiTheme.BORDER_SUBTLE, UiTheme.dp(context, 1), UiTheme.dp(context, 12)));
        columns.addView(rightCard, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.1f));

        // Табы «По коду» / «Логин и пароль»
        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tabsLp.bottomMargin = UiTheme.dp(context, 12);
        rightCard.addView(tabs, tabsLp);

        tabCodeBtn = new TextView(context);
        tabCodeBtn.setText("По коду");
        tabCodeBtn.setGravity(Gravity.CENTER);
        tabCodeBtn.setTextSize(13.5f);
        tabCodeBtn.setTypeface(Typeface.DEFAULT_BOLD);
        tabCodeBtn.setPadding(UiTheme.dp(context, 10), UiTheme.dp(context, 9), UiTheme.dp(context, 10), UiTheme.dp(context, 9));
        LinearLayout.LayoutParams tcp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        tcp.rightMargin = UiTheme.dp(context, 6);
        tabs.addView(tabCodeBtn, tcp);

        tabLoginBtn = new TextView(context);
        tabLoginBtn.setText("Логин и пароль");
        tabLoginBtn.setGravity(Gravity.CENTER);
        tabLoginBtn.setTextSize(13.5f);
        tabLoginBtn.setTypeface(Typeface.DEFAULT_BOLD);
        tabLoginBtn.setPadding(UiTheme.dp(context, 10), UiTheme.dp(context, 9), UiTheme.dp(context, 10), UiTheme.dp(context, 9));
        tabs.addView(tabLoginBtn, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // Панель «код»
        codePane = new LinearLayout(context);
        codePane.setOrientation(LinearLayout.VERTICAL);
        rightCard.addView(codePane);

        TextView codeHint = new TextView(context);
        codeHint.setText("Введите 6-значный код из @example_tv_bot или player.example:");
        codeHint.setTextColor(UiTheme.TEXT_SECONDARY);
        codeHint.setTextSize(12.5f);
        codeHint.setPadding(0, 0, 0, UiTheme.dp(context, 6));
        codePane.addView(codeHint);

        // The code is accepted as plain text with no length check here; any validation happens in
        // ApiClient or on the server.
        etUserCode = makeInput(context, "Например: 482915", InputType.TYPE_CLASS_TEXT);
        codePane.addView(etUserCode);

        // Панель «логин + пароль»
        loginPane = new LinearLayout(context);
        loginPane.setOrientation(LinearLayout.VERTICAL);
        // Hidden from the start, so the first layout already shows code mode before
        // switchTab(false) runs.
        loginPane.setVisibility(View.GONE);
        rightCard.addView(loginPane);

        // This input type keeps the login readable while typing, unlike the masked password field
        // below.
        etLogin = makeInput(context, "Логин (например, user0001)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        LinearLayout.LayoutParams loginLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        loginLp.bottomMargin = UiTheme.dp(context, 8);
        loginPane.addView(etLogin, loginLp);

        etPassword = makeInput(context, "Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Set explicitly so the password is masked even if the input type alone does not hide it.
        etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        loginPane.addView(etPassword);

        tvError = new TextView(context);
        tvError.setTextColor(0xFFFF4D4D);
        tvError.setTextSize(12.5f);
        tvError.setVisibility(View.GONE);
        tvError.setPadding(0, UiTheme.dp(context, 8), 0, 0);
        rightCard.addView(tvError);

        btnSubmit = new TextView(context);
        btnSubmit.setText("Войти в SyviLor Player");
        btnSubmit.setTextSize(15);
        btnSubmit.setTypeface(Typeface.DEFAULT_BOLD);
        btnSubmit.setGravity(Gravity.CENTER);
        btnSubmit.setPadding(UiTheme.dp(context, 14), UiTheme.dp(context, 12), UiTheme.dp(context, 14), UiTheme.dp(context, 12));
        UiTheme.styleButton(btnSubmit, context, prefs, true, 10);
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpBtn.topMargin = UiTheme.dp(context, 12);
        rightCard.addView(btnSubmit, lpBtn);

        // Сервер (поле скрыто, раскрывается по нажатию)
        LinearLayout serverSection = new LinearLayout(context);
        serverSection.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpServer = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpServer.topMargin = UiTheme.dp(context, 10);
        rightCard.addView(serverSection, lpServer);

        serverToggle = new TextView(context);
        // submitAuth sets the label again once it has saved the field's URL.
        serverToggle.setText("⚙ Сервер: " + prefs.getServerUrl());
        serverToggle.setTextColor(UiTheme.TEXT_MUTED);
        serverToggle.setTextSize(11.5f);
        serverToggle.setFocusable(true);
        serverToggle.setPadding(UiTheme.dp(context, 4), UiTheme.dp(context, 4), UiTheme.dp(context, 4), UiTheme.dp(context, 4));
        serverSection.addView(serverToggle);

        serverBox = new LinearLayout(context);
        serverBox.setOrientation(LinearLayout.VERTICAL);
        serverBox.setVisibility(View.GONE);
        etServer = makeInput(context, "https://player.example", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Prefilled with the stored URL, so submitting without touching the field saves the same
        // value again.
        etServer.setText(prefs.getServerUrl());
        serverBox.addView(etServer);
        serverSection.addView(serverBox);

        // Shows or hides the server field on each click; its value is read on submit whether it is
        // visible or not.
        serverToggle.setOnClickListener(v ->
            serverBox.setVisibility(serverBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        tabCodeBtn.setOnClickListener(v -> switchTab(false));
        tabLoginBtn.setOnClickListener(v -> switchTab(true));
        btnSubmit.setOnClickListener(v -> submitAuth());

        // Also gives both tabs their first button styling, which nothing earlier in buildUi
        // applies.
        switchTab(false);
    }

    /**
     * Builds a single-line input with the shared dark card background. The same background is
     * rebuilt in applyPalette, so the colors must stay in step with it.
     */
    private EditText makeInput(Context context, String hint, int inputType) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setHintTextColor(UiTheme.TEXT_MUTED);
        e.setTextColor(UiTheme.TEXT_PRIMARY);
        e.setTextSize(14);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setPadding(UiTheme.dp(context, 12), UiTheme.dp(context, 10), UiTheme.dp(context, 12), UiTheme.dp(context, 10));
        e.setBackground(UiTheme.focusableCard(context, UiTheme.BG_VOID, UiTheme.BG_CARD_ALT, UiTheme.BORDER_SUBTLE, UiTheme.accentGlow(prefs), 8));
        UiTheme.styleInput(e, prefs);
        return e;
    }

    /** Перекраска оверлея авторизации под выбранную цветовую тему. */
    public void applyPalette() {
        Context context = getContext();
        // Only the views whose colors come from the theme are recolored; fixed-color text keeps
        // what buildUi gave it.
        if (headerTag != null) headerTag.setTextColor(UiTheme.accent(prefs));
        if (leftCard != null) {
            leftCard.setBackground(UiTheme.roundRect(UiTheme.BG_CARD, UiTheme.borderSoft(prefs), UiTheme.dp(context, 1.5f), UiTheme.dp(context, 12)));
        }
        if (leftEyebrow != null) leftEyebrow.setTextColor(UiTheme.accent(prefs));
        if (tvPairCode != null) {
            tvPairCode.setTextColor(UiTheme.accentGlow(prefs));
            tvPairCode.setBackground(UiTheme.roundRect(UiTheme.BG_VOID, UiTheme.borderSoft(prefs), UiTheme.dp(context, 1), UiTheme.dp(context, 10)));
        }
        // Runs the tree-wide control styling first, then sets the input backgrounds again to the
        // focusable card that makeInput built.
        UiTheme.applyControls(this, prefs);
        for (EditText e : new EditText[]{etUserCode, etLogin, etPassword, etServer}) {
            if (e != null) {
                e.setBackground(UiTheme.focusableCard(context, UiTheme.BG_VOID, UiTheme.BG_CARD_ALT, UiTheme.BORDER_SUBTLE, UiTheme.accentGlow(prefs), 8));
            }
        }
    }

    /**
     * Switches the visible pane, restyles both tabs as active or inactive, and hides any error
     * left from the other mode.
     */
    private void switchTab(boolean isLogin) {
        loginMode = isLogin;
        codePane.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        loginPane.setVisibility(isLogin ? View.VISIBLE : View.GONE);
        UiTheme.styleButton(tabCodeBtn, getContext(), prefs, !isLogin, 8);
        UiTheme.styleButton(tabLoginBtn, getContext(), prefs, isLogin, 8);
        tvError.setVisibility(View.GONE);
    }

    /**
     * Reads the server field first, so the request below goes out with the URL that was just
     * saved.
     */
    private void submitAuth() {
        String srv = etServer.getText().toString().trim();
        // A blank field leaves the stored server URL unchanged instead of clearing it.
        if (!srv.isEmpty()) prefs.setServerUrl(srv);
        serverToggle.setText("⚙ Сервер: " + prefs.getServerUrl());
        tvError.setVisibility(View.GONE);
        // The button stays disabled until one of the callbacks runs, which blocks a second submit
        // while a request is in flight.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Выполняется вход…");
        ApiClient.Callback<ApiClient.AuthResult> cb = new ApiClient.Callback<ApiClient.AuthResult>() {
            @Override
            public void onSuccess(ApiClient.AuthResult r) {
                btnSubmit.setEnabled(true);
                btnSubmit.setText("Войти в SyviLor Player");
                // Stops the pairing poll so a later poll response cannot authenticate a second
                // time.
                stopPolling();
                prefs.setToken(r.token);
                if (r.user != null) prefs.setUsername(r.user.username);
                listener.onAuthenticated(r.token, r.user);
            }

            @Override
            public void onError(String message, int httpCode) {
                btnSubmit.setEnabled(true);
                btnSubmit.setText("Войти в SyviLor Player");
                // The server or client message is shown as given, and the user stays on the
                // current tab to retry.
                tvError.setText(message);
                tvError.setVisibility(View.VISIBLE);
            }
        };
        // Field values are sent untrimmed; only the server URL is trimmed above.
        if (loginMode) {
            api.authByLogin(etLogin.getText().toString(), etPassword.getText().toString(), cb);
        } else {
            api.authByCode(etUserCode.getText().toString(), cb);
        }
    }

    /**
     * One step of the pairing poll: it makes a single request, and each callback decides whether
     * to post itself again. At most one delayed pollTask is queued at a time.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Also covers a task that was still queued when polling stopped, or that fired before
            // any code was received.
            if (!pollingActive || currentTvCode.isEmpty()) return;
            api.pollTvPairCode(currentTvCode, new ApiClient.Callback<ApiClient.TvPairPollResult>() {
                @Override
                public void onSuccess(ApiClient.TvPairPollResult r) {
                    if (!pollingActive) return;
                    // Pairing counts only with status paired and a non-empty token; a paired
                    // response without a token falls through to the retry branch.
                    if ("paired".equals(r.status) && r.token != null && !r.token.isEmpty()) {
                        stopPolling();
                        prefs.setToken(r.token);
                        if (r.user != null) prefs.setUsername(r.user.username);
                        listener.onAuthenticated(r.token, r.user);
                    } else if ("expired".equals(r.status)) {
                        // An expired code is replaced; requestNewTvCode clears any queued poll and
                        // starts a new chain once the new code arrives.
                        requestNewTvCode();
                    } else {
                        // Any other status, such as still waiting, polls again after 2.5 s.
                        handler.postDelayed(pollTask, 2500);
                    }
                }

                @Override
                public void onError(String message, int httpCode) {
                    // Network or HTTP errors retry after the slightly longer 3.5 s delay and keep
                    // the same code.
                    if (pollingActive) handler.postDelayed(pollTask, 3500);
                }
            });
        }
    };

    /**
     * The entry point for pairing: it sets the flag first, so the code request's success handler
     * schedules the first poll.
     */
    public void startPolling() {
        pollingActive = true;
        requestNewTvCode();
    }

    /**
     * Requests already sent are not cancelled, but their callbacks check pollingActive and
     * schedule nothing more.
     */
    public void stopPolling() {
        pollingActive = false;
        handler.removeCallbacks(pollTask);
    }

    /**
     * Clears any queued poll before asking for a new code, so the old and new chains never run
     * together.
     */
    private void requestNewTvCode() {
        handler.removeCallbacks(pollTask);
        tvPairCode.setText("··· ···");
        // Sent so the server can label the pairing, for example "Xiaomi MiTV" built from the
        // manufacturer and model.
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        api.requestTvPairCode(deviceName, new ApiClient.Callback<ApiClient.TvPairRequestResult>() {
            @Override
            public void onSuccess(ApiClient.TvPairRequestResult r) {
                // The code and its display are updated even when polling has been stopped; only
                // the follow-up poll depends on the flag.
                currentTvCode = r.code;
                tvPairHint.setText(PAIR_HINT);
                // A six-character code is split for readability, so "482915" is shown as "482
                // 915"; any other length is shown as is.
                if (currentTvCode.length() == 6) {
                    tvPairCode.setText(currentTvCode.substring(0, 3) + " " + currentTvCode.substring(3));
                } else {
                    tvPairCode.setText(currentTvCode);
                }
                if (pollingActive) handler.postDelayed(pollTask, 2500);
            }

            @Override
            public void onError(String message, int httpCode) {
                tvPairCode.setText("ОШИБКА");
                // The hint shows the connection error until the next code brings back the
                // pairing instructions.
                tvPairHint.setText("Не удалось связаться с " + prefs.getServerUrl() + ": " + message);
                if (pollingActive) {
                    // This retry is its own Runnable rather than pollTask, so stopPolling does not
                    // remove it; the check inside keeps it from running once polling has stopped.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pollingActive) requestNewTvCode();
                        }
                    }, 5000);
                }
            }
        });
    }
}
