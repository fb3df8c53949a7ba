/*
 * Registers the handlers that change data; each change goes into the in-memory Store and is lost
 * when the process ends. Bearer tokens are "standin-" plus a random UUID, looked up in
 * Store.tokens. They are not signed JWTs as the simple-jwt-authentication plugin issues, so they
 * carry no claims or expiry time.
 */
package standin;

import static standin.Reads.SQ;
import static standin.Reads.WP;
import static standin.StandInServer.error;
import static standin.StandInServer.json;
import static standin.StandInServer.ok;
import static standin.Store.b;
import static standin.Store.i;
import static standin.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in server: sign-in and every endpoint by which the app changes data; changes stay in the Store and show in later reads. */
final class Writes {
    private static final String JWT = "/wp-json/simple-jwt-authentication/v1";
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private final StandInServer server;
    private final Store store;

    Writes(StandInServer server) {
        this.server = server;
        store = server.store;
        server.on("POST", JWT + "/token", (r, g) -> {
            JsonObject u = store.userByName(String.valueOf(r.p("username")));
            if (u == null) return error(403, "[jwt_auth] invalid_username", "<strong>Błąd:</strong> nieprawidłowa nazwa użytkownika.");
            // Checks the stored password as plain text, where WordPress compares against a stored
            // hash.
            if (!s(u, "password").equals(r.p("password")))
                return error(403, "[jwt_auth] incorrect_password", "<strong>Błąd:</strong> wprowadzone hasło jest nieprawidłowe.");
            return json(auth(u));
        });
        server.on("POST", JWT + "/token/revoke", (r, g) -> {
            server.user(r);
            store.tokens.remove(r.auth.substring(7).trim());
            return json(ok("Token został unieważniony."));
        });
        server.on("POST", JWT + "/register", (r, g) -> register(r));
        server.on("GET", JWT + "/autologin", (r, g) -> {
            Integer id = store.tokens.get(String.valueOf(r.p("jwt")));
            StandInServer.Reply reply = new StandInServer.Reply(302, "text/plain; charset=UTF-8", new byte[0]);
            reply.headers.put("Location", r.p("redirect") == null ? Store.SITE + "/" : r.p("redirect"));
            // The cookie holds the bearer token itself. WordPress's logged-in cookie instead holds
            // the user, an expiry time and an HMAC, and this one is set only when the jwt is a
            // known token.
            if (id != null) reply.headers.put("Set-Cookie", "wordpress_logged_in_standin=" + r.p("jwt") + "; Path=/; HttpOnly");
            return reply;
        });
        server.on("POST", SQ + "/fblogin", (r, g) -> {
            if (isEmpty(r.p("username")) || isEmpty(r.p("user_email")))
                return error(400, "missing_fields", "Podaj nazwę użytkownika i adres e-mail.");
            return json(ok("Wiadomość wysłana."));
        });

        // users
        server.on(null, SQ + "/users/update/(avatar|cover)/(\\d+)", (r, g) -> upload(r, g[0], Integer.parseInt(g[1])));
        server.on(null, SQ + "/users/update/(\\d+)", (r, g) -> update(r, Integer.parseInt(g[0])));
        server.on(null, SQ + "/users/confirm", (r, g) -> {
            JsonObject meta = me(r).getAsJsonObject("meta");
            if (b(meta, "email_confirmed")) return error(400, "already_confirmed", "Adres e-mail jest już potwierdzony.");
            // No mail can be sent here: the address counts as confirmed at once.
            meta.addProperty("email_confirmed", true);
            return json(ok("Adres e-mail został potwierdzony."));
        });
        server.on(null, SQ + "/users/delete", (r, g) -> {
            me(r).addProperty("deleting", true);
            return json(ok("Konto zostanie usunięte."));
        });
        server.on("POST", SQ + "/users/blacklist/(add|remove)", (r, g) -> {
            JsonObject me = me(r);
            int other = r.n("user_id", 0);
            if (!store.users.containsKey(other) || other == i(me, "id")) return error(400, "invalid_user", "Nie można zablokować tego użytkownika.");
            JsonArray list = me.getAsJsonArray("blacklist");
            for (Iterator<JsonElement> it = list.iterator(); it.hasNext(); ) if (it.next().getAsInt() == other) it.remove();
            if (g[0].equals("add")) list.add(other);
            return json(ok(g[0].equals("add") ? "Użytkownik zablokowany." : "Użytkownik odblokowany."));
        });
        server.on("POST", SQ + "/users/hidefavusers", (r, g) -> {
            JsonObject meta = me(r).getAsJsonObject("meta");
            meta.addProperty("hidefavusers", !b(meta, "hidefavusers"));
            JsonObject o = new JsonObject();
            o.add("hidefavusers", meta.get("hidefavusers"));
            return json(o);
        });
        server.on("POST", SQ + "/users/finished-intro", (r, g) -> {
            me(r).addProperty("intro_done", true);
            return json(ok("Wprowadzenie ukończone."));
        });
        server.on("POST", SQ + "/users/notifies/(read|readall)", (r, g) -> {
            int me = server.user(r);
            String id = String.valueOf(r.p("id")), tab = String.valueOf(r.p("type"));
            for (JsonObject n : store.notifications) {
                if (i(n, "user") != me) continue;
                String group = s(n, "group");
                if (g[0].equals("read") ? s(n, "id").equals(id) || (id.equals("likes") && group.equals("likes"))
                        : tab.equals("all") || Store.tab(group).equals(tab))
                    n.addProperty("read", true);
            }
            JsonObject o = new JsonObject();
            o.add("unread_counts", store.unreadCounts(me));
            return json(o);
        });
        server.on("POST", SQ + "/users/(follow|unfollow|fav|unfav)", (r, g) -> {
            JsonObject me = me(r);
            int other = r.n("user_id", 0);
            // A single post's screen sends user_id 0 and the post: its author is meant.
            if (other == 0 && store.posts.containsKey(r.n("post_id", 0))) other = i(store.posts.get(r.n("post_id", 0)), "author");
            if (!store.users.containsKey(other)) return error(400, "invalid_user", "Użytkownik nie istnieje.");
            if (other == i(me, "id")) return error(400, "invalid_user", "Nie możesz obserwować samego siebie.");
            boolean follow = g[0].endsWith("follow");
            if (!toggle(follow ? store.follows : store.favUsers, i(me, "id") + ":" + other, !g[0].startsWith("un")))
                return error(400, "duplicate", "Duplicate entry.");
            if (g[0].equals("follow")) {
                store.notify(other, me, "observe", "obserwuje cię.", 0, 0, 0);
                award(i(me, "id"), "follow");
            }
            JsonObject o = ok("Zapisano.");
            o.addProperty("followers", store.count(store.follows, other));
            return json(o);
        });

        // posts
        server.on("POST", SQ + "/post/(like|unlike|fav|unfav)", (r, g) -> {
            JsonObject me = me(r);
            JsonObject post = store.posts.get(r.n("post_id", 0));
            if (post == null) return error(400, "invalid_post", "Wpis nie istnieje.");
            int id = i(post, "id");
            boolean like = g[0].endsWith("like");
            if (!toggle(like ? store.likes : store.favPosts, i(me, "id") + ":" + id, !g[0].startsWith("un")))
                return error(400, "duplicate", "Duplicate entry.");
            if (g[0].equals("like"))
                store.notify(i(post, "author"), me, "likes", "polubił(a) twój wpis <span class='desc'>" + s(post, "title") + "</span>", id, 0, 0);
            JsonObject o = ok("Zapisano.");
            o.addProperty("likes", store.count(store.likes, id));
            return json(o);
        });
        server.on("POST", SQ + "/post/delete", (r, g) -> {
            int me;
            try {
                me = server.user(r);
            } catch (StandInServer.Fail f) {
                return error(401, "jwt_auth_invalid_token", "Token jest nieprawidłowy lub wygasł.");
            }
            JsonObject post = store.posts.get(r.n("post_id", 0));
            if (post == null || i(post, "author") != me) return error(403, "rest_cannot_delete", "Nie możesz usunąć tego quizu.");
            store.posts.remove(i(post, "id"));
            store.comments.values().removeIf(c -> i(c, "post") == i(post, "id"));
            return json(ok("Quiz usunięty."));
        });
        server.on("POST", SQ + "/solved/add", (r, g) -> {
            int me = server.user(r);
            award(me, "solved");
            return json(ok("Zapisano."));
        });
        server.on("POST", SQ + "/history/add", (r, g) -> {
            JsonObject me = me(r);
            if (b(me.getAsJsonObject("meta"), "history_disabled")) return json(ok("Historia jest wyłączona."));
            Map<Integer, Long> seen = store.history.computeIfAbsent(i(me, "id"), k -> new LinkedHashMap<>());
            seen.remove(r.n("post_id", 0));
            seen.put(r.n("post_id", 0), store.now());
            return json(ok("Zapisano."));
        });
        server.on("POST", SQ + "/history/clear", (r, g) -> {
            store.history.remove(server.user(r));
            return json(ok("Historia wyczyszczona."));
        });
        server.on("POST", SQ + "/history/switch", (r, g) -> {
            me(r).getAsJsonObject("meta").addProperty("history_disabled", "1".equals(r.p("disabled")));
            return json(ok("Zapisano."));
        });
        server.on("POST", SQ + "/event/carrot", (r, g) -> {
            int me = server.user(r);
            award(me, "carrot");
            return json(ok("Marchewka znaleziona!"));
        });

        // comments
        server.on("POST", WP + "/comments", (r, g) -> addComment(r));
        server.on("POST", SQ + "/comments/edit", (r, g) -> {
            int me = server.user(r);
            JsonObject c = store.comments.get(r.n("id", 0));
            if (c == null) return error(404, "rest_comment_invalid_id", "Nieprawidłowy identyfikator komentarza.");
            if (i(c, "author") != me) return error(403, "rest_cannot_edit", "Nie możesz edytować tego komentarza.");
            String content = content(r);
            if (content.isEmpty()) return error(400, "rest_comment_content_invalid", "Treść komentarza jest pusta.");
            c.addProperty("content", content);
            return json(store.comment(c, me));
        });
        server.on("POST", SQ + "/comments/remove", (r, g) -> {
            if (r.auth == null) {
                // Without a token this is a report ("Zgłoś") of a comment or of a post.
                return json(ok("Zgłoszenie zostało wysłane."));
            }
            int me = server.user(r);
            JsonObject c = store.comments.get(r.n("comment_ID", 0));
            if (c == null) return error(404, "rest_comment_invalid_id", "Nieprawidłowy identyfikator komentarza.");
            if (i(c, "author") != me && i(store.posts.get(i(c, "post")), "author") != me)
                return error(400, "rest_cannot_delete", "Nie możesz usunąć tego komentarza.");
            boolean hasReplies = store.comments.values().stream().anyMatch(x -> i(x, "parent") == i(c, "id"));
            if (hasReplies) c.addProperty("content", "<cite class=\"comment-deleted\">[Komentarz usunięty przez użytkownika]</cite>");
            else store.comments.remove(i(c, "id"));
            return json(ok("Komentarz usunięty."));
        });
        server.on("POST", SQ + "/comment/(like|unlike)", (r, g) -> {
            JsonObject me = me(r);
            JsonObject c = store.comments.get(r.n("comment_id", 0));
            if (c == null) return error(400, "invalid_comment", "Komentarz nie istnieje.");
            if (!toggle(store.commentLikes, i(me, "id") + ":" + i(c, "id"), g[0].equals("like")))
                return error(400, "duplicate", "Duplicate entry.");
            if (g[0].equals("like"))
                store.notify(i(c, "author"), me, "likes", "polubił(a) twój <span class='desc'>komentarz</span>", i(c, "post"), i(c, "id"), i(c, "parent"));
            JsonObject o = ok("Zapisano.");
            o.addProperty("karma", store.count(store.commentLikes, i(c, "id")));
            return json(o);
        });
    }

