/*
 * Wraps one SQLite database file for the app. The constructor opens a single writable connection.
 * On first use that runs onCreate, which builds the users, apps, device, amount and two percent
 * tables. The constructor then adds the ismngr and parent_id columns to a users table that lacks
 * them. Callers read rows through queryRows as lists of column-to-string maps and write through
 * insertRow and the where-clause helpers, all of which share the one database field. The insert,
 * query, update and delete helpers catch exceptions and report failure as 0, false or an empty
 * list instead of throwing.
 */
package melrovio.yemoney.myapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AppDatabase extends SQLiteOpenHelper {

    /**
     * Single connection shared by every method; insertRow, the update and delete helpers and the
     * create methods use it without reopening, so they rely on the constructor or onCreate having
     * set it.
     */
    private SQLiteDatabase database;
    private Context context;

    /**
     * Opening the connection first lets getWritableDatabase run onCreate or onUpgrade, so the
     * users table exists before addMissingColumns inspects it; the schema version is fixed at 1.
     */
    public AppDatabase(Context context, String nameDb) {
        super(context, nameDb, null, 1);
        this.context = context;
        openDatabase();
        addMissingColumns();
    }

    /**
     * Returns early while the shared connection is open, so repeated calls reuse it; otherwise
     * getWritableDatabase opens or creates the file, running onCreate on a new database.
     */
    private void openDatabase() {
        if (database != null && database.isOpen()) {
            return;
        }
        database = this.getWritableDatabase();
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when SQLite rejects the row
     * and 0 when the call throws; keys in values must match column names of tbl_name.
     */
    public long insertRow(ContentValues values, String tbl_name) {
        long num_row = 0;
        try {
            num_row = database.insert(tbl_name, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            num_row = 0;
        }
        return num_row;
    }

    /**
     * Runs a raw query with ? placeholders bound from args and turns each result row into a map
     * from column name to value, kept in select order. For example, SELECT id, user_name FROM
     * users gives one map per user such as {id=1, user_name=...}, and SQL NULL becomes a null
     * value. Any exception ends the read quietly, so the list holds only the rows gathered before
     * it.
     */
    public ArrayList<LinkedHashMap<String, String>> queryRows(String sql, String[] args) {
        openDatabase();
        ArrayList<LinkedHashMap<String, String>> arrayList = new ArrayList<>();
        try {
            Cursor cursor = database.rawQuery(sql, args);
            if (cursor.moveToFirst()) {
                do {
                    LinkedHashMap<String, String> map = new LinkedHashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // getString turns numbers into text, so numeric columns arrive as strings
                        // such as 5 or 2.5; a column name repeated in the result collapses to a
                        // single key.
                        map.put(cursor.getColumnName(i), cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i))));
                    }
                    arrayList.add(map);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
        }

        return arrayList;
    }

    /**
     * Upgrades an older users table in place: each missing column is added with DEFAULT 0, so
     * existing rows read 0. On a database just built by onCreate both columns already exist and
     * nothing runs.
     */
    public void addMissingColumns() {
        if (!columnExists("users", "ismngr")) {
            database.execSQL("ALTER TABLE users ADD COLUMN " + "ismngr INTEGER DEFAULT 0");
        }
        if (!columnExists("users", "parent_id")) {
            database.execSQL("ALTER TABLE users ADD COLUMN " + "parent_id INTEGER DEFAULT 0");
        }
    }

    /**
     * The value is pasted into the clause as written, so it must already be an SQL literal: column
     * id with value 5 gives id=5, while text needs its own quotes, as in 'abc'. Returns true only
     * when at least one row changed, and false on any exception.
     */
    public boolean updateWhereEquals(String tbl_name, ContentValues values, String column, String value) {
        boolean updated = false;
        try {
            updated = database.update(tbl_name, values, column + "=" + value, null) > 0;
        } catch (Exception ex) {
        }

        return updated;
    }

    /**
     * Same as updateWhereEquals, but with a caller-chosen operator joined with no spaces: column
     * parent_id, operator >, value 0 gives the clause parent_id>0.
     */
    public boolean updateWhereConcat(String tbl_name, ContentValues values, String column, String operator, String value) {
        boolean updated = false;
        try {
            updated = database.update(tbl_name, values, column + operator + value, null) > 0;
        } catch (Exception ex) {
        }

        return updated;
    }

    public boolean columnExists(String tableName, String columnName) {
        openDatabase();
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String columnNameInDb = cursor.getString(cursor.getColumnIndex("name"));
                if (columnName.equalsIgnoreCase(columnNameInDb)) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Builds the clause the same way as updateWhereEquals, so value must be an SQL literal;
     * returns true only when at least one row was removed, and false on any exception.
     */
    public boolean deleteWhereEquals(String tbl_name, String column, String value) {
        boolean deleted = false;
        try {
            deleted = database.delete(tbl_name, column + "=" + value, null) > 0;
        } catch (Exception ex) {
        }

        return deleted;
    }

    /**
     * Creates the table linking a user id to a device number, with an index on user_id for
     * per-user lookups.
     */
    public void createUserDevicesTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS userdevices (\n" +
                "\tid integer PRIMARY KEY,\n" +
                " user_id INTEGER,\n" +
                "\tdevice_number VARCHAR(40)\n" +
                ");");
        database.execSQL(" CREATE INDEX user_id ON userdevices (user_id); ");
    }

    /**
     * Counts rows whose id equals id, which is pasted into the SQL as a literal, and closes the
     * cursor before returning whether any matched.
     */
    public boolean recordExists(String id, String tbl_name) {
        openDatabase();
        String sql = "Select id from " + tbl_name + " where id=" + id;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the per-user amounts table, indexed on user_id and on amount_type so filters on
     * either column can use an index.
     */
    public void createUserAmountsTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS useramounts (\n" +
                "\tid integer PRIMARY KEY,\n" +
                " user_id INTEGER,\n" +
                " amount DECIMAL(14),\n" +
                " amount_date VARCHAR(10),\n" +
                " amount_type VARCHAR(1),\n" +
                " payan TEXT,\n" +
                "\tdate_created VARCHAR(30)\n" +
                ");");
        database.execSQL(" CREATE INDEX index_user_id ON useramounts (user_id); ");
        database.execSQL(" CREATE INDEX index_amount_type ON useramounts (amount_type); ");
    }

    /**
     * Already carries ismngr and parent_id, matching what addMissingColumns adds to older
     * databases. user_mobile is UNIQUE, so a second insert of the same number is rejected and
     * insertRow reports -1.
     */
    public void createUsersTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS users (\n" +
                "\tid integer PRIMARY KEY,\n" +
                " isactive INTEGER DEFAULT 0,\n" +
                "\tuser_name VARCHAR(60),\n" +
                "\tuser_mobile VARCHAR(9) UNIQUE,\n" +
                "\tcredit_amount VARCHAR(15),\n" +
                "\tpercent VARCHAR(10),\n" +
                "\tuser_pass VARCHAR(32),\n" +
                "\tpercent_yem VARCHAR(10),\n" +
                "\tpercent_mtn VARCHAR(10),\n" +
                "\tpercent_saba VARCHAR(10),\n" +
                "\tpercent_sbay VARCHAR(10),\n" +
                "\tpercent_why VARCHAR(10),\n" +
                "\tpercent_adsl VARCHAR(10),\n" +
                "\tpercent_line VARCHAR(10),\n" +
                "\tpercent_adenet VARCHAR(10),\n" +
                "\tpercent_wifi VARCHAR(10),\n" +
                "\tpercent_msend VARCHAR(10),\n" +
                "\tismngr INTEGER DEFAULT 0,\n" +
                "\tparent_id INTEGER DEFAULT 0\n" +
                ");");
    }

    public void createPercentsTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS prcntstbl (\n" +
                "\tid integer PRIMARY KEY,\n" +
                "\tpercent_yem VARCHAR(10),\n" +
                "\tpercent_mtn VARCHAR(10),\n" +
                "\tpercent_saba VARCHAR(10),\n" +
                "\tpercent_sbay VARCHAR(10),\n" +
                "\tpercent_why VARCHAR(10),\n" +
                "\tpercent_adsl VARCHAR(10),\n" +
                "\tpercent_line VARCHAR(10),\n" +
                "\tpercent_adenet VARCHAR(10),\n" +
                "\tpercent_wifi VARCHAR(10),\n" +
                "\tpercent_msend VARCHAR(10)\n" +
                ");");
    }  public void createPercentsTableT() {
        // Creates prcntstblt with the same percent columns as prcntstbl, as a separate table.
        database.execSQL("CREATE TABLE IF NOT EXISTS prcntstblt (\n" +
                "\tid integer PRIMARY KEY,\n" +
                "\tpercent_yem VARCHAR(10),\n" +
                "\tpercent_mtn VARCHAR(10),\n" +
                "\tpercent_saba VARCHAR(10),\n" +
                "\tpercent_sbay VARCHAR(10),\n" +
                "\tpercent_why VARCHAR(10),\n" +
                "\tpercent_adsl VARCHAR(10),\n" +
                "\tpercent_line VARCHAR(10),\n" +
                "\tpercent_adenet VARCHAR(10),\n" +
                "\tpercent_wifi VARCHAR(10),\n" +
                "\tpercent_msend VARCHAR(10)\n" +
                ");");
    }

    public void createAppsTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS appstbl (\n" +
                "\tid integer PRIMARY KEY,\n" +
                " app_name VARCHAR(60),\n" +
                "\tapp_address VARCHAR(100),\n" +
                "\tapp_mobile VARCHAR(9),\n" +
                "\tapp_info_transfer TEXT,\n" +
                "\tapp_info TEXT,\n" +
                "\tapp_logo VARCHAR(100),\n" +
                "\tapp_color VARCHAR(15),\n" +
                "\tapp_whatsapp VARCHAR(20)\n" +
                ");");
    }

    /**
     * Stores the connection being created before anything else, because calling
     * getWritableDatabase again while it is still opening would throw; openDatabase then finds it
     * open and returns. Every table is created with IF NOT EXISTS.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        database = sqLiteDatabase;
        openDatabase();
        createUsersTable();
        createAppsTable();
        createUserDevicesTable();
        createUserAmountsTable();
        createPercentsTable();
        createPercentsTableT();
    }

    /**
     * Reruns onCreate on the existing file, so tables already present keep their data and only
     * missing tables are created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        onCreate(sqLiteDatabase);
    }
}
