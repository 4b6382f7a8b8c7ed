package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LitePal ORM base class of models. Each model class gets a table named after
 * the class (lower case) with an "id" key and one column per instance field (lower-case field
 * name); save() inserts the object or, once it has an id, updates it.
 */
public class DataSupport {

    /**
     * Insert failures throw SQLException through insertOrThrow, unlike LitePal, whose save()
     * returns false and leaves throwing to saveThrows().
     */
    public synchronized boolean save() {
        SQLiteDatabase db = tableFor(getClass());
        ContentValues values = new ContentValues();
        Field idField = null;
        try {
            for (Field f : fields(getClass())) {
                if (f.getName().equalsIgnoreCase("id")) {
                    idField = f;
                    continue;
                }
                Object v = f.get(this);
                String col = f.getName().toLowerCase();
                if (v == null) {
                    values.putNull(col);
                } else if (v instanceof Boolean) {
                    values.put(col, (Boolean) v ? 1 : 0);
                } else if (v instanceof Number) {
                    if (v instanceof Float || v instanceof Double) {
                        values.put(col, ((Number) v).doubleValue());
                    } else {
                        values.put(col, ((Number) v).longValue());
                    }
                } else {
                    values.put(col, v.toString());
                }
            }
            long id = idField == null ? 0 : ((Number) idField.get(this)).longValue();
            String table = tableName(getClass());
            if (id > 0 && db.update(table, values, "id = ?", new String[]{String.valueOf(id)}) > 0) {
                return true;
            }
            id = db.insertOrThrow(table, null, values);
            if (idField != null) {
                setNumber(idField, this, id);
            }
            return id != -1;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static synchronized int delete(Class<?> modelClass, long id) {
        return tableFor(modelClass).delete(tableName(modelClass), "id = ?", new String[]{String.valueOf(id)});
    }

    static synchronized <T> List<T> find(Class<T> modelClass, String[] conditions) {
        SQLiteDatabase db = tableFor(modelClass);
        String selection = null;
        String[] args = null;
        if (conditions != null && conditions.length > 0) {
            selection = conditions[0];
            args = new String[conditions.length - 1];
            System.arraycopy(conditions, 1, args, 0, args.length);
        }
        List<T> list = new ArrayList<>();
        Cursor cursor = db.query(tableName(modelClass), null, selection, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                T model = modelClass.newInstance();
                for (Field f : fields(modelClass)) {
                    int index = cursor.getColumnIndex(f.getName().toLowerCase());
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    if (t == String.class) {
                        f.set(model, cursor.getString(index));
                    } else if (t == boolean.class || t == Boolean.class) {
                        f.set(model, cursor.getInt(index) == 1);
                    } else if (t == float.class || t == Float.class) {
                        f.set(model, cursor.getFloat(index));
                    } else if (t == double.class || t == Double.class) {
                        f.set(model, cursor.getDouble(index));
                    } else {
                        setNumber(f, model, cursor.getLong(index));
                    }
                }
                list.add(model);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private static void setNumber(Field f, Object target, long value) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == int.class || t == Integer.class) {
            f.set(target, (int) value);
        } else if (t == short.class || t == Short.class) {
            f.set(target, (short) value);
        } else {
            f.set(target, value);
        }
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    /**
     * Opens the database and makes sure the model's table exists.
     */
    private static SQLiteDatabase tableFor(Class<?> modelClass) {
        // Tables are made on each model's first use with no litepal.xml mapping list, unlike
        // LitePal, which builds them from that list when the database is first opened.
        SQLiteDatabase db = LitePal.getDatabase();
        StringBuilder sql = new StringBuilder("create table if not exists ")
                .append(tableName(modelClass)).append(" (id integer primary key autoincrement");
        for (Field f : fields(modelClass)) {
            if (f.getName().equalsIgnoreCase("id")) {
                continue;
            }
            Class<?> t = f.getType();
            String type = t == String.class ? "text"
                    : (t == float.class || t == double.class || t == Float.class || t == Double.class) ? "real"
                    : "integer";
            sql.append(", ").append(f.getName().toLowerCase()).append(' ').append(type);
        }
        // The table is created only when missing, so fields added to a model later get no column,
        // unlike LitePal, which alters tables when the version in litepal.xml is raised.
        db.execSQL(sql.append(')').toString());
        return db;
    }
}
