/*
 * Serializable reduced form of a monitor result. It holds the score, the risk level name, slim
 * head card data and a list of slim check-item rows, leaving out the ids, dimension data and
 * timestamps that PbdMonitorResDisplayModel carries. Apart from the list starting empty, it is
 * plain accessors only.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PbdMonitorResSlimModel implements Serializable {

    /**
     * Fixed version id; changing it breaks deserialization of stored instances.
     */
    private static final long serialVersionUID = 456789745454L;

    private BigDecimal score;

    private String risklevelname;

    private PbdHeadCardCompSlimData headCardCompData;

    /**
     * Starts empty; a setter call with null would make getCheckItemDisplayInfos return null.
     */
    private List<PbdCheckItemSlimInfo> checkItemDisplayInfos = new ArrayList<>();

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public String getRisklevelname() {
        return risklevelname;
    }

    public void setRisklevelname(String risklevelname) {
        this.risklevelname = risklevelname;
    }

    public PbdHeadCardCompSlimData getHeadCardCompData() {
        return headCardCompData;
    }

    public void setHeadCardCompData(PbdHeadCardCompSlimData headCardCompData) {
        this.headCardCompData = headCardCompData;
    }

    public List<PbdCheckItemSlimInfo> getCheckItemDisplayInfos() {
        return checkItemDisplayInfos;
    }

    public void setCheckItemDisplayInfos(List<PbdCheckItemSlimInfo> checkItemDisplayInfos) {
        this.checkItemDisplayInfos = checkItemDisplayInfos;
    }
}
