package org.jalrenor.mc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.jalrenor.mc.data.bootstrap.DataBootstrapper;
import org.jalrenor.mc.environment.JfmcFileSystemLayout;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Starts the back end: creates the schema, then imports the 3.5 data dump if the home holds one.
 * <p>Arguments: the home folder and the database's JDBC URL.</p>
 */
public class Main {
    public static void main(String[] args) throws IOException, SQLException {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        // Arguments are the home folder, then the JDBC URL; fewer than two throws
        // ArrayIndexOutOfBoundsException before any database work.
        dataSource.setURL(args[1]);
        // The schema runs before the import so its tables exist. It runs at every start, so it
        // must succeed on tables that already exist.
        try (InputStream schema = Main.class.getResourceAsStream("/schema.sql");
             Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
        new DataBootstrapper(new JfmcFileSystemLayout(Path.of(args[0])), dataSource).run();
    }
}
