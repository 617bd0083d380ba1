/*
 * Shows the orders for one product. The constructor builds a header with a button that opens the
 * product's landing page, then calls load. load fetches the orders in the background; render sorts
 * them newest first and builds a summary line and one card per order inside a pull-to-refresh
 * wrapper. Each card can open a status picker, and choosing a new status posts it and reloads the
 * list. The loaded flag decides whether a failure replaces the screen or only shows a toast, and
 * busy allows only one status post at a time.
 */
package com.elnobex.store;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * طلبات منتج واحد، الأحدث أولاً: بيانات الزبون والتوصيل والمبلغ، وحالة يغيّرها التاجر أو
 * المكلَّف بالطلبات.
 */
public final class OrdersView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {

    /** Server values in the order the merchant moves through them. */
    private static final String[] STATUS = {"pending", "confirmed", "shipped", "delivered", "cancelled"};
    /**
     * Indexed in parallel with STATUS: the chip colours for each status sit at the same position.
     */
    private static final int[] STATUS_FG = {ShopUI.AMBER, ShopUI.SKY, ShopUI.VIOLET, ShopUI.GREEN_D, ShopUI.RED};
    private static final int[] STATUS_BG = {ShopUI.AMBER_L, 0xFFEFF6FF, 0xFFF5F3FF, ShopUI.GREEN_L, ShopUI.RED_L};

    private final MainActivity activity;
    private final long offerId;
    private final String title;
    private final FrameLayout body;
    /**
     * Created by each render, so it stays null until the first successful load.
     */
    private PullRefresh ptr;
    private boolean loaded, busy;

