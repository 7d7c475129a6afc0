/*
 * Localized title and content pair used as a prompt template, carried as the msg of
 * PbdMonitorCtrlParam; both are null until set.
 */
package kd.scm.pbd.business.monitor.model;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 监控管控提示信息模板
 */
public class PbdMonitorMsg {

    /**
     * 提示标题
     */
    private LocaleString title;

    /**
     * 提示内容
     */
    private LocaleString content;

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
