/*
 * Finds the first link in a message and turns it into a tappable preview card inside the message
 * bubble. attach draws a placeholder at once by calling build with no preview data, then asks
 * preview for data, which comes from a static cache or from a job that tries on-device scraping
 * and the server endpoint in an order set by whether the link is the app's own. When data arrives,
 * build runs again on the same card, clears it and picks the user, product or web layout from the
 * "kind" field. The web layout classifies the URL with kindOf and takes colors and names from
 * brand and niceName to choose labels and the media shape. forwardLong is reapplied after every
 * build so long presses on the new clickable children still reach the bubble.
 */
package com.elnobex.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Preview card for the first link in a message: a user card, a product card,
 * or a generic web card built from the fetched preview.
 */
public final class LinkCard {

    /**
     * Text and divider colors shared by the layouts; LINE also fills the profile avatar behind its
     * placeholder icon and, through Theme.bg, colors the card border.
     */
    private static final int INK = 0xFF0F172A;
    private static final int DIM = 0xFF64748B;
    private static final int LINE = 0xFFE2E8F0;

    private LinkCard() {}

    /**
     * Preview results keyed by the exact URL string taken from the message. Only responses whose
     * status is "success" are stored, and nothing in this class removes entries, so once a URL has
     * succeeded, later previews of it are answered synchronously.
     */
    private static final HashMap<String, JSONObject> CACHE = new HashMap<>();

    /** First URL-looking token in free text, or null. */
    public static String firstUrl(String body) {
        if (body == null) return null;
        java.util.regex.Matcher m =
                android.util.Patterns.WEB_URL.matcher(body);
        while (m.find()) {
            String u = m.group();
            if (u.contains(".") && (u.contains("/") || u.startsWith("http")
                    || u.startsWith("www."))) return u;
        }
        return null;
    }

    private static String full(String url) {
        return url.contains("://") ? url : "https://" + url;
    }

    /** Clean domain for display: "www.facebook.com" → "facebook.com". */
    private static String host(String url) {
        try {
            Uri u = Uri.parse(full(url));
            String h = u.getHost();
            if (h == null) return url;
            return h.startsWith("www.") ? h.substring(4) : h;
        } catch (RuntimeException ex) {
            return url;
        }
    }

    /** Gradient pair for a known service's host, or the app's default pair. */
    private static int[] brand(String h) {
        // Hosts are matched by substring for names and by equality for the short domains; the
        // first matching rule wins, and every other host gets the default pair.
        String d = h.toLowerCase();
        if (d.contains("facebook") || d.equals("fb.watch") || d.equals("fb.me"))
            return new int[] { 0xFF1877F2, 0xFF0B4FB3 };
        if (d.contains("youtube") || d.equals("youtu.be"))
            return new int[] { 0xFFFF2D2D, 0xFF9B0000 };
        if (d.contains("instagram"))
            return new int[] { 0xFFF58529, 0xFFDD2A7B };
        if (d.contains("tiktok")) return new int[] { 0xFF1F2937, 0xFF000000 };
        if (d.equals("t.me") || d.contains("telegram"))
            return new int[] { 0xFF2AABEE, 0xFF1D8BC4 };
        if (d.contains("whatsapp") || d.equals("wa.me"))
            return new int[] { 0xFF25D366, 0xFF128C7E };
        return new int[] { 0xFF5B7CF7, 0xFF7C5CFC };
    }

    private static String niceName(String h) {
        // Uses the same checks in the same order as brand so a card's color and service name
        // agree; an unknown host is returned as given.
        String d = h.toLowerCase();
        if (d.contains("facebook") || d.equals("fb.watch") || d.equals("fb.me"))
            return "Facebook";
        if (d.contains("youtube") || d.equals("youtu.be")) return "YouTube";
        if (d.contains("instagram")) return "Instagram";
        if (d.contains("tiktok")) return "TikTok";
        if (d.equals("t.me") || d.contains("telegram")) return "Telegram";
        if (d.contains("whatsapp") || d.equals("wa.me")) return "WhatsApp";
        return h;
    }

    /** Optimistic guess so a video dresses as one before the preview lands. */
    private static boolean guessVideo(String u) {
        // Checks the whole lowercased URL, not just the host, so path markers count as well as
        // domains. kindOf falls back on this when the preview does not flag a video, which
        // includes the placeholder pass with no preview.
        String d = u.toLowerCase();
        return d.contains("youtu.be") || d.contains("youtube.com/watch")
                || d.contains("/shorts/") || d.contains("/reel")
                || d.contains("/share/r/") || d.contains("/share/v/")
                || d.contains("fb.watch") || d.contains("/videos/")
                || d.contains("tiktok.com") || d.contains("vimeo.com");
    }

