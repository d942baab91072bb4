// Stand-in for the forum's API servers, which can't be reached from here; serves
// ../shared/server-contract.md from in-memory data. This file: the state (seeded from
// stubs/server/seed.json) and the API commands; StandInServer.java does HTTP, signing and hosts.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the whole forum in memory, built once from a seed JSON, and answers each API command with
 * a Reply made of a status, a message and a JSON result. load parses the seed into forums, users,
 * topics with their posts, private messages and videos, then fills routes, which maps each script
 * path to a Cmd. A caller looks the path up and runs the Cmd with the request params and the
 * Session found through session(client, token). Every listing, lookup and search filters topics
 * through canView, which walks a forum's parent chain. Commands change the shared maps in place,
 * and the helpers at the end build JSON, paginate, turn BBCode into HTML and fold Vietnamese text
 * for search.
 */
final class ForumData {
    /**
     * Base of every image URL built here, such as avatars, thread images, thumbnails, forum icons
     * and the paths that store() hands back for uploads.
     */
    static final String IMG = "http://img.forum.example/";
    /**
     * Base of the thread, video and stream links written into thread, video and search JSON and
     * into pageHtml.
     */
    static final String WEB = "http://forum.example/";
    /**
     * POSTS_PER_PAGE sizes getposts pages and lastpagenum. LIST_PAGE sizes feeds, subscribed and
     * per-user thread lists and PM lists. VIDEO_PAGE sizes every video list.
     */
    static final int POSTS_PER_PAGE = 20, LIST_PAGE = 10, VIDEO_PAGE = 5;
    /**
     * Paths of the commands a client can call before it holds credentials: guest auth, login,
     * Facebook login, register and settings. The first four of these are the commands here that
     * create a Session.
     */
    static final Set<String> UNSIGNED = new LinkedHashSet<>(Arrays.asList("users/login.php",
            "users/fblogin.php", "users/register.php", "users/guestauthenticate.php", "settings/getsettings.php"));

    /**
     * parent 0 marks a top-level forum. A non-null cat marks a category, which settings() and
     * featured() use. A non-empty link makes it a link forum: getthreads answers status 2 with the
     * link, and posting is refused.
     */
    static final class Forum { int id, parent, prefixRequired; String name, desc, link; boolean canView, canPost; JsonObject cat; }
    /**
     * passwordMd5 is the lowercase hex MD5 of the password. groupId 6 can see forums whose canView
     * is false. subs holds subscribed thread ids in the order they were added. joined and
     * lastActivity are epoch seconds.
     */
    static final class User {
        int id, city, groupId, followers, following; long joined, lastActivity;
        String username, passwordMd5, fullname, email, sex, birthday, phone, address, fb, groupTitle, title, avatar;
        final Set<Integer> subs = new LinkedHashSet<>();
    }
    /**
     * raw is the BBCode as stored. Because thanks is a set, a user who thanks the same post twice
     * still counts once.
     */
    static final class Post { int id; Topic topic; User user; long time; String raw; final Set<User> thanks = new LinkedHashSet<>(); }
    /**
     * fb holds the like, share and comment counts in that order. posts keeps insertion order, and
     * its first entry is the opening post, which title, image and short_desc come from.
     */
    static final class Topic {
        int id, views, prefix; int[] fb = new int[3]; Forum forum; User user; long time; String title;
        boolean sticky, selected, image, open = true; List<String> tags = new ArrayList<>(); final List<Post> posts = new ArrayList<>();
        /**
         * Time of the newest post. This holds because posts are appended with non-decreasing
         * times. It throws on a topic with no posts.
         */
        long last() { return posts.get(posts.size() - 1).time; }
    }
    /**
     * parent is 0 for the first message of a conversation and otherwise the id of that first
     * message, so every reply points straight at the root.
     */
    static final class Pm { int id, parent; User from, to; long time; String title, msg; boolean read; }
    static final class Video { int id, cate, views, shares; long time; String title, desc, yt; }
    /**
     * client is the key in sessions. user is null for a guest session from guestauthenticate.
     */
    static final class Session { String client, token, secret; User user; }
    /**
     * status 0 means success. fail() is used with 1 for errors and 10 for login required, and
     * forumThreads returns 2 for a link forum.
     */
    static final class Reply {
        final int status; final String message; final JsonElement result;
        Reply(int status, String message, JsonElement result) { this.status = status; this.message = message; this.result = result; }
    }
    /**
     * s is the session resolved for the request, or null when there is none.
     */
    interface Cmd { Reply run(StandInServer.Params p, Session s); }

    /**
     * Load time in epoch seconds. Every seeded "t" and "joined" value is a number of hours before
     * this, and now() never returns less than it.
     */
    final long start = System.currentTimeMillis() / 1000;
    final Map<Integer, Forum> forums = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    /**
     * Holds every post by id. Its iteration order never reaches a reply: profile() only counts
     * from it.
     */
    final Map<Integer, Post> posts = new HashMap<>();
    final Map<Integer, Pm> pms = new LinkedHashMap<>();
    final Map<Integer, String> prefixes = new LinkedHashMap<>();
    final Map<Integer, Set<Integer>> prefixForums = new HashMap<>();
    final Map<Integer, String> videoCates = new LinkedHashMap<>();
    final List<Video> videos = new ArrayList<>();
    /**
     * Keyed by client id. Logins add new sessions and nothing here removes them.
     */
    final Map<String, Session> sessions = new HashMap<>();
    /**
     * Maps a path under IMG to a pair of content type and bytes, filled by store().
     */
    final Map<String, Object[]> files = new HashMap<>();
    /**
     * Each entry is {reporter user id, post id, reason}.
     */
    final List<String[]> reports = new ArrayList<>();
    final Map<String, Cmd> routes = new HashMap<>();
    JsonObject ads, newestVersion;
    /**
     * nextPost numbers the seeded posts from 5001 in load order, and new posts continue after
     * them. nextUpload is put into avatar file names so each upload gets a new path.
     */
    int nextPost = 5001, nextUpload = 1;
    private final SecureRandom random = new SecureRandom();

    /**
     * Throws from Gson or from the getters below if the seed JSON is malformed or lacks a required
     * field.
     */
    static ForumData load(String json) {
        ForumData d = new ForumData();
        d.seed(JsonParser.parseString(json).getAsJsonObject());
        d.routes();
        return d;
    }

