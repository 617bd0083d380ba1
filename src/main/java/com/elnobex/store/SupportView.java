/*
 * Builds the support-team screen: a header, a search field and a pull-to-refresh list of member
 * cards fetched from "/api/n/support". load requests the data through Bg.go, keeps only the last
 * successful "team" array, and hands off to render. render rebuilds the whole list from that array
 * and the current query, calling card for each member that matches. The fields team, query, loaded
 * and inFlight are shared by the search listener, the refresh gesture and the network callbacks.
 * Together they decide whether a change re-renders the cards, shows an error in place of the list,
 * or only shows a toast.
 */
package com.elnobex.store;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The support team: each member's presence and contact actions. */
public final class SupportView extends FrameLayout implements ShopUI.Screen {
  /**
   * Light-mode palette; values wrapped in Theme.bg or Theme.fg are remapped in dark mode, while
   * the rest are drawn exactly as written.
   */
  private static final int BG = 0xFFF4F6FB, SURFACE = 0xFFFFFFFF, SURFACE2 = 0xFFF4F6FA, BORDER = 0xFFE2E6EE,
      INK_SOFT = 0xFF5A6070, INK_LIGHT = 0xFF9199A8, BLUE = 0xFF2563EB, GREEN_ON = 0xFF22C55E,
      GRAY_OFF = 0xFF9CA3AF, INK = 0xFF0F1117;

  private final MainActivity a;
  private final Runnable back;
  private final LinearLayout list;
  private PullRefresh ptr;
  /**
   * Replaced only after a successful response, so a failed refresh leaves the previous cards and
   * their data in place.
   */
  private JSONArray team = new JSONArray();
  /**
   * Always trimmed and lowercased by the search listener; an empty string means no filtering.
   */
  private String query = "";
  /**
   * loaded becomes true after the first successful fetch and never resets; inFlight blocks a
   * second request while one is pending.
   */
  private boolean loaded = false, inFlight = false;

  public SupportView(MainActivity activity, Runnable onBack) {
    super(activity);
    this.a = activity;
    this.back = onBack;
    setBackgroundColor(Theme.bg(BG));

    LinearLayout col = new LinearLayout(activity);
    col.setOrientation(LinearLayout.VERTICAL);
    addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    col.addView(header(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(activity, 62)));

    View div = new View(activity);
    div.setBackgroundColor(Theme.bg(0xFFE8ECF8));
    col.addView(div, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

    col.addView(searchBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    ScrollView sv = new ScrollView(activity);
    sv.setVerticalScrollBarEnabled(false);
    sv.setFillViewport(true);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(UI.dp(activity, 14), UI.dp(activity, 8), UI.dp(activity, 14), UI.dp(activity, 30));
    TextView sub = UI.text(activity, "اتصل بأحد الأعضاء للحصول على ترقية أو المساعدة", 11, INK_LIGHT, false);
    content.addView(UI.start(sub), UI.lp(activity, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8));
    list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    sv.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // A pull calls load(false), so the current cards stay visible instead of being replaced by
    // skeleton rows.
    ptr = new PullRefresh(activity, sv, sv, new Runnable() { public void run() { load(false); } });
    col.addView(ptr, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // ptr and list are both assigned before this first load, so the callbacks can call ptr.done()
    // and fill the list safely.
    load(true);
  }

  /**
   * Returning true tells the caller the back press was handled here.
   */
  @Override public boolean onBack() { back.run(); return true; }

  private View header() {
    return ShopUI.header(a, "فريق الدعم", new Runnable() { public void run() { back.run(); } }, null);
  }

  private View round(String icon, boolean back, Runnable cb, String desc) {
    FrameLayout f = new FrameLayout(a);
    f.setBackground(UI.boxStroke(a, BG, 20, 0xFFE8ECF8, 1));
    DevicesView.ImageViewHolder.add(f, a, icon, 0xFF1E293B, 20, back);
    f.setContentDescription(desc);
    f.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cb.run(); } });
    UI.press(f);
    return f;
  }

