/*
 * Holds a card template's description, example template text, a plugin string and its option items
 * as plain serializable properties with no logic.
 */
package kd.scm.pbd.business.card.model;

import java.io.Serializable;
import java.util.List;

public class PbdCardTpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private String exampleTplDesc;
    private String exampleTpl;
    private String plugin;
    /**
     * Unlike the collections in PbdCardParseInput, this list stays null until the setter is
     * called, so readers must handle null.
     */
    private List<PbdCardOptionItem> cardOptionItems;

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getExampleTpl() {
        return exampleTpl;
    }

    public void setExampleTpl(String exampleTpl) {
        this.exampleTpl = exampleTpl;
    }

    public List<PbdCardOptionItem> getCardOptionItems() {
        return cardOptionItems;
    }

    public void setCardOptionItems(List<PbdCardOptionItem> cardOptionItems) {
        this.cardOptionItems = cardOptionItems;
    }

    public String getExampleTplDesc() {
        return exampleTplDesc;
    }

    public void setExampleTplDesc(String exampleTplDesc) {
        this.exampleTplDesc = exampleTplDesc;
    }

}
