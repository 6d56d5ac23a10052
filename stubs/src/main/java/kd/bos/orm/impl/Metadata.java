/*
 * Stand-in for the platform's metadata service: reads the entity files (every resource under
 * kdmeta/ on the classpath) and creates their tables in the store. Not a platform class.
 *
 * File format, one item a line, '#' starts a comment, words split by blanks, options key=value:
 *   entity <name> <table> [basedata] [pk=fid] [key=text] [name=Text] [mainorg=field]  starts an entity (header fields follow;
 *       key=text: the id is a string, as the entity numbers of bos_entityobject)
 *   entry <name> <table> [pk=fentryid] [fk=fid] [link]       an entry of the header (its fields follow)
 *   subentry <name> <table> [pk=fdetailid] [fk=fentryid] [json=field]  a sub-entry of the last entry (json=: its rows are
 *       kept in that text field of the entry as {"index":[names],"data":[[values],...]}; the table then only gives
 *       queries their columns)
 *   <type> <name> [target] [col=column] [name=Text] [ctrl=currencyfield] [items=A,B] [dlm=.]
 * Types: text long int decimal amount date boolean combo, and the references basedata <target>,
 * parent [target] (default: the entity itself), flex <target>. An entity, entry or sub-entry named
 * again (in any file) takes the further fields. Columns are f + name (references f + name + id) unless col= is
 * given. Every entity has the key "id"; every entry and sub-entry also "seq" (column fseq).
 */
package kd.bos.orm.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ParentBasedataProp;

public final class Metadata {
    private static final String FOLDER = "kdmeta/";
    private static Map<String, MainEntityType> entities;

    private Metadata() {
    }

    /** The entity of that name, or null. */
    public static MainEntityType find(String name) {
        return all().get(name);
    }

    public static synchronized Map<String, MainEntityType> all() {
        if (entities == null) {
            Map<String, MainEntityType> map = new LinkedHashMap<>();
            try {
                for (String text : readFiles(FOLDER)) {
                    parse(text, map);
                }
            } catch (Exception e) {
                throw new IllegalStateException("metadata: " + e.getMessage(), e);
            }
            entities = map;
        }
        return entities;
    }

