// Stand-in for the platform's form show parameter: the form to open, its custom parameters and open style.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This stub has no getters for the form id or custom parameters, unlike the platform's class.
 */
public class FormShowParameter {

    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /** How the form opens. */
    public static class OpenStyle {

        private ShowType showType;
        private FloatingDirection floatingDirection;

        public void setShowType(ShowType showType) {
            this.showType = showType;
        }

        public void setFloatingDirection(FloatingDirection floatingDirection) {
            this.floatingDirection = floatingDirection;
        }
    }
}
