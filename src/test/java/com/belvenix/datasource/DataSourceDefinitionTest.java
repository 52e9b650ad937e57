/*
 * Tests how DataSource definitions load and behave, mostly through DataSourceManager and the
 * static DataSource API, and partly over IDACall. The tests cover inherited fields, type
 * conversion and validator messages, fields derived from bean properties, beans as DMI arguments
 * and results, and dynamic generators chosen by id prefix. They also cover views, reloading of an
 * edited .ds.xml file, XML round trips, the Java operation API and provider classes looked up from
 * Config. call() posts a single operation, and load() reaches the embedded app before asking the
 * manager. Tests share server state, such as the records added to defParent and global Config
 * entries, and the Config changes are reset in finally blocks.
 */
package com.belvenix.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.base.Config;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/** DataSource definitions: inheritance, types, beans, dynamic, view and reloaded DataSources. */
public class DataSourceDefinitionTest {

    /** Posts one DSRequest to IDACall and answers the response's text. */
    private static String call(String dataSource, String operationType, String data) throws Exception {
        // The data goes under "values" for add and under "criteria" for every other type, so it
        // must be a JSON object literal. Here dataSource and operationType sit directly on the
        // operation, not inside operationConfig.
        String transaction = "{\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\"," +
            "\"operation\":\"" + dataSource + "_" + operationType + "\",\"dataSource\":\"" + dataSource +
            "\",\"operationType\":\"" + operationType + "\",\"" +
            ("add".equals(operationType) ? "values" : "criteria") + "\":" + data + "}]}";
        return EmbeddedWebApp.post("/isomorphic/IDACall?isc_rpc=1&isc_xhr=1",
                                   "_transaction=" + URLEncoder.encode(transaction, "UTF-8"),
                                   "Content-Type", "application/x-www-form-urlencoded").text();
    }

    private static DataSource load(String name) throws Exception {
        // The URL is discarded; the call comes first so that the embedded app is up before
        // DataSourceManager is asked.
        EmbeddedWebApp.getBaseURL();
        return DataSourceManager.getDataSource(name, null);
    }

    @Test
    public void childInheritsFieldsKeysAndTypesAndOverridesFields() throws Exception {
        DataSource child = load("defChild");
        List names = child.getFieldNames();
        // defChild ends up with exactly four fields, its own and those of its parent, with id as
        // the inherited key.
        assertEquals(4, names.size());
        assertTrue(names.containsAll(Arrays.asList("id", "name", "code", "size")));
        assertEquals(Collections.singletonList("id"), child.getPrimaryKeys());
        assertEquals("Child name", child.getField("name").getTitle());

        Map values = new HashMap();
        values.put("code", "ab");
        values.put("size", "3");
        ValidationContext context = new ValidationContext();
        // The text "3" is converted to 3L for size, while "ab" for code fails a type check and is
        // recorded in the context's errors instead of throwing.
        Map record = (Map) child.toRecords(values, context);
        assertEquals(3L, record.get("size"));
        // the parent's local type checks the inherited field
        assertTrue(context.getErrors().toString().contains("code"));

        // a JS expression in one field leaves the later fields checked
        Map field = (Map) load("DataSourceField").toRecords(Map.of("validators", Map.of("ref", "checks"),
                                                                    "fields", Map.of("name", "a")), context);
        // The fields value, given as a single map, comes back as a List, which shows that
        // conversion went on past the validators entry.
        assertTrue(field.get("fields") instanceof List);
    }

