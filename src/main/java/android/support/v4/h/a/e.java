/*
 * Static helpers that set the maximum horizontal and vertical scroll of an AccessibilityRecord,
 * delegating to an implementation chosen once by API level. From API 15 the values are written to
 * the record, and below that the calls do nothing. API 16 and up uses Api16Impl, which inherits
 * the API 15 behaviour unchanged. Equality and hashing depend only on the record field.
 */
package android.support.v4.h.a;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

public class e {

    private static final BaseImpl IMPL;

    static {
        if (Build.VERSION.SDK_INT >= 16) {
            IMPL = new Api16Impl();
        } else if (Build.VERSION.SDK_INT >= 15) {
            IMPL = new Api15Impl();
        } else {
            IMPL = new BaseImpl();
        }
    }

    private AccessibilityRecord record;

    /**
     * Sets the horizontal limit through IMPL, so the outcome depends on the API level.
     */
    public static void a(AccessibilityRecord record, int max) {
        IMPL.setMaxScrollX(record, max);
    }

    public static void b(AccessibilityRecord record, int max) {
        IMPL.setMaxScrollY(record, max);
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
        // Compares exact classes, so a subclass instance is never equal to an e.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        e other = (e) obj;
        // Two instances with null records are equal, and a null record never equals a non-null
        // one.
        if (this.record == null) {
            if (other.record != null) {
                return false;
            }
        } else if (!this.record.equals(other.record)) {
            return false;
        }
        return true;
    }

    @Override
    @Deprecated
    public int hashCode() {
        // Returns 0 for a null record, consistent with equals treating two null records as equal.
        return record == null ? 0 : record.hashCode();
    }

    static class BaseImpl {

        /**
         * No-op below API 15, where AccessibilityRecord has no such setter.
         */
        public void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
        }

        public void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
        }
    }

    static class Api15Impl extends BaseImpl {

        @Override
        public void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
            record.setMaxScrollX(maxScrollX);
        }

        @Override
        public void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
            record.setMaxScrollY(maxScrollY);
        }
    }

    static class Api16Impl extends Api15Impl {
    }
}
