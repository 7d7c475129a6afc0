package kd.scm.pbd.business.ai.model;

import java.io.Serializable;

/**
 * 流式标签配置：标签名、起止标记与展示名称。
 * order is the tag's display order; streamToClient tells whether the tag's content is meant to be
 * pushed to the client while it streams (thinking and report are, the final result is not).
 * Neither is read by the tag processor itself.
 */
public class PbdAITagConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    // 标签名
    private final String tagName;

    // 开始标记，如 <thinking>
    private final String startTag;

    // 结束标记，如 </thinking>
    private final String endTag;

    // 展示名称
    private final String displayName;

    // 展示顺序
    private final int order;

    // 是否流式推送到前端
    private final boolean streamToClient;

    public PbdAITagConfig(String tagName, String startTag, String endTag, String displayName, int order,
            boolean streamToClient) {
        this.tagName = tagName;
        this.startTag = startTag;
        this.endTag = endTag;
        this.displayName = displayName;
        this.order = order;
        this.streamToClient = streamToClient;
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

    public int getOrder() {
        return order;
    }

    public boolean isStreamToClient() {
        return streamToClient;
    }
}