    /**
     * Adds a card for the first link in {@code body} to {@code bubble}. A
     * placeholder is drawn at once and rebuilt when the preview arrives. When
     * the message is only the link, the text view is hidden.
     */
    public static void attach(final MainActivity a, final LinearLayout bubble, String body,
                              boolean borderless, final int w, final TextView tv) {
        final String url = firstUrl(body);
        // Messages without a link get no card at all.
        if (url == null) return;
        // Compares the trimmed body with the extracted link: "  x.com/a " gives true, "look
        // x.com/a" gives false. This drops the card's top margin here and hides the text view in
        // build.
        final boolean onlyLink = body != null && body.trim().equals(url);

        final LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Theme.bg(-1));
        drawable.setCornerRadius(UI.dp(a, 16));
        if (!borderless) {
            drawable.setStroke(UI.dp(a, 1), Theme.bg(LINE));
        }
        card.setBackground(drawable);
        // Clipping to the outline of the rounded background keeps media images inside the 16dp
        // corners.
        card.setClipToOutline(true);
        card.setElevation(UI.dp(a, 1));
        // w is used as the card width in pixels and also scales the media heights in web and
        // product; -2 lets the height wrap its content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, -2);
        params.topMargin = onlyLink ? 0 : UI.dp(a, 8);
        bubble.addView(card, params);
        // Tapping anywhere on the card opens the link; the pills in the user and product layouts
        // set their own listeners, which take taps on them.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Links.open(a, LinkCard.full(url));
            }
        });
        // Placeholder pass: with null info, build uses the web layout worked out from the URL
        // alone.
        build(a, card, null, url, w, tv, onlyLink, bubble);
        // On a cache hit this callback runs at once, so the card is built twice in a row;
        // otherwise it runs when the job succeeds. Each run clears the card first.
        preview(a, url, new Bg.Ok<JSONObject>() {
            @Override
            public void ok(JSONObject info) {
                LinkCard.build(a, card, info, url, w, tv, onlyLink, bubble);
            }
        });
    }

    public static void open(MainActivity activity, String url) {
        // Public entry for other screens; the link is normalized the same way as a card tap.
        Links.open(activity, full(url));
    }

    /** Cached preview for {@code url}, or one fetched in the background. */
    public static void preview(MainActivity activity, final String url, final Bg.Ok<JSONObject> done) {
        JSONObject cached = CACHE.get(url);
        // A cache hit calls done on the caller's thread and starts no job.
        if (cached != null) {
            done.ok(cached);
            return;
        }
        // Whether the link belongs to the app decides the order of sources inside the job.
        final boolean own = Links.isOwn(Uri.parse(full(url)));
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override
            public JSONObject run() throws Exception {
                // Outside links are scraped on the device first; the server preview is the fallback.
                if (!own) {
                    try {
                        JSONObject scraped = LinkScrape.fetch(url);
                        // A scrape counts only when it has a title or an image string longer than
                        // 4 characters, the same test web uses for hasImage; otherwise, or on any
                        // exception, the server is asked.
                        if (scraped.optString("title").length() > 0 || scraped.optString("image").length() > 4) {
                            return scraped;
                        }
                    } catch (Exception ignored) {
                    }
                }
                try {
                    // The link is URL-encoded as UTF-8 so its own query characters do not split
                    // the request parameters.
                    return Net.get("/api/n/link_preview?url=" + URLEncoder.encode(url, "UTF-8"));
                } catch (Exception e) {
                    // For the app's own links a server failure is rethrown; for outside links a
                    // second scrape is attempted, and its exception is not caught here.
                    if (own) {
                        throw e;
                    }
                    return LinkScrape.fetch(url);
                }
            }
        }, new Bg.Ok<JSONObject>() {
            @Override
            public void ok(JSONObject info) {
                // Whichever source answered, a result without status "success" is neither cached
                // nor delivered, so the placeholder stays.
                if (!"success".equals(info.optString("status"))) {
                    return;
                }
                LinkCard.CACHE.put(url, info);
                done.ok(info);
            }
        }, new Bg.Fail() {
            // Errors are dropped; the card keeps whatever build last produced.
            @Override
            public void fail(String error) {
            }
        });
    }

    /** Makes long presses on clickable children act as a long press on the bubble. */
    public static void forwardLong(View view, final View bubble) {
        // The bubble itself is skipped so its own long press is not redirected to itself. Only
        // clickable views get a listener, and setting it replaces any long-click listener they
        // already had.
        if (view != bubble && view.isClickable()) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return bubble.performLongClick();
                }
            });
        }
        // Recurses through every descendant, so nested pills and the card itself are covered.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                forwardLong(group.getChildAt(i), bubble);
            }
        }
    }

    private static void build(MainActivity activity, LinearLayout card, JSONObject info, String url, int w,
                              TextView tv, boolean onlyLink, LinearLayout bubble) {
        // Clearing makes the second build replace the placeholder instead of appending; the card
        // view, its layout params and its click listener stay in place.
        card.removeAllViews();
        String kind = "web";
        if (info != null) {
            // Null info, a missing field and any unknown value all end in the web layout.
            kind = info.optString("kind", "web");
        }
        if ("user".equals(kind)) {
            user(activity, card, info, w);
        } else if ("product".equals(kind)) {
            product(activity, card, info, url, w);
        } else {
            web(activity, card, info, url, w);
        }
        // Runs after each build because every build creates new child views.
        forwardLong(card, bubble);
        // Applied on every build, placeholder included, and only when the message is just the
        // link; the bubble then gets an even 5dp padding around the card.
        if (onlyLink && tv != null) {
            tv.setVisibility(View.GONE);
            bubble.setPadding(UI.dp(activity, 5), UI.dp(activity, 5), UI.dp(activity, 5), UI.dp(activity, 5));
        }
    }

    /** What the link points at: story, photo, video, profile or a plain web page. */
    private static String kindOf(String url, boolean video) {
        String link = full(url);
        // Checks run in order and the first hit wins, so a stories path is a story even on a host
        // that would otherwise yield a profile.
        String domain = host(link).toLowerCase();
        List<String> segments;
        try {
            segments = Uri.parse(link).getPathSegments();
        } catch (RuntimeException e) {
            // If the path cannot be read, only the preview's video flag decides.
            return video ? "video" : "web";
        }
        // The lowercased first path segment, or "" when the path is empty, which no profile rule
        // accepts.
        String first = segments.size() > 0 ? segments.get(0).toLowerCase() : "";
        if (link.toLowerCase().contains("/stories/") || (domain.contains("instagram") && first.equals("s"))) {
            return "story";
        }
        if (domain.contains("instagram") || domain.equals("instagr.am")) {
            if (first.equals("p")) {
                // Example: "instagram.com/p/abc" is "photo" unless the preview flags a video, then
                // "video".
                return video ? "video" : "photo";
            }
            if (first.equals("reel") || first.equals("reels") || first.equals("tv")) {
                return "video";
            }
            // A single segment such as "instagram.com/someone" is a profile, except for the listed
            // reserved paths.
            if (segments.size() == 1 && !first.equals("explore") && !first.equals("accounts")
                    && !first.equals("direct")) {
                return "profile";
            }
        }
        if (domain.contains("facebook") || domain.equals("fb.me") || domain.equals("fb.com")) {
            // Profile detection for this host is left to LinkScrape.fbProfile; any non-null result
            // counts.
            if (LinkScrape.fbProfile(link) != null) {
                return "profile";
            }
            if (link.toLowerCase().contains("/photo")) {
                return "photo";
            }
        }
        // "tiktok.com/@name" is a profile, but "tiktok.com/@name/video/1" falls through and
        // becomes "video" through guessVideo.
        if (domain.contains("tiktok") && segments.size() == 1 && first.startsWith("@")) {
            return "profile";
        }
        if (domain.contains("youtube")
                && (first.startsWith("@") || first.equals("channel") || first.equals("c") || first.equals("user"))) {
            return "profile";
        }
        // Anything left is a video if either the preview flag or the URL guess says so; otherwise
        // a plain page.
        if (!video && !guessVideo(url)) {
            return "web";
        }
        return "video";
    }

    private static boolean web(MainActivity activity, LinearLayout card, JSONObject info, String url, final int w) {
        String domain = host(url);
        // Colors and the fallback site name both come from the cleaned host, so the placeholder is
        // already styled for the service.
        int[] colors = brand(domain);
        String image = info == null ? "" : info.optString("image");
        String title = info == null ? "" : info.optString("title");
        String description = info == null ? "" : info.optString("description");
        String site = info != null && info.optString("site").length() > 0 ? info.optString("site") : niceName(domain);
        // Without a preview the flag is false, so kind rests on the URL rules and guessVideo
        // alone.
        String kind = kindOf(url, info != null && info.optBoolean("video", false));
        boolean isVideo = kind.equals("video");
        // Image strings of 4 characters or fewer count as missing, matching the threshold preview
        // uses to accept a scrape.
        boolean hasImage = image.length() > 4;
        boolean hasContent = hasImage || title.length() > 0;
        String label;
        // Only the video label comes from resources; web gets an empty label, which drops the
        // separator in the badge below.
        if (kind.equals("video")) {
            label = activity.getString(R.string.lc_video);
        } else if (kind.equals("story")) {
            label = "\u0633\u062a\u0648\u0631\u064a";
        } else if (kind.equals("photo")) {
            label = "\u0635\u0648\u0631\u0629";
        } else if (kind.equals("profile")) {
            label = "\u0645\u0644\u0641 \u0634\u062e\u0635\u064a";
        } else {
            label = "";
        }

        // Profile layout: a gradient cover strip, a white-ringed round avatar pulled up over it,
        // centered text and a domain footer. It returns before the media section.
        if (kind.equals("profile")) {
            View cover = new View(activity);
            cover.setBackground(UI.grad(activity, colors[0], colors[1], 0));
            card.addView(cover, new LinearLayout.LayoutParams(-1, UI.dp(activity, 64)));
            FrameLayout avatar = new FrameLayout(activity);
            avatar.setBackground(UI.oval(LINE));
            // The placeholder icon sits under the photo view, so it shows until an image loads and
            // stays when there is none.
            avatar.addView(Icons.image(activity, "ic_person", -7035976, 40),
                    new FrameLayout.LayoutParams(UI.dp(activity, 40), UI.dp(activity, 40), Gravity.CENTER));
            ImageView photo = new ImageView(activity);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.addView(photo, new FrameLayout.LayoutParams(-1, -1));
            Img.circle(avatar);
            FrameLayout ring = new FrameLayout(activity);
            ring.setBackground(UI.oval(-1));
            ring.setPadding(UI.dp(activity, 3), UI.dp(activity, 3), UI.dp(activity, 3), UI.dp(activity, 3));
            ring.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
            // The ring is 88dp square and is pulled up by half its size.
            LinearLayout.LayoutParams ringLp = new LinearLayout.LayoutParams(UI.dp(activity, 88), UI.dp(activity, 88));
            ringLp.gravity = Gravity.CENTER_HORIZONTAL;
            // Overlap the avatar with the cover strip.
            ringLp.topMargin = -UI.dp(activity, 44);
            card.addView(ring, ringLp);
            if (hasImage) {
                Img.load(activity, photo, image, 400);
            }
            // The service name and label share one centered line in the brand's first color.
            card.addView(UI.center(UI.text(activity, site + "  \u00b7  " + label, 11, colors[0], true)),
                    UI.lp(activity, -1, -2, 6, 0));
            if (title.length() > 0) {
                TextView titleView = UI.center(UI.text(activity, title, 15, INK, true));
                titleView.setMaxLines(2);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams titleLp = UI.lp(activity, -1, -2, 4, 0);
                titleLp.leftMargin = titleLp.rightMargin = UI.dp(activity, 12);
                card.addView(titleView, titleLp);
            }
            if (description.length() > 0) {
                TextView descriptionView = UI.center(UI.text(activity, description, 12, DIM, false));
                descriptionView.setMaxLines(3);
                descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams descriptionLp = UI.lp(activity, -1, -2, 3, 0);
                descriptionLp.leftMargin = descriptionLp.rightMargin = UI.dp(activity, 12);
                card.addView(descriptionView, descriptionLp);
            }
            LinearLayout footer = new LinearLayout(activity);
            footer.setGravity(Gravity.CENTER);
            footer.addView(Icons.image(activity, "ic_open", colors[0], 15));
            footer.addView(UI.text(activity, "  " + domain, 11, -7035976, false));
            card.addView(footer, UI.lp(activity, -1, -2, 8, 10));
            return hasContent;
        }

        final FrameLayout media = new FrameLayout(activity);
        media.setBackground(UI.grad(activity, colors[0], colors[1], 0));
        final boolean story = kind.equals("story");
        // With an image the first height is a fixed share of w: for w = 600, 840 for a story (1.4)
        // and 450 otherwise (0.75). Without one a fixed strip is used, 96dp for videos and 70dp
        // otherwise.
        int height = hasImage ? (int) (w * (story ? 1.4F : 0.75F)) : UI.dp(activity, isVideo ? 96 : 70);
        final LinearLayout.LayoutParams mediaLp = new LinearLayout.LayoutParams(-1, height);
        card.addView(media, mediaLp);
        if (hasImage) {
            ImageView picture = new ImageView(activity);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Img.load(activity, picture, image, 900, new Img.ThumbDone() {
                @Override
                public void done(Bitmap bitmap) {
                    // A zero width is skipped so the ratio below never divides by zero.
                    if (bitmap != null && bitmap.getWidth() != 0) {
                        // Follow the picture's aspect ratio within the bounds for its kind.
                        float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
                        // Example with w = 600: a 1080x1920 picture (ratio 1.78) is clamped to
                        // 1.3, giving 780, or to 1.6 for a story, giving 960; a 1920x1080 picture
                        // (0.5625) gives 337, or 600 for a story because of the 1.0 floor.
                        float min = story ? 1.0F : 0.5F;
                        float max = story ? 1.6F : 1.3F;
                        mediaLp.height = (int) (w * Math.max(min, Math.min(max, ratio)));
                        // The same params object is changed and set again so the layout picks up
                        // the new height.
                        media.setLayoutParams(mediaLp);
                    }
                }
            });
            media.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        } else {
            // With no picture, the service name is centered on the gradient instead.
            TextView name = UI.text(activity, niceName(domain), 18, -1, true);
            name.setGravity(Gravity.CENTER);
            media.addView(name, new FrameLayout.LayoutParams(-1, -1));
        }
        if (isVideo) {
            int size = UI.dp(activity, hasImage ? 52 : 46);
            FrameLayout.LayoutParams playLp = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
            // Without a picture the play button moves to the end side with 14dp margins so it does
            // not cover the centered name.
            if (!hasImage) {
                playLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                playLp.rightMargin = playLp.leftMargin = UI.dp(activity, 14);
            }
            media.addView(new Play(activity), playLp);
        }
        // The badge sits at the top start corner on a translucent dark box and keeps to one line.
        TextView badge = UI.text(activity, site + (label.length() > 0 ? "  \u00b7  " + label : ""), 10, -1, true);
        badge.setBackground(UI.box(activity, 0x8C000000, 10));
        badge.setPadding(UI.dp(activity, 8), UI.dp(activity, 3), UI.dp(activity, 8), UI.dp(activity, 3));
        badge.setSingleLine(true);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        badgeLp.setMargins(UI.dp(activity, 8), UI.dp(activity, 8), UI.dp(activity, 8), 0);
        media.addView(badge, badgeLp);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UI.dp(activity, 12), UI.dp(activity, 9), UI.dp(activity, 12), UI.dp(activity, 10));
        if (title.length() > 0) {
            TextView titleView = UI.start(UI.text(activity, title, 14, INK, true));
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        }
        if (description.length() > 0) {
            TextView descriptionView = UI.start(UI.text(activity, description, 12, DIM, false));
            descriptionView.setMaxLines(2);
            descriptionView.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(descriptionView, UI.lp(activity, -1, -2, 3, 0));
        }
        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        TextView domainView = UI.start(UI.text(activity, domain, 11, -7035976, false));
        domainView.setSingleLine(true);
        domainView.setEllipsize(TextUtils.TruncateAt.END);
        footer.addView(domainView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        footer.addView(Icons.image(activity, "ic_open", colors[0], 15));
        // The footer gets its 6dp top gap only when a title or description sits above it.
        body.addView(footer, UI.lp(activity, -1, -2, title.length() <= 0 && description.length() <= 0 ? 0 : 6, 0));
        card.addView(body, new LinearLayout.LayoutParams(-1, -2));
        return hasContent;
    }

    private static void user(final MainActivity a, LinearLayout card, JSONObject info, int w) {
        // The id drives both buttons; a missing id reads as 0.
        final long id = info.optLong("id");
        final String name = info.optString("name");
        final String image = info.optString("image");
        View cover = new View(a);
        cover.setBackground(UI.grad(a, -11563273, -8626948, 0));
        card.addView(cover, new LinearLayout.LayoutParams(-1, UI.dp(a, 60)));
        ImageView avatar = new ImageView(a);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(UI.oval(-1));
        avatar.setPadding(UI.dp(a, 3), UI.dp(a, 3), UI.dp(a, 3), UI.dp(a, 3));
        Img.circle(avatar);
        Img.load(a, avatar, image, 300);
        // The 74dp avatar is pulled up by half its size onto the 60dp cover.
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(UI.dp(a, 74), UI.dp(a, 74));
        avatarLp.gravity = Gravity.CENTER_HORIZONTAL;
        // Overlap the avatar with the cover strip.
        avatarLp.topMargin = -UI.dp(a, 37);
        card.addView(avatar, avatarLp);
        TextView nameView = UI.center(UI.text(a, name, 16, INK, true));
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameLp = UI.lp(a, -1, -2, 6, 0);
        nameLp.leftMargin = nameLp.rightMargin = UI.dp(a, 12);
        card.addView(nameView, nameLp);
        String sub = info.optString("sub");
        // An empty "sub" falls back to a resource string, so this line is never blank.
        TextView subView = UI.center(UI.text(a, sub.length() == 0 ? a.getString(R.string.lc_user_sub) : sub, 12, DIM,
                false));
        subView.setSingleLine(true);
        subView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subLp = UI.lp(a, -1, -2, 2, 0);
        subLp.leftMargin = subLp.rightMargin = UI.dp(a, 12);
        card.addView(subView, subLp);
        LinearLayout stats = new LinearLayout(a);
        stats.setGravity(Gravity.CENTER);
        double rating = info.optDouble("rating", 0.0);
        // Shown only for a positive rating, e.g. 4.5 with 12 ratings gives "★ 4.5 (12)"; a whole
        // rating prints with ".0".
        if (rating > 0.0) {
            stats.addView(UI.text(a, "\u2605 " + rating + " (" + info.optInt("ratings") + ")", 12, -680437, true));
        }
        if (info.optBoolean("available", false)) {
            View dot = new View(a);
            dot.setBackground(UI.oval(-14498466));
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(UI.dp(a, 8), UI.dp(a, 8));
            dotLp.leftMargin = dotLp.rightMargin = UI.dp(a, 6);
            // With no rating before it, the dot loses its left margin so the row stays centered.
            if (rating <= 0.0) {
                dotLp.leftMargin = 0;
            }
            stats.addView(dot, dotLp);
            stats.addView(UI.text(a, a.getString(R.string.lc_online), 12, -15293622, true));
        }
        // The stats row is added only when rating or availability produced something.
        if (stats.getChildCount() > 0) {
            card.addView(stats, UI.lp(a, -1, -2, 4, 0));
        }
        LinearLayout actions = new LinearLayout(a);
        actions.setPadding(UI.dp(a, 10), UI.dp(a, 10), UI.dp(a, 10), UI.dp(a, 10));
        LinearLayout profile = pill(a, "ic_person", a.getString(R.string.lc_view_profile), true);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                a.showPublic(id);
            }
        });
        actions.addView(profile, new LinearLayout.LayoutParams(0, UI.dp(a, 40), 1.0F));
        // The message button is left out when the id equals Me.id; the profile pill, weighted 1,
        // then fills the row.
        if (id != Me.id) {
            LinearLayout message = pill(a, "ic_chat", a.getString(R.string.lc_message), false);
            message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    a.openChat(id, name, image);
                }
            });
            LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(0, UI.dp(a, 40), 1.0F);
            messageLp.leftMargin = UI.dp(a, 8);
            actions.addView(message, messageLp);
        }
        card.addView(actions, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Pills are the action buttons: primary ones have a gradient and white content, the others a
     * stroked box. Marking them clickable also makes forwardLong give them long-press forwarding.
     */
    private static LinearLayout pill(Context context, String icon, String text, boolean primary) {
        LinearLayout pill = new LinearLayout(context);
        pill.setGravity(Gravity.CENTER);
        pill.setClickable(true);
        int color = primary ? -1 : -10781449;
        if (primary) {
            pill.setBackground(UI.grad(context, -11563273, -8626948, 12));
        } else {
            pill.setBackground(UI.boxStroke(context, -657409, 12, -3681538, 1));
        }
        pill.addView(Icons.image(context, icon, color, 16));
        TextView label = UI.text(context, text, 13, color, true);
        label.setPadding(UI.dp(context, 6), 0, 0, 0);
        pill.addView(label);
        return pill;
    }

    private static void product(final MainActivity a, LinearLayout card, JSONObject info, final String url, int w) {
        String image = info.optString("image");
        FrameLayout media = new FrameLayout(a);
        media.setBackgroundColor(Theme.bg(-920071));
        // For w = 600 the media area is 372 pixels high, whatever the picture's shape.
        card.addView(media, new LinearLayout.LayoutParams(-1, (int) (w * 0.62F)));
        // Unlike web, any non-empty image string is loaded here; with none a centered image icon
        // fills the space.
        if (image.length() > 0) {
            ImageView picture = new ImageView(a);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Img.load(a, picture, image, 700);
            media.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        } else {
            media.addView(Icons.image(a, "ic_image", -3418655, 56),
                    new FrameLayout.LayoutParams(UI.dp(a, 56), UI.dp(a, 56), Gravity.CENTER));
        }
        double price = info.optDouble("price", 0.0);
        // The price tag appears only for a positive price, at the bottom end corner of the media.
        if (price > 0.0) {
            // Whole prices are shown without a decimal part.
            String amount = price == Math.floor(price) ? String.valueOf((long) price) : String.valueOf(price);
            TextView priceTag = UI.text(a, amount + " " + a.getString(R.string.lc_dzd), 13, -1, true);
            priceTag.setBackground(UI.grad(a, -11563273, -8626948, 12));
            priceTag.setPadding(UI.dp(a, 10), UI.dp(a, 4), UI.dp(a, 10), UI.dp(a, 4));
            FrameLayout.LayoutParams priceLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
            priceLp.setMargins(UI.dp(a, 8), 0, UI.dp(a, 8), UI.dp(a, 8));
            media.addView(priceTag, priceLp);
        }
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UI.dp(a, 12), UI.dp(a, 9), UI.dp(a, 12), UI.dp(a, 4));
        TextView nameView = UI.start(UI.text(a, info.optString("name"), 14, INK, true));
        nameView.setMaxLines(2);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(nameView, new LinearLayout.LayoutParams(-1, -2));
        // The seller row with its store icon is added only when a seller name is present.
        if (info.optString("seller").length() > 0) {
            LinearLayout sellerRow = new LinearLayout(a);
            sellerRow.setGravity(Gravity.CENTER_VERTICAL);
            sellerRow.addView(Icons.image(a, "ic_store", DIM, 14));
            TextView seller = UI.text(a, info.optString("seller"), 12, DIM, false);
            seller.setPadding(UI.dp(a, 5), 0, 0, 0);
            seller.setSingleLine(true);
            sellerRow.addView(seller);
            body.addView(sellerRow, UI.lp(a, -1, -2, 3, 0));
        }
        card.addView(body, new LinearLayout.LayoutParams(-1, -2));
        // The button opens the same normalized link as a tap on the card.
        LinearLayout open = pill(a, "ic_basket", a.getString(R.string.lc_view_product), true);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Links.open(a, LinkCard.full(url));
            }
        });
        LinearLayout.LayoutParams openLp = new LinearLayout.LayoutParams(-1, UI.dp(a, 40));
        openLp.setMargins(UI.dp(a, 10), UI.dp(a, 6), UI.dp(a, 10), UI.dp(a, 10));
        card.addView(open, openLp);
    }

    /** Round translucent play button. */
    private static final class Play extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path tri = new Path();

        Play(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // The circle fills the smaller side: a 104-pixel view gives radius 52.
            float radius = Math.min(width, height) / 2.0F;
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x99000000);
            float cx = width / 2.0F;
            float cy = height / 2.0F;
            canvas.drawCircle(cx, cy, radius, p);
            p.setColor(-1);
            float size = radius * 0.46F;
            tri.reset();
            // The triangle is shifted so it looks centered: with radius 52, size is 23.92, the
            // flat edge sits at x 38.84 and the tip at 74.72 around a center of 52.
            float left = cx - 0.55F * size;
            tri.moveTo(left, cy - size);
            tri.lineTo(left, cy + size);
            tri.lineTo(cx + size * 0.95F, cy);
            tri.close();
            canvas.drawPath(tri, p);
        }
    }
}