    public OrdersView(MainActivity a, long offerId, String title) {
        super(a);
        // A null title becomes "", and the header then falls back to the generic orders title.
        this.activity = a; this.offerId = offerId; this.title = title == null ? "" : title;
        setBackgroundColor(Theme.bg(ShopUI.BG));

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        FrameLayout view = UI.roundIcon(a, "ic_open", ShopUI.INDIGO_L, ShopUI.INDIGO);
        view.setContentDescription(s("or_view_product"));
        view.setOnClickListener(v -> viewProduct());
        view.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(a, 42), UI.dp(a, 42)));
        col.addView(ShopUI.header(a, this.title.length() > 0 ? this.title : s("or_title"), () -> onBack(), view),
                new LinearLayout.LayoutParams(-1, -2));
        body = new FrameLayout(a);
        col.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        addView(col, new LayoutParams(-1, -1));
        load();
    }

    /**
     * Always consumes back and hands navigation to the activity.
     */
    @Override public boolean onBack() { activity.backOrShop(); return true; }

    @Override public Runnable origin() { return new ShowOrdersRunnable(activity, offerId, title); }

    private String s(String key) { return ShopUI.s(activity, key); }

    /** The product's landing page; its back returns to this same list. */
    private void viewProduct() {
        // The rebuild runnable is captured before leaving, so back from the landing page goes to a
        // freshly built list for the same product.
        final Runnable rebuild = origin();
        activity.shopReturn = () -> activity.goBack(rebuild);
        activity.showLanding(offerId);
    }

    /**
     * The skeleton appears only before the first successful load; a pull-to-refresh keeps the
     * current list visible while the request runs.
     */
    private void load() {
        if (!loaded) {
            body.removeAllViews();
            body.addView(UI.skeleton(activity, 5));
        }
        Bg.go(activity,
                () -> Net.get("/api/n/shop/product/" + offerId + "/orders"),
                r -> {
                    // The refresh indicator is stopped on every outcome, including a reply whose
                    // status is not ok.
                    if (ptr != null) ptr.done();
                    if (!ShopUI.ok(r)) { fail(r.optString("message", activity.getString(R.string.err_generic))); return; }
                    loaded = true;
                    render(r.optJSONArray("orders"));
                },
                m -> { if (ptr != null) ptr.done(); fail(m); });
    }

    /**
     * A list already on screen stays, and the error only appears as a toast; before the first
     * success, the body shows an error state with a retry tap.
     */
    private void fail(String m) {
        // A list already shown stays; only a first load shows the error state.
        if (loaded) { activity.toast(m); return; }
        body.removeAllViews();
        body.addView(UI.state(activity, "ic_error", m, v -> load()));
    }

    private void render(JSONArray arr) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) rows.add(o);
        }
        // Newest first: by created_at, then by id.
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                // Descending by created_at string, then descending by id when the strings tie. For
                // example, two orders with the same created_at and ids 7 and 9 show 9 first.
                int c = b.optString("created_at", "").compareTo(a.optString("created_at", ""));
                return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
            }
        });

        ScrollView sv = new ScrollView(activity); sv.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(activity, 14);
        // The large bottom padding keeps the last card clear of content that overlaps the bottom
        // of the screen.
        list.setPadding(p, p, p, UI.dp(activity, 90));
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout sum = new LinearLayout(activity);
        sum.setGravity(Gravity.CENTER_VERTICAL);
        sum.addView(Icons.image(activity, "ic_clipboard", ShopUI.INDIGO, 18));
        TextView st = UI.text(activity, s("or_title"), 15, ShopUI.TEXT, true);
        st.setPaddingRelative(UI.dp(activity, 8), 0, UI.dp(activity, 8), 0);
        sum.addView(st, new LinearLayout.LayoutParams(0, -2, 1));
        // The chip shows the number of non-null orders after filtering.
        sum.addView(ShopUI.chip(activity, String.valueOf(rows.size()), ShopUI.INDIGO, ShopUI.INDIGO_L));
        list.addView(sum, UI.lp(activity, -1, -2, 0, 12));

        // When the list is empty, the empty state appears under the summary, which still shows a
        // count of 0.
        if (rows.isEmpty()) list.addView(UI.state(activity, "ic_clipboard", s("or_empty"), null));
        for (JSONObject o : rows) list.addView(card(o), UI.lp(activity, -1, -2, 0, 12));

        // The ScrollView is passed twice, as both arguments; pulling it calls load again.
        ptr = new PullRefresh(activity, sv, sv, () -> load());
        body.removeAllViews();
        body.addView(ptr, new FrameLayout.LayoutParams(-1, -1));
    }

    private static String str(JSONObject o, String k) {
        // A JSON null, a missing key and the literal text "null" all become "", and other values
        // are trimmed.
        String v = o.isNull(k) ? "" : o.optString(k, "");
        return "null".equals(v) ? "" : v.trim();
    }

    private static int statusIndex(String st) {
        for (int i = 0; i < STATUS.length; i++) if (STATUS[i].equals(st)) return i;
        // An unknown or empty status maps to index 0 and is shown as the first status.
        return 0;
    }

    private View card(JSONObject o) {
        final long id = o.optLong("id");
        LinearLayout c = ShopUI.card(activity);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(UI.text(activity, "#" + id, 15, ShopUI.TEXT, true));
        TextView when = UI.start(UI.text(activity, ChatsView.clock(str(o, "created_at")), 11, ShopUI.MUTED, false));
        when.setPaddingRelative(UI.dp(activity, 8), 0, UI.dp(activity, 8), 0);
        when.setSingleLine(true);
        top.addView(when, new LinearLayout.LayoutParams(0, -2, 1));
        // si sets the status chip and is passed to the picker as its preselected item.
        final int si = statusIndex(str(o, "status"));
        top.addView(ShopUI.chip(activity, s("or_" + STATUS[si]), STATUS_FG[si], STATUS_BG[si]));
        c.addView(top, UI.lp(activity, -1, -2, 0, 10));

        c.addView(line("ic_person", str(o, "name")));
        final String phone = str(o, "phone");
        // The phone row, and the call button further down, appear only when a phone number is
        // present.
        if (phone.length() > 0) c.addView(line("ic_phone", UI.ltr(phone)));
        String wil = str(o, "wilaya"), com = str(o, "commune");
        // Joins wilaya and commune with " · " when the commune is present; otherwise the wilaya is
        // shown alone.
        c.addView(line("ic_globe", com.length() > 0 ? wil + " · " + com : wil));
        // Only the value "home" selects the home-delivery label; any other value, including an
        // empty one, shows the desk label.
        c.addView(line("ic_f_truck", s("home".equals(str(o, "delivery_type")) ? "sh_home" : "sh_desk")));
        StringBuilder opt = new StringBuilder();
        // Non-empty options are joined in a fixed order. For example, color "red", an empty size
        // and type "x" give "red · x"; with none at all, the row is left out.
        for (String k : new String[] {"color", "size", "type"}) {
            String v = str(o, k);
            if (v.length() > 0) opt.append(opt.length() > 0 ? " · " : "").append(v);
        }
        if (opt.length() > 0) c.addView(line("ic_basket", opt.toString()));

        LinearLayout money = new LinearLayout(activity);
        money.setGravity(Gravity.CENTER_VERTICAL);
        // The quantity defaults to 1 and is formatted into a resource string with Locale.US.
        money.addView(ShopUI.chip(activity, String.format(Locale.US, s("or_qty"), o.optInt("quantity", 1)), ShopUI.INDIGO, ShopUI.INDIGO_L));
        TextView ship = UI.text(activity, s("or_shipping") + " " + ShopUI.money(o.optDouble("shipping_price", 0)), 12, ShopUI.MUTED, false);
        ship.setPaddingRelative(UI.dp(activity, 8), 0, UI.dp(activity, 8), 0);
        money.addView(ship, new LinearLayout.LayoutParams(0, -2, 1));
        money.addView(UI.text(activity, s("or_total") + " " + ShopUI.money(o.optDouble("total_amount", 0)), 14, ShopUI.GREEN_D, true));
        c.addView(money, UI.lp(activity, -1, -2, 8, 12));

        LinearLayout acts = new LinearLayout(activity);
        LinearLayout chg = ShopUI.button(activity, "ic_refresh", s("or_status"), ShopUI.brand(activity, 12), 0xFFFFFFFF);
        chg.setOnClickListener(v -> pickStatus(id, si));
        acts.addView(chg, new LinearLayout.LayoutParams(0, -2, 1));
        if (phone.length() > 0) {
            LinearLayout call = ShopUI.button(activity, "ic_phone", s("or_call"), ShopUI.green(activity, 12), 0xFFFFFFFF);
            call.setOnClickListener(v -> {
                // ACTION_DIAL only fills in the dialer; nothing is called until the user confirms.
                // A missing phone app shows a toast.
                try { activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))); }
                catch (Exception e) { activity.toast("تعذّر فتح تطبيق الهاتف"); }
            });
            acts.addView(call, gap());
        }
        final String lat = str(o, "latitude"), lng = str(o, "longitude");
        // The map button needs both coordinates and opens a maps web URL with the query "lat,lng".
        if (lat.length() > 0 && lng.length() > 0) {
            LinearLayout map = ShopUI.button(activity, "ic_pin", s("or_map"),
                    UI.boxStroke(activity, ShopUI.INDIGO_L, 12, 0xFFC7D2FE, 1), ShopUI.INDIGO);
            map.setOnClickListener(v -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.google.com/maps?q=" + lat + "," + lng)));
                } catch (Exception e) { activity.toast("تعذّر فتح الخريطة"); }
            });
            acts.addView(map, gap());
        }
        c.addView(acts, new LinearLayout.LayoutParams(-1, -2));
        return c;
    }

    private LinearLayout.LayoutParams gap() {
        // Extra buttons share the row with equal weight, each with an 8dp start margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMarginStart(UI.dp(activity, 8));
        return lp;
    }

    private View line(String icon, String text) {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, UI.dp(activity, 3), 0, UI.dp(activity, 3));
        r.addView(Icons.image(activity, icon, ShopUI.MUTED, 15));
        TextView t = UI.start(UI.text(activity, text, 14, ShopUI.TEXT, false));
        t.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        return r;
    }

    private void pickStatus(final long id, int current) {
        String[] labels = new String[STATUS.length];
        for (int i = 0; i < STATUS.length; i++) labels[i] = s("or_" + STATUS[i]);
        new AlertDialog.Builder(activity).setTitle(s("or_status"))
                .setSingleChoiceItems(labels, current, (d, w) -> {
                    d.dismiss();
                    // Choosing the status already set only closes the dialog, with no request.
                    if (w != current) setStatus(id, STATUS[w]);
                })
                .setNegativeButton(s("sh_cancel"), null).show();
    }

    private void setStatus(final long id, final String status) {
        // While one status post is pending, further picks are ignored; busy is cleared on both
        // success and failure.
        if (busy) return;
        busy = true;
        Bg.go(activity,
                () -> Net.postFormJson("/api/n/shop/order/" + id + "/status", new String[][] {{"status", status}}),
                r -> {
                    busy = false;
                    // On success the whole list reloads, so the new status and the order of the
                    // cards come from the server.
                    if (ShopUI.ok(r)) { activity.toast(s("or_done")); load(); }
                    else activity.toast("❌ " + r.optString("message", activity.getString(R.string.err_generic)));
                },
                m -> { busy = false; activity.toast(m); });
    }
}
