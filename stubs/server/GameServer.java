package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's own server, which can't be had here: a plain in-memory server that
 * answers the client's calls to game.php, reset.php and emailer.php, and serves a small news page
 * for the daily puzzle. It keeps players, games, chats and mails in memory and reads its word
 * lists from lists.txt beside this file. Start it from the project's root with:
 * java stubs/server/GameServer.java PORT [LIST_FILE]
 * It listens on 127.0.0.1; point the app at it with -Dwordsoup.server=http://127.0.0.1:PORT/
 * and -Dwordsoup.news=http://127.0.0.1:PORT/news
 */
public class GameServer {

    private static final String SEP = "\u00AC";
    private static final String REC = "\u00A4";
    private static final String FLD = "\u00A7";
    private static final String[] HEADLINES = {
        "Rain soaked city welcomes spring", "Market rally lifts local shares",
        "River festival draws record crowds", "New library opens downtown"
    };

    private static class User {
        long uid; String username; String email; String password; int ack; boolean completed; long balance = 15;
    }

    private static class Game {
        long gid; String type; long uid1; long uid2; String username1; String username2; long created; long updated;
        String u1state = "READY"; String u2state = "NOT_READY"; String gstate = "PENDING"; String language; int turn = 2;
        String data = ""; String chatLog = ""; long chatUpdated; long pendingAck; String pendingData;
    }

    private static class WordList {
        long lid; long cid; String name; String description; String words;
    }

    private final int port;
    private HttpServer http;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Game> games = new LinkedHashMap<>();
    private final Map<Long, String> categories = new LinkedHashMap<>();
    private final List<WordList> lists = new ArrayList<>();
    private final List<Map<String, String>> mails = new ArrayList<>();
    private final Random random = new Random();
    private long lastTime;
    private long nextId = 1000;