    /** The texts of every resource in that folder of the class path (directories and jars). */
    static List<String> readFiles(String folder) throws Exception {
        List<String> texts = new ArrayList<>();
        Enumeration<URL> roots = Metadata.class.getClassLoader().getResources(folder);
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if ("file".equals(url.getProtocol())) {
                File[] files = new File(url.toURI()).listFiles();
                if (files != null) {
                    java.util.Arrays.sort(files);
                    for (File f : files) {
                        if (f.isFile()) {
                            texts.add(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                        }
                    }
                }
            } else if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                    JarEntry e = en.nextElement();
                    if (e.getName().startsWith(folder) && !e.isDirectory()) {
                        try (InputStream in = jar.getInputStream(e)) {
                            texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        }
        return texts;
    }

    private static void parse(String text, Map<String, MainEntityType> map) throws Exception {
        MainEntityType main = null;
        EntryType entry = null;
        EntityType cur = null;
        BufferedReader r = new BufferedReader(new java.io.StringReader(text));
        for (String line; (line = r.readLine()) != null;) {
            int hash = line.indexOf('#');
            String[] w = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            List<String> args = new ArrayList<>();
            Map<String, String> opt = new HashMap<>();
            for (int i = 1; i < w.length; i++) {
                int eq = w[i].indexOf('=');
                if (eq > 0) {
                    opt.put(w[i].substring(0, eq), w[i].substring(eq + 1));
                } else {
                    args.add(w[i]);
                }
            }
            String name = args.get(0);
            switch (w[0]) {
                case "entity":
                    main = map.get(name);
                    if (main == null) {
                        main = args.contains("basedata") ? new BasedataEntityType(name) : new MainEntityType(name);
                        main.setAlias(args.get(1));
                        main.setPrimaryKey(new DynamicSimpleProperty("id", opt.getOrDefault("pk", "fid"), javaType(opt.getOrDefault("key", "long"))));
                        map.put(name, main);
                    }
                    if (opt.containsKey("name")) {
                        main.setDisplayName(opt.get("name"));
                    }
                    if (opt.containsKey("mainorg")) {
                        main.setMainOrg(opt.get("mainorg"));
                    }
                    cur = main;
                    break;
                case "entry":
                case "subentry":
                    boolean sub = "subentry".equals(w[0]);
                    EntityType owner = sub ? entry : main;
                    EntryType t;
                    if (owner.getProperties().get(name) instanceof DynamicCollectionProperty) {
                        t = (EntryType) ((DynamicCollectionProperty) owner.getProperties().get(name)).getItemType();
                    } else {
                        String fk = opt.getOrDefault("fk", sub ? "fentryid" : "fid");
                        t = sub ? new SubEntryType(name, fk) : args.contains("link") ? new LinkEntryType(name, fk) : new EntryType(name, fk);
                        if (sub) {
                            ((SubEntryType) t).setJsonField(opt.get("json"));
                        }
                        t.setAlias(args.get(1));
                        t.setPrimaryKey(new DynamicSimpleProperty("id", opt.getOrDefault("pk", sub ? "fdetailid" : "fentryid"), Long.class));
                        t.addProperty(new DynamicSimpleProperty("seq", "fseq", Integer.class));
                        owner.addProperty(new DynamicCollectionProperty(name, t));
                        t.setParent(owner);
                    }
                    if (!sub) {
                        entry = t;
                    }
                    cur = t;
                    break;
                default:
                    if ("parent".equals(w[0]) && args.size() == 1) {
                        args.add(main.getName());
                    }
                    cur.addProperty(field(w[0], name, args, opt));
            }
        }
    }

    private static DynamicProperty field(String type, String name, List<String> args, Map<String, String> opt) {
        String col = opt.getOrDefault("col", "f" + name);
        String refCol = opt.getOrDefault("col", "f" + name + "id");
        String target = args.size() > 1 ? args.get(1) : null;
        DynamicProperty p;
        switch (type) {
            case "basedata":
                p = new BasedataProp(name, refCol, target);
                break;
            case "parent":
                p = new ParentBasedataProp(name, refCol, target, opt.getOrDefault("dlm", "."));
                break;
            case "flex":
                p = new FlexProp(name, refCol, target);
                break;
            case "amount":
                p = new AmountProp(name, col, opt.get("ctrl"));
                break;
            case "combo":
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : opt.getOrDefault("items", "").split(",")) {
                    if (!item.isEmpty()) {
                        items.add(new ValueMapItem(item));
                    }
                }
                p = new ComboProp(name, col, items);
                break;
            default:
                p = new DynamicSimpleProperty(name, col, javaType(type));
        }
        if (opt.containsKey("name")) {
            p.setDisplayName(opt.get("name"));
        }
        return p;
    }

    private static Class<?> javaType(String type) {
        switch (type) {
            case "text":
                return String.class;
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "boolean":
                return Boolean.class;
            default:
                throw new IllegalArgumentException("metadata: unknown field type " + type);
        }
    }

    /** CREATE TABLE IF NOT EXISTS for every entity and entry, then the missing columns; then the plain tables of kdschema/ and the
     * module's fixed rows of kddata/ (written as MERGE, so that a reopened store keeps one of each). */
    public static void createTables(Connection conn) {
        try (Statement st = conn.createStatement()) {
            // generated ids are longs of the platform's size (19 digits), above every fixed id of the data files
            st.execute("CREATE SEQUENCE IF NOT EXISTS kd_id_seq START WITH 3000000000000000000");
            for (MainEntityType main : all().values()) {
                for (EntityType t : main.getAllEntities().values()) {
                    String pk = t.getPrimaryKey().getAlias();
                    st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + pk + " "
                            + (t.getPrimaryKey().getPropertyType() == String.class ? "VARCHAR" : "BIGINT") + " NOT NULL PRIMARY KEY)");
                    if (t instanceof EntryType) {
                        st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS "
                                + ((EntryType) t).getParentKeyColumn() + " BIGINT DEFAULT 0");
                    }
                    for (IDataEntityProperty p : t.getProperties()) {
                        if (p != t.getPrimaryKey() && !(p instanceof DynamicCollectionProperty)) {
                            st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " "
                                    + ((DynamicProperty) p).sqlType());
                        }
                    }
                }
            }
            List<String> scripts = readFiles("kdschema/");
            scripts.addAll(readFiles("kddata/"));
            for (String script : scripts) {
                for (String sql : script.replaceAll("(?m)--.*$", "").split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("metadata: " + e.getMessage(), e);
        }
    }
}
