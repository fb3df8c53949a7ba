package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in server's data: seed.json loaded into memory, plus everything the app writes, kept for the life of the
 * process. Also builds the JSON objects the app's Gson models read (names as in those models).
 */
final class Store {
    static final String SITE = "https://portal.example";
    /** The app's placeholder wall id: a wall entry sent to it goes to the wall of page_author_id. */
    static final int DEFAULT_WALL = 1405083;
    private static final String[] META_FLAGS = {"hidefavusers", "hidefavs", "disabled_wpisy_push", "disabled_newquiz_push",
            "disabled_comment_push", "disabled_observe_push", "disabled_achives_push", "disabled_messages_push",
            "email_confirmed", "history_disabled"};

    final long start = System.currentTimeMillis() / 1000;
    final JsonObject files, categories, tags;
    final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    final Map<Integer, JsonObject> posts = new LinkedHashMap<>();
    final Map<Integer, JsonObject> comments = new LinkedHashMap<>();
    final List<JsonObject> notifications = new ArrayList<>();
    final List<JsonObject> achives = new ArrayList<>();
    final Map<String, Integer> tokens = new HashMap<>();
    /** Relations, each "a:b": user follows user, user favourites user, user likes post / favourites post / likes comment, user earned achievement. */
    final Set<String> follows = new HashSet<>(), favUsers = new HashSet<>(), likes = new HashSet<>(),
            favPosts = new HashSet<>(), commentLikes = new HashSet<>(), earned = new HashSet<>();
    /** user id -> (post id -> seen at, Unix seconds), in viewing order. */
    final Map<Integer, LinkedHashMap<Integer, Long>> history = new HashMap<>();
    /** Poll answer id -> votes. */
    final Map<String, Integer> votes = new HashMap<>();
    /** Uploaded files by path. */
    final Map<String, byte[]> uploads = new HashMap<>();
    /** The image paths under /wp-content/uploads/ that the seed names. */
    private final Set<String> seedImages = new HashSet<>();
    /**
     * Every image path that the seed or a user's avatar names serves these same bytes, made once
     * per Store. WordPress's uploads folder serves the stored file instead.
     */
    final byte[] png = png();
    private int lastId = 0;