    public GameServer(int port, Path listFile) throws IOException {
        for (String line : Files.readAllLines(listFile, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 4) continue;
            long cid = categories.entrySet().stream().filter(e -> e.getValue().equals(f[0]))
                .map(Map.Entry::getKey).findFirst().orElse((long) categories.size() + 1);
            categories.put(cid, f[0]);
            WordList list = new WordList();
            list.lid = lists.size() + 1; list.cid = cid; list.name = f[1]; list.description = f[2]; list.words = f[3];
            lists.add(list);
        }
        listen(port);
        this.port = http.getAddress().getPort();
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** Takes the server off the network, as an outage would, or back on at the same port; the data stays. */
    public synchronized void setRunning(boolean running) throws IOException {
        if (running) {
            listen(port);
        } else {
            http.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        new GameServer(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/server/lists.txt"));
        System.out.println("Game server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    public int port() {
        return port;
    }

    /** Mails sent through emailer.php and reset.php, oldest first. */
    public synchronized List<Map<String, String>> mails() {
        return new ArrayList<>(mails);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(exchange.getRequestBody());
        String reply;
        String type = "text/plain; charset=UTF-8";
        synchronized (this) {
            if (path.endsWith("/game.php")) {
                reply = game(form);
            } else if (path.endsWith("/reset.php")) {
                reply = userByEmail(form.get("email")) == null ? "GG_USER_NOT_FOUND" : mail(form, "reset");
            } else if (path.endsWith("/emailer.php")) {
                reply = mail(form, form.get("mode"));
            } else if (path.contains("/news/articles/")) {
                int n = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                reply = "<html><body><h1>" + HEADLINES[n - 1] + "</h1></body></html>";
                type = "text/html; charset=UTF-8";
            } else if (path.endsWith("/news")) {
                StringBuilder page = new StringBuilder("<html><body><h2><a class=\"section\">Top Stories</a></h2><ul><li>");
                for (int i = 0; i < HEADLINES.length; i++)
                    page.append("<a href=\"/articles/").append(i + 1).append("\"><b>").append(i + 1).append("</b>")
                        .append(HEADLINES[i]).append("</a>");
                reply = page.append("</li></ul></body></html>").toString();
                type = "text/html; charset=UTF-8";
            } else {
                reply = null;
            }
        }
        byte[] body = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private String mail(Map<String, String> form, String mode) {
        Map<String, String> mail = new HashMap<>(form);
        mail.put("mode", mode);
        mails.add(mail);
        return "GG_OK";
    }

    /** A strictly rising server time, so that poll's lastCheck never misses a change. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static String ok(Object... tokens) {
        StringBuilder reply = new StringBuilder("GG_OK");
        for (Object token : tokens) reply.append(SEP).append(token);
        return reply.toString();
    }

    private User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private User userByName(String name) {
        return users.values().stream().filter(u -> u.username.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private String game(Map<String, String> f) {
        String action = f.getOrDefault("action", "");
        switch (action) {
            case "register": return register(f.get("username"), f.get("email"), f.get("password"));
            case "registerAck": {
                User user = users.get(Long.parseLong(f.get("uid")));
                if (user == null || user.ack != Integer.parseInt(f.get("ack"))) return "GG_USER_NOT_FOUND";
                user.completed = true;
                return "GG_OK";
            }
            case "signin": {
                User user = userByEmail(f.get("email"));
                if (user == null || !user.completed) return "GG_USER_NOT_FOUND";
                if (!user.password.equals(f.get("password"))) return "GG_INVALID";
                return ok(user.uid, user.username, user.balance);
            }
            case "backup": {
                User user = users.get(Long.parseLong(f.get("uid")));
                if (user == null) return "GG_USER_NOT_FOUND";
                user.balance = Long.parseLong(f.get("balance"));
                return "GG_OK";
            }
            case "findUser": {
                User user = userByName(f.get("user"));
                if (user == null) user = userByEmail(f.get("user"));
                return user == null || !user.completed ? "GG_USER_NOT_FOUND" : ok(user.uid, user.username);
            }
            case "gameInit": return gameInit(f);
            case "gameAck": return gameAck(f);
            case "turn": {
                Game game = games.get(Long.parseLong(f.get("gid")));
                if (game == null) return "GG_GAME_NOT_FOUND";
                game.pendingAck = nextId++;
                game.pendingData = f.get("data");
                return ok(game.pendingAck);
            }
            case "turnAck": return turnAck(f);
            case "poll": return poll(Long.parseLong(f.get("uid")), Long.parseLong(f.get("lastCheck")));
            case "chat": {
                Game game = games.get(Long.parseLong(f.get("gid")));
                if (game == null) return "GG_GAME_NOT_FOUND";
                game.chatLog += f.get("uid") + "\u00A6" + f.get("message") + "\u00A6\u00A6";
                game.chatUpdated = now();
                return "GG_OK";
            }
            case "getList": return list(lists.get(random.nextInt(lists.size())));
            case "getListById": {
                long lid = Long.parseLong(f.get("lid"));
                return lists.stream().filter(l -> l.lid == lid).findFirst().map(GameServer::list).orElse("GG_LIST_NOT_FOUND");
            }
            case "getMatchLists": {
                List<WordList> shuffled = new ArrayList<>(lists);
                java.util.Collections.shuffle(shuffled, random);
                return list(shuffled.get(0)) + list(shuffled.get(1)).substring(5) + list(shuffled.get(2)).substring(5);
            }
            case "getCategories": {
                List<String> records = new ArrayList<>();
                categories.forEach((cid, name) -> records.add(cid + FLD + name));
                return ok(String.join(REC, records));
            }
            case "getCategoryLists": {
                long cid = Long.parseLong(f.get("cid"));
                List<String> records = new ArrayList<>();
                for (WordList l : lists) if (l.cid == cid) records.add(l.lid + FLD + l.name);
                return records.isEmpty() ? "GG_CATEGORY_NOT_FOUND" : ok(String.join(REC, records));
            }
            default: return "GG_UNKNOWN_ACTION";
        }
    }

    private static String list(WordList list) {
        return ok("EN", list.name, list.description, list.words);
    }

    private String register(String username, String email, String password) {
        if (userByName(username) != null) return "GG_USERNAME_TAKEN";
        if (userByEmail(email) != null) return "GG_EMAIL_TAKEN";
        User user = new User();
        user.uid = nextId++; user.username = username; user.email = email; user.password = password;
        user.ack = 1 + random.nextInt(1000000);
        users.put(user.uid, user);
        return ok(user.uid, user.ack);
    }

    private String gameInit(Map<String, String> f) {
        long uid1 = Long.parseLong(f.get("uid1"));
        String type = f.get("type").toUpperCase();
        if (type.equals("RANDOM")) {
            for (Game waiting : games.values()) {
                if (waiting.type.equals("RANDOM") && waiting.gstate.equals("PENDING") && waiting.uid1 != uid1) {
                    // The second player is uid2 and moves first.
                    waiting.uid2 = uid1; waiting.username2 = f.get("username1");
                    waiting.u2state = "READY"; waiting.gstate = "READY"; waiting.updated = now();
                    return ok(waiting.gid, waiting.created);
                }
            }
        }
        Game game = new Game();
        game.gid = nextId++; game.type = type; game.uid1 = uid1; game.uid2 = Long.parseLong(f.get("uid2"));
        game.username1 = f.get("username1"); game.username2 = f.get("username2");
        game.language = f.getOrDefault("language", "EN"); game.data = f.getOrDefault("data", "");
        game.created = now(); game.updated = game.created;
        if (type.equals("CUSTOM")) game.gstate = "READY";
        games.put(game.gid, game);
        return ok(game.gid, game.created);
    }

    private String gameAck(Map<String, String> f) {
        Game game = games.get(Long.parseLong(f.get("gid")));
        if (game == null) return "GG_GAME_NOT_FOUND";
        long uid = Long.parseLong(f.get("uid"));
        if (uid == game.uid2 && game.type.equals("INVITE")) {
            if (!game.gstate.equals("PENDING") || Long.parseLong(f.get("ackCreated")) != game.created) return "GG_IGNORE";
            boolean accepted = f.get("accept").equals("yes");
            game.u2state = accepted ? "READY" : "DECLINED";
            game.gstate = accepted ? "READY" : "DECLINED";
            game.updated = now();
        }
        return ok(game.gid);
    }

    private String turnAck(Map<String, String> f) {
        Game game = games.get(Long.parseLong(f.get("gid")));
        if (game == null) return "GG_GAME_NOT_FOUND";
        if (game.pendingData == null || game.pendingAck != Long.parseLong(f.get("dataAck"))) return "GG_IGNORE";
        game.data = game.pendingData;
        game.pendingData = null;
        if (f.get("resigned").equals("yes")) {
            game.gstate = "RESIGNED";
            game.turn = Long.parseLong(f.get("uid")) == game.uid1 ? 1 : 2;
        } else {
            if (f.get("gameOver").equals("yes")) game.gstate = "OVER";
            game.turn = Integer.parseInt(f.get("winner"));
        }
        game.updated = now();
        return "GG_OK";
    }

    private String poll(long uid, long lastCheck) {
        long checkTime = now();
        List<String> gameRecords = new ArrayList<>();
        List<String> chatRecords = new ArrayList<>();
        for (Game g : games.values()) {
            if (g.uid1 != uid && g.uid2 != uid) continue;
            if (g.updated > lastCheck)
                gameRecords.add(String.join(FLD, String.valueOf(g.gid), g.type, String.valueOf(g.uid1),
                    String.valueOf(g.uid2), g.username1, g.username2, String.valueOf(g.created),
                    String.valueOf(g.updated), g.u1state, g.u2state, g.gstate, g.language,
                    String.valueOf(g.turn), g.data));
            if (g.chatUpdated > lastCheck && !g.chatLog.isEmpty())
                chatRecords.add(g.gid + FLD + g.chatUpdated + FLD + g.chatLog);
        }
        return ok(checkTime, String.join(REC, gameRecords), String.join(REC, chatRecords), "END");
    }
}
