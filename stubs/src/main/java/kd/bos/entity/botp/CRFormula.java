// Stand-in for the platform's formula bean: an expression with a multi-language description, (de)serialised as JSON.
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CRFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expression;
    private LocaleString description;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