    private JsonObject me(StandInServer.Req r) {
        return store.users.get(server.user(r));
    }

    private static boolean isEmpty(String v) {
        return v == null || v.trim().isEmpty();
    }

    /** Adds or removes a relation; false when it already was as asked. */
    private static boolean toggle(Set<String> relation, String key, boolean add) {
        return add ? relation.add(key) : relation.remove(key);
    }

    /** Gives the user every achievement of this event not earned yet, each with its notification. */
    private void award(int userId, String event) {
        for (JsonObject a : store.achives) {
            if (!s(a, "event").equals(event) || !store.earned.add(userId + ":" + a.get("id"))) continue;
            store.notify(userId, null, "achives", "Zdobyłeś osiągnięcie <span class='desc'>" + s(a, "title") + "</span>", 0, 0, 0)
                    .add("thumbnail", a.get("image"));
        }
    }

    /** AuthResponse of a successful sign-in: a new token for later Bearer calls. */
    private JsonObject auth(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("token", store.newToken(i(u, "id")));
        o.add("user_email", u.get("email"));
        o.add("user_nicename", u.get("username"));
        o.add("user_display_name", u.get("name"));
        return o;
    }

    private StandInServer.Reply register(StandInServer.Req r) {
        String login = r.p("user_login"), email = r.p("user_email"), pass = r.p("pass1");
        if (isEmpty(login)) return error(400, "empty_username", "<strong>Błąd:</strong> proszę podać nazwę użytkownika.");
        if (store.userByName(login) != null)
            return error(400, "existing_user_login", "<strong>Błąd:</strong> ta nazwa użytkownika jest już zajęta. Proszę wybrać inną.");
        if (isEmpty(email) || !email.matches(EMAIL)) return error(400, "invalid_email", "<strong>Błąd:</strong> adres e-mail jest nieprawidłowy.");
        if (store.userByName(email) != null)
            return error(400, "existing_user_email", "<strong>Błąd:</strong> ten adres e-mail jest już zarejestrowany. Proszę wybrać inny.");
        if (isEmpty(pass) || !pass.equals(r.p("pass2"))) return error(400, "password_mismatch", "<strong>Błąd:</strong> hasła nie są takie same.");
        JsonObject u = new JsonObject();
        int id = store.newId();
        u.addProperty("id", id);
        u.addProperty("username", login);
        // Keeps the password as given, not hashed as WordPress stores it.
        u.addProperty("password", pass);
        u.addProperty("name", login);
        u.addProperty("email", email);
        for (String k : new String[]{"first_name", "url", "description", "city"}) u.addProperty(k, "");
        u.addProperty("supers", 0);
        u.addProperty("wiadomosci", 0);
        u.add("meta", Store.meta(null));
        u.add("blacklist", new JsonArray());
        store.users.put(id, u);
        return json(auth(u));
    }