    /**
     * Order matters: forums and users are read before threads and PMs because those look up forum
     * and user ids. An id absent from the maps gives a null forum or user on that entry.
     */
    private void seed(JsonObject j) {
        newestVersion = j.getAsJsonObject("newest_version");
        ads = j.getAsJsonObject("ads");
        for (JsonElement e : j.getAsJsonArray("forums")) {
            JsonObject o = e.getAsJsonObject(); Forum f = new Forum();
            f.id = o.get("id").getAsInt(); f.parent = o.get("parent").getAsInt();
            f.name = str(o, "name", ""); f.desc = str(o, "desc", ""); f.link = str(o, "link", "");
            // A missing can_view or can_post counts as true, and a missing prefixrequired counts
            // as 0.
            f.canView = !o.has("can_view") || o.get("can_view").getAsBoolean();
            f.canPost = !o.has("can_post") || o.get("can_post").getAsBoolean();
            f.prefixRequired = o.has("prefixrequired") ? o.get("prefixrequired").getAsInt() : 0;
            f.cat = o.getAsJsonObject("cat");
            forums.put(f.id, f);
        }
        for (JsonElement e : j.getAsJsonArray("prefixes")) {
            JsonObject o = e.getAsJsonObject(); int id = o.get("id").getAsInt();
            prefixes.put(id, o.get("title").getAsString());
            Set<Integer> fs = new LinkedHashSet<>();
            for (JsonElement f : o.getAsJsonArray("forums")) fs.add(f.getAsInt());
            prefixForums.put(id, fs);
        }
        for (JsonElement e : j.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject(); User u = new User();
            u.id = o.get("id").getAsInt(); u.username = str(o, "username", "");
            // The seed holds plain passwords, which are stored only as their MD5 so login and
            // changePassword compare digests.
            u.passwordMd5 = md5(str(o, "password", "")); u.fullname = str(o, "fullname", "");
            u.email = str(o, "email", ""); u.sex = str(o, "sex", ""); u.birthday = str(o, "birthday", "");
            u.city = o.has("city") ? o.get("city").getAsInt() : 0; u.phone = str(o, "phone", "");
            u.address = str(o, "address", ""); u.fb = str(o, "fb", null); u.title = str(o, "title", "");
            JsonArray g = o.getAsJsonArray("group");
            // group is a pair [group id, group title].
            u.groupId = g.get(0).getAsInt(); u.groupTitle = g.get(1).getAsString();
            // For example, joined 48 gives start − 172800 seconds.
            u.joined = start - o.get("joined").getAsLong() * 3600; u.lastActivity = start;
            u.followers = o.get("followers").getAsInt(); u.following = o.get("following").getAsInt();
            u.avatar = IMG + "avatars/" + u.id + ".png";
            if (o.has("subs")) for (JsonElement x : o.getAsJsonArray("subs")) u.subs.add(x.getAsInt());
            users.put(u.id, u);
        }
        List<String> filler = new ArrayList<>();
        for (JsonElement e : j.getAsJsonArray("filler")) filler.add(e.getAsString());
        // Filler posts cycle through these user ids: the k-th filler post is written by
        // fillerUsers[k % 4].
        int[] fillerUsers = {2, 3, 4, 1};
        for (JsonElement e : copies(j.getAsJsonArray("threads"))) {
            JsonObject o = e.getAsJsonObject(); Topic t = new Topic();
            t.id = o.get("id").getAsInt(); t.forum = forums.get(o.get("f").getAsInt()); t.user = users.get(o.get("u").getAsInt());
            t.time = start - o.get("t").getAsLong() * 3600; t.title = o.get("title").getAsString();
            t.views = o.get("views").getAsInt(); t.sticky = flag(o, "sticky"); t.selected = flag(o, "sel"); t.image = flag(o, "img");
            t.prefix = o.has("prefix") ? o.get("prefix").getAsInt() : 0;
            if (o.has("fb")) for (int i = 0; i < 3; i++) t.fb[i] = o.getAsJsonArray("fb").get(i).getAsInt();
            if (o.has("tags")) for (JsonElement x : o.getAsJsonArray("tags")) t.tags.add(x.getAsString());
            JsonArray ps = o.getAsJsonArray("posts");
            // n counts the listed posts plus "more" filler posts.
            int more = o.has("more") ? o.get("more").getAsInt() : 0, n = ps.size() + more;
            // Post spacing is the thread's age divided by n+1, clamped to between 1 and 1800
            // seconds. A thread 10 hours old with 3 posts gives 36000/4 = 9000, clamped to 1800. A
            // thread 1 hour old with 3599 posts gives 1. Unless the clamp at 1 applies, the last
            // post stays before start.
            long step = Math.max(1, Math.min(1800, o.get("t").getAsLong() * 3600 / (n + 1)));
            for (int i = 0; i < n; i++) {
                Post p;
                if (i < ps.size()) {
                    JsonArray a = ps.get(i).getAsJsonArray();
                    p = addPost(t, users.get(a.get(0).getAsInt()), a.get(1).getAsString(), t.time + i * step);
                    if (a.size() > 2) for (JsonElement x : a.get(2).getAsJsonArray()) p.thanks.add(users.get(x.getAsInt()));
                } else {
                    // k is the index among filler posts. The filler text, picked by k %
                    // filler.size(), is formatted with k+1, so the third filler post gets 3.
                    int k = i - ps.size();
                    addPost(t, users.get(fillerUsers[k % fillerUsers.length]),
                            String.format(filler.get(k % filler.size()), k + 1), t.time + i * step);
                }
            }
            topics.put(t.id, t);
        }
        for (JsonElement e : j.getAsJsonArray("pms")) {
            JsonObject o = e.getAsJsonObject(); Pm m = new Pm();
            m.id = o.get("id").getAsInt(); m.from = users.get(o.get("from").getAsInt()); m.to = users.get(o.get("to").getAsInt());
            m.time = start - o.get("t").getAsLong() * 3600; m.title = o.get("title").getAsString(); m.msg = o.get("msg").getAsString();
            m.parent = o.has("parent") ? o.get("parent").getAsInt() : 0; m.read = flag(o, "read");
            pms.put(m.id, m);
        }
        // Video ids are assigned from 1 across all categories in seed order, so they depend only
        // on the order of the seed.
        int vid = 1;
        for (JsonElement e : j.getAsJsonArray("videos")) {
            JsonObject c = e.getAsJsonObject(); int cate = c.get("id").getAsInt();
            videoCates.put(cate, c.get("title").getAsString());
            for (JsonElement x : c.getAsJsonArray("videos")) {
                JsonObject o = x.getAsJsonObject(); Video v = new Video();
                v.id = vid++; v.cate = cate; v.title = o.get("title").getAsString(); v.desc = str(o, "desc", "");
                v.yt = o.get("yt").getAsString(); v.views = o.get("views").getAsInt(); v.shares = o.get("shares").getAsInt();
                v.time = start - o.get("t").getAsLong() * 3600;
                videos.add(v);
            }
        }
    }

