/*
 * The single activity hosts every screen as the child of one FrameLayout root: each show or
 * restore method nulls the screen fields, recolours the system bars and swaps in the new view.
 * Shares, own-domain links and chat extras from incoming intents are parked in fields. They are
 * consumed after the splash, or at once in onNewIntent when a screen is already shown. Back
 * combines a capped stack of Runnables built by here() before each shop-screen switch, per-flow
 * back Runnables for chat, posts, profiles, wallet, deposit and upgrade, and the ordered checks in
 * onBackPressed. The activity also installs process-wide Net hooks, reinstalled on each resume,
 * and lays a lock view over everything after an absence longer than the grace period.
 */
package com.elnobex.store;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

/**
 * The screen fields (home, profile, chats, friendReqs, searchV, postsV, chat, pub) name the screen
 * last shown, and most switches null all but one of them. shopScr is never nulled by switches, and
 * pub survives some paths, so many checks also test getParent() == root before trusting a field.
 */
public class MainActivity extends Activity {

    /**
     * Navigation-bar colour used only by showNotifications.
     */
    private static final int PAGE_NOTIF_NAV = 0xFFF4F6FB;

    /** true بين onResume وonPause فقط */
    public static volatile boolean foreground;
    /**
     * outerRoot is the top container set in onCreate: it holds root, the drawer, the loading card,
     * the offline note and the lock view. root holds the current screen plus, at times, the image
     * viewer layer.
     */
    private FrameLayout outerRoot;
    private LockView lockView;
    /**
     * stoppedOnce keeps the very first onStart from locking, since onCreate already handles the
     * initial lock. leavingApp marks a stop caused by our own startActivityForResult.
     */
    private boolean stoppedOnce, leavingApp;

    /** عودة مؤقتة من شاشة فرعية — تُلغى عند فتح أي شاشة متجر جديدة */
    public Runnable shopReturn;

    /** مواضع العودة لشاشات الإيداع والسجل والمحفظة */
    Runnable depBack, userDepBack, histBack, walletBack;

    /** موضع العودة من شاشات الرفع */
    Runnable upgradeBack;
    /**
     * Content received from another app or forwarded from a chat; while it is non-null, showHome
     * shows the chat picker instead of the shop.
     */
    private Share pendingShare;
    /**
     * Own-domain URL waiting until a screen exists, or until sign-in, before it is routed through
     * Links.open.
     */
    private String pendingLink;
    /**
     * Last chat shown, copied into Runnables that reopen it after a share, a landing link or a
     * detour; openChat also compares lastChatId to detect a return from a detour.
     */
    private long lastChatId;
    private String lastChatName, lastChatImage;
    /**
     * Chat or public-profile id taken from intent extras, opened once and then reset; 0 means none
     * is pending.
     */
    private long extraChat, extraPublic;
    private String extraChatName = "", extraChatImage = "";
    /**
     * Where cancelShare returns: a Runnable reopening the chat the share started from, or null for
     * home.
     */
    private Runnable shareBack;

    /**
     * One pending share: optional text plus zero or more content URIs; takeShare drops a share
     * with neither.
     */
    public static final class Share {
        public String text;
        public final java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
    }

    /**
     * While this dialog is showing, openPdf ignores new requests, which filters out double taps.
     */
    private Dialog pdfWait;
    private FrameLayout root;
    /** This activity's own Net callbacks, installed again on each resume. */
    private Runnable expiredHook;
    /**
     * Kept so that onDestroy clears Net.watch only if it still points at this instance's watcher.
     */
    private Net.Watch netWatch;

    private HomeView home;
    private ProfileView profile;
    private ChatsView chats;
    private FriendReqView friendReqs;
    private WorkerSearchView searchV;
    private PostsView postsV;
    private long postsUser;
    private ChatView chat;
    private PublicUserView pub;
    private long pubId;
    private StoreDrawer drawer;
    private FrameLayout imageLayer;

    /**
     * Ids of public profiles left by opening another profile from one. Back pops them in reverse
     * order, and the list is cleared when a profile is opened from any other screen.
     */
    private final ArrayList<Long> pubTrail = new ArrayList<>();
    private ShareView shareV;

    /** Extras of a chat notification, bubble or chat head (MyFirebaseService). */
    private void takeChat(Intent intent) {
        // A missing extra reads as 0, and any id <= 0 is ignored, so only real chat ids are
        // stored.
        long id = intent == null ? 0 : intent.getLongExtra("kh_chat_id", 0);
        if (id <= 0) return;
        extraChat = id;
        String n = intent.getStringExtra("kh_chat_name"), i = intent.getStringExtra("kh_chat_image");
        extraChatName = n == null ? "" : n;
        extraChatImage = i == null ? "" : i;
        // Removing the id extra keeps the same intent from reopening the chat if it is read again.
        intent.removeExtra("kh_chat_id");
    }

    private void openExtraPublic() {
        // The field is cleared before showPublic so each extra opens exactly once.
        if (extraPublic == 0) return;
        long id = extraPublic; extraPublic = 0;
        showPublic(id);
    }

    private void openExtraChat() {
        if (extraChat == 0) return;
        long cid = extraChat; extraChat = 0;
        openChat(cid, extraChatName, extraChatImage);
    }

