/*
 * Serializable entry of a monitoring scheme that links one check item to the risk card ids it
 * matched and to a weight.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PbdMonitorSchemeEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    private PbdCheckItem checkItem;  // 风险监控项
    /**
     * The entry starts with an empty ArrayList and a zero weight, so a new entry can be appended
     * to and summed without null checks; the setters can still replace either value with null.
     */
    private List<Long> cardCompIds = new ArrayList<>();  // 匹配到的风险卡片
    private BigDecimal weight = BigDecimal.ZERO; // 风险监控项权重

    public PbdCheckItem getCheckItem() {
        return checkItem;
    }

    public void setCheckItem(PbdCheckItem checkItem) {
        this.checkItem = checkItem;
    }

    public List<Long> getCardCompIds() {
        return cardCompIds;
    }

    public void setCardCompIds(List<Long> cardCompIds) {
        this.cardCompIds = cardCompIds;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return "PbdMonitorSchemeEntry{" +
                "checkItem=" + checkItem +
                ", cardCompIds=" + cardCompIds +
                ", weight=" + weight +
                '}';
    }
}