    @Test
    public void valuesAreConvertedAndCheckedByTypesAndValidators() throws Exception {
        // Adding parent 7 first lets parentId 7 pass the related-record check later, while 8 has
        // no parent and fails.
        call("defParent", "add", "{\"id\":7,\"name\":\"seven\"}");
        // Each value breaks a different check, so one add yields seven field errors at once.
        String bad = call("defTyped", "add", "{\"id\":\"x\",\"qty\":\"12\",\"price\":\"cheap\",\"shipped\":\"soon\"," +
                          "\"code\":\"ab\",\"color\":\"blue\",\"parentId\":8}");
        assertTrue(bad, bad.contains("\"status\":-4"));
        String[] messages = { "id", "Must be a whole number.", "qty", "Must be no more than 10.",
                              "price", "Must be a valid decimal.", "shipped", "Must be a date.",
                              "code", "Invalid value.", "color", "Not a valid option.",
                              "parentId", "Related record does not exist." };
        // The array holds pairs, so stepping by 2 reads the field at i and its message at i + 1.
        for (int i = 0; i < messages.length; i += 2) {
            assertTrue(bad, bad.contains("\"" + messages[i] + "\":{\"errorMessage\":\"" + messages[i + 1] + "\"}"));
        }
        // The text values are converted: "3" to 3, "2.5" to 2.5 and "7" to 7. "AB" passes where
        // "ab" failed, and "red" is in the color valueMap.
        String good = call("defTyped", "add", "{\"id\":\"1\",\"qty\":\"3\",\"price\":\"2.5\",\"shipped\":\"2024-05-06\"," +
                           "\"code\":\"AB\",\"color\":\"red\",\"parentId\":\"7\"}");
        assertTrue(good, good.contains("\"status\":0"));
        assertTrue(good, good.contains("\"qty\":3") && good.contains("\"price\":2.5") && good.contains("\"parentId\":7"));
        // the types built while validating stay out of the definition the client loads
        assertFalse(call("defTyped", "loadSchema", "{}").contains("__cachedType"));
    }

    /** A bean whose properties a DataSource's fields are derived from. */
    public static class Item {
        /**
         * A derived enum field lists the constant names in declaration order as its valueMap.
         */
        public enum Kind { SMALL, LARGE }

        /**
         * In the defItems tests, the label of this nested bean reaches records as makerLabel.
         */
        public static class Maker {
            private String label;
            public String getLabel() { return label; }
            public void setLabel(String label) { this.label = label; }
        }

        private long id;
        private String name;
        private double price;
        private Kind kind;
        private Maker maker;

        public long getId() { return id; }
        public void setId(long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public double getPrice() { return price; }
        public void setPrice(double price) { this.price = price; }
        public Kind getKind() { return kind; }
        public void setKind(Kind kind) { this.kind = kind; }
        public Maker getMaker() { return maker; }
        public void setMaker(Maker maker) { this.maker = maker; }
    }

    @Test
    public void schemaBeanGivesFieldsFromBeanProperties() throws Exception {
        DataSource ds = load("defBeanSchema");
        // "note" is no bean property, so the definition's own fields are kept alongside the
        // derived ones.
        assertTrue(ds.getFieldNames().containsAll(Arrays.asList("id", "name", "price", "kind", "maker", "note")));
        // The Java types map to field types: long to integer, String to text and double to float.
        assertEquals("integer", ds.getField("id").getType());
        assertEquals("text", ds.getField("name").getType());
        assertEquals("float", ds.getField("price").getType());
        assertEquals("enum", ds.getField("kind").getType());
        assertEquals(Arrays.asList("SMALL", "LARGE"), ds.getField("kind").get("valueMap"));
    }

    /** Answers Items, and takes an Item to add. */
    public static class ItemsDMI {
        /**
         * The method takes no DSRequest. Its price is set but must not appear in the answer,
         * because defItems has no price field.
         */
        public List fetch() {
            Item item = new Item();
            item.setId(1);
            item.setName("bolt");
            item.setPrice(2.5);
            item.setMaker(new Item.Maker());
            item.getMaker().setLabel("Acme");
            return Collections.singletonList(item);
        }

        public Item add(Item item) {
            // Upper-casing the name shows that the values were filled into an Item and that the
            // returned bean was turned back into a record.
            item.setName(item.getName().toUpperCase());
            return item;
        }
    }

    /** A bean whose getter fails. */
    public static class Broken {
        /**
         * This getter always throws, so reading the properties of a Broken must cope with a
         * failing getter.
         */
        public long getId() { throw new IllegalStateException("no id"); }
    }