    /** A thread entry with "copies": n stands for n threads: ids id.., each an hour older, %d its number. */
    private static JsonArray copies(JsonArray threads) {
        JsonArray out = new JsonArray();
        for (JsonElement e : threads) {
            JsonObject o = e.getAsJsonObject();
            // An entry with no copies is passed through unchanged. Otherwise, for example, id 100,
            // t 5 and copies 3 give ids 100, 101 and 102 with t 5, 6 and 7. The %d replacement
            // acts on the whole JSON text, so titles and post bodies change too.
            int n = o.has("copies") ? o.get("copies").getAsInt() : 0;
            if (n == 0) out.add(o);
            for (int k = 1; k <= n; k++) {
                JsonObject c = JsonParser.parseString(o.toString().replace("%d", "" + k)).getAsJsonObject();
                c.addProperty("id", o.get("id").getAsInt() + k - 1);
                c.addProperty("t", o.get("t").getAsLong() + k - 1);
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Registers the post both in the topic's list and in the global posts map, which post lookups
     * by id such as thank, report and quote rely on.
     */
    private Post addPost(Topic t, User u, String raw, long time) {
        Post p = new Post(); p.id = nextPost++; p.topic = t; p.user = u; p.raw = raw; p.time = time;
        t.posts.add(p); posts.put(p.id, p);
        return p;
    }

    /**
     * Each key is a script path. A put on a path already present replaces the earlier command.
     */
    private void routes() {
        // Gives a session with no user, and the reply carries only its credentials.
        routes.put("users/guestauthenticate.php", (p, s) -> ok(creds(newSession(null), o())));
        routes.put("settings/getsettings.php", (p, s) -> ok(settings()));
        routes.put("users/login.php", this::login);
        routes.put("users/fblogin.php", this::fbLogin);
        routes.put("users/register.php", this::register);
        routes.put("users/emailpassword.php", this::forgotPassword);
        routes.put("users/updateprofile.php", this::updateProfile);
        // The reply holds credentials only when the requesting session belongs to this user, as
        // profile() decides.
        routes.put("users/getuserprofile.php", (p, s) -> {
            User u = users.get(p.num("userid", -1));
            return u == null ? fail(1, "Thành viên không tồn tại") : ok(profile(u, s));
        });
        routes.put("users/getuseravatar.php", (p, s) -> {
            User u = users.get(p.num("userid", -1));
            return u == null ? fail(1, "Thành viên không tồn tại") : ok(o("userid", "" + u.id, "avatar", u.avatar));
        });
        // Like every me()-guarded command, this needs the userid param to equal the session's
        // user.
        routes.put("users/updatelastactivity.php", (p, s) -> {
            User me = me(p, s);
            if (me == null) return needLogin();
            me.lastActivity = now();
            return ok("");
        });
        routes.put("users/updatepassword.php", this::changePassword);
        routes.put("users/getforums.php", this::getForums);
        // Lists a prefix only when its forum set holds exactly this forum id, with no check of
        // parent forums. A missing forumid becomes 0, which matches only a prefix that lists forum
        // 0.
        routes.put("forums/getprefixes.php", (p, s) -> {
            JsonArray a = new JsonArray(); int fid = p.num("forumid", 0);
            for (Map.Entry<Integer, String> e : prefixes.entrySet())
                if (prefixForums.get(e.getKey()).contains(fid)) a.add(o("prefixid", "" + e.getKey(), "title", e.getValue()));
            return ok(a);
        });
        routes.put("threads/getthreads.php", this::forumThreads);
        // These four commands all drop stickies through visibleTopics(..., false). The selected
        // list orders by creation time and keeps only topics flagged sel.
        routes.put("threads/hottestthreads.php", (p, s) -> filtered(p, s, BY_VIEWS, false));
        routes.put("threads/newestthreads.php", (p, s) -> filtered(p, s, BY_TIME, false));
        routes.put("threads/topcomntthreads.php", (p, s) -> filtered(p, s, BY_REPLIES, false));
        routes.put("threads/selectedthreads.php", (p, s) -> filtered(p, s, BY_TIME, true));
        routes.put("threads/getthread.php", (p, s) -> {
            Topic t = topic(p, s);
            return t == null ? fail(1, "Chủ đề không tồn tại hoặc bạn không có quyền xem") : ok(threads(Collections.singletonList(t)));
        });
        routes.put("forums/featuredhome.php", (p, s) -> ok(o("forumhome", featured(viewer(s)))));
        // The hot feed orders by last post and the raw feed by creation time. Both are paged by
        // LIST_PAGE.
        routes.put("fbfeeds/m/gethotfeeds.php", (p, s) -> ok(o("feeds", feeds(p, s, BY_LAST))));
        routes.put("fbfeeds/m/getrawfeeds.php", (p, s) -> ok(o("feeds", feeds(p, s, BY_TIME))));
        routes.put("forums/getfeeds.php", (p, s) -> ok(o("feeds", feeds(p, s, BY_TIME))));
        routes.put("forums/home.php", (p, s) -> ok(o("forumhome", feeds(p, s, BY_LAST))));
        routes.put("posts/getposts.php", this::getPosts);
        routes.put("posts/newpost.php", this::newPost);
        routes.put("threads/newthread.php", this::newThread);
        routes.put("users/subscribethread.php", (p, s) -> subscribe(p, s, true));
        routes.put("users/unsubscribethread.php", (p, s) -> subscribe(p, s, false));
        // This command checks only the userid param, not the session, so it answers about any
        // user. An unknown user gets 0.
        routes.put("users/checksubscribethread.php", (p, s) -> {
            User u = users.get(p.num("userid", -1));
            return ok(o("check", u != null && u.subs.contains(p.num("threadid", -1)) ? 1 : 0));
        });
        // Subscribed ids whose topic is gone or no longer viewable are left out of the list but
        // kept in subs.
        routes.put("users/getsubscribedthreads.php", (p, s) -> {
            User me = me(p, s);
            if (me == null) return needLogin();
            List<Topic> l = new ArrayList<>();
            for (int id : me.subs) if (topics.containsKey(id) && canView(topics.get(id).forum, me)) l.add(topics.get(id));
            l.sort(BY_LAST);
            return ok(o("threads", threads(page(l, p.num("page", 0), LIST_PAGE))));
        });
        // Visibility is judged for the requesting viewer, not for the user whose threads are
        // listed.
        routes.put("users/getthreads.php", (p, s) -> {
            List<Topic> l = new ArrayList<>(); int uid = p.num("userid", -1);
            for (Topic t : topics.values()) if (t.user.id == uid && canView(t.forum, viewer(s))) l.add(t);
            l.sort(BY_TIME);
            return ok(o("threads", threads(page(l, p.num("page", 0), LIST_PAGE))));
        });
        routes.put("users/dothank.php", this::thank);
        // An unknown userid gives a null user, which is never in the thanks set, so the check is
        // 0.
        routes.put("users/checkthank.php", (p, s) -> {
            Post post = posts.get(p.num("postid", -1)); User u = users.get(p.num("userid", -1));
            return post == null ? fail(1, "Bài viết không tồn tại") : ok(o("check", post.thanks.contains(u) ? 1 : 0));
        });
        routes.put("posts/reportpost.php", this::report);
        routes.put("posts/getquotepost.php", this::quote);
        // Inbox only: messages sent by me are left out here but appear in getpmhistory.
        routes.put("users/getpms.php", (p, s) -> {
            User me = me(p, s);
            if (me == null) return needLogin();
            List<Pm> l = new ArrayList<>();
            for (Pm m : pms.values()) if (m.to == me) l.add(m);
            return ok(o("pms", pmArray(page(sortPms(l), p.num("page", 0), LIST_PAGE))));
        });
        routes.put("users/getpmhistory.php", this::pmHistory);
        routes.put("users/newpm.php", this::newPm);
        routes.put("videos/get_home.php", (p, s) -> {
            JsonArray a = new JsonArray();
            // First the most viewed, category "-1" (the carousel), whose list InCateFragment asks of 1031.
            a.add(o("cate_id", "-1", "cate_title", "Xem nhiều nhất", "videos", videoArray(page(trending(), 0, VIDEO_PAGE))));
            for (Map.Entry<Integer, String> c : videoCates.entrySet())
                a.add(o("cate_id", "" + c.getKey(), "cate_title", c.getValue(), "videos", videoArray(page(videosOf(c.getKey()), 0, VIDEO_PAGE))));
            return ok(a);
        });
        routes.put("videos/get_video.php", (p, s) -> ok(videoArray(page(videosOf(p.num("cateId", -1)), p.num("page", 0), VIDEO_PAGE))));
        routes.put("videos/get_trending.php", (p, s) -> ok(videoArray(page(trending(), p.num("page", 0), VIDEO_PAGE))));
        // Counts posts per author, listing authors in the order of their first post in the thread.
        routes.put("threads/usersinthread.php", (p, s) -> {
            Topic t = topic(p, s);
            if (t == null) return fail(1, "Chủ đề không tồn tại");
            Map<User, Integer> count = new LinkedHashMap<>();
            for (Post x : t.posts) count.merge(x.user, 1, Integer::sum);
            JsonArray a = new JsonArray();
            for (Map.Entry<User, Integer> e : count.entrySet())
                a.add(o("userid", "" + e.getKey().id, "username", e.getKey().username, "useravatar", e.getKey().avatar, "posts", "" + e.getValue()));
            return ok(a);
        });
        // fb_count is sent as a number while the three parts are sent as strings.
        routes.put("get_facebook_stats.php", (p, s) -> {
            Topic t = topic(p, s);
            return t == null ? fail(1, "Chủ đề không tồn tại") : ok(o("threadid", "" + t.id, "fb_like_count", "" + t.fb[0],
                    "fb_share_count", "" + t.fb[1], "fb_comment_count", "" + t.fb[2], "fb_count", t.fb[0] + t.fb[1] + t.fb[2]));
        });
        // A topic matches when its folded title contains the folded tag or one of its tags folds
        // to exactly the tag. An empty tag is contained in every title, so it returns the 20
        // newest visible topics. Stickies are included.
        routes.put("get_rss.php", (p, s) -> {
            String tag = fold(p.get("tag", "").trim()); List<Topic> l = new ArrayList<>();
            for (Topic t : visibleTopics(0, viewer(s), true)) {
                boolean hit = fold(t.title).contains(tag);
                for (String x : t.tags) hit |= fold(x).equals(tag);
                if (hit) l.add(t);
            }
            l.sort(BY_TIME);
            return ok(threads(page(l, 0, 20)));
        });
        // With threadid the reply gives that thread's numbers, and replycount excludes the opening
        // post. Without it the reply sums the forum and all its subforums, and forumid 0 means
        // every topic the viewer can see.
        routes.put("get_thread_stats.php", (p, s) -> {
            if (p.get("threadid") != null) {
                Topic t = topic(p, s);
                return t == null ? fail(1, "Chủ đề không tồn tại") : ok(o("threadid", "" + t.id, "views", "" + t.views,
                        "replycount", "" + (t.posts.size() - 1), "thanks", "" + likes(t)));
            }
            int fid = p.num("forumid", 0), postCount = 0, views = 0;
            List<Topic> l = visibleTopics(fid, viewer(s), true);
            for (Topic t : l) { postCount += t.posts.size(); views += t.views; }
            return ok(o("forumid", "" + fid, "threadcount", "" + l.size(), "postcount", "" + postCount, "views", "" + views));
        });
        routes.put("tags/get_thread_tags.php", (p, s) -> {
            Topic t = topic(p, s);
            if (t == null) return fail(1, "Chủ đề không tồn tại");
            JsonArray a = new JsonArray();
            for (String x : t.tags) a.add(x);
            return ok(a);
        });
    }


    /**
     * Both the client id and the token must match. A null client id or a wrong token gives null,
     * which commands treat as no session.
     */
    Session session(String client, String token) {
        Session s = client == null ? null : sessions.get(client);
        return s != null && s.token.equals(token) ? s : null;
    }

    /**
     * The client id is 16 hex characters. The token and secret are 32 each.
     */
    private Session newSession(User u) {
        Session s = new Session(); s.client = hex(8); s.token = hex(16); s.secret = hex(16); s.user = u;
        sessions.put(s.client, s);
        return s;
    }

    /**
     * Adds the three credentials to j in place and returns the same object.
     */
    private static JsonObject creds(Session s, JsonObject j) {
        j.addProperty("apiclientid", s.client); j.addProperty("apiaccesstoken", s.token); j.addProperty("apisecret", s.secret);
        return j;
    }

    private User viewer(Session s) { return s == null ? null : s.user; }

    /**
     * Needs a logged-in session and a userid param equal to its user's id. Without userid, a
     * logged-in request counts as not logged in.
     */
    private User me(StandInServer.Params p, Session s) {
        return s != null && s.user != null && p.num("userid", -1) == s.user.id ? s.user : null;
    }

    private static Reply needLogin() { return fail(10, "Bạn cần đăng nhập để thực hiện chức năng này"); }

    /**
     * Post count and thanks received are found by scanning every post on each call.
     */
    private JsonObject profile(User u, Session s) {
        int postCount = 0, thanked = 0;
        for (Post p : posts.values()) if (p.user == u) { postCount++; thanked += p.thanks.size(); }
        JsonObject j = o("userid", "" + u.id, "username", u.username, "fullname", u.fullname, "email", u.email,
                "address", u.address, "city", u.city, "phonenumber", u.phone, "sex", u.sex, "avatar", u.avatar,
                "birthday", u.birthday, "posts", "" + postCount, "followercount", "" + u.followers,
                "followingcount", "" + u.following, "thankedcount", "" + thanked, "usergroupid", "" + u.groupId,
                "usergrouptitle", u.groupTitle, "usertitle", u.title, "joindate", "" + u.joined,
                "lastactivity", "" + u.lastActivity, "message", "");
        return s != null && s.user == u ? creds(s, j) : j;
    }

    /**
     * Compares case-insensitively against the trimmed name, and null counts as an empty name.
     */
    private User byName(String name) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name == null ? "" : name.trim())) return u;
        return null;
    }

