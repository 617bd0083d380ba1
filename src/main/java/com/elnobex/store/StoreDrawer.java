/*
 * Builds and drives a navigation sheet on the right edge, made of a full-screen dim scrim and a
 * panel whose translationX runs from 0 (fully open) to its width (fully closed). open(), close()
 * and a drag fed event by event into touch() all end in settle(), which animates both views and
 * records the target in the open flag. Before any opening, prepare() rebuilds the menu and places
 * the panel off-screen. Menu rows and the footer send taps through go(), which closes the sheet
 * and then switches section, asks to confirm logout, or does nothing for the current row. Drag
 * state persists between touch() calls and is cleared by reset().
 */
package com.elnobex.store;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Right-hand side sheet with the store's navigation. It opens from the burger
 * button ({@link #open}) or by a horizontal drag fed through {@link #touch}.
 * While dragging, the panel follows the finger and settles open or closed on
 * release depending on distance and flick velocity.
 *
 * A drag that moves more vertically than horizontally is dropped, so the
 * content keeps its scroll.
 */
public final class StoreDrawer extends FrameLayout {

    /** Panel width as a share of the screen width, capped at 316dp. */
    private static final float WIDTH_SHARE = 0.86f;

    /** -1 until a value is set. */
    static double balance = -1;

    /**
     * Source of the context, of the current section key that build() and go() compare against, and
     * of the navigation calls made by go().
     */
    private final MainActivity activity;

    /** Dim layer behind the panel; tapping it closes the drawer. */
    private final View scrim;
    /** The side sheet itself, pinned to the right edge. */
    private final LinearLayout panel;

    /**
     * Panel width in pixels; it is also the closed translation and the divisor for the scrim alpha
     * in follow().
     */
    private final int width;
    /**
     * System touch slop in pixels; it sets the threshold for dropping a vertical gesture and,
     * times 1.5, for capturing a horizontal drag.
     */
    private final int slop;

    /** True once the sheet is set to open, by code or by gesture. */
    private boolean open;

    // --- drag state ---------------------------------------------------------
    private boolean armed;      // touch down seen, drag not yet captured
    private boolean dragging;   // panel is following the finger
    /** True when the gesture started with the drawer already open. */
    private boolean fromOpen;
    /**
     * Position of the ACTION_DOWN event; every dx and dy in the gesture is measured from it.
     */
    private float startX, startY;
    /**
     * Obtained on ACTION_DOWN and recycled by reset(), so it is null outside a gesture; the MOVE
     * and UP branches check for that.
     */
    private VelocityTracker velocityTracker;

    public StoreDrawer(MainActivity a) {
        super(a);
        activity = a;

        // The smaller value wins, so on a 1080-pixel-wide screen the share gives (int) 928.8 = 928
        // pixels unless the 316dp value is smaller.
        width = Math.min(UI.dp(a, 316),
                (int) (a.getResources().getDisplayMetrics().widthPixels * WIDTH_SHARE));
        slop = ViewConfiguration.get(a).getScaledTouchSlop();

        // Hidden until opened.
        setVisibility(GONE);
        // A high elevation draws the drawer above sibling views with lower elevation, whatever
        // their order in the parent.
        setElevation(UI.dp(a, 60));
        // Children inherit this direction, so start-relative paddings in the rows resolve from the
        // right; the panel uses absolute RIGHT gravity, so it stays on the right edge.
        setLayoutDirection(LAYOUT_DIRECTION_RTL);

        // Scrim — dims the content under the sheet.
        scrim = new View(a);
        scrim.setBackgroundColor(0x99101828);
        scrim.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { close(); }
        });
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The side sheet. Left corners rounded, right edge flush to the screen.
        panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(Theme.bg(0xFFFFFFFF));
        float r = UI.dp(a, 28);
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two left corners are rounded.
        sheet.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
        panel.setBackground(sheet);
        // Clips the header gradient and the rows to the rounded background outline.
        panel.setClipToOutline(true);
        panel.setElevation(UI.dp(a, 16));
        panel.setClickable(true); // keeps taps inside the sheet from reaching the scrim
        addView(panel, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    public boolean isOpen() {
        return open;
    }

    /** Slides the sheet in. */
    public void open() {
        // The guard keeps a second call from rebuilding the content and snapping an open sheet
        // back off-screen.
        if (open) return;
        prepare();
        settle(true);
    }

    public void close() {
        // Closing animates the panel out; the view becomes GONE only at the end of the animation.
        if (!open) return;
        settle(false);
    }

    /** Hides immediately with no animation. */
    void closeNow() {
        // Cancelling the animators also keeps a pending end action from running later; setting
        // GONE here skips the slide-out.
        open = false;
        dragging = false;
        panel.animate().cancel();
        scrim.animate().cancel();
        setVisibility(GONE);
    }

    // --- gesture entry point, called from the activity ----------------------

    /**
     * Feeds a touch event to the drawer's drag handling. When
     * {@code onContentEdge} is false the gesture state is dropped.
     *
     * @return 1 = the drawer owns the event,
     *         2 = the drag was just captured,
     *         0 = let the content have it.
     */
    int touch(MotionEvent e, boolean onContentEdge) {
        // Leaving the edge area clears the drag flags and hands every later event of this gesture
        // to the content.
        if (!onContentEdge) {
            reset();
            return 0;
        }

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                // The snapshot fixes the drag direction for the whole gesture: from closed,
                // leftward travel counts positive, and from open, rightward travel does.
                fromOpen = open;
                armed = true;
                startX = e.getX();
                startY = e.getY();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(e);
                return 0;

            case MotionEvent.ACTION_MOVE:
                // Moves after a reset, or without a prior down, are ignored until the next
                // ACTION_DOWN.
                if (!armed && !dragging) return 0;
                if (velocityTracker == null) return 0;
                velocityTracker.addMovement(e);
                // Travel toward the state opposite the one the gesture started in.
                float dx = fromOpen ? (e.getX() - startX) : (startX - e.getX());
                // Vertical distance is absolute, while dx is signed, so travel in the wrong
                // direction is negative and can never capture the drag.
                float dy = Math.abs(e.getY() - startY);

                if (!dragging) {
                    // Vertical move → scrolling, not ours; stop caring.
                    if (dy > slop && dy > Math.abs(dx)) {
                        reset();
                        return 0;
                    }
                    // Example with a slop of 24 px: a move of dx 40 and dy 30 passes both 40 > 36
                    // and 40 > 36, so it captures and returns 2 to mark the capture on this event;
                    // with dx 30 it keeps waiting.
                    if (dx > slop * 1.5f && dx > dy * 1.2f) {
                        dragging = true;
                        armed = false;
                        // Only an opening drag needs prepare(), which shows the view at offset
                        // width before follow() pulls the panel in; a closing drag reuses the
                        // content already built.
                        if (!fromOpen) prepare();
                        follow(dx);
                        return 2;
                    }
                    return 0;
                }
                // Once captured, every move drives the panel, including moves that turn vertical.
                follow(dx);
                return 1;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An UP or CANCEL without a captured drag, such as a tap, returns 0 so the content
                // still handles it.
                if (!dragging || velocityTracker == null) {
                    reset();
                    return 0;
                }
                velocityTracker.addMovement(e);
                // With units of 1000, vx is in pixels per second; negative means the finger moved
                // left, toward opening.
                velocityTracker.computeCurrentVelocity(1000);
                float vx = velocityTracker.getXVelocity();
                // Example with width 300: from closed, a 120 px leftward release passes the 90 px
                // threshold and opens, and a 60 px release still opens at vx -1200; from open,
                // rightward travel past 90 px or vx above 900 closes.
                float travelled = fromOpen ? (e.getX() - startX) : (startX - e.getX());
                // Past 30% of the width or a fast flick switches the state;
                // a cancel restores the state the gesture started from.
                boolean next = fromOpen
                        ? !(travelled > width * 0.3f || vx > 900)
                        : (travelled > width * 0.3f || vx < -900);
                // A cancelled gesture settles back to the state it started in, whatever distance
                // or speed it reached.
                if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) next = fromOpen;
                // Clearing dragging before settle() matters, because the animation end action
                // hides the view only while dragging is false.
                reset();
                settle(next);
                return 1;
        }
        // Other actions, such as extra pointers, stay with the drawer while a drag is in progress.
        return dragging ? 1 : 0;
    }

    // --- animation ----------------------------------------------------------

    /** Maps finger travel onto the panel offset: 0 = fully open, width = fully closed. */
    private void follow(float travel) {
        // Example with width 300: from closed, a travel of 100 gives pos 200 and scrim alpha 0.33;
        // from open, the same travel gives pos 100 and alpha 0.67. The clamp holds the panel
        // inside [0, width] on overshoot or when the finger reverses.
        float pos = fromOpen ? travel : (width - travel);
        pos = Math.max(0, Math.min(width, pos));
        panel.setTranslationX(pos);
        scrim.setAlpha(1f - pos / width);
    }

    /** Rebuilds the content and shows the sheet fully off-screen, ready to slide in. */
    private void prepare() {
        // Cancelling a running close animation keeps its end action from hiding the view right
        // after it is shown again.
        panel.animate().cancel();
        scrim.animate().cancel();
        // Rebuilding reads the current section and the role each time, so the highlighted row
        // matches the activity at the moment of opening.
        build();
        setVisibility(VISIBLE);
        // Moves the drawer to the end of its parent's child list so it draws over views added
        // after it.
        bringToFront();
        panel.setTranslationX(width);
        scrim.setAlpha(0f);
    }

    private void settle(boolean toOpen) {
        // The flag is set at the start, so isOpen() reports the target at once and the end action
        // reads the final intent.
        open = toOpen;
        panel.animate().cancel();
        scrim.animate().cancel();
        panel.animate()
                .translationX(toOpen ? 0 : width)
                .setDuration(230)
                .setInterpolator(new DecelerateInterpolator(1.4f))
                .withEndAction(new Runnable() {
                    @Override public void run() {
                        // Reading the fields at the end, rather than toOpen, keeps the view
                        // visible if a later open or drag changed them during the animation.
                        if (!open && !dragging) setVisibility(GONE);
                    }
                })
                .start();
        // The scrim fades over the same 230 ms as the slide.
        scrim.animate().alpha(toOpen ? 1f : 0f).setDuration(230).start();
    }

    /**
     * fromOpen and the start point are left as they are; the next ACTION_DOWN overwrites them.
     */
    private void reset() {
        armed = false;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    // --- content (rebuilt every time the sheet is prepared) -----------------

    private void build() {
        // Rows from the previous opening are discarded, along with their highlight state.
        panel.removeAllViews();
        final String cur = activity.currentSection();

        panel.addView(header(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UI.dp(activity, 12), UI.dp(activity, 4),
                UI.dp(activity, 12), UI.dp(activity, 8));
        scroll.addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll area all the space left between the header and
        // the footer, so the footer stays on screen with a long menu.
        panel.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Each row's key is what go() compares with the current section and passes on to the
        // activity.
        body.addView(caption(ShopUI.s(activity, "dr_sec_main")));
        body.addView(row("shop", "ic_basket", 0xFF3B82F6, ShopUI.s(activity, "dr_products"), cur));
        body.addView(row("notifs", "ic_bell", 0xFFF59E0B, ShopUI.s(activity, "dr_notifs"), cur));
        body.addView(row("chats", "ic_chat", 0xFF2563EB, ShopUI.s(activity, "dr_chats"), cur));
        body.addView(row("chat_friends", "ic_people", 0xFF0EA5E9, ShopUI.s(activity, "dr_chat_friends"), cur));
        body.addView(row("blocked", "ic_ban", 0xFFEF4444, ShopUI.s(activity, "dr_blocked"), cur));
        body.addView(row("posts", "ic_article", 0xFF2563EB, ShopUI.s(activity, "dr_posts"), cur));
        body.addView(row("my_posts", "ic_edit", 0xFF0891B2, ShopUI.s(activity, "dr_my_posts"), cur));
        body.addView(row("friends", "ic_person_add", 0xFF7C3AED, ShopUI.s(activity, "dr_friend_reqs"), cur));
        body.addView(caption(ShopUI.s(activity, "dr_sec_money")));
        body.addView(row("wallet", "ic_wallet", 0xFF10B981, ShopUI.s(activity, "dr_wallet"), cur));
        body.addView(row("plans", "ic_crown", 0xFF8B5CF6, ShopUI.s(activity, "dr_plans"), cur));
        body.addView(caption(ShopUI.s(activity, "dr_sec_services")));
        body.addView(row("services", "ic_radar", 0xFF4F46E5, ShopUI.s(activity, "dr_services"), cur));
        body.addView(row("search", "ic_search", 0xFF1A56DB, ShopUI.s(activity, "dr_search"), cur));
        body.addView(row("shipping", "ic_f_truck", 0xFF3B82F6, ShopUI.s(activity, "sh_nav_delivery"), cur));
        body.addView(row("support", "ic_f_headset", 0xFF10B981, ShopUI.s(activity, "sh_nav_support"), cur));
        body.addView(caption(ShopUI.s(activity, "dr_sec_account")));
        body.addView(row("profile", "ic_person", 0xFF475569, ShopUI.s(activity, "sh_nav_account"), cur));
        body.addView(row("app_settings", "ic_gear", 0xFF64748B, ShopUI.s(activity, "dr_settings"), cur));
        // Admin-only entries.
        if ("admin".equals(Me.role)) {
            // The role is read on every build, so a role change shows up at the next opening.
            body.addView(caption(ShopUI.s(activity, "dr_sec_admin")));
            body.addView(row("intel", "ic_chip", 0xFF7C3AED, ShopUI.s(activity, "dr_intel"), cur));
            body.addView(row("admin_panel", "ic_build", 0xFF475569, ShopUI.s(activity, "dr_admin_panel"), cur));
            body.addView(row("admin_roles", "ic_shield", 0xFF4F46E5, ShopUI.s(activity, "dr_roles"), cur));
        }

        panel.addView(footer(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Gradient header with the avatar, the user's name and a close button. */
    private View header() {
        FrameLayout head = new FrameLayout(activity);
        head.setBackground(UI.grad(activity, 0xFF4338CA, 0xFF9333EA, 0));

        // Two translucent circles for depth.
        View bubbleA = new View(activity);
        bubbleA.setBackground(UI.oval(0x1FFFFFFF));
        FrameLayout.LayoutParams ab = new FrameLayout.LayoutParams(
                UI.dp(activity, 170), UI.dp(activity, 170), Gravity.TOP | Gravity.LEFT);
        // Negative margins push the circles partly outside the header, and the header clips them
        // at its bounds.
        ab.leftMargin = -UI.dp(activity, 60);
        ab.topMargin = -UI.dp(activity, 70);
        head.addView(bubbleA, ab);
        View bubbleB = new View(activity);
        bubbleB.setBackground(UI.oval(0x14FFFFFF));
        FrameLayout.LayoutParams bb = new FrameLayout.LayoutParams(
                UI.dp(activity, 120), UI.dp(activity, 120), Gravity.BOTTOM | Gravity.RIGHT);
        bb.rightMargin = -UI.dp(activity, 36);
        bb.bottomMargin = -UI.dp(activity, 44);
        head.addView(bubbleB, bb);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(UI.dp(activity, 18), UI.dp(activity, 20),
                UI.dp(activity, 18), UI.dp(activity, 18));

        // Avatar + name + close button.
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout avatarBox = new FrameLayout(activity);
        avatarBox.setBackground(UI.gradOval(0xFFFFFFFF, 0xFFE9D5FF));
        int ap = UI.dp(activity, 3);
        avatarBox.setPadding(ap, ap, ap, ap);
        avatarBox.setElevation(UI.dp(activity, 4));
        ImageView avatar = new ImageView(activity);
        SideMenu.bindAvatar(activity, avatar, 0xFF4F46E5, 30);
        avatarBox.addView(avatar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        top.addView(avatarBox, UI.lp(activity, 62, 62));

        LinearLayout ids = new LinearLayout(activity);
        ids.setOrientation(LinearLayout.VERTICAL);
        ids.setPaddingRelative(UI.dp(activity, 12), 0, UI.dp(activity, 6), 0);
        // A null or empty name falls back to a localized store title.
        TextView name = UI.start(UI.text(activity, Me.name != null && Me.name.length() > 0
                ? Me.name : ShopUI.s(activity, "sh_my_store"), 17, 0xFFFFFFFF, true));
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        ids.addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        top.addView(ids, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        FrameLayout closeBtn = new FrameLayout(activity);
        UI.tap(closeBtn, UI.oval(0x2EFFFFFF), UI.oval(0xFF000000));
        closeBtn.addView(Icons.image(activity, "ic_close", 0xFFFFFFFF, 16),
                new FrameLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16), Gravity.CENTER));
        closeBtn.setContentDescription(activity.getString(R.string.close));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { close(); }
        });
        top.addView(closeBtn, UI.lp(activity, 34, 34));
        content.addView(top, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        head.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return head;
    }

    private View caption(String text) {
        TextView t = UI.start(UI.text(activity, text, 11, 0xFF64748B, true));
        t.setPadding(UI.dp(activity, 10), UI.dp(activity, 14),
                UI.dp(activity, 10), UI.dp(activity, 4));
        return t;
    }

    /** One menu row: icon badge + label + chevron (or a dot for the active one). */
    private View row(final String key, String iconName, int iconTint, String title, String cur) {
        // When cur is null, equals returns false, so no row is marked active.
        boolean active = key.equals(cur);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(UI.dp(activity, 50));
        row.setPadding(UI.dp(activity, 8), UI.dp(activity, 6),
                UI.dp(activity, 10), UI.dp(activity, 6));
        // Inactive rows have no resting background; only the pressed state is drawn.
        UI.tap(row, active ? UI.box(activity, 0xFFEEF2FF, 16) : null, UI.box(activity, 0xFF000000, 16));

        // Icon badge: solid accent with a white glyph when active, a faint tint otherwise.
        row.addView(UI.badge(activity, iconName, UI.box(activity,
                        active ? 0xFF4F46E5 : (iconTint & 0x00FFFFFF) | 0x1F000000, 12),
                active ? 0xFFFFFFFF : iconTint, 36, 19),
                new LinearLayout.LayoutParams(UI.dp(activity, 36), UI.dp(activity, 36)));

        // The active row uses the same accent colour for its label as for its badge and dot.
        TextView t = UI.start(UI.text(activity, title, 14, active ? 0xFF4F46E5 : 0xFF0F172A, true));
        t.setPaddingRelative(UI.dp(activity, 12), 0, UI.dp(activity, 8), 0);
        row.addView(t, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (active) {
            View dot = new View(activity);
            dot.setBackground(UI.oval(0xFF4F46E5));
            row.addView(dot, new LinearLayout.LayoutParams(UI.dp(activity, 8), UI.dp(activity, 8)));
        } else {
            row.addView(Icons.image(activity, "ic_chevron_left", 0xFFCBD5E1, 18));
        }

        row.setOnClickListener(new View.OnClickListener() {
            // The key is captured by the listener; go() closes the sheet before navigating.
            @Override public void onClick(View v) { go(key); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = UI.dp(activity, 2);
        row.setLayoutParams(lp);
        return row;
    }

    /** Log-out (red, footer accent) + version byline. */
    private View footer() {
        LinearLayout foot = new LinearLayout(activity);
        foot.setOrientation(LinearLayout.VERTICAL);
        foot.setPadding(UI.dp(activity, 14), UI.dp(activity, 6),
                UI.dp(activity, 14), UI.dp(activity, 14));

        View sep = new View(activity);
        sep.setBackgroundColor(Theme.bg(0xFFE2E8F0));
        foot.addView(sep, UI.lp(activity, LayoutParams.MATCH_PARENT, 1, 0, 10));

        LinearLayout logout = new LinearLayout(activity);
        logout.setGravity(Gravity.CENTER);
        logout.setMinimumHeight(UI.dp(activity, 46));
        logout.setPadding(UI.dp(activity, 14), UI.dp(activity, 10),
                UI.dp(activity, 14), UI.dp(activity, 10));
        UI.tap(logout, UI.box(activity, 0xFFFEF2F2, 16), UI.box(activity, 0xFF000000, 16));
        logout.addView(Icons.image(activity, "ic_logout", 0xFFEF4444, 20));
        TextView lt = UI.text(activity, R.string.logout, 14, 0xFFEF4444, true);
        lt.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        logout.addView(lt);
        logout.setOnClickListener(new View.OnClickListener() {
            // Logout goes through go(), which asks for confirmation before calling the activity.
            @Override public void onClick(View v) { go("logout"); }
        });
        foot.addView(logout, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View by = UI.center(UI.text(activity,
                ShopUI.s(activity, "dr_version"), 10, 0xFF94A3B8, false));
        foot.addView(by, UI.lp(activity, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 8, 0));
        return foot;
    }

    private void go(final String key) {
        // The comparison runs before any navigation, against the section shown when the row was
        // tapped.
        boolean same = key.equals(activity.currentSection());
        close();
        // Logout and help are handled before the same-section check, so they act even when their
        // key matches the current section.
        if ("logout".equals(key)) {
            ShopUI.confirm(activity, ShopUI.s(activity, "dr_logout_q"),
                    activity.getString(R.string.logout), new Runnable() {
                        @Override public void run() { activity.logout(); }
                    });
            return;
        }
        if ("help".equals(key)) { ShopUI.showHelp(activity); return; }
        if (same) return;
        // The shop and notifications keys have their own activity methods; every other key is
        // passed unchanged to openSection.
        if ("shop".equals(key)) activity.showHome();
        else if ("notifs".equals(key)) activity.showNotifications();
        else activity.openSection(key);
    }

    /** Menu button that opens the drawer. */
    static View burger(final MainActivity a, int tint, int bg) {
        // The static factory has no drawer instance and opens the drawer through the activity.
        FrameLayout fab = new FrameLayout(a);
        UI.tap(fab, UI.box(a, bg, 14), UI.box(a, 0xFF000000, 14));
        fab.addView(Icons.image(a, "ic_menu", tint, 22),
                new FrameLayout.LayoutParams(UI.dp(a, 22), UI.dp(a, 22), Gravity.CENTER));
        fab.setContentDescription(ShopUI.s(a, "dr_open"));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { a.openDrawer(); }
        });
        UI.press(fab);
        return fab;
    }
}
