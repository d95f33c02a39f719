// Stand-in for the game's server (it can't be had here): an in-process HTTP server on localhost
// (okhttp's MockWebServer, whose dispatcher computes each answer) that answers the app's JSON endpoints from each user's state, kept in memory. It serves no pages.
package com.valtazo.pirates.server;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class GameServer {

    public static final long PILLAGE_INTERVAL = 2 * 60 * 60 * 1000L;
    public static final int MAX_HEALTH = 100, MAX_ENERGY = 20, MAX_STAMINA = 10;

    public static class Item {
        public final String name;
        public final int cost;

        Item(String name, int cost) {
            this.name = name;
            this.cost = cost;
        }
    }

    public static class Job {
        final int energy, crew, payout;
        final String item;

        Job(int energy, int crew, String item, int payout) {
            this.energy = energy;
            this.crew = crew;
            this.item = item;
            this.payout = payout;
        }
    }

    public static class Island {
        public String owner;
        public int level = 1, price;
        public String lat, lng;

        Island(int price) {
            this.price = price;
        }
    }

    public static class User {
        public final String id, name;
        public String team;
        public int gold = 200, bank = 0, points = 20, crew = 1;
        public int health = MAX_HEALTH, energy = MAX_ENERGY, stamina = MAX_STAMINA;
        public final Map<String, Integer> items = new HashMap<>();
        public final Map<String, Integer> attacks = new HashMap<>();
        public final Map<String, Long> pillaged = new HashMap<>();

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public int count(String itemId) {
            return items.getOrDefault(itemId, 0);
        }

        /** The strongest item owned, or null. */
        String weapon() {
            String best = null;
            for (String itemId : items.keySet()) {
                if (count(itemId) > 0 && (best == null || ITEMS.get(itemId).cost > ITEMS.get(best).cost)) {
                    best = itemId;
                }
            }
            return best;
        }
    }

    public static final Map<String, Item> ITEMS = new LinkedHashMap<>();
    static final Map<String, Job> JOBS = new LinkedHashMap<>();

    static {
        ITEMS.put("1", new Item("Cutlass", 100));
        ITEMS.put("2", new Item("Musket", 300));
        ITEMS.put("3", new Item("Cannon", 1000));
        JOBS.put("1", new Job(5, 1, null, 50));
        JOBS.put("2", new Job(10, 1, "2", 200));
        JOBS.put("3", new Job(15, 4, null, 500));
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Island> islands = new LinkedHashMap<>();
    public final List<JSONObject> purchases = new ArrayList<>();
    private static GameServer running;
    /** While set, the server is down for maintenance: every request gets a 503 and a plain text page. */
    public volatile boolean down;

    /** Starts the server once on the port of the given base URL, and hands back the running one. */
    public static synchronized GameServer start(String baseUrl) throws IOException {
        if (running == null) {
            final GameServer server = new GameServer();
            MockWebServer http = new MockWebServer();
            http.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return server.handle(request);
                }
            });
            URI uri = URI.create(baseUrl);
            http.start(InetAddress.getByName(uri.getHost()), uri.getPort());
            running = server;
        }
        return running;
    }

    public GameServer() {
        reset();
    }

    /** Forgets every user and lays out the islands afresh. */
    public synchronized void reset() {
        users.clear();
        islands.clear();
        purchases.clear();
        down = false;
        islands.put("1", new Island(100));
        islands.put("2", new Island(300));
        islands.put("3", new Island(1000));
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    /** Answers a request; the path's last part names the endpoint, whatever slashes come before it. */
    private MockResponse handle(RecordedRequest request) {
        if (down) {
            return new MockResponse().setResponseCode(503).setBody("Down for maintenance");
        }
        String[] target = request.getPath().split("\\?", 2);
        JSONObject answer;
        try {
            synchronized (this) {
                answer = answer(target[0].substring(target[0].lastIndexOf('/') + 1),
                        query(target.length > 1 ? target[1] : null), request.getBody().readUtf8());
            }
        } catch (Exception e) {
            answer = fail("error", "bad_request");
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "success");
    }

    private static JSONObject fail(String status, String reason) {
        try {
            return new JSONObject().put("status", status).put("reason", reason);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject answer(String endpoint, Map<String, String> q, String body) throws Exception {
        if (endpoint.equals("registerNew.php")) {
            return register(q.get("username"), q.get("team"));
        }
        if (endpoint.equals("android_verify.php")) {
            purchases.add(new JSONObject(body));
            return ok();
        }
        User user = users.get(q.get("user"));
        if (user == null) {
            return fail("error", "unknown_user");
        }
        switch (endpoint) {
            case "complete_job.php": return job(user, JOBS.get(q.get("jobId")));
            case "buy_bonus_popup.php": return bonus(user, q.get("offer"));
            case "complete_fight.php": return fight(user, users.get(q.get("opponentId")));
            case "complete_buy_item.php": return buyItem(user, q.get("itemId"));
            case "complete_sell_item.php": return sellItem(user, q.get("itemId"));
            case "complete_deposit.php": return move(user, Integer.parseInt(q.get("amount")));
            case "complete_withdraw.php": return move(user, -Integer.parseInt(q.get("amount")));
            case "pay_doctor.php": return doctor(user);
            default: return land(endpoint, user, q.get("landId"), q);
        }
    }

    private JSONObject register(String username, String team) throws Exception {
        for (User other : users.values()) {
            if (other.name.equalsIgnoreCase(username)) {
                return fail("failure", "username_exists");
            }
        }
        User user = new User(String.valueOf(users.size() + 1), username);
        user.team = team;
        users.put(user.id, user);
        return ok().put("data", user.id);
    }

    private JSONObject job(User user, Job job) throws Exception {
        if (job == null) {
            return fail("error", "no_such_job");
        }
        if (job.item != null && user.count(job.item) == 0) {
            Item item = ITEMS.get(job.item);
            return fail("error", "item_required").put("item_name", item.name).put("item_cost", item.cost);
        }
        if (user.energy < job.energy) {
            return fail("error", "energy_required");
        }
        if (user.crew < job.crew) {
            return fail("error", "mob_required");
        }
        user.energy -= job.energy;
        user.gold += job.payout;
        return ok().put("cash_payout", job.payout);
    }

    private JSONObject bonus(User user, String offer) throws Exception {
        int cost = offer.equals("2") ? 15 : 10;
        if (user.points < cost) {
            return new JSONObject().put("status", "failure");
        }
        user.points -= cost;
        switch (offer) {
            case "2": user.crew++; break;
            case "3": user.energy = MAX_ENERGY; break;
            case "4": user.stamina = MAX_STAMINA; break;
            default: user.health = MAX_HEALTH;
        }
        return ok();
    }

    private JSONObject fight(User user, User opponent) throws Exception {
        String weapon = user.weapon();
        if (weapon == null) return fail("error", "user_item_required");
        if (opponent == null || opponent == user) return fail("error", "cant_attack_self");
        String opponentWeapon = opponent.weapon();
        if (opponentWeapon == null) return fail("error", "opponent_item_required");
        if (user.health < 20) return fail("error", "health_required");
        if (opponent.health < 20) return fail("error", "health_required_for_opponent");
        if (user.stamina < 1) return fail("error", "stamina_required");
        int attacks = user.attacks.getOrDefault(opponent.id, 0);
        if (attacks >= 3) return fail("error", "already_attack_opponent");

        user.attacks.put(opponent.id, attacks + 1);
        user.stamina--;
        int strength = ITEMS.get(weapon).cost + user.crew * 50;
        int opponentStrength = ITEMS.get(opponentWeapon).cost + opponent.crew * 50;
        boolean won = strength >= opponentStrength;
        User winner = won ? user : opponent, loser = won ? opponent : user;
        int loot = loser.gold / 10;
        loser.gold -= loot;
        winner.gold += loot;
        loser.health -= 20;
        winner.health -= 10;
        return new JSONObject().put("status", won ? "win" : "lose")
                .put("msg", (won ? "You won " : "You lost ") + loot + " gold.")
                .put("fought_with", "You fought with a " + ITEMS.get(weapon).name)
                .put("opponent_fought_with", opponent.name + " fought with a " + ITEMS.get(opponentWeapon).name);
    }

    private JSONObject buyItem(User user, String itemId) throws Exception {
        Item item = ITEMS.get(itemId);
        if (item == null || user.gold < item.cost) {
            return fail("error", "not_enough_gold");
        }
        user.gold -= item.cost;
        user.items.put(itemId, user.count(itemId) + 1);
        return ok();
    }

    private JSONObject sellItem(User user, String itemId) throws Exception {
        if (user.count(itemId) == 0) {
            return fail("error", "not_enough_items");
        }
        user.items.put(itemId, user.count(itemId) - 1);
        user.gold += ITEMS.get(itemId).cost / 2;
        return ok();
    }

    /** Buries gold from hand into the bank, or retrieves it with a negative amount. */
    private JSONObject move(User user, int amount) throws Exception {
        if (amount > user.gold || -amount > user.bank) {
            return fail("error", "not_enough_gold");
        }
        user.gold -= amount;
        user.bank += amount;
        return ok();
    }

    private JSONObject doctor(User user) throws Exception {
        int cost = (MAX_HEALTH - user.health) * 2;
        if (cost == 0) return fail("error", "already_at_full_health");
        if (user.bank < cost) return fail("error", "not_enough_in_bank");
        user.bank -= cost;
        user.health = MAX_HEALTH;
        return ok();
    }

    private JSONObject land(String endpoint, User user, String landId, Map<String, String> q) throws Exception {
        Island island = islands.get(landId);
        if (island == null) {
            return message("No such island");
        }
        switch (endpoint) {
            case "move_land.php":
                if (user.points < 10) return new JSONObject().put("status", "failure");
                user.points -= 10;
                return ok();
            case "complete_buy_land.php":
                if (island.owner != null) return new JSONObject().put("status", "error").put("msg", "This island has an owner");
                if (user.gold < island.price) return new JSONObject().put("status", "error").put("msg", "Not enough gold");
                user.gold -= island.price;
                island.owner = user.id;
                island.lat = q.get("lat");
                island.lng = q.get("lng");
                return ok();
            case "complete_pillage.php":
                long now = System.currentTimeMillis();
                Long last = user.pillaged.get(landId);
                if (last != null && now - last < PILLAGE_INTERVAL) return fail("error", "too_soon");
                user.pillaged.put(landId, now);
                int payout = 25 * island.level;
                user.gold += payout;
                return ok().put("cash_payout", payout);
            case "capture_land.php":
                if (user.id.equals(island.owner)) return message("You already hold this island");
                if (island.owner == null) return message("Nobody holds this island: buy it");
                if (user.crew <= island.level) return message("You need more crew than the island's level");
                island.owner = user.id;
                return ok();
            case "upgrade_land.php":
                if (!user.id.equals(island.owner)) return message("You don't hold this island");
                int cost = island.price * island.level;
                if (user.gold < cost) return message("Not enough gold to upgrade");
                user.gold -= cost;
                island.level++;
                return ok();
            default:
                return fail("error", "no_such_endpoint");
        }
    }

    private static JSONObject message(String message) throws Exception {
        return new JSONObject().put("status", "error").put("message", message);
    }
}