    Store(Path seedFile) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        Matcher images = Pattern.compile("/wp-content/uploads/[^\"'\\s]+").matcher(text);
        while (images.find()) seedImages.add(images.group());
        files = seed.getAsJsonObject("files");
        categories = seed.getAsJsonObject("categories");
        tags = seed.getAsJsonObject("tags");
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("tokens").entrySet())
            tokens.put(t.getKey(), t.getValue().getAsInt());
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            int id = u.get("id").getAsInt();
            u.add("meta", meta(u.getAsJsonObject("meta")));
            for (JsonElement x : u.remove("follows").getAsJsonArray()) follows.add(id + ":" + x);
            for (JsonElement x : u.remove("favs").getAsJsonArray()) favUsers.add(id + ":" + x);
            for (JsonElement x : u.remove("likes").getAsJsonArray()) likes.add(id + ":" + x);
            for (JsonElement x : u.remove("fav_posts").getAsJsonArray()) favPosts.add(id + ":" + x);
            for (JsonElement x : u.remove("comment_likes").getAsJsonArray()) commentLikes.add(id + ":" + x);
            for (JsonElement x : u.remove("achives").getAsJsonArray()) earned.add(id + ":" + x);
            LinkedHashMap<Integer, Long> seen = new LinkedHashMap<>();
            for (JsonElement x : u.remove("history").getAsJsonArray())
                seen.put(x.getAsJsonArray().get(0).getAsInt(), start - 3600L * x.getAsJsonArray().get(1).getAsLong());
            history.put(id, seen);
            add(users, u);
        }
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject();
            JsonElement v = p.remove("votes");
            if (v != null)
                for (Map.Entry<String, JsonElement> x : v.getAsJsonObject().entrySet()) votes.put(x.getKey(), x.getValue().getAsInt());
            add(posts, p);
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) add(comments, e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            timed(e.getAsJsonObject());
            notifications.add(e.getAsJsonObject());
            lastId = Math.max(lastId, e.getAsJsonObject().get("id").getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("achives")) achives.add(e.getAsJsonObject());
    }

    private void add(Map<Integer, JsonObject> map, JsonObject o) {
        timed(o);
        int id = o.get("id").getAsInt();
        lastId = Math.max(lastId, id);
        map.put(id, o);
    }

    /** Turns days_ago / hours_ago into "time", Unix seconds. */
    private void timed(JsonObject o) {
        long ago = o.has("days_ago") ? 86400L * o.remove("days_ago").getAsLong()
                : o.has("hours_ago") ? 3600L * o.remove("hours_ago").getAsLong() : 0;
        o.addProperty("time", start - ago);
    }

    /** One id sequence for everything new (users, posts, comments, notifications), above every seeded id. */
    int newId() {
        // Users, posts, comments and notifications all share this one counter, so two objects of
        // different kinds never get the same id. WordPress numbers users, posts and comments
        // separately, so there they can share an id.
        return ++lastId;
    }

    static JsonObject meta(JsonObject seeded) {
        JsonObject m = new JsonObject();
        for (String f : META_FLAGS) m.addProperty(f, false);
        m.addProperty("wpisy_id", 0);
        m.addProperty("user_background", "");
        m.addProperty("changed_user_login", false);
        m.addProperty("next_change_user_login", 0);
        if (seeded != null) for (Map.Entry<String, JsonElement> e : seeded.entrySet()) m.add(e.getKey(), e.getValue());
        return m;
    }

    String newToken(int userId) {
        String t = "standin-" + UUID.randomUUID();
        tokens.put(t, userId);
        return t;
    }

    long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(seconds * 1000));
    }

    static int i(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static boolean b(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    static JsonObject rendered(String html) {
        JsonObject o = new JsonObject();
        o.addProperty("rendered", html);
        return o;
    }

    int count(Set<String> relation, int target) {
        int n = 0;
        for (String r : relation) if (r.endsWith(":" + target)) n++;
        return n;
    }

    int countFrom(Set<String> relation, int source) {
        int n = 0;
        for (String r : relation) if (r.startsWith(source + ":")) n++;
        return n;
    }

    String status(JsonObject p) {
        return p.has("status") ? p.get("status").getAsString() : "publish";
    }

    String type(JsonObject p) {
        return p.has("type") ? p.get("type").getAsString() : "post";
    }

    boolean inCategory(JsonObject p, int cat) {
        if (p.has("categories")) for (JsonElement c : p.getAsJsonArray("categories")) if (c.getAsInt() == cat) return true;
        return false;
    }

    int commentCount(int postId) {
        int n = 0;
        for (JsonObject c : comments.values()) if (i(c, "post") == postId) n++;
        return n;
    }

    // ---- users

    String avatar(JsonObject u) {
        return u.has("avatar") ? u.get("avatar").getAsString() : SITE + "/wp-content/uploads/avatars/" + u.get("id") + ".png";
    }

    /** Whether the seed or a user's avatar names this image path, which then serves the placeholder image. */
    boolean named(String path) {
        for (JsonObject u : users.values()) if (avatar(u).endsWith(path)) return true;
        return seedImages.contains(path);
    }

    JsonObject avatarUrls(JsonObject u) {
        JsonObject a = new JsonObject();
        a.addProperty("32", avatar(u));
        a.addProperty("114", avatar(u));
        return a;
    }

    /** FavUser: the light user row of rankings, searches, favourites and blacklists. */
    JsonObject favUser(JsonObject u) {
        JsonObject o = new JsonObject();
        o.add("id", u.get("id"));
        o.add("nickname", u.get("name"));
        o.addProperty("avatar", avatar(u));
        o.addProperty("followers", count(follows, u.get("id").getAsInt()));
        return o;
    }

    List<JsonObject> ranking() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : users.values()) if (!b(u, "banned")) list.add(u);
        list.sort((a, c) -> count(follows, c.get("id").getAsInt()) - count(follows, a.get("id").getAsInt()));
        return list;
    }

    /** User as the app reads it; self adds what only the owner sees (e-mail, unread counts, blacklist). */
    JsonObject user(JsonObject u, Integer viewer, boolean self) {
        int id = u.get("id").getAsInt();
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "username", "first_name", "url", "description", "city", "supers", "meta"})
            o.add(k, u.get(k));
        o.addProperty("link", SITE + "/author/" + s(u, "username") + "/");
        o.add("avatar_urls", avatarUrls(u));
        o.addProperty("followers", count(follows, id));
        o.addProperty("following", countFrom(follows, id));
        o.addProperty("rank_pos", ranking().indexOf(u) + 1);
        o.addProperty("followed", viewer != null && follows.contains(viewer + ":" + id));
        o.addProperty("faved", viewer != null && favUsers.contains(viewer + ":" + id));
        o.addProperty("banned", b(u, "banned"));
        o.addProperty("ban_reason", s(u, "ban_reason"));
        o.addProperty("deleting", b(u, "deleting"));
        o.addProperty("intro_done", b(u, "intro_done"));
        JsonArray blacklist = new JsonArray();
        if (self) {
            o.add("email", u.get("email"));
            o.add("unread_counts", unreadCounts(id));
            for (JsonElement b : u.getAsJsonArray("blacklist")) if (users.containsKey(b.getAsInt())) blacklist.add(favUser(users.get(b.getAsInt())));
        }
        o.add("blacklist", blacklist);
        return o;
    }

    JsonObject userByName(String name) {
        for (JsonObject u : users.values())
            if (s(u, "username").equalsIgnoreCase(name) || s(u, "email").equalsIgnoreCase(name)) return u;
        return null;
    }

    // ---- notifications

    /** Notification group -> the app's tab type (NotificationsFragment's map). */
    static String tab(String group) {
        switch (group) {
            case "newquiz": return "quizy";
            case "wpisy": return "wpisy";
            case "comment": return "komentarze";
            case "observe": return "obserwatorzy";
            case "likes": return "polubienia";
            case "achives": return "osiagniecia";
            default: return "all";
        }
    }

    JsonObject unreadCounts(int userId) {
        JsonObject o = new JsonObject();
        int all = 0;
        for (String t : new String[]{"quizy", "wpisy", "komentarze", "obserwatorzy", "polubienia", "osiagniecia"}) o.addProperty(t, 0);
        for (JsonObject n : notifications) {
            if (i(n, "user") != userId || b(n, "read")) continue;
            all++;
            String t = tab(s(n, "group"));
            if (!t.equals("all")) o.addProperty(t, o.get(t).getAsInt() + 1);
        }
        o.addProperty("all", all);
        o.addProperty("wiadomosci", i(users.get(userId), "wiadomosci"));
        return o;
    }

    JsonObject notification(JsonObject n) {
        JsonObject o = new JsonObject();
        o.add("id", n.get("id"));
        o.add("group", n.get("group"));
        o.add("content", n.get("content"));
        o.addProperty("is_read", b(n, "read") ? "1" : "0");
        o.add("created_at", n.get("time"));
        for (String k : new String[]{"parent_id", "comment_id", "post_id", "author_id"}) o.addProperty(k, i(n, k));
        JsonObject author = users.get(i(n, "author_id"));
        if (author != null) o.addProperty("avatar", avatar(author));
        if (n.has("thumbnail")) o.add("thumbnail", n.get("thumbnail"));
        else if (posts.containsKey(i(n, "post_id"))) o.addProperty("thumbnail", s(posts.get(i(n, "post_id")), "image"));
        return o;
    }

    /** Adds a notification for recipient about actor (none, and null, when the two are the same user). */
    JsonObject notify(int recipient, JsonObject actor, String group, String what, int postId, int commentId, int parentId) {
        if (actor != null && i(actor, "id") == recipient) return null;
        JsonObject n = new JsonObject();
        n.addProperty("id", String.valueOf(newId()));
        n.addProperty("user", recipient);
        n.addProperty("group", group);
        n.addProperty("content", actor == null ? what : "<a href='" + SITE + "/author/" + s(actor, "username") + "/'>"
                + s(actor, "name") + "</a> " + what);
        n.addProperty("time", now());
        n.addProperty("read", false);
        if (actor != null) n.add("author_id", actor.get("id"));
        n.addProperty("post_id", postId);
        n.addProperty("comment_id", commentId);
        n.addProperty("parent_id", parentId);
        notifications.add(n);
        return n;
    }

    // ---- posts

    /** Ids of a story's parts in order, following parent back to the first part and then child forward. */
    List<Integer> parts(JsonObject p) {
        List<Integer> ids = new ArrayList<>();
        if (i(p, "parent") == 0 && i(p, "child") == 0) return ids;
        JsonObject first = p;
        for (int n = 0; n < 100 && posts.containsKey(i(first, "parent")); n++) first = posts.get(i(first, "parent"));
        for (JsonObject q = first; q != null && ids.size() < 100; q = posts.get(i(q, "child"))) ids.add(i(q, "id"));
        return ids;
    }

    /** Post2: a WP REST post with the site's own fields. */
    JsonObject post2(JsonObject p) {
        int id = i(p, "id");
        JsonObject author = users.get(i(p, "author"));
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("date", date(p.get("time").getAsLong()));
        o.addProperty("status", status(p));
        o.add("categories", p.has("categories") ? p.get("categories") : new JsonArray());
        o.addProperty("author", i(p, "author"));
        o.add("title", rendered(s(p, "title")));
        o.add("excerpt", rendered(s(p, "excerpt")));
        // The media id is made up from the post id, so post 7 gives 1007. No media item with that
        // id exists here, unlike WordPress, where featured_media is the id of a stored attachment.
        o.addProperty("featured_media", s(p, "image").isEmpty() ? 0 : 1000 + id);
        o.addProperty("slug", s(p, "slug"));
        o.addProperty("link", SITE + "/" + s(p, "slug") + "/");
        JsonArray tagIds = p.has("tags") ? p.getAsJsonArray("tags") : new JsonArray();
        o.add("tags", tagIds);
        o.add("quiz", p.get("quiz"));
        o.addProperty("featured_image_url", s(p, "image"));
        JsonArray tagsList = new JsonArray();
        for (JsonElement t : tagIds) {
            JsonObject tag = new JsonObject();
            tag.add("id", t);
            tag.add("name", tags.get(t.getAsString()));
            tagsList.add(tag);
        }
        o.add("tagsList", tagsList);
        o.addProperty("child", i(p, "child"));
        o.addProperty("parent", i(p, "parent"));
        o.addProperty("likes", count(likes, id));
        o.addProperty("comments_count", commentCount(id));
        o.add("author_avatar", avatarUrls(author));
        o.add("author_name", author.get("name"));
        o.add("ads", p.has("ads") ? p.get("ads") : new JsonArray());
        o.addProperty("parts_count", parts(p).size());
        return o;
    }

    /** Similar: the small post reference of recommended lists and story parts. */
    JsonObject similar(JsonObject p) {
        JsonObject o = new JsonObject();
        o.add("id", p.get("id"));
        o.add("title", p.get("title"));
        o.addProperty("thumbnail", s(p, "image"));
        return o;
    }

    // ---- comments

    /** Comment as WP REST sends it, with the site's extras; a blog post takes the same shape with type "blog". */
    JsonObject comment(JsonObject c, Integer viewer) {
        int id = i(c, "id");
        JsonObject author = users.get(i(c, "author"));
        JsonObject post = posts.get(i(c, "post"));
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("post", i(c, "post"));
        o.addProperty("parent", i(c, "parent"));
        o.addProperty("author", i(c, "author"));
        o.add("author_name", author.get("name"));
        o.add("author_avatar_urls", avatarUrls(author));
        o.addProperty("date", date(c.get("time").getAsLong()));
        o.add("content", rendered(s(c, "content")));
        o.addProperty("link", SITE + "/" + s(post, "slug") + "/#comment-" + id);
        o.addProperty("type", "comment");
        o.addProperty("karma", count(commentLikes, id));
        o.addProperty("liked", viewer != null && commentLikes.contains(viewer + ":" + id));
        List<JsonObject> replies = new ArrayList<>();
        for (JsonObject r : comments.values()) if (i(r, "parent") == id) replies.add(r);
        addChildren(o, replies, viewer);
        if (type(post).equals("post")) o.add("related_post", similar(post));
        return o;
    }

    JsonObject blogEntry(JsonObject p, Integer viewer) {
        int id = i(p, "id");
        JsonObject author = users.get(i(p, "author"));
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("post", id);
        o.addProperty("parent", 0);
        o.addProperty("author", i(p, "author"));
        o.add("author_name", author.get("name"));
        o.add("author_avatar_urls", avatarUrls(author));
        o.addProperty("date", date(p.get("time").getAsLong()));
        o.add("content", rendered("<h2>" + s(p, "title") + "</h2>" + s(p, "content")));
        o.addProperty("link", SITE + "/" + s(p, "slug") + "/");
        o.addProperty("type", "blog");
        o.addProperty("karma", count(likes, id));
        o.addProperty("liked", viewer != null && likes.contains(viewer + ":" + id));
        List<JsonObject> top = new ArrayList<>();
        for (JsonObject r : comments.values()) if (i(r, "post") == id && i(r, "parent") == 0) top.add(r);
        addChildren(o, top, viewer);
        return o;
    }

    /** children: the first two replies, oldest first; children_count: all of them. */
    private void addChildren(JsonObject o, List<JsonObject> replies, Integer viewer) {
        replies.sort((a, b) -> Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong()));
        JsonArray children = new JsonArray();
        for (JsonObject r : replies.subList(0, Math.min(2, replies.size()))) children.add(comment(r, viewer));
        o.add("children", children);
        o.addProperty("children_count", replies.size());
    }

    /** The placeholder image of every image path the seed or the store names: a 4x4 solid PNG made here. */
    private static byte[] png() {
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) img.setRGB(x, y, 0x7FA3C8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
