// Stands in for the app's server: a small XML element model and a pull reader for the XMPP stream of the
// stub server (stubs/server). Names are kept literally (prefix included) and "xmlns" stays a plain attribute,
// because the app's parsers read it that way (notes/protocol.md §2.3).
package server;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Xml {

    private Xml() {
    }

    /** One element: literal name, attributes in order, children (El or String text). */
    public static final class El {
        public final String name;
        public final Map<String, String> attrs = new LinkedHashMap<>();
        public final List<Object> kids = new ArrayList<>();

        public El(String name) {
            this.name = name;
        }

        public El attr(String key, String value) {
            if (value != null) {
                attrs.put(key, value);
            } else {
                attrs.remove(key);
            }
            return this;
        }

        public String attr(String key) {
            return attrs.get(key);
        }

        public El add(El child) {
            kids.add(child);
            return this;
        }

        public El text(String text) {
            if (text != null && !text.isEmpty()) {
                kids.add(text);
            }
            return this;
        }

        /** Adds a child element and returns the child. */
        public El sub(String childName) {
            El child = new El(childName);
            kids.add(child);
            return child;
        }

        public String localName() {
            int i = name.indexOf(':');
            return i < 0 ? name : name.substring(i + 1);
        }

        public List<El> elements() {
            List<El> out = new ArrayList<>();
            for (Object k : kids) {
                if (k instanceof El) {
                    out.add((El) k);
                }
            }
            return out;
        }

        /** First child element with this local name, or null. */
        public El child(String local) {
            for (El e : elements()) {
                // Local names match here without regard to case, so asking for "body" also finds a
                // child named "Body"; XML itself treats names as case-sensitive, and the end-tag
                // check in fill() compares names exactly.
                if (e.localName().equalsIgnoreCase(local)) {
                    return e;
                }
            }
            return null;
        }

        /** First child element with this local name and this literal xmlns, or null. */
        public El child(String local, String xmlns) {
            for (El e : elements()) {
                if (e.localName().equalsIgnoreCase(local) && xmlns.equals(e.attr("xmlns"))) {
                    return e;
                }
            }
            return null;
        }

        public El first() {
            List<El> els = elements();
            return els.isEmpty() ? null : els.get(0);
        }

        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Object k : kids) {
                if (k instanceof String) {
                    sb.append((String) k);
                } else {
                    sb.append(((El) k).text());
                }
            }
            return sb.toString();
        }

        public El copy() {
            El c = new El(name);
            c.attrs.putAll(attrs);
            for (Object k : kids) {
                c.kids.add(k instanceof El ? ((El) k).copy() : k);
            }
            return c;
        }

        /** Serialises without whitespace between elements: whitespace-only text beside elements is dropped. */
        public String toXml() {
            StringBuilder sb = new StringBuilder();
            write(sb);
            return sb.toString();
        }

        void write(StringBuilder sb) {
            sb.append('<').append(name);
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                sb.append(' ').append(a.getKey()).append("=\"").append(escAttr(a.getValue())).append('"');
            }
            boolean hasElements = !elements().isEmpty();
            StringBuilder inner = new StringBuilder();
            for (Object k : kids) {
                if (k instanceof El) {
                    ((El) k).write(inner);
                } else if (!hasElements || !((String) k).trim().isEmpty()) {
                    inner.append(escText((String) k));
                }
            }
            if (inner.length() == 0) {
                sb.append("/>");
            } else {
                sb.append('>').append(inner).append("</").append(name).append('>');
            }
        }

        /** The open tag only, as used for a stream header. */
        public String openTag() {
            String xml = new El(name).copyAttrs(this).toXml();
            return xml.substring(0, xml.length() - 2) + ">";
        }

        private El copyAttrs(El from) {
            attrs.putAll(from.attrs);
            return this;
        }

        @Override
        public String toString() {
            return toXml();
        }
    }

    public static String escText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String escAttr(String s) {
        return escText(s).replace("\"", "&quot;");
    }

    /** Parses one complete element from a string. */
    public static El parse(String xml) throws IOException {
        StreamReader r = new StreamReader(new StringReader(xml));
        El e = r.next();
        if (e == null) {
            throw new IOException("no element in: " + xml);
        }
        return e;
    }

    /**
     * Reads an XMPP stream: {@link #readHeader()} returns the stream open tag, {@link #next()} each complete
     * top-level element, and null when the stream closes or the socket ends.
     */
    public static final class StreamReader {
        private final Reader in;
        private int peeked = -2;

        public StreamReader(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            if (peeked != -2) {
                int c = peeked;
                peeked = -2;
                return c;
            }
            return in.read();
        }

        private int peek() throws IOException {
            if (peeked == -2) {
                peeked = in.read();
            }
            return peeked;
        }

        /** Returns the next stream header (stream:stream open tag), or null at the end of the input. */
        public El readHeader() throws IOException {
            while (true) {
                Object t = token();
                if (t == null) {
                    return null;
                }
                if (t instanceof Start) {
                    Start s = (Start) t;
                    if (s.el.localName().equals("stream")) {
                        return s.el;
                    }
                    throw new IOException("expected stream header, got <" + s.el.name + ">");
                }
                if (t instanceof End) {
                    return null;
                }
            }
        }

        /** Returns the next complete element at stream level, or null on the stream close tag or the end of input. */
        public El next() throws IOException {
            while (true) {
                Object t = token();
                if (t == null || t instanceof End) {
                    return null;
                }
                if (t instanceof Start) {
                    Start s = (Start) t;
                    if (!s.empty) {
                        fill(s.el);
                    }
                    return s.el;
                }
                // text between stanzas (whitespace keep-alive) is skipped
            }
        }

        private void fill(El parent) throws IOException {
            while (true) {
                Object t = token();
                if (t == null) {
                    throw new IOException("input ended inside <" + parent.name + ">");
                }
                if (t instanceof End) {
                    if (!((End) t).name.equals(parent.name)) {
                        throw new IOException("</" + ((End) t).name + "> closes <" + parent.name + ">");
                    }
                    return;
                }
                if (t instanceof Start) {
                    Start s = (Start) t;
                    parent.kids.add(s.el);
                    if (!s.empty) {
                        fill(s.el);
                    }
                } else {
                    String text = (String) t;
                    int n = parent.kids.size();
                    if (n > 0 && parent.kids.get(n - 1) instanceof String) {
                        parent.kids.set(n - 1, parent.kids.get(n - 1) + text);
                    } else {
                        parent.kids.add(text);
                    }
                }
            }
        }

        private static final class Start {
            final El el;
            final boolean empty;

            Start(El el, boolean empty) {
                this.el = el;
                this.empty = empty;
            }
        }

        private static final class End {
            final String name;

            End(String name) {
                this.name = name;
            }
        }

        /** Start, End, String (text), or null at the end of input. Skips declarations, comments and a BOM. */
        private Object token() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                // U+FEFF is dropped wherever a token would begin, not only at the very start of
                // the input; a conforming XML parser treats it as an ordinary character after the
                // first position.
                if (c == '\uFEFF') {
                    continue;
                }
                if (c != '<') {
                    // Text is kept exactly as read, so "\r\n" stays two characters, whereas a
                    // conforming XML parser turns it into a single "\n" before the application
                    // sees it.
                    StringBuilder sb = new StringBuilder();
                    sb.append((char) c);
                    while (peek() >= 0 && peek() != '<') {
                        sb.append((char) read());
                    }
                    return decode(sb.toString());
                }
                int d = read();
                if (d == '?') {
                    skipUntil("?>");
                    continue;
                }
                if (d == '!') {
                    if (peek() == '[') {
                        skipUntil("[CDATA[");
                        return readUntil("]]>");
                    }
                    skipUntil("-->");
                    continue;
                }
                if (d == '/') {
                    String name = readName(-1);
                    skipUntil(">");
                    return new End(name);
                }
                El el = new El(readName(d));
                while (true) {
                    int e = skipSpace();
                    if (e == '>') {
                        return new Start(el, false);
                    }
                    if (e == '/') {
                        if (read() != '>') {
                            throw new IOException("bad empty tag <" + el.name + ">");
                        }
                        return new Start(el, true);
                    }
                    if (e < 0) {
                        throw new IOException("input ended in tag <" + el.name + ">");
                    }
                    String key = readName(e);
                    if (skipSpace() != '=') {
                        throw new IOException("attribute without value in <" + el.name + ">");
                    }
                    int q = skipSpace();
                    if (q != '"' && q != '\'') {
                        throw new IOException("unquoted attribute in <" + el.name + ">");
                    }
                    StringBuilder v = new StringBuilder();
                    int x;
                    while ((x = read()) != q) {
                        if (x < 0) {
                            throw new IOException("input ended in attribute");
                        }
                        v.append((char) x);
                    }
                    // Tabs, carriage returns and newlines inside a quoted attribute value are kept
                    // literally here; a conforming XML parser turns each into a space.
                    el.attrs.put(key, decode(v.toString()));
                }
            }
        }

        private int skipSpace() throws IOException {
            int c;
            do {
                c = read();
            } while (c == ' ' || c == '\t' || c == '\r' || c == '\n');
            return c;
        }

        private String readName(int first) throws IOException {
            StringBuilder sb = new StringBuilder();
            if (first >= 0) {
                sb.append((char) first);
            }
            while (true) {
                int c = peek();
                if (c < 0 || c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '>' || c == '/' || c == '=') {
                    break;
                }
                sb.append((char) read());
            }
            return sb.toString();
        }

        private void skipUntil(String end) throws IOException {
            readUntil(end);
        }

        private String readUntil(String end) throws IOException {
            StringBuilder sb = new StringBuilder();
            while (!(sb.length() >= end.length() && sb.substring(sb.length() - end.length()).equals(end))) {
                int c = read();
                if (c < 0) {
                    throw new IOException("input ended before " + end);
                }
                sb.append((char) c);
            }
            return sb.substring(0, sb.length() - end.length());
        }
    }

    static String decode(String s) throws IOException {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c != '&') {
                sb.append(c);
                i++;
                continue;
            }
            int semi = s.indexOf(';', i);
            if (semi < 0) {
                throw new IOException("bad entity in: " + s);
            }
            String ent = s.substring(i + 1, semi);
            switch (ent) {
                case "lt": sb.append('<'); break;
                case "gt": sb.append('>'); break;
                case "amp": sb.append('&'); break;
                case "quot": sb.append('"'); break;
                case "apos": sb.append('\''); break;
                default:
                    if (ent.startsWith("#x") || ent.startsWith("#X")) {
                        sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
                    } else if (ent.startsWith("#")) {
                        sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
                    } else {
                        throw new IOException("unknown entity &" + ent + ";");
                    }
            }
            i = semi + 1;
        }
        return sb.toString();
    }
}
