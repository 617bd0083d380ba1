/*
 * A screen for creating a new product or editing an existing one. For an edit, it first loads the
 * product and its images, then builds the form and fills it in; a new product gets the empty form
 * at once. Image picks come back through onImages and are shown next to the kept server images. Up
 * to MAX images are allowed, counting both kinds. On submit, each new image is decoded at reduced
 * size and JPEG-compressed. The images are posted as one multipart request together with the text
 * fields, the tag lists joined by SEP, and the ids of removed server images; the screen then moves
 * to the saved product.
 */
package com.elnobex.store;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Add / edit a product (name, price, category, description,
 *  colors/sizes/types tags, images). New images are downscaled and
 *  JPEG-compressed client-side, then sent with the fields in one
 *  multipart request. */
public final class ProductFormView extends FrameLayout implements ShopUI.Screen {
    /**
     * Request code passed to startActivityForResult for the image chooser; the host activity is
     * expected to route the matching result to onImages.
     */
    public static final int REQ_IMGS = 7312;
    /**
     * Cap on the total image count, counting both kept server images and new picks.
     */
    private static final int MAX = 5;
    /**
     * Separator used to join and split tag lists; Tags.add replaces it inside a tag so that
     * joining and then splitting gives back the same items.
     */
    private static final String SEP = "\u060C";

    private final MainActivity activity;
    /**
     * Also picks the request path and the new-or-edit labels throughout the form.
     */
    private final long id; // 0 = new product

    // form fields
    private EditText name, price, desc;
    private ShopUI.Picker cat;
    private Tags colors, sizes, types;
    /**
     * New local picks, in pick order; submit copies this list before its background job starts.
     */
    private final ArrayList<Uri> picked = new ArrayList<>(); // new local images
    /**
     * Each entry is a one-element array holding a server image id; it is index-aligned with
     * keepUrls, so both lists must be changed together.
     */
    private final ArrayList<long[]> keepIds = new ArrayList<>(); // existing image ids (edit)
    private final ArrayList<String> keepUrls = new ArrayList<>();
    /**
     * Ids of server images the user removed, sent as the comma-joined delete_images field.
     */
    private final ArrayList<Long> removed = new ArrayList<>();
    private LinearLayout previews, body, save;
    /**
     * Guards submit against a second request while one is running; it is cleared in both the
     * success and failure callbacks.
     */
    private boolean busy;

