/*
 * Splits a character stream of model output into tagged sections and reports each piece to a
 * handler supplied by the caller. The constructor registers three tags, and registerTag can add
 * more or replace one. Each character is appended to one buffer kept in the state. Outside a tag,
 * the buffer is searched for any registered start tag; inside a tag, only for that tag's end tag.
 * The state lives on the instance and the shown code never resets it, so a tag split across calls
 * is still found by a later call.
 */
package kd.scm.pbd.business.ai.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pbd.business.ai.model.PbdAITagConfig;

/**
 * @description 流式标签处理器
 * 负责解析流式数据中的标签并提供事件处理机制
 * 支持动态注册标签、自定义事件处理器等功能
 */
public class PbdAIStreamingTagProcessor {

    /**
     * The three maps are keyed by tag name and filled together in registerTag. ConcurrentHashMap
     * rejects null keys and values, so a config with a null name, start tag or end tag fails
     * there.
     */
    private final Map<String, PbdAITagConfig> tagConfigs = new ConcurrentHashMap<>();
    private final Map<String, String> tagStartPatterns = new ConcurrentHashMap<>();
    private final Map<String, String> tagEndPatterns = new ConcurrentHashMap<>();

    /**
     * Created on the first processed character and kept for the life of the processor.
     */
    private ProcessingState state;
    

    public PbdAIStreamingTagProcessor() {
        init();
    }

    /**
     * Registers the thinking, report and result tags. Calling it again registers the same names
     * again and replaces the earlier configs.
     */
    public void init() {
        registerTag(new PbdAITagConfig("thinking", "<thinking>", "</thinking>", ResManager.loadKDString("思考过程", "PbdAIStreamingTagProcessor_0", "scm-pbd-business", new Object[0]), 1, true));
        registerTag(new PbdAITagConfig("report", "<report>", "</report>", ResManager.loadKDString("正式报告", "PbdAIStreamingTagProcessor_1", "scm-pbd-business", new Object[0]), 2, true));
        registerTag(new PbdAITagConfig("result", "<result>", "</result>", ResManager.loadKDString("最终结果", "PbdAIStreamingTagProcessor_2", "scm-pbd-business", new Object[0]), 3, false));
    }

    /**
     * @description 注册新的标签配置
     * @param tagConfig 标签配置信息
     */
    public void registerTag(PbdAITagConfig tagConfig) {
        // A second config with the same name replaces the first in all three maps.
        tagConfigs.put(tagConfig.getTagName(), tagConfig);
        tagStartPatterns.put(tagConfig.getTagName(), tagConfig.getStartTag());
        tagEndPatterns.put(tagConfig.getTagName(), tagConfig.getEndTag());
    }

    /**
     * @description 处理单个字符的流式数据
     * @param charChunk 单个字符的流式数据块
     * @param handler 事件处理器
     */
    public void processCharStream(String charChunk, PbdAIStreamingTagEventHandler handler) {
        // The state is created lazily. A chunk of several characters is appended whole before the
        // tag checks run, which is the only way text can sit in the buffer after a tag.
        if (state == null) {
            state = new ProcessingState();
        }
        
        processCharacter(charChunk, state, handler);
    }

    /**
     * @description 处理流式数据块
     * @param chunk 流式数据块
     * @param handler 事件处理器
     */
    public void processStream(String chunk, PbdAIStreamingTagEventHandler handler) {
        // Feeds the chunk one char at a time, so each tag is detected on its last character.
        for (char c : chunk.toCharArray()) {
            processCharStream(String.valueOf(c), handler);
        }
    }

    /**
     * @description 处理单个字符
     * @param character 字符
     * @param state 当前处理状态
     * @param handler 事件处理器
     */
    private void processCharacter(String character, ProcessingState state, PbdAIStreamingTagEventHandler handler) {
        state.getBuffer().append(character);

        // Inside a tag only its end tag is looked for, so tags do not nest and a start tag
        // appearing there is passed on as content.
        if (state.getCurrentTag() != null) {
            checkTagEnd(state, handler);
        } else {
            checkTagStart(state, handler);
        }

        // Text outside any tag is reported only when a start tag follows it, so without one the
        // buffer grows. Past 1000 characters it is flushed as unknown content, or dropped if it is
        // only whitespace.
        if (state.getBuffer().length() > 1000) {
            String content = state.getBuffer().toString();
            if (!content.trim().isEmpty()) {
                handler.onUnknownContent(content);
            }
            state.getBuffer().setLength(0);
        }
    }

