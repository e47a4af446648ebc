// Stand-in helper of the Kettle engine stand-in: writes and reads an object's fields as XML by reflection.
package org.pentaho.di.core.xml;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The settings of a step meta or job entry that does not write its own XML: every non-static, non-transient field
 * declared below the base class becomes one element named like the field, all inside one &lt;settings&gt; element. Strings, numbers, booleans, chars and enums
 * are text; Date is milliseconds; byte[] is Base64; a DatabaseMeta is its connection name (read
 * from &lt;connection&gt; too, where Kettle keeps it, when no element is named like the field); arrays, collections and
 * maps hold &lt;item&gt; / &lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt; elements; other objects nest their
 * own fields. A class attribute names the runtime class where it differs from the declared type. Null values are left
 * out; a value that does not fit its field on reading leaves the field as it is. Fields referring to the engine (steps, transformations, jobs, repository, log, variables) are skipped.
 */
public class XMLFields {
    private static final int MAX_DEPTH = 12;

    /** The fields inside one &lt;settings&gt; element. */
    public static String getXML(Object o, Class<?> stop) {
        StringBuilder b = new StringBuilder("<settings>").append(Const.CR);
        writeFields(b, o, stop, new IdentityHashMap<>(), 0);
        return b.append("</settings>").append(Const.CR).toString();
    }

    /** Reads the fields from the node's &lt;settings&gt; element, or from the node itself when it has none. */
    public static void loadXML(Object o, Class<?> stop, Node node, List<DatabaseMeta> databases)
            throws KettleXMLException {
        try {
            Node settings = child(node, "settings");
            readFields(o, stop, settings != null ? settings : node, databases, 0);
        } catch (KettleXMLException e) {
            throw e;
        } catch (Exception e) {
            throw new KettleXMLException("Unable to read the settings of " + o.getClass().getName(), e);
        }
    }

