// Stand-in for androidx.sqlite's SupportSQLiteOpenHelper (obfuscated androidx.h.a.c) with its Configuration (c.b)
// and Factory, over android.database.sqlite.SQLiteOpenHelper.
package androidx.h.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Members the Room-generated code calls keep its names; the others carry their real names.
 */
public final class c_2 {
  private final SQLiteOpenHelper helper;

  c_2(final b_2 config) {
    helper = new SQLiteOpenHelper(config.context, config.name, null, config.callback.version) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        config.callback.onCreate(new androidx.h.a.b_2(db));
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        config.callback.onUpgrade(new androidx.h.a.b_2(db), oldVersion, newVersion);
      }

      // A downgrade goes to the callback's onUpgrade for every callback here, whereas
      // androidx.sqlite calls the Callback's onDowngrade, which throws by default.
      @Override
      public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        config.callback.onUpgrade(new androidx.h.a.b_2(db), oldVersion, newVersion);
      }

      @Override
      public void onOpen(SQLiteDatabase db) {
        config.callback.onOpen(new androidx.h.a.b_2(db));
      }
    };
  }

  public androidx.h.a.b_2 getWritableDatabase() {
    return new androidx.h.a.b_2(helper.getWritableDatabase());
  }

  public abstract static class Callback {
    public final int version;

    protected Callback(int version) {
      this.version = version;
    }

    public abstract void onCreate(androidx.h.a.b_2 db);

    public abstract void onUpgrade(androidx.h.a.b_2 db, int oldVersion, int newVersion);

    public abstract void onOpen(androidx.h.a.b_2 db);
  }

  public static final class Factory {
    /** create. */
    public c_2 a(b_2 configuration) {
      return new c_2(configuration);
    }
  }

  /** Configuration. */
  public static final class b_2 {
    final Context context;
    final String name;
    final Callback callback;

    private b_2(Context context, String name, Callback callback) {
      this.context = context;
      this.name = name;
      this.callback = callback;
    }

    /** builder. */
    public static Builder a(Context context) {
      return new Builder(context);
    }

    public static final class Builder {
      private final Context context;
      private String name;
      private Callback callback;

      private Builder(Context context) {
        this.context = context;
      }

      /** name. */
      public Builder a(String name) {
        this.name = name;
        return this;
      }

      /** callback. */
      public Builder a(Callback callback) {
        this.callback = callback;
        return this;
      }

      /** build. */
      public b_2 a() {
        // Nothing is checked here, whereas androidx.sqlite's build throws IllegalArgumentException
        // when no callback was set.
        return new b_2(context, name, callback);
      }
    }
  }
}
