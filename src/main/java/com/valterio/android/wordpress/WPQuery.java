/*
 * Collects the parts of a SQL statement (selected columns, WHERE conditions, column/value pairs,
 * ORDER BY and LIMIT) and turns them into statement strings that WPData runs. Builder methods only
 * append to or replace this state, and the table methods read it through the private string
 * helpers. Typical use is create, some builder calls, then one table method. Nothing is reset
 * after execution, so reusing an instance needs clearQuery first.
 */
package com.valterio.android.wordpress;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Locale;

public class WPQuery {

    private ArrayList<String>      columns;
    private ArrayList<String>      whereStatements;
    /**
     * Shared by the insert and update builders; insertString and updateString each render the
     * whole list.
     */
    private ArrayList<KeyValue>    insertStatements;
    private String                 orderStatement;
    private String                 limitStatement;

    /**
     * value doubles as the index into the operator array in whereColumnComparesToValue, so the
     * order of the constants must match that array.
     */
    public enum WPQueryWhere {
        WPQueryWhereEqualTo(0),
        WPQueryWhereIsLike(1),
        WPQueryWhereNotEqualTo(2),
        WPQueryWhereLessThan(3),
        WPQueryWhereGreaterThan(4),
        WPQueryWhereLessThanOrEqualTo(5),
        WPQueryWhereGreaterThanOrEqualTo(6);

        public final Integer value;
        WPQueryWhere(Integer value) {
            this.value = value;
        }
    }

    private class KeyValue {

        public String key;
        public String value;

        /**
         * The value has its single quotes doubled, so O'Neil becomes O''Neil inside the quotes
         * that insertString and updateString add.
         */
        public KeyValue(String key, String value) {
            this.key   = key;
            // Values are embedded in single-quoted SQL literals
            this.value = value.replace("'", "''");
        }
    }

    //
    // MARK: Instance management
    //

    public static WPQuery create() { return new WPQuery(); }

    public WPQuery() {
        this.clearQuery();
    }

    public void clearQuery() {
        this.columns    = new ArrayList<>();
        this.whereStatements = new ArrayList<>();
        this.insertStatements = new ArrayList<>();
        this.orderStatement = "";
        this.limitStatement = "";
    }

    //
    // MARK: Query parameter building
    //

    public void selectColumn(String column) {
        this.columns.add(column);
    }

    /**
     * A null value is stored as an empty string and written as ''. updateColumnWithValue adds to
     * the same list but takes its arguments in column, value order.
     */
    public void insertValueIntoColumn(String value, String column) {
        String notNullValue = (value == null) ? "" : value;
        this.insertStatements.add(new KeyValue(column, notNullValue));
    }

    public void updateColumnWithValue(String column, String value) {
        String notNullValue = (value == null) ? "" : value;
        this.insertStatements.add(new KeyValue(column, notNullValue));
    }

    /**
     * Equal-to and LIKE always quote the value; the other operators leave a plain integer or
     * decimal unquoted. Example: (age, LessThan, "42") as the first condition gives " WHERE age <
     * 42". A later (name, EqualTo, "O'Neil") gives "  name = 'O''Neil'", which whereString joins
     * with AND.
     */
    public void whereColumnComparesToValue(String column, WPQueryWhere comparer, String value) {
        String[] comparers = {"=", "LIKE", "!=", "<", ">", "<=", ">="};
        String   nonNullValue = (value != null) ? value : "";

        if (comparer.value <= WPQueryWhere.WPQueryWhereIsLike.value || !isNumericLiteral(nonNullValue)) {
            // sqlEscapeString wraps the value in single quotes and doubles any quotes inside it.
            nonNullValue = DatabaseUtils.sqlEscapeString(nonNullValue);
        }

        String leading = (0 == this.whereStatements.size()) ? " WHERE" : "";

        whereStatements.add(String.format(Locale.US, "%s %s %s %s", leading, column, comparers[comparer.value], nonNullValue));
    }

    public void orderByColumn(String column, boolean ascending) {
        String dir = (ascending == true) ? "ASC" : "DESC";

        // Replaces any earlier ordering, so only the last column given is used.
        this.orderStatement = String.format(Locale.US, " ORDER BY %s %s", column, dir);
    }

    public void limitResult(int limit) {
        this.limitStatement = String.format(Locale.US, " LIMIT %d", limit);
    }

    //
    // MARK: Query executing & building
    //

    public ArrayList<WPData.ColumnDictionary> selectFromTable(String table) {

        if(table.length() > 0) {
            String where = this.whereString();

            String query = String.format(Locale.US, "SELECT %s FROM %s%s%s%s;",
                    this.columnString(), table, where, this.orderStatement, this.limitStatement);

            return WPData.selectColumnDictionaryList(query);
        }

        return null;
    }
                                                                   
    public boolean insertIntoTable(String table) {
        String setfields = this.insertString();

        if(table.length() > 0 && setfields.length() > 0) {
            String query = String.format(Locale.US, "INSERT INTO %s%s;", table, setfields);

            return WPData.createInsertDelete(query);
        }
        return false;
    }

    /**
     * REPLACE INTO removes any row that conflicts on a unique key, then inserts the new row.
     */
    public boolean replaceIntoTable(String table) {
        String setfields = this.insertString();

        if(table.length() > 0 && setfields.length() > 0) {
            String query = String.format(Locale.US, "REPLACE INTO %s%s;", table, setfields);

            return WPData.createInsertDelete(query);
        }
        return false;
    }

