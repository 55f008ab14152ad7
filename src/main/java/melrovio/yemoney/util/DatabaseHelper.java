/*
 * Keeps a local SQLite cache of server data, where each action string such as "getmtn" names a
 * table of the same name. saveTable builds or widens a table from the keys of the first row, then
 * saveRows upserts every row under an id taken from an id-like column. getTableJson and the query
 * helpers read rows back as strings, and getTableJson wraps them in a JSON reply with success,
 * error and data fields. All methods share one database handle that ensureDb opens lazily, and the
 * forceOps flag changes how saveRows treats the ops table.
 */
package melrovio.yemoney.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The helper is opened at version 1 and holds no fixed schema, so every table is created on
 * demand, either from incoming rows or by the create*Table methods.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Base file name, appName followed by "db"; the client constructor appends "_cid_" and the
     * client id, so client 42 gets DB_NAME + "_cid_42".
     */
    private static String DB_NAME = AppHelper.appName + "db";
    private Context context;
    /**
     * Writable handle shared by every method; ensureDb opens it and reopens it after close.
     */
    private SQLiteDatabase db;
    /**
     * Each action string also serves as a table name; saveRows uses them to decide which tables
     * are emptied before saving, and getTableJson uses them to choose a sort order.
     */
    public String
            groupsAction = "getgroups",
            opsAction = "getops",
            tarifAction = "gettypetarif",
            mobileAction = "getmobile",
            sabaAction = "getsaba",
            placesAction = "getplaces",
            whyAction = "getwhy",
            mtnOffersAction = "getmtnoffers",
            mtnAction = "getmtn",
            operationsAction = "getoperations",
            percentAction = "getpercent",
            tableDataOpsAction = "tabledataops",
            opsMainAction = "getopsmain",
            dailyAction = "getdatadaily",
            notesAction = "getdatanotes",
            reportDetailAction = "reportdetail",
            adsAction = "getads",
            contactsAction = "getcontacts",
            networksAction = "getnetworks",
            wifiUnitsAction = "getwifiunits",
            mobileOffersAction = "getmobileoffers",
            currencyAction = "getcurrency",
            transfersAction = "gettransfers",
            transportAction = "gettransport",
            cityAction = "getcity",
            adslAction = "getadsl",
            bankSrvsAction = "getbanksrvs",
            bankUnitsAction = "getbankunits",
            sbayAction = "getsbay",
            sbayOffersAction = "getsbayoffers",
            adslWliNerAction = "getadslwliner";

    /**
     * When true, a non-empty save to the getops table first deletes its old rows instead of
     * merging them by id.
     */
    public boolean forceOps = false;
    public String
            sliderAction = "getslider",
            adenetAction = "getadenet",
            electCmpsAction = "getelectcmps";
    /**
     * Opens the database at once, so the create*Table calls below, which use db directly, have a
     * handle; this variant creates no employees table.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
        ensureDb();
        createMessagesTable();
        createMobileNumbersTable();
    }
    /**
     * Per-client database that also gets the employees table.
     */
    public DatabaseHelper(Context context, String client_id) {
        super(context, DB_NAME + "_cid_" + client_id, null, 1);
        this.context = context;
        ensureDb();
        createMessagesTable();
        createEmployeesTable();
        createMobileNumbersTable();
    }
    /**
     * Left empty because tables are built as data arrives, so a new file starts with no tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) { }
    /**
     * Delegates to the empty onCreate, so an upgrade changes no tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Upserts rows into tbl and returns true whether or not rows is empty. For the listed
     * reference tables, a non-empty batch first empties the table so it mirrors the latest list;
     * other tables keep their old rows and merge by id.
     */
    private boolean saveRows(String tbl, ArrayList<HashMap<String,String>> rows){
        if (rows.size() > 0) {
            if (tbl.equals(adsAction) || tbl.equals(groupsAction) || tbl.equals(mobileAction) || tbl.equals(mtnAction)
                    || tbl.equals(whyAction) || tbl.equals(mtnOffersAction) || tbl.equals(sabaAction) || tbl.equals(tarifAction)
                    || tbl.equals(networksAction) || tbl.equals(currencyAction) || tbl.equals(adslWliNerAction)
                    || tbl.equals(transfersAction) || tbl.equals("getsabaoffers") || tbl.equals(mobileOffersAction)
                    || tbl.equals(bankSrvsAction) || tbl.equals(bankUnitsAction) || tbl.equals(sliderAction)
                    || tbl.equals("getsbay") || tbl.equals("getsbayoffers") || tbl.equals(adenetAction)
                    || tbl.equals(adsAction) || tbl.equals(sliderAction) || tbl.equals(electCmpsAction))
                clearTable(tbl);
            // forceOps adds the ops table to the clear-before-save tables only for this save.
            if(forceOps && tbl.equals(opsAction))
                clearTable(opsAction);
        }
        // Needed here because clearTable, which also opens the handle, may not have run.
        ensureDb();
        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, String> row = rows.get(i);
            ContentValues values = new ContentValues();
            for (Map.Entry<String, String> pair : row.entrySet()) {
                String col = pair.getKey();
                String value = pair.getValue();
                // Every value is stored as a string. op_id counts as the id only when the row has
                // no operation_id, and client_id counts except in the getnetworks and getelectcmps
                // tables; when a row has several id-like columns, the last one met in HashMap
                // order sets id.
                values.put(col, value);
                // id-like columns are also stored as the row id
                if (col.equals("customer_id") || col.equals("operation_id") || col.equals("opitem_id")
                        || col.equals("daily_id") || col.equals("notes_id") || col.equals("mtn_id")
                        || col.equals("saba_id") || col.equals("why_id") || col.equals("mobile_id")
                        || col.equals("tarif_id") || col.equals("op_id") && !row.containsKey("operation_id")
                        || col.equals("ad_id")
                        || col.equals("client_id") && (!tbl.equals(networksAction) && !tbl.equals(electCmpsAction)))
                    values.put("id", value);
            }
            // A row with no id-like column is looked up under id 0, so it is inserted unless a row
            // with id 0 exists, in which case that row is overwritten.
            String id = "0";
            if (values.containsKey("id")) {
                id = values.get("id").toString();
            }
            // rowExists puts the id straight into the SQL text, so ids are expected to be numeric
            // text.
            if (rowExists(id, tbl)) {
                db.update(tbl, values, "id=?", new String[]{id});
            } else {
                db.insert(tbl, null, values);
            }
        }
        return true;
    }

    /**
     * If the table exists, each key missing as a column is added as TEXT and nothing else changes,
     * so columns are only ever added. Otherwise the column list is built from the row's keys; a
     * row {mtn_id, mtn_unit} gives mtn_id INTEGER unique, id INTEGER unique and mtn_unit TEXT, in
     * HashMap order.
     */
    private boolean createTable(String tbl, HashMap<String, String> row) {
        if(tableExists(tbl)){
            for (Map.Entry<String, String> pair : row.entrySet()) {
                String col = pair.getKey();
                if(!columnExists(tbl, col))
                    addColumn(tbl, col);
            }
            return true;
        }
        ensureDb();
        ArrayList<String> columns = new ArrayList<>();
        for (Map.Entry<String, String> pair : row.entrySet()) {
            String col = pair.getKey();
            // The id key and the id-like keys become INTEGER unique columns; every other key
            // becomes TEXT.
            if (col.equals("id") || col.equals("customer_id") || col.equals("operation_id") || col.equals("opitem_id")
                    || col.equals("daily_id") || col.equals("notes_id") || col.equals("mtn_id")
                    || col.equals("saba_id") || col.equals("why_id") || col.equals("mobile_id")
                    || col.equals("tarif_id") || col.equals("op_id") && !row.containsKey("operation_id") ||
                    col.equals("ad_id") || col.equals("client_id") && (!tbl.equals(networksAction) && !tbl.equals(electCmpsAction)))
                columns.add(col + " INTEGER unique ");
            else
                columns.add(col + " TEXT ");
            // Each id-like key also adds an id column, which is the column saveRows matches when
            // it looks a row up.
            if (col.equals("customer_id") || col.equals("operation_id") || col.equals("opitem_id")
                    || col.equals("daily_id") || col.equals("notes_id") || col.equals("mtn_id")
                    || col.equals("saba_id") || col.equals("why_id") || col.equals("mobile_id")
                    || col.equals("tarif_id") || col.equals("op_id") && !row.containsKey("operation_id") ||
                    col.equals("ad_id") ||
                    col.equals("client_id") && (!tbl.equals(networksAction) && !tbl.equals(electCmpsAction)))
                columns.add("id" + " INTEGER unique ");
            // A key named "toto" adds id as an autoincrementing primary key.
            if (col.equals("toto"))
                columns.add(" id INTEGER PRIMARY KEY AUTOINCREMENT ");
        }
        // Column names and the table name are joined into the statement as they are, so keys must
        // be valid SQL identifiers.
        String sql = "create table if not exists " + tbl + "(" + TextUtils.join(",", columns) + ")";
        db.execSQL(sql);
        return true;
    }

    /**
     * Called at the start of most methods; getWritableDatabase returns the helper's cached
     * connection when it is still open.
     */
    private void ensureDb(){
        if(db == null || !db.isOpen())
            db = this.getWritableDatabase();
    }

    private boolean columnExists(String table, String columnName) {
        ensureDb();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (columnName.equalsIgnoreCase(name)) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Returns the new row id, -1 when SQLite rejects the insert, for example on a unique clash in
     * mobilenumstbl, or 0 if an exception is thrown.
     */
    public long insertValues(ContentValues values, String tbl) {
        ensureDb();
        try {
            return db.insert(tbl, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same as insertValues after copying the map, but uses db without ensureDb, so it relies on
     * the handle opened by the constructor.
     */
    public long insertMap(HashMap<String, String> hash, String tbl) {
        try {
            ContentValues values = new ContentValues();
            for (Map.Entry<String, String> pair : hash.entrySet()) {
                String col = pair.getKey();
                String value = pair.getValue();
                values.put(col, value);
            }
            return db.insert(tbl, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds one select on tbl from flags and filters in hashMap and returns
     * {"success":"success","error":"","data":[...]} with one object per row, or errorResult when
     * the table is missing. A null hashMap is treated as empty, which selects every row.
     */
    public String getTableJson(String tbl, HashMap<String, String> hashMap) {
        String desc = "يجب الاتصال بالانترنت";
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }
        // The form-search flag skips all filtering and returns the text column of the first row.
        if (hashMap.containsKey("isformsearch")) {
            return getFirstText(tbl);
        }
        String id = "";
        if (hashMap.containsKey("id")) {
            id = hashMap.get("id");
        }
        String lastid = "";
        if (hashMap.containsKey("lastid")) {
            lastid = hashMap.get("lastid");
        }
        if (this.tableExists(tbl)) {
            ensureDb();
            ArrayList<HashMap<String, String>> rt = new ArrayList<>();
            String sql = "select * from " + tbl;
            ArrayList<String> arr = new ArrayList<>();
            // Picks the column that the id and lastid filters compare; if several flags are
            // present, isnotedata wins over isdailydata, which wins over isopsdata.
            String idname = "id";
            if (hashMap.containsKey("isopsdata")) {
                idname = "opitem_id";
            }
            if (hashMap.containsKey("isdailydata")) {
                idname = "daily_id";
            }
            if (hashMap.containsKey("isnotedata")) {
                idname = "notes_id";
            }
            // An empty id or "0" means no filter. With lastid 120 the clause is idname<120, which
            // together with the later order by id desc limit 30 pages back to the next 30 older
            // rows.
            if (id != null && !id.equals("") && !id.equals("0")) {
                arr.add("  " + idname + "=" + id + " ");
            }
            if (lastid != null && !lastid.equals("") && !lastid.equals("0")) {
                arr.add(" " + idname + "<" + lastid + " ");
            }
            // The city and network filters are skipped for "" and "0"; their values are placed
            // into the SQL as numbers.
            if (hashMap.containsKey("cityid") && !hashMap.get("cityid").toString().equals("") && !hashMap.get("cityid").toString().equals("0")) {
                arr.add(" city_id=" + hashMap.get("cityid").toString());
            }
            if (hashMap.containsKey("wifinetwork") && !hashMap.get("wifinetwork").toString().equals("") && !hashMap.get("wifinetwork").toString().equals("0")) {
                arr.add(" network_id=" + hashMap.get("wifinetwork").toString());
            }
            // Applies only to the getbankunits action, and then expects a service_id key to be
            // present.
            if (hashMap.containsKey("action") && hashMap.get("action").equals("getbankunits") && !hashMap.get("service_id").equals("") && !hashMap.get("service_id").equals("0")) {
                arr.add(" service_id=" + hashMap.get("service_id").toString());
            }
            ArrayList<String> arrTmp = new ArrayList<>();
            // Turns a comma list into one OR group; "3,,7" gives ( operation_id=3 or
            // operation_id=7), with the empty piece dropped.
            if (hashMap.containsKey("ids") && !hashMap.get("ids").equals("") && hashMap.containsKey("isservices")) {
                for (String operationId : hashMap.get("ids").toString().split(",")) {
                    if (operationId != null && !operationId.equals(""))
                        arrTmp.add(" operation_id=" + operationId);
                }
            }
            if (arrTmp.size() > 0) {
                arr.add(" ( " + TextUtils.join(" or ", arrTmp) + ")");
            }
            ArrayList<String> arrParams = new ArrayList<>();
            // Each bound value is added to arrParams in the same step as its ? clause, so the two
            // lists stay in matching order; only "1" or "2" is accepted here.
            if (hashMap.containsKey("isopsdata") && hashMap.containsKey("isactive") && !hashMap.get("isactive").equals("") &&
                    (hashMap.get("isactive").equals("1") || hashMap.get("isactive").equals("2"))) {
                arrParams.add(hashMap.get("isactive").toString());
                arr.add(" opitem_date_done=? ");
            }
            if (hashMap.containsKey("isopsdata") && hashMap.containsKey("isseen") && !hashMap.get("isseen").equals("") &&
                    (hashMap.get("isseen").equals("1") || hashMap.get("isseen").equals("2"))) {
                arrParams.add(hashMap.get("isseen").toString());
                arr.add(" opitem_isSeen=? ");
            }

            // "no" as the operation id means the filter is off.
            if (hashMap.containsKey("isopsdata") && hashMap.containsKey("operation_id") && !hashMap.get("operation_id").equals("") &&
                    !hashMap.get("operation_id").equals("no")) {
                arrParams.add(hashMap.get("operation_id").toString());
                arr.add(" opitem_operation_id=? ");
            }

            if (hashMap.containsKey("isopsdata") && hashMap.containsKey("typeoperation") && !hashMap.get("typeoperation").equals("") &&
                    (hashMap.get("typeoperation").equals("1") || hashMap.get("typeoperation").equals("2"))) {
                arrParams.add(hashMap.get("typeoperation").toString());
                arr.add(" opitem_typeoperation=? ");
            }

            // date() yields YYYY-MM-DD, and the comparison is on text, so datefrom and dateto are
            // expected in that form.
            if (hashMap.containsKey("isopsdata") && hashMap.containsKey("datefrom") && !hashMap.get("datefrom").equals("")) {
                arrParams.add(hashMap.get("datefrom").toString());
                arr.add(" date(opitem_date_done)>=? ");
            }
            if (hashMap.containsKey("isopsdata") && hashMap.containsKey("dateto") && !hashMap.get("dateto").equals("")) {
                arrParams.add(hashMap.get("dateto").toString());
                arr.add(" date(opitem_date_done)<=? ");
            }
            // Report tables are filtered on their date column instead of opitem_date_done.
            if (hashMap.containsKey("isreport") && hashMap.containsKey("datefrom") && !hashMap.get("datefrom").equals("")) {
                arrParams.add(hashMap.get("datefrom").toString());
                arr.add(" date(date)>=? ");
            }
            if (hashMap.containsKey("isreport") && hashMap.containsKey("dateto") && !hashMap.get("dateto").equals("")) {
                arrParams.add(hashMap.get("dateto").toString());
                arr.add(" date(date)<=? ");
            }
            // quotes are doubled so search text cannot break the literal
            if (hashMap.containsKey("txtmobile") && !hashMap.get("txtmobile").equals("")) {
                arr.add(" opitem_tel like '%" + hashMap.get("txtmobile").toString().replace("'", "''") + "%' ");
            }
            if (hashMap.containsKey("srch") && !hashMap.get("srch").toString().equals("")) {
                arr.add(" group_name like '%" + hashMap.get("srch").toString().replace("'", "''") + "%' ");
            }
            // arrP stays null when no placeholder was added, which rawQuery accepts.
            String[] arrP = null;
            if (arrParams.size() > 0)
                arrP = AppHelper.listToArray(arrParams);
            // All conditions are joined with and.
            if (arr.size() > 0)
                sql += " where " + TextUtils.join(" and ", arr);
            // Ops, daily and note lists return only the 30 rows with the highest id.
            if (hashMap.containsKey("isopsdata") || hashMap.containsKey("isdailydata") || hashMap.containsKey("isnotedata")) {
                sql += " order by id desc limit 30 ";
            }
            // Multiplying by 1 makes the text units sort as numbers, so "9" comes before "10".
            if (tbl.equals(mtnAction))
                sql += " order by mtn_unit * 1 asc  ";
            if (tbl.equals(sabaAction))
                sql += " order by saba_unit * 1 asc  ";
            if (tbl.equals(mobileAction))
                sql += " order by mobile_unit * 1 asc  ";
            if (tbl.equals(whyAction))
                sql += " order by why_unit * 1 asc  ";
            // A columnname key replaces the whole statement, so all filters and ordering above are
            // dropped.
            if (hashMap.containsKey("columnname"))
                sql = " select * from " + hashMap.get("columnname");

            Cursor cursor = db.rawQuery(sql, arrP);
            JSONArray jsonArray = new JSONArray();
            if (cursor.moveToFirst()) {
                do {
                    JSONObject jsonObject = new JSONObject();
                    HashMap<String, String> rw = new HashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // A NULL column gives null from getString; org.json's put then removes the
                        // key, so that column is absent from the object.
                        rw.put(cursor.getColumnName(i), cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i))));
                        try {
                            jsonObject.put(cursor.getColumnName(i), cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i))));
                        } catch (Exception ex) {
                        }
                    }
                    jsonArray.put(jsonObject);
                    rt.add(rw);
                } while (cursor.moveToNext());
            }
            cursor.close();
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", "success");
            result.put("error", "");
            String headers = "";
            if (!headers.equals("")) {
                result.put("headers", headers);
            }
            result.put("data", jsonArray);
            // The message changes so that a failure while serializing reports a different text
            // from the missing-table case.
            desc = "خطأ اثناء معالجة البيانات! تاكد من الاتصال بالانترنت";
            try {
                return new JSONObject(result).toString();
            } catch (Exception ex) {
            }
        }
        // Reached when the table is missing or serializing fails.
        return errorResult(desc);
    }

    /**
     * Returns the messagesex rows for one server message id; any error yields an empty list, and
     * the method relies on the handle already being open.
     */
    public ArrayList<HashMap<String, String>> getMessagesByServerId(String id) {
        ArrayList<HashMap<String, String>> rt = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("select * from messagesex where server_msg_id=?", new String[]{id});
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> rw = new HashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        rw.put(cursor.getColumnName(i), cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i))));
                    }
                    rt.add(rw);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) { }
        return rt;
    }
    /**
     * Rows whose id column equals the given id, or an empty list if the query fails, for example
     * when the table is missing.
     */
    public ArrayList<HashMap<String,String>> getRowById(String id, String tbl){
        ArrayList<HashMap<String, String>> rt = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("select * from " + tbl + " where id=?", new String[]{id});
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> rw = new HashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        rw.put(cursor.getColumnName(i), cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i))));
                    }
                    rt.add(rw);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) { }
        return rt;
    }
    /**
     * Same as query, but LinkedHashMap keeps the select's column order in each row.
     */
    public ArrayList<LinkedHashMap<String, String>> queryLinked(String sql, String[] params){
        ensureDb();
        ArrayList<LinkedHashMap<String, String>> rt = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery(sql, params);
            if (cursor.moveToFirst()) {
                do {
                    LinkedHashMap<String, String> rw = new LinkedHashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        rw.put(cursor.getColumnName(i), cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i))));
                    }
                    rt.add(rw);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {}
        return rt;
    }
    /**
     * Cached chat messages; id is an integer primary key, and "if not exists" lets both
     * constructors run this on every start.
     */
    public void createMessagesTable(){
        String sql = "" +
                "CREATE TABLE IF NOT EXISTS messagesex (\n" +
                "\tid integer PRIMARY KEY,\n" +
                "\tmessage text NOT NULL,\n" +
                "\tclient_id INTEGER DEFAULT 0,\n" +
                "\temp_id INTEGER DEFAULT 0,\n" +
                "\treplay_id INTEGER DEFAULT 0,\n" +
                "\tdate_created VARCHAR(30),\n" +
                "\tpath_img text DEFAULT '',\n" +
                "\tisread_bycid INTEGER DEFAULT 0,\n" +
                "\tisread_byempid INTEGER DEFAULT 0,\n" +
                "\tisseen_byempid VARCHAR(100),\n" +
                "\tserver_msg_id INTEGER DEFAULT 0\n" +
                ");";
        db.execSQL(sql);
    }
    /**
     * Entry point for storing a batch; null or empty input changes nothing. Columns come from the
     * first row's keys, so later rows are expected to carry the same keys.
     */
    public void saveTable(String tbl, ArrayList<HashMap<String,String>> rows){
        if(rows != null && rows.size() > 0){
            // the rows replace the whole table; made again so an older table's unique client_id goes
            if(tbl.equals(electCmpsAction)) { ensureDb(); db.execSQL("drop table if exists " + tbl); }
            createTable(tbl, rows.get(0));
            saveRows(tbl, rows);
        }
    }
    /**
     * The condition is written as key=value text, so a text value must arrive already quoted; the
     * result is true only when at least one row changed, and false on no match or any error.
     */
    public boolean updateWhere(String tbl, ContentValues values, String key, String value){
        boolean rt = false;
        try {
            if(db.update(tbl, values, key + "=" + value, null) > 0)
                rt = true;
        } catch (Exception ex) { }
        return rt;
    }
    /**
     * Builds the where clause the same way as updateWhere, and returns true only when at least one
     * row was deleted.
     */
    public boolean deleteWhere(String tbl, String key, String id) {
        ensureDb();
        boolean rt = false;
        try {
            int deleted = db.delete(tbl, key + "=" + id, null);
            if (deleted > 0)
                return true;
        } catch (Exception e) {
        }
        return rt;
    }

    /**
     * Runs any select with bound params; HashMap rows lose column order, and any error yields the
     * rows gathered so far, usually none.
     */
    public ArrayList<HashMap<String,String>> query(String sql, String[] params){
        ensureDb();
        ArrayList<HashMap<String, String>> rt = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery(sql, params);
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> rw = new HashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        rw.put(cursor.getColumnName(i), cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i))));
                    }
                    rt.add(rw);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {}
        return rt;
    }
    /**
     * Employee list, created only in the per-client database.
     */
    public void createEmployeesTable(){
        String sql = "" +
                "CREATE TABLE IF NOT EXISTS empsapptbl (\n" +
                "\tid integer PRIMARY KEY,\n" +
                "\tuser_id INTEGER DEFAULT 0,\n" +
                "\tactive INTEGER DEFAULT 0,\n" +
                "\tlast_connect VARCHAR(40),\n" +
                "\temp_name VARCHAR(100),\n" +
                "\tpath_img VARCHAR(200)\n" +
                ");";
        db.execSQL(sql);
    }
    /**
     * Removes every row but keeps the table and its columns; does nothing if the table is missing.
     */
    public void clearTable(String tbl){
        if(tableExists(tbl)){
            ensureDb();
            String sql = " delete from  " + tbl;
            db.execSQL(sql);
        }
    }
    /**
     * New columns are always TEXT; returns false when SQLite refuses the change, such as for a
     * column that already exists.
     */
    public boolean addColumn(String tablename, String name)
    {
        ensureDb();
        String sql = "ALTER TABLE " + tablename + " ADD COLUMN " + name + " TEXT";
        try {
            db.execSQL(sql);
            return true;
        } catch (SQLiteException e) {
            // column could not be added
        }
        return false;
    }
    /**
     * mobile is UNIQUE, so a repeated number is rejected; SQLite does not enforce the length in
     * VARCHAR(9).
     */
    public void createMobileNumbersTable(){
        String sql = "" +
                "CREATE TABLE IF NOT EXISTS mobilenumstbl (\n" +
                "\tid integer PRIMARY KEY,\n" +
                "\tmobile VARCHAR(9) UNIQUE);" +
                "";
        db.execSQL(sql);
    }
    /**
     * Looks the name up in sqlite_master; the name is placed inside quotes as is.
     */
    public boolean tableExists(String tbl) {
        ensureDb();
        Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tbl + "'", null);
        if(c!=null)
        {
            if( c.getCount()>0)
            {
                c.close();
                return true;
            }
            c.close();
        }
        return false;
    }
    /**
     * True when a row with that id is found, and also if rawQuery returns no cursor.
     */
    public boolean rowExists(String id, String tbl){
        ensureDb();
        String sql = "Select id from " + tbl + " where id=" + id;
        Cursor c = db.rawQuery(sql, null);
        if(c!=null)
        {
            if( c.getCount() <= 0)
            {
                c.close();
                return false;
            }
            c.close();
        }
        return true;
    }

    /**
     * Closes only the shared handle; methods that call ensureDb reopen it on their next use.
     */
    @Override
    public void close(){
        if(db != null){
            if(db.isOpen()) db.close();
        }
    }

    /**
     * resultCode "1" marks a failure; the text is inserted without JSON escaping, so it should
     * hold no quotes or backslashes.
     */
    public String errorResult(String error){
        return "{\"resultCode\":\"1\", \"resultDesc\":\"" + error + "\"}";
    }
    /**
     * Unlike columnExists, compares names case-sensitively and uses the readable database; any
     * failure gives false.
     */
    public boolean hasColumn(String tableName, String columnName) {
        boolean isExist = false;
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex("name")).equals(columnName)) {
                        isExist = true;
                    }
                }while (c.moveToNext());
            }
        }
        catch (Exception e) {
        }
        finally {
            if (c != null)
                c.close();
        }
        return isExist;
    }
    /**
     * Returns the text column of the first row; if there are no rows or no such column, it returns
     * errorResult instead.
     */
    public String getFirstText(String tbl){
        ensureDb();
        String sql = "select * from " + tbl;
        String text = "";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if(cursor.getColumnName(i).equals("text")) {
                        text = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i)));
                        cursor.close();
                        return text;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return errorResult("Error when proccessing data");
    }

    /**
     * Counts every row in tbl through DatabaseUtils.queryNumEntries.
     */
    public long countRows(String tbl){
        ensureDb();
        return DatabaseUtils.queryNumEntries(db, tbl);
    }



}
