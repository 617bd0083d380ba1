/*
 * Starts one StoreServer on first use with fixed admin credentials and a temporary upload
 * directory, and publishes its address in the store.base system property. Client plays another
 * user over HttpURLConnection, and each instance keeps its own session cookie and the status of
 * its latest request. Because of that, calls on one Client depend on their order: signUp chains
 * register, verify and signIn, and signIn needs the cookie that login sets. mailedCode reads the
 * verification code straight from the server's database, so no mail is needed. fresh and png
 * supply unique user data and a small image for uploads and pickers.
 */
package server;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The backend stand-in started once per test run, on a free port, and pointed at by store.base.
 * Tests that need another user create it through the server's own endpoints (Client).
 */
public final class Backend {
    /**
     * These values start the server and are also what admin() logs in with, so they must stay in
     * step.
     */
    public static final String ADMIN_PHONE = "0550000000", ADMIN_PASSWORD = "admin1234", ADMIN_KEY = "admin-key";
    /**
     * The server stays null until the first server() call, which is synchronized so that
     * concurrent first callers start only one.
     */
    private static StoreServer server;
    private static int seq;

    private Backend() {}

    public static synchronized StoreServer server() {
        if (server == null) {
            try {
                // The actual port is read back later through server.port().
                server = StoreServer.start(0, ADMIN_PHONE, ADMIN_PASSWORD, ADMIN_KEY,
                        Files.createTempDirectory("store-uploads").toFile());
            } catch (Exception e) {
                // Wrapping the exception lets callers use server() without a throws clause, and
                // after a failed start server stays null, so the next call tries again.
                throw new RuntimeException(e);
            }
            // The property is set only once, after the server has started.
            System.setProperty("store.base", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    /** The code the server would have e-mailed to this address. */
    public static String mailedCode(String email) {
        // server() is called first so server.db exists, and an unknown e-mail gives a null code.
        synchronized (server().db) {
            Db.User u = server.db.byEmail(email);
            return u == null ? null : u.code;
        }
    }

    /** A fresh phone number, e-mail and name, so tests never share a user. */
    public static synchronized String[] fresh() {
        long n = (System.currentTimeMillis() / 10 + ++seq) % 100_000_000L;
        return new String[]{String.format("07%08d", n), "u" + n + "@mail.dz", "مستخدم " + seq};
    }

    /** Another user's phone, talking to the server directly with its own cookie. */
    public static final class Client {
        public final String phone, email, name, password = "pass1234";
        public long id;
        /**
         * The cookie is empty until the first Set-Cookie arrives, and each Client keeps its own
         * session.
         */
        private String cookie = "";
        /**
         * Holds the HTTP status of the latest call or upload.
         */
        public int code;

        public Client() {
            String[] f = fresh();
            phone = f[0]; email = f[1]; name = f[2];
        }

        /** Registers, confirms the mailed code and signs in. */
        public Client signUp() throws Exception {
            call("POST", "/api/n/register", "name", name, "phone", phone, "email", email, "gender", "ذكر",
                    "password", password, "wilaya", "16 - الجزائر", "baladiya", "الجزائر الوسطى",
                    "service_type", "سباكة", "description", "");
            // The verify token is taken from the database right after registration.
            call("POST", "/api/n/verify", "email", email, "token", mailedCode(email));
            return signIn();
        }

        public Client signIn() throws Exception {
            call("POST", "/login", "phone", phone, "password", password);
            // The id is read with the session cookie that the login call just stored.
            id = call("GET", "/api/n/me").optJSONObject("user").optLong("id");
            return this;
        }

        /** The super admin the server was started with. */
        public static Client admin() throws Exception {
            // The private constructor leaves email and name empty for the admin.
            Client c = new Client(ADMIN_PHONE);
            c.call("POST", "/login", "phone", ADMIN_PHONE, "password", ADMIN_PASSWORD, "admin_key", ADMIN_KEY);
            c.id = c.call("GET", "/api/n/me").optJSONObject("user").optLong("id");
            return c;
        }

        private Client(String phone) { this.phone = phone; email = ""; name = ""; }

        public JSONObject call(String method, String path, String... form) throws Exception {
            // Makes sure the server is started, so server.port() below is safe to call.
            server();
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
            c.setRequestMethod(method);
            if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            // A POST always sends a body, even with no fields, and other methods send one only
            // when fields are given. Fields come as name and value pairs, and an odd trailing
            // element is ignored.
            if (form.length > 0 || method.equals("POST")) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i + 1 < form.length; i += 2)
                    b.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = c.getOutputStream()) { os.write(b.toString().getBytes("UTF-8")); }
            }
            code = c.getResponseCode();
            String sc = c.getHeaderField("Set-Cookie");
            // Only the part before the first ';' is kept, and it replaces the previous cookie.
            if (sc != null) cookie = sc.split(";")[0];
            // Error statuses are read from the error stream, and either body must be a JSON
            // object.
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
        }

        /** A multipart POST: the form fields and one file under fileField. */
        public JSONObject upload(String path, String fileField, File file, String... form) throws Exception {
            // Unlike call, upload never updates the cookie from the response.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Cookie", cookie);
            // The boundary is fixed, so no field value or file may contain "--XyZb".
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZb");
            try (OutputStream os = c.getOutputStream()) {
                for (int i = 0; i + 1 < form.length; i += 2)
                    os.write(("--XyZb\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"\r\n\r\n" + form[i + 1] + "\r\n").getBytes("UTF-8"));
                os.write(("--XyZb\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName()
                        + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
                os.write(Files.readAllBytes(file.toPath()));
                os.write("\r\n--XyZb--\r\n".getBytes("UTF-8"));
            }
            code = c.getResponseCode();
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
        }
    }

    /** A small file for pickers: a PNG image made here. */
    public static File png() throws Exception {
        File f = File.createTempFile("pick", ".png");
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        // Writes a 40×40 image filled with one opaque colour; the quality setting does not matter
        // for PNG.
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        return f;
    }
}
