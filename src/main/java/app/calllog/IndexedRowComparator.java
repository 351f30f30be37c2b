/*
 * Orders string-list rows by field 4 read as a number, largest first; for example, keys 300 and
 * 100 give 100 - 300 = -200, so 300 sorts first.
 */
package app.calllog;

import java.util.Comparator;
import java.util.List;

public class IndexedRowComparator implements Comparator {

    public IndexedRowComparator(AppCore core) {}

    public int compare(Object o1, Object o2) {

        List<String> row1 = (List<String>) o1;
        List<String> row2 = (List<String>) o2;
        long timeKey1 = AppCore.toInt(row1.get(4), 0);
        long timeKey2 = AppCore.toInt(row2.get(4), 0);
        return (int) (timeKey2 - timeKey1);
    }
}
