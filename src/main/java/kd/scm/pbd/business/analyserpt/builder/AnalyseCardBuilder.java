/*
 * Turns a JSON array of grid layout entries into AnalyseCard objects, copying the h, i, w, x and y
 * keys of each entry.
 */
package kd.scm.pbd.business.analyserpt.builder;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.pbd.business.analyserpt.AnalyseCard;

/**
 * @description 分析卡片构建器
 */
public class AnalyseCardBuilder {

    public static List<AnalyseCard> buildListFromJson(String gridLayout) {
        JSONObject[] jsons = SerializationUtils.fromJsonString(gridLayout, JSONObject[].class);
        // The initial capacity is the entry count over 0.75, so 3 entries give 4. The list still
        // holds one card per entry, in array order.
        List<AnalyseCard> analyseCards = new ArrayList<>((int) (jsons.length / 0.75));
        for (JSONObject json : jsons) {
            AnalyseCard analyseCard = build(json);
            analyseCards.add(analyseCard);
        }
        return analyseCards;
    }

    public static AnalyseCard build(JSONObject json) {
        AnalyseCard analyseCard = new AnalyseCard();
        // fastjson getIntValue yields 0 for a missing key, and getString yields null.
        analyseCard.setH(json.getIntValue("h"));
        analyseCard.setI(json.getString("i"));
        analyseCard.setW(json.getIntValue("w"));
        analyseCard.setX(json.getIntValue("x"));
        analyseCard.setY(json.getIntValue("y"));
        return analyseCard;
    }
}
