// Stand-in for the platform's join builder: joins two data sets on equal keys and selects columns of each side.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private List<String[]> leftSelect;
    private List<String[]> rightSelect;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** Items "field [alias]" of each side; without select every column of both sides is kept. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftSelect = ObjectQuery.parseSelect(String.join(",", leftFields));
        rightSelect = ObjectQuery.parseSelect(String.join(",", rightFields));
        return this;
    }

    /** The inner join, rows in left order then right order. */
    public DataSet finish() {
        List<String[]> ls = leftSelect != null ? leftSelect : all(left);
        List<String[]> rs = rightSelect != null ? rightSelect : all(right);
        String[] names = new String[ls.size() + rs.size()];
        Class<?>[] types = new Class<?>[names.length];
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            boolean l = i < ls.size();
            String[] item = l ? ls.get(i) : rs.get(i - ls.size());
            DataSet side = l ? left : right;
            names[i] = item[1];
            idx[i] = side.indexOf(item[0]);
            types[i] = idx[i] < 0 ? Object.class : side.types[idx[i]];
        }
        List<Object[]> rightRows = right.take();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] lr : left.take()) {
            for (Object[] rr : rightRows) {
                if (matches(lr, rr)) {
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        Object[] src = i < ls.size() ? lr : rr;
                        row[i] = idx[i] < 0 ? null : src[idx[i]];
                    }
                    rows.add(row);
                }
            }
        }
        return new DataSet(left.entity, names, types, rows);
    }

    private boolean matches(Object[] lr, Object[] rr) {
        for (String[] pair : on) {
            int li = left.indexOf(pair[0]);
            int ri = right.indexOf(pair[1]);
            Object lv = li < 0 ? null : lr[li];
            Object rv = ri < 0 ? null : rr[ri];
            if (lv == null || rv == null || !QFilter.equal(lv, rv)) {
                return false;
            }
        }
        return true;
    }

    private static List<String[]> all(DataSet ds) {
        List<String[]> res = new ArrayList<>();
        for (String c : ds.columns) {
            res.add(new String[] {c, c});
        }
        return res;
    }
}
