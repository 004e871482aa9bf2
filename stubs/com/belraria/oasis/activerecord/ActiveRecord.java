// Stand-in for the platform's ActiveRecord, on SQLite through sqlite-jdbc: a record class's fields
// (boolean, int, String) are the columns of a table named after the class, in the file named by the
// setting location.db (default location.db). get() reads the first row, adding one with the
// fields' initial values when the table is empty; update() writes the named columns back.
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class ActiveRecord {
    private long rowid;

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("location.db", "location.db"));
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> columns = new ArrayList<Field>();
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                columns.add(f);
            }
        }
        return columns;
    }

    public static <T extends ActiveRecord> T get(Class<T> type) throws ActiveRecordException {
        String table = type.getSimpleName();
        List<Field> columns = columns(type);
        try (Connection c = connect()) {
            StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (Field f : columns) {
                String sep = names.length() == 0 ? "" : ", ";
                create.append(sep).append(f.getName()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
                names.append(sep).append(f.getName());
                marks.append(sep).append('?');
            }
            c.createStatement().execute(create.append(')').toString());
            T record = type.getDeclaredConstructor().newInstance();
            try (ResultSet rs = c.createStatement().executeQuery("SELECT rowid, * FROM " + table + " ORDER BY rowid LIMIT 1")) {
                if (rs.next()) {
                    ((ActiveRecord) record).rowid = rs.getLong("rowid");
                    for (Field f : columns) {
                        f.set(record, f.getType() == boolean.class ? rs.getBoolean(f.getName())
                                : f.getType() == int.class ? rs.getInt(f.getName()) : rs.getString(f.getName()));
                    }
                    return record;
                }
            }
            PreparedStatement insert = c.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")");
            for (int i = 0; i < columns.size(); i++) {
                insert.setObject(i + 1, columns.get(i).get(record));
            }
            insert.executeUpdate();
            try (ResultSet rs = c.createStatement().executeQuery("SELECT last_insert_rowid()")) {
                rs.next();
                ((ActiveRecord) record).rowid = rs.getLong(1);
            }
            return record;
        } catch (SQLException | ReflectiveOperationException e) {
            throw new ActiveRecordException(e);
        }
    }

    public void update(String... columns) throws ActiveRecordException {
        StringBuilder sql = new StringBuilder("UPDATE " + getClass().getSimpleName() + " SET ");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(columns[i]).append(" = ?");
        }
        try (Connection c = connect(); PreparedStatement update = c.prepareStatement(sql.append(" WHERE rowid = ?").toString())) {
            for (int i = 0; i < columns.length; i++) {
                Field f = getClass().getDeclaredField(columns[i]);
                f.setAccessible(true);
                update.setObject(i + 1, f.get(this));
            }
            update.setLong(columns.length + 1, rowid);
            update.executeUpdate();
        } catch (SQLException | ReflectiveOperationException e) {
            throw new ActiveRecordException(e);
        }
    }
}
