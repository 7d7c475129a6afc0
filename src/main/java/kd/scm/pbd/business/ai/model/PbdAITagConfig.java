/*
 * Immutable description of one tag in a streamed reply: the tag's name, the start and end markers
 * that bracket its content, and the name shown to users for it. All four are set once in the
 * constructor and read through getters.
 */
package kd.scm.pbd.business.ai.model;

import java.io.Serializable;

/**
 * 流式标签配置：标签名、起止标记与展示名称。
 * The constructor's order and streamToClient arguments are not kept; nothing reads them.
 */
public class PbdAITagConfig implements Serializable {

    /**
     * Fixed version id, so serialized instances stay readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = 1L;

    // 标签名
    private final String tagName;

    // 开始标记，如 <thinking>
    private final String startTag;

    // 结束标记，如 </thinking>
    private final String endTag;

    // 展示名称
    private final String displayName;

    public PbdAITagConfig(String tagName, String startTag, String endTag, String displayName, int order,
            boolean streamToClient) {
        // Values are stored as given; the constructor rejects no null or empty value.
        this.tagName = tagName;
        this.startTag = startTag;
        this.endTag = endTag;
        this.displayName = displayName;
    }

    public String getTagName() {
        return tagName;
    }

    public String getStartTag() {
        return startTag;
    }

    public String getEndTag() {
        return endTag;
    }

    public String getDisplayName() {
        return displayName;
    }
}
