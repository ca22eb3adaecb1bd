/*
 * End-to-end tests that write gzip tar dumps into a temporary home, run Main.main against a live
 * PostgreSQL database, then check the tables and what became of the dump file. Each test starts
 * with both tables dropped. rows() flattens a query into pipe-joined strings, so a whole table
 * compares in one assertEquals. The join queries print identifiers instead of generated ids, which
 * keeps expectations independent of the ids the database assigns.
 */
package org.jalrenor.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program on dumps made here, against the database at JDBC_URL.
 */
class MainTest {
    /**
     * Falls back to a local database when JDBC_URL is unset; a reachable server is needed either
     * way.
     */
    private static final String URL = System.getenv()
            .getOrDefault("JDBC_URL", "jdbc:postgresql://localhost:5432/test?user=root");
    /**
     * Ordered by identifier for a stable list; the LEFT JOIN gives null for buckets without a
     * split parent.
     */
    private static final String BUCKETS_JOIN_PARENT = "SELECT b.identifier, b.quantity, b.jfmc_info_service_id, "
            + "b.jfmc_info_url, p.identifier FROM license_bucket b "
            + "LEFT JOIN license_bucket p ON p.id = b.split_parent_id ORDER BY b.identifier";
    private static final String LICENSES_JOIN_BUCKET = "SELECT b.identifier, l.license_key, l.license_hash, "
            + "l.instance_name, l.state FROM managed_license l "
            + "JOIN license_bucket b ON b.id = l.bucket_id ORDER BY l.license_hash";

    @TempDir
    Path home;

    private Path dump;

    @BeforeEach
    void startFromEmptyTables() throws SQLException {
        // The same path that dataExport() builds from this home.
        dump = home.resolve("var/bootstrap/export.tar.gz");
        // The program creates the tables again at its start.
        execute("DROP TABLE IF EXISTS managed_license, license_bucket");
    }

    /**
     * Entry names here carry a ./ prefix while other tests use bare names, so both forms are
     * covered.
     */
    @Test
    void importsBucketsWithLicensesAndLinksSplitBucketToParent() throws Exception {
        // The split bucket comes first: its parent must still be imported before it.
        writeDump("./buckets.json", "["
                        + "{\"id\": \"2\", \"identifier\": \"split\", \"quantity\": 4, \"split_parent_id\": \"1\"},"
                        + "{\"id\": \"1\", \"identifier\": \"parent\", \"quantity\": 10,"
                        + " \"jfmc_info_service_id\": \"service-1\", \"jfmc_info_url\": \"http://localhost:8080\"}]",
                "./managed-licenses.json", "["
                        + license("1", "hash-1", "a2V5LTE=", "IN_USE", "instance-1") + ","
                        + license("1", "hash-2", "a2V5LTI=", "AVAILABLE", null) + ","
                        + license("2", "hash-3", "a2V5LTM=", "ACQUIRED", "instance-3") + "]");

        start();

        // parent keeps its service info, split has none and points to parent, so dump ids 1 and 2
        // were matched to the new database ids.
        assertEquals(List.of("parent|10|service-1|http://localhost:8080|null", "split|4|null|null|parent"),
                rows(BUCKETS_JOIN_PARENT));
        // Licenses of dump bucket 1 land on parent and of bucket 2 on split; a null instance name
        // stays null.
        assertEquals(List.of("parent|key-1|hash-1|instance-1|IN_USE", "parent|key-2|hash-2|null|AVAILABLE",
                "split|key-3|hash-3|instance-3|ACQUIRED"), rows(LICENSES_JOIN_BUCKET));
        // After a successful import the dump must be gone and a .done file must stand beside it.
        assertFalse(Files.exists(dump));
        assertTrue(Files.exists(home.resolve("var/bootstrap/export.tar.gz.done")));
    }

    @Test
    void skipsBucketWhoseIdentifierIsStored() throws Exception {
        // First start stores bucket stored with quantity 10 and license hash-1.
        writeDump("buckets.json", "[{\"id\": \"1\", \"identifier\": \"stored\", \"quantity\": 10}]",
                "managed-licenses.json", "[" + license("1", "hash-1", "a2V5LTE=", "IN_USE", null) + "]");
        start();
        // Reuses the identifier under a new dump id and quantity; the test expects the stored row
        // unchanged, its license hash-2 dropped, and new imported.
        writeDump("buckets.json", "[{\"id\": \"7\", \"identifier\": \"stored\", \"quantity\": 99},"
                        + "{\"id\": \"8\", \"identifier\": \"new\", \"quantity\": 1}]",
                "managed-licenses.json", "[" + license("7", "hash-2", "a2V5LTI=", "IN_USE", null) + "]");

        start();

        assertEquals(List.of("new|1|null|null|null", "stored|10|null|null|null"), rows(BUCKETS_JOIN_PARENT));
        assertEquals(List.of("stored|key-1|hash-1|null|IN_USE"), rows(LICENSES_JOIN_BUCKET));
    }

