// Stands in for the app's server: the stub server's directory (stubs/server), read from its data file
// (stubs/server/data.txt): domain, buildings, units, IVR numbers, users with passwords, quick messages, autoconfig
// settings.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Directory {

    public static final class User {
        public final String id;
        public final String password;
        public final String first;
        public final String last;
        public final String title;
        public final String phone;
        public final String building;
        public final String unit;
        public final boolean onCall;
        /** Photo file name under photos/, or null. */
        public final String photo;
        private final String domain;

        User(String domain, String[] f) {
            this.domain = domain;
            id = f[0].toLowerCase(Locale.ROOT);
            password = f[1];
            first = f[2];
            last = f[3];
            title = f[4];
            phone = f[5];
            building = f[6];
            unit = f[7];
            onCall = "oncall".equalsIgnoreCase(f[8]);
            photo = "-".equals(f[9]) || f[9].isEmpty() ? null : f[9];
        }

        public String jid() {
            return id + "@" + domain;
        }

        public String displayName() {
            return first + " " + last;
        }

        /** The group name the app subscribes to for this user's unit: "Building+Unit". */
        public String group() {
            return building + "+" + unit;
        }
    }

    public final String domain;
    public final File dataFile;
    /** Building name to its units, in file order. */
    public final Map<String, List<String>> buildings = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    /** Building name to its IVR number. */
    public final Map<String, String> ivrNumbers = new LinkedHashMap<>();
    /** Extra autoconfig fields. */
    public final Map<String, String> settings = new LinkedHashMap<>();
    /** Link segment (the organisation part of the app's link) to the autoconfig fields it answers otherwise. */
    public final Map<String, Map<String, String>> segmentSettings = new LinkedHashMap<>();
    public final List<String> orgMessages = new ArrayList<>();
    /** "Building+Unit" to its quick messages. */
    public final Map<String, List<String>> unitMessages = new LinkedHashMap<>();
    /** User id to the quick messages the data file gives the user. */
    public final Map<String, List<String>> userMessages = new LinkedHashMap<>();

    public Directory(File file) throws IOException {
        dataFile = file.getAbsoluteFile();
        String dom = null;
        int lineNo = 0;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int sp = line.indexOf(' ');
            String kind = sp < 0 ? line : line.substring(0, sp);
            String rest = sp < 0 ? "" : line.substring(sp + 1).trim();
            String[] f = rest.split("\\s*\\|\\s*", -1);
            try {
                switch (kind) {
                    case "domain":
                        dom = rest.toLowerCase(Locale.ROOT);
                        break;
                    case "setting":
                        settings.put(f[0], f[1]);
                        break;
                    case "segment":
                        if (!segmentSettings.containsKey(f[0])) {
                            segmentSettings.put(f[0], new LinkedHashMap<String, String>());
                        }
                        segmentSettings.get(f[0]).put(f[1], f[2]);
                        break;
                    case "building":
                        buildings.put(rest, new ArrayList<String>());
                        break;
                    case "unit":
                        if (!buildings.containsKey(f[0])) {
                            throw new IOException("unit of unknown building " + f[0]);
                        }
                        buildings.get(f[0]).add(f[1]);
                        break;
                    case "ivr":
                        if (!buildings.containsKey(f[0])) {
                            throw new IOException("IVR number of unknown building " + f[0]);
                        }
                        ivrNumbers.put(f[0], f[1]);
                        break;
                    case "user":
                        if (dom == null) {
                            throw new IOException("domain must come before users");
                        }
                        if (f.length != 10) {
                            throw new IOException("a user needs 10 fields");
                        }
                        User u = new User(dom, f);
                        if (!buildings.containsKey(u.building) || !buildings.get(u.building).contains(u.unit)) {
                            throw new IOException("user in unknown unit " + u.group());
                        }
                        users.put(u.id, u);
                        break;
                    case "qm":
                        String target = f[0];
                        if (target.equals("org")) {
                            orgMessages.add(f[1]);
                        } else if (target.startsWith("unit ")) {
                            add(unitMessages, target.substring(5).trim(), f[1]);
                        } else if (target.startsWith("user ")) {
                            add(userMessages, target.substring(5).trim().toLowerCase(Locale.ROOT), f[1]);
                        } else {
                            throw new IOException("unknown quick message level " + target);
                        }
                        break;
                    default:
                        throw new IOException("unknown record " + kind);
                }
            } catch (IOException | RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        if (dom == null || users.isEmpty() || buildings.isEmpty()) {
            throw new IOException(file + ": needs a domain, a building and a user");
        }
        domain = dom;
    }

    private static void add(Map<String, List<String>> map, String key, String value) {
        List<String> l = map.get(key);
        if (l == null) {
            l = new ArrayList<>();
            map.put(key, l);
        }
        l.add(value);
    }

    /** The user of a user id, a bare JID or a full JID of this domain, or null. */
    public User user(String idOrJid) {
        if (idOrJid == null) {
            return null;
        }
        String s = idOrJid.toLowerCase(Locale.ROOT);
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        int at = s.indexOf('@');
        if (at >= 0) {
            if (!s.substring(at + 1).equals(domain)) {
                return null;
            }
            s = s.substring(0, at);
        }
        return users.get(s);
    }

    public List<User> usersOfUnit(String building, String unit) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) {
            if (u.building.equals(building) && u.unit.equals(unit)) {
                out.add(u);
            }
        }
        return out;
    }

    public List<String> unitMessages(User u) {
        List<String> l = unitMessages.get(u.group());
        return l == null ? Collections.<String>emptyList() : l;
    }

    static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    public static String buildingUri(String building) {
        return "/building/" + slug(building);
    }

    public static String unitUri(String building, String unit) {
        return buildingUri(building) + "/unit/" + slug(unit);
    }

    /** The building whose slug this is, or null. */
    public String buildingBySlug(String slug) {
        for (String b : buildings.keySet()) {
            if (slug(b).equals(slug)) {
                return b;
            }
        }
        return null;
    }

    public String unitBySlug(String building, String slug) {
        for (String u : buildings.get(building)) {
            if (slug(u).equals(slug)) {
                return u;
            }
        }
        return null;
    }

    /** The user object of the REST API (the fields RequestHelper.createSytetixUserFromJson reads). */
    public Map<String, Object> userJson(User u) {
        return Json.obj(
                "xmpp_id", u.jid(),
                "name_first", u.first,
                "name_last", u.last,
                "name_display", u.displayName(),
                "title", u.title,
                "unit", u.unit,
                "building", u.building,
                "phone", u.phone,
                "photo", u.photo == null ? "" : "/photo/" + u.photo,
                "status", Json.obj("oncall", u.onCall),
                "related", Json.obj("building", buildingUri(u.building), "unit", unitUri(u.building, u.unit)));
    }

    /** Users for a search text: every word must occur in the name, title, unit, building or phone. */
    public List<User> search(String text) {
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<User> out = new ArrayList<>();
        for (User u : users.values()) {
            String hay = (u.id + " " + u.displayName() + " " + u.title + " " + u.unit + " " + u.building + " " + u.phone)
                    .toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) {
                if (!hay.contains(w)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                out.add(u);
            }
        }
        return out;
    }

    /** Users whose phone number matches: equal digits, or one number ends with the other (a prefix dialled). */
    public List<User> byPhone(String number) {
        String want = number.replaceAll("[^0-9]", "");
        List<User> out = new ArrayList<>();
        if (want.isEmpty()) {
            return out;
        }
        for (User u : users.values()) {
            String have = u.phone.replaceAll("[^0-9]", "");
            if (!have.isEmpty() && (have.equals(want)
                    || (Math.min(have.length(), want.length()) >= 4 && (have.endsWith(want) || want.endsWith(have))))) {
                out.add(u);
            }
        }
        return out;
    }
}
