// Stand-in for the platform's GPT process action contract: an action step called with string parameters.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> params);
}
