/*
 * Stores timed kick blocks, keyed by lower-cased player name, plus a small key/value state table
 * in an embedded H2 file database in the plugin data folder. The constructor opens the connection
 * and creates both tables. If opening fails, `connection` stays null, and every public method then
 * does nothing or returns an empty result, while the instance id becomes a temporary random value.
 * Expired blocks are purged when the database opens and before each listing; `find` does not
 * filter by expiry, so callers compare `expiresAt` themselves. SQL failures are logged and
 * swallowed rather than thrown. All methods share one connection, and `close` nulls it.
 */
package garsator.components;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class KickBlockRepository implements AutoCloseable {
    private final Logger logger;
    private final File dataFolder;
    /**
     * Null when the driver is missing, the folder or database could not be opened, or after
     * `close`; each public method checks this first.
     */
    private Connection connection;

    public KickBlockRepository(File dataFolder, Logger logger) {
        this.logger = logger;
        this.dataFolder = dataFolder;
        open(dataFolder);
    }

    public void save(String playerName, Instant expiresAt, String reason) {
        if (connection == null) {
            return;
        }

        // MERGE with KEY on `player_name` updates the existing row or inserts a new one, so a
        // player has at most one block and a second save replaces its expiry and reason.
        String sql = """
                MERGE INTO kick_blocks (player_name, expires_at, reason)
                KEY (player_name)
                VALUES (?, ?, ?)
                """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Lower-casing with `Locale.ROOT` makes "Steve" and "steve" share a row; a null name
            // is stored as the empty string.
            statement.setString(1, normalizePlayerName(playerName));
            // Stored as epoch milliseconds in a BIGINT; the reason column is NOT NULL, so a null
            // reason fails the insert and only a warning is logged.
            statement.setLong(2, expiresAt.toEpochMilli());
            statement.setString(3, reason);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Failed to save kick block for " + playerName + ".", exception);
        }
    }

    public Optional<KickBlock> find(String playerName) {
        if (connection == null) {
            return Optional.empty();
        }

        String sql = "SELECT expires_at, reason FROM kick_blocks WHERE player_name = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, normalizePlayerName(playerName));

            try (ResultSet resultSet = statement.executeQuery()) {
                // No row for the normalised name gives an empty result; an expired but not yet
                // purged row is still returned.
                if (!resultSet.next()) {
                    return Optional.empty();
                }

                Instant expiresAt = Instant.ofEpochMilli(resultSet.getLong("expires_at"));
                String reason = resultSet.getString("reason");
                return Optional.of(new KickBlock(expiresAt, reason));
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Failed to read kick block for " + playerName + ".", exception);
            return Optional.empty();
        }
    }

    public void delete(String playerName) {
        if (connection == null) {
            return;
        }

        String sql = "DELETE FROM kick_blocks WHERE player_name = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, normalizePlayerName(playerName));
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Failed to delete kick block for " + playerName + ".", exception);
        }
    }

    public List<KickBlockEntry> listActive() {
        if (connection == null) {
            return List.of();
        }

        // Purging first means the list holds only blocks still active at the moment of the call.
        deleteExpired();
        String sql = "SELECT player_name, expires_at, reason FROM kick_blocks ORDER BY player_name";
        List<KickBlockEntry> entries = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                entries.add(new KickBlockEntry(
                        resultSet.getString("player_name"),
                        Instant.ofEpochMilli(resultSet.getLong("expires_at")),
                        resultSet.getString("reason")
                ));
            }
        } catch (SQLException exception) {
            // On a failure partway through, the rows read so far are still returned.
            logger.log(Level.WARNING, "Failed to list kick blocks.", exception);
        }
        return entries;
    }

    public String getOrCreateInstanceId() {
        if (connection == null) {
            // Without a database the id is random, carries a distinct prefix and is never stored,
            // so it changes on every start.
            return "inst_temp_" + UUID.randomUUID().toString().replace("-", "");
        }

        Optional<String> existingInstanceId = readStateValue("instance-id");
        if (existingInstanceId.isPresent()) {
            // The legacy file is removed even when the database already holds an id, so it cannot
            // be migrated a second time later.
            deleteLegacyInstanceFile();
            return existingInstanceId.get();
        }

        // Migrate the id from the old instance.id file if present, otherwise generate a new one
        String instanceId = readLegacyInstanceId().orElseGet(() -> "inst_" + UUID.randomUUID().toString().replace("-", ""));
        saveStateValue("instance-id", instanceId);
        deleteLegacyInstanceFile();
        return instanceId;
    }

    @Override
    public void close() {
        if (connection == null) {
            return;
        }

        try {
            connection.close();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Failed to close kick block database.", exception);
        } finally {
            // Nulled even when `close` throws, so later calls take the no-database path instead of
            // using a broken connection.
            connection = null;
        }
    }

    private void open(File dataFolder) {
        try {
            // Loading the driver class first turns a missing H2 jar into a
            // `ClassNotFoundException`, which leaves `connection` null.
            Class.forName("org.h2.Driver");
            if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                logger.warning("Failed to create plugin data folder for kick block database.");
                return;
            }

            File databaseFile = new File(dataFolder, "kick-blocks");
            // Backslashes in Windows paths become forward slashes so the JDBC URL is valid; H2
            // appends ".mv.db" to the file name, as the log line shows.
            String databasePath = databaseFile.getAbsolutePath().replace('\\', '/');
            // `DATABASE_TO_UPPER=false` keeps table and column names in the case the SQL writes
            // them.
            connection = DriverManager.getConnection("jdbc:h2:file:" + databasePath + ";DATABASE_TO_UPPER=false");
            createSchema();
            deleteExpired();
            logger.info("Kick block database ready: " + databaseFile.getAbsolutePath() + ".mv.db");
        } catch (ClassNotFoundException exception) {
            logger.log(Level.SEVERE, "H2 database driver is missing. Timed kick blocks will not persist.", exception);
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Failed to open kick block database.", exception);
            // If the connection opened but creating the schema or the purge failed, this closes it
            // and nulls it, so the repository falls back to no-database mode.
            close();
        }
    }

    private void createSchema() throws SQLException {
        String sql = """
                CREATE TABLE IF NOT EXISTS kick_blocks (
                    player_name VARCHAR(64) PRIMARY KEY,
                    expires_at BIGINT NOT NULL,
                    reason VARCHAR(512) NOT NULL
                )
                """;
        String stateSql = """
                CREATE TABLE IF NOT EXISTS plugin_state (
                    state_key VARCHAR(64) PRIMARY KEY,
                    state_value VARCHAR(512) NOT NULL
                )
                """;
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
            statement.execute(stateSql);
        }
    }

    private Optional<String> readStateValue(String key) {
        String sql = "SELECT state_value FROM plugin_state WHERE state_key = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                // A null or whitespace-only stored value counts as absent, which makes
                // `getOrCreateInstanceId` migrate or generate a fresh id.
                return Optional.ofNullable(resultSet.getString("state_value"))
                        .map(String::trim)
                        .filter(value -> !value.isBlank());
            }
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Failed to read plugin state value " + key + ".", exception);
            return Optional.empty();
        }
    }

    private void saveStateValue(String key, String value) {
        String sql = """
                MERGE INTO plugin_state (state_key, state_value)
                KEY (state_key)
                VALUES (?, ?)
                """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Failed to save plugin state value " + key + ".", exception);
        }
    }

    private Optional<String> readLegacyInstanceId() {
        File instanceFile = new File(dataFolder, "instance.id");
        if (!instanceFile.isFile()) {
            return Optional.empty();
        }

        try {
            // The file content is trimmed, and a blank file counts as no legacy id.
            return Optional.of(Files.readString(instanceFile.toPath(), StandardCharsets.UTF_8).trim())
                    .filter(value -> !value.isBlank());
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Failed to read legacy instance.id file.", exception);
            return Optional.empty();
        }
    }

    private void deleteLegacyInstanceFile() {
        File instanceFile = new File(dataFolder, "instance.id");
        // Deletion is tried only when the file exists; a failed delete is logged and the id
        // already read is kept.
        if (instanceFile.isFile() && !instanceFile.delete()) {
            logger.warning("Could not delete legacy plugins/DataerMC/instance.id after migrating it into the plugin database.");
        }
    }

    private void deleteExpired() {
        String sql = "DELETE FROM kick_blocks WHERE expires_at <= ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Uses `<=`, so a block whose expiry equals the current millisecond is already treated
            // as expired.
            statement.setLong(1, Instant.now().toEpochMilli());
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.WARNING, "Failed to delete expired kick blocks.", exception);
        }
    }

    private String normalizePlayerName(String playerName) {
        // Maps null to "" so parameter binding never receives null.
        return playerName == null ? "" : playerName.toLowerCase(Locale.ROOT);
    }

    /**
     * Holds no name, because it is returned from a lookup by name.
     */
    public record KickBlock(Instant expiresAt, String reason) {
    }

    /**
     * `playerName` holds the stored lower-cased form, not the spelling that was passed to `save`.
     */
    public record KickBlockEntry(String playerName, Instant expiresAt, String reason) {
    }
}