    /**
     * Each successful login creates a new session and leaves earlier sessions of the user valid.
     */
    private Reply login(StandInServer.Params p, Session s) {
        User u = byName(p.get("username"));
        if (u == null || !u.passwordMd5.equals(md5(p.get("password", ""))))
            return fail(1, "Tên đăng nhập hoặc mật khẩu không đúng");
        u.lastActivity = now();
        return ok(profile(u, newSession(u)));
    }

    /**
     * An empty fbuserid never matches, and a user whose fb is null never matches.
     */
    private Reply fbLogin(StandInServer.Params p, Session s) {
        String fb = p.get("fbuserid", "");
        for (User u : users.values())
            if (!fb.isEmpty() && fb.equals(u.fb)) { u.lastActivity = now(); return ok(profile(u, newSession(u))); }
        return fail(1, "Tài khoản Facebook này chưa được đăng ký");
    }

    /**
     * Checks run in this order and the first failure is returned. The email rule only asks for one
     * @ with no whitespace on either side, so "a@b" passes.
     */
    private Reply register(StandInServer.Params p, Session s) {
        String name = p.get("username", "").trim(), pass = p.get("password", ""), email = p.get("email", "").trim();
        if (name.length() < 3) return fail(1, "Tên đăng nhập phải có ít nhất 3 ký tự");
        if (pass.length() < 4) return fail(1, "Mật khẩu phải có ít nhất 4 ký tự");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return fail(1, "Email không hợp lệ");
        if (byName(name) != null) return fail(1, "Tên đăng nhập đã có người sử dụng");
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return fail(1, "Email đã được sử dụng");
            if (u.fb != null && u.fb.equals(p.get("fbuserid"))) return fail(1, "Tài khoản Facebook này đã được đăng ký");
        }
        User u = new User();
        // The new id is the highest existing user id plus one. The full name falls back from
        // fullname to fbname to the username.
        u.id = Collections.max(users.keySet()) + 1; u.username = name; u.passwordMd5 = md5(pass); u.email = email;
        u.fullname = p.get("fullname", p.get("fbname", name)); u.fb = p.get("fbuserid"); u.sex = ""; u.birthday = "";
        u.phone = ""; u.address = ""; u.groupId = 2; u.groupTitle = "Thành viên"; u.title = "Thành viên mới";
        u.joined = now(); u.lastActivity = u.joined; u.avatar = IMG + "avatars/" + u.id + ".png";
        users.put(u.id, u);
        return ok(profile(u, newSession(u)));
    }

    /**
     * Matches by username or email, case-insensitively. It only answers status 0 with a message
     * naming the address, and nothing is sent.
     */
    private Reply forgotPassword(StandInServer.Params p, Session s) {
        String name = p.get("username", "").trim();
        for (User u : users.values())
            if (u.username.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name))
                return new Reply(0, "Hướng dẫn lấy lại mật khẩu đã được gửi tới " + u.email, new JsonPrimitive(""));
        return fail(1, "Tên đăng nhập không tồn tại");
    }

    /**
     * fullname is required. Phone, address and city keep their old values when absent.
     */
    private Reply updateProfile(StandInServer.Params p, Session s) {
        User me = me(p, s);
        if (me == null) return needLogin();
        if (p.get("fullname", "").trim().isEmpty()) return fail(1, "Vui lòng nhập họ tên");
        me.fullname = p.get("fullname").trim(); me.phone = p.get("phonenumber", me.phone);
        me.address = p.get("address", me.address); me.city = p.num("city", me.city);
        String sex = p.get("sex", "");
        // "1" or "Nam" in any case gives Nam, and "2" or "Nữ" gives Nữ. Any other value keeps the
        // old one.
        me.sex = sex.equals("1") || sex.equalsIgnoreCase("Nam") ? "Nam" : sex.equals("2") || sex.equals("Nữ") ? "Nữ" : me.sex;
        int d = p.num("bd_day", 0), m = p.num("bd_month", 0), y = p.num("bd_year", 0);
        // Stored as month-day-year, and only when all three are positive. Day 5, month 3, year
        // 1990 gives "3-5-1990".
        if (d > 0 && m > 0 && y > 0) me.birthday = m + "-" + d + "-" + y;
        StandInServer.Part up = p.files.get("upload");
        // An upload with bytes is stored as avatars/u{id}-{n} plus an extension, and the new URL
        // replaces the avatar.
        if (up != null && up.bytes.length > 0) me.avatar = store("avatars/u" + me.id + "-" + (nextUpload++), up);
        return ok(profile(me, s));
    }

    private Reply changePassword(StandInServer.Params p, Session s) {
        User me = me(p, s);
        if (me == null) return needLogin();
        String cur = p.get("currentpassword_md5", ""), np = p.get("newpassword_md5", "");
        // The app puts the typed passwords in these fields; an MD5 hex of the current one is accepted too.
        if (!me.passwordMd5.equals(md5(cur)) && !me.passwordMd5.equalsIgnoreCase(cur)) return fail(1, "Mật khẩu hiện tại không đúng");
        // The new password and its confirmation are compared exactly as sent, and only the new
        // one's MD5 is kept.
        if (np.isEmpty()) return fail(1, "Vui lòng nhập mật khẩu mới");
        if (!np.equals(p.get("newpasswordconfirm_md5", ""))) return fail(1, "Mật khẩu xác nhận không khớp");
        me.passwordMd5 = md5(np);
        return new Reply(0, "Đổi mật khẩu thành công", new JsonPrimitive(""));
    }


    /**
     * Walks from the forum up through its parents and stops at a parent id not in forums. Any
     * hidden forum on the way hides everything below it, except from a user of group 6. For
     * example, forum 12 under hidden forum 3 is hidden from a guest but shown to group 6.
     */
    boolean canView(Forum f, User u) {
        for (; f != null; f = forums.get(f.parent)) if (!f.canView && (u == null || u.groupId != 6)) return false;
        return true;
    }

    /**
     * Returns the topmost ancestor present in forums, or the forum itself when it is top level.
     */
    Forum category(Forum f) {
        while (f.parent != 0 && forums.containsKey(f.parent)) f = forums.get(f.parent);
        return f;
    }

    /**
     * The forum itself counts as its own ancestor.
     */
    boolean under(Forum f, int ancestor) {
        for (; f != null; f = forums.get(f.parent)) if (f.id == ancestor) return true;
        return false;
    }

    /**
     * forumId 0 means every forum. Otherwise the forum and all its subforums are included.
     */
    List<Topic> visibleTopics(int forumId, User viewer, boolean withStickies) {
        List<Topic> l = new ArrayList<>();
        for (Topic t : topics.values())
            if ((forumId == 0 || under(t.forum, forumId)) && canView(t.forum, viewer) && (withStickies || !t.sticky)) l.add(t);
        return l;
    }

    /**
     * A topic the viewer may not see is returned as null, the same as a missing one.
     */
    private Topic topic(StandInServer.Params p, Session s) {
        Topic t = topics.get(p.num("threadid", -1));
        return t != null && canView(t.forum, viewer(s)) ? t : null;
    }

    /**
     * All four comparators put the newest or largest first, and ties go to the higher id first, so
     * orders are stable between calls.
     */
    static final Comparator<Topic> BY_LAST = (a, b) -> a.last() != b.last() ? Long.compare(b.last(), a.last()) : Integer.compare(b.id, a.id);
    static final Comparator<Topic> BY_TIME = (a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Integer.compare(b.id, a.id);
    static final Comparator<Topic> BY_VIEWS = (a, b) -> a.views != b.views ? Integer.compare(b.views, a.views) : Integer.compare(b.id, a.id);
    static final Comparator<Topic> BY_REPLIES = (a, b) -> a.posts.size() != b.posts.size() ? Integer.compare(b.posts.size(), a.posts.size()) : Integer.compare(b.id, a.id);

    /**
     * Lists the direct children of forumid, where 0 gives the top level. can_post is false for a
     * link forum or one the viewer can't see. An unknown non-zero id fails.
     */
    private Reply getForums(StandInServer.Params p, Session s) {
        int fid = p.num("forumid", 0);
        if (fid != 0 && !forums.containsKey(fid)) return fail(1, "Diễn đàn không tồn tại");
        boolean desc = p.num("return_description", 0) == 1;
        JsonArray a = new JsonArray();
        for (Forum f : forums.values()) {
            if (f.parent != fid) continue;
            boolean view = canView(f, viewer(s));
            JsonObject j = o("forum_id", "" + f.id, "forum_name", f.name, "parentid", "" + f.parent,
                    "can_post", view && f.canPost && f.link.isEmpty(), "can_view", view, "prefixrequired", f.prefixRequired, "link", f.link);
            if (desc) j.addProperty("description", f.desc);
            a.add(j);
        }
        // When there are no children the result is JSON null rather than an empty array.
        return ok(a.size() == 0 ? JsonNull.INSTANCE : a);
    }

    /**
     * Lists only topics placed directly in this forum, not those in subforums. The link check
     * comes before the view check, so a hidden link forum still answers status 2.
     */
    private Reply forumThreads(StandInServer.Params p, Session s) {
        Forum f = forums.get(p.num("fid", -1));
        if (f == null) return fail(1, "Diễn đàn không tồn tại");
        if (!f.link.isEmpty()) return new Reply(2, "", o("link", f.link));
        if (!canView(f, viewer(s))) return fail(1, "Bạn không có quyền xem diễn đàn này");
        List<Topic> normal = new ArrayList<>(), sticky = new ArrayList<>();
        for (Topic t : topics.values()) if (t.forum == f) (t.sticky ? sticky : normal).add(t);
        normal.sort(BY_LAST); sticky.sort(BY_LAST);
        int page = p.num("page", 0);
        // Stickies are sent only with page 0 or below. Later pages get an empty stickies array.
        return ok(o("threads", threads(page(normal, page, perPage(p))), "stickies", threads(page <= 0 ? sticky : new ArrayList<Topic>())));
    }

    /**
     * Clamps perpage to between 1 and 50 with a default of 20, so 0 gives 1 and 80 gives 50.
     */
    private static int perPage(StandInServer.Params p) { return Math.max(1, Math.min(50, p.num("perpage", 20))); }

    private Reply filtered(StandInServer.Params p, Session s, Comparator<Topic> order, boolean selectedOnly) {
        List<Topic> l = visibleTopics(p.num("forumid", 0), viewer(s), false);
        if (selectedOnly) l.removeIf(t -> !t.selected);
        l.sort(order);
        return ok(threads(page(l, p.num("page", 0), perPage(p))));
    }

    /**
     * For each category forum the viewer can see, picks its newest visible non-sticky topic that
     * has an image, or the newest one if none has. Categories with no such topics are skipped.
     */
    private JsonArray featured(User viewer) {
        List<Topic> out = new ArrayList<>();
        for (Forum c : forums.values()) {
            if (c.cat == null || !canView(c, viewer)) continue;
            List<Topic> l = visibleTopics(c.id, viewer, false);
            l.sort(BY_TIME);
            Topic pick = l.isEmpty() ? null : l.get(0);
            for (Topic t : l) if (!image(t).isEmpty()) { pick = t; break; }
            if (pick != null) out.add(pick);
        }
        return threads(out);
    }

    /**
     * categories is a comma list of category ids, for example "3, x,5" gives {3,5}. Parts that are
     * not numbers are skipped, and no valid ids means no filter. A topic matches through its
     * topmost ancestor.
     */
    private JsonArray feeds(StandInServer.Params p, Session s, Comparator<Topic> order) {
        Set<Integer> cats = new LinkedHashSet<>();
        for (String c : p.get("categories", "").split(",")) try { cats.add(Integer.parseInt(c.trim())); } catch (NumberFormatException e) { /* skip */ }
        List<Topic> l = new ArrayList<>();
        for (Topic t : visibleTopics(0, viewer(s), false)) if (cats.isEmpty() || cats.contains(category(t.forum).id)) l.add(t);
        l.sort(order);
        return threads(page(l, p.num("page", 0), LIST_PAGE));
    }

    /**
     * Case-insensitive, with dot matching newlines, and lazy, so each [IMG] pairs with the nearest
     * [/IMG].
     */
    static final Pattern IMG_TAG = Pattern.compile("(?is)\\[IMG\\](.*?)\\[/IMG\\]");

    /**
     * Uses the first [IMG] URL in the opening post. Otherwise a topic flagged img gets a generated
     * URL, and any other topic gets an empty string, which callers read as no image.
     */
    String image(Topic t) {
        Matcher m = IMG_TAG.matcher(t.posts.get(0).raw);
        return m.find() ? m.group(1).trim() : t.image ? IMG + "threads/" + t.id + ".png" : "";
    }

    int likes(Topic t) { int n = 0; for (Post p : t.posts) n += p.thanks.size(); return n; }

    /**
     * Several values are repeated under feed-style keys (name, message, picture, link and
     * created_time) so the same object serves both thread lists and feeds. thumbs is null when
     * there is no image.
     */
    JsonObject thread(Topic t) {
        String img = image(t), desc = shortText(t.posts.get(0).raw, 160), when = "" + t.time;
        Forum cat = category(t.forum);
        return o("threadid", "" + t.id, "forumid", "" + t.forum.id, "title", t.title, "short_desc", desc,
                "username", t.user.username, "userid", "" + t.user.id, "useravatar", t.user.avatar, "datetime", when,
                "open", t.open ? "1" : "0", "visible", "1", "sticky", t.sticky ? "1" : "0", "fb_count", t.fb[0] + t.fb[1] + t.fb[2],
                "views", "" + t.views, "commentcount", "" + (t.posts.size() - 1), "likecount", "" + likes(t),
                "imageurl", img, "thumbs", img.isEmpty() ? null : o("360x216", IMG + "thumbs/360x216/thread-" + t.id + ".png"),
                "prefixid", t.prefix == 0 ? "" : "" + t.prefix, "prefixname", t.prefix == 0 ? "" : prefixes.get(t.prefix),
                "catename", cat.name, "cateid", "" + cat.id, "forumname", t.forum.name, "wttfbfeedid", "" + t.id, "fbfeedid", "0",
                "name", t.forum.name, "message", desc, "picture", img, "link", WEB + "threads/" + t.id, "created_time", when,
                "lastpost", "" + t.last(), "fb_like_count", "" + t.fb[0], "fb_share_count", "" + t.fb[1], "fb_comment_count", "" + t.fb[2]);
    }

    JsonArray threads(List<Topic> l) { JsonArray a = new JsonArray(); for (Topic t : l) a.add(thread(t)); return a; }


    /**
     * Only the opening post carries the thread title, and later posts get an empty title.
     */
    private JsonObject post(Post p) {
        JsonArray thanks = new JsonArray();
        for (User u : p.thanks) thanks.add(o("userid", "" + u.id, "username", u.username, "useravatar", u.avatar));
        boolean first = p.topic.posts.get(0) == p;
        return o("postid", "" + p.id, "threadid", "" + p.topic.id, "title", first ? p.topic.title : "", "datetime", "" + p.time,
                "content", html(p.raw), "userid", "" + p.user.id, "username", p.user.username, "useravatar", p.user.avatar,
                "usertitle", p.user.title, "thanks", thanks);
    }

    /**
     * Only a request for page 0 or below counts a view. lastpagenum is (posts − 1) / 20: 41 posts
     * give 2, with page 2 holding one post, and 40 posts give 1.
     */
    private Reply getPosts(StandInServer.Params p, Session s) {
        Topic t = topic(p, s);
        if (t == null) return fail(1, "Chủ đề không tồn tại hoặc bạn không có quyền xem");
        int page = p.num("page", 0);
        if (page <= 0) t.views++;
        JsonArray a = new JsonArray();
        for (Post x : page(t.posts, page, POSTS_PER_PAGE)) a.add(post(x));
        return ok(o("posts", a, "replycount", t.posts.size() - 1, "lastpagenum", (t.posts.size() - 1) / POSTS_PER_PAGE));
    }

    /**
     * Returns null when posting is allowed, or otherwise the reason to send back.
     */
    private String postable(Topic t, User me) {
        if (!canView(t.forum, me) || !t.forum.canPost || !t.forum.link.isEmpty()) return "Bạn không có quyền gửi bài trong diễn đàn này";
        return t.open ? null : "Chủ đề đã bị khóa";
    }

    private Reply newPost(StandInServer.Params p, Session s) {
        User me = me(p, s);
        if (me == null) return needLogin();
        Topic t = topic(p, s);
        if (t == null) return fail(1, "Chủ đề không tồn tại");
        String why = postable(t, me), content = p.get("content", "").trim();
        if (why != null) return fail(1, why);
        if (content.isEmpty()) return fail(1, "Nội dung bài viết quá ngắn");
        // The time is never earlier than the current last post, so times stay non-decreasing and
        // last() keeps returning the newest post.
        Post x = addPost(t, me, content, Math.max(now(), t.last()));
        return ok(o("postid", "" + x.id, "replycount", t.posts.size() - 1, "lastpagenum", (t.posts.size() - 1) / POSTS_PER_PAGE));
    }

    /**
     * Checks run in order: login, forum, permission, title, content, then prefix. A prefix must be
     * listed for this exact forum, and prefixrequired 1 refuses prefix 0.
     */
    private Reply newThread(StandInServer.Params p, Session s) {
        User me = me(p, s);
        if (me == null) return needLogin();
        Forum f = forums.get(p.num("forumid", -1));
        if (f == null) return fail(1, "Diễn đàn không tồn tại");
        if (!canView(f, me) || !f.canPost || !f.link.isEmpty()) return fail(1, "Bạn không có quyền gửi bài trong diễn đàn này");
        String title = p.get("title", "").trim(), content = p.get("content", "").trim();
        int prefix = p.num("prefixid", 0);
        if (title.isEmpty()) return fail(1, "Vui lòng nhập tiêu đề");
        if (content.isEmpty()) return fail(1, "Nội dung bài viết quá ngắn");
        if (prefix != 0 && (!prefixForums.containsKey(prefix) || !prefixForums.get(prefix).contains(f.id))) return fail(1, "Tiền tố không hợp lệ");
        if (prefix == 0 && f.prefixRequired == 1) return fail(1, "Vui lòng chọn tiền tố cho chủ đề");
        Topic t = new Topic();
        // The new id is the highest topic id plus one. The topic is added to topics only after its
        // opening post exists, so last() never sees an empty list.
        t.id = Collections.max(topics.keySet()) + 1; t.forum = f; t.user = me; t.time = now(); t.title = title; t.prefix = prefix;
        Post x = addPost(t, me, content, t.time);
        topics.put(t.id, t);
        return ok(o("threadid", "" + t.id, "postid", "" + x.id));
    }

    private Reply subscribe(StandInServer.Params p, Session s, boolean on) {
        User me = me(p, s);
        if (me == null) return needLogin();
        Topic t = topic(p, s);
        if (t == null) return fail(1, "Chủ đề không tồn tại");
        if (on) me.subs.add(t.id); else me.subs.remove(t.id);
        return ok(o("check", on ? 1 : 0));
    }

    /**
     * A missing thank param counts as "1". "1", "true" or "thank" (the last two in any case) adds
     * the thank, and any other value removes it.
     */
    private Reply thank(StandInServer.Params p, Session s) {
        User me = me(p, s);
        if (me == null) return needLogin();
        Post x = posts.get(p.num("postid", -1));
        if (x == null || !canView(x.topic.forum, me)) return fail(1, "Bài viết không tồn tại");
        String v = p.get("thank", "1").trim();
        boolean on = v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("thank");
        if (on) x.thanks.add(me); else x.thanks.remove(me);
        return ok(o("postid", "" + x.id, "check", on ? 1 : 0, "thankcount", x.thanks.size()));
    }

    private Reply report(StandInServer.Params p, Session s) {
        User me = me(p, s);
        if (me == null) return needLogin();
        Post x = posts.get(p.num("postid", -1));
        if (x == null || !canView(x.topic.forum, me)) return fail(1, "Bài viết không tồn tại");
        String why = p.get("message", "").trim();
        if (why.isEmpty()) return fail(1, "Vui lòng nhập lý do báo cáo");
        reports.add(new String[]{"" + me.id, "" + x.id, why});
        return new Reply(0, "Cảm ơn bạn đã báo cáo", new JsonPrimitive(""));
    }

    /**
     * Skips ids that are not numbers, unknown posts and posts the viewer can't see. Each remaining
     * post has its own quotes removed so quotes don't nest, then is wrapped as
     * [QUOTE=name;postid]. For example, "5001, x" quotes only post 5001.
     */
    private Reply quote(StandInServer.Params p, Session s) {
        StringBuilder sb = new StringBuilder();
        for (String id : p.get("postids", "").split(",")) {
            Post x;
            try { x = posts.get(Integer.parseInt(id.trim())); } catch (NumberFormatException e) { continue; }
            if (x == null || !canView(x.topic.forum, viewer(s))) continue;
            String body = x.raw.replaceAll("(?is)\\[QUOTE[^\\]]*\\].*?\\[/QUOTE\\]\\s*", "").trim();
            sb.append("[QUOTE=").append(x.user.username).append(';').append(x.id).append(']').append(body).append("[/QUOTE]\n");
        }
        return sb.length() == 0 ? fail(1, "Bài viết không tồn tại") : ok(o("content", sb.toString()));
    }


    /**
     * Sorts the list in place, newest first with ties to the higher id, and returns the same list.
     */
    private static List<Pm> sortPms(List<Pm> l) {
        l.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Integer.compare(b.id, a.id));
        return l;
    }

    /**
     * pmid and pmtextid both carry the message id, and the text goes through html().
     */
    private JsonArray pmArray(List<Pm> l) {
        JsonArray a = new JsonArray();
        for (Pm m : l)
            a.add(o("pmid", "" + m.id, "pmtextid", "" + m.id, "parentpmid", "" + m.parent, "title", m.title, "message", html(m.msg),
                    "fromuserid", "" + m.from.id, "fromusername", m.from.username, "fromuseravatar", m.from.avatar,
                    "touserid", "" + m.to.id, "tousername", m.to.username, "messageread", m.read ? "1" : "0", "dateline", "" + m.time));
        return a;
    }

    /**
     * Without pmid, every message to or from me is listed. With pmid, only that conversation is
     * listed, matched by root(), and it must be mine. Only the messages on the returned page that
     * were sent to me are marked read, and since this happens after the JSON is built, this reply
     * still shows them unread.
     */
    private Reply pmHistory(StandInServer.Params p, Session s) {
        User me = me(p, s);
        if (me == null) return needLogin();
        String pmid = p.get("pmid", "");
        Pm base = pmid.isEmpty() ? null : pms.get(p.num("pmid", -1));
        if (!pmid.isEmpty() && (base == null || (base.from != me && base.to != me))) return fail(1, "Tin nhắn không tồn tại");
        List<Pm> l = new ArrayList<>();
        for (Pm m : pms.values())
            if ((m.from == me || m.to == me) && (base == null || root(m) == root(base))) l.add(m);
        List<Pm> pageList = page(sortPms(l), p.num("page", 0), LIST_PAGE);
        JsonArray out = pmArray(pageList);
        for (Pm m : pageList) if (m.to == me) m.read = true;
        return ok(out);
    }

    /**
     * One step is enough because newPm stores the root, never an intermediate message, as parent.
     */
    private int root(Pm m) { return m.parent != 0 ? m.parent : m.id; }

    /**
     * The recipient is looked up by id, falling back to username. A reply to pmid joins that
     * conversation's root, and the id is the highest PM id plus one, or 701 when there are none.
     */
    private Reply newPm(StandInServer.Params p, Session s) {
        User me = me(p, s);
        if (me == null) return needLogin();
        User to = users.get(p.num("recipient_id", -1));
        if (to == null) to = byName(p.get("recipient_username"));
        if (to == null) return fail(1, "Người nhận không tồn tại");
        String msg = p.get("message", "").trim(), title = p.get("title", "").trim();
        if (msg.isEmpty()) return fail(1, "Vui lòng nhập nội dung tin nhắn");
        Pm m = new Pm();
        if (!p.get("pmid", "").isEmpty()) {
            Pm base = pms.get(p.num("pmid", -1));
            if (base == null || (base.from != me && base.to != me)) return fail(1, "Tin nhắn không tồn tại");
            m.parent = root(base);
        }
        m.id = (pms.isEmpty() ? 700 : Collections.max(pms.keySet())) + 1; m.from = me; m.to = to;
        m.title = title.isEmpty() ? "(Không có tiêu đề)" : title; m.msg = msg; m.time = now();
        pms.put(m.id, m);
        return new Reply(0, "Đã gửi tin nhắn", o("pmid", "" + m.id));
    }


    /**
     * Newest first, with ties to the higher id.
     */
    private List<Video> videosOf(int cate) {
        List<Video> l = new ArrayList<>();
        for (Video v : videos) if (v.cate == cate) l.add(v);
        l.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Integer.compare(b.id, a.id));
        return l;
    }

    /**
     * Most viewed first over all categories, with ties to the higher id.
     */
    private List<Video> trending() {
        List<Video> l = new ArrayList<>(videos);
        l.sort((a, b) -> b.views != a.views ? Integer.compare(b.views, a.views) : Integer.compare(b.id, a.id));
        return l;
    }

    private JsonArray videoArray(List<Video> l) {
        JsonArray a = new JsonArray();
        for (Video v : l)
            a.add(o("id", "" + v.id, "cate_id", "" + v.cate, "title", v.title, "description", v.desc, "link", WEB + "videos/" + v.id,
                    "views", "" + v.views, "post_shares", "" + v.shares, "img_thumb", IMG + "videos/" + v.id + "/thumb.png",
                    "img_medium", IMG + "videos/" + v.id + "/medium.png", "stream_link", WEB + "videos/" + v.id + ".mp4",
                    "youtube_link", "https://www.youtube.com/watch?v=" + v.yt, "created_time", "" + v.time));
        return a;
    }


    /**
     * Every forum gets an icon entry under forums, but only forums with cat appear in categories.
     * Their order counts from 0 in forum map order, and the colour defaults to #3F51B5.
     */
    private JsonObject settings() {
        JsonArray cats = new JsonArray(); JsonObject fs = new JsonObject();
        int order = 0;
        for (Forum f : forums.values()) {
            String client = f.cat != null ? str(f.cat, "full", "") : "";
            fs.add("" + f.id, o("android_full", IMG + "forums/" + f.id + "/full.png", "android_client_full", client,
                    "android_icon", IMG + "forums/" + f.id + "/icon.png", "android_client_icon", "default"));
            if (f.cat == null) continue;
            cats.add(o("forum_id", f.id, "name", f.name, "color", str(f.cat, "color", "#3F51B5"), "client_image", str(f.cat, "client", ""),
                    "image", IMG + "categories/" + f.id + ".png", "is_default", f.cat.has("default") ? 1 : 0, "order", order++));
        }
        return o("categories", cats, "forums", fs, "ads", ads, "newest_version", newestVersion);
    }


    JsonObject search(StandInServer.Params p) {
        List<String> words = new ArrayList<>();
        // The query is folded and split on runs of anything but letters and digits, so "Xe Đẹp!"
        // gives the terms xe and dep.
        for (String w : fold(p.get("q", "")).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
        String[] terms = words.toArray(new String[0]);
        // forumid keeps topics in the listed forums or their subforums. nforumid removes only
        // topics placed directly in a listed forum, and nthreadid removes threads. Only topics a
        // guest can see are searched.
        Set<Integer> only = ids(p.get("forumid", "")), notForums = ids(p.get("nforumid", "")), notThreads = ids(p.get("nthreadid", ""));
        boolean byPost = "post".equals(p.get("type"));
        List<Object[]> hits = new ArrayList<>();
        for (Topic t : topics.values()) {
            if (!canView(t.forum, null) || notThreads.contains(t.id) || notForums.contains(t.forum.id)) continue;
            boolean inForum = only.isEmpty();
            for (int f : only) inForum |= under(t.forum, f);
            if (!inForum) continue;
            // type=post scores every post, and any other type scores only the opening post. Each
            // whole-word hit scores 3 in the title and 1 in the text. With no terms, every
            // candidate is kept with score 0.
            for (Post x : byPost ? t.posts : t.posts.subList(0, 1)) {
                String text = shortText(x.raw, 100000);
                int score = 0;
                for (String term : terms) score += 3 * count(fold(t.title), term) + count(fold(text), term);
                if (terms.length == 0 || score > 0) hits.add(new Object[]{x, score, text});
            }
        }
        Comparator<Object[]> order = null;
        // Keys are field-direction pairs, by default score then time, both descending. Unknown
        // keys are ignored, and a direction other than desc sorts ascending. The newest post id
        // breaks the remaining ties.
        for (String key : p.get("sort", "_score-desc,dateline-desc").split(",")) {
            String[] kd = key.trim().split("-");
            Comparator<Object[]> c = null;
            switch (kd[0]) {
                case "_score": c = Comparator.comparingInt(h -> (Integer) h[1]); break;
                case "dateline": c = Comparator.comparingLong(h -> ((Post) h[0]).time); break;
                case "views": c = Comparator.comparingInt(h -> ((Post) h[0]).topic.views); break;
                case "replycount": c = Comparator.comparingInt(h -> ((Post) h[0]).topic.posts.size()); break;
                default: break;
            }
            if (c == null) continue;
            if (kd.length > 1 && kd[1].equals("desc")) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        Comparator<Object[]> byId = Comparator.comparingInt(h -> -((Post) h[0]).id);
        hits.sort(order == null ? byId : order.thenComparing(byId));
        // limit is clamped to between 1 and 100 with a default of 16. An offset param wins over
        // page, so page 2 with limit 16 starts at 32.
        int limit = Math.max(1, Math.min(100, p.num("limit", 16)));
        int offset = p.get("offset") != null ? Math.max(0, p.num("offset", 0)) : Math.max(0, p.num("page", 0)) * limit;
        JsonArray out = new JsonArray();
        for (Object[] h : hits.subList(Math.min(offset, hits.size()), Math.min(hits.size(), offset + limit))) {
            Post x = (Post) h[0]; Topic t = x.topic; String text = (String) h[2];
            JsonArray ht = new JsonArray(), hp = new JsonArray();
            // A highlight is added only when at least one term was marked in it.
            if (terms.length > 0) {
                String a = mark(t.title, terms), b = mark(snippet(text, terms), terms);
                if (a.contains("<em>")) ht.add(a);
                if (b.contains("<em>")) hp.add(b);
            }
            out.add(o("_id", byPost ? "post-" + x.id : "thread-" + t.id, "_score", (Integer) h[1],
                    "_source", o("threadid", "" + t.id, "postid", x.id, "title", t.title, "username", x.user.username,
                            "views", "" + t.views, "replycount", "" + (t.posts.size() - 1), "dateline", "" + x.time,
                            "pagetext", text, "url", WEB + "threads/" + t.id),
                    "highlight", o("title", ht, "pagetext", hp)));
        }
        // "total" counts all the hits, whatever the offset.
        return o("post", o("total", hits.size(), "hits", out));
    }

    /**
     * Parses a comma list of ints, skipping parts that are not numbers. An empty string gives an
     * empty set.
     */
    private static Set<Integer> ids(String s) {
        Set<Integer> out = new LinkedHashSet<>();
        for (String x : s.split(",")) try { out.add(Integer.parseInt(x.trim())); } catch (NumberFormatException e) { /* skip */ }
        return out;
    }

    /**
     * Matches the term literally and only where no letter or digit touches it, so "xe" does not
     * hit "xem".
     */
    private static Pattern word(String term) { return Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(term) + "(?![\\p{L}\\p{N}])"); }

    private static int count(String hay, String term) {
        int n = 0;
        for (Matcher m = word(term).matcher(hay); m.find(); ) n++;
        return n;
    }

    /**
     * Takes 200 characters starting 60 before the earliest term hit, or from the start when
     * nothing hits. Offsets found in the folded text are used on the original, which works because
     * fold keeps lengths.
     */
    private static String snippet(String text, String[] terms) {
        String f = fold(text); int at = -1;
        for (String t : terms) { Matcher m = word(t).matcher(f); if (m.find() && (at < 0 || m.start() < at)) at = m.start(); }
        int from = Math.max(0, at - 60);
        return text.substring(from, Math.min(text.length(), from + 200));
    }

    /**
     * Finds term ranges in the folded text and wraps each run of marked characters in the original
     * in <em>. Touching or overlapping hits merge into one run.
     */
    private static String mark(String text, String[] terms) {
        String f = fold(text); boolean[] on = new boolean[text.length()];
        for (String t : terms) for (Matcher m = word(t).matcher(f); m.find(); ) Arrays.fill(on, m.start(), m.end(), true);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (on[i] && (i == 0 || !on[i - 1])) sb.append("<em>");
            sb.append(text.charAt(i));
            if (on[i] && (i == text.length() - 1 || !on[i + 1])) sb.append("</em>");
        }
        return sb.toString();
    }

    /** Lower case without Vietnamese marks, one char per char, so positions stay the same. */
    static String fold(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // Takes the first character of the NFD form, which is the base letter. For example
            // "Đẹp" folds to "dep": ẹ decomposes to e, but đ has no decomposition and is mapped by
            // hand after lower-casing.
            char b = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
            b = Character.toLowerCase(b);
            sb.append(b == 'đ' ? 'd' : b);
        }
        return sb.toString();
    }


    /**
     * The extension comes from a 2 to 4 character suffix on the file name, else from png or gif in
     * the content type, else jpg. The full URL under IMG is returned.
     */
    String store(String pathNoExt, StandInServer.Part part) {
        String ext = "jpg", name = part.filename == null ? "" : part.filename.toLowerCase(Locale.ROOT), type = part.type == null ? "" : part.type;
        Matcher m = Pattern.compile("\\.([a-z0-9]{2,4})$").matcher(name);
        if (m.find()) ext = m.group(1);
        else if (type.contains("png")) ext = "png";
        else if (type.contains("gif")) ext = "gif";
        String path = pathNoExt + "." + ext;
        files.put(path, new Object[]{ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : "image/jpeg", part.bytes});
        return IMG + path;
    }

    /**
     * For /threads/{id}, renders the title and every post if a guest may see the thread. Any other
     * path, or a hidden thread, gets a generic page showing the escaped path.
     */
    String pageHtml(String path) {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        Matcher m = Pattern.compile("^/threads/(\\d+)").matcher(path);
        Topic t = m.find() ? topics.get(Integer.parseInt(m.group(1))) : null;
        if (t != null && canView(t.forum, null)) {
            sb.append("<h1>").append(esc(t.title)).append("</h1>");
            for (Post x : t.posts) sb.append("<p><b>").append(esc(x.user.username)).append("</b>: ").append(html(x.raw)).append("</p>");
        } else {
            sb.append("<h1>Forum</h1><p>").append(esc(path)).append("</p>");
        }
        return sb.append("</body></html>").toString();
    }


    /**
     * Escaping runs first so the user's own markup stays text, and only the listed BBCode tags are
     * then turned into HTML. [QUOTE=name;id] becomes a blockquote headed by the name, and the id
     * is dropped.
     */
    static String html(String raw) {
        String s = esc(raw);
        s = IMG_TAG.matcher(s).replaceAll("<img src=\"$1\"/>");
        s = s.replaceAll("(?is)\\[URL=([^\\]]*)\\](.*?)\\[/URL\\]", "<a href=\"$1\">$2</a>");
        s = s.replaceAll("(?is)\\[URL\\](.*?)\\[/URL\\]", "<a href=\"$1\">$1</a>");
        s = s.replaceAll("(?is)\\[QUOTE=([^;\\]]*)(;\\d+)?\\]", "<blockquote><b>$1</b>: ");
        s = s.replaceAll("(?is)\\[QUOTE\\]", "<blockquote>").replaceAll("(?is)\\[/QUOTE\\]\\n?", "</blockquote>");
        s = s.replaceAll("(?i)\\[(/?)([biu])\\]", "<$1$2>");
        return s.replace("\n", "<br/>");
    }

    /**
     * Removes images and whole quotes, strips every other bracket tag and collapses whitespace. It
     * then cuts to max characters and adds an ellipsis, for example max 5 on "Hello world" gives
     * "Hello…".
     */
    static String shortText(String raw, int max) {
        String s = IMG_TAG.matcher(raw).replaceAll(" ").replaceAll("(?is)\\[QUOTE[^\\]]*\\].*?\\[/QUOTE\\]", " ")
                .replaceAll("\\[/?[^\\]]+\\]", "").replaceAll("\\s+", " ").trim();
        return s.length() <= max ? s : s.substring(0, max).trim() + "…";
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /**
     * A page below 0 counts as 0. The result is a view over l, not a copy. For example, 25 items
     * on page 2 with 10 per page give items 20 to 24, and page 3 gives an empty list.
     */
    static <T> List<T> page(List<T> l, int page, int per) {
        int from = Math.max(0, page) * per;
        return from >= l.size() ? new ArrayList<T>() : l.subList(from, Math.min(l.size(), from + per));
    }

    long now() { return Math.max(start, System.currentTimeMillis() / 1000); }

    /**
     * Wraps the result through el(), so a String becomes a JSON string and null becomes JSON null.
     */
    static Reply ok(Object result) { return new Reply(0, "", el(result)); }

    static Reply fail(int status, String message) { return new Reply(status, message, new JsonPrimitive("")); }

    /**
     * Takes alternating keys and values, so it needs an even count with a String in every key
     * slot.
     */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    /**
     * Anything that is not null, a JsonElement, a Number or a Boolean is sent as its toString.
     */
    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    /**
     * A missing key or a JSON null gives def.
     */
    private static String str(JsonObject o, String k, String def) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def; }

    /**
     * True only for a present, non-zero int.
     */
    private static boolean flag(JsonObject o, String k) { return o.has(k) && o.get(k).getAsInt() != 0; }

    /**
     * Writes two lowercase hex digits per random byte, so the length is twice bytes.
     */
    private String hex(int bytes) {
        byte[] b = new byte[bytes]; random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Gives the lowercase hex MD5 of the UTF-8 bytes. MD5 is a standard algorithm on every Java
     * platform, so the catch only rethrows unchecked.
     */
    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