    /** users/update/<id>: the settings form; a changed login, e-mail or password must pass the site's checks first. */
    private StandInServer.Reply update(StandInServer.Req r, int id) {
        JsonObject u = me(r), meta = u.getAsJsonObject("meta");
        if (i(u, "id") != id) return error(403, "rest_forbidden", "Nie możesz edytować tego profilu.");
        String login = r.p("user_login"), email = r.p("email");
        boolean newLogin = !isEmpty(login) && !login.equals(s(u, "username"));
        if (newLogin && store.userByName(login) != null) return error(400, "existing_user_login", "Ta nazwa użytkownika jest już zajęta.");
        if (newLogin && i(meta, "next_change_user_login") > store.now())
            return error(400, "login_change_locked", "Nazwę użytkownika można zmienić raz na 30 dni.");
        if (!isEmpty(email) && !email.equalsIgnoreCase(s(u, "email"))) {
            if (!email.matches(EMAIL)) return error(400, "invalid_email", "Adres e-mail jest nieprawidłowy.");
            if (!email.equals(r.p("email2"))) return error(400, "email_mismatch", "Adresy e-mail nie są takie same.");
            if (!s(u, "password").equals(r.p("email_pass"))) return error(400, "incorrect_password", "Hasło jest nieprawidłowe.");
            if (store.userByName(email) != null) return error(400, "existing_user_email", "Ten adres e-mail jest już zarejestrowany.");
            u.addProperty("email", email);
            meta.addProperty("email_confirmed", false);
        }
        if (r.p("oldpass") != null) {
            if (!s(u, "password").equals(r.p("oldpass"))) return error(400, "incorrect_password", "Obecne hasło jest nieprawidłowe.");
            if (isEmpty(r.p("pass1")) || !r.p("pass1").equals(r.p("pass2"))) return error(400, "password_mismatch", "Nowe hasła nie są takie same.");
            u.addProperty("password", r.p("pass1"));
        }
        if (newLogin) {
            u.addProperty("username", login);
            u.addProperty("name", r.p("nickname") == null ? login : r.p("nickname"));
            meta.addProperty("changed_user_login", true);
            meta.addProperty("next_change_user_login", store.now() + 30 * 86400L);
        }
        for (String k : new String[]{"first_name", "description", "url", "city"}) if (r.p(k) != null) u.addProperty(k, r.p(k));
        for (String k : meta.keySet().toArray(new String[0]))
            if (k.startsWith("disabled_") && r.p(k) != null) meta.addProperty(k, Boolean.parseBoolean(r.p(k)));
        return json(store.user(u, i(u, "id"), true));
    }

