// Stands in for the app's backend (gate.php, upload.php and the uploaded files), keeping its state in memory.
package com.selmetec.mookieapp.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MookieServer {

    private record Follow(int dog, int other, long at) {}

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            this.code = code;
        }
    }

    private static final Gson GSON = new Gson();

    public final String url;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private int lastId;
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>(), profiles = new LinkedHashMap<>(),
            dogs = new LinkedHashMap<>(), stories = new LinkedHashMap<>(), posts = new LinkedHashMap<>(),
            responses = new LinkedHashMap<>(), activities = new LinkedHashMap<>(), articles = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, Integer> pins = new HashMap<>();
    private final List<Follow> follows = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** Crash reports received (their form fields), and app installations by Firebase instance id. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    public final Map<String, Map<String, String>> installations = new ConcurrentHashMap<>();
    public final MookieStore store = new MookieStore();

    private MookieServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        for (JsonElement e : new JsonParser().parse(new InputStreamReader(
                MookieServer.class.getResourceAsStream("/articles.json"), UTF_8)).getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("id", articles.size() + 1);
            a.add("created_at", a.get("published_at"));
            a.add("updated_at", a.get("published_at"));
            a.addProperty("is_visible", 1);
            articles.put(articles.size() + 1, a);
        }
        http.createContext("/", this::handle);
    }

    public static MookieServer start(int port) throws IOException {
        MookieServer server = new MookieServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out = null;
        if (path.startsWith("/files/")) {
            out = files.get(path.substring(7));
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        } else if (path.endsWith("/acra_report.php") && ex.getRequestMethod().equals("POST")) {
            reports.add(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            out = new byte[0];
        } else if (path.endsWith("/gate.php") || path.endsWith("/upload.php")) {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            JsonObject reply = new JsonObject();
            try {
                reply = path.endsWith("/upload.php") ? upload(q, ex) : gate(q, ex);
            } catch (Fail f) {
                reply.addProperty("resultCode", f.code);
            } catch (NumberFormatException e) {
                reply.addProperty("resultCode", -9);
            } catch (RuntimeException e) {
                reply.addProperty("resultCode", -8);
            }
            out = GSON.toJson(reply).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) {
                q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), UTF_8));
            }
        }
        return q;
    }

    private JsonObject upload(Map<String, String> q, HttpExchange ex) throws IOException {
        session(q);
        byte[] body = ex.getRequestBody().readAllBytes();
        String s = new String(body, ISO_8859_1), type = ex.getRequestHeaders().getFirst("Content-Type");
        int part = s.indexOf("name=\"image\""), start = s.indexOf("\r\n\r\n", part) + 4;
        if (type == null || part < 0 || start < 4) {
            throw new Fail(-4);
        }
        byte[] image = Arrays.copyOfRange(body, start, s.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start));
        JsonObject reply = new JsonObject();
        store(reply, "file_", image);
        store(reply, "thumb_file_", thumb(image));
        return reply;
    }

    private void store(JsonObject reply, String prefix, byte[] data) {
        String guid = UUID.randomUUID().toString();
        files.put(guid + ".jpg", data);
        reply.addProperty(prefix + "url", url + "/files/" + guid + ".jpg");
        reply.addProperty(prefix + "guid", guid);
        reply.addProperty(prefix + "size", data.length);
        reply.addProperty(prefix + "type", "image/jpeg");
    }

    private static byte[] thumb(byte[] image) {
        try {
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(image));
            int w = in.getWidth(), h = in.getHeight(), m = Math.max(w, h);
            if (m > 320) {
                BufferedImage t = new BufferedImage(w * 320 / m, h * 320 / m, BufferedImage.TYPE_INT_RGB);
                t.createGraphics().drawImage(in, 0, 0, t.getWidth(), t.getHeight(), null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(t, "jpg", out);
                return out.toByteArray();
            }
        } catch (Exception e) {
            // not a readable picture: the thumbnail is the upload itself
        }
        return image;
    }

    private JsonObject gate(Map<String, String> q, HttpExchange ex) {
        String action = q.getOrDefault("action", "");
        JsonElement result = action(action, q, ex.getRemoteAddress().getAddress().getHostAddress());
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", 0);
        reply.add(action.equals("addDogProfile") ? "dogProfileId" : "result", result);
        return reply;
    }

    private JsonElement action(String action, Map<String, String> q, String ip) {
        switch (action) {
            case "installationUpdate", "resetPassword" -> {
                if (action.equals("resetPassword") && user(req(q, "email")) == null) {
                    throw new Fail(-5);
                }
                if (action.equals("installationUpdate")) {
                    installations.put(req(q, "firebaseInstanceId"), q);
                }
                return null;
            }
            case "login" -> {
                JsonObject u = user(req(q, "email"));
                if (u == null || !passwords.get(id(u)).equals(req(q, "pass"))) {
                    throw new Fail(-6);
                }
                return login(id(u));
            }
            case "signup" -> {
                String email = req(q, "email").trim(), pass = req(q, "pass");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new Fail(-12);
                }
                if (pass.length() < 6) {
                    throw new Fail(-11);
                }
                if (user(email) != null) {
                    throw new Fail(-10);
                }
                JsonObject u = row(users, ++lastId), p = row(profiles, id(u));
                u.addProperty("username", q.getOrDefault("user", email));
                u.addProperty("email", email);
                u.addProperty("is_banned", 0);
                u.addProperty("is_email_verified", 0);
                u.addProperty("client_signup_version", q.get("clientVersion"));
                u.addProperty("client_signup_ip", ip);
                p.addProperty("display_name", q.get("name"));
                passwords.put(id(u), pass);
                return login(id(u));
            }
            case "logout" -> {
                sessions.remove(q.get("serverToken"));
                return null;
            }
        }
        int uid = session(q);
        switch (action) {
            case "addDogProfile", "saveDogProfile" -> {
                if (num(q, "userProfile") != uid) {
                    throw new Fail(-9);
                }
                JsonObject d = action.equals("saveDogProfile") ? mine(uid, q, "dogProfile") : row(dogs, ++lastId), p = profiles.get(uid);
                if (action.equals("addDogProfile")) {
                    d.addProperty("short_code", code(dogs));
                    d.addProperty("human_user_profile_id", uid);
                }
                d.addProperty("name", req(q, "name"));
                d.addProperty("about", q.get("about"));
                d.addProperty("location", q.get("location"));
                d.addProperty("birth_date", q.containsKey("birthDate") ? Long.valueOf(q.get("birthDate")) : null);
                d.addProperty("breed_code", q.containsKey("breedCode") ? Integer.valueOf(q.get("breedCode")) : null);
                p.addProperty("display_name", q.get("userProfileName"));
                p.addProperty("about", q.get("userProfileAbout"));
                if ("1".equals(q.get("dogImageModified"))) {
                    d.addProperty("image_profile_url", q.get("dogImageUrl"));
                    d.addProperty("image_profile_thumb_url", q.get("dogThumbImageUrl"));
                }
                if ("1".equals(q.get("userImageModified"))) {
                    p.addProperty("image_profile_url", q.get("userImageUrl"));
                    p.addProperty("image_profile_thumb_url", q.get("userThumbImageUrl"));
                }
                d.addProperty("updated_at", now());
                p.addProperty("updated_at", now());
                return new JsonPrimitive(id(d));
            }
            case "getDog" -> {
                return dogJson(find(dogs, q));
            }
            case "getDogSearchList" -> {
                String text = q.get("searchQuery");
                return arr(page(dogs.values().stream().filter(d -> (text == null || (str(d, "name") + " " + str(d, "location")).toLowerCase().contains(text))
                        && (!q.containsKey("breed") || q.get("breed").equals(str(d, "breed_code")))
                        && (!"1".equals(q.get("withProfileImage")) || !str(d, "image_profile_url").isEmpty())), "created_at", q).stream().map(this::dogJson));
            }
            case "getDogCounters" -> {
                int d = id(get(dogs, q, "dog"));
                JsonObject r = new JsonObject();
                r.addProperty("numStories", stories.values().stream().filter(s -> num(s, "dog_profile_id") == d).count());
                r.addProperty("numFollowers", follows.stream().filter(f -> f.other() == d).count());
                r.addProperty("numFollowing", follows.stream().filter(f -> f.dog() == d).count());
                return r;
            }
            case "getArticle" -> {
                return find(articles, q);
            }
            case "getArticleList" -> {
                return arr(page(articles.values().stream(), "published_at", q).stream());
            }
            case "getStory" -> {
                return storyJson(find(stories, q), viewers(uid, q));
            }
            case "storyDelete", "storyPin", "storyUnpin" -> {
                JsonObject s = get(stories, q, "id");
                int sid = id(s), d = id(mine(uid, q, "dog"));
                if (num(s, "dog_profile_id") != d) {
                    throw new Fail(-9);
                }
                if (action.equals("storyPin")) {
                    pins.put(d, sid);
                } else {
                    pins.remove(d, sid);
                }
                if (action.equals("storyDelete")) {
                    stories.remove(sid);
                    posts.values().removeIf(p -> num(p, "story_id") == sid);
                    responses.values().removeIf(r -> num(r, "story_id") == sid);
                    activities.values().removeIf(a -> num(a, "act_story_id") == sid);
                }
                return null;
            }
            case "storyGetOnLocation" -> {
                double[] sw = coords(req(q, "southwest")), ne = coords(req(q, "northeast"));
                return storyList(uid, q, s -> (!q.containsKey("dog") || str(s, "dog_profile_id").equals(q.get("dog")))
                        && postsOf(id(s)).anyMatch(p -> {
                            double lat = dbl(p, "latitude"), lng = dbl(p, "longitude");
                            return lat >= sw[0] && lat <= ne[0] && (sw[1] <= ne[1] ? lng >= sw[1] && lng <= ne[1] : lng >= sw[1] || lng <= ne[1]);
                        }));
            }
            case "searchDogPosts" -> {
                Set<String> words = words(q.getOrDefault("searchQuery", "").replace(',', ' '));
                Integer pinned = q.containsKey("dog") ? pins.get(num(q, "dog")) : null;
                Predicate<JsonObject> match = s -> (!q.containsKey("dog") || str(s, "dog_profile_id").equals(q.get("dog")))
                        && (!q.containsKey("breed") || q.get("breed").equals(str(dogs.get(num(s, "dog_profile_id")), "breed_code")))
                        && (!"1".equals(q.get("withLocation")) || postsOf(id(s)).anyMatch(p -> !Double.isNaN(dbl(p, "latitude"))))
                        && (!"1".equals(q.get("withImages")) || postsOf(id(s)).anyMatch(p -> !str(p, "image_content_url").isEmpty()))
                        && words(postsOf(id(s)).map(p -> str(p, "text_content")).collect(Collectors.joining(" "))).containsAll(words);
                JsonArray list = storyList(uid, q, match.and(s -> !Objects.equals(id(s), pinned)));
                if ("1".equals(q.get("showPinned")) && pinned != null && match.test(stories.get(pinned))) {
                    JsonArray first = new JsonArray();
                    first.add(storyJson(stories.get(pinned), viewers(uid, q)));
                    first.addAll(list);
                    return first;
                }
                return list;
            }
            case "addStory" -> {
                int d = id(mine(uid, q, "dog"));
                long at = Long.parseLong(req(q, "publishedAt"));
                JsonObject s = row(stories, ++lastId), p = row(posts, ++lastId);
                s.addProperty("published_at", at);
                s.addProperty("short_code", code(stories));
                s.addProperty("dog_profile_id", d);
                p.addProperty("published_at", at);
                p.addProperty("story_id", id(s));
                p.addProperty("text_content", q.get("textContent"));
                p.addProperty("image_content_url", q.get("postImageUrl"));
                p.addProperty("image_content_thumb_url", q.get("postThumbImageUrl"));
                p.addProperty("location", q.get("locationText"));
                p.addProperty("latitude", q.containsKey("latitude") ? Double.valueOf(q.get("latitude")) : null);
                p.addProperty("longitude", q.containsKey("longitude") ? Double.valueOf(q.get("longitude")) : null);
                p.addProperty("youtube_video", q.get("youtubeVideo"));
                activity("new_post", d, d, s, 0, null);
                return null;
            }
            case "getStoryResponseList" -> {
                List<JsonObject> list = responsesOf(id(get(stories, q, "id"))).collect(Collectors.toList());
                int limit = Integer.parseInt(q.getOrDefault("limit", "0"));
                return arr(list.subList(limit > 0 ? Math.max(0, list.size() - limit) : 0, list.size()).stream().map(this::responseJson));
            }
            case "addStoryLike", "removeStoryLike", "addStoryComment", "removeStoryComment" -> {
                JsonObject s = get(stories, q, "id");
                int d = id(mine(uid, q, "dog")), owner = num(s, "dog_profile_id");
                JsonObject r = responsesOf(id(s)).filter(x -> num(x, "dog_profile_id") == d
                        && str(x, "reaction").equals(action.endsWith("Like") ? "like" : "comment")).reduce((a, b) -> b).orElse(null);
                if (action.equals("removeStoryComment")) {
                    r = get(responses, q, "comment");
                    if (num(r, "story_id") != id(s) || !str(r, "reaction").equals("comment") || (num(r, "dog_profile_id") != d && owner != d)) {
                        throw new Fail(-9);
                    }
                }
                if (action.startsWith("remove") && r != null) {
                    int rid = id(r);
                    responses.remove(rid);
                    activities.values().removeIf(a -> num(a, "act_response_id") == rid);
                } else if (action.equals("addStoryLike") && r == null) {
                    activity("like", d, owner, s, id(response(s, d, "like", null)), null);
                } else if (action.equals("addStoryComment")) {
                    String text = req(q, "comment");
                    if (r != null && str(r, "text_content").equals(text)) {
                        return new JsonPrimitive("RESULT_ALREADY_SENT");
                    }
                    r = response(s, d, "comment", text);
                    activity("add_comment", d, owner, s, id(r), text);
                    return new JsonPrimitive("RESULT_OK:" + id(r));
                }
                return null;
            }
            case "getUserStoryReaction" -> {
                Set<String> ids = new HashSet<>(Arrays.asList(q.getOrDefault("storyList", "").split(",")));
                return arr(responses.values().stream().filter(r -> str(r, "dog_profile_id").equals(q.get("dog"))
                        && str(r, "reaction").equals(q.get("reaction")) && ids.contains(str(r, "story_id"))).map(this::responseJson));
            }
            case "followDog", "unfollowDog" -> {
                int me = id(mine(uid, q, "id")), other = id(get(dogs, q, "dog"));
                if (me == other) {
                    throw new Fail(-9);
                }
                Follow f = follows.stream().filter(x -> x.dog() == me && x.other() == other).findFirst().orElse(null);
                boolean follow = action.equals("followDog");
                String status = (f == null) != follow ? (follow ? "ALREADY_FOLLOWED" : "NOT_FOLLOWED") : "OK";
                if (status.equals("OK") && follow) {
                    follows.add(new Follow(me, other, now()));
                    activity("follow", me, other, null, 0, null);
                } else if (status.equals("OK")) {
                    follows.remove(f);
                    activities.values().removeIf(a -> str(a, "activity_type").equals("follow") && num(a, "dog_profile_id") == me && num(a, "act_dog_profile_id") == other);
                }
                JsonObject counters = new JsonObject(), r = new JsonObject();
                counters.addProperty("numFollowers", follows.stream().filter(x -> x.other() == me).count());
                counters.addProperty("numFollowing", follows.stream().filter(x -> x.dog() == me).count());
                counters.addProperty("numDogFollowers", follows.stream().filter(x -> x.other() == other).count());
                counters.addProperty("numDogFollowing", follows.stream().filter(x -> x.dog() == other).count());
                r.addProperty("status", status);
                r.add("counters", counters);
                return r;
            }
            case "getFollowingStoryList" -> {
                Set<Integer> followed = followed(num(q, "dog"));
                return storyList(uid, q, s -> followed.contains(num(s, "dog_profile_id")));
            }
            case "getFollowersList", "getFollowingList", "getFollowersIdList", "getFollowingIdList" -> {
                int d = num(q, "dog");
                boolean followers = action.startsWith("getFollowers");
                List<JsonObject> list = page(follows.stream().filter(f -> (followers ? f.other() : f.dog()) == d).map(f -> {
                    JsonObject o = dogJson(dogs.get(followers ? f.dog() : f.other()));
                    o.addProperty("followed_at", f.at());
                    return o;
                }), "followed_at", q);
                return arr(action.endsWith("IdList") ? list.stream().map(o -> o.get("id")) : list.stream());
            }
            case "packGetList" -> {
                // no action creates packs
                return new JsonArray();
            }
            case "getExploreSections" -> {
                Set<Integer> mine = dogIds(uid), followed = q.containsKey("dog") ? followed(num(q, "dog")) : Set.of();
                JsonObject r = new JsonObject();
                r.add("articleList", arr(page(articles.values().stream(), "published_at", Map.of("limit", "5")).stream()));
                r.add("storyList", storyList(uid, Map.of("limit", "10"), s -> !mine.contains(num(s, "dog_profile_id"))));
                r.add("dogList", arr(page(dogs.values().stream().filter(d -> !mine.contains(id(d)) && !followed.contains(id(d))),
                        "created_at", Map.of("limit", "10")).stream().map(this::dogJson)));
                return r;
            }
            case "getDogActivityList" -> {
                Set<Integer> mine = dogIds(uid), seen = new HashSet<>(mine), dogIds = new HashSet<>(), storyIds = new HashSet<>();
                mine.forEach(d -> seen.addAll(followed(d)));
                List<JsonObject> list = page(activities.values().stream().filter(a -> seen.contains(num(a, "dog_profile_id"))
                        || mine.contains(num(a, "act_dog_profile_id"))), "created_at", q);
                for (JsonObject a : list) {
                    dogIds.add(num(a, "dog_profile_id"));
                    dogIds.add(num(a, "act_dog_profile_id"));
                    storyIds.add(num(a, "act_story_id"));
                }
                storyIds.remove(0);
                dogIds.remove(0);
                JsonObject r = new JsonObject();
                r.add("dogList", arr(dogIds.stream().map(d -> dogJson(dogs.get(d)))));
                r.add("storyList", arr(storyIds.stream().map(s -> storyJson(stories.get(s), mine))));
                r.add("postList", arr(storyIds.stream().flatMap(this::postsOf)));
                r.add("activityList", arr(list.stream()));
                return r;
            }
            case "storeGetProductList", "storeGetOrderHistory", "storeCreateNewOrder", "storeUpdateShippingAddress", "storeAbortOrder", "storeOrderSubmit" -> {
                return store.action(action, q, uid, str(users.get(uid), "email"));
            }
            default -> throw new Fail(-3);
        }
    }

    private JsonObject login(int uid) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, uid);
        JsonObject u = users.get(uid).deepCopy(), p = profiles.get(uid).deepCopy(), r = new JsonObject();
        p.add("dogList", arr(dogs.values().stream().filter(d -> num(d, "human_user_profile_id") == uid).map(this::dogJson)));
        u.add("user_profile", p);
        r.add("user", u);
        r.addProperty("serverToken", token);
        return r;
    }

    private JsonObject user(String email) {
        return users.values().stream().filter(u -> str(u, "email").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private int session(Map<String, String> q) {
        Integer uid = sessions.get(q.get("serverToken"));
        if (uid == null) {
            throw new Fail(-13);
        }
        return uid;
    }

    private JsonObject mine(int uid, Map<String, String> q, String key) {
        JsonObject d = get(dogs, q, key);
        if (num(d, "human_user_profile_id") != uid) {
            throw new Fail(-9);
        }
        return d;
    }

    private Set<Integer> dogIds(int uid) {
        return dogs.values().stream().filter(d -> num(d, "human_user_profile_id") == uid).map(MookieServer::id).collect(Collectors.toSet());
    }

    private Set<Integer> followed(int dog) {
        return follows.stream().filter(f -> f.dog() == dog).map(Follow::other).collect(Collectors.toSet());
    }

    private Set<Integer> viewers(int uid, Map<String, String> q) {
        return q.containsKey("userDog") ? Set.of(num(q, "userDog")) : dogIds(uid);
    }

    private JsonObject row(Map<Integer, JsonObject> table, int id) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("created_at", now());
        r.addProperty("updated_at", now());
        r.addProperty("is_visible", 1);
        table.put(id, r);
        return r;
    }

    private JsonObject response(JsonObject story, int dog, String reaction, String text) {
        JsonObject r = row(responses, ++lastId);
        r.addProperty("story_id", id(story));
        r.addProperty("dog_profile_id", dog);
        r.addProperty("reaction", reaction);
        r.addProperty("text_content", text);
        return r;
    }

    private void activity(String type, int dog, int actDog, JsonObject story, int response, String comment) {
        JsonObject a = row(activities, ++lastId);
        a.addProperty("activity_type", type);
        a.addProperty("dog_profile_id", dog);
        a.addProperty("act_dog_profile_id", actDog);
        a.addProperty("act_story_id", story == null ? 0 : id(story));
        a.addProperty("act_post_id", story == null ? 0 : postsOf(id(story)).findFirst().map(MookieServer::id).orElse(0));
        a.addProperty("act_response_id", response);
        a.addProperty("response_comment", comment);
    }

    private JsonObject dogJson(JsonObject dog) {
        JsonObject o = dog.deepCopy(), p = profiles.get(num(dog, "human_user_profile_id"));
        o.addProperty("num_following", follows.stream().filter(f -> f.dog() == id(dog)).count());
        o.addProperty("num_followers", follows.stream().filter(f -> f.other() == id(dog)).count());
        o.add("human_user_profile_name", p.get("display_name"));
        o.add("human_image_profile_url", p.get("image_profile_url"));
        o.add("human_image_profile_thumb_url", p.get("image_profile_thumb_url"));
        return o;
    }

    private JsonObject responseJson(JsonObject r) {
        JsonObject o = r.deepCopy();
        o.add("dog", dogJson(dogs.get(num(r, "dog_profile_id"))));
        return o;
    }

    private JsonObject storyJson(JsonObject story, Set<Integer> viewers) {
        JsonObject o = story.deepCopy();
        int id = id(story), dog = num(story, "dog_profile_id");
        List<JsonObject> list = responsesOf(id).collect(Collectors.toList());
        long likes = list.stream().filter(r -> str(r, "reaction").equals("like")).count();
        o.addProperty("num_responses", list.size());
        o.addProperty("num_likes", likes);
        o.addProperty("num_comments", list.size() - likes);
        o.addProperty("is_liked", list.stream().anyMatch(r -> str(r, "reaction").equals("like") && viewers.contains(num(r, "dog_profile_id"))) ? 1 : 0);
        o.addProperty("is_pinned", Objects.equals(pins.get(dog), id) ? 1 : 0);
        o.add("dog", dogJson(dogs.get(dog)));
        o.add("postList", arr(postsOf(id)));
        o.add("responseList", arr(list.stream().map(this::responseJson)));
        return o;
    }

    private JsonArray storyList(int uid, Map<String, String> q, Predicate<JsonObject> filter) {
        Set<Integer> viewers = viewers(uid, q);
        return arr(page(stories.values().stream().filter(filter), "published_at", q).stream().map(s -> storyJson(s, viewers)));
    }

    private Stream<JsonObject> postsOf(int story) {
        return posts.values().stream().filter(p -> num(p, "story_id") == story);
    }

    private Stream<JsonObject> responsesOf(int story) {
        return responses.values().stream().filter(r -> num(r, "story_id") == story);
    }

    // newest first by key, older than laterThan, at most limit (0: all)
    static List<JsonObject> page(Stream<JsonObject> rows, String key, Map<String, String> q) {
        long laterThan = Long.parseLong(q.getOrDefault("laterThan", String.valueOf(Long.MAX_VALUE)));
        int limit = Integer.parseInt(q.getOrDefault("limit", "0"));
        Stream<JsonObject> s = rows.filter(r -> r.get(key).getAsLong() < laterThan).sorted(Comparator
                .comparingLong((JsonObject r) -> r.get(key).getAsLong()).thenComparingInt(r -> r.get("id").getAsInt()).reversed());
        return (limit > 0 ? s.limit(limit) : s).collect(Collectors.toList());
    }

    private String code(Map<Integer, JsonObject> table) {
        String c = Integer.toString(random.nextInt(Integer.MAX_VALUE), 36);
        return table.values().stream().anyMatch(r -> str(r, "short_code").equals(c)) ? code(table) : c;
    }

    private static JsonObject find(Map<Integer, JsonObject> table, Map<String, String> q) {
        if (q.containsKey("id")) {
            return get(table, q, "id");
        }
        return table.values().stream().filter(r -> str(r, "short_code").equals(req(q, "x"))).findFirst().orElseThrow(() -> new Fail(-5));
    }

    static JsonObject get(Map<Integer, JsonObject> table, Map<String, String> q, String key) {
        JsonObject r = table.get(num(q, key));
        if (r == null) {
            throw new Fail(-5);
        }
        return r;
    }

    static String req(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(-4);
        }
        return v;
    }

    static int num(Map<String, String> q, String key) {
        return Integer.parseInt(req(q, key));
    }

    static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    static double dbl(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : Double.NaN;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static double[] coords(String latLng) {
        return Arrays.stream(latLng.split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    private static Set<String> words(String text) {
        return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}_]+")).filter(w -> !w.isEmpty()).collect(Collectors.toSet());
    }

    static JsonArray arr(Stream<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
