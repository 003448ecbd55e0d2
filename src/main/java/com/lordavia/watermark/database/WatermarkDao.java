/*
 * Reads and writes the watermark database through one SQLiteOpenHelper: text watermarks in
 * t_text_mark, recently used marks in t_recent and unlock records in t_unlock_record. Saves run a
 * count query through an exists helper first, then update or insert. Recent texts come from
 * joining t_recent to hidden text marks. Recent stickers come from t_recent rows of mark type 1,
 * which carry a path. Unlocked sticker paths use resource type 1, while the logo-removal flag is a
 * single type-99 record with a fixed data string.
 */
package com.lordavia.watermark.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lordavia.watermark.provider.ImageMark;
import com.lordavia.watermark.provider.Mark;
import com.lordavia.watermark.provider.StickerItem;
import com.lordavia.watermark.provider.TextMark;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WatermarkDao {
    /**
     * Set on the first getInstance call; later calls ignore their context and return the same DAO.
     */
    private static WatermarkDao instance;
    private SQLiteOpenHelper dbHelper;

    /**
     * Public so that another helper can be supplied; getInstance always uses WatermarkDbHelper.
     */
    public WatermarkDao(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public static final WatermarkDao getInstance(Context context) {
        if (instance == null) {
            instance = new WatermarkDao(WatermarkDbHelper.getInstance(context));
        }
        return instance;
    }

    private void updateRecentTime(long time, int markType) {

    }
    /**
     * Skips the insert when any record with the same _data exists, whatever its resource_type, so
     * each data string is stored at most once.
     */
    private void insertUnlockRecord(String data,int resourceType){
        if (!existsUnlockRecord(data)){
            ContentValues values = new ContentValues();
            values.put("_data", data);
            values.put("resource_type", resourceType);
            getHelper().getWritableDatabase().insert("t_unlock_record", null, values);
        }
    }

    /**
     * Boolean fields are stored as 1 or 0, and getTextMarks reads them back as int != 0. visible
     * is written here, but getTextMarks returns only rows where it is 1.
     */
    private ContentValues toValues(TextMark textMark) {
        ContentValues contentValues = new ContentValues();
        // _code varchar(50),_text text,alignment int,text_color int,text_size number,text_style int,text_face_path varchar(50),deletable int,visible int
        contentValues.put("_code", textMark.getCode());
        contentValues.put("_text", textMark.getText());
        contentValues.put("alignment", textMark.getAlignment());
        contentValues.put("text_color", textMark.getTextColor());
        contentValues.put("text_size", textMark.getTextSize());
        contentValues.put("text_style", textMark.getTextStyle());
        contentValues.put("text_face_path", textMark.getTextFacePath());
        contentValues.put("deletable", textMark.isDeletable());
        contentValues.put("visible", textMark.isVisible());
        return contentValues;
    }


    /**
     * Determine whether the textMark already exists
     *
     * @return When true exists
     */
    private boolean existsTextMark(String markCode) {
        // count(1) always yields one row, so the else branch only guards against an empty cursor.
        // A count of 0 gives false and any positive count gives true. Query errors are not caught
        // and reach the caller.
        boolean result = true;
        Cursor cursor = null;
        try {
            cursor = getHelper().getReadableDatabase().rawQuery("select count(1) from t_text_mark where _code=?", new String[]{markCode});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count <= 0) {
                    result = false;
                }
            } else {
                result = false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;

    }

    /**
     * Same count check as existsTextMark, run against t_recent.
     */
    private boolean existsRecent(String markCode) {
        boolean result = true;
        Cursor cursor = null;
        try {
            cursor = getHelper().getReadableDatabase().rawQuery("select count(1) from t_recent where _code=?", new String[]{markCode});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count <= 0) {
                    result = false;
                }
            } else {
                result = false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;

    }

    /**
     * Same count check, matching _data in t_unlock_record.
     */
    private boolean existsUnlockRecord(String data) {
        boolean result = true;
        Cursor cursor = null;
        try {
            cursor = getHelper().getReadableDatabase().rawQuery("select count(1) from t_unlock_record where _data=?", new String[]{data});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count <= 0) {
                    result = false;
                }
            } else {
                result = false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;

    }

    private SQLiteOpenHelper getHelper() {
        return dbHelper;
    }

    /**
     * Get all visible text watermarks
     */
    public List<TextMark> getTextMarks() {
        List<TextMark> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Returns visible marks only, newest insert first by _id.
            cursor = getHelper().getReadableDatabase().rawQuery("select * from t_text_mark where visible =1  order by _id desc", null);
            while (cursor.moveToNext()) {
                String markCode = cursor.getString(cursor.getColumnIndex("_code"));
                String markText = cursor.getString(cursor.getColumnIndex("_text"));
                int alignment = cursor.getInt(cursor.getColumnIndex("alignment"));
                int textColor = cursor.getInt(cursor.getColumnIndex("text_color"));
                float textSize = cursor.getFloat(cursor.getColumnIndex("text_size"));
                int textStyle = cursor.getInt(cursor.getColumnIndex("text_style"));
                String textFacePath = cursor.getString(cursor.getColumnIndex("text_face_path"));
                boolean deletable = cursor.getInt(cursor.getColumnIndex("deletable")) != 0;

                TextMark textMark = new TextMark();
                textMark.setCode(markCode);
                textMark.setText(markText);
                textMark.setAlignment(alignment);
                textMark.setTextColor(textColor);
                // text_size is stored as a number but set as an int, so a stored 14.7 becomes 14.
                textMark.setTextSize((int) textSize);
                textMark.setTextStyle(textStyle);
                textMark.setTextFacePath(textFacePath);
                textMark.setDeletable(deletable);
                results.add(textMark);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Save a textMark into the db
     */
    public void saveTextMark(TextMark textMark) {
        // Upsert by _code: an existing row has every column overwritten, otherwise a new row is
        // added.
        boolean exists = existsTextMark(textMark.getCode());
        ContentValues contentValues = toValues(textMark);
        if (exists) {
            getHelper().getWritableDatabase().update("t_text_mark", contentValues, "_code=?", new String[]{textMark.getCode()});

        } else {
            getHelper().getWritableDatabase().insert("t_text_mark", null, contentValues);
        }
    }

    /**
     * Deletes the mark from both tables, so a deleted text mark also leaves the recent list.
     */
    public void deleteMark(Mark mark) {
        getHelper().getWritableDatabase().delete("t_text_mark", "_code=?", new String[]{mark.getCode()});
        getHelper().getWritableDatabase().delete("t_recent", "_code=?", new String[]{mark.getCode()});
    }

    public void unlock(String data){
        // getUnlockedPaths returns the type-1 records written here.
        insertUnlockRecord(data, 1);

    }



    /**
     * Unlike saveTextMark, this inserts each mark without an existence check, so a code already
     * stored gets a second row.
     */
    public void saveTextMarks(List<TextMark> textMarks) {
        for (TextMark textMark : textMarks) {
            ContentValues contentValues = toValues(textMark);
            getHelper().getWritableDatabase().insert("t_text_mark", null, contentValues);
        }
    }

    public List<String> getRecentTexts() {
        Cursor cursor = null;
        List<String> results = new ArrayList<>();
        try {
            // Joins on _code and keeps type-0 marks whose visible is not 1, newest use first, with
            // at most 50 rows.
            cursor = getHelper().getReadableDatabase().rawQuery("select a._text,b.use_at from t_text_mark a " +
                    "inner join t_recent b on a._code= b._code where " +
                    "mark_type=0 and visible<> 1 " +
                    "order by b.use_at desc limit 50 offset 0 ", null);
            while (cursor.moveToNext()) {
                String text = cursor.getString(cursor.getColumnIndex("_text"));
                results.add(text);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * @return If true the mark is exist in the db
     */
    public boolean saveRecent(Mark mark) {
        // Upsert keyed by _code, with use_at set to the current time in milliseconds, so using a
        // mark again moves it to the front of the recent lists. Returns true when the row already
        // existed and was updated.
        boolean exists = existsRecent(mark.getCode());
        ContentValues values = new ContentValues();
        values.put("_code", mark.getCode());
        values.put("mark_type", mark.getMarkType());
        // Only type-1 marks keep a path, and the cast assumes every type-1 mark is an ImageMark.
        values.put("_data", mark.getMarkType() == 1 ? ((ImageMark) mark).getPath() : null);
        values.put("use_at", System.currentTimeMillis());
        if (exists) {
            getHelper().getWritableDatabase().update("t_recent", values, "_code=?", new String[]{mark.getCode()});
        } else {
            getHelper().getWritableDatabase().insert("t_recent", null, values);
        }
        return exists;
    }

    public List<StickerItem> getRecentStickers() {
        Cursor cursor = null;
        long markTime = 0;
        List<StickerItem> results = new ArrayList<>();
        try {
            // Takes up to the 30 most recent type-1 rows; each becomes a StickerItem built from
            // its stored path.
            cursor = getHelper().getReadableDatabase().rawQuery("select * from t_recent where " +
                    "mark_type=1 " +
                    "order by use_at desc limit 30 offset 0 ", null);
            while (cursor.moveToNext()) {
                markTime = cursor.getLong(cursor.getColumnIndex("use_at"));
                String data = cursor.getString(cursor.getColumnIndex("_data"));
                StickerItem stickerItem = new StickerItem(data, false);
                results.add(stickerItem);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Rows come newest first, so markTime holds the use_at of the last row read, the oldest
        // one returned. 0 means no rows were read.
        if (markTime > 0) {
            updateRecentTime(markTime, 1);

        }
        return results;
    }

    public void removeLogoMark() {
        // The fixed string with type 99 is the logo flag. insertUnlockRecord keeps it to one row,
        // and getUnlockedPaths leaves it out because it reads type 1 only.
        insertUnlockRecord("LOGO_MARK_REMOVE", 99);
    }
    public boolean isLogoRemoved(){
        return existsUnlockRecord("LOGO_MARK_REMOVE");
    }

    /**
     * The set drops duplicate paths. Query errors propagate, since nothing here catches them.
     */
    public Set<String> getUnlockedPaths() {
        Set<String> paths = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = getHelper().getReadableDatabase().rawQuery("select _data from t_unlock_record where resource_type=1", null);
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return paths;
    }

}