    @Test
    void failingBucketLeavesNothingBehindAndOthersAreImported() throws Exception {
        // bad-key fails on its second license's key text, orphan on a parent id absent from the
        // dump; good has no quantity and is expected stored as 0.
        writeDump("buckets.json", "[{\"id\": \"1\", \"identifier\": \"bad-key\"},"
                        + "{\"id\": \"2\", \"identifier\": \"orphan\", \"split_parent_id\": \"404\"},"
                        + "{\"id\": \"3\", \"identifier\": \"good\"}]",
                "managed-licenses.json", "["
                        + license("1", "hash-1", "a2V5LTE=", "IN_USE", null) + ","
                        + license("1", "hash-2", "not base64!", "IN_USE", null) + ","
                        + license("3", "hash-3", "a2V5LTM=", "IN_USE", null) + "]");

        start();

        // Only good remains: failed buckets leave no rows, not even bad-key's valid first license,
        // and the dump still ends as .done.
        assertEquals(List.of("good|0|null|null|null"), rows(BUCKETS_JOIN_PARENT));
        assertEquals(List.of("good|key-3|hash-3|null|IN_USE"), rows(LICENSES_JOIN_BUCKET));
        assertTrue(Files.exists(home.resolve("var/bootstrap/export.tar.gz.done")));
    }

    @Test
    void invalidDumpIsRenamedFailedAndStartGoesOn() throws Exception {
        // Three broken dumps in turn: no licenses entry, no buckets entry, then plain JSON that is
        // not a gzip tar.
        String buckets = "[{\"id\": \"1\", \"identifier\": \"bucket\"}]";
        writeDump("buckets.json", buckets);
        startAndAssertFailed();
        writeDump("managed-licenses.json", "[]");
        startAndAssertFailed();
        Files.writeString(dump, buckets);
        startAndAssertFailed();
    }

    /**
     * Expects a .failed file and no buckets; deleting the marker lets the next round check it
     * afresh.
     */
    private void startAndAssertFailed() throws Exception {
        start();
        Path failed = home.resolve("var/bootstrap/export.tar.gz.failed");
        assertTrue(Files.exists(failed));
        Files.delete(failed);
        assertEquals(List.of(), rows(BUCKETS_JOIN_PARENT));
    }

    private void start() throws Exception {
        // Argument order matches Main: home folder first, then the JDBC URL.
        Main.main(new String[]{home.toString(), URL});
    }

    /**
     * The hash doubles as the license's id; instanceName becomes JSON null or a quoted string, and
     * key is inserted verbatim.
     */
    private static String license(String bucketId, String hash, String key, String state, String instanceName) {
        return String.format("{\"id\": \"%s\", \"bucket_id\": \"%s\", \"license_hash\": \"%s\", \"license_key\": \"%s\","
                        + " \"state\": \"%s\", \"instance_name\": %s}", hash, bucketId, hash, key, state,
                instanceName == null ? "null" : "\"" + instanceName + "\"");
    }

    /**
     * Arguments alternate entry name and content; an odd count throws
     * ArrayIndexOutOfBoundsException. Any dump already there is overwritten.
     */
    private void writeDump(String... namesAndContents) throws IOException {
        Files.createDirectories(dump.getParent());
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(Files.newOutputStream(dump)))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] content = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
                // The size must be known before putArchiveEntry, as the tar header holds it.
                entry.setSize(content.length);
                tar.putArchiveEntry(entry);
                tar.write(content);
                tar.closeArchiveEntry();
            }
        }
    }

    /**
     * Opens its own connection in JDBC's default autocommit mode, so the change takes effect at
     * once.
     */
    private static void execute(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL);
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(URL);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            int columns = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                List<String> values = new ArrayList<>();
                for (int column = 1; column <= columns; column++) {
                    // Each column is read as a string; a SQL null becomes the text null in
                    // String.join.
                    values.add(resultSet.getString(column));
                }
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }
}