    /**
     * @description 检查标签开始
     * @param state 当前处理状态
     * @param handler 事件处理器
     */
    private void checkTagStart(ProcessingState state, PbdAIStreamingTagEventHandler handler) {
        String buffer = state.getBuffer().toString();

        // Patterns are tried in the map's iteration order, not by position in the buffer, and the
        // first one found wins.
        for (Map.Entry<String, String> entry : tagStartPatterns.entrySet()) {
            String tagName = entry.getKey();
            String startPattern = entry.getValue();

            if (buffer.contains(startPattern)) {
                int startIndex = buffer.indexOf(startPattern);

                if (startIndex > 0) {
                    String beforeTag = buffer.substring(0, startIndex);
                    if (!beforeTag.trim().isEmpty()) {
                        handler.onUnknownContent(beforeTag);
                    }
                }

                state.setCurrentTag(tagName);
                state.setTagStartIndex(startIndex);
                state.setExpectedEndTag(tagEndPatterns.get(tagName));

                PbdAITagConfig config = tagConfigs.get(tagName);
                handler.onTagStart(tagName, config != null ? config.getDisplayName() : tagName);

                // Text after the start tag stays in the buffer as the start of the tag's content.
                // With single-char input the tag ends the buffer, so the buffer is simply cleared.
                int afterStartIndex = startIndex + startPattern.length();
                if (afterStartIndex < buffer.length()) {
                    String afterContent = buffer.substring(afterStartIndex);
                    state.getBuffer().setLength(0);
                    state.getBuffer().append(afterContent);
                } else {
                    state.getBuffer().setLength(0);
                }

                return;
            }
        }
    }

    /**
     * @description 检查标签结束
     * @param state 当前处理状态
     * @param handler 事件处理器
     */
    private void checkTagEnd(ProcessingState state, PbdAIStreamingTagEventHandler handler) {
        String buffer = state.getBuffer().toString();
        String expectedEndTag = state.getExpectedEndTag();

        // Fed one char at a time, the buffer inside a tag holds at most a prefix of the end tag.
        // When the tag completes, endIndex is 0 and no content is sent here; content before the
        // end tag appears only with multi-char chunks.
        if (buffer.contains(expectedEndTag)) {
            int endIndex = buffer.indexOf(expectedEndTag);

            if (endIndex > 0) {
                String tagContent = buffer.substring(0, endIndex);
                if (!tagContent.trim().isEmpty()) {
                    handler.onTagContent(state.getCurrentTag(), tagContent);
                }
            }

            PbdAITagConfig config = tagConfigs.get(state.getCurrentTag());
            handler.onTagEnd(state.getCurrentTag(), config != null ? config.getDisplayName() : state.getCurrentTag());

            // Text after the end tag is kept and is checked for a start tag when the next
            // character arrives.
            int afterEndIndex = endIndex + expectedEndTag.length();
            if (afterEndIndex < buffer.length()) {
                String afterContent = buffer.substring(afterEndIndex);
                state.getBuffer().setLength(0);
                state.getBuffer().append(afterContent);
            } else {
                state.getBuffer().setLength(0);
            }

            state.setCurrentTag(null);
            state.setExpectedEndTag(null);
            state.setTagStartIndex(-1);

        } else if (!expectedEndTag.startsWith(buffer)) {
            // Keep the longest tail that may still begin the end tag (x<</thinking> keeps the
            // second '<'); the text before it is content.
            int keep = buffer.length() - 1;
            while (keep > 0 && !expectedEndTag.startsWith(buffer.substring(buffer.length() - keep))) {
                keep--;
            }
            // While the buffer is still a prefix of the end tag nothing is sent. Otherwise content
            // goes out even if it is only whitespace, usually one character per call, so a handler
            // that wants a whole section joins the pieces itself. Example with </thinking>: for
            // buffer "</x", no tail is a prefix, keep falls to 0, and all of "</x" is sent.
            handler.onTagContent(state.getCurrentTag(), buffer.substring(0, buffer.length() - keep));
            state.getBuffer().delete(0, buffer.length() - keep);
        }
    }

    /**
     * @description 内部处理状态类
     */
    private static class ProcessingState {
        /**
         * Holds the characters not yet reported. currentTag and expectedEndTag are both null
         * outside a tag and are set together when a start tag is found.
         */
        private StringBuilder buffer = new StringBuilder();
        private String currentTag = null;
        private String expectedEndTag = null;
        private int tagStartIndex = -1;

        public StringBuilder getBuffer() {
            return buffer;
        }

        public void setBuffer(StringBuilder buffer) {
            this.buffer = buffer;
        }

        public String getCurrentTag() {
            return currentTag;
        }

        public void setCurrentTag(String currentTag) {
            this.currentTag = currentTag;
        }

        public String getExpectedEndTag() {
            return expectedEndTag;
        }

        public void setExpectedEndTag(String expectedEndTag) {
            this.expectedEndTag = expectedEndTag;
        }

        public int getTagStartIndex() {
            return tagStartIndex;
        }

        public void setTagStartIndex(int tagStartIndex) {
            this.tagStartIndex = tagStartIndex;
        }
    }

}
