/*
 * Describes one selectable option for a card: a key alias, a display name, and where its choices
 * come from. The choices come either from a bound form, given by form id and primary key, or from
 * an inline list of simple items. The two static factories each build one of these variants and
 * set only the fields that belong to it. Multi-select is on and must-input is off unless a setter
 * changes them.
 */
package kd.scm.pbd.business.card.model;

import java.io.Serializable;
import java.util.List;

public class PbdOptionalConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    //可选项Key
    private String optionItemKeyAlias;
    //可选项名称
    private String optionItemName;
    //绑定的默认单据
    private String formId;
    //绑定单据PK
    private String formPk;
    /**
     * Defaults mean a freshly built config allows several selections and does not require a value;
     * neither factory changes them.
     */
    private boolean multiSelect = true;
    private boolean mustInput = false;
    private List<PbdSimpleOptionalItem> simpleOptionalItemList;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public List<PbdSimpleOptionalItem> getSimpleOptionalItemList() {
        return simpleOptionalItemList;
    }

    public void setSimpleOptionalItemList(List<PbdSimpleOptionalItem> simpleOptionalItemList) {
        this.simpleOptionalItemList = simpleOptionalItemList;
    }

    public String getFormPk() {
        return formPk;
    }

    public void setFormPk(String formPk) {
        this.formPk = formPk;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getOptionItemKeyAlias() {
        return optionItemKeyAlias;
    }

    public void setOptionItemKeyAlias(String optionItemKeyAlias) {
        this.optionItemKeyAlias = optionItemKeyAlias;
    }

    public String getOptionItemName() {
        return optionItemName;
    }

    public void setOptionItemName(String optionItemName) {
        this.optionItemName = optionItemName;
    }

    /**
     * Sets the key, name, form id and form pk only, so simpleOptionalItemList stays null and the
     * two flags keep their defaults.
     */
    public static PbdOptionalConfig ofDataBindOptionalConfig(String optionItemKeyAlias, String optionItemName, String formId, String formPk, String plugin) {
        PbdOptionalConfig optionalConfig = new PbdOptionalConfig();
        optionalConfig.setOptionItemKeyAlias(optionItemKeyAlias);
        optionalConfig.setOptionItemName(optionItemName);
        optionalConfig.setFormId(formId);
        optionalConfig.setFormPk(formPk);
        return optionalConfig;
    }

    /**
     * Sets only key, name and the item list, leaving formId and formPk null; the list reference is
     * stored as given, so later changes to it show through.
     */
    public static PbdOptionalConfig ofSimpleOptionalConfig(String optionItemKeyAlias, String optionItemName, List<PbdSimpleOptionalItem> simpleOptionalItemList) {
        PbdOptionalConfig optionalConfig = new PbdOptionalConfig();
        optionalConfig.setOptionItemKeyAlias(optionItemKeyAlias);
        optionalConfig.setOptionItemName(optionItemName);
        optionalConfig.setSimpleOptionalItemList(simpleOptionalItemList);
        return optionalConfig;
    }
}
