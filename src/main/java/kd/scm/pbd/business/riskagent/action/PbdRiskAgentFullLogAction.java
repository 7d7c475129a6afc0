/*
 * GPT action that writes one name/value pair into the chat session's gai_log record. It loads the
 * log by session id and finds the entries for the given process node. It adds the pair to each
 * matching entry's step output when that output is a JSON object, then saves the record. It always
 * returns an empty map.
 */
package kd.scm.pbd.business.riskagent.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 将指定参数写入会话日志(gai_log)中对应流程节点的步骤输出
 */
public class PbdRiskAgentFullLogAction implements IGPTAction {

    private static final Log log = LogFactory.getLog(PbdRiskAgentFullLogAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        if (params == null) {
            return new HashMap<>();
        }
        // 获取输入参数
        String paramValue = params.get("paramValue");
        String paramName = params.get("paramName");
        String sessionId = params.get("sessionId");
        String gptProcessNodeId = params.get("gptProcessNodeId");

        // Only the first gai_log record matching the session id is loaded; if none exists nothing
        // is written.
        QFilter qFilter = new QFilter("chatsessionid", "=", sessionId);

        DynamicObject gaiLogDyn = BusinessDataServiceHelper.loadSingle("gai_log",
            qFilter.toArray());
        if (gaiLogDyn != null) {
            DynamicObjectCollection entryentity = gaiLogDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {

                // The node id is parsed on every row, so a missing or non-numeric gptProcessNodeId
                // throws NumberFormatException.
                if (entry.getLong("gptprocessnodeid") == Long.parseLong(gptProcessNodeId)) {

                    String stepOutput = entry.getString("stepoutput_tag");
                    // Step outputs that are blank or don't start with '{' are left untouched; an
                    // existing key with the same name is replaced.
                    if (StringUtils.isNotBlank(stepOutput) && stepOutput.startsWith("{")) {
                        JSONObject stepOutputJo = JSONObject.parseObject(stepOutput);
                        stepOutputJo.put(paramName, paramValue);
                        log.info("执行FullLogAction");
                        entry.set("stepoutput_tag", stepOutputJo.toString());
                    }

                }
            }
            // The record is saved whenever it was found, even if no entry changed.
            SaveServiceHelper.update(gaiLogDyn);
        }

        return new HashMap<>();
    }
}