    /** Avatar / cover upload: answers {success, link, msg}, as the settings screen reads it, on every outcome. */
    private StandInServer.Reply upload(StandInServer.Req r, String kind, int id) {
        JsonObject u;
        try {
            u = me(r);
        } catch (StandInServer.Fail f) {
            return uploaded(f.reply.status, null, "Zaloguj się ponownie.");
        }
        if (i(u, "id") != id) return uploaded(403, null, "Nie możesz zmienić cudzego profilu.");
        byte[] file = r.files.get(kind.equals("avatar") ? "avatar" : "user_background");
        if (file == null || file.length == 0) return uploaded(400, null, "Nie wybrano pliku.");
        String link = save(file, kind + "-" + id);
        if (kind.equals("avatar")) u.addProperty("avatar", link);
        else u.getAsJsonObject("meta").addProperty("user_background", link);
        return uploaded(200, link, "");
    }

    private static StandInServer.Reply uploaded(int status, String link, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", link != null);
        o.addProperty("link", link);
        o.addProperty("msg", msg);
        return json(status, o);
    }

    private String save(byte[] file, String name) {
        // The path always ends in ".jpg", whatever format the uploaded bytes are in.
        String path = "/wp-content/uploads/standin/" + name + "-" + store.newId() + ".jpg";
        store.uploads.put(path, file);
        return Store.SITE + path;
    }