    private void takeView(Intent intent) {
        // Only ACTION_VIEW intents whose URI Links.isOwn accepts are kept. Replacing the
        // activity's intent afterwards means later getIntent calls no longer see the link.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null && Links.isOwn(data)) {
                pendingLink = data.toString();
                setIntent(new Intent());
            }
        }
    }

    /** رابط الهبوط يُفتح حتى لمن لم يسجّل دخوله */
    private static boolean isLandingLink(String url) {
        // Accepts an own-domain path whose first segment is landing, product or p, followed by a
        // positive id. Example: /landing/42 passes, /p/0 fails, and /product/abc throws
        // NumberFormatException, which is caught and gives false.
        try {
            Uri uri = Uri.parse(url);
            if (!Links.isOwn(uri)) return false;
            List<String> path = uri.getPathSegments();
            if (path.size() < 2) return false;
            String kind = path.get(0);
            if (!("landing".equals(kind) || "product".equals(kind) || "p".equals(kind))) return false;
            return Long.parseLong(path.get(1)) > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** يفتح الرابط المعلّق إن كان المستخدم مسجّلاً أو كان رابط هبوط */
    final void consumeLink() {
        // The field is cleared before routing, so the link opens at most once even if consumeLink
        // runs again. A link that is neither allowed to a guest nor opened signed in is simply
        // dropped.
        String link = pendingLink;
        pendingLink = null;
        if (link != null && (Me.in() || isLandingLink(link))) Links.open(this, link);
    }

    /**
     * chatOrigin is the way back from the shown chat. pendingChatOrigin, when set, is used by the
     * next openChat instead of the origin it would compute.
     */
    Runnable chatOrigin;
    /**
     * Back targets for a public profile (after its trail is empty) and for a single post opened
     * with showPost.
     */
    private Runnable pubOrigin, postOrigin;
    Runnable pendingChatOrigin;

    /** غادرت المحادثة إلى شاشة أخرى */
    boolean chatDetour;

    /**
     * Sends chat text to another chat: it is ignored when empty or signed out, and remembers the
     * current chat so that cancelling returns there.
     */
    public void forwardText(String text) {
        if (text == null || text.length() == 0 || !Me.in()) return;
        Share share = new Share();
        share.text = text;
        rememberChat();
        pendingShare = share;
        showSharePicker();
    }

    /**
     * Downloads the file on a background job into FwdProvider's directory, under a name
     * FwdProvider.safe made from fileName. It then offers the resulting content URI, with the
     * caption, in the in-app chat picker. A failed download only shows a toast.
     */
    public void forwardMedia(final String url, final String fileName, final String caption) {
        if (url == null || url.length() == 0 || !Me.in()) return;
        toast("⏳ جارٍ التحضير…");
        Bg.go(this, new Bg.Job<Uri>() {
            public Uri run() throws Exception {
                String safe = FwdProvider.safe(fileName);
                File file = new File(FwdProvider.dir(MainActivity.this), safe);
                Net.download(url, file);
                return FwdProvider.uriFor(safe);
            }
        }, new Bg.Ok<Uri>() {
            public void ok(Uri uri) {
                Share share = new Share();
                share.text = caption;
                share.uris.add(uri);
                rememberChat();
                pendingShare = share;
                showSharePicker();
            }
        }, new Bg.Fail() {
            public void fail(String error) { toast("⚠ تعذر تحميل الملف"); }
        });
    }

    public void showLandingLink(long productId) {
        // With a chat open, the landing screen gets a shopReturn that reopens that chat; otherwise
        // both the return and the market flag are reset.
        if (chat != null) {
            final long cid = lastChatId; final String cn = lastChatName, ci = lastChatImage;
            shopReturn = new Runnable() { public void run() { openChat(cid, cn, ci); } };
        } else {
            shopReturn = null; fromMarket = false;
        }
        showLanding(productId);
    }

    /**
     * Same download as forwardMedia, but the result goes to the system share chooser. Signed-out
     * users may use it.
     */
    public void shareMedia(final String url, final String fileName, final String caption) {
        if (url == null || url.length() == 0) return;
        toast("⏳ جارٍ التحضير…");
        Bg.go(this, new Bg.Job<Uri>() {
            public Uri run() throws Exception {
                String safe = FwdProvider.safe(fileName);
                File file = new File(FwdProvider.dir(MainActivity.this), safe);
                Net.download(url, file);
                return FwdProvider.uriFor(safe);
            }
        }, new Bg.Ok<Uri>() {
            public void ok(Uri uri) {
                try {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    String type = getContentResolver().getType(uri);
                    send.setType(type == null ? "*/*" : type);
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    if (caption != null && caption.length() > 0) send.putExtra(Intent.EXTRA_TEXT, caption);
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, "مشاركة"));
                } catch (RuntimeException e) { toast("⚠ تعذر المشاركة"); }
            }
        }, new Bg.Fail() {
            public void fail(String error) { toast("⚠ تعذر تحميل الملف"); }
        });
    }

    /** Text and files another app sends (SEND / SEND_MULTIPLE) wait in pendingShare for showHome. */
    private void takeShare(Intent intent) {
        // SEND carries one stream and SEND_MULTIPLE a list whose null entries are skipped. A share
        // with no text and no files is dropped. shareBack is cleared so that cancelling goes home,
        // and the intent is replaced so it is not read twice.
        if (intent == null) return;
        boolean one = Intent.ACTION_SEND.equals(intent.getAction());
        if (!one && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) return;
        Share s = new Share();
        CharSequence t = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        s.text = t == null ? null : t.toString();
        if (one) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) s.uris.add(u);
        } else {
            ArrayList<Uri> l = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (l != null) for (Uri u : l) if (u != null) s.uris.add(u);
        }
        if ((s.text == null || s.text.length() == 0) && s.uris.isEmpty()) return;
        pendingShare = s;
        shareBack = null;
        setIntent(new Intent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        takeShare(intent);
        takeView(intent);
        takeChat(intent);
        if (extraPublic != 0 && Me.in() && root != null && root.getChildCount() > 0) {
            openExtraPublic();
        } else if (extraChat != 0 && Me.in() && root != null && root.getChildCount() > 0) {
            openExtraChat();
        } else if (pendingShare != null && Me.in() && root != null && root.getChildCount() > 0) {
            showHome();
        } else if (pendingLink != null && root != null && root.getChildCount() > 0
                && (Me.in() || isLandingLink(pendingLink))) {
            consumeLink();
        }
    }

    /** اختيار المحادثة للمشاركة المعلّقة */
    private void showSharePicker() {
        // The picker replaces every screen, so all screen fields are nulled. onBackPressed checks
        // shareV early and routes Back to cancelShare.
        home = null;
        profile = null;
        chats = null;
        friendReqs = null;
        searchV = null;
        postsV = null;
        chat = null;
        pub = null;
        bars(0xFFFFFFFF, UI.SURFACE);
        root.removeAllViews();
        shareV = new ShareView(this, pendingShare);
        root.addView(shareV, new FrameLayout.LayoutParams(-1, -1));
    }

    /** يتذكّر المحادثة المفتوحة للعودة إليها بعد المشاركة */
    private void rememberChat() {
        // The chat details are copied into finals because the fields change as soon as another
        // chat opens.
        if (chat != null) {
            final long cid = lastChatId; final String cn = lastChatName, ci = lastChatImage;
            shareBack = new Runnable() { public void run() { openChat(cid, cn, ci); } };
        } else shareBack = null;
    }

    /** إلغاء المشاركة → العودة للمحادثة المفتوحة أو الرئيسية */
    public void cancelShare() {
        // Drops the share and the picker, then runs the remembered way back only once by clearing
        // shareBack first.
        pendingShare = null;
        shareV = null;
        Runnable back = shareBack; shareBack = null;
        if (back != null) back.run(); else showHome();
    }

    /** تنفيذ المشاركة بعد اختيار محادثة — يفتح المحادثة ويُرسل المشارَك */
    public void finishShare(long id, String name, String img) {
        // showSharePicker nulled chat, so chat is non-null here only if openChat actually showed
        // the picked chat. That happens only for a positive id while signed in.
        Share share = pendingShare;
        pendingShare = null;
        shareV = null;
        shareBack = null;
        openChat(id, name, img);
        if (chat != null && share != null) chat.handleShare(share.text, share.uris);
    }

    @Override
    protected void onCreate(Bundle state) {
        // Fonts, UI and the signed-in user are loaded before any view is built. Net.onExpired is
        // set before Net.init so an expiry reported during init already has a handler.
        super.onCreate(state);
        // لا شريط عنوان
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fonts.init(this);
        UI.init(this);
        Me.load(this);
        // انتهاء الجلسة: العودة لشاشة الدخول على خيط الواجهة
        final MainActivity self = this;
        // The hook may be called from any thread, so it hops onto the UI thread before replacing
        // the screen with the login view.
        Net.onExpired = expiredHook = new Runnable() {
            public void run() {
                self.runOnUiThread(new Runnable() {
                    public void run() { self.showAuth(); }
                });
            }
        };
        Net.init(this);

        // root is right-to-left and sits under the drawer in top, which draws the drawer above
        // every screen.
        root = new FrameLayout(this);
        root.setBackgroundColor(Theme.bg(UI.BG));
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        FrameLayout top = new FrameLayout(this);
        top.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        top.addView(root, new FrameLayout.LayoutParams(-1, -1));
        drawer = new StoreDrawer(this);
        top.addView(drawer, new FrameLayout.LayoutParams(-1, -1));

        // استثناء شريط من الحافة اليمنى من إيماءة الرجوع في النظام لفتح الدرج
        if (Build.VERSION.SDK_INT >= 29) top.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View vv, int l2, int t2, int r2, int b2, int ol, int ot, int or,
                    int ob) {
                // The excluded strip is band pixels wide at the right edge and about 200dp tall,
                // centred vertically and clamped to the view. Example: w=1080, h=2000 and a
                // density where 30dp is 90px and 100dp is 300px gives Rect(990, 700, 1080, 1300).
                int w = r2 - l2, h = b2 - t2, band = UI.dp(MainActivity.this,
                        30), cy = UI.dp(MainActivity.this, 100);
                vv.setSystemGestureExclusionRects(Collections.singletonList(
                        new Rect(w - band, Math.max(0, h / 2 - cy), w, Math.min(h, h / 2 + cy))));
            }
        });

        // تطبيق الخطوط عند تغيّر التخطيط، مرة كل 250ms على الأكثر
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Time of the last Fonts.apply; retry updates it when a deferred apply runs.
            private long last;
            private final Runnable retry = new Runnable() {
                public void run() { last = SystemClock.uptimeMillis(); Fonts.apply(root); }
            };
            public void onGlobalLayout() {
                long when = SystemClock.uptimeMillis();
                // Layout passes closer than 250ms to the last applied one are deferred to the end
                // of that window.
                if (when - last < 250) {
                    // Example: last applied at 1000ms and a layout at 1100ms cancels any queued
                    // retry and posts one 150ms later, at 1250ms. A burst of layouts therefore
                    // ends in a single apply.
                    root.removeCallbacks(retry);
                    root.postDelayed(retry, 250 - (when - last));
                    return;
                }
                last = when;
                Fonts.apply(root);
            }
        });

        // طبقة تحميل عامّة + شريط انقطاع الشبكة فوق الشاشات
        setupNetOverlay(top);

        // outerRoot is set only after setContentView. lockNow and showLockOverlay do nothing while
        // it is still null.
        setContentView(top);
        outerRoot = top;
        AppLock.applyRecents(this);
        // القفل: في الفقاعة فوراً، وفي التطبيق الرئيسي بعد شاشة البداية
        final boolean lockFirst = Me.in() && AppLock.enabled(this);
        if (lockFirst && this instanceof BubbleActivity) lockNow();

        // All three intent readers run before the splash ends, so afterSplash sees the parked
        // share, link and chat.
        takeShare(getIntent());
        takeView(getIntent());
        takeChat(getIntent());

        // Runs once the splash is done. It skips a finishing activity and locks first if needed.
        // Signed in, it shows home and then opens any parked chat, profile or link on top. A guest
        // with a landing link goes straight to that link, and any other guest sees login.
        final Runnable afterSplash = new Runnable() {
            public void run() {
                if (isFinishing()) return;
                if (lockFirst && !(MainActivity.this instanceof BubbleActivity) && lockView == null) lockNow();
                if (Me.in()) {
                    showHome();
                    openExtraChat();
                    openExtraPublic();
                    if (pendingLink != null) consumeLink();
                    SharedPreferences sp = getSharedPreferences("zchat_ui", MODE_PRIVATE);
                    // The flag is removed before the settings open, so the reopen happens only
                    // once after the rebuild that set it.
                    if (sp.getBoolean("reopen_settings", false)) {
                        // إعادة فتح الإعدادات بعد إعادة البناء
                        sp.edit().remove("reopen_settings").apply();
                        showAppSettings(new Runnable() {
                            public void run() { showSettings(null); }
                        });
                    }
                } else if (pendingLink != null && isLandingLink(pendingLink)) {
                    consumeLink();
                } else {
                    showAuth();
                }
            }
        };
        // The bubble shows a plain splash for 150ms, while the main app hands afterSplash to
        // StartSplash.
        if (this instanceof BubbleActivity) {
            showSplash();
            handler.postDelayed(afterSplash, 150);
        } else {
            bars(0xFFFFFFFF, 0xFFFFFFFF);
            StartSplash.run(this, root, afterSplash);
        }
    }

    /** بطاقة التحميل العامّة + شريط انقطاع الشبكة */
    private View spinnerCard, offlineNote;
    /**
     * Main-looper handler, so the spinner and offline timers run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // إظهار بعد 600ms فقط — الاستجابات السريعة لا تومض تحميلاً
    private final Runnable showSpin = new Runnable() { public void run() { if (spinnerCard != null) spinnerCard.setVisibility(View.VISIBLE); } };
    private final Runnable hideOffline = new Runnable() { public void run() { if (offlineNote != null) offlineNote.setVisibility(View.GONE); } };

    /**
     * Builds the centred loading card and the bottom offline note, both starting GONE. They are
     * added to top after the drawer, so both draw above the screens and the drawer.
     */
    private void setupNetOverlay(FrameLayout top) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackground(UI.box(this, 0xF2FFFFFF, 18));
        card.setPadding(UI.dp(this, 26), UI.dp(this, 20), UI.dp(this, 26), UI.dp(this, 18));
        card.setElevation(UI.dp(this, 12));
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminate(true);
        pb.setIndeterminateTintList(ColorStateList.valueOf(UI.ACCENT));
        card.addView(pb, new LinearLayout.LayoutParams(UI.dp(this, 38), UI.dp(this, 38)));
        card.addView(UI.text(this, "جارٍ التحميل…", 13, UI.DIM, true), UI.lp(this, -2, -2, 10, 0));
        card.setVisibility(View.GONE);
        spinnerCard = card;
        top.addView(card, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        TextView offline = UI.text(this, "📴 لا يوجد إنترنت — تُعرض بيانات محفوظة", 12, 0xFFFFFFFF, true);
        offline.setBackground(UI.box(this, 0xE6334155, 20));
        offline.setPadding(UI.dp(this, 14), UI.dp(this, 8), UI.dp(this, 14), UI.dp(this, 8));
        offline.setElevation(UI.dp(this, 10));
        offline.setVisibility(View.GONE);
        offlineNote = offline;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = UI.dp(this, 96);
        top.addView(offline, lp);

        // Net may report from any thread, so each callback switches to the UI thread and cancels
        // its pending timer first. Busy true shows the card after 600ms, and busy false hides it
        // at once. Offline shows the note for 6000ms, and every repeated report restarts that
        // timer.
        Net.watch = netWatch = new Net.Watch() {
            public void busy(final boolean on) {
                runOnUiThread(new Runnable() { public void run() {
                    handler.removeCallbacks(showSpin);
                    if (on) handler.postDelayed(showSpin, 600);
                    else if (spinnerCard != null) spinnerCard.setVisibility(View.GONE);
                } });
            }
            public void offline(final boolean off) {
                runOnUiThread(new Runnable() { public void run() {
                    handler.removeCallbacks(hideOffline);
                    if (offlineNote == null) return;
                    offlineNote.setVisibility(off ? View.VISIBLE : View.GONE);
                    if (off) handler.postDelayed(hideOffline, 6000);
                } });
            }
        };
    }

    /** تلوين شريط الحالة وشريط التنقّل معاً حسب خلفية الشاشة. تُستدعى بعد كل تبديل شاشة */
    public void bars(int status, int nav) {
        // Both colours go through Theme.bg first. Status-bar icons turn dark on a light background
        // from API 23, and navigation icons from API 26; older versions only get the colours.
        status = Theme.bg(status);
        nav = Theme.bg(nav);
        Window w = getWindow();
        w.setStatusBarColor(status);
        w.setNavigationBarColor(nav);
        if (Build.VERSION.SDK_INT >= 23) {
            View v = w.getDecorView();
            int flags = v.getSystemUiVisibility();
            if (isLight(status)) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= 26) {
                if (isLight(nav)) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            v.setSystemUiVisibility(flags);
        }
    }

    private static boolean isLight(int c) {
        // Weighted brightness from 0 to 255, light above 160. Example: white gives 255, so it is
        // light. 0xFF0F172A gives (15*299 + 23*587 + 42*114)/1000 = 22774/1000 = 22, so it is
        // dark.
        return ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000) > 160;
    }

    /** نافذة صغيرة بلا تعتيم خلفي تُظهر أن العمل جارٍ ريثما يُحمَّل الملف */
    private void showPdfWait() {
        // Shows at most one dialog at a time. It cannot be cancelled, so it stays up until
        // openPdf's callback hides it.
        if (pdfWait != null && pdfWait.isShowing()) return;
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        body.setBackground(UI.box(this, 0xFFFFFFFF, 18));
        body.setPadding(UI.dp(this, 20), UI.dp(this, 16),
                UI.dp(this, 24), UI.dp(this, 16));
        ProgressBar spin = new ProgressBar(this);
        spin.setIndeterminateTintList(ColorStateList.valueOf(UI.ACCENT));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(UI.dp(this, 32),
                UI.dp(this, 32));
        sp.setMarginEnd(UI.dp(this, 14));
        body.addView(spin, sp);
        body.addView(UI.text(this, "جاري الفتح…", 14, 0xFF0F172A, true));
        d.setContentView(body);
        d.setCancelable(false);
        // A transparent window background leaves only the rounded white card visible, and the
        // window gets no dim.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pdfWait = d;
        d.show();
    }

    private void hidePdfWait() {
        // Any exception from dismiss is ignored, and the field is always cleared so a new dialog
        // can be shown.
        try { if (pdfWait != null) pdfWait.dismiss(); } catch (Exception e) { }
        pdfWait = null;
    }

    /** يفتح ملف PDF: يحمّله إن لم يكن محمّلاً ثم يعرضه، وتبقى نافذة «جاري الفتح…»
     *  ظاهرة طوال ذلك. يحذف الملف عند فشل التحميل كي لا يبقى ملف تالف.
     *  يعتمد على أي تطبيق عرض PDF في الهاتف. */
    public void openPdf(final String url) {
        if (url == null || url.length() == 0) return;
        if (pdfWait != null && pdfWait.isShowing()) return; // ضغطة مزدوجة
        // The same URL always maps to the same file name, so a receipt already downloaded is
        // reused and not fetched again.
        final String name = FwdProvider.safe("receipt_" + Math.abs(url.hashCode()) + ".pdf");
        final File file = new File(FwdProvider.dir(this), name);
        showPdfWait();
        Bg.go(this, new Bg.Job<Boolean>() {
            public Boolean run() throws Exception {
                // Downloads only when the file is missing or empty.
                if (!file.exists() || file.length() == 0)
                    Net.download(url, file);
                return Boolean.TRUE;
            }
        }, new Bg.Ok<Boolean>() {
            public void ok(Boolean result) {
                hidePdfWait();
                try {
                    Intent open = new Intent(Intent.ACTION_VIEW);
                    open.setDataAndType(FwdProvider.uriFor(name), "application/pdf");
                    open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(open);
                } catch (ActivityNotFoundException e) {
                    toast("لا يوجد تطبيق لعرض ملفات PDF في هاتفك");
                }
            }
        }, new Bg.Fail() {
            public void fail(String reason) {
                hidePdfWait();
                // Deleting the file after a failed download means the next attempt downloads it
                // again instead of reusing a broken file.
                file.delete();
                toast("تعذّر تحميل ملف PDF");
            }
        });
    }

    /** بوّابة الروابط: روابط المنصّة داخل التطبيق، والبقية في تطبيق خارجي */
    public void openUrl(String url) {
        // A URL not starting with http is treated as a server path. Example: "shop/7" becomes
        // Net.BASE + "/shop/7", and "/shop/7" becomes Net.BASE + "/shop/7".
        if (url == null || url.length() == 0) return;
        if (!url.startsWith("http")) {
            url = Net.BASE + (url.startsWith("/") ? "" : "/") + url;
        }
        Uri uri = Uri.parse(url);
        // روابط المنصّة تُفتح داخل التطبيق
        if (Links.route(this, uri)) return;
        // رابط منصّتنا بمسار غير معروف → لا يُرمى للمتصفح
        if (Links.isOwn(uri)) { toast(getString(R.string.lc_not_in_app)); return; }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            toast(getString(R.string.open_fail));
        }
    }

    /** المعرّفان الخاصّان بالإشعارات يفتحان صندوق الإشعارات */
    public void openChatWith(long peerId) {
        // Two fixed peer ids open the notifications screen instead of a chat. Other ids open a
        // chat only if they are positive, are not the user's own id and the user is signed in.
        // Opening fetches the peer's public data first, through the ChatFetch job and callbacks.
        if (peerId == 999999998L || peerId == 999999999L) showNotifications();
        else if (peerId > 0 && peerId != Me.id && Me.in())
            Bg.go(this, new ChatFetchJob(this, peerId), new ChatFetchSuccess(this, peerId), new ChatFetchFail(this, peerId));
    }

    // ---------- الشاشة الافتتاحية (شعار + عنوان + تذييل) ----------
    private void showSplash() {
        // Draws the logo, brand text and animated footer, replacing whatever root held.
        bars(0xFFFFFFFF, 0xFFFFFFFF);
        FrameLayout shell = new FrameLayout(this);
        shell.setBackgroundColor(Theme.bg( 0xFFFFFFFF));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        shell.addView(logo, new FrameLayout.LayoutParams(UI.dp(this, 120), UI.dp(this, 120), Gravity.CENTER));
        TextView brand = UI.brandText(this, 26, UI.ACCENT);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        blp.topMargin = UI.dp(this, 160);
        shell.addView(brand, blp);
        // التذييل في أسفل الشاشة الافتتاحية
        Zex.Footer footer = Zex.footer(this, 0);
        FrameLayout.LayoutParams footerLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        footerLp.bottomMargin = UI.dp(this, 24);
        shell.addView(footer, footerLp);
        root.removeAllViews();
        root.addView(shell, new FrameLayout.LayoutParams(-1, -1));
        UI.fadeIn(logo);
        footer.play(250);
    }

    // ---------- شاشتا الدخول والتسجيل ----------
    public void showAuth() {
        // Closes the drawer and resets push and notification state before the login screen
        // replaces every screen.
        if (drawer != null) drawer.closeNow();
        Push.forget();
        NotifCenter.reset();
        home = null;
        profile = null;
        chats = null;
        friendReqs = null;
        searchV = null;
        postsV = null;
        chat = null;
        pub = null;
        bars(UI.ACCENT, UI.BG);
        root.removeAllViews();
        root.addView(new AuthView(this), new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Like showAuth, but without closing the drawer or resetting push and notification state.
     */
    public void showRegister() {
        home = null;
        profile = null;
        chats = null;
        friendReqs = null;
        searchV = null;
        postsV = null;
        chat = null;
        pub = null;
        bars(UI.ACCENT, UI.BG);
        root.removeAllViews();
        root.addView(new RegisterView(this), new FrameLayout.LayoutParams(-1, -1));
    }

    // ---------- ملف المستخدم والإعدادات ----------
    public void showProfile() {
        // Profile is a top-level screen, so the back stack and chat origin are reset.
        clearNav();
        chatOrigin = null;
        chatDetour = false;
        pub = null;
        postsV = null;
        chat = null;
        home = null;
        chats = null;
        friendReqs = null;
        searchV = null;
        bars(0xFFFFFFFF, 0xFFF1F5F9);
        root.removeAllViews();
        profile = new ProfileView(this);
        unify(profile);
        root.addView(profile, new FrameLayout.LayoutParams(-1, -1));
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Each result goes to the screen that asked for it, and only while that screen is still
        // current, so a result arriving after the user moved on is dropped. Camera results are
        // checked without data because they carry none.
        super.onActivityResult(req, res, data);
        if (req == ProfileView.REQ_PHOTO && res == RESULT_OK && data != null && data.getData() != null
          && profile != null) profile.onPicked(data.getData());
        if ((req == DepositView.REQ_RECEIPT || req == DepositView.REQ_GALLERY) && res == RESULT_OK
          && data != null && data.getData() != null && shopScr instanceof DepositView)
            ((DepositView) shopScr).onPicked(data.getData());
        if (req == DepositView.REQ_CAMERA && res == RESULT_OK && shopScr instanceof DepositView)
            ((DepositView) shopScr).onCamera();
        if ((req == BaridiUpgradeView.REQ_PICK || req == BaridiUpgradeView.REQ_FILE) && res == RESULT_OK
          && data != null && data.getData() != null
                && shopScr instanceof BaridiUpgradeView)
            ((BaridiUpgradeView) shopScr).onPicked(data.getData());
        if (req == ServicesView.REQ_ID && res == RESULT_OK && data != null && data.getData() != null
                && shopScr instanceof ServicesView)
            ((ServicesView) shopScr).onPicked(data.getData());
        if (req == AdminSysView.REQ_PICK && res == RESULT_OK && data != null && data.getData() != null
                && shopScr instanceof AdminSysView)
            ((AdminSysView) shopScr).onPicked(data.getData());
        if (req == AdminIntelView.REQ_REPLACE && res == RESULT_OK && data != null && data.getData() != null
                && shopScr instanceof AdminIntelView)
            ((AdminIntelView) shopScr).onPicked(data.getData());
        if (req == BaridiUpgradeView.REQ_CAMERA && res == RESULT_OK && shopScr instanceof BaridiUpgradeView)
            ((BaridiUpgradeView) shopScr).onCamera();
        if (req == PostsView.REQ_IMGS && res == RESULT_OK && data != null && postsV != null) {
            java.util.ArrayList<Uri> images = new java.util.ArrayList<Uri>();
            // A multi-select returns ClipData, a single pick returns getData, and a result with
            // neither passes an empty list.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) images.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) {
                images.add(data.getData());
            }
            postsV.onImages(images);
        }
        if (req == ProductFormView.REQ_IMGS && res == RESULT_OK && data != null
                && shopScr instanceof ProductFormView) {
            java.util.ArrayList<Uri> productImages = new java.util.ArrayList<Uri>();
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) productImages.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) {
                productImages.add(data.getData());
            }
            ((ProductFormView) shopScr).onImages(productImages);
        }
        // The three chat pickers share one callback that receives the request code.
        if (chat != null && res == RESULT_OK && data != null && data.getData() != null &&
                (req == ChatView.REQ_IMG || req == ChatView.REQ_AUDIO || req == ChatView.REQ_FILE))
            chat.onPicked(req, data.getData());
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == ProfileView.REQ_LOC && profile != null) {
            profile.onLoc(res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED);
        }
        if (req == LandingView.REQ_LOC && shopScr instanceof LandingView) {
            ((LandingView) shopScr).onLoc(res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED);
        }
        if (req == ChatView.REQ_MIC && chat != null)
            chat.onMic(res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED);
    }

    // ---------- المحادثات ----------
    public void leaveChat() {
        // Clears the origin before running it, so it runs only once; with no origin, Back goes to
        // the first chats tab.
        Runnable origin = chatOrigin;
        chatOrigin = null;
        chatDetour = false;
        if (origin != null) { origin.run(); return; }
        showChats(0);
    }

    public void showChats(int tab) {
        // Asking for the tab already shown does nothing, which keeps the list and its scroll.
        if (chats != null && chats.getParent() == root && chats.tabIndex() == tab) return;
        clearNav();
        chatOrigin = null;
        chatDetour = false;
        home = null; profile = null; friendReqs = null; searchV = null; postsV = null; chat = null; pub = null;
        bars(0xFFFFFFFF, 0xFFF4F6FA);
        root.removeAllViews();
        chats = new ChatsView(this, tab);
        root.addView(chats, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Search is a top-level screen: the back stack and chat origin are reset.
     */
    public void showSearch() {
        clearNav(); chatOrigin = null; chatDetour = false;
        restoreMain(new WorkerSearchView(this));
    }

    /**
     * Reattaches an existing main screen with its own bar colours, then runs any reopen action
     * saved for it with returnHere.
     */
    private void restoreMain(View v) {
        pub = null; chat = null; home = null; profile = null; chats = null;
        friendReqs = null; searchV = null; postsV = null;
        if (v instanceof HomeView) { home = (HomeView) v; bars(UI.ACCENT, UI.SURFACE); }
        else if (v instanceof ProfileView) { profile = (ProfileView) v; bars(UI.ACCENT2, UI.BG); }
        else if (v instanceof ChatsView) { chats = (ChatsView) v; bars(0xFFFFFFFF, 0xFFF4F6FA); }
        else if (v instanceof FriendReqView) { friendReqs = (FriendReqView) v; bars(0xFF1E3A8A, 0xFFEEF2F7); }
        else if (v instanceof WorkerSearchView) { searchV = (WorkerSearchView) v; bars(0xFF1A56DB, 0xFFF8FAFC); }
        else if (v instanceof PostsView) { postsV = (PostsView) v; bars(0xFFFFFFFF, 0xFFEEF2F7); }
        root.removeAllViews();
        root.addView(v, new FrameLayout.LayoutParams(-1, -1));
        fireReopen(v);
    }

    /**
     * Reattaches a saved profile view and its id without rebuilding it, then runs its saved reopen
     * action.
     */
    private void restorePublic(PublicUserView v, long id) {
        home = null; profile = null; chats = null; friendReqs = null; searchV = null;
        postsV = null; chat = null;
        pubId = id;
        bars(0xFFEEF2F7, 0xFFFFFFFF);
        root.removeAllViews();
        pub = v;
        root.addView(pub, new FrameLayout.LayoutParams(-1, -1));
        fireReopen(v);
    }

    /** تحديث الملف العمومي إن كان معروضاً */
    public void refreshPublicIfShown() {
        if (pub != null) pub.refresh();
    }

    /** مقصد الرجوع إلى أول شاشة رئيسية ما زالت معروضة */
    private Runnable keepMain() {
        // Scans the main screens in this order and keeps the first one attached to root. It
        // returns null when none of them is shown.
        View[] vs = {home, profile, chats, friendReqs, searchV, postsV};
        View live = null;
        for (View v : vs) if (v != null && v.getParent() == root) { live = v; break; }
        if (live == null) return null;
        final View v = live;
        return new Runnable() { public void run() { restoreMain(v); } };
    }

    public void showPosts(boolean mine) {
        showPostsOf(mine ? Me.id : 0);
    }

    public void showPostsOf(long authorId) {
        clearNav(); chatOrigin = null; chatDetour = false;
        // The list is a top-level view, so no single-post way back remains.
        postOrigin = null;
        postsUser = authorId;
        restoreMain(new PostsView(this, authorId));
    }

    /**
     * Runs the saved origin once, or shows all posts when there is none.
     */
    public void backFromPost() {
        Runnable back = postOrigin;
        postOrigin = null;
        postsV = null;
        if (back != null) { back.run(); return; }
        showPosts(false);
    }

    public void showPost(long id) {
        // The way back is taken before the switch nulls the screen fields.
        postOrigin = here();
        // Opening a post from a shown chat counts as a detour, so coming back to that chat keeps
        // its first origin.
        if (chat != null) chatDetour = true;
        restoreMain(new PostsView(this, 0, id));
    }

    public void showFriendReqs() {
        clearNav(); chatOrigin = null; chatDetour = false;
        restoreMain(new FriendReqView(this));
    }

    /** Shows the chat at once (finishShare uses it next); back returns to where it was opened from. */
    public void openChat(long id, String name, String image) {
        // Ignores non-positive ids and signed-out users.
        if (id <= 0 || !Me.in()) return;
        // Cancels this chat's notification. The id is masked to 30 bits, so 100000 + id stays a
        // positive int. Example: chat 5 uses notification 100005.
        try {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(100000 + (int) (id & 0x3fffffff));
        } catch (RuntimeException e) { }
        // The chat already shown is left untouched, so its draft and scroll survive.
        if (chat != null && chat.getParent() == root && chat.peerId() == id) return;
        // switching chats, or back from a detour to the same chat, keeps the first way back
        Runnable origin = pendingChatOrigin != null ? pendingChatOrigin
                : (chat != null && chat.getParent() == root) || (chatDetour && id == lastChatId) ? chatOrigin : here();
        // A preset origin is used only once; later calls compute their own.
        pendingChatOrigin = null;
        chatOrigin = origin;
        chatDetour = false;
        // Null name or image is stored as an empty string, because these fields feed Runnables
        // that reopen the chat.
        lastChatId = id;
        lastChatName = name == null ? "" : name;
        lastChatImage = image == null ? "" : image;
        home = null; profile = null; chats = null; friendReqs = null; searchV = null; postsV = null; pub = null;
        chat = new ChatView(this, id, lastChatName, lastChatImage);
        bars(UI.ACCENT2, UI.SURFACE);
        root.removeAllViews();
        root.addView(chat, new FrameLayout.LayoutParams(-1, -1));
    }

    /** يفتح درج قائمة المحادثات داخل المحادثة المفتوحة */
    public void openConvList() {
        if (chat != null) chat.openDrawer();
    }

    // ---------- الرئيسية ----------
    public void showHome() {
        // Home is the reset point: the back stack, chat origin and any preset chat origin are
        // cleared.
        clearNav();
        chatDetour = false;
        chatOrigin = null;
        pendingChatOrigin = null;
        // تسجيل الجهاز لدفع الإشعارات
        Push.register(this);
        Push.askPermission(this);
        // A pending share takes priority over the shop while signed in.
        if (pendingShare != null && Me.in()) { showSharePicker(); return; }
        // الرابط المعلّق (مثلاً فُتح قبل الدخول) يُفتح هنا بعد تسجيل الدخول
        if (pendingLink != null && Me.in()) handler.post(new Runnable() {
            public void run() { consumeLink(); }
        });
        // clearNav has just emptied the stack, so showShopScreen pushes here() for the screen
        // being left as the stack's first entry.
        showShop();
    }

    public void logout() {
        // إبطال الجلسة على الخادم قبل مسحها محلياً: الكوكي يؤخذ قبل المسح
        final String session = Me.cookieHeader();
        // The cookie was captured above, because Me.clear below wipes it; the server call runs on
        // its own thread so the UI does not wait.
        new Thread(new Runnable() { public void run() { Net.fire("/logout", session); } }).start();
        Push.forget();
        NotifCenter.reset();
        Me.clear();
        // Parked ids, link and share are dropped, so the next sign-in does not open the previous
        // user's items.
        extraChat = 0;
        extraPublic = 0;
        pendingLink = null;
        pendingShare = null;
        ChatHeadService.dismissAll(this);
        // لا تبقى إشعارات ولا اختصارات بعد الخروج
        try {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        } catch (RuntimeException e) { }
        if (Build.VERSION.SDK_INT >= 25) {
            try {
                ((ShortcutManager) getSystemService(Context.SHORTCUT_SERVICE))
                        .removeAllDynamicShortcuts();
            } catch (RuntimeException e) { }
        }
        showAuth();
    }

    // ---------- واجهة المتجر ----------
    private View shopScr;
    /**
     * Bar colours each shop screen was shown with, so restoreShop can reapply them. Weak keys let
     * entries go once a screen view is no longer referenced.
     */
    private final WeakHashMap<View, int[]> shopBarsMap = new WeakHashMap<View, int[]>();

    /** ما يُشغَّل عند العودة إلى شاشة بعينها */
    private final WeakHashMap<View, Runnable> pendingReopen = new WeakHashMap<View, Runnable>();

    /** المقاصد المحفوظة للخلف — كلّ شاشة جديدة تدفع موضع السابقة */
    private final ArrayList<Runnable> navStack = new ArrayList<Runnable>();
    /**
     * Set by goBack while a restore runs, so the restore's own navPush does not push the screen
     * being left.
     */
    private boolean navRestoring;

    void clearNav() {
        navStack.clear();
        navRestoring = false;
    }

    /** فتح شاشة المتجر مع ضبط الأشرطة لتطابقها */
    private void showShopScreen(View scr, int status, int nav) {
        // navPush must run before the screen fields are nulled, because here() reads them to build
        // the way back.
        if (chat != null) chatDetour = true;
        navPush();
        pub = null; home = null; profile = null; chats = null; friendReqs = null;
        searchV = null; postsV = null; chat = null;
        shopScr = scr;
        // شاشتا الهبوط ونجاح الإيداع تحدّدان شريطيهما؛ البقية تتوحد مع التطبيق
        if (scr instanceof LandingView || scr instanceof DepositSuccessView)
            ;
        else { status = 0xFFFFFFFF; nav = 0xFFF1F5F9; unify(scr); }
        // The colours are saved per screen, so that restoreShop and keepShop can bring this exact
        // view back.
        shopBarsMap.put(scr, new int[] {status, nav});
        bars(status, nav);
        root.removeAllViews();
        root.addView(scr, new FrameLayout.LayoutParams(-1, -1));
    }

    /** يلوّن خلفية الشاشة بلون موحّد إن كانت خلفيتها لوناً */
    private void unify(View v) {
        // Only a plain ColorDrawable background is replaced; gradients and images stay.
        if (v.getBackground() instanceof ColorDrawable)
            v.setBackgroundColor(Theme.bg( 0xFFF1F5F9));
    }

    /**
     * True after showMarket; showShop and showLandingLink's no-chat case reset it.
     */
    boolean fromMarket;
    /** زائر دخل السوق العام: رجوعه إلى الدخول لا إلى الرئيسية */
    boolean guestMarket;

    public void showShop() {
        // Entering the shop drops any market flag and temporary return.
        fromMarket = false;
        shopReturn = null;
        showShopScreen(new ShopView(this), 0xFFFFFFFF, 0xFFFFFFFF);
    }

    public void showDevices() {
        shopReturn = null;
        showShopScreen(new DevicesView(this), 0xFF0F172A, 0xFFF4F6FB);
    }

    /**
     * A null back makes Support return to home.
     */
    public void showSupport(Runnable back) {
        shopReturn = null;
        showShopScreen(new SupportView(this, back == null ? new Runnable() {
            public void run() { showHome(); }
        } : back), 0xFFFFFFFF, 0xFFF4F6FB);
    }

    public void showPassword() {
        shopReturn = null;
        showShopScreen(new PasswordView(this), 0xFF0F172A, 0xFFF4F6FB);
    }

    public void showSettings(Runnable back) {
        shopReturn = null;
        showShopScreen(new SettingsHubView(this, back),
                0xFFFFFFFF, 0xFFF8FAFC);
    }

    public void showAppSettings(Runnable back) {
        shopReturn = null;
        showShopScreen(new SettingsView(this, back), 0xFFFFFFFF, 0xFFF8FAFC);
    }

    public void showRate(long productId) {
        // The way back is captured before the switch nulls the screen fields.
        final Runnable back = here();
        shopReturn = null;
        showShopScreen(new RateView(this, productId, back), 0xFFFFFFFF, 0xFFF8FAFC);
    }

    public void showProfileSettings(Runnable back) {
        shopReturn = null;
        showShopScreen(new ProfilePrivacyView(this, back), 0xFFFFFFFF, 0xFFF8FAFC);
    }

    public void showSecurity(Runnable back) {
        shopReturn = null;
        showShopScreen(new SecurityView(this, back), 0xFFFFFFFF, 0xFFF8FAFC);
    }

    /**
     * Reloads fonts and UI values after an appearance change and repaints root with the new theme.
     * It then reopens app settings, so the change shows right away.
     */
    public void applyAppearance(Runnable back) {
        Fonts.init(this);
        UI.init(this);
        root.setBackgroundColor(Theme.bg( UI.BG));
        showAppSettings(back);
    }

    public void applyAppearance() { applyAppearance(null); }

    public void showPlans() {
        shopReturn = null;
        showShopScreen(new PlansView(this), 0xFFFFFFFF, 0xFFFFFFFF);
    }

    /** صندوق الإشعارات */
    public void showNotifications() {
        shopReturn = null;
        showShopScreen(new NotificationsView(this), UI.ACCENT, PAGE_NOTIF_NAV);
    }

    /** هل صندوق الإشعارات هو المعروض الآن؟ */
    private boolean onNotifications() {
        // True only when the notifications screen is actually attached, not just remembered in
        // shopScr.
        return shopScr instanceof NotificationsView && shopScr.getParent() == root;
    }

    /** يفتح السوق؛ الزائر غير المسجّل يُعلَّم ليعود إلى الدخول */
    public void showMarket() {
        fromMarket = true;
        shopReturn = null;
        // Computed on every entry, so signing in later changes where the market's back leads.
        guestMarket = !Me.in();
        showShopScreen(new MarketView(this), 0xFFFFFFFF, 0xFFFFFFFF);
    }

    public void marketBack() {
        // المسجّل يعود للرئيسية، والزائر إلى الدخول
        if (!guestMarket && Me.in()) showHome();
        else { guestMarket = false; showAuth(); }
    }

    /**
     * Unlike most shop screens, orders, product form and landing leave shopReturn as it is.
     */
    public void showOrders(long offerId, String title) {
        showShopScreen(new OrdersView(this, offerId, title), 0xFFFFFFFF, 0xFFFFFFFF);
    }

    public void showProductForm(long offerId) {
        showShopScreen(new ProductFormView(this, offerId), 0xFFFFFFFF, 0xFFF1F5F9);
    }

    public void showLanding(long offerId) {
        showShopScreen(new LandingView(this, offerId), 0xFFF5F7FF, 0xFFFFFFFF);
    }

    /** يحفظ ما يُشغَّل عند العودة إلى الشاشة المعروضة الآن */
    public void returnHere(Runnable reopen) {
        // Saves the action against the view currently at the root. It is ignored when root is
        // empty or the action is null.
        View live = root != null && root.getChildCount() > 0 ? root.getChildAt(0) : null;
        if (live != null && reopen != null) pendingReopen.put(live, reopen);
    }

    private void fireReopen(View v) {
        Runnable reopen = pendingReopen.remove(v);
        // Posting runs the action after the restored view is attached.
        if (reopen != null) root.post(reopen);
    }

    /** يعيد عرض شاشة متجر محفوظة بأشرطتها */
    private void restoreShop(View scr) {
        // Restores without navPush, so going back through the stack does not add the screen being
        // left.
        pub = null; home = null; profile = null; chats = null; friendReqs = null;
        searchV = null; postsV = null; chat = null;
        shopScr = scr;
        int[] bars = shopBarsMap.get(scr);
        if (bars != null) bars(bars[0], bars[1]);
        root.removeAllViews();
        root.addView(scr, new FrameLayout.LayoutParams(-1, -1));
        fireReopen(scr);
    }

    /** مقصد الرجوع إلى شاشة المتجر المعروضة إن كانت محفوظة */
    private Runnable keepShop() {
        // Returns a way back only for a shown shop screen whose bar colours were saved.
        View scr = shopScr;
        if (scr != null && scr.getParent() == root && shopBarsMap.containsKey(scr)) {
            return new Runnable() { public void run() { restoreShop(scr); } };
        }
        return null;
    }

    /**
     * Keeps chatOrigin, so Back from the restored chat still leads where it did before.
     */
    final void restoreChat(ChatView v) {
        pub = null; home = null; profile = null; chats = null; friendReqs = null;
        searchV = null; postsV = null;
        chat = v;
        bars(UI.ACCENT2, UI.SURFACE);
        root.removeAllViews();
        root.addView(v, new FrameLayout.LayoutParams(-1, -1));
        fireReopen(v);
    }

    // ---------- المقاصد: زر Back يسلك تاريخاً حقيقياً لا قفزاً واحداً ----------

    /** يدفع الموضع الحالي إلى المكدّس، إلا أثناء الاستعادة نفسها */
    private void navPush() {
        // A restore in progress skips one push and clears the flag.
        if (navRestoring) { navRestoring = false; return; }
        Runnable here = here();
        if (here == null) return;
        navStack.add(here);
        // Example: the 26th push removes the oldest entry, so the stack holds at most 25 steps.
        if (navStack.size() > 25) navStack.remove(0); // حدّ أمان على العمق
    }

    /** العودة إلى آخر موضع محفوظ، وإلا البديل أو الرئيسية */
    public void goBack(Runnable fallback) {
        // An empty stack runs the fallback, or home when the fallback is null.
        if (navStack.isEmpty()) { if (fallback != null) fallback.run(); else showHome(); return; }
        Runnable prev = navStack.remove(navStack.size() - 1);
        // The flag is cleared in finally because restores that do not call navPush would otherwise
        // leave it set and swallow the next real push.
        navRestoring = true;
        try { prev.run(); } finally { navRestoring = false; }
    }

    public void goBack() { goBack(null); }

    /**
     * Same as goBack(): home when the stack is empty.
     */
    public void backOrHome() { goBack(null); }

    public void backOrProfile() {
        goBack(new Runnable() { public void run() { showProfile(); } });
    }

    public void backOrShop() {
        goBack(new Runnable() { public void run() { showShop(); } });
    }

    /**
     * Shows a generic page as a shop screen with the default bars.
     */
    public void showPage(Page page) {
        shopReturn = null;
        showShopScreen(page, 0xFFFFFFFF, 0xFFF8FAFC);
    }

    /** مقصد يعيد بناء الموضع الحالي */
    Runnable here() {
        // Checks in order: a shown shop screen with saved bars, a shop screen offering its own
        // origin, the public profile, the shown chat, the first shown main screen, and
        // notifications. It ends with home, so most calls return a non-null Runnable.
        Runnable kept = keepShop();
        if (kept != null) return kept;
        if (shopScr instanceof ShopUI.Origin && shopScr.getParent() == root) {
            ShopUI.Origin o = (ShopUI.Origin) shopScr;
            return o.origin();
        }
        if (pub != null) {
            final PublicUserView v = pub; final long id = pubId;
            return new Runnable() { public void run() { restorePublic(v, id); } };
        }
        if (chat != null && chat.getParent() == root) {
            final ChatView v = chat;
            return new Runnable() { public void run() { restoreChat(v); } };
        }
        Runnable main = keepMain();
        if (main != null) return main;
        if (onNotifications()) return new Runnable() { public void run() { showNotifications(); } };
        return new Runnable() { public void run() { showHome(); } };
    }

    public void showDeposits(Runnable back) {
        // The given way back is stored for backDeposits; the history, wallet and deposit methods
        // below follow the same pattern.
        depBack = back;
        shopReturn = null;
        showShopScreen(new AdminDepositsView(this), 0xFFFFFFFF, 0xFFF4F6FB);
    }

    public void showDepositHistory(Runnable back) {
        histBack = back;
        shopReturn = null;
        showShopScreen(new DepositHistoryView(this), 0xFFFFFFFF, 0xFFF4F6FB);
    }

    public void showWallet(Runnable back) {
        walletBack = back;
        shopReturn = null;
        showShopScreen(new WalletView(this), 0xFFF0FDF4, 0xFFFFFFFF);
    }

    public void showDeposit(Runnable back) {
        userDepBack = back;
        shopReturn = null;
        showShopScreen(new DepositView(this), 0xFFF1F5F9, 0xFFFFFFFF);
    }

    public void showDepositSuccess(Runnable back, boolean spark) {
        shopReturn = null;
        showShopScreen(new DepositSuccessView(this, back, spark), 0xFFF0FDF4, 0xFFF0FDF4);
    }

    public void showUpgradeSuccess(Runnable back, boolean spark) {
        shopReturn = null;
        showShopScreen(new DepositSuccessView(this, back, spark, true), 0xFFF0FDF4, 0xFFF0FDF4);
    }

    public void showPendingUpgrades(Runnable back) {
        shopReturn = null;
        showShopScreen(new PendingUpgradesView(this, back), 0xFFFFFFFF, 0xFFF1F5F9);
    }

    public void showAdminIntel(Runnable back) {
        shopReturn = null;
        showShopScreen(new AdminIntelView(this, back), 0xFFFFFFFF, 0xFFF4F6FB);
    }

    public void showAdminSys(Runnable back, String initial) {
        shopReturn = null;
        showShopScreen(new AdminSysView(this, back, initial), 0xFFFFFFFF, 0xFFF4F6FB);
    }

    public void showAdminRoles(Runnable back, String initial) {
        shopReturn = null;
        showShopScreen(new AdminRolesView(this, back, initial), 0xFFFFFFFF, 0xFFF4F6FB);
    }

    public void showAdminUpgrades(Runnable back, String initial) {
        shopReturn = null;
        showShopScreen(new AdminUpgradesView(this, back, initial), 0xFFFFFFFF, 0xFFF4F6FB);
    }

    public void showPendingDeposits(Runnable back) {
        shopReturn = null;
        showShopScreen(new PendingDepositsView(this, back), 0xFFFFFFFF, 0xFFF1F5F9);
    }

    /**
     * Each back method falls back to home when no way back was stored.
     */
    public void backWallet() {
        if (walletBack != null) walletBack.run(); else showHome();
    }

    public void backUserDeposit() {
        if (userDepBack != null) userDepBack.run(); else showHome();
    }

    public void showUpgrade(Runnable back) {
        upgradeBack = back;
        shopReturn = null;
        showShopScreen(new UpgradeView(this), 0xFFFFFFFF, 0xFFF1F5F9);
    }

    public void showBaridiUpgrade() {
        shopReturn = null;
        showShopScreen(new BaridiUpgradeView(this), 0xFFFFFFFF, 0xFFF1F5F9);
    }

    public void backUpgrade() {
        if (upgradeBack != null) upgradeBack.run(); else showHome();
    }

    public void backDeposits() {
        if (depBack != null) depBack.run(); else showHome();
    }

    public void backHistory() {
        if (histBack != null) histBack.run(); else showHome();
    }

    // ---------- ناقل عام لأهداف الدرج ----------
    public void openServices(int category) {
        // The tab is chosen on the new view before it is shown, so it opens already on that
        // category.
        shopReturn = null;
        ServicesView v = new ServicesView(this);
        v.openTab(category);
        showShopScreen(v, 0xFF0F172A, 0xFFF4F6FB);
    }

    public void openServiceTask(long taskId) {
        shopReturn = null;
        ServicesView v = new ServicesView(this);
        v.openTask(taskId);
        showShopScreen(v, 0xFF0F172A, 0xFFF4F6FB);
    }

    /**
     * Routes drawer section keys to screens; an unknown key only shows a "soon" toast.
     */
    public void openSection(String sec) {
        if ("shop".equals(sec)) showShop();
        else if ("market".equals(sec)) showMarket();
        else if ("plans".equals(sec)) showPlans();
        else if ("app_settings".equals(sec)) showSettings(here());
        // إعادة فتح الشاشة نفسها تحتفظ بموضع عودتها الأصلي
        else if ("wallet".equals(sec)) showWallet(shopScr instanceof WalletView
                && shopScr.getParent() == root ? walletBack : here());
        else if ("deposit".equals(sec)) showDeposit(shopScr instanceof DepositView
                && shopScr.getParent() == root ? userDepBack : here());
        else if ("upgrade".equals(sec)) showUpgrade(shopScr instanceof UpgradeView
                && shopScr.getParent() == root ? upgradeBack : here());
        else if ("baridi_upgrade".equals(sec)) {
            // إن جاء من شاشة رفع يبقى موضع العودة كما هو (لا حلقة رفع↔رفع)
            boolean cameUpgrade = (shopScr instanceof UpgradeView
                    || shopScr instanceof BaridiUpgradeView) && shopScr.getParent() == root;
            // Any other origin is captured as the way back; from an upgrade screen the earlier way
            // back is kept.
            if (!cameUpgrade) upgradeBack = here();
            showBaridiUpgrade();
        }
        else if ("services".equals(sec)) {
            shopReturn = null;
            showShopScreen(new ServicesView(this), 0xFF0F172A, 0xFFF4F6FB);
        }
        else if ("shipping".equals(sec)) {
            shopReturn = null;
            showShopScreen(new ShippingView(this), 0xFF1A73E8, 0xFFFFFFFF);
        }
        else if ("admin_deposit_history".equals(sec)) showDepositHistory(here());
        else if ("admin_deposits".equals(sec)) showDeposits(here());
        else if ("admin_upgrades".equals(sec)) showAdminUpgrades(here(), "req");
        else if ("intel".equals(sec)) showAdminIntel(here());
        else if ("admin_roles".equals(sec)) showAdminRoles(here(), "team");
        else if ("admin_panel".equals(sec)) showAdminUpgrades(here(), "users");
        else if ("support".equals(sec)) showSupport(null);
        else if ("friends".equals(sec)) showFriendReqs();
        else if ("search".equals(sec)) showSearch();
        else if ("posts".equals(sec)) showPosts(false);
        else if ("my_posts".equals(sec)) showPosts(true);
        else if ("chats".equals(sec)) showChats(0);
        else if ("chat_friends".equals(sec)) showChats(1);
        else if ("blocked".equals(sec)) showChats(2);
        else if ("profile".equals(sec)) showProfile();
        else if ("friends".equals(sec)) showFriendReqs();
        else toast(getString(R.string.soon));
    }

    /**
     * Non-positive ids are ignored. Opening the profile already shown only refreshes it.
     */
    public void showPublic(long id) {
        if (id <= 0) return;
        // From a shown profile the trail grows; otherwise the way back is where we are now.
        if (pub != null && pub.getParent() == root) {
            if (id == pubId) { pub.refresh(); return; }
            pubTrail.add(pubId);
        } else {
            // Entering from outside a profile starts a new trail, and the current screen becomes
            // the final way back.
            pubTrail.clear();
            pubOrigin = here();
        }
        displayPublic(id);
    }

    private void displayPublic(long id) {
        // Shows a profile without touching the trail, so onBackPressed can reuse it when popping.
        if (chat != null) chatDetour = true;
        home = null; profile = null; chats = null; friendReqs = null; searchV = null;
        postsV = null; chat = null;
        pubId = id;
        bars(0xFFEEF2F7, 0xFFFFFFFF);
        root.removeAllViews();
        pub = new PublicUserView(this, id);
        root.addView(pub, new FrameLayout.LayoutParams(-1, -1));
    }

    // ---------- عارض الصور الكامل ----------
    public void showImage(String url) {
        // Only one viewer layer exists at a time; a new image replaces the old layer.
        if (imageLayer != null) root.removeView(imageLayer);
        imageLayer = new FrameLayout(this);
        imageLayer.setBackgroundColor(Theme.bg( 0xF2000000));
        // The high elevation keeps the viewer above the screen inside root.
        imageLayer.setElevation(UI.dp(this, 80));
        final ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageLayer.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        // Loads the image through Img with 1600 passed as its size argument.
        Img.load(this, iv, url, 1600);
        final float[] scale = {1};
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector d) {
                // Zoom is clamped between 1 and 4. Example: at 3x a pinch factor of 2 gives 6,
                // which is clamped to 4.
                scale[0] = Math.max(1f, Math.min(4f, scale[0] * d.getScaleFactor()));
                iv.setScaleX(scale[0]); iv.setScaleY(scale[0]);
                return true;
            }
        });
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // One tap closes the viewer, and a double tap resets zoom and pan.
            public boolean onSingleTapConfirmed(MotionEvent e) { closeImage(); return true; }
            public boolean onDoubleTap(MotionEvent e) {
                scale[0] = 1; iv.setScaleX(1); iv.setScaleY(1); iv.setTranslationX(0); iv.setTranslationY(0);
                return true;
            }
            public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                // Panning is applied only while zoomed; at 1x drags do nothing.
                if (scale[0] > 1) { iv.setTranslationX(iv.getTranslationX() - dx); iv.setTranslationY(iv.getTranslationY() - dy); }
                return true;
            }
        });
        imageLayer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                // Both detectors see every event, and the layer always consumes touches so the
                // screen below never gets them.
                scaleDetector.onTouchEvent(e); gestureDetector.onTouchEvent(e); return true;
            }
        });
        root.addView(imageLayer, new FrameLayout.LayoutParams(-1, -1));
        UI.fadeIn(imageLayer);
    }

    private void closeImage() {
        // Safe to call with no viewer: it only clears the field when a layer exists.
        if (imageLayer != null) { root.removeView(imageLayer); imageLayer = null; }
    }

    // ---------- الدرج الجانبي ----------
    public void openDrawer() { if (drawer != null) drawer.open(); }

    /** القسم الحالي لتحديد العنصر في الدرج */
    String currentSection() {
        // Returns the drawer key for the shown screen, checking profile first. It gives "" when no
        // known section is shown.
        if (profile != null) return "profile";
        if (shopScr != null && shopScr.getParent() == root) {
            if (shopScr instanceof ShopView) return "shop";
            if (shopScr instanceof WalletView) return "wallet";
            if (shopScr instanceof DepositView) return "deposit";
            if (shopScr instanceof ShippingView) return "shipping";
            if (shopScr instanceof ServicesView) return "services";
            if (shopScr instanceof SupportView) return "support";
            if (shopScr instanceof PlansView) return "plans";
            if (shopScr instanceof NotificationsView) return "notifs";
            if (shopScr instanceof SettingsView
                  || shopScr instanceof SettingsHubView) return "app_settings";
        }
        return "";
    }

    // ---------- التنقل ----------

    /** يمرّر اللمس إلى الدرج أولاً: 2 = إلغاء اللمس في الشاشة، 1 = استهلاكه */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The drawer sees every touch first. When it returns 2, the screen receives a cancelled
        // copy so pressed states reset, and the event is consumed. When it returns 1, the event is
        // consumed with nothing sent.
        if (drawer != null) {
            // الدرج معطّل لغير المسجّل وأثناء القفل
            int r = drawer.touch(ev, Me.in() && lockView == null);
            if (r == 2) {
                MotionEvent c = MotionEvent.obtain(ev);
                c.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(c); // يصفّر حالة اللمس في العناصر
                c.recycle();
                return true;
            }
            if (r == 1) return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** زر الرجوع: يعود شاشة فشاشة حتى الخروج من التطبيق */
    @Override
    public void onBackPressed() {
        // Handled in order: lock, drawer, registration, share picker, image viewer, shop screen,
        // public profile, single post, chat, chats list, other main screens, home. Only when none
        // of them takes Back does the activity close.
        if (lockView != null) { lockView.onBack(); return; }
        if (drawer != null && drawer.isOpen()) { drawer.close(); return; }
        if (root != null && root.getChildCount() > 0
                && root.getChildAt(0) instanceof RegisterView) {
            ((RegisterView) root.getChildAt(0)).onBack();
            return;
        }
        if (shareV != null && shareV.getParent() == root) { cancelShare(); return; }
        // A viewer layer that a screen switch already detached is just dropped, and Back carries
        // on to the next check.
        if (imageLayer != null) { boolean shown = imageLayer.getParent() == root; closeImage(); if (shown) return; }
        // Every view shown through showShopScreen must implement ShopUI.Screen, because of this
        // cast.
        if (shopScr != null && shopScr.getParent() == root) {
            ((ShopUI.Screen) shopScr).onBack();
            return;
        }
        if (pub != null) {
            // طبقة داخل الملف تُغلق أولاً
            if (pub.onBack()) return;
            // ملف سابق في المسار → يُعرض
            if (!pubTrail.isEmpty()) { displayPublic(pubTrail.remove(pubTrail.size() - 1)); return; }
            pub = null;
            Runnable back = pubOrigin;
            if (back != null) back.run(); else showHome();
            return;
        }
        if (postsV != null && postsV.isFocus()) { backFromPost(); return; }
        if (chat != null) { if (chat.onBack()) return; leaveChat(); return; }
        if (chats != null && chats.onBack()) return;
        if (profile != null || chats != null || friendReqs != null || searchV != null || postsV != null) {
            // Any other main screen returns to home.
            friendReqs = null; searchV = null; postsV = null; postsV = null;
            showHome();
            return;
        }
        if (home != null && home.onBack()) return;
        super.onBackPressed();
    }

    // ---------- قفل التطبيق ----------

    @Override
    public void startActivityForResult(Intent in, int requestCode, Bundle opts) {
        // Marks the stop that follows as our own, so returning from a picker or camera does not
        // lock.
        leavingApp = true;
        super.startActivityForResult(in, requestCode, opts);
    }

    // وقت التوقف بالساعة الدائمة (elapsedRealtime) لا بساعة الجدار
    private long stoppedAt;

    @Override
    protected void onStop() {
        super.onStop();
        // Elapsed realtime keeps counting through deep sleep and is unaffected by clock changes,
        // so the absence is measured correctly.
        stoppedAt = SystemClock.elapsedRealtime();
        stoppedOnce = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // No lock on the first start, while already locked, when signed out or when the lock is
        // off.
        if (!stoppedOnce || lockView != null || !Me.in() || !AppLock.enabled(this))
            return;
        if (leavingApp) { leavingApp = false; return; } // خروج إرادي إلى نشاط آخر بطلب منّا
        // غياب أقصر من مهلة السماح لا يُقفل
        long away = SystemClock.elapsedRealtime() - stoppedAt;
        // GRACE holds seconds, compared against milliseconds away. Example: a 30-second grace and
        // 20000ms away does not lock, 30000ms does, and a grace of 0 locks on every return.
        int grace = AppLock.GRACE[AppLock.graceIndex(this)];
        if (grace == 0 || away >= grace * 1000L) lockNow();
    }

    /** يُقفل فوراً */
    private void lockNow() {
        // Only one lock view at a time, and none before outerRoot exists.
        if (lockView != null || outerRoot == null) return;
        LockView lv = new LockView(this, LockView.UNLOCK,
                new LockView.Done() { public void ok(String v) { closeLockOverlay(); } }, null);
        showLockOverlay(lv);
        // البصمة تُطلَب فوراً عند فتح الشاشة دون لمس أي زر
        lv.promptBio();
    }

    /** يعرض طبقة القفل فوق كل المحتوى، بدلاً من أي طبقة قفل سابقة */
    public void showLockOverlay(LockView lv) {
        // The lock view is added last to outerRoot, so it draws over the screens, the drawer and
        // the overlays.
        if (outerRoot == null) return;
        if (lockView != null) outerRoot.removeView(lockView);
        lockView = lv;
        outerRoot.addView(lockView, new FrameLayout.LayoutParams(-1, -1));
    }

    public void closeLockOverlay() {
        // AppLock.applyRecents runs again once the lock view is gone.
        if (lockView != null && outerRoot != null) outerRoot.removeView(lockView);
        lockView = null;
        AppLock.applyRecents(this);
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Static hooks are cleared only if they are still this instance's, so another live
        // instance keeps its own.
        if (Net.onExpired == expiredHook) Net.onExpired = null;
        if (Net.watch == netWatch) Net.watch = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // الفقاعة لا تغيّر حالة الواجهة الأمامية
        if (!(this instanceof BubbleActivity)) {
            // foreground is volatile, so other threads read the latest value.
            foreground = false;
            ChatHeadService.setHidden(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reinstalls this instance's hooks, since another instance, such as the bubble, may have
        // replaced the static ones meanwhile.
        if (expiredHook != null) Net.onExpired = expiredHook;
        if (netWatch != null) Net.watch = netWatch;
        leavingApp = false; // عودة: ما يأتي بعدها قابل للقفل
        if (!(this instanceof BubbleActivity)) {
            foreground = true;
            ChatHeadService.setHidden(true); // التطبيق أمام المستخدم — لا فقاعة فوقه
        }
        // A shown home screen refreshes on each return while signed in.
        if (home != null && Me.in()) home.refresh();
        askOverlayOnce();
    }

    /** Asks once, signed in and unlocked after the splash, for the overlay that chat heads need. */
    private void askOverlayOnce() {
        // Asks only when signed in, unlocked, past the splash, not in the bubble, and when chat
        // heads cannot show yet.
        if (!Me.in() || lockView != null || root == null || root.getChildCount() == 0
                || this instanceof BubbleActivity || ChatHeadService.canShow(this)) return;
        SharedPreferences p = getSharedPreferences("zchat_ui", MODE_PRIVATE);
        if (p.getBoolean("overlay_asked", false)) return;
        // The flag is saved before the dialog shows, so the question is asked at most once,
        // whatever the user chooses.
        p.edit().putBoolean("overlay_asked", true).apply();
        new android.app.AlertDialog.Builder(this).setTitle(R.string.overlay_title).setMessage(R.string.overlay_msg)
                .setPositiveButton(R.string.overlay_allow, new PermissionClickListener(this))
                .setNegativeButton(R.string.overlay_later, null).show();
    }
}
