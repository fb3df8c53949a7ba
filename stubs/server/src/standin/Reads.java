/*
 * Registers, in its constructor, the GET handlers for posts, comments, users, notifications, the
 * old JSON feed, static files and polls. Each handler builds its JSON or text reply from the
 * shared Store and the request's parameters, with the private helpers below selecting, ordering
 * and paging the items.
 */
package standin;

import static standin.StandInServer.error;
import static standin.StandInServer.json;
import static standin.StandInServer.page;
import static standin.StandInServer.pick;
import static standin.StandInServer.text;
import static standin.Store.i;
import static standin.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/** Stand-in server: the read endpoints the app calls, each answer computed from the Store and the request. */
final class Reads {
    static final String WP = "/wp-json/wp/v2", SQ = "/wp-json/sq/v1";
    /** poczekalnia/popularne/<type>: the category of each quiz type; "quizy" are posts in none of them. */
    private static final String[][] TYPE_CATEGORIES = {{"glosowania", "48"}, {"testy", "42285"}, {"testy-na-czas", "146186"},
            {"przetrwanie", "117816"}, {"zgadywanki", "32430"}, {"zdrapki", "177820"}, {"litery", "210057"}, {"opowiadania", "32429"}};
    private static final int WAITING_ROOM = 3, STORIES = 32429, FACE_QUIZ = 5959;

    private final StandInServer server;
    private final Store store;

