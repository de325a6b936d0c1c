package android.support.v4.h.a;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

public class e {

    private static final c a;

    static {
        if (Build.VERSION.SDK_INT >= 16) {
            a = new b();
        } else if (Build.VERSION.SDK_INT >= 15) {
            a = new a();
        } else {
            a = new c();
        }
    }

    private AccessibilityRecord b;

    public static void a(AccessibilityRecord record, int max) {
        a.a(record, max);
    }

    public static void b(AccessibilityRecord record, int max) {
        a.b(record, max);
    }

    @Override
    @Deprecated
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        e other = (e) obj;
        if (this.b == null) {
            if (other.b != null) {
                return false;
            }
        } else if (!this.b.equals(other.b)) {
            return false;
        }
        return true;
    }

    @Override
    @Deprecated
    public int hashCode() {
        return b == null ? 0 : b.hashCode();
    }

    static class c {

        public void a(AccessibilityRecord record, int maxScrollX) {
        }

        public void b(AccessibilityRecord record, int maxScrollY) {
        }
    }

    static class a extends c {

        @Override
        public void a(AccessibilityRecord record, int maxScrollX) {
            record.setMaxScrollX(maxScrollX);
        }

        @Override
        public void b(AccessibilityRecord record, int maxScrollY) {
            record.setMaxScrollY(maxScrollY);
        }
    }

    static class b extends a {
    }
}