    /** Comment HTML as the site stores it: the text in a paragraph, then the image (sent URL or uploaded filedata), if any. */
    private String content(StandInServer.Req r) {
        String text = r.p("content") == null ? "" : r.p("content").trim();
        StringBuilder html = new StringBuilder();
        if (!text.isEmpty() && !text.equals("</br>"))
            html.append("<p>").append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br />\n")).append("</p>");
        String image = r.files.containsKey("filedata") ? save(r.files.get("filedata"), "comment") : r.p("image");
        if (!isEmpty(image))
            html.append("<div class=\"comment-img").append(r.n("image-height", 0) > 600 ? " too-height" : "")
                    .append("\"><img src=\"").append(image).append("\"></div>");
        return html.toString();
    }

    /** wp/v2/comments POST: a comment, a reply (parent) or a wall entry; the app's placeholder wall id means page_author_id's wall, made on first use. */
    private StandInServer.Reply addComment(StandInServer.Req r) {
        JsonObject me = me(r);
        int postId = r.n("post", 0), parent = r.n("parent", 0);
        if (postId == Store.DEFAULT_WALL) {
            JsonObject owner = store.users.get(r.n("page_author_id", i(me, "id")));
            if (owner == null) return error(403, "rest_comment_invalid_post_id", "Nieprawidłowy identyfikator wpisu.");
            postId = i(owner.getAsJsonObject("meta"), "wpisy_id");
            if (postId == 0) {
                JsonObject wall = new JsonObject();
                postId = store.newId();
                wall.addProperty("id", postId);
                wall.addProperty("type", "wall");
                wall.add("author", owner.get("id"));
                wall.addProperty("slug", "wpisy-" + s(owner, "username"));
                wall.addProperty("title", "Wpisy: " + s(owner, "name"));
                wall.addProperty("time", store.now());
                store.posts.put(postId, wall);
                owner.getAsJsonObject("meta").addProperty("wpisy_id", postId);
            }
        }
        JsonObject post = store.posts.get(postId);
        if (post == null) return error(403, "rest_comment_invalid_post_id", "Nieprawidłowy identyfikator wpisu.");
        if (b(post, "comments_closed")) return error(403, "rest_comment_closed", "Komentarze do tego wpisu są wyłączone.");
        JsonObject parentComment = store.comments.get(parent);
        if (parent != 0 && (parentComment == null || i(parentComment, "post") != postId))
            return error(400, "rest_comment_invalid_parent", "Nieprawidłowy identyfikator komentarza nadrzędnego.");
        String content = content(r);
        if (content.isEmpty()) return error(400, "rest_comment_content_invalid", "Treść komentarza jest pusta.");
        JsonObject c = new JsonObject();
        int id = store.newId();
        c.addProperty("id", id);
        c.addProperty("post", postId);
        c.addProperty("parent", parent);
        c.add("author", me.get("id"));
        c.addProperty("time", store.now());
        c.addProperty("content", content);
        store.comments.put(id, c);
        String group = store.type(post).equals("wall") ? "wpisy" : "comment";
        if (parentComment != null)
            store.notify(i(parentComment, "author"), me, group, "odpowiedział(a) na twój <span class='desc'>komentarz</span>", postId, id, parent);
        else
            store.notify(i(post, "author"), me, group, "dodał(a) " + (group.equals("wpisy") ? "wpis" : "komentarz") + " <span class='desc'>"
                    + s(post, "title") + "</span>", postId, id, 0);
        return json(201, store.comment(c, i(me, "id")));
    }
}
