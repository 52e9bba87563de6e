/*
 * Part of the server replacement (stubs/server): the crowdsourcing service that the com.dalrebex
 * clients call under GOFLOW_URL (src/main/assets/goflow.properties), with the RabbitMQ broker that
 * build/netns.sh starts. It checks logins and keeps users, apps and roles; declares each app's
 * topic exchange and the subscribers' queues; stores every data event published on an exchange
 * (once per uid, stamped with the server time) and answers queries and dumps from that store.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class GoFlowService extends Service {

    private static final String COOKIE = "GFSESSION=";
    private static final Map<String, String> ROLES = Map.of("event/assignOwner", "owner",
            "event/assignDvlp", "developer", "event/assignUser", "user", "event/assignAdmin", "admin");

    /** One stored event: its data type (the topic without "Response"), location and content. */
    private static class Record {
        final String type, location;
        final JsonObject item;

        Record(String type, String location, JsonObject item) {
            this.type = type;
            this.location = location;
            this.item = item;
        }
    }

    private final String broker;
    private final JsonObject users, apps;
    /** Session id to {user, app}; sessions last until logout. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    /** "sourceId/clientId" to the subscriber's queue. */
    private final Map<String, String> queues = new ConcurrentHashMap<>();
    private final List<Record> store = new ArrayList<>();
    private final Set<String> uids = new HashSet<>();
    private final Map<String, String> dumps = new ConcurrentHashMap<>();
    private final Connection connection;
    private final Channel consumers;
    private Channel channel;

    GoFlowService(JsonObject data) throws Exception {
        broker = data.get("broker").getAsString();
        users = data.getAsJsonObject("users");
        apps = data.getAsJsonObject("apps");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(broker.replaceFirst("^http", "amqp"));
        connection = factory.newConnection();
        consumers = connection.createChannel();
        for (String app : apps.keySet())
            declare(app);
    }

    /** The app's topic exchange, and the store queue that takes every event published on it. */
    private synchronized String declare(String app) throws IOException {
        String exchange = "goflow." + app, queue = exchange + ".store";
        channel().exchangeDeclare(exchange, "topic", false, false, null);
        if (channel().queueDeclare(queue, false, false, false, null).getConsumerCount() == 0)
            consumers.basicConsume(queue, true, new DefaultConsumer(consumers) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                    store(new String(body, StandardCharsets.UTF_8));
                }
            });
        channel().queueBind(queue, exchange, "#");
        return exchange;
    }

    private synchronized Channel channel() throws IOException {
        if (channel == null || !channel.isOpen())
            channel = connection.createChannel();
        return channel;
    }

    /** Keeps a published event of topic "<data type>Response"; a resent uid is kept once. */
    private void store(String message) {
        try {
            JsonObject event = JsonParser.parseString(message).getAsJsonObject();
            String topic = field(event, "topic");
            if (!topic.endsWith("Response"))
                return;
            JsonObject item = JsonParser.parseString(field(event, "content")).getAsJsonObject();
            String type = topic.substring(0, topic.length() - "Response".length());
            synchronized (store) {
                if (!uids.add(type + " " + field(item, "uid")))
                    return;
                long now = System.currentTimeMillis();
                item.addProperty("timestamp", now);
                item.addProperty("tz", TimeZone.getDefault().getOffset(now));
                store.add(new Record(type, field(event, "channel"), item));
            }
        } catch (RuntimeException e) {
            System.err.println("Event not stored: " + e + " in " + message);
        }
    }

    @Override
    String handle(String path, Request x) throws Exception {
        String call = path.substring(path.indexOf('/') + 1);
        if (call.equals("user/login"))
            return login(x);
        if (call.startsWith("dumps/") && dumps.containsKey(call.substring(6)))
            return dumps.get(call.substring(6));
        String[] session = sessions.get(cookie(x));
        if (session == null)
            throw new Failure(401, "not logged in");
        Map<String, String> q = query(x);
        switch (call) {
            case "user/logout":
                sessions.remove(cookie(x));
                return result("true");
            case "event/publisherInit":
                return result(declare(session[1]));
            case "event/subscriberInit":
                return result(subscribe(session[1], param(q, "sourceId"), param(q, "clientId")));
            case "event/getMonitoredData":
                return result(GSON.toJson(select(q)));
            case "event/getCSDataDumpSyncUrl":
            case "event/getCSDataDumpAsyncUrl":
                String id = UUID.randomUUID() + ".json";
                dumps.put(id, GSON.toJson(select(q)));
                return "https://" + x.headers.get("host") + "/goflow/dumps/" + id;
            default:
                return post(call, session[0], session[1], body(x));
        }
    }

    private synchronized String login(Request x) throws IOException {
        JsonObject b = body(x);
        String nickname = field(b, "nickname"), app = field(b, "appId");
        JsonObject user = users.getAsJsonObject(nickname), a = apps.getAsJsonObject(app);
        if (user == null || !user.get("password").getAsString().equals(field(b, "password"))
                || a == null || !a.getAsJsonObject("roles").has(nickname))
            throw new Failure(401, "invalid credentials of " + nickname + " for " + app);
        String id = UUID.randomUUID().toString();
        sessions.put(id, new String[] {nickname, app});
        x.replyHeaders.add("Set-Cookie: " + COOKIE + id + "; Path=/goflow");
        return result(broker);
    }

    private static String cookie(Request x) {
        String header = x.headers.get("cookie");
        for (String part : header == null ? new String[0] : header.split(";"))
            if (part.trim().startsWith(COOKIE))
                return part.trim().substring(COOKIE.length());
        return "";
    }

    private synchronized String subscribe(String app, String source, String client) throws IOException {
        String queue = "goflow." + app + "." + source + "." + client;
        // the broker drops it a minute after its last consumer went; deleting it at once would
        // cancel the consumer before the client closes it, and the client would then rebuild it
        channel().queueDeclare(queue, false, false, false, Map.of("x-expires", 60000));
        queues.put(source + "/" + client, queue);
        return queue;
    }

    /** The POST calls: events of the session's app, and user and app administration. */
    private synchronized String post(String call, String user, String app, JsonObject b) throws IOException {
        switch (call) {
            case "event/publisherStart":
            case "event/publisherStop":
                field(b, "channelId");
                break;
            case "event/publisherTerminate":
                break;
            case "event/publisherSend": {
                String content = field(b, "content");
                JsonObject event = JsonParser.parseString(content).getAsJsonObject();
                String key = user + "." + app + "." + field(event, "channel") + "." + field(event, "topic");
                channel().basicPublish(declare(app), key, null, content.getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "event/subscriberRegister":
            case "event/subscriberUnregister": {
                String queue = queues.get(field(b, "sourceId") + "/" + field(b, "clientId"));
                if (queue == null)
                    throw new Failure(404, "no subscriber queue");
                String key = "*." + app + "." + field(b, "channelId") + "." + field(b, "topic");
                if (call.equals("event/subscriberRegister"))
                    channel().queueBind(queue, declare(app), key);
                else
                    channel().queueUnbind(queue, declare(app), key);
                break;
            }
            case "event/subscriberTerminate":
                queues.remove(field(b, "sourceId") + "/" + field(b, "clientId"));
                break;
            case "user/registerUser": {
                String nickname = field(b, "nickname");
                if (users.has(nickname))
                    throw new Failure(409, "user " + nickname + " exists");
                JsonObject u = new JsonObject();
                u.addProperty("password", field(b, "password"));
                u.addProperty("email", field(b, "email"));
                users.add(nickname, u);
                break;
            }
            case "user/unregisterUser": {
                String nickname = field(b, "nickname");
                known(users, nickname);
                users.remove(nickname);
                for (String a : apps.keySet())
                    apps.getAsJsonObject(a).getAsJsonObject("roles").remove(nickname);
                break;
            }
            case "user/resetUserPassword":
                known(users, field(b, "userId")).addProperty("password", field(b, "password"));
                break;
            case "event/registerApp": {
                String id = field(b, "appId");
                if (apps.has(id))
                    throw new Failure(409, "app " + id + " exists");
                JsonObject a = new JsonObject(), roles = new JsonObject();
                a.addProperty("name", field(b, "appName"));
                a.add("description", b.get("appDescription"));
                roles.add(user, GSON.toJsonTree(new String[] {"owner"}));
                a.add("roles", roles);
                apps.add(id, a);
                declare(id);
                break;
            }
            case "event/unregisterApp": {
                String id = field(b, "app");
                known(apps, id);
                apps.remove(id);
                channel().queueDelete("goflow." + id + ".store");
                channel().exchangeDelete("goflow." + id);
                break;
            }
            default: {
                String role = ROLES.get(call);
                if (role == null)
                    throw new Failure(404, "unknown call " + call);
                String target = field(b, "userid");
                known(users, target);
                JsonObject roles = known(apps, app).getAsJsonObject("roles");
                JsonArray held = roles.has(target) ? roles.getAsJsonArray(target) : new JsonArray();
                held.remove(GSON.toJsonTree(role));
                if (field(b, "op").equals("add"))
                    held.add(role);
                if (held.size() == 0)
                    roles.remove(target);
                else
                    roles.add(target, held);
            }
        }
        return result("true");
    }

    private static JsonObject known(JsonObject table, String name) {
        if (!table.has(name))
            throw new Failure(404, "unknown " + name);
        return table.getAsJsonObject(name);
    }

    /**
     * The stored items of dataType at locationId, newest first, within freshness (seconds) or
     * startDate..endDate, by server or client time (isServerTS), that pass the filters.
     */
    private List<JsonObject> select(Map<String, String> q) {
        String type = param(q, "dataType"), location = param(q, "locationId");
        String time = Boolean.parseBoolean(q.get("isServerTS")) ? "timestamp" : "client_timestamp";
        long from = Long.MIN_VALUE, to = Long.MAX_VALUE;
        int freshness = Integer.parseInt(q.getOrDefault("freshness", "-1"));
        if (freshness > 0)
            from = System.currentTimeMillis() - freshness * 1000L;
        if (q.containsKey("startDate"))
            from = Math.max(from, millis(q.get("startDate")));
        if (q.containsKey("endDate"))
            to = millis(q.get("endDate"));
        JsonArray filters = q.containsKey("filters") ? JsonParser.parseString(q.get("filters")).getAsJsonArray() : new JsonArray();
        List<JsonObject> found = new ArrayList<>();
        synchronized (store) {
            for (Record r : store) {
                long t = r.item.get(time).getAsLong();
                if (r.type.equals(type) && r.location.equals(location) && t >= from && t <= to && passes(r.item, filters))
                    found.add(r.item);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject o) -> o.get(time).getAsLong()).reversed());
        return found;
    }

    /** Epoch milliseconds, an ISO instant or a day (yyyy-MM-dd or yyyy/MM/dd, UTC). */
    private static long millis(String s) {
        try {
            if (s.matches("-?\\d+"))
                return Long.parseLong(s);
            if (s.contains("T"))
                return Instant.parse(s).toEpochMilli();
            return LocalDate.parse(s.replace('/', '-')).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new Failure(400, "not a date: " + s);
        }
    }

    /** Each filter {name, op, value} compares the item's field at the dotted path name. */
    private static boolean passes(JsonObject item, JsonArray filters) {
        for (JsonElement f : filters) {
            JsonObject filter = f.getAsJsonObject();
            JsonElement v = item;
            for (String part : field(filter, "name").split("\\."))
                v = v != null && v.isJsonObject() ? v.getAsJsonObject().get(part) : null;
            if (v == null || !v.isJsonPrimitive())
                return false;
            String a = v.getAsString(), b = field(filter, "value");
            int c;
            try {
                c = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
            } catch (NumberFormatException e) {
                c = a.compareTo(b);
            }
            String op = field(filter, "op");
            boolean pass = op.equals("=") || op.equals("==") ? c == 0 : op.equals("!=") ? c != 0
                    : op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0
                    : op.equals(">=") ? c >= 0 : fail(op);
            if (!pass)
                return false;
        }
        return true;
    }

    private static boolean fail(String op) {
        throw new Failure(400, "unknown filter op " + op);
    }
}