    @Test
    public void beansAreAnsweredAsRecordsAndFilledFromValues() throws Exception {
        String fetched = call("defItems", "fetch", "{}");
        assertTrue(fetched, fetched.contains("\"id\":1") && fetched.contains("\"name\":\"bolt\"") &&
                   fetched.contains("\"makerLabel\":\"Acme\""));
        // a bean property that is no field is dropped
        assertFalse(fetched, fetched.contains("price"));
        String added = call("defItems", "add", "{\"id\":2,\"name\":\"nut\",\"makerLabel\":\"Zeta\"}");
        assertTrue(added, added.contains("\"id\":2") && added.contains("\"name\":\"NUT\"") &&
                   added.contains("\"makerLabel\":\"Zeta\""));
        // a bean whose getter fails gives no values
        assertTrue(load("defItems").getProperties(new Broken()).isEmpty());
    }

    @Test
    public void dynamicGeneratorServesDataSourcesByPrefix() throws Exception {
        // The one-element array acts as a counter that the anonymous class can change. Each call
        // tests for a value above zero before decrementing, so a value of 1 makes exactly one call
        // fail.
        final int[] failures = { 0 };
        DynamicDSGenerator generator = new DynamicDSGenerator() {
            public DataSource getDataSource(String id, DSRequest dsRequest) {
                if (failures[0]-- > 0) throw new RuntimeException("failed");
                Map config = new HashMap();
                config.put("ID", id);
                config.put("fields", new ArrayList(Collections.singletonList(Collections.singletonMap("name", "n"))));
                config.put("serverObject", Collections.singletonMap("className", DefRecordsDMI.class.getName()));
                try {
                    return DataSource.fromConfig(config, dsRequest);
                } catch (Exception e) {
                    // Checked exceptions are wrapped, because this override of getDataSource
                    // declares none.
                    throw new RuntimeException(e);
                }
            }
        };
        // The generator answers every id starting with defDyn_, and the finally block removes it
        // so later tests never reach it.
        DataSource.addDynamicDSGenerator(generator, "defDyn_");
        try {
            // An add and a later fetch on the same generated id share records, so the fetch finds
            // "first".
            assertTrue(call("defDyn_a", "add", "{\"n\":\"first\"}").contains("\"status\":0"));
            String fetched = call("defDyn_a", "fetch", "{}");
            assertTrue(fetched, fetched.contains("\"n\":\"first\""));
            // a generator that fails once still serves that id afterwards
            failures[0] = 1;
            try {
                // The generator's own exception reaches the caller with its message "failed"
                // intact.
                DataSource.getDynamicDataSource("defDyn_b", null);
                fail();
            } catch (RuntimeException e) {
                assertEquals("failed", e.getMessage());
            }
            // The counter is now 0, so the second request builds defDyn_b, which shows the failure
            // was not remembered.
            assertEquals("defDyn_b", DataSource.getDynamicDataSource("defDyn_b", null).getName());
        } finally {
            DataSource.removeDynamicDSGenerator("defDyn_");
        }
    }

    @Test
    public void viewIsBuiltAsVirtualDataSource() throws Exception {
        assertTrue(load("defView") instanceof VirtualDataSource);
        call("defView", "add", "{\"id\":1,\"label\":\"one\"}");
        String fetched = call("defView", "fetch", "{}");
        assertTrue(fetched, fetched.contains("\"label\":\"one\""));
    }

    @Test
    public void editedDefinitionIsSeenOnNextRequest() throws Exception {
        File file = new File(EmbeddedWebApp.getWebRoot(), "shared/ds/defReload.ds.xml");
        // The file is written under the web root's shared/ds, where the manager finds it by the ID
        // defReload.
        Files.writeString(file.toPath(), "<DataSource ID=\"defReload\"><fields><field name=\"before\"/></fields></DataSource>");
        DataSource first = load("defReload");
        assertFalse(first.isStale());
        assertTrue(call("defReload", "loadSchema", "{}").contains("before"));

        Files.writeString(file.toPath(), "<DataSource ID=\"defReload\"><fields><field name=\"after\"/></fields></DataSource>");
        // The timestamp is moved 2 seconds ahead so the rewrite counts as newer even when both
        // writes fall in the same file-system time step.
        file.setLastModified(System.currentTimeMillis() + 2000);
        // The instance already handed out reports itself stale, and the next loadSchema serves the
        // "after" field.
        assertTrue(first.isStale());
        assertTrue(call("defReload", "loadSchema", "{}").contains("after"));
    }

