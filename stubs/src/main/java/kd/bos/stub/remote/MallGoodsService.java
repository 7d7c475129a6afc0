// Stand-in for the platform's mall goods service (mal MallGoodsService): answers a mall category (with its parent's number) from mal_category rows in the store.
package kd.bos.stub.remote;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MallGoodsService {

    /** The category of that number on that platform, or null; a top category's parent number is "0". */
    public Map<String, Object> queryMalCategory(String categoryNumber, String platform) {
        QFilter filter = new QFilter("number", "=", categoryNumber).and("platform", "=", platform);
        DynamicObject row = QueryServiceHelper.queryOne("mal_category",
                "number,name,level,isleaf,enable,platform,parent.number", filter.toArray());
        if (row == null) {
            return null;
        }
        String parentNumber = row.getString("parent.number");
        Map<String, Object> category = new HashMap<>();
        category.put("categoryNumber", row.getString("number"));
        category.put("categoryName", row.getString("name"));
        category.put("level", row.getInt("level"));
        category.put("leaf", row.getBoolean("isleaf"));
        category.put("state", row.getString("enable"));
        category.put("platform", row.getString("platform"));
        category.put("parentCategoryNumber", parentNumber == null || parentNumber.isEmpty() ? "0" : parentNumber);
        return category;
    }
}