    /**
     * With no conditions the UPDATE applies to every row. With no pairs nothing runs and false is
     * returned.
     */
    public boolean updateTable(String table) {
        String setfields = this.updateString();
        String where     = this.whereString();

        if(table.length() > 0 && setfields.length() > 0) {
            String query = String.format(Locale.US, "UPDATE %s%s%s;", table, setfields, where);

            return WPData.createInsertDelete(query);
        }
        return false;
    }
    
    /**
     * An upsert in two statements: a SELECT with the same conditions decides between
     * insertIntoTable and an UPDATE. Only a null result leads to the insert.
     */
    public boolean updateIntoTable(String table) {
        String setfields = this.updateString();

        if(table.length() > 0 && setfields.length() > 0) {
            String where = this.whereString();

            String checkQuery = String.format(Locale.US, "SELECT * FROM %s%s", table, where);

            ArrayList<WPData.ColumnDictionary> resultSet = WPData.selectColumnDictionaryList(checkQuery);

            boolean didWork = false;

            if(resultSet == null) {
                // Insert
                didWork = this.insertIntoTable(table);
            }
            else{
                // Update

                String query = String.format(Locale.US, "UPDATE %s%s%s;", table, setfields, where);

                didWork = WPData.createInsertDelete(query);
            }

            return didWork;
        }
        return false;
    }

    /**
     * With no conditions every row is deleted.
     */
    public boolean deleteFromTable(String table) {
        if(table.length() > 0) {
            String where = this.whereString();

            String query = String.format(Locale.US, "DELETE FROM %s%s;", table, where);

            return WPData.createInsertDelete(query);
        }
        return false;
    }

    /**
     * The first field becomes the primary key. Example: table t, fields {id, title}, types
     * {INTEGER, TEXT} and the flag set give CREATE TABLE IF NOT EXISTS t (id INTEGER PRIMARY KEY
     * AUTOINCREMENT, title TEXT);. Mismatched array lengths return false.
     */
    public boolean createTable(String table, String[] fields, String[] types, boolean forceIntPrimaryKey) {
        if(table.length() > 0 && fields.length > 0 && types.length == fields.length) {

            String primary = (forceIntPrimaryKey == true) ? "PRIMARY KEY AUTOINCREMENT" : "PRIMARY KEY";

            String query = String.format(Locale.US, "CREATE TABLE IF NOT EXISTS %s (%s %s %s", table, fields[0], types[0], primary);

            for (int i = 1; i < fields.length; i++) {
                query = String.format(Locale.US, "%s, %s %s", query, fields[i], types[i]);
            }

            String finalQuery = String.format(Locale.US, "%s);", query);

            return WPData.createInsertDelete(finalQuery);
        }
        return false;
    }

    //
    // MARK: Private helper methods
    //

    private static boolean isNumericLiteral(String value) {
        // Accepts an optional minus sign, digits and an optional fraction: -12 and 3.5 match,
        // while +3, .5 and 1e5 do not and so get quoted.
        return value.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Joins the selected columns with commas, for example "a, b"; with none it falls back to *.
     */
    private String columnString() {
        String   result = "*";
        if (this.columns.size() > 0) {
            result = this.columns.get(0);

            for (int i = 1; i < this.columns.size(); i++) {
                result = String.format(Locale.US, "%s, %s", result, this.columns.get(i));
            }
        }

        return result;
    }

    /**
     * Each stored condition already starts with a space and the first holds WHERE, so the result
     * is appended straight after the table name. It is empty when there are no conditions.
     */
    private String whereString() {
        String where = "";

        if (this.whereStatements.size() > 0) {
            where = this.whereStatements.get(0);

            // More where statements?
            for (int i = 1; i < this.whereStatements.size(); i++) {
                where = String.format(Locale.US, "%s AND %s", where, this.whereStatements.get(i));
            }
        }
        return where;
    }

    /**
     * Example: the pairs (name, O'Neil) and (age, 5) give " (name, age) VALUES ('O''Neil', '5')".
     * Every value is quoted, numbers included.
     */
    private String insertString() {
        String setfields = "";
        if (this.insertStatements.size() > 0) {
            KeyValue kv = this.insertStatements.get(0);

            String keys   = String.format(Locale.US, " (%s", kv.key);
            String values = String.format(Locale.US, " VALUES ('%s'", kv.value);

            // More insert statements?
            for (int i = 1; i < this.insertStatements.size(); i++) {
                kv = this.insertStatements.get(i);

                keys   = String.format(Locale.US, "%s, %s",   keys, kv.key);
                values = String.format(Locale.US, "%s, '%s'", values, kv.value);
            }

            keys   = String.format(Locale.US, "%s)", keys);
            values = String.format(Locale.US, "%s)", values);

            setfields = String.format(Locale.US, "%s%s", keys, values);
        }

        return setfields;
    }

    /**
     * Renders the same pairs as SET assignments: " SET name='O''Neil', age='5'".
     */
    private String updateString() {
        String setfields = "";
        if (this.insertStatements.size() > 0) {
            KeyValue kv = this.insertStatements.get(0);

            setfields = String.format(Locale.US, " SET %s='%s'", kv.key, kv.value);

            // More update statements?
            for (int i = 1; i < this.insertStatements.size(); i++) {
                kv = this.insertStatements.get(i);

                setfields = String.format(Locale.US, "%s, %s='%s'", setfields, kv.key, kv.value);
            }
        }
        return setfields;
    }

}
