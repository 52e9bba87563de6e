/*
 * Part of the server replacement (stubs/server): the air-quality host api.airquality.example
 * (aq/...), the microphone bias of ApplicationUtils.SERVER_URL's host (device/getBias), the
 * hashtags of api.server.example (user/existHashtag, user/createHashtag) and Google's reverse
 * geocoder (maps/api/geocode/json). Answers come from the request and stubs/server/data.json:
 * concentrations interpolated from the city's stations, the 0-100 index from the CAQI breakpoints,
 * addresses from the city and area boxes, routes found on a grid over the city.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

class AirQualityService extends Service {

    static class Point {
        double lat, lng;
    }

    static class Area {
        String area, postal_code;
        Map<String, String> names;
        Point top_left, bottom_right;
    }

    static class Noise {
        double lat, lng, db;
    }

    static class City {
        String id, aal1, aal2, country, countryCode;
        Map<String, String> names;
        Map<String, List<String>> credits;
        Point topleft, bottomright;
        List<Area> areas;
        List<Noise> noise;
    }

    static class Station {
        String id, city;
        double lat, lng;
        Map<Integer, double[]> hourly;
    }

    static class Bias {
        String maker, model;
        double db;
    }

    static class Data {
        List<City> cities;
        List<Station> stations;
        Map<Integer, double[]> caqi;
        List<Bias> bias;
    }

    /** NO2, PM2.5, O3; 0 is the index derived from them. */
    private static final int[] POLLUTANTS = {1, 2, 5};
    private static final String[] CODES = {"aqi", "no2", "pm25", "", "", "o3"};
    private static final int GRID = 9;
    private static final double WALKING_SPEED = 1.3;

    private final Data data;
    private final long timestamp = System.currentTimeMillis();
    private final Set<String> hashtags = ConcurrentHashMap.newKeySet();

    AirQualityService(JsonObject json) {
        data = GSON.fromJson(json, Data.class);
    }

    @Override
    String handle(String path, Request x) throws Exception {
        Map<String, String> q = query(x);
        switch (path) {
            case "aq/getAQInfo": {
                String lat = param(q, "lat"), lng = param(q, "lng");
                Area over = q.containsKey("city") ? areaAt(number(lat), number(lng)) : null;
                JsonObject info = info(lat, lng, param(q, "day"), q.getOrDefault("pollutant", "0"), over);
                if (q.containsKey("city"))
                    info.addProperty("city", over == null ? "city_average" : over.area);
                return result(GSON.toJson(List.of(info)));
            }
            case "aq/getAQInfos": {
                JsonArray positions = JsonParser.parseString(param(q, "positions")).getAsJsonArray();
                if (positions.size() > 50)
                    throw new Failure(400, "more than 50 positions");
                JsonArray answers = new JsonArray();
                for (JsonElement e : positions) {
                    JsonObject p = e.getAsJsonObject();
                    JsonArray answer = new JsonArray();
                    answer.add(info(field(p, "lat"), field(p, "lng"), field(p, "daydate"),
                            q.getOrDefault("pollutant", "0"), null));
                    answers.add(answer);
                }
                return result(GSON.toJson(answers));
            }
            case "aq/getAQRoutes":
                return result(routes(q));
            case "aq/getCityList": {
                JsonArray cities = new JsonArray();
                for (City c : data.cities) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", c.id);
                    o.add("name", GSON.toJsonTree(c.names));
                    o.add("credits", GSON.toJsonTree(c.credits));
                    o.add("topleft", GSON.toJsonTree(c.topleft));
                    o.add("bottomright", GSON.toJsonTree(c.bottomright));
                    cities.add(o);
                }
                return result(cities);
            }
            case "aq/getAreaList": {
                JsonArray areas = new JsonArray();
                for (City c : data.cities)
                    for (Area a : c.areas) {
                        JsonObject o = GSON.toJsonTree(a).getAsJsonObject();
                        o.remove("postal_code");
                        Point center = new Point();
                        center.lat = (a.top_left.lat + a.bottom_right.lat) / 2;
                        center.lng = (a.top_left.lng + a.bottom_right.lng) / 2;
                        o.add("center", GSON.toJsonTree(center));
                        JsonObject pollutants = new JsonObject();
                        for (int p : measured(c))
                            pollutants.addProperty(String.valueOf(p), CODES[p]);
                        o.add("pollutant", pollutants);
                        o.addProperty("transparency", 0.6);
                        areas.add(o);
                    }
                JsonObject list = new JsonObject();
                list.addProperty("timestamp", timestamp);
                list.add("areas", areas);
                return result(list);
            }
            case "aq/getCityNamesList": {
                Map<String, Map<String, String>> names = new TreeMap<>();
                for (City c : data.cities) {
                    names.put(c.id, c.names);
                    for (Area a : c.areas)
                        names.putIfAbsent(a.area, a.names);
                }
                JsonArray list = new JsonArray();
                names.forEach((id, n) -> {
                    JsonObject o = GSON.toJsonTree(n).getAsJsonObject();
                    o.addProperty("id", id);
                    list.add(o);
                });
                return result(list);
            }
            case "device/getBias": {
                String maker = q.getOrDefault("deviceMaker", "").trim(), model = q.getOrDefault("deviceModel", "").trim();
                for (Bias b : data.bias)
                    if (b.maker.equalsIgnoreCase(maker) && b.model.equalsIgnoreCase(model))
                        return result(String.valueOf(b.db));
                return result("");
            }
            case "user/existHashtag":
                return result(String.valueOf(hashtags.contains(param(q, "hashtag"))));
            case "user/createHashtag":
                hashtags.add(field(body(x), "hashtag"));
                return result("true");
            case "maps/api/geocode/json":
                return geocode(q);
            default:
                // aq/getTile too: the tile format is not known
                throw new Failure(404, "unknown call " + path);
        }
    }

    /** One aq/getAQInfo element: lat and lng echoed as sent, values for the UTC hours 0-23. */
    private JsonObject info(String lat, String lng, String day, String pollutant, Area over) {
        LocalDate date;
        int wanted;
        try {
            date = LocalDate.parse(day.replace('/', '-'));
            wanted = Integer.parseInt(pollutant);
        } catch (DateTimeParseException | NumberFormatException e) {
            throw new Failure(400, e.getMessage());
        }
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        o.addProperty("day", date.toString());
        JsonArray pollutants = new JsonArray();
        City c = cityAt(number(lat), number(lng));
        Map<Integer, double[]> levels = new TreeMap<>();
        for (int p : c == null ? new int[0] : POLLUTANTS) {
            double[] v = over == null ? hourly(c, p, number(lat), number(lng), date) : average(c, p, over, date);
            if (v != null)
                levels.put(p, v);
        }
        if (!levels.isEmpty() && wanted == 0)
            pollutants.add(pollutant(0, c, index(levels)));
        levels.forEach((p, v) -> {
            if (wanted == 0 || wanted == p)
                pollutants.add(pollutant(p, c, v));
        });
        o.add("pollutants", pollutants);
        return o;
    }

    private static JsonObject pollutant(int code, City c, double[] hourly) {
        JsonObject o = new JsonObject();
        o.addProperty("pollutant", code);
        o.addProperty("datasource", "stations_" + c.id);
        StringBuilder values = new StringBuilder();
        for (double v : hourly)
            values.append(values.length() == 0 ? "" : ",").append(String.format(Locale.ROOT, "%.1f", v));
        o.addProperty("hourlyConcentration", values.toString());
        return o;
    }

    /**
     * Hourly concentrations of pollutant p at a point of city c, weighting the city's stations by
     * their inverse squared distance; traffic pollutants drop by a fifth on weekends. Null when
     * the city has no station for p.
     */
    private double[] hourly(City c, int p, double lat, double lng, LocalDate day) {
        double[] sum = new double[24];
        double weights = 0;
        for (Station s : data.stations) {
            if (!s.city.equals(c.id) || !s.hourly.containsKey(p))
                continue;
            double w = 1 / Math.pow(Math.max(distance(lat, lng, s.lat, s.lng), 50), 2);
            for (int h = 0; h < 24; h++)
                sum[h] += w * s.hourly.get(p)[h];
            weights += w;
        }
        if (weights == 0)
            return null;
        double factor = day.getDayOfWeek().getValue() >= 6 && p != 5 ? 0.8 : 1;
        for (int h = 0; h < 24; h++)
            sum[h] = sum[h] / weights * factor;
        return sum;
    }

    /** The mean of the field over a 5 x 5 grid of points across the area. */
    private double[] average(City c, int p, Area a, LocalDate day) {
        double[] sum = new double[24];
        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 5; j++) {
                double[] v = hourly(c, p, a.top_left.lat + (a.bottom_right.lat - a.top_left.lat) * (i + 0.5) / 5,
                        a.top_left.lng + (a.bottom_right.lng - a.top_left.lng) * (j + 0.5) / 5, day);
                if (v == null)
                    return null;
                for (int h = 0; h < 24; h++)
                    sum[h] += v[h] / 25;
            }
        return sum;
    }

    /** Per hour, the highest CAQI sub-index of the pollutants, each linear between breakpoints. */
    private double[] index(Map<Integer, double[]> levels) {
        double[] index = new double[24];
        levels.forEach((p, v) -> {
            double[] bp = data.caqi.get(p);
            for (int h = 0; h < 24; h++) {
                double sub = 100;
                for (int i = 1; i < bp.length; i++)
                    if (v[h] <= bp[i]) {
                        sub = 25 * (i - 1 + (v[h] - bp[i - 1]) / (bp[i] - bp[i - 1]));
                        break;
                    }
                index[h] = Math.max(index[h], sub);
            }
        });
        return index;
    }

    private List<Integer> measured(City c) {
        List<Integer> codes = new ArrayList<>();
        for (int p : POLLUTANTS)
            for (Station s : data.stations)
                if (s.city.equals(c.id) && s.hourly.containsKey(p) && !codes.contains(p))
                    codes.add(p);
        if (!codes.isEmpty())
            codes.add(0, 0);
        return codes;
    }

    private City cityAt(double lat, double lng) {
        for (City c : data.cities)
            if (inside(lat, lng, c.topleft, c.bottomright))
                return c;
        return null;
    }

    private Area areaAt(double lat, double lng) {
        for (City c : data.cities)
            for (Area a : c.areas)
                if (inside(lat, lng, a.top_left, a.bottom_right))
                    return a;
        return null;
    }

    private static boolean inside(double lat, double lng, Point topLeft, Point bottomRight) {
        return lat <= topLeft.lat && lat >= bottomRight.lat && lng >= topLeft.lng && lng <= bottomRight.lng;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Failure(400, "not a number: " + s);
        }
    }

    /** Metres between two points. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Google's reply shape: the first result's address components, from the city and area boxes. */
    private String geocode(Map<String, String> q) {
        // Only latlng and language are read here: no key is checked and parameters such as
        // result_type are ignored, whereas Google's geocoder refuses a request without a valid key
        // and filters its results by result_type.
        String[] latlng = param(q, "latlng").split(",");
        // A latlng that is not two numbers ends in a 400 Failure here, whereas Google answers such
        // a request with the status INVALID_REQUEST.
        double lat = number(latlng[0]), lng = number(latlng.length > 1 ? latlng[1] : "");
        // Any language other than fr gives the English names, whereas Google answers in many
        // languages.
        String lang = "fr".equals(q.get("language")) ? "fr" : "en";
        JsonArray results = new JsonArray();
        City c = cityAt(lat, lng);
        if (c != null) {
            JsonArray parts = new JsonArray();
            Area a = areaAt(lat, lng);
            if (a != null) {
                parts.add(component(a.postal_code, a.postal_code, "postal_code"));
                parts.add(component(a.names.get(lang), a.names.get(lang), "sublocality", "political"));
            }
            parts.add(component(c.names.get(lang), c.names.get(lang), "locality", "political"));
            parts.add(component(c.aal2, c.aal2, "administrative_area_level_2", "political"));
            parts.add(component(c.aal1, c.aal1, "administrative_area_level_1", "political"));
            parts.add(component(c.country, c.countryCode, "country", "political"));
            // Each result holds only address_components and formatted_address, whereas Google's
            // results also carry geometry, place_id and types.
            JsonObject r = new JsonObject();
            r.add("address_components", parts);
            r.addProperty("formatted_address", (a == null ? "" : a.postal_code + " ") + c.names.get(lang) + ", " + c.country);
            // At most one result is given, whereas Google's reverse geocoding usually returns
            // several for a point, from the most to the least precise address.
            results.add(r);
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        reply.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return GSON.toJson(reply);
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject o = new JsonObject();
        o.addProperty("long_name", longName);
        o.addProperty("short_name", shortName);
        o.add("types", GSON.toJsonTree(types));
        return o;
    }

    /** The shortest, quietest and cleanest walks between two points of one city, or an error code. */
    private JsonElement routes(Map<String, String> q) {
        double[] ends = new double[4];
        String[] names = {"lat_origin", "lon_origin", "lat_dest", "lon_dest"};
        try {
            for (int i = 0; i < 4; i++)
                ends[i] = Double.parseDouble(q.getOrDefault(names[i], ""));
        } catch (NumberFormatException e) {
            return GSON.toJsonTree("ERROR unsupported_location");
        }
        City from = cityAt(ends[0], ends[1]), to = cityAt(ends[2], ends[3]);
        String error = from == null && to == null ? "unsupported_origin_destination"
                : from == null ? "unsupported_origin" : to == null ? "unsupported_destination"
                : from != to ? "two_locations" : measured(from).isEmpty() ? "no_aqi"
                : from.noise.isEmpty() ? "no_noise" : null;
        if (error != null)
            return GSON.toJsonTree("ERROR " + error);
        JsonArray routes = new JsonArray();
        for (String mode : new String[] {"google", "noise", "aqi"})
            routes.add(route(from, ends, mode));
        return routes;
    }

    /**
     * Dijkstra on a GRID x GRID mesh over the city box, each edge's length weighted by the noise
     * (mode "noise") or the index at the current hour (mode "aqi") at its middle.
     */
    private JsonObject route(City c, double[] ends, String mode) {
        int n = GRID * GRID;
        double[][] nodes = new double[n][];
        for (int i = 0; i < GRID; i++)
            for (int j = 0; j < GRID; j++)
                nodes[i * GRID + j] = new double[] {
                        c.topleft.lat + (c.bottomright.lat - c.topleft.lat) * i / (GRID - 1),
                        c.topleft.lng + (c.bottomright.lng - c.topleft.lng) * j / (GRID - 1)};
        int start = nearest(nodes, ends[0], ends[1]), goal = nearest(nodes, ends[2], ends[3]);
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        double[] cost = new double[n];
        int[] previous = new int[n];
        boolean[] done = new boolean[n];
        Arrays.fill(cost, Double.MAX_VALUE);
        Arrays.fill(previous, -1);
        cost[start] = 0;
        for (int k = 0; k < n; k++) {
            int u = -1;
            for (int v = 0; v < n; v++)
                if (!done[v] && (u < 0 || cost[v] < cost[u]))
                    u = v;
            done[u] = true;
            for (int di = -1; di <= 1; di++)
                for (int dj = -1; dj <= 1; dj++) {
                    int i = u / GRID + di, j = u % GRID + dj, v = i * GRID + j;
                    if ((di == 0 && dj == 0) || i < 0 || j < 0 || i >= GRID || j >= GRID || done[v])
                        continue;
                    double lat = (nodes[u][0] + nodes[v][0]) / 2, lng = (nodes[u][1] + nodes[v][1]) / 2;
                    double weight = mode.equals("noise") ? 1 + Math.max(0, noise(c, lat, lng) - 45) / 10
                            : mode.equals("aqi") ? 1 + indexAt(c, lat, lng, now) / 25 : 1;
                    double through = cost[u] + distance(nodes[u][0], nodes[u][1], nodes[v][0], nodes[v][1]) * weight;
                    if (through < cost[v]) {
                        cost[v] = through;
                        previous[v] = u;
                    }
                }
        }
        List<double[]> path = new ArrayList<>();
        path.add(new double[] {ends[2], ends[3]});
        for (int v = goal; v >= 0; v = previous[v])
            path.add(0, nodes[v]);
        path.add(0, new double[] {ends[0], ends[1]});
        JsonArray coordinates = new JsonArray();
        double metres = 0;
        for (int i = 0; i < path.size(); i++) {
            coordinates.add(GSON.toJsonTree(new double[] {path.get(i)[1], path.get(i)[0]}));
            if (i > 0)
                metres += distance(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
        }
        JsonObject geojson = new JsonObject();
        geojson.addProperty("type", "LineString");
        geojson.add("coordinates", coordinates);
        JsonObject r = new JsonObject();
        r.addProperty("Npoint", path.size());
        r.addProperty("distance", Math.round(metres));
        r.addProperty("time", Math.round(metres / WALKING_SPEED));
        r.addProperty("mode", mode);
        r.add("geojson", geojson);
        return r;
    }

    private static int nearest(double[][] nodes, double lat, double lng) {
        int best = 0;
        for (int v = 1; v < nodes.length; v++)
            if (distance(lat, lng, nodes[v][0], nodes[v][1]) < distance(lat, lng, nodes[best][0], nodes[best][1]))
                best = v;
        return best;
    }

    /** dB at a point: each road source falls off by 10 dB per tenfold distance from 10 m. */
    private static double noise(City c, double lat, double lng) {
        double db = 40;
        for (Noise s : c.noise)
            db = Math.max(db, s.db - 10 * Math.log10(Math.max(distance(lat, lng, s.lat, s.lng), 10) / 10));
        return db;
    }

    private double indexAt(City c, double lat, double lng, ZonedDateTime time) {
        Map<Integer, double[]> levels = new TreeMap<>();
        for (int p : POLLUTANTS) {
            double[] v = hourly(c, p, lat, lng, time.toLocalDate());
            if (v != null)
                levels.put(p, v);
        }
        return index(levels)[time.getHour()];
    }
}
