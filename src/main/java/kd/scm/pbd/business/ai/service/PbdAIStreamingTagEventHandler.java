package kd.scm.pbd.business.ai.service;

/**
 * @description 流式标签事件处理器接口
 * 定义在解析流式内容时标签事件的具体处理逻辑
 */
public interface PbdAIStreamingTagEventHandler {
    /**
     * @description 处理标签开始事件
     * @param tagName 标签名称
     * @param displayName 标签显示名称
     */
    default void onTagStart(String tagName, String displayName) {
    }

    /**
     * @description 处理标签内容事件
     * @param tag 标签名称
     * @param content 标签内容
     */
    void onTagContent(String tag, String content);

    /**
     * @description 处理标签结束事件
     * @param tagName 标签名称
     * @param displayName 标签显示名称
     */
    default void onTagEnd(String tagName, String displayName) {
    }

    /**
     * @description 处理未知内容事件
     * @param content 未知内容
     */
    default void onUnknownContent(String content) {
    }

    /**
     * @description 处理部分匹配事件
     * @param tagName 标签名称
     * @param partialContent 部分匹配内容
     */
    default void onPartialMatch(String tagName, String partialContent) {
    }

    /**
     * @description 处理错误事件
     * @param tagName 标签名称
     * @param error 错误信息
     */
    default void onError(String tagName, String error) {
    }

    /**
     * @description 处理流结束事件
     */
    default void onStreamComplete() {
    }
}