    private static List<Field> fields(Class<?> cls, Class<?> stop) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != stop && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || skipped(f.getType())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                } catch (RuntimeException e) {
                    continue;
                }
                list.add(f);
            }
        }
        return list;
    }

    private static boolean skipped(Class<?> t) {
        String n = t.getName();
        return n.startsWith("org.pentaho.di.trans.Trans") || n.startsWith("org.pentaho.di.trans.step.")
                || n.startsWith("org.pentaho.di.job.Job") || Repository.class.isAssignableFrom(t)
                || IMetaStore.class.isAssignableFrom(t) || LogChannelInterface.class.isAssignableFrom(t)
                || VariableSpace.class.isAssignableFrom(t) || Thread.class.isAssignableFrom(t)
                || n.startsWith("java.util.concurrent.") || n.startsWith("java.io.") || n.startsWith("java.sql.")
                || n.startsWith("org.w3c.");
    }

    private static boolean simple(Class<?> t) {
        return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class
                || t == Character.class || t.isEnum() || t == Date.class || t == byte[].class || t == Class.class;
    }

    private static void writeFields(StringBuilder b, Object o, Class<?> stop, IdentityHashMap<Object, Object> seen,
            int depth) {
        if (depth > MAX_DEPTH || seen.containsKey(o)) {
            return;
        }
        seen.put(o, o);
        for (Field f : fields(o.getClass(), stop)) {
            try {
                writeValue(b, f.getName(), f.getType(), f.get(o), seen, depth);
            } catch (IllegalAccessException e) {
                // not readable: left out
            }
        }
        seen.remove(o);
    }

    private static void writeValue(StringBuilder b, String tag, Class<?> declared, Object v,
            IdentityHashMap<Object, Object> seen, int depth) {
        if (v == null) {
            return;
        }
        Class<?> c = v.getClass();
        String cls = c == declared || declared.isPrimitive() || c.isAnonymousClass() ? "" : " class=\"" + c.getName() + "\"";
        if (v instanceof Enum) {
            Class<?> ec = ((Enum<?>) v).getDeclaringClass();
            cls = ec == declared ? "" : " class=\"" + ec.getName() + "\"";
            b.append('<').append(tag).append(cls).append('>').append(XMLHandler.escape(((Enum<?>) v).name()))
                    .append("</").append(tag).append('>').append(Const.CR);
        } else if (simple(c)) {
            b.append('<').append(tag).append(cls).append('>').append(XMLHandler.escape(text(v))).append("</")
                    .append(tag).append('>').append(Const.CR);
        } else if (v instanceof DatabaseMeta) {
            b.append('<').append(tag).append('>').append(XMLHandler.escape(String.valueOf(((DatabaseMeta) v).getName())))
                    .append("</").append(tag).append('>').append(Const.CR);
        } else if (c.isArray()) {
            b.append('<').append(tag).append(cls).append('>').append(Const.CR);
            for (int i = 0; i < Array.getLength(v); i++) {
                Object item = Array.get(v, i);
                if (item == null) {
                    b.append("<item null=\"Y\"/>").append(Const.CR);
                } else {
                    writeValue(b, "item", c.getComponentType(), item, seen, depth + 1);
                }
            }
            b.append("</").append(tag).append('>').append(Const.CR);
        } else if (v instanceof Collection) {
            b.append('<').append(tag).append(cls).append('>').append(Const.CR);
            for (Object item : (Collection<?>) v) {
                if (item == null) {
                    b.append("<item null=\"Y\"/>").append(Const.CR);
                } else {
                    writeValue(b, "item", Object.class, item, seen, depth + 1);
                }
            }
            b.append("</").append(tag).append('>').append(Const.CR);
        } else if (v instanceof Map) {
            b.append('<').append(tag).append(cls).append('>').append(Const.CR);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append("<entry>");
                writeValue(b, "key", Object.class, e.getKey(), seen, depth + 1);
                writeValue(b, "value", Object.class, e.getValue(), seen, depth + 1);
                b.append("</entry>").append(Const.CR);
            }
            b.append("</").append(tag).append('>').append(Const.CR);
        } else if (!skipped(c) && depth < MAX_DEPTH && !seen.containsKey(v)) {
            b.append('<').append(tag).append(cls).append('>').append(Const.CR);
            writeFields(b, v, Object.class, seen, depth + 1);
            b.append("</").append(tag).append('>').append(Const.CR);
        }
    }

    private static String text(Object v) {
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        if (v instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) v);
        }
        if (v instanceof Class) {
            return ((Class<?>) v).getName();
        }
        return String.valueOf(v);
    }

    private static Node child(Node n, String tag) {
        NodeList list = n.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node c = list.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(tag)) {
                return c;
            }
        }
        return null;
    }

    private static List<Node> children(Node n, String tag) {
        List<Node> out = new ArrayList<>();
        NodeList list = n.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node c = list.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(tag)) {
                out.add(c);
            }
        }
        return out;
    }

    private static void readFields(Object o, Class<?> stop, Node node, List<DatabaseMeta> dbs, int depth)
            throws Exception {
        for (Field f : fields(o.getClass(), stop)) {
            Node n = child(node, f.getName());
            if (n == null && f.getType() == DatabaseMeta.class) {
                n = child(node, "connection");
            }
            if (n == null) {
                continue;
            }
            try {
                Object v = readValue(n, f.getType(), f.get(o), dbs, depth);
                if (v != null || !f.getType().isPrimitive()) {
                    f.set(o, v);
                }
            } catch (Exception | LinkageError e) {
                // a value of another layout (e.g. written by another engine) keeps the field as it is
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Node n, Class<?> declared, Object current, List<DatabaseMeta> dbs, int depth)
            throws Exception {
        if (n instanceof Element && "Y".equals(((Element) n).getAttribute("null"))) {
            return null;
        }
        Class<?> t = declared;
        String cls = n instanceof Element ? ((Element) n).getAttribute("class") : "";
        if (cls != null && !cls.isEmpty()) {
            t = Class.forName(cls);
        }
        String s = n.getTextContent();
        if (t.isEnum()) {
            return Enum.valueOf((Class<Enum>) t, s.trim());
        }
        if (t == String.class) {
            return s;
        }
        if (t == int.class || t == Integer.class) {
            return Integer.valueOf(s.trim());
        }
        if (t == long.class || t == Long.class) {
            return Long.valueOf(s.trim());
        }
        if (t == double.class || t == Double.class) {
            return Double.valueOf(s.trim());
        }
        if (t == float.class || t == Float.class) {
            return Float.valueOf(s.trim());
        }
        if (t == short.class || t == Short.class) {
            return Short.valueOf(s.trim());
        }
        if (t == byte.class || t == Byte.class) {
            return Byte.valueOf(s.trim());
        }
        if (t == boolean.class || t == Boolean.class) {
            return "true".equalsIgnoreCase(s.trim()) || "Y".equalsIgnoreCase(s.trim());
        }
        if (t == char.class || t == Character.class) {
            return s.isEmpty() ? null : s.charAt(0);
        }
        if (t == BigDecimal.class) {
            return new BigDecimal(s.trim());
        }
        if (t == BigInteger.class) {
            return new BigInteger(s.trim());
        }
        if (Date.class.isAssignableFrom(t)) {
            return t.getConstructor(long.class).newInstance(Long.parseLong(s.trim()));
        }
        if (t == byte[].class) {
            return Base64.getDecoder().decode(s.trim());
        }
        if (t == Class.class) {
            return Class.forName(s.trim());
        }
        if (t == DatabaseMeta.class) {
            return DatabaseMeta.findDatabase(dbs, s);
        }
        if (t.isArray()) {
            List<Node> items = children(n, "item");
            Object array = Array.newInstance(t.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Object v = readValue(items.get(i), t.getComponentType(), null, dbs, depth + 1);
                if (v != null || !t.getComponentType().isPrimitive()) {
                    Array.set(array, i, v);
                }
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(t)) {
            Collection<Object> col = current instanceof Collection && t == declared ? (Collection<Object>) current
                    : (Collection<Object>) newInstance(t.isInterface() ? (java.util.Set.class.isAssignableFrom(t)
                            ? java.util.LinkedHashSet.class : ArrayList.class) : t);
            col.clear();
            for (Node item : children(n, "item")) {
                col.add(readValue(item, Object.class, null, dbs, depth + 1));
            }
            return col;
        }
        if (Map.class.isAssignableFrom(t)) {
            Map<Object, Object> map = current instanceof Map && t == declared ? (Map<Object, Object>) current
                    : (Map<Object, Object>) newInstance(t.isInterface() ? java.util.LinkedHashMap.class : t);
            map.clear();
            for (Node e : children(n, "entry")) {
                Node k = child(e, "key");
                Node v = child(e, "value");
                map.put(k == null ? null : readValue(k, Object.class, null, dbs, depth + 1),
                        v == null ? null : readValue(v, Object.class, null, dbs, depth + 1));
            }
            return map;
        }
        if (t == Object.class || t.isInterface() || Modifier.isAbstract(t.getModifiers()) || depth >= MAX_DEPTH) {
            return current;
        }
        Object bean = current != null && current.getClass() == t ? current : newInstance(t);
        readFields(bean, Object.class, n, dbs, depth + 1);
        return bean;
    }

    private static Object newInstance(Class<?> t) throws Exception {
        try {
            Constructor<?> c = t.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (NoSuchMethodException e) {
            // no no-argument constructor (e.g. a non-static inner class): allocate without one
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            return unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), t);
        }
    }
}