    public ProductFormView(MainActivity a, long id) {
        super(a);
        this.activity = a;
        this.id = id;
        setBackgroundColor(Theme.bg(0xFFF1F5F9));

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        // Body views are added later by build, because an edit must wait for the product to load.
        addView(root, new FrameLayout.LayoutParams(-1, -1));
        root.addView(ShopUI.topBar(a, ShopUI.s(a, id == 0 ? "sh_new_title" : "sh_edit_title"),
                new Runnable() { @Override public void run() { onBack(); } }, null));

        ScrollView sc = new ScrollView(a);
        sc.setFillViewport(true);
        body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 24));
        sc.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll area take all space below the top bar.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f));

        if (id == 0) build(null);
        else loadExisting();
    }

    @Override public boolean onBack() { activity.backOrShop(); return true; }

    /**
     * Shows a placeholder skeleton until the product JSON arrives, then replaces it with the built
     * form; on an error response or failure it shows a toast and leaves the screen.
     */
    private void loadExisting() {
        body.addView(UI.skeleton(activity, 4));
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                return Net.get("/api/n/shop/product/" + id);
            }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject r) {
                // Removes the skeleton before either building the form or leaving the screen.
                body.removeAllViews();
                if (!ShopUI.ok(r)) { activity.toast(r.optString("message")); onBack(); return; }
                build(r);
            }
        }, new Bg.Fail() {
            @Override public void fail(String m) { activity.toast(m); onBack(); }
        });
    }

    private TextView label(String s) {
        TextView t = UI.text(activity, s, 13, 0xFF0F172A, true);
        t.setPadding(0, UI.dp(activity, 4), 0, UI.dp(activity, 6));
        return t;
    }

    private void build(JSONObject d) {
        // The form reads fields from the "product" object, while image entries come from the
        // top-level "images" array of the same response.
        JSONObject p = d == null ? new JSONObject() : d.optJSONObject("product");

        // hero
        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setBackground(ShopUI.brand(activity, 18));
        hero.setPadding(UI.dp(activity, 16), UI.dp(activity, 16),
                UI.dp(activity, 16), UI.dp(activity, 16));
        hero.addView(UI.text(activity, ShopUI.s(activity, id == 0 ? "sh_new_title" : "sh_edit_title"),
                18, 0xFFFFFFFF, true));
        hero.addView(UI.text(activity, ShopUI.s(activity, "sh_new_sub"), 12, 0xCCFFFFFF, false),
                UI.lp(activity, -2, -2, 4, 0));
        body.addView(hero, UI.lp(activity, -1, -2, 0, 12));

        // basics
        LinearLayout bl = ShopUI.card(activity);
        bl.addView(label(ShopUI.s(activity, "sh_f_name") + " *"));
        name = ShopUI.input(activity, ShopUI.s(activity, "sh_f_name_h"), InputType.TYPE_CLASS_TEXT);
        bl.addView(name, UI.lp(activity, -1, -2, 0, 10));
        bl.addView(label(ShopUI.s(activity, "sh_f_price") + " *"));
        // The hint is only a sample price; the input type allows decimals.
        price = ShopUI.input(activity, "5800", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        bl.addView(price, UI.lp(activity, -1, -2, 0, 10));
        bl.addView(label(ShopUI.s(activity, "sh_f_cat")));
        cat = new ShopUI.Picker(activity, "ic_apps", ShopUI.s(activity, "sh_f_cat"));
        cat.setItems(new String[]{
                ShopUI.s(activity, "sh_cat_general"),
                ShopUI.s(activity, "sh_cat_electronics"),
                ShopUI.s(activity, "sh_cat_clothes"),
                ShopUI.s(activity, "sh_cat_beauty"),
                ShopUI.s(activity, "sh_cat_toys")});
        // Defaults to the first category; an edit later overrides it with the stored value.
        cat.select(0);
        bl.addView(cat, UI.lp(activity, -1, -2, 0, 10));
        bl.addView(label(ShopUI.s(activity, "sh_f_desc")));
        desc = ShopUI.input(activity, ShopUI.s(activity, "sh_f_desc_h"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        desc.setGravity(Gravity.TOP | Gravity.START);
        desc.setMinLines(5);
        bl.addView(desc);
        body.addView(bl, UI.lp(activity, -1, -2, 0, 12));

        // variants (chip-tags)
        LinearLayout vl = ShopUI.card(activity);
        colors = new Tags("sh_f_colors", "ic_apps", null);
        // Only sizes get tap-to-add preset chips; colors and types are entered by hand.
        sizes = new Tags("sh_f_sizes", "ic_filter",
                new String[]{"XS", "S", "M", "L", "XL", "XXL", "36", "38", "40", "42", "44"});
        types = new Tags("sh_f_types", "ic_clipboard", null);
        vl.addView(colors.view, UI.lp(activity, -1, -2, 0, 14));
        vl.addView(sizes.view, UI.lp(activity, -1, -2, 0, 14));
        vl.addView(types.view);
        body.addView(vl, UI.lp(activity, -1, -2, 0, 12));

        // images
        LinearLayout il = ShopUI.card(activity);
        il.addView(label(ShopUI.s(activity, "sh_f_images")));
        HorizontalScrollView hsv = new HorizontalScrollView(activity);
        hsv.setHorizontalScrollBarEnabled(false);
        previews = new LinearLayout(activity);
        previews.setGravity(Gravity.CENTER_VERTICAL);
        hsv.addView(previews);
        il.addView(hsv, UI.lp(activity, -1, -2, 0, 8));
        LinearLayout add = ShopUI.button(activity, "ic_image",
                ShopUI.s(activity, "sh_f_add_img"),
                UI.box(activity, 0xFFEEF2FF, 12), 0xFF4F46E5);
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Ignores taps once the limit is reached; onImages enforces the same limit again
                // for multi-select results.
                if (picked.size() + keepIds.size() >= MAX) return;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                // Multiple selection is requested, so the result may hold more URIs than the space
                // left.
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                activity.startActivityForResult(Intent.createChooser(i,
                        ShopUI.s(activity, "sh_f_add_img")), REQ_IMGS);
            }
        });
        il.addView(add);
        body.addView(il, UI.lp(activity, -1, -2, 0, 14));

        // save
        save = ShopUI.button(activity, "ic_check",
                ShopUI.s(activity, id == 0 ? "sh_f_publish" : "sh_save"),
                ShopUI.brand(activity, 14), 0xFFFFFFFF);
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit(); }
        });
        body.addView(save, UI.lp(activity, -1, 52));

        // populate (edit)
        if (d != null) {
            name.setText(p.optString("name"));
            double pr = p.optDouble("price");
            // Whole prices are shown without a decimal part: 5800.0 is shown as "5800", while 12.5
            // stays "12.5".
            price.setText(pr == Math.floor(pr) ? String.valueOf((long) pr) : String.valueOf(pr));
            desc.setText(p.optString("description"));
            cat.select(p.optString("category"));
            // Tag lists are stored as single SEP-joined strings; Tags.set splits them back into
            // chips.
            colors.set(p.optString("colors"));
            sizes.set(p.optString("sizes"));
            types.set(p.optString("types"));
            JSONArray imgs = d.optJSONArray("images");
            for (int i = 0; imgs != null && i < imgs.length(); i++) {
                // Reading both lists from the same array index keeps keepIds and keepUrls aligned.
                keepIds.add(new long[]{imgs.optJSONObject(i).optLong("id")});
                keepUrls.add(imgs.optJSONObject(i).optString("url"));
            }
        }
        // Runs for a new product too, which leaves the preview row empty.
        refreshPreviews();
    }

    /** Result from the photo picker. */
    public void onImages(List<Uri> uris) {
        // Adds picks in order until the total reaches MAX and drops the rest. With 2 kept images
        // and 6 picks, only the first 3 picks are added.
        for (int i = 0; i < uris.size() && picked.size() + keepIds.size() < MAX; i++) picked.add(uris.get(i));
        refreshPreviews();
    }

    /** Rebuild the image thumbnails (existing first, then new picks). */
    private void refreshPreviews() {
        // previews exists only after build, so this also covers picker results that arrive while
        // an edit is still loading.
        if (previews == null) return;
        previews.removeAllViews();
        // Kept server images come first; the first of them gets the main badge.
        for (int i = 0; i < keepIds.size(); i++) {
            final int idx = i;
            ImageView iv = thumb(i == 0, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The id is queued for deletion on the server, and the entry is dropped from
                    // both aligned lists before the previews are rebuilt, so every index is taken
                    // again from the current lists.
                    removed.add(keepIds.get(idx)[0]);
                    keepIds.remove(idx);
                    keepUrls.remove(idx);
                    refreshPreviews();
                }
            });
            // Thumbnails load at 300 px from the stored URL.
            Img.load(activity, iv, keepUrls.get(i), 300);
        }
        for (int i = 0; i < picked.size(); i++) {
            final int idx = i;
            // A new pick is shown as main only when there are no kept images and it is the first
            // pick.
            ImageView iv = thumb(keepIds.isEmpty() && idx == 0, new View.OnClickListener() {
                @Override public void onClick(View v) { picked.remove(idx); refreshPreviews(); }
            });
            try {
                // Decoding with a 300 px floor keeps the preview bitmap small, however large the
                // source image is.
                iv.setImageBitmap(decode(picked.get(i), 300)); // tiny thumbnail
            } catch (Exception e) {
                // An unreadable pick is dropped, and the preview pass starts over; the return ends
                // this pass so it does not continue with shifted indexes.
                picked.remove(i);
                activity.toast(activity.getString(R.string.err_generic));
                refreshPreviews();
                return;
            }
        }
    }

    /**
     * Builds an 84 dp cell with a remove button and an optional main badge, appends it to
     * previews, and returns the ImageView so the caller can fill in the image.
     */
    private ImageView thumb(boolean main, View.OnClickListener remove) {
        FrameLayout cell = new FrameLayout(activity);
        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(UI.boxStroke(activity, 0xFFF1F5F9, 14,
                main ? 0xFF4F46E5 : 0xFFE2E8F0, main ? 2 : 1));
        // Clipping to the outline makes the rounded stroked background also round the image
        // corners.
        iv.setClipToOutline(true);
        cell.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout x = new FrameLayout(activity);
        x.setBackground(UI.oval(0xFFEF4444));
        x.addView(Icons.image(activity, "ic_close", 0xFFFFFFFF, 12),
                new FrameLayout.LayoutParams(UI.dp(activity, 12), UI.dp(activity, 12), Gravity.CENTER));
        x.setContentDescription(ShopUI.s(activity, "sh_f_remove"));
        x.setOnClickListener(remove);
        cell.addView(x, new FrameLayout.LayoutParams(UI.dp(activity, 24), UI.dp(activity, 24),
                Gravity.TOP | Gravity.END));
        if (main) {
            cell.addView(ShopUI.chip(activity, ShopUI.s(activity, "sh_f_main"), 0xFFFFFFFF, 0xFF4F46E5),
                    new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));
        }
        LinearLayout.LayoutParams lp = UI.lp(activity, 84, 84);
        lp.setMarginEnd(UI.dp(activity, 8));
        previews.addView(cell, lp);
        return iv;
    }

    /* ---- client-side decode/compress ---- */

    /** Decode a content URI, halving the size while both sides stay at least minPx. */
    private Bitmap decode(Uri uri, int minPx) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream s = activity.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(s, null, o);
        s.close();
        int sample = 1;
        while (o.outWidth / (sample * 2) >= minPx && o.outHeight / (sample * 2) >= minPx) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        InputStream s2 = activity.getContentResolver().openInputStream(uri);
        Bitmap b = BitmapFactory.decodeStream(s2, null, o2);
        s2.close();
        // A null bitmap means the stream could not be decoded; throwing lets callers handle it the
        // same way as a read error.
        if (b == null) throw new Bg.Msg(activity.getString(R.string.err_generic));
        return b;
    }

    /* ---- submit ---- */

    private void submit() {
        // Name and price are required; description, category and tags may be empty.
        if (busy) return;
        final String n = name.getText().toString().trim();
        final String pr = price.getText().toString().trim();
        if (n.length() == 0 || pr.length() == 0) {
            activity.toast("❌ " + ShopUI.s(activity, "sh_f_required"));
            return;
        }
        busy = true;
        ShopUI.setLabel(save, ShopUI.s(activity, "sh_f_saving"));
        // A snapshot of the picks, so changes to picked during the upload do not affect the job.
        final ArrayList<Uri> uris = new ArrayList<>(picked);
        // Removed ids are joined with commas, for example "12,15"; the result is an empty string
        // when none were removed.
        StringBuilder del = new StringBuilder();
        for (int i = 0; i < removed.size(); i++) {
            if (i > 0) del.append(',');
            del.append(removed.get(i));
        }
        // Text fields are read here, before the background job runs, as name/value pairs in a
        // fixed order.
        final String[][] fields = {
                {"name", n}, {"price", pr}, {"description", desc.getText().toString()},
                {"category", cat.value()},
                {"colors", colors.joined()}, {"sizes", sizes.joined()}, {"types", types.joined()},
                {"delete_images", del.toString()}};
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                ArrayList<byte[]> blobs = new ArrayList<>();
                for (Uri u : uris) {
                    // Upload images use a 1280 px floor, so only images with both sides at least
                    // 2560 px are downscaled.
                    Bitmap bm = decode(u, 1280);
                    int q = 82;
                    byte[] b;
                    // Compresses at quality 82, then 70, 58, 46 and 34, stopping at the first
                    // result of at most 4,500,000 bytes. After 34 the quality drops to 22, which
                    // ends the loop, so the last result is kept even if it is still larger.
                    do {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, q, bos);
                        b = bos.toByteArray();
                        q -= 12;
                    } while (b.length > 4500000 && q > 30);
                    blobs.add(b);
                }
                // A new product posts to the collection path; an edit posts to the product's own
                // path.
                String path = id == 0 ? "/api/n/shop/product" : "/api/n/shop/product/" + id;
                return Net.postMultipartFilesJson(path, fields, "images", blobs);
            }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject r) {
                busy = false;
                if (!ShopUI.ok(r)) {
                    // Failure paths restore the save label; success leaves it, because the screen
                    // is left right away.
                    ShopUI.setLabel(save, ShopUI.s(activity, id == 0 ? "sh_f_publish" : "sh_save"));
                    activity.toast("❌ " + r.optString("message"));
                    return;
                }
                activity.toast(ShopUI.s(activity, "sh_f_saved"));
                // A new product takes its id from the response; an edit keeps its own id.
                activity.showLanding(id == 0 ? r.optLong("id") : id);
            }
        }, new Bg.Fail() {
            @Override public void fail(String m) {
                busy = false;
                ShopUI.setLabel(save, ShopUI.s(activity, id == 0 ? "sh_f_publish" : "sh_save"));
                activity.toast(m);
            }
        });
    }

    /* ---- chip-tag editor (colors / sizes / types) ---- */

    private final class Tags {
        final LinearLayout view = new LinearLayout(activity);
        final Flow flow = new Flow(activity, 6);
        final EditText input;
        final ArrayList<String> items = new ArrayList<>();

        Tags(String titleKey, String icon, String[] presets) {
            view.setOrientation(LinearLayout.VERTICAL);
            LinearLayout h = new LinearLayout(activity);
            h.setGravity(Gravity.CENTER_VERTICAL);
            h.addView(Icons.image(activity, icon, 0xFF4F46E5, 18));
            TextView ttl = UI.text(activity, ShopUI.s(activity, titleKey), 14, 0xFF0F172A, true);
            ttl.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
            h.addView(ttl);
            view.addView(h, UI.lp(activity, -1, -2, 0, 8));
            view.addView(flow, UI.lp(activity, -1, -2, 0, 6));
            if (presets != null) {
                Flow pf = new Flow(activity, 6);
                for (int i = 0; i < presets.length; i++) {
                    final String p = presets[i];
                    TextView c = UI.text(activity, p, 12, 0xFF4F46E5, true);
                    c.setBackground(UI.boxStroke(activity, 0xFFFFFFFF,
                            14, 0xFFEEF2FF, 1));
                    c.setPadding(UI.dp(activity, 12), UI.dp(activity, 5),
                            UI.dp(activity, 12), UI.dp(activity, 5));
                    c.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { add(p); }
                    });
                    pf.addView(c);
                }
                view.addView(pf, UI.lp(activity, -1, -2, 0, 8));
            }
            LinearLayout row = new LinearLayout(activity);
            input = ShopUI.input(activity, ShopUI.s(activity, "sh_f_tag_h"),
                    InputType.TYPE_CLASS_TEXT);
            row.addView(input, new LinearLayout.LayoutParams(0, -2, 1f));
            LinearLayout addb = ShopUI.button(activity, "ic_add_circle",
                    ShopUI.s(activity, "sh_add"), ShopUI.brand(activity, 12), 0xFFFFFFFF);
            addb.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { add(input.getText().toString()); input.setText(""); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginStart(UI.dp(activity, 8));
            row.addView(addb, lp);
            view.addView(row);
        }

        void add(String v) {
            // Any SEP inside a value becomes a space, so a single tag can never be split into two
            // by joined and set.
            v = v.trim().replace(SEP, " ");
            // Blank values and exact duplicates are ignored, so tapping the same preset twice adds
            // it once.
            if (v.length() == 0 || items.contains(v)) return;
            items.add(v);
            draw();
        }

        void set(String joined) {
            items.clear();
            // Blank parts are skipped, so an empty string or a string of separators gives an empty
            // list.
            String[] parts = joined == null ? new String[0] : joined.split(SEP);
            for (String p : parts) if (p.trim().length() > 0) items.add(p.trim());
            draw();
        }

        void draw() {
            flow.removeAllViews();
            for (int i = 0; i < items.size(); i++) {
                final String v = items.get(i);
                TextView t = UI.text(activity, v + "  \u2715", 12, 0xFF4F46E5, true);
                t.setBackground(UI.box(activity, 0xFFEEF2FF, 14));
                t.setPadding(UI.dp(activity, 12), UI.dp(activity, 5),
                        UI.dp(activity, 12), UI.dp(activity, 5));
                t.setOnClickListener(new View.OnClickListener() {
                    // Removes by value, which is unique within items because add and set skip or
                    // keep only distinct entries as they arrive.
                    @Override public void onClick(View x) { items.remove(v); draw(); }
                });
                flow.addView(t);
            }
        }

        /**
         * Joins the items with SEP in insertion order; an empty list gives an empty string.
         */
        String joined() {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) b.append(SEP);
                b.append(items.get(i));
            }
            return b.toString();
        }
    }
}