    @Test
    public void definitionIsWrittenAsXML() throws Exception {
        DataSource ds = load("defTyped");
        String fieldXML = ds.getFieldXML();
        assertTrue(fieldXML, fieldXML.contains("<field") && fieldXML.contains("name=\"qty\""));

        // A toXML to fromXML round trip keeps the field names in order, the color type and its
        // valueMap order.
        DataSource copy = DataSource.fromXML(ds.toXML());
        assertEquals(ds.getFieldNames(), copy.getFieldNames());
        assertEquals("enum", copy.getField("color").getType());
        assertEquals(Arrays.asList("red", "green"), copy.getField("color").get("valueMap"));

        StringWriter schema = new StringWriter();
        ds.ds2Schema(ds, schema);
        // Parsing the written schema throws unless it is well-formed XML; this is the check.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(schema.toString())));
    }

    @Test
    public void javaAPIRunsOperations() throws Exception {
        DataSource ds = load("defParent");
        // add, update and remove each answer the number of affected records, 1 here.
        assertEquals(1, ds.add(new HashMap(Map.of("id", 5, "name", "five"))));
        assertEquals("five", ds.fetchById(5).get("name"));
        assertTrue(ds.hasRecord("id", 5));
        assertEquals(1, ds.update(Map.of("id", 5), Map.of("name", "FIVE")));
        assertEquals("FIVE", ((Map) ds.fetch("id", 5).get(0)).get("name"));
        assertEquals(1, ds.remove(Map.of("id", 5)));
        assertFalse(ds.hasRecord("id", 5));

        // selectUnique keeps the key that the heir inherits
        DataSource heir = load("defHeir");
        heir.add(new HashMap(Map.of("id", 1, "name", "one")));
        heir.add(new HashMap(Map.of("id", 2, "name", "two")));
        // The record is found by the inherited key id 2 alone, so the differing name "other" does
        // not matter.
        assertEquals("two", heir.selectUnique(new HashMap(Map.of("id", 2, "name", "other"))).get("name"));

        // The AdvancedCriteria map asks for id greater than 3, so a record with id 4 matches and
        // one with id 2 does not.
        Map criteria = new HashMap(Map.of("_constructor", "AdvancedCriteria", "operator", "and", "criteria",
            List.of(Map.of("fieldName", "id", "operator", "greaterThan", "value", 3))));
        assertTrue(ds.matchesCriteria(Map.of("id", 4), criteria));
        assertFalse(ds.matchesCriteria(Map.of("id", 2), criteria));
    }

    /** An LDAP provider's class. */
    public static class Ldap extends BasicDataSource {
    }

    @Test
    public void providersLoadTheNamedClassOrFail() throws Exception {
        // Loading defParent first makes sure the embedded app and its Config are up.
        load("defParent");
        // sql and tableName load the SQLDataSource that server.properties names (SQLItemsTest)
        String[][] types = { { "serverType", "hibernate", "HibernateDataSource" },
                             { "serverType", "LDAP", "LDAPDataSource" }, { "serverType", "session", "SessionDataSource" } };
        for (int i = 0; i < types.length; i++) {
            try {
                DataSource.fromConfig(new HashMap(Map.of("ID", "defProvided", types[i][0], types[i][1])), null);
                fail(types[i][1]);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains("interface." + types[i][2]));
            }
        }
        // Naming the Ldap class under interface.LDAPDataSource makes fromConfig build that class
        // for serverType LDAP.
        Config.getGlobal().put("interface.LDAPDataSource", Ldap.class.getName());
        try {
            assertTrue(DataSource.fromConfig(new HashMap(Map.of("ID", "defProvided", "serverType", "LDAP")), null) instanceof Ldap);
        } finally {
            // The key is removed straight from Config's private props through reflection, so later
            // tests see no entry at all.
            Field props = Config.class.getDeclaredField("props");
            props.setAccessible(true);
            ((Properties) props.get(Config.getGlobal())).remove("interface.LDAPDataSource");
        }
    }
}