  private View searchBar() {
    LinearLayout wrap = new LinearLayout(a);
    wrap.setPadding(UI.dp(a, 14), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 4));
    wrap.setBackgroundColor(Theme.bg(0xFFFFFFFF));
    LinearLayout row = new LinearLayout(a);
    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
    row.setPadding(UI.dp(a, 12), 0, UI.dp(a, 12), 0);
    row.setBackground(UI.boxStroke(a, SURFACE2, 14, BORDER, 1));
    row.addView(Icons.image(a, "ic_search", INK_LIGHT, 16));
    EditText search = new EditText(a);
    search.setHint("ابحث بالاسم أو الولاية");
    search.setHintTextColor(Theme.fg(INK_LIGHT));
    search.setTextColor(Theme.fg(INK));
    search.setTextSize(14);
    search.setTypeface(Fonts.regular);
    search.setSingleLine(true);
    search.setBackground(null);
    search.setPadding(UI.dp(a, 8), 0, UI.dp(a, 8), 0);
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int i, int c, int n) {}
      public void onTextChanged(CharSequence s, int i, int b, int c) {}
      // Re-rendering waits for loaded because, before that, the list holds the skeleton or the
      // error state, and render would replace it with an empty or no-results message.
      public void afterTextChanged(Editable s) { query = s.toString().trim().toLowerCase(); if (loaded) render(); }
    });
    row.addView(search, new LinearLayout.LayoutParams(0, UI.dp(a, 42), 1));
    wrap.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return wrap;
  }

  /**
   * overlay chooses between clearing the list for a skeleton (first load and retry) and refreshing
   * quietly behind the pull indicator.
   */
  private void load(final boolean overlay) {
    // A refresh that starts while a request is pending only stops the pull indicator; the pending
    // request still delivers the result.
    if (inFlight) {
      if (ptr != null) ptr.done();
      return;
    }
    inFlight = true;
    if (overlay) {
      list.removeAllViews();
      // Four placeholder rows show until the response arrives.
      list.addView(UI.skeleton(a, 4));
    }
    Bg.go(a, new Bg.Job<JSONObject>() {
      public JSONObject run() throws Exception { return Net.get("/api/n/support"); }
    }, new Bg.Ok<JSONObject>() {
      public void ok(JSONObject j) {
        inFlight = false;
        if (ptr != null) ptr.done();
        // The error replaces the list when this load used the overlay or nothing has loaded yet; a
        // pull-refresh after a success only toasts and keeps the old cards.
        if (!ShopUI.ok(j)) {
          SupportView.this.fail(overlay || !loaded, j.optString("message", a.getString(R.string.err_generic)));
          return;
        }
        JSONArray arr = j.optJSONArray("team");
        // A missing "team" key becomes an empty array, which render shows as the empty-team
        // message.
        team = arr == null ? new JSONArray() : arr;
        loaded = true;
        render();
      }
    }, new Bg.Fail() {
      public void fail(String message) {
        inFlight = false;
        if (ptr != null) ptr.done();
        SupportView.this.fail(overlay || !loaded, message);
      }
    });
  }

  /**
   * surface=false keeps the list and shows a toast. surface=true swaps the list for a warning
   * state whose tap retries with the skeleton overlay.
   */
  private void fail(boolean surface, String message) {
    if (!surface) a.toast(message);
    else {
      list.removeAllViews();
      list.addView(UI.state(a, "ic_warning", message, new View.OnClickListener() { public void onClick(View v) { load(true); } }));
    }
  }

  /**
   * Clears and rebuilds every card on each call, so it is the same work whether the query or the
   * data changed.
   */
  private void render() {
    list.removeAllViews();
    // An empty team shows the no-helpers message whatever the query is.
    if (team.length() == 0) {
      LinearLayout empty = new LinearLayout(a);
      empty.setOrientation(LinearLayout.VERTICAL);
      empty.setGravity(android.view.Gravity.CENTER);
      empty.setPadding(UI.dp(a, 20), UI.dp(a, 50), UI.dp(a, 20), UI.dp(a, 36));
      FrameLayout box = UI.badge(a, "ic_people",
          UI.box(a, BG, 40), 0xFF94A3B8, 80, 36);
      LinearLayout.LayoutParams bp = UI.lp(a, 80, 80, 0, 12);
      bp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
      empty.addView(box, bp);
      empty.addView(UI.text(a, "لا يوجد مساعدين حالياً.", 14, 0xFF64748B, true));
      list.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return;
    }
    int shown = 0;
    for (int i = 0; i < team.length(); i++) {
      JSONObject m = team.optJSONObject(i);
      if (m == null) continue;
      // Substring match against the cleaned, lowercased name or wilaya; for example, the query
      // "ra" keeps a member whose wilaya is "Oran".
      if (query.length() > 0) {
        String name = clean(m.optString("name")).toLowerCase();
        String wilaya = clean(m.optString("wilaya")).toLowerCase();
        if (name.indexOf(query) < 0 && wilaya.indexOf(query) < 0) continue;
      }
      list.addView(card(m), UI.lp(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8));
      shown++;
    }
    // Reached when the team is non-empty but the query excluded every member.
    if (shown == 0) {
      LinearLayout none = new LinearLayout(a);
      none.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
      none.setPadding(UI.dp(a, 20), UI.dp(a, 50), UI.dp(a, 20), UI.dp(a, 20));
      none.addView(UI.text(a, "لا توجد نتائج", 13, INK_LIGHT, true));
      list.addView(none, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * Builds one member card from the row object, with an avatar, a presence dot, the name, the
   * wilaya, a status line and hidden contact buttons. Missing fields become empty strings through
   * clean.
   */
  private View card(JSONObject m) {
    long id = m.optLong("id");
    final String name = clean(m.optString("name"));
    final String phone = clean(m.optString("phone"));
    final String email = clean(m.optString("email"));
    final String image = clean(m.optString("image"));
    String wilaya = clean(m.optString("wilaya"));
    boolean online = m.optBoolean("online");

    LinearLayout card = new LinearLayout(a);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(UI.dp(a, 12), UI.dp(a, 10), UI.dp(a, 12), UI.dp(a, 10));
    UI.tap(card, UI.boxStroke(a, SURFACE, 16, BORDER, 1),
        UI.box(a, 0xFF000000, 16));

    LinearLayout row = new LinearLayout(a);
    row.setGravity(android.view.Gravity.CENTER_VERTICAL);

    FrameLayout avatarWrap = new FrameLayout(a);
    // The avatar is clipped to its own circle; the presence dot sits on the outer frame.
    FrameLayout avatar = new FrameLayout(a);
    avatar.setBackground(UI.gradOval(0xFF4F46E5, 0xFF7C3AED));
    // The first character of the name is the fallback avatar; "؟" is used when the name is empty.
    String avatarFallback = name.length() > 0 ? name.substring(0, 1) : "؟";
    avatar.addView(UI.text(a, avatarFallback, 16, 0xFFFFFFFF, true), new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    ImageView avatarImage = new ImageView(a);
    avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // Both the image and its container are clipped to a circle, so the loaded photo and the
    // gradient background share one round outline.
    Img.circle(avatarImage);
    avatar.addView(avatarImage, new FrameLayout.LayoutParams(-1, -1));
    Img.circle(avatar);
    // With no image URL the ImageView stays empty and the initial letter underneath shows through.
    if (image.length() > 0) Img.load(a, avatarImage, image, 200);
    avatarWrap.addView(avatar, new FrameLayout.LayoutParams(UI.dp(a, 44), UI.dp(a, 44)));
    View dot = new View(a);
    dot.setBackground(UI.boxStroke(a, online ? GREEN_ON : GRAY_OFF, 7, 0xFFFFFFFF, 2));
    // The dot is added to the outer frame after the avatar, so it draws on top and is not cut off
    // by the avatar's circular clip.
    avatarWrap.addView(dot, new FrameLayout.LayoutParams(UI.dp(a, 14), UI.dp(a, 14), android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT));
    row.addView(avatarWrap, new LinearLayout.LayoutParams(UI.dp(a, 44), UI.dp(a, 44)));

    LinearLayout info = new LinearLayout(a);
    info.setOrientation(LinearLayout.VERTICAL);
    TextView nm = UI.start(UI.text(a, name, 14, INK, true));
    nm.setSingleLine(true);
    nm.setEllipsize(TextUtils.TruncateAt.END);
    info.addView(nm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    if (wilaya.length() > 0) {
      LinearLayout wrow = new LinearLayout(a);
      wrow.setGravity(android.view.Gravity.CENTER_VERTICAL);
      wrow.addView(Icons.image(a, "ic_pin", INK_LIGHT, 11));
      TextView wt = UI.text(a, wilaya, 11, INK_SOFT, false);
      wt.setSingleLine(true);
      wt.setEllipsize(TextUtils.TruncateAt.END);
      wt.setPaddingRelative(UI.dp(a, 3), 0, 0, 0);
      wrow.addView(wt);
      info.addView(wrow, UI.lp(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 0));
    }
    // Online members get green, bold text; otherwise the text comes from status in the light ink.
    TextView st = UI.start(UI.text(a, status(m, online), 11, online ? 0xFF16A34A : INK_LIGHT, online));
    st.setSingleLine(true);
    info.addView(st, UI.lp(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0));
    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    ip.setMarginStart(UI.dp(a, 12));
    row.addView(info, ip);
    card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Tapping the card toggles the contact actions.
    final LinearLayout actions = new LinearLayout(a);
    actions.setGravity(android.view.Gravity.CENTER);
    actions.setVisibility(View.GONE);
    // Calling and WhatsApp both need a phone number, so both buttons appear or neither does.
    if (phone.length() > 0) {
      actions.addView(actionButton("ic_phone", 0xFF1D4ED8, 0xFFE8F0FE, 0xFFC7D7F8, "اتصال", new Runnable() { public void run() {
        // Whitespace is removed so that a number such as "0551 23 45 67" becomes a single tel:
        // URI.
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.replaceAll("\\s", ""))));
      } }), icLp());
      actions.addView(actionButton("ic_whatsapp", 0xFF166534, 0xFFECFDF3, 0xFFBBF0D0, "واتساب", new Runnable() { public void run() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + waNumber(phone))));
      } }), icLp());
    }
    if (email.length() > 0) {
      actions.addView(actionButton("ic_mail", 0xFF92400E, 0xFFFFF9E6, 0xFFF7E08B, "إيميل", new Runnable() { public void run() {
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
      } }), icLp());
    }
    // The actions row and the toggle listener are attached only when at least one button exists; a
    // card with no phone and no email does not respond to taps.
    if (actions.getChildCount() > 0) {
      card.addView(actions, UI.lp(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0));
      card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        actions.setVisibility(actions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
      } });
    }
    return card;
  }

  /**
   * Returns a new params object on each call, because every button needs its own instance.
   */
  private LinearLayout.LayoutParams icLp() {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(a, 40), UI.dp(a, 40));
    lp.setMargins(UI.dp(a, 8), 0, UI.dp(a, 8), 0);
    return lp;
  }

  private View actionButton(String icon, int iconColor, int fill, int stroke, String desc, final Runnable cb) {
    FrameLayout f = new FrameLayout(a);
    f.setBackground(UI.boxStroke(a, fill, 20, stroke, 1));
    f.addView(Icons.image(a, icon, iconColor, 18), new FrameLayout.LayoutParams(
        UI.dp(a, 18), UI.dp(a, 18), android.view.Gravity.CENTER));
    f.setContentDescription(desc);
    f.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cb.run(); } });
    UI.press(f);
    return f;
  }

  /**
   * Online always takes precedence. A missing or JSON-null seconds_ago counts as offline, as does
   * an empty result from ChatsView.agoText.
   */
  private static String status(JSONObject m, boolean online) {
    if (online) return "متصل الآن";
    if (m.isNull("seconds_ago")) return "غير متصل";
    String ago = ChatsView.agoText(m.optLong("seconds_ago", -1));
    return ago.length() > 0 ? ago : "غير متصل";
  }

  /**
   * Treats null and the literal text "null", which org.json's optString can return for a JSON
   * null, as empty, and trims everything else.
   */
  private static String clean(String value) {
    return value == null || "null".equals(value) ? "" : value.trim();
  }

  /**
   * Keeps only digits. A leading "00" is dropped, and a single leading "0" becomes "213"; for
   * example, "0551 23 45 67" becomes "213551234567", and "00213551234567" becomes "213551234567".
   */
  private static String waNumber(String phone) {
    String n = phone.replaceAll("[^0-9]", "");
    if (n.startsWith("00")) n = n.substring(2);
    else if (n.startsWith("0")) n = "213" + n.substring(1);
    return n;
  }

  /**
   * When startActivity throws, for example because no installed app handles the intent, the user
   * sees a toast instead of a crash.
   */
  private void start(android.content.Intent intent) {
    try { a.startActivity(intent); } catch (Exception e) { a.toast(a.getString(R.string.open_fail)); }
  }
}