    Reads(StandInServer server) {
        this.server = server;
        store = server.store;
        server.on("GET", WP + "/posts", (r, g) -> postPage(r, filter(r, server.viewer(r)), 10));
        server.on("GET", WP + "/posts/(\\d+)", (r, g) -> post(r, Integer.parseInt(g[0])));
        server.on("GET", WP + "/comments", (r, g) -> comments(r));
        server.on("GET", WP + "/comments/(\\d+)", (r, g) -> {
            Integer viewer = server.viewer(r);
            JsonObject c = store.comments.get(Integer.parseInt(g[0]));
            if (c == null) return error(404, "rest_comment_invalid_id", "Nieprawidłowy identyfikator komentarza.");
            return json(pick(store.comment(c, viewer), r));
        });
        server.on(null, WP + "/users/me", (r, g) -> {
            int me = server.user(r);
            return json(store.user(store.users.get(me), me, true));
        });

        server.on("GET", SQ + "/getparts/(\\d+)", (r, g) -> {
            JsonObject p = store.posts.get(Integer.parseInt(g[0]));
            if (p == null) return error(404, "rest_post_invalid_id", "Nieprawidłowy identyfikator wpisu.");
            JsonArray out = new JsonArray();
            for (int id : store.parts(p)) if (published(store.posts.get(id))) out.add(store.similar(store.posts.get(id)));
            return json(out);
        });
        server.on("GET", SQ + "/post/get_more", (r, g) -> getMore(r));
        server.on("GET", SQ + "/post/slug/([^/]+)", (r, g) -> {
            for (JsonObject p : store.posts.values()) if (published(p) && s(p, "slug").equals(g[0])) return text(200, p.get("id").getAsString());
            return text(200, "0");
        });
        server.on("GET", SQ + "/users/slug/([^/]+)", (r, g) -> {
            for (JsonObject u : store.users.values()) if (s(u, "username").equalsIgnoreCase(g[0])) return text(200, u.get("id").getAsString());
            return text(200, "0");
        });
        server.on("GET", SQ + "/popularne/(\\d+)", (r, g) -> {
            long since = store.now() - 86400L * Long.parseLong(g[0]);
            return popular(r, p -> !store.inCategory(p, WAITING_ROOM) && p.get("time").getAsLong() >= since);
        });
        server.on("GET", SQ + "/popularne-opowiadania", (r, g) -> popular(r, p -> store.inCategory(p, STORIES) && !store.inCategory(p, WAITING_ROOM)));
        server.on("GET", SQ + "/nowe-czesci", (r, g) -> {
            List<JsonObject> parts = published(p -> store.inCategory(p, STORIES) && i(p, "parent") != 0);
            parts.sort(newest());
            return postPage(r, parts, 20);
        });
        server.on("GET", SQ + "/poczekalnia/popularne/([a-z-]+)", (r, g) -> popular(r, p -> store.inCategory(p, WAITING_ROOM) && ofType(p, g[0])));
        server.on("GET", SQ + "/dlaciebie", (r, g) -> {
            List<JsonObject> list = filter(r, server.viewer(r));
            list.sort(popularity());
            return postPage(r, list, 20);
        });
        server.on("GET", SQ + "/polecane", (r, g) -> {
            List<JsonObject> list = published(p -> !store.inCategory(p, WAITING_ROOM));
            list.sort(popularity());
            JsonArray out = new JsonArray();
            for (JsonObject p : list.subList(0, Math.min(5, list.size()))) out.add(store.similar(p));
            return json(out);
        });
        server.on("GET", SQ + "/random", (r, g) -> {
            List<JsonObject> list = published(p -> !store.inCategory(p, WAITING_ROOM));
            return text(200, list.get(new Random().nextInt(list.size())).get("id").getAsString());
        });
        server.on("GET", SQ + "/blog", (r, g) -> {
            Integer viewer = server.viewer(r);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : store.posts.values()) if (store.type(p).equals("blog")) list.add(p);
            list.sort(newest());
            return page(list, r.n("page", 1), perPage(r, 10), p -> store.blogEntry(p, viewer));
        });
        server.on("GET", SQ + "/ranking", (r, g) -> page(store.ranking(), r.n("page", 1), 50, store::favUser));
        server.on("GET", SQ + "/achives", (r, g) -> achives(server.viewer(r), false));
        server.on("GET", SQ + "/users/(\\d+)/achives", (r, g) -> achives(Integer.parseInt(g[0]), true));
        server.on("GET", SQ + "/users/(\\d+)/fav_users", (r, g) -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject u : store.users.values()) if (store.favUsers.contains(g[0] + ":" + u.get("id"))) list.add(u);
            return page(list, r.n("page", 1), perPage(r, 20), store::favUser);
        });
        server.on("GET", SQ + "/users/(\\d+)/fav_posts", (r, g) -> {
            server.viewer(r);
            return postPage(r, published(p -> store.favPosts.contains(g[0] + ":" + p.get("id"))), 20);
        });
        server.on("GET", SQ + "/users/search", (r, g) -> {
            String q = String.valueOf(r.p("usearch")).toLowerCase(Locale.ROOT);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject u : store.users.values())
                if (s(u, "name").toLowerCase(Locale.ROOT).contains(q) || s(u, "username").toLowerCase(Locale.ROOT).contains(q)) list.add(u);
            return page(list, r.n("page", 1), perPage(r, 20), store::favUser);
        });
        server.on("GET", SQ + "/users/(\\d+)/(followers|follows)", (r, g) -> {
            int id = Integer.parseInt(g[0]);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject u : store.users.values()) {
                int other = i(u, "id");
                if (store.follows.contains(g[1].equals("followers") ? other + ":" + id : id + ":" + other)) list.add(u);
            }
            return page(list, r.n("page", 1), perPage(r, 20), store::favUser);
        });
        server.on("GET", SQ + "/users/notifies/([a-z]+)", (r, g) -> notifies(server.user(r), g[0], r.n("page", 1)));
        server.on("GET", SQ + "/users/drafts", (r, g) -> {
            int author = r.p("author") != null ? r.n("author", 0) : server.user(r);
            List<JsonObject> drafts = new ArrayList<>();
            for (JsonObject p : store.posts.values())
                if (store.type(p).equals("post") && store.status(p).equals("draft") && i(p, "author") == author) drafts.add(p);
            drafts.sort(newest());
            return postPage(r, drafts, 20);
        });
        server.on("GET", SQ + "/users/get_quiz_flags", (r, g) -> {
            int me = server.user(r), post = r.n("post_id", 0);
            JsonObject o = new JsonObject();
            o.addProperty("liked", store.likes.contains(me + ":" + post));
            o.addProperty("faved", store.favPosts.contains(me + ":" + post));
            o.addProperty("following", store.follows.contains(me + ":" + r.n("author_id", 0)));
            o.addProperty("like_count", store.count(store.likes, post));
            o.addProperty("comment_count", store.commentCount(post));
            return json(o);
        });
        server.on("GET", SQ + "/users/(\\d+)", (r, g) -> {
            Integer viewer = server.viewer(r);
            JsonObject u = store.users.get(Integer.parseInt(g[0]));
            if (u == null) return error(404, "rest_user_invalid_id", "Użytkownik nie istnieje.");
            return json(store.user(u, viewer, u.get("id").getAsInt() == (viewer == null ? 0 : viewer)));
        });
        server.on("GET", SQ + "/history/get", (r, g) -> {
            Map<Integer, Long> seen = store.history.computeIfAbsent(server.user(r), k -> new LinkedHashMap<>());
            List<JsonObject> list = new ArrayList<>();
            for (int id : seen.keySet()) if (published(store.posts.get(id))) list.add(store.posts.get(id));
            list.sort(Comparator.comparing((JsonObject p) -> seen.get(i(p, "id"))).reversed());
            return page(list, r.n("page", 1), 20, p -> {
                JsonObject o = store.post2(p);
                o.addProperty("seen_at", seen.get(i(p, "id")));
                return pick(o, r);
            });
        });
        server.on("GET", SQ + "/reminder", (r, g) -> {
            Set<Integer> tagIds = ints(r.p("tags")), seen = ints(r.p("history"));
            boolean stories = r.n("includeStories", 0) > 0;
            for (JsonObject p : popularFirst(p -> !store.inCategory(p, WAITING_ROOM) && tagIds != null && !Collections.disjoint(tagIds, ids(p, "tags"))
                    && (seen == null || !seen.contains(i(p, "id"))) && (stories || !store.inCategory(p, STORIES))))
                return text(200, p.get("id").getAsString());
            return text(200, "0");
        });

        server.on("GET", "/api/get_recent_posts", (r, g) -> {
            String type = r.p("post_type") == null ? "post" : r.p("post_type");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : store.posts.values()) if (store.type(p).equals(type) && store.status(p).equals("publish")) list.add(p);
            list.sort(newest());
            return oldApi(r, list);
        });
        server.on("GET", "/api/get_posts", (r, g) -> {
            Set<Integer> in = new LinkedHashSet<>(), out = new LinkedHashSet<>();
            for (String c : String.valueOf(r.p("cat")).split(","))
                if (c.matches("-?\\d+")) (c.startsWith("-") ? out : in).add(Math.abs(Integer.parseInt(c)));
            List<JsonObject> list = published(p -> (in.isEmpty() || !Collections.disjoint(in, ids(p, "categories")))
                    && Collections.disjoint(out, ids(p, "categories")));
            list.sort(newest());
            return oldApi(r, list);
        });
        server.on("GET", "/api/get_popular", (r, g) -> oldApi(r, popularFirst(p -> !store.inCategory(p, WAITING_ROOM))));

        server.on("GET", "/(appver|kalambury-inter|adweb|show_baner)\\.json", (r, g) -> {
            JsonElement f = store.files.get(g[0] + ".json");
            return f.isJsonPrimitive() ? text(200, f.getAsString()) : json(f);
        });
        server.on("GET", "/wp-content/uploads/.+", (r, g) -> {
            byte[] file = store.uploads.get(r.path);
            if (file != null) return new StandInServer.Reply(200, "image/jpeg", file);
            return store.named(r.path) ? new StandInServer.Reply(200, "image/png", store.png) : text(404, "");
        });
        server.on(null, "/wp-content/poll-handler.php", (r, g) -> poll(r));
        server.on("GET", "/facequizv2\\.js", (r, g) -> faceQuiz(r.n("id", 0)));
    }

    // ---- posts

    private boolean published(JsonObject p) {
        return p != null && store.type(p).equals("post") && store.status(p).equals("publish");
    }

    private List<JsonObject> published(Predicate<JsonObject> test) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.posts.values()) if (published(p) && test.test(p)) list.add(p);
        return list;
    }

    private List<JsonObject> popularFirst(Predicate<JsonObject> test) {
        List<JsonObject> list = published(test);
        list.sort(popularity());
        return list;
    }

    private Comparator<JsonObject> newest() {
        return Comparator.comparing((JsonObject p) -> p.get("time").getAsLong()).reversed();
    }

    /** Most liked first, then most commented, then newest. */
    private Comparator<JsonObject> popularity() {
        return Comparator.comparing((JsonObject p) -> store.count(store.likes, i(p, "id")))
                .thenComparing(p -> store.commentCount(i(p, "id"))).thenComparing(p -> p.get("time").getAsLong()).reversed();
    }

    private boolean ofType(JsonObject p, String type) {
        if (type.equals("all")) return true;
        boolean typed = false;
        for (String[] tc : TYPE_CATEGORIES) {
            if (tc[0].equals(type)) return store.inCategory(p, Integer.parseInt(tc[1]));
            typed |= store.inCategory(p, Integer.parseInt(tc[1]));
        }
        return type.equals("quizy") && !typed;
    }

    private static int perPage(StandInServer.Req r, int otherwise) {
        // A per_page outside 1 to 100 is clamped here, so per_page=500 gives 100 and 0 gives 1.
        // The WordPress REST API rejects such a value with a 400 error instead.
        return Math.max(1, Math.min(100, r.n("per_page", otherwise)));
    }

    /** A page of Post2 (nopaging=true: all of them in one), fields chosen by items=. */
    private StandInServer.Reply postPage(StandInServer.Req r, List<JsonObject> list, int perPage) {
        boolean all = "true".equals(r.p("nopaging"));
        return page(list, all ? 1 : r.n("page", 1), all ? Math.max(1, list.size()) : perPage(r, perPage), p -> pick(store.post2(p), r));
    }

    private StandInServer.Reply popular(StandInServer.Req r, Predicate<JsonObject> test) {
        return postPage(r, popularFirst(test), 20);
    }

    /** wp/v2/posts: published posts (and the token user's own drafts when status asks for them), filtered and ordered as WordPress does. */
    private List<JsonObject> filter(StandInServer.Req r, Integer viewer) {
        Set<Integer> cats = ints(r.p("categories")), catsOut = ints(r.p("categories_exclude")), catsAll = ints(r.p("category__and")),
                tagIds = ints(r.p("tags")), tagsOut = ints(r.p("tags_exclude")), include = ints(r.p("include")),
                exclude = ints(r.p("exclude")), authors = ints(r.p("author")), parents = ints(r.p("parent"));
        List<String> statuses = List.of((r.p("status") == null ? "publish" : r.p("status")).split(","));
        String before = r.p("before"), search = r.p("search") == null ? null : r.p("search").toLowerCase(Locale.ROOT);
        boolean waitingRoom = "true".equals(r.p("poczekalnia"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.posts.values()) {
            String status = store.status(p);
            Set<Integer> pc = ids(p, "categories"), pt = ids(p, "tags");
            if (!store.type(p).equals("post") || !statuses.contains(status)
                    || (!status.equals("publish") && (viewer == null || i(p, "author") != viewer))
                    || (cats != null && Collections.disjoint(cats, pc)) || (catsOut != null && !Collections.disjoint(catsOut, pc))
                    || (catsAll != null && !pc.containsAll(catsAll))
                    || (tagIds != null && Collections.disjoint(tagIds, pt)) || (tagsOut != null && !Collections.disjoint(tagsOut, pt))
                    || (include != null && !include.contains(i(p, "id"))) || (exclude != null && exclude.contains(i(p, "id")))
                    || (authors != null && !authors.contains(i(p, "author"))) || (parents != null && !parents.contains(i(p, "parent")))
                    || (before != null && Store.date(p.get("time").getAsLong()).compareTo(before) >= 0)
                    || (search != null && (relevance(p, search) == 0 || waitingRoom != store.inCategory(p, WAITING_ROOM))))
                continue;
            list.add(p);
        }
        String orderby = String.valueOf(r.p("orderby"));
        if (orderby.equals("include") && include != null) {
            List<Integer> order = new ArrayList<>(include);
            list.sort(Comparator.comparing(p -> order.indexOf(i(p, "id"))));
        } else if (orderby.equals("relevance") && search != null) {
            list.sort(Comparator.comparing((JsonObject p) -> relevance(p, search)).thenComparing(p -> p.get("time").getAsLong()).reversed());
        } else {
            Comparator<JsonObject> c = orderby.equals("title") ? Comparator.comparing(p -> s(p, "title"))
                    : orderby.equals("id") ? Comparator.comparing(p -> i(p, "id")) : Comparator.comparing(p -> p.get("time").getAsLong());
            list.sort("asc".equals(r.p("order")) ? c : c.reversed());
        }
        return list;
    }

    /**
     * Matches the whole lowercased query as one substring of the title or excerpt only. WordPress
     * search splits the query into words and also searches post content.
     */
    private static int relevance(JsonObject p, String q) {
        return (s(p, "title").toLowerCase(Locale.ROOT).contains(q) ? 2 : 0) + (s(p, "excerpt").toLowerCase(Locale.ROOT).contains(q) ? 1 : 0);
    }

    /** A comma list of ids; null when absent or empty (no filter). */
    static Set<Integer> ints(String csv) {
        if (csv == null) return null;
        Set<Integer> out = new LinkedHashSet<>();
        for (String v : csv.split(",")) if (v.trim().matches("\\d+")) out.add(Integer.parseInt(v.trim()));
        return out.isEmpty() ? null : out;
    }

    static Set<Integer> ids(JsonObject p, String key) {
        Set<Integer> out = new LinkedHashSet<>();
        if (p.has(key)) for (JsonElement e : p.getAsJsonArray(key)) out.add(e.getAsInt());
        return out;
    }

    private StandInServer.Reply post(StandInServer.Req r, int id) {
        Integer viewer = server.viewer(r);
        JsonObject p = store.posts.get(id);
        if (p == null || !store.type(p).equals("post")) return error(404, "rest_post_invalid_id", "Nieprawidłowy identyfikator wpisu.");
        if (!store.status(p).equals("publish") && (viewer == null || viewer != i(p, "author")))
            return error(401, "rest_forbidden", "Nie masz uprawnień, by zobaczyć ten wpis.");
        return json(pick(store.post2(p), r));
    }

    /** similar: other posts sharing a tag or category, most popular first; authors: the author's other posts, newest first. */
    private StandInServer.Reply getMore(StandInServer.Req r) {
        JsonObject post = store.posts.get(r.n("post_id", 0));
        if (post == null) return error(404, "rest_post_invalid_id", "Nieprawidłowy identyfikator wpisu.");
        int id = i(post, "id"), author = r.n("author", i(post, "author"));
        JsonArray similar = new JsonArray(), authors = new JsonArray();
        for (JsonObject p : popularFirst(p -> i(p, "id") != id && !store.inCategory(p, WAITING_ROOM)
                && (!Collections.disjoint(ids(p, "tags"), ids(post, "tags")) || !Collections.disjoint(ids(p, "categories"), ids(post, "categories")))))
            if (similar.size() < 6) similar.add(store.similar(p));
        List<JsonObject> own = published(p -> i(p, "id") != id && i(p, "author") == author);
        own.sort(newest());
        for (JsonObject p : own.subList(0, Math.min(6, own.size()))) authors.add(store.similar(p));
        JsonObject o = new JsonObject();
        o.add("similar", similar);
        o.add("authors", authors);
        return json(o);
    }

    /**
     * facequizv2.js?id=<post>: the script of a face quiz (category 5959), made from the post's results. Its login
     * button asks the app for a login with facequizResult as the callback, which shows one of the results, picked at
     * random, in the page's result block (showResult of assets/script.js).
     */
    private StandInServer.Reply faceQuiz(int id) {
        JsonObject p = store.posts.get(id);
        JsonElement list = published(p) && store.inCategory(p, FACE_QUIZ) ? p.getAsJsonObject("quiz").get("results") : null;
        if (list == null || list.getAsJsonArray().isEmpty()) return text(404, "// Nie ma takiego quizu.");
        JsonArray results = new JsonArray();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"title", "description", "image"}) o.addProperty(k, s(e.getAsJsonObject(), k));
            results.add(o);
        }
        String js = "// Face quiz " + id + ": after a login through the app, one of its results.\n"
                + "var facequizResults = " + results + ";\n"
                + "function facequizResult() {\n"
                + "    var r = facequizResults[Math.floor(Math.random() * facequizResults.length)];\n"
                + "    document.getElementById('facequiz').hidden = true;\n"
                + "    showResult(r.title, (r.image ? '<p><img src=\"' + r.image + '\"></p>' : '') + r.description);\n"
                + "}\n"
                + "document.querySelector('#facequiz .login').addEventListener('click', function () {\n"
                + "    Android.loginFB(false, 'facequizResult');\n"
                + "});\n";
        return new StandInServer.Reply(200, "application/javascript; charset=UTF-8", js.getBytes(StandardCharsets.UTF_8));
    }

    // ---- comments, achievements, notifications

    private StandInServer.Reply comments(StandInServer.Req r) {
        Integer viewer = server.viewer(r);
        Set<Integer> postIds = ints(r.p("post")), parents = ints(r.p("parent")), authors = ints(r.p("author"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : store.comments.values())
            if ((postIds == null || postIds.contains(i(c, "post"))) && (parents == null || parents.contains(i(c, "parent")))
                    && (authors == null || authors.contains(i(c, "author"))))
                list.add(c);
        Comparator<JsonObject> byDate = Comparator.comparing(c -> c.get("time").getAsLong());
        list.sort("asc".equals(r.p("order")) ? byDate : byDate.reversed());
        return page(list, r.n("page", 1), perPage(r, 10), c -> pick(store.comment(c, viewer), r));
    }

    /** All achievements, achived for the user's; or (earnedOnly) just the user's. */
    private StandInServer.Reply achives(Integer userId, boolean earnedOnly) {
        JsonArray out = new JsonArray();
        for (JsonObject a : store.achives) {
            boolean achived = userId != null && store.earned.contains(userId + ":" + a.get("id"));
            if (earnedOnly && !achived) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "title", "desc", "image", "special"}) o.add(k, a.get(k));
            o.addProperty("achived", achived);
            out.add(o);
        }
        return json(out);
    }

    /**
     * NotificationsResponse of one tab, 20 a page, newest first. In "all" the likes are folded into one entry with id
     * "likes". A page past the end answers null, which the app reads as the end of the list.
     */
    private StandInServer.Reply notifies(int me, String tab, int page) {
        List<JsonObject> list = new ArrayList<>();
        JsonObject likes = null;
        long lastLike = 0;
        int unreadLikes = 0;
        for (JsonObject n : store.notifications) {
            if (i(n, "user") != me) continue;
            boolean like = s(n, "group").equals("likes");
            if (like) {
                lastLike = Math.max(lastLike, n.get("time").getAsLong());
                if (!Store.b(n, "read")) unreadLikes++;
            }
            if (tab.equals("all") && like) {
                if (likes == null) {
                    likes = new JsonObject();
                    list.add(likes);
                }
                continue;
            }
            if (tab.equals("all") || Store.tab(s(n, "group")).equals(tab)) list.add(n);
        }
        if (likes != null) {
            likes.addProperty("id", "likes");
            likes.addProperty("group", "likes");
            likes.addProperty("content", "Twoje treści polubiono <b>" + unreadLikes + "</b> razy.");
            likes.addProperty("read", unreadLikes == 0);
            likes.addProperty("time", lastLike);
        }
        list.sort(newest());
        int from = (page - 1) * 20;
        if (from >= list.size() && page > 1) return json(JsonNull.INSTANCE);
        JsonArray items = new JsonArray();
        for (JsonObject n : list.subList(Math.min(from, list.size()), Math.min(from + 20, list.size()))) items.add(store.notification(n));
        JsonObject o = new JsonObject();
        o.add("unread_counts", store.unreadCounts(me));
        o.add("notifications", items);
        o.addProperty("last_like", lastLike);
        return json(o);
    }

    // ---- old JSON-API feed and polls

    private StandInServer.Reply oldApi(StandInServer.Req r, List<JsonObject> list) {
        int count = Math.max(1, r.n("count", 10)), page = r.n("paged", r.n("page", 1));
        JsonArray posts = new JsonArray();
        for (JsonObject p : list.subList(Math.min((page - 1) * count, list.size()), Math.min(page * count, list.size()))) {
            JsonObject author = store.users.get(i(p, "author"));
            JsonObject o = new JsonObject(), a = new JsonObject();
            o.add("id", p.get("id"));
            o.addProperty("type", store.type(p));
            o.addProperty("slug", s(p, "slug"));
            o.addProperty("url", Store.SITE + "/" + s(p, "slug") + "/");
            o.addProperty("status", store.status(p));
            o.add("title", p.get("title"));
            o.add("title_plain", p.get("title"));
            o.addProperty("content", s(p, "content"));
            o.addProperty("excerpt", s(p, "excerpt"));
            o.addProperty("date", Store.date(p.get("time").getAsLong()).replace('T', ' '));
            a.add("id", author.get("id"));
            a.add("slug", author.get("username"));
            a.add("name", author.get("name"));
            o.add("author", a);
            JsonArray cats = new JsonArray();
            for (int c : ids(p, "categories")) {
                JsonObject cat = new JsonObject();
                cat.addProperty("id", c);
                cat.add("title", store.categories.get(String.valueOf(c)));
                cats.add(cat);
            }
            o.add("categories", cats);
            o.addProperty("comment_count", store.commentCount(i(p, "id")));
            o.addProperty("thumbnail", s(p, "image"));
            posts.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("count", posts.size());
        o.addProperty("count_total", list.size());
        o.addProperty("pages", (list.size() + count - 1) / count);
        o.add("posts", posts);
        return json(o);
    }

    /** The answers of a poll question (ids), found in the posts' quizzes. */
    private List<String> answers(String questionId) {
        List<String> ids = new ArrayList<>();
        for (JsonObject p : store.posts.values()) {
            if (!p.has("quiz") || !p.getAsJsonObject("quiz").has("questions")) continue;
            for (JsonElement q : p.getAsJsonObject("quiz").getAsJsonArray("questions"))
                if (s(q.getAsJsonObject(), "id").equals(questionId))
                    for (JsonElement a : q.getAsJsonObject().getAsJsonArray("answers")) ids.add(s(a.getAsJsonObject(), "id"));
        }
        return ids;
    }

    private JsonObject counts(String questionId) {
        JsonObject o = new JsonObject();
        for (String a : answers(questionId)) o.addProperty(a, store.votes.getOrDefault(a, 0));
        return o;
    }

    /** get-results: {question: {answer: votes}}; vote-poll counts the vote and answers {answer: votes} of that question. */
    private StandInServer.Reply poll(StandInServer.Req r) {
        if ("vote-poll".equals(r.p("action"))) {
            if (!answers(String.valueOf(r.p("poll_id"))).contains(r.p("poll_answer")))
                return error(400, "invalid_poll_answer", "Nieprawidłowa odpowiedź.");
            store.votes.merge(r.p("poll_answer"), 1, Integer::sum);
            return json(counts(r.p("poll_id")));
        }
        JsonObject o = new JsonObject();
        for (String q : String.valueOf(r.p("poll_ids")).split(",")) if (!answers(q).isEmpty()) o.add(q, counts(q));
        return json(o);
    }
}
